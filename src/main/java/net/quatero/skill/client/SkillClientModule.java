/*
 * Client side of the generic skills. It registers the skill_fx shader and per-frame SkillGl
 * update, and the STATE and FX receivers that feed SkillClientState and SkillFx. It also plugs in
 * the HUD strip, renderer and creative-tool hooks. Each tick, input turns the RCT and ward keys
 * and Fight Mode hotbar slots into INPUT packets. RCT is held: one down packet on press and one up
 * on release, tracked in rctHeld. Ward sends one packet per click.
 */
package net.quatero.skill.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.QuateroClient;
import net.quatero.client.TechniqueClientModule;
import net.quatero.combat.client.CombatClient;
import net.quatero.combat.client.FightModeClient;
import net.quatero.skill.SkillNet;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_922;

@Environment(EnvType.CLIENT)
public final class SkillClientModule implements TechniqueClientModule {
	private static boolean rctHeld;
	/**
	 * sentRct counts only RCT press packets; sentWard counts every ward packet sent.
	 */
	public static int sentRct, sentWard;

	@Override
	public void initClient() {
		net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback.EVENT
				.register(ctx -> ctx.register(Quatero.id("skill_fx"), net.minecraft.class_290.field_1577,
						p -> SkillGl.FX = p));
		net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents.START.register(ctx ->
				SkillGl.frame(ctx.matrixStack().method_23760().method_23761(), ctx.camera(), ctx.tickDelta()));

		ClientPlayNetworking.registerGlobalReceiver(SkillNet.STATE, (client, handler, buf, sender) -> {
			// The buffer is copied because the read runs later on the client thread, after the
			// receiver has returned. The ClientState.now() timestamp is stored in
			// SkillClientState.at.
			var copy = net.fabricmc.fabric.api.networking.v1.PacketByteBufs.copy(buf);
			client.execute(() -> SkillClientState.read(copy, ClientState.now()));
		});
		ClientPlayNetworking.registerGlobalReceiver(SkillNet.FX, (client, handler, buf, sender) -> {
			int id = buf.method_10816();
			byte kind = buf.readByte();
			float a = buf.readFloat(), b = buf.readFloat();
			client.execute(() -> net.quatero.skill.client.SkillFx.onFx(id, kind, a, b));
		});
		// rctHeld is reset without sending a release, since the connection is already gone.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			net.quatero.skill.client.SkillFx.clear();
			SkillClientState.clear();
			rctHeld = false;
		});
		net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
				.register(net.quatero.survival.mission.MissionEntities.SHIN_INSTRUCTOR, InstructorRenderer::new);
		net.quatero.client.SureHitView.register(SkillFx.ZONE);
		// skill strip on the HUD
		net.quatero.client.ui.Ui.EXTRA = net.quatero.skill.client.SkillHud.BAR;
		// "rct" reports F_RCT. Any other id counts as ward only when F_WARD is set and F_TRIAL is
		// not.
		net.quatero.client.ui.CreativeToolScreen.clientSkill = id ->
				"rct".equals(id) ? net.quatero.skill.client.SkillClientState.has(SkillNet.F_RCT)
						: net.quatero.skill.client.SkillClientState.has(SkillNet.F_WARD)
								&& !net.quatero.skill.client.SkillClientState.has(SkillNet.F_TRIAL);
		net.quatero.client.ClientState.dev.init("generic_skills");
	}

	@Override
	public void tick(class_310 client) {
		net.quatero.skill.client.SkillFx.tick();
		input(client);
	}

	@Override
	public void worldChanged(class_310 client) {
		net.quatero.skill.client.SkillFx.clear();
	}

	@Override
	public void renderWorld(net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext ctx) {
		net.quatero.skill.client.SkillFx.render(ctx.tickDelta());
	}

	@Override
	public void afterLivingModel(class_1309 entity, class_922<?, ?> renderer,
			class_4587 ms, class_4597 vcp, int light, float tickDelta) {
		if (!net.quatero.skill.client.SkillFx.RCT.isEmpty())
			net.quatero.skill.client.SkillFx.afterLivingModel(entity, renderer, ms, vcp, tickDelta);
	}

	@Override
	public void hud(class_332 ctx, float delta) {
		SkillHud.hud(ctx, delta);
	}

	/**
	 * Counts and uses up every queued press of the key, so several clicks in one tick all count; a
	 * null key gives 0.
	 */
	private static int drain(class_304 key) {
		int n = 0;
		if (key == null)
			return 0;
		while (key.method_1436())
			n++;
		return n;
	}

	/**
	 * Every press breaks the CombatClient chain; releases do not.
	 */
	static void send(int skill, boolean down) {
		class_2540 buf = PacketByteBufs.create();
		buf.method_10804(skill);
		buf.writeBoolean(down);
		ClientPlayNetworking.send(SkillNet.INPUT, buf);
		if (down)
			CombatClient.breakChain();
		if (skill == SkillNet.RCT && down)
			sentRct++;
		if (skill == SkillNet.WARD)
			sentWard++;
	}

	/**
	 * An up packet is sent only while RCT is marked held, so calling this every tick sends nothing
	 * extra.
	 */
	static void release() {
		if (rctHeld)
			send(SkillNet.RCT, false);
		rctHeld = false;
	}

	private static void input(class_310 client) {
		if (client.field_1724 == null || QuateroClient.RCT_KEY == null)
			return;
		if (client.field_1755 != null || !client.field_1724.method_5805() || FightModeClient.inputLocked()) {
			// drain the clicks too, or they queue and fire when the screen
			// closes
			if (client.field_1755 == null) {
				drain(QuateroClient.RCT_KEY);
				drain(QuateroClient.WARD_KEY);
			}
			release();
			return;
		}
		boolean rct = SkillClientState.rct(), ward = SkillClientState.ward();
		int rctClicks = drain(QuateroClient.RCT_KEY);
		int wardClicks = drain(QuateroClient.WARD_KEY);
		if (!FightModeClient.allows()) {
			// clicks are consumed; a hint is shown if a skill is known
			if ((rctClicks + wardClicks) > 0 && (rct || ward))
				FightModeClient.hint();
			release();
			return;
		}
		// in Fight Mode the hotbar slots after the technique slots map to the
		// skill strip
		boolean leftHeld = false;
		if (FightModeClient.active()) {
			// Skill slots start at 6 when a technique is set, otherwise at 1, and stop before slot
			// 9. With base 6 and four skills, only slots 6, 7 and 8 are read.
			int base = ClientState.technique != null ? 6 : 1;
			java.util.List<Integer> wsd = net.quatero.skill.client.SkillHud.slots();
			for (int s = 0; s < wsd.size() && base + s < 9; s++) {
				int t = FightModeClient.take(base + s);
				boolean h = FightModeClient.down(client, base + s);
				// A slot value of 0 is RCT (SkillNet.RCT), whose slot can also count as held;
				// every other value adds only ward clicks.
				if (wsd.get(s) == 0) {
					rctClicks += t;
					leftHeld |= h;
				} else
					wardClicks += t;
			}
		}
		if (rct) {
			// A click counts as held for this tick. A tap sends down on the first tick and, with
			// no key or slot held, up on the next.
			boolean rctHeld_ = QuateroClient.RCT_KEY.method_1434() || leftHeld || rctClicks > 0;
			if (rctClicks > 0 && SkillClientModule.rctHeld
					&& !QuateroClient.RCT_KEY.method_1434() && !leftHeld) {
				// a click while still held restarts the channel
				send(SkillNet.RCT, false);
				SkillClientModule.rctHeld = false;
			}
			if (rctHeld_ != SkillClientModule.rctHeld)
				send(SkillNet.RCT, rctHeld_);
			SkillClientModule.rctHeld = rctHeld_;
		} else
			release();
		// Each ward click sends its own down packet; ward has no release.
		if (ward)
			for (int i = 0; i < wardClicks; i++)
				send(SkillNet.WARD, true);
	}
}

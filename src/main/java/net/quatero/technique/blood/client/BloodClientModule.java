/*
 * Connects the blood technique to the client. initClient registers five core shaders into
 * BloodDraw's static slots, a per-frame anchor update, a receiver for FX packets, renderers for
 * four entity types and two ground-effect probes. The other overrides forward client hooks to
 * BloodFx, BloodHud, BloodHit and BloodBody, which hold the shared state. readSync parses its data
 * from the buffer at once and returns a Runnable that writes it into BloodHud when run.
 */
package net.quatero.technique.blood.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.render.GroundFx;
import net.quatero.technique.blood.BloodModule;
import net.quatero.technique.blood.BloodNet;
import net.quatero.technique.blood.BloodTechnique;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3486;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_922;

@Environment(EnvType.CLIENT)
public final class BloodClientModule implements TechniqueClientModule {

	@Override
	public void initClient() {
		// Each callback stores its loaded program in a BloodDraw field; until it fires, those
		// fields stay null and BloodDraw.begin uses its fallback.
		CoreShaderRegistrationCallback.EVENT.register(ctx -> {
			ctx.register(Quatero.id("blood_wet"), class_290.field_1575, p -> BloodDraw.WET = p);
			ctx.register(Quatero.id("blood_orb"), class_290.field_1575, p -> BloodDraw.ORB = p);
			ctx.register(Quatero.id("blood_disc"), class_290.field_1575, p -> BloodDraw.DISC = p);
			ctx.register(Quatero.id("blood_stain"), class_290.field_1575, p -> BloodDraw.STAIN = p);
			ctx.register(Quatero.id("blood_liquid"), class_290.field_1575, p -> BloodDraw.LIQUID = p);
		});
		WorldRenderEvents.START.register(ctx -> BloodAnchors.frame(ctx.matrixStack(), ctx.camera()));
		// kind and weave are read inside the handler; the rest is copied so the task queued with
		// execute reads its own buffer rather than the handler's.
		ClientPlayNetworking.registerGlobalReceiver(BloodNet.FX, (c, h, b, s) -> {
			int kind = b.method_10816();
			int weave = b.method_10816();
			class_2540 copy = PacketByteBufs.copy(b);
			c.execute(() -> BloodFx.onFx(kind, weave, copy));
		});
		ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> BloodFx.clear());
		EntityRendererRegistry.register(BloodModule.METEORITE_ENTITY, BloodEntityRenderer::new);
		EntityRendererRegistry.register(BloodModule.DISC_ENTITY, BloodEntityRenderer::new);
		EntityRendererRegistry.register(BloodModule.BLOB_ENTITY, BloodEntityRenderer::new);
		EntityRendererRegistry.register(BloodModule.CHOSO, ChosoEntityRenderer::new);
		net.quatero.client.ClientState.dev.init("blood");
		// The probe variant plays everything; the linger variant returns right after the spatter
		// and local stain.
		GroundFx.probe("blood", at -> probe(at, true));
		GroundFx.linger("blood", at -> probe(at, false));
	}

	/**
	 * Id source for locally made stains; each stain takes the current value and increments it, so
	 * successive stains get different ids.
	 */
	private static int probeId = 900_000;

	// Plays the blood ground effects locally at the given point.
	private static void probe(class_243 at, boolean all) {
		// Catches any Throwable and only logs it, so a failing probe never propagates back into
		// GroundFx.
		try {
			class_310 mc = class_310.method_1551();
			if (mc.field_1687 == null || mc.field_1724 == null) {
				return;
			}
			// Casts from 0.5 above the point to 6 below it, with the player as the context entity,
			// to find a surface for the stain.
			class_3965 hit = mc.field_1687.method_17742(new class_3959(
				at.method_1031(0.0, 0.5, 0.0), at.method_1031(0.0, -6.0, 0.0), class_3959.class_3960.field_17558,
				class_3959.class_242.field_1347, mc.field_1724));
			// A stain is added only on a hit whose block fluid is not in the checked tag; the
			// spatter and local stain below play either way.
			if (hit.method_17783() != class_239.class_240.field_1333
				&& !mc.field_1687.method_8316(hit.method_17777()).method_15767(class_3486.field_15517)) {
				// Writes a STAIN_ADD payload and hands it straight to BloodFx.onFx as kind
				// FX_STAIN with weave -1, so the stain takes the packet path without anything
				// being sent.
				class_2540 buf = PacketByteBufs.create();
				buf.writeByte(BloodNet.STAIN_ADD);
				buf.method_10804(probeId++);
				BloodNet.pos(buf, hit.method_17784());
				buf.writeByte(hit.method_17780().method_10146());
				buf.writeFloat(6f);
				// probeId was already incremented above, so the seed uses the next id; the product
				// wraps in int math, e.g. 900001 * 7919 gives -1462826673.
				buf.writeInt(probeId * 7919);
				buf.method_10797(mc.field_1724.method_5667());
				buf.method_10804(0);
				BloodFx.onFx(BloodNet.FX_STAIN, -1, buf);
			}
			class_243 g = at.method_1031(0.6, 0.4, -0.4);
			BloodFx.groundSpatter(mc, g, new class_243(1.0, 0.0, 0.3), 3.2f, 1.9);
			BloodFx.addLocalStain(at.method_1031(-0.5, 0.5, 0.4), 2.0, 3.5f);
			if (!all) {
				return;
			}
			for (int i = 0; i < 3; i++) {
				BloodFx.drop(at.method_1031(-0.3 + 0.3 * i, 1.1, -0.6), new class_243(0.03, -0.05, 0.01),
					0.03f, 40, 0f, 1);
			}
			BloodFx.groundRing(at, ClientState.now(), 12, 0.6f, 7f, 0xE04A3A, 0.5f);
		} catch (Throwable e) {
			Quatero.LOG.warn("groundfx probe blood failed: {}", e.toString());
		}
	}

	@Override
	public void worldChanged(class_310 mc) {
		BloodFx.worldChanged(mc);
	}

	@Override
	public Runnable readSync(class_2960 technique, class_2540 b) {
		// All 14 values default to 0 and are read as varints in this order only for this
		// technique; otherwise nothing is read from the buffer.
		int[] v = new int[14];
		boolean mine = BloodTechnique.ID.equals(technique);
		if (mine) {
			for (int i = 0; i < v.length; i++) {
				v[i] = b.method_10816();
			}
		}
		// Every BloodHud field is written when this runs, so a sync for another technique sets
		// them all to 0, except blood10, which becomes 1000.
		return () -> {
			BloodHud.flags = v[0];
			BloodHud.blood10 = mine ? v[1] : 1000;
			BloodHud.ext10 = v[2];
			BloodHud.packs = v[3];
			BloodHud.anemia = v[4];
			BloodHud.q255 = v[5];
			BloodHud.stackLeft = v[6];
			BloodHud.recoilLeft = v[7];
			BloodHud.edgeLeft = v[8];
			BloodHud.discWait = v[9];
			BloodHud.bindWait = v[10];
			BloodHud.novaWait = v[11];
			BloodHud.edgeWait = v[12];
			BloodHud.stackWait = v[13];
		};
	}

	@Override
	public void tick(class_310 mc) {
		BloodFx.tick(mc);
		// While BloodHud reports the technique as the player's and noSprint holds,
		// method_5728(false) runs on every tick where method_5624 is true, undoing that state as
		// soon as it appears.
		if (mc.field_1724 != null && BloodHud.mine() && BloodHud.noSprint() && mc.field_1724.method_5624()) {
			mc.field_1724.method_5728(false);
		}
	}

	@Override
	public void renderWorld(WorldRenderContext ctx) {
		BloodFx.render(ctx.matrixStack(), ctx.camera(), ctx.tickDelta());
	}

	@Override
	public void hudUnder(class_332 ctx, float td) {
		BloodHud.under(ctx, td);
	}

	@Override
	public void hud(class_332 ctx, float td) {
		BloodHud.owner(ctx, td);
	}

	@Override
	public void hudTop(class_332 ctx, float td) {
		BloodHud.top(ctx, td);
	}

	@Override
	public void beforePost(float td) {
		BloodHud.beforePost(td);
		BloodFx.beforePost(td);
	}

	@Override
	public boolean holdEntityTick(class_1297 e) {
		return BloodHit.tickHeld(e);
	}

	@Override
	public boolean holdEntityRender(class_1297 e) {
		return BloodHit.renderHeld(e);
	}

	@Override
	public boolean entityLook(class_1297 e) {
		return BloodHit.touches(e);
	}

	@Override
	public void beforeEntity(class_1297 e, class_243 rel, float td, class_4587 ms) {
		BloodHit.beforeEntity(e, rel, td, ms);
	}

	@Override
	public void afterLivingModel(class_1309 e, class_922<?, ?> r, class_4587 ms, class_4597 vcp, int light,
								 float td) {
		BloodBody.afterLivingModel(e, r, ms, vcp, light, td);
	}

	@Override
	public boolean noHurtTint(class_1297 e) {
		return BloodFx.noHurtTint(e);
	}

	@Override
	public boolean hideDeathParticles(class_1297 e) {
		return net.quatero.technique.blood.client.BloodFx.deathByBlood(e);
	}

	@Override
	public boolean blockDust(int style, long[] pos, int[] states) {
		// Only style 22 is handled: its positions and states go to BloodFx.glass and true is
		// returned; any other style returns false untouched.
		if (style != 22) {
			return false;
		}
		BloodFx.glass(pos, states);
		return true;
	}
}

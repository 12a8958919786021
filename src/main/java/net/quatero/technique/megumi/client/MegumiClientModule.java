/*
 * Connects the megumi technique to the client. At start-up it registers shaders, the storage
 * screen, a receiver for the effect channel, entity load and unload hooks, disconnect hooks and
 * frame and tick hooks. Effect packets have their type and id read on arrival and the rest copied.
 * They are then replayed on the client thread through onFx, which reads a field layout per type
 * and passes the values to ShadowFx, GardenView, WaterFx and TenShadowsClientState. Entity ids
 * collected on load are dropped again on unload, on disconnect and when the world changes. The
 * remaining overrides hand each render, hud and tick seam straight to the view classes.
 */
package net.quatero.technique.megumi.client;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.Muffle;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.PostFx;
import net.quatero.technique.megumi.GardenAnchorEntity;
import net.quatero.technique.megumi.MahoragaEntity;
import net.quatero.technique.megumi.MegumiModule;
import net.quatero.technique.megumi.SerpentEntity;
import net.quatero.technique.megumi.Shikigami;
import net.quatero.technique.megumi.TenShadowsNet;
import net.quatero.technique.megumi.TenShadowsSync;
import net.quatero.technique.megumi.TenShadowsTechnique;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3929;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_922;

/**
 * Client side of megumi. Routing for the ShadowFx channel, netting for the
 * state sync, and every render seam the technique asks the pipeline for.
 */
@Environment(EnvType.CLIENT)
public final class MegumiClientModule implements TechniqueClientModule {

	/**
	 * The probe passes this, and the negative ids -78 to -82, as the effect id where packets from
	 * the network carry an entity id.
	 */
	private static final int PROBE_ID = -77;

	@Override
	public void initClient() {
		ShikigamiRenderers.register();
		HitStop.install();
		Muffle.install();
		ClientState.dev.init("megumi");
		// Each callback stores the built program in a static field of the view that draws with it;
		// the sink branch of onFx later checks GardenView.FLOOR for null.
		CoreShaderRegistrationCallback.EVENT.register(ctx -> ctx.register(Quatero.id("shadow_pool"),
				class_290.field_1575, p -> ShadowFx.POOL = p));
		CoreShaderRegistrationCallback.EVENT.register(ctx -> ctx.register(Quatero.id("ts_pool2"),
				class_290.field_1575, p -> ShadowRise.POOL2 = p));
		CoreShaderRegistrationCallback.EVENT.register(ctx -> ctx.register(Quatero.id("ts_coat"),
				class_290.field_1580, p -> ShadowRise.COAT = p));
		CoreShaderRegistrationCallback.EVENT.register(ctx -> ctx.register(Quatero.id("ts_garden"),
				class_290.field_1575, p -> GardenView.FLOOR = p));
		CoreShaderRegistrationCallback.EVENT.register(ctx -> ctx.register(Quatero.id("ts_water"),
				class_290.field_1575, p -> WaterFx.SHADER = p));
		class_3929.method_17542(MegumiModule.STORAGE_SCREEN, StorageScreen::new);
		StorageScreen.registerButton();

		// Only type and id are read here; the rest is copied so the deferred task has a buffer of
		// its own, because the received one is not meant to be read after this handler returns.
		ClientPlayNetworking.registerGlobalReceiver(TenShadowsNet.FX, (c, h, b, s) -> {
			int fxType = b.method_10816();
			int fxId = b.method_10816();
			var payload = PacketByteBufs.copy(b);
			// Deferring to the client thread lets onFx touch the world and the render state.
			c.execute(() -> onFx(fxType, fxId, payload));
		});

		// Ids of the three tracked entity types are recorded so the views can find them; the
		// unload handler below prunes them again.
		ClientEntityEvents.ENTITY_LOAD.register((e, w) -> {
			if (e instanceof MahoragaEntity) ShadowFx.MAHORAGA.add(e.method_5628());
			if (e instanceof GardenAnchorEntity) GardenView.ANCHORS.add(e.method_5628());
			if (e instanceof SerpentEntity) SerpentCaptive.SERPENTS.add(e.method_5628());
		});
		// Removal runs for every entity without a type check. The boxed Integer makes remove work
		// by key or element, never by list index.
		ClientEntityEvents.ENTITY_UNLOAD.register((e, w) -> {
			ShadowFx.MAHORAGA.remove(e.method_5628());
			GardenView.ANCHORS.remove(e.method_5628());
			SerpentCaptive.SERPENTS.remove(e.method_5628());
			TenShadowsClientState.RABBITS.remove(Integer.valueOf(e.method_5628()));
			TenShadowsClientState.WATER.remove(Integer.valueOf(e.method_5628()));
			GaitView.forget(e.method_5628());
			ShadowRise.forget(e.method_5628());
			ShikigamiRenderers.SERPENT.remove(Integer.valueOf(e.method_5628()));
			// the local player's dive state survives its own unload
			if (e != class_310.method_1551().field_1724)
				TenShadowsClientState.DIVING.remove(e.method_5628());
		});
		// Disconnect clears every holder so no ids or effects carry over to the next server;
		// worldChanged clears a smaller set.
		ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
			TenShadowsClientState.clear();
			ShadowFx.clear();
			GardenView.clear();
			SerpentCaptive.clear();
			WaterFx.clear();
			RabbitSwarm.clear();
			GaitView.clear();
			DiveView.clear();
		});
		// These run once per rendered frame, so HitStop.frame counts frames while HitStop.sample
		// runs once per client tick.
		WorldRenderEvents.START.register(ctx -> SerpentCaptive.pin());
		WorldRenderEvents.START.register(ctx -> HitStop.frame++);
		ClientTickEvents.START_CLIENT_TICK.register(HitStop::sample);

		// GroundFx calls these two under the "megumi" key with a ground position.
		GroundFx.probe("megumi", MegumiClientModule::probe);
		GroundFx.linger("megumi", MegumiClientModule::linger);
	}

	/**
	 * On a world change only the short-lived views are cleared. TenShadowsClientState and ShadowFx
	 * are kept, and GardenView drops only its floors.
	 */
	@Override
	public void worldChanged(class_310 mc) {
		ShadowRise.clear();
		DiveView.clear();
		GardenView.forgetFloors();
		WaterFx.clear();
		RabbitSwarm.clear();
		BreakView.clear();
		HitFx.clear();
	}

	/**
	 * Builds a fresh packet buffer and lets the consumer fill it, so the probe can give onFx the
	 * same kind of buffer as the network path.
	 */
	private static class_2540 buf(Consumer<class_2540> w) {
		var out = PacketByteBufs.create();
		w.accept(out);
		return out;
	}

	/**
	 * Fires a sample of effects at a position, mostly as hand-built payloads through onFx and
	 * partly as direct calls. step records progress: 1 to 9 inside the first loop, then 20, 30,
	 * 40, 50 and 60 per block. The warning can therefore name where a RuntimeException stopped the
	 * run.
	 */
	static void probe(class_243 at) {
		int[] step = {0};
		try {
			class_243 head = at.method_1031(0.0, 1.0, 0.0);
			// Each spec is a kind byte and a tenth-scaled value; {3, 25}, for example, writes kind
			// 3 and 2.5f, followed by the position and then 40 as the last integer.
			for (int[] spec : new int[][] { { 0, 0 }, { 2, 0 }, { 3, 25 }, { 4, 25 }, { 5, 0 }, { 6, 0 },
					{ 7, 0 }, { 8, 25 }, { 1, 15 } }) {
				step[0]++;
				onFx(4, PROBE_ID, buf(b -> { b.writeByte(spec[0]); TenShadowsNet.pos(b, at);
						b.writeFloat(spec[1] / 10f); b.method_10804(40); }));
			}
			step[0] = 20;
			// Written as position, ordinal byte, -1 and false, the order in which the summon
			// branch reads them.
			onFx(1, -78, buf(b -> { TenShadowsNet.pos(b, at); b.writeByte(Shikigami.DOG_WHITE.ordinal());
					b.method_10804(-1); b.writeBoolean(false); }));
			onFx(1, -79, buf(b -> { TenShadowsNet.pos(b, at); b.writeByte(Shikigami.SERPENT.ordinal());
					b.method_10804(-1); b.writeBoolean(false); }));
			onFx(2, -80, buf(b -> { TenShadowsNet.pos(b, at); b.writeByte(Shikigami.TOTALITY.ordinal()); }));
			onFx(3, -81, buf(b -> { TenShadowsNet.pos(b, head); b.writeByte(Shikigami.TOTALITY.ordinal()); }));
			onFx(15, PROBE_ID, buf(b -> TenShadowsNet.pos(b, head)));
			step[0] = 30;
			// Each kind is sent with the same point as both endpoints and -1 as the extra.
			for (int i : new int[] { 4, 7, 9, 10 })
				onFx(5, PROBE_ID, buf(b -> { b.writeByte(i); TenShadowsNet.pos(b, at);
						TenShadowsNet.pos(b, at); b.method_10804(-1); }));
			step[0] = 40;
			class_243 dir = new class_243(0, 0, 1);
			// These draw directly and skip the packet path.
			HitFx.bite(head, dir, null);
			HitFx.claw(head, dir, null);
			HitFx.punch(head, head.method_1020(dir), dir, null);
			NueBolt.strike(PROBE_ID, null, head.method_1031(0, 5, 0), head);
			step[0] = 50;
			onFx(8, PROBE_ID, buf(b -> { b.writeByte(0); TenShadowsNet.pos(b, at);
					b.writeFloat(16); b.writeByte(0); }));
			onFx(9, PROBE_ID, buf(b -> { b.writeByte(0); TenShadowsNet.pos(b, at);
					b.writeFloat(24); }));
			onFx(9, PROBE_ID, buf(b -> { b.writeByte(5); TenShadowsNet.pos(b, at);
					b.writeFloat(3); }));
			onFx(13, PROBE_ID, buf(b -> { b.writeByte(1); b.writeByte(0);
					TenShadowsNet.pos(b, at); b.writeFloat(32); }));
			step[0] = 60;
			onFx(6, -82, buf(b -> { b.writeByte(2); TenShadowsNet.pos(b, at); }));
			WaterFx.puddle(at, 2.4f, 200);
			WaterFx.ripple(at, 1.6f, 30);
		} catch (RuntimeException e) {
			// step[0] shows which block failed; the exception is logged and not rethrown.
			Quatero.LOG.warn("groundfx probe megumi failed at step {}", step[0], e);
		}
	}

	/**
	 * Places two decals at head height and a puddle offset sideways; failures are only logged.
	 */
	static void linger(class_243 at) {
		try {
			class_243 head = at.method_1031(0, 1.0, 0);
			HitFx.Decal.put(head, ShadowFx.WOUND, 1.5f, 0.3f, 160, 16777215, 0.95f, 2.5);
			HitFx.Decal.put(head.method_1031(0.8, 0, 0), ShadowFx.WOUND, 2.4f, 1.1f, 200, 16777215, 0.92f, 2.5);
			WaterFx.puddle(at.method_1031(-0.8, 0, 0), 2.4f, 400);
		} catch (RuntimeException e) {
			Quatero.LOG.warn("groundfx linger megumi failed", e);
		}
	}

	/**
	 * Reads three doubles in order, so every sender must write a position in that same order.
	 */
	private static class_243 pos(class_2540 b) {
		return new class_243(b.readDouble(), b.readDouble(), b.readDouble());
	}

	/**
	 * Returns without reading when mc.field_1687 is null. Expiring entries store now plus a
	 * duration: with now at 100 and 40 ticks, 140 is stored. Types that no case matches are
	 * ignored.
	 */
	private static void onFx(int type, int id, class_2540 b) {
		var mc = class_310.method_1551();
		if (mc.field_1687 == null) return;
		double now = ClientState.now();
		switch (type) {
		// Arguments are evaluated left to right, so each readableBytes check sees the buffer after
		// the earlier reads. A payload that ends after the byte gives -1 and false.
		case TenShadowsNet.FX_SUMMON -> ShadowFx.onSummon(id, pos(b), b.readByte(), b.readableBytes() != 0 ? b.method_10816() : -1,
				b.readableBytes() != 0 && b.readBoolean());
		case TenShadowsNet.FX_RECALL -> ShadowFx.onRecall(id, pos(b), b.readByte());
		case TenShadowsNet.FX_BREAK -> ShadowFx.onBreak(id, pos(b), b.readByte());
		case TenShadowsNet.FX_TELE -> ShadowFx.onTele(id, b.readByte(), pos(b), b.readFloat(), b.method_10816());
		case TenShadowsNet.FX_HIT -> {
			byte kind = b.readByte();
			var from = pos(b);
			var to = pos(b);
			int extra = b.readableBytes() != 0 ? b.method_10816() : -1;
			// Kind 8 always receives -1, whatever extra was sent.
			ShadowFx.onHit(kind, from, to, id, kind == 8 ? -1 : extra);
		}
		case TenShadowsNet.FX_DIVE -> ShadowFx.onDive(id, b.readByte(), pos(b));
		case TenShadowsNet.FX_SCENT -> {
			// Stores key to expiry time.
			int key = b.method_10816();
			TenShadowsClientState.SCENT.put(key, now + b.method_10816());
		}
		case TenShadowsNet.FX_GARDEN -> {
			// Every field is read whatever the kind, so the buffer is fully consumed. Kind 1 shows
			// a caption and a flash, and kind 0 adds a pool.
			byte kind = b.readByte();
			var origin = pos(b);
			float r = b.readFloat();
			boolean hostile = b.readByte() != 0;
			if (kind == 1) {
				TenShadowsHud.caption("ts_garden", 50);
				PostFx.flash(0x07060C, 0.6f, 6);
			}
			if (kind == 0)
				Fx.add(new ShadowFx.Pool(origin, 2f, 16, true));
		}
		case TenShadowsNet.FX_WHEEL -> {
			// Because of short-circuiting, the entity lookup happens only for byte 2.
			if (b.readByte() == 2 && mc.field_1687.method_8469(id) instanceof MahoragaEntity m)
				m.clientTurnPending = true;
		}
		case TenShadowsNet.FX_RABBIT -> {
			float power = b.readFloat();
			// Stored as {power, expiry} per id.
			TenShadowsClientState.RABBITS.put(id, new double[] { power, now + b.method_10816() });
		}
		case TenShadowsNet.FX_WATER -> {
			int level = b.method_10816();
			int ticks = b.method_10816();
			// A negative level or zero or fewer ticks means stop; break leaves the switch before
			// anything is stored.
			if (level < 0 || ticks <= 0) {
				TenShadowsClientState.WATER.remove(Integer.valueOf(id));
				WaterFx.onStop(id);
				break;
			}
			TenShadowsClientState.WATER.put(id, new double[] { level, now + ticks });
			WaterFx.onStart(id, level);
		}
		case TenShadowsNet.FX_TAME -> {
			int kind = b.readByte();
			// The second byte is read and dropped so the position lines up.
			b.readByte();
			var origin = pos(b);
			float r = b.readFloat();
			if (kind == 1)
				Fx.add(new ShadowFx.Ground(origin, ShadowFx.GLYPH, r * 2, 0, 0x6F7BFF, 40, true,
						true, false, -1).gap(16, "megumi.tame"), true);
		}
		case TenShadowsNet.FX_SINK -> {
			byte kind = b.readByte();
			if (mc.field_1724 != null && id == mc.field_1724.method_5628()) {
				// The local player's kind becomes a sink state: 2 gives 0, 1 gives 2 and any other
				// kind gives 1.
				TenShadowsClientState.sink = kind == 2 ? 0 : kind == 1 ? 2 : 1;
				TenShadowsClientState.sinkAt = now;
			}
			GardenView.onSink(id, kind);
			var ent = mc.field_1687.method_8469(id);
			// The ripple is drawn only when the entity is loaded, the kind is not 2, and either
			// the floor shader is missing or a shader pack is active.
			boolean skyView = GardenView.FLOOR != null && !PostFx.shaderPack();
			if (ent != null && kind != 2 && !skyView)
				Fx.add(new ShadowFx.Ground(ent.method_19538(), ShadowFx.RIPPLE, 1.8f, 0, 0x6F7BFF, 20,
						true, true, true, id).gap(6, "megumi.sink"), true);
		}
		case TenShadowsNet.FX_RITUAL -> {
			// r is read to keep the layout even where no kind uses it. Kinds 0, 1, 2 and 5 each
			// have a branch; other kinds only consume the payload.
			int kind = b.readByte();
			var origin = pos(b);
			float r = b.readFloat();
			if (kind == 0) {
				Fx.add(new ShadowFx.Ground(origin, ShadowFx.GLYPH, 6f, 0, 0xE8D9A8, 60, true, true,
						true, -1).gap(6, "megumi.ritual"), true);
			}
			if (kind == 1)
				TenShadowsHud.caption("ts_furube", 40);
			if (kind == 2) {
				TenShadowsHud.caption("ts_mahoraga", 60);
				Fx.add(new ShadowFx.Pool(origin, 3.5f, 40, true));
				PostFx.shake(0.8f, 16);
				// The id joins MAHORAGA here too, on top of the load hook.
				if (mc.field_1687.method_8469(id) instanceof MahoragaEntity)
					ShadowFx.MAHORAGA.add(id);
			}
			if (kind == 5) {
				Fx.add(new ShadowFx.Ground(origin, ShadowFx.GLYPH, 3f, 0, 0xFF3B4A, 20, true, false,
						true, -1).gap(6, "megumi.ritual"), true);
			}
		}
		case TenShadowsNet.FX_DECOY -> ShadowFx.onDecoy(pos(b));
		default -> {
		}
		}
	}

	@Override
	public Runnable readSync(class_2960 technique, class_2540 b) {
		// Sync data is read at once, and installing it is deferred to the returned Runnable. For
		// any other technique data is null, so running it clears the sync.
		var data = TenShadowsTechnique.ID.equals(technique) ? TenShadowsSync.read(b) : null;
		return () -> TenShadowsClientState.sync = data;
	}

	@Override
	public void renderWorldBack(WorldRenderContext ctx) {
		// GardenView is the only view drawn in this back pass.
		GardenView.render(ctx.matrixStack(), ctx.camera(), ctx.camera().method_19326(), ctx.tickDelta());
	}

	@Override
	public void renderWorld(WorldRenderContext ctx) {
		class_4587 stack = ctx.matrixStack();
		class_243 cam = ctx.camera().method_19326();
		// Calls run in this order, so later views draw after earlier ones.
		DiveView.render(stack, ctx.camera(), cam, ctx.tickDelta());
		WaterFx.render(stack, ctx.camera(), cam, ctx.tickDelta());
		RabbitSwarm.render(stack, cam, ctx.tickDelta(), ctx.frustum());
		ShadowFx.renderWheels(stack, ctx.camera(), cam, ctx.tickDelta());
		BreakView.render(stack, cam, ctx.tickDelta());
	}

	@Override
	public boolean hideEntity(class_1297 e) {
		// Either view can hide an entity.
		return DiveView.hidden(e) || BreakView.hidden(e);
	}

	@Override
	public boolean holdEntityTick(class_1297 e) {
		return HitStop.tickHeld(e);
	}

	@Override
	public boolean entityLook(class_1297 e) {
		// Any one of the three conditions is enough to return true.
		return HitStop.touches(e) || GardenView.sinkDepth(e) > 0 || DiveView.looks(e);
	}

	@Override
	public boolean holdEntityRender(class_1297 e) {
		return HitStop.renderHeld(e);
	}

	@Override
	public void beforeEntity(class_1297 e, class_243 rel, float td, class_4587 ms) {
		// HitStop adjusts first, then a positive sink depth moves the model down (0.5 moves it
		// half a block), then DiveView applies its own change.
		HitStop.beforeEntity(e, rel, td, ms);
		double sinkDepth = GardenView.sinkDepth(e);
		if (sinkDepth > 0)
			ms.method_22904(0, -sinkDepth, 0);
		DiveView.beforeEntity(e, td, ms);
	}

	@Override
	public void afterEntity(class_1297 e, class_243 rel, float td, class_4587 ms, class_4597 vcp) {
		HitStop.afterEntity(e, rel, td, ms, vcp);
	}

	@Override
	public void afterLivingModel(class_1309 e, class_922<?, ?> r, class_4587 ms,
			class_4597 vcp, int light, float td) {
		DiveView.afterLivingModel(e, r, ms, vcp, light, td);
	}

	@Override
	public class_4597 featureSink(class_1309 e, class_4597 vcp, float td) {
		// DiveView may return a different consumer; afterFeature receives both the original and
		// the returned one.
		return DiveView.featureSink(e, vcp, td);
	}

	@Override
	public void afterFeature(class_1309 e, class_4597 vcp, class_4597 sink) {
		DiveView.afterFeature(e, vcp, sink);
	}

	@Override
	public void hudUnder(class_332 ctx, float td) {
		TenShadowsHud.under(ctx, td);
	}

	@Override
	public void hud(class_332 ctx, float td) {
		TenShadowsHud.owner(ctx, td);
	}

	@Override
	public void hudTop(class_332 ctx, float td) {
		TenShadowsHud.top(ctx, td);
	}

	@Override
	public void beforePost(float td) {
		// Garden runs before dive in the post stage.
		GardenView.beforePost();
		DiveView.beforePost(td);
	}

	@Override
	public void domainAir(float td) {
		GardenView.domainAir(td);
	}

	@Override
	public void tick(class_310 mc) {
		// Only these three views need a per-tick update.
		GardenView.tick();
		DiveView.tick();
		BreakView.tick();
	}
}

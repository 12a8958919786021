/*
 * Connects the Dagon technique to the client. Shader programs are stored into static slots on
 * TideDraw and WaterGl, each frame's matrices are captured before drawing, and FX packets reach
 * TideFx.onFx on the client thread. Ground probes build the same kind of buffers locally and call
 * onFx directly, as if a server had sent them. readSync fills TideClientState, which levitate
 * reads every tick. Disconnect and world changes clear the caches, and the render, HUD and entity
 * hooks hand off to TideFx, SwarmFx, TideHud, TideHit and TideBody.
 */
package net.quatero.technique.dagon.client;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.Quatero;
import net.quatero.client.ClientDomain;
import net.quatero.client.ClientState;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.render.DomainExterior;
import net.quatero.client.render.GroundFx;
import net.quatero.technique.dagon.DagonModule;
import net.quatero.technique.dagon.TideConfig;
import net.quatero.technique.dagon.TideNet;
import net.quatero.technique.dagon.TideTechnique;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_922;

/** The Dagon's client half: shaders, networking, passes and rendering. */
@Environment(EnvType.CLIENT)
public final class TideClientModule implements TechniqueClientModule {

    @Override
    public void initClient() {
        // Each callback stores the loaded program in a static slot that the draw code reads later.
        // The two tide water programs share one vertex format, and the sky and tide_water3
        // programs each use their own.
        CoreShaderRegistrationCallback.EVENT.register(ctx -> {
            ctx.register(Quatero.id("tide_water"), class_290.field_1575,
                    p -> TideDraw.WATER = p);
            ctx.register(Quatero.id("tide_caustic"), class_290.field_1575,
                    p -> TideDraw.CAUSTIC = p);
            ctx.register(Quatero.id("tide_sky"), class_290.field_1592,
                    p -> TideDraw.SKY = p);
            ctx.register(Quatero.id("tide_water3"), class_290.field_1577,
                    p -> WaterGl.PROGRAM = p);
        });
        // capture the frame's matrices and camera before anything draws
        WorldRenderEvents.START.register(ctx -> TideAnchors.frame(ctx.matrixStack(),
                ctx.camera()));
        // The id and kind are read right away. The rest of the buffer is copied so the task queued
        // with execute has its own bytes to read after this handler returns.
        ClientPlayNetworking.registerGlobalReceiver(TideNet.FX, (client, handler, buf, sender) -> {
            int id = buf.method_10816();
            int kind = buf.method_10816();
            class_2540 copy = PacketByteBufs.copy(buf);
            client.execute(() -> TideFx.onFx(id, kind, copy));
        });
        // Every client-side Tide store is emptied on disconnect, so no effects, held entities, HUD
        // values or synced state carry into the next server.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            TideFx.clear();
            TideHit.clear();
            TideHud.clear();
            TideAnchors.clear();
            TideClientState.clear();
        });

        TideRenderers.register();
        DomainExterior
                .accent(TideTechnique.ID, 0x2ab0f0);
        ClientState.dev.init("tide");

        // ground probes: the probe plays the full set, the linger only the
        // puddle and the drip
        GroundFx.probe("dagon", at -> probe(at, true));
        GroundFx.linger("dagon", at -> probe(at, false));
    }

    @Override
    public void worldChanged(class_310 mc) {
        PuddleFx.clear();
        Drops.clear();
        WaveFx.clear();
        TideGround.forget();
    }

    /** Plays the ground effect at a spot: a puddle on the ground below it
        and a wet drip beside it.
        @param room also play the jet, a ring, falling drops and a wave. */
    private static void probe(class_243 at, boolean room) {
        // Any throwable is caught and logged, so a failing probe never escapes the ground-effect
        // callback.
        try {
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null) return;
            // Keeps the spot's x and z but snaps its height to the ground that serverGround finds
            // below it.
            class_243 gAt = new class_243(
                    at.field_1352, serverGround(mc.field_1687, at), at.field_1350);
            // Payload for effect 9 with kind -1: a position, the float 2.5, the varint 300 and a
            // zero byte. The write order must match what TideFx.onFx reads for this id.
            class_2540 g = PacketByteBufs.create();
            TideNet.pos(g, gAt);
            g.writeFloat(2.5f);
            g.method_10804(300);
            g.writeByte(0);
            TideFx.onFx(9, -1, g);
            // The drip is offset from the original spot, not from the ground-snapped one.
            Drops.wet(at.method_1031(1.3, 0.3, -0.9), 0.9f, 300);
            if (!room) return;
            // The jet payload starts with the CRAB_EMERGE tag byte, followed by the ground
            // position, and is played as effect 2.
            class_2540 jet = PacketByteBufs.create();
            jet.writeByte(TideNet.CRAB_EMERGE);
            TideNet.pos(jet, gAt);
            TideFx.onFx(2, -1, jet);
            TideFx.ring(at.method_1031(0, 0.03, 0), 0.6f, 4f, 40, 0.8f);
            // Three drops start 1.6 above and 0.9 along z from the spot, at x offsets of -0.6, 0
            // and 0.6.
            for (int i = 0; i < 3; i++)
                Drops.add(at.method_1031(-0.6 + 0.6 * i, 1.6, 0.9),
                        new class_243(0.02, -0.05, 0), 0.05f, 60, (byte) 0);
            wave(mc, at);
        } catch (Throwable t) {
            Quatero.LOG.warn("groundfx probe dagon failed: {}", t.toString());
        }
    }

    /** Walks down up to four blocks from the spot and returns the height of
        the first free block standing on a solid one, else the spot's own. */
    private static double serverGround(class_1937 w, class_243 at) {
        // Starts at the block half a block above the spot and tries it and the four blocks below
        // it. For example, a spot at y 64.2 starts at block 64; if block 63 is solid and block 64
        // is empty, the result is 64.0.
        class_2338 b = class_2338.method_49637(at.field_1352, at.field_1351 + 0.5, at.field_1350);
        for (int i = 0; i < 5; i++) {
            class_2338 p = b.method_10087(i);
            if (!w.method_8320(p.method_10074()).method_26220(w, p.method_10074()).method_1110()
                    && w.method_8320(p).method_26220(w, p).method_1110())
                return p.method_10264();
        }
        // With no solid-under-empty pair in range, the spot's own height is kept.
        return at.field_1351;
    }

    /** Stages a wave running along +Z from the spot: each column follows the
        ground's height step by step and stops short at a wall. */
    private static void wave(class_310 mc, class_243 at) {
        TideConfig c = DagonModule.CONFIG;
        class_638 w = mc.field_1687;
        class_243 dir = new class_243(0, 0, 1);
        // The horizontal perpendicular of dir; for (0,0,1) this gives (-1,0,0), so columns spread
        // along x.
        class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352);
        // The wave's foot is the ground under a point 0.2 above the spot, pushed 1.5 blocks
        // forward along dir.
        class_243 foot = new class_243(
                at.field_1352, serverGround(w, at.method_1031(0, 0.2, 0)), at.field_1350)
                .method_1019(dir.method_1021(1.5));
        float width = c.waveWidthMin, height = c.waveHeightMin, speed = c.waveSpeed;
        double range = 10;
        // At least three columns. A width of 5.4 gives 5 columns, each 1.08 wide.
        int columns = Math.max(3, Math.round(width));
        double lane = width / columns;
        int baseY = (int) Math.floor(foot.field_1351);
        // A range of 10 gives 10 slots, so levels holds 11 steps (d = 0 to 10).
        int slots = (int) Math.ceil(range);
        class_2540 g = PacketByteBufs.create();
        g.writeByte(TideNet.WAVE_RELEASE);
        TideNet.pos(g, foot);
        TideNet.dir(g, dir);
        g.writeFloat(width);
        g.writeFloat(height);
        g.writeFloat(speed);
        g.method_10804(columns);
        for (int i = 0; i < columns; i++) {
            // Centers the columns on the foot. With 5 columns the offsets run from -2 to +2 lanes.
            double off = (i - (columns - 1) / 2.0) * lane;
            int[] levels = new int[slots + 1];
            // y carries over from step to step, so each step climbs or drops relative to the
            // previous step's height rather than the foot's.
            int y = baseY;
            double run = range;
            boolean ran = false;
            for (int d = 0; d <= slots; d++) {
                class_243 p = foot.method_1019(side.method_1021(off)).method_1019(dir.method_1021(d));
                int x = class_3532.method_15357(p.field_1352);
                int z = class_3532.method_15357(p.field_1350);
                int climb = 0;
                // Climbing stops after at most four solid blocks; the check allows one more step
                // once climb reaches 3.
                while (solid(w, x, y, z) && climb <= 3) { y++; climb++; }
                // A climb of three or more, or one reaching the configured wall height, ends the
                // column half a block before this step. For example, a wall at d = 4 gives a run
                // of 3.5, with a floor of 0.5.
                if (climb >= c.waveWallHeight || climb > 2) {
                    run = Math.max(0.5, d - 0.5); ran = true; break;
                }
                int drop = 0;
                // Drops at most four blocks while the block below is empty.
                while (!solid(w, x, y - 1, z) && drop < 4) { y--; drop++; }
                levels[d] = y - baseY;
            }
            // Only the steps the run covers are sent. A run of 3.5 keeps 5 entries, and the wall
            // step stays 0 because it was never filled. A full run keeps all 11.
            int kept = Math.min((int) Math.ceil(run) + 1, levels.length);
            g.writeFloat((float) off);
            g.writeFloat((float) run);
            g.writeBoolean(ran);
            g.method_10804(kept);
            for (int d = 0; d < kept; d++)
                g.writeByte(class_3532.method_15340(levels[d], -100, 100));
        }
        // The whole wave buffer is handed to TideFx.onFx as effect 6, the same way a server packet
        // would be.
        TideFx.onFx(6, -1, g);
    }

    private static boolean solid(class_1937 w, int x, int y, int z) {
        class_2338 p = new class_2338(x, y, z);
        return !w.method_8320(p).method_26220(w, p).method_1110();
    }

    @Override
    public Runnable readSync(class_2960 technique, class_2540 b) {
        // Fourteen varints are read now, in the order the indices below assign them. For any other
        // technique v stays all zeros, and the returned task still writes those zeros into the
        // state.
        int[] v = new int[14];
        if (TideTechnique.ID.equals(technique))
            for (int i = 0; i < v.length; i++) v[i] = b.method_10816();
        return () -> {
            net.quatero.technique.dagon.client.TideClientState.flags = v[0];
            net.quatero.technique.dagon.client.TideClientState.swarms = v[1];
            net.quatero.technique.dagon.client.TideClientState.eelWait = v[2];
            net.quatero.technique.dagon.client.TideClientState.crabWait = v[3];
            net.quatero.technique.dagon.client.TideClientState.floatWait = v[4];
            net.quatero.technique.dagon.client.TideClientState.shieldWait = v[5];
            net.quatero.technique.dagon.client.TideClientState.waveWait = v[6];
            net.quatero.technique.dagon.client.TideClientState.floatLeft = v[7];
            net.quatero.technique.dagon.client.TideClientState.shieldLeft = v[8];
            net.quatero.technique.dagon.client.TideClientState.shieldHp1000 = v[9];
            net.quatero.technique.dagon.client.TideClientState.waveCharge = v[10];
            net.quatero.technique.dagon.client.TideClientState.bellyLeft = v[11];
            net.quatero.technique.dagon.client.TideClientState.domainLeft = v[12];
            net.quatero.technique.dagon.client.TideClientState.crabLeft = v[13];
        };
    }

    @Override
    public ClientDomain openDomain(class_2960 technique, int id,
                                   UUID owner, class_243 stage,
                                   float radius, class_2540 b) {
        // Only the Tide technique gets a TauunView; every other technique gets null from this
        // module.
        return TideTechnique.ID.equals(technique)
                ? new TauunView(id, owner, stage, radius, b) : null;
    }

    @Override
    public void tick(class_310 mc) {
        TideFx.tick(mc);
        levitate(mc);
    }

    /** Steers the player's vertical speed toward the float height with a
        slight bob; drops the base once floating has lapsed long enough. */
    private static void levitate(class_310 mc) {
        class_746 me = mc.field_1724;
        // A NaN base means levitation is off, and nothing is steered.
        if (me == null || Double.isNaN(TideClientState.floatBase)) return;
        // Once the floating flag drops, steering continues until more than 6 units of
        // ClientState.now() have passed since floatAt; then the base is reset to NaN, which
        // switches levitation off.
        if (!TideClientState.floating() && ClientState.now() - TideClientState.floatAt > 6.0) {
            TideClientState.floatBase = Double.NaN;
            return;
        }
        // Target height is the base plus floatHeight plus a bob of ±0.08.
        double target = TideClientState.floatBase + TideClientState.floatHeight
                + Math.sin(ClientState.now() * 0.08) * 0.08;
        // Vertical speed is a quarter of the gap to the target, clamped to [-0.2, 0.25]. For
        // example, 2 blocks below the target gives 0.5, which is clamped to 0.25.
        double dv = Math.max(-0.2, Math.min(0.25, (target - me.method_23318()) * 0.25));
        // Horizontal velocity is kept; only the vertical part is replaced.
        me.method_18800(me.method_18798().field_1352, dv, me.method_18798().field_1350);
    }

    @Override
    public void renderWorldBack(WorldRenderContext ctx) {
        // draws the stage of an open Tauun domain; only a domain view draws
        if (ClientState.domain instanceof TauunView v)
            v.renderStage(ctx.matrixStack(), ctx.camera(), ctx.tickDelta());
    }

    @Override
    public void renderWorld(WorldRenderContext ctx) {
        class_4587 ms = ctx.matrixStack();
        TideFx.render(ms, ctx.camera(), ctx.tickDelta());
        SwarmFx.render(ms, ctx.camera(), ctx.tickDelta());
    }

    @Override
    public void hud(class_332 ctx, float td) {
        TideHud.owner(ctx, td);
    }

    @Override
    public void hudTop(class_332 ctx, float td) {
        TideHud.top(ctx, td);
    }

    /**
     * TideHit decides which entities skip their own tick; renderHeld does the same for rendering.
     */
    @Override public boolean holdEntityTick(class_1297 e) { return TideHit.tickHeld(e); }

    @Override
    public boolean holdEntityRender(class_1297 e) { return TideHit.renderHeld(e); }

    /**
     * The same touches check drives both this look hook and noHurtTint.
     */
    @Override public boolean entityLook(class_1297 e) { return TideHit.touches(e); }

    @Override public void beforeEntity(class_1297 e, class_243 rel,
                                       float td, class_4587 ms) {
        TideHit.beforeEntity(e, rel, td, ms);
    }

    @Override
    public boolean noHurtTint(class_1297 e) { return TideHit.touches(e); }

    @Override
    public void afterLivingModel(class_1309 e,
                                 class_922<?, ?> r,
                                 class_4587 ms,
                                 class_4597 vcp, int light, float td) {
        TideBody.afterLivingModel(e, r, ms, vcp, light, td);
    }
}

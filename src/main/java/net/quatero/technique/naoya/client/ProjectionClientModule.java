/*
 * Client entry for the Projection technique: initClient registers the cel shaders, the FX packet
 * receiver, per-tick follow input, disconnect cleanup, the Naoya NPC renderer and a ground-effects
 * probe. FX packets are split into a sub-type and a source id on the network thread and replayed
 * through ProjectionFx.onFx on the client thread. readSync reads technique values eagerly and
 * writes them into ProjectionClientState only when the returned Runnable runs. The remaining
 * overrides pass rendering, HUD, per-entity frame and tick hooks to ProjectionFx, ProjectionHud
 * and FramePanels, and blockDust turns one block-dust style into glass shards and sounds.
 */
package net.quatero.technique.naoya.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.client.ClientState;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.technique.naoya.NaoyaModule;
import net.quatero.technique.naoya.ProjectionNet;
import net.quatero.technique.naoya.ProjectionSounds;
import net.quatero.technique.naoya.ProjectionTechnique;
import net.minecraft.class_2540;
import net.minecraft.class_290;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class ProjectionClientModule implements TechniqueClientModule {

    /**
     * Short-lived marker drawn beside the ground probe: a landing and a story line. Lives 30 ticks.
     */
    @Environment(EnvType.CLIENT)
    private static final class ProbeDraw implements Fx.Effect {
        final net.minecraft.class_243 at;
        int age;

        ProbeDraw(net.minecraft.class_243 at) { this.at = at; }

        /**
         * Because of the pre-increment, the first tick returns true with age 1 and the thirtieth
         * returns false, giving 30 ticks.
         */
        public boolean tick() { return ++age < 30; }

        public void render(net.minecraft.class_4587 matrices, net.minecraft.class_4184 camera,
                        net.minecraft.class_243 cameraPos, float tickDelta) {
            // The landing is drawn 3 blocks along +z from the marker, and the story line runs from
            // (-3,0,-3) toward (3,0.4,-3) relative to it.
            ProjectionFx.landing(matrices, cameraPos, at.method_1031(0, 0, 3), 0xE3C463, 0.8f);
            var a = at.method_1031(-3, 0, -3);
            ProjectionFx.storyLine(matrices, cameraPos, a, ProjectionFx.keyShown(a, at.method_1031(3, 0.4, -3)), false);
        }
    }

    /** Ground-effects probe: feeds a synthetic stroke and a cut through the FX handler, then adds a marker. */
    private static void registerGroundProbes() {
        GroundFx.probe("naoya", org -> {
            try {
                class_2540 b = PacketByteBufs.create();
                // The buffer mirrors an FX packet body after its two leading varints (a sub-type
                // byte, two varints, then the points), so onFx reads it as if it had come over the
                // network.
                b.writeByte(ProjectionNet.SUB_WIND);
                b.method_10804(3);
                b.method_10804(20);
                java.util.List<net.minecraft.class_243> blade = new java.util.ArrayList<>();
                // 16 points on a line crossing in front of the probe
                for (int i = 0; i < 16; i++) blade.add(org.method_1031(-6 + i * 0.8, 0, 1.5));
                ProjectionNet.points(b, blade);
                ProjectionFx.onFx(6, -77, b);
                class_2540 c = PacketByteBufs.create();
                // The second buffer carries a position 0.9 up and 1.5 back from the probe origin,
                // followed by a float strength of 3.0.
                c.writeByte(ProjectionNet.SUB_BOOM);
                ProjectionNet.pos(c, org.method_1031(0, 0.9, -1.5));
                c.writeFloat(3.0f);
                ProjectionFx.onFx(6, -78, c);
                Fx.add(new ProbeDraw(org), true);
            } catch (Throwable ex) {
                net.quatero.Quatero.LOG.warn("groundfx probe naoya", ex);
            }
        });
    }

    @Override
    public void initClient() {
        // cel draw shaders
        CoreShaderRegistrationCallback.EVENT.register(ctx -> {
            // Each callback stores the loaded shader program into CelDraw, so those fields stay
            // unset until the shaders load.
            ctx.register(net.quatero.Quatero.id("naoya_cel"), class_290.field_1580, shader -> CelDraw.CEL = shader);
            ctx.register(net.quatero.Quatero.id("naoya_ink"), class_290.field_1580, shader -> CelDraw.INK = shader);
            ctx.register(net.quatero.Quatero.id("naoya_poster"), class_290.field_1580, shader -> CelDraw.POSTER = shader);
        });
        // effect packets, handled on the client thread
        ClientPlayNetworking.registerGlobalReceiver(ProjectionNet.FX, (c, h, buf, s) -> {
            // The sub-type and source id are read here on the network thread, before the rest of
            // the buffer is copied.
            int sub = buf.method_10816(), who = buf.method_10816();
            // The copy keeps the remaining bytes usable after the handler returns, since the
            // deferred task runs later on the client thread.
            var copy = PacketByteBufs.copy(buf);
            c.execute(() -> ProjectionFx.onFx(sub, who, copy));
        });
        // follow input each tick; drop effect and follow state on disconnect
        ClientTickEvents.START_CLIENT_TICK.register(Follow::inputTick);
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            // Effect and follow state belong to the session, so both are dropped when the
            // connection closes.
            ProjectionFx.clear();
            Follow.clear();
        });
        // Naoya NPC renderer
        EntityRendererRegistry.register(NaoyaModule.NAOYA, NaoyaEntityRenderer::new);
        ClientState.dev.init("naoya");
        registerGroundProbes();
    }

    @Override
    public void worldChanged(class_310 client) {
        // Only lanes are cleared on a world change; all other client state is kept.
        ProjectionClientState.LANES.clear();
    }

    @Override
    public Runnable readSync(net.minecraft.class_2960 technique, class_2540 buf) {
        int[] vals = new int[10];
        boolean ours = ProjectionTechnique.ID.equals(technique);
        // The ten varints are read only for this technique's id; for any other technique the
        // buffer is left untouched and every value stays 0.
        if (ours) for (int i = 0; i < vals.length; i++) vals[i] = buf.method_10816();
        // Reading happens now while applying waits for the returned task, so the buffer must be
        // fully consumed within this call.
        return () -> {
            ProjectionClientState.flags = vals[0];
            // Stage is at least 1 for this technique and exactly 1 for any other, and turnLimit
            // falls back to 180, while flags and the waits reset to 0.
            ProjectionClientState.stage = ours ? Math.max(1, vals[1]) : 1;
            ProjectionClientState.traceProgress = vals[2];
            ProjectionClientState.selfFreezeLeft = vals[3];
            ProjectionClientState.storyKeys = vals[4];
            ProjectionClientState.screenWait = vals[5];
            ProjectionClientState.flurryWait = vals[6];
            ProjectionClientState.subsonicWait = vals[7];
            ProjectionClientState.storyWait = vals[8];
            ProjectionClientState.turnLimit = ours ? vals[9] : 180;
        };
    }

    @Override
    public void tick(class_310 client) {
        ProjectionFx.tick();
        // remember the latest arrival of the player's own draft for the HUD
        var me = client.field_1724;
        if (me != null) {
            var dr = ProjectionClientState.DRAFTS.get(me.method_5628());
            // Only a newer arrival time updates the HUD, so the same draft is not recorded twice.
            if (dr != null && dr.arriveTime >= 0 && dr.arriveTime > ProjectionHud.lastArrive) {
                ProjectionHud.lastArrive = dr.arriveTime;
                var end = dr.endDir();
                // endDir has zero length when no earlier point differs horizontally from the end,
                // and in that case the previous direction is kept.
                if (end.method_1027() > 0.0) ProjectionHud.lastDir = end;
            }
        }
    }

    @Override
    public void renderWorld(WorldRenderContext ctx) {
        ProjectionFx.render(ctx.matrixStack(), ctx.camera(), ctx.tickDelta());
    }

    @Override
    public void hud(net.minecraft.class_332 ctx, float tickDelta) {
        ProjectionHud.owner(ctx, tickDelta);
    }

    @Override
    public void hudTop(net.minecraft.class_332 ctx, float tickDelta) {
        ProjectionHud.top(ctx, tickDelta);
    }

    @Override
    public void beforePost(float tickDelta) {
        ProjectionHud.beforePost(tickDelta);
    }

    @Override
    public boolean entityLook(net.minecraft.class_1297 entity) {
        return FramePanels.look(entity);
    }

    @Override
    public float renderDelta(net.minecraft.class_1297 entity, float tickDelta) {
        return FramePanels.renderDelta(entity, tickDelta);
    }

    @Override
    public void beforeEntity(net.minecraft.class_1297 entity, net.minecraft.class_243 camera, float tickDelta, net.minecraft.class_4587 matrices) {
        FramePanels.beforeEntity(entity, camera, tickDelta, matrices);
    }

    @Override
    public void afterEntity(net.minecraft.class_1297 entity, net.minecraft.class_243 camera, float tickDelta, net.minecraft.class_4587 matrices, net.minecraft.class_4597 vcp) {
        FramePanels.afterEntity(entity, camera, tickDelta, matrices, vcp);
    }

    @Override
    public boolean holdEntityTick(net.minecraft.class_1297 entity) {
        return FramePanels.holdTick(entity);
    }

    @Override
    public boolean blockDust(int style, long[] positions, int[] states) {
        // Only style 20 is handled here; any other style returns false.
        if (style != 20) return false;
        var client = class_310.method_1551();
        // At most 96 blocks are processed, each with up to 3 shards while Fx.Budget allows.
        int n = Math.min(positions.length, 96);
        for (int i = 0; i < n; i++) {
            var center = net.minecraft.class_243.method_24953(net.minecraft.class_2338.method_10092(positions[i]));
            for (int k = 0; k < 3 && Fx.Budget.take(1); k++) {
                QuateroParticle.create("projection_cel", center.method_1031(ProjectionFx.RAND.method_43059() * 0.3,
                                ProjectionFx.RAND.method_43059() * 0.3, ProjectionFx.RAND.method_43059() * 0.3),
                        new net.minecraft.class_243(ProjectionFx.RAND.method_43059() * 0.15,
                                0.1 + ProjectionFx.RAND.method_43058() * 0.15, ProjectionFx.RAND.method_43059() * 0.15), 24)
                        .color(0xE8F4FF, 0xBFDCE6).size(0.16f, 0.08f).spin(0.4f).gravity(0.04f).alpha(0.9f).emit();
            }
            // A glass sound plays on every sixth block (indexes 0, 6, 12 and so on), so 96 blocks
            // give 16 sounds, at a pitch between 0.9 and 1.15.
            if (i % 6 == 0 && client.field_1687 != null)
                client.field_1687.method_8486(center.field_1352, center.field_1351, center.field_1350, ProjectionSounds.GLASS,
                        net.minecraft.class_3419.field_15245, 0.8f, 0.9f + ProjectionFx.RAND.method_43057() * 0.25f, false);
        }
        // Returns true whenever the style matched, even when positions is empty.
        return true;
    }
}

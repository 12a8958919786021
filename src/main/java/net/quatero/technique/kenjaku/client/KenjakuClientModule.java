/*
 * Hooks the Kenjaku technique into the client: it registers the four entity renderers, then keeps
 * per-frame render data, incoming effect packets and the generic client callbacks flowing into
 * KenjakuClientState, HopFx, WombFx and KenjakuHud. The START render hook refreshes the shared
 * static matrix, camera position and frame counter before any later rendering in that frame.
 * Packet handlers copy their payload and defer the work to the client thread, where the plain maps
 * and lists of KenjakuClientState are changed. On disconnect the state, the womb effects and the
 * HUD timestamp are all reset.
 */
package net.quatero.technique.kenjaku.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.client.TechniqueClientModule;
import net.quatero.technique.kenjaku.KenjakuEntity;
import net.quatero.technique.kenjaku.KenjakuModule;
import net.quatero.technique.kenjaku.KenjakuNet;
import net.quatero.technique.kenjaku.VesselEntity;
import net.quatero.technique.kenjaku.WombTreeEntity;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_5819;
import net.minecraft.class_591;
import net.minecraft.class_922;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class KenjakuClientModule implements TechniqueClientModule {

    /**
     * Package-visible and reused: the START hook overwrites it in place each frame instead of
     * allocating a new matrix.
     */
    static final Matrix4f BASE_INV = new Matrix4f();
    /**
     * Replaced at the start of every world render, so it holds the camera position of the frame
     * being drawn.
     */
    static class_243 camPos = class_243.field_1353;

    @Override
    public void initClient() {
        EntityRendererRegistry.register(KenjakuModule.VESSEL, VesselRenderer::new);
        EntityRendererRegistry.register(KenjakuModule.SHELL, ShellRenderer::new);
        EntityRendererRegistry.register(KenjakuModule.WOMB_TREE, WombTreeRenderer::new);
        EntityRendererRegistry.register(KenjakuModule.KENJAKU, KenjakuEntityRenderer::new);

        // Capture the base-frame INVERSE, camera position, frame counter
        WorldRenderEvents.START.register(ctx -> {
            BASE_INV.set(ctx.matrixStack().method_23760().method_23761()).invert();
            camPos = ctx.camera().method_19326();
            // Anchors expire once this counter has moved 200 past their stamp, so it must advance
            // once per rendered frame.
            KenjakuClientState.frame += 1L;
        });

        ClientPlayNetworking.registerGlobalReceiver(KenjakuNet.FX, (client, handler, buf, sender) -> {
            // Type and id are read as varints before copying, so the copy holds only the
            // effect-specific rest of the payload.
            int type = buf.method_10816();
            int id = buf.method_10816();
            class_2540 b = PacketByteBufs.copy(buf);
            // The handler's buffer is not kept past this callback, so the copy is what the
            // deferred call reads on the client thread.
            client.execute(() -> onFx(type, id, b));
        });
        ClientPlayNetworking.registerGlobalReceiver(KenjakuNet.STATE, (client, handler, buf, sender) -> {
            class_2540 b = PacketByteBufs.copy(buf);
            client.execute(() -> KenjakuHud.read(b));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            KenjakuClientState.clear();
            WombFx.clear();
            // Pushes the HUD timestamp far below any value now() returns.
            KenjakuHud.at = -1e9;
        });
    }

    // ---------------------------------------------------------------- FX packets

    static void onFx(int type, int id, class_2540 b) {
        class_310 mc = class_310.method_1551();
        // Entity lookups below need a world, so packets arriving without one are dropped.
        if (mc.field_1687 == null) return;
        double now = KenjakuClientState.now();
        switch (type) {
            case 0 -> { // rise
                float h = b.readFloat();
                // Stores {start, height}; tick drops it 40 ticks after start, and while it exists
                // entityLook reports true for this id.
                KenjakuClientState.RISE.put(id, new double[]{ now, h });
                KenjakuClientState.PULLED.remove(id);
            }
            case KenjakuNet.WOMB_PULSE -> { // pulse
                KenjakuClientState.PULSES.add(new KenjakuClientState.Pulse(id, now));
                // If the tree is not loaded on this client, only the pulse record is kept and no
                // dust is spawned.
                if (mc.field_1687.method_8469(id) instanceof WombTreeEntity t) {
                    WombFx.pulseDust(t);
                }
            }
            case KenjakuNet.WOMB_HIT -> { // hit with weight
                // The weight is kept both in the timed Hit list and in WEIGHT, with WEIGHT_AT
                // noting when it changed.
                int w = b.method_10816();
                KenjakuClientState.HITS.add(new KenjakuClientState.Hit(id, now, w));
                KenjakuClientState.WEIGHT.put(id, w);
                KenjakuClientState.WEIGHT_AT.put(id, now);
            }
            case KenjakuNet.WOMB_CRUSH -> { // crush at a position
                // Java evaluates arguments left to right, so the three doubles are read in x, y, z
                // order as sent.
                class_243 c = new class_243(b.readDouble(), b.readDouble(), b.readDouble());
                KenjakuClientState.CRUSHES.add(new KenjakuClientState.Crush(id, c, now));
                // A crush also counts as a hit of weight 5 and resets the entity's stored weight
                // to 0.
                KenjakuClientState.HITS.add(new KenjakuClientState.Hit(id, now, 5));
                KenjakuClientState.WEIGHT.put(id, 0);
                crushDust(c);
            }
            default -> {
            }
        }
    }

    /** A burst of dust around the impact point. */
    static void crushDust(class_243 at) {
        class_5819 r = class_5819.method_43047();
        double now = KenjakuClientState.now();
        for (int i = 0; i < 9; i++) {
            // The angle is uniform over a full turn and the radius lies in 0.3 to 1.4; a roll of
            // 0.5 gives s = 0.85.
            double a = r.method_43058() * Math.PI * 2, s = 0.3 + r.method_43058() * 1.1;
            var p = new KenjakuClientState.Chunk();
            p.dust = true;
            p.pos = at.method_1031(Math.cos(a) * s, 0.2 + r.method_43058() * 0.9, Math.sin(a) * s);
            // Each fleck moves outward at 0.18 to 0.28 per tick and up at 0.06 to 0.11; tick then
            // scales dust velocity by 0.86 each tick.
            p.vel = new class_243(Math.cos(a) * (0.18 + r.method_43058() * 0.1),
                    0.06 + r.method_43058() * 0.05, Math.sin(a) * (0.18 + r.method_43058() * 0.1));
            p.size = 0.38f + r.method_43057() * 0.25f;
            p.yaw = r.method_43057() * 90f;
            // every third fleck is darker
            p.rgb = (i % 3 == 0) ? 0x8A6E58 : 0x9A8A78;
            p.born = now;
            // The bound of 14 gives a life of 28 to 41 ticks.
            p.life = 28 + r.method_43048(14);
            KenjakuClientState.CHUNKS.add(p);
        }
    }

    // ---------------------------------------------------------------- per-tick maintenance

    @Override
    public void tick(class_310 mc) { KenjakuClientState.tick(mc); }

    @Override
    public void hud(class_332 gg, float tickDelta) { KenjakuHud.render(gg, tickDelta); }

    @Override
    public boolean hideEntity(class_1297 e) {
        if (!(e instanceof class_1309)) return false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return false;
        if (e.method_5805()) return false;             // only dead entities are hidden
        // Scans every loaded entity on each call; a hit is any vessel whose source id equals this
        // entity's id.
        for (var other : mc.field_1687.method_18112())
            if (other instanceof VesselEntity v && v.source() == e.method_5628()) return true;
        return false;
    }

    // ---------------------------------------------------------------- world / anatomy

    @Override
    public void renderWorld(WorldRenderContext ctx) {
        // Fall back to the client's immediate consumers when the context has none
        var vcp = ctx.consumers() != null ? ctx.consumers()
                : class_310.method_1551().method_22940().method_23000();
        var ms = ctx.matrixStack();
        class_243 cam = ctx.camera().method_19326();
        // HopFx draws before WombFx in the same consumers.
        HopFx.renderWorld(ms, vcp, cam, ctx.tickDelta());
        WombFx.render(ms, vcp, cam, ctx.tickDelta());
    }

    @Override
    public boolean pose(class_572<?> model, class_1309 e, double t) {
        // Only players and Kenjaku entities drawn with the humanoid player model qualify.
        if ((e instanceof class_1657 || e instanceof KenjakuEntity) && model instanceof class_591 humanoid) {
            if (HopFx.split(e, class_310.method_1551().method_1488())) {
                // These parts stay hidden on the shared model; KenjakuEntityRenderer turns them
                // back on before each of its renders.
                humanoid.field_3398.field_3665 = false;
                humanoid.field_3394.field_3665 = false;
            }
        }
        // Always returns false, whether or not parts were hidden.
        return false;
    }

    @Override
    public void afterLivingModel(class_1309 e, class_922<?, ?> renderer, class_4587 ms, class_4597 vcp, int light, float tickDelta) {
        HopFx.afterModel(e, renderer, ms, vcp, light, tickDelta);
    }

    @Override
    public boolean entityLook(class_1297 e) {
        return KenjakuClientState.RISE.containsKey(e.method_5628());
    }

    @Override
    public void beforeEntity(class_1297 e, class_243 rel, float tickDelta, class_4587 ms) {
        if (e instanceof class_1309 living) HopFx.beforeEntity(living, rel, tickDelta, ms);
    }

    @Override
    public boolean hideDeathParticles(class_1297 e) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return false;
        // Same vessel test as hideEntity, but with no living or alive check, so any entity that is
        // a vessel's source qualifies.
        for (var other : mc.field_1687.method_18112())
            if (other instanceof VesselEntity v && v.source() == e.method_5628()) return true;
        return false;
    }

    @Override
    public boolean blockDust(int effect, long[] pos, int[] states) {
        // Only effect 60 is taken over; returning true tells the caller the event was handled
        // here.
        if (effect == 60) { WombFx.blockDust(pos, states); return true; }
        return false;
    }
}

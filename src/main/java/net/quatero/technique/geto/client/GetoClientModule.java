/*
 * Wires the Geto technique into the client: network receivers, a disconnect reset, an entity
 * renderer and ground-effect probes, plus world-render and HUD hooks that forward to their drawing
 * classes. FX packets are read on the receiving thread only as far as their code and entity id.
 * The rest of the packet is copied and handed to onFx on the client thread, which switches on the
 * code to SpiritFx or UzumakiFx and bumps counters in GetoClientState. The ground probes build
 * buffers locally and push them through the same onFx path with entity id -1, so their byte
 * layouts must match what onFx reads. Sync data is parsed up front and applied later through the
 * Runnable that readSync returns.
 */
package net.quatero.technique.geto.client;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.render.GroundFx;
import net.quatero.technique.geto.GetoModule;
import net.quatero.technique.geto.GetoNet;
import net.quatero.technique.geto.GetoSync;
import net.quatero.technique.geto.SpiritTechnique;
import net.quatero.technique.geto.StockView;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;

@Environment(EnvType.CLIENT)
public final class GetoClientModule implements TechniqueClientModule {

    @Override public void initClient() {
        // The code and id are read at once, but the remaining bytes are copied because the
        // incoming buffer is only valid while this receiver runs, and onFx runs later on the
        // client thread through execute.
        ClientPlayNetworking.registerGlobalReceiver(GetoNet.FX, (c, h, buf, s) -> {
            int fx = buf.method_10816(), id = buf.method_10816();
            class_2540 copy = PacketByteBufs.copy(buf);
            c.execute(() -> onFx(fx, id, copy));
        });
        ClientPlayNetworking.registerGlobalReceiver(GetoNet.STOCK, (c, h, buf, s) -> {
            // The stock view is parsed here on the receiving thread, so only the parsed object
            // crosses to the client thread for StockScreen.
            var view = StockView.read(buf);
            c.execute(() -> StockScreen.receive(view));
        });
        // Leaving a server drops the synced data and timestamps and clears both effect classes, so
        // none of it carries into the next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            GetoClientState.clear();
            SpiritFx.clear();
            UzumakiFx.clear();
        });
        EntityRendererRegistry.register(GetoModule.GETO, GetoEntityRenderer::new);
        ClientState.dev.init("geto");
        registerGroundProbes();
    }

    @Override public void renderWorld(WorldRenderContext ctx) {
        TamedHalo.render(ctx.matrixStack(), ctx.camera(), ctx.tickDelta());
    }

    @Override public void worldChanged(class_310 mc) {
        // A world change only moves this generation counter; GetoClientState is reset on
        // disconnect, not here.
        SpiritFx.gen++;
    }

    /* settles a point onto the ground: drops through up to 4 cells of air,
       then climbs out of up to 4 cells with a collision shape. */
    static class_243 serverGround(class_243 eye) {
        class_638 w = class_310.method_1551().field_1687;
        class_2338 box = class_2338.method_49638(eye);
        // With no client world loaded, the eye point comes back unchanged.
        if (w == null) return eye;
        // Example: eye in cell y=66 with air at 65 and a solid block at 64: the loop steps to 65,
        // then stops because the cell below is not air; with air all the way down it stops after
        // four steps at y=62.
        for (int pull = 0; pull < 4
                && w.method_8320(box).method_26215()
                && w.method_8320(box.method_10074()).method_26215(); pull++) box = box.method_10074();
        // The climb runs only while the current cell has a non-empty collision shape, so a point
        // already settled in air stays put; after four steps it stops even if still inside a
        // block.
        for (int push = 0; push < 4
                && !w.method_8320(box).method_26220(w, box).method_1110(); push++) box = box.method_10084();
        return class_243.method_24955(box);
    }

    /**
     * Writes the caller's fields into a fresh buffer and feeds it straight to onFx, so the caller
     * must write fields in exactly the order onFx reads them for that code.
     */
    private static void fake(int fx, Consumer<class_2540> w) {
        var buf = PacketByteBufs.create();
        w.accept(buf);
        onFx(fx, -1, buf);   // -1: not tied to any entity
    }

    /**
     * Prepends the sub-kind byte before the caller's fields and sends all of it under code 12, so
     * the payload reaches onFx with the sub-kind first.
     */
    private static void fakeUzu(int sub, Consumer<class_2540> w) {
        fake(12, b -> { b.writeByte(sub); w.accept(b); });
    }

    // locally replays FX packets around the probe point
    private static void registerGroundProbes() {
        // Each probe replays a fixed batch of effects around the eye point; the whole batch sits
        // in one try, so a failing effect or buffer read logs a warning and skips the remaining
        // effects instead of throwing into GroundFx.
        GroundFx.probe("geto", eye -> {
            try {
                class_243 ground = serverGround(eye);
                fake(5, b -> {
                    GetoNet.pos(b, ground);
                    b.method_10804(40); b.writeFloat(1.3f);
                });
                // Settled 0.6 blocks off on both horizontal axes, then lifted 0.3 above the
                // settled point.
                class_243 rise = serverGround(eye.method_1031(0.6, 0, 0.6)).method_1031(0, 0.3, 0);
                fake(6, b -> {
                    b.method_10804(-1);
                    GetoNet.pos(b, rise);
                });
                // Unlike the settled points, far and the later offsets use the eye position as is,
                // so they can float in the air.
                var far = eye.method_1031(2.5, 0, 0);
                fake(10, b -> {
                    b.method_10804(-1);
                    GetoNet.pos(b, far);
                    b.writeByte(1);
                });
                fake(11, b -> {
                    b.writeByte(0);
                    GetoNet.pos(b, eye);
                    b.writeFloat(12f);
                    b.method_10804(40);
                });
                // Same layout as the previous call, but with a different leading byte and the
                // trailing int at 0.
                fake(11, b -> {
                    b.writeByte(2);
                    GetoNet.pos(b, eye);
                    b.writeFloat(12f);
                    b.method_10804(0);
                });
                class_243 geto = serverGround(eye.method_1031(-2.5, 0, 0));
                fake(13, b -> {
                    GetoNet.pos(b, geto);
                    b.method_10814("probe");
                });
                class_243 hi = eye.method_1031(0, 0.9, 2.5);
                fakeUzu(4, b -> { GetoNet.pos(b, hi); b.writeByte(2); });
                class_243 mid = eye.method_1031(0, 1.27, -1);
                fakeUzu(7, b -> {
                    GetoNet.pos(b, mid);
                    GetoNet.pos(b, new class_243(0, 0, -1));
                    b.writeFloat(8f);
                    b.writeFloat(1.5f);
                    b.method_10804(80);
                });
                fakeUzu(8, b -> { GetoNet.pos(b, eye.method_1031(-3, 1.27, -3)); b.writeFloat(4.2f); });
            } catch (Throwable e) {
                Quatero.LOG.warn("groundfx probe geto", e);
            }
        });
        // The linger batch reuses three probe layouts (code 12 sub 7, code 11 and code 5) with the
        // int field raised to 200.
        GroundFx.linger("geto", eye -> {
            try {
                class_243 lPlate = eye.method_1031(0, 1.27, -1);
                fakeUzu(7, b -> {
                    GetoNet.pos(b, lPlate);
                    GetoNet.pos(b, new class_243(0, 0, -1));
                    b.writeFloat(8f); b.writeFloat(1.5f);
                    b.method_10804(200);
                });
                fake(11, b -> {
                    b.writeByte(0);
                    GetoNet.pos(b, eye);
                    b.writeFloat(12f);
                    b.method_10804(200);
                });
                class_243 under = serverGround(eye.method_1031(2.5, 0, 2.5));
                fake(5, b -> {
                    GetoNet.pos(b, under);
                    b.method_10804(200);
                    b.writeFloat(1.3f);
                });
            } catch (Throwable e) {
                Quatero.LOG.warn("groundfx linger geto", e);
            }
        });
    }

    /**
     * Reads three doubles in sequence; callers rely on it to consume exactly the position fields
     * GetoNet.pos writes, so both must keep the same order.
     */
    private static class_243 pos(class_2540 b) {
        return new class_243(b.readDouble(), b.readDouble(), b.readDouble());
    }

    private static void onFx(int fx, int id, class_2540 b) {
        var mc = class_310.method_1551();
        // Effects that arrive with no world loaded are dropped before any field is read.
        if (mc.field_1687 == null) return;
        // Within each case the reads must follow the packet's field order; Java evaluates call
        // arguments left to right, so a call like onSign(pos(b), ...) reads the position first.
        // Unknown codes fall to default and are ignored.
        switch (fx) {
            case GetoNet.FX_GRIP -> {
                SpiritFx.onGrip(id, b.method_10816(), b.method_10816());
                GetoClientState.grips++;
            }
            case GetoNet.FX_ORB -> {
                // The leading value is read and discarded only to move past it to the position.
                b.method_10816();
                SpiritFx.onOrb(id, pos(b), b.readInt());
                GetoClientState.orbs++;
            }
            case GetoNet.FX_SWALLOW -> {
                // The position is consumed but not used; only the entity id reaches SpiritFx.
                pos(b);
                SpiritFx.onSwallow(id);
                GetoClientState.swallows++;
            }
            case GetoNet.FX_CANCEL -> SpiritFx.onCancel(b.method_10816());
            case GetoNet.FX_SIGN -> {
                SpiritFx.onSign(pos(b), b.method_10816(), b.readFloat());
                GetoClientState.signs++;
            }
            case GetoNet.FX_RISE -> {
                SpiritFx.onRise(b.method_10816(), pos(b));
                GetoClientState.rises++;
            }
            case GetoNet.FX_RECALL -> {
                SpiritFx.onRecall(id, pos(b));
                GetoClientState.recalls++;
            }
            case GetoNet.FX_LOST -> {
                // The position is skipped so the kind string after it can be read; lostAt takes
                // the current client time.
                pos(b);
                GetoClientState.lostKind = b.method_19772();
                GetoClientState.lostAt = ClientState.now();
                GetoClientState.losts++;
            }
            case GetoNet.FX_REFUSE -> {
                GetoClientState.lastRefuse = b.readByte();
                b.method_10816();
                GetoClientState.refuses++;
            }
            case GetoNet.FX_COMMAND -> {
                int star = b.method_10816();
                SpiritFx.onCommand(star, pos(b), b.readByte());
                GetoClientState.commands++;
            }
            case GetoNet.FX_PARADE -> {
                SpiritFx.onParade(b.readByte(), pos(b), b.readFloat(), b.method_10816());
                GetoClientState.parades++;
            }
            // The rest of the buffer goes to UzumakiFx unread, and UzumakiFx reads its own fields.
            case GetoNet.FX_UZU -> UzumakiFx.onFx(id, b);
            case GetoNet.FX_RELEASED -> {
                SpiritFx.onReleased(pos(b), b.method_19772());
                GetoClientState.released++;
            }
            default -> {}
        }
    }

    @Override public Runnable readSync(class_2960 technique, class_2540 buf) {
        // Parsing happens now, and only for the spirit technique; any other technique yields null.
        GetoSync.Data data = SpiritTechnique.ID.equals(technique)
                ? GetoSync.read(buf) : null;
        // The Runnable stores the result when it runs, so applying a sync for a different
        // technique also sets sync to null.
        return () -> GetoClientState.sync = data;
    }

    @Override public void hud(class_332 ctx, float td) {
        GetoHud.owner(ctx, td);
    }

    @Override public void hudTop(class_332 ctx, float td) {
        GetoHud.aim(ctx, td);
    }
}

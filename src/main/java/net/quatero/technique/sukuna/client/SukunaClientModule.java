/*
 * Wires Sukuna's client side: renderers, imbue look, the Fuga fire hook, the domain accent and the
 * replacement for SukunaModule.CLIENT. Effect packets on SukunaNet.FX have their type and entity
 * id read on arrival; the rest of the buffer is copied, and onFx is run on the client thread,
 * where it switches on the type and hands the decoded fields to SukunaFx or ShrineFx. Sync data is
 * read eagerly by readSync but written into the SukunaClientState mirrors only when the returned
 * Runnable runs. Disconnects, entity unloads and world changes clear the tracked poses and effect
 * state. The per-frame hooks tick and render the effects, the HUD, the post pass and the
 * first-person hand-sign rig.
 */
package net.quatero.technique.sukuna.client;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.Quatero;
import net.quatero.client.ClientBreak;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.ImbueLook;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.render.DomainExterior;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.Prop;
import net.quatero.technique.sukuna.SlashEntity;
import net.quatero.technique.sukuna.SukunaModule;
import net.quatero.technique.sukuna.SukunaNet;
import net.quatero.technique.sukuna.SukunaTechnique;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class SukunaClientModule implements TechniqueClientModule {

    /** Synthetic entity ids for the probe one-shots, negative so they can never
     *  collide with a real entity. One per probe so the probes of a single keypress
     *  coexist instead of reaping each other. */
    private static final int PROBE_SHRINE = -9401;
    /**
     * A separate id from PROBE_SHRINE, so the detonated probe shrine and the lasting one are
     * tracked apart.
     */
    private static final int PROBE_DET = -9402;

    @Override
    public void initClient() {
        SukunaRenderers.register();
        ImbueLook.register(SukunaTechnique.ID, ShrineFx::imbuedLook);
        FugaFire.hook();
        DomainExterior.accent(SukunaTechnique.ID, 0xe0283a);

        // From here on, common code that calls SukunaModule.CLIENT.slashBlock draws the block-cut
        // effect through SukunaFx; before this assignment those calls do nothing.
        SukunaModule.CLIENT = new SukunaModule.ClientHook() {
            @Override public void slashBlock(SlashEntity slash, class_3965 hit) {
                SukunaFx.slashBlock(slash, hit);
            }
        };

        // Poses and effect state are tied to the old connection, so they are cleared to keep stale
        // shrines or poses from showing on the next server.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            SukunaClientState.POSES.clear();
            SukunaFx.clear();
            ShrineFx.clear();
        });
        // Pose cleanup on any unload, so a later entity never inherits an old pose record.
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) ->
                SukunaClientState.POSES.remove(entity.method_5628()));

        // Type and id are read while the buffer is still valid; the rest is copied because the
        // lambda given to client.execute runs later on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(SukunaNet.FX,
                (client, handler, buf, sender) -> {
                    int type = buf.method_10816();
                    int id = buf.method_10816();
                    // Copied inside the handler, read inside onFx on the main thread after
                    // the original buffer is gone.
                    class_2540 copy = PacketByteBufs.copy(buf);
                    client.execute(() -> onFx(type, id, copy));
                });

        // Dev probes: one-shot effects on demand for ground-fx checks.
        ClientState.dev.init("sukuna");
        GroundFx.probe("sukuna", SukunaClientModule::probe);
        // Lingering leftovers: a floor decal, a ground cut and a Fuga burst.
        GroundFx.linger("sukuna", SukunaClientModule::linger);
    }

    /**
     * Clears decals, shrine effects and SukunaGround's memory; poses are left to the ENTITY_UNLOAD
     * listener.
     */
    @Override
    public void worldChanged(class_310 mc) {
        SukunaFx.DECALS.clear();
        ShrineFx.clear();
        SukunaGround.forget();
    }

    /** Probe stand-ins around the given point. */
    private static void probe(class_243 at) {
        class_310 mc = class_310.method_1551();
        // With no world loaded, every probe below is skipped.
        if (mc.field_1687 == null) return;
        run("decal", () -> SukunaFx.floorDecal(at, new class_243(1, 0, 0), 1.6f, 100));
        run("groundcut",
                () -> Fx.add(new SukunaFx.GroundCut(
                        at.method_1031(-4, 1, 0), new class_243(1, 0, 0), 12f, 48f, 0), false));
        // Mode 2 with a null subject, so only the impact at the given point drives the burst.
        run("fuga", () -> SukunaFx.fuga(null, 2, false, -1, at, 0f, 0));
        run("shrine", () -> {
            // A real erect, aged three seconds so the risen shrine reads at once.
            long now = mc.field_1687.method_8510() - 60;
            // Without a local player, follow falls back to -1 and the reference to a fixed UUID,
            // so the shrine still appears at the given point.
            int follow = mc.field_1724 != null ? mc.field_1724.method_5628() : -1;
            UUID fRef = mc.field_1724 != null ? mc.field_1724.method_5667() : new UUID(0, 0);
            ShrineFx.onShrine(PROBE_SHRINE, at, 20f, now, 600, 1, 0, 0, follow, fRef, 0f);
            // And a second shrine, erected then detonated.
            ShrineFx.onShrine(PROBE_DET, at, 20f, now, 80, 1, 0, 0, follow, fRef, 90f);
            ShrineFx.detonate(PROBE_DET, at.method_1031(3, 2, 0), 1.5f);
        });
        // Chant and sign effects attach to an entity, so they run only when a local player exists.
        if (mc.field_1724 != null) {
            class_746 p = mc.field_1724;
            run("chant", () -> {
                // Chant modes 1, 2 and 4.
                SukunaFx.chant(p, p.method_5628(), 1, null, null);
                SukunaFx.chant(p, p.method_5628(), 2, null, null);
                SukunaFx.chant(p, p.method_5628(), 4, at.method_1031(-4, 1, 0), new class_243(1, 0, 0));
            });
            run("sign", () -> {
                // The real pose cues, through the local demo path (no server needed).
                SukunaClientState.Pose pose = new SukunaClientState.Pose();
                pose.kind = 1;
                pose.start = ClientState.now();
                pose.end = pose.start + 16;
                Fx.add(new SukunaFx.ShrineSign(p, pose), true);
                Fx.add(new SukunaFx.Presign(p, 40), false);
                Fx.add(new SukunaFx.FugaCharge(p, 20), true);
            });
        }
    }

    /** The lingering stand-ins: a floor decal, a ground cut and a Fuga burst. */
    private static void linger(class_243 at) {
        run("decal", () -> SukunaFx.floorDecal(at, new class_243(1, 0, 0), 1.6f, 100));
        run("groundcut",
                () -> Fx.add(new SukunaFx.GroundCut(
                        at.method_1031(-4, 1, 0), new class_243(1, 0, 0), 12f, 48f, 0), false));
        run("fuga", () -> SukunaFx.fuga(null, 2, false, -1, at, 0f, 0));
    }

    /**
     * Each probe runs through here, and any Throwable is logged with the probe's name, so one
     * failing effect does not stop the later probes in the same call.
     */
    private static void run(String what, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            // A crash on one probe must never take down the others.
            Quatero.LOG.warn("[groundfx] sukuna probe {} failed", what, t);
        }
    }

    /**
     * subject can be null when the id is not loaded on this client, and it is passed through
     * unchecked. Reads happen as arguments, which Java evaluates left to right, so the argument
     * order is the wire order.
     */
    private static void onFx(int type, int id, class_2540 buf) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_1297 subject = mc.field_1687.method_8469(id);
        switch (type) {
            case SukunaNet.FX_POSE -> SukunaFx.pose(id, subject, buf.method_10816(), buf.method_10816());
            case SukunaNet.FX_KAI -> SukunaFx.kai(subject, buf.readFloat(), buf.readFloat());
            case SukunaNet.FX_CUT -> SukunaFx.cut(subject, mc.field_1687.method_8469(buf.method_10816()),
                    buf.readFloat(), buf.readByte(), buf.readByte());
            case SukunaNet.FX_FUGA -> {
                int mode = buf.method_10816();
                boolean fill = buf.readBoolean();
                // An ignite id only follows mode 0 with fill set.
                int ignite = (mode == 0 && fill) ? buf.method_10816() : -1;
                // Modes 2 and up read a three-double impact point; in every mode the final byte is
                // read last, after any mode-3 fields.
                class_243 impact = mode >= 2
                        ? new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()) : null;
                // Mode 3 carries an id and its charge after the point.
                float charge = 0f;
                if (mode == 3) {
                    // This replaces the -1 set above, since mode 3 never takes the mode-0 branch.
                    ignite = buf.method_10816();
                    charge = buf.readFloat();
                }
                SukunaFx.fuga(subject, mode, fill, ignite, impact, charge, buf.readByte());
            }
            case SukunaNet.FX_CHANT -> {
                int mode = buf.method_10816();
                // Modes 4 and 5 carry a point and a direction.
                class_243 k = null, ahead = null;
                if (mode == 4 || mode == 5) {
                    k = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                    ahead = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                }
                SukunaFx.chant(subject, id, mode, k, ahead);
            }
            // Both the id and the resolved subject are passed, so the handler keeps the id even
            // when the entity is not loaded here.
            case SukunaNet.FX_WORLD_CUT -> SukunaFx.worldCut(subject, id,
                    new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readFloat(), buf.readFloat(), buf.readByte());
            // The buffer must hold the point, a float, a long, two varints, a byte, two more
            // varints and a UUID, in that order. If nothing remains after the UUID, the final
            // argument is 0f.
            case SukunaNet.FX_SHRINE -> ShrineFx.onShrine(id,
                    new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readFloat(), buf.readLong(), buf.method_10816(), buf.method_10816(),
                    buf.readByte(), buf.method_10816(), buf.method_10816(), buf.method_10790(),
                    // The trailing float is optional.
                    buf.isReadable() ? buf.readFloat() : 0f);
            case SukunaNet.FX_HACHI -> SukunaFx.hachi(subject, mc.field_1687.method_8469(buf.method_10816()),
                    buf.readByte(), buf.method_10816());
            // Two separately length-prefixed varint arrays follow the ring value, so xs and ys can
            // differ in length; onPulse gets them as read.
            case SukunaNet.FX_SHRINE_PULSE -> {
                int ring = buf.method_10816();
                int[] xs = new int[buf.method_10816()];
                for (int i = 0; i < xs.length; i++) xs[i] = buf.method_10816();
                int[] ys = new int[buf.method_10816()];
                for (int i = 0; i < ys.length; i++) ys[i] = buf.method_10816();
                ShrineFx.onPulse(id, ring, xs, ys);
            }
            // Unknown types are ignored and their copied payload is simply dropped.
            default -> {}
        }
    }

    /**
     * The reads happen now, while buf is valid, and the Runnable only applies them. For any other
     * technique nothing is read and all seven mirrors are set to 0.
     */
    @Override
    public Runnable readSync(class_2960 technique, class_2540 buf) {
        int[] sync = new int[7];
        if (SukunaTechnique.ID.equals(technique)) {
            // The seven varints are read in the order they are assigned below: flags, cook, foes,
            // shrine, dust, chant, world wait.
            for (int i = 0; i < sync.length; i++) sync[i] = buf.method_10816();
        }
        return () -> {
            SukunaClientState.sukunaFlags = sync[0];
            SukunaClientState.cookLeft = sync[1];
            SukunaClientState.foes = sync[2];
            SukunaClientState.shrineLeft = sync[3];
            SukunaClientState.dust = sync[4];
            SukunaClientState.chant = sync[5];
            SukunaClientState.worldWait = sync[6];
            // The HUD is notified after all seven fields are set, so it never sees a half-applied
            // sync.
            SukunaHud.onSync();
        };
    }

    @Override
    public void tick(class_310 mc) {
        SukunaFx.tick();
        ShrineFx.tick();
    }

    @Override
    public void renderWorld(WorldRenderContext ctx) {
        SukunaFx.render(ctx.matrixStack(), ctx.camera(), ctx.tickDelta());
        ShrineFx.render(ctx.matrixStack(), ctx.camera(), ctx.tickDelta());
    }

    @Override
    public void hudTop(class_332 ctx, float td) {
        SukunaHud.render(ctx, td);
    }

    @Override
    public void beforePost(float td) {
        // ShrineFx.updatePost runs only when a local player exists; FugaFire.beforePost runs every
        // call.
        if (class_310.method_1551().field_1724 != null) ShrineFx.updatePost(td);
        FugaFire.beforePost();
    }

    /**
     * True only with the burn1197 switch on and for a class_1309 entity for which method_5809
     * returns true; any other entity gets false.
     */
    @Override
    public boolean customBurning(class_1297 e) {
        // Custom burning for living entities on fire, behind the burn1197 switch.
        return ClientBreak.on("burn1197")
                && e instanceof class_1309 && e.method_5809();
    }

    /**
     * Returning true means the style was handled here: 0x07 goes to FugaFire.debris and 0x00 to
     * SukunaFx.dust. Any other style returns false.
     */
    @Override
    public boolean blockDust(int style, long[] pos, int[] states) {
        if (style == 0x07) {
            FugaFire.debris(pos, states);
            return true;
        }
        if (style == 0x00) {
            SukunaFx.dust(pos, states);
            return true;
        }
        return false;
    }

    /** The first-person hand-sign rig. */
    @Environment(EnvType.CLIENT)
    private static final class Enma {
        /**
         * Held in a nested class, so the Prop is created on the first access to Enma.P rather than
         * when this module loads.
         */
        static final Prop P =
                new Prop("enma_hands", "shrine");
    }

    /**
     * Returns false, drawing nothing, unless the player has pose kind 1 or 2 still inside the
     * window kept by SukunaClientState.pose, which lasts POSE_RELEASE (6) ticks past the end.
     */
    @Override
    public boolean firstPerson(float tickDelta, class_4587 matrices, class_4597.class_4598 vcp,
            class_746 player, int light) {
        // sign, hold and release from the tracked pose.
        SukunaClientState.Pose pose = SukunaClientState.pose(player.method_5628());
        if (pose == null || pose.kind < 1 || pose.kind > 2) return false;
        double now = ClientState.time(tickDelta);
        // eq eases from 1 toward 0 as Easing.prog advances from pose.end to pose.end + 6, the same
        // six ticks as the pose window, so the hands finish lowering as the pose expires.
        float eq = (float) (1.0 - Easing.inOutSine(Easing.prog(now, pose.end, pose.end + 6)));
        double rising = now - pose.start;
        Prop P = Enma.P;
        // For the first 8 ticks after start it plays "sign" without looping, then "hold" looped
        // until the end, and "release" after that.
        if (now >= pose.end) P.play("release", false);
        else P.play(rising < 8 ? "sign" : "hold", rising >= 8);
        P.texture = player.method_3117();
        P.alpha = 1f;
        // The vertical offset is -0.61 - (1 - eq) * 0.1, so it moves from -0.61 at eq = 1 to -0.71
        // at eq = 0.
        P.render(matrices, -0.07, -0.61 - (1f - eq) * 0.1, -1.0, -26f, 28f, 0f, 0.8f);
        return true;
    }
}

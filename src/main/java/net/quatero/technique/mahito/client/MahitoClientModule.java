/*
 * Client half of the Mahito technique: it registers renderers and packet receivers, keeps
 * per-entity look flags, warp, shell and shrink timing in the MhFx, MahitoBody and EndonkaView
 * tables, and reads those tables back from the render hooks. FX packets are copied and replayed on
 * the client thread through onFx, and LOOK packets update flags and trigger a size recompute.
 * Every render frame starts by capturing VIEW and camPos, which the shell drawing later needs.
 * Disconnecting clears the event-driven tables.
 */
package net.quatero.technique.mahito.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.client.ClientDomain;
import net.quatero.client.TechniqueClientModule;
import net.quatero.combat.Fb1230Break;
import net.quatero.jujutsu.BodySize;
import net.quatero.technique.mahito.MahitoModule;
import net.quatero.technique.mahito.MahitoNet;
import net.quatero.technique.mahito.TransfigTechnique;
import net.quatero.technique.mahito.TransfiguredEntity;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Client side of Mahito's technique: renderers, observer FX packets, the caster's self sync and
 * the per-entity render hooks (sizing, warping, shells and posing).
 */
@Environment(EnvType.CLIENT)
public final class MahitoClientModule implements TechniqueClientModule {

    /** View matrix and camera position captured at the start of each world render. */
    static final Matrix4f VIEW = new Matrix4f();
    /**
     * Camera position for the current frame; subtracting it turns world coordinates into
     * camera-relative ones before VIEW is applied.
     */
    static class_243 camPos = class_243.field_1353;

    /** Self sync, written by {@link #readSync} and shown by {@link MahitoHud}. */
    public static int stock, active, cap, form, fused, spirit, sealed, shrink, domain = -1;
    /**
     * True only after a sync for this technique has been applied; a sync for any other technique
     * or none resets it to false.
     */
    public static boolean mine;

    @Override
    public void initClient() {
        // On server worlds the provider returns 1.0, so the server's box size never depends on
        // client-only look flags.
        registerRenderers();
        // Only the client side uses the flag-driven box size.
        BodySize.provider(e -> {
            var w = e.method_37908();
            if (!w.field_9236) return 1.0;
            return boxSize(e);
        });
        // START fires before entities draw, so afterLivingModel sees this frame's matrix and
        // camera rather than the previous frame's.
        WorldRenderEvents.START.register(ctx -> {
            VIEW.set(ctx.matrixStack().method_23760().method_23761());
            camPos = ctx.camera().method_19326();
        });

        // Observer FX.
        ClientPlayNetworking.registerGlobalReceiver(MahitoNet.FX, (c, h, buf, s) -> {
            var type = buf.method_10816();
            var id = buf.method_10816();
            // The type and id are read on the network thread, and the remaining bytes are copied
            // so onFx can still read them after this handler returns and the task runs on the
            // client thread.
            var bytes = PacketByteBufs.copy(buf);
            c.execute(() -> onFx(type, id, bytes));
        });
        ClientPlayNetworking.registerGlobalReceiver(MahitoNet.LOOK, (c, h, buf, s) -> {
            var id = buf.method_10816();
            var flags = buf.method_10816();
            var yaw = buf.readByte();
            var shift = buf.method_10816();
            c.execute(() -> {
                // The old flags are read before look overwrites them, because the XOR below needs
                // both values.
                var prev = MhFx.flags(id);
                MhFx.look(id, flags, yaw, shift);
                MahitoBody.forgetSince(id, flags);
                // Spirit or shrink state changed: recompute the entity's size.
                if (((prev ^ flags) & 6) != 0) {
                    var mc = class_310.method_1551();
                    var e = mc.field_1687 == null ? null : mc.field_1687.method_8469(id);
                    if (e != null) {
                        // The start time is stored only when the shrink bit is newly set, and
                        // clientSize eases from that time.
                        if ((flags & 4) != 0 && (prev & 4) == 0) SHRINK_AT.put(id, MhFx.now());
                        e.method_18382();
                    }
                }
            });
        });
        // Event-driven state must not outlive the server that made it.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Without this, look flags, warps and domain views from the last server would still
            // apply to entity ids on the next server.
            MhFx.clear();
            MahitoBody.clear();
            EndonkaView.clear();
        });
    }

    @Override
    @Nullable
    public Runnable readSync(@Nullable class_2960 technique, class_2540 buf) {
        // A null or foreign technique yields a runnable that zeroes every field and sets domain
        // back to its -1 reset value, so the HUD stops showing stale numbers.
        if (!TransfigTechnique.ID.equals(technique)) return () -> {
            shrink = sealed = 0; spirit = fused = form = cap = active = stock = 0;
            domain = -1; mine = false;
        };
        // Parse now, apply in the runnable.
        var stockV = buf.method_10816();
        var activeV = buf.method_10816();
        var capV = buf.method_10816();
        var formV = buf.method_10816();
        var fusedV = buf.method_10816();
        var spiritV = buf.method_10816();
        var sealedV = buf.method_10816();
        var shrinkV = buf.method_10816();
        var domainV = buf.method_10816();
        return () -> {
            stock = stockV; active = activeV; cap = capV; form = formV; fused = fusedV;
            spirit = spiritV; sealed = sealedV; shrink = shrinkV;
            domain = domainV; mine = true;
        };
    }

    /**
     * All payloads after type and id are read in a fixed per-type order. A case has to consume its
     * fields even when the entity is missing, as TOUCH and WAVE do, so the reads stay consistent.
     */
    static void onFx(int type, int id, class_2540 b) {
        var mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        var now = MhFx.now();
        switch (type) {
            case MahitoNet.TOUCH -> {
                var caster = b.method_10816();
                var kind = (int) b.readByte();
                var follow = b.readBoolean();
                // This value is read and discarded only to advance to the meteor field.
                b.method_10816();
                var meteor = b.method_10816();
                var at = new class_243(b.readDouble(), b.readDouble(), b.readDouble());
                // For TOUCH, id is the owner whose eyes give the direction; caster is a separate
                // id used for the shell and warp.
                MhFx.PALM.put(id, now);
                // Direction from the owner's eyes to the point.
                var owner0 = mc.field_1687.method_8469(id);
                // If the owner is not loaded, fwd is the zero vector and the motes get no
                // direction.
                var fwd = owner0 == null ? class_243.field_1353
                        : at.method_1020(owner0.method_33571()).method_1029();
                // Kinds 0, 2 and 4 only spawn motes, and 4 sends them back toward the owner. Any
                // other kind draws a shell, with kind 3 as the larger blast.
                switch (kind) {
                    case 0 -> MhFx.motes(at, fwd, 4, 0.6f);
                    case 2 -> MhFx.motes(at, fwd, 10, 1.0f);
                    case 4 -> MhFx.motes(at, fwd.method_1021(-1), 5, 0.7f);
                    default -> {
                        var blast = kind == 3;
                        // The shell scale is 0.75 when following; otherwise it is 1.0 + 0.08 per
                        // meteor, capped at 1.2. Meteor 1 gives 1.08, and meteor 3 gives 1.24,
                        // which caps to 1.2.
                        MhFx.shell(caster, follow ? 0.75 : Math.min(1.2, 1.0 + 0.08 * meteor),
                                at, blast ? 26 : 20);
                        MhFx.motes(at, fwd, blast ? 14 : 9, blast ? 1.3f : 1.0f);
                        if (blast) {
                            // The warp record layout is start time, duration, mode and seed. Mode
                            // 1 is the short swell in entitySink, and the seed varies per caster.
                            MhFx.WARP.put(caster, new double[]{now, 18, 1, caster * 31 + 7});
                            if (mc.field_1687.method_8469(caster) != null)
                                MhFx.spurt(at, fwd);
                        }
                    }
                }
            }
            case MahitoNet.MORPH -> {
                b.method_10816();
                var air = b.method_10816();
                // Mode 0 is the build-up warp, and its duration is the air value. The shell is
                // centred at 55% of body height and outlives the warp by four ticks.
                MhFx.WARP.put(id, new double[]{now, air, 0, id * 17 + 3});
                var entity = mc.field_1687.method_8469(id);
                if (entity != null)
                    MhFx.shell(id, 1.1, entity.method_19538().method_1031(0, entity.method_17682() * 0.55, 0), air + 4);
            }
            case MahitoNet.BURST -> MhFx.burst(new class_243(b.readDouble(), b.readDouble(), b.readDouble()),
                    b.readFloat(), b.readFloat(), b.readBoolean());
            case MahitoNet.FLICK -> MhFx.FLICKS.add(new MhFx.Flick(id,
                    new class_243(b.readDouble(), b.readDouble(), b.readDouble()), now));
            case MahitoNet.HUMAN_HIT -> {
                var att = mc.field_1687.method_8469(id);
                var vic = mc.field_1687.method_8469(b.method_10816());
                if (att != null && vic != null) {
                    // Both points sit at 60% of each entity's height. The spurt starts between
                    // them, nearer the victim, and points from the attacker's feet toward the
                    // victim's.
                    var a = att.method_19538().method_1031(0, att.method_17682() * 0.6, 0);
                    var v = vic.method_19538().method_1031(0, vic.method_17682() * 0.6, 0);
                    MhFx.spurt(v.method_35590(a, 0.25),
                            vic.method_19538().method_1020(att.method_19538()).method_1029());
                }
            }
            case MahitoNet.INSTANT -> {
                var r = b.readFloat();
                EndonkaView.instant(new class_243(b.readDouble(), b.readDouble(), b.readDouble()), r);
            }
            case MahitoNet.WAVE -> {
                var e = mc.field_1687.method_8469(id);
                var dir = new class_243(b.readDouble(), b.readDouble(), b.readDouble());
                var inten = b.readFloat();
                if (e != null) MhFx.wave(e.method_19538().method_1031(0, 1.1, 0), dir, inten);
            }
            case MahitoNet.FUSE -> {
                var eff = b.method_10816();
                var e = mc.field_1687.method_8469(id);
                // No motes appear when eff is zero or below. Eff 2 gives five motes, placed 0.45
                // out along the entity's yaw at height 1.1.
                if (e != null && eff > 0)
                    MhFx.motes(e.method_19538().method_1019(
                            class_243.method_1030(0, e.method_36454()).method_1021(0.45))
                            .method_1031(0, 1.1, 0), class_243.field_1353, 3 + eff, 0.7f);
            }
            default -> {}
        }
    }

    @Override
    public void tick(class_310 mc) {
        MhFx.tick(mc);
        EndonkaView.tick(mc);
        // Isomer variant: motes around living transfigured entities every third tick.
        if (mc.field_1687 == null || mc.field_1687.method_8510() % 3 != 0) return;
        for (var e : mc.field_1687.method_18112()) {
            // Each mote starts at a random height between 40% and 90% of the entity's height and
            // drifts upward.
            if (e instanceof TransfiguredEntity t && t.variant() == TransfiguredEntity.Variant.ISOMER && t.method_5805())
                MhFx.motes(t.method_19538().method_1031(0, t.method_17682() * (0.4 + MhFx.RND.method_43058() * 0.5), 0),
                        new class_243(0, 0.4, 0), 1, 0.6f);
        }
    }

    @Override
    public void hud(class_332 g, float tickDelta) {
        MahitoHud.render(g, tickDelta);
    }

    @Override
    @Nullable
    public ClientDomain openDomain(class_2960 technique, int id, UUID caster, class_243 origin, float range, class_2540 extra) {
        if (!TransfigTechnique.ID.equals(technique)) return null;
        return new EndonkaDomain(id, caster, origin, range, extra);
    }

    /** Poses the first-person arm of a player that has a look record. */
    @Override
    public void afterFirstPersonArm(class_742 player, class_630 arm, boolean rightArm,
            class_4587 ms, class_4597 buffers, int light) {
        // Players without a look record keep the default arm rendering.
        if (!MhFx.LOOKS.containsKey(player.method_5628())) return;
        MahitoBody.firstPerson(player, arm, rightArm, ms, buffers, light);
    }

    /** Time at which each entity started shrinking, for the render-side size ease. */
    static final Map<Integer, Double> SHRINK_AT = new HashMap<>();

    /**
     * BodySize calls this for the collision box, so the shrink applies at full strength at once.
     * clientSize below eases only what is drawn.
     */
    static double boxSize(class_1297 e) {
        var flags = MhFx.flags(e.method_5628());
        // Shrunk entities use the configured scale; spirit form is slightly larger.
        return (flags & 4) != 0 ? MahitoModule.CONFIG.mhShrinkScale
                : (flags & 2) != 0 ? 1.12 : 1.0;
    }

    /** Render-side size: the shrink eases in over four ticks instead of popping. */
    static double clientSize(class_1297 e) {
        // If no start time is recorded, age counts as 4, so the full shrink shows immediately.
        var flags = MhFx.flags(e.method_5628());
        if ((flags & 4) != 0) {
            Double at = SHRINK_AT.get(e.method_5628());
            double age = at == null ? 4.0 : MhFx.now() - at;
            float s = MahitoModule.CONFIG.mhShrinkScale;
            // With a scale of 0.5 and an age of 2 ticks, the size is 1 - 0.5 * 2 / 4 = 0.75. From
            // 4 ticks on, the size stays at 0.5.
            return age < 4.0 ? 1.0 - (1f - s) * age / 4.0 : s;
        }
        return (flags & 2) != 0 ? 1.12 : 1.0;
    }

    private static void registerRenderers() {
        EntityRendererRegistry.register(MahitoModule.TRANSFIGURED, TransfiguredRenderer::new);
        EntityRendererRegistry.register(MahitoModule.DRILL, MhRenderers.Drill::new);
        EntityRendererRegistry.register(MahitoModule.FLICK, MhRenderers.Flick::new);
        EntityRendererRegistry.register(MahitoModule.REPEL, MhRenderers.Repel::new);
        EntityRendererRegistry.register(MahitoModule.MAHITO, MahitoEntityRenderer::new);
    }

    @Override
    public boolean entityLook(class_1297 e) {
        // When this returns true for an entity, beforeEntity and entitySink have state to act on.
        return MhFx.warping(e.method_5628()) || (MhFx.flags(e.method_5628()) & 6) != 0;
    }

    @Override
    public void beforeEntity(class_1297 e, class_243 camRel, float tickDelta, class_4587 ms) {
        var flags = MhFx.flags(e.method_5628());
        // Entities without the spirit or shrink bit are drawn unscaled.
        if ((flags & 6) == 0) return;
        float s;
        if ((flags & 4) != 0) {
            s = (float) clientSize(e);
        } else {
            // Spirit form: grow to +12% over 20 ticks with an overshoot.
            Double at = MhFx.SPIRIT_AT.get(e.method_5628());
            // Without a spirit start time, a is 1, giving the full +12% with no animation.
            float a = at == null ? 1f : (float) class_3532.method_15350((MhFx.now() - at) / 20, 0, 1);
            s = 1f + 0.12f * MahitoBody.easeOutBack(a);
        }
        // Translating to camRel, scaling, and translating back scales the body about that point,
        // so it grows or shrinks in place instead of sliding toward or away from the camera.
        ms.method_22904(camRel.field_1352, camRel.field_1351, camRel.field_1350);
        ms.method_22905(s, s, s);
        ms.method_22904(-camRel.field_1352, -camRel.field_1351, -camRel.field_1350);
    }

    /** Wraps the buffers in a {@link Warp} sink while the entity has a warp record. */
    @Override
    @Nullable
    public class_4597 entitySink(class_1297 e, class_243 camRel, float tickDelta,
            class_4587 ms, class_4597 buffers) {
        double[] w = MhFx.WARP.get(e.method_5628());
        // Returning null leaves the entity's buffers unwrapped.
        if (w == null) return null;
        double age = MhFx.now() - w[0];
        // The progress k runs from 0 to 1 over the record's duration, and stays at 1 after it
        // ends.
        float k = (float) class_3532.method_15350(age / (float) w[1], 0, 1);
        var sink = new Warp(buffers);

        // Transform the body's pivot and axes through the current matrix.
        var m = ms.method_23760().method_23761();
        var p = m.transform(new Vector4f((float) camRel.field_1352, (float) camRel.field_1351, (float) camRel.field_1350, 1));
        sink.base.set(p.x, p.y, p.z);
        var up = m.transform(new Vector4f(0, 1, 0, 0));
        sink.up.set(up.x, up.y, up.z).normalize();
        // Living entities use body yaw interpolated by tickDelta, so the warp axes turn smoothly
        // between ticks. Other entities use their plain yaw.
        float bodyYaw = e instanceof class_1309 li ? class_3532.method_17821(tickDelta, li.field_6220, li.field_6283) : e.method_36454();
        float rad = bodyYaw * 0.017453292f;
        var fwd = m.transform(new Vector4f(-class_3532.method_15374(rad), 0, class_3532.method_15362(rad), 0));
        sink.fwd.set(fwd.x, fwd.y, fwd.z).normalize();
        // Right is built as up crossed with forward, giving the sink three perpendicular axes
        // around the pivot.
        sink.right.set(sink.up).cross(sink.fwd).normalize();
        sink.height = e.method_17682();
        sink.width = e.method_17681();
        sink.time = (float) age;
        sink.seed = (int) w[3];

        if (w[2] == 0) {
            // Warp that builds up over its duration.
            float ease = k * k * (3 - 2 * k);
            sink.twist = 55f * ease * (0.8f + 0.2f * class_3532.method_15374((float) age * 1.3f));
            // Stretch rises to 0.22 at k = 0.45, then falls to -0.2 at k = 1, so the body
            // stretches first and then squashes.
            sink.stretch = k < 0.45f ? 0.22f * (k / 0.45f) : 0.22f - 0.42f * ((k - 0.45f) / 0.55f);
            sink.lump = 0.28f * ease * Math.max(0.6f, e.method_17681());
            sink.shake = 0.015f + 0.05f * ease;
            sink.tint = 0.6f * ease;
        } else {
            // Short swell, then fade out.
            float env = k < 0.2f ? k / 0.2f : 1f - (k - 0.2f) / 0.8f;
            float ease = env * env * (3 - 2 * env);
            sink.twist = 38f * ease;
            sink.stretch = -0.12f * ease;
            sink.lump = 0.2f * ease;
            sink.shake = 0.03f * ease;
            sink.tint = 0.25f * ease;
        }
        return sink;
    }

    /** Draws the soul shell over the model and lets {@link MahitoBody} pose looked-at bodies. */
    @Override
    public void afterLivingModel(class_1309 living, class_922<?, ?> renderer, class_4587 ms,
            class_4597 buffers, int light, float tickDelta) {
        int id = living.method_5628();
        var s = MhFx.SHELL.get(id);
        if (s != null) {
            // Fades in quickly, then out over the shell's lifetime.
            float age = (float) (MhFx.now() - s[0]);
            // The shell record layout is start time, strength, world x, y, z and lifetime.
            float total = (float) s[5];
            float appear = class_3532.method_15363(1f - age / total, 0, 1);
            // Ghostly starts at 40% of the strength, reaches full fade-in at an age of 0.9, and
            // then follows appear. For a lifetime of 20, it is half strength at age 10.
            float ghostly = (float) s[1] * appear * class_3532.method_15363(age / 1.5f + 0.4f, 0, 1);
            // The shell's centre is moved into view space with the START-captured camera, then
            // handed to SoulShell together with the outline width 0.02 + 0.03 * ghostly.
            var cam = VIEW.transform(new Vector4f(
                    (float) (s[2] - camPos.field_1352),
                    (float) (s[3] - camPos.field_1351),
                    (float) (s[4] - camPos.field_1350), 1));
            SoulShell.draw(renderer.method_4038(), ms, buffers, ghostly,
                    0.02f + 0.03f * ghostly, new Vector3f(cam.x, cam.y, cam.z),
                    age, null);
        }
        if (MhFx.LOOKS.containsKey(id) && renderer.method_4038() instanceof class_572<?> model)
            MahitoBody.afterModel(living, model, ms, buffers, light, tickDelta);
    }

    @Override
    public boolean pose(class_572<?> model, class_1309 e, double tickCount) {
        // An entity lies when bit 8 is set and the spirit bit 2 is not, so spirit form always
        // stands.
        boolean lying = (MhFx.flags(e.method_5628()) & 8) != 0
                && (MhFx.flags(e.method_5628()) & 2) == 0;
        if (lying) {
            // Hide the legs.
            model.field_3392.field_3665 = false;
            model.field_3397.field_3665 = false;
            if (model instanceof class_591<?> hm) {
                hm.field_3479.field_3665 = false;
                hm.field_3482.field_3665 = false;
            }
        } else if (!(e instanceof class_1657) && !Fb1230Break.on("legsleak")) {
            model.field_3392.field_3665 = true;
            model.field_3397.field_3665 = true;
            if (model instanceof class_591<?> hm) {
                hm.field_3479.field_3665 = true;
                hm.field_3482.field_3665 = true;
            }
        }
        // This always returns false, whatever it did to the model.
        return false;
    }

    @Override
    public boolean hideDeathParticles(class_1297 e) {
        // Transfigured entities suppress the default death particles regardless of their state.
        return e instanceof TransfiguredEntity;
    }

    static final Set<Integer> BURST_SEEN = new HashSet<>();

    /** Test probe: is the full domain view on and closed? */
    public static boolean probeFullView() { return EndonkaView.FULL.on() && EndonkaView.FULL.closedDomain; }

    /** Test probe: drives {@link EndonkaView#instant} directly. */
    public static void probeOtherInstant(class_243 at, float dist) { EndonkaView.instant(at, dist); }

    /** Test probe: frame count of the instant view. */
    public static int probeInstFrames() { return EndonkaView.instFrames; }

    @Override
    public void domainAir(float tickDelta) {
        // This only forwards to EndonkaView.air with the partial tick.
        EndonkaView.air(tickDelta);
    }
}

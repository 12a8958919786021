/*
 * Defines and registers the client renderers for the three tide entities: a swarm, an eel and a
 * crab. The model helper builds a GeckoLib model whose resource paths are fixed per renderer. The
 * seed and rnd helpers turn an entity id, an index and a salt into repeatable numbers in [0,1), so
 * each fish keeps its own phase, speed and size from frame to frame. Swarm draws an optional hull
 * and then a school of fish through FishDraw. Eel sets its manual flag and headDir before calling
 * the superclass render, which reads them back through applyRotations and renderRecursively, and
 * then lays its segment bones along a Bezier curve.
 */
package net.quatero.technique.dagon.client;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.Sfx;
import net.quatero.client.render.GeoFacing;
import net.quatero.technique.dagon.CrabEntity;
import net.quatero.technique.dagon.DagonModule;
import net.quatero.technique.dagon.EelEntity;
import net.quatero.technique.dagon.SwarmEntity;
import net.quatero.technique.dagon.TideSounds;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Renderers + model resources for the three tide entities. */
@Environment(EnvType.CLIENT)
public final class TideRenderers {
    /**
     * Holds only static helpers and nested renderers, so it is never instantiated.
     */
    private TideRenderers() {}

    /**
     * The returned model ignores the animatable and always resolves the same three ids, e.g. geo
     * "tide_eel" gives "geo/tide_eel.geo.json".
     */
    static <T extends class_1297 & GeoAnimatable> GeoModel<T> model(
            String geo, String tex, String anim) {
        return new GeoModel<T>() {
            @Override
            public class_2960 getModelResource(T animatable) {
                return Quatero.id("geo/" + geo + ".geo.json");
            }

            @Override
            public class_2960 getTextureResource(T animatable) {
                return Quatero.id("textures/model/" + tex + ".png");
            }

            @Override
            public class_2960 getAnimationResource(T animatable) {
                return Quatero.id("animations/" + anim + ".animation.json");
            }
        };
    }

    /** Per-entity facts come from deterministic id seeds. */
    static int seed(int entityId, int i) {
        // The int arithmetic wraps on overflow, so the result can be any int, including a negative
        // one; entity 0 with index 0 gives 0.
        return (entityId * 31 + i * 977) * 0x9E3779B1;
    }

    /**
     * Because * binds tighter than ^, the salt is multiplied first and then XORed in. The shifts
     * and multiply mix the bits, and the top 24 bits divided by 2^24 give a value from 0 up to
     * 16777215/16777216. The same (entity, index, salt) always gives the same value.
     */
    static float rnd(int entityId, int i, int salt) {
        int v = seed(entityId, i) ^ salt * 0x85EBCA6B;
        v = (v ^ (v >>> 15)) * 0x2C1B3C6D;
        v = (v ^ (v >>> 12));
        return (v >>> 8) / 16777216.0f; // [0,1)
    }

    /**
     * The swarm: the {@code tide_shark} hull shell plus a school of {@code tide_fish} in two colours,
     * each with its own orbit/depth/bob phase seeded by entity id + fish index.
     */
    @Environment(EnvType.CLIENT)
    public static final class Swarm extends GeoEntityRenderer<SwarmEntity> {
        /**
         * Indexed by pass: pass 0 draws the even fish indices in green, pass 1 the odd ones in
         * purple.
         */
        static final String[] FISH = {"tide_fish_green", "tide_fish_purple"};

        public Swarm(class_5617.class_5618 ctx) {
            // The hull uses the tide_shark geometry and texture but the tide_crab animation file.
            super(ctx, model("tide_shark", "tide_shark", "tide_crab"));
            field_4673 = 0.4f;
        }

        @Override
        public class_1921 getRenderType(SwarmEntity animatable, class_2960 texture,
                                         class_4597 vcp, float tickDelta) {
            // The render type is built from the texture alone; the buffer source and tickDelta are
            // ignored.
            return class_1921.method_23689(texture);
        }

        @Override
        protected void applyRotations(SwarmEntity entity, class_4587 pose,
                                      float animTick, float bodyYaw, float tickDelta) {
            // Yaw goes first, then the facing fix, then pitch, so the pitch turns about the
            // already-yawed frame; a pitch of 90 is drawn as 60.
            pose.method_22907(class_7833.field_40716.rotationDegrees(180.0f - entity.method_5705(tickDelta)));
            GeoFacing.plusZFront(pose);
            // Pitch is clamped to ±60° so the body never snaps to vertical.
            pose.method_22907(class_7833.field_40714.rotationDegrees(
                    class_3532.method_15363(entity.method_5695(tickDelta), -60f, 60f)));
        }

        /** Entity ids with a running swim-loop sound; an id is dropped once its entity is gone. */
        static final Set<Integer> SWIM = new HashSet<>();

        @Override
        public void method_3936(SwarmEntity entity, float entityYaw, float tickDelta, class_4587 matrices,
                                class_4597 vertexConsumers, int light) {
            // Set.add is true only the first time an id is seen, so each swarm starts one follow
            // sound. The supplied check stays true while the entity is neither removed nor dead,
            // and drops the id the first time it turns false, so a later render with that id would
            // start a new sound.
            if (SWIM.add(entity.method_5628())) {
                int id = entity.method_5628();
                Sfx.follow(TideSounds.SWARM, 0.7f, entity, () -> {
                    boolean d = !entity.method_31481() && entity.method_5805();
                    if (!d) SWIM.remove(id);
                    return d;
                });
            }
            // The hull only renders past three fish and while not latched.
            boolean swimForm = entity.fish() > 3 && !entity.latched();
            // Fish are drawn on every call, whether or not the hull is.
            if (swimForm) super.method_3936(entity, entityYaw, tickDelta, matrices, vertexConsumers, light);
            fish(entity, tickDelta, matrices, vertexConsumers, light);
        }

        /**
         * The fish around the hull: one lane per colour by index parity, plus the angler in slot 5
         * drawn with its own texture when its model is present.
         */
        void fish(SwarmEntity entity, float tickDelta, class_4587 matrices,
                  class_4597 vertexConsumers, int light) {
            class_310 mc = class_310.method_1551();
            // The count is capped at whatever TideDraw.q(12, 10, 6) returns; zero or fewer fish
            // draw nothing and leave the counters untouched.
            int n = Math.min(entity.fish(), TideDraw.q(12, 10, 6));
            if (n <= 0) return;
            // Every fish reads this one time value, so the school moves in step within a frame.
            double t = ClientState.time(tickDelta);
            class_243 centre = entity.method_30950(tickDelta);
            // Face the swim heading (entity velocity), falling back to the look direction when still.
            class_243 vel = entity.method_19538().method_1023(entity.field_6014, entity.field_6036, entity.field_5969);
            class_243 heading = vel.method_1027() > 1.0e-5
                    ? vel.method_1029()
                    : class_243.method_1030(entity.method_5695(tickDelta), entity.method_5705(tickDelta));
            // Only a latched swarm looks up a target; if that lookup returns null, the fish fall
            // back to the held or trailing poses.
            class_1297 victim = entity.latched()
                    ? mc.field_1687.method_8469(entity.targetId()) : null;
            BakedGeoModel hull = FishDraw.model("tide_fish");
            BakedGeoModel angler = FishDraw.model("tide_angler");
            // Without the fish model nothing is drawn; without the angler model, slot 5 is drawn
            // as an ordinary purple fish.
            if (hull == null) return;
            int fishDrawn = 0;
            // Each colour's buffer is fetched once per pass. For n = 8 with the angler present,
            // pass 0 draws 0, 2, 4, 6, pass 1 draws 1, 3, 7, and slot 5 is drawn last with the
            // angler texture.
            for (int pass = 0; pass < 2; pass++) {
                class_4588 aura = vertexConsumers.getBuffer(class_1921.method_23578(FishDraw.tex(FISH[pass])));
                for (int i = pass; i < n; i += 2) {
                    // Slot 5 belongs to the angler when it is available.
                    if (i == 5 && angler != null) continue;
                    fishDrawn += drawFish(entity, i, t, centre, heading, victim, tickDelta, matrices, aura, hull, light);
                }
            }
            // n > 5 ensures slot 5 is within the drawn count.
            if (n > 5 && angler != null) {
                fishDrawn += drawFish(entity, 5, t, centre, heading, victim, tickDelta, matrices,
                        vertexConsumers.getBuffer(class_1921.method_23578(FishDraw.tex("tide_angler"))),
                        angler, light);
            }
            // drawFish always returns 1, so fishDrawn is the number of fish drawn by this call.
            // The sum accumulates across calls and the max keeps the largest single call.
            TideClientState.swarmFishDrawn += fishDrawn;
            TideClientState.swarmFishMax = Math.max(TideClientState.swarmFishMax, fishDrawn);
        }

        /**
         * One fish's pose. Latched: orbit the victim's bbox with occasional dives toward it. Held: slow
         * idle drift around the centre. Otherwise: trail behind the centre along the swim heading.
         */
        int drawFish(SwarmEntity entity, int i, double t, class_243 centre,
                     class_243 heading, @Nullable class_1297 victim, float tickDelta,
                     class_4587 matrices, class_4588 vc,
                     BakedGeoModel model, int light) {
            // Using the entity id as the seed keeps each fish's values stable per swarm. Salts 1
            // to 8 each feed a different property.
            int select = entity.method_5628();
            // Per-fish phase/speed/scale.
            float phase = rnd(select, i, 1) * 6.283f;
            float speed = 0.7f + rnd(select, i, 2) * 0.6f;
            float scale = 0.85f + rnd(select, i, 3) * 0.35f;
            // Jaw gape in degrees.
            float jaw = 0f;

            class_243 head;
            class_243 tailDir;
            if (victim != null) {
                // E.g. a victim method_17681 of 0.6 with rnd 0.5 gives 0.33 + 0.35 + 0.125 =
                // 0.805.
                double radius = victim.method_17681() * 0.55 + 0.35 + rnd(select, i, 4) * 0.25;
                double ang = t * 0.28 * speed + phase;
                // Clamping the sine to zero confines dives to half of each cycle, and cubing keeps
                // dive small until near the peak. For pulse 0.5, dive is 0.125 and radial is 0.925
                // of the radius; at a full dive the orbit shrinks to 40%.
                double pulse = Math.max(0, Math.sin(t * 0.55 + phase * 3.0f));
                double dive = pulse * pulse * pulse;
                double radial = radius * (1.0 - 0.6 * dive);
                // Bob toward a per-fish height along the victim's body.
                double by = victim.method_17682() * (0.15 + 0.75 * rnd(select, i, 5))
                        + Math.sin(t * 0.4 + phase) * 0.12;
                // The orbit is centred on the victim's position, not the swarm's, so the fish
                // follow the victim.
                class_243 ctr = victim.method_30950(tickDelta);
                class_243 offset = new class_243(
                        Math.cos(ang) * radial, by, Math.sin(ang) * radial);
                head = ctr.method_1019(offset);
                // Nose along the orbit tangent, turning toward the victim while diving.
                class_243 tangent = new class_243(-Math.sin(ang), 0, Math.cos(ang));
                tailDir = tangent.method_1021(1.0 - dive)
                        .method_1019(offset.method_18805(-1, 0, -1).method_1029().method_1021(dive)).method_1029();
                jaw = (float) (10.0 + 30.0 * dive);
            } else if (entity.held()) {
                // Held: idle drift around the centre with the jaw shut.
                double driftY = Math.sin(t * 0.2 + phase) * 0.3;
                double driftA = t * 0.05 + phase;
                head = centre.method_1031(Math.cos(driftA) * 0.5, driftY, Math.sin(driftA) * 0.5);
                tailDir = new class_243(-Math.sin(driftA), 0, Math.cos(driftA));
            } else {
                // (-z, 0, x) is perpendicular to the heading in the horizontal plane. It vanishes
                // when the heading is vertical, so a fixed x axis replaces it.
                class_243 side = new class_243(-heading.field_1350, 0, heading.field_1352);
                if (side.method_1027() < 1.0e-6) side = new class_243(1, 0, 0);
                side = side.method_1029();
                class_243 up = side.method_1036(heading).method_1029();
                // Integer i / 2 puts each pair of fish in one row: i 0 and 1 sit 0.35 behind the
                // centre, i 2 and 3 sit 0.67 behind, plus up to 0.2 of jitter. Subtracting the
                // heading places them behind.
                double orv = 0.35 + (i / 2) * 0.32 + rnd(select, i, 6) * 0.2;
                double sway = Math.sin(t * 0.9 * speed + phase);
                // The lateral offset lies in [-0.55, 0.55) plus a sway of up to 0.12, and the
                // vertical offset in [-0.35, 0.35).
                double lane = (rnd(select, i, 7) - 0.5) * 1.1 + sway * 0.12;
                double swayUp = (rnd(select, i, 8) - 0.5) * 0.7;
                head = centre.method_1020(heading.method_1021(orv))
                        .method_1019(side.method_1021(lane)).method_1019(up.method_1021(swayUp));
                tailDir = heading.method_1019(side.method_1021(sway * 0.15))
                        .method_1029();
                // The jaw opens and closes between 0 and 12 degrees.
                jaw = (float) (6.0 + 6.0 * Math.sin(t * 0.6 + phase));
            }
            // The tail swings up to ±30 degrees, the body counter-swings at 0.18 of that, and the
            // fins flap up to ±22 degrees in opposite directions.
            float phi = (float) Math.sin(t * 1.6 * speed + phase) * 30f;
            float fphi = (float) Math.sin(t * 1.3 + phase) * 22f;
            // jaw is reassigned and so cannot be captured by the anonymous Poser; this final copy
            // can.
            float jawDeg = jaw;

            // The push/pop pair keeps one fish's transform from leaking into the next. The
            // translation is head minus centre because the matrices sit at the entity's position.
            matrices.method_22903();
            matrices.method_22904(head.field_1352 - centre.field_1352,
                    head.field_1351 - centre.field_1351, head.field_1350 - centre.field_1350);
            FishDraw.face(matrices, tailDir);
            matrices.method_22905(scale, scale, scale);
            // Only the named bones are changed and all others keep their values, so the lure case
            // has an effect only on models with a lure bone. The colour 0xFFFFFFFF sets every
            // channel to full.
            FishDraw.model(matrices, vc, model, new FishDraw.Poser() {
                @Override
                public void pose(String bone, float[] rot, float[] pos) {
                    switch (bone) {
                        case "tail" -> rot[1] = phi;
                        case "body" -> rot[1] = -phi * 0.18f;
                        case "jaw" -> rot[0] = -jawDeg;
                        case "fin_l" -> rot[2] = fphi;
                        case "fin_r" -> rot[2] = -fphi;
                        // The angler's lure bobs with the fish's phase.
                        case "lure" -> rot[0] = (float) Math.sin(t * 0.3 + phase) * 12f;
                        default -> {
                        }
                    }
                }
            }, light, 0xFFFFFFFF);
            matrices.method_22909();
            return 1;
        }

    }

    /**
     * The eel: while its owner is loaded, the body is laid along a cubic Bezier from the owner's
     * forearm to the head, one bone per segment; otherwise the plain model renders.
     */
    @Environment(EnvType.CLIENT)
    public static final class Eel extends GeoEntityRenderer<EelEntity> {
        /**
         * body() places k = 0 at the curve's end near the head, so seg_0 sits next to the head and
         * tail sits at the forearm end; there are 11 bones.
         */
        static final String[] SEGS = {"seg_0", "seg_1", "seg_2", "seg_3", "seg_4", "seg_5", "seg_6", "seg_7", "seg_8",
                "seg_9", "tail"};
        /**
         * The renderer instance is shared, so manual and headDir describe whichever eel is being
         * rendered. method_3936 must set them before the super call reads them.
         */
        private boolean manual;
        private class_243 headDir = new class_243(0.0, 0.0, 1.0);

        /**
         * The eel model also takes its animation from the tide_crab file.
         */
        public Eel(class_5617.class_5618 ctx) {
            super(ctx, model("tide_eel", "tide_eel", "tide_crab"));
            field_4673 = 0.3f;
        }

        /** Vertical pivot offset in model pixels. */
        static float AXIS_Y = 0.0f;

        @Override
        protected void applyRotations(EelEntity entity, class_4587 pose, float animTick, float bodyYaw,
                                      float tickDelta) {
            // For headDir (0, 0, 1) the yaw is 0 and the body turns 180. The clamp keeps asin from
            // returning NaN when y drifts past ±1. The final shift divides by 16 to turn model
            // pixels into blocks, and is zero while AXIS_Y is 0.
            double yawDeg = Math.toDegrees(Math.atan2(-headDir.field_1352, headDir.field_1350));
            double pitchDeg = -Math.toDegrees(Math.asin(class_3532.method_15350(headDir.field_1351, -1.0, 1.0)));
            pose.method_22907(class_7833.field_40716.rotationDegrees((float) (180.0 - yawDeg)));
            GeoFacing.plusZFront(pose);
            pose.method_22907(class_7833.field_40714.rotationDegrees((float) pitchDeg));
            pose.method_46416(0.0f, -AXIS_Y / 16.0f, 0.0f);
        }

        @Override
        public void method_3936(EelEntity entity, float entityYaw, float tickDelta, class_4587 matrices,
                                class_4597 vertexConsumers, int light) {
            // With no owner loaded, the curve is skipped and headDir comes from yaw alone, with
            // pitch 0.
            class_1297 owner = class_310.method_1551().field_1687.method_8469(entity.ownerId());
            manual = owner != null;
            class_243 head = entity.method_30950(tickDelta);
            class_243[] ctrl = null;
            if (manual) {
                ctrl = curve(entity, owner, head, tickDelta);
                // The curve's direction at its end runs from the third control point to the
                // fourth, so the head follows the last stretch of body.
                headDir = ctrl[3].method_1020(ctrl[2]).method_1029();
            } else {
                headDir = class_243.method_1030(0.0f, entity.method_5705(tickDelta));
            }
            BakedGeoModel model = FishDraw.model("tide_eel");
            // At most one drip per tick, from a random point along the body.
            if (ctrl != null && ClientState.ticks != entity.lastDripTick && TideFx.f() < 0.5f) {
                entity.lastDripTick = ClientState.ticks;
                double u = TideFx.f();
                Drops.add(bez(ctrl, u),
                        new class_243(TideFx.g() * 0.02, -0.02, TideFx.g() * 0.02), 0.025f + TideFx.f() * 0.03f, 40,
                        (byte) 0);
            }
            if (model != null) {
                double t = ClientState.time(tickDelta);
                float gape;
                // State 0 gives -14, which drives the jaw past rest the other way. State 1 gives a
                // gape between 20 and 25, and any other state gives 6.
                switch (entity.state()) {
                    case 0:
                        gape = -14.0f;
                        break;
                    case 1:
                        gape = (float) (25.0 - 5.0 * Math.abs(Math.sin(t * 1.4)));
                        break;
                    default:
                        gape = 6.0f;
                        break;
                }
                GeoBone jaw = FishDraw.find(model, "jaw");
                if (jaw != null) {
                    // Saving the snapshot once and setting the rotation from it makes each frame
                    // absolute rather than adding to the previous angle; 0.017453292 converts
                    // degrees to radians.
                    if (jaw.getInitialSnapshot() == null) {
                        jaw.saveInitialSnapshot();
                    }
                    jaw.setRotX(jaw.getInitialSnapshot().getRotX() - gape * 0.017453292f);
                }
            }
            // The superclass render calls applyRotations and renderRecursively, so headDir and
            // manual must already be set; the segments skipped there are drawn by body()
            // afterwards.
            super.method_3936(entity, entityYaw, tickDelta, matrices, vertexConsumers, light);
            if (manual && model != null) {
                body(entity, ctrl, head, tickDelta, matrices, vertexConsumers, light, model);
            }
        }

        @Override
        public void renderRecursively(class_4587 ms, EelEntity entity, GeoBone bone, class_1921 rt, class_4597 vcp,
                                      class_4588 buf, boolean re, float td, int light, int overlay, float r, float g,
                                      float b, float a) {
            // Segments are drawn by body() along the curve instead.
            if (manual && isSeg(bone.getName())) {
                return;
            }
            super.renderRecursively(ms, entity, bone, rt, vcp, buf, re, td, light, overlay, r, g, b, a);
        }

        /**
         * Any bone whose name begins with "seg_" counts, not only the names listed in SEGS.
         */
        static boolean isSeg(String name) {
            return name.startsWith("seg_") || name.equals("tail");
        }

        /** Bezier control points from the owner's forearm to just behind the head. */
        static class_243[] curve(EelEntity entity, class_1297 owner, class_243 head, float tickDelta) {
            // side flips the sign of every sideways offset. For dist 10, c1 sits 2.5 out from the
            // forearm and 0.8 up; c2 sits 2.0 behind the head and 1.2 sideways, and the end sits
            // 0.5 behind the head.
            int side = entity.side();
            class_243 start = TideAnchors.forearm(owner, tickDelta, side);
            class_243 arm = TideAnchors.arm(owner, tickDelta, side);
            class_243 span = head.method_1020(start);
            double dist = span.method_1033();
            class_243 out = arm.method_1019(new class_243(-TideAnchors.bodyFwd(owner, tickDelta).field_1350, 0.0,
                    TideAnchors.bodyFwd(owner, tickDelta).field_1352).method_1021(-side * 0.8)).method_1029();
            class_243 c1 = start.method_1019(out.method_1021(Math.min(2.5, dist * 0.35)))
                    .method_1031(0.0, dist * 0.08, 0.0);
            // When the head and the start coincide, the direction falls back to the outward one.
            class_243 dir = span.method_1027() < 1e-06 ? out : span.method_1029();
            class_243 lateral = new class_243(-dir.field_1350, 0.0, dir.field_1352)
                    .method_1021(-side * Math.min(2.4, dist * 0.3));
            class_243 c2 = head.method_1020(dir.method_1021(Math.min(2.0, dist * 0.3)))
                    .method_1019(lateral.method_1021(0.5));
            class_243 end = head.method_1020(dir.method_1021(0.5));
            return new class_243[]{start, c1, c2, end};
        }

        /**
         * These are the cubic Bernstein weights and they always sum to 1; u = 0 returns c[0] and u
         * = 1 returns c[3].
         */
        static class_243 bez(class_243[] c, double u) {
            double v = 1.0 - u;
            return c[0].method_1021(v * v * v).method_1019(c[1].method_1021(3.0 * v * v * u))
                    .method_1019(c[2].method_1021(3.0 * v * u * u)).method_1019(c[3].method_1021(u * u * u));
        }

        /** Places each segment bone at equal arc-length steps back from the curve's end. */
        void body(EelEntity entity, class_243[] c, class_243 headPos, float tickDelta, class_4587 ms,
                  class_4597 vcp, int light, BakedGeoModel m) {
            // 48 straight pieces approximate the curve. acc[k] holds the length up to sample k,
            // starting at 0 and never decreasing, which at() relies on.
            int samples = 48;
            class_243[] pts = new class_243[samples + 1];
            double[] acc = new double[samples + 1];
            for (int k = 0; k <= samples; k++) {
                pts[k] = bez(c, (double) k / samples);
                acc[k] = k == 0 ? 0.0 : acc[k - 1] + pts[k].method_1022(pts[k - 1]);
            }
            double total = acc[samples];
            int count = SEGS.length;
            // For a total of 5.5, each of the 11 segments gets 0.5. Segment k runs from s = total
            // - k * segLen back one segLen, so the last one ends at 0.
            double segLen = total / count;
            double t = ClientState.time(tickDelta);
            class_4588 buffer = vcp.getBuffer(class_1921.method_23578(FishDraw.tex("tide_eel")));
            for (int k = 0; k < count; k++) {
                GeoBone bone = FishDraw.find(m, SEGS[k]);
                if (bone != null) {
                    double s = total - k * segLen;
                    double back = Math.max(0.0, s - segLen);
                    class_243 pos = at(pts, acc, s);
                    class_243 dir = pos.method_1020(at(pts, acc, back));
                    // When the two points coincide, the head's direction is used instead.
                    if (dir.method_1027() < 1e-06) {
                        dir = headDir;
                    }
                    class_243 fwd = dir.method_1029();
                    // Sideways wave that grows over the first segments.
                    class_243 rel = pos.method_1019(new class_243(-fwd.field_1350, 0.0, fwd.field_1352)
                            .method_1021(Math.sin(t * 0.9 - k * 0.8) * 0.12 * Math.min(1.0, k / 3.0)))
                            .method_1020(headPos);
                    ms.method_22903();
                    ms.method_22904(rel.field_1352, rel.field_1351, rel.field_1350);
                    FishDraw.face(ms, fwd);
                    // The segment length is clamped to [0.3, 1.6] before it is passed on.
                    FishDraw.boneAtOrigin(ms, buffer, bone, (float) class_3532.method_15350(segLen, 0.3, 1.6), 1.0f,
                            light, -1);
                    ms.method_22909();
                    TideClientState.eelSegDrawn++;
                }
            }
        }

        /** Point at arc length {@code s}, by binary search over the cumulative lengths. */
        static class_243 at(class_243[] pts, double[] acc, double s) {
            int last = pts.length - 1;
            // Arc lengths outside the curve clamp to its end points.
            if (s <= 0.0) {
                return pts[0];
            }
            if (s >= acc[last]) {
                return pts[last];
            }
            int lo = 0;
            int hi = last;
            // The search keeps acc[lo] < s <= acc[hi] and stops when hi = lo + 1. Since + binds
            // tighter than >>>, mid is (lo + hi) >>> 1.
            while (hi - lo > 1) {
                int mid = lo + hi >>> 1;
                if (acc[mid] < s) {
                    lo = mid;
                    continue;
                }
                hi = mid;
            }
            // The max guard avoids dividing by zero over a zero-length piece. E.g. acc[lo] 1.0,
            // acc[hi] 1.2 and s 1.05 give f = 0.25 toward pts[hi].
            double f = (s - acc[lo]) / Math.max(1e-06, acc[hi] - acc[lo]);
            return pts[lo].method_35590(pts[hi], f);
        }
    }

    @Environment(EnvType.CLIENT)
    public static final class Crab extends GeoEntityRenderer<CrabEntity> {
        /**
         * The crab takes its geometry, texture and animation all from tide_crab.
         */
        public Crab(class_5617.class_5618 ctx) {
            super(ctx, model("tide_crab", "tide_crab", "tide_crab"));
            field_4673 = 0.85f;
        }

        @Override
        protected float getDeathMaxRotation(CrabEntity entity) {
            // Returning 0 removes GeckoLib's death tilt, so a dying crab stays level.
            return 0.0f;
        }

        @Override
        protected void applyRotations(CrabEntity entity, class_4587 pose, float animTick, float bodyYaw,
                                      float tickDelta) {
            // The facing fix is applied after the superclass rotations.
            super.applyRotations(entity, pose, animTick, bodyYaw, tickDelta);
            GeoFacing.plusZFront(pose);
        }

        @Override
        public class_1921 getRenderType(CrabEntity animatable, class_2960 texture, class_4597 vcp, float tickDelta) {
            // The crab uses the same method_23578 render type as the fish and eel segments.
            return class_1921.method_23578(texture);
        }
    }

    /**
     * Each entity type is tied to its renderer constructor, which serves as the factory taking the
     * renderer context.
     */
    static void register() {
        EntityRendererRegistry.register(DagonModule.SWARM, Swarm::new);
        EntityRendererRegistry.register(DagonModule.EEL, Eel::new);
        EntityRendererRegistry.register(DagonModule.CRAB, Crab::new);
    }

}

package net.quatero.technique.mahito.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.render.Draw;
import net.quatero.technique.mahito.DrillEntity;
import net.quatero.technique.mahito.FlickEntity;
import net.quatero.technique.mahito.MahitoModule;
import net.quatero.technique.mahito.RepelEntity;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5617;
import net.minecraft.class_5819;
import net.minecraft.class_761;
import net.minecraft.class_7833;
import net.minecraft.class_897;

/** Renderers for Mahito's technique entities. */
@Environment(EnvType.CLIENT)
final class MhRenderers {
    // draw counters, one per renderer
    static int drills;
    static int flicks;
    static int repels;

    private MhRenderers() {}

    // ---- Drill: a 3-D attached Maiden-Breaker prong + its Idle-Transfiguration cable
    @Environment(EnvType.CLIENT)
    static final class Drill extends class_897<DrillEntity> {
        final Map<Integer, MhPart> heads = new HashMap<>();   // prong model per entity id
        final Map<Integer, MhPart> cords = new HashMap<>();
        final Map<Integer, DrillEntity> owners = new HashMap<>();   // entity each cached part belongs to

        /**
         * Returning true for every frustum means this renderer never opts out of a frame. The
         * cable reaches back to the owner's hand, outside the drill's own position.
         */
        Drill(class_5617.class_5618 ctx) { super(ctx); this.field_4673 = 0f; }
        @Override public boolean method_3933(DrillEntity e, class_4604 f, double x, double y, double z) { return true; }

        @Override public void method_3936(DrillEntity drill, float yaw, float tick, class_4587 m, class_4597 vcp, int light) {
            prune(drill, owners, List.of(heads, cords));
            // No living entity under the owner id means nothing is drawn and the counter is not
            // bumped.
            if (!(drill.method_37908().method_8469(drill.ownerId()) instanceof class_1309 owner)) return;
            drills++;
            // aim from the cast hand to the prong
            class_243 tip = drill.method_30950(tick);
            class_243 src = handPos(owner, tick);
            // Takes the brighter of the drill's light and the light at the hand, so the cable
            // stays lit when only one end is in shade.
            int l = Math.max(light, class_761
                .method_23794(drill.method_37908(), class_2338.method_49638(src)));
            class_243 d = tip.method_1020(src);
            double len = d.method_1033();
            // Below 0.05 blocks the aim direction is unstable, so nothing is drawn.
            if (len < 0.05) return;

            // atan2(x, z) yaws +Z onto the horizontal aim. For example, d = (1, 0, 0) gives 90°.
            float fw = (float) Math.toDegrees(Math.atan2(d.field_1352, d.field_1350));         // yaw toward the prong
            // The clamp keeps rounding past ±1 from turning asin into NaN.
            float pch = (float) -Math.toDegrees(Math.asin(class_3532.method_15350(d.field_1351 / len, -1, 1)));

            m.method_22903();
            // The pose starts at the drill's interpolated position, so adding src - tip moves the
            // origin to the hand.
            m.method_22904(src.field_1352 - tip.field_1352, src.field_1351 - tip.field_1351,
                src.field_1350 - tip.field_1350);        // origin = hand
            m.method_22907(class_7833.field_40716.rotationDegrees(fw));
            m.method_22907(class_7833.field_40714.rotationDegrees(pch));

            // the idle-transfiguration cable - a chain of twisted links
            MhPart cord = cords.computeIfAbsent(drill.method_5628(), i -> new MhPart("mahito_cord_segment"));
            cord.play("idle", true, false);
            // One link per 0.5 blocks, rounded up. For example, len 1.2 gives 3 links.
            int n = (int) Math.ceil(len / 0.5);
            for (int i = 0; i < n; i++) {
                m.method_22903();
                m.method_22904(0, 0, i * 0.5);
                m.method_46416(0f, -((float) Math.sin(Math.PI * i / Math.max(1, n)) * 0.0f), 0f);
                // The last link is squashed along Z to fill only the leftover length. For example,
                // len 1.2 and i = 2 give 0.4. The 0.05 floor keeps it from collapsing to zero.
                float shrink = (float) Math.min(1.0, (len - i * 0.5) / 0.5);
                if (shrink < 1f) m.method_22905(1f, 1f, Math.max(0.05f, shrink));
                // Each link is turned 37° further than the one before, so the chain reads as
                // twisted.
                m.method_22907(class_7833.field_40718.rotationDegrees(i * 37));
                cord.render(m, vcp, l, 1f);
                m.method_22909();
            }
            // Back at the drill's own position; the prong is drawn there, not at the hand.
            m.method_22909();

            // the Maiden-Breaker prong
            MhPart head = heads.computeIfAbsent(drill.method_5628(), i -> new MhPart("mahito_drill"));
            head.play(drill.state() == 0 ? "spin" : "idle", true, false);
            m.method_22903();
            // Uses the same yaw and pitch as the cable, so the prong lines up with it.
            m.method_22907(class_7833.field_40716.rotationDegrees(fw));
            m.method_22907(class_7833.field_40714.rotationDegrees(pch));
            m.method_22904(0, 0, -0.3);            // nudge back along the aim
            head.render(m, vcp, l, 1.15f);
            m.method_22909();
        }

        @Override public class_2960 method_3931(DrillEntity e) { return Quatero.id("textures/model/mahito_drill.png"); }
    }

    /// Drops the cached parts of entities that are gone or whose id now names another entity,
    /// and records {@code e} as the owner of its id's cache.
    static <E extends class_1297> void prune(E e, Map<Integer, E> owners, List<Map<Integer, ?>> caches) {
        owners.entrySet().removeIf(o -> e.method_37908().method_8469(o.getKey()) != o.getValue());
        if (owners.put(e.method_5628(), e) != e) for (var c : caches) c.remove(e.method_5628());
        for (var c : caches) c.keySet().retainAll(owners.keySet());
    }

    /// The Mahito's cast-hand position in world space.
    static class_243 handPos(class_1309 p, float tick) {
        // Body yaw is interpolated by the partial tick, so the hand doesn't jump between ticks.
        float bodyYaw = class_3532.method_17821(tick, p.field_6220, p.field_6283);
        // Offsets are -0.38 along the direction 90° from body yaw, 0.30 along body yaw, and up
        // 0.68 of the entity's height.
        return p.method_30950(tick)
            .method_1019(class_243.method_1030(0f, bodyYaw + 90f).method_1021(-0.38))
            .method_1019(class_243.method_1030(0f, bodyYaw).method_1021(0.30))
            .method_1031(0, p.method_17682() * 0.68, 0);
    }

    // ---- Flick: a small 3-D tumbling boulder clump flying from the hand
    @Environment(EnvType.CLIENT)
    static final class Flick extends class_897<FlickEntity> {
        Flick(class_5617.class_5618 ctx) { super(ctx); this.field_4673 = 0.2f; }

        @Override public void method_3936(FlickEntity e, float yaw, float tick, class_4587 m, class_4597 vcp, int light) {
            flicks++;
            // Age plus partial tick gives a continuous time for the animation.
            float t = e.field_6012 + tick;
            // Size pulses between 0.105 and 0.155.
            float s = 0.13f + 0.025f * class_3532.method_15374(t * 1.6f);
            class_4588 vc = vcp.getBuffer(MhDraw.solid());
            // tumbling rubble clump
            MhDraw.boxAt(m, vc, 0, 0.12, 0, s, s * 0.9f, s, t * 25, t * 18, 0, 0xA3343A, 1f, light);
            MhDraw.boxAt(m, vc, 0.05, 0.18, 0.02, s * 0.55f, s * 0.5f, s * 0.6f, t * 25 + 40, 0, 20, 0xC9585A, 1f, light);
            MhDraw.boxAt(m, vc, -0.06, 0.08, -0.03, s * 0.45f, s * 0.4f, s * 0.45f, t * 31, 12, 0, 0xD9D2CC, 1f, light);
            MhDraw.boxAt(m, vc, 0.02, 0.05, 0.07, s * 0.3f, s * 0.25f, s * 0.3f, t * 12, 30, 0, 0xE8E0D0, 1f, light);
        }

        @Override public class_2960 method_3931(FlickEntity e) { return Draw.WHITE; }
    }

    // ---- Repel: the corpse-flower tentacle host and its maws
    /// One snapping maw: its model part, where it's mounted, how it aims.
    @Environment(EnvType.CLIENT)
    record Mouth(MhPart part, float yaw, float pitch, float dist, float scale, float delay, float roll) {}
    /// A limb: quadratic bezier from a trunk anchor `a`, out through `c`, into the maw at `m`.
    @Environment(EnvType.CLIENT)
    record Branch(Mouth mouth, class_243 a, class_243 c,
                  class_243 m, float start, float len, float my, float mp,
                  float ha) {}
    /// The flower itself: a writhing vertical caudex with the maws sprouting from it.
    @Environment(EnvType.CLIENT)
    record Body(float z0, float tip, float ax, float fx, float px, float ay, float py,
                List<Branch> branches, float total) {}

    @Environment(EnvType.CLIENT)
    static final class Repel extends class_897<RepelEntity> {
        /**
         * Each shape is built once per entity id from its seed. Later changes to length or souls
         * do not reshape a cached body.
         */
        final Map<Integer, Body> bodies = new HashMap<>();
        final Map<Integer, RepelEntity> owners = new HashMap<>();   // entity each cached body belongs to
        /**
         * The palm position, in the frame already turned to the caster's heading.
         */
        static final float PALM_Y = 0.30f, PALM_Z = -0.5f;

        Repel(class_5617.class_5618 ctx) { super(ctx); this.field_4673 = 0f; }
        @Override public boolean method_3933(RepelEntity e, class_4604 f, double x, double y, double z) { return true; }

        /// The corpse-flower's caudex: mostly vertical, swaying, sprouting from the palm.
        static class_243 trunk(Body b, float z) {
            // The 0.01 floor guards the division. With z0 = -0.5 and tip >= 2, the span is at
            // least 2.5.
            float p = (z - b.z0) / Math.max(0.01f, b.tip - b.z0);
            // Lift is 0.30 at the root and falls to 0 a third of the way up.
            float rise = 0.30f * (1 - Math.min(1f, p * 3f));
            // Sway fades in over the first quarter, so the root stays at x = 0 under the palm.
            return new class_243(b.ax * Math.sin(z * b.fx + b.px) * Math.min(1f, p * 4f),
                rise + b.ay * Math.sin(z * 0.7 + b.py), z);
        }
        /// Root thick and waisted, the way a flower stalk reads; tapers to a point.
        static float trunkHalf(Body b, float z) {
            float p = class_3532.method_15363((z - b.z0) / Math.max(0.01f, b.tip - b.z0), 0, 1);
            // For example, p = 0 gives 0.26, p = 0.5 gives 0.36, and p = 1 gives 0.18.
            return 0.26f + 0.12f * (1 - Math.abs(2 * p - 1)) - 0.08f * p * p;
        }

        Body body(RepelEntity e) {
            prune(e, owners, List.of(bodies));
            return bodies.computeIfAbsent(e.method_5628(), k -> {
                // The same seed always produces the same flower.
                class_5819 r = class_5819.method_43049(e.seed());
                float reach = e.length();
                // tip is at least 2. For example, reach 6 gives tip 4.
                float z0 = -0.5f, z1 = Math.max(2f, reach - 2f);
                // trunk shape only; the branches are built below
                Body b = new Body(z0, z1, 0.22f + r.method_43057() * 0.12f, 0.8f + r.method_43057() * 0.4f,
                    r.method_43057() * 6.28f, 0.10f, r.method_43057() * 6.28f, List.of(), 0f);
                // 10 maws, plus 3 for each soul.
                int n = 10 + e.souls() * 3;
                List<Branch> list = new ArrayList<>();
                float total = z1 - z0;
                for (int i = 0; i < n; i++) {
                    // Each maw gets its own 1/n slice of the trunk, jittered inside it, so the
                    // maws never all bunch up.
                    float p = (i + r.method_43057()) / n;                     // distribute along the whole trunk
                    float yaw = (r.method_43057() - 0.5f) * 40f;              // frontal arc, a touch off-axis
                    float pitch = (r.method_43057() - 0.4f) * 34f;
                    // For example, reach 6 and p = 1 give a dist between 3.225 and 4.1.
                    float dist = 0.6f + p * (reach - 2.5f) * (0.75f + 0.25f * r.method_43057());
                    float scale = 0.8f + r.method_43057() * 0.9f + p * 0.6f;   // leaders are the big ones
                    Mouth m = new Mouth(new MhPart("mahito_repel_mouth"), yaw, pitch, dist, scale, p * 4.0f,
                        (r.method_43057() - 0.5f) * 60f);
                    // maw tip in trunk-local space
                    double cp = Math.cos(Math.toRadians(pitch)), dd = Math.max(0.9, dist - 0.3);
                    // Yaw 0 and pitch 0 point along +Z; a positive pitch points downward.
                    class_243 mouthPos = new class_243(
                        cp * Math.sin(Math.toRadians(yaw)) * dd, -Math.sin(Math.toRadians(pitch)) * dd,
                        cp * Math.cos(Math.toRadians(yaw)) * dd);
                    // anchor on the trunk partway along the maw's depth
                    float az = class_3532.method_15363((float) mouthPos.field_1350 * (0.45f + 0.25f * r.method_43057()), z0 + 0.4f, z1);
                    class_243 anchor = trunk(b, az);
                    class_243 aim = anchor.method_35590(mouthPos, 0.5);
                    class_243 ctrl = new class_243(
                        aim.field_1352 * 0.6 + anchor.field_1352 * 0.4, aim.field_1351 + 0.25 + r.method_43057() * 0.3, aim.field_1350);
                    // The control-polygon length is at least the true curve length. It sets both
                    // the grow distance and the segment count.
                    float len = (float) (anchor.method_1022(ctrl) + ctrl.method_1022(mouthPos));
                    // direction the maw faces on arrival
                    class_243 out = mouthPos.method_1020(ctrl).method_1029();
                    // The maw faces along the curve's end tangent, using the same yaw and pitch
                    // formula as the drill.
                    float myaw = (float) Math.toDegrees(Math.atan2(out.field_1352, out.field_1350));
                    float mpitch = (float) -Math.toDegrees(Math.asin(class_3532.method_15350(out.field_1351, -1, 1)));
                    float onTrunk = trunkHalf(b, az);
                    list.add(new Branch(m, anchor, ctrl, mouthPos, az - z0, len, myaw, mpitch,
                        Math.min(onTrunk * 0.8f, 0.24f)));
                    // total is the farthest growth distance of any part, so growth finishes only
                    // once every maw is out.
                    total = Math.max(total, (az - z0) + len);
                }
                // Records are immutable, so the body is rebuilt with the branch list.
                return new Body(z0, z1, b.ax, b.fx, b.px, b.ay, b.py, list, total);
            });
        }

        /// Petal colour picked by hashing the index.
        static int col(int i) {
            // Bits 24–26 of the product pick one of 8 buckets. Buckets 3 and 4 share a colour, and
            // four buckets fall to the default.
            return switch ((int) ((i * 2654435761L >>> 24) & 7)) { case 3, 4 -> 0x5A1418; case 5 -> 0xC9585A;
                case 6 -> 0x6E0F14; default -> 0xA3343A; };
        }

        @Override public void method_3936(RepelEntity e, float yaw, float tick, class_4587 m, class_4597 vcp, int light) {
            repels++;
            float age = e.life() + tick;
            int wall = MahitoModule.CONFIG.mhRepelWallTicks;
            // Grows in over the first 8 ticks.
            float grow = easeOut(class_3532.method_15363(age / 8f, 0, 1));
            // Parching starts 6 + wall ticks in and lasts 12 ticks. For example, wall 20 runs from
            // 26 to 38.
            float parch = class_3532.method_15363((age - 6 - wall) / 12f, 0, 1);
            Body b = body(e);
            // reach is the growth front along trunk plus limb, falling to 0 at full parch.
            float reach = b.total() * grow * (1f - parch * parch);
            // At full parch, thickness drops to 65%.
            float shk = 1f - 0.35f * parch;
            int rot = 0x8A6A6A;

            // all of the flower's local work happens facing the caster's horizontal heading
            m.method_22903();
            // After this, local +Z is the entity's heading.
            m.method_22907(class_7833.field_40716.rotationDegrees(-e.method_36454()));
            class_4588 vc = vcp.getBuffer(MhDraw.solid());

            // wrist/node bulb at the palm
            float np = 0.34f * shk * Math.min(1f, 0.4f + grow);
            MhDraw.boxAt(m, vc, 0, PALM_Y, PALM_Z, np, np * 0.85f, np, age * 3f, 0, 0,
                MhDraw.mix(0x5A1418, rot, parch), 1f, light);

            // the caudex itself: a writhing vertical column, frill rows winding up it
            int i = 0;
            // z is advanced at the bottom of the loop body; i counts boxes.
            for (float z = b.z0; z <= b.tip; i++) {
                float dz = z - b.z0;
                if (dz > reach) break;
                float r = trunkHalf(b, z) * shk;
                class_243 tp = trunk(b, z);
                // Tilts are derived from i, giving -20..19 and -15..14 degrees.
                MhDraw.boxAt(m, vc, tp.field_1352, tp.field_1351, tp.field_1350, r, r * 0.9f, r * 1.1f, i * 23 % 40 - 20, 0, i * 37 % 30 - 15,
                    MhDraw.mix(col(i), rot, parch), 1f, light);
                if (i % 3 == 1) {   // a frill at this height
                    float fr = r * 0.55f;
                    MhDraw.boxAt(m, vc, tp.field_1352 + (i % 2 == 0 ? r * 0.6 : -r * 0.6), tp.field_1351 + r * 0.45, tp.field_1350, fr, fr, fr,
                        i * 31, 0, 0, MhDraw.mix(i % 6 == 1 ? 0xC9585A : 0xA3343A, rot, parch), 1f, light);
                }
                // The step follows box size so boxes overlap. The 0.08 floor guarantees the loop
                // progresses.
                z += Math.max(0.08f, r * 0.9f);   // dense petals - it should read as a flower
            }

            // the leaders: tentacle from the caudex, ending in its maw
            int leaders = 0;
            for (Branch bm : b.branches()) {
                leaders++;
                // How far the growth front has passed this limb's anchor; zero or less means not
                // started.
                float created = reach - bm.start();
                if (created <= 0) continue;
                Mouth mouth = bm.mouth();
                float tipW = Math.max(0.17f * mouth.scale, 0.12f) * shk;   // wide into the maw
                float baseW = bm.ha() * shk;                                // narrower at the caudex
                // how much of the limb has grown out so far
                float arc = Math.min(1f, created / bm.len());
                // Spacing stays within 0.9 of the thinner end, with at least 2 segments. For
                // example, len 2 at width 0.12 gives 19.
                int segs = Math.max(2, (int) Math.ceil(bm.len() / (Math.min(baseW, tipW) * 0.9f)));
                for (int s = 0; s <= segs; s++) {
                    float t = (float) s / segs;
                    if (t > arc) break;
                    class_243 pt = bez(bm.a(), bm.c(), bm.m(), t);
                    float r = class_3532.method_16439(t, baseW, tipW);
                    MhDraw.boxAt(m, vc, pt.field_1352, pt.field_1351, pt.field_1350, r, r, r * 1.2f, bm.my() + s * 29 % 30 - 15,
                        bm.mp(), s * 41 % 40 - 20, MhDraw.mix(col(leaders * 7 + s), rot, parch), 1f, light);
                }

                // the maw, once the tentacle is fully out
                if (arc < 1f) continue;
                // The bite opens over the next 1.2 blocks of growth.
                float bite = class_3532.method_15363((created - bm.len()) / 1.2f, 0, 1);
                MhPart maw = mouth.part;
                // The highest age is checked first. The maw plays burst until age 6, bite until
                // 14, then harden.
                if (age > 14) maw.play("harden", false, false);
                else if (age > 6) maw.play("bite", true, false);
                else maw.play("burst", false, false);

                m.method_22903();
                m.method_22904(bm.m().field_1352, bm.m().field_1351, bm.m().field_1350);
                m.method_22907(class_7833.field_40716.rotationDegrees(bm.my()));
                m.method_22907(class_7833.field_40714.rotationDegrees(bm.mp()));
                m.method_22907(class_7833.field_40718.rotationDegrees(mouth.roll));
                // After the yaw, pitch and roll, the maw is nudged 0.08 back along its facing.
                m.method_22904(0, 0, -0.08);
                // The maw starts at 30% of its scale and eases to full.
                float burst = mouth.scale * (0.3f + 0.7f * easeOut(bite)) * shk;
                // tips tint toward rot as the bloom parches
                class_243 mp = e.method_19538()
                    .method_1019(bm.m().method_1024((float) Math.toRadians(-e.method_36454())));
                int mouthLight = e.method_37908() == null ? light :
                    class_761.method_23794(e.method_37908(), class_2338.method_49638(mp));
                // tint is stored on the part itself, so it is set on every frame.
                maw.tint = parch > 0 ? MhDraw.mix(0xFFFFFF, rot, parch) : 0xFFFFFF;
                maw.render(m, vcp, mouthLight, burst);
                m.method_22909();
            }
            m.method_22909();
        }

        static class_243 bez(class_243 a, class_243 c,
                                                  class_243 b, float t) {
            float u = 1 - t;
            // Quadratic Bézier: (1-t)²a + 2(1-t)t·c + t²·b, where b is the end point.
            return a.method_1021(u * u).method_1019(c.method_1021(2 * u * t)).method_1019(b.method_1021(t * t));
        }

        /**
         * Cubic ease-out. For example, 0.5 gives 0.875.
         */
        static float easeOut(float x) { return 1f - (1f - x) * (1f - x) * (1f - x); }
        @Override public class_2960 method_3931(RepelEntity e) { return Quatero.id("textures/model/mahito_repel_mouth.png"); }
    }
}

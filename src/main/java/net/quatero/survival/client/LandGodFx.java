/*
 * Draws the client-side visuals for the land god, its props and its roots: particle bursts, ground
 * rings, swept rope tubes with hanging paper quads, and timed effects queued through Fx.add. The
 * static entry points are called per frame (rope, afterEntity), per tick (tickGod, tickRoot) or on
 * events (markAdded, fall, purify, phaseGod, cue, fenceUp, eat). Rope and ring geometry go through
 * tube, which builds one square frame per path point and emits four quads per segment via put;
 * shide emits one quad the same way. Shared static state is the Random, the public effect counters
 * and anchorY, while InkRain and BigGlow each carry their own age. Most burst counts go through n,
 * so the quality setting scales them together.
 */
package net.quatero.survival.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.Curses;
import net.quatero.survival.curse.LandGod;
import net.quatero.survival.curse.LandGodProp;
import net.quatero.survival.curse.LandGodRoot;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_761;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Client-side effects for the land god, its props and its roots. */
@Environment(EnvType.CLIENT)
public final class LandGodFx {
    /**
     * Every member is static, so there is nothing to instantiate.
     */
    private LandGodFx() {}

    /**
     * Colours are packed 0xRRGGBB with no alpha byte; callers add alpha where they need it, as
     * afterEntity does with (ga << 24) | GOLD.
     */
    static final int SOIL = 0x5A4128, SOIL_LO = 0x2E2014;
    static final int MOSS = 0x5A6A3A;
    static final int WATER = 0x9AD4F0;
    static final int GOLD = 0xE8C060, GOLD_HI = 0xFFF0C0, GOLD_LO = 0x6A4A18;
    static final int INK = 0x0C0810, INK_HI = 0x2A1A30;
    static final int PAPER = 0xF2F0E8;

    /**
     * Textures for the rope tube and for the paper quads; they are bound through render layers
     * built from these ids.
     */
    static final class_2960 ROPE = Quatero.id("textures/model/land_god_rope.png");
    static final class_2960 SHIDE = Quatero.id("textures/model/land_god_shide.png");

    /**
     * One shared Random feeds every random particle offset and lifetime in this class, including
     * those in InkRain and BigGlow.
     */
    private static final Random R = new Random();

    // effect counters
    public static int ropeFrames, ropeSpans, ringFrames, inkRains, purifyFx, rootBursts,
            glowFrames, tatariWaves, eatBits, awakenBursts;

    // particles scale with the shared fx-quality slider (PostFx.quality: 0 low / 1 med / 2 high)
    static int q() { return PostFx.quality(); }

    /**
     * Scales a high-quality count by the quality level and never returns below 1. Example: n(14)
     * gives 4 at low (14/3 by integer division), 9 at medium (28/3) and 14 at high; n(2) at low
     * would be 0 and is lifted to 1.
     */
    static int n(int high) {
        return Math.max(1, q() == 0 ? high / 3 : q() == 1 ? high * 2 / 3 : high);
    }

    /** Whether a model bone of the god is hidden in its current state: the tatari bones
     *  until stage 1, the held food while the god holds none. */
    static boolean hidden(LandGod g, String bone) {
        // This is a prefix match, so every bone starting with tatari_ follows the stage; any other
        // bone name falls through to visible.
        if (bone.startsWith("tatari_")) return g.stage() < 1;
        if (bone.equals("held_food")) return !g.heldFood();
        return false;
    }

    /** Whether a model bone of the prop is hidden: a grabbed offering loses its second food. */
    static boolean hidden(LandGodProp o, String bone) {
        // All three conditions must hold, so a prop that is not an offering keeps food_2, and no
        // other bone is hidden by this check.
        return o.isOffering() && bone.equals("food_2") && o.grabbed();
    }

    /**
     * Height added to both rope ends, so the rope hangs between points this far above each prop;
     * it is public and mutable, and rope reads it on every call.
     */
    public static float anchorY = 1.47F;

    static void rope(LandGodProp from, LandGodProp to, float td, class_4587 ms,
                     class_4597 vcp) {
        // Nothing is drawn while the client has no world.
        if (class_310.method_1551().field_1687 == null) return;
        class_243 a = new class_243(0, anchorY, 0);     // rope anchor, local space
        // local-space far end: the near prop is the origin, so the world vector needs the anchor height back
        class_243 b = to.method_30950(td).method_1020(from.method_30950(td)).method_1031(0, anchorY, 0);
        // Distance between the two anchors; spans under 0.5 or over 40 are skipped, which also
        // keeps the direction normalisation below away from a near-zero vector.
        double len = b.method_1020(a).method_1033();
        if (len < 0.5f || len > 40f) return;
        // Segment count follows quality (10, 16 or 24), giving segs + 1 path points.
        int segs = q() == 0 ? 10 : q() == 1 ? 16 : 24;
        // Mid-span droop grows with length and caps at 1.4: a 10-block rope sags 0.55, and the cap
        // is reached near 25.5 blocks.
        double sag = Math.min(1.4, 0.055 * len);
        double swayT = ClientState.time(td);
        class_243 dir = b.method_1020(a).method_1029();
        // Horizontal perpendicular to the rope direction (x and z swapped, one sign flipped), used
        // as the sideways axis for sway.
        class_243 perp = new class_243(-dir.field_1350, 0, dir.field_1352);
        List<class_243> path = new ArrayList<>(segs + 1);
        for (int i = 0; i <= segs; i++) {
            // w is the parabola 4f(1-f): 0 at both ends and 1 at the midpoint, so sag and sway
            // vanish at the anchors. At f = 0.25, w = 0.75, so a 10-block rope hangs about 0.41
            // below the straight line there.
            double f = (double) i / segs, w = 4 * f * (1 - f);
            // The phase mixes time, the prop's id and the position along the rope, so neighbouring
            // ropes and points move out of step; the amplitude peaks at 0.06 mid-span.
            double sway = 0.06 * w * Math.sin(swayT * 0.07 + from.method_5628() * 1.7 + f * 2.0);
            // Each point starts on the straight line from a to b, then drops by the sag and shifts
            // sideways by the sway.
            path.add(a.method_35590(b, f).method_1031(0, -sag * w, 0).method_1019(perp.method_1021(sway)));
        }
        // Path points are local to the near prop, so adding them to its interpolated position
        // gives the world point used for light sampling.
        class_243 worldA = from.method_30950(td);
        // The texture repeats twice per block, the lambda clamps the ring index into the path,
        // argb -1 draws opaque white, and the twist offset varies with id % 7 so ropes do not
        // share a seam angle.
        tube(vcp.getBuffer(class_1921.method_23578(ROPE)), ms.method_23760(), path, 0.075f, 2.0f,
                i -> lightAt(worldA.method_1019(path.get(Math.min(i, path.size() - 1)))), -1, false,
                (from.method_5628() % 7) * 0.13f);
        // paper shide hung along the rope
        class_4588 sv = vcp.getBuffer(class_1921.method_23578(SHIDE));
        // About one shide per 1.6 blocks, with at least one: a 10-block rope gets 6.
        int k = Math.max(1, (int) (len / 1.6));
        for (int j = 0; j < k; j++) {
            // Shides sit at the centres of k equal slices. With k = 6 and 16 segments, j = 0 maps
            // to round(1.33) = 1 and j = 5 to round(14.67) = 15, so the index stays within
            // 0..segs.
            int idx = (int) Math.round((j + 0.5) / k * segs);
            class_243 pt = path.get(idx);
            // The tangent is a central difference with indices clamped, so the end points still
            // find a neighbour.
            class_243 tan = path.get(Math.min(segs, idx + 1)).method_1020(path.get(Math.max(0, idx - 1)))
                    .method_1029();
            float swing = (float) (0.25 * Math.sin(swayT * 0.11 + j * 1.9 + from.method_5628()));
            // Each shide hangs 0.06 below its rope point and is 0.2 wide and 0.42 long.
            shide(sv, ms.method_23760(), pt.method_1031(0, -0.06, 0), tan, swing, 0.2f, 0.42f,
                    lightAt(worldA.method_1019(pt)));
        }
        // The counters only go up; nothing in this class reads or resets them.
        ropeFrames++;
        ropeSpans++;
    }

    /**
     * Returns the full-bright packed value 0xF000F0 when there is no world, otherwise the world
     * light at the block containing the point.
     */
    static int lightAt(class_243 world) {
        class_310 mc = class_310.method_1551();
        return mc.field_1687 == null ? 0xF000F0
                : class_761.method_23794(mc.field_1687, class_2338.method_49638(world));
    }

    // ---- swept world-space tube ----

    /** Packed light for the ring at a path index. */
    @Environment(EnvType.CLIENT)
    interface Light { int at(int ring); }

    /** Sweep a square section along a world-space polyline (closed = ring). Each ring's frame is
     *  built from the local tangent and turned by {@code twist}; light may vary per ring. */
    static void tube(class_4588 vc, class_4587.class_4665 e, List<class_243> path, float r,
                     float uPerBlock, Light light, int argb, boolean closed, float twist) {
        // Fewer than two points leaves no segment to draw.
        int n = path.size();
        if (n < 2) return;
        Matrix4f m = e.method_23761();
        Matrix3f nm = e.method_23762();
        // An open path of n points has n - 1 segments; a closed one has n, the last joining point
        // n - 1 back to point 0, so ring index n wraps to point 0 through i % n.
        int segs = closed ? n : n - 1;
        double u = 0;
        // Sized n + 1 so the closing ring of a closed path has a slot; an open path leaves the
        // last slot empty.
        class_243[][] verts = new class_243[n + 1][];
        class_243[][] norms = new class_243[n + 1][];
        for (int i = 0; i <= segs; i++) {
            class_243 p = path.get(i % n);
            // Closed paths wrap neighbours with floorMod; open paths clamp them, so the end rings
            // use a one-sided tangent.
            class_243 prev = path.get(closed ? Math.floorMod(i - 1, n) : Math.max(0, i - 1));
            class_243 next = path.get(closed ? (i + 1) % n : Math.min(n - 1, i + 1));
            class_243 t = next.method_1020(prev);
            // Coincident neighbours would give a zero tangent, so the fixed x axis is used instead
            // to keep the normalisation finite.
            t = t.method_1027() < 1e-9 ? new class_243(1, 0, 0) : t.method_1029();
            // The reference axis switches when the tangent is nearly vertical, since crossing two
            // almost parallel vectors would give a near-zero, unstable side axis.
            class_243 ref = Math.abs(t.field_1351) > 0.95 ? new class_243(1, 0, 0) : new class_243(0, 1, 0);
            // nu and nv form a unit frame perpendicular to the tangent, and the square section is
            // laid out in that plane.
            class_243 nu = t.method_1036(ref).method_1029();
            class_243 nv = nu.method_1036(t).method_1029();
            // Each ring turns an extra 0.35 quarter turn (31.5 degrees) on top of the caller's
            // twist, so the square's edges spiral along the tube.
            double ang = (twist + i * 0.35) * Math.PI / 2;
            verts[i] = new class_243[4];
            norms[i] = new class_243[4];
            for (int k = 0; k < 4; k++) {
                double a = ang + Math.PI / 2 * k;
                // Four corners a quarter turn apart; d serves both as the corner offset direction
                // (scaled by r) and as that corner's normal.
                class_243 d = nu.method_1021(Math.cos(a)).method_1019(nv.method_1021(Math.sin(a)));
                verts[i][k] = p.method_1019(d.method_1021(r));
                norms[i][k] = d;
            }
        }
        for (int i = 0; i < segs; i++) {
            class_243 p = path.get(i % n);
            // u advances by segment length times uPerBlock, so texture density stays even when
            // points are unevenly spaced; a 0.5-block segment at uPerBlock 2 covers one unit of u.
            double len = path.get((i + 1) % n).method_1020(p).method_1033() * uPerBlock;
            float u0 = (float) u, u1 = (float) (u + len);
            u += len;
            // Light is taken per ring, so one quad can blend between two light values along its
            // length.
            int l0 = light.at(i), l1 = light.at(i + 1);
            for (int k = 0; k < 4; k++) {
                int k2 = (k + 1) % 4;
                // Each face uses the normalised sum of its two corner directions, which points
                // straight out of that face rather than at a corner.
                class_243 nE = norms[i][k].method_1019(norms[i][k2]).method_1029();
                float v0 = 0, v1 = 1;
                // Corners go around the face in the order start-k, end-k, end-k2, start-k2, with v
                // running 0 to 1 across the face.
                put(vc, m, nm, verts[i][k], u0, v0, argb, l0, nE);
                put(vc, m, nm, verts[i + 1][k], u1, v0, argb, l1, nE);
                put(vc, m, nm, verts[i + 1][k2], u1, v1, argb, l1, nE);
                put(vc, m, nm, verts[i][k2], u0, v1, argb, l0, nE);
            }
        }
    }

    static void put(class_4588 vc, Matrix4f m, Matrix3f nm, class_243 p, float u, float v, int argb, int light, class_243 n) {
        // argb is split into red, green, blue and alpha bytes; the unsigned shift keeps alpha in
        // 0..255, so -1 becomes 255 on every channel.
        vc.method_22918(m, (float) p.field_1352, (float) p.field_1351, (float) p.field_1350)
                .method_1336(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24)
                .method_22913(u, v).method_22922(class_4608.field_21444).method_22916(light)
                .method_23763(nm, (float) n.field_1352, (float) n.field_1351, (float) n.field_1350)
                .method_1344();
    }

    /** One paper shide as a quad hanging from {@code p}: `w` wide across the rope, `h` long,
     *  tilted sideways by `sway`. */
    static void shide(class_4588 vc, class_4587.class_4665 e, class_243 p, class_243 along,
                      float sway, float w, float h, int light) {
        // Only the horizontal part of the rope direction is kept, so the paper stays upright on
        // sloped ropes; a vertical direction falls back to the x axis.
        class_243 hz = new class_243(along.field_1352, 0, along.field_1350);
        class_243 right = hz.method_1027() < 1e-6 ? new class_243(1, 0, 0) : hz.method_1029();
        class_243 fwd = new class_243(-right.field_1350, 0, right.field_1352);
        // The hang direction is straight down turned by sway radians toward fwd, so a sway of 0
        // hangs plumb.
        class_243 hang = new class_243(0, -1, 0).method_1021(Math.cos(sway))
                .method_1019(fwd.method_1021(Math.sin(sway)));
        // The top edge is centred on p and w wide along right; the bottom edge is the top moved h
        // along hang.
        class_243 pl = p.method_1020(right.method_1021(w / 2)), pr = p.method_1019(right.method_1021(w / 2));
        class_243 ql = pl.method_1019(hang.method_1021(h)), qr = pr.method_1019(hang.method_1021(h));
        class_243 nDir = right.method_1036(hang).method_1029();
        Matrix4f m = e.method_23761();
        Matrix3f nm = e.method_23762();
        // UV 0..1 covers the texture once, and colour -1 is opaque white.
        put(vc, m, nm, pl, 0, 0, -1, light, nDir);
        put(vc, m, nm, pr, 1, 0, -1, light, nDir);
        put(vc, m, nm, qr, 1, 1, -1, light, nDir);
        put(vc, m, nm, ql, 0, 1, -1, light, nDir);
    }

    // ---- shimenawa rings on marked entities ----

    static boolean looks(class_1297 e) {
        // Only class_1309 entities with at least one mark count.
        return e instanceof class_1309 && LandGodClient.marks(e.method_5628()) > 0;
    }

    /**
     * Draws one rope ring per mark around the entity at rel, plus a gold glow copy and, above low
     * quality, two shide per ring.
     */
    static void afterEntity(class_1297 e, class_243 rel, float td, class_4587 ms, class_4597 vcp) {
        LandGodClient.Mark mark = LandGodClient.mark(e.method_5628());
        if (mark == null || mark.count() <= 0 || !(e instanceof class_1309)) return;
        class_310 mc = class_310.method_1551();
        if (e == mc.method_1560() && mc.field_1690.method_31044().method_31034()) return; // 1p: body unseen
        double t = ClientState.time(td);
        mark.leftNow(t);
        // TIGHTEN holds the time a tightening started; with no entry the rings are fully taut.
        Double since = LandGodClient.TIGHTEN.get(e.method_5628());
        // The easing input climbs from 0 to 1 over the 6 time units after since and then stays
        // clamped at 1.
        float taut = since == null ? 1f
                : (float) Easing.outCubic(class_3532.method_15350((t - since) / 6.0, 0, 1));
        float fast = 0f;
        int light = mc.method_1561().method_23839(e, td);
        float w = e.method_17681(), h = e.method_17682();
        int ringPts = q() == 0 ? 12 : q() == 1 ? 18 : 24;
        for (int i = 0; i < mark.count(); i++) {
            // Only the newest ring loosens: loose = 1 + 0.9 * (1 - taut), so taut 0 gives 1.9
            // times the radius and taut 1 gives the plain radius.
            float loose = i == mark.count() - 1 ? 1f + 0.9f * (1f - taut) : 1f;
            // Rings stack up the body at 42%, 56% and 70% of the height for rings 0, 1 and 2.
            double y = h * (0.42 + 0.14 * i);
            // The radius follows width: a 0.6-wide entity gets 0.6 * 0.62 + 0.12 = 0.492.
            double r = (w * 0.62 + 0.12) * loose;
            double spin = t * 0.02 * (i % 2 == 0 ? 1 : -1) + i;       // alternate rings turn opposite ways
            List<class_243> loop = new ArrayList<>(ringPts);
            for (int k = 0; k < ringPts; k++) {
                double a = spin + Math.PI * 2 * k / ringPts;
                // A 0.03 wobble with three waves per loop keeps the ring from lying flat.
                loop.add(rel.method_1031(Math.cos(a) * r, y + 0.03 * Math.sin(a * 3 + t * 0.2),
                        Math.sin(a) * r));
            }
            class_4588 sh = vcp.getBuffer(class_1921.method_23578(ROPE));
            // The tube is closed, so the ring joins itself; the dark rope colour is fully opaque
            // and every ring uses the entity's light.
            tube(sh, ms.method_23760(), loop, 0.06f, 3.0f, x -> light, 0xFF3A2A1E, true, i * 0.5f);
            // fast is 0 here, so the glow alpha swings with time between 0.1 and 0.6 of 255, about
            // 25 to 153.
            int ga = class_3532.method_15340((int) (255 * (0.35f + 0.25f * class_3532.method_15374((float) t
                            * (0.25f + 0.9f * fast)) + 0.4f * fast)), 0, 255);
            class_4588 glow = vcp.getBuffer(class_1921.method_23026(Draw.WHITE));
            // The glow tube is slightly thicker than the rope so it wraps the outside, uses
            // full-bright light, and has its twist offset by half a step.
            tube(glow, ms.method_23760(), loop, 0.068f, 0.5f, x -> 0xF000F0,
                    (ga << 24) | GOLD, true, i * 0.5f + 0.5f);
            if (q() > 0) {
                class_4588 sv = vcp.getBuffer(class_1921.method_23578(SHIDE));
                for (int k = 0; k < 2; k++) {
                    // Two shide sit on opposite sides of each ring, shifted three points per ring
                    // so stacked rings do not line them up; with 24 points, ring 1 uses points 3
                    // and 15.
                    class_243 pt = loop.get((k * ringPts / 2 + i * 3) % ringPts);
                    class_243 tan = loop.get((k * ringPts / 2 + i * 3 + 1) % ringPts).method_1020(pt)
                            .method_1029();
                    shide(sv, ms.method_23760(), pt, tan,
                            (float) (0.3 * Math.sin(t * 0.15 + k + i)), 0.12f, 0.26f, light);
                }
            }
        }
        ringFrames++;
    }

    // ---- moments ----

    static void markAdded(class_310 mc, int id, int slot) {
        // An id that does not resolve to an entity draws nothing.
        class_1297 e = LandGodClient.entity(mc, id);
        if (e == null) return;
        // The effect centre is at 55% of the entity's height.
        class_243 c = e.method_19538().method_1031(0, e.method_17682() * 0.55, 0);
        // gold motes converging on the body
        for (int i = 0; i < n(14); i++) {
            double a = R.nextDouble() * Math.PI * 2;
            class_243 d = new class_243(Math.cos(a), 0, Math.sin(a));
            // Motes start on a circle of radius width * 0.9 + 0.4 and move along the negated
            // outward direction with a slight lift, so they converge on the body.
            QuateroParticle.spawn("curse_core", c.method_1019(d.method_1021(e.method_17681() * 0.9 + 0.4)),
                    d.method_1021(-0.05).method_1031(0, 0.01, 0), 10 + R.nextInt(6))
                    .glow().size(0.07f, 0.02f).color(GOLD_HI, GOLD).alpha(0.9f);
        }
        for (int i = 0; i < n(6); i++)
            QuateroParticle.spawn("land_ink", c.method_1031(R.nextGaussian() * 0.3, R.nextDouble() * 0.4,
                            R.nextGaussian() * 0.3), new class_243(0, -0.02, 0), 16 + R.nextInt(8))
                    .size(0.16f, 0.12f).gravity(0.01f).alpha(0.9f);
    }

    /** Ink rain falling onto an entity; shakes the screen when it is the local player. */
    static void fall(class_310 mc, int id, int len) {
        // Unknown ids draw nothing, so the counter only counts rains that actually start.
        class_1297 e = LandGodClient.entity(mc, id);
        if (e == null) return;
        inkRains++;
        Fx.add(new InkRain(e, len), true);
        // The shake grows with len (len 2 gives 0.45) and only applies when the rain falls on the
        // local player.
        if (e == mc.field_1724) PostFx.shake(0.25f + 0.1f * len, 10);
    }

    /** Dark stain rings on the ground below the feet. */
    static void inkStain(class_243 feet, int len) {
        // When GroundFx.at finds no ground position, no stain is drawn.
        class_243 at = GroundFx.at(feet, 4);
        if (at == null) return;
        // The ink ring's fourth argument grows by 0.3 per len (len 2 gives 2.2), and the gold
        // ring's is 0.4 smaller.
        Fx.ring3d(at, INK, 0.2f, 1.6f + 0.3f * len, 20, false);
        Fx.ring3d(at, GOLD_LO, 0.2f, 1.2f + 0.3f * len, 12, true);
    }

    /** A smoke cloud over the entity that rains ink drops, then stains the ground. */
    @Environment(EnvType.CLIENT)
    static final class InkRain implements Fx.Effect {
        /**
         * The entity is kept so the cloud follows it each tick; len sets the drop count and the
         * stain size.
         */
        final class_1297 e;
        final int len;
        int age;

        InkRain(class_1297 e, int len) { this.e = e; this.len = len; }

        @Override
        public boolean tick() {
            // age is 1 on the first tick; the cloud forms on ages 1-4, drops fall on 2-12, the
            // stain lands at 8, and the effect ends when age reaches 14, or earlier once
            // e.method_31481() is true.
            age++;
            if (e.method_31481()) return false;
            // The cloud sits 1.6 above the top of the entity.
            class_243 over = e.method_19538().method_1031(0, e.method_17682() + 1.6, 0);
            // Spread scale is the width clamped to at least 0.6, plus 0.4: a 0.6-wide entity gives
            // 1.0, so drops start within 0.8 either side.
            double s = Math.max(0.6, e.method_17681()) + 0.4;
            if (age <= 4)   // the cloud gathers over the entity
                for (int i = 0; i < n(10); i++)
                    QuateroParticle.spawn("smoke", over.method_1031(R.nextGaussian() * s * 0.5,
                            R.nextGaussian() * 0.1, R.nextGaussian() * s * 0.5),
                            new class_243(R.nextGaussian() * 0.004, 0.002, R.nextGaussian() * 0.004),
                            22 + R.nextInt(6)).size(0.35f, 0.6f).color(0x221628, INK).alpha(0.9f).drag(0.9f);
            // The drop count grows with len through n(4 + 3 * len), giving 10 at high quality for
            // len 2.
            if (age >= 2 && age <= 12)
                for (int i = 0; i < n(4 + 3 * len); i++)
                    QuateroParticle.spawn("land_ink", over.method_1031((R.nextDouble() - 0.5) * 1.6 * s,
                            -0.1 - R.nextDouble() * 0.3, (R.nextDouble() - 0.5) * 1.6 * s),
                            new class_243(0, -0.22 - R.nextDouble() * 0.1, 0), 11 + R.nextInt(5))
                            .size(0.2f, 0.16f).gravity(0.03f).stretch(0.45f).alpha(1f);
            if (age == 8) LandGodFx.inkStain(e.method_19538(), len);
            return age < 14;
        }

        /**
         * Everything is spawned as particles in tick, so there is nothing to draw here.
         */
        @Override
        public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
        }
    }

    /** Cleansing: smoke rising off the body, a water splash unless mode 2, gold motes. */
    static void purify(class_310 mc, int id, int len) {
        // Unknown ids draw nothing and are not counted.
        class_1297 e = LandGodClient.entity(mc, id);
        if (e == null) return;
        purifyFx++;
        class_243 c = e.method_19538();
        // Smoke starts anywhere inside a box of 1.2 times the width and the full height, then
        // rises.
        for (int i = 0; i < n(30); i++)
            QuateroParticle.spawn("smoke", c.method_1031((R.nextDouble() - 0.5) * e.method_17681() * 1.2,
                            R.nextDouble() * e.method_17682(), (R.nextDouble() - 0.5) * e.method_17681() * 1.2),
                            new class_243(R.nextGaussian() * 0.01, 0.05 + R.nextDouble() * 0.04,
                                    R.nextGaussian() * 0.01), 20 + R.nextInt(10))
                    .size(0.12f, 0.4f).color(INK_HI, 0x8A7AA0).alpha(0.75f);
        // len picks the mode here: 2 skips the water splash and its ring.
        if (len != 2) {
            for (int i = 0; i < n(24); i++) {
                double a = R.nextDouble() * Math.PI * 2;
                class_243 v = new class_243(Math.cos(a) * 0.12, 0.18 + R.nextDouble() * 0.12, Math.sin(a) * 0.12);
                QuateroParticle.spawn("ts_wdrop", c.method_1031(0, e.method_17682() * 0.5, 0), v, 16 + R.nextInt(8))
                        .size(0.12f, 0.06f).gravity(0.05f).color(0xE6F6FF, WATER).alpha(0.9f);
            }
            Fx.ring3d(c.method_1031(0, 0.05, 0), WATER, 0.3f, 2.2f, 14, true);
        }
        // Gold motes start between 40% and 70% of the height and rise slowly.
        for (int i = 0; i < n(10); i++)
            QuateroParticle.spawn("curse_core", c.method_1031(R.nextGaussian() * 0.3,
                            e.method_17682() * (0.4 + R.nextDouble() * 0.3), R.nextGaussian() * 0.3),
                            new class_243(0, 0.04, 0), 14).glow().size(0.06f, 0.01f).color(GOLD_HI, GOLD).alpha(0.8f);
    }

    // ---- hooks ----

    static void tickGod(LandGod g, byte ph, float t) {
        // phase 23: a bright glint at the core
        if (ph == CurseEntity.EXPOSED && g.field_6012 % 2 == 0) {
            // The glint is placed at CurseClient.core(g) and spawned every second tick while the
            // god is exposed.
            QuateroParticle.spawn("curse_core", CurseClient.core(g).method_1031(R.nextGaussian() * 0.1,
                            R.nextGaussian() * 0.1, R.nextGaussian() * 0.1), new class_243(0, 0.01, 0), 6)
                    .glow().size(0.09f, 0.02f).color(0xFFF4D0, GOLD).alpha(0.95f);
        }
        // ash drifting off the body
        if (g.field_6012 % 9 == 0)
            QuateroParticle.spawnBudget("curse_ash", g.method_19538().method_1031(R.nextGaussian() * 0.4,
                            1.4 + R.nextDouble() * 0.8, R.nextGaussian() * 0.4), new class_243(R.nextGaussian() * 0.005,
                            -0.01, R.nextGaussian() * 0.005), 40).size(0.03f, 0.02f)
                    .color(0xC8D0A0, MOSS).alpha(0.6f);
        // cursed stage, while the god is alive
        if (g.stage() >= 1 && g.field_6213 <= 0) {
            // ink dripping down the body
            if (g.field_6012 % (q() == 0 ? 8 : 4) == 0)
                QuateroParticle.spawn("land_ink", g.method_19538().method_1031(R.nextGaussian() * 0.35,
                                1.2 + R.nextDouble() * 1.6, R.nextGaussian() * 0.35),
                                new class_243(0, -0.04, 0), 18).size(0.14f, 0.16f).gravity(0.02f).alpha(0.9f);
            // gold sparks rising from the head
            if (g.field_6012 % 5 == 0)
                QuateroParticle.spawn("curse_core", g.method_19538().method_1031(0, 2.75, 0)
                                .method_1019(net.minecraft.class_243.method_1030(0, g.method_43078())
                                .method_1021(0.4)).method_1031(R.nextGaussian() * 0.12, 0, R.nextGaussian() * 0.12),
                                new class_243(R.nextGaussian() * 0.01, 0.03, R.nextGaussian() * 0.01), 14)
                                .glow().size(0.05f, 0.01f).color(GOLD_HI, GOLD).alpha(0.9f);
        }
        // phase 54 (eating): chips fly off the mouth
        if (ph == CurseEntity.EAT && g.field_6012 % 4 == 0) {
            // Chips start 2.4 up and 0.45 ahead along the direction built from method_1030(0,
            // g.method_43078()), then fall slowly; they are lit.
            QuateroParticle.spawn("curse_chip", g.method_19538().method_1031(0, 2.4, 0)
                            .method_1019(net.minecraft.class_243.method_1030(0, g.method_43078()).method_1021(0.45)),
                            new class_243(R.nextGaussian() * 0.03, -0.02, R.nextGaussian() * 0.03), 20)
                    .size(0.06f, 0.04f).gravity(0.04f).color(PAPER, 0xC8B890).alpha(1f).lit();
            // eatBits counts these chip spawns as well as each burst in eat.
            eatBits++;
        }
        // phase 15 (awakening): gold and ink swirl up around the god
        if (ph == CurseEntity.AWAKEN && t < 24) {
            // Spawns only on even ticks, while t is under 24 in the awaken phase.
            if (g.field_6012 % 2 == 0)
                for (int i = 0; i < n(6); i++) {
                    // Evenly spaced angles (pi/3 apart) rotate with the tick counter; lower
                    // quality uses only the first n(6) of them.
                    double a = g.field_6012 * 0.5 + i * Math.PI / 3, dist = 1 + R.nextDouble() * 0.5;
                    class_243 p = g.method_19538().method_1031(Math.cos(a) * dist,
                            R.nextDouble() * 3, Math.sin(a) * dist);
                    // The velocity is tangent to the circle plus a lift, so particles swirl
                    // upward; every third index (0 and 3 at full count) is a gold core and the
                    // rest are ink wisps.
                    QuateroParticle.spawn(i % 3 == 0 ? "curse_core" : "curse_wisp", p,
                            new class_243(-Math.sin(a) * 0.08, 0.06, Math.cos(a) * 0.08), 18)
                            .size(i % 3 == 0 ? 0.06f : 0.25f, i % 3 == 0 ? 0.02f : 0.6f)
                            .color(i % 3 == 0 ? GOLD_HI : INK_HI, i % 3 == 0 ? GOLD : INK).alpha(0.85f);
                }
        }
    }

    /**
     * C4C5Fx runs first on every transition, then this method adds its own effects for the target
     * phase.
     */
    static void phaseGod(LandGod g, byte from, byte to) {
        C4C5Fx.phaseGod(g, from, to);
        class_243 c = g.method_19538().method_1031(0, 0.06, 0);
        if (to == CurseEntity.AWAKEN) {   // awakening: gold rings and an ink burst
            awakenBursts++;
            Fx.ring3d(c, GOLD, 0.4f, 5.0f, 16, true);
            Fx.ring3d(c, INK, 0.3f, 7.0f, 22, false);
            for (int i = 0; i < n(40); i++) {
                class_243 v = new class_243(R.nextGaussian(), R.nextDouble() * 0.8, R.nextGaussian())
                        .method_1029().method_1021(0.2 + R.nextDouble() * 0.15);
                QuateroParticle.spawn("land_ink", g.method_19538().method_1031(0, 1.6, 0), v,
                        18 + R.nextInt(10)).size(0.2f, 0.16f).gravity(0.025f).drag(0.92f).alpha(0.95f);
            }
            // The shake applies only when CurseClient.near(g, 20) holds.
            if (CurseClient.near(g, 20)) PostFx.shake(0.45f, 14);
        }
        // The ash puffs one block ahead along the god's facing direction.
        if (to == CurseEntity.ROOTS || to == CurseEntity.FENCE)   // ash puff in front of the god
            for (int i = 0; i < n(10); i++)
                QuateroParticle.spawn("curse_ash", c.method_1019(net.minecraft.class_243.method_1030(0,
                        g.method_43078()).method_1021(1)).method_1031(R.nextGaussian() * 0.4, 0, R.nextGaussian() * 0.4),
                        new class_243(R.nextGaussian() * 0.04, 0.05, R.nextGaussian() * 0.04), 22)
                        .size(0.08f, 0.04f).color(0x8A7458, SOIL_LO).gravity(0.01f).alpha(0.8f);
        // tatari: gold and ink rings widen outward
        if (from == CurseEntity.TATARI && to == CurseEntity.EXPOSED) {
            tatariWaves++;
            // the wave centres on the nearest shrine's ground when there is one, else on the god
            LandGodProp shrine = shrineOf(g);
            class_243 center = shrine != null ? shrine.method_19538() : g.method_19538();
            class_243 at = GroundFx.at(center, 6.0);
            class_243 cc = at != null ? at : center;
            class_243 loop = cc.method_1031(0, 0.08, 0);
            // Ring sizes scale with the configured tatari radius: a radius of 10 gives fourth
            // arguments of 10.5, 9 and 12.
            float always = Curses.CONFIG.landGod.tatariRadius;
            Fx.ring3d(loop, GOLD, 0.5f, always * 1.05f, 18, true);    // sized from the tatari radius
            Fx.ring3d(loop, GOLD_HI, 0.5f, always * 0.9f, 12, true);
            Fx.ring3d(loop, INK, 0.5f, always * 1.2f, 24, false);
            Fx.pillar(loop, 2.4f, 16f, GOLD, 18);
            // Particles start 0.8 from the centre and fly outward at 0.45 to 0.65; every fourth is
            // a gold core, so 15 of 60 at high quality.
            for (int i = 0; i < n(60); i++) {
                double a = R.nextDouble() * Math.PI * 2;
                class_243 d = new class_243(Math.cos(a), 0, Math.sin(a));
                QuateroParticle.spawn(i % 4 == 0 ? "curse_core" : "land_ink", loop.method_1019(d.method_1021(0.8)),
                        d.method_1021(0.45 + R.nextDouble() * 0.2).method_1031(0, 0.05, 0), 20 + R.nextInt(8))
                        .size(i % 4 == 0 ? 0.08f : 0.18f, 0.06f).drag(0.93f).gravity(0.01f)
                        .color(i % 4 == 0 ? GOLD_HI : 0xFFFFFF).alpha(0.95f);
            }
            // This shake reaches farther (28) than the awaken burst's.
            if (CurseClient.near(g, 28)) PostFx.shake(0.8f, 14);
        }
    }

    /** Attack cues: CUE_BIG starts the big glow for the given number of ticks. */
    static void cue(LandGod g, int id, int len) {
        // Any other cue id is ignored.
        if (id == LandGod.CUE_BIG) Fx.add(new BigGlow(g, len), true);
    }

    /** The nearest living shrine or branch prop within 30 blocks of the god, preferring glowing ones. */
    @Nullable
    static LandGodProp shrineOf(LandGod g) {
        // bd starts at 900, which is 30 squared, so a prop's p.method_5858(g) score must come
        // under that to be chosen.
        LandGodProp best = null;
        double bd = 900;
        for (LandGodProp p : g.method_37908().method_8390(LandGodProp.class,
                g.method_5829().method_1014(30), x -> (x.isShrine() || x.isBranch()) && x.method_5805())) {
            // Glowing props get 10000 subtracted, so any glowing prop in the search box beats
            // every non-glowing one: a glowing one at 400 scores -9600, ahead of a non-glowing one
            // at 25. On ties the earlier prop is kept.
            double d = p.method_5858(g) - (p.glowing() ? 10000 : 0);
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }

    // ---- BigGlow: gold light rising over the shrine ----

    @Environment(EnvType.CLIENT)
    static final class BigGlow implements Fx.Effect {
        /**
         * shrine is picked once, at construction, so props that appear later are not used.
         */
        final LandGod g;
        final int len;
        int age;
        @Nullable LandGodProp shrine;

        /**
         * len is clamped to at least 1, which keeps the division in render finite.
         */
        BigGlow(LandGod g, int len) { this.g = g; this.len = Math.max(1, len); this.shrine = shrineOf(g); }

        class_243 base(float td) {
            // Falls back to the god when there was no shrine or the shrine has since been removed.
            return shrine == null || shrine.method_31481() ? g.method_30950(td)
                    : shrine.method_30950(td);
        }

        @Override
        public boolean tick() {
            age++;
            // A branch halves every size.
            float k = shrine != null && shrine.isBranch() ? 0.5f : 1f;
            class_243 b = base(1f);
            for (int i = 0; i < n(5); i++)   // rising gold motes
                QuateroParticle.spawn("curse_core", b.method_1031(R.nextGaussian() * 0.8 * k,
                                R.nextDouble() * 0.6, R.nextGaussian() * 0.8 * k),
                                new class_243(0, 0.09 + R.nextDouble() * 0.06, 0), 28)
                        .glow().size(0.1f, 0.02f).color(GOLD_HI, GOLD).alpha(0.95f);
            // A new gold ring is added every 6 ticks.
            if (age % 6 == 0)
                Fx.ring3d(b.method_1031(0, 0.05, 0), GOLD, 0.6f * k, 3.2f * k, 10, true);
            // The effect lives while age < len + 3 and the god remains; after the first two ticks
            // it also needs the god to be in TATARI.
            return age < len + 3 && !g.method_31481() && (g.phase() == CurseEntity.TATARI || age < 3);
        }

        @Override
        public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
            // u is progress from 0 to 1 over len ticks, with td smoothing between ticks; len 40 at
            // age 20 gives 0.5.
            float u = class_3532.method_15363((age + td) / len, 0, 1);
            // The flicker runs between 0.4 and 1.0, and its speed rises as u grows.
            float flick = 0.7f + 0.3f * class_3532.method_15374((age + td) * (0.5f + 1.2f * u));
            float k = shrine != null && shrine.isBranch() ? 0.5f : 1f;
            class_243 b = base(td).method_1020(cp);
            class_287 adds = Draw.glow(Fx.BEAM, Draw.Blend.ADD, true);
            // At u 0.5 and full scale the beam is 1.9 wide and 9.5 tall.
            float grow = (1 + 1.8f * u) * k, high = (5 + 9f * u) * k;
            Draw.standing(adds, ms, cam, b, grow, high, 0, 0, 1, 1, Draw.argb((0.35 + 0.45 * u) * flick, GOLD));
            // A second, narrower and taller beam is turned 90 degrees from the first by adding 90
            // to the camera value, so the glow reads from every side.
            Draw.standing(adds, ms, cam.method_19330() + 90, b, grow * 0.55f, high * 1.1f, 0, 0, 1, 1,
                    Draw.argb((0.4 + 0.4 * u) * flick, GOLD_HI));
            // Each Draw batch is ended before the next glow batch is opened.
            Draw.end();
            // The ground ring gets the absolute base position with cp passed separately, and it
            // turns with age.
            GroundFx.flat(Draw.glow(Fx.RING, Draw.Blend.ADD, true), ms, base(td), cp, (3.5f + 1.5f * u) * k,
                    (age + td) * 0.03f, Draw.argb(0.5 * flick, GOLD), "curse.shrineglow");
            Draw.end();
            Draw.billboard(Draw.glow(Draw.BLOB, Draw.Blend.ADD, true), ms, cam, b.method_1031(0, 1.0 * k, 0),
                    (1.6f + 1.6f * u) * k, (1.6f + 1.6f * u) * k, 0, 0, 0, 1, 1, Draw.argb(0.7 * flick, GOLD_HI));
            Draw.end();
            // Depth testing is switched back on after the additive passes.
            RenderSystem.enableDepthTest();
            glowFrames++;
        }
    }

    /** A root breaking out of the ground: clods, an ash ring and a soil ring on its first tick,
     *  falling crumbs while it withers. */
    static void tickRoot(LandGodRoot r) {
        // All root effects sit 0.05 above the root's position.
        class_243 at = r.method_19538().method_1031(0, 0.05, 0);
        float wide = r.pillar() ? 0.7f : 0.9f;
        // The burst runs only on the tick where field_6012 equals 1.
        if (r.field_6012 == 1) {
            rootBursts++;
            // Pillar roots throw fewer clods (16 vs 22 at high) from a narrower circle.
            for (int i = 0; i < n(r.pillar() ? 16 : 22); i++) {
                double a = R.nextDouble() * Math.PI * 2, sp = 0.08 + R.nextDouble() * 0.12;
                QuateroParticle.spawn("land_clod", at.method_1031(Math.cos(a) * wide * 0.5, 0.1,
                                Math.sin(a) * wide * 0.5), new class_243(Math.cos(a) * sp,
                                0.22 + R.nextDouble() * 0.18, Math.sin(a) * sp), 22 + R.nextInt(10))
                        .size(0.16f + R.nextFloat() * 0.1f, 0.12f).gravity(0.06f).alpha(1f).lit();
            }
            for (int i = 0; i < n(10); i++) {   // ash ring spreading outward
                // The angle uses the same n(10) as the loop bound, so the puffs stay evenly spaced
                // at any quality.
                double a = i * Math.PI * 2 / n(10);
                QuateroParticle.spawn("curse_ash", at.method_1031(Math.cos(a) * 0.4, 0, Math.sin(a) * 0.4),
                        new class_243(Math.cos(a) * 0.07, 0.02, Math.sin(a) * 0.07), 26)
                        .size(0.12f, 0.35f).color(0x8A7458, SOIL_LO).alpha(0.7f).drag(0.9f);
            }
            Fx.ring3d(at, SOIL, 0.2f, r.pillar() ? 1.4f : 1.8f, 12, false);
        }
        // Crumbs fall every second tick while withering, from up to 2.2 high on pillars and up to
        // 1.0 otherwise.
        if (r.withering() && r.field_6012 % 2 == 0)
            QuateroParticle.spawn("land_clod", at.method_1031(R.nextGaussian() * 0.3,
                            0.2 + R.nextDouble() * (r.pillar() ? 2.0 : 0.8), R.nextGaussian() * 0.3),
                            new class_243(0, -0.02, 0), 16).size(0.1f, 0.06f).gravity(0.05f).alpha(1f).lit();
    }

    /** barrier rises around the land */
    static void fenceUp(class_310 mc, class_243 c, float r) {
        // Without a ground position nothing is drawn.
        class_243 at = GroundFx.at(c, 6.0);
        if (at == null) return;
        // Both rings take their size from r: 0.4r and 1.05r for the ink ring, 0.95r and r for the
        // gold ring.
        Fx.ring3d(at, INK, r * 0.4f, r * 1.05f, 16, false);
        Fx.ring3d(at, GOLD_LO, r * 0.95f, r * 1.0f, 12, true);
    }

    /** Feeding: what 2 = gold ring closing on the offering, 1 = chips from the god's mouth,
     *  otherwise the offering bursts into paper, chips and clods. */
    static void eat(class_310 mc, int foodId, int godId, int what) {
        // Both ids are resolved up front, and either may be null.
        class_1297 food = LandGodClient.entity(mc, foodId);
        class_1297 god = LandGodClient.entity(mc, godId);
        // what 2 with no food falls through to the final check and draws nothing.
        if (what == 2 && food != null) {   // gold motes closing in on the offering
            class_243 c = food.method_19538().method_1031(0, 0.6, 0);
            for (int i = 0; i < n(20); i++) {
                // Motes are evenly spaced on a circle of radius 1.2 and move inward.
                double a = i * Math.PI * 2 / n(20);
                QuateroParticle.spawn("curse_core", c.method_1031(Math.cos(a) * 1.2, R.nextDouble() * 0.6,
                                Math.sin(a) * 1.2), new class_243(-Math.cos(a) * 0.05, 0.03, -Math.sin(a) * 0.05),
                                22).glow().size(0.08f, 0.02f).color(GOLD_HI, GOLD).alpha(0.9f);
            }
            Fx.ring3d(food.method_19538().method_1031(0, 0.05, 0), GOLD, 0.3f, 1.6f, 12, true);
            return;
        }
        if (what == 1 && god != null) {    // chips from the god's mouth
            // The cast requires the god id to resolve to a class_1309.
            class_243 c = god.method_19538().method_1031(0, 2.2, 0)
                    .method_1019(net.minecraft.class_243.method_1030(0, ((class_1309) god).method_43078()).method_1021(0.6));
            for (int i = 0; i < n(12); i++)
                QuateroParticle.spawn("curse_chip", c, new class_243(R.nextGaussian() * 0.08,
                                0.05, R.nextGaussian() * 0.08), 24).size(0.08f, 0.05f).gravity(0.05f)
                        .color(PAPER, 0xC8B890).alpha(1f).lit();
            return;
        }
        // Returns for what 1 with no god, or whenever food is missing; only a present food with
        // what other than 1 or 2 gets the burst below.
        if (what == 1 || food == null) return;
        class_243 c = food.method_19538().method_1031(0, 0.55, 0);
        for (int i = 0; i < n(18); i++)
            QuateroParticle.spawn("paper", c, new class_243(R.nextGaussian() * 0.08, 0.08 + R.nextDouble() * 0.06,
                            R.nextGaussian() * 0.08), 28).size(0.07f, 0.05f)
                    .color(0xF4F0E4, 0xC8B890).spin((R.nextFloat() - 0.5f) * 0.5f).gravity(0.005f).alpha(0.95f);
        for (int i = 0; i < n(14); i++)
            QuateroParticle.spawn("curse_chip", c, new class_243(R.nextGaussian() * 0.09, 0.12,
                            R.nextGaussian() * 0.09), 24).size(0.07f, 0.05f).gravity(0.05f)
                    .color(i % 2 == 0 ? 0xEDE6D8 : 0x9A8C78, 0x6A5A48).alpha(1f).lit();
        for (int i = 0; i < n(8); i++)
            QuateroParticle.spawn("land_clod", c, new class_243(R.nextGaussian() * 0.06, 0.1,
                            R.nextGaussian() * 0.06), 20).size(0.1f, 0.06f).gravity(0.05f).alpha(1f).lit();
        // Counted once per burst, not once per particle.
        eatBits++;
    }

}

/*
 * Builds and caches procedural geometry for a fixed set of tool ids on the client. of() looks an
 * id up in CACHE; on a miss, build() picks a per-tool builder by id, which places ToolMesh.B calls
 * in frames derived from G, A and E and returns its out list, and scaled() then enlarges that list
 * about G by the SCALE factor. Corner positions in each ToolMesh.Q's p() are stored at one
 * sixteenth of pixel coordinates, which is why scaled, shift and rotateTo divide G, offsets and
 * centres by 16. Some builders reuse others: chain() places clasp() with rotateTo and shift,
 * nailItem() places three copies of nailFat(), and the cloud variants share section() and joint().
 * ropeTailStart, chainHangStart and cloudJoint repeat positions that rope, chain and cloud compute
 * internally, in unscaled pixels, and scaledPx maps such a point to display size.
 */
package net.quatero.survival.tool.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_3532;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Procedural 3D model for every tool, expressed as {@link ToolMesh.Q} quads
 * in pixel space. Every builder composes {@link ToolMesh.B} primitives
 * (loft/tube/disk/box/plate/path/link) in its own parametric frame.
 * <p>
 * Outputs are cached per tool id and scaled about {@link #G} by the
 * factors in {@link #SCALE}.
 */
@Environment(EnvType.CLIENT)
public final class ToolModels {

    private ToolModels() {}

    /** Frame origin of the held tools, in pixels. */
    public static final class_243 G = new class_243(4.6, 4.6, 8);
    /** Tool long axis, handle -> tip. */
    public static final class_243 A = new class_243(1, 1, 0).method_1029();
    /** Tool width axis (blade plane). */
    public static final class_243 E = new class_243(-1, 1, 0).method_1029();
    /** Depth axis. */
    public static final class_243 Z = new class_243(0, 0, 1);

    /**
     * Keyed by tool id and holding the already scaled list; entries stay until reset(). Unknown
     * ids are cached too, as the empty list from build()'s default branch.
     */
    private static final Map<String, List<ToolMesh.Q>> CACHE = new HashMap<>();

    /**
     * Builds each id at most once between resets: the first call runs build() and then scaled(),
     * and later calls return the same list object from CACHE.
     */
    public static List<ToolMesh.Q> of(String type) {
        return CACHE.computeIfAbsent(type, t -> scaled(t, build(t)));
    }

    /** Per-id display scale, applied about {@link #G}. */
    static final Map<String, Double> SCALE = Map.of(
            "kugi_hammer", 1.6, "tozama", 1.3, "inverted_spear", 1.3,
            "black_rope", 1.45, "thousand_mile_chain", 1.5,
            "black_rope_rigid", 1.45, "thousand_mile_chain_rigid", 1.5,
            "playful_cloud", 1.15, "playful_cloud_rigid", 1.15, "playful_cloud_worn", 1.15);

    // ---- rope/chain/cloud geometry ------------------------------------

    public static final double CLOUD_R = 0.95, CLOUD_LEN = 11.4; // cloud section radius and length
    /**
     * joint() advances by this much per link, so a three-link joint spans 3 × 1.25 + 0.15 = 3.9
     * pixels from its start to the start of the next section.
     */
    public static final double CLOUD_LINK = 1.25;                // spacing of the links in a cloud joint
    /**
     * The three values joint() passes to each link() call; cloudWorn() passes the same numbers as
     * literals.
     */
    public static final double LINK_W = 0.30, LINK_L = 0.55, LINK_T = 0.18;

    /**
     * Ids absent from SCALE get 1.0, the factor at which scaled() returns its input list
     * unchanged.
     */
    public static double scaleOf(String type) { return SCALE.getOrDefault(type, 1.0); }

    /** Rest-frame point at its SCALED display size. */
    public static class_243 scaledPx(String type, class_243 px) {
        // Computes G + (px − G)·k. For kugi_hammer (k = 1.6), a point 2 pixels from G along A ends
        // up 3.2 pixels from G; for ids with no SCALE entry the point comes back unchanged.
        return G.method_1019(px.method_1020(G).method_1021(scaleOf(type)));
    }

    /** End of the rope's coil, where the tail begins. */
    public static class_243 ropeTailStart() {
        // s = 80 is the last coil sample in rope(), where END = 4 × 20. The radius and Z formulas
        // below copy that loop, so the two must change together.
        double s = 4 * 20;
        // At s = 80 this is 2.55 + 0.12·sin(72) + 0.24. rope()'s E term drops out because the
        // phase 2π·80/20 = 8π has cosine 1 and sine 0, which leaves only the A and Z offsets.
        double tr = 2.55 + 0.12 * Math.sin(0.9 * s) + 0.06 * s / 20;
        // The Z offset is −0.9 + 0.6·4 = 1.5. The result is in unscaled pixels;
        // scaledPx("black_rope", …) maps it to the 1.45 display size.
        return G.method_1019(A.method_1021(2.2)).method_1019(A.method_1021(tr))
                .method_1019(Z.method_1021(-0.9 + 0.6 * s / 20));
    }

    /** Start of the chain's hanging strand. */
    public static class_243 chainHangStart() { return G.method_1019(E.method_1021(0.6)); }

    /** First cloud joint, at the end of the base section. */
    public static class_243 cloudJoint() { return G.method_1019(A.method_1021(7.2)); }

    /**
     * Returns qs itself when k is 1.0. Otherwise it returns new quads whose corners are moved,
     * while normals, uv, mat and along pass through unchanged. A uniform scale keeps every
     * direction, so the normals stay valid.
     */
    static List<ToolMesh.Q> scaled(String type, List<ToolMesh.Q> qs) {
        double k = SCALE.getOrDefault(type, 1.0);
        if (k == 1.0) return qs;
        List<ToolMesh.Q> out = new ArrayList<>(qs.size());
        // G is in pixels, but the stored corners are at 1/16 of that scale, so the origin is
        // divided by 16 before scaling about it.
        float ox = (float) G.field_1352 / 16f, oy = (float) G.field_1351 / 16f, oz = (float) G.field_1350 / 16f;
        for (ToolMesh.Q q : qs) {
            // The array is cloned so the quads in qs keep their own corners. Corner i occupies
            // p[3i], p[3i + 1] and p[3i + 2].
            float[] p = q.p().clone();
            for (int i = 0; i < 4; i++) {
                // Example with k = 1.3 and ox = 4.6/16 = 0.2875: a corner at x = 0.5 moves to
                // 0.2875 + 0.2125·1.3 ≈ 0.5638.
                p[i * 3] = ox + (p[i * 3] - ox) * (float) k;
                p[i * 3 + 1] = oy + (p[i * 3 + 1] - oy) * (float) k;
                p[i * 3 + 2] = oz + (p[i * 3 + 2] - oz) * (float) k;
            }
            out.add(new ToolMesh.Q(p, q.n(), q.uv(), q.mat(), q.along()));
        }
        return out;
    }

    /**
     * Empties CACHE, so the next of() call for each id runs build() and scaled() again.
     */
    public static void reset() { CACHE.clear(); }

    // ---- shared scaffolding -------------------------------------------

    static ToolMesh.B base() {
        // Every builder that starts from base() shares origin G, with A passed as the first axis
        // and E as the second; each builder then picks a range() to suit the tool's length.
        return new ToolMesh.B().frame(G, A, E);
    }

    /**
     * Ids ending in _rigid or _worn select the boolean or alternative builder for the same tool.
     * Any other id yields an empty, mutable list, which of() caches just like a real model.
     */
    static List<ToolMesh.Q> build(String type) {
        return switch (type) {
            case "kugi_hammer" -> hammer();
            case "tozama" -> tozama();
            case "naginata" -> naginata();
            case "meimei_axe" -> axe();
            case "ryukotsu" -> ryukotsu();
            case "black_rope" -> rope(true);
            case "thousand_mile_chain" -> chain(true);
            case "playful_cloud" -> cloud();
            case "black_rope_rigid" -> rope(false);
            case "thousand_mile_chain_rigid" -> chain(false);
            case "playful_cloud_rigid" -> cloudRigid();
            case "playful_cloud_worn" -> cloudWorn();
            case "split_soul_katana" -> splitSoul();
            case "inverted_spear" -> spear();
            case "nail" -> nail();
            case "nail_item" -> nailItem();
            case "clasp" -> clasp();
            default -> new ArrayList<>();
        };
    }

    // =================================================================
    // kugi_hammer
    // =================================================================

    static List<ToolMesh.Q> hammer() {
        // Parts sit along the frame's first coordinate: butt cap at −5, shaft up to 0.6, neck up
        // to 6.9, and head centre at 7.6.
        ToolMesh.B b = base().range(-5, 10);

        // wood shaft + wrap bands
        b.tube(-4.6, 0.6, 0.55, 0.46, 0.50, 0.42, 10, 11, 4, 0.0, 0.0);
        // Four bands, each 0.25 long, starting every 1.3: at −4.0, −2.7, −1.4 and −0.1.
        for (int i = 0; i < 4; i++) b.tube(-4.0 + i * 1.3, -3.75 + i * 1.3, 0.60, 0.50, 0.60, 0.50, 10, 1, 1, 0.0, 0.0);
        // Butt cap from −5.0 to −4.6, ending where the shaft starts, closed by a disk at −5.0.
        b.tube(-5.0, -4.6, 0.62, 0.52, 0.62, 0.52, 10, 1, 1, 0.0, 0.0).disk(-5.0, 0.62, 0.52, 10, 1, -1, 0f, 0f);

        // neck
        b.tube(0.6, 6.4, 0.36, 0.32, 0.30, 0.28, 8, 13, 3, 0.0, 0.0);
        b.tube(6.4, 6.9, 0.30, 0.28, 0.55, 0.50, 8, 13, 1, 0.0, 0.0);

        // head in its own frame
        class_243 hc = b.at(7.6, 0, 0);
        // The head frame sits at hc with the axis order of base() swapped. Its range of −4..4
        // covers the beak tips at −3.6 and the face disk at 3.1.
        ToolMesh.B h = new ToolMesh.B().frame(hc, E, A).range(-4, 4);
        h.tube(-0.9, 2.3, 1.0, 1.0, 1.0, 1.0, 14, 13, 2, 0.0, 0.0);
        h.tube(2.3, 2.6, 1.0, 1.0, 1.12, 1.12, 14, 13, 1, 0.0, 0.0);
        h.tube(2.6, 3.1, 1.12, 1.12, 1.10, 1.10, 14, 0, 1, 0.0, 0.0).disk(3.1, 1.10, 14, 0, 1);
        // A short step from 0.95 to 1.0 at the back of the head body, closed by a disk at −0.95,
        // just behind the first beak ring at −0.9.
        h.tube(-0.95, -0.9, 0.95, 0.95, 1.0, 1.0, 14, 13, 1, 0.0, 0.0).disk(-0.95, 0.95, 14, 13, -1);
        // two beak halves, one per side, bending back and narrowing toward the tip
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            double[] kx = {-0.9, -1.7, -2.5, -3.2, -3.6};
            double[][][] beakRings = new double[kx.length][][];
            for (int i = 0; i < kx.length; i++) {
                // t runs 0, 0.25, 0.5, 0.75 and 1 over the five kx stations, from the head body at
                // −0.9 to the tip at −3.6.
                double t = i / 4d;
                double rh = 0.75 - 0.5 * t;                        // half-height
                double rz = 0.42 - 0.22 * t;                       // half-width
                double cx = -0.9 * t * t;                          // bend backward
                double cz = sgn * (0.36 + 0.12 * t);               // spread to sides
                // Each ring is a rectangle reaching rh behind cx and 0.6·rh ahead of it. At t = 0
                // with sgn = 1 it spans −0.75..0.45 by −0.06..0.78, so the two halves overlap by
                // 0.12 across the centre line. At t = 1 it spans −1.15..−0.75 by 0.28..0.68.
                beakRings[i] = new double[][] {{cx - rh, cz - rz}, {cx + rh * 0.6, cz - rz}, {cx + rh * 0.6, cz + rz}, {cx - rh, cz + rz}};
            }
            h.loft(kx, beakRings, 13, true);
        }
        // The head builder fills its own out list, so its quads must be appended to b.out to be
        // returned.
        b.out.addAll(h.out);

        // heart-shaped panel on the head
        class_243 pc = hc.method_1019(Z.method_1021(1.05)).method_1019(E.method_1021(0.9));
        // The panel is centred 1.05 along Z and 0.9 along E from the head centre, with A first
        // again. Its range of −1..1 brackets the heart's s extent of −0.85..0.72.
        ToolMesh.B panel = new ToolMesh.B().frame(pc, A, E).range(-1.0, 1.0);
        // Sampling s from −0.85 to 0.75 covers the point at −0.85 and the lobe tops at 0.3 + 0.42
        // = 0.72. Above 0.72, neither lobe nor point applies, and heartHalf returns its 0.001
        // floor.
        panel.plate(ToolMesh.B.steps(-0.85, 0.75, 10), 10, s -> -heartHalf(s), s -> heartHalf(s),
                (s, t) -> 0.3, s -> 0.0, (s, t) -> {
                    double hs = heartHalf(s);
                    // t in [0, 1] is mapped across the row from −hs to hs. The lambda is true for
                    // sample points outside the heart, tested with the same circles and wedge that
                    // heartHalf uses.
                    return !inHeart(-hs + 2 * hs * t, s);
                }, 12);
        b.out.addAll(panel.out);
        return b.out;
    }

    // heart outline: half-width at height s
    static double heartHalf(double s) {
        // The outline is the union of two lobe circles, centred at (±0.38, 0.3) with radius 0.42,
        // and a wedge from the point at s = −0.85. The half-width is the larger of the outer lobe
        // edge and the wedge edge.
        double r = 0;
        if (Math.abs(s - 0.3) <= 0.42) r = 0.38 + Math.sqrt(0.42 * 0.42 - (s - 0.3) * (s - 0.3)); // lobes
        // The wedge grows linearly to 0.80 at s = 0.3, the same value the lobe gives there (0.38 +
        // 0.42), so the outline has no step.
        if (s >= -0.85 && s <= 0.3) r = Math.max(r, 0.80 * (s + 0.85) / 1.15);                    // point
        // The floor keeps the half-width positive above 0.72 and below −0.85, where neither shape
        // contributes.
        return Math.max(0.001, r);
    }
    /**
     * Only one lobe circle is tested, against |t|, which covers both lobes by symmetry. The small
     * tolerances keep points exactly on the outline inside. Example: (0.38, 0.3) is a lobe centre
     * and counts as inside; (0, −0.9) lies below the point and counts as outside.
     */
    static boolean inHeart(double t, double s) {
        double r = Math.abs(t);
        if ((r - 0.38) * (r - 0.38) + (s - 0.3) * (s - 0.3) <= 0.42 * 0.42 + 0.0001) return true;
        return s >= -0.85 && s <= 0.3 && r <= 0.80 * (s + 0.85) / 1.15 + 1e-4;
    }

    // =================================================================
    // tozama
    // =================================================================

    static List<ToolMesh.Q> tozama() {
        // Along the first coordinate: shaft to 1.6, rope band to 2.7, ring 2.6..3.55 and blade
        // 3.4..11.6. The blade's edge bound holds at 1.20 up to s = 8.6 and then drops by 1.15·((s
        // − 8.6)/3)^1.6. The back bound holds at −0.55 up to 9.2 and then rises by 0.75 by 11.6.
        // The (s, t) profile falls from 0.37 at t = 0 to 0.03 at t = 1. The last lambda is true
        // only for t in 0.22..0.6 with s in 5.0..5.9 or 6.6..7.5, which are the two slots.
        ToolMesh.B b = base().range(-3, 12);

        // shaft + wrap bands
        b.tube(-2.3, 1.6, 0.50, 0.40, 0.56, 0.44, 10, 11, 3, 0.0, 0.0);
        b.tube(-2.75, -2.3, 0.58, 0.46, 0.50, 0.40, 10, 1, 1, 0.0, 0.0).disk(-2.75, 0.58, 0.46, 10, 1, -1, 0f, 0f);
        b.tube(1.6, 2.7, 0.62, 0.50, 0.64, 0.50, 10, 9, 2, 0.0, 0.0);                  // rope band

        // flared ring of 14 segments with a noisy outer radius
        int S = 14;
        // Each segment adds two flat() faces: from an inner ring at 2.6 out to the noisy rim at
        // 3.05, then back in to a ring at 3.55. The 0.85 factor on the rim's second coordinate
        // makes the ring slightly oval.
        for (int i = 0; i < S; i++) {
            double sa = 2 * Math.PI * i / S, sb = 2 * Math.PI * (i + 1) / S;
            // Segment i ends on noise((i + 1) % S), the value the next segment starts from, so
            // neighbouring segments share an edge radius.
            double ra = 1.0 + 0.25 * noise(i), rb = 1.0 + 0.25 * noise((i + 1) % S);
            class_243 a0 = b.at(2.6, Math.cos(sa) * 0.6, Math.sin(sa) * 0.5);
            class_243 a1 = b.at(2.6, Math.cos(sb) * 0.6, Math.sin(sb) * 0.5);
            class_243 b0 = b.at(3.05, Math.cos(sa) * ra, Math.sin(sa) * ra * 0.85);
            class_243 b1 = b.at(3.05, Math.cos(sb) * rb, Math.sin(sb) * rb * 0.85);
            class_243 c0 = b.at(3.55, Math.cos(sa) * 0.55, Math.sin(sa) * 0.42);
            class_243 c1 = b.at(3.55, Math.cos(sb) * 0.55, Math.sin(sb) * 0.42);
            // radial normal, tilted back / forward for the two faces
            class_243 n = b.dir(0, Math.cos((sa + sb) / 2), Math.sin((sa + sb) / 2));
            b.flat(a0, a1, b1, b0, n.method_1019(A.method_1021(-0.6)), 8, 0, i / (float) S, 0.5f, (i + 1) / (float) S);
            b.flat(b0, b1, c1, c0, n.method_1019(A.method_1021(0.6)), 8, 0.5f, i / (float) S, 1f, (i + 1) / (float) S);
        }
        // blade with two slots
        b.plate(ToolMesh.B.join(ToolMesh.B.steps(3.4, 9.0, 14), ToolMesh.B.steps(9.0, 11.6, 8)), 8,
                s -> s < 9.2 ? -0.55 : -0.55 + 0.75 * sq((s - 9.2) / 2.4),
                s -> s < 8.6 ? 1.20 : 1.20 - 1.15 * Math.pow((s - 8.6) / 3.0, 1.6),
                (s, t) -> 0.34 * (1 - t) * (1 - t) + 0.03,
                s -> 0.0, (s, t) -> t > 0.22 && t < 0.6 && (s > 5.0 && s < 5.9 || s > 6.6 && s < 7.5), 0);
        return b.out;
    }

    // =================================================================
    // naginata
    // =================================================================

    static List<ToolMesh.Q> naginata() {
        // The shaft runs 31 pixels, from −13 to 18, and the blade runs from 19.6 to 28.4; the
        // range of −14..28 brackets the butt cap at −13.9. The blade's fifth lambda runs from 0 at
        // the root to −1.4 at the tip, the same quadratic form that splitSoul uses.
        ToolMesh.B b = base().range(-14, 28);

        // shaft, wraps and butt cap
        b.tube(-13.0, 18.0, 0.50, 0.50, 0.48, 0.48, 10, 3, 10, 0.0, 0.0);
        // The wraps at −1.6..1.6 and 8.0..10.6 use 0.56 and 0.55, against the shaft's 0.50 and
        // 0.48.
        b.tube(-1.6, 1.6, 0.56, 0.56, 0.56, 0.56, 10, 11, 1, 0.0, 0.0);
        b.tube(8.0, 10.6, 0.55, 0.55, 0.55, 0.55, 10, 11, 1, 0.0, 0.0);
        b.tube(-13.9, -13.0, 0.30, 0.30, 0.56, 0.56, 10, 13, 1, 0.0, 0.0).disk(-13.9, 0.30, 10, 13, -1);
        // collar, guard and blade collar
        b.tube(17.2, 18.4, 0.60, 0.60, 0.62, 0.62, 10, 2, 1, 0.0, 0.0);
        // The guard is 0.3 thick, closed on both faces by disks at 18.4 and 18.7 that carry
        // opposite direction arguments.
        b.tube(18.4, 18.7, 1.0, 0.8, 1.0, 0.8, 14, 2, 1, 0.0, 0.0).disk(18.4, 1.0, 0.8, 14, 2, -1, 0f, 0f).disk(18.7, 1.0, 0.8, 14, 2, 1, 0f, 0f);
        b.tube(18.7, 19.6, 0.55, 0.45, 0.50, 0.38, 8, 2, 1, -0.05, 0.0);

        // blade: straight spine, edge widening and then curving into the point
        b.plate(ToolMesh.B.join(ToolMesh.B.steps(19.6, 26.0, 16), ToolMesh.B.steps(26.0, 28.4, 8)), 7,
                s -> -0.45 - 0.0 * s, s -> {
                    // u runs from 0 to 1 over the blade's 19.6..28.4.
                    double u = (s - 19.6) / 8.8;
                    // The linear part ends at 0.55 + 0.75·0.72 = 1.09, where the second branch
                    // starts with both extra terms at zero, so the edge is continuous. At u = 1
                    // the edge is 1.09 + 0.20 − 1.75 = −0.46, just past the spine at −0.45, which
                    // closes the point.
                    return u < 0.72 ? 0.55 + 0.75 * u
                            : 1.09 + 0.20 * Math.sin((u - 0.72) / 0.28 * Math.PI / 2)
                            - 1.75 * Math.pow((u - 0.72) / 0.28, 2.2);
                }, (s, t) -> 0.38 * (1 - t) * (1 - 0.4 * (s - 19.6) / 8.8) + 0.02,
                s -> -1.4 * sq((s - 19.6) / 8.8), null, 0);
        return b.out;
    }

    // =================================================================
    // meimei_axe
    // =================================================================

    static List<ToolMesh.Q> axe() {
        // Haft from −8 to 22, head box from 15.2 to 20.6, and blade from 12.4 to 23.6. With u = (s
        // − 18)/5.6, the edge bound is 1 + 7·√(1 − u²)·(1 − 0.15u): 8 at s = 18, falling to the
        // 1.05 floor at both ends. The (s, t) profile uses 1.5 within 2.8 of 17.9, roughly the
        // head's span, and 0.9 elsewhere.
        ToolMesh.B b = base().range(-9, 23);

        // haft, grip band, butt and top caps
        b.tube(-8.0, 21.0, 0.55, 0.50, 0.50, 0.45, 10, 6, 10, 0.0, 0.0);
        b.tube(-6.0, -0.6, 0.60, 0.55, 0.60, 0.55, 10, 11, 2, 0.0, 0.0);
        b.tube(-8.7, -8.0, 0.70, 0.62, 0.62, 0.55, 10, 1, 1, 0.0, 0.0).disk(-8.7, 0.70, 0.62, 10, 1, -1, 0f, 0f);
        b.tube(21.0, 22.0, 0.50, 0.45, 0.25, 0.22, 10, 1, 1, 0.0, 0.0).disk(22.0, 0.25, 10, 1, 1);

        // head block + bands
        b.box(15.2, 20.6, -1.0, 1.0, -0.82, 0.82, 13);
        // Two bands, each 0.4 wide, centred at 15.6 and 20.2, just inside the ends of the head box
        // and slightly larger than it in the other two ranges.
        for (double x : new double[]{15.6, 20.2}) b.box(x - 0.2, x + 0.2, -1.08, 1.08, -0.9, 0.9, 1);

        // blade: rounded edge, thicker near the head
        b.plate(ToolMesh.B.steps(12.4, 23.6, 22), 10,
                s -> 1.0,
                s -> { double u = (s - 18.0) / 5.6; return 1.0 + Math.max(0.05, 7.0 * Math.sqrt(Math.max(0, 1 - u * u)) * (1 - 0.15 * u)); },
                (s, t) -> (Math.abs(s - 17.9) < 2.8 ? 1.5 : 0.9) * (1 - t) * (1 - t) + 0.04,
                s -> 0.0, null, 0);
        // back spike
        b.plate(ToolMesh.B.steps(16.0, 20.0, 8), 4,
                s -> -1.0 - 2.4 * Math.max(0, 1 - Math.abs(s - 18.4) / 1.8),
                s -> -1.0, (s, t) -> 0.7 * t + 0.1, s -> 0.0, null, 13);
        // The spike's lower bound peaks at −1 − 2.4 = −3.4 at s = 18.4 and returns to −1 outside
        // 16.6..20.2, so it only extends the back side beyond the −1.0 upper bound.
        return b.out;
    }

    // =================================================================
    // ryukotsu
    // =================================================================

    static List<ToolMesh.Q> ryukotsu() {
        // The blade's edge bound falls from 2.0 at s = 4.3 to 1.85 at 19.5. Beyond that, 1.85 −
        // 3·(s − 19.5)/2.9 reaches −1.15 at 22.4, just inside the −1.25 back, which forms the
        // point.
        ToolMesh.B b = base().range(-4, 23);

        // grip + bands
        b.tube(-3.2, 3.2, 0.64, 0.52, 0.62, 0.50, 10, 9, 4, 0.0, 0.0);
        // Five bands, each 0.25 long, starting at −2.7 and every 1.35 after that; the last spans
        // 2.7..2.95.
        for (int i = 0; i < 5; i++) b.tube(-2.7 + i * 1.35, -2.45 + i * 1.35, 0.68, 0.56, 0.68, 0.56, 10, 11, 1, 0.0, 0.0);

        // The pommel lofts between two oct() rings, with the wider ring (0.72 by 0.60) where it
        // meets the grip at −3.2.
        b.loft(new double[]{-4.2, -3.2}, new double[][][]{oct(0.55, 0.48), oct(0.72, 0.60)}, 13, true); // pommel

        // head block + rim
        b.box(3.2, 4.3, -1.75, 2.2, -0.95, 0.95, 13);
        // The rim box covers −1.95..−1.6 of the second coordinate, at the end of the head block's
        // −1.75..2.2 range nearest the blade's back.
        b.box(3.35, 4.15, -1.95, -1.6, -0.75, 0.75, 1);
        // cross pins through the head block
        for (double x : new double[]{-1.1, 1.5}) {
            // Each pin gets its own frame with Z passed first, centred at 3.75, the middle of the
            // head block's 3.2..4.3, at offsets −1.1 and 1.5 along the second coordinate.
            ToolMesh.B p = new ToolMesh.B().frame(b.at(3.75, x, 0.0), Z, A).range(-1, 1);
            p.tube(-1.15, 1.15, 0.26, 0.26, 0.26, 0.26, 8, 2, 1, 0.0, 0.0).disk(-1.15, 0.26, 8, 2, -1).disk(1.15, 0.26, 8, 2, 1);
            // The pin's quads are appended to b.out, as with any separate builder.
            b.out.addAll(p.out);
        }

        // blade
        b.plate(ToolMesh.B.join(ToolMesh.B.steps(4.3, 19.5, 22), ToolMesh.B.steps(19.5, 22.4, 6)), 9,
                s -> -1.25, s -> s < 19.5 ? 2.0 - 0.15 * (s - 4.3) / 15.2
                : 1.85 - 3.0 * (s - 19.5) / 2.9, (s, t) -> 0.80 * (1 - t) * (1 - t) * (1 - 0.25 * (s - 4.3) / 18.0) + 0.05, s -> 0.0, null, 1);

        // rings along the back of the blade
        for (double s : new double[]{8.0, 12.0, 16.0}) {
            // The rings sit at s = 8, 12 and 16, at −1.75 on the second coordinate, which is 0.5
            // beyond the blade's back bound of −1.25. Their frames take the negated A as the first
            // axis.
            class_243 c = b.at(s, -1.75, 0);
            ToolMesh.B bb = new ToolMesh.B().frame(c, A.method_22882(), E).range(-2, 2);
            bb.tube(-0.9, 0.9, 0.55, 0.50, 0.60, 0.55, 10, 13, 1, 0.0, 0.0);
            bb.tube(0.9, 1.15, 0.60, 0.55, 0.66, 0.60, 10, 1, 1, 0.0, 0.0);     // rim out
            bb.tube(1.15, 0.5, 0.48, 0.44, 0.46, 0.42, 10, 1, 1, 0.0, 0.0);     // back in
            bb.disk(0.5, 0.46, 0.42, 10, 14, 1, 0f, 0f);
            bb.disk(-0.9, 0.55, 0.50, 10, 13, -1, 0f, 0f);
            // Each ring builder keeps its own out list, so its quads are copied into b.out.
            b.out.addAll(bb.out);
        }
        return b.out;
    }

    // =================================================================
    // rope / chain
    // =================================================================

    static List<ToolMesh.Q> rope(boolean worn) {
        ToolMesh.B b = base().range(-6, 8);
        // Centre of the coil. Every coil point is an offset from here, and ropeTailStart rebuilds
        // the last point from the same numbers.
        class_243 tail = G.method_1019(A.method_1021(2.2));
        // coil: four turns of slowly growing radius, rising along Z
        List<class_243> pts = new ArrayList<>();
        // Twenty samples per turn, so s = 0..80 gives 81 points over exactly four turns.
        int END = 4 * 20;
        for (int s = 0; s <= END; s++) {
            double ph = 2 * Math.PI * s / 20;
            // The radius starts at 2.55 at s = 0, grows by 0.06 per turn, and wobbles by up to
            // ±0.12.
            double r = 2.55 + 0.12 * Math.sin(0.9 * s) + 0.06 * s / 20;
            // The E component is scaled by 0.92, making the coil slightly oval. Z climbs 0.6 per
            // turn, from −0.9 to 1.5.
            pts.add(tail.method_1019(A.method_1021(Math.cos(ph) * r)).method_1019(E.method_1021(Math.sin(ph) * r * 0.92))
                    .method_1019(Z.method_1021(-0.9 + 0.6 * s / 20)));
        }
        // The rigid variant returns the coil alone. Both path() calls use the same arguments, so
        // the coil is identical in both variants.
        if (!worn) { b.path(pts, 0.36, 7, 7, 3.0); return b.out; }
        // tail leading away from the coil
        class_243 anchor = pts.get(pts.size() - 1);
        for (int i = 1; i <= 10; i++) {
            double t = i / 10d;
            // Ten more points, 1.1 apart against A, swaying along −E by 0.6·sin(2.2t) and rising
            // 0.2 in Z. The tail therefore ends 11 pixels back along A from the coil's end.
            pts.add(anchor.method_1019(A.method_1021(-1.1 * i)).method_1019(E.method_1021(-0.6 * Math.sin(t * 2.2)))
                    .method_1019(Z.method_1021(0.2 * t)));
        }
        b.path(pts, 0.36, 7, 7, 3.0);
        // end cap
        class_243 knotEnd = pts.get(pts.size() - 1);
        // The knot frame sits at the tail's last point, with negated A as its first axis. The
        // second tube narrows from 0.55 to 0.15 over 0.6..1.6.
        ToolMesh.B knot = new ToolMesh.B().frame(knotEnd, A.method_22882(), E).range(-1, 1);
        knot.tube(-0.2, 0.6, 0.48, 0.48, 0.55, 0.55, 8, 7, 1, 0.0, 0.0)
                .tube(0.6, 1.6, 0.55, 0.55, 0.15, 0.15, 8, 7, 1, 0.0, 0.0);
        b.out.addAll(knot.out);
        return b.out;
    }

    static List<ToolMesh.Q> chain(boolean worn) {
        ToolMesh.B b = base().range(-12, 8);
        // ring of 12 links, every other one turned upright
        class_243 c = G.method_1019(A.method_1021(2.0));
        // The links ring a centre 2 pixels along A from G, at radius 2.7.
        double bowR = 2.7;
        int N = 12;
        for (int i = 0; i < N; i++) {
            // The half-step offset puts link i at (i + 0.5)·30°, so no link lies exactly on the A
            // or E axis.
            double th = 2 * Math.PI * (i + 0.5) / N;
            // −sin·A + cos·E is the direction of travel around the circle; because A and E are
            // perpendicular unit vectors, it already has unit length. The third argument
            // alternates between Z and the outward radial direction.
            b.link(c.method_1019(A.method_1021(Math.cos(th) * bowR)).method_1019(E.method_1021(Math.sin(th) * bowR)),
                    A.method_1021(-Math.sin(th)).method_1019(E.method_1021(Math.cos(th))),   // tangent
                    i % 2 == 0 ? Z : A.method_1021(Math.cos(th)).method_1019(E.method_1021(Math.sin(th))),
                    0.42, 0.44, 0.15, 16, 6, 10);
        }
        // The rigid chain is the ring alone.
        if (!worn) return b.out;
        // hanging strand of 7 links, slowly turning toward A
        class_243 a = chainHangStart();
        class_243 tan = E;
        for (int i = 0; i < 7; i++) {
            double x = -0.35 + 0.05 * i, y = 0.9;
            // x steps from −0.35 to −0.05 while y stays 0.9, so each link's direction turns
            // slightly from E toward A. For example, i = 0 gives normalize(0.9E − 0.35A).
            tan = E.method_1021(y).method_1019(A.method_1021(x)).method_1029();
            b.link(a, tan, i % 2 == 0 ? Z : A, 0.42, 0.44, 0.15, 16, 6, 10);
            // Each link advances 1.5 along its own direction. After the loop, a lies one step
            // beyond the seventh link and tan holds that link's direction; both are used for the
            // clasp.
            a = a.method_1019(tan.method_1021(1.5));
        }
        // clasp at the end of the strand
        for (ToolMesh.Q q : clasp()) b.out.add(shift(rotateTo(q, new class_243(8, 8, 8), tan), a.method_1020(new class_243(8, 8, 8))));
        // The clasp quads were rotated from +Y onto tan about (8, 8, 8), then shifted by a − (8,
        // 8, 8) so that this centre lands at the strand's end.
        return b.out;
    }

    /** Clasp centred at (8,8,8): wire ring, tab and pin. Model space; callers
     *  rotate it into place. */
    public static List<ToolMesh.Q> clasp() {
        // The frame is at (8, 8, 8) with +Y first and +X second; +Y is the axis that rotateTo
        // turns onto a chosen direction.
        ToolMesh.B b = new ToolMesh.B().frame(new class_243(8, 8, 8), new class_243(0, 1, 0), new class_243(1, 0, 0)).range(-2, 3);
        // wire ring
        List<class_243> r = new ArrayList<>();
        // 29 points, with i = 28 back at angle 2π, repeating the first point to close the loop.
        // The ellipse is 0.95 wide in x and 1.5 tall in y, centred at (8, 8.8), so it spans y
        // 7.3..10.3 in the z = 8 plane.
        for (int i = 0; i <= 28; i++) { double g = 2 * Math.PI * i / 28; r.add(new class_243(8 + Math.sin(g) * 0.95, 8.8 - Math.cos(g) * 1.5, 8)); }
        b.path(r, 0.20, 7, 2, 4.0);
        b.box(-0.9, -0.6, -0.4, 0.4, -0.3, 0.3, 2);   // tab
        b.tube(1.6, 2.6, 0.12, 0.12, 0.12, 0.12, 6, 10, 1, -0.75, 0.0); // pin
        return b.out;
    }

    // =================================================================
    // playful_cloud
    // =================================================================

    static List<ToolMesh.Q> cloud() {
        // The range of −5..30 covers three sections and two joints laid end to end.
        ToolMesh.B b = base().range(-5, 30);
        // The base section starts 4.2 behind G along A and ends 11.4 later at 7.2, the point that
        // cloudJoint() returns.
        section(b, G.method_1019(A.method_1021(-4.2)), A, CLOUD_LEN);
        class_243 j0 = cloudJoint();
        // rot() turns A toward E, by 38° for e1 and by 88° for e2.
        class_243 e1 = rot(A, E, Math.toRadians(38));
        class_243 e2 = rot(A, E, Math.toRadians(88));           // 50 degrees further
        class_243 j1 = joint(b, j0, A, e1);
        section(b, j1, e1, CLOUD_LEN);
        // The second joint starts where the second section ends, at j1 + 11.4·e1.
        class_243 j2 = joint(b, j1.method_1019(e1.method_1021(CLOUD_LEN)), e1, e2);
        section(b, j2, e2, CLOUD_LEN);
        return b.out;
    }

    /** Main cloud section on its own. */
    static List<ToolMesh.Q> cloudRigid() {
        // The same base section as in cloud(), without the joints.
        ToolMesh.B b = base().range(-5, 8);
        section(b, G.method_1019(A.method_1021(-4.2)), A, CLOUD_LEN);
        return b.out;
    }

    /** Main cloud section plus one link past its end. */
    static List<ToolMesh.Q> cloudWorn() {
        ToolMesh.B b = base().range(-5, 8);
        section(b, G.method_1019(A.method_1021(-4.2)), A, CLOUD_LEN);
        // The link is centred 0.6 past the section's end at 7.2. Its three size values equal
        // LINK_W, LINK_L and LINK_T.
        b.link(G.method_1019(A.method_1021(7.2)).method_1019(A.method_1021(0.6)), A, Z,
                0.30, 0.55, 0.18, 14, 6, 2);
        return b.out;
    }

    /** Cloud section of length len, starting at a along d, at unit thickness. */
    public static void section(ToolMesh.B b, class_243 a, class_243 d, double len) { section(b, a, d, len, 1.0); }

    /** Cloud section with radii scaled by k: capped end rings and inner rims
     *  around a thinner middle tube. */
    public static void section(ToolMesh.B b, class_243 a, class_243 d, double len, double k) {
        // The frame axes are d and perpTo(d); for d = A, perpTo gives E, matching base().
        ToolMesh.B s = new ToolMesh.B().frame(a, d, perpTo(d)).range(0, len);
        // At k = 1, R equals CLOUD_R. All five values scale with k, so a thinner section keeps the
        // same proportions.
        double R = 0.95 * k, out = 1.03 * k, in = 1.0 * k, fl = 0.8 * k, tip = 1.1 * k;
        // Example for k = 1 and len = 11.4: the middle tube covers 0.8..10.6, the end caps 0..0.8
        // and 10.6..11.4, and the inner rims 0.8..1.1 and 10.3..10.6.
        s.tube(fl, len - fl, R, R, R, R, 12, 5, 3, 0.0, 0.0);
        s.tube(0, fl, out, out, out, out, 12, 2, 1, 0.0, 0.0).disk(0, out, 12, 2, -1);
        s.tube(len - fl, len, out, out, out, out, 12, 2, 1, 0.0, 0.0).disk(len, out, 12, 2, 1);
        s.tube(fl, tip, in, in, in, in, 12, 2, 1, 0.0, 0.0);
        s.tube(len - tip, len - fl, in, in, in, in, 12, 2, 1, 0.0, 0.0);
        b.out.addAll(s.out);
    }

    /** Three links turning from {@code from} to {@code to}; returns the start
     *  of the next section. */
    static class_243 joint(ToolMesh.B b, class_243 at, class_243 from, class_243 to) {
        // The normalized sum of two unit vectors points halfway between them.
        class_243 mid = from.method_1019(to).method_1029();
        class_243 pos = at;
        for (int i = 0; i < 3; i++) {
            // The links point along from, then along the halfway direction, then along to, so the
            // chain turns in two steps.
            class_243 dir = i == 0 ? from : (i == 1 ? mid : to);
            // Each link is centred 0.725 ahead of pos along its own direction. The third argument
            // alternates between Z and perpTo(dir).
            b.link(pos.method_1019(dir.method_1021(0.725)), dir, i % 2 == 0 ? Z : perpTo(dir),
                    LINK_W, LINK_L, LINK_T, 14, 6, 2);
            pos = pos.method_1019(dir.method_1021(CLOUD_LINK));
        }
        // After three steps of CLOUD_LINK, the next section starts 0.15 further along to.
        return pos.method_1019(to.method_1021(0.15));
    }

    // =================================================================
    // split_soul_katana
    // =================================================================

    static List<ToolMesh.Q> splitSoul() {
        // Grip from −3.9 to 3.0, guard 2.9..4.1, collar to 4.8, and blade 4.8..21.6. The edge
        // bound goes from 0.85 at 4.8 to 0.73 at 19.6, where the sweep branch also starts at 0.73,
        // so the edge is continuous. The back bound rises from −0.60 by 0.25 over the last 2.0.
        // The fifth lambda stays at 0 up to 5.4 and reaches −0.9 at 21.6.
        ToolMesh.B b = base().range(-4, 22);

        // grip + pommel wrap
        b.tube(-3.4, 3.0, 0.48, 0.38, 0.50, 0.40, 10, 4, 4, 0.0, 0.0);
        b.tube(-3.9, -3.4, 0.52, 0.42, 0.48, 0.38, 10, 1, 1, 0.0, 0.0).disk(-3.9, 0.52, 0.42, 10, 1, -1, 0f, 0f);

        // ragged guard of 16 segments
        int S = 16;
        // The ragged guard is built the same way as tozama's ring, in 16 segments, at 2.9, 3.5 and
        // 4.1.
        for (int i = 0; i < S; i++) {
            double sa = 2 * Math.PI * i / S, sb = 2 * Math.PI * (i + 1) / S;
            // The noise indices are 1, 4, 7, … rather than tozama's 0..13. ((i + 1) % S)·3 + 1
            // makes segment 15 end on segment 0's radius, which closes the ring. The radii stay
            // within 0.85..1.45.
            double ra = 1.15 + 0.30 * noise(i * 3 + 1), rb = 1.15 + 0.30 * noise(((i + 1) % S) * 3 + 1);
            class_243 a0 = b.at(2.9, Math.cos(sa) * 0.52, Math.sin(sa) * 0.42);
            class_243 a1 = b.at(2.9, Math.cos(sb) * 0.52, Math.sin(sb) * 0.42);
            class_243 b0 = b.at(3.5, Math.cos(sa) * ra, Math.sin(sa) * ra * 0.9);
            class_243 b1 = b.at(3.5, Math.cos(sb) * rb, Math.sin(sb) * rb * 0.9);
            class_243 c0 = b.at(4.1, Math.cos(sa) * 0.50, Math.sin(sa) * 0.38);
            class_243 c1 = b.at(4.1, Math.cos(sb) * 0.50, Math.sin(sb) * 0.38);
            class_243 n = b.dir(0, Math.cos((sa + sb) / 2), Math.sin((sa + sb) / 2));
            b.flat(a0, a1, b1, b0, n.method_1019(A.method_1021(-0.6)), 8, 0, i / (float) S, 0.5f, (i + 1) / (float) S);
            b.flat(b0, b1, c1, c0, n.method_1019(A.method_1021(0.6)), 8, 0.5f, i / (float) S, 1f, (i + 1) / (float) S);
        }

        // tassel hanging back from the guard
        List<class_243> fringe = new ArrayList<>();
        // Nine points starting at (3.4, −1.0), stepping 0.55 back along the first coordinate and
        // 0.15 outward along the second, ending at (−1.0, −2.2), with a small sine wave in depth.
        int N = 8;
        for (int i = 0; i <= N; i++) {
            fringe.add(b.at(3.4 - 0.55 * i, -1.0 - 0.15 * i, 0.25 * Math.sin(i * 0.7)));
        }
        b.path(fringe, 0.32, 6, 8, 2.5);

        // collar
        b.tube(4.1, 4.8, 0.50, 0.36, 0.48, 0.32, 8, 2, 1, 0.1, 0.0);
        // nearly straight blade, curving only near the point
        b.plate(ToolMesh.B.join(ToolMesh.B.steps(4.8, 19.6, 22), ToolMesh.B.steps(19.6, 21.6, 8)), 8,
                s -> -0.60 + (s > 19.6 ? 0.25 * sq((s - 19.6) / 2.0) : 0.0),     // back edge rises into the point
                s -> s < 19.6 ? 0.85 - 0.12 * (s - 4.8) / 14.8        // nearly straight blade edge
                        : 0.73 - 1.25 * Math.pow((s - 19.6) / 2.0, 1.4), // sweep into the point
                (s, t) -> 0.36 * (1 - t) * (1 - t) * (1 - 0.3 * (s - 4.8) / 16.8) + 0.02,
                s -> s < 5.4 ? 0.0 : -0.9 * sq((s - 5.4) / 16.2), null, 0);
        return b.out;
    }

    // =================================================================
    // inverted_spear
    // =================================================================

    static List<ToolMesh.Q> spear() {
        // From the butt: ring at −4.95, collar, ridged grip up to 1.265, guard 1.44..2.48, socket
        // to 3.06, and extruded head from 2.9 to the tip at 14.40.
        ToolMesh.B b = base().range(-6, 15);

        // ring at the butt
        b.link(b.at(-4.95, 0, 0), A, Z, 0.0, 0.72, 0.17, 18, 6, 2);
        b.tube(-4.25, -3.72, 0.20, 0.20, 0.20, 0.20, 6, 2, 1, 0.0, 0.0);
        b.tube(-3.78, -3.3, 0.60, 0.53, 0.62, 0.55, 10, 2, 1, 0.0, 0.0).disk(-3.78, 0.60, 0.53, 10, 2, -1, 0f, 0f);

        // ridged grip
        double base = 3.3, step = 0.415;
        // Eleven ridges, 0.415 apart from −3.3, end at −3.3 + 11·0.415 = 1.265, where the loft
        // starting at 1.26 takes over.
        for (int i = 0; i < 11; i++) {
            double ly = -base + i * step;
            // Each ridge swells over 0.10, holds for 0.20, and tapers over the remaining 0.115 of
            // the step.
            b.tube(ly, ly + 0.10, 0.50, 0.44, 0.63, 0.56, 10, 16, 1, 0.0, 0.0);
            b.tube(ly + 0.10, ly + 0.30, 0.63, 0.56, 0.63, 0.56, 10, 16, 1, 0.0, 0.0);
            b.tube(ly + 0.30, ly + step, 0.63, 0.56, 0.50, 0.44, 10, 16, 1, 0.0, 0.0);
        }
        // A thin loft from 1.26 to 1.46 with identical end rings; it overlaps the guard, which
        // starts at 1.44.
        b.loft(new double[]{1.26, 1.46}, new double[][][]{oct8(0.10, 0.84, 0.74, 0.18), oct8(0.10, 0.84, 0.74, 0.18)}, 2, true);

        // guard and socket
        b.loft(new double[]{1.44, 1.60, 2.32, 2.48}, new double[][][]{
                oct8(0.10, 1.85, 0.70, 0.30), oct8(0.10, 2.05, 0.86, 0.34),
                oct8(0.10, 2.05, 0.86, 0.34), oct8(0.10, 1.85, 0.70, 0.30)}, 17, true);
        // The socket narrows at its far end and overlaps the guard's end at 2.48 and the head
        // outline's start at 2.9.
        b.loft(new double[]{2.46, 2.60, 3.06}, new double[][][]{
                oct8(0.10, 1.30, 0.52, 0.12), oct8(0.10, 1.30, 0.52, 0.12), oct8(0.10, 1.18, 0.46, 0.10)}, 2, true);

        // head outline, traced as a polygon and extruded
        List<double[]> pl = new ArrayList<>();
        // The outline points are (s, e) pairs. They run along the lower edge to the tip at 14.40,
        // come back through the hook and along the upper edge, and close at (2.90, 1.20).
        pl.add(new double[]{2.9, -1.0});
        pl.add(new double[]{4.3, -1.0});
        pl.add(new double[]{4.62, -1.45});
        // chip() inserts three points per nick; this one adds (6.60, −1.45), (6.735, −1.33) and
        // (6.90, −1.45).
        chip(pl, 6.60, -1.45, 0.30, 0.12, 1);
        chip(pl, 10.45, -1.45, 0.26, 0.10, 1);
        pl.add(new double[]{14.40, -1.45});
        pl.add(new double[]{12.90, 0.15});      // diagonal back to the hook
        pl.add(new double[]{8.30, 0.15});
        // The arc is centred at (8.30, 0.40) with radius 0.25. Its end points at i = 0 and i = 8
        // would be (8.30, 0.15) and (8.30, 0.65), which are added outright. The angles in between
        // pass π, so the corner bulges to s = 8.05.
        for (int i = 1; i < 8; i++) { // rounded inner corner of the hook
            double a = 3 * Math.PI / 2 - Math.PI * i / 8;
            pl.add(new double[]{8.30 + 0.25 * Math.cos(a), 0.40 + 0.25 * Math.sin(a)});
        }
        pl.add(new double[]{8.30, 0.65});
        pl.add(new double[]{11.30, 0.65});
        pl.add(new double[]{10.40, 1.60});
        // The negative width walks the nick backwards in s, matching this edge's direction, and
        // gives (7.75, 1.60), (7.624, 1.49) and (7.47, 1.60). chip() takes the absolute value of
        // depth, so its sign has no effect.
        chip(pl, 7.75, 1.60, -0.28, -0.11, -1);
        pl.add(new double[]{5.20, 1.60});
        pl.add(new double[]{4.90, 1.20});
        pl.add(new double[]{2.90, 1.20});
        // ch is half of the 0.60 extrusion thickness, the face offset from which the plates and
        // engraved lines below are placed.
        double fw = 0.60, ch = fw / 2;
        b.extrude(pl.toArray(new double[0][]), fw, 0.11, 0, 0.12f, 0.5f, 0.86f);
        // plates and engraved lines on both faces
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            double y = sgn * (ch + 0.07);
            // On the + face the plate spans ch − 0.02..ch + 0.07, mirrored on the − face, so it
            // sits slightly sunk into the surface.
            b.box(5.20, 6.50, -0.4, 0.5, sgn > 0 ? ch - 0.02 : -ch - 0.07, sgn > 0 ? ch + 0.07 : -ch + 0.02, 13);
            // The plate's outline lines lie at ±0.385, on top of the plate. The ticks and
            // scratches below use ±0.315, on the blade face.
            double cy = sgn * (ch + 0.085);
            b.line(5.20, -0.4, 6.50, -0.4, 0.08, cy, 1, 0.40f).line(5.20, 0.5, 6.50, 0.5, 0.08, cy, 1, 0.40f)
                    .line(5.20, -0.4, 5.20, 0.5, 0.08, cy, 1, 0.40f).line(6.50, -0.4, 6.50, 0.5, 0.08, cy, 1, 0.40f);
            double cy2 = sgn * (ch + 0.015);
            // Three ticks on each long side of the plate, each 0.26 long, pointing away from the
            // plate.
            for (double x : new double[]{5.50, 5.85, 6.20}) {
                b.line(x, -0.4, x, -0.4 - 0.26, 0.08, cy2, 1, 0.40f);
                b.line(x, 0.5, x, 0.5 + 0.26, 0.08, cy2, 1, 0.40f);
            }
            // Each scratch's starting e is shifted by 0.03 in the direction of the face's sign, so
            // the two faces are not exact mirror copies.
            for (double[] sc : new double[][]{{6.9, -1.1, 7.6, -0.82}, {9.2, -0.9, 9.62, -1.22},
                    {11.40, -0.60, 12.20, -0.98}, {7.10, 1.00, 7.50, 1.32}, {9.60, 1.18, 10.05, 0.88},
                    {12.70, -1.22, 13.30, -1.02}, {4.95, 0.45, 5.50, 0.82}})
                b.line(sc[0], sc[1] + sgn * 0.03, sc[2], sc[3], 0.045, cy2, 1, 0.45f);
        }
        return b.out;
    }

    /** Chamfered rectangle centred on (cx, 0) with half-width hw, half-height
     *  hh and chamfer c, as a loft ring. */
    static double[][] oct8(double cx, double hw, double hh, double c) {
        // The corners run counter-clockwise, starting on the bottom edge. For example, oct8(0.10,
        // 0.84, 0.74, 0.18) starts with (−0.56, −0.74) and (0.76, −0.74).
        return new double[][]{{cx - hw + c, -hh}, {cx + hw - c, -hh}, {cx + hw, -hh + c}, {cx + hw, hh - c},
                {cx + hw - c, hh}, {cx - hw + c, hh}, {cx - hw, hh - c}, {cx - hw, -hh + c}};
    }

    /** Adds a V nick to an edge at height e, pointing toward the centre line
     *  (the side follows the sign of e; {@code sign} is not used). */
    static void chip(List<double[]> out, double s0, double e, double width, double depth, int sign) {
        // A nick on the lower edge (e < 0) points up by |depth|, and one on the upper edge points
        // down, so it always cuts inward. The nick's tip sits 45% of the way across its width.
        double sy = e < 0 ? Math.abs(depth) : -Math.abs(depth);
        out.add(new double[]{s0, e});
        out.add(new double[]{s0 + width * 0.45, e + sy});
        out.add(new double[]{s0 + width, e});
    }

    // =================================================================
    // nail
    // =================================================================

    static List<ToolMesh.Q> nail() {
        // Built directly around (8, 8, 8) with +Y first: shaft −2.6..2.0, tip tapering to zero at
        // 3.0, and a head 0.25 thick at −2.85..−2.6, all inside the range of −3..3.
        ToolMesh.B b = new ToolMesh.B().frame(new class_243(8, 8, 8), new class_243(0, 1, 0), new class_243(1, 0, 0)).range(-3, 3);
        b.tube(-2.6, 2.0, 0.16, 0.16, 0.16, 0.16, 6, 13, 2, 0.0, 0.0);
        b.tube(2.0, 3.0, 0.16, 0.16, 0.0, 0.0, 6, 0, 1, 0.0, 0.0);       // pointed tip
        b.tube(-2.85, -2.6, 0.48, 0.48, 0.48, 0.48, 10, 13, 1, 0.0, 0.0).disk(-2.85, 0.48, 10, 13, -1).disk(-2.6, 0.48, 10, 13, 1);
        return b.out;
    }

    /** Hand item: three fat nails side by side, each tilted along the
     *  diagonal and offset in depth. */
    static List<ToolMesh.Q> nailItem() {
        List<ToolMesh.Q> out = new ArrayList<>();
        class_243 c = new class_243(8, 8, 8);
        // axX and axY have the same directions as A and E. The nails are turned onto axX and
        // spaced along axY.
        class_243 axX = new class_243(1, 1, 0).method_1029(), axY = new class_243(-1, 1, 0).method_1029();
        // Each row is {offset along axY, offset along axX, depth in z}, placing the nails at −2, 0
        // and 2 across.
        for (double[] p : new double[][]{{-2.0, -0.7, 0.0}, {0.0, 0.6, 0.5}, {2.0, -0.2, -0.5}})
            for (ToolMesh.Q q : nailFat())
                out.add(shift(rotateTo(q, c, axX), axY.method_1021(p[0]).method_1019(axX.method_1021(p[1])).method_1031(0.0, 0.0, p[2])));
        return out;
    }

    static List<ToolMesh.Q> nailFat() {
        // Like nail() but thicker: the shaft goes from 0.34 to 0.30 up to 1.7, the tip runs from
        // 1.7 to 3.0, and the head is 0.4 thick at −3.0..−2.6.
        ToolMesh.B b = new ToolMesh.B().frame(new class_243(8, 8, 8), new class_243(0, 1, 0), new class_243(1, 0, 0)).range(-3, 3);
        b.tube(-2.6, 1.7, 0.34, 0.34, 0.30, 0.30, 8, 13, 2, 0.0, 0.0);
        b.tube(1.7, 3.0, 0.30, 0.30, 0.0, 0.0, 8, 0, 1, 0.0, 0.0);
        b.tube(-3.0, -2.6, 0.80, 0.80, 0.80, 0.80, 12, 13, 1, 0.0, 0.0).disk(-3.0, 0.80, 12, 13, -1).disk(-2.6, 0.80, 12, 13, 1);
        return b.out;
    }

    // ---- math ----------------------------------------------------------

    static double sq(double x) { return x * x; }

    /** Deterministic per-index noise in [-1, 1). */
    static double noise(int i) {
        // Takes the fractional part of a large multiple of a sine and maps it from [0, 1) to [−1,
        // 1). The same index always gives the same value, so models rebuilt after reset() come out
        // identical.
        double s = Math.sin(i * 12.9898 + 78.233) * 43758.5453;
        return 2 * (s - Math.floor(s)) - 1;
    }

    /** Octagon ring with radii rx, rz, turned by half a step. */
    static double[][] oct(double rx, double rz) {
        double[][] r = new double[8][];
        for (int i = 0; i < 8; i++) {
            // Starting at π/8 puts the eight corners at 22.5°, 67.5° and so on, so flat sides face
            // the two axes. The first corner is about (0.924·rx, 0.383·rz).
            double th = Math.PI / 8 + 2 * Math.PI * i / 8;
            r[i] = new double[]{Math.cos(th) * rx, Math.sin(th) * rz};
        }
        return r;
    }

    static class_243 rot(class_243 a, class_243 b, double th) {
        // Computes cos(th)·a + sin(th)·b, normalized. With perpendicular unit vectors a and b,
        // this is a turned by th toward b; for example, rot(A, E, 90°) gives E.
        return a.method_1021(Math.cos(th)).method_1019(b.method_1021(Math.sin(th))).method_1029();
    }

    /** Unit vector perpendicular to d: Z x d, or E when d is nearly parallel to Z. */
    public static class_243 perpTo(class_243 d) {
        // For d = A this gives Z × A = E. The 0.9 cut-off on |d·Z| switches to E before the cross
        // product can shrink toward zero.
        return (Math.abs(d.method_1026(Z)) < 0.9 ? Z.method_1036(d) : E).method_1029();
    }

    /** Shift all four vertices of a quad by a pixel offset. */
    public static ToolMesh.Q shift(ToolMesh.Q q, class_243 off) {
        // Offsets are in pixels and are divided by 16 to match the stored corners. Normals and the
        // other fields pass through, since a translation leaves them unchanged.
        float[] p = q.p().clone();
        for (int i = 0; i < 4; i++) {
            p[i * 3] = (float) (p[i * 3] + off.field_1352 / 16.0);
            p[i * 3 + 1] = (float) (p[i * 3 + 1] + off.field_1351 / 16.0);
            p[i * 3 + 2] = (float) (p[i * 3 + 2] + off.field_1350 / 16.0);
        }
        return new ToolMesh.Q(p, q.n(), q.uv(), q.mat(), q.along());
    }

    /** Rotate a quad's corners AND normals from +Y onto the given direction,
     *  about the pixel-space center. */
    public static ToolMesh.Q rotateTo(ToolMesh.Q q, class_243 center, class_243 tangent) {
        // JOML's rotationTo builds the rotation that carries +Y onto tangent; for tangent = +Y it
        // is the identity.
        Quaternionf rot = new Quaternionf().rotationTo(0, 1, 0,
                (float) tangent.field_1352, (float) tangent.field_1351, (float) tangent.field_1350);
        float[] p = q.p().clone(), nr = q.n().clone();
        for (int i = 0; i < 4; i++) {
            // Each corner is moved so that center, divided by 16, becomes the origin, then rotated
            // and moved back. Normals are rotated without the translation.
            Vector3f v = new Vector3f(p[i * 3] - (float) center.field_1352 / 16f,
                    p[i * 3 + 1] - (float) center.field_1351 / 16f, p[i * 3 + 2] - (float) center.field_1350 / 16f);
            rot.transform(v);
            p[i * 3] = v.x + (float) center.field_1352 / 16f;
            p[i * 3 + 1] = v.y + (float) center.field_1351 / 16f;
            p[i * 3 + 2] = v.z + (float) center.field_1350 / 16f;
            Vector3f n = new Vector3f(nr[i * 3], nr[i * 3 + 1], nr[i * 3 + 2]);
            rot.transform(n);
            nr[i * 3] = n.x; nr[i * 3 + 1] = n.y; nr[i * 3 + 2] = n.z;
        }
        return new ToolMesh.Q(p, nr, q.uv(), q.mat(), q.along());
    }

    /**
     * Clamps v into [0, 1] and narrows it to float.
     */
    static float clamp01(double v) { return (float) class_3532.method_15350(v, 0.0, 1.0); }
}

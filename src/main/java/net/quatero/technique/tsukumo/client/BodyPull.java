/*
 * Tracks entities being pulled into black holes on the client, bends their drawn model towards the
 * hole, and animates chunks that fall in. begin records a target with its hole id and start time,
 * tick expires targets 260 units of ClientState.now() after they began, and hole, progress,
 * swallowed and active resolve that record against the hole entity in the client level. apply
 * changes the given matrix stack, so it must run while the target's model is being drawn; it also
 * calls crumble, which appends chunk records to the shared CHUNKS list that renderChunks later
 * draws and prunes. clear empties every map and the list.
 */
package net.quatero.technique.tsukumo.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.technique.tsukumo.BlackHoleEntity;
import net.minecraft.class_1011;
import net.minecraft.class_1044;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_742;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of being pulled into a black hole: the pulled entity's model is squeezed
 * and stretched towards the hole, and coloured chunks break off it and fall in.
 */
@Environment(EnvType.CLIENT)
final class BodyPull {
    private BodyPull() {}

    /** pulled entity id to its black hole entity id. */
    static final java.util.Map<Integer, Integer> PULLED = new java.util.HashMap<>();
    /**
     * Hole ages: progress runs from 0 at age 10 to 1 at age 34, and from END on the target counts
     * as swallowed.
     */
    static final double START = 10;
    static final double END = 34;

    /** one crumbling chunk: {x,y,z,rgb,birthT,angle,size} in world space. */
    static final java.util.List<double[]> CHUNKS = new java.util.ArrayList<>();

    /**
     * Per entity id, four pairs of RGB colours, one pair for each height band a chunk can come
     * from; filled lazily by palette and emptied only by clear.
     */
    private static final java.util.Map<Integer, int[]> PALETTE = new java.util.HashMap<>();

    /**
     * Running counts of frames bent by apply and chunks spawned by crumble; nothing here resets
     * them.
     */
    public static int pulledFrames, chunksMade;
    /**
     * Per pulled entity id, the ClientState.now() value when begin registered it; tick uses it to
     * expire PULLED entries.
     */
    private static final java.util.Map<Integer, Double> BEGAN = new java.util.HashMap<>();

    static void clear() {
        PULLED.clear();
        BEGAN.clear();
        CHUNKS.clear();
        PALETTE.clear();
    }

    static void begin(int target, int holeId) {
        // Negative ids are ignored; a repeated begin for the same target replaces its hole and
        // restarts its timer.
        if (target < 0) {
            return;
        }
        PULLED.put(target, holeId);
        BEGAN.put(target, ClientState.now());
    }

    static void tick() {
        double now = ClientState.now();
        // A target with no start time defaults to now and so never expires here; one begun at 100
        // is removed once now passes 360.
        PULLED.keySet()
                .removeIf(id -> now - BEGAN.getOrDefault(id, now) > 260);
        BEGAN.keySet()
                .retainAll(PULLED.keySet());
    }

    static BlackHoleEntity hole(int target) {
        Integer h = PULLED.get(target);
        class_310 mc = class_310.method_1551();
        // Null when the target is not pulled, there is no client level, or the id no longer
        // resolves to a BlackHoleEntity.
        return (h != null && mc.field_1687 != null
                && mc.field_1687.method_8469(h) instanceof BlackHoleEntity e) ? e : null;
    }

    /** how far the hole's age has got through START..END, from 0 to 1; -1 if there is no hole. */
    static double progress(class_1297 e, float pt) {
        BlackHoleEntity h = hole(e.method_5628());
        if (h == null) {
            return -1;
        }
        // Example: age 22 with pt 0 gives (22 - 10) / 24 = 0.5; ages below 10 clamp to 0 and above
        // 34 to 1.
        return class_3532.method_15350((h.field_6012 + pt - START) / (END - START), 0, 1);
    }

    static boolean swallowed(class_1297 e) {
        if (!PULLED.containsKey(e.method_5628())) {
            return false;
        }
        BlackHoleEntity h = hole(e.method_5628());
        return h != null && h.field_6012 >= END;
    }

    /** pulled, with its hole still present, and not yet swallowed. */
    static boolean active(class_1297 e) {
        // progress is -1 only when the hole is missing, so this check stands for the hole being
        // present.
        return PULLED.containsKey(e.method_5628()) && progress(e, 0) >= 0 && !swallowed(e);
    }

    /**
     * Moves the model's middle towards the hole and squeezes and stretches it along
     * that line; {@code foot} is camera-relative.
     */
    static void apply(class_1297 e, class_243 foot, float pt, class_4587 ps) {
        double p = progress(e, pt);
        // Zero before START as well as -1 without a hole: the stack is left untouched.
        if (p <= 0) {
            return;
        }
        BlackHoleEntity hole = hole(e.method_5628());
        if (hole == null) {
            return;
        }
        class_243 camera = class_310.method_1551().field_1773.method_19418()
                .method_19326();
        class_243 curAbs = BlackHoleFx.center(hole, pt, hole.field_6012 + pt);
        class_243 cur = curAbs.method_1020(camera);
        // Half the entity's height above the foot, the model's middle, still camera-relative like
        // foot.
        class_243 headW = foot.method_1031(0, e.method_17682() * 0.5, 0);
        class_243 dir = cur.method_1020(headW);
        // A near-zero direction cannot be normalised, so a vertical axis is used instead.
        class_243 axis = dir.method_1027() < 1e-8 ? new class_243(0, 1, 0) : dir.method_1029();
        double a = progress(e, pt);
        // The middle travels a² x 97% of the way to the hole: at a = 0.5 it is about 24% along.
        class_243 drawn = headW.method_1019(dir.method_1021(a * a * 0.97));
        float stretch = (float) (1 + a * a * 4);
        // Example a = 0.5: stretch 2, narrow (1 - 0.45) / 1.414 ≈ 0.39, and the axial scale below
        // is 2 x 0.625 = 1.25; at a = 1 narrow is about 0.045.
        float narrow = (float) Math.max(0.02, (1 - a * 0.9) / Math.sqrt(stretch));
        Quaternionf q = new Quaternionf().rotationTo(
                new Vector3f(0, 1, 0),
                new Vector3f((float) axis.field_1352, (float) axis.field_1351, (float) axis.field_1350));
        // Read bottom-up: the model is shifted so its middle is at the origin, turned so the axis
        // becomes +Y, squeezed and stretched there, spun about it by a² x 9 radians, turned back
        // and moved to drawn; in another order the scaling would follow the model's own axes
        // instead of the line to the hole.
        ps.method_22904(drawn.field_1352, drawn.field_1351, drawn.field_1350);
        ps.method_22907(q);
        ps.method_22907(new Quaternionf().rotationY((float) ((a * a) * 9.0)));
        ps.method_22905(narrow, stretch * (float) (1 - a * 0.75), narrow);
        ps.method_22907(new Quaternionf(q).conjugate());
        ps.method_22904(-headW.field_1352, -headW.field_1351, -headW.field_1350);
        pulledFrames++;
        // crumble gets the foot in world space, because chunks are stored in world coordinates.
        crumble(e, foot.method_1019(camera), p, hole, pt);
    }

    /**
     * From a quarter of the way on, sheds a few chunks coloured from the entity's
     * palette at random points of its bounding box, up to a cap set by the quality level.
     */
    static void crumble(class_1297 e, class_243 foot, double p, BlackHoleEntity hole, float pt) {
        if (p < 0.25) {
            return;
        }
        int cap = StarGl.q() == 2 ? 90 : (StarGl.q() == 1 ? 50 : 20);
        // The cap is checked before adding, so the list can end up to n entries over it.
        if (CHUNKS.size() > cap) {
            return;
        }
        int[] pal = palette(e);
        int n = StarGl.q() == 2 ? 3 : (StarGl.q() == 1 ? 2 : 1);
        double now = ClientState.now();
        for (int i = 0; i < n; i++) {
            double along = StarFx.RNG.method_43058(); // 1 head .. 0 feet
            // Height bands pick a colour pair: above 0.78 pair 0, above 0.4 pair 1, above 0.25
            // pair 2, else pair 3; along 0.5 picks pal[2] or pal[3].
            int c = along > 0.78 ? 0 : (along > 0.4 ? 1 : (along > 0.25 ? 2 : 3));
            class_243 pos = foot.method_1031(
                    (StarFx.RNG.method_43058() - 0.5) * e.method_17681(),
                    along * e.method_17682(),
                    (StarFx.RNG.method_43058() - 0.5) * e.method_17681());
            // Layout read by renderChunks: 0-2 spawn position, 3 colour, 4 spawn time, 5 start
            // angle in [0, 6.28), 6 size in [0.06, 0.14).
            CHUNKS.add(new double[] {
                    pos.field_1352, pos.field_1351, pos.field_1350, pal[c * 2 + StarFx.RNG.method_43048(2)],
                    now, StarFx.RNG.method_43058() * 6.28,
                    0.06 + StarFx.RNG.method_43058() * 0.08 });
            chunksMade++;
        }
    }

    /**
     * Draws each chunk spiralling into the first black hole found in the level, stretching
     * along its fall and shrinking as it goes; chunks whose time is up are dropped. With
     * no hole around, all chunks are cleared.
     */
    static void renderChunks(double now, float pt) {
        if (CHUNKS.isEmpty()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        BlackHoleEntity hole = null;
        if (mc.field_1687 != null) {
            // Every chunk falls into this one hole, whichever hole its entity was pulled by.
            for (class_1297 en : mc.field_1687.method_18112()) {
                if (en instanceof BlackHoleEntity h) {
                    hole = h;
                    break;
                }
            }
        }
        if (hole == null) {
            CHUNKS.clear();
            return;
        }
        class_243 h = BlackHoleFx.center(hole, pt, hole.field_6012 + pt);
        StarMesh m = StarGl.begin(
                5,
                0,
                StarGl.GOLD,
                StarGl.GOLD,
                h);
        java.util.List<double[]> keep = new java.util.ArrayList<>();
        for (double[] c : CHUNKS) {
            double age = now - c[4];
            // The stored position never moves; each frame the chunk's place is recomputed from its
            // spawn point and age.
            class_243 rel = h.method_1020(new class_243(c[0], c[1], c[2]));
            double d0 = Math.max(0.3, rel.method_1033());
            double life = 10 + d0 * 1.2;
            double a = age / life;
            if (a >= 1) {
                continue;
            }
            // Example: spawned 5 away, life is 16; at age 8, a = 0.5 and tt = 0.25, so it is drawn
            // 3.75 from the centre, circling at 1.125, turned 1.75 radians further, size scaled by
            // 0.825 and stretched by 2.
            double tt = a * a;
            double d = d0 * (1 - tt);
            class_243 rad = rel.method_1021(1 / d0);
            class_243[] b = GarudaSpine.basis(rad);
            double ang = c[5] + tt * 7;
            double off = d * 0.3;
            class_243 pos = h.method_1020(rad.method_1021(d))
                    .method_1019(b[0].method_1021(Math.cos(ang) * off))
                    .method_1019(b[1].method_1021(Math.sin(ang) * off));
            m.rgb((int) c[3], 1f);
            m.stretchedBox(pos, h.method_1020(pos), c[6] * (1 - tt * 0.7), 1 + tt * 4, ang);
            keep.add(c);
        }
        StarGl.end(m);
        // Rebuilt from keep so expired chunks are dropped while the rest keep their order.
        CHUNKS.clear();
        CHUNKS.addAll(keep);
    }

    static int[] palette(class_1297 e) {
        // Computed once per entity id; a failed skin read is cached as the fallback too.
        return PALETTE.computeIfAbsent(e.method_5628(), id -> {
            int[] k = { 0xE6B98F, 0xE8CF7A, 0x1E1E24, 0x2A2A30, 0xE6B98F, 0x1E1E24, 0x8E2626, 0x6E1E1E };
            if (!(e instanceof class_742 pl)) {
                return k;
            }
            try {
                class_1044 tex = class_310.method_1551().method_1531()
                        .method_4619(pl.method_3117());
                if (tex == null) {
                    return k;
                }
                // Reads level 0 of the bound texture into a 64x64 image, then samples eight
                // pixels, two per colour pair.
                try (class_1011 img = new class_1011(64, 64, false)) {
                    RenderSystem.bindTexture(tex.method_4624());
                    img.method_4327(0, false);
                    int[][] px = { { 12, 12 }, { 10, 10 }, { 24, 24 }, { 22, 28 }, { 46, 24 }, { 45, 30 },
                            { 6, 24 }, { 6, 30 } };
                    int[] out = new int[8];
                    for (int i = 0; i < 8; i++) {
                        int c = img.method_4315(px[i][0], px[i][1]);
                        // The image's ints hold red in the low byte and blue in the third, so the
                        // two are swapped and alpha dropped to get 0xRRGGBB.
                        out[i] = ((c & 0xFF) << 16) | (((c >> 8) & 0xFF) << 8) | ((c >> 16) & 0xFF);
                    }
                    return out;
                }
            } catch (RuntimeException ex) {
                // Any runtime failure while reading the skin falls back to the fixed palette.
                return k;
            }
        });
    }
}

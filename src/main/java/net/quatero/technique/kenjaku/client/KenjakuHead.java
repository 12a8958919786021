package net.quatero.technique.kenjaku.client;

import java.util.EnumSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_630;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Kenjaku cut head. */
@Environment(EnvType.CLIENT)
public final class KenjakuHead {

    static final int THREAD = 0x2A1416, THREAD_HI = 0x5A3236;
    static final int SCAR = 0x7A3A38, SCAR_EDGE = 0xB5786E;
    static final int BRAIN = 0xC9A3A0, BRAIN_SHADE = 0x8A6466, BRAIN_HI = 0xDDBDB8;
    static final int TEETH = 0xEDE6D8, MOUTH = 0x2A1A1C;
    static final int BONE = 0xD8CBB5, BONE_SHADE = 0xA68F86;
    static final int CAVITY = 0x4A1C1E, CAVITY_WALL = 0x6E3032;
    static final int BLOOD = 0x5A1F22, FLESH = 0x8E4446;

    /** Height of the cut, in head pixels. */
    public static final float CUT = -6.0F;
    /** Number of stitches across the scar. */
    public static final int STITCHES = 18;
    /** Half the height of one stitch. */
    public static final float STITCH_HALF = 0.75F;

    private KenjakuHead() {}

    /** Per-frame render state for the head. */
    @Environment(EnvType.CLIENT)
    public static final class State {
        public boolean scar = true;
        /** Stitches to draw. */
        public int threads = STITCHES;
        /** The head is cut open. */
        public boolean split;
        /**
         * lift is in head pixels and tilt in degrees.
         */
        public float lift;
        public float tilt;
        /** Part holding the lid, or null. */
        public class_630 lidHand;
        public boolean lidSlim;
        /**
         * When set, this hides the lid both raised and in hand.
         */
        public boolean lidGone;
        public boolean brain;
        /**
         * This is the jaw opening; brain clamps it to 0..1.
         */
        public float mouth;
        public boolean empty;
        public class_2960 skin;
        public int light;
        /** Optional out-params: cut-surface center [0] and outward axis [1], world. */
        public class_243[] anchor;
        public Matrix4f baseInv;
        public class_243 cam;
    }

    /**
     * Draws the head. When split, draws the lower half with its cut face, cavity
     * and brain, and the lid lifted above it unless a hand holds it. Fills
     * {@code anchor} with the cut center and outward axis in world space.
     */
    public static void draw(class_4587 m, class_4597 vc,
                            class_630 lower, State st) {
        // The pop below must stay before lidInHand so the in-hand lid does not inherit the lower
        // part's transform.
        m.method_22903();
        lower.method_22703(m);
        int light = st.light;

        if (st.split) {
            // These counters only grow; nothing here resets them.
            splitDrawn++;
            class_4588 v = vc.getBuffer(class_1921.method_23580(st.skin));
            class_4587.class_4665 e = m.method_23760();
            LOW.method_32089(e, v, light, class_4608.field_21444, 1F, 1F, 1F, 1F);
            LOW_HAT.method_32089(e, v, light, class_4608.field_21444, 1F, 1F, 1F, 1F);
            // Solid-colour geometry (cut face, cavity, brain) goes to a separate buffer after the
            // skinned boxes.
            v = vc.getBuffer(KjDraw.solid());
            cutFace(m, v, light, false);
            cavity(m, v, light, st.empty);
            if (st.brain) {
                m.method_22903();
                // −0.30625 is −4.9 px. The brain's y range −2.1..1.6 lands at −7.0..−3.3, so the
                // folds rise about a pixel past the cut at −6 while the rest sits inside the
                // hollow.
                m.method_46416(0, -0.30625F, 0);
                brain(m, v, light, st.mouth);
                m.method_22909();
            }
            // world also reads cam, so cam must be set whenever anchor and baseInv are. anchor
            // needs at least two slots.
            if (st.anchor != null && st.baseInv != null) {
                st.anchor[0] = world(m, st, 0, CUT, 0);
                // The point 8 px further along −y, minus the center and normalized, gives a unit
                // vector off the cut face. It is taken in the lower part's pose, so it follows the
                // head.
                st.anchor[1] = world(m, st, 0, CUT - 8, 0).method_1020(st.anchor[0]).method_1029();
            }
            if (st.lidHand == null && !st.lidGone) {
                // lid raised above the cut and tilted
                m.method_22903();
                // With lift 0 and tilt 0, this −7 px move and the later +7 px cancel, leaving the
                // lid in place. The +7 px centers the 2 px lid (y −8..−6) on the pivot, so tilt
                // turns it about its own middle and lift raises it by that many pixels.
                m.method_46416(0, (-7 - st.lift) / 16F, 0);
                m.method_22907(class_7833.field_40714.rotationDegrees(-st.tilt));
                m.method_46416(0, 0.4375F, 0);
                lid(m, vc, st);
                m.method_22909();
            }
        } else {
            if (st.anchor != null && st.baseInv != null) {
                st.anchor[0] = world(m, st, 0, CUT, 0);
                st.anchor[1] = world(m, st, 0, CUT - 8, 0).method_1020(st.anchor[0]).method_1029();
            }
        }

        // whole head: scar band and stitches
        if (st.scar) scar(m, vc.getBuffer(KjDraw.solid()), light,
                st.split ? 0 : st.threads, st.split);
        drawn++;
        m.method_22909();
        // This runs after the pop, so the in-hand lid is posed from the caller's space through
        // lidHand's transform rather than the lower part's. It draws only while a hand holds the
        // lid, which is the case the raised lid skips.
        if (st.split) lidInHand(m, vc, st); // lid held in the hand
    }

    /** The lid plus its cut face, in the current space. */
    static void lid(class_4587 m, class_4597 vc, State st) {
        class_4587.class_4665 e = m.method_23760();
        class_4588 v = vc.getBuffer(class_1921.method_23580(st.skin));
        LID.method_32089(e, v, st.light, class_4608.field_21444, 1F, 1F, 1F, 1F);
        LID_HAT.method_32089(e, v, st.light, class_4608.field_21444, 1F, 1F, 1F, 1F);
        cutFace(m, vc.getBuffer(KjDraw.solid()), st.light, true);
    }

    /** Draws the lid seated upside down in the holding part. */
    public static void lidInHand(class_4587 m, class_4597 vc, State st) {
        if (st.lidHand == null || st.lidGone) return;
        m.method_22903();
        st.lidHand.method_22703(m);
        // seat the lid at the hand; slim arms sit half a pixel closer
        m.method_46416(st.lidSlim ? 0.5F / 16F : 1F / 16F, 0.7625F, 0);
        m.method_22907(class_7833.field_40714.rotationDegrees(180F));
        // This is the same +7 px centering as the raised lid, so the 180° turn flips the lid about
        // its middle.
        m.method_46416(0, 0.4375F, 0);
        lid(m, vc, st);
        m.method_22909();
    }

    /** A head pixel point, through the current pose and {@code baseInv}, into world space. */
    static class_243 world(class_4587 m, State st, float px, float py, float pz) {
        // w is 1 so the pose's translation applies, and dividing by 16 turns head pixels into
        // block units.
        Vector4f v = new Vector4f(px / 16F, py / 16F, pz / 16F, 1f);
        m.method_23760().method_23761().transform(v);
        // baseInv takes the posed point out of the base pose. The result is relative to cam, and
        // adding cam gives world coordinates.
        st.baseInv.transform(v);
        return new class_243(v.x + st.cam.field_1352, v.y + st.cam.field_1351, v.z + st.cam.field_1350);
    }

    // (face, along) per stitch: face 0 front, 1 left, 2 right, 3 back
    static final float[][] STITCH = buildStitches();

    /** Seven on the front, four on each side, three on the back. */
    static float[][] buildStitches() {
        // This must fill exactly STITCHES slots: 7 front + 4×2 sides + 3 back = 18. Changing
        // STITCHES without these tables overflows or leaves null rows.
        float[][] s = new float[STITCHES][];
        int n = 0;
        float[] front = {0, -1.1F, 1.1F, -2.2F, 2.2F, -3.3F, 3.3F};
        float[] ribs = {-2.9F, -1.3F, 0.3F, 1.9F};
        float[] top = {-1.6F, 0, 1.6F};
        for (float a : front) s[n++] = new float[]{0, a};
        for (int i = 0; i < 4; i++) {
            s[n++] = new float[]{1, ribs[i]};
            s[n++] = new float[]{2, ribs[i]};
        }
        for (float a : top) s[n++] = new float[]{3, a};
        return s;
    }

    /**
     * The two vertical faces are left out, so the open end of the lower half shows the cut face
     * drawn by cutFace.
     */
    private static final Set<class_2350> SIDES =
        EnumSet.of(class_2350.field_11043, class_2350.field_11035,
            class_2350.field_11034, class_2350.field_11039);
    /**
     * The lid keeps one vertical face as well as the four sides.
     */
    private static final Set<class_2350> SIDES_UP =
        EnumSet.of(class_2350.field_11043, class_2350.field_11035,
            class_2350.field_11034, class_2350.field_11039, class_2350.field_11033);

    private static final class_630.class_628 LOW = new class_630.class_628(0, 2,
        -4, -6, -4, 8, 6, 8, 0, 0, 0, false, 64, 64, SIDES);
    private static final class_630.class_628 LOW_HAT = new class_630.class_628(32, 2,
        -4, -6, -4, 8, 6, 8, .5f, .25f, .5f, false, 64, 64, SIDES);
    private static final class_630.class_628 LID = new class_630.class_628(0, 0,
        -4, -8, -4, 8, 2, 8, 0, 0, 0, false, 64, 64, SIDES_UP);
    private static final class_630.class_628 LID_HAT = new class_630.class_628(32, 0,
        -4, -8, -4, 8, 2, 8, .5f, .5f, .5f, false, 64, 64, SIDES_UP);

    public static int drawn, splitDrawn, brainDrawn; // draw counters

    // ── The scar ──
    //
    // A dark band around the head at the cut, an edge line each side, and the
    // stitches across it.

    static void scar(class_4587 m, class_4588 v, int light, int stitches, boolean split) {
        // band sits just proud of the skin so it never z-fights the half planes
        float near = 4.51F, far = 4.66F, yLo = CUT - .32F, yHi = CUT + .32F;
        if (!split) {
            band(m, v, light, near, far, yLo, yHi, SCAR);
            // The edge strips lie on either side of the band (y −6.54..−6.32 and −5.68..−5.46).
            // They are pulled in by .005 so their planes never coincide with the band's.
            band(m, v, light, near - .005F, far - .06F, yLo - .22F, yLo, SCAR_EDGE);
            band(m, v, light, near - .005F, far - .06F, yHi, yHi + .22F, SCAR_EDGE);
        }
        // The count is clamped to the table size, and zero or negative counts draw no stitches.
        // Split heads get zero from draw and skip the band, so nothing of the scar shows on them.
        for (int i = 0; i < Math.min(stitches, STITCHES); i++)
            stitch(m, v, light, STITCH[i][0], STITCH[i][1], far);
    }

    /** Four flat planes forming a ring at |x|,|z| in [near,far]. */
    static void band(class_4587 m, class_4588 v, int light,
                     float near, float far, float y0, float y1, int color) {
        int hi = KjDraw.mix(color, 0xFFFFFF, .12F), lo = KjDraw.mix(color, 0, .25F);
        KjDraw.px(m, v, -far, y0, -far, far, y1, -near, color, hi, lo, 1F, light); // front
        KjDraw.px(m, v, -far, y0, near, far, y1, far, color, hi, lo, 1F, light); // back
        // Front and back span the full width, while the side planes stop at ±near so the corners
        // are not drawn twice.
        KjDraw.px(m, v, -far, y0, -near, -near, y1, near, color, hi, lo, 1F, light); // left
        KjDraw.px(m, v, near, y0, -near, far, y1, near, color, hi, lo, 1F, light); // right
    }

    static void stitch(class_4587 m, class_4588 v, int light,
                       float side, float along, float far) {
        // one upright stitch across the cut, standing off its face
        float y0 = CUT - .75F, y1 = CUT + .75F, a = along, h = .3F;
        // The face code is stored as a float and truncated. Any value but 0, 1 or 2 draws on the
        // back.
        switch ((int) side) {
            case 0:
                KjDraw.px(m, v, a - h, y0, -far - .2F, a + h, y1, -far + .06F, THREAD, THREAD_HI, THREAD, 1F, light);
                break; // front
            case 1:
                KjDraw.px(m, v, -far - .2F, y0, a - h, -far + .06F, y1, a + h, THREAD, THREAD_HI, THREAD, 1F, light);
                break; // left (face at −x)
            case 2:
                KjDraw.px(m, v, far - .06F, y0, a - h, far + .2F, y1, a + h, THREAD, THREAD_HI, THREAD, 1F, light);
                break; // right (face at +x)
            default:
                KjDraw.px(m, v, a - h, y0, far - .06F, a + h, y1, far + .2F, THREAD, THREAD_HI, THREAD, 1F, light); // back
        }
    }

    /** Center of one stitch, in head pixels. */
    public static float[] stitchCenter(int i) {
        // 4.8 lies inside the stitch's depth span (4.60..4.86 with the band's far of 4.66), so the
        // point sits on the thread.
        float far = 4.8F;
        // Out-of-range indices clamp to the first or last stitch instead of throwing.
        float[] s = STITCH[Math.max(0, Math.min(STITCHES - 1, i))];
        return switch ((int) s[0]) {
            case 0 -> new float[]{s[1], CUT, -far};
            case 1 -> new float[]{-far, CUT, s[1]};
            case 2 -> new float[]{far, CUT, s[1]};
            default -> new float[]{s[1], CUT, far};
        };
    }

    // ── Cut geometry ──

    /** Rim of the cut: a skin ring around a bone ring; the lid also gets its inner ceiling. */
    static void cutFace(class_4587 m, class_4588 v, int light, boolean lidPart) {
        // two planes a hair apart so the skull body and the crown never z-fight
        float y0 = lidPart ? CUT - .02F : CUT + .02F;
        // The lower rim spans y −5.98..−5.73 and the lid rim −6.27..−6.02. Each grows away from
        // the cut, with a 0.04 gap between them.
        float dir = lidPart ? -.25F : .25F;
        float lo = Math.min(y0, y0 + dir), hi = Math.max(y0, y0 + dir);
        frame(m, v, light, 4.5F, 3.9F, lo, hi, lidPart ? FLESH : SCAR_EDGE);
        // The bone ring reaches 0.05 further than the skin ring, deeper into whichever half it
        // belongs to.
        frame(m, v, light, 3.9F, 3.1F, lo - (lidPart ? .05F : 0), hi + (lidPart ? 0 : .05F),
            lidPart ? BONE_SHADE : BONE);
        if (lidPart) { // crown's inside
            // For the lid this fills y −6.57..−6.27 inside the bone ring.
            KjDraw.px(m, v, -3.1F, lo - .3F, -3.1F, 3.1F, hi - .25F, 3.1F,
                CAVITY_WALL, CAVITY_WALL, CAVITY, 1F, light);
        }
    }

    /** One flat square ring between half-widths rIn and rOut. */
    static void frame(class_4587 m, class_4588 v, int light,
                      float rOut, float rIn, float y0, float y1, int color) {
        int hi = KjDraw.mix(color, 0xFFFFFF, .10F), lo = KjDraw.mix(color, 0, .30F);
        KjDraw.px(m, v, -rOut, y0, -rOut, rOut, y1, -rIn, color, hi, lo, 1F, light);
        KjDraw.px(m, v, -rOut, y0, rIn, rOut, y1, rOut, color, hi, lo, 1F, light);
        // The same corner rule as band: the side strips run only between ±rIn.
        KjDraw.px(m, v, -rOut, y0, -rIn, -rIn, y1, rIn, color, hi, lo, 1F, light);
        KjDraw.px(m, v, rIn, y0, -rIn, rOut, y1, rIn, color, hi, lo, 1F, light);
    }

    /** What the brain sits in: the four side walls and the floor of the hollow. */
    static void cavity(class_4587 m, class_4588 v, int light, boolean emptied) {
        // r matches the bone ring's inner half-width of 3.1, so the walls meet the rim. Each wall
        // is t thick and runs from just under the cut to −0.6.
        float r = 3.1F, floor = -5.95F, top = -.6F, t = .2F;
        KjDraw.px(m, v, -r, floor, -r, r, top, -r + t, CAVITY_WALL, CAVITY_WALL, CAVITY, 1F, light);
        KjDraw.px(m, v, -r, floor, r - t, r, top, r, CAVITY_WALL, CAVITY_WALL, CAVITY, 1F, light);
        KjDraw.px(m, v, -r, floor, -r, -r + t, top, r, CAVITY_WALL, CAVITY_WALL, CAVITY, 1F, light);
        KjDraw.px(m, v, r - t, floor, -r, r, top, r, CAVITY_WALL, CAVITY_WALL, CAVITY, 1F, light);
        KjDraw.px(m, v, -r, top - t, -r, r, top, r, CAVITY, CAVITY, CAVITY, 1F, light);
        // emptied: blood left on the floor and walls
        if (emptied) {
            KjDraw.px(m, v, -2.2F, top - .45F, -1.6F, 1.4F, top - .2F, 2.2F,
                BLOOD, KjDraw.mix(BLOOD, 0xFFFFFF, .12F), BLOOD, 1F, light);
            KjDraw.px(m, v, -r + t, floor, -.8F, -r + .55F, floor + 1.6F, .2F,
                BLOOD, BLOOD, BLOOD, 1F, light);
            KjDraw.px(m, v, .6F, floor, r - .55F, 1.4F, floor + 2.4F, r - t,
                BLOOD, BLOOD, BLOOD, 1F, light);
        }
    }

    // ── The jaw ──

    /** The brain with its mouth; {@code jaw} from 0 to 1 opens the lower jaw. */
    public static void brain(class_4587 m, class_4588 v, int light, float jaw) {
        brainDrawn++;
        // two hemispheres with folds on top
        KjDraw.px(m, v, -3, -1.5F, -3, -0.2F, 1.5F, 3, BRAIN, BRAIN_HI, BRAIN_SHADE, 1F, light);
        KjDraw.px(m, v, 0.2F, -1.5F, -3, 3, 1.5F, 3, BRAIN, BRAIN_HI, BRAIN_SHADE, 1F, light);
        KjDraw.px(m, v, -0.2F, -1.2F, -2.8F, 0.2F, 1.5F, 2.8F, BRAIN_SHADE, BRAIN_SHADE, BRAIN_SHADE, 1F, light); // the seam
        float[][] folds = {{-2.7F, -2.4F, -1.2F, .2F}, {-2.5F, .6F, -.8F, 2.6F}, {-1.4F, -1.2F, -.5F, 1.3F},
            {.5F, -2.6F, 1.6F, -.8F}, {1.1F, 0, 2.7F, 1}, {.6F, 1.6F, 2, 2.7F}};
        for (float[] f : folds)
            KjDraw.px(m, v, f[0], -2.1F, f[1], f[2], -1.5F, f[3], BRAIN, BRAIN_HI, BRAIN_SHADE, 1F, light);

        // the mouth opening on the front
        KjDraw.px(m, v, -2.2F, .1F, -3.15F, 2.2F, 1.0F, -2.2F, MOUTH, MOUTH, MOUTH, 1F, light);

        for (int i = 0; i < 6; i++) {
            // Six teeth are centered from −1.85 to +1.85 in .74 steps. Each is .56 wide, leaving a
            // .18 gap.
            float x = -1.85F + i * .74F;
            KjDraw.px(m, v, x - .28F, .1F, -3.2F, x + .28F, .55F, -2.75F,
                TEETH, TEETH, KjDraw.mix(TEETH, 0, .20F), 1F, light); // upper teeth
        }
        m.method_22903();
        // Translate, rotate, translate back: the jaw swings about the point 1 px down and 2 px
        // forward.
        m.method_46416(0, 0.0625F, -0.125F); // pivot at the jaw hinge
        // The jaw opens at most 32° at jaw = 1, and values outside 0..1 clamp.
        m.method_22907(class_7833.field_40714.rotationDegrees(32 * Math.max(0, Math.min(1, jaw))));
        m.method_46416(0, -0.0625F, 0.125F);
        KjDraw.px(m, v, -2.3F, 1.0F, -3.25F, 2.3F, 1.6F, -2, BRAIN, BRAIN, BRAIN_SHADE, 1F, light);
        for (int i = 0; i < 6; i++) { // lower teeth
            float x = -1.85F + i * .74F;
            KjDraw.px(m, v, x - .25F, .6F, -3.15F, x + .25F, 1.0F, -2.8F,
                TEETH, TEETH, KjDraw.mix(TEETH, 0, .20F), 1F, light);
        }
        m.method_22909();
    }
}

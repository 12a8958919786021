/*
 * Builds and draws a courtroom arena scene around a base point every frame, in camera-relative
 * space. A static initializer fills the tile, debris, mist and ember lists once from one seeded
 * generator. After that, only the clock from ClientState and the shared CourtState.CURRENT drive
 * the scene. render is the single entry point. It derives an entry ease, the verdict age, a rage
 * level and a scale sway from that state, then draws in a fixed order: floor, cage, guillotines,
 * debris and stands, then the figure in its own transform, then the translucent glow layers.
 * Public static counters record frames, strikes, drawn guillotines, rage frames and drawn part
 * names, and clear() resets only the strike tracking.
 */
package net.quatero.technique.higuruma.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.technique.higuruma.CourtLook;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_7833;

/**
 * The Domain render: a stone ring inside a tall post cage, guillotines around
 * the edge, two railed stands, the Judgeman, light columns, mist and embers.
 *
 * All scenery is generated once from a fixed seed; per frame only the
 * time-driven motion and the verdict state change.
 */
@Environment(EnvType.CLIENT)
public final class CourtView {

    /**
     * Tallies kept across frames: frames rises once per render call, strikes once per distinct
     * verdict time, guillotinesDrawn is recounted from zero each frame, and rageFrames counts
     * frames whose rage exceeds 0.5. clear() leaves all of them untouched.
     */
    public static int frames;      // tally counters
    public static int strikes;
    public static int guillotinesDrawn;
    public static int rageFrames;
    /**
     * Emptied and refilled by judgeman on every frame in the order the part list gives. Being a
     * set, a part name listed twice is recorded once, though it is still drawn twice.
     */
    public static final Set<String> drawnParts = new LinkedHashSet<>();
    private CourtView() {}

    /**
     * The verdictAt value of the last verdict counted as a strike; -1 means none has been counted
     * since start or since clear().
     */
    static double lastStrike = -1;

    // ── palette ──────────────────────────────────────────────────────
    static final int L          = 0xF000F0;   // full bright
    static final int CLOTH_TOP  = 0x1A1A26;
    static final int CLOTH_BOT  = 0x0C0C12;
    static final int CLOTH_FOLD = 0x262636;
    static final int CLOTH_HI   = 0x22222F;
    static final int FACE_W     = 0xF2EEE7;
    static final int FACE_P     = 0x6F6787;
    static final int FACE_P_HI  = 0x857DA0;
    static final int CHIN       = 0xD8C6A4;
    static final int LIP        = 0x24132C;
    static final int LIP_HI     = 0x3A2246;
    static final int STITCH     = 0x15101A;
    static final int PAN        = 0xDCE0E6;
    static final int PAN_DK     = 0xA4ABB6;
    static final int CORD       = 0x0E0E12;
    static final int BLOOD      = 0x0A0507;
    static final int TEETH      = 0xEDE7D8;
    static final int MOUTH      = 0x100508;
    static final int PILLAR     = 0x8A5A48;
    static final int PILLAR_TOP = 0x4A302A;
    static final int BEAM       = 0xA27E62;
    static final int IRON       = 0x2E3036;
    static final int RIVET      = 0x9A9EA6;
    static final int BLADE      = 0x9AA2AC;
    static final int BLADE_EDGE = 0xD6DCE4;
    static final int RAIL       = 0xC98634;
    static final int RAIL_DK    = 0x93531E;
    static final int RAIL_HI    = 0xEBB25A;
    static final int TEAL       = 0x46F0C8;
    static final int MIST       = 0x2FB89C;
    static final int EMBER      = 0xFF7A22;
    static final int EMBER_HI   = 0xFFD27A;

    // ── the ring ─────────────────────────────────────────────────────
    static final float FLOOR_R = 21.8f;
    static final float TILE = 1.5f;
    /**
     * Every tile whose centre lies inside the ring is stored here, not only cracked ones; flat
     * tiles carry zero in the yaw and roll slots. Colours go in as floats, which is exact because
     * every value used stays below 2^24.
     */
    static final List<float[]> TILES = new ArrayList<>(); // x,z,y,col,yaw,roll (cracked tiles only)
    static final List<float[]> FRAGS = new ArrayList<>(); // fallen: x,y,z,len,wid,h,yaw,pitch,roll,col
    static final List<float[]> MISTS = new ArrayList<>(); // ang,r,y,sx,sy,sz,yaw,alpha,drift,phase
    static final List<float[]> EMBERS = new ArrayList<>(); // ang,r,height,rise speed,size,phase
    /**
     * Joint heights for each post: 13 values give 12 segments. The steps shrink from 4 to 0.6 near
     * the top, where cageR bends inward fastest, and they end at 36, the roof height cageR
     * reaches.
     */
    static final double[] CAGE_Y = {0, 4, 8, 12, 15.6, 19.2, 22.8, 26.4, 29.3, 32.2, 34.2, 35.4, 36};

    static {
        // A single seeded generator feeds every list below in sequence, so adding, removing or
        // reordering any draw shifts every later piece of scenery too.
        Random r = new Random(1227L);
        for (float x = -FLOOR_R; x <= FLOOR_R; x += TILE) {
            for (float z = -FLOOR_R; z <= FLOOR_R; z += TILE) {
                float cx = x + TILE / 2, cz = z + TILE / 2;
                // The grid starts at -21.8 and steps by 1.5; a cell survives only if its centre
                // lies within FLOOR_R, which yields a rough disc of tiles.
                if (cx * cx + cz * cz > FLOOR_R * FLOOR_R) continue;
                // About 7 percent of tiles crack. A cracked tile consumes two extra random draws,
                // so the crack count changes everything generated after it.
                boolean crack = r.nextFloat() < 0.07f;
                float dy = -0.015f + r.nextFloat() * 0.025f;
                int col = HgDraw.mix(0x8C98AA, 0x5E6878, r.nextFloat());
                TILES.add(new float[]{cx, cz, dy, col,
                        crack ? (r.nextFloat() - 0.5f) * 16f : 0,
                        crack ? (r.nextFloat() - 0.5f) * 8f : 0});
            }
        }
        // debris piles around the ring
        for (int i = 0; i < 20; i++) {
            // Twenty piles, one every 18 degrees at radius 17.1, each with ten pieces spread by a
            // Gaussian of 1.2.
            double ang = Math.toRadians(i * 360.0 / 20);
            double r0 = 17.1;
            for (int s = 0; s < 10; s++) {
                frag(r, Math.sin(ang) * r0 + r.nextGaussian() * 1.2,
                        Math.cos(ang) * r0 + r.nextGaussian() * 1.2, true);
            }
        }
        // debris scattered across the ring, kept clear of the two stands
        for (int i = 0; i < 110; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            double rr = 2.5 + r.nextDouble() * 11;
            double fdx = Math.sin(ang) * rr, fdz = Math.cos(ang) * rr;
            // Taking abs(fdx) folds both stands, at x = +5 and x = -5, into one distance test, so
            // pieces within 2.6 of either stand centre are dropped; rejected attempts are not
            // retried, so fewer than 110 pieces result.
            if (Math.hypot(Math.abs(fdx) - 5, fdz) < 2.6 || rr < 1.6) continue;
            frag(r, fdx, fdz, false);
        }
        for (int i = 0; i < 64; i++) {
            float ang = r.nextFloat() * 360;
            // The square root of a uniform draw spreads puffs evenly by area between radius 4.5
            // and 17, rather than crowding them toward the inner edge.
            float rr = 4.5f + (float) Math.sqrt(r.nextFloat()) * 12.5f;
            double mx = Math.sin(Math.toRadians(ang)) * rr, mz = Math.cos(Math.toRadians(ang)) * rr;
            if (Math.hypot(Math.abs(mx) - 5, mz) < 2) continue;
            MISTS.add(new float[]{ang, rr,
                    0.18f + r.nextFloat() * 0.55f,
                    1.3f + r.nextFloat() * 1.6f, 0.2f + r.nextFloat() * 0.32f, 1.3f + r.nextFloat() * 1.6f,
                    r.nextFloat() * 90, 0.05f + r.nextFloat() * 0.05f, (r.nextFloat() - 0.5f) * 0.6f,
                    r.nextFloat() * 6.28f});
        }
        // thin wisps higher up near the cage wall
        for (int i = 0; i < 22; i++) {
            float ang = r.nextFloat() * 360;
            float rr = 13.5f + r.nextFloat() * 3f;
            MISTS.add(new float[]{ang, rr,
                    1.4f + r.nextFloat() * 2.2f, 0.7f + r.nextFloat() * 0.6f, 1.3f + r.nextFloat() * 1.3f,
                    0.7f + r.nextFloat() * 0.6f, r.nextFloat() * 90, 0.035f + r.nextFloat() * 0.03f,
                    (r.nextFloat() - 0.5f) * 0.3f, r.nextFloat() * 6.28f});
        }
        for (int i = 0; i < 170; i++) {
            // Unlike mist, the ember angle is stored in radians (0 to 2π) and used directly by
            // embers(); the height starts anywhere in the 34-unit climb.
            EMBERS.add(new float[]{r.nextFloat() * 6.283f, 2.5f + (float) Math.sqrt(r.nextFloat()) * 24f,
                    r.nextFloat() * 34f, 0.012f + r.nextFloat() * 0.03f, 0.035f + r.nextFloat() * 0.05f,
                    r.nextFloat() * 6.28f});
        }
    }

    /** one fallen piece: position, size, yaw/pitch/roll in degrees, colour */
    static void frag(Random r, double x, double z, boolean pile) {
        float len = 0.15f + r.nextFloat() * 0.5f;
        float wid = 0.025f + r.nextFloat() * 0.035f;
        float hei = 0.04f + r.nextFloat() * 0.07f;
        // wid doubles as the vertical half-size handed to boxAt, so a loose piece's centre sits at
        // wid and it rests on the floor; pile pieces are raised up to 0.4 more and get larger
        // pitch and roll, so they look stacked.
        float ay = wid + (pile ? r.nextFloat() * 0.4f : 0);
        int[] stump = {0x6A4A30, 0x8A6444, 0x4E3624, 0xA8865E, 0x5C4030};
        FRAGS.add(new float[]{(float) x, ay, (float) z, len, wid, hei,
                r.nextFloat() * 360, (r.nextFloat() - 0.5f) * (pile ? 50 : 10),
                (r.nextFloat() - 0.5f) * (pile ? 30 : 8),
                stump[r.nextInt(stump.length)]});
    }

    /** the cage boundary: slightly tapered low, then curving in to the roof */
    static double cageR(double y) {
        // Worked values: y = 0 gives 20.4 and y = 12 gives 19.92. The upper branch at y = 12 has t
        // = 0 and also gives 4.5 + 15.42 = 19.92, so the two pieces meet. At y = 36, t = 1 and the
        // radius falls to 4.5, the roof ring.
        double R = 20.4;
        if (y <= 12) return R - y * 0.04;
        // t is capped at 1, so any height above 36 keeps the roof radius of 4.5 instead of feeding
        // a negative value to the square root.
        double t = Math.min(1, (y - 12) / 24.0);
        return 4.5 + (R - 0.48 - 4.5) * Math.sqrt(1 - t * t);
    }
    static class_243 cage(double a, double y) {
        double r = cageR(y);
        return new class_243(Math.sin(a) * r, y, Math.cos(a) * r);
    }

    // ══════════════════════════════════════════════════════════════════
    // THE JUDGEMAN
    // ══════════════════════════════════════════════════════════════════
    static final float TIP_X = 2.15f, TIP_Y = 5.00f, TIP_Z = 0.55f; // hand at the end of each arm
    static final float PIV_Y = 5.15f;       // shoulder pivot
    static final float FACE_Y = 4.20f, FACE_H = 1.22f, FACE_Z = 0.300f, EGG_C = 0.64f;
    // face half-width at u = (y - FACE_Y) / FACE_H (egg shape)
    static float eggW(float u) {
        // f maps u onto -1..1 separately below and above the widest point EGG_C. For example, u =
        // 0.64 gives f = 0 and the full 0.40 half-width, while u = 0 or u = 1 gives f = ±1 and
        // falls to the 0.1 floor.
        float f = u < EGG_C ? (u - EGG_C) / EGG_C : (u - EGG_C) / (1 - EGG_C);
        // The larger exponent below EGG_C gives the lower half a rounder jaw than the flatter
        // crown. The 0.1 floor keeps the chin and crown bands from collapsing to zero width.
        return Math.max(0.1f, 0.40f * (float) Math.pow(Math.max(0, 1 - f * f), u < EGG_C ? 0.5 : 0.36));
    }
    static float eggD(float u) { // depth, thinner than width
        float f = u < EGG_C ? (u - EGG_C) / EGG_C : (u - EGG_C) / (1 - EGG_C);
        // eggD uses the same f mapping with one exponent for both halves, and it bottoms out at
        // 0.08.
        return Math.max(0.08f, 0.34f * (float) Math.pow(Math.max(0, 1 - f * f), 0.40));
    }
    static float fy(float u) { return FACE_Y + u * FACE_H; }
    static float zf(float u) { return FACE_Z + eggD(u); }

    /** a feature box set onto the front of the face between heights u0 and u1 */
    static void fbox(class_4587 ms, class_4588 b, float x0, float u0, float x1, float u1, float out, int rgb) {
        // Taking the shallower of the two surface depths and starting 0.03 behind it sinks the
        // feature into the face, so no gap shows where the egg curves away; out sets how far it
        // stands proud.
        float z = Math.min(zf(u0), zf(u1));
        HgDraw.box(ms, b, x0, fy(u0), z - 0.03f, x1, fy(u1), z + out, rgb, 1, L, 0);
    }

    public static void render(class_4587 ms, class_4597 vcp,
                              class_243 cam, class_243 base, float td) {
        frames++;
        double gt = ClientState.now();
        CourtState cs = CourtState.CURRENT;
        // With no court state, e becomes 100, so ease saturates at 1 and the figure shows fully
        // risen and full width. Otherwise the entry ease runs over 30 time units.
        double e = gt - (cs == null ? gt - 100 : cs.enteredAt);
        float ease = ease((float) (e / 30.0));

        // vAge stays -1 until a verdict time is set, which keeps every verdict-driven effect below
        // at rest.
        double vAge = cs == null || cs.verdictAt < 0 ? -1 : gt - cs.verdictAt;
        int outcome = cs == null ? -1 : cs.outcome;
        // Strike effects start 12 time units after the verdict, and only when an outcome of 0 or
        // higher is set.
        boolean active = cs != null && vAge >= 12 && outcome >= 0;
        // Comparing against lastStrike makes each verdict time count as one strike, however many
        // frames stay active.
        if (active && lastStrike != cs.verdictAt) {
            lastStrike = cs.verdictAt;
            strikes++;
        }

        // Beam colour is picked three ways: one colour before the verdict strikes, one for outcome
        // 0, and one shared by every other outcome.
        int beam = !active ? 0xFFC47A : outcome == 0 ? 0xF4F6FF : 0xFF4630;
        // Rage builds only for outcome 2, starting 8 units after the verdict and easing over 6.
        // For example, vAge = 11 gives t = 0.5 and ease = 0.5; from vAge = 14 onward it stays at
        // 1.
        float rage = (outcome == 2 && vAge >= 8) ? ease((float) ((vAge - 8) / 6.0)) : 0;
        float sway = (float) Math.sin(gt * 0.04) * 0.12f;
        // after the verdict the scales tip toward the outcome, with a damped swing
        if (outcome >= 0 && vAge >= 6) {
            // Outcome 2 tips fully one way (1), outcome 1 tips a third of the way (0.35), and
            // outcome 0 tips fully the other way (-1).
            float target = (outcome == 2 ? 1f : outcome == 1 ? 0.35f : -1f) * 1.0f;
            float snap = (float) Math.min(1, (vAge - 6) / 10.0);
            // A sine decaying with time constant 14 and scaled by snap, so the swing starts from
            // zero at vAge = 6 and grows in while the tilt settles. For example, vAge = 16 gives
            // snap = 1 and arc ≈ 0.49 × sin(4.5) × 0.35 ≈ -0.17.
            float arc = (float) (Math.exp(-(vAge - 6) / 14.0)
                    * Math.sin((vAge - 6) * 0.45)) * 0.35f * snap;
            // Blends the idle drift into the target as snap eases from 0 to 1 over ten units, then
            // adds the swing. Once the swing dies away, sway rests at the target value.
            sway = lerp(sway, target, ease(snap)) + arc;
        }

        // A shared static on HgDraw, reset before any geometry is emitted so nothing carries over
        // from an earlier caller.
        HgDraw.aoTop = 0;
        ms.method_22903();
        // Every later coordinate is local to the base point and offset by the camera position, so
        // the scene is built in camera-relative space.
        ms.method_22904(base.field_1352 - cam.field_1352, base.field_1351 - cam.field_1351,
                base.field_1350 - cam.field_1350);

        // Opaque scenery goes first; the translucent glow layers are drawn last, after the figure.
        floor(ms, vcp);
        cage(ms, vcp);
        guillotines(ms, vcp);
        fragments(ms, vcp);
        stand(ms, vcp, -5, 90);
        stand(ms, vcp, 5, -90);

        // ── the Judgeman: rises in on entry, bobs, leans forward in rage ──
        ms.method_22903();
        // The figure stands at x = -6.6 with a slow 0.12 bob, and it starts 1.8 below its rest
        // height, rising as ease goes from 0 to 1.
        ms.method_22904(-6.6, Math.sin(gt * 0.045) * 0.12 - 1.8 * (1 - ease), 0);
        ms.method_22907(class_7833.field_40716.rotationDegrees(90 + (float) Math.sin(gt * 0.019) * 3));

        // Translating up, rotating and translating back turns the figure about a point 3.8 up
        // rather than about its feet: a resting lean of 5 degrees that grows to 12 at full rage.
        ms.method_22904(0, 3.8, 0);
        ms.method_22907(class_7833.field_40714.rotationDegrees(5f + rage * 7f));
        ms.method_22904(0, -3.8, 0);
        // Only the first axis scales, from 0.12 to 1 with the entry ease, so the figure widens
        // into place as it rises.
        ms.method_22905(0.12f + 0.88f * ease, 1f, 1f);

        // Sway turns into degrees here: a settled outcome-2 sway of 1 becomes -10 degrees for the
        // arms and scale hands.
        judgeman(ms, vcp, gt, rage, -sway * 10);
        ms.method_22909();

        // The camera position relative to the base point, taken in the same local frame, lets the
        // light layers skip shells the viewer stands inside.
        class_243 rel = cam.method_1020(base);
        lightColumn(ms, vcp, gt, rel);
        spots(ms, vcp, beam, active, rel);
        mist(ms, vcp, gt);
        embers(ms, vcp, gt);
        ms.method_22909();
        // Since rage is an ease over six units, frames are counted from vAge 11 onward for outcome
        // 2.
        if (rage > 0.5f) rageFrames++;
    }

    // ── master geometry ───────────────────────────────────────────────

    /** box stretched between two points */
    static void seg(class_4587 ms, class_4588 vc, class_243 a, class_243 b,
                    float wx, float wy, float roll, int col, float lit, float cr) {
        class_243 d = b.method_1020(a);
        // A zero or near-zero span has no direction, so yaw and pitch would be undefined; those
        // segments are skipped.
        double len = d.method_1033();
        if (len < 1e-4) return;
        // yaw about Y, then pitch about local X
        float yaw = (float) Math.toDegrees(Math.atan2(d.field_1352, d.field_1350));
        // The ratio is clamped so rounding cannot push asin outside its domain. Example: from
        // (0,0,0) to (0,2,0), yaw = atan2(0,0) = 0, pitch = -90, the midpoint is (0,1,0) and the
        // half-length is 1.
        float pitch = (float) -Math.toDegrees(Math.asin(class_3532.method_15350(d.field_1351 / len, -1, 1)));
        class_243 mid = a.method_1019(d.method_1021(0.5));
        // boxAt receives half extents, so wx and wy are halved and the box reaches exactly from a
        // to b along its length.
        HgDraw.boxAt(ms, vc, mid.field_1352, mid.field_1351, mid.field_1350, wx / 2, wy / 2, (float) len / 2,
                yaw, pitch, roll, col, lit, L, cr);
    }

    /** darken towards black */
    static int dim(int c, float k) { return HgDraw.mix(0, c, k); }

    // ══════════════════════════════════════════════════════════════════
    // THE FLOOR
    // ══════════════════════════════════════════════════════════════════

    static void floor(class_4587 ms, class_4597 vcp) {
        // rubble bed so the ring never floats
        HgDraw.cyl(ms, vcp.getBuffer(HgDraw.solid()), 0, 0, -0.70f, 23, -0.05f, 23,
                40, 0x14161B, 1, L, true);
        // The fifth slot, the yaw, tells flat tiles from cracked ones, because only cracked tiles
        // were given a nonzero yaw.
        class_4588 stone = HgDraw.buf(vcp, HgDraw.STONE);
        for (float[] t : TILES) {
            if (t[4] == 0) {
                // A half-width of 0.71 on a 1.5 pitch leaves a 0.08 seam between neighbours; each
                // slab runs from -0.30 up to its own jittered top height.
                HgDraw.box(ms, stone, t[0] - 0.71f, -0.30f, t[1] - 0.71f,
                        t[0] + 0.71f, t[2], t[1] + 0.71f,
                        (int) t[3], 1, L, 0.70422536f);
            } else {
                // a cracked tile, sunk and tilted
                HgDraw.boxAt(ms, stone, t[0], t[2] - 0.10f, t[1], 0.68f, 0.13f, 0.68f, t[4], 0, t[5],
                        (int) t[3], 1, L, 0.7352941f);
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // THE CAGE — posts rising and curving in to a roof ring, with two
    // rings of plank shelves held by iron brackets.
    // ══════════════════════════════════════════════════════════════════

    static void cage(class_4587 ms, class_4597 vcp) {
        class_4588 bark = HgDraw.buf(vcp, HgDraw.LOG);
        class_4588 paint = HgDraw.buf(vcp, HgDraw.PLANKS);
        class_4588 iron = vcp.getBuffer(HgDraw.solid());
        // The post count fixes the 18-degree spacing used by posts, roof ring and shelves alike.
        int posts = 20;

        for (int p = 0; p < posts; p++) {
            // Posts sit half a step, 9 degrees, off the whole-step angles used by the inner
            // guillotines, so the posts fall between them.
            double a = Math.toRadians((p + .5) * 360.0 / posts);
            // post foot
            HgDraw.boxAt(ms, iron, Math.sin(a) * 20.4, 0.45, Math.cos(a) * 20.4,
                    0.85f, 0.45f, 0.85f, (float) Math.toDegrees(a), 0, 0, 0x3A3A40, 1, L, 0);
            for (int s = 0; s + 1 < CAGE_Y.length; s++) {
                // Width and colour follow the segment's start height: 1.0 at the floor, about 0.56
                // on the last segment, which starts at 35.4.
                float wx = lerp(1.0f, 0.55f, (float) (CAGE_Y[s] / 36.0));
                int lit = HgDraw.mix(PILLAR, PILLAR_TOP, (float) (CAGE_Y[s] / 36.0));
                class_243 lo = cage(a, CAGE_Y[s]), hi = cage(a, CAGE_Y[s + 1]);
                // each piece runs a little past its end so the joints overlap
                seg(ms, bark, lo, hi.method_1019(hi.method_1020(lo).method_1029().method_1021(0.25)),
                        wx, wx, 0, lit, 1, 1);
            }
            // roof ring joining the post tops
            double a2 = Math.toRadians((p + 1.5) * 360.0 / posts);
            // The last post links to angle 20.5 × 18 = 369 degrees, the same as the first post's 9
            // degrees, which closes the ring.
            seg(ms, iron, cage(a, 36), cage(a2, 36), 0.9f, 0.7f, 0, 0x2A1E1C, 1, 0);
        }

        // the shelves: rings of planks between the posts
        for (double y : new double[]{8.2, 15.4}) {
            for (int p = 0; p < posts; p++) {
                double a = Math.toRadians((p + .5) * 360.0 / posts);
                double a2 = Math.toRadians((p + 1.5) * 360.0 / posts);
                // Plank centre and length come from the chord between neighbouring posts. At y =
                // 8.2 the radius is 20.4 - 0.328 = 20.072, so the chord is 2 × 20.072 × sin(9°) ≈
                // 6.28.
                class_243 m = cage(a, y).method_1019(cage(a2, y)).method_1021(0.5);
                float len = (float) cage(a, y).method_1022(cage(a2, y));
                ms.method_22903();
                ms.method_22904(m.field_1352, m.field_1351, m.field_1350);
                // The turn uses the same atan2(x, z) bearing convention as seg, aimed from the
                // midpoint toward the axis, so the plank's long local axis runs along the chord
                // between the two posts.
                ms.method_22907(class_7833.field_40716.rotationDegrees(
                        (float) Math.toDegrees(Math.atan2(-m.field_1352, -m.field_1350))));
                HgDraw.box(ms, paint, -len / 2, -0.32f, -0.24f, len / 2, 0.32f, 0.24f, BEAM, 1, L, 1);
                // an iron bracket near each end, with four rivets
                for (int s = -1; s <= 1; s += 2) {
                    // Brackets sit 0.55 in from each end of the plank, with rivets at ±0.17 across
                    // and ±0.22 up on the inward face.
                    float rx = s * (len / 2 - 0.55f);
                    HgDraw.box(ms, iron, rx - 0.30f, -0.40f, -0.27f, rx + 0.30f, 0.40f, 0.27f, IRON, L);
                    for (int e = -1; e <= 1; e += 2) {
                        for (int f = -1; f <= 1; f += 2)
                            HgDraw.box(ms, iron, rx + f * 0.17f - 0.045f, e * 0.22f - 0.045f, 0.27f,
                                    rx + f * 0.17f + 0.045f, e * 0.22f + 0.045f, 0.33f, RIVET, L);
                    }
                }
                ms.method_22909();
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // THE GUILLOTINES — two columns, crossbar, blade, lever and step.
    // ══════════════════════════════════════════════════════════════════

    static void guillotines(class_4587 ms, class_4597 vcp) {
        // up to 20 stand on the inner ring; any more go further out, larger and darker
        int all = CourtLook.guillotines();
        // The first twenty fill the inner ring at whole 18-degree steps; only the remainder goes
        // to the outer ring.
        int near = Math.min(all, 20);
        guillotinesDrawn = 0;
        for (int i = 0; i < all; i++) {
            boolean ringed = i < near;
            // Outer machines are offset half a step, so with 23 in total the extras stand at 9, 27
            // and 45 degrees. Past 40 in total the outer angles repeat.
            double a = ringed ? i * 360.0 / 20 : (i - near + 0.5) * 360.0 / 20;
            double ar = Math.toRadians(a);
            // Inner machines stand at radius 19, just inside the posts; outer ones stand at 24,
            // beyond the cage.
            double rr = ringed ? 19.0 : 24.0;
            ms.method_22903();
            ms.method_22904(Math.sin(ar) * rr, 0, Math.cos(ar) * rr);
            ms.method_22907(class_7833.field_40716.rotationDegrees((float) a + 180));
            // Outer machines scale up by 1.45 and are drawn at half brightness.
            if (!ringed) ms.method_22905(1.45f, 1.45f, 1.45f);
            guillotine(ms, vcp, ringed ? 1f : 0.5f);
            ms.method_22909();
            guillotinesDrawn++;
        }
    }

    /** dim: brightness factor for the whole machine */
    static void guillotine(class_4587 ms, class_4597 vcp, float dim) {
        class_4588 bark = HgDraw.buf(vcp, HgDraw.LOG);
        class_4588 paint = HgDraw.buf(vcp, HgDraw.PLANKS);
        class_4588 iron = vcp.getBuffer(HgDraw.solid());
        // Palette colours are darkened once per machine by the passed factor, so every part of one
        // guillotine shares the same brightness.
        int wood = dim(0xB89478, dim), drk = dim(0x8A6A52, dim), IN = dim(IRON, dim), rv = dim(RIVET, dim);
        // base plank
        HgDraw.box(ms, paint, -1.15f, 0, -1.0f, 1.15f, 0.38f, 1.0f, drk, 1, L, 1);
        for (int s = -1; s <= 1; s += 2) {
            float x = s * 0.46f;
            // column
            HgDraw.box(ms, bark, x - 0.12f, 0.38f, -0.14f, x + 0.12f, 5.75f, 0.14f, wood, 1, L, 1);
            // angle brace from the base to mid-column
            seg(ms, bark, new class_243(x, 0.38, -0.95), new class_243(x, 2.80, -0.13), 0.17f, 0.17f, 0, drk, 1, 1);
            // iron bands
            HgDraw.box(ms, iron, x - 0.14f, 5.15f, -0.16f, x + 0.14f, 5.40f, 0.16f, IN, L);
            HgDraw.box(ms, iron, x - 0.14f, 1.60f, -0.16f, x + 0.14f, 1.80f, 0.16f, IN, L);
        }
        // crossbar with iron caps
        HgDraw.box(ms, paint, -0.84f, 5.75f, -0.21f, 0.84f, 6.20f, 0.21f, wood, 1, L, 1);
        for (int s = -1; s <= 1; s += 2) {
            float x = s * 0.7f;
            HgDraw.box(ms, iron, x - 0.17f, 5.71f, -0.23f, x + 0.17f, 6.24f, 0.23f, IN, L);
            for (int e = 0; e < 2; e++) // two rivets on each cap
                HgDraw.box(ms, iron, x - 0.04f, 5.83f + e * 0.24f, 0.23f, x + 0.04f, 5.91f + e * 0.24f,
                        0.28f, rv, L);
        }
        // blade weight, slanted blade and its edge
        HgDraw.box(ms, iron, -0.34f, 4.95f, -0.08f, 0.34f, 5.35f, 0.08f, IN, L);
        // The blade and its edge are rolled 18 degrees, which gives the slanted cutting line under
        // the weight.
        HgDraw.boxAt(ms, iron, 0, 4.7, 0, 0.32f, 0.20f, 0.035f, 0, 0, 18, dim(BLADE, dim), 1, L, 0);
        HgDraw.boxAt(ms, iron, 0, 4.52, 0, 0.34f, 0.035f, 0.04f, 0, 0, 18, dim(BLADE_EDGE, dim), 1, L, 0);
        // rope up to the crossbar
        HgDraw.box(ms, iron, -0.03f, 5.35f, -0.03f, 0.03f, 5.75f, 0.03f, dim(0x3A2E26, dim), L);
        // neck board with its hole
        HgDraw.box(ms, paint, -0.36f, 0.95f, -0.08f, 0.36f, 1.55f, 0.08f, drk, 1, L, 1);
        HgDraw.box(ms, iron, -0.12f, 1.12f, -0.09f, 0.12f, 1.36f, 0.09f, dim(0x0A0808, dim), L);
        // bench plank in front
        HgDraw.box(ms, paint, -0.27f, 0.38f, 0.12f, 0.27f, 0.62f, 1.75f, drk, 1, L, 1);
    }

    // ══════════════════════════════════════════════════════════════════
    // THE FALLEN — debris pieces
    // ══════════════════════════════════════════════════════════════════

    static void fragments(class_4587 ms, class_4597 vcp) {
        // All debris shares one solid buffer and is drawn straight from the stored rows, so its
        // layout never changes after startup.
        class_4588 vc = vcp.getBuffer(HgDraw.solid());
        for (float[] f : FRAGS)
            HgDraw.boxAt(ms, vc, f[0], f[1], f[2], f[3], f[4], f[5],
                    f[6], f[7], f[8], (int) f[9], 1, L, 0);
    }

    // ══════════════════════════════════════════════════════════════════
    // THE STANDS — a round dais with a curved balustrade, open at the back
    // ══════════════════════════════════════════════════════════════════

    static void stand(class_4587 ms, class_4597 vcp, double offX, float faceD) {
        ms.method_22903();
        // The stands are placed at x = -5 and x = +5, the same centres the debris and mist
        // placement kept clear, and turned +90 and -90 degrees respectively.
        ms.method_22904(offX, 0, 0);
        ms.method_22907(class_7833.field_40716.rotationDegrees(faceD));
        class_4588 vc = vcp.getBuffer(HgDraw.solid());
        // dais
        HgDraw.cyl(ms, vc, 0, 0, -0.12f, 2.3f, 0.012f, 2.3f, 28, 0x4C5462, 1, L, true);
        HgDraw.cyl(ms, vc, 0, 0, -0.12f, 1.6f, 0.030f, 1.6f, 24, 0x6A7484, 1, L, true);
        // ── the rail: bottom board, top board and top lip along the arc
        float radius = 0.82f;
        // The railing covers a 200-degree arc, leaving a 160-degree opening behind.
        float from = -100, to = 100;
        int boards = 22;
        for (int s = 0; s < boards; s++) {
            float ang = from + (to - from) * (s + 0.5f) / boards;
            // Each board's half-length is 1.1 times half its chord. With 22 boards each step is
            // about 9.09 degrees, so the half-length is 0.82 × sin(4.545°) × 1.1 ≈ 0.0715, and
            // neighbours overlap slightly.
            float len = (float) (radius * Math.sin(Math.toRadians((to - from) / boards / 2f))) * 1.1f;
            double bx = radius * Math.sin(Math.toRadians(ang)), bz = radius * Math.cos(Math.toRadians(ang));
            HgDraw.boxAt(ms, vc, bx, 0.09, bz, len, 0.06f, 0.07f, ang, 0, 0, RAIL_DK, 1, L, 0);
            HgDraw.boxAt(ms, vc, bx, 0.93, bz, len, 0.05f, 0.075f, ang, 0, 0, RAIL, 1, L, 0);
            HgDraw.boxAt(ms, vc, bx, 0.995, bz, len, 0.02f, 0.05f, ang, 0, 0, RAIL_HI, 1, L, 0);
        }
        // balusters every 15 degrees
        for (int c = 0; c <= 12; c++) {
            // c runs 0 to 12, giving 13 balusters from -90 to +90. They stop short of the
            // ±100-degree rail ends, which the end posts cover.
            float a = -90 + c * 15;
            baluster(ms, vc, radius * Math.sin(Math.toRadians(a)), radius * Math.cos(Math.toRadians(a)), a);
        }
        // end posts with knobs
        for (int s = -1; s <= 1; s += 2) {
            // The end posts stand exactly at the rail ends, ±100 degrees, and the knob sits on top
            // at height 1.11.
            float a = s * 100;
            double gx = radius * Math.sin(Math.toRadians(a)), gz = radius * Math.cos(Math.toRadians(a));
            HgDraw.boxAt(ms, vc, gx, 0.53, gz, 0.07f, 0.53f, 0.07f, a, 0, 0, RAIL_DK, 1, L, 0);
            HgDraw.octo(ms, vc, gx, 1.11, gz, 0.065f, 0.055f, a, RAIL_HI, 1, L);
        }
        ms.method_22909();
    }

    /** turned baluster: square foot and head, octagonal sections between */
    static void baluster(class_4587 ms, class_4588 vc, double gx, double gz, float a) {
        // Each row holds a bottom height, a top height and a half-width. The rows stack from 0.15
        // up to 0.88 with no gaps.
        float[][] prof = {{0.15f, 0.24f, 0.045f}, {0.24f, 0.31f, 0.034f}, {0.31f, 0.52f, 0.058f},
                {0.52f, 0.58f, 0.028f}, {0.58f, 0.62f, 0.046f}, {0.62f, 0.80f, 0.032f}, {0.80f, 0.88f, 0.045f}};
        // Colours run in parallel with the profile rows, so both arrays must keep the same length.
        int[] c = {RAIL_DK, RAIL, RAIL, RAIL_DK, RAIL_HI, RAIL, RAIL_DK};
        for (int s = 0; s < prof.length; s++) {
            float[] sg = prof[s];
            double y0 = (sg[0] + sg[1]) / 2;
            float len = (sg[1] - sg[0]) / 2;
            // Only the first and last rows are square blocks; every row between them is an
            // octagon.
            if (s == 0 || s == prof.length - 1)
                HgDraw.boxAt(ms, vc, gx, y0, gz, sg[2], len, sg[2], a, 0, 0, c[s], 1, L, 0);
            else
                HgDraw.octo(ms, vc, gx, y0, gz, sg[2], len, a, c[s], 1, L);
        }
    }

    // ── the hands the scale pans hang from ───────────────────────────
    static class_243 tip(int s, float sway) {
        // Rotates the hand offset (s × 2.15, -0.15) about the shoulder pivot by sway degrees. The
        // result is the hand point under the same turn wing applies, and the cords and pans, drawn
        // outside that turn, start from it.
        double sr = Math.toRadians(sway);
        double ox = s * TIP_X, oz = TIP_Y - PIV_Y; // hand sits below the pivot
        double rx = ox * Math.cos(sr) - oz * Math.sin(sr);
        // With zero sway this returns (±2.15, 5.00, 0.55), the hand tip itself.
        return new class_243(rx, PIV_Y + ox * Math.sin(sr) + oz * Math.cos(sr), TIP_Z);
    }

    // ══════════════════════════════════════════════════════════════════
    // THE JUDGEMAN — drawn part by part from CourtLook's part list
    // ══════════════════════════════════════════════════════════════════

    static void judgeman(class_4587 ms, class_4597 vcp,
                         double gt, float rage, float sway) {
        class_4588 vc = vcp.getBuffer(HgDraw.solid());
        // Cleared before the loop, so the set reflects only this frame's list.
        drawnParts.clear();
        for (String part : CourtLook.judgemanParts()) {
            drawnParts.add(part);
            // Parts draw in list order; a cord and its pan are separate entries that each
            // recompute the same hanging point, so cords end on the pan rim.
            switch (part) {
                case "drape" -> drape(ms, vc, gt, sway);
                case "wing_l" -> wing(ms, vc, 1, sway, gt);
                case "wing_r" -> wing(ms, vc, -1, sway, gt);
                case "face" -> face(ms, vc, rage, gt);
                case "cord_l" -> cords(ms, vc, 1, sway, gt, false);
                case "cord_r" -> cords(ms, vc, -1, sway, gt, false);
                case "pan_l" -> cords(ms, vc, 1, sway, gt, true);
                case "pan_r" -> cords(ms, vc, -1, sway, gt, true);
                case "leg" -> leg(ms, vc, gt, false);
                case "weight" -> leg(ms, vc, gt, true);
                // unknown part: a plain marker box
                default -> HgDraw.box(ms, vc, 1.7f, 3.5f, 0.3f, 2.1f, 3.85f, 0.7f,
                        0xEDEBE4, L);
            }
        }
    }

    static void drape(class_4587 ms, class_4588 vc, double gt, float sway) {
        ms.method_22903();
        // The robe turns about the shoulder pivot by only 0.4 of the arm angle, so it lags behind
        // the arms.
        ms.method_46416(0, PIV_Y, 0);
        ms.method_22907(class_7833.field_40718.rotationDegrees(sway * 0.4f));
        ms.method_46416(0, -PIV_Y, 0);
        // robe: stacked bands from the shoulders down, widening towards the hem
        int zr = 16;
        float topY = 5.30f, botY = 2.75f;
        for (int i = 0; i < zr; i++) {
            float u0 = (float) i / zr, u1 = (float) (i + 1) / zr;
            float uc = (u0 + u1) / 2;
            float ya = topY - (topY - botY) * u0, yb = topY - (topY - botY) * u1;
            // The band half-width shrinks toward the hem. The first band (uc = 1/32) is about 0.12
            // + 2 × 0.952 ≈ 2.02, while the last (uc = 31/32) is about 0.13.
            float rx = 0.12f + 2.00f * (float) Math.pow(1 - uc, 1.55);
            float rz = 0.16f + 0.34f * (float) Math.pow(1 - uc, 0.7);
            // gentle sway, stronger lower down
            float bob = (float) Math.sin(gt * 0.05 + i * 0.5) * 0.05f * uc;
            float bob2 = (float) Math.sin(gt * 0.037 + i * 0.45) * 0.06f * uc;
            HgDraw.box(ms, vc, -rx + bob, yb, -rz * 0.8f + bob2, rx + bob, ya, rz + bob2,
                    HgDraw.mix(CLOTH_TOP, CLOTH_BOT, uc), 1, L, 0);
            // vertical folds on the front, where the band is wide enough
            for (float fx : new float[]{-1.2f, -0.6f, 0.6f, 1.2f}) {
                // A fold is drawn only where it fits inside the band with 0.14 to spare: the ±1.2
                // folds need a half-width over 1.34, the ±0.6 folds over 0.74.
                if (Math.abs(fx) + 0.14f < rx)
                    HgDraw.box(ms, vc, fx - 0.06f + bob, yb, rz + bob2, fx + 0.06f + bob, ya, rz + 0.05f + bob2,
                            CLOTH_FOLD, 1, L, 0);
            }
        }
        // collar
        HgDraw.box(ms, vc, -0.70f, 5.25f, -0.32f, 0.70f, 5.5f, 0.30f, CLOTH_TOP, 1, L, 0);
        HgDraw.box(ms, vc, -0.42f, 5.5f, -0.22f, 0.42f, 5.62f, 0.20f, CLOTH_HI, 1, L, 0);
        ms.method_22909();
    }

    static void wing(class_4587 ms, class_4588 vc, int s, float sway, double gt) {
        ms.method_22903();
        // The full sway angle turns the arm about the shoulder pivot, the same angle tip() applies
        // to find the hand.
        ms.method_46416(0, PIV_Y, 0);
        ms.method_22907(class_7833.field_40718.rotationDegrees(sway));
        ms.method_46416(0, -PIV_Y, 0);
        // spread arm: a tapering chain of segments from the shoulder to the hand
        int n = 6;
        for (int i = 0; i < n; i++) {
            float u0 = (float) i / n, u1 = (float) (i + 1) / n;
            // Breathing is scaled by how far along the arm a point is, so the shoulder end stays
            // fixed and the hand end moves up to 0.03.
            float breath = (float) Math.sin(gt * 0.06 + u0 * 3 + s) * 0.03f * u0;
            float breath1 = (float) Math.sin(gt * 0.06 + u1 * 3 + s) * 0.03f * u1;
            // Points run from the shoulder at (±0.35, 5.22, 0) to the hand tip at (±2.15, 5.0,
            // 0.55).
            class_243 a = new class_243(s * lerp(0.35f, 2.15f, u0), lerp(5.22f, 5.0f, u0) + breath, lerp(0, 0.55f, u0));
            class_243 b = new class_243(s * lerp(0.35f, 2.15f, u1), lerp(5.22f, 5.0f, u1) + breath1, lerp(0, 0.55f, u1));
            // extend slightly past the next point so segments overlap
            class_243 mid = b.method_1019(b.method_1020(a).method_1029().method_1021(0.06));
            // Thickness tapers from 0.62 at the shoulder to 0.32 on the last segment, which starts
            // at u0 = 5/6.
            float t = lerp(0.62f, 0.26f, u0);
            seg(ms, vc, a, mid, t, t, 0, i % 2 == 0 ? CLOTH_TOP : CLOTH_HI, 1, 0);
            // second copy rolled 45 degrees for a rounder sleeve
            seg(ms, vc, a, mid, t * 0.96f, t * 0.96f, 45, CLOTH_TOP, 1, 0);
        }
        // hand
        HgDraw.boxAt(ms, vc, s * 2.23f, TIP_Y + 0.13, TIP_Z, 0.17f, 0.05f, 0.09f,
                0, 0, s * 38, CLOTH_HI, 1, L, 0);
        // Pops the arm's pivot turn, so the cords drawn next must find the hand through tip()
        // instead.
        ms.method_22909();
    }

    static void cords(class_4587 ms, class_4588 vc, int s, float sway, double gt, boolean pan) {
        // The ring hangs 0.42 below the hand, and the pan centre hangs 3.85 below it, drifting up
        // to 0.06 sideways with phases offset per side.
        class_243 fist = tip(s, sway);
        class_243 r = fist.method_1031(0, -0.42, 0);
        class_243 pv = new class_243(fist.field_1352 + Math.sin(gt * 0.05 + s) * 0.06,
                fist.field_1351 - 3.85, fist.field_1350 + Math.cos(gt * 0.043 + s) * 0.05);
        if (!pan) {
            // hand → ring, then three cords spreading down to the pan's rim
            seg(ms, vc, fist, r, 0.06f, 0.06f, 0, CORD, 1, 0);
            for (int k = 0; k < 3; k++) {
                // The three cords leave at 90, 210 and 330 degrees and land 0.5 from the pan
                // centre, the tray's outer radius.
                double ka = Math.toRadians(90 + k * 120);
                seg(ms, vc, r, pv.method_1031(Math.sin(ka) * 0.5, 0.04, Math.cos(ka) * 0.5),
                        0.034f, 0.034f, 0, CORD, 1, 0);
            }
        } else {
            // The tray widens from 0.32 at its base to 0.50 at the top; the lip then grows from
            // 0.50 to 0.58, so the cord ends sit where tray and lip meet.
            HgDraw.cyl(ms, vc, pv.field_1352, pv.field_1350, (float) pv.field_1351 - 0.08f, 0.32f,
                    (float) pv.field_1351 - 0.02f, 0.50f, 20, PAN_DK, 1, L, true); // tray
            HgDraw.cyl(ms, vc, pv.field_1352, pv.field_1350, (float) pv.field_1351 - 0.02f, 0.50f,
                    (float) pv.field_1351 + 0.035f, 0.58f, 20, PAN, 1, L, true); // lip
        }
    }

    // ── the swinging leg and the weight hung below it ────────────────
    static void leg(class_4587 ms, class_4588 vc, double gt, boolean weighted) {
        // The leg swings ±6 degrees on a slow sine; the weight recomputes the same swing, so both
        // stay together.
        double rx = Math.toRadians(Math.sin(gt * 0.05) * 6);
        class_243 hip = new class_243(0, 2.80, 0.05);
        // The calf point is 0.58 from the hip along the swung direction.
        class_243 calf = hip.method_1031(Math.sin(rx) * 0.58, -Math.cos(rx) * 0.58, 0);
        if (!weighted) {
            seg(ms, vc, hip, calf, 0.085f, 0.085f, 45, CLOTH_TOP, 1, 0);
            return;
        }
        // The weight hangs 0.10 below the leg's end, as two crossed octagons with a small block
        // below and a stud on the front.
        class_243 sole = calf.method_1031(0, -0.10, 0);
        HgDraw.octo(ms, vc, sole.field_1352, sole.field_1351, sole.field_1350, 0.13f, 0.10f, 0, CLOTH_TOP, 1, L);
        HgDraw.octo(ms, vc, sole.field_1352, sole.field_1351, sole.field_1350, 0.10f, 0.13f, 0, CLOTH_BOT, 1, L);
        HgDraw.boxAt(ms, vc, sole.field_1352, sole.field_1351 - 0.13, sole.field_1350, 0.05f, 0.04f, 0.05f,
                45, 0, 0, CLOTH_BOT, 1, L, 0);
        HgDraw.boxAt(ms, vc, sole.field_1352 - 0.05, sole.field_1351 + 0.04, sole.field_1350 + 0.10,
                0.03f, 0.03f, 0.03f, 0, 0, 0, 0x50505E, 1, L, 0);
    }

    // ── the face: egg-shaped mask built band by band, with eyes, nose and
    // mouth; rage opens the eyes, drops the jaw and bares the teeth ──
    static void face(class_4587 ms, class_4588 vc, float rage, double gt) {
        int bands = 24;
        // jaw drop under rage
        float drop = rage * 0.13f;
        for (int i = 0; i < bands; i++) {
            float u0 = (float) i / bands, u1 = (float) (i + 1) / bands, uc = (u0 + u1) / 2;
            float rw = eggW(uc), rd = eggD(uc);
            // Bands whose centre lies below u = 0.2, the bottom five of the 24, move down with the
            // jaw.
            float yy = (uc < 0.2f) ? -drop : 0;
            // The bottom band takes the chin colour, bands centred above 0.63 (from the sixteenth
            // up) the pale colour, and the rest the darker face colour.
            int col = i == 0 ? CHIN : uc > 0.63f ? FACE_W : FACE_P;
            // Each band is two crossed boxes, one wide and shallow and one narrower and deep,
            // which rounds the cross-section of the egg.
            HgDraw.box(ms, vc, -rw, fy(u0) + yy, FACE_Z - rd * 0.72f, rw,     fy(u1) + yy, FACE_Z + rd * 0.72f, col, 1, L, 0);
            HgDraw.box(ms, vc, -rw * 0.72f, fy(u0) + yy, FACE_Z - rd, rw * 0.72f, fy(u1) + yy, FACE_Z + rd, col, 1, L, 0);
        }
        // fill the gap the dropped jaw leaves
        if (drop > 0.005f) {
            float rw = eggW(0.20f), rd = eggD(0.20f);
            HgDraw.box(ms, vc, -rw, fy(0.2f) - drop, FACE_Z - rd * 0.72f, rw, fy(0.2f), FACE_Z + rd * 0.72f,
                    FACE_P, 1, L, 0);
            HgDraw.box(ms, vc, -rw * 0.72f, fy(0.2f) - drop, FACE_Z - rd, rw * 0.72f, fy(0.2f), FACE_Z + rd,
                    FACE_P, 1, L, 0);
        }
        // eyes: stitched shut when calm, open with a pupil, lashes and
        // bleeding tears in rage
        float yE = 0.555f;
        for (int s = -1; s <= 1; s += 2) {
            // Each eye spans 0.23 across, with 0.10 of nose gap between the two eyes.
            float xa = s < 0 ? -0.28f : 0.05f, xb = s < 0 ? -0.05f : 0.28f;
            float open = rage;
            // The white socket grows with rage, reaching 0.045 further down and 0.02 further up at
            // full rage.
            fbox(ms, vc, xa, yE - 0.05f - 0.025f * open, xb, yE + 0.06f + 0.02f * open, 0.012f, FACE_W);
            // Below 0.05 the eyes stay stitched; the mouth switches state at the same threshold,
            // so eyes and mouth change together.
            if (open < 0.05f) {
                fbox(ms, vc, xa + 0.03f, yE - 0.012f, xb - 0.03f, yE + 0.012f, 0.03f, STITCH);
                for (int lash = 0; lash < 3; lash++) {
                    float x = lerp(xa + 0.06f, xb - 0.06f, lash / 2f);
                    fbox(ms, vc, x - 0.011f, yE - 0.045f, x + 0.011f, yE + 0.045f, 0.04f, STITCH);
                }
            } else {
                float px = (xa + xb) / 2;
                fbox(ms, vc, xa + 0.02f, yE - 0.035f * open, xb - 0.02f, yE + 0.04f * open, 0.022f, 0xFFFFFF);
                fbox(ms, vc, px - 0.022f, yE - 0.02f, px + 0.022f, yE + 0.022f, 0.035f, 0x050304); // pupil
                fbox(ms, vc, xa + 0.01f, yE + 0.04f * open, xb - 0.01f, yE + 0.04f * open + 0.02f, 0.034f, STITCH);
                fbox(ms, vc, xa + 0.01f, yE - 0.035f * open - 0.02f, xb - 0.01f, yE - 0.035f * open, 0.034f, STITCH);
                for (int lash = 0; lash < 3; lash++) { // upper and lower lashes, fanned
                    float x = lerp(xa + 0.06f, xb - 0.06f, lash / 2f);
                    float zL = zf(yE) + 0.045f;
                    // Upper lashes lean -15, 15 and 45 degrees and lower lashes 15, -15 and -45,
                    // so each row fans outward from its middle.
                    HgDraw.boxAt(ms, vc, x, fy(yE + 0.07f * open), zL, 0.01f, 0.03f, 0.01f, 0, 0,
                            (lash - 1) * 30 + 15, STITCH, 1, L, 0);
                    HgDraw.boxAt(ms, vc, x, fy(yE - 0.065f * open), zL, 0.01f, 0.03f, 0.01f, 0, 0,
                            (1 - lash) * 30 - 15, STITCH, 1, L, 0);
                }
                // blood streaks running down from under the eye, each ending in a drop
                for (int b = 0; b < 3; b++) {
                    float bx = lerp(xa + 0.05f, xb - 0.05f, b / 2f) + (b == 1 ? 0.01f : 0);
                    // The modulo fixes each streak's length per index. For the left eye, b = 0, 1,
                    // 2 gives 0.20, 0.28 and 0.36 times open, plus a 0.03 sine wobble.
                    float len = open * (0.2f + 0.08f * ((b * 7 + (s > 0 ? 3 : 0)) % 3))
                            + 0.03f * (float) Math.sin(gt * 0.05 + b);
                    float top = yE - 0.04f;
                    int pieces = 4;
                    // Each streak is cut into four stacked boxes so every piece follows the curve
                    // of the face through fbox's depth choice.
                    for (int a = 0; a < pieces; a++)
                        fbox(ms, vc, bx - 0.013f, top - len * (a + 1) / pieces, bx + 0.013f, top - len * a / pieces,
                                0.028f, BLOOD);
                    // The drop is a wider blob that hangs just below the streak's end.
                    fbox(ms, vc, bx - 0.022f, top - len - 0.025f, bx + 0.022f, top - len, 0.03f, BLOOD);
                }
            }
        }
        // nose
        fbox(ms, vc, -0.03f, 0.37f, 0.03f, 0.5f, 0.04f, FACE_P_HI);
        fbox(ms, vc, -0.05f, 0.36f, 0.05f, 0.4f, 0.05f, FACE_P_HI);
        // mouth
        float yM = 0.24f;
        // The calm mouth is a closed pair of lips with a dark seam between them.
        if (rage < 0.05f) {
            fbox(ms, vc, -0.14f, yM, 0.14f, yM + 0.04f, 0.05f, LIP);
            fbox(ms, vc, -0.12f, yM - 0.045f, 0.12f, yM, 0.045f, LIP_HI);
            fbox(ms, vc, -0.13f, yM - 0.006f, 0.13f, yM + 0.006f, 0.058f, 0x0A050C); // seam shadow
        } else {
            // rage: an open mouth with lips, corners and two rows of teeth
            float M = 0.11f + rage * 0.05f;
            float yTop = fy(0.32f), yBot = fy(0.32f) - (0.06f + rage * 0.2f) - drop * 0.6f;
            // The mouth cavity runs from the egg's front at u = 0.12 back past its surface at u =
            // 0.32. At full rage M = 0.16 and the opening spans 0.06 + 0.2 + 0.078 = 0.338 below
            // yTop.
            float frontZ = zf(0.12f) - 0.03f, throatZ = zf(0.32f) + 0.014f;
            HgDraw.box(ms, vc, -M, yBot, frontZ, M, yTop, throatZ, MOUTH, 1, L, 0);
            HgDraw.box(ms, vc, -M - 0.03f, yTop, frontZ, M + 0.03f, yTop + 0.05f, throatZ + 0.045f, LIP, 1, L, 0); // upper lip
            HgDraw.box(ms, vc, -M, yBot - 0.05f, frontZ, M, yBot, throatZ + 0.035f, LIP_HI, 1, L, 0); // lower lip
            for (int side = -1; side <= 1; side += 2)              // mouth corners
                HgDraw.box(ms, vc, side < 0 ? -M - 0.03f : M, yBot - 0.02f, frontZ,
                        side < 0 ? -M : M + 0.03f, yTop, throatZ + 0.04f, LIP, 1, L, 0);
            int teeth = 7;                                         // upper row full, lower row without the ends
            for (int t = 0; t < teeth; t++) {
                // Seven teeth are spread evenly between the corners; at full rage they sit 0.044
                // apart, from -0.132 to 0.132.
                float x = lerp(-M + 0.028f, M - 0.028f, (float) t / (teeth - 1));
                HgDraw.box(ms, vc, x - 0.017f, yTop - 0.055f, frontZ, x + 0.017f, yTop, throatZ + 0.02f, TEETH, 1, L, 0);
                // The lower row skips the two end teeth, leaving five.
                if (t > 0 && t < teeth - 1)
                    HgDraw.box(ms, vc, x - 0.016f, yBot, frontZ, x + 0.016f, yBot + 0.045f, throatZ + 0.02f, TEETH, 1, L, 0);
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // LIGHTS AND PARTICLES
    // ══════════════════════════════════════════════════════════════════

    /** central teal light column; shells the viewer stands inside are skipped */
    static void lightColumn(class_4587 ms, class_4597 vcp, double gt, class_243 boy) {
        // Light layers write to the glow buffer. breathe ranges from 0.8 to 1.0.
        class_4588 vc = vcp.getBuffer(HgDraw.glow());
        float breathe = 0.9f + 0.1f * (float) Math.sin(gt * 0.03);
        // Only horizontal distance from the column axis counts, so standing inside a shell hides
        // it at any height.
        double rboy = Math.hypot(boy.field_1352, boy.field_1350);

        // Each column row holds a bottom height, a top height and an opacity factor; the factor
        // drops from 1 at the top section to 0.16 near the floor. Each shell row holds a radius
        // and a base opacity.
        float[][] col = {{6.5f, 37f, 1f}, {4.4f, 6.5f, .5f}, {2.2f, 4.4f, .28f}, {0f, 2.2f, .16f}};
        float[][] shell = {{0.55f, 0.13f}, {1.25f, 0.05f}, {2.2f, 0.026f}, {3.3f, 0.014f}};
        // A shell is drawn only when the viewer is more than 0.3 outside it. For example, a viewer
        // 1.0 from the axis sees the 0.55 shell (1.0 > 0.85), but the 1.25, 2.2 and 3.3 shells are
        // skipped.
        for (float[] c : col)
            for (float[] s : shell)
                if (rboy > s[0] + 0.3)
                    HgDraw.cyl(ms, vc, 0, 0, c[0], s[0], c[1], s[0], 20, TEAL, s[1] * breathe * c[2], L, false);
        // glow pools on the floor
        HgDraw.cyl(ms, vc, 0, 0, 0.01f, 3.8f, 0.05f, 3.8f, 24, TEAL, 0.14f * breathe, L, true);
        // Two floor pools of radius 3.8 and 2.0 scale with breathe, as does the roof disc at the
        // cage top, at height 36.
        HgDraw.cyl(ms, vc, 0, 0, 0.012f, 2.0f, 0.055f, 2.0f, 24, TEAL, 0.12f * breathe, L, true);
        // glow disc at the roof
        HgDraw.cyl(ms, vc, 0, 0, 35.6f, 5.0f, 36.4f, 5.0f, 24, TEAL, 0.22f * breathe, L, true);
    }

    /** the two spotlights over the stands: cones, floor pools and a bright source */
    static void spots(class_4587 ms, class_4597 vcp, int col, boolean active,
                      class_243 boy) {
        class_4588 vc = vcp.getBuffer(HgDraw.glow());
        // Once the verdict is active, cones and pools brighten by a quarter; the overhead source
        // keeps a fixed opacity.
        float power = active ? 1.25f : 1.0f;
        for (int s = -1; s <= 1; s += 2) {
            double gx = s * 5.0, gz = 0;
            // skip the cones when the viewer stands inside one
            boolean boyClose = Math.hypot(boy.field_1352 - gx, boy.field_1350 - gz) < 1.9 && boy.field_1351 < 13;
            if (!boyClose) {
                // Each cone narrows from 1.65 at the floor to 0.32 at 12.8, just under the source;
                // a thinner inner cone is drawn inside it.
                HgDraw.cyl(ms, vc, gx, gz, 0.02f, 1.65f, 12.8f, 0.32f, 20, col, 0.05f * power, L, false);
                HgDraw.cyl(ms, vc, gx, gz, 0.02f, 0.95f, 12.8f, 0.18f, 16, col, 0.05f * power, L, false);
            }
            // pools on the floor
            HgDraw.cyl(ms, vc, gx, gz, 0.035f, 1.70f, 0.055f, 1.70f, 24, col, 0.24f * power, L, true);
            HgDraw.cyl(ms, vc, gx, gz, 0.040f, 0.95f, 0.060f, 0.95f, 20, col, 0.16f * power, L, true);
            // the light source overhead
            HgDraw.cyl(ms, vc, gx, gz, 12.6f, 0.30f, 13.0f, 0.30f, 12, col, 0.9f, L, true);
        }
    }

    static void mist(class_4587 ms, class_4597 vcp, double gt) {
        class_4588 vc = vcp.getBuffer(HgDraw.glow());
        for (float[] m : MISTS) {
            // A puff orbits the ring centre at its stored radius. The drift value sets both the
            // orbit speed and the direction, and can be negative.
            double ang = Math.toRadians(m[0] + gt * 0.03 * m[8]);
            double x = Math.sin(ang) * m[1], z = Math.cos(ang) * m[1];
            // Height bobs by 0.12 and opacity swings between 80 and 100 percent of the base, both
            // phased per puff.
            float y = m[2] + (float) Math.sin(gt * 0.02 + m[9]) * 0.12f;
            float a = m[7] * (0.8f + 0.2f * (float) Math.sin(gt * 0.025 + m[9]));
            HgDraw.boxAt(ms, vc, x, y, z, m[3], m[4], m[5], m[6] + (float) (gt * 0.05 * m[8]),
                    0, 0, MIST, a, L, 0);
        }
    }

    static void embers(class_4587 ms, class_4597 vcp, double gt) {
        class_4588 vc = vcp.getBuffer(HgDraw.glow());
        for (float[] em : EMBERS) {
            // Height climbs at the ember's own speed and wraps back to the floor every 34 units.
            float rise = (float) ((em[2] + gt * em[3]) % 34.0);
            double ea = em[0] + Math.sin(gt * 0.01 + em[5]) * 0.05;
            double er = em[1] + Math.sin(gt * 0.02 + em[5]) * 0.4;
            double ex = Math.sin(ea) * er, ez = Math.cos(ea) * er;
            // Opacity fades in over the first 3 units of climb and out over the last 4. For
            // example, at rise 1.5 the factor is 0.5, and at 32 it is again 0.5.
            float pulse = 0.65f + 0.35f * (float) Math.sin(gt * 0.3 + em[5] * 7);
            // fade in at the bottom and out near the top
            float a = Math.min(1, rise / 3) * Math.min(1, (34 - rise) / 4);
            // The same pulse sets the colour blend and the brightness, so brighter embers also
            // look hotter.
            int col = HgDraw.mix(EMBER, EMBER_HI, pulse);
            HgDraw.boxAt(ms, vc, ex, rise, ez, em[4], em[4], em[4],
                    (float) (gt * 2 + em[5] * 50), 0, 0, col, 0.95f * pulse * a, L, 0);
            // soft halo: a bigger faint cube around it
            HgDraw.boxAt(ms, vc, ex, rise, ez, em[4] * 2.6f, em[4] * 2.6f, em[4] * 2.6f,
                    0, 0, 0, EMBER, 0.12f * pulse * a, L, 0);
        }
    }

    // ── math ──────────────────────────────────────────────────────────
    static float ease(float t) { t = class_3532.method_15363(t, 0, 1); return t * t * (3 - 2 * t); }
    /**
     * lerp does not clamp, so a t outside 0..1 extrapolates; ease, just above, clamps first and
     * then applies the 3t² - 2t³ curve, giving 0.5 at t = 0.5.
     */
    static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Resets only the strike memory. The next active verdict counts again even if it has the same
     * verdict time as before; the tallies are kept.
     */
    public static void clear() {
        lastStrike = -1;
    }
}

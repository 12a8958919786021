package net.quatero.technique.higuruma.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.combat.Fb1230Break;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_7833;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Gavel ↔ sword transition rendering, driven by the last recorded flag change per id.
 * <p>
 * Geometry is fully procedural. In court the gavel shrinks away and the {@link ExecSword} grows in;
 * on leaving the court the reverse happens.
 */
@Environment(EnvType.CLIENT)
public final class GavelRender {
    private GavelRender() {
    }

    /** Last flag transition per id: {@code [t, oldFlags, newFlags]}. */
    static final Map<Integer, double[]> CHANGED = new HashMap<>();

    /**
     * Each call replaces the previous record for that id, so only the latest change drives the
     * animations. Flag ints are stored as doubles, which hold any int exactly.
     */
    static void changed(int id, int old, int now) {
        CHANGED.put(id, new double[] {ClientState.now(), old, now});
    }

    /**
     * Third person: attached to the model's arm, twisted by the current wrist angle.
     */
    static void thirdPerson(int id, int flags, class_572<?> m, class_4587 ms, class_4597 vcp, int light) {
        ms.method_22903();
        m.field_3401.method_22703(ms);
        // Offset in the arm's frame from its pivot to the hand; first person uses the same offset.
        ms.method_46416(-0.0625f, 0.575f, -0.01875f);
        float wristNow = Anim.wristNow(id);
        if (wristNow != 0)
            ms.method_22907(class_7833.field_40714.rotationDegrees(wristNow));
        draw(id, flags, ms, vcp, light, false);
        ms.method_22909();
        tpDraws++;
    }

    /**
     * First person: attached to the given arm. Outside the court the gavel is turned to point along
     * the current tool direction.
     */
    static void firstPerson(int id, int flags, class_630 arm, class_4587 ms, class_4597 vcp, int light) {
        ms.method_22903();
        arm.method_22703(ms);
        ms.method_46416(-0.0625f, 0.575f, -0.01875f);
        float[] fs = Anim.fpToolNow(id);
        // Not aimed while in court (flag 4). The sword drawn there is re-based by uprightFp, which
        // discards this rotation.
        if (fs != null && (flags & 4) == 0) {
            Vector3f vector3f = new Vector3f(fs[0], fs[1], fs[2]);
            // A near-zero direction cannot be normalized, so the hold pose is left unchanged.
            if (vector3f.lengthSquared() > 1e-6f) {
                // Inverting the upper 3x3 of the current pose brings the direction into the arm's
                // local frame, so rotationTo can turn the handle axis onto it.
                new Matrix3f(ms.method_23760().method_23761()).invert().transform(vector3f).normalize();
                ms.method_22907(new Quaternionf().rotationTo(GAVEL_AXIS, vector3f));
                fpAimed++;
            }
        }
        // Bit 30 is flipped for the first-person draw. draw clears that bit before each lookup, so
        // both views read the same transition record.
        draw(id ^ 0x4000_0000, flags, ms, vcp, light, true);
        ms.method_22909();
        fpDraws++;
    }

    static void draw(int id, int flags, class_4587 ms, class_4597 vcp, int light, boolean fp) {
        // Flip the rig around X
        ms.method_22907(class_7833.field_40714.rotationDegrees(180));
        double now = ClientState.now();

        // Timings and old state taken from the last transition
        double[] ds = CHANGED.get(id & 0xbfff_ffff);
        // Without a record, age 99 exceeds every transition length below (6, 8, 12). Everything
        // then reads as settled, with oldFlags equal to flags.
        double age = ds == null ? 99 : now - ds[0];
        int oldFlags = ds == null ? flags : (int) ds[1];
        boolean inCourt = (flags & 4) != 0;
        boolean oldCourt = (oldFlags & 4) != 0;
        float nowBig = (flags & 2) != 0 ? BIG : 1f;
        float oldBig = (oldFlags & 2) != 0 ? BIG : 1f;
        // Size eases from the old big state to the new one over 6 time units. Example: going from
        // 1 to BIG at age 3 gives ease(0.5) = 0.875, so 1 + 2.2 * 0.875 = 2.925.
        float blend = oldBig + (nowBig - oldBig) * ease((float) class_3532.method_15350(age / 6, 0, 1));
        // The gavel is drawn only when its flag is set or the "gavelbig" switch is on
        boolean gavelOn = (flags & 1) != 0
                || Fb1230Break.on("gavelbig");
        if (!gavelOn)
            gavelSkips++;

        // A running move overrides the other transitions outside the court
        float[] mv = move(id & 0xbfff_ffff, flags);
        // Only mv[0], the scale, is used here, multiplied by the current big size.
        if (mv != null && !inCourt) {
            if (gavelOn)
                gavel(ms, vcp, light, nowBig * mv[0]);
        } else if (inCourt && !oldCourt) {
            // Court entered: shrink the gavel away, then grow the sword in
            float t = (float) class_3532.method_15350(age / 12, 0, 1);
            // Over 12 units the gavel shrinks to nothing by t = 0.6 (age 7.2). The sword grows
            // from t = 0.25 (age 3) to full at t = 1, so both show between ages 3 and 7.2.
            if (t < 0.6f && gavelOn)
                gavel(ms, vcp, light, oldBig * (1 - t / 0.6f));
            sword(ms, vcp, light, ease(Math.max(0, (t - 0.25f) / 0.75f)), now, fp);
        } else if (!inCourt && oldCourt && age < 8) {
            float t = (float) class_3532.method_15350(age / 8, 0, 1);
            sword(ms, vcp, light, 1 - t, now, fp);
            if (gavelOn)
                gavel(ms, vcp, light, blend * t);
        } else if (inCourt) {
            // Settled in court: full sword, and the gavel is never drawn.
            sword(ms, vcp, light, 1, now, fp);
        } else if (gavelOn) {
            gavel(ms, vcp, light, blend);
        }
    }

    static final Vector3f GAVEL_AXIS = new Vector3f(0, -0.1392f, -0.9903f).normalize(); // gavel handle, local

    public static int fpAimed, gavelSkips;

    /**
     * Cubic ease-out on an input clamped to 0..1: ease(0) = 0, ease(0.5) = 0.875, ease(1) = 1.
     */
    static float ease(float x) {
        float c = class_3532.method_15363(x, 0, 1);
        return 1 - (1 - c) * (1 - c) * (1 - c);
    }

    /**
     * Move flag bits 8 and 16; bit 8 selects the summon timing.
     */
    static final int MOVES = 24;

    public static int swordDraws, swordDrawsInCourt, swordDrawsFp;

    /**
     * Move animation: {@code [scale, vertical offset]} while a move flag is set or shortly after it
     * was cleared; {@code null} if none is running.
     */
    static float[] move(int id, int flags) {
        // Keyed by the id exactly as passed; draw passes it with bit 30 cleared.
        double[] ds = CHANGED.get(id);
        if (ds == null)
            return null;
        double age = ClientState.now() - ds[0];
        int oldFlags = (int) ds[1];
        boolean moving = (flags & MOVES) != 0;
        boolean ending = (oldFlags & MOVES) != 0 && !moving;
        // Bit 8 in either the new or the old flags keeps the summon profile through the ending, so
        // the end starts from the scale the move reached.
        boolean summon = ((flags | oldFlags) & MOVES & 8) != 0;
        // Summon grows scale from 1 to 5 over 10 units; otherwise from 1 to 6 over 7 units.
        float to = summon ? 5f : 6f, dur = summon ? 10f : 7f;
        if (moving) {
            float p = (float) class_3532.method_15350(age / dur, 0, 1);
            // Scale eases out while the vertical offset follows a smoothstep from -0.3 down to
            // -2.95.
            return new float[] {1 + (to - 1) * ease(p), -0.3f - 2.65f * (p * p * (3 - 2 * p))};
        }
        // After the flag clears, the offset rises from -2.95 to -0.6 over 3 units. Scale holds at
        // its target until age 4, returns to 1 by age 10, and the move ends at age 11.
        if (ending && age < 11) {
            float p = (float) class_3532.method_15350(age / 3, 0, 1);
            float q = (float) class_3532.method_15350((age - 4) / 6, 0, 1);
            return new float[] {to + (1 - to) * q, -2.95f + 2.35f * p * p};
        }
        return null;
    }

    /** Classic gavel at {@code scale}, with a golden band and seal band. */
    static void gavel(class_4587 ms, class_4597 vcp, int L, float scale) {
        // Scales under 0.02 count as invisible and emit nothing.
        if (scale < 0.02f)
            return;
        ms.method_22903();
        ms.method_22907(class_7833.field_40714.rotationDegrees(-8));
        ms.method_22905(scale, scale, scale);
        class_4588 buffer = vcp.getBuffer(HgDraw.solid());
        // Handle along +Z
        HgDraw.box(ms, buffer, -0.03f, -0.03f, -0.10f, 0.03f, 0.03f, 0.40f, GavelRender.WOOD, L);
        HgDraw.box(ms, buffer, -0.04f, -0.04f, -0.135f, 0.04f, 0.04f, -0.095f, GavelRender.HEAD_DK, L); // knob
        HgDraw.box(ms, buffer, -0.042f, -0.042f, 0.36f, 0.042f, 0.042f, 0.395f, GavelRender.GOLD, L); // gold band
        // Head: octagonal drum along Y at the handle's end
        float top = 0.47f;
        // octo builds a drum upright in Y, so the head lies across the handle. Its 0.080 radius
        // around z = 0.47 overlaps the handle end at 0.40.
        HgDraw.octo(ms, buffer, 0, 0, top, 0.080f, 0.162f, 0, GavelRender.HEAD, 1, L);
        HgDraw.octo(ms, buffer, 0, 0, top, 0.087f, 0.045f, 0, GavelRender.GOLD, 1, L); // seal band
        for (int s = -1; s <= 1; s += 2) { // rings
            // Rings at y = ±0.054 sit on the head; those at ±0.170 sit just past its ends at
            // ±0.162.
            HgDraw.octo(ms, buffer, 0, s * 0.054, top, 0.084f, 0.009f, 0, GavelRender.HEAD_DK, 1, L);
            HgDraw.octo(ms, buffer, 0, s * 0.170, top, 0.070f, 0.012f, 0, GavelRender.HEAD_DK, 1, L);
        }
        for (int s = -1; s <= 1; s += 2) {
            // Cross marks on both X faces at x = ±0.083, just outside the head's 0.080 radius.
            HgDraw.box(ms, buffer, s * 0.083f - 0.012f, -0.034f, top - 0.008f, s * 0.083f + 0.012f, 0.034f, top + 0.008f, GavelRender.CROSS, L);
            HgDraw.box(ms, buffer, s * 0.083f - 0.012f, -0.008f, top - 0.032f, s * 0.083f + 0.012f, 0.008f, top + 0.032f, GavelRender.CROSS, L);
        }
        // Cross straddling the head's far face at top + 0.080.
        HgDraw.box(ms, buffer, -0.008f, -0.034f, top + 0.075f, 0.008f, 0.034f, top + 0.095f, GavelRender.CROSS, L);
        HgDraw.box(ms, buffer, -0.032f, -0.008f, top + 0.075f, 0.032f, 0.008f, top + 0.095f, GavelRender.CROSS, L);
        ms.method_22909();
    }

    /**
     * Sword at uniform scale {@code k}. First person: re-based upright and drawn via
     * {@link ExecSword#drawFp}; third person: tilted and handed to {@link ExecSword#capture}.
     */
    static void sword(class_4587 ms, class_4597 vcp, int L, float k, double now, boolean fp) {
        if (k < 0.02f)
            return;
        ms.method_22903();
        if (fp) {
            // First person discards the current rotation; third person keeps it and adds a 10
            // degree tilt.
            uprightFp(ms);
            ExecSword.drawFp(ms, vcp, k);
        } else {
            ms.method_22907(class_7833.field_40714.rotationDegrees(-10));
            ExecSword.capture(ms, k);
        }
        ms.method_22909();
    }

    /**
     * Re-bases the current frame for the blade: keeps the translation and part of the scale, but
     * discards the gavel alignment and points the blade upward, tilted slightly backwards.
     */
    static void uprightFp(class_4587 ms) {
        // The pose matrix is rewritten in place; the caller's push/pop restores it.
        Matrix4f matrix4f = ms.method_23760().method_23761();
        Vector3f vector3f = matrix4f.transformPosition(new Vector3f());
        // Length of the transformed X axis, taken as the current scale and reduced to 60%.
        float size = new Vector3f(matrix4f.m00(), matrix4f.m01(), matrix4f.m02()).length() * 0.60f;
        Vector3f up = new Vector3f(-0.16f, 1, -0.24f).normalize(); // slightly backwards
        Vector3f side = new Vector3f(1, 0.08f, 0.30f);
        // Gram-Schmidt: side loses its component along up, then across = up × side completes a
        // right-handed basis. This maps the blade's local Z onto up.
        side.sub(new Vector3f(up).mul(side.dot(up))).normalize();
        Vector3f across = new Vector3f(up).cross(side).normalize();
        Matrix3f basis = new Matrix3f(side, across, up);
        matrix4f.identity().translate(vector3f).mul(new Matrix4f(basis)).scale(size);
        // The normal matrix gets the same basis without scale, so lighting follows the new
        // orientation.
        ms.method_23760().method_23762().set(basis);
    }

    /** Current sword hold amount (0..1). */
    static float swordHold(int id, int flags) {
        boolean inCourt = (flags & 4) != 0;
        // Bit 30 is not cleared here, so the id must be given as recorded.
        double[] ds = CHANGED.get(id);
        double age = ds == null ? 99 : ClientState.now() - ds[0];
        boolean oldCourt = ds != null && ((int) ds[1] & 4) != 0;
        if (inCourt)
            return oldCourt ? 1 : ease((float) class_3532.method_15350(age / 12, 0, 1));
        // Falls linearly to 0 over 8 units, e.g. 0.5 at age 4.
        if (oldCourt && age < 8)
            return 1 - (float) (age / 8);
        return 0;
    }

    // -- palette -------------------------------------------------------------
    static final int WOOD = 0x6a321e, HEAD = 0x7e3424, HEAD_DK = 0x3e160e, GOLD = 0xd9b04a, CROSS = 0x070607;
    /** Enlarged scale of the gavel. */
    public static final float BIG = 3.2f;

    public static int tpDraws, fpDraws;
}

package net.quatero.technique.okkotsu.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.technique.okkotsu.CopyBreak;
import net.quatero.technique.okkotsu.RikaEntity;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_5944;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** First-person state and view-space helpers for the copy effects. */
@Environment(EnvType.CLIENT)
public final class CopyFp {

    // per kind: [near0, near1, aimFade, aimR0, aimR1, aimFar]
    public static final float BODY_NEAR0 = 1.2f, BODY_NEAR1 = 2.5f, ARM_NEAR0 = 0.2f, ARM_NEAR1 = 0.55f, FX_NEAR0 = 0.3f, FX_NEAR1 = 0.9f, LOVE_NEAR0 = 0.5f, LOVE_NEAR1 = 1.4f, AIM_R0 = 0.13f, AIM_R1 = 0.24f, RIKA_AIM_FAR = 7f;
    /** Distance band over which volume() fades in. */
    public static final float VOL_IN = 0.3f, VOL_OUT = 1.8f;
    /** Orb placement in front of the camera. */
    public static final float ORB_DOWN_DEG = 12.5f, ORB_LEFT_DEG = 8f, ORB_DIST = 1.7f, ORB_TOP_DEG = 8f;
    public static boolean probeHide, off;

    @Nullable
    public static class_5944 RIKA;

    static int owner = -1, kind;
    public static final int NONE = 0, FX = 1, LOVE = 2, RIKA_BODY = 3, RIKA_AIM = 4, SWING = 5, HIT = 6;

    public static final float SWING_AIM_FAR = 8f;
    static float aimFade = 1;

    /** First person (or forced via "fptp") with a camera entity and a world. */
    static boolean view() {
        class_310 mc = class_310.method_1551();
        // These null checks let mine() use the camera entity and world without further checks.
        if (off || CopyBreak.on("fpview") || mc.method_1560() == null || mc.field_1687 == null) return false;
        return mc.field_1690.method_31044().method_31034() || CopyBreak.on("fptp");
    }

    /** True when the id is the camera entity or a Rika it owns, while in first person. */
    static boolean mine(int id) {
        // Negative ids such as the probe's -1 are never the viewer's.
        if (id < 0 || !view()) return false;
        class_310 mc = class_310.method_1551();
        class_1297 v = mc.method_1560();
        if (id == v.method_5628()) return true;
        if (mc.field_1687.method_8469(id) instanceof RikaEntity r) return rikaOk(r, v);
        return false;
    }

    static boolean mineRika(RikaEntity r) {
        if (!view()) return false;
        class_310 mc = class_310.method_1551();
        return rikaOk(r, mc.method_1560());
    }

    private static boolean rikaOk(RikaEntity r, class_1297 cam) {
        return CopyBreak.on("fpothers") || cam.method_5667().equals(r.trackedOwner());
    }

    static void set(int ownerId, int k) {
        owner = ownerId;
        kind = k;
        // Every new kind starts with the aim fully visible.
        aimFade = 1;
    }

    static void clear() {
        owner = -1;
        kind = NONE;
        aimFade = 1;
    }

    /** Fades the aim out as age goes from a to b. */
    static void lasting(float age, float a, float b) {
        // Gives 1 up to age a and 0 from age b on.
        aimFade = 1 - (float) smooth(a, b, age);
    }

    static boolean on() {
        return kind != NONE && mine(owner);
    }

    /**
     * One array is returned to every caller while inactive, so callers must not write to it.
     */
    private static final float[] ZERO = new float[6];

    /** This frame's first-person parameters, ZERO when inactive. */
    static float[] uniforms() {
        if (!on()) return ZERO;
        float af = aimFade;
        float[] u = switch (kind) {
            // A far limit of 100000 keeps the aim from being cut off by distance.
            case LOVE -> new float[]{LOVE_NEAR0, LOVE_NEAR1, af, AIM_R0, AIM_R1, 100_000f};
            // Body hides the aim and aim shows it fully, ignoring aimFade.
            case RIKA_BODY -> new float[]{BODY_NEAR0, BODY_NEAR1, 0f, AIM_R0, AIM_R1, RIKA_AIM_FAR};
            case RIKA_AIM -> new float[]{BODY_NEAR0, BODY_NEAR1, 1f, AIM_R0, AIM_R1, RIKA_AIM_FAR};
            case SWING, HIT -> new float[]{FX_NEAR0, FX_NEAR1, af, AIM_R0, AIM_R1, SWING_AIM_FAR};
            default -> new float[]{FX_NEAR0, FX_NEAR1, 0f, AIM_R0, AIM_R1, 100_000f};
        };
        return u;
    }

    /** Volume factor by the camera's distance to a sphere's surface; 1 when inactive. */
    static float volume(class_243 at, double to) {
        // E.g. camera 2.0 from the center with to 1.0 gives d 1.0, t 0.467, factor about 0.45.
        return on() ? (float) smooth(VOL_IN, VOL_OUT,
                CopyGl.cam().method_1022(at) - to) : 1f;
    }

    /** Smoothstep of d between from and to. */
    static double smooth(double from, double to, double d) {
        double t = class_3532.method_15350((d - from) / (to - from), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /** World point from a view-space offset. */
    static class_243 view(class_4184 cam, double right, double up, double fwd) {
        // x is negated because "right" runs opposite to view-space +x; toView() undoes this, so
        // the two are inverses.
        Vector3f o = cam.method_23767().transform(
                new Vector3f((float) -right, (float) up, (float) fwd));
        return cam.method_19326().method_1031(o.x, o.y, o.z);
    }

    /** World point expressed in the camera's view space. */
    static Vector3f toView(class_4184 cam, class_243 p) {
        class_243 rel = p.method_1020(cam.method_19326());
        Vector3f v = new Quaternionf(cam.method_23767()).conjugate().transform(
                new Vector3f((float) rel.field_1352, (float) rel.field_1351, (float) rel.field_1350));
        // Negated to match the right-positive convention of view().
        return new Vector3f(-v.x, v.y, v.z);
    }

    /** Orb position down and to the left of view; its distance follows the hands when given. */
    static class_243 orbAt(class_4184 cam, @Nullable class_243 hands) {
        double elev = Math.tan(Math.toRadians(ORB_DOWN_DEG));
        double dist = ORB_DIST;
        if (hands != null) {
            // The hands' depth plus 0.35, kept between 1.2 and 2.2.
            dist = class_3532.method_15350(toView(cam, hands).z + 0.35, 1.2, 2.2);
        }
        // At distance 1.7 that is about 0.24 left and 0.38 down.
        return view(cam, -Math.tan(Math.toRadians(ORB_LEFT_DEG)) * dist, -elev * dist, dist);
    }

    /** Orb scale from its distance and angle off the view axis, relative to rFull, clamped to [0.08, 1]. */
    static float orbScale(class_4184 cam, class_243 at, float rFull) {
        Vector3f v = toView(cam, at);
        double dv = Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
        double tang = Math.sqrt(v.x * v.x + v.y * v.y);
        // Points behind the camera are treated as 0.1 ahead, and the angle never drops below 1.5
        // degrees.
        double sinA = Math.sin(Math.toRadians(Math.max(1.5, Math.toDegrees(Math.atan2(tang, Math.max(0.1, v.z))) - ORB_TOP_DEG)));
        // E.g. straight ahead at distance 2 with rFull 1 gives about 0.05, raised to 0.08.
        return (float) class_3532.method_15350(dv * sinA / Math.max(0.05, rFull), 0.08, 1.0);
    }

    private CopyFp() {}
}

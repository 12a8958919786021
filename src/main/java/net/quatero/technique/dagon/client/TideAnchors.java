package net.quatero.technique.dagon.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.technique.dagon.TideBreak;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Client cache of where the animated limbs are, captured each frame while a living entity
 * renders, so effects can come out of the tip / palm / forearm / elbow / belly / chest
 * instead of a guessed offset from the feet.
 *
 * <p>A bone-space point is transformed by the current pose matrix, then by the inverse of
 * the frame's base matrix to get a camera-relative position, and the camera position is
 * added to reach world space.
 */
@Environment(EnvType.CLIENT)
public final class TideAnchors {
    private TideAnchors() {}

    /** World positions and directions of an entity's limbs at its latest capture. */
    @Environment(EnvType.CLIENT)
    public static final class A {
        public long frame;
        /** Right fingertip and both hands. */
        public class_243 rTip = class_243.field_1353, rHand = class_243.field_1353, lHand = class_243.field_1353;
        /** Palms. */
        public class_243 rPalm = class_243.field_1353, lPalm = class_243.field_1353;
        /** Forearms and elbows. */
        public class_243 rFore = class_243.field_1353, lFore = class_243.field_1353, rElbow = class_243.field_1353, lElbow = class_243.field_1353;
        /** Belly, waist and chest. */
        public class_243 belly = class_243.field_1353, waist = class_243.field_1353, chest = class_243.field_1353;
        /** Head. */
        public class_243 head = class_243.field_1353;
        /** Unit arm-axis directions. */
        public class_243 rArm = new class_243(0, -1, 0), lArm = new class_243(0, -1, 0);
        /** Body forward and up directions at the latest capture. */
        public class_243 fwd = new class_243(0, 0, 1), up = new class_243(0, 1, 0);
    }

    /**
     * Entries are keyed by entity id. In this class only clear and forget remove them; staleness
     * is handled by the frame stamp in get.
     */
    static final Map<Integer, A> BY = new HashMap<>();
    /** Inverse of this frame's base matrix. */
    private static final Matrix4f BASE_INV = new Matrix4f();
    /** Camera world position this frame. */
    private static class_243 camPos = class_243.field_1353;
    /** Frame counter — each capture stamps its entity so stale anchors are ignored on read. */
    private static long frame;

    /** Current render-frame count. */
    static long frameNo() {
        return frame;
    }

    /** Call once per render frame, before any entity renders. */
    static void frame(class_4587 ms, class_4184 cam) {
        // This must run before any capture. point and dir use BASE_INV and camPos, and capture
        // stamps this counter.
        frame++;
        // Removing the base matrix leaves camera-relative coordinates; adding camPos in point then
        // gives world space.
        BASE_INV.set(ms.method_23760().method_23761()).invert();
        camPos = cam.method_19326();
    }

    /** True when the entity needs its limbs captured: requested by {@link TideFx} or playing a tide animation. */
    static boolean wanted(class_1309 e) {
        if (TideFx.wantsAnchors(e.method_5628())) return true;
        String anim = Anim.playing(e.method_5628());
        return anim != null && anim.startsWith("tide:");
    }

    /**
     * Records {@code e}'s current limb and body world positions from the renderer's biped model,
     * reusing one cached {@link A} per entity.
     */
    static void capture(class_1309 e, class_922<?, ?> r, class_4587 ms) {
        // Only biped models expose the arm, body and head parts read below. When skipped, the old
        // entry is left alone and get treats it as stale one frame later.
        if (!(r.method_4038() instanceof class_572<?> b) || !wanted(e) || TideBreak.on("vis")) return;
        A a = BY.computeIfAbsent(e.method_5628(), id -> new A());
        // Slim arms are narrower: the arm offset is 0.5 pixels instead of 1, and the palm and
        // forearm offset is 1.5 instead of 2.
        boolean slim = e instanceof class_742 pl && "slim".equals(pl.method_3121());
        float arm = slim ? 0.5f : 1f;
        float y = slim ? 1.5f : 2f;
        // Each part's transform is applied inside a push and pop, so the next part starts from the
        // entity's pose. Right-arm points use -arm and left-arm points +arm, mirroring each other.
        ms.method_22903(); b.field_3401.method_22703(ms); a.rHand = point(ms, -arm, 10.6f, 0); a.rTip = point(ms, -arm + 0.4f, 12.2f, -0.6f); a.rPalm = point(ms, -arm + y, 10.0f, -0.2f); a.rFore = point(ms, -arm - y - 0.2f, 7.5f, 0); a.rElbow = point(ms, -arm, 5.5f, 0); a.rArm = dir(ms, 0, 1, 0); ms.method_22909();
        ms.method_22903(); b.field_27433.method_22703(ms); a.lHand = point(ms, arm, 10.6f, 0); a.lPalm = point(ms, arm - y, 10.0f, -0.2f); a.lFore = point(ms, arm + y + 0.2f, 7.5f, 0); a.lElbow = point(ms, arm, 5.5f, 0); a.lArm = dir(ms, 0, 1, 0); ms.method_22909();
        // Model y grows downward here, so up is taken from -y and the head point sits at y = -4.
        ms.method_22903(); b.field_3391.method_22703(ms); a.belly = point(ms, 0, 8.5f, -2.3f); a.waist = point(ms, 0, 10.5f, 2.3f); a.chest = point(ms, 0, 3.5f, -2.3f); a.fwd = dir(ms, 0, 0, -1); a.up = dir(ms, 0, -1, 0); ms.method_22909();
        ms.method_22903(); b.field_3398.method_22703(ms); a.head = point(ms, 0, -4f, 0); ms.method_22909();
        a.frame = frame;
        TideClientState.anchorCaptures++;
    }

    /** Reusable {@link A} slot for {@code e}, stamped valid for this frame, for callers that fill it themselves. */
    public static A slot(class_1297 e) {
        // The entry is stamped valid before it is filled, so get returns it even if the caller
        // never writes to it.
        A a = BY.computeIfAbsent(e.method_5628(), id -> new A());
        a.frame = frame;
        TideClientState.anchorCaptures++;
        return a;
    }

    /** Model-space point in pixels under the current pose → world position. */
    public static class_243 point(class_4587 ms, float px, float py, float pz) {
        // Pixels are divided by 16 to give blocks, for example 10.6 px becomes 0.6625. w = 1 keeps
        // translation.
        Vector4f v = new Vector4f(px / 16.0F, py / 16.0F, pz / 16.0F, 1.0F);
        ms.method_23760().method_23761().transform(v);
        BASE_INV.transform(v);
        return new class_243(v.x + camPos.field_1352, v.y + camPos.field_1351, v.z + camPos.field_1350);
    }

    /** Model-space direction under the current pose → unit world direction (straight down if degenerate). */
    public static class_243 dir(class_4587 ms, float x, float y, float z) {
        // w = 0 drops translation, so only rotation and scale act on the direction.
        Vector4f v = new Vector4f(x, y, z, 0.0F);
        ms.method_23760().method_23761().transform(v);
        BASE_INV.transform(v);
        class_243 d = new class_243(v.x, v.y, v.z);
        // Normalizing a vector with squared length under 1e-9 is avoided; straight down is
        // returned instead.
        return d.method_1027() < 1e-09 ? new class_243(0, -1, 0) : d.method_1029();
    }

    /** The entity's anchor if it was captured this frame or the previous one, else null. */
    @Nullable
    public static A get(class_1297 e) {
        A a = BY.get(e.method_5628());
        // A one-frame tolerance applies: a capture at frame 10 is returned at frames 10 and 11 and
        // gives null at 12.
        return a != null && frame - a.frame <= 1L ? a : null;
    }

    /** True when {@code e} is the camera entity viewed in first person. */
    static boolean firstPersonSelf(class_1297 e) {
        class_310 mc = class_310.method_1551();
        return e == mc.method_1560() && mc.field_1690.method_31044().method_31034();
    }

    /** A point {@code (right, up, forward)} relative to the camera, rotated by the camera to world. */
    static class_243 view(class_4184 cam, float right, float up, float forward) {
        Vector3f v = cam.method_23767().transform(new Vector3f(-right, up, -forward));
        return cam.method_19326().method_1031(v.x, v.y, v.z);
    }

    /** Horizontal body facing: interpolated body yaw for living entities, else the entity yaw. */
    static class_243 bodyFwd(class_1297 e, float td) {
        return class_243.method_1030(0, e instanceof class_1309 l
                ? class_3532.method_16439(td, l.field_6220, l.field_6283) : e.method_5705(td));
    }

    /** Body-relative fallback: height fraction {@code h}, plus forward·fwd and sideways·side. */
    static class_243 guess(class_1297 e, float td, double side, double h, double fwd) {
        // rt is f turned 90° in the horizontal plane: (-z, 0, x).
        class_243 f = bodyFwd(e, td), rt = new class_243(-f.field_1350, 0, f.field_1352);
        // h is a fraction of entity height, so h = 0.78 on a 1.8-tall entity sits 1.404 above its
        // position.
        return e.method_30950(td).method_1031(0, e.method_17682() * h, 0).method_1019(f.method_1021(fwd)).method_1019(rt.method_1021(side));
    }

    /** Right fingertip: camera-relative in first person, else the anchor, else a guess. */
    static class_243 tip(class_1297 e, float td) {
        class_310 mc = class_310.method_1551();
        // In first person a fixed camera-relative point is used, even when an anchor exists.
        if (firstPersonSelf(e)) return view(mc.field_1773.method_19418(), 0.30f, -0.22f, -0.78f);
        A a = get(e);
        if (a != null) TideClientState.tipAnchored++; else TideClientState.tipGuessed++;
        return a != null ? a.rTip : guess(e, td, 0.38, 0.78, 0.62);
    }

    /** Right palm, pushed slightly along the arm axis: camera-relative in first person, else the anchor, else a guess. */
    static class_243 palm(class_1297 e, float td) {
        class_310 mc = class_310.method_1551();
        if (firstPersonSelf(e)) return view(mc.field_1773.method_19418(), 0.28f, -0.30f, -0.72f);
        A a = get(e);
        if (a != null) TideClientState.palmAnchored++; else TideClientState.palmGuessed++;
        // The anchored palm is pushed 0.12 blocks along the arm axis.
        return a != null ? a.rPalm.method_1019(a.rArm.method_1021(0.12)) : guess(e, td, 0.36, 0.70, 0.55);
    }

    /** Forearm on {@code side} (positive = right): camera-relative in first person, else the anchor, else a guess. */
    static class_243 forearm(class_1297 e, float td, int side) {
        class_310 mc = class_310.method_1551();
        if (firstPersonSelf(e)) return view(mc.field_1773.method_19418(), 0.46f * side, -0.45f, -0.45f);
        A a = get(e);
        // Any side that is not positive, including 0, reads the left forearm. The guess with side
        // 0 is centred.
        if (a != null) return side > 0 ? a.rFore : a.lFore;
        return guess(e, td, 0.55 * side, 0.60, 0.30);
    }

    /** Unit arm-axis direction on {@code side}, or the body facing when no anchor is available. */
    static class_243 arm(class_1297 e, float td, int side) {
        A a = get(e);
        // The fallback is the horizontal body facing, not an arm axis.
        return a != null ? (side > 0 ? a.rArm : a.lArm) : bodyFwd(e, td);
    }

    /** Belly point; guessed in first person or without an anchor. */
    static class_243 belly(class_1297 e, float td) {
        A a = get(e);
        // In first person the anchor is ignored even when present.
        return a != null && !firstPersonSelf(e) ? a.belly : guess(e, td, 0, 0.45, 0.20);
    }

    /** Waist point; guessed in first person or without an anchor. */
    static class_243 waist(class_1297 e, float td) {
        A a = get(e);
        return a != null && !firstPersonSelf(e) ? a.waist : guess(e, td, 0, 0.40, -0.20);
    }

    /** Drops the whole anchor cache. */
    static void clear() {
        BY.clear();
    }

    /** Drops one entity's anchor. */
    static void forget(int id) { BY.remove(id); }
}

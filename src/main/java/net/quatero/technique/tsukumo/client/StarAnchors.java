package net.quatero.technique.tsukumo.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.technique.tsukumo.StarBreak;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Posed attachment points for living entities. After a biped model is rendered, each animated part's
 * transform turns an offset around its pivot into a world-space point, so FX sit on the model's actual
 * hands, feet, head and body.
 *
 * <p>Captures are stamped with a frame counter so stale anchors are ignored. Entities without a fresh
 * capture fall back to a first-person view layout or a rough guess from body yaw.
 */
@Environment(EnvType.CLIENT)
public final class StarAnchors {

    /**
     * One entity's anchor snapshot. guess() and firstPerson() do not write every field (for
     * example rLeg and bodyUp), so those keep an earlier capture's values or these defaults.
     */
    @Environment(EnvType.CLIENT)
    public static final class A {

        public class_243 rHand = class_243.field_1353;
        public class_243 lHand = class_243.field_1353;
        public class_243 rFoot = class_243.field_1353;
        public class_243 lFoot = class_243.field_1353;
        public class_243 chest = class_243.field_1353;
        public class_243 face = class_243.field_1353;
        public class_243 lShoulder = class_243.field_1353;
        public class_243 rShoulder = class_243.field_1353;
        public class_243 back = class_243.field_1353;
        public class_243 hips = class_243.field_1353;
        public class_243 neck = class_243.field_1353;
        // Arm axes (shoulder → hand) for rings that sit flush around a limb
        public class_243 rArm = new class_243(0, -1, 0);
        public class_243 lArm = new class_243(0, -1, 0);
        public class_243 rLeg = new class_243(0, -1, 0); // outward (hips → foot) right-leg axis

        public class_243 headFwd = new class_243(0, 0, 1);
        public class_243 bodyFwd = new class_243(0, 0, 1);
        public class_243 bodyUp = new class_243(0, 1, 0);
        public long frame;
    }

    private StarAnchors() {}

    /**
     * Keyed by entity id. Entries are removed only by clear(), so get() judges staleness by the
     * frame stamp, not by whether an entry exists.
     */
    static final Map<Integer, A> BY = new HashMap<>();

    // --- capture window: entities animated by our techniques now -------------
    static final Set<Integer> OWNERS = new HashSet<>();

    /**
     * Reused every frame. frame() must run before any capture, because point() and dir() read this
     * matrix and camPos.
     */
    private static final Matrix4f BASE_INV = new Matrix4f();
    private static class_243 camPos = class_243.field_1353;
    private static long frame;

    // --- capture -------------------------------------------------------------

    static void frame(class_4587 matrices, class_4184 cam) {
        frame++;
        // Inverse of the frame's base matrix: maps a part's render-space point back to camera-relative world space
        BASE_INV.set(matrices.method_23760().method_23761()).invert();
        camPos = cam.method_19326();
    }

    static long frameNo() {
        return frame;
    }

    public static int captures;

    /** Capture only owners, entities with a live effect, or entities playing a star animation. */
    static boolean wanted(class_1309 e) {
        // Owners and entities with a live effect come first. For anything else, only a playing
        // animation named with the "star:" prefix qualifies, and a null animation does not.
        if (!OWNERS.contains(e.method_5628()) && !StarFx.active(e.method_5628())) {
            String anim = Anim.playing(e.method_5628());
            return anim != null && anim.startsWith("star:");
        }
        return true;
    }

    static void capture(class_1309 e, class_922<?, ?> renderer, class_4587 matrices) {
        // The parts read below exist only on biped models. Other models return before an entry is
        // created in BY.
        if (!(renderer.method_4038() instanceof class_572 model)) {
            return;
        }
        if (!wanted(e) || StarBreak.on("anchor")) {
            return;
        }
        // Reuses the previous entry, so a capture overwrites fields in place.
        A p = BY.computeIfAbsent(e.method_5628(), k -> new A());
        // Slim player arms are narrower, so the hand sits half as far sideways: 0.5 px is 0.03125
        // block, against 0.0625 for 1 px.
        float sx = e instanceof class_742 pl && "slim".equals(pl.method_3121()) ? 0.5F : 1.0F;
        // Finished world-space points, one part transform at a time.
        matrices.method_22903();
        // Each part gets a push/pop pair so the next part starts again from the entity's model
        // matrix. A missing pop would stack one limb's rotation onto the next limb.
        model.field_3401.method_22703(matrices); p.rHand = point(matrices, -sx, 10.8F, 0); p.rArm = dir(matrices, 0, 1, 0); matrices.method_22909();
        matrices.method_22903();
        model.field_27433.method_22703(matrices); p.lHand = point(matrices, +sx, 10.8F, 0); p.lArm = dir(matrices, 0, 1, 0); matrices.method_22909();
        matrices.method_22903();
        model.field_3392.method_22703(matrices); p.rFoot = point(matrices, 0, 11.2F, -0.6F); p.rLeg = dir(matrices, 0, 1, 0); matrices.method_22909();
        matrices.method_22903();
        model.field_3397.method_22703(matrices); p.lFoot = point(matrices, 0, 11.2F, -0.6F); matrices.method_22909();
        matrices.method_22903();
        // Part-local forward is -Z, the same side as the face offset's negative z.
        model.field_3398.method_22703(matrices); p.face = point(matrices, 0, -4.0F, -4.2F); p.headFwd = dir(matrices, 0, 0, -1); matrices.method_22909();
        matrices.method_22903();
        model.field_3391.method_22703(matrices);
        p.chest = point(matrices, 0, 3.5F, -2.3F);
        p.neck = point(matrices, 0, 0.3F, 0);
        // Left/right shoulders sit well apart so a single-hand reach can pick
        // the right one; back + hips bracket a spine axis.
        p.lShoulder = point(matrices, 4.6F, 0.2F, 0.4F);
        p.rShoulder = point(matrices, -4.6F, 0.2F, 0.4F);
        p.back = point(matrices, 0, 4.5F, 2.6F);
        p.hips = point(matrices, 0, 11.5F, 0);
        p.bodyFwd = dir(matrices, 0, 0, -1);
        // Part-local +Y runs down the body (hips sit at +11.5), so up is -Y.
        p.bodyUp = dir(matrices, 0, -1, 0);
        matrices.method_22909();
        // Stamped only after every point is written, so get() never sees a half-filled capture
        // under the current frame.
        p.frame = frame;
        captures++;
    }

    /** A part-local offset (pixels) → world point. Mirrors that part's vertex transform on the CPU. */
    private static class_243 point(class_4587 matrices, float px, float py, float pz) {
        // Model pixels to blocks: 10.8 px becomes 0.675. w=1 lets the translation apply.
        Vector4f v = new Vector4f(px / 16f, py / 16f, pz / 16f, 1);
        matrices.method_23760().method_23761().transform(v);
        BASE_INV.transform(v);
        // After BASE_INV the point is camera-relative. Adding camPos turns it into a world
        // coordinate.
        return new class_243(v.x + camPos.field_1352, v.y + camPos.field_1351, v.z + camPos.field_1350);
    }

    /** A part-local DIRECTION (w=0, rotation only) → world unit direction. */
    private static class_243 dir(class_4587 matrices, float x, float y, float z) {
        // w=0 drops the translation, so only the rotation applies.
        Vector4f v = new Vector4f(x, y, z, 0);
        matrices.method_23760().method_23761().transform(v);
        BASE_INV.transform(v);
        class_243 d = new class_243(v.x, v.y, v.z);
        // A near-zero result falls back to straight down instead of being normalized.
        return d.method_1027() < 1e-9 ? new class_243(0, -1, 0) : d.method_1029();
    }

    // --- frame snapshot ------------------------------------------------------

    public static A get(class_1297 e) {
        A p = BY.get(e.method_5628());
        // Accepts this frame's or the previous frame's capture. At frame 100, a stamp of 99 passes
        // and 98 is rejected.
        return p != null && frame - p.frame <= 1 ? p : null;
    }

    /** Is this the camera entity seen through first person? */
    static boolean firstPersonSelf(class_1297 e) {
        class_310 mc = class_310.method_1551();

        return e == mc.method_1560() && mc.field_1690.method_31044().method_31034();
    }

    /**
     * Camera-local offset (right, up, forward — toward the crosshair) → world. In first person the
     * rigged hands are not drawn and the camera sits on the head, so anchors follow the view instead.
     */
    static class_243 view(class_4184 cam, float right, float up, float fwd) {
        Vector3f v = cam.method_23767().transform(new Vector3f(-right, up, -fwd));

        return cam.method_19326().method_1031(v.x, v.y, v.z);
    }

    /**
     * First-person snapshot: every anchor placed along the view, so effects appear where the player is
     * looking.
     */
    static A firstPerson(class_4184 cam) {
        // Written into the camera entity's entry and stamped, so get() on that entity returns this
        // layout for the rest of the frame.
        A p = BY.computeIfAbsent(class_310.method_1551().method_1560().method_5628(), k -> new A());

        // Resting spots in the view, settled lower-right like a held pose
        p.rHand = view(cam, 0.36F, -0.36F, -0.55F);
        p.lHand = view(cam, -0.36F, -0.36F, -0.55F);
        p.chest = view(cam, 0, -0.50F, -0.25F);
        p.face = view(cam, 0, 0, -0.15F);
        p.neck = view(cam, 0, -0.25F, 0.05F);
        p.lShoulder = view(cam, -0.32F, -0.30F, 0.05F);
        p.rShoulder = view(cam, 0.32F, -0.30F, 0.05F);
        p.back = view(cam, 0, -0.55F, 0.25F);
        p.hips = view(cam, 0, -0.95F, 0.05F);
        // Feet below the bottom of the view, where the body stands. view() already yields a world
        // point (camera pos + view basis), so camPos is not re-added.
        p.rFoot = view(cam, 0.15F, -1.55F, -0.2F);
        p.lFoot = view(cam, -0.15F, -1.55F, -0.2F);

        // Subtracting the camera position leaves a unit direction, because the camera rotation
        // keeps length.
        class_243 look = view(cam, 0, 0, -1).method_1020(cam.method_19326());

        p.rArm = look;
        p.lArm = look;
        p.headFwd = look;
        // Flattened to horizontal so the body direction does not tilt with view pitch.
        class_243 flat = look.method_18805(1, 0, 1);
        p.bodyFwd = flat.method_1027() < 1e-8 ? class_243.method_1030(0, cam.method_19330()) : flat.method_1029();
        p.frame = frame;

        return p;
    }

    /** Fallback: rough pose from body yaw (entities we never rendered). */
    static A guess(class_1309 e, float td) {
        // Stamped below, so a later get() in the same frame treats this guess as fresh.
        A p = BY.computeIfAbsent(e.method_5628(), k -> new A());
        class_243 pos = e.method_30950(td);
        class_243 fwd = class_243.method_1030(0, e.method_43078());
        class_243 right = fwd.method_1024(-(float) (Math.PI / 2));
        float h = e.method_17682();

        // Heights scale with the entity's height. With h = 1.8, the hands sit at 0.756, the
        // shoulders at 1.44 and the face at 1.62.
        p.rHand = pos.method_1019(right.method_1021(0.38)).method_1019(fwd.method_1021(0.2)).method_1031(0, h * 0.42, 0);
        p.lHand = pos.method_1019(right.method_1021(-0.38)).method_1019(fwd.method_1021(0.2)).method_1031(0, h * 0.42, 0);
        p.rFoot = pos.method_1019(right.method_1021(0.13)).method_1031(0, 0.08, 0);
        p.lFoot = pos.method_1019(right.method_1021(-0.13)).method_1031(0, 0.08, 0);
        p.chest = pos.method_1019(fwd.method_1021(0.15)).method_1031(0, h * 0.68, 0);
        p.neck = pos.method_1031(0, h * 0.82, 0);
        p.lShoulder = pos.method_1019(right.method_1021(-0.3)).method_1031(0, h * 0.80, 0);
        p.rShoulder = pos.method_1019(right.method_1021(0.3)).method_1031(0, h * 0.80, 0);
        p.back = pos.method_1019(fwd.method_1021(-0.17)).method_1031(0, h * 0.60, 0);
        p.hips = pos.method_1031(0, h * 0.42, 0);
        p.face = pos.method_1019(fwd.method_1021(0.25)).method_1031(0, h * 0.90, 0);
        p.bodyFwd = fwd;
        p.headFwd = class_243.method_1030(e.method_5695(td), e.method_5791());
        p.frame = frame;
        return p;
    }

    static A of(class_1309 e, class_4184 cam, float td) {
        // The camera owns the hands in first person
        if (firstPersonSelf(e)) {
            return firstPerson(cam);
        }

        // A fresh capture wins; otherwise estimate from body yaw.
        A p = get(e);

        return p != null ? p : guess(e, td);
    }

    static void clear() {
        BY.clear();
        OWNERS.clear();
    }
}

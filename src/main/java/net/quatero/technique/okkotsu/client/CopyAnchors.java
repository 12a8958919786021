package net.quatero.technique.okkotsu.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.render.CombatFx;
import net.quatero.technique.okkotsu.CopyBreak;
import net.quatero.technique.okkotsu.Katana;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_922;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

@Environment(EnvType.CLIENT)
public final class CopyAnchors {
    private CopyAnchors() { }

    /** joint positions in world space, plus a few unit directions. */
    @Environment(EnvType.CLIENT)
    public static final class A {
        public class_243 rHand = class_243.field_1353; // right fist centre
        public class_243 lHand = class_243.field_1353;
        public class_243 rPalm = class_243.field_1353;
        public class_243 lPalm = class_243.field_1353;
        public class_243 chest = class_243.field_1353;
        public class_243 face = class_243.field_1353; // eye line
        public class_243 mouth = class_243.field_1353;
        public class_243 rShoulderBack = class_243.field_1353; // right shoulder, behind it
        public class_243 bladeBase = class_243.field_1353; // grip end of the blade
        public class_243 bladeTip = class_243.field_1353; // point end of the blade
        public class_243 bladeUp = new class_243(0, 1, 0); // blade-cheek normal in world space
        public class_243 rForearm = class_243.field_1353; // part-way down the right forearm
        public class_243 rArm = new class_243(0, -1, 0); // right arm direction
        public class_243 lArm = new class_243(0, -1, 0);
        /** forward of the head. */
        public class_243 headFwd = new class_243(0, 0, 1);
        /**
         * get() treats anchors as stale once this lags the global counter by more than one.
         */
        public long frame; // frame counter of the last capture
        public boolean blade;
        /** frame counter of the last time the blade anchors were written, -1 if never. */
        public long bladeFrame = -1L;

        /** true when the blade anchors were written in the current frame. */
        public boolean bladeShown() { return this.bladeFrame == CopyAnchors.frame; }

        /** the blade anchors were written within the last three frames. */
        public boolean bladeRecent() { return this.bladeFrame >= 0 && CopyAnchors.frame - this.bladeFrame <= 3; }

        /** point between the palms, pushed out along the combined arm direction (head forward when the arms cancel out). */
        public class_243 palms() {
            class_243 s = this.rArm.method_1019(this.lArm);
            // If the arms point in opposite directions the sum is near zero, so head forward is
            // used instead of normalizing a near-zero vector.
            class_243 dir = s.method_1027() < 1.0E-6 ? this.headFwd : s.method_1029();
            // The midpoint of the palms is pushed 0.22 blocks out along that direction.
            return this.rPalm.method_1019(this.lPalm).method_1021(0.5).method_1019(dir.method_1021(0.22));
        }
    }

    /** entityId -> anchors. */
    static final Map<Integer, A> BY = new HashMap<>();

    private static final Matrix4f BASE_INV = new Matrix4f();
    private static class_243 camPos = class_243.field_1353;
    private static long frame;

    /** number of model captures done. */
    public static int captures;
    /** blade length seen in the world pass, min/max over all frames. */
    public static double bladeLenMin = 1.0e9;
    /**
     * Min starts high and max at zero so the first world-pass sample sets both.
     */
    public static double bladeLenMax = 0;

    /** starts a new anchor frame: stores the inverse base pose and the camera position and arms the world pass. */
    static void frame(class_4587 matrices, class_4184 cam) {
        CopyAnchors.frame++;
        // The inverse of the frame's base pose. point, toWorld and dir run model matrices through
        // it to get camera-relative coordinates, so this must run before any capture in the frame
        // or anchors use the previous frame's pose and camera.
        BASE_INV.set(matrices.method_23760().method_23761()).invert();
        CopyAnchors.camPos = cam.method_19326();
        // Clears a model render armed in the previous frame so it cannot anchor in this one.
        CopyAnchors.cur = -1;
        CopyAnchors.inWorld = true;
    }

    /** end of the world render pass: later renders must not anchor. */
    static void worldEnd() {
        // Item and model renders after the world pass (for example hand or GUI) must not overwrite
        // world anchors.
        CopyAnchors.inWorld = false;
        CopyAnchors.cur = -1;
    }

    /** id of the entity being model-rendered, -1 when none (or a ghost render). */
    static int cur = -1;
    /** inside the world render pass? */
    static boolean inWorld;

    /** last blade base/tip in world space per entity, as computed by the blade renderer. */
    @Environment(EnvType.CLIENT)
    public static final class Held { public class_243 base = class_243.field_1353; public class_243 tip = class_243.field_1353; public long frame = -1L; public int count; }
    public static final Map<Integer, Held> HELD = new HashMap<>();

    /** blade base/tip/up from the item renderer, in its model space. Always feeds HELD; the blade anchors of A only when OLD is off. */
    @Nullable
    static A held(class_811 mode, Matrix4f pm, class_243 base, class_243 tip, class_243 up) {
        // first person: the camera entity holds the blade; otherwise only inside the world pass while a model render is armed.
        class_310 mc = class_310.method_1551();
        int id;
        // In first person the camera entity holds the blade, so neither the world pass nor an
        // armed render is required.
        if (mode.method_29998()) {
            if (mc.method_1560() == null) return null;
            id = mc.method_1560().method_5628();
        } else {
            if (!CopyAnchors.inWorld || CopyAnchors.cur < 0) return null;
            id = CopyAnchors.cur;
        }
        // HELD is written even when A's blade anchors are not. Count grows by one per item render.
        Held h = CopyAnchors.HELD.computeIfAbsent(id, _i -> new Held());
        h.base = CopyAnchors.toWorld(pm, (float) base.field_1352, (float) base.field_1351, (float) base.field_1350);
        h.tip = CopyAnchors.toWorld(pm, (float) tip.field_1352, (float) tip.field_1351, (float) tip.field_1350);
        h.frame = CopyAnchors.frame;
        h.count++;
        A a = CopyAnchors.BY.computeIfAbsent(id, _i -> new A());
        // In legacy mode HELD is still updated, but the blade anchors of A are left to
        // oldBladeChain.
        if (CopyAnchors.OLD) return a; // legacy mode: the blade anchors come from oldBladeChain
        a.bladeBase = h.base;
        a.bladeTip = h.tip;
        // blade-cheek normal: the model direction through PM and back out of the base pose.
        Vector4f n = new Vector4f((float) up.field_1352, (float) up.field_1351, (float) up.field_1350, 0f);
        // w = 0 drops translation, so only rotation and scale reach the normal.
        pm.transform(n);
        BASE_INV.transform(n);
        class_243 nn = new class_243(n.x, n.y, n.z);
        // A degenerate normal falls back to world up, whereas dir falls back to straight down.
        a.bladeUp = nn.method_1027() < 1.0E-9 ? new class_243(0, 1, 0) : nn.method_1029();
        a.bladeFrame = CopyAnchors.frame;
        // blade length stats only from the world pass
        if (!mode.method_29998()) {
            double len = h.tip.method_1022(h.base);
            CopyAnchors.bladeLenMin = Math.min(CopyAnchors.bladeLenMin, len);
            CopyAnchors.bladeLenMax = Math.max(CopyAnchors.bladeLenMax, len);
        }
        return a;
    }

    /** current anchor frame counter. */
    static long frameNo() { return CopyAnchors.frame; }

    /** is this a ghost render (global ghost alpha or a ghost image of the entity)? */
    static boolean ghostRender(class_1309 entity) {
        return CombatFx.ghostAlpha > 0.0F || TechniqueClientModule.ghostAny(entity);
    }

    /** a model render begins: arm the capture for this entity. Ghost renders are not anchored unless OLD is on. */
    static void renderStart(class_1309 entity) {
        // With cur at -1, held() returns null for every non-first-person item render until the
        // next renderStart.
        CopyAnchors.cur = CopyAnchors.ghostRender(entity) && !CopyAnchors.OLD ? -1 : entity.method_5628();
    }

    /** who to capture anchors for: whoever carries the katana, or is part of the Copy flow. */
    static boolean wanted(class_1309 entity) {
        if (Katana.inHand(entity)) return true;
        if (CopyFx.active(entity.method_5628())) return true;
        String anim = Anim.playing(entity.method_5628());
        return anim != null && anim.startsWith("copy:");
    }

    /** walks the humanoid model parts and records the joints in world space. */
    static void capture(class_1309 entity, class_922<?, ?> renderer, class_4587 matrices) {
        // Cheap type and interest checks come first. Ghost renders are skipped unless legacy mode
        // anchors them too.
        if (!(renderer.method_4038() instanceof class_572<?> model)) return;
        if (!CopyAnchors.wanted(entity)) return;
        if (CopyBreak.on("anchor")) return;
        if (CopyAnchors.ghostRender(entity) && !CopyAnchors.OLD) return;

        A a = CopyAnchors.BY.computeIfAbsent(entity.method_5628(), _i -> new A());
        // Slim arms are one pixel narrower. The palm lands at x = 1 pixel either way: slim -0.5 +
        // 1.5 = 1.0, wide -1.0 + 2.0 = 1.0.
        boolean slim = entity instanceof class_742 cp && "slim".equals(cp.method_3121());
        float arm45 = slim ? 0.5F : 1.0F;
        float span = slim ? 1.5F : 2.0F;

        // right arm: fist, palm, forearm, arm direction, and in legacy mode the blade chain.
        matrices.method_22903();
        model.field_3401.method_22703(matrices);
        a.rHand = CopyAnchors.point(matrices, -arm45, 10.6F, 0F);
        a.rPalm = CopyAnchors.point(matrices, -arm45 + span, 10.0F, -0.2F);
        a.rForearm = CopyAnchors.point(matrices, -arm45, 7.5F, 0F);
        a.rArm = CopyAnchors.dir(matrices, 0, 1, 0);
        // This must run before the pop, while the right-arm transform is on the stack. The pop
        // also discards the item transforms it adds.
        if (CopyAnchors.OLD) CopyAnchors.oldBladeChain(a, matrices);
        matrices.method_22909();

        matrices.method_22903();
        model.field_27433.method_22703(matrices);
        a.lHand = CopyAnchors.point(matrices, arm45, 10.6F, 0F);
        a.lPalm = CopyAnchors.point(matrices, arm45 - span, 10.0F, -0.2F);
        a.lArm = CopyAnchors.dir(matrices, 0, 1, 0);
        matrices.method_22909();

        matrices.method_22903();
        model.field_3398.method_22703(matrices);
        a.face = CopyAnchors.point(matrices, 0, -4.0F, -4.2F);
        a.mouth = CopyAnchors.point(matrices, 0, -1.6F, -4.3F);
        a.headFwd = CopyAnchors.dir(matrices, 0, 0, -1);
        matrices.method_22909();

        matrices.method_22903();
        model.field_3391.method_22703(matrices);
        a.chest = CopyAnchors.point(matrices, 0, 3.5F, -2.3F);
        a.rShoulderBack = CopyAnchors.point(matrices, -5.5F, 2.0F, 4.5F);
        matrices.method_22909();

        a.blade = Katana.inHand(entity);
        a.frame = CopyAnchors.frame;
        CopyAnchors.captures++;
    }

    /** legacy blade anchors: from the right arm through the held-item transform into the katana model. */
    private static void oldBladeChain(A a, class_4587 matrices) {
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
        matrices.method_46416(0.0625F, 0.125F, -0.625F);
        matrices.method_46416(0.0F, 0.306875F, 0.0340625F);
        matrices.method_22907(new Quaternionf().rotationXYZ(0.0F, (float) Math.toRadians(-90.0), (float) Math.toRadians(55.0)));
        matrices.method_22905(1.067F, 1.067F, 1.067F);
        matrices.method_46416(-0.5F, -0.5F, -0.5F);
        class_243 b = KatanaItemRenderer.bladeBase();
        class_243 t = KatanaItemRenderer.bladeTip();
        // Coordinates are scaled by 256 here and by 1/256 inside point(), so a model value of 0.5
        // stays 0.5 before the matrix.
        a.bladeBase = CopyAnchors.point(matrices, (float) b.field_1352 * 256F, (float) b.field_1351 * 256F, (float) b.field_1350 * 256F, true);
        a.bladeTip = CopyAnchors.point(matrices, (float) t.field_1352 * 256F, (float) t.field_1351 * 256F, (float) t.field_1350 * 256F, true);
        class_243 up = KatanaItemRenderer.heldEdge();
        a.bladeUp = CopyAnchors.dir(matrices, (float) up.field_1352, (float) up.field_1351, (float) up.field_1350);
        a.bladeFrame = CopyAnchors.frame;
    }

    /** legacy mode: blade anchors from the model arm chain, ghost renders anchored too. */
    static final boolean OLD = CopyBreak.on("ghostanchor");

    /** point through the current model-stack matrix -> world space. */
    private static class_243 point(class_4587 matrices, float px, float py, float pz) { return CopyAnchors.point(matrices, px, py, pz, false); }

    private static class_243 point(class_4587 matrices, float px, float py, float pz, boolean model) {
        // Sixteen part pixels make one block, so 10.6 pixels become 0.6625.
        final float scale = model ? 1f / 256f : 0.0625F; // 1/256 for raw model coordinates, 1/16 for part pixels
        Vector4f p = new Vector4f(px * scale, py * scale, pz * scale, 1f);
        matrices.method_23760().method_23761().transform(p);
        BASE_INV.transform(p);
        // Undoing the base pose leaves the point relative to the camera position stored in
        // frame(). Adding camPos gives world coordinates.
        return new class_243(p.x + CopyAnchors.camPos.field_1352, p.y + CopyAnchors.camPos.field_1351, p.z + CopyAnchors.camPos.field_1350);
    }

    /** a point through the given pose -> world space. */
    static class_243 toWorld(Matrix4f pose, float x, float y, float z) {
        Vector4f p = new Vector4f(x, y, z, 1f);
        pose.transform(p);
        BASE_INV.transform(p);
        return new class_243(p.x + CopyAnchors.camPos.field_1352, p.y + CopyAnchors.camPos.field_1351, p.z + CopyAnchors.camPos.field_1350);
    }

    /** unit direction through the current matrix (translation dropped); straight down when degenerate. */
    private static class_243 dir(class_4587 matrices, float x, float y, float z) {
        Vector4f n = new Vector4f(x, y, z, 0f);
        matrices.method_23760().method_23761().transform(n);
        BASE_INV.transform(n);
        class_243 d = new class_243(n.x, n.y, n.z);
        return d.method_1027() < 1.0E-9 ? new class_243(0, -1, 0) : d.method_1029();
    }

    /** entity's anchors, null when older than one frame. */
    public static A get(class_1297 entity) {
        A a = CopyAnchors.BY.get(entity.method_5628());
        // Anchors from this frame or the previous one are returned. Unknown entities also give
        // null.
        return a != null && CopyAnchors.frame - a.frame <= 1 ? a : null;
    }

    /** is this entity the camera entity viewed in first person? */
    static boolean firstPersonSelf(class_1297 entity) {
        class_310 mc = class_310.method_1551();
        return entity == mc.method_1560() && mc.field_1690.method_31044().method_31034();
    }

    /** camera-local offset -> world, through the camera rotation. */
    static class_243 view(class_4184 cam, float x, float y, float z) {
        // As used in firstPerson, positive x is toward the right hand and negative z is ahead of
        // the view.
        Vector3f v = cam.method_23767().transform(new Vector3f(-x, y, -z));
        return cam.method_19326().method_1031(v.x, v.y, v.z);
    }

    /** first-person anchors for the camera entity, placed at fixed camera-relative offsets. */
    static A firstPerson(class_4184 cam) {
        // Requires a camera entity. There is no null check here, unlike held().
        int id = class_310.method_1551().method_1560().method_5628();
        A a = CopyAnchors.BY.computeIfAbsent(id, _i -> new A());
        a.rHand = CopyAnchors.view(cam, 0.42F, -0.42F, -0.62F);
        a.lHand = CopyAnchors.view(cam, -0.42F, -0.42F, -0.62F);
        a.rForearm = CopyAnchors.view(cam, 0.5F, -0.6F, -0.3F);
        a.rPalm = CopyAnchors.view(cam, 0.16F, -0.28F, -0.72F);
        a.lPalm = CopyAnchors.view(cam, -0.16F, -0.28F, -0.72F);
        a.chest = CopyAnchors.view(cam, 0.0F, -0.5F, -0.3F);
        a.face = CopyAnchors.view(cam, 0.0F, 0.0F, -0.15F);
        a.mouth = CopyAnchors.view(cam, 0.0F, -0.08F, -0.2F);
        a.rShoulderBack = CopyAnchors.view(cam, 0.55F, -0.1F, 0.35F);
        // fixed blade only when no recent blade anchors were written by the renderer
        if (!a.bladeRecent()) {
            a.bladeBase = CopyAnchors.view(cam, 0.5F, -0.48F, -0.7F);
            a.bladeTip = CopyAnchors.view(cam, 0.18F, 0.05F, -1.45F);
            a.bladeUp = cam.method_19326().method_1020(CopyAnchors.view(cam, 0, -1, 0)).method_1029().method_22882();
        }
        // in first person all directions point along the view
        class_243 fwd = CopyAnchors.view(cam, 0, 0, -1).method_1020(cam.method_19326());
        // The three directions share one immutable vector.
        a.rArm = fwd;
        a.lArm = fwd;
        a.headFwd = fwd;
        a.blade = true;
        a.frame = CopyAnchors.frame;
        return a;
    }

    /** drop all anchors. */
    static void clear() {
        CopyAnchors.BY.clear();
        CopyAnchors.HELD.clear();
        KatanaFx.DRAWN.clear();
    }
}

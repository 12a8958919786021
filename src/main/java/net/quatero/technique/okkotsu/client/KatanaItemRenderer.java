/*
 * Draws the katana item as a dynamic item renderer, using a quad mesh that KatanaModel builds once
 * and the class caches, and provides geometry helpers (blade base and tip, held edge direction,
 * extents, a first-person projection) derived from the same origin, axis and edge constants.
 * Rendering runs in a fixed order: an optional half-turn flip for held modes, anchor lookup, the
 * main textured pass, the first-person shell effect, then an optional tinted sheen pass over the
 * blade quads. The static HAND_FLIP switch is shared by the flip, bladeTip and heldEdge, so they
 * all agree on which side the edge faces.
 */
package net.quatero.technique.okkotsu.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.render.PostFx;
import net.quatero.technique.okkotsu.CopyBreak;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4668;
import net.minecraft.class_5944;
import net.minecraft.class_804;
import net.minecraft.class_811;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the blade from the {@link KatanaModel} quads. Held modes also resolve
 * the {@link CopyAnchors#held} anchors and, when the sheen shader is loaded and
 * no shader pack is active, draw a second tinted pass over the blade quads.
 */
@Environment(EnvType.CLIENT)
public final class KatanaItemRenderer implements BuiltinItemRendererRegistry.DynamicItemRenderer {

    public static final class_2960 TEX = Quatero.id("textures/item/okkotsu_katana_3d.png");

    /** Sheen shader; the sheen pass is skipped while this is null. */
    public static @Nullable class_5944 SHEEN;

    /** The tsuka origin (px). */
    public static final class_243 ORIGIN_PX = new class_243(2.878, 2.878, 8.0);
    /**
     * Both vectors lie in the xy plane at 45°, with each component ±0.7071, and are perpendicular,
     * so EDGE scaling in the widen matrix leaves lengths along AXIS unchanged.
     */
    public static final class_243 AXIS = new class_243(1, 1, 0).method_1029(); // blade axis
    public static final class_243 EDGE = new class_243(1, -1, 0).method_1029(); // edge direction

    public static final float TP_TRANS_Y = 4.91f;
    public static final float TP_TRANS_Z = 0.545f;
    public static final float TP_SCALE = 1.0670f;

    /** Mirrors the held blade about its axis. */
    public static boolean HAND_FLIP = true;
    /** Render counters. */
    public static int draws, quads, sheens, flips;

    /**
     * Lazily built cache; null until the first mesh() call.
     */
    private static List<Q> mesh;

    /** Model scale factor; the "oldsize" switch shrinks the blade. */
    static double sizeK() { return CopyBreak.on("oldsize") ? 0.9214659869901245 : 1.0; }

    /** The emit quad: positions (blocks), normals, uvs and the model part index. */
    @Environment(EnvType.CLIENT)
    record Q(float[] p, float[] n, float[] uv, int part) {}

    /**
     * Builds the list on the first call and returns that same list on every later call, so a
     * change to sizeK() after the first build does not reach the mesh.
     */
    static List<Q> mesh() {
        if (mesh != null) return mesh;
        List<Q> list = new ArrayList<>();
        // Pixel units to blocks with the size switch applied; with sizeK 1.0 this is 0.0625.
        double s = sizeK() / 16.0;
        KatanaModel.Frame f = KatanaModel.Frame.of(ORIGIN_PX.method_1021(1 / 16.0), AXIS, EDGE, s);
        // Each callback delivers one quad of four vertices, which is flattened to xyz-interleaved
        // float arrays so emit can index vertex i at i*3.
        KatanaModel.build(f, 0, (p, n, uv, part) -> {
            float[] pp = new float[12], nn = new float[12];
            for (int i = 0; i < 4; i++) {
                pp[i * 3] = (float) p[i].field_1352;
                pp[i * 3 + 1] = (float) p[i].field_1351;
                pp[i * 3 + 2] = (float) p[i].field_1350;
                nn[i * 3] = (float) n[i].field_1352;
                nn[i * 3 + 1] = (float) n[i].field_1351;
                nn[i * 3 + 2] = (float) n[i].field_1350;
            }
            // The uv array is cloned so the stored quad keeps its own copy of the callback's
            // array.
            list.add(new Q(pp, nn, uv.clone(), part));
        });
        mesh = list;
        return list;
    }

    /** Blade base in block units. */
    static class_243 bladeBase() {
        // With sizeK 1.0: the origin moves 5.2 px along AXIS, about 3.677 px on x and y, giving
        // (6.555, 6.555, 8) px, or roughly (0.4097, 0.4097, 0.5) blocks.
        return ORIGIN_PX.method_1019(AXIS.method_1021(5.2f * sizeK())).method_1021(1 / 16.0);
    }

    /** Blade tip on the mesh edge side, in block units. */
    static class_243 bladeTipMesh() {
        // The -0.6 px edge offset places the tip where it sits in the unflipped mesh, matching the
        // coordinates that render passes to CopyAnchors.
        return ORIGIN_PX.method_1019(AXIS.method_1021(19.1f * sizeK())).method_1019(EDGE.method_1021(-0.6f * sizeK())).method_1021(1 / 16.0);
    }

    /** Blade tip; its edge offset follows {@link #HAND_FLIP}. */
    static class_243 bladeTip() {
        // A half turn about AXIS negates the edge component, so with the flip on, the tip's edge
        // offset changes sign to land where the flipped mesh puts it.
        double edgeSign = HAND_FLIP ? 1 : -1;
        return ORIGIN_PX.method_1019(AXIS.method_1021(19.1f * sizeK())).method_1019(EDGE.method_1021(edgeSign * 0.6f * sizeK())).method_1021(1 / 16.0);
    }

    /** The edge the held sword rides; flips with {@link #HAND_FLIP}. */
    public static class_243 heldEdge() { return HAND_FLIP ? EDGE.method_22882() : EDGE; }

    /** The held edge rotated by the first-person display transform. */
    public static Vector3f firstPersonEdge(class_804 t) {
        class_243 edge = heldEdge();
        return new Quaternionf().rotationXYZ((float) Math.toRadians(t.field_4287.x),
                (float) Math.toRadians(t.field_4287.y), (float) Math.toRadians(t.field_4287.z))
                .transform(new Vector3f((float) edge.field_1352, (float) edge.field_1351, (float) edge.field_1350)).normalize();
    }

    /** The held edge rotated by the third-person display transform. */
    public static Vector3f thirdPersonEdge(class_804 t) {
        // JOML post-multiplies, so the edge gets the display rotation first, then the half turn
        // about Y, then the -90° turn about X.
        var rot = new Quaternionf().rotationX((float) Math.toRadians(-90))
                .rotateY((float) Math.PI)
                .rotateXYZ((float) Math.toRadians(t.field_4287.x),
                        (float) Math.toRadians(t.field_4287.y), (float) Math.toRadians(t.field_4287.z));
        class_243 edge = heldEdge();
        return rot.transform(new Vector3f((float) edge.field_1352, (float) edge.field_1351, (float) edge.field_1350)).normalize();
    }

    /** Extents along the blade axis {@code {whole, blade, guard}} (blocks). */
    public static double[] dims() {
        // Sentinels: any real projection replaces them; a group with no matching vertex returns
        // about -2e9 as its extent.
        double aLo = 1e9, aHi = -1e9, bLo = 1e9, bHi = -1e9, gLo = 1e9, gHi = -1e9;
        double px = ORIGIN_PX.field_1352 / 16, py = ORIGIN_PX.field_1351 / 16;
        for (Q q : mesh()) for (int i = 0; i < 4; i++) {
            // Projects only the xy offset from the origin onto AXIS; AXIS has no z component, so z
            // never contributes.
            double along = (q.p[i * 3] - px) * AXIS.field_1352 + (q.p[i * 3 + 1] - py) * AXIS.field_1351;
            aLo = Math.min(aLo, along);
            aHi = Math.max(aHi, along);
            // Parts 0 to 2 count as blade and parts 5 and 6 as guard; the same blade test selects
            // the quads for the sheen pass.
            if (q.part <= 2) {
                bLo = Math.min(bLo, along);
                bHi = Math.max(bHi, along);
            }
            if (q.part == 5 || q.part == 6) {
                gLo = Math.min(gLo, along);
                gHi = Math.max(gHi, along);
            }
        }
        return new double[]{aHi - aLo, bHi - bLo, gHi - gLo};
    }

    /**
     * Projects the tip and the grip through the first-person transform:
     * {@code {tip screen y, grip screen y, nearest depth}}.
     */
    public static double[] firstPerson(class_804 t) {
        Quaternionf rot = new Quaternionf().rotationXYZ((float) Math.toRadians(t.field_4287.x),
                (float) Math.toRadians(t.field_4287.y), (float) Math.toRadians(t.field_4287.z));
        double[] screenY = new double[2];
        double nearest = 1e9;
        // Order matters: index 0 is the blade base, 1 the tsuka origin in blocks, 2 the flip-aware
        // tip.
        class_243[] points = {bladeBase().method_1021(1.0), ORIGIN_PX.method_1021(0.0625), bladeTip()};
        // A focal length for a 70° vertical field of view; about 1.428.
        double focal = 1.0 / Math.tan(Math.toRadians(35.0));
        for (int i = 0; i < 3; i++) {
            // Subtracting 0.5 centres the point in the item's unit cube before the display scale,
            // rotation and translation are applied.
            Vector3f v = new Vector3f((float) points[i].field_1352 - 0.5f, (float) points[i].field_1351 - 0.5f,
                    (float) points[i].field_1350 - 0.5f);
            v.mul(t.field_4285);
            rot.transform(v);
            v.add(t.field_4286);
            // first-person hand offset
            v.add(0.56f, -0.52f, -0.72f);
            // The view looks down -z, so depth is -z, and nearest takes the minimum over all three
            // points, the base included.
            nearest = Math.min(nearest, -v.z);
            // Points at or behind 0.01 depth get 99 instead of a projection, avoiding a divide by
            // near zero or a negative depth.
            double y = -v.z > 0.01 ? v.y * focal / -v.z : 99.0;
            // The base's screen y is computed but not stored; only the grip and tip y are
            // returned.
            if (i == 1) {
                screenY[1] = y;
            } else if (i == 2) {
                screenY[0] = y;
            }
        }
        return new double[]{screenY[0], screenY[1], nearest};
    }

    @Override
    public void render(class_1799 stack, class_811 mode, class_4587 ms, class_4597 vcp, int light, int overlay) {
        if (CopyBreak.on("flatitem")) return;
        draws++;
        Matrix4f pm = ms.method_23760().method_23761();
        Matrix3f nm = ms.method_23760().method_23762();
        // Held means first-person or one of the two third-person hand modes; only these get the
        // flip, anchors and sheen.
        boolean held = mode.method_29998() || mode == class_811.field_4320 || mode == class_811.field_4323;
        boolean flip = held && HAND_FLIP;
        // Push, move the origin to zero, rotate π about AXIS, move back: the blade spins in place
        // about its own axis.
        if (flip) {
            // rotate half a turn about the blade axis through the origin
            ms.method_22903();
            class_243 o = ORIGIN_PX.method_1021(0.0625);
            ms.method_22904(o.field_1352, o.field_1351, o.field_1350);
            ms.method_22907(new Quaternionf()
                    .rotationAxis(3.1415927f, (float) AXIS.field_1352, (float) AXIS.field_1351, (float) AXIS.field_1350));
            ms.method_22904(-o.field_1352, -o.field_1351, -o.field_1350);
            // The push created a new stack entry, so the matrices taken earlier belong to the
            // parent entry and must be fetched again.
            pm = ms.method_23760().method_23761();
            nm = ms.method_23760().method_23762();
            flips++;
        }
        // Anchors are computed with the flipped matrix but unflipped mesh points, so they follow
        // the blade as actually drawn.
        CopyAnchors.A anchors = held ? CopyAnchors.held(mode, pm, bladeBase(), bladeTipMesh(), EDGE) : null;
        class_4588 buffer = vcp.getBuffer(class_1921.method_23578(TEX));
        List<Q> list = mesh();
        // GUI mode only: scales 1.9× along EDGE and 1.5× in z about the origin, while leaving
        // length along AXIS alone.
        if (mode == class_811.field_4317) {
            // widen along the edge and thicken in z around the origin
            ms.method_22903();
            class_243 o = ORIGIN_PX.method_1021(0.0625);
            Matrix4f widen = new Matrix4f()
                    .translate((float) o.field_1352, (float) o.field_1351, (float) o.field_1350);
            class_243 e = EDGE;
            float k = 0.9f;
            // The xy block is I + k·e·eᵀ; with e = (0.7071, -0.7071) it is [[1.45, -0.45], [-0.45,
            // 1.45]], which maps AXIS to itself and EDGE to 1.9·EDGE.
            widen.mul(new Matrix4f(1.0f + k * (float) (e.field_1352 * e.field_1352),
                    k * (float) (e.field_1351 * e.field_1352), 0.0f, 0.0f,
                    k * (float) (e.field_1352 * e.field_1351),
                    1.0f + k * (float) (e.field_1351 * e.field_1351), 0.0f, 0.0f, 0.0f, 0.0f, 1.5f, 0.0f,
                    0.0f, 0.0f, 0.0f, 1.0f))
                    .translate((float) -o.field_1352, (float) -o.field_1351, (float) -o.field_1350);
            // Multiplies into the pushed entry's matrix in place; the pop below discards it, so
            // the caller's transform is untouched.
            ms.method_23760().method_23761().mul(widen);
            pm = ms.method_23760().method_23761();
        }
        for (Q q : list) {
            emit(buffer, pm, nm, q, 255, 255, 255, 255, light, overlay);
        }
        quads += list.size();
        if (mode == class_811.field_4317) {
            ms.method_22909();
        }
        if (anchors != null && mode.method_29998()) {
            firstPersonShell(anchors);
        }
        // The sheen needs a held mode, a loaded shader and no active shader pack; charging in
        // first person raises its strength.
        if (held && SHEEN != null && !PostFx.shaderPack()) {
            float strength = 0.55f;
            class_310 mc = class_310.method_1551();
            if (mode.method_29998() && mc.field_1724 != null
                    && CopyFx.CHARGE.containsKey(mc.field_1724.method_5628())) {
                strength = 1.0f;
            }
            class_4588 sheenBuffer = vcp.getBuffer(Layers.sheen());
            // 0.55 gives alpha 140 after truncation; full strength gives 255.
            int alpha = (int) (strength * 255.0f);
            for (Q q : list) {
                if (q.part <= 2) {
                    emit(sheenBuffer, pm, nm, q, 255, 111, 163, alpha, light, overlay);
                }
            }
            sheens++;
        }
        // Matches the flip push; together with the GUI pair, every push in render is popped before
        // it returns.
        if (flip) {
            ms.method_22909();
        }
    }

    private static void firstPersonShell(CopyAnchors.A anchors) {
        class_310 mc = class_310.method_1551();
        // Needs a camera entity and a world, and is skipped while CopyAnchors.OLD is set.
        if (mc.method_1560() == null || mc.field_1687 == null || CopyAnchors.OLD) return;
        int id = mc.method_1560().method_5628();
        // The finally block clears the CopyFp state even if shell throws, so it cannot leak into
        // later frames.
        CopyFp.set(id, 1);
        try {
            CopyFx.shell(id, anchors, ClientState.time(mc.method_1488()));
        } finally {
            CopyFp.clear();
        }
    }

    /**
     * Writes the quad's four vertices with the given colour, transforming positions by pm and
     * normals by nm; the chained calls supply the elements in the vertex format's order and end
     * each vertex.
     */
    private static void emit(class_4588 vc, Matrix4f pm, Matrix3f nm, Q q, int r, int g, int b, int a, int light,
            int overlay) {
        for (int i = 0; i < 4; i++) {
            vc.method_22918(pm, q.p[i * 3], q.p[i * 3 + 1], q.p[i * 3 + 2]).method_1336(r, g, b, a)
                    .method_22913(q.uv[i * 2], q.uv[i * 2 + 1]).method_22922(overlay).method_22916(light)
                    .method_23763(nm, q.n[i * 3], q.n[i * 3 + 1], q.n[i * 3 + 2]).method_1344();
        }
    }

    @Environment(EnvType.CLIENT)
    static final class Layers extends class_1921 {
        private static class_1921 SHEEN_LAYER;

        private Layers() {
            super("quatero_katana", class_290.field_1592, class_293.class_5596.field_27382, 0, false, false, () -> {},
                    () -> {});
        }

        static class_1921 sheen() {
            // Created once and reused for every later sheen pass.
            if (SHEEN_LAYER == null) {
                SHEEN_LAYER = method_24049("quatero_katana_sheen", class_290.field_1580,
                        class_293.class_5596.field_27382, 1024, false, true,
                        class_1921.class_4688.method_23598()
                                .method_34578(new class_4668.class_5942(() -> KatanaItemRenderer.SHEEN))
                                .method_34577(new class_4668.class_4683(KatanaItemRenderer.TEX, false, false))
                                .method_23615(field_21367).method_23603(field_21345).method_23616(field_21350)
                                .method_23617(false));
            }
            return SHEEN_LAYER;
        }
    }
}

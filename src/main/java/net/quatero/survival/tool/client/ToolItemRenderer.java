/*
 * Renders tool items as textured quad meshes rather than baked models, and supplies the static
 * helpers that the entity renderers call. render picks a mesh by id (one id has a worn variant),
 * scales it into the display slot through fit, and may swap in rigid plus rope quads from
 * ToolRope. It then emits every quad with per-material color and lightmap. In hand and fp modes it
 * adds a second pass whose brightness comes from a specular term and a travelling highlight band.
 * gripRest locates the grip under the baked model's first-person transform, and public static
 * counters record draws, quads, sheen passes, rope swaps and hand renders.
 */
package net.quatero.survival.tool.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.quatero.Quatero;
import net.quatero.client.render.PostFx;
import net.quatero.survival.tool.ToolDef;
import net.quatero.survival.tool.ToolStack;
import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Textured mesh renderer with an additive light sheen pass. */
@Environment(EnvType.CLIENT)
public final class ToolItemRenderer implements BuiltinItemRendererRegistry.DynamicItemRenderer {
    /**
     * The one texture that every quad here and in the entity renderers samples.
     */
    public static final class_2960 ATLAS = Quatero.id("textures/item/cursed_tools.png");
    /**
     * Incremented by render: draws per drawn mesh, quads by each mesh's quad count, sheens per
     * sheen pass, ropes per rope swap; nothing here resets them.
     */
    public static int draws, quads, sheens, ropes;

    private final String id;
    private final int sheenRgb;
    /**
     * fitAll renderers are also scaled, to 0.62, in modes outside the three fit modes, and they
     * are never counted as hand renders.
     */
    private final boolean fitAll;

    public ToolItemRenderer(ToolDef def) {
        this(def.id(), def.sheen(), false);
    }

    /** renderer for an arbitrary mesh id; fitAll scales the mesh in every display mode */
    public ToolItemRenderer(String id, int sheen, boolean fitAll) {
        this.id = id;
        sheenRgb = sheen;
        this.fitAll = fitAll;
    }

    /**
     * Bounds per mesh id, filled on first use by fit; later calls reuse the first box computed for
     * that id.
     */
    private static final Map<String, float[]> BOUNDS = new HashMap<>();
    /** counts of first- and third-person hand renders */
    public static int handFp,
            handTp;
    public static String lastHand = "";

    /**
     * Fixed unit light direction, combined with the view vector into the sheen's half vector.
     */
    static final Vector3f LIGHT = new Vector3f(-0.35f, 0.75f, 0.55f).normalize();

    @Override
    public void render(
            class_1799 stack,
            class_811 mode,
            class_4587 ms,
            class_4597 vc,
            int light,
            int overlay) {
        boolean showWears = ToolStack.worn(stack);
        // Only playful_cloud has a worn mesh; swapping mid changes the key used for fit bounds and
        // blocks the rope swap below.
        String mid = showWears && id.equals("playful_cloud") ? "playful_cloud_worn" : id;
        List<ToolMesh.Q> mesh = ToolModels.of(mid);
        if (mesh.isEmpty()) return;
        draws++;
        boolean fp = mode == class_811.field_4317;
        // hand covers the first-person modes and the two further modes listed; hand or fp turns on
        // the sheen pass.
        boolean hand = mode.method_29998() || mode == class_811.field_4320 || mode == class_811.field_4323;
        if (hand && !fitAll) {
            if (mode.method_29998()) handFp++;
            else handTp++;
            lastHand = id;
        }
        // Example: the fp mode fits to 0.94 of a block, the two other fit modes to 0.90, and
        // fitAll renderers in any other mode to 0.62.
        boolean fit = fp || mode == class_811.field_4318 || mode == class_811.field_4319;
        ms.method_22903();
        if (fit) fit(ms, mid, mesh, fp ? 0.94f : 0.90f);
        else if (fitAll) fit(ms, mid, mesh, 0.62f);
        // Rope quads are skipped in the fp mode and when the worn mesh replaced the id; a null
        // from ToolRope.dynamic keeps the static mesh.
        if (!fp && ToolRope.handles(id) && mid.equals(id)) {
            List<ToolMesh.Q> dyn = ToolRope.dynamic(id, mode.method_29998(), ms.method_23760().method_23761());
            if (dyn != null) {
                List<ToolMesh.Q> all = new ArrayList<>(ToolModels.of(id + "_rigid"));
                all.addAll(dyn); mesh = all; ropes++;
            }
        }
        // every quad is emitted with an explicit lightmap
        Matrix4f pm = ms.method_23760().method_23761();
        Matrix3f nm = ms.method_23760().method_23762();
        // Worn items are darkened, not made transparent: 165 goes into each color channel while
        // the alpha passed to emit stays 0xFF.
        int alpha = showWears ? 165 : 255;
        boolean shroud = id.equals("black_rope") && showWears;
        float zenith = id.equals("ryukotsu")
                ? net.minecraft.class_3532.method_15363(ToolStack.stored(stack) / 40f, 0, 1) : 0;
        class_4588 cut = vc.getBuffer(class_1921.method_23578(ATLAS));
        for (ToolMesh.Q q : mesh) {
            int r = alpha, g = alpha, bl = alpha, lv = light;
            if (shroud && q.mat() == 7) { r = 150; g = bl = 140; }
            if (q.mat() == 14) {
                // Material 14 is full-bright and its color rises from 90 at zenith 0 to 255 at
                // zenith 1; zenith 0.5 gives r 172, g 129, b 86.
                lv = 0x00F000F0;
                int v = (int) (90 + zenith * 165);
                r = v;
                g = (int) (v * 0.75f);
                bl = (int) (v * 0.5f);
            }
            // Materials 16 and up are tinted per channel through ToolMesh.tint, applied after any
            // shroud or glow color.
            if (q.mat() >= 16) {
                r = ToolMesh.tint(q.mat(), r, 0);
                g = ToolMesh.tint(q.mat(), g, 1);
                bl = ToolMesh.tint(q.mat(), bl, 2);
            }
            emit(cut, pm, nm, q, r, g, bl, 0xFF, lv, overlay);
        }
        quads += mesh.size();
        // ── light sheen: a second, additive pass over sheen materials, skipped under a shader pack ──
        if ((hand || fp) && !PostFx.shaderPack()) {
            class_4588 add = vc.getBuffer(class_1921.method_23026(ATLAS));
            float hr = ((sheenRgb >> 16) & 0xFF) / 255f,
                    hg = ((sheenRgb >> 8) & 0xFF) / 255f,
                    hb = (sheenRgb & 0xFF) / 255f;
            // a bright highlight traveling along the mesh on a continuous loop
            float trav = (float)
                            ((System.nanoTime() / 1.0e9 * 0.42) % 1.7)
                    - 0.35f;
            float dim = (fp ? 0.55f : 1.0f) * (showWears ? 0.25f : 1.0f); // worn items get a faint sheen
            for (ToolMesh.Q q : mesh) {
                // SHEEN is indexed by material, so every mat must be a valid index; quads without
                // sheen weight are skipped, except material 14.
                float s = ToolMesh.SHEEN[q.mat()];
                if (s <= 0 && q.mat() != 14) continue;
                float[] va = new float[4];
                for (int i = 0; i < 4; i++) {
                    float w;
                    // Material 14 glows evenly, from 0.25 at zenith 0 to 1.0 at zenith 1, ignoring
                    // light and view.
                    if (q.mat() == 14) w = 0.25f + 0.75f * zenith;
                    else {
                        Vector4f p = pm.transform(new Vector4f(q.p()[i * 3], q.p()[i * 3 + 1], q.p()[i * 3 + 2], 1f));
                        Vector3f nn = nm.transform(
                                new Vector3f(q.n()[i * 3], q.n()[i * 3 + 1], q.n()[i * 3 + 2]));
                        if (nn.lengthSquared() > 1.0e-8) nn.normalize();
                        // In the fp mode the view direction is fixed along +Z; otherwise it points
                        // from the vertex toward the origin of the transformed space, falling back
                        // to +Z at the origin.
                        Vector3f view = fp ? new Vector3f(0, 0, 1) : new Vector3f(-p.x, -p.y, -p.z);
                        if (view.lengthSquared() < 1.0e-8) view.set(0, 0, 1);
                        view.normalize();
                        Vector3f half = new Vector3f(LIGHT).add(view).normalize();
                        float hl = Math.max(0, nn.dot(half));
                        // Tight lobe (power 36) plus broad lobe (power 7); hl = 1 gives 1.56,
                        // which is clamped to 1 below.
                        w = (float) (Math.pow(hl, 36) * 1.4 + Math.pow(hl, 7) * 0.16);
                        float dd = q.along()[i] - trav;
                        // In hand modes a Gaussian band centred where along equals trav adds up to
                        // 0.55 (dd 0.05 adds about 0.27); the sum is then scaled by the material
                        // weight and dim.
                        w = (w + (hand ? (float) Math.exp(-dd * dd / 0.0035) * 0.55f : 0)) * s * dim;
                    }
                    va[i] = Math.min(1f, w);
                }
                for (int i = 0; i < 4; i++) {
                    // Brightness is carried in the color, so weight 0 adds nothing; material 14
                    // uses a fixed orange instead of sheenRgb, and the lightmap is full-bright.
                    int v = (int) (va[i] * 0xFF);
                    float cr = q.mat() == 14 ? 1f : hr;
                    float cg = q.mat() == 14 ? 0.6f : hg;
                    float cb = q.mat() == 14 ? 0.25f : hb;
                    add.method_22918(pm, q.p()[i * 3], q.p()[i * 3 + 1], q.p()[i * 3 + 2])
                            .method_1336((int) (cr * v), (int) (cg * v), (int) (cb * v), 0xFF)
                            .method_22913(q.uv()[i * 2], q.uv()[i * 2 + 1])
                            .method_22922(overlay)
                            .method_22916(0x00F000F0)
                            .method_23763(
                                    nm,
                                    q.n()[i * 3],
                                    q.n()[i * 3 + 1],
                                    q.n()[i * 3 + 2])
                            .method_1344();
                }
            }
            sheens++;
        }
        ms.method_22909();
    }

    /** Grip point and grip axis of the tool under its baked model's first-person right-hand transform, or null. */
    static float[] gripRest(class_1799 st) {
        class_1087 baked = class_310.method_1551().method_1480().method_4012().method_3308(st);
        if (baked == null) return null;
        class_4587 grip = new class_4587();
        // first-person right-hand offset, then that mode's model transform
        grip.method_46416(0.56f, -0.52f, -0.72f);
        baked.method_4709().method_3503(class_811.field_4322).method_23075(false, grip);
        // the same centering offset the item renderer applies
        grip.method_46416(-0.5f, -0.5f, -0.5f);
        Matrix4f pose = grip.method_23760().method_23761();
        // G is in 1/16-block units, so it is divided by 16 and transformed as a point; A is
        // transformed as a direction, without translation.
        Vector4f o = pose.transform(new Vector4f(
                (float) ToolModels.G.field_1352 / 16f, (float) ToolModels.G.field_1351 / 16f, (float) ToolModels.G.field_1350 / 16f, 1));
        Vector3f d = pose.transformDirection(new Vector3f(
                (float) ToolModels.A.field_1352, (float) ToolModels.A.field_1351, (float) ToolModels.A.field_1350));
        // A transform that collapses the axis yields null; otherwise six floats: grip point x, y,
        // z, then unit axis x, y, z.
        if (d.lengthSquared() < 1e-8F) return null;
        d.normalize();
        return new float[] {o.x, o.y, o.z, d.x, d.y, d.z};
    }

    static void fit(
            class_4587 ms,
            String id,
            List<ToolMesh.Q> mesh,
            float target) {
        // Box layout is min x, y, z then max x, y, z.
        float[] bb = BOUNDS.computeIfAbsent(id, k -> ToolMesh.bounds(mesh));
        float sx = bb[3] - bb[0], sy = bb[4] - bb[1], sz = bb[5] - bb[2];
        // Only the x and y extents set the scale: extents 0.8 by 1.2 with target 0.9 give s =
        // 0.75; the 0.001 floor stops a flat mesh from dividing by zero.
        float s = target / Math.max(0.001f, Math.max(sx, sy));
        // In vertex order the box centre moves to the origin, is scaled, then lands at the block
        // centre (0.5, 0.5, 0.5).
        ms.method_46416(0.5f, 0.5f, 0.5f);
        ms.method_22905(s, s, s);
        ms.method_46416(-(bb[0] + bb[3]) / 2, -(bb[1] + bb[4]) / 2, -(bb[2] + bb[5]) / 2);
    }

    static void emit(
            class_4588 vc,
            Matrix4f pm,
            Matrix3f nm,
            ToolMesh.Q q,
            int r,
            int g,
            int b,
            int a,
            int light,
            int overlay) {
        // Each quad has four vertices, reading 3 position, 2 uv and 3 normal floats per vertex;
        // color, light and overlay are shared by all four.
        for (int i = 0; i < 4; i++)
            vc.method_22918(pm, q.p()[i * 3], q.p()[i * 3 + 1], q.p()[i * 3 + 2])
                    .method_1336(r, g, b, a)
                    .method_22913(q.uv()[i * 2], q.uv()[i * 2 + 1])
                    .method_22922(overlay)
                    .method_22916(light)
                    .method_23763(
                            nm,
                            q.n()[i * 3],
                            q.n()[i * 3 + 1],
                            q.n()[i * 3 + 2])
                    .method_1344();
    }

    public static void drawMesh(
            String id,
            class_4587 ms,
            class_4597 vc,
            int light,
            int overlay) {
        // Unlike render, every material is tinted from white through ToolMesh.tint, with no
        // fitting, wear or sheen; the caller's matrix alone sets placement.
        List<ToolMesh.Q> mesh = ToolModels.of(id);
        class_4588 vcs = vc.getBuffer(class_1921.method_23578(ATLAS));
        Matrix4f pm = ms.method_23760().method_23761();
        Matrix3f nm = ms.method_23760().method_23762();
        for (ToolMesh.Q q : mesh)
            emit(
                    vcs,
                    pm,
                    nm,
                    q,
                    ToolMesh.tint(q.mat(), 255, 0),
                    ToolMesh.tint(q.mat(), 255, 1),
                    ToolMesh.tint(q.mat(), 255, 2),
                    255,
                    light,
                    overlay);
    }
}

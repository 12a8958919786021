/*
 * Shared drawing helpers for the renderers. initTextures builds three procedural textures and
 * registers them under fixed ids. begin sets the shader, texture, blend and depth state and opens
 * a quad buffer held in the static field current. The shape helpers (billboard, standing, flat,
 * oriented, band, quad, plane, ribbon) all write vertices through vtx. end draws the buffer and
 * restores the default state. Calls must run begin, then the shape helpers, then end; because
 * current is static, only one batch can be open at a time.
 */
package net.quatero.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_765;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Primitivas de dibujo compartidas por los renderers.
 */
@Environment(EnvType.CLIENT)
public final class Draw {

    private Draw() {}

    // ---------------------------------------------------------- texturas

    public static final class_2960 BLOB  = Quatero.id("dyn/blob");
    /**
     * A single opaque white pixel, so geometry drawn with it shows only its vertex colour.
     */
    public static final class_2960 WHITE = Quatero.id("dyn/white");
    /** Tira 4×32 que se desvanece hacia los bordes, para cintas. */
    public static final class_2960 LINE  = Quatero.id("dyn/line");

    /**
     * Set by begin and read and cleared by end, so end needs a begin before it.
     */
    private static class_287 current;

    @Environment(EnvType.CLIENT)
    public enum Blend { ALPHA, ADD }

    /** Textura de la carpeta de assets. */
    public static class_2960 tex(String path) {
        // tex("a/b") names textures/a/b.png under Quatero.id.
        return Quatero.id("textures/" + path + ".png");
    }

    /**
     * These textures must be registered before anything binds BLOB, WHITE or LINE.
     */
    public static void initTextures() {
        class_1011 blob = new class_1011(64, 64, false);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // d is the pixel's distance from the centre, normalised to 1 at the edge. d = 0.5
                // gives 255 × 0.75^1.6 ≈ 160; corners where d ≥ 1 give 0.
                double d = Math.hypot(x - 31.5, y - 31.5) / 31.5;
                int a = (int) (255 * Math.pow(Math.max(0, 1 - d * d), 1.6));
                // All colour channels are 0xFF, so only the alpha byte matters and the channel
                // order makes no difference.
                blob.method_4305(x, y, (a << 24) | 0xFFFFFF);
            }
        }
        class_1011 white = new class_1011(1, 1, false);
        white.method_4305(0, 0, 0xFFFFFFFF);

        // Tira para las estelas: opaca en el centro, transparente en los
        // bordes.
        class_1011 line = new class_1011(4, 32, false);
        for (int y = 0; y < 32; y++) {
            // The central 20% of the strip's half-height stays fully opaque. Row 15 gives e < 0,
            // which clamps to alpha 255; row 0 gives e ≈ 0.96, so alpha ≈ 1 after the smoothstep.
            double e = (Math.abs(y + 0.5 - 16) / 16.0 - 0.2) / 0.8;
            e = class_3532.method_15350(e, 0, 1);
            int a = (int) (255 * (1 - e * e * (3 - 2 * e)));
            // All four columns are identical, so the texture only varies across the strip's width.
            for (int x = 0; x < 4; x++) line.method_4305(x, y, (a << 24) | 0xFFFFFF);
        }

        class_310.method_1551().method_1531().method_4616(BLOB, new class_1043(blob));
        class_310.method_1551().method_1531().method_4616(WHITE, new class_1043(white));
        class_1043 lineTex = new class_1043(line);
        // Only the line texture gets these filter flags, and they are set before it is registered.
        lineTex.method_4527(true, false);
        class_310.method_1551().method_1531().method_4616(LINE, lineTex);
    }

    // ---------------------------------------------------------- estados

    private static Blend currentBlend = Blend.ALPHA;

    /** Prepara el estado de render y abre un buffer de quads. */
    public static class_287 begin(class_5944 sh, class_2960 texture, Blend blend,
            boolean depthTest, boolean depthWrite) {
        // Con un shader pack activo, GLOW se sustituye por un shader vanilla.
        class_5944 program = sh == Shaders.GLOW && PostFx.shaderPack() ? class_757.method_34543() : sh;
        RenderSystem.setShader(() -> program);
        RenderSystem.setShaderTexture(0, texture);
        // Stored so that end can apply this blend mode again after the shader binds.
        currentBlend = blend;
        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE adds colours together and brightens, while ALPHA uses the ordinary
        // translucent blend.
        if (blend == Blend.ADD) {
            RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA,
                    GlStateManager.class_4534.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        if (depthTest) RenderSystem.enableDepthTest();
        else RenderSystem.disableDepthTest();
        RenderSystem.depthMask(depthWrite);
        // Culling is off, so flat cards, bands and ribbons show from both sides.
        RenderSystem.disableCull();
        // vtx writes position, then UV, then colour for each vertex, so the vertex format opened
        // here has to have that layout.
        current = class_289.method_1348().method_1349();
        current
                .method_1328(class_293.class_5596.field_27382, class_290.field_1575);
        return current;
    }

    /** Atajo de begin con el shader GLOW y sin escritura de profundidad. */
    public static class_287 glow(class_2960 texture, Blend blend, boolean depthTest) {
        // Depth writes are always off here, so additive or translucent glows never hide what is
        // drawn after them.
        return begin(Shaders.GLOW, texture, blend, depthTest, false);
    }

    public static void end() {
        class_5944 sh = RenderSystem.getShader();
        if (sh != null) {
            // El shader puede alterar el blend; se vuelve a aplicar el elegido.
            sh.method_34586();
            sh.method_34585();
            RenderSystem.enableBlend();
            if (currentBlend == Blend.ADD) {
                RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA,
                        GlStateManager.class_4534.ONE);
            } else {
                RenderSystem.defaultBlendFunc();
            }
        }
        // After this draw, current is null and the next batch needs a new begin.
        class_286.method_43433(current.method_1326());
        current = null;
        // Restores fixed defaults whatever begin set: culling on, depth writes on, depth test on,
        // blend off.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    public static void vtx(class_287 b, Matrix4f m, float x, float y, float z, float u,
            float v, int argb) {
        // The unsigned shift keeps the alpha byte in 0..255 even when the top bit of argb is set.
        b.method_22918(m, x, y, z).method_22913(u, v)
                .method_1336((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24))
                .method_1344();
    }

    public static int argb(double a, int rgb) {
        // Alpha is clamped. For example, a = 0.3 gives 76 (0x4C), a = 1.2 gives 255, and a
        // negative a gives 0.
        return (class_3532.method_15340((int) (a * 255), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /** Packed light with its block and sky parts each raised to at least the given level. */
    public static int lightFloor(int light, int block, int sky) {
        // Unpacks the block and sky levels, takes each maximum, and packs them again. For example,
        // block 3 and sky 15 with floors 8 and 0 gives block 8 and sky 15.
        return class_765.method_23687(Math.max(class_765.method_24186(light), block),
                Math.max(class_765.method_24187(light), sky));
    }

    /** Billboard orientado a la cámara, con giro propio. */
    public static void billboard(class_287 b, class_4587 ms, class_4184 cam, class_243 pos,
            float w, float h, float roll, float s0, float t0, float s1, float t1, int argb) {
        billboard(b, ms, cam.method_23767(), pos, w, h, roll, s0, t0, s1, t1, argb);
    }

    public static void billboard(class_287 b, class_4587 ms, Quaternionf cameraRot,
            class_243 pos, float w, float h, float roll, float s0, float t0,
            float s1, float t1, int argb) {
        // The push and pop leave the caller's matrix stack exactly as it was.
        ms.method_22903();
        ms.method_22904(pos.field_1352, pos.field_1351, pos.field_1350);
        ms.method_22907(cameraRot);
        // The roll is applied after the camera rotation, so the card spins about the viewing axis.
        ms.method_22907(new Quaternionf().rotateZ(roll));
        Matrix4f m = ms.method_23760().method_23761();
        float hw = w / 2, hh = h / 2;
        // The left edge takes s1 and the right edge s0; swapping them mirrors the image.
        vtx(b, m, -hw, -hh, 0, s1, t1, argb);
        vtx(b, m, hw, -hh, 0, s0, t1, argb);
        vtx(b, m, hw, hh, 0, s0, t0, argb);
        vtx(b, m, -hw, hh, 0, s1, t0, argb);
        ms.method_22909();
    }

    /**
     * Cara vertical apoyada en su base que solo gira sobre el eje Y
     * hacia la cámara.
     */
    public static void standing(class_287 b, class_4587 ms, class_4184 cam, class_243 pos,
            float w, float h, float s0, float t0, float s1, float t1, int argb) {
        standing(b, ms, cam.method_19330(), pos, w, h, s0, t0, s1, t1, argb);
    }

    public static void standing(class_287 b, class_4587 ms, float camYaw, class_243 pos,
            float w, float h, float s0, float t0, float s1, float t1, int argb) {
        ms.method_22903();
        ms.method_22904(pos.field_1352, pos.field_1351, pos.field_1350);
        // Turns about Y by (180 − yaw) degrees; a yaw of 0 gives a half turn.
        ms.method_22907(new Quaternionf().rotateY((float) Math.toRadians(-camYaw + 180f)));
        Matrix4f m = ms.method_23760().method_23761();
        float hw = w / 2;
        // The quad rises from pos to pos + h instead of being centred on pos.
        vtx(b, m, -hw, 0, 0, s0, t1, argb);
        vtx(b, m, hw, 0, 0, s1, t1, argb);
        vtx(b, m, hw, h, 0, s1, t0, argb);
        vtx(b, m, -hw, h, 0, s0, t0, argb);
        ms.method_22909();
    }

    /** Carta plana horizontal. */
    public static void flat(class_287 b, class_4587 ms, class_243 pos, float size,
            float yaw, int argb) {
        ms.method_22903();
        ms.method_22904(pos.field_1352, pos.field_1351, pos.field_1350);
        ms.method_22907(new Quaternionf().rotateY(yaw));
        Matrix4f m = ms.method_23760().method_23761();
        float h = size / 2;
        // A square in the XZ plane covering the whole texture, turned by yaw in radians.
        vtx(b, m, -h, 0, -h, 0, 0, argb);
        vtx(b, m, -h, 0, h, 0, 1, argb);
        vtx(b, m, h, 0, h, 1, 1, argb);
        vtx(b, m, h, 0, -h, 1, 0, argb);
        ms.method_22909();
    }

    /** Carta orientada en el espacio: su eje local +Z se alinea con la normal. */
    public static void oriented(class_287 b, class_4587 ms, class_243 pos, Vector3f normal,
            float size, int argb) {
        ms.method_22903();
        ms.method_22904(pos.field_1352, pos.field_1351, pos.field_1350);
        // Turns local +Z onto normal, so the card lies perpendicular to that vector.
        ms.method_22907(new Quaternionf().rotationTo(new Vector3f(0, 0, 1), normal));
        Matrix4f m = ms.method_23760().method_23761();
        float h = size / 2;
        vtx(b, m, -h, -h, 0, 0, 1, argb);
        vtx(b, m, h, -h, 0, 1, 1, argb);
        vtx(b, m, h, h, 0, 1, 0, argb);
        vtx(b, m, -h, h, 0, 0, 0, argb);
        ms.method_22909();
    }

    /**
     * Cinta cilíndrica alrededor del eje Y.
     *  - rep: veces que se repite la textura en u a lo largo del contorno.
     *  - uOff: desplazamiento de u.
     */
    public static void band(class_287 b, class_4587 ms, class_243 pos, float radius,
            float y0, float y1, int segments, float rep, float uOff, int argb) {
        // Uses the current matrix without pushing, and adds pos straight into each vertex.
        Matrix4f m = ms.method_23760().method_23761();
        for (int q = 0; q < segments; q++) {
            double a0 = q * Math.PI * 2 / segments;
            double a1 = (q + 1) * Math.PI * 2 / segments;
            float x0 = (float) (pos.field_1352 + Math.cos(a0) * radius);
            float z0 = (float) (pos.field_1350 + Math.sin(a0) * radius);
            float x1 = (float) (pos.field_1352 + Math.cos(a1) * radius);
            float z1 = (float) (pos.field_1350 + Math.sin(a1) * radius);
            // For example, rep 2 with 8 segments gives segment q = 3 the span uOff + 0.75 to uOff
            // + 1.0; with segments = 0 nothing is drawn.
            float u0 = uOff + rep * q / segments;
            float u1 = uOff + rep * (q + 1) / segments;
            // V is 1 at the bottom edge y0 and 0 at the top edge y1.
            vtx(b, m, x0, (float) pos.field_1351 + y0, z0, u0, 1, argb);
            vtx(b, m, x1, (float) pos.field_1351 + y0, z1, u1, 1, argb);
            vtx(b, m, x1, (float) pos.field_1351 + y1, z1, u1, 0, argb);
            vtx(b, m, x0, (float) pos.field_1351 + y1, z0, u0, 0, argb);
        }
    }

    /** Quad a partir de sus cuatro esquinas. */
    public static void quad(class_287 b, Matrix4f m, class_243 p0, class_243 p1,
            class_243 p2, class_243 p3, float u0, float v0, float u1, float v1, int argb) {
        vtx(b, m, (float) p0.field_1352, (float) p0.field_1351, (float) p0.field_1350, u0, v0, argb);
        vtx(b, m, (float) p1.field_1352, (float) p1.field_1351, (float) p1.field_1350, u1, v0, argb);
        vtx(b, m, (float) p2.field_1352, (float) p2.field_1351, (float) p2.field_1350, u1, v1, argb);
        vtx(b, m, (float) p3.field_1352, (float) p3.field_1351, (float) p3.field_1350, u0, v1, argb);
    }

    /** Quad centrado en o con semiejes right y up. */
    public static void plane(class_287 b, Matrix4f m, class_243 o, class_243 right,
            class_243 up, float u0, float v0, float u1, float v1, int argb) {
        // The corners are o − right + up, o + right + up, o + right − up and o − right − up,
        // passed to quad in that winding order.
        quad(b, m,
                o.method_1020(right).method_1019(up), o.method_1019(right).method_1019(up),
                o.method_1019(right).method_1020(up), o.method_1020(right).method_1020(up),
                u0, v0, u1, v1, argb);
    }

    /**
     * Cinta de quads que sigue una polilínea.
     *  - taper: 1 = se adelgaza hasta cero en los dos extremos.
     *  - closed: une el último punto con el primero.
     */
    public static void ribbon(class_287 b, Matrix4f m, List<class_243> pts,
            float width, float taper, boolean closed, int argb) {
        int n = pts.size();
        if (n < 2) return;
        // A closed loop adds the segment from the last point back to the first through the modulo
        // below.
        int segs = closed ? n : n - 1;
        for (int k = 0; k < segs; k++) {
            class_243 a = pts.get(k);
            class_243 bp = pts.get((k + 1) % n);
            class_243 seg = bp.method_1020(a);
            // The offset direction is perpendicular both to the segment and to the position vector
            // of its midpoint, then normalised.
            class_243 side = seg.method_1036(a.method_1019(bp).method_1021(0.5)).method_1029();
            float f0 = (float) k / segs;
            float f1 = (float) (k + 1) / segs;
            // With taper 1 and 4 segments, the width is 0 at the ends (f = 0 and f = 1) and full
            // at f = 0.5; taper 0 keeps a constant width.
            float w0 = width * 0.5f * (1 - taper * Math.abs(2 * f0 - 1));
            float w1 = width * 0.5f * (1 - taper * Math.abs(2 * f1 - 1));
            quad(b, m,
                    a.method_1019(side.method_1021(w0)),
                    bp.method_1019(side.method_1021(w1)),
                    bp.method_1020(side.method_1021(w1)),
                    a.method_1020(side.method_1021(w0)),
                    f0, 0, f1, 1, argb);
        }
    }

    /** Coordenada u inicial de un frame en una tira horizontal de frames. */
    public static float frameU(int frame, int frames) {
        // floorMod wraps negative frames too. For example, frame −1 of 8 gives 7/8 = 0.875.
        return (float) Math.floorMod(frame, frames) / frames;
    }
}

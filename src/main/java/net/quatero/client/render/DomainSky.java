package net.quatero.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.DimensionRenderingRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.quatero.Quatero;
import net.quatero.client.ClientDomain;
import net.quatero.client.ClientState;
import net.quatero.domain.DomainManager;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4587;
import net.minecraft.class_5294;

import org.joml.Matrix4f;

/**
 * Cielo de la dimensión del dominio: el del dominio activo si lo hay,
 * o un gradiente de tres colores dibujado sobre una esfera.
 */
@Environment(EnvType.CLIENT)
public final class DomainSky {

    /**
     * Sky colours are packed as 0xRRGGBB. r, g and b turn each byte into 0..1, so 0xF4 in
     * WHITE_TOP gives 244/255, about 0.957.
     */
    private DomainSky() {}

    public static final int WHITE_TOP     = 0xF4F5F8;
    public static final int WHITE_HORIZON = 0xFFFFFF;
    public static final int WHITE_BOTTOM  = 0xE4E8EE;

    /** Color de niebla cuando no hay dominio activo. */
    public static final class_243 WHITE_FOG = new class_243(1, 1, 1);

    /**
     * All three renderers are keyed on DomainManager.WORLD only, so other dimensions keep their
     * own sky, clouds and weather.
     */
    public static void register() {
        DimensionRenderingRegistry.registerDimensionEffects(Quatero.id("zasatsu_bakuto"), new Effects());
        DimensionRenderingRegistry.registerSkyRenderer(
                DomainManager.WORLD, DomainSky::renderSky);
        // Sin nubes ni clima en la dimensión.
        DimensionRenderingRegistry.registerCloudRenderer(
                DomainManager.WORLD, ctx -> {});
        DimensionRenderingRegistry.registerWeatherRenderer(
                DomainManager.WORLD, ctx -> {});
    }

    static void renderSky(WorldRenderContext ctx) {
        // The domain is read once into a local, so the null check and the call use the same
        // reference even if ClientState.domain changes in between.
        ClientDomain d = ClientState.domain;
        if (d != null) {
            d.renderSky(ctx);
        } else {
            gradient(ctx, WHITE_TOP, WHITE_HORIZON, WHITE_BOTTOM, 1.0f);
        }
    }

    // ---------------------------------------------------- dimension effects

    /** Efectos de la dimensión del dominio. */
    @Environment(EnvType.CLIENT)
    public static final class Effects extends class_5294 {
        public Effects() {
            // NaN en la altura de nubes: no se dibujan nubes.
            super(Float.NaN, false, class_5294.class_5401.field_25639,
                    false, false);
        }

        /** Niebla: la del dominio activo, o blanca si no hay ninguno. */
        @Override
        public class_243 method_28112(class_243 color, float sunHeight) {
            ClientDomain d = ClientState.domain;
            return d == null ? WHITE_FOG : d.fogColor();
        }

        @Override
        public boolean method_28110(int x, int y) {
            return false;
        }

        @Override
        public float[] method_28109(float skyAngle, float tickDelta) {
            return null; // sin arco rojizo
        }
    }

    // ------------------------------------------------------- sky shader

    /** Cielo degradado de tres paradas vía el shader de cielo. */
    public static void gradient(WorldRenderContext ctx,
            int top, int horizon, int bottom, float modulator) {
        // Without the sky shader nothing is drawn and no render state is touched.
        if (Shaders.SKY == null) return;
        Shaders.set(Shaders.SKY, "Top", r(top), g(top), b(top), 1);
        Shaders.set(Shaders.SKY, "Horizon", r(horizon), g(horizon), b(horizon), 1);
        Shaders.set(Shaders.SKY, "Bottom", r(bottom), g(bottom), b(bottom), 1);
        Shaders.set(Shaders.SKY, "ColorModulator", modulator, modulator, modulator, 1);
        RenderSystem.setShader(() -> Shaders.SKY);
        // With depth writes off, the sphere leaves the depth buffer as it was, so it does not hide
        // geometry drawn after it.
        RenderSystem.depthMask(false);
        // Sin cull ni blending: la esfera tapa todo el fondo.
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        sphere(ctx.matrixStack().method_23760().method_23761(), 16, 8);
        // Resetear para no teñir lo que siga.
        Shaders.set(Shaders.SKY, "ColorModulator", 1, 1, 1, 1);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    /**
     * Builds lon × lat quads on a sphere of radius 100. With 16 × 8 that is 128 quads and 512
     * vertices.
     */
    public static void sphere(Matrix4f pm, int lon, int lat) {
        class_287 buf = class_289.method_1348().method_1349();
        buf.method_1328(class_293.class_5596.field_27382,
                class_290.field_1592);
        float R = 100f;
        for (int i = 0; i < lon; i++) {
            for (int j = 0; j < lat; j++) {
                for (float[] vtx : new float[][] {
                        sph(i, j, lon, lat), sph(i, j + 1, lon, lat),
                        sph(i + 1, j + 1, lon, lat), sph(i + 1, j, lon, lat)}) {
                    buf.method_22912(vtx[0] * R, vtx[1] * R, vtx[2] * R).method_1344();
                }
            }
        }
        // La esfera se dibuja con la matriz de vista del contexto aplicada
        // sobre el modelview.
        class_4587 mv = RenderSystem.getModelViewStack();
        // The extra matrix is removed and the modelview is reapplied after the draw, so later
        // rendering is not moved by pm.
        mv.method_22903();
        mv.method_34425(pm);
        RenderSystem.applyModelViewMatrix();
        class_286.method_43433(buf.method_1326());
        mv.method_22909();
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * Gives the unit-sphere point for grid corner (i, j). j = 0 is the top pole (y = 1), j = lat
     * is the bottom pole (y = -1), and i = lon lands on the same point as i = 0. At the poles the
     * quads collapse into triangles because sin(phi) is 0.
     */
    private static float[] sph(int i, int j, int lon, int lat) {
        double theta = 2 * Math.PI * i / lon;
        double phi = Math.PI * j / lat;
        return new float[] {
                (float) (Math.sin(phi) * Math.cos(theta)),
                (float) Math.cos(phi),
                (float) (Math.sin(phi) * Math.sin(theta))};
    }

    static float r(int c) {
        return ((c >> 16) & 0xFF) / 255f;
    }

    static float g(int c) {
        return ((c >> 8) & 0xFF) / 255f;
    }

    static float b(int c) {
        return (c & 0xFF) / 255f;
    }
}

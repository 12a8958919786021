package net.quatero.survival.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.DimensionRenderingRegistry;
import net.quatero.Quatero;
import net.quatero.client.render.DomainSky;
import net.quatero.survival.mission.Plots;
import net.minecraft.class_243;
import net.minecraft.class_5294;

/**
 * Client sky for the mission dimension: a gradient chosen by the mission's sky variant,
 * blended toward soot while the soot cinematic is active.
 */
@Environment(EnvType.CLIENT)
public final class MissionSky {
    private MissionSky() {}

    /** Default gradient stops (top, horizon, bottom). */
    public static final int TOP     = 0x040308;
    public static final int HORIZON = 0x120E22;
    public static final int BOTTOM  = 0x020203;

    public static final class_243 FOG = new class_243(0.035, 0.03, 0.06);

    /** Fog color follows the palette's fourth entry; the sky and clouds are drawn by the
     *  renderers registered in {@link #register()}. */
    @Environment(EnvType.CLIENT)
    public static final class Effects extends class_5294 {
        public Effects() { super(Float.NaN, false, class_5294.class_5401.field_25639, false, false); }

        @Override
        public class_243 method_28112(class_243 color, float sunHeight) {
            // The incoming color and sun height are ignored; the fog color is the fourth palette
            // entry, soot-blended. Example: 0x0A0814 gives about (0.039, 0.031, 0.078).
            int[] p = withSoot(palette(sky()));
            int s = p[3];
            return new class_243(((s >> 16) & 0xff) / 255.0, ((s >> 8) & 0xff) / 255.0, (s & 0xff) / 255.0);
        }

        /**
         * Integer division, so variants 0 to 5 give 0 and negative variants never reach 1.
         */
        @Override public boolean method_28110(int camX, int camY) {
            // thick fog from variant 6 on
            return sky() / 6 >= 1;
        }

        @Override public float[] method_28109(float skyAngle, float tickDelta) { return null; }
    }

    /** Returns top, horizon, bottom and fog colors. Even values use the default gradient,
     *  odd ones pick one of three alternatives by {@code (sky / 2) % 3}. */
    static int[] palette(int sky) {
        // Example: sky 3 gives kind 1, sky 5 kind 2, sky 7 kind 0 (the default alternative). The
        // even-sky palette repeats TOP, HORIZON and BOTTOM.
        int id = sky % 2, kind = (sky / 2) % 3;
        if (id == 0) return new int[]{ 0x040308, 0x120E22, 0x020203, 0x0A0814 };
        switch (kind) {
            case 1: return new int[]{ 0x0B0A1E, 0x7A3A2E, 0x0A0608, 0x2A1622 };
            case 2: return new int[]{ 0x0A1022, 0x3E5470, 0x05070C, 0x18202E };
            default: return new int[]{ 0x05071A, 0x1A2448, 0x020306, 0x0E1224 };
        }
    }

    /**
     * Read once into a local so the null check and the call see the same value; outside a mission
     * this is 0, the default gradient.
     */
    static int sky() { var in = MissionClient.inside; return in == null ? 0 : in.sky(); }

    /** Colors the palette blends toward as the soot level rises. */
    static final int[] SOOT = { 0x2A1510, 0x7A2C12, 0x140A08, 0x3A1C12 };

    static int[] withSoot(int[] c) {
        double s = CineClient.sootNow();
        // Below this level the input array itself is returned, not a copy.
        if (s <= 0.001) return c;
        int[] o = new int[c.length];
        // SOOT is indexed by position, so c must have at most four entries.
        for (int i = 0; i < c.length; i++) o[i] = mix(c[i], SOOT[i], s);
        return o;
    }

    /**
     * Blends each 8-bit channel linearly and truncates; t 0 gives a, t 1 gives b. Channels stay
     * within 0..255 only for t in 0..1. Example: 0x000000 toward 0xFF0000 at 0.5 gives 0x7F0000.
     */
    static int mix(int a, int b, double t) {
        return (int) ((((a >> 16) & 0xff) * (1 - t) + ((b >> 16) & 0xff) * t)) << 16
             | (int) ((((a >> 8) & 0xff) * (1 - t) + ((b >> 8) & 0xff) * t)) << 8
             | (int) (((a & 0xff) * (1 - t) + (b & 0xff) * t));
    }

    /** Registers the mission dimension's effects and replaces its sky, cloud and weather
     *  rendering (clouds and weather are not drawn). */
    static void register() {
        DimensionRenderingRegistry.registerDimensionEffects(Quatero.id("mission"), new Effects());
        DimensionRenderingRegistry.registerSkyRenderer(Plots.WORLD,
                ctx -> {
                    // Recomputed every frame, so variant and soot changes show without registering
                    // again.
                    int[] p = withSoot(palette(sky()));
                    DomainSky.gradient(ctx, p[0], p[1], p[2], 1f);
                });
        // These empty renderers draw nothing in place of clouds and weather.
        DimensionRenderingRegistry.registerCloudRenderer(Plots.WORLD,
                ctx -> {});
        DimensionRenderingRegistry.registerWeatherRenderer(Plots.WORLD,
                ctx -> {});
    }
}

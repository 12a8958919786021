// Stand-in for Fabric API's DimensionRenderingRegistry (net.fabricmc.fabric.api.client.rendering.v1.DimensionRenderingRegistry): custom sky, cloud and weather renderers per world, and dimension effects by id.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_5294;
import net.minecraft.class_5321;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Four static maps keep one entry per key: registering again for a key replaces the earlier entry
 * without error, and each getter returns null for a key nothing was registered for.
 */
public final class DimensionRenderingRegistry {
    private static final Map<class_5321<class_1937>, SkyRenderer> SKY = new ConcurrentHashMap<>();
    private static final Map<class_5321<class_1937>, CloudRenderer> CLOUDS = new ConcurrentHashMap<>();
    private static final Map<class_5321<class_1937>, WeatherRenderer> WEATHER = new ConcurrentHashMap<>();
    private static final Map<class_2960, class_5294> EFFECTS = new ConcurrentHashMap<>();

    private DimensionRenderingRegistry() {
    }

    public static void registerSkyRenderer(class_5321<class_1937> key, SkyRenderer renderer) {
        SKY.put(key, renderer);
    }

    public static void registerCloudRenderer(class_5321<class_1937> key, CloudRenderer renderer) {
        CLOUDS.put(key, renderer);
    }

    public static void registerWeatherRenderer(class_5321<class_1937> key, WeatherRenderer renderer) {
        WEATHER.put(key, renderer);
    }

    public static void registerDimensionEffects(class_2960 key, class_5294 effects) {
        EFFECTS.put(key, effects);
    }

    public static SkyRenderer getSkyRenderer(class_5321<class_1937> key) {
        return SKY.get(key);
    }

    public static CloudRenderer getCloudRenderer(class_5321<class_1937> key) {
        return CLOUDS.get(key);
    }

    public static WeatherRenderer getWeatherRenderer(class_5321<class_1937> key) {
        return WEATHER.get(key);
    }

    public static class_5294 getDimensionEffects(class_2960 key) {
        return EFFECTS.get(key);
    }

    @FunctionalInterface
    public interface SkyRenderer {
        void render(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface CloudRenderer {
        void render(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface WeatherRenderer {
        void render(WorldRenderContext context);
    }
}

// Stand-in for Minecraft's DimensionEffects (net.minecraft.client.render.DimensionEffects), for the build and the start example: how a dimension's sky and fog look.
package net.minecraft;

public abstract class class_5294 {
    private final float cloudsHeight;
    private final boolean alternateSkyColor;
    private final class_5294.class_5401 skyType;
    private final boolean brightenLighting;
    private final boolean darkened;

    public class_5294(float cloudsHeight, boolean alternateSkyColor, class_5294.class_5401 skyType, boolean brightenLighting, boolean darkened) {
        this.cloudsHeight = cloudsHeight;
        this.alternateSkyColor = alternateSkyColor;
        this.skyType = skyType;
        this.brightenLighting = brightenLighting;
        this.darkened = darkened;
    }

    /** A dawn or dusk tint (r, g, b, a) while the sun is near the horizon, else null. */
    public float[] method_28109(float skyAngle, float tickDelta) {
        float sunHeight = class_3532.method_15362(skyAngle * ((float) Math.PI * 2f));
        if (Math.abs(sunHeight) > 0.4f) return null;
        float k = 1f - Math.abs(sunHeight) / 0.4f;
        return new float[]{1f, 0.5f + 0.3f * (1f - k), 0.2f, k * k};
    }

    public abstract class_243 method_28112(class_243 color, float sunHeight);

    public abstract boolean method_28110(int camX, int camY);

    /** Sky kinds; field_25639 is no sky. */
    public enum class_5401 {
        field_25639, NORMAL, END;
    }
}

// Stand-in for Minecraft's Sprite (net.minecraft.client.texture.Sprite), for the build and the start example: a named region of an atlas, as UV bounds.
package net.minecraft;

public class class_1058 {
    private final class_2960 atlasId;
    private final class_2960 id;
    private final float minU, maxU, minV, maxV;

    public class_1058(class_2960 atlasId, class_2960 id, float minU, float maxU, float minV, float maxV) {
        this.atlasId = atlasId;
        this.id = id;
        this.minU = minU;
        this.maxU = maxU;
        this.minV = minV;
        this.maxV = maxV;
    }

    public float method_4594() { return minU; }

    public float method_4593() { return minV; }

    /** U at a position 0..16 across the sprite. */
    public float method_4580(double frame) {
        return minU + (maxU - minU) * (float) frame / 16f;
    }

    public float method_4570(double frame) {
        return minV + (maxV - minV) * (float) frame / 16f;
    }

    @Override
    public String toString() { return "Sprite[" + id + " in " + atlasId + "]"; }
}

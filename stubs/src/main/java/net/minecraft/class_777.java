// Stand-in for Minecraft's BakedQuad (net.minecraft.client.render.model.BakedQuad), for the build and the start example: one model face as packed vertex data (x, y, z, colour, u, v, light, normal per vertex).
package net.minecraft;

public class class_777 {
    public final int[] vertexData;
    public final class_2350 face;
    public final class_1058 sprite;

    public class_777(int[] vertexData, class_2350 face, class_1058 sprite) {
        this.vertexData = vertexData;
        this.face = face;
        this.sprite = sprite;
    }
}

// Stand-in for Minecraft's TexturedButtonWidget (net.minecraft.client.gui.widget.TexturedButtonWidget), for the build and the start example: a button drawn from a texture region.
package net.minecraft;

public class class_344 extends class_4185 {
    public final class_2960 texture;
    public final int u, v, hoveredVOffset, textureWidth, textureHeight;

    public class_344(int x, int y, int width, int height, int u, int v, int hoveredVOffset, class_2960 texture, int textureWidth, int textureHeight, class_4185.class_4241 pressAction, class_2561 message) {
        super(x, y, width, height, message, pressAction);
        this.texture = texture;
        this.u = u;
        this.v = v;
        this.hoveredVOffset = hoveredVOffset;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }
}

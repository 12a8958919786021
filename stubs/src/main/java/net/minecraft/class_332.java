// Stand-in for Minecraft's DrawContext (net.minecraft.client.gui.DrawContext), for the build and the start example: the GUI draw calls, which draw nothing but keep the texts drawn; text calls return where the text ends.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class class_332 {
    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    private final class_4597.class_4598 vertexConsumers;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] shaderColor = {1f, 1f, 1f, 1f};
    /** The texts drawn with this context, in drawing order. */
    private final List<Drawn> texts = new ArrayList<>();

    /** A text drawn, and where on the screen it starts (in GUI coordinates). */
    public record Drawn(String text, int x, int y) {
        @Override public String toString() { return text + "  @" + x + "," + y; }
    }

    public class_332(class_310 client, class_4597.class_4598 vertexConsumers) {
        this.client = client;
        this.vertexConsumers = vertexConsumers;
    }

    /** The texts drawn so far, in drawing order (a text drawn again at once a pixel or two away (scaled), as an outline pass, counts once, where it was drawn last). */
    public List<Drawn> texts() { return texts; }

    private void drew(String text, int x, int y) {
        if (text.isEmpty()) return;
        org.joml.Vector3f at = matrices.method_23760().method_23761().transformPosition(x, y, 0, new org.joml.Vector3f());
        Drawn d = new Drawn(text, Math.round(at.x), Math.round(at.y));
        Drawn last = texts.isEmpty() ? null : texts.get(texts.size() - 1);
        float near = 2 * Math.max(1f, matrices.method_23760().method_23761().getScale(new org.joml.Vector3f()).x);
        if (last != null && last.text().equals(text) && Math.abs(last.x() - d.x()) <= near && Math.abs(last.y() - d.y()) <= near) texts.set(texts.size() - 1, d);
        else texts.add(d);
    }

    private static String string(class_5481 text) { return text instanceof class_327.Line l ? l.text() : ""; }

    public int method_51421() { return client.method_22683().method_4486(); }

    public int method_51443() { return client.method_22683().method_4502(); }

    public class_4587 method_51448() { return matrices; }

    public class_4597.class_4598 method_51450() { return vertexConsumers; }

    public void method_51452() { vertexConsumers.method_22993(); }

    public void method_51741(Runnable drawCallback) {
        method_51452();
        drawCallback.run();
        method_51452();
    }

    public void method_51422(float red, float green, float blue, float alpha) {
        shaderColor[0] = red; shaderColor[1] = green; shaderColor[2] = blue; shaderColor[3] = alpha;
    }

    public void method_44379(int x1, int y1, int x2, int y2) { scissors.push(new int[]{x1, y1, x2, y2}); }

    /**
     * Popping an empty scissor stack does nothing here, because poll gives null. The game's draw
     * context throws an IllegalStateException on that underflow.
     */
    public void method_44380() { scissors.poll(); }

    /**
     * Fills, gradients, textures (as in the next two methods) and item overlays draw nothing and
     * keep nothing in this stub.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) { }

    public void method_25296(int startX, int startY, int endX, int endY, int colorStart, int colorEnd) { }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) { }

    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) { }

    /** Draws the stack's item icon: kept as its name in brackets where the icon stands. */
    public void method_51427(class_1799 stack, int x, int y) { if (!stack.method_7960()) drew("[" + stack.method_7964().getString() + "]", x, y); }

    public void method_51431(class_327 textRenderer, class_1799 stack, int x, int y) { }

    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        drew(text, x, y);
        return x + textRenderer.method_1727(text) + (shadow ? 1 : 0);
    }

    public int method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
        drew(string(text), x, y);
        return x + textRenderer.method_30880(text) + (shadow ? 1 : 0);
    }

    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        drew(text.getString(), x, y);
        return x + textRenderer.method_27525(text) + (shadow ? 1 : 0);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return method_51433(textRenderer, text, x, y, color, true);
    }

    public int method_35720(class_327 textRenderer, class_5481 text, int x, int y, int color) {
        return method_51430(textRenderer, text, x, y, color, true);
    }

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return method_51439(textRenderer, text, x, y, color, true);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_25303(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_27535(textRenderer, text, centerX - textRenderer.method_27525(text) / 2, y, color);
    }

    public void method_35719(class_327 textRenderer, class_5481 text, int centerX, int y, int color) {
        method_35720(textRenderer, text, centerX - textRenderer.method_30880(text) / 2, y, color);
    }

    /**
     * Tooltip text is kept at the mouse plus 12 and minus 12, one line per 10 pixels. No box is
     * drawn, and it is never moved to fit the screen as the game's tooltip positioner does.
     */
    public void method_51438(class_327 textRenderer, class_2561 text, int x, int y) { drew(text.getString(), x + 12, y - 12); }

    public void method_51434(class_327 textRenderer, List<class_2561> text, int x, int y) {
        for (int i = 0; i < text.size(); i++) drew(text.get(i).getString(), x + 12, y - 12 + i * 10);
    }

    public void method_51447(class_327 textRenderer, List<? extends class_5481> text, int x, int y) {
        for (int i = 0; i < text.size(); i++) drew(string(text.get(i)), x + 12, y - 12 + i * 10);
    }
}

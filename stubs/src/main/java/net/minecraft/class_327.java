// Stand-in for Minecraft's TextRenderer (net.minecraft.client.font.TextRenderer), for the build and the start example: measures text with a fixed width per character and wraps it; draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public class class_327 {
    /** Width of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9;

    public class_327() { }

    public int method_1727(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7') { i++; continue; } // formatting code, no width
            if (Character.isLowSurrogate(c)) continue;
            w += CHAR_WIDTH;
        }
        return w;
    }

    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    public int method_30880(class_5481 text) {
        return text instanceof Line line ? method_1727(line.text()) : 0;
    }

    public class_5348 method_1714(class_5348 text, int width) {
        return class_2561.method_43470(trim(text.getString(), width));
    }

    /** The longest start of text that fits the width. */
    public String trim(String text, int width) {
        int end = 0;
        while (end < text.length() && method_1727(text.substring(0, end + 1)) <= width) end++;
        return text.substring(0, end);
    }

    /** Breaks text into lines no wider than width: at spaces where it can, anywhere where it must, and at every newline. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String rest = para;
            while (method_1727(rest) > width && rest.length() > 1) {
                String head = trim(rest, width);
                if (head.isEmpty()) head = rest.substring(0, 1);
                int space = head.lastIndexOf(' ');
                if (space > 0 && head.length() < rest.length()) head = head.substring(0, space);
                lines.add(new Line(head));
                rest = rest.substring(head.length()).stripLeading();
            }
            lines.add(new Line(rest));
        }
        return lines;
    }

    /** Returns where the text would end; nothing is drawn. */
    public int method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, class_4597 vertexConsumers, class_327.class_6415 layerType, int backgroundColor, int light) {
        return (int) x + method_1727(text) + (shadow ? 1 : 0);
    }

    /** One wrapped line. */
    public record Line(String text) implements class_5481 { }

    /** How text is layered; field_33994 is the normal layer. */
    public enum class_6415 {
        field_33994;
    }
}

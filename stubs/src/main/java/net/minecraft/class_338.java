// Stand-in for Minecraft's ChatHud (net.minecraft.client.gui.hud.ChatHud), for the build and the start example: the chat messages and their wrapped visible lines, laid out each frame; draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    private static final int MAX_MESSAGES = 100;
    private final class_310 field_2062;
    private final List<class_303> messages = new ArrayList<>();
    private final List<class_303.class_7590> field_2064 = new ArrayList<>(); // visibleMessages
    private int field_2066; // scrolledLines

    public class_338(class_310 client) {
        this.field_2062 = client;
    }

    public void addMessage(class_2561 message) {
        int tick = field_2062.field_1705 != null ? field_2062.field_1705.method_1738() : 0;
        messages.add(0, new class_303(tick, message, null));
        if (messages.size() > MAX_MESSAGES) messages.remove(messages.size() - 1);
        addVisible(messages.get(0));
        while (field_2064.size() > MAX_MESSAGES) field_2064.remove(field_2064.size() - 1);
    }

    private void addVisible(class_303 line) {
        List<class_5481> wrapped = field_2062.field_1772.method_1728(line.content(), method_1811());
        for (int i = 0; i < wrapped.size(); i++) {
            field_2064.add(0, new class_303.class_7590(line.creationTick(), wrapped.get(i), line.indicator(), i == wrapped.size() - 1));
        }
    }

    public List<class_303> messages() { return messages; }

    /** Chat width in GUI pixels. */
    public int method_1811() { return 320; }

    /** Chat height in GUI pixels. */
    public int method_1810() { return 180; }

    private int method_44752() { return 9; }

    public int method_1813() { return method_1810() / method_44752(); }

    /**
     * The chat's frame: the visible lines from the scroll position up, the newest at the bottom,
     * those older than 200 ticks only while the chat screen is open, each with its indicator's
     * side mark; the indicator of the line under the mouse shows its text.
     */
    public void method_1805(class_332 context, int currentTick, int mouseX, int mouseY) {
        if (field_2064.isEmpty() || field_2062.field_1690.method_42539().method_41753() == class_1659.field_7536) return;
        boolean focused = field_2062.field_1755 instanceof class_408;
        float scale = (float) method_1814();
        int bottom = class_3532.method_15375((context.method_51443() - 40) / scale);
        int lineHeight = method_44752();
        int hovered = class_3532.method_15357(method_44724(mouseY));
        context.method_51448().method_22903();
        context.method_51448().method_22905(scale, scale, 1f);
        context.method_51448().method_46416(4f, 0f, 0f);
        for (int r = 0; r + field_2066 < field_2064.size() && r < method_1813(); r++) {
            class_303.class_7590 line = field_2064.get(r + field_2066);
            if (currentTick - line.comp_895() >= 200 && !focused) continue;
            int y = bottom - r * lineHeight;
            if (line.comp_897() != null) {
                context.method_25294(-4, y - lineHeight, -2, y, 0xFF000000 | line.comp_897().indicatorColor());
                if (focused && r == hovered && line.comp_897().text() != null) context.method_51438(field_2062.field_1772, line.comp_897().text(), mouseX, mouseY);
            }
            context.method_35720(field_2062.field_1772, line.comp_896(), 0, y - 8, 0xFFFFFF);
        }
        context.method_51448().method_22909();
    }

    /** A screen y as a chat line number from the bottom. */
    private double method_44724(double y) {
        double fromBottom = field_2062.method_22683().method_4502() - y - 40.0;
        return fromBottom / (method_1814() * method_44752());
    }

    public double method_1814() { return field_2062.field_1690.method_42554().method_41753(); }

    /** Re-wraps every message. */
    public void method_1817() {
        field_2064.clear();
        for (int i = messages.size() - 1; i >= 0; i--) addVisible(messages.get(i));
    }

    public void method_1820() { field_2066 = 0; }

    public void clear() {
        messages.clear();
        field_2064.clear();
        field_2066 = 0;
    }
}

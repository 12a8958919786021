// Stand-in for Minecraft's ChatHud (net.minecraft.client.gui.hud.ChatHud), for the build and the start example: the chat messages and their wrapped visible lines; draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    private static final int MAX_MESSAGES = 100;
    private final class_310 field_2062;
    private final List<class_303> messages = new ArrayList<>();
    private final List<class_303.class_7590> visibleMessages = new ArrayList<>();
    private int scrolledLines;

    public class_338(class_310 client) {
        this.field_2062 = client;
    }

    public void addMessage(class_2561 message) {
        int tick = field_2062.field_1705 != null ? field_2062.field_1705.method_1738() : 0;
        messages.add(0, new class_303(tick, message, null));
        if (messages.size() > MAX_MESSAGES) messages.remove(messages.size() - 1);
        addVisible(messages.get(0));
        while (visibleMessages.size() > MAX_MESSAGES) visibleMessages.remove(visibleMessages.size() - 1);
    }

    private void addVisible(class_303 line) {
        List<class_5481> wrapped = field_2062.field_1772.method_1728(line.content(), method_1811());
        for (int i = 0; i < wrapped.size(); i++) {
            visibleMessages.add(0, new class_303.class_7590(line.creationTick(), wrapped.get(i), line.indicator(), i == wrapped.size() - 1));
        }
    }

    public List<class_303> messages() { return messages; }

    /** Chat width in GUI pixels. */
    public int method_1811() { return 320; }

    public int getHeight() { return 180; }

    private int getLineHeight() { return 9; }

    public int method_1813() { return getHeight() / getLineHeight(); }

    public double method_1814() { return field_2062.field_1690.method_42554().method_41753(); }

    /** Re-wraps every message. */
    public void method_1817() {
        visibleMessages.clear();
        for (int i = messages.size() - 1; i >= 0; i--) addVisible(messages.get(i));
    }

    public void method_1820() { scrolledLines = 0; }

    public void clear() {
        messages.clear();
        visibleMessages.clear();
        scrolledLines = 0;
    }
}

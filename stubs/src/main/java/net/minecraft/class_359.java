// Stand-in for Minecraft's SubtitlesHud (net.minecraft.client.gui.hud.SubtitlesHud), for the build and the start example: the captions of sounds heard, laid out at the bottom right each frame; draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_359 {
    private final List<class_2561> entries = new ArrayList<>();

    public class_359() { }

    /** Each caption right-aligned above the hotbar line, the newest lowest. */
    public void method_1957(class_332 context) {
        class_327 text = class_310.method_1551().field_1772;
        for (int i = 0; i < entries.size(); i++) {
            int width = text.method_27525(entries.get(i));
            context.method_27535(text, entries.get(i), context.method_51421() - 2 - width, context.method_51443() - 35 - i * 10, 0xFFFFFF);
        }
    }
}

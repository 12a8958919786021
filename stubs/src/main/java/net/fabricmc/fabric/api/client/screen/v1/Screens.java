// Stand-in for Fabric API's Screens (net.fabricmc.fabric.api.client.screen.v1.Screens): the extra buttons mods add to a screen.
package net.fabricmc.fabric.api.client.screen.v1;

import net.minecraft.class_4185;
import net.minecraft.class_437;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class Screens {
    private static final Map<class_437, List<class_4185>> BUTTONS = new WeakHashMap<>();

    private Screens() {
    }

    /** The screen's button list; adding to it adds a button to the screen. */
    public static List<class_4185> getButtons(class_437 screen) {
        synchronized (BUTTONS) {
            return BUTTONS.computeIfAbsent(screen, s -> new ArrayList<>());
        }
    }
}

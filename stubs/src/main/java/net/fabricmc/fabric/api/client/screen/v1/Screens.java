// Stand-in for Fabric API's Screens (net.fabricmc.fabric.api.client.screen.v1.Screens): the extra buttons mods add to a screen.
package net.fabricmc.fabric.api.client.screen.v1;

import net.minecraft.class_4185;
import net.minecraft.class_437;

import java.util.List;

public final class Screens {
    private Screens() {
    }

    /** The screen's button list; adding to it adds a button to the screen (drawn and clicked with its children). */
    public static List<class_4185> getButtons(class_437 screen) {
        return screen.buttons();
    }
}

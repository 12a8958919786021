// Stand-in for Minecraft's SubtitlesHud (net.minecraft.client.gui.hud.SubtitlesHud), for the build and the start example: the captions of sounds heard; draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_359 {
    private final List<class_2561> entries = new ArrayList<>();

    public class_359() { }

    public List<class_2561> entries() { return entries; }
}

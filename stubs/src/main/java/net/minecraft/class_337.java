// Stand-in for Minecraft's BossBarHud (net.minecraft.client.gui.hud.BossBarHud), for the build and the start example: the boss bars shown, by id; draws nothing.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_337 {
    private final Map<UUID, class_345> field_2060 = new LinkedHashMap<>(); // bossBars

    public class_337() { }
}

// Stand-in for Minecraft's ClientBossBar (net.minecraft.client.gui.hud.ClientBossBar), for the build and the start example: a boss bar as the client shows it.
package net.minecraft;

import java.util.UUID;

public class class_345 {
    private final UUID uuid;
    private final class_2561 name;
    private final float percent;

    public class_345(UUID uuid, class_2561 name, float percent) {
        this.uuid = uuid;
        this.name = name;
        this.percent = percent;
    }

    @Override
    public String toString() { return "BossBar[" + (name == null ? uuid : name.getString()) + " " + Math.round(percent * 100) + "%]"; }
}

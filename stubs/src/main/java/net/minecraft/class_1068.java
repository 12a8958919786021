// Stand-in for Minecraft's DefaultSkinHelper (net.minecraft.client.util.DefaultSkinHelper), for the build and the start example: the default skin for a player id (wide or slim by the id's hash).
package net.minecraft;

import java.util.UUID;

public class class_1068 {
    private static final class_2960 WIDE = new class_2960("minecraft", "textures/entity/player/wide/steve.png");
    private static final class_2960 SLIM = new class_2960("minecraft", "textures/entity/player/slim/alex.png");

    private class_1068() { }

    public static class_2960 method_4649() { return WIDE; }

    public static class_2960 method_4648(UUID uuid) {
        return isSlim(uuid) ? SLIM : WIDE;
    }

    public static String method_4647(UUID uuid) {
        return isSlim(uuid) ? "slim" : "default";
    }

    private static boolean isSlim(UUID uuid) {
        return (uuid.hashCode() & 1) == 1;
    }
}

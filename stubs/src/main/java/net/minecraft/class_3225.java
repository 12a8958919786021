// Stand-in for Minecraft's ServerPlayerInteractionManager (net.minecraft.server.network.ServerPlayerInteractionManager), for the build and the start example: a player's game mode and the one before it.
package net.minecraft;

public class class_3225 {
    private class_1934 gameMode = class_1934.field_9215;
    private class_1934 previousGameMode;

    public class_3225() { }

    public class_1934 method_14257() { return gameMode; }

    public class_1934 getPreviousGameMode() { return previousGameMode; }

    /** Sets the mode; false when it was already that mode. */
    public boolean changeGameMode(class_1934 mode) {
        if (mode == gameMode) return false;
        previousGameMode = gameMode;
        gameMode = mode;
        return true;
    }
}

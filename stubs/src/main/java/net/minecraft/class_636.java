// Stand-in for Minecraft's ClientPlayerInteractionManager (net.minecraft.client.network.ClientPlayerInteractionManager), for the build and the start example: the client player's game mode and block-breaking state.
package net.minecraft;

public class class_636 {
    private final class_310 client;
    private class_1934 gameMode = class_1934.field_9215;

    public class_636(class_310 client) {
        this.client = client;
    }

    public void setGameMode(class_1934 gameMode) { this.gameMode = gameMode; }

    public class_1934 getCurrentGameMode() { return gameMode; }

    /** Survival and adventure show health, hunger and experience. */
    public boolean method_2908() { return gameMode == class_1934.field_9215 || gameMode == class_1934.field_9216; }

    /** Stops breaking a block; the client stand-in never starts one. */
    public void method_2925() { }

    public void method_2897(class_1657 player) { player.method_6075(); }
}

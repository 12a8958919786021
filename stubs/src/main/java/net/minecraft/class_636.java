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

    /**
     * The player uses the block it looks at: a spectator only looks; unless it sneaks with
     * something in hand, the block's own use decides (the held item's use on a block is not
     * done here).
     */
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hit) {
        if (gameMode == class_1934.field_9219) return class_1269.field_5812;
        boolean holding = !player.method_6047().method_7960() || !player.method_6079().method_7960();
        if (player.method_5715() && holding) return class_1269.field_5811;
        return client.field_1687.method_8320(hit.method_17777()).method_26174(client.field_1687, player, hand, hit);
    }

    /** Attacks the entity: the server takes the hit from the attack packet (the stand-in's client sends none); the player's attack timer restarts. */
    public void method_2918(class_1657 player, class_1297 target) {
        if (gameMode != class_1934.field_9219) player.resetLastAttackedTicks();
    }
}

// Stand-in for Minecraft's ServerPlayerInteractionManager (net.minecraft.server.network.ServerPlayerInteractionManager), for the build and the start example: a player's game mode and the one before it, and its item and block use on the server (with Fabric's use callbacks, as Fabric API's server hooks fire them).
package net.minecraft;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;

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

    /** Sets the mode and the one before it (setGameMode), as a respawned player takes them over. */
    public void setGameMode(class_1934 mode, class_1934 previousMode) {
        gameMode = mode;
        previousGameMode = previousMode;
    }

    /** The player uses the item in the hand (interactItem): UseItemCallback, then the item's use; creative keeps the count. */
    public class_1269 method_14256(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand) {
        class_1271<class_1799> fabric = UseItemCallback.EVENT.invoker().interact(player, world, hand);
        if (fabric.method_5467() != class_1269.field_5811) {
            if (fabric.method_5467() == class_1269.field_5812 && fabric.method_5466() != stack) player.method_6122(hand, fabric.method_5466());
            return fabric.method_5467();
        }
        if (gameMode == class_1934.field_9219 || player.method_7357().method_7904(stack.method_7909())) return class_1269.field_5811;
        int count = stack.method_7947();
        class_1271<class_1799> used = stack.method_7909().method_7836(world, player, hand);
        class_1799 after = used.method_5466();
        if (after == stack && after.method_7947() == count) return used.method_5467();
        if (after != stack) player.method_6122(hand, after);
        if (gameMode == class_1934.field_9220) after.setCount(count);
        if (after.method_7960()) player.method_6122(hand, class_1799.field_8037);
        return used.method_5467();
    }

    /**
     * The player uses the block the hit names (interactBlock): UseBlockCallback; then, unless the
     * player sneaks with something in hand, the block's own use; else the held item's use on it.
     */
    public class_1269 method_14262(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hit) {
        class_1269 fabric = UseBlockCallback.EVENT.invoker().interact(player, world, hand, hit);
        if (fabric != class_1269.field_5811) return fabric;
        if (gameMode == class_1934.field_9219) return class_1269.field_5811;
        return useBlockThenItem(player, world, gameMode, stack, hand, hit);
    }

    /**
     * Unless the player sneaks with something in hand, the block's own use decides; else the held
     * item's use on the block (creative keeps the count). The client's interactBlock does the same.
     */
    static class_1269 useBlockThenItem(class_1657 player, class_1937 world, class_1934 gameMode, class_1799 stack, class_1268 hand, class_3965 hit) {
        boolean holding = !player.method_6047().method_7960() || !player.method_6079().method_7960();
        if (!(player.method_5715() && holding)) {
            class_1269 used = world.method_8320(hit.method_17777()).method_26174(world, player, hand, hit);
            if (used.method_23665()) return used;
        }
        if (stack.method_7960() || player.method_7357().method_7904(stack.method_7909())) return class_1269.field_5811;
        int count = stack.method_7947();
        class_1269 result = stack.method_7909().method_7884(new class_1838(player, hand, hit));
        if (gameMode == class_1934.field_9220) stack.setCount(count);
        return result;
    }
}

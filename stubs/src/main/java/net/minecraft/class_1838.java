// Stand-in for Minecraft's ItemUsageContext (net.minecraft.item.ItemUsageContext), for the build and the start example: who uses an item on which block, with which hand (a spawn egg reads it).
package net.minecraft;

public class class_1838 {
    private final class_1657 player;
    private final class_1268 hand;
    private final class_3965 hit;

    public class_1838(class_1657 player, class_1268 hand, class_3965 hit) {
        this.player = player;
        this.hand = hand;
        this.hit = hit;
    }

    public class_1937 method_8045() { return player.method_37908(); }        // getWorld
    public class_1799 method_8041() { return player.method_5998(hand); }   // getStack
    public class_2338 method_8037() { return hit.method_17777(); }         // getBlockPos
    public class_2350 method_8038() { return hit.method_17780(); }         // getSide
}

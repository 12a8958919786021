// Stand-in for Minecraft's ItemUsageContext (net.minecraft.item.ItemUsageContext), for the build and the start example: who uses an item on which block, with which hand (no item here reads it).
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
}

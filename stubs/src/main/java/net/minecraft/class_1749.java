// Stand-in for Minecraft's BoatItem (net.minecraft.item.BoatItem), for the build and the start example: a boat item (nothing is placed or thrown here).
package net.minecraft;

public class class_1749 extends class_1792 {
    public class_1749(class_1792.class_1793 settings) { super(settings); }
}

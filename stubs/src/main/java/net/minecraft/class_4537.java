// Stand-in for Minecraft's ThrowablePotionItem (net.minecraft.item.ThrowablePotionItem), for the build and the start example: a potion to throw (nothing is placed or thrown here).
package net.minecraft;

public class class_4537 extends class_1792 {
    public class_4537(class_1792.class_1793 settings) { super(settings); }
}

// Stand-in for Minecraft's ArmorItem (net.minecraft.item.ArmorItem), for the build and the start example: an item worn as armor (no protection maths here).
package net.minecraft;

public class class_1738 extends class_1792 {
    public class_1738(class_1792.class_1793 settings) { super(settings); }
}

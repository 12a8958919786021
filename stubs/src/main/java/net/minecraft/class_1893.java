// Stand-in for Minecraft's Enchantments (net.minecraft.enchantment.Enchantments), for the build and the start example: the enchantments the files name (fire protection), and the curse of vanishing.
package net.minecraft;

public class class_1893 {
    public static final class_1887 field_9095 = new class_1900(new class_2960("minecraft", "fire_protection"),
            class_6862.method_40092(class_7924.field_42534, new class_2960("minecraft", "is_fire")), 2);
    public static final class_1887 VANISHING_CURSE = new class_1887(new class_2960("minecraft", "vanishing_curse"), 1);
}

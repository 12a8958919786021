// Stand-in for Minecraft's LootContextParameters (net.minecraft.loot.context.LootContextParameters), for the build and the start example: the parameters the files read (the entity dropping loot and the damage source).
package net.minecraft;

public class class_181 {
    public static final class_169<class_1297> field_1226 = new class_169<>(new class_2960("minecraft", "this_entity"));
    public static final class_169<class_1282> field_1231 = new class_169<>(new class_2960("minecraft", "damage_source"));
}

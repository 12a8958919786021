// Stand-in for Minecraft's Rarity (net.minecraft.util.Rarity), for the build and the start example.
package net.minecraft;

public enum class_1814 {
    // common, uncommon, rare, epic
    field_8906, field_8907, field_8903, field_8904;
}

// Stand-in for Minecraft's StatusEffectCategory (net.minecraft.entity.effect.StatusEffectCategory), for the build and the start example.
package net.minecraft;

public enum class_4081 {
    field_18271, field_18272, field_18273;
}

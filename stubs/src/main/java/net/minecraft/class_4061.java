// Stand-in for Minecraft's AttackIndicator (net.minecraft.client.option.AttackIndicator), for the build and the start example: field_18153 is "beside the hotbar".
package net.minecraft;

public enum class_4061 {
    OFF, CROSSHAIR, field_18153;
}

// Stand-in for Minecraft's ChatVisibility (net.minecraft.client.option.ChatVisibility), for the build and the start example: field_7536 is "hidden".
package net.minecraft;

public enum class_1659 {
    FULL, SYSTEM, field_7536;
}

// Stand-in for Minecraft's CloudRenderMode (net.minecraft.client.option.CloudRenderMode), for the build and the start example: field_18162 is "off".
package net.minecraft;

public enum class_4063 {
    field_18162, FAST, FANCY;
}

// Stand-in for Minecraft's CameraSubmersionType (net.minecraft.client.render.CameraSubmersionType), for the build and the start example; field_27888 is "not submerged".
package net.minecraft;

public enum class_5636 {
    field_27888;
}

// Stand-in for Minecraft's Targeter (net.minecraft.entity.Targeter), for the build and the start example.
package net.minecraft;

public interface class_8152 {
    default class_1309 method_5968() { return null; }
}

// Stand-in for Minecraft's StringVisitable (net.minecraft.text.StringVisitable), for the build and the start example: something that reads as a plain string.
package net.minecraft;

public interface class_5348 {
    String getString();
}

// Stand-in for Minecraft's ScreenTexts (net.minecraft.screen.ScreenTexts), for the build and the start example: common button texts.
package net.minecraft;

public class class_5244 {
    public static final class_2561 field_24334 = class_2561.method_43471("gui.done");
}

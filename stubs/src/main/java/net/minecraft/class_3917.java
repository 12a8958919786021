// Stand-in for Minecraft's ScreenHandlerType (net.minecraft.screen.ScreenHandlerType), for the build and the start example: a registered kind of menu.
package net.minecraft;

public class class_3917<T extends class_1703> {
    public class_3917() { }
}

// Stand-in for Minecraft's MessageIndicator (net.minecraft.client.gui.hud.MessageIndicator), for the build and the start example: the side mark of a chat line.
package net.minecraft;

public record class_7591(int indicatorColor, class_2561 text, String loggedName) { }

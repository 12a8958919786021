// Stand-in for Minecraft's ChatHudLine (net.minecraft.client.gui.hud.ChatHudLine), for the build and the start example: one chat message and when it arrived.
package net.minecraft;

public record class_303(int creationTick, class_2561 content, class_7591 indicator) {
    /** One wrapped line of a message. */
    public record class_7590(int comp_895, class_5481 comp_896, class_7591 comp_897, boolean comp_898) { }
}

// Stand-in for Minecraft's MusicTracker (net.minecraft.client.sound.MusicTracker), for the build and the start example: picks background music; none is played.
package net.minecraft;

public class class_1142 {
    private int ticks;

    public class_1142() { }

    public void tick() { ticks++; }
}

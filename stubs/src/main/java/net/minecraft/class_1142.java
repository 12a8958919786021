// Stand-in for Minecraft's MusicTracker (net.minecraft.client.sound.MusicTracker), for the build and the start example: counts down to the next background music each tick; none is played.
package net.minecraft;

public class class_1142 {
    private final class_5819 random = class_5819.method_43047();
    /** Ticks until the next track would start. */
    private int timeUntilNextSong = 100;

    public class_1142() { }

    /** One tick of the music: a track would start when the countdown ends, and the countdown begins again. */
    public void method_18669() {
        if (--timeUntilNextSong <= 0) timeUntilNextSong = 12000 + random.method_43048(12000);
    }
}

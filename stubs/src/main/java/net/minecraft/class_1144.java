// Stand-in for Minecraft's SoundManager (net.minecraft.client.sound.SoundManager), for the build and the start example: takes play and stop requests for its sound system; makes no sound.
package net.minecraft;

public class class_1144 {
    private final class_1140 field_5590 = new class_1140(); // soundSystem

    public class_1144() { }

    public void method_4873(class_1113 sound) { field_5590.play(sound); }

    public void stop(class_1113 sound) { field_5590.stop(sound); }

    public void stopAll() { field_5590.method_4843(); }

    public boolean isPlaying(class_1113 sound) { return field_5590.isPlaying(sound); }

    public void tick() { field_5590.tick(); }
}

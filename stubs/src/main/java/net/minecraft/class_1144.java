// Stand-in for Minecraft's SoundManager (net.minecraft.client.sound.SoundManager), for the build and the start example: takes play and stop requests for its sound system; makes no sound.
package net.minecraft;

public class class_1144 {
    private final class_1140 soundSystem = new class_1140();

    public class_1144() { }

    public void method_4873(class_1113 sound) { soundSystem.play(sound); }

    public void stop(class_1113 sound) { soundSystem.stop(sound); }

    public void stopAll() { soundSystem.stopAll(); }

    public boolean isPlaying(class_1113 sound) { return soundSystem.isPlaying(sound); }

    public class_1140 soundSystem() { return soundSystem; }

    public void tick() { soundSystem.tick(); }
}

// Stand-in for Minecraft's SoundSystem (net.minecraft.client.sound.SoundSystem), for the build and the start example: keeps the sounds that are playing and ticks them; no audio device is opened, so nothing is heard.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1140 {
    private final class_4235 channel = new class_4235();
    private final boolean started = false;
    private final List<class_1113> playing = new ArrayList<>();

    public class_1140() { }

    public void play(class_1113 sound) {
        playing.add(sound);
    }

    public void stop(class_1113 sound) {
        playing.remove(sound);
    }

    public void stopAll() {
        playing.clear();
    }

    public boolean isPlaying(class_1113 sound) { return playing.contains(sound); }

    public List<class_1113> playing() { return playing; }

    /** Ticks the ticking sounds; drops finished ones and one-shot sounds after their tick. */
    public void tick() {
        for (class_1113 s : new ArrayList<>(playing)) {
            if (s instanceof class_1117 t) {
                t.method_16896();
                if (t.method_4793()) playing.remove(s);
            } else if (!s.isRepeatable()) {
                playing.remove(s);
            }
        }
    }
}

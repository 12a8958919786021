// Stand-in for Minecraft's SoundSystem (net.minecraft.client.sound.SoundSystem), for the build and the start example: plays each sound on a source of its channel and ticks the sounds playing; no audio device is opened (never started), so nothing is heard.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_1140 {
    private final class_4235 field_18949 = new class_4235(); // channel
    private boolean field_5563; // started: stays false, no audio device is opened
    private final Map<class_1113, class_4224> sources = new LinkedHashMap<>();

    public class_1140() { }

    /** Starts the sound on a new source. */
    public void play(class_1113 sound) {
        class_4224 source = field_18949.createSource();
        sources.put(sound, source);
        source.method_19650();
    }

    public void stop(class_1113 sound) {
        class_4224 source = sources.remove(sound);
        if (source != null) field_18949.release(source);
    }

    /** Stops every sound. */
    public void method_4843() {
        for (class_1113 sound : new ArrayList<>(sources.keySet())) stop(sound);
    }

    public boolean isPlaying(class_1113 sound) { return sources.containsKey(sound); }

    /** Ticks the ticking sounds; stops finished ones and one-shot sounds after their tick. */
    public void tick() {
        for (class_1113 s : new ArrayList<>(sources.keySet())) {
            if (s instanceof class_1117 t) {
                t.method_16896();
                if (t.method_4793()) stop(s);
            } else if (!s.isRepeatable()) {
                stop(s);
            }
        }
    }
}

// Stand-in for Minecraft's Channel (net.minecraft.client.sound.Channel), for the build and the start example: the live audio sources, made on demand with the next free pointer and handed to a task; none is heard without an audio device.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class class_4235 {
    private final List<class_4224> sources = new ArrayList<>();
    private int nextPointer = 1;

    public class_4235() { }

    /** A new source for one sound. */
    public class_4224 createSource() {
        class_4224 source = new class_4224(nextPointer++);
        sources.add(source);
        return source;
    }

    /** Frees the source of a sound that ended. */
    public void release(class_4224 source) {
        sources.remove(source);
    }

    public void method_19727(Consumer<Stream<class_4224>> task) {
        task.accept(sources.stream());
    }
}

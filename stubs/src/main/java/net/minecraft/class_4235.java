// Stand-in for Minecraft's Channel (net.minecraft.client.sound.Channel), for the build and the start example: the set of live audio sources, handed to a task; there are none without an audio device.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class class_4235 {
    private final List<class_4224> sources = new ArrayList<>();

    public class_4235() { }

    public void method_19727(Consumer<Stream<class_4224>> task) {
        task.accept(sources.stream());
    }
}

// Stand-in for Minecraft's PersistentStateManager (net.minecraft.world.PersistentStateManager), for the build and the start example: a world's named states, read from and saved to <save>/data/<name>.dat.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.*;
import java.util.function.*;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_26 {
    private static final Logger LOGGER = LoggerFactory.getLogger("PersistentStateManager");
    private final Map<String, class_18> loadedStates = new LinkedHashMap<>();
    private final Path directory;

    public class_26(Path directory) { this.directory = directory; }

    public File getFile(String id) { return directory.resolve(id + ".dat").toFile(); }

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(Function<class_2487, T> readFunction, Supplier<T> supplier, String id) {
        T state = get(readFunction, id);
        if (state == null) {
            state = supplier.get();
            loadedStates.put(id, state);
        }
        return state;
    }

    /** The loaded state, else the one read from its file, else null. */
    @SuppressWarnings("unchecked")
    public <T extends class_18> T get(Function<class_2487, T> readFunction, String id) {
        class_18 loaded = loadedStates.get(id);
        if (loaded != null) return (T) loaded;
        File file = getFile(id);
        if (!file.exists()) return null;
        try {
            T state = readFunction.apply(class_2507.method_30613(file).method_10562("data"));
            loadedStates.put(id, state);
            return state;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Error loading saved data: {}", id, e);
            return null;
        }
    }

    public void set(String id, class_18 state) { loadedStates.put(id, state); }

    /** Saves every dirty state to its file. */
    public void save() {
        for (Map.Entry<String, class_18> e : loadedStates.entrySet()) e.getValue().method_17919(getFile(e.getKey()));
    }
}

// Stand-in for Minecraft's DynamicRegistryManager (net.minecraft.registry.DynamicRegistryManager), for the build and the start example: registries by key, the ones read from data files and the static ones.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface class_5455 {
    /** The registry under key, if this manager has it. */
    <E> Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key);

    /** The registry under key; throws when this manager has none. */
    default <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        return this.<E>method_33310(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** A manager of the given registries (e.g. those the server reads from data files) and of the static ones. */
    static class_5455.class_6890 of(List<class_2378<?>> registries) {
        Map<class_2960, class_2378<?>> byKey = new LinkedHashMap<>();
        for (class_2378<?> r : class_7923.ALL) byKey.put(r.method_30517().method_29177(), r);
        for (class_2378<?> r : registries) byKey.put(r.method_30517().method_29177(), r);
        return new class_6890() {
            @SuppressWarnings("unchecked")
            @Override public <E> Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key) {
                return Optional.ofNullable((class_2378<E>) byKey.get(key.method_29177()));
            }
        };
    }

    interface class_6890 extends class_5455 {
    }
}

// Stand-in for Fabric API's Event (net.fabricmc.fabric.api.event.Event): listeners kept in registration order within ordered phases; invoker() calls them.
package net.fabricmc.fabric.api.event;

import net.minecraft.class_2960;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class Event<T> {
    public static final class_2960 DEFAULT_PHASE = new class_2960("fabric", "default");

    private final Class<T> type;
    private final Function<T[], T> invokerFactory;
    private final List<class_2960> phases = new ArrayList<>(List.of(DEFAULT_PHASE));
    private final Map<class_2960, List<T>> listeners = new HashMap<>();
    private volatile T invoker;

    Event(Class<T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        rebuild();
    }

    /** Calls every listener, phase by phase, each phase in registration order. */
    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(class_2960 phase, T listener) {
        if (!phases.contains(phase)) phases.add(phase);
        listeners.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /** Puts the listeners of phase first before those of phase second. */
    public synchronized void addPhaseOrdering(class_2960 first, class_2960 second) {
        if (!phases.contains(second)) phases.add(second);
        phases.remove(first);
        phases.add(phases.indexOf(second), first);
        rebuild();
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<T> all = new ArrayList<>();
        for (class_2960 phase : phases) all.addAll(listeners.getOrDefault(phase, List.of()));
        invoker = invokerFactory.apply(all.toArray((T[]) Array.newInstance(type, all.size())));
    }
}

// Stand-in for Fabric API's EventFactory (net.fabricmc.fabric.api.event.EventFactory): makes array-backed events.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    /** invokerFactory turns the listeners, in order, into one callback that calls them. */
    public static <T> Event<T> createArrayBacked(Class<T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}

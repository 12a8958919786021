// Stand-in for Fabric API's WorldRenderEvents (net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents): points in the world render that the client stand-in fires.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Offers only START, AFTER_ENTITIES and END; Fabric API also has AFTER_SETUP, BEFORE_ENTITIES,
 * AFTER_TRANSLUCENT and LAST.
 */
public final class WorldRenderEvents {
    private WorldRenderEvents() {
    }

    public static final Event<Start> START = EventFactory.createArrayBacked(Start.class, listeners -> context -> {
        for (Start l : listeners) l.onStart(context);
    });

    public static final Event<AfterEntities> AFTER_ENTITIES = EventFactory.createArrayBacked(AfterEntities.class, listeners -> context -> {
        for (AfterEntities l : listeners) l.afterEntities(context);
    });

    public static final Event<End> END = EventFactory.createArrayBacked(End.class, listeners -> context -> {
        for (End l : listeners) l.onEnd(context);
    });

    @FunctionalInterface
    public interface Start {
        void onStart(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface End {
        void onEnd(WorldRenderContext context);
    }
}

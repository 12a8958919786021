package net.quatero.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_310;

/**
 * Client-side extension point for development tooling. The default implementations do nothing.
 */
@Environment(EnvType.CLIENT)
public interface DevHooks {
    /**
     * This implementation inherits every default: no-ops, false, and a FOV of 0.
     */
    DevHooks NONE = new DevHooks() {
    };

    /** Called once to initialise the hooks. */
    default void init(String point) {
    }

    /** Called every client tick. */
    default void tick(class_310 mc) {
    }

    /** Called during world rendering. */
    default void renderWorld(WorldRenderContext ctx) {
    }

    /** True while a dev rig is active. */
    default boolean rigActive() {
        return false;
    }

    /** Fixed render FOV to use, or 0 for none. */
    default double fovOverride() {
        // Callers should read 0 as "leave the FOV alone" and any other value as the FOV to force.
        return 0.0;
    }

    /** True while automatic fighting is enabled. */
    default boolean autoFight() {
        return false;
    }
}

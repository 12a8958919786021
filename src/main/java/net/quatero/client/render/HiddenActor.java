package net.quatero.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.TechniqueClientModule;
import net.minecraft.class_1297;

/** Whether an actor is out of sight on this client, so its effects can skip spawning. */
@Environment(EnvType.CLIENT)
public final class HiddenActor {
    private HiddenActor() {}

    /** True when a technique module hides the entity, or the entity is invisible. */
    public static boolean hidden(class_1297 e) {
        // Ghosted entities still show, so only hideEntity counts here, not ghostEntity.
        return TechniqueClientModule.hideAny(e) || e.method_5767();
    }
}

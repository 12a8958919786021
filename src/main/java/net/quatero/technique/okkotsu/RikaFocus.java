package net.quatero.technique.okkotsu;

import net.minecraft.class_1309;

/** Tracks what Rika last struck as the owner's target. */
final class RikaFocus {
    private RikaFocus() {}

    /**
     * Makes {@code hit} the owner's tracked target, unless it is Rika herself.
     */
    static void mark(class_1309 rika, class_1309 hit) {
        // Rika never becomes the tracked target; with no cast state nothing is recorded.
        if (hit instanceof RikaEntity) {
            return;
        }
        CopyTechnique.State state = CopyTechnique.peek(rika);
        if (state != null) {
            state.targetId = hit.method_5628();
        }
    }
}

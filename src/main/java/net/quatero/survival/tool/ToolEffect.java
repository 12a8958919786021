package net.quatero.survival.tool;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

/** The per-tool behavior seam; every hook defaults to a no-op. */
public interface ToolEffect {
    /** On-hit effect. */
    default void onHit(class_1309 user, class_1309 target, class_1799 stack,
                       class_1282 src, float amount) {}
    /** The tool's skill. Returns whether it was used. */
    default boolean skill(class_3222 user, class_1799 stack) { return false; }
    /** Incoming damage taken by the holder. */
    default void onHurt(class_1309 victim, class_1799 stack, class_1282 src,
                        float amount, boolean guarded) {}
    /** Armor piercing, as a fraction. */
    default float armorBypass(class_1309 user, class_1309 target) { return 0f; }
    /** Outgoing-damage multiplier on the hit. */
    default float outMul(class_1309 user, class_1309 target) { return 1f; }
    /** Does this tool cancel Cursed Energy while held? */
    default boolean noCe() { return false; }
    /** Whether this tool's hits neutralize Infinity. */
    default boolean neutralizesInfinity(class_1799 stack) { return false; }
    /** Whether this tool's hits ignore the target's hardness. */
    default boolean ignoresHardness() { return false; }
    /** Whether this tool's charged swing ends in a spin. */
    default boolean spinFinisher() { return false; }
    /** Knockback multiplier for this tool's hits; 1 = vanilla. */
    default float knockbackMul() { return 1f; }
    /** Called on the holder with the held stack. */
    default void tick(class_1309 user, class_1799 stack) {}

    /** Maximum number of charges; 0 = unchargeable. */
    default int chargeMax() { return 0; }

    /** Charges currently available; defaults to {@link #chargeMax()}. */
    default int chargeAvail(class_3222 user, class_1799 stack, boolean tell) {
        // With both defaults, chargeMax() is 0, so an effect that overrides nothing has no
        // charges. Overriding chargeMax() alone makes every charge always available, and tell is
        // ignored here. release() still returns 0 until it is overridden, so every release is
        // refused.
        return chargeMax();
    }

    /** Releases up to {@code count} charges and returns how many were released (0 = refused). */
    default int release(class_3222 user, class_1799 stack, int count) { return 0; }
}

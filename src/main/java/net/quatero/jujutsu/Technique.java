package net.quatero.jujutsu;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/** A technique: one domain slot and four skill slots, driven by input presses
 *  and a tick. */
public interface Technique {

    /** The input slots: one domain slot and four skill slots. */
    enum Slot { DOMAIN, SKILL_1, SKILL_2, SKILL_3, SKILL_4 }

    /** Coarse slot states reported to the selector; packed together with a
     *  progress byte by {@link #view}. */
    int VIEW_READY = 0, VIEW_COOLDOWN = 1, VIEW_CHARGE = 2, VIEW_ACTIVE = 3,
        VIEW_LOCKED = 4, VIEW_NO_CE = 5;

    /** Packs a state and a progress value clamped to 0..255 into one int, state
     *  in the bits above the low byte. */
    static int view(int state, int progress0to255) {
        // State sits above the low byte and progress is clamped: view(VIEW_COOLDOWN, 300) = 256 |
        // 255 = 511, view(VIEW_CHARGE, -5) = 512. The parts come back as v >> 8 and v & 0xFF. A
        // default slotView of 0 reads as VIEW_READY with progress 0.
        return (state << 8) | Math.max(0, Math.min(255, progress0to255));
    }

    /** The packed view of one slot. Default: ready, no progress. */
    default int slotView(class_1309 caster, Slot slot) { return 0; }

    /** Writes technique-specific sync data. Default: nothing. */
    default void writeSync(class_1309 caster, class_2540 buf) {}

    /** Namespaced id of this technique. */
    class_2960 id();

    /** CE cost of an activation on that slot. */
    float cost(Slot slot);

    /** Reset this technique's cooldowns. */
    default void clearCooldowns(class_1309 caster) {}

    /** A press (and release) on this slot; the technique interprets it. */
    void onInput(class_1309 caster, Slot slot, boolean down, boolean longHeld);

    /** Ticked while this technique is current. */
    void tick(class_1309 caster, JujutsuData data);

    /** Granted to the caster. */
    default void onAssigned(class_1309 caster) {}

    /** Taken away from the caster. */
    default void onRemoved(class_1309 caster) {}

    /** Lent to the caster. Default folds to {@link #onAssigned}. */
    default void onLent(class_1309 caster) { onAssigned(caster); }

    /** The loan ended. Default folds to {@link #onRemoved}. */
    default void onReturned(class_1309 caster) { onRemoved(caster); }

    /** Stop an in-progress cast/channel. */
    default void interrupt(class_1309 caster) {}

    /** Release any held inputs. */
    default void dropHolds(class_1309 caster) {}

    /** Whether the caster is currently signing a domain. */
    default boolean signingDomain(class_1309 caster) { return false; }

    /** Adjusts the damage of a melee hit; default leaves it unchanged. */
    default float onMelee(class_1309 attacker, class_1297 target, float amount) { return amount; }

    /** A melee hit landed. */
    default void onMeleeLanded(class_1309 attacker, class_1297 target, float amount, boolean blackFlash) {}

    /** Whether the technique is busy for this caster. */
    default boolean busy(class_1309 caster) { return false; }

    /** Whether this technique can be rolled at birth. */
    default boolean birthLottery() { return true; }

    /** Whether using the domain burns the technique out afterwards. */
    default boolean burnsOutAfterDomain() { return true; }

    /** Whether the technique can be picked. */
    default boolean selectable() { return true; }

    /** Whether each skill slot is a hold activation. */
    default boolean holdsSkill1() { return false; }
    /**
     * Each holdsSkillN answers for its own slot only; all four default to false.
     */
    default boolean holdsSkill2() { return false; }
    default boolean holdsSkill3() { return false; }
    default boolean holdsSkill4() { return false; }

    /** Whether this slot has an alternate use. */
    default boolean hasAlt(Slot slot) { return true; }

    /** Whether this technique repels an attack on {@code victim}; the source
     *  may be null. */
    default boolean repels(class_1309 victim,
                           @Nullable class_1282 source) { return false; }

    /** Whether this technique wards {@code victim} against the source. */
    default boolean wards(class_1309 victim, class_1282 source) {
        // Unlike repels, source is not marked nullable here, so callers are expected to pass one.
        return false;
    }
}

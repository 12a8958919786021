package net.quatero.survival.boss;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Capabilities shared by the staged Survival bosses.
 */
public interface MajorBoss {
    byte stage();

    void raiseStage(byte stage, int reason);

    /** The mission this boss is bound to, or null. */
    @Nullable UUID mission();

    /**
     * Defaults to not owned. SpecialCurse sends owned bosses straight to its last stage.
     */
    default boolean owned() {
        return false;
    }

    default void holdForEnding() {}

    default void releaseAfterEnding() {}
}

/*
 * Lets a mob carry an optional mission UUID and a flag for whether it is that mission's objective.
 */
package net.quatero.survival.mission;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * ミッションに属するMob。
 */
public interface MissionMob {
    @Nullable UUID mission();
    void setMission(@Nullable UUID id);
    boolean isObjective();
    void setObjective(boolean value);
}

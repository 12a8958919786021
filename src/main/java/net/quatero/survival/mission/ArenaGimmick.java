package net.quatero.survival.mission;

import com.google.gson.JsonObject;

import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Per-boss arena behavior. Every hook except {@code tick}, {@code set} and {@code props} is a no-op
 *  by default. */
public interface ArenaGimmick {
    /** Arena-wide update that does not need the boss. Default no-op. */
    default void always(MinecraftServer server, class_3218 world) {}

    /** Per-tick update with the boss. */
    void tick(MinecraftServer server, class_3218 world, class_1309 boss);

    /** Called when an arena cinematic starts. No-op by default. */
    default void onCineStart(class_3218 world) {}

    /** Configures the gimmick from its JSON data. */
    void set(class_3218 world, JsonObject data);

    /** Spawns the arena's props. */
    void props(class_3218 world);

    /** Sends the gimmick state to {@code only}, or to everyone when null. Default no-op. */
    default void sendState(MinecraftServer server, @Nullable class_3222 only) {}

    /** Restores state after a server restart; {@code phasesDone} is the number of phases already done.
     *  Default no-op. */
    default void recover(MinecraftServer server, class_3218 world, int phasesDone) {}

    /** Fight over — drop any state. Default no-op. */
    default void stop(MinecraftServer server) {}

    /** Called when the boss dies. Default no-op. */
    default void onBossDeath(class_3218 world, class_1309 boss) {}
}

/*
 * Builds and sends server-to-client packets for arena cinematics. send makes a fresh buffer, has
 * the caller's writer fill it, and sends it to one player on the given channel id. points encodes
 * a list of positions into such a buffer, so it is meant to be called from inside a writer.
 */
package net.quatero.survival.mission;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.Quatero;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Server-to-client packets for arena cinematics. */
public final class CineNet {
    private CineNet() {}

    public static final class_2960 START = Quatero.id("cine_start");
    public static final class_2960 END = Quatero.id("cine_end"), ARENA = Quatero.id("cine_arena"), LINE = Quatero.id("cine_line");

    // CINE_LINE opcodes
    public static final byte STATE = 0, STEAM = 1, FIRE = 2, CRATER = 3, GROUND = 4, TIDE = 5, SPLASH = 6, FALLS = 7,
        VORTEX = 8, PROP = 9, PARADE = 10, SURGE = 11, GATEBURST = 12, SUCK = 13, SWARM = 14, RUSH = 15, SNAP = 16, GHOSTRUN = 17, HAORI = 18, FILMFREEZE = 19, TOPPLE = 20, SHOJIBURST = 21;

    static void send(class_3222 p, class_2960 id, Consumer<class_2540> w) {
        // A client that cannot receive this channel is skipped before any buffer is made, so the
        // writer never runs for it.
        if (!ServerPlayNetworking.canSend(p, id)) return;
        class_2540 b = PacketByteBufs.create();
        w.accept(b);
        ServerPlayNetworking.send(p, id, b);
    }

    /** Writes a count followed by each point as three floats. */
    static void points(class_2540 b, List<class_243> pts) {
        // The count goes first so the reader knows how many float triples follow.
        b.method_10804(pts.size());
        // Each coordinate is narrowed from double to float, so each point costs 12 bytes: for
        // example, three points take 36 bytes after the count.
        for (class_243 v : pts) { b.writeFloat((float) v.field_1352); b.writeFloat((float) v.field_1351); b.writeFloat((float) v.field_1350); }
    }
}

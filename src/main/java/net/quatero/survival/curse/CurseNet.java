package net.quatero.survival.curse;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.Quatero;
import net.quatero.Net;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Kuchisake's channels and the other curse FX channels. The question screen
 *  opens on {@link #ASK}, watchers get {@link #WATCH}, and the cut plays on
 *  {@link #CUT}; answers come back on {@link #ANSWER}, which carries the
 *  entity id so the handler can check who is answering whom. */
public final class CurseNet {
    /**
     * Holds only channel ids and flag constants; never instantiated.
     */
    private CurseNet() {}

    /** {@code varint entityId, varint windowTicks, byte flags} — open the
     *  question screen on the kuchisake-onna with that id. Flags: see FLAG_STAGE2. */
    public static final class_2960 ASK = Quatero.id("kuchi_ask");
    /** {@code varint entityId} — close the screen. */
    public static final class_2960 CLOSE = Quatero.id("kuchi_close");
    /** {@code varint entityId, byte index} — the client picked an option. */
    public static final class_2960 ANSWER = Quatero.id("kuchi_answer");
    /** {@code varint entityId, String name, byte flags, byte state,
     *  varint windowTicks} — sent to onlookers of a question. */
    public static final class_2960 WATCH = Quatero.id("kuchi_watch");
    public static final class_2960 PUNISH = Quatero.id("kuchi_punish");
    /** {@code varint entityId, byte kind, byte result, varint victimId}. */
    public static final class_2960 CUT = Quatero.id("kuchi_cut");
    /**
     * Flag bit 0. Flags combine by OR, so 3 means stage two with the soso option spent.
     */
    public static final int FLAG_STAGE2 = 1;
    /** Flag bit 1: the soso option is already spent. */
    public static final int FLAG_SOSO_SPENT = 2;

    public static final class_2960 SEEN = Quatero.id("eye_seen");
    public static final class_2960 FOUND = Quatero.id("eye_found");
    public static final class_2960 REVEAL = Quatero.id("eye_reveal");
    public static final class_2960 FREEZE = Quatero.id("eye_freeze");
    public static final class_2960 FROZEN_FX = Quatero.id("eye_frozen_fx");
    public static final class_2960 LAND = Quatero.id("land_fx");
    public static final class_2960 ROOTED = Quatero.id("land_rooted");
    public static final int LAND_MARK = 0;
    public static final int LAND_FALL = 1;
    public static final int LAND_PURIFY = 2;
    public static final int LAND_FENCE = 3;
    public static final int LAND_FENCE_OPEN = 4;
    public static final int LAND_EAT = 5;
    public static final class_2960 FINGER = Quatero.id("finger_fx");
    public static final int FINGER_BULLET_HIT = 0;
    public static final int FINGER_BURST = 1;
    public static final int FINGER_SWEEP = 2;
    public static final int FINGER_PULSE = 3;
    public static final int FINGER_DROP = 4;
    public static final class_2960 CURSES2 = Quatero.id("curses2_fx");
    public static final int C2_DARUMA_CRASH = 0;
    public static final int C2_INK_HIT = 1;

    static void init() {
        // The fields are read in the network callback. The world lookup and the answer run later
        // on the server thread through execute.
        ServerPlayNetworking.registerGlobalReceiver(ANSWER, (srv, player, handler, buf, sender) -> {
            int id = buf.method_10816();
            byte index = buf.readByte();
            srv.execute(() -> {
                // The id must name a Kuchisake in the answering player's own world within 48
                // blocks (2304 squared). Any other answer is dropped without reply.
                if (player.method_51469().method_8469(id) instanceof Kuchisake onna
                        && onna.method_5858(player) <= 48 * 48)
                    onna.answer(player, index);
            });
        });
    }

    /** Open the screen on one player, only if their client has the channel. */
    static void ask(class_3222 player, Kuchisake onna, int windowTicks, int flags) {
        // Write order must match the ASK layout: entity id, window ticks, flags.
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(onna.method_5628());
        buf.method_10804(windowTicks);
        buf.writeByte(flags);
        // A client without the ASK channel gets nothing, and the built buffer goes unused.
        if (ServerPlayNetworking.canSend(player, ASK))
            ServerPlayNetworking.send(player, ASK, buf);
    }

    static void closeAsk(Kuchisake onna, UUID player) {
        // No server or no player id means nothing to close, so it returns quietly.
        if (onna.method_5682() == null || player == null) return;
        class_3222 curr = onna.method_5682().method_3760().method_14602(player);
        // A player who has left gets no packet.
        if (curr == null) return;
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(onna.method_5628());
        if (ServerPlayNetworking.canSend(curr, CLOSE))
            ServerPlayNetworking.send(curr, CLOSE, buf);
    }

    /** Sent to everyone within 32 blocks of {@code center} except the asked player. */
    static void watch(Kuchisake onna, class_243 center, UUID except, String name,
                      int flags, int state, int windowTicks) {
        if (!(onna.method_37908() instanceof class_3218 sl)) return;
        // Compares squared distance against 1024 (32 blocks). A null except matches nobody,
        // because UUID.equals(null) is false.
        for (class_3222 curr : sl.method_18766(p -> p.method_5707(center) <= 32 * 32
                && !p.method_5667().equals(except))) {
            // Players without the WATCH channel are skipped before a buffer is built. Every other
            // recipient gets its own freshly written buffer.
            if (!ServerPlayNetworking.canSend(curr, WATCH)) continue;
            class_2540 buf = PacketByteBufs.create();
            buf.method_10804(onna.method_5628());
            buf.method_10814(name);
            buf.writeByte(flags);
            buf.writeByte(state);
            buf.method_10804(windowTicks);
            ServerPlayNetworking.send(curr, WATCH, buf);
        }
    }

    /** Cut FX for players around the curse. */
    static void cut(Kuchisake onna, int kind, int result, int victimId) {
        // Writes the CUT layout in order: entity id, kind, result, victim id.
        Net.around(onna, CUT, baby -> {
            baby.method_10804(onna.method_5628());
            baby.writeByte(kind);
            baby.writeByte(result);
            baby.method_10804(victimId);
        });
    }
}

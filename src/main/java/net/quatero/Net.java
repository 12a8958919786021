package net.quatero;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Server-to-client packet ids and the helpers that send them.
 */
public final class Net {
    private Net() {}

    /**
     * These ids name the channels the packets go out on, so the receiving side must register
     * handlers under the same names.
     */
    public static final class_2960 SYNC = Quatero.id("sync");
    public static final class_2960 DOMAIN_ENTER = Quatero.id("domain_enter");
    public static final class_2960 DOMAIN_EVENT = Quatero.id("domain_event");
    public static final class_2960 DOMAIN_LEAVE = Quatero.id("domain_leave");
    public static final class_2960 CLASH = Quatero.id("clash");
    public static final class_2960 FX = Quatero.id("fx");
    public static final class_2960 INPUT = Quatero.id("input");
    public static final class_2960 COMBAT = Quatero.id("combat");
    public static final class_2960 MOVE_NAME = Quatero.id("move_name");
    public static final class_2960 HELP_GATES_REQ = Quatero.id("help_gates_req");
    public static final class_2960 HELP_GATES = Quatero.id("help_gates");

    // ---- FX variants — written as {@code int type, int entityId} then the variant's payload ----

    public static final int FX_BURNOUT = 0;
    public static final int FX_TRANSITION = 1;
    /** {@code String clip, int hold, boolean predicted, String next} — player animation.
     * {@code hold>0} plays that many ticks; {@code 0} plays to natural end; {@code <0} holds
     * until released. {@code next} is the clip that follows once this one is released. */
    public static final int FX_ANIM = 2;
    public static final int FX_IMPACT = 3;
    public static final int FX_DUST = 4;

    /// play an animation on an entity for everyone watching it.
    public static void anim(class_1297 e, String clip, int hold, boolean predicted, String next) {
            // Payload order after the fx header is clip, hold, predicted, next, and the reader
            // must consume it in exactly that order.
            fx(e, FX_ANIM, (b) -> {
                b.method_10814(clip);
                b.method_10804(hold);
                b.writeBoolean(predicted);
                b.method_10814(next);
                return;
            });
    }

    public static void anim(class_1297 e, String clip) {
            // Plays the clip once to its natural end, unpredicted, with no clip queued after it.
            anim(e, clip, 0, false, "");
    }

    public static void send(class_3222 p, class_2960 id, Consumer<class_2540> w) {
        class_2540 buf = PacketByteBufs.create();
        w.accept(buf);
        // Each tap gets its own copy, so a tap that reads its buffer leaves the one sent below
        // untouched.
        if (!Net.TAPS.isEmpty()) {
                for (Net.Tap tap : TAPS) {
                    tap.sent(p, id, PacketByteBufs.copy(buf));
                }
        }
        ServerPlayNetworking.send(p, id, buf);
        return;
    }

    /** Debug taps: see every packet the server sends, each with its own copy of the payload. */
    public interface Tap {
            void sent(class_3222 p, class_2960 id, class_2540 buf);
    }
    /**
     * Copy-on-write lets send iterate while taps are added or removed without a
     * ConcurrentModificationException.
     */
    public static final List<Tap> TAPS = new CopyOnWriteArrayList<>();

    /** Sends a packet to everyone watching e, e itself included when it is a player. */
    public static void around(class_1297 e, class_2960 id, Consumer<class_2540> w) {
            // The writer runs once per recipient into a fresh buffer, so it must write the same
            // bytes every time it is called.
            for (class_3222 sp : watching(e)) {
                send(sp, id, w);
            }
            return;
    }

    public static void fx(class_2960 ch, class_1297 e, int type, Consumer<class_2540> extra) {
            around(e, ch, (b) -> {
                b.method_10804(type);
                // The client resolves this id against its own entity list to find the target.
                b.method_10804(e.method_5628());
                extra.accept(b);
                return;
            });
    }

    public static void fx(class_1297 e, int type, Consumer<class_2540> extra) {
            fx(FX, e, type, extra);
    }

    public static Set<class_3222> near(class_3218 w, class_243 pos, double radius) {
        // Copied into a new set, so the caller may add or remove players freely.
        return new HashSet<>(PlayerLookup.around(w, pos, radius));
    }

    /** An fx to everyone near a point, tagged with one entity id. */
    public static void fxNear(class_2960 ch, class_3218 w, class_243 pos, double radius, int type, int entityId, Consumer<class_2540> extra) {
            fxTo(ch, near(w, pos, radius), type, entityId, extra);
    }

    /** Who watches e — trackers, and e itself when it is a player. */
    public static Set<class_3222> watching(class_1297 e) {
        // A set, so adding the player itself never sends it the packet twice.
        Set<class_3222> set = new HashSet<>(PlayerLookup.tracking(e));
        if (e instanceof class_3222 sp) {
                set.add(sp);
        }
        return set;
    }

    /**
     * The entity id is written as given and need not belong to anyone in the collection; an empty
     * collection sends nothing.
     */
    public static void fxTo(class_2960 ch, Collection<class_3222> to, int type, int entityId, Consumer<class_2540> extra) {
            for (class_3222 sp : to) {
                send(sp, ch, (b) -> {
                    b.method_10804(type);
                    b.method_10804(entityId);
                    extra.accept(b);
                    return;
                });
            }
    }

}

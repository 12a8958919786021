package net.quatero.jujutsu;

import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.Net;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Per-player appearance overrides, mirrored to every client tracking the player.
 *
 *  Payload: {uuid, skin, slim, stitches, name}.
 *  skin:   "" = canonical, "tex:<id>" = override by texture id.
 *  slim:   slim (Alex) arms vs classic (Steve).
 *  stitches: cosmetic flag.
 *  name:   name override ("" = none). */
public final class Look {
    private Look() {}

    public static final class_2960 CHANNEL = Quatero.id("look");

    /**
     * A look counts as none when skin and name are empty and stitches is off; slim alone never
     * makes a look.
     */
    public record State(String skin, boolean slim, boolean stitches, String name) {
        /** No look at all. */
        public static final State NONE = new State("", false, false, "");

        /** A look without a name. */
        public State(String skin, boolean slim, boolean stitches) {
            this(skin, slim, stitches, "");
        }

        /**
         * slim is ignored here, so State("", true, false, "") counts as none and is cleared rather
         * than stored.
         */
        public boolean none() { return skin.isEmpty() && !stitches && name.isEmpty(); }

        public static State texture(class_2960 tex, boolean slim, boolean stitches) {
            return new State("tex:" + tex, slim, stitches);
        }
    }

    /**
     * Holds only players with a real look; a missing entry reads as NONE everywhere.
     */
    private static final java.util.Map<UUID, State> STATES = new java.util.HashMap<>();

    /** Stored look for a player ({@link State#NONE} when they have none). */
    public static State of(UUID u) {
        return STATES.getOrDefault(u, State.NONE);
    }

    public static void set(class_3222 p, State s) {
        State prev = STATES.get(p.method_5667());
        // A null or empty look removes the entry, and watchers are then sent NONE so they drop the
        // override.
        if (s == null || s.none()) {
            if (prev == null) return;      // clearing nothing stays silent
            STATES.remove(p.method_5667());
            s = State.NONE;
        } else {
            // Records compare by value, so setting an equal look sends no packets.
            if (s.equals(prev)) return;    // unchanged: nothing to resend
            STATES.put(p.method_5667(), s);
        }
        // push the new look to everyone tracking this player
        for (class_3222 watcher : Net.watching(p))
            send(watcher, p.method_5667(), s);
    }

    /**
     * Only ever incremented, never reset here.
     */
    public static int sent;                // number of look packets sent
    static void send(class_3222 to, UUID who, State s) {
        sent++;
        Net.send(to, CHANNEL, b -> write(b, who, s));
    }

    static void write(class_2540 b, UUID who, State s) {
        // Field order is the payload order from the class comment; any reader must consume the
        // fields in this same order.
        b.method_10797(who); b.method_10814(s.skin()); b.writeBoolean(s.slim()); b.writeBoolean(s.stitches());
        b.method_10814(s.name());
    }

    public static void init() {
        // send a player's look to whoever starts tracking them
        net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents.START_TRACKING.register((tracked, player) -> {
            if (tracked instanceof class_3222 up) {
                State s = STATES.get(up.method_5667());
                // Players without a stored look produce no packet on tracking.
                if (s != null) send(player, up.method_5667(), s);
            }
        });
        // replay the player's own look on join
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.register((h, sender, server) -> {
            State s = STATES.get(h.field_14140.method_5667());
            // The tracking event covers other viewers; this sends the joining player their own
            // stored look.
            if (s != null) send(h.field_14140, h.field_14140.method_5667(), s);
        });
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.DISCONNECT.register((h, server) ->
                STATES.remove(h.field_14140.method_5667()));   // looks do not survive the session
        // looks must not carry over into the next server run
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED
                .register(s -> STATES.clear());
    }
}

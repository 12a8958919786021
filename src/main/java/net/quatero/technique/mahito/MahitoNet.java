/*
 * Builds Mahito's client packets on three channels: FX, whose kind constant (TOUCH through FUSE)
 * selects the payload each helper writes, LOOK and DOMAIN. Net.fx sends relative to an entity,
 * while Net.fxNear and Net.near reach players within a fixed radius of a point. The last look sent
 * for each entity id is cached in LOOKS so it can be sent again when a player starts tracking that
 * entity or joins. MahitoModule's tick handler calls sweep every 20 ticks, and its stop handler
 * clears LOOKS.
 */
package net.quatero.technique.mahito;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.quatero.Quatero;
import net.quatero.Net;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Mahito's FX, look and domain packets. */
public final class MahitoNet {
    private MahitoNet() {}

    public static final class_2960 FX = Quatero.id("mahito_fx");
    public static final class_2960 LOOK = Quatero.id("mahito_look");
    /** {x,y,z, radius, ticks, caster}. */
    public static final class_2960 DOMAIN = Quatero.id("mahito_domain");

    /**
     * FX kind codes, each written as the packet's type; the R_ codes are the result byte that
     * touch sends.
     */
    public static final int TOUCH = 0, MORPH = 1, BURST = 2, FLICK = 3, HUMAN_HIT = 4, INSTANT = 5, WAVE = 6,
            FUSE = 7;
    public static final int R_MISS = 0, R_SOUL = 1, R_MORPH = 2, R_SHIFT = 3, R_BLOCKED = 4;

    /** Look flag bits. */
    public static final int LOOK_MAHITO = 1, LOOK_SPIRIT = 2, LOOK_SHRINK = 4, LOOK_LEGS = 8,
            LOOK_WINGS = 16, LOOK_FUSE = 32, LOOK_SIGN = 64, LOOK_DRILL = 128;

    static void touch(class_1309 c, class_1309 t, int result, boolean guard,
                      int distUnits, int woundRemaining, class_243 hit) {
        Net.fx(FX, c, TOUCH, b -> {
            // A null target is encoded as id -1; hit is always read, so it must not be null.
            b.method_10804(t == null ? -1 : t.method_5628());
            b.writeByte(result);
            b.writeBoolean(guard);
            b.method_10804(distUnits);
            b.method_10804(woundRemaining);
            b.writeDouble(hit.field_1352);
            b.writeDouble(hit.field_1351);
            b.writeDouble(hit.field_1350);
        });
    }

    static void morph(class_1309 t, class_1309 by) {
        // Sent to players within 96 blocks of the morphed target, together with the configured
        // morph duration.
        Net.fxNear(FX, (class_3218) t.method_37908(), t.method_19538(), 96, MORPH, t.method_5628(), b -> {
            b.method_10804(by.method_5628());
            b.method_10804(MahitoModule.CONFIG.mhMorphTicks);
        });
    }

    /** Burst effect at a position, sized to the lost body. */
    static void burstAt(class_3218 w, class_243 at, float width, float height,
                        boolean erased) {
        Net.fxNear(FX, w, at, 96, BURST, -1, b -> {
            b.writeDouble(at.field_1352);
            b.writeDouble(at.field_1351);
            b.writeDouble(at.field_1350);
            b.writeFloat(width);
            b.writeFloat(height);
            b.writeBoolean(erased);
        });
    }

    static void burst(TransfiguredEntity h, boolean erased) {
        burstAt((class_3218) h.method_37908(), h.method_19538(),
                h.method_17681(), h.method_17682(), erased);
    }

    static void flick(class_1309 c, class_243 at) {
        Net.fx(FX, c, FLICK, b -> {
            b.writeDouble(at.field_1352);
            b.writeDouble(at.field_1351);
            b.writeDouble(at.field_1350);
        });
    }

    static void instant(class_1309 c, float radius) {
        // The send radius grows with the effect: radius 12 reaches players within 76 blocks.
        Net.fxNear(FX, (class_3218) c.method_37908(), c.method_19538(), radius + 64, INSTANT, c.method_5628(), b -> {
            b.writeFloat(radius);
            b.writeDouble(c.method_23317());
            b.writeDouble(c.method_23318());
            b.writeDouble(c.method_23321());
        });
    }

    static void wave(class_1309 c, class_243 dir, float range) {
        Net.fx(FX, c, WAVE, b -> {
            b.writeDouble(dir.field_1352);
            b.writeDouble(dir.field_1351);
            b.writeDouble(dir.field_1350);
            b.writeFloat(range);
        });
    }

    static void fuse(class_1309 c, int ticks) { Net.fx(FX, c, FUSE, b -> b.method_10804(ticks)); }

    static void humanHit(TransfiguredEntity h, class_1309 foe) {
        Net.fx(FX, h, HUMAN_HIT, b -> b.method_10804(foe.method_5628()));
    }

    /** Per entity id: the last look sent, as {flags, form, shrinkAt}. */
    static final Map<Integer, int[]> LOOKS = new HashMap<>();

    /** Syncs an entity's look to its watchers, only when it changes. */
    static void look(class_1309 e, int flags, int form, int shrinkAt) {
        // Comparison covers all three values, so a change in shrinkAt alone still triggers a send.
        var now = new int[]{flags, form, shrinkAt};
        var prev = LOOKS.get(e.method_5628());
        if (prev != null && Arrays.equals(prev, now)) return;
        // Only flags and form decide whether the look is cleared: flags 0, form 0 and shrinkAt 5
        // counts as a clear, and it is skipped when nothing was cached.
        if (flags == 0 && form == 0 && prev == null) return;        // nothing to clear
        // Clearing removes the cache entry but still sends the all-zero look, so watchers drop the
        // old one.
        if (flags == 0 && form == 0) LOOKS.remove(e.method_5628());
        else LOOKS.put(e.method_5628(), now);
        for (var watching : Net.watching(e)) sendLook(watching, e.method_5628(), now);
    }

    static void sendLook(class_3222 to, int id, int[] v) {
        Net.send(to, LOOK, b -> {
            b.method_10804(id);
            b.method_10804(v[0]);
            // Form is written as a single byte, while the other fields are written with
            // method_10804.
            b.writeByte(v[1]);
            b.method_10804(v[2]);
        });
    }

    static void domainLook(class_3218 w, class_243 c, float edge, int ticks,
                           int casterId) {
        // Sent to every player within 160 blocks of the domain centre.
        for (var sp : Net.near(w, c, 160)) Net.send(sp, DOMAIN, b -> {
            b.writeDouble(c.field_1352);
            b.writeDouble(c.field_1351);
            b.writeDouble(c.field_1350);
            b.writeFloat(edge);
            b.method_10804(ticks);
            b.method_10804(casterId);
        });
    }

    static void init() {
        // Newly-tracked viewers get the current look immediately.
        EntityTrackingEvents.START_TRACKING.register((tracked, to) -> {
            // A player who starts tracking an entity after its last change gets the cached look at
            // once.
            var v = LOOKS.get(tracked.method_5628());
            if (v != null) sendLook(to, tracked.method_5628(), v);
        });
        ServerPlayConnectionEvents.JOIN.register((h, s, server) -> {
            var v = LOOKS.get(h.field_14140.method_5628());
            if (v != null) sendLook(h.field_14140, h.field_14140.method_5628(), v);
        });
    }

    static void sweep(MinecraftServer server) {
        // Keeps an id only if some world holds a living entity with it; each id checks the worlds
        // in turn until one matches.
        LOOKS.keySet().removeIf(id -> {
            for (var w : server.method_3738()) {
                var e = w.method_8469(id);
                if (e != null && e.method_5805()) return false;
            }
            return true;
        });
    }
}

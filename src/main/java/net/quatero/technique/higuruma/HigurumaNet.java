package net.quatero.technique.higuruma;

import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.Quatero;
import net.quatero.Net;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Packets for Higuruma's technique: {@link #COURT} carries the court state,
 * {@link #LOOK} an entity's look flags, {@link #CHOICE} a defendant's answer,
 * {@link #FX} effects for nearby players and {@link #STATE} the gavel state.
 */
public final class HigurumaNet {
    private HigurumaNet() {
    }

    public static final class_2960 COURT = Quatero.id("court");
    public static final class_2960 CHOICE = Quatero.id("court_choice");
    public static final class_2960 LOOK = Quatero.id("higuruma_look");
    public static final class_2960 FX = Quatero.id("higuruma_fx");
    public static final class_2960 STATE = Quatero.id("higuruma_state");

    /** Look flag bits carried by {@link #LOOK}. */
    public static final int LOOK_GAVEL = 1;
    /**
     * Each flag is its own bit, so flags combine by OR. They travel as one byte, so only values up
     * to 255 (eight bits) fit.
     */
    public static final int LOOK_BIG = 2;
    public static final int LOOK_SWORD = 4;
    public static final int LOOK_POUND = 8;
    public static final int LOOK_SMASH = 16;

    /** Sends the gavel state to one player. */
    static void sendState(class_3222 p, int sword, boolean paused, int conf, int tool, int gavel) {
        // The client must read the fields in this same order: sword, paused, conf, tool, gavel.
        Net.send(p, HigurumaNet.STATE, b -> {
            b.method_10804(sword);
            b.writeBoolean(paused);
            b.method_10804(conf);
            b.method_10804(tool);
            // Only the low eight bits of gavel are written.
            b.writeByte(gavel);
        });
    }

    /** FX types carried by {@link #FX}. */
    public static final int FX_HIT = 0;
    public static final int FX_SMASH = 1;
    public static final int FX_POUND = 2;
    public static final int FX_FIZZLE = 3;
    public static final int FX_EXECUTE = 4;
    public static final int FX_STOP = 5;

    /**
     * Sends an effect at {@code at} to every player within 96 blocks.
     *
     * @param variant the effect's variant
     * @param dir the effect's direction
     */
    static void fxAt(class_3218 w, class_243 at, int type, int variant, class_243 dir) {
        // Each nearby player gets a separate packet: type, position x/y/z, variant, then direction
        // x/y/z.
        for (var p : Net.near(w, at, 96.0)) {
            Net.send(p, HigurumaNet.FX, b -> {
                b.writeByte(type);
                b.writeDouble(at.field_1352);
                b.writeDouble(at.field_1351);
                b.writeDouble(at.field_1350);
                b.writeByte(variant);
                b.writeDouble(dir.field_1352);
                b.writeDouble(dir.field_1351);
                b.writeDouble(dir.field_1350);
            });
        }
    }

    /** Sends one entity's look flags to a player. */
    static void sendLook(class_3222 to, int id, int flags) {
        Net.send(to, HigurumaNet.LOOK, b -> {
            b.method_10804(id);
            b.writeByte(flags);
        });
    }

    /**
     * Sends the court state to a player; the full evidence list goes only to
     * a viewer whose role is 2.
     */
    static void sendCourt(class_3222 p, Court c) {
        if (c.domain == null) {
            return;
        }
        // Viewers of the domain always get 0, whatever role they also hold.
        var viewer = c.domain.viewer(p.method_5667()) ? 0 : c.role(p.method_5667());
        // Entity ids let the client find the defendant and the owner
        var world = p.method_51469();
        // Lookups use the receiving player's world, so an entity in another world counts as not
        // found.
        var defendantEntity = world.method_14190(c.defendant);
        var ownerEntity = world.method_14190(c.owner);
        Net.send(p, COURT, b -> {
            b.method_10804(c.domain.id);
            b.writeByte(c.phase.ordinal());
            b.method_10804(c.phaseLeft());
            b.method_10804(c.phaseLen(c.phase));
            b.writeByte(c.trialNo);
            b.writeByte(HigurumaModule.CONFIG.hgTrialMax);
            // -1 means the entity was not found, so no real id is lost.
            b.method_10804(defendantEntity == null ? -1 : defendantEntity.method_5628());
            b.method_10804(ownerEntity == null ? -1 : ownerEntity.method_5628());
            b.writeByte(viewer);
            b.writeBoolean(c.charge != null);
            if (c.charge != null) {
                b.method_10805(c.charge.crime());
                b.method_10805(c.charge.when());
                b.method_10805(c.charge.where);
                b.writeByte(c.severity().ordinal());
            }
            // -1 marks no statement, matching the -1 used for the exhibit and outcome below.
            b.writeByte(c.statement == null ? -1 : c.statement.ordinal());
            var wholeCase = viewer == 2;
            // Other roles get a count of 0, so the layout stays the same and the reader's loop
            // just runs zero times.
            b.method_10804(wholeCase ? c.evidence.size() : 0);
            if (wholeCase) {
                for (var e : c.evidence) {
                    b.writeByte(e.kind().ordinal());
                    b.method_10805(e.text());
                }
            }
            // The evidence currently presented, if any
            var exhibit = c.presented >= 0 && c.presented < c.evidence.size()
                    ? c.evidence.get(c.presented) : null;
            b.writeByte(exhibit == null ? -1 : exhibit.kind().ordinal());
            if (exhibit != null) {
                b.method_10805(exhibit.text());
            }
            b.writeByte(c.outcome == null ? -1 : c.outcome.ordinal());
            // The penalty text is present only when the outcome byte is not -1, so the reader must
            // check that byte first.
            if (c.outcome != null) {
                b.method_10805(Verdicts.penaltyText(c.outcome, c.severity()));
            }
            b.writeByte(c.retrialFor);
            b.writeBoolean(c.confessed());
        });
    }

    /** Last sent look flags per entity id, so unchanged flags send no packets. */
    static final java.util.Map<Integer, Integer> LOOKS = new java.util.HashMap<>();

    /** Sets the look flags of {@code e} and sends them to its watchers. */
    static void look(class_1309 e, int flags) {
        var last = LOOKS.get(e.method_5628());
        // && binds tighter than ||. A missing entry counts as flags 0, so setting 0 on an entity
        // with no entry sends nothing.
        if (last != null && last == flags || last == null && flags == 0) {
            return; // unchanged
        }
        // Zero is stored as absence, so the map holds only non-zero flags. That is why the
        // tracking and join hooks send nothing for a missing entry.
        if (flags == 0) {
            LOOKS.remove(e.method_5628());
        } else {
            LOOKS.put(e.method_5628(), flags);
        }
        for (var p : Net.watching(e)) {
            sendLook(p, e.method_5628(), flags);
        }
    }

    /** Registers the choice receiver and the look pushes. */
    static void init() {
        ServerPlayNetworking.registerGlobalReceiver(CHOICE, (server, player, handler, buf, sender) -> {
            // The fields are read here, before the hand-off, because the buffer is only valid
            // during this call. The court logic then runs on the server thread.
            var courtId = buf.method_10816();
            var first = buf.readByte();
            var second = buf.readByte();
            server.execute(() -> {
                var c = Court.of(player);
                // A choice tagged with another court's id is dropped, so a late answer cannot
                // reach a newer trial.
                if (c != null && c.domain != null && c.domain.id == courtId) {
                    c.choose(player, first, second);
                }
            });
        });
        // A player who starts tracking an entity gets its current look
        EntityTrackingEvents.START_TRACKING.register((tracked, player) -> {
            var flags = LOOKS.get(tracked.method_5628());
            if (flags != null) {
                sendLook(player, tracked.method_5628(), flags);
            }
        });
        // A joining player gets their own current look
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            var flags = LOOKS.get(handler.field_14140.method_5628());
            if (flags != null) {
                sendLook(handler.field_14140, handler.field_14140.method_5628(), flags);
            }
        });
    }

    /** Drops the looks of entities no longer alive in any world. */
    static void sweep(MinecraftServer server) {
        // Ids are checked against every world. An id stays while any world holds a living entity
        // with that id.
        LOOKS.keySet().removeIf(id -> {
            for (var w : server.method_3738()) {
                var e = w.method_8469(id);
                if (e != null && e.method_5805()) {
                    return false;
                }
            }
            return true;
        });
    }
}

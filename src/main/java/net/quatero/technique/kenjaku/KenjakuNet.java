/*
 * Sends the transplant technique's packets to clients: a per-player HUD state on STATE, and effect
 * events on FX tagged with a kind number. tickState runs every server tick and uses the SENT map
 * to skip unchanged state, while still resending on every tenth tick of a player's age. Once a
 * player no longer has the technique, one "-" packet clears the HUD. The other methods send one
 * effect each, either to one entity or to players near a point.
 */
package net.quatero.technique.kenjaku;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.Net;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Server-to-client packets for the transplant technique: per-player HUD state
 * and visual effects.
 */
public final class KenjakuNet {
    private KenjakuNet() {}

    /**
     * Channel for effect events; the first value after the channel selects a kind such as SWAP or
     * WOMB_HIT.
     */
    public static final class_2960 FX = Quatero.id("kenjaku_fx");
    /**
     * Channel for the per-player HUD snapshot written by tickState.
     */
    public static final class_2960 STATE = Quatero.id("kenjaku_state");

    /** Effect kinds sent on FX. */
    public static final int SWAP = 0;
    public static final int WOMB_PULSE = 1;
    public static final int WOMB_HIT = 2;
    public static final int WOMB_CRUSH = 3;

    /** Last state hash sent per player, so only changes and periodic refreshes are sent. */
    private static final Map<UUID, Integer> SENT = new HashMap<>();

    static void tickState(MinecraftServer server) {
        for (class_3222 p : server.method_3760().method_14571()) {
            // A player without the technique gets one "-" to clear the state shown.
            if (!TransplantTechnique.is(p)) {
                // remove returns non-null only if state was sent earlier, so the clearing "-" goes
                // out once and is not repeated on later ticks.
                if (SENT.remove(p.method_5667()) != null) Net.send(p, STATE, b -> b.method_10814("-"));
                continue;
            }
            var d = TransplantTechnique.data(p);
            var st = TransplantTechnique.state(p);
            long now = server.method_3780();
            var w = Womb.of(p);
            // -1 means no womb; otherwise this is the remaining ticks clamped at 0, for example
            // wombTicks 200 and life 150 gives 50.
            int wombLeft = w == null ? -1 : Math.max(0, KenjakuModule.CONFIG.wombTicks - w.life);
            // brainLock and forgetUntil are absolute server ticks; brainLock 1200 at tick 1150
            // gives 50, and any past value gives 0.
            int brainLeft = (int) Math.max(0L, st.brainLock - now);
            int forgetLeft = (int) Math.max(0L, st.forgetUntil - now);
            boolean signing = Womb.signing(p);
            boolean inOwn = Womb.inOwn(p);
            // Timers are bucketed by ten ticks so countdowns do not change the hash every tick.
            int hash = Objects.hash(d.body == null ? "" : d.body.name(),
                d.body == null ? "" : d.body.technique(), Hop.brainIds(d),
                d.selected, brainLeft / 10, d.hopWait / 10, forgetLeft / 10, wombLeft / 10, signing, inOwn);
            var prev = SENT.get(p.method_5667());
            // Skips only when the hash is unchanged and the player's age is not a multiple of 10,
            // so the same state is skipped at age 37 but resent at age 40.
            if (prev != null && prev == hash && p.field_6012 % 10 != 0) continue;
            SENT.put(p.method_5667(), hash);
            // The reader must match this order: body name, body technique, the brain count
            // followed by that many technique ids, the selected index, the four timers and then
            // two flags. The timers are sent exact, not bucketed.
            Net.send(p, STATE, b -> {
                b.method_10814(d.body == null ? "" : d.body.name());
                b.method_10814(d.body == null ? "" : d.body.technique());
                b.method_10804(d.brain.size());
                for (var br : d.brain) b.method_10814(br.technique());
                b.method_10804(d.selected);
                b.method_10804(brainLeft);
                b.method_10804(d.hopWait);
                b.method_10804(forgetLeft);
                b.method_10804(wombLeft);
                b.writeBoolean(signing);
                b.writeBoolean(inOwn);
            });
        }
    }

    /**
     * Sends the vessel's yaw and position with the SWAP kind through Net.fx.
     */
    static void swap(class_1309 c, class_1297 vessel, float vesselYaw) {
        var pos = vessel.method_19538();
        Net.fx(FX, c, SWAP, b -> {
            b.writeFloat(vesselYaw);
            b.writeDouble(pos.field_1352);
            b.writeDouble(pos.field_1351);
            b.writeDouble(pos.field_1350);
        });
    }

    /**
     * Reaches players within the tree's radius plus 48 blocks, identified by the tree's entity id
     * and carrying no payload.
     */
    static void pulse(WombTreeEntity tree) {
        Net.fxNear(FX, (class_3218) tree.method_37908(), tree.method_19538(),
            tree.radius() + 48.0F, WOMB_PULSE, tree.method_5628(), b -> {});
    }

    static void hit(class_1297 target, int weight) {
        Net.fxNear(FX, (class_3218) target.method_37908(), target.method_19538(), 64.0,
            WOMB_HIT, target.method_5628(), b -> b.method_10804(weight));
    }

    /**
     * The given point is both the centre of the 64-block send range and the payload, so it can
     * differ from the target's own position.
     */
    static void crush(class_1297 target, class_243 at) {
        Net.fxNear(FX, (class_3218) target.method_37908(), at, 64.0,
            WOMB_CRUSH, target.method_5628(), b -> {
                b.writeDouble(at.field_1352);
                b.writeDouble(at.field_1351);
                b.writeDouble(at.field_1350);
            });
    }
}

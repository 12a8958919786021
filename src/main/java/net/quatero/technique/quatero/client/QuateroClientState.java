package net.quatero.technique.quatero.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.technique.quatero.Spin;

/** Client-only presentation state for the Quatero rolls and signs, keyed by entity id. */
@Environment(EnvType.CLIENT)
public final class QuateroClientState {

    /**
     * Static holder only; all state lives in the static fields below.
     */
    private QuateroClientState() {
    }

    public static Spin.Machine machine = Spin.Machine.NORMAL;
    public static int jitan;
    public static int spins;
    public static int round, roundNo;

    // signs: spawn → reveal → (done | cancel)
    @Environment(EnvType.CLIENT)
    public static final class Sign {
        public double start;
        public double done = -1, cancel = -1;   // negative = not yet set
    }
    public static final Map<Integer, Sign> SIGNS = new HashMap<>();

    /** The live sign for this entity, else null (absent, cancelled, or done 12 or more time units ago). */
    public static Sign sign(int id) {
        Sign s = SIGNS.get(id);
        // A sign stays live until cancelled, or for under 12 time units after done is set. Done at
        // 100 keeps it visible while now is below 112.
        return s != null && s.cancel < 0 && (s.done < 0 || ClientState.now() - s.done < 12) ? s : null;
    }

    /** One round's presentation clock, recent surge/RCT stamps, totals and the music handle. */
    @Environment(EnvType.CLIENT)
    public static final class Round {
        public double start;
        /**
         * Stamps start far in the past, so an elapsed-time check against them reads as long ago
         * until a real stamp is written.
         */
        public double lastSurge = -100, lastRct = -100;
        /**
         * Negative means the round is still running; the entity renderer picks its texture from
         * this.
         */
        public double end = -1;
        public int total, no;
        public Object music;
    }
    public static final Map<Integer, Round> ROUNDS = new HashMap<>();

    public static void reset() {
        // Only the maps and round are cleared; machine, jitan, spins and roundNo keep their
        // values.
        SIGNS.clear(); ROUNDS.clear(); round = 0;
    }
}

package net.quatero.combat;

/**
 * Shared press logic for a 4-step melee combo. Presses start a step or queue the next one;
 * finished steps chain into the next step while the chain budget passed by the caller lasts.
 */
public final class Combo {
    // Per-step timings in ticks, indexed by step (1..4; index 0 unused).
    public static final int[] WINDUP  = {0, 2, 2, 3, 5};   // t where step i HITS
    /**
     * Step 4 hits at t=5, stays active through t=6 and ends at t=16, since length is 5+2+9. Step 1
     * lasts 6 ticks.
     */
    public static final int[] ACTIVE  = {0, 1, 1, 1, 2};   // hit window = {WINDUP, WINDUP+ACTIVE}
    public static final int[] RECOVER = {0, 3, 3, 4, 9};   // after the active window until the step ends
    // Ticks past its active window before step 4 can be canceled.
    public static final int FINISHER_LOCK = 4;

    public int step;            // 0 = idle, 1..4 = a press owns the combo
    public int t;               // ticks into the current step
    public int last;            // last ENDED step (chain from it), 0 = none
    public int idle;            // ticks since the last ended step
    public boolean queued;      // a further press arrived during the current swing
    public boolean queuedJust;  // ...and that queued press is a Black Flash input
    public boolean just;        // this step is a Black Flash input
    public boolean broken;      // the chain was broken during the current swing

    public static int length(int step) { return WINDUP[step] + ACTIVE[step] + RECOVER[step]; }

    /** The step the next press would start. */
    public int next(int chain) {
        if (step > 0) {
            // A broken chain restarts at step 1.
            return broken ? 1 : (step % 4) + 1;
        }
        // A press within chain ticks of the last ended step continues the combo, and step 4 wraps
        // to 1.
        return (last > 0 && idle <= chain) ? (last % 4) + 1 : 1;
    }

    /** A press: starts a step, or queues the next swing once past windup. @return step started, -1 if queued, else 0 */
    public int press(boolean just, int chain) {
        if (step > 0) {
            // Only one press queues per swing, and only once windup is reached. Presses during
            // windup and any further press are dropped.
            if (t >= WINDUP[step] && !queued) { queued = true; queuedJust = just; return -1; }
            return 0;
        }
        return start(next(chain), just);
    }

    private int start(int s, boolean just) {
        // broken is deliberately left as is, because tick clears it when the step ends.
        step = s; t = 0; this.just = just; queued = false;
        return s;
    }

    /** Advance one tick. @return the step that started NOW (a queued chain), else 0. */
    public int tick(int chain) {
        if (step == 0) {
            // idle counts only while a chain is open. The chain closes once idle exceeds chain.
            if (last > 0 && ++idle > chain) last = 0;   // the chain closed
            return 0;
        }
        if (++t < length(step)) return 0;               // step still running
        last = broken ? 0 : step;  // a broken step doesn't chain
        broken = false;
        idle = 0;
        step = 0;
        // A queued step starts on the same tick the previous one ends, at t=0. A broken step sets
        // last to 0, so it restarts at step 1.
        return queued ? start((last % 4) + 1, queuedJust) : 0;
    }

    /** True on the tick the current step hits. */
    public boolean hitFrame() { return step > 0 && t == WINDUP[step]; }

    /** True when idle or once the active step is past its active window (step 4 also needs FINISHER_LOCK ticks). */
    public boolean cancelable() {
        if (step == 0) return true;
        int r = t - WINDUP[step] - ACTIVE[step];        // ticks after the active window
        // Step 4 needs r >= 4, meaning t >= 11 of its 16 ticks.
        return r >= 0 && (step != 4 || r >= FINISHER_LOCK);
    }

    /** Drop to idle with no chain; a later press restarts at step 1. */
    public void cancel() { step = 0; queued = false; last = 0; broken = false; }

    /**
     * Drops any queued swing and the chain; a running swing is marked broken so it doesn't chain
     * and the next press restarts at step 1.
     */
    public void breakChain() { queued = false; last = 0; if (step > 0) broken = true; }
}

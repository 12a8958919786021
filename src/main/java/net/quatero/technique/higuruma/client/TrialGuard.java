package net.quatero.technique.higuruma.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.QuateroClient;
import net.quatero.combat.Fb1235Break;
import net.minecraft.class_304;
import net.minecraft.class_310;

/**
 * Swallows technique and hotbar keys while a trial is in progress: while the live trial screen is open
 * or this client still has a choice to make in court. After that ends, a short latch keeps blocking
 * for as long as one of those keys stays held.
 *
 * <p>The result is computed once per client tick and reused for the rest of that tick.
 */
@Environment(EnvType.CLIENT)
public final class TrialGuard {
    private TrialGuard() {
    }

    private static boolean blocked;
    private static long lastTick = -1;
    public static int blockedTicks;

    public static boolean blocking() {
        long now = ClientState.ticks;
        if (now == lastTick) return blocked;  // Same tick: reuse the decision.
        lastTick = now;
        blocked = compute(class_310.method_1551());
        // Counts blocked ticks, not calls, because the cache above makes this run at most once per
        // tick.
        if (blocked) blockedTicks++;
        return blocked;
    }

    private static boolean compute(class_310 mc) {
        // Clearing the latch here means a later trial never inherits blocking from an earlier one.
        if (Fb1235Break.on("trialkeys") || mc.field_1724 == null) {
            latch = 0;
            return false;
        }
        CourtState trial = CourtState.CURRENT;
        // A preview screen never blocks keys.
        boolean screenLive = mc.field_1755 instanceof TrialScreen ts && !ts.preview;
        boolean inCourt = trial != null && HigurumaClientModule.inCourt() && trial.myChoice() >= 0;
        if (screenLive || inCourt) {
            // Refilled on every live tick, so the latch window counts from the trial's last live
            // tick.
            latch = LATCH_MAX;
            return true;
        }
        // Blocking ends at the first tick no key is held, and after LATCH_MAX ticks even if one
        // still is.
        if (latch <= 0) return false;
        latch--;
        // After the trial, keep blocking only while a key is still held down.
        if (held(mc)) return true;
        latch = 0;
        return false;
    }

    // Ticks the latch keeps blocking held keys (~3s at 20 ticks per second).
    static final int LATCH_MAX = 60;

    private static int latch;

    /**
     * Called after a choice is sent, so the key that made it stays swallowed until it is released.
     */
    public static void arm() {
        latch = LATCH_MAX;
        lastTick = -1;  // Forces re-evaluation on the next call.
    }

    /** True while any of the mod's technique keys or a hotbar key is held. */
    static boolean held(class_310 mc) {
        class_304[] ours = {QuateroClient.DOMAIN, QuateroClient.BALL, QuateroClient.SHUTTER, QuateroClient.PSEUDO, QuateroClient.RULES,
            QuateroClient.RCT_KEY, QuateroClient.WARD_KEY};
        // Unset key bindings are skipped.
        for (class_304 k : ours) if (k != null && k.method_1434()) return true;
        if (mc.field_1690 != null) for (class_304 k : mc.field_1690.field_1852) if (k.method_1434()) return true;
        return false;
    }
}

package net.quatero.technique.mahito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quatero.combat.Fb1230Break;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1309;

/** Reshape — the body's self-repair, bought with CE. HP lost to non-soul damage
 * is queued and healed back over a number of ticks; soul damage is never
 * restored, and a big enough soul hit jams the repair for a while. The price is
 * paid when the heal tick happens; anything the CE can't afford simply doesn't
 * heal. */
final class Reshape {
    private Reshape() {}

    /**
     * One entry per entity UUID, created on first use and kept until forget or clear.
     */
    static final Map<UUID, State> STATE = new HashMap<>();

    static final class State {
        /** prior-tick HP, for diffing actual losses. */
        float lastHealth = -1;
        /** this tick's non-soul damage — the only part eligible to reshape. */
        float healable;
        /** this tick's soul damage — first claim on every point of health lost. */
        float soul;
        /** this tick's share of big non-soul hits that won't be reshaped. */
        float keep;
        /** tick until which reshape is jammed. */
        long disorderUntil;
        /** in-flight healing work: {remaining HP to heal, ticks left}. */
        final List<float[]> pending = new ArrayList<>();
        /** running totals of HP healed and CE paid. */
        float healed, paid;
    }

    static State state(class_1309 e) { return STATE.computeIfAbsent(e.method_5667(), u -> new State()); }

    /** Incoming-damage provider: books each hit as soul or healable damage. */
    static float incoming(class_1309 e, class_1282 src, float amount) {
        // Zero or negative amounts and entities without Transfiguration pass through unbooked. The
        // amount itself is never altered, only recorded.
        if (amount <= 0f || !TransfigTechnique.is(e)) return amount;
        State st = state(e);
        // With the "reshape" switch on, soul hits are booked as healable.
        boolean soul = Soul.isSoulHit(src) && !MahitoBreak.on("reshape");
        boolean npc = e instanceof MahitoEntity;
        if (soul) {
            st.soul += amount;
            // a big enough soul hit jams reshape and drops the queued healing
            if (amount >= cfg().mhDisorderMinSoul) {
                st.disorderUntil = Soul.now(e) + (npc ? cfg().mahitoNpcDisorderTicks : cfg().mhDisorderTicks);
                st.pending.clear();
            }
        } else {
            st.healable += amount;
            // a big non-soul hit keeps part of itself from ever reshaping
            if (amount >= (npc ? cfg().mahitoNpcBigHit : cfg().mhBigHit))
                st.keep += amount * (1f - cfg().mhBigHitHeal);
        }
        return amount;
    }

    static void tick(class_1309 e, JujutsuData data) {
        State st = state(e);
        float hp = e.method_6032();
        // The -1 sentinel seeds the first tick with the current HP, so no loss is read then.
        if (st.lastHealth < 0) st.lastHealth = hp;
        float lost = st.lastHealth - hp;

        boolean disorder = Soul.now(e) < st.disorderUntil;
        boolean npc = e instanceof MahitoEntity;

        // convert real losses into healing work, soul damage first
        if (lost > 0.001f && !disorder && !MahitoBreak.on("heal") && !(npc && MahitoBreak.on("npcregen"))) {
            // Example: lost 10, soul 3, healable 10, keep 2 gives hitSoul 3 and hitOther 7, and
            // queues 5 HP over 20 ticks.
            float hitSoul = Math.min(lost, st.soul);
            float hitOther = Math.min(Math.max(0f, lost - hitSoul), st.healable);
            float closing = Math.max(0f, hitOther - st.keep);
            if (closing > 0.001f)
                st.pending.add(new float[]{closing, Math.max(1, npc ? cfg().mahitoNpcReshapeTicks : cfg().mhReshapeTicks)});
        }
        // Bookings only pair with the loss seen on the same tick; leftovers are discarded.
        st.keep = st.soul = st.healable = 0f;

        if (!st.pending.isEmpty()) {
            // With CE above 0 and no disorder, burnout leaves entries untouched, neither paid nor
            // counted down.
            if (disorder || data.burnout > 0 || data.ce <= 0f) {
                // burnout freezes the closings; dry CE or disorder drops them
                if (data.ce <= 0f || disorder) st.pending.clear();
            } else {
                float owed = 0f;
                for (float[] p : st.pending) owed += p[0] / p[1];
                float missing = e.method_6063() - e.method_6032();
                float costPer = Math.max(0.0001f, npc ? cfg().mahitoNpcReshapeCost : cfg().mhReshapeCost);
                float floor = Fb1230Break.on("reshapefloor") ? 0f
                        : Math.max(0f, cfg().mhReshapeMinCeFrac) * data.max();
                // Example: owed 0.25, CE 500 of max 1000, floor 300 and cost 10 allow up to 20 HP,
                // so 0.25 heals for 2.5 CE.
                float heal = Math.min(Math.min(owed, missing), Math.max(0f, data.ce - floor) / costPer);
                if (npc) heal = Math.min(heal, Math.max(0f, cfg().mahitoNpcHealPerSec) / 20f);
                if (heal > 0f) {
                    e.method_6033(e.method_6032() + heal);
                    // deduct what *actually applied* — a fully-healed player can't
                    // be charged for healing that never happened
                    data.ce = Math.max(0f, data.ce - heal * costPer);
                    st.healed += heal;
                    st.paid += heal * costPer;
                }
                // consume the pending pool proportionally to what got applied
                float frac = owed <= 0 ? 0 : heal / owed;
                for (float[] p : st.pending) {
                    // Each entry gives up its share of what healed and loses a tick. An entry
                    // whose ticks run out is dropped along with whatever stayed unhealed.
                    p[0] -= p[0] / p[1] * frac;
                    p[1] -= 1;
                }
                st.pending.removeIf(p -> p[1] <= 0 || p[0] <= 0.0005f);
                // already at full health: drop the rest of the pool
                if (missing <= 0.0005f) st.pending.clear();
            }
        }
        // Read after the heal, so this tick's healing cannot offset a loss seen next tick.
        st.lastHealth = e.method_6032();
    }

    static boolean healing(class_1309 e) { State s = STATE.get(e.method_5667()); return s != null && !s.pending.isEmpty(); }
    static boolean disordered(class_1309 e) { State s = STATE.get(e.method_5667()); return s != null && Soul.now(e) < s.disorderUntil; }

    static void forget(class_1309 e) { STATE.remove(e.method_5667()); }
    static void clear() { STATE.clear(); }

    static void init() { Techniques.incomingDamageProvider(Reshape::incoming); }

    static TransfigConfig cfg() { return MahitoModule.CONFIG; }
}

package net.quatero.technique.mahito;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_2960;
import net.minecraft.class_4081;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

/** Soul damage and what Mahito does with it: what counts as a soul hit, the
 * soul wound effect, and the distortion and twisted counters. */
public final class Soul {
    private Soul() {}

    /** Damage types tagged here count as soul hits. Pulse damage, Black Flash
     * and attacks by Shrine or Transfiguration users count as well. */
    public static final class_6862<class_8110> SOUL = class_6862.method_40092(class_7924.field_42534, Quatero.id("soul"));
    static final class_2960 SHRINE = Quatero.id("shrine");

    public static boolean isSoulHit(class_1282 src) {
        if (src.method_48789(SOUL) || src.method_48789(JujutsuTags.PULSE)) return true;
        if (Combat.blackFlash(src)) return true;
        if (src.method_5529() instanceof class_1309 a) {
            Technique t = Techniques.of(a);
            // Checks the technique of the class_1309 returned by method_5529; a null technique
            // never counts.
            if (t != null && (t.id().equals(SHRINE) || t.id().equals(TransfigTechnique.ID))) return true;
        }
        return false;
    }

    public static final class Wound extends class_1291 {
        public static final String MOD_ID = "5b1c9e2a-7d34-4f60-9a8e-1190a0c0de57";
        public Wound() {
            super(class_4081.field_18272, 0x7FB4D8);
            // lowers max health per level; the amount comes from method_5563
            method_5566(class_5134.field_23716, MOD_ID, -0.1, class_1322.class_1323.field_6331);
        }
        /** modifier amount: the configured step, scaled by level. */
        @Override public double method_5563(int amplifier, class_1322 modifier) {
            // Example: step 0.10 gives -0.10 at level 1 and -0.30 at level 3.
            return -MahitoModule.CONFIG.mhWoundStep * (amplifier + 1);
        }
    }

    /** current wound level on an entity (0 = whole). */
    public static int woundLevel(class_1309 e) {
        class_1293 se = e.method_6112(MahitoModule.SOUL_WOUND);
        // Level is amplifier + 1, so an amplifier of 0 reads as level 1.
        return se == null ? 0 : se.method_5578() + 1;
    }

    /** Apply/extend the cursed wound. Returns the new stack count. */
    public static int wound(class_1309 e) {
        // switched off: report the current level without stacking
        if (MahitoBreak.on("wound")) return woundLevel(e);
        var c = MahitoModule.CONFIG;
        // Clamped to [1, max(1, mhWoundMaxLevels)]; at the cap a new wound only restarts the
        // duration.
        int next = Math.min(Math.max(1, c.mhWoundMaxLevels), woundLevel(e) + 1);
        // remove + re-add so the level bump reliably re-applies the stat again
        e.method_6016(MahitoModule.SOUL_WOUND);
        e.method_6092(new class_1293(MahitoModule.SOUL_WOUND, c.mhWoundTicks, next - 1, false, false, true));
        // clamp the current HP to the diminished max
        if (e.method_6032() > e.method_6063()) e.method_6033(e.method_6063());
        return next;
    }

    // --- distortion -------------------------------------------------------------

    static final Map<UUID, long[]> DISTORT = new HashMap<>();   // uuid -> {count, expireAt}
    static final Map<UUID, Long> TWISTED = new HashMap<>();     // uuid -> twisted end tick
    /** end tick of a twisted arm. */
    static final Map<UUID, Long> ARM_TWIST = new HashMap<>();

    public static boolean armTwisted(class_1309 e) {
        Long exp = ARM_TWIST.get(e.method_5667());
        return exp != null && exp > now(e);
    }

    /**
     * Yields 0 when method_5682 is null, so every expiry check compares against 0 there.
     */
    static long now(class_1297 e) { return e.method_5682() == null ? 0 : e.method_5682().method_3780(); }

    public static int distortion(class_1309 e) {
        long[] d = DISTORT.get(e.method_5667());
        // Expired counters read as 0 even while they stay in the map until sweep runs.
        return (d == null || d[1] < now(e)) ? 0 : (int) d[0];
    }

    /** +1 distortion (decays). Once it reaches {@code shiftAt} with
     * {@code shiftOpen}, the count resets and the target is twisted instead.
     * Returns whether it twisted. */
    static boolean distort(class_1309 e, int shiftAt, boolean shiftOpen) {
        var c = MahitoModule.CONFIG;
        long now = now(e);
        // An expired counter restarts from 1.
        int next = distortion(e) + 1;
        if (next >= shiftAt && shiftOpen) {
            // Twisting wipes the counter, so distortion reads 0 afterwards.
            DISTORT.remove(e.method_5667());
            TWISTED.put(e.method_5667(), now + c.mhTwistedTicks);
            return true;
        }
        // caps at shiftAt-1 until a shift is allowed
        DISTORT.put(e.method_5667(), new long[]{Math.min(next, shiftAt - 1), now + c.mhDistortTicks});
        return false;
    }

    public static boolean twisted(class_1309 e) {
        Long exp = TWISTED.get(e.method_5667());
        // Live only before the end tick; sweep keeps an entry sitting exactly at its end tick for
        // one more pass.
        return exp != null && exp > now(e);
    }

    static void clear() { DISTORT.clear(); TWISTED.clear(); ARM_TWIST.clear(); }

    /** Drop expired entries. */
    static void sweep(long now) {
        DISTORT.values().removeIf(d -> d[1] < now);
        TWISTED.values().removeIf(exp -> exp < now);
        ARM_TWIST.values().removeIf(exp -> exp < now);
    }
}

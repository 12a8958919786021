package net.quatero.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.quatero.Quatero;
import net.quatero.combat.FightMode;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/**
 * Reverse Cursed Technique awakening. A hit from an attacker of at least the victim's grade allows a
 * chance roll, on lethal damage or once HP drops low, that grants RCT.
 */
public final class Awakening {

    /**
     * Static helpers only; never instantiated.
     */
    private Awakening() {}

    /** Entity types whose hits always count as strong. */
    public static final class_6862<class_1299<?>> BOSSES = class_6862.method_40092(class_7924.field_41266, Quatero.id("bosses"));

    static SkillConfig c() { return GenericSkills.cfg(); }

    /**
     * Is this attacker strong enough to trigger an awakening? Tagged bosses always are; declared spirits
     * and players must be at least the victim's grade; summons count as their owner.
     */
    public static boolean strong(@Nullable class_1297 attacker, class_3222 victim) {
        // Only living attackers count, and self-inflicted damage never does.
        if (!(attacker instanceof class_1309 shooter) || attacker == victim) return false;
        if (SkillBreak.on("strong")) return true;   // break: any foe counts as a spirit we can awaken from
        // Victim grade on the 0..6 scale. FLY and G4 both give 0 here.
        int gap = GenericSkills.grade(victim);
        if (shooter.method_5864().method_20210(BOSSES)) return true; // tagged bosses always count
        Spirits.Kind kind = Spirits.of(shooter);
        // Declared spirits and players must be at least the victim's grade.
        if (kind != null) return GenericSkills.gradeIndex(kind.grade()) >= gap;
        if (shooter instanceof class_1657) return GenericSkills.grade(shooter) >= gap;
        // Summons count as their owner.
        UUID summoner = Techniques.summonOwner(shooter);
        if (summoner != null && victim.method_5682() != null) {
            class_1297 e = null;
            // The owner is looked up by UUID in every loaded world; the first world that has it
            // wins.
            for (class_3218 w : victim.method_5682().method_3738()) { e = w.method_14190(summoner); if (e != null) break; }
            // An owner that is the victim or the summon itself ends the lookup, so the victim's
            // own summons never count.
            if (e instanceof class_1309 be && be != victim && be != shooter) return strong(be, victim);
        }
        return false; // anything else doesn't count
    }

    /** Can this player roll an awakening right now? */
    public static boolean eligible(class_3222 p) {
        return p.method_5805() && eligibleBody(p);
    }

    /** Body-state check, ignoring the alive check (used by the death-intercept, which pre-empts death). */
    static boolean eligibleBody(class_3222 p) {
        if (!c().rctAwaken) return false;
        if (p.method_7337() || p.method_7325() || p.method_31481()) return false;
        // A player who already has RCT cannot awaken again unless the "once" break is on.
        if (GenericSkills.has(p, GenericSkills.Skill.RCT) && !SkillBreak.on("once")) return false;
        if (Techniques.of(p) == null) return false;                 // nothing to do a cursed technique with
        if (!FightMode.armed(p)) return false;                       // must be armed
        if (FightMode.required(p) && !FightMode.on(p)) return false; // must actually be in fight mode
        // Other systems can veto an awakening.
        for (Predicate<class_3222> h : HEAL_BLOCKED) if (h.test(p)) return false;
        return true;
    }

    /** Vetoes registered by other systems; any match blocks awakening. */
    public static final List<Predicate<class_3222>> HEAL_BLOCKED = new ArrayList<>();

    /** Current roll chance: the base plus a bump per missed roll, clamped to [0, max]. */
    public static float chance(class_3222 p) {
        // Misses raise the chance: base 0.05, per-miss 0.02 and 3 misses give 0.11, which is then
        // capped at the max and floored at 0.
        int denied = GenericSkills.data(p).near;
        return Math.max(0, Math.min(c().rctAwakenChanceMax,
                c().rctAwakenChance + c().rctAwakenChancePerNearDeath * denied));
    }

    // ── test/debug state ──
    public static int rolls, awakenings, finished, forceNext = -1; // forceNext: -1 real, 1 force-hit, 0 force-miss

    static void clearCounts() { rolls = awakenings = finished = 0; forceNext = -1; }

    /** One roll unless on cooldown; counts a miss. Returns whether it rolled; the result goes to outHit[0]. */
    static boolean roll(class_3222 p, GenericSkills.State s, boolean[] outHit) {
        long now = GenericSkills.now(p);
        // A forced outcome skips the cooldown. lastRoll starts at Long.MIN_VALUE / 2, so the first
        // subtraction passes without overflowing.
        if (now - s.lastRoll < c().rctAwakenRollCooldown && forceNext < 0) return false;
        s.lastRoll = now; rolls++;
        float ch = chance(p);
        boolean hit = forceNext >= 0 ? forceNext == 1 : p.method_6051().method_43057() < ch;
        // A forced outcome applies to one roll only and is cleared after it is used.
        forceNext = -1;
        // The miss count lives in the attachment, which persists and is copied on death, and a hit
        // does not reset it.
        if (!hit) GenericSkills.data(p).near++;
        outHit[0] = hit;
        Quatero.LOG.info("反転術式の目覚めのくじ：{} {}（確率 {}・外れた数 {}）", p.method_5477().getString(), hit ? "当たり" : "外れ",
                String.format("%.3f", ch), GenericSkills.data(p).near);
        return true;
    }

    /** Records a hit from a strong attacker for the deferred roll in {@link #tick}. */
    static void onHurt(class_3222 p, class_1282 src) {
        GenericSkills.State s = GenericSkills.state(p);
        // Only strong hits arm the deferred roll. Weaker hits leave an earlier pending flag alone.
        if (strong(src.method_5529(), p)) {
            s.lastStrong = GenericSkills.now(p);
            s.pending = true;
        }
    }

    /** Return false to cancel death (the awakening). */
    static boolean allowDeath(class_3222 p, class_1282 src) {
        if (!eligibleBody(p)) return true;
        GenericSkills.State s = GenericSkills.state(p);
        long now = GenericSkills.now(p);
        // The killing blow can count itself, or any strong hit within the combat window can count.
        boolean recentStrong = strong(src.method_5529(), p) || now - s.lastStrong <= c().rctAwakenCombatTicks;
        if (!recentStrong) return true;
        boolean[] r = new boolean[1];
        // When the roll is on cooldown or misses, death goes ahead.
        if (!roll(p, s, r) || !r[0]) return true;
        // The player is healed before death is cancelled, so they are not left at zero HP.
        begin(p, s);
        return false;
    }

    /** Deferred roll when HP dips below the threshold after a strong hit. */
    static void tick(class_3222 p, GenericSkills.State s) {
        if (!s.pending) return;
        // Cleared before any check, so one strong hit gives at most one HP check; a later strong
        // hit re-arms it.
        s.pending = false;
        long now = GenericSkills.now(p);
        if (now - s.lastStrong > c().rctAwakenCombatTicks) return;
        // Only roll once HP is at or below the configured fraction.
        if (p.method_6032() > p.method_6063() * c().rctAwakenHpFrac) return;
        // Full check including alive, unlike allowDeath, which runs before the player is dead.
        if (!eligible(p)) return;
        boolean[] r = new boolean[1];
        if (!roll(p, s, r) || !r[0]) return;
        begin(p, s);
    }

    /** Grant RCT, heal, extinguish and announce it. */
    public static void begin(class_3222 p, GenericSkills.State s) {
        awakenings++;
        if (!SkillBreak.on("fullheal")) p.method_6033(p.method_6063());
        else p.method_6033(Math.min(p.method_6063(), Math.max(1, p.method_6032()) + 2f)); // break-test: healed, not full
        p.method_5646();
        // awaken=true stamps rctAt with the awakening tick.
        GenericSkills.unlock(p, GenericSkills.Skill.RCT, true);
        p.method_7353(class_2561.method_43471("message.quatero.gen.awakened").method_27692(class_124.field_1065), false);
        p.method_51469().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                class_3417.field_23116, class_3419.field_15248, 1.0f, 1.3f);
        // awakenings is counted on entry and finished on exit, so the two differ only if a step in
        // between throws.
        finished++;
        GenericSkills.sync(p, true);
        Quatero.LOG.info("反転術式の目覚め：{}（外れた数 {}）", p.method_5477().getString(), GenericSkills.data(p).near);
    }
}

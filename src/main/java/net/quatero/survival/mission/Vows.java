/*
 * Handles vows, optional handicaps held as bit flags in Mission.vows that raise the mission
 * reward. begin trims the requested mask and sets up HALFTIME and SEAL; tick enforces NOHEAL and
 * HALFCE on each call for each member; locked and regenScale answer queries for a given entity.
 * onCurseHit watches BARE, and breakVow sets Mission.vowsBroken, after which rewardMul drops to 1
 * and later breaks do nothing. State shared across these is Mission.vows, vowsBroken, sealed,
 * timeTotal, timeLeft and Member.vowHp.
 */
package net.quatero.survival.mission;

import java.util.Locale;

import net.quatero.Quatero;
import net.quatero.combat.FightMode;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.curse.CurseDamage;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class Vows {
    private Vows() {}

    /**
     * Bit i matches IDS[i] and DEF_MUL[i], and every loop runs i from 0 to COUNT−1, so a new vow
     * needs all four kept in step.
     */
    public static final int SEAL = 1, NOHEAL = 1 << 1, HALFCE = 1 << 2, HALFTIME = 1 << 3,
        BARE = 1 << 4;
    public static final int ALL = SEAL | NOHEAL | HALFCE | HALFTIME | BARE;
    public static final int COUNT = 5;

    public static final String[] IDS = {"seal", "noheal", "halfce", "halftime", "bare"};
    public static final float[] DEF_MUL = {1.25F, 1.25F, 1.2F, 1.3F, 1.3F};

    /**
     * A null spec is never allowed; if MissionTasks.broken("vows") is true only EXORCISE
     * qualifies, otherwise any board kind.
     */
    public static boolean allowed(MissionSpec s) {
        if (s == null) return false;
        return MissionTasks.broken("vows")
            ? s.kind == MissionSpec.Kind.EXORCISE
            : s.kind.board();
    }

    /**
     * Keeps set bits from the lowest up until vowMax are kept and drops bits at or above COUNT.
     * Mask 0b10110 with vowMax 2 gives 0b00110 (NOHEAL, HALFCE), losing BARE; vowMax is clamped to
     * 0..COUNT.
     */
    public static int clean(int mask) {
        int out = 0, n = 0, lim = Math.max(0, Math.min(COUNT, Missions.CONFIG.vowMax));
        for (int i = 0; i < COUNT; i++) if ((mask & (1 << i)) != 0 && n++ < lim) out |= 1 << i;
        return out;
    }

    /**
     * The config value comes through Grade.at with DEF_MUL as fallback, and is never under 1, so a
     * vow cannot lower a reward.
     */
    public static float mulOf(int i) {
        return Math.max(1F, Grade.at(Missions.CONFIG.vowMul, i, DEF_MUL[Math.min(i, DEF_MUL.length - 1)]));
    }

    /**
     * Product of the chosen vows' factors: SEAL|HALFTIME with defaults gives 1.25 × 1.3 = 1.625;
     * zero vows gives 1.
     */
    public static float mul(int vows) {
        float m = 1F;
        for (int i = 0; i < COUNT; i++) if ((vows & (1 << i)) != 0) m *= mulOf(i);
        return m;
    }

    public static float rewardMul(Mission m) {
        // One broken vow removes the whole bonus, whatever other vows are held.
        return m.vowsBroken ? 1F : mul(m.vows);
    }

    public static boolean has(@Nullable Mission m, int bit) {
        return m != null && (m.vows & bit) != 0;
    }

    public static boolean noHeal(class_3222 p) {
        return has(Missions.memberOf(p.method_5667()), NOHEAL);
    }

    /**
     * The separator goes between names, never before the first; an empty mask gives an empty
     * component.
     */
    public static class_5250 names(int vows) {
        class_5250 out = class_2561.method_43473();
        boolean first = true;
        for (int i = 0; i < COUNT; i++) {
            if ((vows & (1 << i)) == 0) continue;
            if (!first) out.method_10852(class_2561.method_43471("vow.quatero.sep"));
            first = false;
            out.method_10852(class_2561.method_43471("vow.quatero." + IDS[i]));
        }
        return out;
    }

    public static String mulText(int vows) {
        return "×" + String.format(Locale.ROOT, "%.2f", mul(vows));
    }

    static void begin(Mission m, int requested, long salt) {
        m.vows = clean(requested);
        if ((m.vows & HALFTIME) != 0) {
            // Halves the spec's time with a floor of 20 ticks, so 6000 becomes 3000, and clips
            // timeLeft so it cannot exceed the new total.
            m.timeTotal = Math.max(20, m.spec.timeTicks / 2);
            m.timeLeft = Math.min(m.timeLeft, m.timeTotal);
        }
        if ((m.vows & SEAL) != 0)
            m.sealed = 1 + (int) Math.floorMod(salt ^ m.spec.seed, 4L);
    }

    @Nullable
    public static class_2561 locked(class_1309 e, Technique.Slot slot) {
        if (!(e instanceof class_3222 p)) return null;
        Mission m = Missions.memberOf(p.method_5667());
        // Only the slot whose ordinal equals sealed is locked; null means usable.
        if (!has(m, SEAL) || m.sealed <= 0 || slot.ordinal() != m.sealed) return null;
        return class_2561.method_43471("vow.quatero.lock");
    }

    static void tick(Mission m, Mission.Member mb, class_3222 p) {
        if (m.vows == 0 || !p.method_5805()) return;
        if ((m.vows & NOHEAL) != 0) {
            float hp = p.method_6032();
            // vowHp tracks the lowest health seen: a rise above it is set back, a drop is
            // recorded, and a value of 0 or less means nothing recorded yet, so the first tick
            // just stores current health.
            if (mb.vowHp > 0 && hp > mb.vowHp) p.method_6033(mb.vowHp);
            else mb.vowHp = hp;
        }
        if ((m.vows & HALFCE) != 0) {
            JujutsuData d = Techniques.data(p);
            if (d != null) {
                // CE is clipped to half of max on every tick.
                float cap = d.max() * 0.5F;
                if (d.ce > cap) d.ce = cap;
            }
        }
    }

    public static float regenScale(class_1309 e) {
        if (!(e instanceof class_3222 p)) return 1F;
        if (!has(Missions.memberOf(p.method_5667()), HALFCE)) return 1F;
        JujutsuData d = Techniques.data(p);
        // Returns 0 once CE is at or above half of max, so regeneration stops at the same cap tick
        // enforces.
        return d != null && d.ce >= d.max() * 0.5F ? 0F : 1F;
    }

    static void onCurseHit(MinecraftServer server, Mission m, class_1282 src) {
        if (!has(m, BARE) || m.vowsBroken) return;
        // Only hits whose method_5529 is a member of this mission are judged.
        if (!(src.method_5529() instanceof class_3222 p) || m.member(p.method_5667()) == null) return;
        // A weapon swing or a fired projectile breaks the bare-hands vow.
        boolean armedMelee = src.method_5526() == p && CurseDamage.melee(src) && !FightMode.bareHanded(p);
        // Any class_1665 direct source breaks the vow, even if the player is bare-handed.
        boolean projectile = src.method_5526() instanceof class_1665;
        if (armedMelee || projectile) breakVow(server, m, BARE);
    }

    public static void breakVow(MinecraftServer server, Mission m, int bit) {
        // Only the first break counts, and a bit not among the mission's vows is ignored; the
        // trailing-zero count turns the single bit into its IDS index.
        if (m.vowsBroken || (m.vows & bit) == 0) return;
        m.vowsBroken = true;
        int i = Integer.numberOfTrailingZeros(bit);
        for (class_3222 p : Missions.online(server, m)) {
            p.method_7353(class_2561.method_43469("msg.quatero.vow.broken",
                new Object[] { class_2561.method_43471("vow.quatero." + IDS[i]) }), false);
            p.method_17356(class_3417.field_24065, class_3419.field_15248, 0.9F, 0.6F);
            MissionNet.hud(p, m, true);
        }
        Quatero.LOG.info("{}：縛り（{}）が破れた（上乗せ無し）", m, IDS[i]);
    }
}

/*
 * Replaces a qualifying death with a timed last stand on the entity's StarRageTechnique.State.
 * allowDeath is the decision point: it returns false to cancel the death, either by making a
 * GarudaEntity crumble or by calling enter, which cancels any running cast, drops health to 1 and
 * begins the LAST cast. tick then runs on that state. Heals of 2 or more build toward exit. A long
 * enough hold starts BlackHole. Letting lastLeft run out calls die. The static counters tally
 * these outcomes across all entities.
 */
package net.quatero.technique.tsukumo;

import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

/** 死亡の代替。回復累計が閾値に達すれば生還、ホールド継続でブラックホール、持続切れで死亡。 */
public final class LastStand {
    /**
     * Process-wide tallies: entered is raised by enter, survived by exit, died by finish and die,
     * and triggered by tick when the black hole starts.
     */
    public static int entered;
    public static int survived;
    public static int died;
    public static int triggered;

    private LastStand() {
    }

    static StarRageConfig cfg() {
        return TsukumoModule.CONFIG;
    }

    static boolean eligible(class_1309 c, net.minecraft.class_1282 src) {
        StarRageConfig cfg = cfg();
        // Eligibility needs the black hole feature enabled, StarRageTechnique.home to hold, and
        // method_7325 to be false.
        if (!cfg.blackHoleEnabled || !StarRageTechnique.home(c) || c.method_7325()) {
            return false;
        }
        if (c instanceof TsukumoEntity t && !t.lastStandOk()) {
            return false;
        }
        // Damage with tag field_42242, and the mod's own SELF and LAST types, never open a last
        // stand. The final LAST-typed blow from die or finish therefore cannot restart one.
        if (src.method_48789(net.minecraft.class_8103.field_42242)
                || src.method_49708(StarDamage.SELF)
                || src.method_49708(StarDamage.LAST)) {
            return false;
        }
        if (Techniques.featureLocked(c, StarRageTechnique.ID + "#blackhole") != null) {
            return false;
        }
        JujutsuData d = Techniques.data(c);
        // Null technique data, any active burnout, or ce below blackHoleMinCe all make the entity
        // ineligible.
        if (d == null || d.burnout > 0 || d.ce < cfg.blackHoleMinCe) {
            return false;
        }
        if (StarRageTechnique.data(c).lastStandUsed) {
            return false;
        }
        // A null state is allowed, but an entity already in LAST, COLLAPSE or WILL cannot enter
        // again.
        StarRageTechnique.State s = StarRageTechnique.peek(c);
        return s == null || (s.cast != StarRageTechnique.Cast.LAST
                && s.cast != StarRageTechnique.Cast.COLLAPSE
                && s.cast != StarRageTechnique.Cast.WILL);
    }

    /**
     * Returns whether the death goes ahead; false cancels it.
     */
    static boolean allowDeath(class_1309 e, net.minecraft.class_1282 src, float amount) {
        // Garuda entities are only killed by field_42242-tagged damage. Any other lethal hit
        // restores them to full health and makes them crumble.
        if (e instanceof GarudaEntity g) {
            if (src.method_48789(net.minecraft.class_8103.field_42242)) {
                return true;
            }
            g.method_6033(g.method_6063());
            g.crumble();
            return false;
        }
        StarRageTechnique.State s = StarRageTechnique.peek(e);
        // During COLLAPSE only tagged damage kills, and nothing else opens a last stand.
        if (s != null && s.cast == StarRageTechnique.Cast.COLLAPSE) {
            return src.method_48789(net.minecraft.class_8103.field_42242);
        }
        if (eligible(e, src) && !StarBreak.on("laststand")) {
            enter(e, StarRageTechnique.state(e), src);
            return false;
        }
        return true;
    }

    static void enter(class_1309 c, StarRageTechnique.State s, net.minecraft.class_1282 src) {
        StarRageConfig cfg = cfg();
        // A running cast is cancelled first, so that begin starts LAST from an empty cast slot.
        if (s.cast != null) {
            StarRageTechnique.cancel(c, s, false);
        }
        // Health is pinned to 1, which tick takes as its baseline through lastHp.
        c.method_6033(1f);
        StarRageTechnique.begin(c, s, StarRageTechnique.Cast.LAST, false, -1);
        s.lastLeft = cfg.lastStandTicks;
        // If the hold input is already down on entry, the count starts at 1, so that tick counts
        // toward lastStandHoldTicks at once.
        s.lastHeld = s.hHeld ? 1 : 0;
        s.lastHp = 1f;
        s.lastHealed = 0f;
        class_1297 a = src.method_5529();
        // Only the attacker's UUID is kept. die later resolves it in the server world to credit
        // the final damage, or leaves the attacker null if it is gone.
        s.lastAttacker = a == null ? null : a.method_5667();
        s.lastStands++;
        entered++;
        if (s.ward) {
            Ward.end(c, s, false);
        }
        // Horizontal motion is zeroed and upward motion dropped, and field_6037 marks the velocity
        // as changed.
        c.method_18800(0, Math.min(0, c.method_18798().field_1351), 0);
        c.field_6037 = true;
        StarRageTechnique.anim(c, "star:last_kneel", 0, false, "star:last_kneel_hold");
        // Clients within 32 blocks get FX_LAST with LAST_IN. exit and the death paths send
        // LAST_OUT and LAST_DEAD on the same channel.
        StarNet.near((class_3218) c.method_37908(), c.method_19538(),
                32.0, StarNet.FX_LAST, c.method_5628(), b -> b.writeByte(StarNet.LAST_IN));
        c.method_37908().method_43128(null, c.method_23317(), c.method_23318(), c.method_23321(),
                StarSounds.LAST_STAND, class_3419.field_15248, 1f, 1f);
        if (c instanceof class_3222 p) {
            p.method_7353(class_2561.method_43471("message.quatero.star.last_stand"), true);
        }
    }

    /** ラストスタンド中の毎tick処理。小さな回復は打ち消し、2以上の回復だけを累計する。 */
    static void tick(class_1309 c, StarRageTechnique.State s) {
        StarRageConfig cfg = cfg();
        // The motion clamp is reapplied on every call, so nothing pushes the entity while it
        // kneels.
        c.method_18800(0, Math.min(0, c.method_18798().field_1351), 0);
        if (c.field_6012 % 2 == 0) {
            c.field_6037 = true;
        }
        // Example: lastHp 1 and health 1.5 gives gained 0.5, so health is set back to 1. Health 4
        // gives gained 3, which is added to lastHealed, and lastHp becomes 4. Damage is neither
        // counted nor undone; lastHp simply follows health down.
        float gained = c.method_6032() - s.lastHp;
        if (gained >= 2f) {
            s.lastHealed += gained;
        } else if (gained > 0) {
            c.method_6033(s.lastHp);
        }
        s.lastHp = c.method_6032();
        // The heal exit is checked before the hold, so reaching lastStandHealExit wins over a
        // black hole in the same tick.
        if (s.lastHealed >= cfg.lastStandHealExit) {
            exit(c, s);
            return;
        }
        // Counts consecutive held ticks; any release resets it to 0.
        s.lastHeld = s.hHeld ? s.lastHeld + 1 : 0;
        // If BlackHole.allowed is false, holding keeps counting while lastLeft keeps draining
        // toward death.
        if (s.lastHeld >= cfg.lastStandHoldTicks && BlackHole.allowed(c)) {
            triggered++;
            BlackHole.start(c, s);
            return;
        }
        // lastLeft still drops while the timeout switch is on; it then goes negative and die is
        // never reached.
        if (--s.lastLeft <= 0 && !StarBreak.on("timeout")) {
            die(c, s);
        }
    }

    /**
     * Survival path: the cast is finished with health left as it is, and a landing animation and
     * LAST_OUT are sent.
     */
    static void exit(class_1309 c, StarRageTechnique.State s) {
        survived++;
        StarRageTechnique.finish(c, s);
        StarRageTechnique.anim(c, "star:kick_land");
        StarNet.near((class_3218) c.method_37908(), c.method_19538(),
                32.0, StarNet.FX_LAST, c.method_5628(), b -> b.writeByte(StarNet.LAST_OUT));
        if (c instanceof class_3222 p) {
            p.method_7353(class_2561.method_43471("message.quatero.star.last_saved"), true);
        }
    }

    /** ラストスタンドを終えて即死させる。 */
    static void finish(class_1309 c, StarRageTechnique.State s, @Nullable class_1297 src) {
        // Like die, but the killer is passed in. The cast ends before the Float.MAX_VALUE LAST
        // damage, so allowDeath lets this death through.
        died++;
        StarRageTechnique.finish(c, s);
        StarNet.near((class_3218) c.method_37908(), c.method_19538(),
                32.0, StarNet.FX_LAST, c.method_5628(), b -> b.writeByte(StarNet.LAST_DEAD));
        c.method_5643(StarDamage.source(c.method_37908(), StarDamage.LAST, src, src, null), Float.MAX_VALUE);
    }

    static void die(class_1309 c, StarRageTechnique.State s) {
        died++;
        StarRageTechnique.finish(c, s);
        class_1297 a = null;
        // The stored UUID is looked up only when the world is a server world.
        if (s.lastAttacker != null && c.method_37908() instanceof class_3218 w) {
            a = w.method_14190(s.lastAttacker);
        }
        StarNet.near((class_3218) c.method_37908(), c.method_19538(),
                32.0, StarNet.FX_LAST, c.method_5628(), b -> b.writeByte(StarNet.LAST_DEAD));
        c.method_5643(StarDamage.source(c.method_37908(), StarDamage.LAST, a, a, null), Float.MAX_VALUE);
    }

}

/*
 * Runs a boss NPC that fights with the volcano technique, with several control modes from
 * JogoNpcBrain. On the server, method_5773 first repairs the technique data and head item and
 * decays burnout, then hands over to the superclass tick. Each fight call checks states in
 * priority order: a committed presign, crush slam or running cast comes first, then hop landing,
 * then the per-mode rule that picks hops, moves, melee or the domain presign. Per-instance
 * cooldown counters, tick counters that use -1 for inactive, and the last seen cast tie these
 * ticks together. The damage override feeds both the presign break and the automatic rage trigger.
 * Cooldowns and usage statistics are written to and read back from two int arrays in the save tag.
 */
package net.quatero.survival.boss;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.BiFunction;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.domain.DomainManager;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.mission.MissionTasks;
import net.quatero.technique.jogo.CraterCaster;
import net.quatero.technique.jogo.Heat;
import net.quatero.technique.jogo.IronMountain;
import net.quatero.technique.jogo.JogoModule;
import net.quatero.technique.jogo.VolcanoConfig;
import net.quatero.technique.jogo.VolcanoNet;
import net.quatero.technique.jogo.VolcanoSounds;
import net.quatero.technique.jogo.VolcanoTechnique;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/** Jogo, a special-curse boss: an NPC driving the volcano technique. Tunables come from
 *  {@link VolcanoConfig} and {@link BossConfig.Jogo}. */
public class Jogo extends SpecialCurse implements CraterCaster {
    /**
     * The single idle loop returned by both animation() and death(), whatever the phase.
     */
    private static final RawAnimation NONE = RawAnimation.begin().thenLoop("animation.jogo.idle");

    /** Render-only model scale. */
    public static final float MODEL_SCALE = 0.8F;

    /** Hook that may pick a different target for the flame; the default picks none. */
    public static BiFunction<Jogo, class_1309, class_1309> HYDRANT = (j, t) -> null;
    /** the real target while the flame is aimed at the HYDRANT pick; restored on the next fight tick */
    @Nullable
    private class_1309 realTarget;
    /**
     * Incremented in chooseMove only when a flame redirected to a HYDRANT pick actually fires.
     */
    public int statHydrantFlames;

    /**
     * Stats come from the config at construction time. The head item goes into slot field_6169
     * only on a non-null, non-client world, and only while the "jogohead" mission task is not
     * broken; ensureSetup re-checks the same condition later.
     */
    public Jogo(class_1299<? extends Jogo> type, class_1937 world) {
        super(type, world);
        BossConfig.Jogo c = cfg();
        applyStats(c.hp, c.speed, c.armor, c.xp);
        if (world != null && !world.field_9236 && !MissionTasks.broken("jogohead")) {
            this.method_5673(class_1304.field_6169, new class_1799(JogoModule.JOGO_HEAD));
            this.method_5946(class_1304.field_6169, 0F);
        }
    }

    /**
     * Reads Bosses.CONFIG.jogo on every call instead of keeping a copy, so callers always see the
     * current config object.
     */
    static BossConfig.Jogo cfg() {
        return Bosses.CONFIG.jogo;
    }

    /**
     * Readiness is checked against the current target from method_5968, which is the same target
     * the move would be fired at.
     */
    public boolean canPick(JogoNpcBrain.Move m) {
        return ready(m, method_5968());
    }

    static VolcanoConfig vcfg() {
        return JogoModule.CONFIG;
    }

    /**
     * Builds the attribute set from the boss config, with a fixed 40.0 for field_23717. The hp,
     * speed and armor values here should match what the constructor passes to applyStats.
     */
    public static class_5132.class_5133 attributes() {
        BossConfig.Jogo c = cfg();
        return class_1588.method_26918().method_26868(class_5134.field_23716, c.hp)
                .method_26868(class_5134.field_23719, c.speed).method_26868(class_5134.field_23721, c.fistDamage)
                .method_26868(class_5134.field_23724, c.armor).method_26868(class_5134.field_23725, c.toughness)
                .method_26868(class_5134.field_23717, 40.0).method_26868(class_5134.field_23718, c.knockbackResist);
    }

    // ---- Brain ------------------------------------------------------------------------------

    @Nullable
    private JogoNpcBrain.Control ctl;
    /**
     * Cached tuning; tn() rebuilds it whenever the config aggro changes.
     */
    private JogoNpcBrain.Tuning tn;

    /**
     * Lazily fetched and then kept. Nothing in this class resets ctl, so the mode read on the
     * first call stays for the entity's life.
     */
    public JogoNpcBrain.Control control() {
        if (ctl == null) ctl = JogoNpcBrain.control();
        return ctl;
    }

    /**
     * Compares the cached aggro with the config value clamped to 0..1. A config aggro of 1.4 is
     * therefore checked as 1.0, and editing npcAggro takes effect on the next call without a
     * restart.
     */
    JogoNpcBrain.Tuning tn() {
        if (tn == null || tn.aggro != class_3532.method_15363(cfg().npcAggro, 0F, 1F))
            tn = JogoNpcBrain.tuning(cfg().npcAggro);
        return tn;
    }

    /** casts from the crater in every control mode except FIST. */
    @Override
    public boolean fromCrater() {
        // FIST is the only mode that casts without the crater; IDLE, KITE and REAL all return
        // true.
        return control() != JogoNpcBrain.Control.FIST;
    }

    @Override
    public float modelScale() {
        return MODEL_SCALE;
    }

    // ---- Setup & upkeep ---------------------------------------------------------------------

    public void ensureSetup() {
        // All setup is server-side; on the client, technique data and equipment are left alone.
        if (method_37908().field_9236) return;
        JujutsuData j = Techniques.data(this);
        // The attached data's max is set before Techniques.set, and j is re-read afterwards
        // because it may have been null or replaced by the set call.
        if (j == null || !VolcanoTechnique.ID.equals(j.technique)) {
            getAttachedOrCreate(Quatero.JUJUTSU).max = cfg().npcCeMax;
            Techniques.set(this, VolcanoTechnique.ID);
            j = Techniques.data(this);
        }
        // keep CE max/regen in sync with the config, not just on first attach
        if (j != null && (j.max != cfg().npcCeMax || j.regen != cfg().npcCeRegen)) {
            j.max = cfg().npcCeMax;
            j.regen = cfg().npcCeRegen;
        }
        // Re-equips the head every call if it is missing, so a removed head comes back on the next
        // tick unless the mission task is broken.
        if (!MissionTasks.broken("jogohead")
                && !this.method_6118(class_1304.field_6169).method_31574(JogoModule.JOGO_HEAD)) {
            this.method_5673(class_1304.field_6169, new class_1799(JogoModule.JOGO_HEAD));
            this.method_5946(class_1304.field_6169, 0F);
        }
    }

    /**
     * On the server the order is setup, then burnout decay, then the superclass tick, so anything
     * the super tick runs sees fresh technique data.
     */
    @Override
    public void method_5773() {
        if (!method_37908().field_9236) {
            ensureSetup();
            JujutsuData u = Techniques.data(this);
            // The decay only runs while burnout is positive; JogoNpcBrain.burnout computes the
            // next value from the configured npcBurnoutTicks.
            if (u != null && u.burnout > 0)
                u.burnout = JogoNpcBrain.burnout(u.burnout, cfg().npcBurnoutTicks);
        }
        super.method_5773();
    }

    // ---- State getters ----------------------------------------------------------------------

    public int rageLeft() {
        // Gives 0 when the technique has no state yet, which callers treat as not raging.
        VolcanoTechnique.State s = VolcanoTechnique.peek(this);
        return s == null ? 0 : s.rageLeft;
    }

    public int burnout() {
        JujutsuData j = Techniques.data(this);
        return j == null ? 0 : j.burnout;
    }

    public int domainCooldown() {
        return domainCd;
    }

    /**
     * True from startPresign (presignT = 0) until presignTick or breakPresign sets it back to -1.
     */
    public boolean presigning() {
        return presignT >= 0;
    }

    public boolean crushing() {
        return crushT >= 0;
    }

    public boolean contempt() {
        return contemptLeft > 0;
    }

    // ---- Combat -----------------------------------------------------------------------------

    // Cooldown and scheduling state is per instance.
    private int moveCd = 40, hopCd, crushCd = 60, domainCd = 60;
    /** tick counters; -1 means the state is inactive. */
    private int presignT = -1, contemptLeft, crushT = -1, hopT;
    /**
     * Starts far in the past, so at field_6012 = 0 the gap field_6012 - hopAwayAge is 1000 and the
     * standAfterHop window in stalk is closed.
     */
    private int hopAwayAge = -1000;
    /**
     * Raw damage summed during one presign; startPresign resets it and the damage override
     * compares it to jogoCastInterruptDamage.
     */
    private float presignDmg;
    /**
     * Landing spot of the current crush hop; crushTick turns toward it and later hits around his
     * actual position.
     */
    @Nullable private class_243 crushAt;
    /**
     * Tick stamps of landed hits from living attackers, oldest first, pruned to the rage window in
     * the damage override.
     */
    private final ArrayDeque<Integer> hits = new ArrayDeque<>();
    /** the cast seen last tick: when it ends, afterMove runs once. */
    @Nullable private VolcanoTechnique.Cast lastCast;
    /**
     * Once set, later contempt pauses need a random roll below npcContempt.
     */
    private boolean sneered;

    @Override
    protected float seriousAt() {
        return cfg().seriousAt;
    }

    @Override
    protected float climaxAt() {
        return cfg().climaxAt;
    }

    /** stage change: a sound plus a crater swell, stronger for CLIMAX. */
    @Override
    protected void onStage(byte from, byte to, int reason) {
        // Only a class_3218 world gets sound and swell; on any other world the stage change has no
        // effect here.
        if (!(method_37908() instanceof class_3218 sw)) return;
        sw.method_43128(null, method_23317(), method_23318(), method_23321(),
                Bosses.S_STAGE, class_3419.field_15251, 2.5F,
                to == CLIMAX ? 0.8F : 1.0F);
        // CLIMAX gives a 40-tick swell at strength 1.0; any other stage gives 28 ticks at 0.7.
        erupt(to == CLIMAX ? 40 : 28,
                to == CLIMAX ? 1.0F : 0.7F);
    }

    /** Sends a crater swell (packet type NPC_ERUPT) to nearby players. */
    private void erupt(int len, float strength) {
        if (!(method_37908() instanceof class_3218 sw)) return;
        // Sent to players within 96 blocks of his position, tagged with his entity id from
        // method_5628 so clients can match it to him.
        VolcanoNet.near(sw, method_19538(), 96, VolcanoNet.FX_NPC, method_5628(), (class_2540 buf) -> {
            // Packet body: type byte NPC_ERUPT, varint length in ticks, float strength.
            buf.writeByte(VolcanoNet.NPC_ERUPT);
            buf.method_10804(len);
            buf.writeFloat(strength);
        });
    }

    /** Shielded during the presign or sign phase, while casting SIGN, and while his domain is open. */
    @Override
    public boolean shielded() {
        // The presign check covers the first ticks before the SIGN cast exists, and domainOpen
        // keeps him shielded after the cast has ended.
        return phase() == SIGN || presignT >= 0
                || VolcanoTechnique.cast(this) == VolcanoTechnique.Cast.SIGN || domainOpen();
    }

    @Override
    @Nullable
    public String shieldKey() {
        return "jogo";
    }

    /**
     * The idle sound is chosen after the superclass step and only on the server: every 140 ticks
     * without a target there is a 60% chance, at a pitch between 0.9 and 1.1.
     */
    @Override
    protected void method_5958() {
        super.method_5958();
        if (method_37908().field_9236) return;
        // without a target, an idle sound now and then
        if (method_5968() == null && field_6012 % 140 == 0 && field_5974.method_43057() < 0.6F)
            method_5783(Bosses.S_IDLE, 1.2F, 0.9F + field_5974.method_43057() * 0.2F);
    }

    /**
     * Each counter stops at 0. Only fight calls this, after the IDLE check, so cooldowns stay
     * frozen while he is idle or has no fight tick.
     */
    private void tickCooldowns() {
        if (moveCd > 0) moveCd--;
        if (hopCd > 0) hopCd--;
        if (crushCd > 0) crushCd--;
        if (domainCd > 0) domainCd--;
    }

    /**
     * The order below is a priority list. IDLE returns before any cooldown counts down, and each
     * committed state returns before the mode rules run, so at most one behaviour acts per tick.
     */
    @Override
    protected void fight(class_1309 target) {
        JogoNpcBrain.Control m = control();
        // IDLE control: stand still.
        if (m == JogoNpcBrain.Control.IDLE) {
            stand();
            return;
        }
        // Cooldowns count down even on ticks spent in presign, crush or a cast, so they can expire
        // during a long commitment.
        tickCooldowns();
        double dist = method_5739(target);
        countBand(dist);
        VolcanoTechnique.Cast c = VolcanoTechnique.cast(this);
        // committed states run to their end before anything else
        if (presignT >= 0) {
            presignTick(target);
            return;
        }
        if (crushT >= 0) {
            crushTick();
            return;
        }
        // lastCast is set only here; it keeps the cast type so that afterMove runs exactly once,
        // on the first tick with no cast.
        if (c != null) {
            castTick(target, c);
            lastCast = c;
            return;
        }
        if (lastCast != null) {
            afterMove(lastCast);
        }
        lastCast = null;
        // Undoes a HYDRANT redirect: the saved target is restored only if it is still alive
        // (method_5805), and dist is recomputed so the rules below use the restored target.
        if (realTarget != null) {
            class_1309 tr = realTarget;
            realTarget = null;
            if (tr.method_5805()) {
                method_5980(tr);
                target = tr;
                dist = method_5739(target);
            }
        }
        // hopT is increased on every call. For example, if he is back on the ground after 2 ticks
        // he keeps hopping until hopT reaches 4; if he never lands, he leaves the hop at hopT 41.
        if (phase() == HOP) {
            // hopping: wait until landed, at most 40 ticks
            if (!(++hopT > 3 && method_24828()) && hopT <= 40) {
                face(target);
                return;
            }
            setPhase(STALK);
        }
        // FIST and KITE skip the burnout, contempt, domain and rage rules that REAL uses.
        if (m == JogoNpcBrain.Control.FIST) {
            brawl(target, dist, 1.2);
            return;
        }
        if (m == JogoNpcBrain.Control.KITE) {
            kite(target, dist);
            return;
        }

        // REAL control from here: the full rule.
        JujutsuData J = Techniques.data(this);
        // Missing technique data is treated the same as burnout.
        if (J == null || J.burnout > 0) {
            // burned out: fall back to melee
            brawl(target, dist, 1.0);
            return;
        }
        if (contemptLeft > 0) {
            contemptTick(target, dist);
            return;
        }
        BossConfig.Jogo c2 = cfg();

        boolean raging = rageLeft() > 0;
        // Needs rage to be active and health at or below rageDomainHp of max. For example, 100 of
        // 400 with a fraction of 0.25 counts as near death.
        boolean nearDeath = raging && method_6032() <= method_6063() * c2.rageDomainHp;
        // The domain is checked before rage and stalking, so a wanted domain starts its presign
        // even in the middle of rage.
        if (domainReady(target) && JogoNpcBrain.domainWanted(stage(), nearDeath, true, dist,
                vcfg().jogoDomainRadius, JogoNpcBrain.isSukuna(target))) {
            startPresign();
            return;
        }
        if (raging) {
            rageTick(target, dist);
            return;
        }
        stalk(target, dist, c2);
    }

    /** range statistics for the fight. */
    public int statFightTicks, statBandTicks, statCloseTicks, statFarTicks, statLongestAway;
    /**
     * Current run of consecutive fight ticks farther than 16 blocks; statLongestAway keeps the
     * highest value it reaches.
     */
    private int awayRun;

    /**
     * Counted on every non-idle fight tick, including committed ones. With rangeMax 10, distances
     * from 2.5 to 13 count as in band, below 2.5 as close, and above 16 as far.
     */
    private void countBand(double dist) {
        statFightTicks++;
        // in band: from 2.5 up to three blocks past the preferred max range
        JogoNpcBrain.Tuning t = tn();
        if (dist >= 2.5 && dist <= t.rangeMax + 3) statBandTicks++;
        if (dist < 2.5) statCloseTicks++;
        if (dist > 16) statFarTicks++;
        awayRun = dist > 16 ? awayRun + 1 : 0;
        statLongestAway = Math.max(statLongestAway, awayRun);
    }

    /**
     * Sums the three stage rows that useMove fills for this move.
     */
    public int usedTotal(JogoNpcBrain.Move m) {
        return used[0][m.ordinal()] + used[1][m.ordinal()] + used[2][m.ordinal()];
    }

    /**
     * Stops navigation and, when method_24828 holds, halves horizontal velocity each tick while
     * leaving vertical velocity as it is.
     */
    private void stand() {
        method_5942().method_6340();
        if (method_24828()) method_18799(method_18798().method_18805(0.5, 1.0, 0.5));
    }

    /**
     * Re-paths only every 5 ticks or when method_6357 is true, which avoids rebuilding the path on
     * every tick.
     */
    private void approach(class_1309 target, double speed) {
        if (field_6012 % 5 == 0 || method_5942().method_6357())
            method_5942().method_6335(target, speed);
    }

    /** turn body and head toward the target. */
    @Override
    protected void face(class_1309 t) {
        JujutsuNpc.face(this, t);
        method_5988().method_6226(t, 60F, 60F);
    }

    /**
     * VENT and CROSS share the ERUPT_WINDUP phase. The switch covers every Cast constant, so
     * adding a constant breaks compilation here until it is mapped.
     */
    private void castTick(class_1309 t, VolcanoTechnique.Cast c) {
        stand();
        face(t);
        setPhase(switch (c) {
            case BUGS -> BUGS;
            case FLAME -> FLAME;
            case VENT, CROSS -> ERUPT_WINDUP;
            case LAVA -> LAVA_WINDUP;
            case PALM -> FIST;
            case METEOR -> METEOR;
            case SIGN -> SIGN;
            case RAGE -> RAGE;
            case WINDED -> RECOVER;
        });
        // meteor: throw once it has grown to the stage's hold radius, capped at the max radius
        if (c == VolcanoTechnique.Cast.METEOR) {
            VolcanoTechnique.State s = VolcanoTechnique.peek(this);
            // trigger is the stage's hold radius capped at meteorMaxR. For example, hold 6 with
            // max 5 gives 5, so the meteor is thrown once it is at least 20 ticks old and its
            // radius reaches 4.75. The input uses false on the meteor slot, the counterpart of the
            // true input that useMove sends.
            float held = JogoNpcBrain.meteorTargetR(stage(), cfg().meteorHoldR, vcfg().meteorMaxR);
            float trigger = Math.min(held, vcfg().meteorMaxR);
            if (s != null && s.t >= 20 && s.meteor != null && s.meteor.radius() >= trigger - 0.25F) {
                Techniques.input(this, JogoNpcBrain.Move.METEOR.slot, false, false);
                statMeteorThrows++;
            }
        }
    }

    /** the first tick after a cast. */
    private void afterMove(VolcanoTechnique.Cast c) {
        // Runs once per finished cast, on the next fight tick that has no cast.
        BossConfig.Jogo cf = cfg();
        // a sign cast that opened no domain: wait before retrying
        if (c == VolcanoTechnique.Cast.SIGN
                && IronMountain.owned(method_5667()) == null)
            domainCd = Math.max(domainCd, cf.signRetry);
        // CONTEMPT: the first move is followed by a sneer, later ones only by chance
        if (stage() == CONTEMPT && !owned() && c != VolcanoTechnique.Cast.WINDED
                && cf.npcContempt > 0F && (!sneered || field_5974.method_43057() < cf.npcContempt)) {
            sneered = true;
            // The bound is max - min + 1, so both ends are possible: min 20 and max 40 gives
            // 20..40. If max is below min, the bound is forced to 1 and the pause is exactly
            // contemptMin.
            contemptLeft = cf.contemptMin + field_5974.method_43048(
                    Math.max(1, cf.contemptMax - cf.contemptMin + 1));
            Net.anim(this, "jogo:contempt", contemptLeft, false, "");
            statContempt++;
        }
        setPhase(STALK);
    }

    /**
     * The pause ends early on a new hurt or when the target comes within meleeIn + 0.6. The
     * animation is then re-sent with a length of 1, and he hops back to range if he can.
     */
    private void contemptTick(class_1309 t, double dist) {
        stand();
        method_5988().method_6226(t, 20F, 20F);
        if (newHurt() || dist < cfg().meleeIn + 0.6) {
            contemptLeft = 0;
            Net.anim(this, "jogo:contempt", 1, false, "");
            if (dist < cfg().meleeIn + 0.6 && method_24828() && hopCd <= 0) {
                hopToRange(t);
                hopAwayAge = field_6012;
            }
            return;
        }
        // The natural end also re-sends the short animation, on the tick the counter reaches 0.
        if (--contemptLeft == 0) Net.anim(this, "jogo:contempt", 1, false, "");
    }

    private void stalk(class_1309 t, double dist, BossConfig.Jogo cf) {
        face(t);
        JogoNpcBrain.Tuning tn = tn();
        // just hopped away but still hit in melee: trade fists instead of hopping again
        boolean close = dist < cf.meleeIn;
        // The melee trade needs all three conditions: the target is inside meleeIn, he hopped away
        // fewer than standAfterHop ticks ago, and he was hurt within the last 20 ticks.
        boolean fist = close && (field_6012 - hopAwayAge) < tn.standAfterHop && hurtWithin(20);
        if (method_24828() && hopCd <= 0 && !fist) {
            // A hop only records hopAwayAge when it escapes a close target, which starts the
            // standAfterHop window for the melee trade.
            if (dist < tn.rangeMin || dist > tn.rangeMax) {
                if (close) hopAwayAge = field_6012;
                hopToRange(t);
                return;
            }
            // occasional reposition inside the band
            if (field_5974.method_43057() < 0.03F) {
                hopToRange(t);
                return;
            }
        }
        // A move is tried only when moveCd is 0, he is grounded and method_6057 passes. When
        // chooseMove fires nothing, stalking continues below.
        if (moveCd <= 0 && method_24828() && method_6057(t) && chooseMove(t, dist)) return;
        if (fist) {
            statFistFallback++;
            brawl(t, dist, 1.0);
            return;
        }
        // Beyond farChase he walks in; closer than that, navigation is cleared every 20 ticks so
        // he holds his spot.
        if (dist > cf.farChase) approach(t, 1.1);
        else if (field_6012 % 20 == 0) method_5942().method_6340();
    }

    /**
     * Walks in beyond 2.2 blocks and stops inside it. The attack input is sent whenever the target
     * is within comboReach, and Combat handles the combo timing.
     */
    private void brawl(class_1309 t, double dist, double speed) {
        face(t);
        if (dist > 2.2) approach(t, speed);
        else method_5942().method_6340();
        if (dist <= Quatero.CONFIG.comboReach)
            Combat.input(this, Combat.Move.ATTACK, 0, false);
    }

    /**
     * Rage priority: palm within reach + 0.2, then a hop toward a target over 7 blocks away, then
     * a 35% chance of a crush beyond 4, then bugs or vent beyond 6, then melee at speed 1.3.
     */
    private void rageTick(class_1309 t, double dist) {
        face(t);
        if (dist <= vcfg().palmReach + 0.2 && useMove(JogoNpcBrain.Move.PALM, t)) return;
        if (dist > 7.0 && method_24828() && hopCd <= 0) {
            // The hop length is dist - 3, but at least 2. For example, a target 12 blocks away
            // gives a length of 9, which hopToward multiplies onto the vector from flatTo.
            hopToward(t, Math.max(2.0, dist - 3.0));
            return;
        }
        if (dist > 4 && moveCd <= 0 && method_24828() && ready(JogoNpcBrain.Move.CRUSH, t)
                && field_5974.method_43057() < 0.35F && useMove(JogoNpcBrain.Move.CRUSH, t)) return;
        if (dist > 6 && moveCd <= 0 && (useMove(JogoNpcBrain.Move.BUGS, t) || useMove(JogoNpcBrain.Move.VENT, t))) return;
        brawl(t, dist, 1.3);
    }

    /** keep distance and cast bugs. */
    private void kite(class_1309 t, double dist) {
        // Under 16 blocks he sets a point 6 blocks further away every 5 ticks; beyond 22 he closes
        // in; between the two he stands. Bugs are tried on every tick that moveCd and method_6057
        // allow.
        face(t);
        if (dist < 16) {
            if (field_6012 % 5 == 0) {
                class_243 away = method_19538().method_1020(t.method_19538())
                        .method_18805(1, 0, 1);
                // Standing on the target's position gives a zero vector, so +x is used to avoid
                // normalizing it.
                class_243 dir = away.method_1027() < 1e-4 ? new class_243(1, 0, 0)
                        : away.method_1029();
                class_243 to = method_19538().method_1019(dir.method_1021(6));
                method_5942().method_6337(to.field_1352, to.field_1351, to.field_1350, 1.2);
            }
        } else if (dist > 22) approach(t, 1.0);
        else if (field_6012 % 20 == 0) method_5942().method_6340();
        if (moveCd <= 0 && method_6057(t)) useMove(JogoNpcBrain.Move.BUGS, t);
    }

    /** weighted random pick among the ready moves. */
    private boolean chooseMove(class_1309 t, double dist) {
        // Weights come from JogoNpcBrain.weight and are set to zero for moves that are not ready.
        // pick receives a random value in [0, 2^20) and returns null when nothing is left to pick.
        int[] w = new int[JogoNpcBrain.Move.values().length];
        VolcanoConfig vc = vcfg();
        for (JogoNpcBrain.Move m : JogoNpcBrain.Move.values()) {
            int x = JogoNpcBrain.weight(m, dist, stage(), tn(), vc.flameRange, vc.palmReach);
            if (x > 0 && !ready(m, t)) x = 0;
            w[m.ordinal()] = x;
        }
        JogoNpcBrain.Move pick = JogoNpcBrain.pick(w, field_5974.method_43048(1 << 20));
        if (pick == null) {
            // With nothing ready, he waits 6 ticks before trying again.
            moveCd = 6;
            return false;
        }
        // HYDRANT may redirect the flame to another target; the real one comes back next fight tick
        if (pick == JogoNpcBrain.Move.FLAME && realTarget == null) {
            class_1309 h = HYDRANT.apply(this, t);
            if (h != null && h != t) {
                realTarget = t;
                if (useMove(JogoNpcBrain.Move.FLAME, h)) {
                    statHydrantFlames++;
                    return true;
                }
                // useMove retargets to h before firing, so when the flame fails the real target is
                // set back here and the pending redirect is dropped.
                method_5980(t);
                realTarget = null;
            }
        }
        // too close for the meteor: hop away first
        if (pick == JogoNpcBrain.Move.METEOR && dist < 8 && method_24828() && hopCd <= 0) {
            hopFar(t);
            moveCd = 2;
            return true;
        }
        if (useMove(pick, t)) return true;
        moveCd = 8; // the move did not fire: short rest
        return false;
    }

    /**
     * CRUSH has no technique slot (-1) and is limited by its own crushCd and by being grounded.
     * RAGE is refused while rage is still running.
     */
    private boolean ready(JogoNpcBrain.Move m, class_1309 t) {
        JujutsuData J = Techniques.data(this);
        if (J == null || J.burnout > 0) return false;
        int slot = switch (m) {
            case BUGS -> VolcanoTechnique.CD_BUG;
            case PALM -> VolcanoTechnique.CD_PALM;
            case VENT -> VolcanoTechnique.CD_VENT;
            case CROSS -> VolcanoTechnique.CD_CROSS;
            case FLAME -> VolcanoTechnique.CD_FLAME;
            case LAVA -> VolcanoTechnique.CD_LAVA;
            case METEOR -> VolcanoTechnique.CD_METEOR;
            case RAGE -> VolcanoTechnique.CD_RAGE;
            case DOMAIN -> VolcanoTechnique.CD_SIGN;
            case CRUSH -> -1;
        };
        if (slot >= 0 && !VolcanoTechnique.ready(this, slot)) return false;
        if (m == JogoNpcBrain.Move.CRUSH && (crushCd > 0 || !method_24828())) return false;
        if (m == JogoNpcBrain.Move.RAGE && rageLeft() > 0) return false;
        // meteor and lava must not reach the owner
        if (m == JogoNpcBrain.Move.METEOR || m == JogoNpcBrain.Move.LAVA) {
            class_1309 o = ownerEntity();
            float lim = m == JogoNpcBrain.Move.METEOR ? vcfg().meteorMaxR + 2F : vcfg().lavaRadius + 1.5F;
            if (o != null && o.method_5858(t) < lim * lim) return false;
        }
        return true;
    }

    /** fires a move; on success it is counted and the next move cooldown is set. */
    public boolean useMove(JogoNpcBrain.Move m, class_1309 t) {
        ensureSetup();
        if (method_5968() != t && t != null) method_5980(t);
        face(t);
        boolean fired;
        if (m == JogoNpcBrain.Move.CRUSH) fired = startCrush(t);
        else {
            int casts = castCount();
            Techniques.input(this, m.slot, true, m.alt);
            fired = castCount() > casts;
            if (m == JogoNpcBrain.Move.DOMAIN && fired) statSignStarts++;
        }
        if (!fired) return false;
        // The stage is clamped to 0..2 to pick the usage row, so any later stage is counted in row
        // 2.
        used[class_3532.method_15340(stage(), 0, 2)][m.ordinal()]++;
        // a move ends any sneer
        contemptLeft = 0;
        BossConfig.Jogo cf = cfg();
        // pace depends on rage and on his domain being open
        boolean dOpen = IronMountain.owned(method_5667()) != null
                && method_37908().method_27983() == DomainManager.WORLD;
        moveCd = JogoNpcBrain.pace(field_5974.method_43057(), cf.paceMin, cf.paceMax, cf.npcPace,
                rageLeft() > 0, cf.ragePace, dOpen, cf.domainPace);
        return true;
    }

    /**
     * Returns 0 without technique state, so useMove reports failure if no state appears after the
     * input.
     */
    private int castCount() {
        VolcanoTechnique.State s = VolcanoTechnique.peek(this);
        return s == null ? 0 : s.casts;
    }

    /**
     * Every gate must pass: enough CE for the domain cost, no domainCd, not locked, no open domain
     * of his own, not inside any domain, not in the domain dimension, the sign slot ready, and no
     * overlap with an existing domain.
     */
    public boolean domainReady(@Nullable class_1309 t) {
        JujutsuData J = Techniques.data(this);
        if (J == null || J.burnout > 0 || J.ce < vcfg().jogoDomainCost) return false;
        if (domainCd > 0 || domainLocked()) return false;
        // never while his own domain is open or he stands inside any domain
        if (domainOpen()) return false;
        if (DomainManager.inAny(this)) return false;
        if (method_37908().method_27983() == DomainManager.WORLD)
            return false;
        if (!VolcanoTechnique.ready(this, VolcanoTechnique.CD_SIGN)) return false;
        // only with room for the domain
        return !DomainManager.overlaps(method_37908(), method_19538().method_1031(0, 1, 0),
                vcfg().jogoDomainRadius);
    }

    /** the warning phase before the domain cast. */
    public void startPresign() {
        // presignT starting at 0 is what makes presigning(), shielded() and the fight priority
        // treat the presign as active.
        presignT = 0;
        presignDmg = 0F;
        statPresigns++;
        setPhase(SIGN);
        method_5942().method_6340();
        // the crater swells around him for the whole presign
        erupt(cfg().presignTicks, 1F);
        method_37908().method_43128(null, method_23317(), method_23318(), method_23321(),
                VolcanoSounds.SIGN_RUMBLE, class_3419.field_15251, 2.2F, 0.8F);
        Net.anim(this, "jogo:rage", cfg().presignTicks, false, "");
    }

    /**
     * With presignTicks 60, calls 1 to 59 return early and the 60th call tries the cast. presignT
     * is set to -1 first, so a failed cast does not repeat the presign.
     */
    private void presignTick(class_1309 t) {
        stand();
        face(t);
        if (++presignT < cfg().presignTicks) return;
        presignT = -1;
        // presign over: cast the domain; retry later if it fails, long cooldown if it fires
        if (!useMove(JogoNpcBrain.Move.DOMAIN, t)) domainCd = Math.max(domainCd, cfg().signRetry);
        else domainCd = Math.max(domainCd, 900);
    }

    /** enough damage during the presign breaks it: he is staggered and exposed. */
    private void breakPresign() {
        // Called only from the damage override, once presignDmg reaches the interrupt threshold.
        BossConfig.Jogo cf = cfg();
        presignT = -1;
        statPresignBreaks++;
        domainCd = Math.max(domainCd, cf.signRetry); // just broken: he doesn't re-open instantly
        erupt(0, 0F); // stop the swell
        method_37908().method_43128(null, method_23317(), method_23318(), method_23321(),
                Bosses.S_SIGN_BREAK, class_3419.field_15251, 2F, 1F);
        // The stagger and STUN phase run after the sound, leaving the boss exposed after the
        // failed presign.
        Combat.stagger(this, cf.signStagger);
        setPhase(STUN);
    }

    // ---- Locomotion: hops -------------------------------------------------------------------

    /** hop to a spot in the preferred range band, roughly on his side of the target. */
    private void hopToRange(class_1309 t) {
        // The wanted distance is rangeMin + 0.5 plus a random part of max(0.5, span - 1). For
        // example, a range of 6..12 gives 6.5 up to 11.5.
        JogoNpcBrain.Tuning tn = tn();
        double dist = tn.rangeMin + 0.5
                + field_5974.method_43058() * Math.max(0.5, tn.rangeMax - tn.rangeMin - 1.0);
        class_243 o = new class_243(method_23317() - t.method_23317(), 0,
                method_23321() - t.method_23321());
        // theta points from the target to him, so candidates land mostly on his side; when they
        // share a spot, a random direction is used instead.
        double theta = o.method_1027() < 1e-4 ? field_5974.method_43058() * Math.PI * 2
                : Math.atan2(o.field_1350, o.field_1352);
        class_243 best = null;
        double bestScore = -1e9;
        // score ten random landings: distance to the wanted range, some height, not too far a hop
        for (int i = 0; i < 10; i++) {
            // Candidates spread up to 0.65π (about 117°) to either side of theta.
            double a = theta + (field_5974.method_43058() - 0.5) * Math.PI * 1.3;
            class_243 want = t.method_19538().method_1031(Math.cos(a) * dist, 0,
                    Math.sin(a) * dist);
            // The landing search starts 3 blocks above his own Y, not the target's, so landings
            // stay near his height.
            class_2338 land = landing(
                    class_2338.method_49637(want.field_1352, method_23318() + 3, want.field_1350));
            if (land == null) continue;
            double vRise = land.method_10264() - method_23318();
            // skip landings too high above or too far below
            if (vRise > 3.2 || vRise < -6) continue;
            class_243 lp = class_243.method_24955(land);
            double d = lp.method_1022(t.method_19538());
            // The score loses 0.5 per block away from the wanted distance, gains 0.8 per block of
            // rise up to 3, and loses 3 for a hop over 14 blocks (196 squared). For example, 1
            // block off with a 2-block rise scores -0.5 + 1.6 = 1.1.
            double score = -Math.abs(d - dist) * 0.5 + Math.min(3, Math.max(0, vRise)) * 0.8
                    - (lp.method_1025(method_19538()) > 196 ? 3 : 0);
            if (score > bestScore) {
                bestScore = score;
                best = lp;
            }
        }
        // With no landing found he retries after 6 ticks instead of waiting for the full hop
        // cooldown.
        if (best == null) {
            hopCd = 6;
            return;
        }
        hopTo(best, false);
    }

    /** hop far from the target, on his side of it. */
    private void hopFar(class_1309 t) {
        class_243 away = flatTo(t.method_19538()).method_1021(-1);
        // At least 10 blocks, or rangeMax + 2 when that is larger, measured from the target along
        // the direction away from it.
        double d = Math.max(10.0, tn().rangeMax + 2.0);
        class_243 at = t.method_19538().method_1019(away.method_1021(d));
        class_2338 land = landing(
                class_2338.method_49637(at.field_1352, method_23318() + 3, at.field_1350));
        if (land != null) hopTo(class_243.method_24955(land), false);
        else hopToRange(t); // no ground there
    }

    /**
     * When there is no landing, nothing happens and hopCd is left unchanged, so the caller may
     * retry on the next tick.
     */
    private void hopToward(class_1309 t, double stop) {
        class_243 d = flatTo(t.method_19538());
        class_2338 land = landing(class_2338.method_49637(method_23317() + d.field_1352 * stop,
                method_23318() + 3, method_23321() + d.field_1350 * stop));
        if (land != null) hopTo(class_243.method_24955(land), false);
    }

    /** first clear two-high spot over solid, dry, non-magma ground, searching down from top */
    @Nullable
    private class_2338 landing(class_2338 top) {
        class_1937 w = method_37908();
        for (int i = 0; i < 10; i++) {
            class_2338 p = top.method_10087(i);
            if (w.method_8320(p).method_26215() && w.method_8320(p.method_10084()).method_26215()
                    && w.method_8320(p.method_10074()).method_26212(w, p.method_10074())
                    && w.method_8316(p).method_15769()
                    && w.method_8316(p.method_10074()).method_15769()
                    && !w.method_8320(p.method_10074()).method_27852(JogoModule.MAGMA))
                return p;
        }
        return null;
    }

    /** a ballistic hop to dest; returns the estimated flight time in ticks. */
    private int hopTo(class_243 dest, boolean slam) {
        BossConfig.Jogo cf = cfg();
        double toY = dest.field_1351 - method_23318();
        // vertical boost: higher for a slam or a landing above him
        double peak = slam ? cf.hopUpHigh + 0.2 : (toY > 0.6 ? cf.hopUpHigh : cf.hopUp);
        // ticks until the arc comes down to the target height, under gravity 0.08
        double g = 0.08;
        double disc = peak * peak - 2 * g * Math.max(0, toY);
        double t = Math.max(6, disc > 0 ? (peak + Math.sqrt(disc)) / g : peak / g);
        // horizontal speed that covers the distance in that time with 0.91 drag per tick
        class_243 h = new class_243(dest.field_1352 - method_23317(), 0,
                dest.field_1350 - method_23321());
        double dn = h.method_1033();
        // Capped at 1.3, so long hops fall short rather than go faster.
        double v = Math.min(1.3, (dn * 0.09) / (1 - Math.pow(0.91, t)));
        // A nearly vertical hop gets no horizontal velocity, which avoids normalizing a zero
        // vector.
        class_243 vel = dn < 1e-3 ? class_243.field_1353 : h.method_1029().method_1021(v);
        method_18800(vel.field_1352, peak, vel.field_1350);
        field_6007 = true;
        field_6037 = true;
        method_5942().method_6340();
        // The hop cooldown is the configured base plus 0 to 7 random ticks.
        hopCd = cf.hopCooldown + field_5974.method_43048(8);
        hopT = 0;
        statHops++;
        setPhase(HOP);
        // The estimated flight time, rounded; startCrush uses it for the slam animation and the
        // marker timing.
        return (int) Math.round(t);
    }

    /**
     * The landing is searched from 3 above the target's own position. Without one the crush does
     * not fire, and useMove reports failure.
     */
    private boolean startCrush(class_1309 t) {
        class_2338 land = landing(class_2338.method_49637(t.method_23317(),
                t.method_23318() + 3, t.method_23321()));
        if (land == null) return false;
        crushAt = class_243.method_24955(land);
        // Slam hops use hopUpHigh + 0.2 whatever the height difference.
        int flight = hopTo(crushAt, true);
        crushT = 0;
        crushCd = cfg().crushCooldown;
        Net.anim(this, "jogo:crush", flight + 4, false, "");
        // landing marker for nearby players (packet type NPC_CRUSH_RING)
        class_243 at = crushAt;
        // Copied into locals because the packet lambda needs effectively final values.
        float r = cfg().crushRadius;
        if (method_37908() instanceof class_3218 sw) {
            // Packet type NPC_CRUSH_RING: position, radius, then flight time in ticks, so clients can time the
            // landing marker.
            VolcanoNet.near(sw, at, 64, VolcanoNet.FX_NPC, method_5628(), b -> {
                b.writeByte(VolcanoNet.NPC_CRUSH_RING);
                VolcanoNet.pos(b, at);
                b.writeFloat(r);
                b.method_10804(flight);
            });
        }
        method_37908().method_43128(null, method_23317(), method_23318(), method_23321(),
                Bosses.S_HOP, class_3419.field_15251, 1.6F, 0.7F);
        return true;
    }

    /**
     * Runs every fight tick until the landing; the hit happens at his actual position, which may
     * differ from crushAt.
     */
    private void crushTick() {
        crushT++;
        // face the landing spot while in the air
        if (crushAt != null) {
            float yaw = (float) (class_3532.method_15349(crushAt.field_1350 - method_23321(),
                    crushAt.field_1352 - method_23317()) * (180F / Math.PI)) - 90F;
            // Turning stops once he is close to the spot, so a tiny offset cannot swing the yaw
            // around.
            if (crushAt.method_1025(method_19538()) > 0.25) {
                method_36456(yaw);
                method_5636(yaw);
                method_5847(yaw);
            }
        }
        // Lands once grounded after more than 3 ticks; after 60 ticks the hit fires anyway,
        // wherever he is.
        if ((crushT > 3 && method_24828()) || crushT > 60) {
            crushT = -1;
            BossConfig.Jogo cf = cfg();
            class_243 c = method_19538();
            float r = cf.crushRadius;
            for (class_1309 e : method_37908().method_8390(class_1309.class,
                    method_5829().method_1009(r + 1, 1.5, r + 1), x -> x != this && x.method_5805())) {
                double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
                // Horizontal distance minus half of method_17681 must be within r. For example,
                // with r = 4, an entity 4.3 away with a value of 0.6 gives 4.0 and is hit.
                if (Math.sqrt(dx * dx + dz * dz) - e.method_17681() / 2 > r) continue;
                if (!canHarm(e)) continue;
                // When Heat.hurt reports false, there is no knockback and no hit is counted.
                if (!Heat.hurt(this, e, Heat.RAGE, cf.crushDamage, this, null, true)) continue;
                statCrushHits++;
                class_243 away = new class_243(dx, 0, dz);
                class_243 push = away.method_1027() < 1e-4
                        ? class_243.method_1030(0, method_36454()) : away.method_1029();
                // knockback scaled down by the target's knockback resistance
                double ks = 1 - 0.75 * e.method_26825(class_5134.field_23718);
                e.method_5762(push.field_1352 * 0.9 * ks, 0.45 * ks, push.field_1350 * 0.9 * ks);
                e.field_6037 = true;
            }
            // shockwave for nearby players (packet type NPC_CRUSH_LAND)
            if (method_37908() instanceof class_3218 sw) {
                VolcanoNet.near(sw, c, 64, VolcanoNet.FX_NPC, method_5628(), b -> {
                    b.writeByte(VolcanoNet.NPC_CRUSH_LAND);
                    VolcanoNet.pos(b, c);
                    b.writeFloat(r);
                });
            }
            method_37908().method_43128(null, c.field_1352, c.field_1351, c.field_1350,
                    VolcanoSounds.RAGE_BURST, class_3419.field_15251, 1.8F, 0.8F);
            Net.anim(this, "jogo:slam", 14, false, "");
            BossConfig.Jogo cfp = cfg();
            // at least half a normal move pace before the next move
            moveCd = Math.max(moveCd, JogoNpcBrain.pace(field_5974.method_43057(),
                    cfp.paceMin, cfp.paceMax, cfp.npcPace, false, 1, false, 1) / 2);
            setPhase(STALK);
        }
    }

    /** breaks his Iron Mountain domain, if he has one. */
    @Override
    protected void breakDomain() {
        // Needs both an owned dome and a non-null method_5682 to break it.
        IronMountain dome = IronMountain.owned(method_5667());
        if (dome == null || method_5682() == null) return;
        dome.breakNow(method_5682());
    }

    // Damage during the presign adds up towards breaking it; hits in a short window can trigger rage.
    @Override
    public boolean method_5643(class_1282 src, float amount) {
        boolean presigned = presignT >= 0;
        // measured before the hit is applied
        float dealt = presigned && src.method_5529() != this
                ? Combat.rawIncoming(this, src, amount) : 0F;
        boolean landed = super.method_5643(src, amount);
        if (method_37908().field_9236) return landed;
        // Also requires the presign to still be running after the superclass call, in case that
        // call ended it.
        if (presigned && presignT >= 0 && src.method_5529() != this && dealt > 0F) {
            presignDmg += dealt;
            if (presignDmg >= vcfg().jogoCastInterruptDamage) breakPresign();
        }
        // Only hits that landed count toward rage.
        if (!landed) return landed;
        if (src.method_5529() instanceof class_1309 a && a != this) {
            BossConfig.Jogo cf = cfg();
            hits.addLast(field_6012);
            while (!hits.isEmpty() && field_6012 - hits.peekFirst() > cf.rageWindow) hits.removeFirst();
            if (JogoNpcBrain.rageTrigger(hits.size(), cf.rageHits, stage())
                    && control() == JogoNpcBrain.Control.REAL && method_5805() && presignT < 0
                    && crushT < 0 && VolcanoTechnique.cast(this) == null && rageLeft() <= 0
                    && burnout() <= 0 && ready(JogoNpcBrain.Move.RAGE, a)) {
                // The window is cleared before the attempt, so even a rage that fails to fire
                // restarts the hit count.
                hits.clear();
                if (useMove(JogoNpcBrain.Move.RAGE, a)) statRageAuto++;
            }
        }
        return landed;
    }

    /**
     * Sets moveCd directly, so it can shorten a longer cooldown as well as extend one.
     */
    public void holdMoves(int ticks) { moveCd = ticks; }

    /** zero all cooldowns, including the technique's own. */
    public void clearCooldowns() {
        // Also zeroes every entry of the technique's ready array, so all technique slots are
        // usable at once.
        domainCd = crushCd = hopCd = moveCd = 0;
        VolcanoTechnique.State s = VolcanoTechnique.peek(this);
        if (s != null) Arrays.fill(s.ready, 0L);
    }

    /** phase 36 starts the domain through useMove. */
    public void startMove(byte phase, class_1309 target) {
        // Only SIGN does anything here; it skips both the presign and the domainReady gates.
        if (phase == SIGN) useMove(JogoNpcBrain.Move.DOMAIN, target);
    }

    /** end committed states at once. */
    public void disengageForTest() {
        // Clears presign, crush and contempt, then returns the phase to STALK.
        disengage();
        setPhase(STALK);
    }

    @Override
    public void method_6114(class_1297 target) {
        super.method_6114(target);
        // Counted on the server only, once per call after the superclass attack.
        if (!method_37908().field_9236) statMelee++;
    }

    @Override
    @Nullable
    protected class_3414 phaseSound(byte from, byte to) {
        // Only entering HOP plays a phase sound.
        return to == HOP ? Bosses.S_HOP : null;
    }

    @Override
    protected float soundVolume(byte phase) {
        // Hops play at 0.8; every other phase at 2.2.
        return phase == HOP ? 0.8F : 2.2F;
    }

    @Override
    protected class_3414 method_6011(class_1282 src) {
        return Bosses.S_HURT;
    }

    @Override
    protected class_3414 method_6002() {
        return Bosses.S_DEATH;
    }

    @Override
    public boolean method_5747(float dist, float mul, class_1282 src) {
        // Always reports false, so falls never cost him health.
        return false; // no fall damage
    }

    @Override
    protected void disengage() {
        // presignDmg and crushAt are left as they are; startPresign and startCrush overwrite them
        // before their next use.
        presignT = crushT = -1;
        contemptLeft = 0;
    }

    // ---- Save data --------------------------------------------------------------------------

    @Override
    public void method_5652(class_2487 tag) {
        // Cooldowns are saved in the order move, hop, crush, domain. The stats array holds the
        // three usage rows, then 16 slots, the last of which is always 0. With 10 moves that makes
        // 46 ints, with the stats starting at index 30.
        super.method_5652(tag);
        tag.method_10539("JogoNpcCd", new int[]{moveCd, hopCd, crushCd,
                domainCd});
        int n = JogoNpcBrain.Move.values().length;
        int[] t = new int[3 * n + 16];
        for (int i = 0; i < 3; i++) System.arraycopy(used[i], 0, t, i * n, n);
        System.arraycopy(new int[]{statHops, statCrushHits, statContempt,
                statPresigns, statPresignBreaks, statSignStarts, statMeteorThrows,
                statRageAuto, statMelee, statFistFallback, statFightTicks, statBandTicks,
                statCloseTicks, statFarTicks, statLongestAway, 0},
                0, t, 3 * n, 16);
        tag.method_10539("JogoNpcStats", t);
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        // Arrays shorter than 4 leave the constructor's default cooldowns in place.
        int[] a = tag.method_10561("JogoNpcCd");
        if (a.length >= 4) {
            moveCd = a[0];
            hopCd = a[1];
            crushCd = a[2];
            domainCd = a[3];
        }
        int n = JogoNpcBrain.Move.values().length;
        int[] t = tag.method_10561("JogoNpcStats");
        // Stats load only when the length matches exactly, so changing the number of moves drops
        // all previously saved usage and stats.
        if (t.length == 3 * n + 16) {
            for (int i = 0; i < 3; i++) System.arraycopy(t, i * n, used[i], 0, n);
            int o = 3 * n;
            statHops = t[o]; statCrushHits = t[o + 1]; statContempt = t[o + 2];
            statPresigns = t[o + 3]; statPresignBreaks = t[o + 4]; statSignStarts = t[o + 5];
            statMeteorThrows = t[o + 6]; statRageAuto = t[o + 7]; statMelee = t[o + 8];
            statFistFallback = t[o + 9]; statFightTicks = t[o + 10]; statBandTicks = t[o + 11];
            statCloseTicks = t[o + 12]; statFarTicks = t[o + 13]; statLongestAway = t[o + 14];
        }
    }

    // ---- Stats ------------------------------------------------------------------------------
    public final int[][] used = new int[3][JogoNpcBrain.Move.values().length];
    /**
     * Fight counters, saved and loaded through the JogoNpcStats array in the order used by
     * method_5652.
     */
    public int statHops, statCrushHits, statContempt, statPresigns, statPresignBreaks,
            statSignStarts, statMeteorThrows, statRageAuto, statMelee, statFistFallback;

    @Override
    protected RawAnimation animation(byte phase, boolean moving) {
        // NONE is returned whatever the phase or movement.
        return NONE;
    }

    @Override
    protected RawAnimation death() {
        return NONE;
    }
}

/*
 * A boss curse whose server tick runs a phase machine. From stalking she picks between an ask, a
 * vanish behind her foe, a cage, a shear throw and a two-cut slash. An ask forms a ring at the
 * midpoint between her and her foe and questions the nearest player inside it. The answer, from
 * the player through answer or from a mob through mobAnswer, goes to resolve, which ends in
 * binding, confusion, or rage plus a cage. Ring state and center, rage, shears-out and running are
 * synced tracker entries the client reads to draw and animate. Standing rings are kept in RINGS so
 * allowDamage can block hits in or out of them, and method_5643 filters hits to her for vanish,
 * liars, back hits and rage.
 */
package net.quatero.survival.curse;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.quatero.combat.Combat;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.survival.boss.BossCurse;
import net.quatero.survival.curse.tech.AskBinding;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1542;
import net.minecraft.class_1545;
import net.minecraft.class_1547;
import net.minecraft.class_1564;
import net.minecraft.class_1569;
import net.minecraft.class_1588;
import net.minecraft.class_1604;
import net.minecraft.class_1640;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Kuchi-sake-onna, the Slit-Mouthed Woman: a boss curse that asks the nearest player in her ring
 * whether she is pretty. Once unmasked, "so-so" counts as not pretty.
 */
public class Kuchisake extends BossCurse {

    /**
     * Every key shares the prefix added by anim; looping ones repeat for as long as the phase
     * lasts, the others play once and hold their last frame.
     */
    static final RawAnimation IDLE_A = anim("idle", true);
    static final RawAnimation WALK_A = anim("walk", true);
    static final RawAnimation RUN_A = anim("run", true);
    static final RawAnimation ASK_A = anim("ask", true);
    static final RawAnimation SLASH_A = anim("slash", false);
    static final RawAnimation THROW_A = anim("throw", false);
    static final RawAnimation CATCH_A = anim("catch", false);
    static final RawAnimation CAGE_A = anim("cage", false);
    static final RawAnimation VANISH_A = anim("vanish", false);
    static final RawAnimation GROOM_A = anim("groom", true);
    static final RawAnimation CONFUSED_A = anim("confused", true);
    static final RawAnimation UNMASK_A = anim("unmask", false);
    static final RawAnimation CANDY_A = anim("candy", false);
    static final RawAnimation PUNISH_A = anim("punish", false);
    static final RawAnimation RAGE_A = anim("rage", false);
    static final RawAnimation STAGGER_A = anim("stagger", true);
    static final RawAnimation RECOVER_A = anim("recover", true);
    static final RawAnimation STUN_A = anim("stun", true);
    static final RawAnimation DEATH_A = anim("death", false);

    /**
     * Builds the key from the prefix plus n, so anim("slash", false) gives a play-and-hold of
     * "animation.kuchisake.slash".
     */
    private static RawAnimation anim(String n, boolean loop) {
        return loop
                ? RawAnimation.begin().thenLoop("animation.kuchisake." + n)
                : RawAnimation.begin().thenPlayAndHold("animation.kuchisake." + n);
    }

    // the four answers
    public static final int PRETTY = 0;
    /**
     * These codes double as indexes into answers, so they must stay 0..3; answer rejects any
     * choice outside that range before indexing.
     */
    public static final int NOT_PRETTY = 1;
    public static final int SOSO = 2;
    public static final int SILENT = 3;

    // ring state, synced so the client draws the ring
    public static final byte RING_NONE = 0;
    /**
     * FORMING while the ring builds, UP once it stands and asks, CRACKED for a little over 20
     * ticks after a failed ask until method_5958 drops it to NONE.
     */
    public static final byte RING_FORMING = 1;
    public static final byte RING_UP = 2;
    public static final byte RING_CRACKED = 3;

    /**
     * Each entry is registered against this class, and method_5693 must give every one a default
     * before anything reads it.
     */
    private static final class_2940<Boolean> ENRAGED = class_2945.method_12791(Kuchisake.class, class_2943.field_13323);
    private static final class_2940<Byte> RING = class_2945.method_12791(Kuchisake.class, class_2943.field_13319);
    private static final class_2940<Vector3f> RING_AT = class_2945.method_12791(Kuchisake.class, class_2943.field_42237);
    private static final class_2940<Boolean> SHEARS_OUT = class_2945.method_12791(Kuchisake.class, class_2943.field_13323);
    private static final class_2940<Boolean> RUNNING = class_2945.method_12791(Kuchisake.class, class_2943.field_13323);

    /**
     * A fixed id lets setEnraged remove the previous rage modifier by id before adding a new one,
     * so two never stack.
     */
    private static final UUID RAGE_SPEED = UUID.fromString("8e1e2414-1414-4c1a-9e1e-24c0ffee0012");

    /** Live rings, so hits can be stopped without scanning the world. */
    static final Set<Kuchisake> RINGS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Move cooldowns in ticks, where zero or less means ready; all but cooldown count down in
     * method_5958, cooldown itself only in fight.
     */
    private int cooldown;
    private int askCd;
    private int throwCd;
    private int chaseCd;
    private int cageCd;
    private int candyCd;
    /**
     * orbitDir is +1 or -1 and picks the side she circles on; orbitFlip counts stalk ticks until
     * that side reverses.
     */
    private int orbitDir = 1;
    private int orbitFlip = 50;
    /**
     * enragedUntil is the age at which rage ends and crackAt the age the ring cracked; both are -1
     * when unused.
     */
    private int enragedUntil = -1;
    private int crackAt = -1;

    /**
     * The exact server-side center. A clean endRing sets it to null, but a crack keeps it until
     * the cracked ring is cleared.
     */
    private @Nullable class_243 ringCenter;
    /**
     * asked is the player questioned by the current ring. answered blocks a second resolve.
     * silentPicked records a SILENT reply, which does not end the ask.
     */
    private @Nullable UUID asked;
    private boolean answered;
    private boolean silentPicked;
    /**
     * guardRing marks a ring raised by allyTick; guardUsed allows one such ring per binding and is
     * reset in bindSpirit.
     */
    private boolean guardRing;
    private boolean guardUsed;

    /** Has she said "so-so?" once? */
    private boolean sosoSpent;

    /** Set when she is bound: she asks before she cages or throws. */
    private boolean askFirst;

    /**
     * A pending mob answer: autoAt is the phase tick it fires on, or -1, and autoFor is the mob it
     * answers for.
     */
    private int autoAt = -1;
    private @Nullable class_1309 autoFor;

    /** Combo state. */
    private int cuts;
    /**
     * parriedCuts counts guarded cuts in the current combo, and two of them stagger her; fromChase
     * is set when the combo follows a vanish.
     */
    private int parriedCuts;
    private boolean fromChase;

    /**
     * Chase triggers kept by trackFoe. awayTicks grows while the foe steps away from her and
     * unseenTicks while she cannot see it; chaseFoe and lastFoePos let both restart when the
     * target changes.
     */
    private int awayTicks;
    private int unseenTicks;
    private @Nullable class_243 lastFoePos;
    private @Nullable UUID chaseFoe;

    /**
     * cageFor is faced during the cage, shears is the thrown projectile (null while in hand), and
     * candy is the item she is walking to.
     */
    private @Nullable class_1309 cageFor;
    private @Nullable KuchiScissor shears;
    private @Nullable class_1542 candy;

    /**
     * The player she last circled, tried first on the next groom tick.
     */
    private @Nullable UUID groomFor;

    /** Coverage counters. */
    public int asks;
    /**
     * Only ever incremented. cracks counts cracked rings, blocked counts hits stopped by
     * allowDamage, and lies counts punishments that AskBinding.punish reported as done.
     */
    public int cracks;
    public int snips;
    public int coreHits;
    public int blocked;
    public int lies;
    public int cages;
    public int tosses;
    public int throwHits;
    public int chases;
    public int candies;
    public int slashParries;
    public int guardRings;

    /**
     * Indexed by answer code; every reply counts, including repeated silences and mob answers.
     */
    public final int[] answers = new int[4];

    /**
     * Indexed by the cage mark, clamped to 0..4 in cageResolved.
     */
    public final int[] cageResults = new int[5];

    public @Nullable UUID lastAnswerer;
    /**
     * The answer after SOSO has been turned into NOT_PRETTY, or -1 before the first resolve.
     */
    public int lastEffective = -1;
    /** Chase instrumentation. */
    public @Nullable class_243 lastChaseAt;
    /**
     * Snapshot taken at each reappearance: her spot, the foe's position and yaw, and the tick from
     * now().
     */
    public @Nullable class_243 lastChaseFoe;
    public float lastChaseFoeYaw;
    public long lastChaseTick = -1;
    /**
     * Only setAskCd and vanish write these; setAskCooldown and setChaseCooldown change the
     * cooldowns without recording them.
     */
    public int lastAskCdSet = -1;
    public int lastChaseCdSet = -1;
    public int clientVanishEnd = -1;
    /** Client-side count of slash cuts seen this phase. */
    public int slashCutsSeen;

    /**
     * The spot chosen when she vanished, used only if a fresh behindSpot finds nowhere to stand
     * when she reappears.
     */
    private @Nullable class_243 vanishTo;

    static CurseConfig cfg() {
        return Curses.CONFIG;
    }

    /**
     * The stats come from the kuchi config when the entity is built, through applyStats.
     */
    public Kuchisake(class_1299<? extends Kuchisake> t, class_1937 l) {
        super(t, l);
        CurseConfig.Kuchi c = Curses.CONFIG.kuchi;
        applyStats(c.hp, c.speed, c.armor, c.xp);
    }

    public static class_5132.class_5133 attributes() {
        CurseConfig.Kuchi c = Curses.CONFIG.kuchi;
        // Four values come from config and two are fixed at 40.0 and 0.6.
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, c.hp)
                .method_26868(class_5134.field_23719, c.speed)
                .method_26868(class_5134.field_23721, c.snip)
                .method_26868(class_5134.field_23724, c.armor)
                .method_26868(class_5134.field_23717, 40.0)
                .method_26868(class_5134.field_23718, 0.6);
    }

    @Override
    protected void method_5693() {
        // Defaults: not enraged, no ring, ring point at the origin, shears in hand, not running.
        super.method_5693();
        field_6011.method_12784(ENRAGED, false);
        field_6011.method_12784(RING, RING_NONE);
        field_6011.method_12784(RING_AT, new Vector3f());
        field_6011.method_12784(SHEARS_OUT, false);
        field_6011.method_12784(RUNNING, false);
    }

    private long now() {
        // The server tick count when a server is reachable, otherwise this entity's age.
        return method_5682() == null ? this.field_6012 : method_5682().method_3780();
    }

    public boolean enraged() {
        return field_6011.method_12789(ENRAGED);
    }

    /** Mouth visible while enraged, or once unmasked and past the tear of the unmask phase. */
    public boolean mouthShown() {
        // In UNMASK the mouth stays hidden until unmaskTearTick even at stage 1; with
        // unmaskTearTick 12 it is hidden at phase age 5 and shown from age 12.
        return enraged() || (stage() >= 1
                && !(phase() == UNMASK && phaseAge() < Curses.CONFIG.kuchi.unmaskTearTick));
    }

    /** Phase age; the client rebuilds it from clientPhaseAge. */
    public int phaseAge() {
        // On the client the age is this entity's age minus clientPhaseAge, so clientPhaseAge must
        // hold the age at which the phase began.
        return method_37908().field_9236
                ? this.field_6012 - clientPhaseAge
                : phaseTicks();
    }

    public boolean shearsOut() {
        return field_6011.method_12789(SHEARS_OUT);
    }

    public boolean running() {
        return field_6011.method_12789(RUNNING);
    }

    public byte ringState() {
        return field_6011.method_12789(RING);
    }

    /**
     * Ring center. The server keeps the exact center; the client reads the synced, ground-snapped point.
     */
    public class_243 ringCenter() {
        // The client, or a server with no stored center, reads the synced point; with no ring at
        // all it returns her own position.
        if (method_37908().field_9236 || ringCenter == null) {
            Vector3f v = field_6011.method_12789(RING_AT);
            return ringState() == RING_NONE ? method_19538() : new class_243(v.x, v.y, v.z);
        }
        return ringCenter;
    }

    public boolean ringUp() {
        return ringState() == RING_UP;
    }

    /**
     * Outside an UP ring this is always false.
     */
    public boolean insideRing(class_1297 e) {
        if (!ringUp()) {
            return false;
        }
        class_243 c = ringCenter();
        double r = Curses.CONFIG.kuchi.ringRadius;
        double dx = e.method_23317() - c.field_1352;
        double dz = e.method_23321() - c.field_1350;
        // Horizontal distance squared against ringRadius squared, plus a 4-block vertical band.
        // With radius 6, an entity 3 and 5 blocks off gives 34 ≤ 36 and is inside, unless it is
        // more than 4 blocks above or below the center.
        return dx * dx + dz * dz <= r * r
                && Math.abs(e.method_23318() - c.field_1351) <= 4.0; // inside "her ring"
    }

    /** Shielded while her ring forms or stands, and while she vanishes. */
    @Override
    public boolean shielded() {
        // FORMING counts too, so the shield is up from the first ring tick.
        return ringState() == RING_FORMING || ringUp() || phase() == VANISH;
    }

    @Override
    public @Nullable String shieldKey() {
        return "kuchisake";
    }

    private int askEvery() {
        CurseConfig.Kuchi c = Curses.CONFIG.kuchi;
        // Owned uses allyAskEvery; wild uses askEvery2 once unmasked and askEvery before that.
        return owned() ? c.allyAskEvery : (stage() >= 1 ? c.askEvery2 : c.askEvery);
    }

    private void setAskCd(int v) {
        // Every cooldown set through here is mirrored in lastAskCdSet.
        lastAskCdSet = v;
        askCd = v;
    }

    public int chaseCooldown() {
        CurseConfig.Kuchi c = Curses.CONFIG.kuchi;
        // The same owned, unmasked and base split as askEvery, here for the vanish cooldown.
        return owned() ? c.allyChaseCooldown : (stage() >= 1 ? c.chaseCooldown2 : c.chaseCooldown);
    }

    // ------------------------------------------------------------------
    // rage
    // ------------------------------------------------------------------
    private void setEnraged(boolean on) {
        // The flag is synced first, so the client sees rage even when the speed attribute is
        // missing and the method returns early.
        field_6011.method_12778(ENRAGED, on);
        class_1324 speed = method_5996(class_5134.field_23719);
        if (speed == null) {
            return;
        }
        speed.method_6200(RAGE_SPEED);
        if (on) {
            // The amount is rageSpeed minus one, so a rageSpeed of 1.5 adds 0.5.
            speed.method_26835(new class_1322(RAGE_SPEED, "kuchisake_rage",
                    Curses.CONFIG.kuchi.rageSpeed - 1.0F, class_1322.class_1323.field_6331));
        }
    }

    private void enrage() {
        // Each call sets the end to rageTicks from now, so a new crack while enraged extends rage;
        // the sound plays only when she was calm.
        enragedUntil = this.field_6012 + Curses.CONFIG.kuchi.rageTicks;
        if (!enraged()) {
            method_5783(Curses.S_KUCHI_RAGE, 1.3F, 1.0F);
        }
        setEnraged(true);
    }

    @Override
    protected byte stageFor(float f) {
        // Stage 1 once f drops to stage2At or below; with stage2At 0.5, f 0.5 gives stage 1 and f
        // 0.51 stage 0.
        return f <= Curses.CONFIG.kuchi.stage2At ? (byte) 1 : (byte) 0;
    }

    @Override
    protected void onStage(byte from, byte to, int why) {
        // Reason 2 is what bindSpirit passes to raiseStage, so binding unmasks her without the
        // UNMASK phase; she also skips it when dead or gripped.
        if (to >= 1 && why != 2 && method_5805() && !gripped()) {
            method_5942().method_6340();
            endRing(false);
            setPhase(UNMASK);
            return;
        }
    }

    /** Binding her to an owner unmasks her and readies a fresh ask. */
    @Override
    public void bindSpirit(@Nullable UUID owner, long serial) {
        super.bindSpirit(owner, serial);
        guardUsed = false;
        // With an owner on the server she goes to stage 1 with reason 2, drops any ring and makes
        // the next ask ready at once; askFirst then holds back cage and throw until she has asked.
        if (owner != null && !method_37908().field_9236) {
            raiseStage((byte) 1, 2);
            endRing(false);
            setAskCd(0);
            askFirst = true;
        } else if (owner == null) {
            askFirst = false;
        }
    }

    // ------------------------------------------------------------------
    // the ring
    // ------------------------------------------------------------------
    private void startRing(class_243 center, boolean guard) {
        // Every per-ring field is reset so that an answer, auto-answer or crack from the previous
        // ring cannot carry over.
        ringCenter = center;
        class_243 out = groundVisual(center);
        // The synced point is ground-snapped, while ringCenter keeps the exact midpoint the server
        // measures from.
        field_6011.method_12778(RING_AT, new Vector3f((float) out.field_1352, (float) out.field_1351, (float) out.field_1350));
        field_6011.method_12778(RING, RING_FORMING);
        asked = null;
        silentPicked = false;
        answered = false;
        guardRing = guard;
        autoAt = -1;
        autoFor = null;
        crackAt = -1;
        // Guard rings count in guardRings and leave askFirst set; only a real ask clears it.
        if (guard) {
            guardRings++;
        } else {
            asks++;
            askFirst = false;
        }
        method_5942().method_6340();
        // The ring lives only in ASK; method_5958 ends it as soon as the phase moves on.
        setPhase(ASK);
        method_5783(Curses.S_KUCHI_RING, 1.2F, 1.0F);
    }

    private class_243 groundVisual(class_243 center) {
        // The probe starts half a block above the higher of her feet and the center and reaches 6
        // below the center; with her at y 64 and the center at 62 it starts at 64.5 with depth
        // 8.5.
        double feet = Math.max(method_23318(), center.field_1351) + 0.5;
        double floor = GroundSnap.y(method_37908(), center.field_1352, feet, center.field_1350,
                feet - center.field_1351 + 6.0, GroundSnap.Fluid.STOP);
        // A NaN from GroundSnap means no floor was found, and the unsnapped center is used.
        return Double.isNaN(floor) ? center : new class_243(center.field_1352, floor, center.field_1350);
    }

    private void ringUpNow() {
        field_6011.method_12778(RING, RING_UP);
        // Only UP rings enter RINGS, and allowDamage still rechecks ringUp for each one.
        RINGS.add(this);
    }

    private void endRing(boolean cracked) {
        // Removed before the state check, so the ring leaves RINGS even when the state is already
        // NONE.
        RINGS.remove(this);
        if (ringState() == RING_NONE) {
            return;
        }
        // A crack keeps ringCenter and stamps crackAt so method_5958 can clear it about 20 ticks
        // later; a clean end drops the center now.
        field_6011.method_12778(RING, cracked ? RING_CRACKED : RING_NONE);
        crackAt = cracked ? this.field_6012 : -1;
        if (!cracked) {
            ringCenter = null;
        }
        // Whenever a ring ends with someone asked, CurseNet.closeAsk is called for that player.
        if (asked != null) {
            CurseNet.closeAsk(this, asked);
        }
    }

    /** Flags for the answer screen: FLAG_STAGE2 once unmasked, FLAG_SOSO_SPENT once so-so is spent. */
    private int askFlags() {
        // The two bits are OR'd independently, so an unmasked curse that has spent so-so sends
        // both.
        return (stage() >= 1 ? CurseNet.FLAG_STAGE2 : 0) | (sosoSpent ? CurseNet.FLAG_SOSO_SPENT : 0);
    }

    private @Nullable class_3222 nearestAskable() {
        class_3222 best = null;
        double bd = Double.MAX_VALUE;
        // Keeps the closest by squared distance among server players inside the UP ring who pass
        // the two player checks and are alive; on a tie the first one found stays.
        for (class_1657 p : method_37908().method_18456()) {
            if (!(p instanceof class_3222 sp) || !insideRing(p)
                    || p.method_7325() || p.method_7337() || !p.method_5805()) {
                continue;
            }
            // When owned, only players she may harm are asked.
            if (owned() && !canHarm(p)) {
                continue;
            }
            double d = p.method_5858(this);
            if (d < bd) {
                bd = d;
                best = sp;
            }
        }
        return best;
    }

    private void ask(class_1309 target) {
        // A guard ring never asks, so it only ends through the guardRingTicks timeout in askTick.
        if (guardRing) {
            return; // a guard ring asks no one
        }
        CurseConfig.Kuchi c = Curses.CONFIG.kuchi;
        class_3222 who = nearestAskable();
        // Ticks left to answer; with ringFormTicks 20 and answerTicks 100, an ask at age 20 leaves
        // 100. The same value goes to the asked player and the watchers.
        int left = c.ringFormTicks + c.answerTicks - phaseTicks();
        if (who != null) {
            asked = who.method_5667();
            CurseNet.ask(who, this, left, askFlags());
            CurseNet.watch(this, ringCenter(), asked, who.method_7334().getName(), askFlags(), -1, left);
            method_5783(Curses.S_KUCHI_ASK, 1.2F, stage() >= 1 ? 0.88F : 1.0F);
            return;
        }
        // Mob near the ring: she answers for it a second later.
        if (autoAt < 0 && target.method_5805() && !(target instanceof class_1657)
                && target.method_5707(ringCenter()) <= (c.ringRadius + 2.0F) * (c.ringRadius + 2.0F)) {
            // Used only when no player is askable and the target is a living non-player within
            // ringRadius + 2 of the center. It fires 20 ticks later, and the autoAt < 0 check
            // schedules it only once.
            autoAt = phaseTicks() + 20;
            autoFor = target;
            method_5783(Curses.S_KUCHI_ASK, 1.2F, stage() >= 1 ? 0.88F : 1.0F);
        }
    }

    /** The answer a MOB gives the ring (by its rank) */
    public static int mobAnswer(class_1309 mob) {
        // Returns NOT_PRETTY for these types, tags and other bosses and SILENT for everything
        // else, so an ordinary mob never resolves the ring and it cracks on timeout.
        if (mob instanceof class_1569 || mob instanceof JujutsuNpc || mob.method_5864().method_20210(JujutsuTags.BOSSES)
                || mob.method_5864().method_20210(JujutsuTags.BOSS_BAR) || mob instanceof BossCurse) {
            return NOT_PRETTY;
        }
        return SILENT;
    }

    /** Handle an answer from the asked player. */
    public boolean answer(class_3222 from, int choice) {
        // Late, duplicate, wrong-player, guard-ring and out-of-range answers are refused with
        // false, and nothing is counted.
        if (phase() != ASK || !ringUp() || answered
                || guardRing || asked == null || !asked.equals(from.method_5667()) || choice < 0 || choice > 3) {
            return false;
        }
        // Counted before SILENT is handled, so each repeated silence adds one.
        answers[choice]++;
        CurseNet.watch(this, ringCenter(), asked, from.method_7334().getName(), askFlags(), choice, 60);
        // SILENT leaves answered false, so the same player may still pick a real answer before the
        // ring times out.
        if (choice == SILENT) {
            silentPicked = true;
            return true; // she heard the silence, do not consume her answer yet
        }
        answered = true;
        lastAnswerer = from.method_5667();
        resolve(from, choice);
        return true;
    }

    private void resolve(class_1309 who, int choice) {
        CurseConfig.Kuchi c = Curses.CONFIG.kuchi;
        // SOSO stays SOSO only on the first use at stage 0; once spent, or once unmasked, it
        // becomes NOT_PRETTY.
        int effective = (choice == SOSO && (sosoSpent || stage() >= 1)) ? NOT_PRETTY : choice;
        lastEffective = effective;
        // The ask cooldown is reset before the branch, whatever the outcome.
        setAskCd(askEvery());
        switch (effective) {
            case PRETTY -> {
                endRing(false);
                // Only a player is handed to AskBinding.bind, for prettyTicks; she also drops the
                // answerer as her target.
                if (who instanceof class_3222 sp) {
                    AskBinding.bind(sp, this, c.prettyTicks);
                }
                if (method_5968() == who) {
                    method_5980(null);
                }
                method_5783(Curses.S_KUCHI_IDLE, 1.1F, 1.25F);
                setPhase(STALK);
            }
            case SOSO -> {
                // The first so-so only confuses her; later ones count as not pretty.
                sosoSpent = true;
                // A first so-so cracks the ring and confuses her, without rage or a cage.
                endRing(true);
                cracks++;
                method_5783(Curses.S_KUCHI_CRACK, 1.3F, 1.0F);
                setPhase(CONFUSED);
            }
            default -> {
                // Not pretty, from a player or a mob: crack, rage, retarget only when allowed,
                // then cage the answerer whether or not it became her target.
                endRing(true);
                cracks++;
                method_5783(Curses.S_KUCHI_CRACK, 1.3F, 1.0F);
                enrage();
                // If the answerer is dead or may not be harmed she keeps her current target but
                // still cages the answerer.
                if (who.method_5805() && canHarm(who) && method_18395(who)) {
                    method_5980(who);
                }
                startCage(who);
            }
        }
    }

    // ------------------------------------------------------------------
    // debug and test controls
    // ------------------------------------------------------------------
    public void debugRing(class_243 at, @Nullable class_3222 who) {
        // Forms and raises the ring in one step, skipping ringFormTicks, and sets asked directly
        // without sending the ask.
        startRing(at, false);
        ringUpNow();
        if (who != null) {
            asked = who.method_5667();
        }
    }

    public void debugEndRing() {
        endRing(false);
        setPhase(STALK);
    }

    public int askedCount() {
        // A ring holds at most one asked player, so this is 0 or 1.
        return asked == null ? 0 : 1;
    }

    public @Nullable UUID askedPlayer() {
        return asked;
    }

    public void setAskCooldown(int t) {
        // Sets askCd directly, bypassing lastAskCdSet.
        askCd = t;
    }

    public int askCooldown() {
        return askCd;
    }

    public void readyMoves() {
        // Clears four cooldowns; askCd and candyCd are left as they are.
        chaseCd = throwCd = cageCd = cooldown = 0;
    }

    public void setChaseCooldown(int t) {
        chaseCd = t;
    }

    public void setThrowCooldown(int t) {
        throwCd = t;
    }

    public void setCageCooldown(int t) {
        cageCd = t;
    }

    public void setSlashCooldown(int t) {
        cooldown = t;
    }

    public int chaseCd() {
        return chaseCd;
    }

    public @Nullable class_243 debugBehind(class_1309 t) {
        return behindSpot(t, Curses.CONFIG.kuchi);
    }

    public int rageLeft() {
        return enragedUntil < 0 ? -1 : enragedUntil - this.field_6012;
    }

    public void debugCage(class_1309 who) {
        startCage(who);
    }

    public boolean sosoSpent() {
        return sosoSpent;
    }

    public boolean guardUsed() {
        return guardUsed;
    }

    // ------------------------------------------------------------------
    // what she hits / what hits her
    // ------------------------------------------------------------------

    /**
     * Ring containment: while a ring stands, a hit whose attacker or victim is inside it is blocked.
     */
    static boolean allowDamage(class_1309 victim, class_1282 src) {
        // Fast path: with no standing rings, or for damage with the tag method_5643 also lets
        // through, nothing is blocked.
        if (RINGS.isEmpty() || src.method_48789(class_8103.field_42242)) {
            return true;
        }
        class_1297 atk = src.method_5529();
        // A hit with no attacker is never blocked.
        if (atk == null) {
            return true; // environment always gets in
        }
        for (Kuchisake k : RINGS) {
            // Rings that are removed, in another world or not UP are passed over, since this loop
            // does not prune the set.
            if (k.method_31481() || k.method_37908() != victim.method_37908() || !k.ringUp()) {
                continue;
            }
            // Either side inside any ring blocks the hit, and only the first ring found counts it.
            if (k.insideRing(victim) || k.insideRing(atk)) {
                k.blocked++;
                return false;
            }
        }
        return true;
    }

    /** Players bound to her are never targeted. */
    @Override
    public boolean method_18395(class_1309 e) {
        // Players bound to her are refused before the base check runs.
        if (e instanceof class_1657 && AskBinding.boundTo(e.method_5667(), this)) {
            return false;
        }
        return super.method_18395(e);
    }

    /**
     * Her foe. Owned: whatever she may harm. Wild: anything but unowned curses, creative players
     * and players bound to her.
     */
    boolean foeOf(class_1309 e) {
        // Never herself. Owned, she defers fully to canHarm. Wild, other curses count only when
        // owned, players only when not creative and not bound, and any other entity always counts.
        if (e == this) {
            return false;
        }
        if (owned()) {
            return canHarm(e);
        }
        return (!(e instanceof CurseEntity ce) || ce.owned())
                && (!(e instanceof class_1657 pl) || !pl.method_7337() && !AskBinding.boundTo(pl.method_5667(), this));
    }

    @Override
    protected void method_5958() {
        // The base tick runs first; everything after it is server-only and stops once she is dead.
        super.method_5958();
        if (method_37908().field_9236 || !method_5805()) {
            return;
        }
        CurseConfig.Kuchi c = Curses.CONFIG.kuchi;
        // These cooldowns count down before the candy and grip returns below, so they keep running
        // in those states.
        if (askCd > 0) {
            askCd--;
        }
        if (throwCd > 0) {
            throwCd--;
        }
        if (chaseCd > 0) {
            chaseCd--;
        }
        if (cageCd > 0) {
            cageCd--;
        }
        if (candyCd > 0) {
            candyCd--;
        }
        // Rage ends on the first tick at or past enragedUntil, which goes back to -1 and takes the
        // speed bonus away.
        if (enragedUntil >= 0 && this.field_6012 >= enragedUntil) {
            enragedUntil = -1;
            setEnraged(false);
        }
        // A ring only lives while she is asking.
        byte rs = ringState();
        // rs is read once, so a ring ended here is not also treated as cracked in the same tick.
        if ((rs == RING_FORMING || rs == RING_UP) && phase() != ASK) {
            endRing(false);
        }
        // With crackAt 100 the cracked ring clears at age 121.
        if (rs == RING_CRACKED && this.field_6012 - crackAt > 20) {
            field_6011.method_12778(RING, RING_NONE);
            ringCenter = null;
        }
        // Shears that are gone count as back in her hands.
        if (shears != null && shears.method_31481()) {
            shearsBack(shears);
        }
        // Grip stops everything below, but the cooldowns and ring upkeep above still run.
        if (gripped()) {
            return;
        }

        class_1309 t = method_5968();
        trackFoe(t);

        // Running is only kept in STALK with a target.
        if (this.field_6011.method_12789(RUNNING) && (t == null || phase() != STALK)) {
            this.field_6011.method_12778(RUNNING, false);
        }

        // Eating candy comes first; otherwise wild she looks for candy and grooms, owned she guards.
        if (phase() == CANDY_GO || phase() == CANDY) {
            // The candy phases take over the tick and return before guarding or grooming.
            candyTick(c);
            return;
        }
        // Checked on every fifth tick, wild only, with candy ready and a calm phase.
        if (!owned() && candyCd <= 0 && this.field_6012 % 5 == 0 && calm()) {
            lookForCandy(c);
        }
        if (owned()) {
            allyTick(c);
        } else {
            groomTick(t, c);
        }
    }

    private void trackFoe(@Nullable class_1309 t) {
        // With no living target every chase counter resets, and a new target resets them too.
        if (t == null || !t.method_5805()) {
            unseenTicks = 0;
            awayTicks = 0;
            lastFoePos = null;
            chaseFoe = null;
            return;
        }
        if (!t.method_5667().equals(chaseFoe)) {
            chaseFoe = t.method_5667();
            unseenTicks = awayTicks = 0;
            lastFoePos = null;
        }
        class_243 now = t.method_19538();
        if (lastFoePos != null) {
            // "AWAY from me", not "moving": only the step along the foe's bearing from her counts.
            class_243 bearing = new class_243(now.field_1352 - method_23317(), 0, now.field_1350 - method_23321());
            // radial is the foe's step projected onto the unit bearing from her to the foe. With
            // the foe 10 east, a 0.1 step east counts away, 0.1 west resets the count, and 0.1
            // north gives 0 and drains it by 2. Within 0.01 blocks of her the bearing is too short
            // and radial is 0.
            double radial = bearing.method_1027() < 1.0E-4 ? 0
                    : new class_243(now.field_1352 - lastFoePos.field_1352, 0, now.field_1350 - lastFoePos.field_1350)
                            .method_1026(bearing.method_1029());
            if (radial > 0.06) {
                awayTicks++;
            } else if (radial < -0.02) {
                awayTicks = 0; // closing: the clock starts over
            } else {
                awayTicks = Math.max(0, awayTicks - 2); // lateral steps bleed it off slowly
            }
        }
        lastFoePos = now;
        // Seeing the target resets unseenTicks to 0.
        unseenTicks = method_6057(t) ? 0 : unseenTicks + 1;
    }

    /**
     * Calm enough to go after candy.
     */
    private boolean calm() {
        // Candy search and the PUNISH interrupt are both allowed only in these three phases.
        byte p = phase();
        return p == IDLE || p == STALK || p == GROOM;
    }

    @Override
    public void method_5650(class_1297.class_5529 reason) {
        // She leaves RINGS and her thrown shears are removed before the base removal.
        RINGS.remove(this);
        if (shears != null && !shears.method_31481()) {
            shears.method_31472();
        }
        super.method_5650(reason);
    }

    // ------------------------------------------------------------------
    // the fight
    // ------------------------------------------------------------------
    @Override
    protected void fight(class_1309 t) {
        // The slash pause counts down only here, so it runs only while fight is called.
        CurseConfig.Kuchi c = Curses.CONFIG.kuchi;
        int age = phaseTicks();
        if (cooldown > 0) {
            cooldown--;
        }
        switch (phase()) {
            case RECOVER -> {
                // recovery after a slash, then a random pause before the next one
                method_5942().method_6340();
                if (age >= c.snipRecoverTicks) {
                    // The pause is uniform in cooldownMin..cooldownMax (20..40 gives a span of
                    // 21). Rage multiplies it by 0.6 with integer division, so 33 becomes 19.
                    // Math.max guards a span below 1.
                    int span = c.cooldownMax - c.cooldownMin + 1;
                    cooldown = c.cooldownMin + this.field_5974.method_43048(Math.max(1, span));
                    if (enraged()) {
                        cooldown = cooldown * 6 / 10;
                    }
                    setPhase(STALK);
                }
            }
            case ASK -> askTick(t, c, age);
            case RAGE -> {
                method_5942().method_6340();
                face(t);
                if (age >= c.rageAnimTicks) {
                    setPhase(STALK);
                }
            }
            case SLASH -> slashTick(t, c, age);
            case THROW -> throwTick(t, c, age);
            case CATCH -> {
                method_5942().method_6340();
                // Waits 10 ticks, or ends after one tick when the shears are already back.
                if (age >= 10 || (shears == null && age >= 1)) {
                    setPhase(STALK);
                }
            }
            case CAGE -> {
                method_5942().method_6340();
                if (cageFor != null && cageFor.method_5805()) {
                    face(cageFor);
                }
                // The cage lasts the windup, passed through startup, plus close and recover.
                int end = startup(c.cageWindupTicks) + c.cageCloseTicks + c.cageRecoverTicks;
                if (age >= end) {
                    cageFor = null;
                    setPhase(STALK);
                }
            }
            case VANISH -> vanishTick(t, c, age);
            case CONFUSED -> {
                method_5942().method_6340();
                // Horizontal speed drops to 30% on every confused tick, while vertical speed is
                // kept.
                method_18799(method_18798().method_18805(0.3, 1, 0.3));
                if (age >= c.sosoTicks) {
                    setPhase(STALK);
                }
            }
            case UNMASK -> {
                method_5942().method_6340();
                face(t);
                // The sound plays on the same tick mouthShown starts showing the mouth.
                if (age == c.unmaskTearTick) {
                    method_5783(Curses.S_KUCHI_UNMASK, 1.4F, 1.0F);
                }
                if (age >= c.unmaskTicks) {
                    setPhase(STALK);
                }
            }
            // candyTick in method_5958 drives these phases; the empty case keeps them out of
            // stalk.
            case CANDY_GO, CANDY -> {
                // Candy is handled in method_5958.
            }
            case PUNISH -> {
                method_5942().method_6340();
                face(t);
                // A fixed 10-tick hold.
                if (age >= 10) {
                    setPhase(STALK);
                }
            }
            default -> stalk(t, c);
        }
    }

    private void askTick(class_1309 t, CurseConfig.Kuchi c, int age) {
        method_5942().method_6340();
        face(t);
        // At ringFormTicks the ring goes UP and asks once.
        if (age == c.ringFormTicks) {
            ringUpNow();
            ask(t);
        }
        // No one asked yet: try again every second.
        if (age > c.ringFormTicks && asked == null && !guardRing && autoAt < 0 && age % 20 == 0) {
            // Later, while no one is asked and no mob answer is pending, she asks again on each
            // multiple of 20.
            ask(t);
        }
        // mob auto-answer
        if (autoAt >= 0 && age >= autoAt && !answered) {
            // If the chosen mob has died, the current target answers instead.
            class_1309 who = autoFor != null && autoFor.method_5805() ? autoFor : t;
            int ans = mobAnswer(who);
            answers[ans]++;
            autoAt = -1;
            // A silent mob answer leaves the ring to time out.
            if (ans != SILENT) {
                answered = true;
                resolve(who, ans);
                return;
            }
        }
        // Timeout counts from the end of forming: guard rings last guardRingTicks, asks last
        // answerTicks, so 20 + 100 ends at age 120.
        if (age >= c.ringFormTicks + (guardRing ? c.guardRingTicks : c.answerTicks)) {
            if (guardRing) {
                endRing(false); // the guard ring ends without cracking
            } else {
                // A timed-out ask cracks, and the next ask comes at the lower of askAfterSilent
                // and askEvery(); with 60 and 200 it comes in 60 ticks.
                endRing(true);
                cracks++;
                method_5783(Curses.S_KUCHI_CRACK, 1.3F, 1.0F);
                // Silence brings the next ask sooner.
                setAskCd(Math.min(c.askAfterSilent, askEvery()));
            }
            setPhase(STALK);
        }
    }

    private void stalk(class_1309 t, CurseConfig.Kuchi c) {
        if (phase() != STALK) {
            setPhase(STALK);
        }
        // The checks below run in priority order: ask, vanish, cage, throw, then movement and
        // slash; the first four return once taken.
        method_5988().method_6226(t, 30.0F, 30.0F);
        double d = method_5739(t);
        boolean sees = method_6057(t);

        // Ask whenever the cooldown allows.
        if (askCd <= 0 && d <= c.askRange && sees && !(t instanceof class_1657 p && p.method_7337())) {
            // The ring is centered on the midpoint between her and the target.
            startRing(method_19538().method_1019(t.method_19538()).method_1021(0.5), false);
            return;
        }

        // Vanish and reappear behind a foe that runs, hides or is far away.
        if (chaseCd <= 0 && d <= c.chaseMax && wantsChase(t, d, c)) {
            // A vanish needs a standing spot; if there is none she falls through to the other
            // moves.
            class_243 spot = behindSpot(t, c);
            if (spot != null) {
                vanish(t, spot);
                return;
            }
        }

        // Unmasked: cage a close foe.
        if (stage() >= 1
                && cageCd <= 0 && d <= 10 && sees && !askFirst) {
            // Cage only when unmasked, within 10 blocks, seen, and askFirst is clear.
            cageCd = c.cageEvery;
            startCage(t);
            return;
        }

        // Throw the shears at mid range while they are in her hands.
        if (throwCd <= 0 && d >= c.throwFrom && d <= c.throwTo && sees
                && !shearsOut() && !askFirst) {
            setPhase(THROW);
            return;
        }

        // Run when far, otherwise circle the foe at reach.
        boolean far = d > c.chaseFar;
        // The synced flag is written only when it changes.
        if (this.field_6011.method_12789(RUNNING) != far) {
            this.field_6011.method_12778(RUNNING, far);
        }

        if (--orbitFlip <= 0) {
            orbitDir = -orbitDir;
            // The circling side flips every 40 to 89 ticks.
            orbitFlip = 40 + field_5974.method_43048(50);
        }
        // She repaths only on every fifth phase tick.
        if (phaseTicks() % 5 == 1) {
            if (d > c.reachMax + 0.5) {
                method_5942().method_6335(t, far ? c.chaseRunMul : (enraged() ? 1.25 : 1.1));
            } else {
                // Targets a point 30 degrees further around the foe from her current bearing, at
                // the distance clamped to reachMin..reachMax; if she stands on the foe, a random
                // angle is used.
                class_243 away = new class_243(method_23317() - t.method_23317(), 0, method_23321() - t.method_23321());
                double a = away.method_1027() < 1.0E-4
                        ? field_5974.method_43058() * Math.PI * 2
                        : Math.atan2(away.field_1350, away.field_1352);
                a += orbitDir * Math.toRadians(30);
                double r = class_3532.method_15350(d, c.reachMin, c.reachMax);
                method_5942().method_6337(t.method_23317() + Math.cos(a) * r, t.method_23318(),
                        t.method_23321() + Math.sin(a) * r, 1.0);
            }
        }

        // The slash check follows movement without a return, so she can move and start a slash in
        // the same tick.
        if (cooldown <= 0 && d <= c.snipReach && sees) {
            startSlash(false);
        }
    }

    /**
     * Start a two-cut slash.
     */
    private void startSlash(boolean afterChase) {
        // Per-combo state is reset on each start.
        cuts = 0;
        parriedCuts = 0;
        fromChase = afterChase;
        setPhase(SLASH);
    }

    private void slashTick(class_1309 t, CurseConfig.Kuchi c, int age) {
        method_5942().method_6340();
        face(t);
        method_5988().method_6226(t, 90.0F, 90.0F);
        int windup = startup(c.snipWindupTicks);
        // Cuts land at windup and windup + gap, and cuts < 2 stops a third. With windup 10 and gap
        // 4, cuts land at 10 and 14 and RECOVER starts at 16.
        int gap = Math.max(1, c.snipGap);
        // Cut one then two, a gap apart.
        if ((age == windup || age == windup + gap) && cuts < 2) {
            cuts++;
            class_243 d = flatTo(t.method_19538());
            // Lunge in when the foe is out of step range.
            if (method_5739(t) > 2.2) {
                // The lunge sets horizontal speed to 0.35 times the flat direction and keeps the
                // vertical part.
                method_18800(d.field_1352 * 0.35, method_18798().field_1351, d.field_1350 * 0.35);
            }
            method_5783(Curses.S_KUCHI_SLASH, 1.2F, 0.95F + cuts * 0.08F + field_5974.method_43057() * 0.06F);
            int result = 0; // 0 miss, 1 hit, 2 parried, 3 dodged in iframes
            // A cut needs reach, the foe within 75 degrees of her facing, and canHarm.
            if (method_5739(t) <= c.snipReach && inFront(t, 75.0) && canHarm(t)) {
                Combat.State st = Combat.peek(t);
                long now = Combat.now(t);
                // The foe's guard state is peeked before strike is called.
                boolean parriable = st != null && st.guarding && now <= st.parryUntil;
                boolean roll = st != null && st.iframes > 0;
                boolean hit = strike(t, c.snip, 0.4);
                boolean guarded = parriable && !hit && st.parryUntil == -1;

                if (guarded) {
                    parriedCuts++;
                    slashParries++;
                    result = 2;
                    // Each parry clears her stagger value, and the second parried cut in one combo
                    // staggers her.
                    Combat.state(this).stagger = 0;
                    if (parriedCuts >= 2) {
                        // Two parried cuts in one combo stagger her.
                        Combat.stagger(this, c.slashParryStagger);
                    }
                } else if (hit) {
                    snips++;
                    result = 1;
                } else if (roll) {
                    result = 3;
                }
            }
            // Every cut is reported, misses too (0 = slash).
            CurseNet.cut(this, 0, result, t.method_5628());
        }
        if (age >= windup + gap + 2) {
            setPhase(RECOVER);
        }
    }

    /**
     * Is the foe within this angle of her facing?
     */
    private boolean inFront(class_1297 t, double degrees) {
        // Compares the dot of the unit direction and her look against cos(degrees); 75 degrees
        // gives about 0.26. A foe on the same spot counts as in front.
        class_243 look = class_243.method_1030(0, method_36454());
        class_243 to = new class_243(t.method_23317() - method_23317(), 0, t.method_23321() - method_23321());
        if (to.method_1027() < 1.0E-4) {
            return true;
        }
        return to.method_1029().method_1026(look) >= Math.cos(Math.toRadians(degrees));
    }

    // ------------------------------------------------------------------
    // the scissor throw and the cage
    // ------------------------------------------------------------------
    /**
     * Her hand, rotated by her body yaw.
     */
    public class_243 handPos() {
        double a = Math.toRadians(method_43078());
        double ca = Math.cos(a), sa = Math.sin(a);
        // Offset rotated by body yaw; at yaw 0 it is (0.5375, 1.75, 0.075) from her position.
        double x = 0.5375, y = 1.75, z = 0.075;
        return method_19538().method_1031(x * ca - z * sa, y, x * sa + z * ca);
    }

    private void throwTick(class_1309 t, CurseConfig.Kuchi c, int age) {
        method_5942().method_6340();
        face(t);
        int windup = startup(c.throwWindupTicks);
        if (age == windup) {
            // Lead the throw by the foe's velocity.
            class_243 lead = t.method_19538().method_1031(0.0, t.method_17682() * 0.6, 0.0)
                    .method_1019(t.method_18798().method_18805(c.throwOutTicks * 0.6, 0.0, c.throwOutTicks * 0.6));
            // Aims at 60% of the foe's height plus its velocity times 0.6 × throwOutTicks
            // horizontally; throwOutTicks 20 leads by 12 ticks of motion.
            shears = KuchiScissor.thrown(this, handPos(), lead);
            // SHEARS_OUT and tosses change only when a projectile was actually made.
            if (shears != null) {
                field_6011.method_12778(SHEARS_OUT, true);
                tosses++;
                method_5783(Curses.S_KUCHI_THROW, 1.3F, 1.0F);
            }
        }
        int end = windup + c.throwOutTicks + c.throwBackTicks;
        // CATCH starts 6 ticks before the computed return, and throwCd is set at that point.
        if (age >= end - 6) {
            throwCd = c.throwCooldown;
            setPhase(CATCH);
        }
    }

    /**
     * The shears are back in her hands, or gone; either way she may throw again.
     */
    void shearsBack(KuchiScissor s) {
        // Only the current projectile clears shears, but SHEARS_OUT is cleared for any caller.
        if (shears == s) {
            shears = null;
        }
        field_6011.method_12778(SHEARS_OUT, false);
    }

    void thrownHit(class_1309 t, boolean point, int amount) {
        // Only point hits count in throwHits, but every thrown hit is reported as kind 1.
        if (point) {
            throwHits++;
        }
        CurseNet.cut(this, 1, amount, t.method_5628());
    }

    private void startCage(class_1309 t) {
        // The cage is only started when the world passes this type check.
        if (!(method_37908() instanceof class_3218)) {
            return;
        }
        cageFor = t;
        cages++;
        method_5942().method_6340();
        setPhase(CAGE);
        KuchiScissor.cage(this, t);
        method_37908().method_43128(null, t.method_23317(), t.method_23318(), t.method_23321(),
                Curses.S_KUCHI_CAGE, class_3419.field_15251, 1.4F, 1.0F);
    }

    void cageResolved(KuchiScissor.Cage c, int mark) {
        // The mark is clamped to 0..4 for counting, and mark 4 is reported as 0.
        cageResults[Math.max(0, Math.min(4, mark))]++;
        CurseNet.cut(this, 2, mark == 4 ? 0 : mark, c.victim.method_5628());
    }

    // ------------------------------------------------------------------
    // the vanish
    // ------------------------------------------------------------------

    /**
     * Does she bother going around?
     */
    private boolean wantsChase(class_1309 t, double d, CurseConfig.Kuchi c) {
        // Any one of far, away long enough or unseen long enough is enough.
        if (d > c.chaseFar
                || awayTicks >= c.chaseAwayTicks
                || unseenTicks >= c.chaseUnseenTicks) {
            return true;
        }
        // Owned only: she also goes around a ranged foe that keeps its distance.
        return owned() && d > 4.0 && ranged(t);
    }

    /**
     * Mobs that fight from range.
     */
    public static boolean ranged(class_1309 t) {
        // The five mob types counted as ranged for the owned chase.
        return t instanceof class_1547
                || t instanceof class_1545
                || t instanceof class_1564
                || t instanceof class_1640
                || t instanceof class_1604;
    }

    /**
     * The spot behind her foe she will materialize in, or null if there is nowhere to stand.
     */
    @Nullable class_243 behindSpot(class_1309 t, CurseConfig.Kuchi c) {
        // Behind where the foe faces, then further to the sides.
        class_243 back = class_243.method_1030(0,
                        t instanceof class_1657 ? t.method_36454() : t.method_5791()).method_1021(-1);
        // Tries straight behind, then ±40, then ±90 degrees. Rotating a back vector of (0,0,-1) by
        // 90 degrees gives (1,0,0).
        double[] offsets = {0, 40, -40, 90, -90};
        for (double deg : offsets) {
            double ang = Math.toRadians(deg);
            double cs = Math.cos(ang), sn = Math.sin(ang);
            class_243 dir = new class_243(back.field_1352 * cs - back.field_1350 * sn, 0,
                    back.field_1352 * sn + back.field_1350 * cs);
            // Each try sits chaseBehind blocks from the foe along the rotated direction.
            class_243 at = t.method_19538().method_1019(dir.method_1021(c.chaseBehind));
            class_243 stand = standAt(at, t.method_23318());
            if (stand != null) {
                return stand;
            }
        }
        return null;
    }

    private @Nullable class_243 standAt(class_243 p, double footY) {
        class_1937 l = method_37908();
        // Solid floor within two blocks of the foe's feet, and room for her body.
        for (int dy : new int[]{0, 1, -1, 2, -2}) {
            // Heights are tried in the order 0, +1, -1, +2, -2 from the foe's feet. The block
            // below must pass the check and her box must fit at the spot.
            class_2338 at = class_2338.method_49637(p.field_1352, footY + dy, p.field_1350);
            if (!l.method_8320(at.method_10074()).method_26212(l, at.method_10074())) {
                continue;
            }
            // She stands at the integer y of the block found.
            class_243 stand = new class_243(p.field_1352, at.method_10264(), p.field_1350);
            if (l.method_8587(this, method_5864().method_18386().method_30757(stand))) {
                return stand;
            }
        }
        return null;
    }

    private void vanish(class_1309 t, class_243 at) {
        // This only records the spot and sets the chase cooldown; the teleport waits for
        // chaseVanishTicks in vanishTick.
        vanishTo = at;
        chases++;
        lastChaseCdSet = chaseCooldown();
        chaseCd = lastChaseCdSet;
        method_5942().method_6340();
        setPhase(VANISH);
    }

    private void vanishTick(class_1309 t, CurseConfig.Kuchi c, int age) {
        method_5942().method_6340();
        // Her velocity is zeroed on every vanished tick.
        method_18799(class_243.field_1353);
        if (age < c.chaseVanishTicks) {
            return;
        }
        // Pick the spot again now; fall back to the one chosen when she vanished.
        class_243 at = behindSpot(t, c);
        // The spot is picked again on arrival, since the foe may have moved during the vanish.
        if (at == null) {
            at = vanishTo;
        }
        if (at == null) {
            setPhase(STALK);
            return;
        }
        lastChaseAt = at;
        lastChaseFoe = t.method_19538();
        lastChaseFoeYaw = t instanceof class_1657 ? t.method_36454() : t.method_5791();
        lastChaseTick = now();
        class_243 look = t.method_19538().method_1020(at);
        // yaw = atan2(-dx, dz) faces the foe: a foe due +z gives 0 and due +x gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.field_1352, look.field_1350));
        method_5808(at.field_1352, at.field_1351, at.field_1350, yaw, 0);
        method_5636(yaw);
        method_5847(yaw);
        // Every yaw field is set at once, so she appears already turned to the foe.
        field_6220 = yaw;
        // The chase counters reset so the teleport does not trigger another chase at once.
        unseenTicks = awayTicks = 0;
        lastFoePos = null;
        method_5783(Curses.S_KUCHI_CHASE, 1.2F, 1.0F);
        // Every reappearance ends in a slash marked as following a chase.
        startSlash(true);
    }

    // ------------------------------------------------------------------
    // the candy
    // ------------------------------------------------------------------
    private void lookForCandy(CurseConfig.Kuchi c) {
        double r = c.candyRange;
        class_1542 found = null;
        double fd = r * r;
        // The box reaches r across and 2 up and down, and the nearest candy within r squared is
        // kept.
        for (class_1542 item : method_37908().method_8390(class_1542.class,
                method_5829().method_1009(r, 2.0, r), Kuchisake::isCandy)) {
            double d = item.method_5858(this);
            if (d <= fd) {
                fd = d;
                found = item;
            }
        }
        if (found == null) {
            return;
        }
        candy = found;
        candyCd = c.candyCooldown;
        // Candy ends any ring, even one mid-ask.
        if (ringState() != RING_NONE) {
            endRing(false);
        }
        setPhase(CANDY_GO);
    }

    /**
     * A dropped candy item she will walk over to eat.
     */
    public static boolean isCandy(class_1542 e) {
        // Two item kinds count as candy.
        return e.method_5805() && (e.method_6983().method_31574(class_1802.field_8479)
                || e.method_6983().method_31574(Curses.BEKKO_AME));
    }

    private void candyTick(CurseConfig.Kuchi c) {
        int age = phaseTicks();
        if (phase() == CANDY_GO) {
            // She gives up if the candy is gone or the walk passes candyWalkMax.
            if (candy == null || !candy.method_5805() || age > c.candyWalkMax) {
                candy = null;
                setPhase(STALK);
                return;
            }
            method_5988().method_20248(candy.method_23317(), candy.method_23318(), candy.method_23321());
            // Within 1.3 blocks she eats one item, removing the entity when its stack is empty or
            // else setting the reduced stack back.
            if (method_5858(candy) <= 1.3 * 1.3) {
                class_1799 stack = candy.method_6983();
                stack.method_7934(1);
                if (stack.method_7960()) {
                    candy.method_31472();
                } else {
                    candy.method_6979(stack);
                }
                candy = null;
                candies++;
                method_5942().method_6340();
                setPhase(CANDY);
                return;
            }
            // Repaths to the candy every 5 ticks at speed 1.2.
            if (age % 5 == 0) {
                method_5942().method_6337(candy.method_23317(), candy.method_23318(), candy.method_23321(), 1.2);
            }
            return;
        }
        method_5942().method_6340();
        // Horizontal speed is zeroed while she eats.
        method_18799(method_18798().method_18805(0, 1, 0));
        if (age >= c.candyTicks) {
            // After eating she goes back to STALK with a target, or to IDLE without one.
            setPhase(method_5968() != null ? STALK : IDLE);
        }
    }

    // ------------------------------------------------------------------
    // groom and guard
    // ------------------------------------------------------------------
    private void groomTick(@Nullable class_1309 t, CurseConfig.Kuchi c) {
        // Grooming happens only with no target.
        if (t != null) {
            return;
        }
        class_3222 master = null;
        // The remembered player is tried first if still bound and within 24 blocks (576 squared);
        // otherwise the first bound player in range is used.
        if (groomFor != null && method_5682() != null) {
            class_3222 named = method_5682().method_3760().method_14602(groomFor);
            if (named != null && AskBinding.boundTo(named.method_5667(), this)
                    && named.method_5858(this) < 24 * 24) {
                master = named;
            }
        }
        if (master == null) {
            for (class_1657 p : method_37908().method_18456()) {
                if (p instanceof class_3222 sp && AskBinding.boundTo(p.method_5667(), this)
                        && p.method_5858(this) < 24 * 24) {
                    master = sp;
                    break;
                }
            }
        }
        if (master == null) {
            groomFor = null;
            if (phase() == GROOM) {
                setPhase(IDLE);
            }
            return;
        }
        groomFor = master.method_5667();
        if (phase() != GROOM) {
            setPhase(GROOM);
        }
        if (phaseTicks() % 30 == 1) {
            // Walk a slow circle around the bound player.
            double a = Math.atan2(method_23321() - master.method_23321(), method_23317() - master.method_23317()) + orbitDir * 0.7;
            method_5942().method_6337(master.method_23317() + Math.cos(a) * 4.5, master.method_23318(),
                    master.method_23321() + Math.sin(a) * 4.5, 0.6);
        }
        method_5988().method_6226(master, 20.0F, 20.0F);
    }

    private void allyTick(CurseConfig.Kuchi c) {
        // Only one guard ring per binding.
        if (guardUsed) {
            return;
        }
        class_1309 master = ownerEntity();
        // Fires only when the owner's health is at or below allyGuardAt of its maximum; at max 20
        // and 0.3 that is 6 or less.
        if (master == null || master.method_6032() > master.method_6063() * c.allyGuardAt) {
            return;
        }
        class_1309 threat = null;
        double r2 = c.allyGuardRange * c.allyGuardRange;
        class_1309 t = method_5968();
        class_1309 atk = master.method_6065();
        // Her own target is tried first, then the owner's last attacker; either one must be within
        // allyGuardRange of the owner.
        if (t != null && t.method_5805() && t.method_5858(master) <= r2) {
            threat = t;
        } else if (atk != null && atk.method_5805() && canHarm(atk)
                && atk.method_5858(master) <= r2) {
            threat = atk;
        }
        if (threat == null) {
            return;
        }

        guardUsed = true;
        if (method_5968() != threat) {
            method_5980(threat);
        }
        // The guard ring stands at the midpoint between the owner and the threat.
        startRing(master.method_19538().method_1019(threat.method_19538()).method_1021(0.5), true);
    }

    // ------------------------------------------------------------------
    // interruption
    // ------------------------------------------------------------------
    @Override
    protected byte afterStun() {
        // After a stun she goes back to stalking.
        return STALK;
    }

    @Override
    protected void disengage() {
        // An ask ring is ended cleanly here, with no crack and no cooldown change.
        cuts = 0;
        if (phase() == ASK) {
            endRing(false); // no foe left to answer
        }
        this.field_6011.method_12778(RUNNING, false);
    }

    public boolean fromBehind(@Nullable class_1297 attacker) {
        // With no attacker the hit never counts as from behind.
        if (attacker == null) {
            return false;
        }
        class_243 facing = class_243.method_1030(0, method_43078());
        class_243 to = new class_243(attacker.method_23317() - method_23317(), 0, attacker.method_23321() - method_23321());
        if (to.method_1027() < 1.0E-4) {
            return false;
        }
        // dot over the length is the cosine between her facing and the attacker. Below
        // cos(backAngle) counts as behind: backAngle 120 gives -0.5, meaning more than 120 degrees
        // off her facing. An attacker on her own spot counts as in front.
        double dot = facing.field_1352 * to.field_1352 + facing.field_1350 * to.field_1350;
        return dot / Math.sqrt(to.method_1027()) < Math.cos(Math.toRadians(Curses.CONFIG.kuchi.backAngle));
    }

    @Override
    public boolean method_5643(class_1282 src, float amount) {
        // On the client, damage goes to super unchanged.
        if (method_37908().field_9236) {
            return super.method_5643(src, amount);
        }
        // Tagged damage bypasses the vanish, liar, back and rage handling; untagged damage is
        // dropped entirely while she is in VANISH.
        boolean wick = src.method_48789(class_8103.field_42242);
        // While she is vanished only tagged damage reaches her.
        if (!wick && phase() == VANISH) {
            return false;
        }
        // A hit from a player who lied to her is punished instead of landing.
        UUID liar = wick || !method_5805() ? null : AskBinding.liar(src, this);
        // A liar's hit is fully cancelled and turned into a punishment; this check is skipped once
        // she is dead.
        if (liar != null) {
            punishLiar(liar);
            return false;
        }

        // A hit from behind strikes her core.
        boolean back = !wick && amount > 0 && fromBehind(src.method_5529());
        // The multipliers stack: 4 damage from behind with coreMul 1.5 and rageDamageMul 1.25
        // becomes 7.5.
        if (back) {
            amount *= Curses.CONFIG.kuchi.coreMul;
        }
        if (enraged() && !wick) {
            amount *= Curses.CONFIG.kuchi.rageDamageMul;
        }

        boolean held = super.method_5643(src, amount);
        // coreHits counts only back hits that super accepted.
        if (held && back) {
            coreHits++;
        }
        return held;
    }

    private void punishLiar(UUID liar) {
        // Punishment needs a server to look up the player.
        if (method_5682() == null) {
            return;
        }
        class_3222 sp = method_5682().method_3760().method_14602(liar);
        // An offline liar is released from the binding instead of punished.
        if (sp == null) {
            AskBinding.release(liar, method_5682()); // gone is not a lie
            return;
        }
        CurseConfig.Kuchi c = Curses.CONFIG.kuchi;
        // lies counts only when AskBinding.punish returns true.
        if (AskBinding.punish(sp, this, c.slitFraction, c.slitTicks)) {
            lies++;
        }
        if (method_18395(sp)) {
            method_5980(sp);
        }
        // PUNISH interrupts only calm phases or RECOVER, so a move already under way carries on.
        if (calm() || phase() == RECOVER) {
            method_5942().method_6340();
            setPhase(PUNISH);
        }
    }

    @Override
    protected @Nullable class_3414 phaseSound(byte from, byte to) {
        // Only CONFUSED and PUNISH play a sound on entry.
        return switch (to) {
            case CONFUSED -> Curses.S_KUCHI_SOSO;
            case PUNISH -> Curses.S_KUCHI_SNIP;
            default -> null;
        };
    }

    @Override
    protected @Nullable class_3414 method_5994() {
        return Curses.S_KUCHI_IDLE;
    }

    @Override
    protected RawAnimation animation(byte phase, boolean moving) {
        return switch (phase) {
            case RECOVER -> RECOVER_A;
            case STUN -> STUN_A;
            case FLINCH -> STAGGER_A;
            case ASK -> ASK_A;
            case RAGE -> RAGE_A;
            case SLASH -> SLASH_A;
            case THROW -> THROW_A;
            case CATCH -> CATCH_A;
            case CAGE -> CAGE_A;
            case VANISH -> VANISH_A;
            // GROOM shows the walk while moving and the groom loop while still.
            case GROOM -> moving ? WALK_A : GROOM_A;
            case CONFUSED -> CONFUSED_A;
            case UNMASK -> UNMASK_A;
            case CANDY -> CANDY_A;
            case PUNISH -> PUNISH_A;
            // Any other phase runs, walks or idles depending on movement and the synced running
            // flag.
            default -> moving ? (running() ? RUN_A : WALK_A) : IDLE_A;
        };
    }

    @Override
    protected RawAnimation death() {
        return DEATH_A;
    }

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        // Only sosoSpent is added here, and the key is written only when it is true.
        if (sosoSpent) {
            tag.method_10556("SosoSpent", true);
        }
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        // Restored from the same "SosoSpent" key on load.
        sosoSpent = tag.method_10577("SosoSpent");
    }
}

/*
 * Drives a summoned spirit entirely from its own server tick. She emerges, stays active near her
 * owner until she recedes or is beaten, then removes herself after a fixed number of ticks.
 * Clients render from four synced entries: the mode, a packed act id with a sequence number, a
 * flag byte and the owner id. Timers and the current order live only in server fields. While
 * active, each tick takes the first matching branch in a fixed priority (flinch, stagger, snap
 * back, guard, embrace, devour, Do-It, then plain fighting), and new orders call cancelOrders to
 * drop the others. Two static lists, HELD and BLEEDS, are shared by all instances and are advanced
 * or emptied through static methods.
 */
package net.quatero.technique.okkotsu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.quatero.combat.Combat;
import net.quatero.combat.Fb1231Break;
import net.quatero.combat.Fb1232Break;
import net.quatero.jujutsu.NoJump;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Rika: a summoned spirit that hovers behind its owner, fights the owner's foe
 * and performs commanded acts (Do-It dash, devour, embrace, guard).
 */
public class RikaEntity extends class_1314 implements GeoEntity, Spirits.Owned {

    /**
     * Lifecycle values stored in the synced MODE entry. Emerge turns into active after
     * EMERGE_TICKS, while recede and defeated each end in removal once their own tick count is
     * reached.
     */
    public static final int MODE_EMERGE = 0;
    public static final int MODE_ACTIVE = 1;
    public static final int MODE_RECEDE = 2;
    public static final int MODE_DEFEATED = 3;
    public static final int EMERGE_TICKS = 20;
    /**
     * Both end timers depend on CopyBreak.on("pop"): with it on, recede lasts 20 ticks and
     * defeated 16; with it off, they last 25 and 21. The base animation controller checks the same
     * switch to decide the emerge blend length.
     */
    public static final int RECEDE_TICKS = CopyBreak.on("pop") ? 20 : 25;
    public static final int DEFEATED_TICKS = CopyBreak.on("pop") ? 16 : 21;

    /**
     * Act ids index ACTS and are packed into the low byte of the synced ACTION entry, so each must
     * stay within 0 to 255. The act controller maps any id past the end of the table to its last
     * clip.
     */
    public static final int ACT_NONE = 0;
    public static final int ACT_PUNCH_L = 1;
    public static final int ACT_PUNCH_R = 2;
    public static final int ACT_DOIT = 3;
    public static final int ACT_DASH = 4;
    public static final int ACT_SHIELD = 5;
    public static final int ACT_DEVOUR_OPEN = 6;
    public static final int ACT_DEVOUR_GRAB = 7;
    public static final int ACT_DEVOUR_BITE = 8;
    public static final int ACT_DEVOUR_CHEW = 9;
    public static final int ACT_EMBRACE = 10;
    public static final int ACT_BEAM_FIRE = 11;
    public static final int ACT_SOLO_BLAST = 12;
    public static final int ACT_HURT = 13;
    public static final int ACT_ANGRY = 14;
    public static final int ACT_GIVE_KATANA = 15;
    public static final int ACT_MEGAPHONE = 16;
    public static final int ACT_WEAVE = 17;
    public static final int ACT_EYE_OPEN = 18;
    public static final int ACT_ARM_STRIKE = 19;
    public static final int ACT_ARM_GRAB = 20;
    public static final int ACT_HANDS = 21;
    public static final int ACT_ARM_AUTO = 22;

    /** act id -> animation clip suffix ("" = no act clip). */
    public static final String[] ACTS = {
            "", "punch_l", "punch_r", "do_it", "dash", "shield", "devour_open", "devour_grab",
            "devour_bite", "devour_chew", "embrace", "beam_fire", "solo_blast", "hurt", "angry",
            "give_katana", "give_megaphone", "weave", "eye_open", "arm_strike", "arm_grab_slam",
            "hands_block", "arm_auto" };

    /**
     * Synced mode, one of the MODE_* values. It is written only by setMode on the server, which
     * also resets modeT, or by clientMode, which does not.
     */
    private static final class_2940<Integer> MODE = class_2945.method_12791(RikaEntity.class,
            class_2943.field_13327);
    /**
     * Packed act: the low 8 bits hold the act id and the higher bits hold the sequence. Example:
     * actSeq 5 with ACT_DOIT gives (5 << 8) | 3 = 1283, which action() reads back as 3 and
     * actionSeq() as 5.
     */
    private static final class_2940<Integer> ACTION = class_2945.method_12791(RikaEntity.class,
            class_2943.field_13327);
    /**
     * Bit set of FLAG_* values. Any change to it makes method_5674 recompute the entity's size,
     * because FLAG_COMPACT selects the box.
     */
    private static final class_2940<Byte> FLAGS = class_2945.method_12791(RikaEntity.class,
            class_2943.field_13319);
    /**
     * Owner id mirrored for clients, which never fill the private owner field. bindSpirit writes
     * both so they stay in step.
     */
    private static final class_2940<Optional<UUID>> OWNER =
            class_2945.method_12791(RikaEntity.class, class_2943.field_13313);

    /**
     * Each flag is a distinct power of two below 256, so all of them fit in the synced byte, and
     * setRikaFlag can change one without disturbing the rest.
     */
    public static final int FLAG_EYE = 1;
    public static final int FLAG_ANGRY = 2;
    public static final int FLAG_JAW = 4;
    public static final int FLAG_EMBRACE = 8;
    public static final int FLAG_COMPACT = 16;

    /**
     * Render scales for the full and compact postures. SCALE_OUT also sets how far out she stands
     * when behind is called without a size.
     */
    public static final float SCALE_OUT = 1.8f;
    public static final float SCALE_TIGHT = 1.25f;
    /**
     * Counts clear room checks since she went compact. It grows in steps of 10 because checkRoom
     * only runs every tenth tick.
     */
    private int roomyT;

    /**
     * Client-side scale, eased toward the target each tick. The previous value is kept so
     * renderScale can interpolate between ticks.
     */
    public float clientScale = SCALE_OUT;
    public float clientScalePrev = SCALE_OUT;

    /**
     * Per-instance GeckoLib animation state, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Server-side owner id, null until bindSpirit or a load sets it. While it is null, ownerEntity
     * returns null, so an active Rika recedes after 40 ticks.
     */
    @Nullable
    private UUID owner;
    /**
     * Server tick counts: modeT restarts in setMode and actT restarts in act, and both rise once
     * per server tick in every mode.
     */
    private int modeT;
    private int actT;
    /**
     * Incremented on every act, so that repeating the same act id still changes the synced value
     * and clients restart the clip.
     */
    private int actSeq;
    /**
     * Cooldowns that only count down inside fight. The first punch is ready after 10 fight ticks
     * and the first blast after 60.
     */
    private int fistCd = 10;
    private int blastCd = 60;
    /**
     * Flips between 0 and 1 on each punch order to choose the right or left clip.
     */
    private int punchSide;
    /**
     * Absolute value of field_6012 until which she is angry. lastSnap, prevSnap and ignoreUntil
     * use the same clock.
     */
    private int angryUntil;
    /**
     * Consecutive active ticks without a live owner; recede starts once it passes 40.
     */
    private int away;
    /**
     * Flinch ticks left; while it is positive she only hovers behind the owner.
     */
    private int hurtT;
    /**
     * Last act set on the server. fight reads it together with actT to time punch and blast
     * windows.
     */
    private int act;
    /**
     * Client copy of the mode timer. It resets whenever the synced mode differs from the last one
     * seen, so modeTicks restarts on every mode change without the timer itself being synced. The
     * starting value of -1 makes the first client tick count as a change.
     */
    private int clientModeT;
    private int clientModeSeen = -1;

    // Do-It leap-strike.
    @Nullable
    private class_1309 doItFoe;
    /**
     * Foe handed to doIt while she is still emerging. It is started as a Do-It on the tick emerge
     * ends.
     */
    @Nullable
    private class_1309 queuedFoe;
    /**
     * Do-It clock: -1 means idle and 0 or more counts ticks since the order. doItArrive holds the
     * clock value at arrival and stays -1 while she is still dashing.
     */
    private int doItT = -1;
    private int doItArrive = -1;
    // How long the current foe has stayed too far or too high to engage.
    private int farT;

    // Devour.
    @Nullable
    private class_1297 devourFoe;
    /**
     * Devour clock, -1 when idle. escapes counts dodges by held prey, and reaching 3 frees the
     * prey.
     */
    private int devourT = -1;
    private int escapes;

    // Embrace.
    private boolean embracing;

    // Guard: step between owner and attacker and take the hit.
    @Nullable
    private class_243 guardAt;
    /**
     * Guard ticks left. During them she walks to guardAt and turns toward the owner's foe instead
     * of fighting.
     */
    private int guardT;

    // Snap-behind cadence.
    private int lastSnap = -1000;
    /**
     * Ages of the last two snaps. They start far in the past, so the first snap is neither
     * throttled nor counted as a quick repeat.
     */
    private int prevSnap = -1000;

    // A foe she couldn't reach is ignored for a while.
    private int ignoreUntil;
    /**
     * Foe id that foe() rejects while field_6012 is below ignoreUntil.
     */
    @Nullable
    private UUID ignored;
    /**
     * Per-instance counters for snaps and give-ups. The static totals below are shared by every
     * Rika, and this class only ever increments them.
     */
    public int snaps;
    /** Number of temporary ignores. */
    public int giveUps;

    /**
     * Last act sequence the act controller has handled. A different synced sequence makes it
     * restart its clip.
     */
    public int clientActSeq = -1;

    /**
     * Running totals across all instances, counted at the matching events: fist hits that land,
     * blasts fired, Do-It orders and landed hits, devour steps, escapes, guards, angers and
     * defeats.
     */
    public static int punches;
    public static int blasts;
    public static int doIts;
    public static int doItHits;
    public static int devours;
    public static int grabsDone;
    public static int bitesDone;
    public static int eaten;
    public static int escapesDone;
    public static int guards;
    /**
     * Sum of the damage shares she has absorbed through guard.
     */
    public float guardedTotal;
    public static int angers;
    public static int defeats;

    public RikaEntity(class_1299<? extends class_1314> type, class_1937 world) {
        super(type, world);
        this.field_6194 = 0; // no XP
        this.method_5875(true);
        this.method_5971(); // never despawns
    }

    /**
     * Health comes from the config unless Fb1232Break.on("rika") pins it at 300. Toughness and
     * fist damage also come from the config, and the remaining three attributes are fixed numbers.
     */
    public static class_5132.class_5133 createAttributes() {
        CopyConfig c = OkkotsuModule.CONFIG;
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, Fb1232Break.on("rika")
                        ? 300.0 : c.rikaHp)
                .method_26868(class_5134.field_23725, c.rikaToughness)
                .method_26868(class_5134.field_23719, 0.35)
                .method_26868(class_5134.field_23718, 0.8)
                .method_26868(class_5134.field_23721, c.rikaFist)
                .method_26868(class_5134.field_23717, 32.0);
    }

    /**
     * Reads the module config on every call, so cooldowns and damage always use its current
     * values.
     */
    static CopyConfig cfg() {
        return OkkotsuModule.CONFIG;
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        // Starting values: emerge mode, no act, no flags and an empty owner. These match the idle
        // meanings that the readers below expect.
        this.field_6011.method_12784(MODE, MODE_EMERGE);
        this.field_6011.method_12784(ACTION, 0);
        this.field_6011.method_12784(FLAGS, (byte) 0);
        this.field_6011.method_12784(OWNER, Optional.empty());
    }

    @Override
    protected void method_5959() {
        // No goals: she is driven entirely from tick.
    }

    @Override
    @Nullable
    public UUID spiritOwner() {
        return owner;
    }

    @Override
    public long spiritSerial() {
        // Rika has no serial; her binding is her owner.
        return 0L;
    }

    @Override
    public void bindSpirit(@Nullable UUID owner, long serial) {
        // Sets the server field and the synced copy together; the serial argument is not used.
        this.owner = owner;
        this.field_6011.method_12778(OWNER, Optional.ofNullable(owner));
    }

    /** Client-side owner read from synced data. */
    @Nullable
    public UUID trackedOwner() {
        // Returns null when no owner has been synced yet.
        return this.field_6011.method_12789(OWNER).orElse(null);
    }

    @Override
    public void spiritOrder(int action, @Nullable class_243 at) {
    }

    @Override
    public void setGripped(boolean gripped) {
        // Rika holds no player bodies.
    }

    @Override
    public boolean gripped() {
        return false;
    }

    @Override
    public boolean shielded() {
        return true;
    }

    @Nullable
    public class_1309 ownerEntity() {
        // Returns null on a world that is not a class_3218 or when no owner is bound. Otherwise it
        // walks the worlds from method_3738 and returns the first live, non-removed class_1309
        // with the owner id, so an owner in another world is still found.
        if (this.owner == null || !(this.method_37908() instanceof class_3218 sl)) {
            return null;
        }
        for (class_3218 l : sl.method_8503().method_3738()) {
            if (l.method_14190(this.owner) instanceof class_1309 e && e.method_5805() && !e.method_31481()) {
                return e;
            }
        }
        return null;
    }

    public int mode() {
        return this.field_6011.method_12789(MODE);
    }

    public int modeTicks() {
        // The client cannot see modeT, so it reports clientModeT, which method_5773 rebuilds from
        // mode changes.
        return this.method_37908().field_9236 ? this.clientModeT : this.modeT;
    }

    private void setMode(int newMode) {
        // Resetting modeT here is what starts the emerge, recede and defeated countdowns from
        // zero.
        this.field_6011.method_12778(MODE, newMode);
        this.modeT = 0;
    }

    public int action() {
        // The mask drops the sequence bits and leaves only the act id.
        return this.field_6011.method_12789(ACTION) & 0xFF;
    }

    /** Bumped per act() so clients replay the clip even when the act id repeats. */
    public int actionSeq() {
        // The unsigned shift drops the id byte without sign extension, leaving the sequence.
        return this.field_6011.method_12789(ACTION) >>> 8;
    }

    public boolean rikaFlag(int flag) {
        return (this.field_6011.method_12789(FLAGS) & flag) != 0;
    }

    /** Target render scale for the current posture. */
    public float sizeScale() {
        return rikaFlag(FLAG_COMPACT) ? SCALE_TIGHT : SCALE_OUT;
    }

    /** Client-side interpolated render scale. */
    public float renderScale(float pt) {
        // Linear blend between ticks. Example: prev 1.25, current 1.8 and pt 0.5 give 1.525.
        return this.clientScalePrev + (this.clientScale - this.clientScalePrev) * pt;
    }

    @Override
    public class_4048 method_18377(class_4050 pose) {
        boolean compact = rikaFlag(FLAG_COMPACT);
        // Compact uses the dimensions 1.8 and 4.5, the full posture uses 2.1 and 6.4; the result
        // is recomputed whenever FLAGS changes.
        return class_4048.method_18384(compact ? 1.8f : 2.1f, compact ? 4.5f : 6.4f);
    }

    @Override
    public void method_5674(class_2940<?> key) {
        // Any FLAGS change recomputes the size, so the box follows the compact bit on both client
        // and server.
        super.method_5674(key);
        if (FLAGS.equals(key)) {
            this.method_18382();
        }
    }

    /** Compacts when the full-size box doesn't fit here, re-expands once it stays roomy. */
    private void checkRoom() {
        // Runs on every tenth tick only, which is why roomyT grows in steps of 10.
        if (this.field_6012 % 10 != 0) {
            return;
        }
        // Full-size box, shrunk slightly on the sides and lifted off the floor.
        class_238 box = class_4048.method_18384(2.1f, 6.4f).method_30757(this.method_19538())
                .method_1009(-0.05, 0.0, -0.05).method_989(0.0, 0.05, 0.0);
        // A blocked check makes her compact at once and zeroes roomyT. Once compact, she expands
        // only after two clear checks in a row: 0 → 10 → 20, which reaches the limit. Any blocked
        // check in between starts the count over.
        if (!this.method_37908().method_8587(this, box)) {
            roomyT = 0;
            if (!rikaFlag(FLAG_COMPACT)) {
                setRikaFlag(FLAG_COMPACT, true);
            }
        } else if (rikaFlag(FLAG_COMPACT)) {
            if ((roomyT += 10) >= 20) {
                setRikaFlag(FLAG_COMPACT, false);
            }
        }
    }

    private void setRikaFlag(int bit, boolean on) {
        // Reads the byte, sets or clears one bit and writes it back. Example: flags 3 with bit 2
        // cleared gives 1, and flags 1 with bit 16 set gives 17.
        int f = this.field_6011.method_12789(FLAGS);
        this.field_6011.method_12778(FLAGS, (byte) (on ? f | bit : f & ~bit));
    }

    void act(int act) {
        // Server timing always restarts here. The synced value is written only when
        // CopyBreak.on("vis") is off; with it on, clients see no new act.
        this.act = act;
        this.actT = 0;
        this.actSeq++;
        if (!CopyBreak.on("vis")) {
            this.field_6011.method_12778(ACTION, (this.actSeq << 8) | (act & 0xFF));
        }
    }

    public int currentAct() {
        return this.act;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Clients only track the mode timer and ease the scale a quarter of the remaining gap per
        // tick, then return. Example: going from 1.8 toward 1.25, the first step gives 1.6625. The
        // arms figure always targets scale 1.
        if (this.method_37908().field_9236) {
            int m = mode();
            if (m != this.clientModeSeen) {
                this.clientModeSeen = m;
                this.clientModeT = 0;
            }
            this.clientModeT++;
            this.clientScalePrev = this.clientScale;
            float tgt = this.armsDummy ? 1.0f : sizeScale();
            this.clientScale += (tgt - this.clientScale) * 0.25f;
            return;
        }
        // The room check and both timers run before the mode switch, so they advance in every
        // mode, including recede and defeated.
        checkRoom();
        this.modeT++;
        this.actT++;
        class_1309 ownerE = ownerEntity();
        switch (mode()) {
            // During emerge she only holds her spot behind the owner. On the tick it ends, mode
            // becomes active before the queued foe is passed to doIt, so doIt starts the dash at
            // once instead of queuing again.
            case MODE_EMERGE -> {
                hover(ownerE, false);
                if (this.modeT < EMERGE_TICKS) {
                    return;
                }
                setMode(MODE_ACTIVE);
                // A Do-It ordered during emerge runs now.
                class_1309 qf = this.queuedFoe;
                // The queued foe is cleared before doIt runs, so it cannot be launched twice.
                this.queuedFoe = null;
                if (qf != null) {
                    doIt(qf);
                }
                return;
            }
            case MODE_RECEDE -> {
                if (this.modeT >= RECEDE_TICKS) {
                    this.method_31472();
                }
                return;
            }
            case MODE_DEFEATED -> {
                if (this.modeT >= DEFEATED_TICKS) {
                    this.method_31472();
                }
                return;
            }
            default -> {
            }
        }
        // ACTIVE.
        if (ownerE == null) {
            // Counts ticks without a live owner; the 41st such tick starts the recede.
            if (++this.away > 40) {
                recede();
            }
            return;
        }
        this.away = 0;
        // When the owner is in another world she does nothing this tick.
        if (ownerE.method_37908() != this.method_37908()) {
            return;
        }
        // The anger flag is cleared here once field_6012 passes angryUntil. fistMul checks the
        // same age on its own, so the damage bonus does not depend on this step.
        if (this.field_6012 > this.angryUntil && rikaFlag(FLAG_ANGRY)) {
            setRikaFlag(FLAG_ANGRY, false);
        }
        // The branches below run in priority order and each one returns, so only one of flinch,
        // stagger, snap, guard, embrace, devour, Do-It or fight acts per tick.
        if (this.hurtT > 0) {
            this.hurtT--;
            hover(ownerE, false);
            return;
        }
        if (Combat.staggered(this)) {
            hover(ownerE, false);
            return;
        }
        // Beyond 24 blocks from the owner, measured against 24 * 24, she snaps back before any
        // order or fight runs.
        if (this.method_5858(ownerE) > 24.0 * 24.0) {
            snapBehind(ownerE);
            return;
        }
        // While a guard lasts she keeps walking to the guard spot at speed 1.2 and faces the
        // owner's foe.
        if (this.guardT > 0) {
            this.guardT--;
            if (this.guardAt != null) {
                moveToward(this.guardAt, 1.2);
            }
            faceOwnerFoe(ownerE);
            return;
        }
        if (this.embracing) {
            tickEmbrace(ownerE);
            return;
        }
        if (this.devourT >= 0) {
            tickDevour(ownerE);
            return;
        }
        if (this.doItT >= 0) {
            tickDoIt(ownerE);
            return;
        }
        fight(ownerE);
    }

    /** Teleports her behind the owner in the owner's world. */
    void followOwnerAcrossWorlds(class_1309 owner) {
        // Does nothing unless the owner's world is a class_3218. Otherwise she lands at the
        // full-size spot behind the owner, at the owner's height, with the owner's method_36454
        // angle.
        if (!(owner.method_37908() instanceof class_3218 to)) {
            return;
        }
        class_243 pos = behind(owner);
        this.method_48105(to, pos.field_1352, owner.method_23318(), pos.field_1350, Set.of(),
                owner.method_36454(), 0.0f);
    }

    static class_243 behind(class_1309 owner) {
        return behind(owner, SCALE_OUT);
    }

    /** Spot behind and to the side of the owner; larger sizes sit further out. */
    static class_243 behind(class_1309 owner, float size) {
        // f comes from the owner's method_43078 angle and r is f turned a quarter turn in the
        // horizontal plane. She is moved back along f and sideways along r. At size 1.8: back 1.5
        // + 1.1 * 0.8 = 2.38 and sideways 1.2 + 0.5 * 0.8 = 1.6. At 1.25: 1.775 and 1.325.
        class_243 f = class_243.method_1030(0.0f, owner.method_43078());
        class_243 r = new class_243(f.field_1350, 0.0, -f.field_1352);
        double grow = 1.1 * (size - 1.0f);
        return owner.method_19538().method_1020(f.method_1021(1.5 + grow))
                .method_1019(r.method_1021(1.2 + 0.5 * (size - 1.0f)));
    }

    /** Teleports behind the owner; repeated snaps make her ignore the owner's foe for a while. */
    private void snapBehind(class_1309 owner) {
        // With Fb1231Break.on("rikareach") on, snaps are never throttled and never cause an
        // ignore. Otherwise a snap within 20 ticks of the last one turns into a fast walk toward
        // the spot.
        boolean reach = Fb1231Break.on("rikareach");
        boolean tooSoon = !reach && this.field_6012 - this.lastSnap < 20;
        if (tooSoon) {
            moveToward(behind(owner), 1.4);
            return;
        }
        // The last two snap ages decide the ignore. Example: snaps at ages 1000 and 1150 are 150
        // apart, which is 200 or less, so the foe is ignored; a next snap at 1400 would be 250
        // apart and would not.
        this.prevSnap = this.lastSnap;
        this.lastSnap = this.field_6012;
        snaps++;
        // A second snap within 10s: the foe is out of reach, ignore it.
        if (!reach && this.field_6012 - this.prevSnap <= 200) {
            class_1309 foeE = foe(owner);
            if (foeE != null) {
                ignore(foeE);
            }
        }
        class_243 dest = behind(owner);
        // Lands 0.2 above the floor under the spot, or at the spot's own height when no floor lies
        // within 8 blocks. The end position is then sent in an FX_RIKA packet with subtype 0.
        double y = groundY(dest) + 0.2;
        this.method_5808(dest.field_1352, y, dest.field_1350, owner.method_36454(), 0.0f);
        class_243 endPos = new class_243(dest.field_1352, y, dest.field_1350);
        CopyNet.fx(this, CopyNet.FX_RIKA, buf -> {
            buf.writeByte(0);
            CopyNet.pos(buf, endPos);
        });
    }

    /** Temporarily ignore a foe she can't reach (10s). */
    private void ignore(class_1309 foe) {
        // farT is reset so the next foe does not inherit stale far ticks; the ignore lasts 200
        // ticks.
        this.ignored = foe.method_5667();
        this.ignoreUntil = this.field_6012 + 200;
        this.farT = 0;
        giveUps++;
    }

    /** Floor height under a point, or the point's own y if there's no floor within 8 blocks. */
    double groundY(class_243 at) {
        // Example: for a point at y 70 over a floor surface at 64, this returns 64. Over a drop
        // deeper than 8 blocks it returns 70.
        double r = groundOrNaN(at, 8.0);
        return r == r ? r : at.field_1351; // NaN != NaN
    }

    /** Raycast-down floor query: y if floored, NaN if not. */
    double groundOrNaN(class_243 at, double down) {
        // The ray starts 2 above the point, so a surface just above the point also counts. It
        // returns the hit's y when the hit type is field_1332, and NaN otherwise.
        class_243 top = new class_243(at.field_1352, at.field_1351 + 2.0, at.field_1350);
        class_243 bot = new class_243(at.field_1352, at.field_1351 - down, at.field_1350);
        class_3965 hit = this.method_37908().method_17742(new class_3959(
                top, bot, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1347, this));
        return hit.method_17783() == class_239.class_240.field_1332 ? hit.method_17784().field_1351 : Double.NaN;
    }

    /** Same world, within 16 blocks of the owner and standing on a floor. */
    boolean reachable(class_1309 from, class_1309 to) {
        // A foe is unreachable if it is in another world, 16 or more blocks from `from` (256 = 16
        // * 16), or has no floor within 7 blocks below. The rikareach switch makes every foe
        // reachable.
        if (Fb1231Break.on("rikareach")) {
            return true;
        }
        if (to.method_37908() != this.method_37908() || to.method_5858(from) >= 256.0) {
            return false;
        }
        double floor = groundOrNaN(to.method_19538(), 7.0);
        return floor == floor;
    }

    /** Moves toward a point, clamped to at most 1.5 above the floor so she steps rather than flies. */
    void moveToward(class_243 target, double speed) {
        // The floor used for clamping is chosen in order: the target's floor; the target's own y
        // when there is none and rikareach is on; otherwise her own floor, then the owner's floor,
        // then her own y.
        double groundT = groundOrNaN(target, 8.0);
        double clampY;
        if (groundT == groundT || Fb1231Break.on("rikareach")) {
            clampY = (groundT == groundT ? groundT : target.field_1351) + 0.2;
        } else {
            // Floorless destination: use her own floor, else the owner's.
            double foot = groundOrNaN(this.method_19538(), 8.0);
            class_1309 ownB = ownerEntity();
            if (foot != foot && ownB != null) {
                foot = groundY(ownB.method_19538());
            }
            clampY = (foot == foot ? foot : this.method_23318()) + 0.2;
        }
        // The height is clamped into [clampY, clampY + 1.5]. Example: a floor at 64 gives clampY
        // 64.2, so a target at 70 is lowered to 65.7 and one at 63 is raised to 64.2.
        class_243 dest = new class_243(target.field_1352,
                Math.max(clampY, Math.min(target.field_1351, clampY + 1.5)), target.field_1350);
        class_243 need = dest.method_1020(this.method_19538());
        double len = need.method_1033();
        // A step covers at most `speed` blocks; when the gap is shorter it covers half of it,
        // easing in without overshooting. Example with speed 0.5: a 4-block gap gives a 0.5 step,
        // and a 0.3-block gap gives 0.15.
        class_243 delta = len > speed ? need.method_1021(speed / len) : need.method_1021(0.5);
        // The velocity holds the step only around the move call and is set back to zero right
        // after.
        this.method_18799(delta);
        this.method_5784(class_1313.field_6308, delta);
        this.method_18799(class_243.field_1353);
        if (delta.method_37268() > 0.001) {
            // The angle is method_15349(z, x) turned into degrees, minus 90. It is only applied
            // when the step's squared length is above 0.001, so a near-zero step leaves her facing
            // unchanged.
            float yaw = (float) (class_3532.method_15349(delta.field_1350, delta.field_1352) * 180.0 / Math.PI) - 90f;
            this.method_36456(yaw);
            this.method_5636(yaw);
            this.method_5847(yaw);
        }
    }

    void face(class_1297 foe) {
        // Uses the same angle formula as moveToward, aimed at the foe, and writes it through
        // method_36456, method_5636 and method_5847; the y difference is ignored.
        class_243 d = foe.method_19538().method_1020(this.method_19538());
        float yaw = (float) (class_3532.method_15349(d.field_1350, d.field_1352) * 180.0 / Math.PI) - 90f;
        this.method_36456(yaw);
        this.method_5636(yaw);
        this.method_5847(yaw);
    }

    private void faceOwnerFoe(class_1309 ownerE) {
        class_1309 f = foe(ownerE);
        if (f != null) {
            face(f);
        }
    }

    private void hover(@Nullable class_1309 ownerE, boolean follow) {
        // A null owner just zeroes her velocity. Otherwise she walks to the spot behind the owner
        // for her current size when follow is set or method_5707 to the spot exceeds 1.0; if not,
        // she stays put and copies the owner's angles.
        if (ownerE == null) {
            this.method_18799(class_243.field_1353);
            return;
        }
        class_243 spot = behind(ownerE, sizeScale());
        if (follow || this.method_5707(spot) > 1.0) {
            moveToward(spot, 0.5);
        } else {
            this.method_36456(ownerE.method_43078());
            this.method_5636(ownerE.method_43078());
            this.method_5847(ownerE.method_5791());
        }
    }

    /** Her foe: the owner's technique target if valid, else the nearest mob targeting
     *  the owner or her, else the owner's own target; unreachable or ignored foes give null. */
    @Nullable
    class_1309 foe(class_1309 ownerE) {
        // The first choice is the owner's technique target. It must exist, be alive, be within 16
        // blocks of the owner and be affectable; then it is returned at once, skipping the reach
        // and ignore checks below.
        CopyTechnique.State ds = CopyTechnique.peek(ownerE);
        if (ds != null && ds.targetId >= 0
                && this.method_37908().method_8469(ds.targetId) instanceof class_1309 t
                && t.method_5805() && t.method_5858(ownerE) < 16.0 * 16.0
                && Techniques.canAffect(this, t, false)) {
            return t;
        }
        class_1309 best = null;
        double bd = 16.0 * 16.0;
        // Scans class_1308 entities near the owner whose method_5968 is the owner or her, keeping
        // the one closest to the owner. bd starts at 256, so a candidate must be under 16 blocks
        // away.
        for (class_1308 m : this.method_37908().method_8390(class_1308.class,
                ownerE.method_5829().method_1014(16.0),
                e -> e.method_5805() && e != this)) {
            if ((m.method_5968() == ownerE || m.method_5968() == this)
                    && Techniques.canAffect(this, m, false)) {
                double d = m.method_5858(ownerE);
                if (d < bd) {
                    bd = d;
                    best = m;
                }
            }
        }
        // The owner's own method_5968 is used only when no scanned mob qualified and it is alive.
        if (best == null && ownerE instanceof class_1308 om
                && om.method_5968() != null && om.method_5968().method_5805()) {
            best = om.method_5968();
        }
        // Only the single chosen candidate is checked for reach and ignore. If it fails, the
        // result is null and no other candidate is tried.
        if (best != null && (!reachable(ownerE, best)
                || (this.ignored != null && this.field_6012 < this.ignoreUntil
                        && this.ignored.equals(best.method_5667())))) {
            return null;
        }
        return best;
    }

    private void fight(class_1309 ownerE) {
        class_1309 foe = foe(ownerE);
        // Both cooldowns only count down here, so they freeze while she flinches, guards, snaps or
        // runs an order.
        if (this.fistCd > 0) {
            this.fistCd--;
        }
        if (this.blastCd > 0) {
            this.blastCd--;
        }
        if (foe == null) {
            hover(ownerE, true);
            return;
        }
        double d = Math.sqrt(this.method_5858(foe));
        // A foe that stays too far or too far above her for 3s gets ignored.
        if (!Fb1231Break.on("rikareach")) {
            // farT counts consecutive ticks with the foe beyond 16 blocks or more than 4 above
            // her. The 61st such tick ignores the foe for 200 ticks and sends her back to
            // hovering.
            boolean giveable = d > 16.0 || foe.method_23318() - this.method_23318() > 4.0;
            this.farT = giveable ? this.farT + 1 : 0;
            if (this.farT > 60) {
                ignore(foe);
                hover(ownerE, true);
                return;
            }
        }
        // Solo blast: wind up, fire once at tick 10.
        if (this.act == ACT_SOLO_BLAST && this.actT < 16) {
            // Holds her for act ticks 0 to 15 so no walk or punch interrupts the blast clip.
            face(foe);
            if (this.actT == 10) {
                soloBlast(foe);
            }
            return;
        }
        // A punch act locks her for 10 ticks. The hit lands at actT 4, and only if the foe is
        // still within 4 blocks, so a foe that backs off takes no damage.
        boolean swinging = this.act == ACT_PUNCH_L || this.act == ACT_PUNCH_R;
        if (swinging && this.actT < 10) {
            face(foe);
            if (this.actT == 4 && d <= 4.0) {
                punch(foe, cfg().rikaFist);
            }
            return;
        }
        // A blast needs the foe between 8 and 16 blocks, blastCd at 0 and method_6057 true;
        // otherwise she closes in or punches. Example: a visible foe at 12 with blastCd 0 gets a
        // blast, while one at 6 gets punches.
        if (d < 8.0 || d > 16.0 || this.blastCd > 0
                || !this.method_6057(foe)) {
            // Beyond 2.8 blocks she walks to a spot 2.2 from the foe on her own side. Within 2.8
            // she only punches, and only once fistCd has run out.
            if (d > 2.8) {
                // Close in to about 2.2 blocks from the foe.
                class_243 greet = foe.method_19538().method_1019(
                        this.method_19538().method_1020(foe.method_19538()).method_1029().method_1021(2.2));
                moveToward(greet, 0.5);
                face(foe);
                return;
            }
            face(foe);
            if (this.fistCd <= 0) {
                // punchSide flips before the act is chosen, so the first swing is right (side 1),
                // then left, and so on.
                this.fistCd = cfg().rikaFistEvery;
                this.punchSide ^= 1;
                act(this.punchSide == 0 ? ACT_PUNCH_L : ACT_PUNCH_R);
            }
            return;
        }
        // The cooldown starts at the order. The beam itself fires ten ticks later, through the
        // solo-blast branch at the top of fight.
        this.blastCd = cfg().rikaBlastEvery;
        act(ACT_SOLO_BLAST);
        face(foe);
    }

    /** Angered she hits harder. */
    private float fistMul() {
        // Anger multiplies fist damage by 1.3, so a 10 becomes 13.
        return this.field_6012 < this.angryUntil ? 1.3f : 1.0f;
    }

    boolean punch(class_1309 foe, float dmg) {
        // The sound and the FX_RIKA subtype 8 packet carrying the punch side are sent whether or
        // not the hit lands; only a landed hit raises punches.
        boolean hit = CopyDamage.hurt(this, foe, CopyDamage.RIKA_FIST, dmg * fistMul(),
                this, null, false, 1.4f, 0.25f, 11);
        if (hit) {
            punches++;
        }
        this.method_37908().method_43128(null, foe.method_23317(), foe.method_23318(), foe.method_23321(),
                CopySounds.FIST, class_3419.field_15251, 1.2f, 0.85f + this.field_5974.method_43057() * 0.2f);
        CopyNet.fx(this, CopyNet.FX_RIKA, buf -> {
            buf.writeByte(8);
            buf.method_10804(this.punchSide);
        });
        return hit;
    }

    /** Straight beam from her chest toward the foe, up to 18 blocks. */
    private void soloBlast(class_1309 foe) {
        blasts++;
        // The beam starts at 0.82 of her height and points at the foe's box center. Its length is
        // the distance plus 1, capped at 18.
        class_243 origin = this.method_19538().method_1031(0.0, this.method_17682() * 0.82, 0.0);
        class_243 dir = foe.method_5829().method_1005().method_1020(origin).method_1029();
        double len = Math.min(18.0, origin.method_1022(foe.method_5829().method_1005()) + 1.0);
        // The box only gathers candidates. Each is then tested: its center must project onto the
        // segment and lie within 0.6 plus half its width of the line. Example: a victim of width
        // 0.6 is hit within 0.9 of the beam.
        class_238 box = new class_238(origin, origin.method_1019(dir.method_1021(len))).method_1014(0.8);
        for (class_1309 victim : this.method_37908().method_8390(class_1309.class, box,
                e -> e != this && e.method_5805())) {
            class_243 vc = victim.method_5829().method_1005();
            double along = vc.method_1020(origin).method_1026(dir);
            if (!(along < 0.0) && !(along > len)
                    && !(vc.method_1022(origin.method_1019(dir.method_1021(along)))
                            > 0.6 + victim.method_17681() * 0.5)) {
                // Every living entity on the line takes the blast, not just the chosen foe.
                CopyDamage.hurt(this, victim, CopyDamage.RIKA_BLAST, cfg().rikaBlast,
                        null, origin, false, 0.8f, 0.1f, 9);
            }
        }
        CopyNet.fx(this, CopyNet.FX_RIKA, buf -> {
            buf.writeByte(7);
            CopyNet.pos(buf, origin);
            CopyNet.dir(buf, dir);
            buf.writeFloat((float) len);
        });
        this.method_37908().method_43128(null, this.method_23317(), this.method_23318(), this.method_23321(),
                CopySounds.LOVE_FIRE, class_3419.field_15251, 0.8f, 1.5f);
    }

    /** Do It: dash at the foe and strike. Ordered during emerge, the dash is queued. */
    boolean doIt(class_1309 foe) {
        // Refuses a dead foe or herself. While emerging, the foe is stored and true is returned;
        // in recede or defeated, it refuses.
        if (!foe.method_5805() || foe == this) {
            return false;
        }
        if (mode() == MODE_EMERGE) {
            this.queuedFoe = foe;
            return true;
        }
        if (mode() != MODE_ACTIVE) {
            return false;
        }
        // Clears the other orders first, then marks the start with the dash act, an FX_RIKA
        // subtype 9 packet and a voice sound.
        cancelOrders();
        this.doItFoe = foe;
        this.doItT = 0;
        this.doItArrive = -1;
        doIts++;
        act(ACT_DASH);
        CopyNet.fx(this, CopyNet.FX_RIKA, buf -> buf.writeByte(9));
        this.method_37908().method_43128(null, this.method_23317(), this.method_23318(), this.method_23321(),
                CopySounds.VOICE, class_3419.field_15251, 1.2f, 0.8f);
        return true;
    }

    private void tickDoIt(class_1309 ownerE) {
        class_1309 foe = this.doItFoe;
        // The clock rises before the checks, so the 61st tick after the order ends it even if she
        // never arrives. A dead foe or one in another world ends it at once.
        this.doItT++;
        if (foe == null || !foe.method_5805() || foe.method_37908() != this.method_37908() || this.doItT > 60) {
            this.doItT = -1;
            this.doItFoe = null;
            return;
        }
        face(foe);
        if (this.doItArrive < 0) {
            // Dash to 1.6 blocks short of the foe; strike on arrival or after 6 ticks.
            class_243 dd = this.method_19538().method_1020(foe.method_19538())
                    .method_18805(1.0, 0.0, 1.0).method_1029();
            // The stop point is 1.6 from the foe on her side, measured flat. Arrival is tested
            // against the wider 3.2, so she need not hit the point exactly.
            moveToward(foe.method_19538().method_1019(dd.method_1021(1.6)), 1.4);
            if (this.method_5858(foe) <= 3.2 * 3.2 || this.doItT >= 6) {
                this.doItArrive = this.doItT;
                act(ACT_DOIT);
            }
            return;
        }
        // s counts ticks since arrival. While the foe is farther than 2.6 she keeps pressing in at
        // speed 0.8.
        int s = this.doItT - this.doItArrive;
        if (this.method_5858(foe) > 2.6 * 2.6) {
            class_243 through = this.method_19538().method_1020(foe.method_19538())
                    .method_18805(1.0, 0.0, 1.0).method_1029().method_1021(1.6);
            moveToward(foe.method_19538().method_1019(through), 0.8);
        }
        // Four hits; the last one is a heavy slam.
        if (s == 2 || s == 6 || s == 10 || s == 16) {
            boolean heavy = s == 16;
            // Only the finisher checks parrying. A parried finisher ends the order with her
            // staggered for 20 ticks.
            if (heavy && CopyDamage.parrying(foe)) {
                // A parried finisher staggers her instead.
                Combat.stagger(this, 20);
                act(ACT_HURT);
                this.doItT = -1;
                this.doItFoe = null;
                return;
            }
            if (CopyDamage.hurt(this, foe, CopyDamage.RIKA_FIST,
                    cfg().doItHit * fistMul(), this, null, false,
                    heavy ? 0.2f : 0.6f, heavy ? 0.0f : 0.15f, 11)) {
                doItHits++;
            }
            this.method_37908().method_43128(null, foe.method_23317(), foe.method_23318(), foe.method_23321(),
                    heavy ? CopySounds.SLAM : CopySounds.FIST, class_3419.field_15251, 1.3f, 0.9f);
            // The slam keeps a fifth of the foe's horizontal motion and pushes it down by 0.8. It
            // then applies effect field_5909 for 20 ticks at amplifier 3, plus NoJump for 20
            // ticks.
            if (heavy) {
                foe.method_18799(foe.method_18798().method_18805(0.2, 0.0, 0.2)
                        .method_1031(0.0, -0.8, 0.0));
                foe.field_6037 = true;
                foe.method_6092(new class_1293(class_1294.field_5909, 20, 3, false, false));
                NoJump.apply(foe, 20, 128);
            }
        }
        // The order ends 22 ticks after arrival, 6 ticks after the slam.
        if (s >= 22) {
            this.doItT = -1;
            this.doItFoe = null;
        }
    }

    /** Dash and bite: remains first, else a living foe. */
    boolean devour(class_1309 ownerE) {
        // The target is looked up before cancelOrders runs, so a devour with no target leaves the
        // current order running.
        if (mode() != MODE_ACTIVE) {
            return false;
        }
        class_1297 target = devourTarget(ownerE);
        if (target == null) {
            return false;
        }
        cancelOrders();
        this.devourFoe = target;
        this.devourT = 0;
        this.escapes = 0;
        devours++;
        setRikaFlag(FLAG_JAW, true);
        act(ACT_DEVOUR_OPEN);
        CopyNet.fx(this, CopyNet.FX_BITE, buf -> buf.writeByte(0));
        this.method_37908().method_43128(null, this.method_23317(), this.method_23318(), this.method_23321(),
                CopySounds.BITE, class_3419.field_15251, 0.8f, 0.6f);
        return true;
    }

    /** Remains the owner looks at (or near her) first, else the owner's technique
     *  target, else the nearest affectable living entity around her. */
    @Nullable
    private class_1297 devourTarget(class_1309 ownerE) {
        // Remains within 10 of the owner qualify if they are within 8 of the owner's eye and
        // inside the look cone (cosine above 0.85, about 32 degrees), or within 5 blocks of her.
        // The one nearest the owner wins.
        class_243 eye = ownerE.method_33571();
        class_243 look = ownerE.method_5720();
        RemainsEntity bestRemains = null;
        double bd = Double.MAX_VALUE;
        for (RemainsEntity re : this.method_37908().method_8390(RemainsEntity.class,
                ownerE.method_5829().method_1014(10.0), class_1297::method_5805)) {
            class_243 v = re.method_19538().method_1020(eye);
            boolean take = (v.method_1033() <= 8.0 && v.method_1029().method_1026(look) > 0.85)
                    || re.method_5858(this) <= 25.0;
            double d = re.method_5858(ownerE);
            if (take && d < bd) {
                bd = d;
                bestRemains = re;
            }
        }
        if (bestRemains != null) {
            return bestRemains;
        }
        // Fallback for living targets: the owner's technique target within 8, else the closest
        // affectable living entity within 5 of her box, excluding herself and the owner.
        class_1309 living = CopyTechnique.target(ownerE, 8.0);
        if (living == null || living == this) {
            living = null;
            double d2 = Double.MAX_VALUE;
            for (class_1309 le : this.method_37908().method_8390(class_1309.class,
                    this.method_5829().method_1014(5.0),
                    e -> e != this && e != ownerE && e.method_5805())) {
                if (!Techniques.canAffect(this, le, false)) {
                    continue;
                }
                double d = le.method_5858(this);
                if (d < d2) {
                    d2 = d;
                    living = le;
                }
            }
        }
        return living;
    }

    private void tickDevour(class_1309 ownerE) {
        class_1297 foe = this.devourFoe;
        this.devourT++;
        // A missing, dead or relocated target ends the devour at once.
        if (foe == null || !foe.method_5805() || foe.method_37908() != this.method_37908()) {
            endDevour();
            return;
        }
        face(foe);
        // Mouth position: in front of her, at jaw height.
        class_243 mouth = this.method_19538().method_1019(class_243.method_1030(0f, this.method_36454())
                .method_1021(1.3)).method_1031(0.0, this.method_17682() * 0.62, 0.0);
        // Remains: she approaches for 8 ticks, starts chewing at tick 8 and consumes them at tick
        // 38. Consuming calls Copies.add, unless CopyBreak.on("remains") is on, in which case
        // Copies.onBite is called.
        if (foe instanceof RemainsEntity re) {
            if (this.devourT < 8) {
                moveToward(re.method_19538().method_1019(this.method_19538().method_1020(re.method_19538())
                        .method_1029().method_1021(1.4)), 0.9);
                return;
            }
            if (this.devourT == 8) {
                act(ACT_DEVOUR_CHEW);
                this.method_37908().method_43128(null, this.method_23317(), this.method_23318(),
                        this.method_23321(), CopySounds.CHEW, class_3419.field_15251, 1.2f, 0.8f);
                CopyNet.fx(this, CopyNet.FX_BITE, buf -> buf.writeByte(3));
            }
            if (this.devourT == 38) {
                eaten++;
                if (!CopyBreak.on("remains")) {
                    Copies.add(ownerE, re.technique(), re.fromName());
                } else {
                    Copies.onBite(ownerE, this);
                }
                re.eaten();
                endDevour();
            }
            return;
        }
        // Living prey: close in, grab at tick 8, hold, bite at tick 28.
        class_1309 prey = (class_1309) foe;
        // She only steps in at 0.9 while the prey is farther than 2.4, aiming for a spot 1.8 away
        // on her side.
        if (this.devourT < 8) {
            if (this.method_5858(prey) > 2.4 * 2.4) {
                class_243 close = prey.method_19538().method_1019(this.method_19538().method_1020(prey.method_19538())
                        .method_18805(1.0, 0.0, 1.0).method_1029().method_1021(1.8));
                moveToward(close, 0.9);
            }
            return;
        }
        // At tick 8, prey beyond 3.4 or dodging is missed, and parrying prey staggers her for 16
        // ticks and is missed too. Otherwise the grab lands and she joins HELD, so onDodge can
        // count escape attempts.
        if (this.devourT == 8) {
            if (this.method_5858(prey) > 3.4 * 3.4 || CopyDamage.dodging(prey)) {
                miss();
                return;
            }
            if (CopyDamage.parrying(prey)) {
                Combat.stagger(this, 16);
                act(ACT_HURT);
                miss();
                return;
            }
            grabsDone++;
            act(ACT_DEVOUR_GRAB);
            int sid = prey.method_5628();
            CopyNet.fx(this, CopyNet.FX_BITE, buf -> {
                buf.writeByte(1);
                buf.method_10804(sid);
            });
            HELD.add(this);
        }
        // While held the prey is pulled to her mouth; 3 escapes free it.
        if (this.devourT > 8 && this.devourT < 28) {
            // The hold covers ticks 9 to 27. Each tick sets the prey's motion to half the gap to
            // the mouth point (1.3 ahead of her, at 0.62 of her height), so prey 2 blocks off
            // moves 1.
            prey.method_18799(mouth.method_1020(prey.method_19538()).method_1021(0.5));
            prey.field_6037 = true;
            prey.field_6017 = 0.0f;
            if (this.escapes >= 3) {
                escapesDone++;
                CopyNet.fx(this, CopyNet.FX_BITE, buf -> buf.writeByte(5));
                endDevour();
                return;
            }
        }
        // The bite at tick 28 deals biteDamage, starts a 60-tick bleed and calls Copies.onBite.
        // The devour then ends at tick 36.
        if (this.devourT == 28) {
            act(ACT_DEVOUR_BITE);
            bitesDone++;
            CopyDamage.hurt(this, prey, CopyDamage.RIKA_BITE, cfg().biteDamage, this, null,
                    false, 0.6f, 0.2f, 5);
            bleed(prey, 60);
            int sid = prey.method_5628();
            CopyNet.fx(this, CopyNet.FX_BITE, buf -> {
                buf.writeByte(2);
                buf.method_10804(sid);
            });
            this.method_37908().method_43128(null, prey.method_23317(), prey.method_23318(), prey.method_23321(),
                    CopySounds.BITE, class_3419.field_15251, 1.4f, 1.0f);
            Copies.onBite(ownerE, prey);
        }
        if (this.devourT >= 36) {
            endDevour();
        }
    }

    private void miss() {
        CopyNet.fx(this, CopyNet.FX_BITE, buf -> buf.writeByte(6));
        endDevour();
    }

    private void endDevour() {
        // Only resets fields, clears the jaw flag and leaves HELD, so it can also run on an
        // already ended devour.
        this.devourT = -1;
        this.devourFoe = null;
        setRikaFlag(FLAG_JAW, false);
        HELD.remove(this);
    }

    /** Rikas currently holding a prey in their jaw. */
    static final List<RikaEntity> HELD = new ArrayList<>();

    /** A dodge by held prey during the hold window counts as an escape attempt. */
    static void onDodge(class_1309 e) {
        // Counts only while the hold window 9 to 27 is open for that prey. Dodging at tick 8 is
        // handled there as a miss.
        for (RikaEntity r : HELD) {
            if (r.devourFoe == e && r.devourT > 8 && r.devourT < 28) {
                r.escapes++;
            }
        }
    }

    /** Whether her jaw currently holds this entity. */
    public boolean holding(class_1297 who) {
        // Uses the same 9 to 27 window as the hold and onDodge.
        return this.devourFoe == who && this.devourT > 8 && this.devourT < 28;
    }

    /** A post-bite bleed: 1 damage every 20 ticks while it lasts. */
    record Bleed(class_1309 victim, RikaEntity by, int[] left) {
    }

    /**
     * Shared by every Rika and advanced by tickBleeds. left is a one-element array so the
     * remaining time can drop in place inside the record.
     */
    private static final List<Bleed> BLEEDS = new ArrayList<>();

    // Render-only arms figure.
    public transient boolean armsDummy;

    static void bleed(class_1309 v, int durationTicks) {
        // Each call adds a separate entry, so bleeds on the same victim stack.
        BLEEDS.add(new Bleed(v, null, new int[]{durationTicks}));
    }

    static void tickBleeds(MinecraftServer server) {
        // Skips the iterator entirely when nothing is bleeding.
        if (BLEEDS.isEmpty()) {
            return;
        }
        Iterator<Bleed> it = BLEEDS.iterator();
        while (it.hasNext()) {
            Bleed b = it.next();
            // Decrements before checking, so a 60-tick bleed deals damage at 40 and 20 ticks left
            // and is removed at 0: two points of damage in total.
            int l = --b.left()[0];
            if (!b.victim().method_5805() || l <= 0) {
                it.remove();
                continue;
            }
            if (l % 20 == 0) {
                // field_6008 is set to 0 before the 1.0 damage, as guard does before its own hit.
                b.victim().field_6008 = 0;
                b.victim().method_5643(b.victim().method_48923().method_48830(), 1.0f);
            }
        }
    }

    static void clearBleeds() {
        // Empties HELD along with the bleeds, so no stale holder receives escape counts.
        BLEEDS.clear();
        HELD.clear();
    }

    /** Embrace: she wraps around the owner from behind. */
    void embrace(class_1309 target) {
        // Cancels the other orders and sets the embrace flag. The base controller loops the
        // embrace clip on that flag, and the act controller skips ACT_EMBRACE.
        cancelOrders();
        this.embracing = true;
        setRikaFlag(FLAG_EMBRACE, true);
        act(ACT_EMBRACE);
        CopyNet.fx(this, CopyNet.FX_RIKA, buf -> buf.writeByte(10));
    }

    private void tickEmbrace(class_1309 ownerE) {
        // The spot is 0.55 behind the owner along the owner's method_36454 direction. She moves
        // only when more than 0.2 away (0.04 squared) and always copies the owner's angle.
        class_243 f = class_243.method_1030(0.0f, ownerE.method_36454());
        class_243 spot = ownerE.method_19538().method_1020(f.method_1021(0.55));
        if (spot.method_1020(this.method_19538()).method_1027() > 0.04) {
            moveToward(new class_243(spot.field_1352, ownerE.method_23318(), spot.field_1350), 0.8);
        }
        this.method_36456(ownerE.method_36454());
        this.method_5636(ownerE.method_36454());
        this.method_5847(ownerE.method_36454());
    }

    void fired() {
        // Ends the embrace with the beam-fire clip; release ends it with no act.
        this.embracing = false;
        setRikaFlag(FLAG_EMBRACE, false);
        act(ACT_BEAM_FIRE);
    }

    void release() {
        this.embracing = false;
        setRikaFlag(FLAG_EMBRACE, false);
        act(ACT_NONE);
    }

    void weaveTo(class_1309 target) {
        // Ignored while embracing, so the embrace clip is not replaced.
        if (this.embracing) {
            return;
        }
        act(ACT_WEAVE);
    }

    void megaphone() {
        act(ACT_MEGAPHONE);
        CopyNet.fx(this, CopyNet.FX_RIKA, buf -> buf.writeByte(11));
    }

    private void cancelOrders() {
        // Clears Do-It, devour and embrace. guardT, guardAt and queuedFoe are left as they are.
        this.doItT = -1;
        this.doItFoe = null;
        if (this.devourT >= 0) {
            endDevour();
        }
        this.embracing = false;
        setRikaFlag(FLAG_EMBRACE, false);
    }

    /** Guard: she steps between the owner and the attacker and takes her share of the hit. */
    void guard(class_1309 ownerE, class_1297 attacker, class_1282 src, float share) {
        // Counts the guard and adds the share to the total.
        guards++;
        this.guardedTotal += share;
        // The spot is 1.1 from the owner toward the attacker, measured flat. She teleports there
        // at floor height and keeps walking to it for 12 ticks.
        class_243 spot = ownerE.method_19538().method_1019(attacker.method_19538().method_1020(ownerE.method_19538())
                .method_18805(1.0, 0.0, 1.0).method_1029().method_1021(1.1));
        this.guardAt = spot;
        this.guardT = 12;
        this.method_5808(spot.field_1352, groundY(spot) + 0.2, spot.field_1350, this.method_36454(), 0.0f);
        face(attacker);
        act(ACT_SHIELD);
        CopyNet.fx(this, CopyNet.FX_RIKA, buf -> buf.writeByte(2));
        // The share is applied to her through a new class_1282 with the attacker, so it passes
        // through her own method_5643 filters.
        this.field_6008 = 0;
        this.method_5643(new class_1282(this.method_37908().method_30349().method_30530(class_7924.field_42534)
                .method_40290(class_8111.field_42348), attacker), share);
    }

    void recede() {
        // A second recede, or a recede after defeat, does nothing and does not restart the
        // countdown.
        if (mode() == MODE_RECEDE || mode() == MODE_DEFEATED) {
            return;
        }
        cancelOrders();
        setMode(MODE_RECEDE);
        CopyNet.fx(this, CopyNet.FX_RIKA, buf -> buf.writeByte(1));
    }

    void defeated() {
        // Defeat can still replace an ongoing recede, restarting the timer with the defeated
        // length.
        if (mode() == MODE_DEFEATED) {
            return;
        }
        cancelOrders();
        defeats++;
        setMode(MODE_DEFEATED);
        CopyNet.fx(this, CopyNet.FX_RIKA, buf -> buf.writeByte(5));
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // Damage is refused on the client and while receding or defeated. Four source types from
        // class_8111 are rejected outright.
        if (this.method_37908().field_9236 || mode() == MODE_RECEDE || mode() == MODE_DEFEATED) {
            return false;
        }
        if (source.method_49708(class_8111.field_42345) || source.method_49708(class_8111.field_42340)
                || source.method_49708(class_8111.field_42342) || source.method_49708(class_8111.field_42341)) {
            return false;
        }
        // The owner and the owner's spirits can't hurt her.
        class_1297 attacker2 = source.method_5529();
        // With CopyBreak.on("absorb") on, hits from the owner or from spirits whose
        // Spirits.ownerOf is the owner go through as well.
        if (attacker2 != null && owner != null && (owner.equals(attacker2.method_5667())
                || owner.equals(Spirits.ownerOf(attacker2)))
                && !CopyBreak.on("absorb")) {
            return false;
        }
        // Anger and flinch below depend on whether this call reports the hit as taken.
        boolean took = super.method_5643(source, amount);
        // A heavy hit angers her for 3s.
        if (took && amount >= 10.0f && !source.method_48789(class_8103.field_42242)) {
            // Anger needs at least 10 damage from a source outside tag field_42242, and lasts 60
            // ticks from now.
            angers++;
            this.angryUntil = this.field_6012 + 60;
            setRikaFlag(FLAG_ANGRY, true);
            CopyNet.fx(this, CopyNet.FX_RIKA, buf -> buf.writeByte(3));
        }
        // Flinch for 4 ticks unless shielding or busy with an order.
        if (took && this.act != ACT_SHIELD && amount >= 4.0f && this.doItT < 0
                && this.devourT < 0 && !this.embracing) {
            // Flinch needs at least 4 damage, and is skipped while shielding, in a Do-It or
            // devour, or embracing.
            this.hurtT = 4;
            act(ACT_HURT);
        }
        return took;
    }

    @Override
    public void method_6078(class_1282 source) {
        // On the server, death tells CopyTechnique and switches to defeated mode before the base
        // death handling runs.
        if (!this.method_37908().field_9236) {
            CopyTechnique.rikaDied(this);
            defeated();
        }
        super.method_6078(source);
    }

    @Override
    protected void method_6108() {
        // Counts field_6213 up on each call and removes her on the server once it reaches
        // DEFEATED_TICKS, matching the defeated mode length.
        if (++this.field_6213 >= DEFEATED_TICKS && !this.method_37908().field_9236) {
            this.method_5650(class_1297.class_5529.field_26998);
        }
    }

    protected class_1269 method_5992(class_1657 player, class_1268 hand) {
        // The client returns field_5812 at once; the server hands interaction to Feeding.interact.
        if (this.method_37908().field_9236) {
            return class_1269.field_5812;
        }
        return Feeding.interact(this, player, hand);
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    @Override
    protected void method_6087(class_1297 entity) {
        // Friendly entities are skipped, unless CopyBreak.on("push") is on.
        if (!CopyBreak.on("push") && friendly(entity)) {
            return;
        }
        super.method_6087(entity);
    }

    /** Owner, other Rikas and entities she can't affect (players on the client). */
    boolean friendly(class_1297 e) {
        // Uses the server owner field when it is set, else the synced id, so the check also works
        // on clients.
        UUID uuid = this.owner != null ? this.owner : trackedOwner();
        if (uuid != null && uuid.equals(e.method_5667())) {
            return true;
        }
        if (e instanceof RikaEntity) {
            return true;
        }
        // On the client every player counts as friendly. On the server, a class_1309 counts when
        // Techniques.canAffect rejects it.
        if (this.method_37908().field_9236) {
            return e instanceof class_1657;
        }
        return e instanceof class_1309 && !Techniques.canAffect(this, e, false);
    }

    public boolean method_5974(double distance) {
        return false;
    }

    public boolean method_17326() {
        return true;
    }

    @Override
    public boolean method_31746() {
        return false;
    }

    @Override
    public boolean method_5747(float fallDistance, float damageMultiplier, class_1282 damageSource) {
        return false;
    }

    @Nullable
    protected class_3414 method_5994() {
        return null;
    }

    protected class_3414 method_6011(class_1282 damageSource) {
        return CopySounds.VOICE;
    }

    protected class_3414 method_6002() {
        return CopySounds.RECEDE;
    }

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        // The owner is saved only when one is bound.
        if (this.owner != null) {
            tag.method_25927("RikaOwner", this.owner);
        }
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        // Restores the owner, and skips emerge so a reloaded Rika comes back active; setMode also
        // resets modeT.
        if (tag.method_25928("RikaOwner")) {
            bindSpirit(tag.method_25926("RikaOwner"), 0L);
        }
        if (mode() == MODE_EMERGE) {
            setMode(MODE_ACTIVE);
        }
    }

    /** Subtitle line to the owner, if enabled. */
    void say(String langKey) {
        // Sends the line only when the owner is a class_3222 and the rikaSubtitles config is on.
        if (ownerEntity() instanceof class_3222 p && cfg().rikaSubtitles) {
            p.method_7353(class_2561.method_43471(langKey), true);
        }
    }

    // --- GeckoLib ---
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base clip is chosen in order: the arms figure stops; emerge, recede and defeated
        // play and hold; embrace loops; then follow when moving, otherwise idle_hover. The emerge
        // blend length is 0 unless the pop switch is on.
        controllers.add(new AnimationController<>(this, "base", 4, state -> {
            if (armsDummy) {
                return PlayState.STOP;
            }
            int m = mode();
            state.getController().transitionLength(m == MODE_EMERGE && !CopyBreak.on("pop") ? 0 : 4);
            if (m == MODE_EMERGE) {
                return state.setAndContinue(RawAnimation.begin().thenPlayAndHold("animation.rika.emerge"));
            }
            if (m == MODE_RECEDE) {
                return state.setAndContinue(RawAnimation.begin().thenPlayAndHold("animation.rika.recede"));
            }
            if (m == MODE_DEFEATED || this.method_29504()) {
                return state.setAndContinue(RawAnimation.begin().thenPlayAndHold("animation.rika.defeated"));
            }
            if (rikaFlag(FLAG_EMBRACE)) {
                return state.setAndContinue(RawAnimation.begin().thenLoop("animation.rika.embrace"));
            }
            // She counts as moving when her squared velocity exceeds 0.004 or GeckoLib reports
            // movement.
            boolean moving = this.method_18798().method_37268() > 0.004
                    || state.isMoving();
            return state.setAndContinue(
                    RawAnimation.begin().thenLoop(moving ? "animation.rika.follow" : "animation.rika.idle_hover"));
        }));
        controllers.add(new AnimationController<>(this, "act", 2, state -> {
            int a = action();
            int seq = actionSeq();
            // With no act, an embrace or a mode other than active, the controller stops but still
            // records the sequence, so the next act counts as new.
            if (a == ACT_NONE || a == ACT_EMBRACE || mode() != MODE_ACTIVE) {
                this.clientActSeq = seq; // consume so a repeat later restarts
                return PlayState.STOP;
            }
            // A new sequence resets the controller, so the same clip plays again from its start.
            if (seq != this.clientActSeq) {
                // A repeated act replays the clip from the start.
                this.clientActSeq = seq;
                state.getController().forceAnimationReset();
            }
            // Ids past the end of the table are clamped to the last clip.
            String clip = ACTS[Math.min(ACTS.length - 1, a)];
            return state.setAndContinue(RawAnimation.begin().thenPlay("animation.rika." + clip));
        }));
        // The eye clip wins when FLAG_EYE or FLAG_ANGRY is set; the jaw clip plays only when
        // neither is set.
        controllers.add(new AnimationController<>(this, "face", 3, state -> {
            if (armsDummy) {
                return PlayState.STOP;
            }
            if (rikaFlag(FLAG_EYE) || rikaFlag(FLAG_ANGRY)) {
                return state.setAndContinue(RawAnimation.begin().thenPlayAndHold("animation.rika.eye_open"));
            }
            if (rikaFlag(FLAG_JAW)) {
                return state.setAndContinue(RawAnimation.begin().thenPlayAndHold("animation.rika.jaw_open"));
            }
            return PlayState.STOP; // eye stays closed
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public void clientAct(int a) {
        // Writes the packed value directly, leaving act and actT unchanged; only the sequence and
        // the synced entry move.
        this.actSeq++;
        this.field_6011.method_12778(ACTION, (this.actSeq << 8) | (a & 0xFF));
    }

    public void clientMode(int m) {
        // Sets the synced mode without resetting modeT.
        this.field_6011.method_12778(MODE, m);
    }

    void openEye() {
        // The eye flag keeps the face controller on eye_open, and the act plays the eye-open clip.
        setRikaFlag(FLAG_EYE, true);
        act(ACT_EYE_OPEN);
    }
}

package net.quatero.survival.curse;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import net.quatero.combat.Combat;
import net.quatero.domain.DomainManager;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.mission.MissionMob;
import net.quatero.survival.mission.Plots;
import net.quatero.survival.mission.Variants;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1347;
import net.minecraft.class_1352;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1394;
import net.minecraft.class_1399;
import net.minecraft.class_1400;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Base class for cursed-spirit mobs: a synced phase state machine driving the animations,
 * spirit ownership, mission bookkeeping and persistence.
 */
public abstract class CurseEntity extends class_1588 implements GeoEntity, Combat.Fighter, Spirits.Owned,
        MissionMob {

    // ---- shared phase ids (the animation/attack state machine; subclasses reuse them) ----
    public static final byte IDLE = 0, STALK = 1, WINDUP = 2, LUNGE = 3, BITE = 4, RECOVER = 5, STUN = 6;
    public static final byte SCREAM = 7;
    public static final byte HEAVY_WINDUP = 8, HEAVY_LEAP = 9;
    public static final byte HOWL = 10;
    public static final byte CHARGE = 11;
    public static final byte FLINCH = 12;
    public static final byte RETREAT = 13;

    public static final byte DORMANT = 14, AWAKEN = 15, CLING = 16, CURL = 17;

    public static final byte DROP = 18;
    public static final byte FLIPPED = 19;
    public static final byte ASK = 20;
    public static final byte RAGE = 21;
    public static final byte TATARI = 22;
    public static final byte EXPOSED = 23;

    public static final byte SUMMON = 24;
    public static final byte HATCH = 25, BLOCK = 26;
    public static final byte EMERGE = 27, BUGS = 28;
    public static final byte FLAME_WINDUP = 29, FLAME = 30, ERUPT_WINDUP = 31, ERUPT = 32, LAVA_WINDUP = 33;
    public static final byte FIST_WINDUP = 34, FIST = 35;
    public static final byte SIGN = 36, METEOR = 37;
    public static final byte HOP = 38;
    public static final byte GAZE = 39, BLINDED = 40;
    public static final byte SQUINT = 41;

    public static final byte SLASH = 42, THROW = 43, CATCH = 44, CAGE = 45, VANISH = 46, GROOM = 47, CONFUSED = 48;
    public static final byte UNMASK = 49;
    public static final byte CANDY_GO = 50, CANDY = 51, PUNISH = 52;
    public static final byte EAT_GO = 53, EAT = 54, ROOTS = 55;

    public static final byte FENCE = 56;
    public static final byte PULSE = 57, SHOOT = 58, SWEEP = 59, GUARD = 60;

    public static final byte WARP = 61;
    public static final byte TORRENT = 62, SWARM_CAST = 63, EEL_CAST = 64, CRAB_CAST = 65;
    public static final byte FLOAT_UP = 66, FLOATING = 67, SHIELD_UP = 68, SHIELD_HOLD = 69, BURST = 70, WAVE_CHARGE = 71, WAVE = 72;
    public static final byte BELLY = 73;
    public static final byte FLOOD = 74;
    public static final byte PUNCH = 75, PUNCH2 = 76, KICK = 77, TAUNT = 78, KNOCKED = 79;
    public static final byte GRAB = 80, HOLD = 81, FLEE = 82, LATCH = 83;
    public static final byte TOPPLE = 84, DOWN = 85, RISE = 86, POP = 87, UNDER = 88;
    public static final byte CAST = 89, LURE = 90, GULP = 91;
    public static final byte SWOOP = 92, STRETCH = 93, LICK = 94, SHOVE = 95, DIVE = 96, SKY_RISE = 97, SKY_HANG = 98, SKY_FALL = 99, HOP_CRUSH = 100;
    /**
     * New ids go after BIND and need a name at the same index in PHASE_NAMES. Ids must stay within
     * 0..127 to fit the synced byte.
     */
    public static final byte SPIT = 101, BIND = 102;

    // ---- phase ids → names, index = phase id ----
    public static final String[] PHASE_NAMES = {
            "idle", "stalk", "windup", "lunge", "bite", "recover", "stun", "scream",
            "heavy_windup", "heavy_leap", "howl", "charge", "flinch", "retreat",
            "dormant", "awaken", "cling", "curl",
            "drop", "flipped", "ask", "rage", "tatari", "exposed",
            "summon", "hatch", "block", "emerge", "bugs",
            "flame_windup", "flame", "erupt_windup", "erupt", "lava_windup", "fist_windup", "fist", "sign", "meteor", "hop", "gaze", "blinded", "squint",
            "slash", "throw", "catch", "cage", "vanish", "groom", "confused",
            "unmask", "candy_go", "candy", "punish", "eat_go", "eat", "roots",
            "fence", "pulse", "shoot", "sweep", "guard",
            "warp",
            "torrent", "swarm", "eel", "crab",
            "float", "float_hold", "shield", "shield_hold", "burst", "wave_charge", "wave", "belly", "death_swarm",
            "punch", "punch2", "kick", "taunt", "knocked",
            "grab", "hold", "flee", "latch",
            "topple", "down", "rise", "pop", "under",
            "cast", "lure", "gulp",
            "swoop", "stretch", "lick", "shove", "dive", "sky_rise", "sky_hang", "sky_fall", "hop_crush", "spit", "bind"
    };

    private static final class_2940<Byte> PHASE =
            class_2945.method_12791(CurseEntity.class, class_2943.field_13319);
    /** Entity id of what it faces (-1 none). */
    private static final class_2940<Integer> AIM =
            class_2945.method_12791(CurseEntity.class, class_2943.field_13327);
    /** Rule cue: serial, kind and duration packed into one synced int. */
    private static final class_2940<Integer> CUE =
            class_2945.method_12791(CurseEntity.class, class_2943.field_13327);

    /** Client-side hook for animation and effects. */
    public interface ClientHook {
        default void tick(CurseEntity e) {}
        default void phase(CurseEntity e, byte from, byte to) {}
        default void hurt(CurseEntity e) {}
        /** A rule cue was received for this body. */
        default void cue(CurseEntity e, int kind, int ticks) {}
    }
    /**
     * The default hook does nothing, so server-side calls and unset clients are harmless.
     */
    public static ClientHook CLIENT = new ClientHook() {};

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private int phaseTicks;
    public int clientPhaseAge;   // client age at the last phase change, like clientGripAge
    private byte clientPrev = IDLE;

    /** Set while this curse is part of a mission. */
    @Nullable
    private UUID mission;

    /** Marks this curse as a mission objective. */
    private boolean objective;

    /** Roams the open world. Off by default. */
    private boolean wild;

    /** Age at the last successful hurt. Starts far in the past so a fresh curse already counts
     *  as out of combat. */
    private int lastHurtAge = Integer.MIN_VALUE / 2;

    /** The last live target, kept so it can be re-acquired after it is lost. */
    @Nullable
    private UUID lastFoe;              // saved with the entity
    /**
     * Counts only while lastFoe is set and no live target exists.
     */
    private int foeLost;               // ticks since lastFoe was last the live target

    /** Recent phase changes and strikes, for debugging. */
    public final ArrayDeque<long[]> phaseLog  = new ArrayDeque<>();
    /**
     * Phase entries hold tick and phase, capped at 96. Strike entries hold tick, phase, damage
     * times 100 and target id, capped at 64.
     */
    public final ArrayDeque<long[]> strikeLog = new ArrayDeque<>();

    // ---- ownership ----
    private static final class_2940<Optional<UUID>> OWNER =
            class_2945.method_12791(CurseEntity.class, class_2943.field_13313);
    private static final class_2940<Boolean> GRIPPED =
            class_2945.method_12791(CurseEntity.class, class_2943.field_13323);
    /** Appearance variant, synced and saved. 0 = plain. */
    private static final class_2940<Byte> VARIANT =
            class_2945.method_12791(CurseEntity.class, class_2943.field_13319);
    /** Client age when the gripped flag was set, -1 when not gripped. */
    public int clientGripAge = -1;
    /** Summon serial: 0 when unowned. */
    private long serial;
    /** Entity id the owner ordered this spirit to attack, -1 for no order. Server-side only. */
    private int focusId = -1;
    /**
     * Countdown to the next foe rescan; 0 forces a rescan.
     */
    private int retarget;
    /** Ticks spent without a resolvable owner; after 60 the spirit is discarded. */
    private int ownerLost;
    /** Position the owner ordered this spirit to hold, or null. */
    @Nullable private class_243 hold;
    /**
     * Server-side copy; the client reads the synced GRIPPED flag instead.
     */
    private boolean gripped;
    private int cueSerial;

    protected CurseEntity(class_1299<? extends CurseEntity> type, class_1937 world) { super(type, world); }

    /** Stamp hp/speed/armor, top up to max, grant xp. */
    protected void applyStats(float hp, float speed, float armor, int xp) {
        set(class_5134.field_23716, hp);
        set(class_5134.field_23719, speed);
        set(class_5134.field_23724, armor);
        // Health is set after the attributes so it fills the new maximum.
        method_6033(method_6063());
        field_6194 = xp;
    }

    /** Sets an attribute's base value, if the attribute is present. */
    private void set(class_1320 attr, double value) {
        var inst = method_5996(attr);
        // An attribute the type lacks is skipped silently.
        if (inst != null) inst.method_6192(value);
    }

    /** The live curse config. */
    static CurseConfig cfg() {
        return Curses.CONFIG;
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(PHASE, IDLE);
        field_6011.method_12784(AIM, -1);
        field_6011.method_12784(OWNER, Optional.empty());
        field_6011.method_12784(GRIPPED, false);
        field_6011.method_12784(CUE, 0);
        field_6011.method_12784(VARIANT, Variants.NONE);
    }

    public byte variant() { return field_6011.method_12789(VARIANT); }

    public void setVariantRaw(byte v) { field_6011.method_12778(VARIANT, v); }

    public int clientCueAge = -1;

    /** Sends a rule cue to clients. A rolling serial is packed in so that the same cue twice
     *  still changes the synced value. */
    public void ruleCue(int kind, int ticks) {
        cueSerial = (cueSerial + 1) & 0x7F;   // same kind twice must still change the synced int
        // Layout of the synced int: a 7-bit serial in bits 24 to 30, so the value never goes
        // negative; kind in bits 16 to 23; ticks clamped to 0..65535 in the low 16 bits. For
        // example, serial 3, kind 5 and 40 ticks pack to 0x03050028.
        field_6011.method_12778(CUE, (cueSerial << 24) | (kind & 0xFF) << 16 | Math.min(0xFFFF, Math.max(0, ticks)));
    }

    /** Kind of the current cue. */
    public int cueKind() { return (field_6011.method_12789(CUE) >> 16) & 0xFF; }

    /** Duration of the current cue in ticks. */
    public int cueTicks() { return field_6011.method_12789(CUE) & 0xFFFF; }

    /** Ticks left of the current cue, as seen by the client. */
    public int cueLeft() {
        // The client counts down from the age at which the cue arrived. For example, 40 ticks
        // received at age 100 and read at age 130 leaves 10; before any cue it returns 0.
        return clientCueAge < 0 ? 0 : Math.max(0, cueTicks() - (field_6012 - clientCueAge));
    }

    // ---------------- owner ----------------

    @Override @Nullable
    public UUID spiritOwner() { return field_6011.method_12789(OWNER).orElse(null); }

    public boolean owned() { return field_6011.method_12789(OWNER).isPresent(); }

    @Override
    public long spiritSerial() { return serial; }

    @Override
    public void bindSpirit(@Nullable UUID owner, long serial) {
        field_6011.method_12778(OWNER, Optional.ofNullable(owner));
        // The serial is forced to 0 when unbinding, so unowned spirits always report 0.
        this.serial = owner == null ? 0 : serial;
        // Any standing order is dropped on a new binding.
        focusId = -1;
        hold = null;
        method_5980(null);
        // An owned spirit is persistent and leaves its mission.
        if (owner != null) { method_5971(); setMission(null); setObjective(false); }
    }

    /** Stores the owner's order: an entity to attack and/or a position to hold. */
    @Override
    public void spiritOrder(int focus, @Nullable class_243 hold) {
        this.focusId = focus;
        this.hold = hold;
        retarget = 0;    // re-pick the foe on the next owned tick
    }
    /** The standing attack order, -1 for none. */
    public int spiritFocus() { return focusId; }
    @Nullable public class_243 spiritHold() { return hold; }

    /** Gripped: stop moving, drop the target and hold the stun phase. */
    @Override
    public void setGripped(boolean g) {
        gripped = g;
        field_6011.method_12778(GRIPPED, g);
        if (g) {
            method_5942().method_6340();
            method_5980(null);
            method_18799(class_243.field_1353);
            setPhase(STUN);
        } else if (method_5805()) {
            // Only a live curse returns to IDLE on release.
            setPhase(IDLE);
        }
    }

    @Override
    public boolean gripped() {
        // The client reads the synced flag.
        return method_37908().field_9236 ? field_6011.method_12789(GRIPPED) : gripped;
    }

    /** The owner, if it is loaded and alive on the server. */
    @Nullable
    public class_1309 ownerEntity() {
        var id = spiritOwner();
        // This returns null on the client and for an owner that is unloaded or dead. ownedTick
        // then treats the spirit as ownerless.
        if (id == null || !(method_37908() instanceof class_3218 sw)) return null;
        var e = sw.method_14190(id);
        return e instanceof class_1309 l && e.method_5805() ? l : null;
    }

    /** Gives a spawned minion this curse's mission and owner. */
    public void adoptMinion(CurseEntity m) {
        m.setMission(this.mission());
        var owner = spiritOwner();
        // A minion shares this curse's serial as well as its owner. Unowned parents pass only the
        // mission.
        if (owner != null) m.bindSpirit(owner, spiritSerial());
    }

    /** True if {@code e} is a spirit bound to the same owner. */
    public boolean sameOwner(@Nullable class_1297 e) {
        var mine = spiritOwner();
        return mine != null && e instanceof Spirits.Owned o && mine.equals(o.spiritOwner());
    }

    /** Friendly-fire gate: an owned spirit never hits its owner or the owner's other spirits. */
    public boolean canHarm(class_1309 e) {
        // The cast to Object lets the identity check compile between the two declared types. A
        // dead target is never harmable.
        if (e == (Object) this || !e.method_5805()) return false;
        var mine = spiritOwner();
        if (mine == null) return true;                                  // unowned curses may hit anything
        if (mine.equals(e.method_5667()) || sameOwner(e)) return false;
        var owner = ownerEntity();
        // With the owner unloaded, anything that is not the owner or a fellow spirit may be hit.
        return owner == null || Techniques.canAffect(owner, e, false);
    }

    @Override
    public boolean method_18395(class_1309 t) {
        // Unowned curses keep the base targeting rules; owned ones also pass the friendly-fire
        // gate.
        return super.method_18395(t) && (!owned() || canHarm(t));
    }

    /** Picks a foe for an owned spirit, relative to its owner {@code o}. */
    @Nullable
    private class_1309 pickFoe(class_1309 o) {
        var cur = method_5968();
        // An explicit order comes first.
        if (focusId >= 0) {
            var pick = method_37908().method_8469(focusId);
            // A dead, missing or unharmable ordered target ends the order for good.
            if (pick instanceof class_1309 f && f.method_5805() && canHarm(f)) return f;
            focusId = -1;    // target gone or invalid: the order is done
        }
        // Keep the current target between rescans (every 10 ticks) while it stays near the owner.
        if (--retarget > 0 && cur != null && cur.method_5805() && canHarm(cur)
                && cur.method_5858(o) < 24 * 24) return cur;
        retarget = 10;
        var hurt = o.method_6065();                                 // what last hurt the owner
        if (hurt != null && hurt.method_5805() && canHarm(hurt)) return hurt;
        var strike = o.method_6052();                               // what the owner recently attacked
        // An owner's own strike counts only if it landed within the last 200 ticks, about 10
        // seconds.
        if (strike != null && strike.method_5805() && canHarm(strike) && o.field_6012 - o.method_6083() < 200) return strike;
        // Otherwise the nearest mob targeting the owner.
        class_1309 best = null; double d = 256;
        for (var mob : method_37908().method_8390(class_1308.class, o.method_5829().method_1014(16),
                m -> m.method_5968() == o && m.method_5805())) {
            double dd = mob.method_5858(o);
            if (dd < d && canHarm(mob)) { d = dd; best = mob; }
        }
        // Finally, whatever last hurt this spirit.
        var attacker = method_6065();
        if (best == null && attacker != null && attacker.method_5805() && canHarm(attacker)) best = attacker;
        return best;
    }

    /** Owned behaviour: fight the owner's foes, otherwise hold the ordered position or follow
     *  the owner. */
    private void ownedTick() {
        var o = ownerEntity();
        if (o == null) {
            // No owner in reach and no domain: discard after 60 ticks.
            if (DomainManager.owned(method_5667()) == null && ++ownerLost >= 60
                    && !method_37908().field_9236) method_31472();
            return;
        }
        ownerLost = 0;
        var foe = pickFoe(o);
        method_5980(foe);
        if (foe == null && !flies()) {
            if (hold != null) {
                if (method_5707(hold) > 4 && field_6012 % 5 == 0)
                    method_5942().method_6337(hold.field_1352, hold.field_1351, hold.field_1350, 1.1);
                return;
            }
            double dd = method_5858(o);
            if (field_6012 % 5 == 0) {
                // The spirit follows only past 3.5 blocks (12.25 squared) and re-paths only every
                // 5 ticks.
                if (dd > 3.5 * 3.5) {
                    // The spot sits 2.5 blocks behind the owner's yaw direction, before the
                    // sideways spread.
                    var dir = class_243.method_1030(0f, o.method_36454());
                    var spot = o.method_19538().method_1019(dir.method_1021(-2.5))
                            .method_1031((serial % 3 - 1) * 1.5, 0, 0);   // spread spirits sideways by serial
                    // Walk speed rises to 1.4 beyond 12 blocks (144 squared); otherwise it is
                    // 1.05.
                    method_5942().method_6337(spot.field_1352, spot.field_1351, spot.field_1350, dd > 12 * 12 ? 1.4 : 1.05);
                } else method_5942().method_6340();   // close enough — stop
            }
            method_5988().method_6226(o, 20, 20);
        }
    }

    @Override
    public boolean method_31746() { return !owned() && super.method_31746(); }

    public byte phase() { return field_6011.method_12789(PHASE); }

    /** Sets the entity this curse faces (or none, null). */
    public void setAim(@Nullable class_1297 who) { field_6011.method_12778(AIM, who == null ? -1 : who.method_5628()); }
    public int aimId() { return field_6011.method_12789(AIM); }

    /** Ticks since the last phase change (server side). */
    public int phaseTicks() { return phaseTicks; }

    /** Name of a phase id, "?id" if unknown. */
    public static String phaseName(byte id) {
        return id >= 0 && id < PHASE_NAMES.length ? PHASE_NAMES[id] : "?" + id;
    }

    public void setPhase(byte phase) {
        byte old = phase();
        // This does nothing for an unchanged phase and on the client. Phases change only on the
        // server and reach clients through the synced byte.
        if (old == phase || method_37908().field_9236) return;
        field_6011.method_12778(PHASE, phase);
        // phaseTicks restarts only on a real change, so repeated setPhase calls with the same id
        // don't reset the timer.
        phaseTicks = 0;
        // With no server, log entries are stamped 0.
        long now = method_5682() == null ? 0 : method_5682().method_3780();
        phaseLog.addLast(new long[]{now, phase});
        while (phaseLog.size() > 96) phaseLog.removeFirst();
        var snd = soundFor(old, phase);   // most phases have no sound
        if (snd != null) method_5783(snd, soundVolume(phase), method_6017());
    }

    /** Sound played when entering a phase; none by default. */
    @Nullable protected class_3414 phaseSound(byte from, byte to) { return null; }
    /** The phase sound, muted for warning sounds unless the "warnsound" break is on. */
    @Nullable public class_3414 soundFor(byte from, byte to) {
        var s = phaseSound(from, to);
        // A sound listed as a warning sound plays only while the "warnsound" break is on.
        return s != null && Curses.WARN_SOUNDS.contains(s)
                && !CurseBreak.on("warnsound") ? null : s;
    }

    /** Caps a startup duration by the configured limit, or by 4 ticks with the "windup" break on. */
    public static int startup(int ticks) {
        if (CurseBreak.on("windup")) return Math.min(ticks, 4);
        // A negative configured limit clamps to 0. For example, 30 ticks with a limit of 20 gives
        // 20, and with a limit of -5 gives 0.
        return Math.min(ticks, Math.max(0, Curses.CONFIG.curseStartupTicks));
    }

    protected float soundVolume(byte phase) { return 1f; }

    @Override
    public void method_5674(class_2940<?> key) {
        super.method_5674(key);
        if (GRIPPED.equals(key) && method_37908().field_9236)
            clientGripAge = field_6011.method_12789(GRIPPED) ? field_6012 : -1;
        // A value of 0 is the registered default, so the first sync of a fresh body fires no cue.
        if (CUE.equals(key) && method_37908().field_9236 && field_6011.method_12789(CUE) != 0) {
            clientCueAge = field_6012;
            CLIENT.cue(this, cueKind(), cueTicks());
        }
        if (PHASE.equals(key) && method_37908().field_9236) {
            byte now = phase();
            // clientPrev is what this client last saw, so on the first sync the transition is
            // reported from IDLE.
            CLIENT.phase(this, clientPrev, now);
            clientPrev = now;
            clientPhaseAge = field_6012;
        }
    }

    @Override @Nullable public UUID mission() { return mission; }
    @Override public void setMission(@Nullable UUID id) { mission = id; }
    @Override public boolean isObjective() { return objective; }
    @Override public void setObjective(boolean v) { objective = v; }

    /** True if {@code e} is a curse that belongs to a mission. */
    public static boolean inMission(@Nullable class_1297 e) {
        return e instanceof CurseEntity c && c.mission != null;
    }

    /** True while this curse is in the mission world. */
    public boolean inMissionWorld() {
        return this.method_37908().method_27983() == Plots.WORLD;
    }

    public boolean wild() { return wild; }
    public void setWild(boolean v) { wild = v; }

    /** Idle wild curses in the overworld may vanish in daylight under open sky, when no
     *  player is within 16 blocks. */
    private void dayFade() {
        if (!wild || owned() || mission != null || method_5947() || method_5968() != null) return;
        if (field_6012 % 20 != 0 || !Curses.CONFIG.wild.dayFade) return;
        var world = method_37908();
        if (world.method_27983() != class_1937.field_25179 || !world.method_8530() || !world.method_8311(method_24515())) return;
        // Checks run once a second with a 1-in-20 chance, so a fading curse lasts about 400 ticks
        // on average.
        if (field_5974.method_43048(20) == 0 && world.method_18460(this, 16) == null) method_31472();
    }

    /** No despawning in the mission world or while owned. */
    @Override
    public void method_5982() {
        // This returns before the base despawn logic, so an owned or mission-world curse never
        // reaches it.
        if (inMissionWorld() || owned()) { field_6278 = 0; return; }
        super.method_5982();
    }

    @Override
    public boolean method_5947() { return super.method_5947() || inMissionWorld(); }

    @Override
    public boolean method_5643(class_1282 src, float amount) {
        boolean hit = super.method_5643(src, amount);
        if (hit) lastHurtAge = field_6012;   // regen waits after a real hit
        return hit;
    }

    /** Damaged within the last {@code ticks}. */
    public boolean hurtWithin(int ticks) { return field_6012 - lastHurtAge <= ticks; }

    /** True once per hit, within 2 ticks of it. */
    private int seenHurt = Integer.MIN_VALUE / 2;
    protected boolean newHurt() {
        // The Integer.MIN_VALUE / 2 starting values keep field_6012 minus the age from
        // overflowing, so a fresh curse reads as long past. Each hit is reported once, and only if
        // this is called within 2 ticks of it. A hit at age 100 gives true at 101 and false at
        // 102.
        if (lastHurtAge != seenHurt && field_6012 - lastHurtAge <= 2) {
            seenHurt = lastHurtAge;
            return true;
        }
        return false;
    }

    @Override
    protected void method_5958() {
        // Gripped: no AI, no regen, only vertical motion.
        if (gripped) {
            method_5942().method_6340();
            method_18799(method_18798().method_18805(0, 1, 0));
            return;
        }
        super.method_5958();
        phaseTicks++;
        var cfg = cfg();
        // Regen runs once every 20 ticks, never for owned spirits, and only after regenAfterTicks
        // without a real hit.
        if (method_5805() && method_6032() < method_6063() && field_6012 % 20 == 0
                && (field_6012 - lastHurtAge >= cfg.regenAfterTicks) && !owned())
            method_6025(cfg.regenPerSec);   // once per second, out of combat
        if (owned()) ownedTick();
        else {
            dayFade();
            if (reacquires()) reacquireFoe();
            // Fight back against an owned curse that just hurt this one.
            var tgt = method_6065();
            // A curse retaliates against an owned curse only within 40 ticks of being hurt, and
            // only if it isn't already targeting it.
            if (tgt instanceof CurseEntity c && c.owned() && c.method_5805()
                    && method_5968() != tgt && hurtWithin(40)) method_5980(tgt);
        }
    }

    /** Whether this curse re-targets its last foe after losing it. */
    protected boolean reacquires() { return true; }

    public boolean countsAsKill() { return true; }
    private void reacquireFoe() {
        if (!(method_37908() instanceof class_3218 world)) return;
        var now = method_5968();
        // A live target refreshes lastFoe and resets the give-up counter each tick.
        if (now != null && now.method_5805()) { lastFoe = now.method_5667(); foeLost = 0; return; }
        if (lastFoe == null) return;                             // never had a foe
        // After 200 ticks without a live target the foe is forgotten.
        if (++foeLost > 200) { lastFoe = null; return; }         // give up after 200 ticks
        var cand = world.method_14190(lastFoe);
        // A player excluded by either player check, or a foe beyond 40 blocks (1600 squared), is
        // skipped without counting as failure, so a later tick may still pick it up.
        if (!(cand instanceof class_1309 foe) || !foe.method_5805()
                || (foe instanceof class_1657 p && (p.method_7337() || p.method_7325()))
                || method_5858(foe) > 40 * 40) return;
        method_5980(foe);
    }

    @Override
    protected void method_5959() {
        field_6201.method_6277(0, new class_1347(this));
        field_6201.method_6277(1, new FightGoal());
        if (wanders()) field_6201.method_6277(6, new class_1394(this, 0.8));
        field_6201.method_6277(7, new class_1361(this, class_1657.class, 12f));
        field_6201.method_6277(8, new class_1376(this));
        // Subclasses that opt out keep the movement and look goals but get no target goals.
        if (!vanillaTargeting()) return;
        field_6185.method_6277(1, new class_1399(this, CurseEntity.class));
        // The predicate is re-evaluated on use, so a curse that becomes owned stops picking
        // players here.
        field_6185.method_6277(2, new class_1400<>(this, class_1657.class, true, p -> !owned()));
    }

    protected boolean vanillaTargeting() { return true; }
    protected boolean wanders() { return !flies(); }      // flyers don't wander
    protected boolean flies() { return false; }
    @Override public boolean method_5747(float f, float mul, class_1282 src) { return !flies() && super.method_5747(f, mul, src); }

    /** The per-class AI — target is guaranteed non-null and alive. */
    protected abstract void fight(class_1309 target);

    /** Phase to enter when the stun ends during a fight. */
    protected byte afterStun() { return STALK; }

    /** Called once when the fight stops. */
    protected void disengage() {}

    /** If true, the phase is not reset to IDLE when the fight stops. */
    protected boolean keepPhaseOnStop() { return false; }

    private final class FightGoal extends class_1352 {
        /**
         * Claiming these three flags pauses lower-priority goals that use them while a fight runs.
         */
        FightGoal() { method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                class_1352.class_4134.field_18407)); }

        @Override public boolean method_6264() {
            var t = method_5968();
            return t != null && t.method_5805();
        }

        @Override public boolean method_6266() { return method_6264(); }
        @Override public boolean method_38846() { return true; }

        @Override public void method_6270() {
            method_5942().method_6340();
            disengage();
            // A dead curse keeps its phase so the death animation is not overridden.
            if (method_5805() && !keepPhaseOnStop()) setPhase(IDLE);
        }

        @Override public void method_6268() {
            var t = method_5968();
            if (t == null) return;
            // While staggered, STUN is held and movement stopped. When the stagger ends, the phase
            // moves to afterStun() before fight resumes.
            if (Combat.staggered(CurseEntity.this)) {
                if (phase() != STUN) setPhase(STUN);
                method_5942().method_6340();
                return;
            }
            if (phase() == STUN) setPhase(afterStun());
            fight(t);
        }
    }

    /** Melee hit with optional knockback; logs the strike. Returns whether damage landed. */
    public boolean strike(class_1309 t, float amount, double knockback) {
        if (Combat.staggered(this)) return false;
        if (!t.method_5805() || method_37908().field_9236 || !canHarm(t)) return false;
        // If the damage is refused, there is no knockback, no log entry and the result is false.
        if (!t.method_5643(method_48923().method_48812(this), amount)) return false;
        method_5723(this, t);
        method_6114(t);
        if (knockback > 0) {
            // The direction passed is attacker minus target.
            t.method_6005(knockback, method_23317() - t.method_23317(), method_23321() - t.method_23321());
            t.field_6037 = true;
        }
        // Damage is stored times 100, rounded, so 4.5 is logged as 450.
        strikeLog.addLast(new long[]{method_5682() == null ? 0 : method_5682().method_3780(), phase(), Math.round(amount * 100), t.method_5628()});
        while (strikeLog.size() > 64) strikeLog.removeFirst();
        return true;
    }

    /** Unit flat direction to a point (zero → current facing). */
    protected class_243 flatTo(class_243 to) {
        var d = new class_243(to.field_1352 - method_23317(), 0, to.field_1350 - method_23321());
        // Below a squared length of 1.0E-6 (about 0.001 blocks), current facing is used instead of
        // normalising a near-zero vector.
        return d.method_1027() < 1.0E-6 ? class_243.method_1030(0f, method_36454()) : d.method_1029();
    }

    protected void face(class_1309 t) { JujutsuNpc.face(this, t); }

    /** True if the hitbox grown by {@code grow} intersects t's hitbox. */
    protected boolean touching(class_1309 t, double grow) {
        return method_5829().method_1014(grow).method_994(t.method_5829());
    }

    // ---- death ----

    @Override
    protected void method_6108() {
        field_6213++;
        // Math.max keeps a zero or negative dustTicks from delaying removal. With the "dust" break
        // on, the body stays.
        if (field_6213 >= Math.max(1, dustTicks()) && !method_37908().method_8608() && !method_31481()
                && !CurseBreak.on("dust")) {
            method_5650(class_1297.class_5529.field_26998);
        }
    }

    /** Story bosses: finger bearers and the cursed womb. */
    public boolean storyCap() { return this instanceof FingerBearer || this instanceof CursedWomb; }

    /** Death ticks before the body is removed. */
    public int dustTicks() { return cfg().dustTicks; }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_37908().field_9236) CLIENT.tick(this);
    }

    @Override
    public void method_48922(class_1282 src) {
        super.method_48922(src);
        if (method_37908().field_9236) CLIENT.hurt(this);
    }

    @Override protected class_3414 method_6011(class_1282 src) { return Curses.S_HURT; }
    @Override protected class_3414 method_6002() { return Curses.S_DUST; }

    // ---- persistence ----

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        if (mission != null) nbt.method_25927("Mission", mission);
        if (objective) nbt.method_10556("Objective", true);
        if (wild) nbt.method_10556("Wild", true);
        // The plain variant NONE is not written.
        if (variant() != Variants.NONE) nbt.method_10567("Variant", variant());
        if (lastFoe != null) nbt.method_25927("LastFoe", lastFoe);
        var owner = spiritOwner();
        if (owner != null) { nbt.method_25927("SpiritOwner", owner); nbt.method_10544("SpiritSerial", serial); }
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        mission = nbt.method_25928("Mission") ? nbt.method_25926("Mission") : null;
        // A subclass whose default is true stays an objective whatever was saved.
        objective = nbt.method_10577("Objective") || defaultObjective();
        wild = nbt.method_10577("Wild");
        setVariantRaw(nbt.method_10571("Variant"));
        // With no saved LastFoe, the field keeps its current value.
        if (nbt.method_25928("LastFoe")) lastFoe = nbt.method_25926("LastFoe");
        // This must stay after the mission and objective reads, because bindSpirit clears both for
        // an owner. An owned spirit therefore always loads without a mission.
        if (nbt.method_25928("SpiritOwner")) bindSpirit(nbt.method_25926("SpiritOwner"), nbt.method_10537("SpiritSerial"));
    }

    protected boolean defaultObjective() { return false; }

    // ---- GeckoLib: one controller, phase → animation ----

    /** Animation for a phase. */
    protected abstract RawAnimation animation(byte phase, boolean moving);
    protected abstract RawAnimation death();

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // There are 3 ticks of transition between animations. death() replaces the phase animation
        // once the death check holds.
        controllers.add(new AnimationController<>(this, "main", 3, state ->
                state.setAndContinue(method_29504() ? death() : animation(phase(), state.isMoving()))));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}

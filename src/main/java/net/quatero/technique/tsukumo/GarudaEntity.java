/*
 * Drives a companion entity whose movement is scripted on the server: a synced mode value decides,
 * each server tick, how it moves and acts around its owner, and packed synced integers carry
 * level, telegraph and action-clip data to the client animations. Commands such as setStance,
 * launch, recall and crumble change the mode, and the tick then glides the entity toward anchor
 * points computed from the owner, runs the free-stance tail-strike cycle or the ball flight, or
 * hands the bind modes to Bind. The owner's technique state stores this entity's UUID, and the
 * tick discards any instance that no longer matches it or whose owner stays missing. allowDamage
 * keeps running damage totals that can cancel a ball cast or release a bind. On the client, two
 * animation controllers read MODE and ACTION to pick a looping base clip and to replay one-shot
 * clips.
 */
package net.quatero.technique.tsukumo;

import java.util.Comparator;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1924;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_6025;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The owner's Garuda companion. The synced {@link #MODE} field drives both the
 * scripted server-side movement in {@link #method_5773()} and the base animation.
 */
public class GarudaEntity extends class_1314 implements class_6025, GeoEntity {

    /* ---- modes ---- */
    public static final int M_COIL = 0; // resting at the owner's shoulder
    public static final int M_FREE = 1; // free stance, circles the focus
    public static final int M_BALL_SET = 2; // folding for ball
    public static final int M_BALL = 3; // folded
    public static final int M_BALL_FLY = 4; // flying as ball
    public static final int M_RETURN = 5; // returning to owner
    public static final int M_WHIP = 6; // gripping owner's arm
    public static final int M_WHIRL = 7; // spinning above the owner
    public static final int M_BIND_FLY = 8; // flying to catch
    public static final int M_BIND = 9; // gripping target
    public static final int M_CRUMBLED = 10; // crumbled
    public static final int M_EMERGE = 11; // emerging after spawn
    public static final int M_ABSORBED = 12; // drawn into the owner

    /* ---- sync fields ---- */
    public static final class_2940<Integer> MODE = class_2945.method_12791(GarudaEntity.class, class_2943.field_13327);
    /**
     * Network id of the owner, synced so clients can resolve it; -1 means none. The server
     * rewrites it every tick from the resolved owner.
     */
    public static final class_2940<Integer> OWNER_ID = class_2945.method_12791(GarudaEntity.class, class_2943.field_13327);
    /**
     * Network id of the entity the bird is circling or striking, or -1 when there is none, as
     * written by focus().
     */
    public static final class_2940<Integer> FOCUS = class_2945.method_12791(GarudaEntity.class, class_2943.field_13327);
    /**
     * Packs the ball level into the low 8 bits and the mass (0 to 100, as a percentage) into the
     * bits above; see level(int, float).
     */
    public static final class_2940<Integer> LEVEL = class_2945.method_12791(GarudaEntity.class, class_2943.field_13327);
    /**
     * Packs the telegraph kind into the bits above the low byte and its remaining ticks into the
     * low byte; the server tick counts the low byte down.
     */
    public static final class_2940<Integer> TELE = class_2945.method_12791(GarudaEntity.class, class_2943.field_13327);
    /**
     * Packs an action sequence counter into the upper 24 bits and a clip index into ACTS in the
     * low 8 bits, so the client can tell a repeat of the same clip from a clip that is still
     * playing.
     */
    public static final class_2940<Integer> ACTION = class_2945.method_12791(GarudaEntity.class, class_2943.field_13327);

    /* ---- telegraph kinds ---- */
    public static final int TELE_TAIL = 1;
    public static final int TELE_FOLD = 2;
    public static final int TELE_WINGS = 3;
    public static final int TELE_WINDUP = 4;

    /* ---- action clips ---- */
    public static final int ACT_NONE = 0;
    public static final int ACT_SNAP = 1;
    public static final int ACT_SCREECH = 2;
    public static final int ACT_HURT = 3;
    public static final int ACT_EMERGE = 4;
    public static final int ACT_TUCK = 5;
    /**
     * Indexed by the ACT_ constants; the empty entry at index 0 matches ACT_NONE, and the act
     * controller stops on index 0 or anything past the end.
     */
    public static final String[] ACTS = {"", "snap", "screech", "hurt", "emerge", "tuck"};

    /* ---- server-only state ---- */
    @Nullable
    private UUID owner;
    /**
     * Reset to 0 by setMode and incremented once per server tick before the mode switch, so the
     * first tick in a new mode sees 1.
     */
    private int modeT; // ticks in current mode
    /**
     * Countdown between scans for aggressors in freeTarget; it starts at 0, so the first call
     * scans at once.
     */
    private int retarget;
    private int tailT; // free-mode tail-strike cadence
    private int freeAngle0;

    /**
     * Both totals grow in allowDamage and are cleared when they trip their thresholds or when
     * resetTaken runs.
     */
    private float bindTaken; // bind-break damage accumulator
    private float foldTaken; // fold-interrupt accumulator

    /**
     * Unit flight direction and start point set by launch; tickBall gives up and returns when the
     * direction is absent.
     */
    @Nullable
    private class_243 ballDir;
    @Nullable
    private class_243 ballFrom;

    /**
     * Ball level set by launch; it scales damage, knockback, crater size and blast radius in
     * tickBall.
     */
    private int ballLevel;
    private double ballDist;
    /**
     * Network ids of entities already struck by the current throw, so a target caught by
     * overlapping sweep boxes on later ticks is not hit twice.
     */
    private final java.util.Set<Integer> pierced = new java.util.HashSet<>();
    private int quickReform;

    /* ---- shared client state ---- */
    public int clientModeAge;
    /**
     * Client-side bookkeeping for animations; clientActionSeq starts at -1 so the first synced
     * sequence always forces a reset.
     */
    public int clientLastMode = -1;
    public int clientActionSeq = -1;
    /* ---- geckolib ---- */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /* ---- instrumentation ---- */
    public static int tailHits, ballHits, ballStops, crumbles, intercepts;

    /**
     * Consecutive server ticks without a valid owner; after more than 40 the entity discards
     * itself.
     */
    private int lostT;

    /**
     * Movement comes from glide and tickBall rather than normal AI, so the constructor sets up the
     * entity flags before any tick runs.
     */
    public GarudaEntity(class_1299<? extends class_1314> type, class_1937 world) {
        super(type, world);
        this.field_6194 = 0;
        this.field_5960 = true;
        this.method_5875(true);
    }

    /**
     * Health, armor and toughness come from the module config at the moment this is called; the
     * other three attributes are fixed values.
     */
    public static class_5132.class_5133 createAttributes() {
        StarRageConfig k = TsukumoModule.CONFIG;
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, k.garudaHp)
                .method_26868(class_5134.field_23724, k.garudaArmor)
                .method_26868(class_5134.field_23725, k.garudaToughness)
                .method_26868(class_5134.field_23719, 0.4)
                .method_26868(class_5134.field_23720, 0.6)
                .method_26868(class_5134.field_23718, 1.0);
    }

    /**
     * Shorthand for the shared module config, which is read fresh on each call, so config values
     * are taken per tick rather than cached.
     */
    static StarRageConfig cfg() {
        return TsukumoModule.CONFIG;
    }

    /* ---- boilerplate ---- */

    @Override protected void method_5693() {
        // Defaults: MODE starts at M_EMERGE so a new entity animates as emerging, and -1 for
        // OWNER_ID and FOCUS means no entity, matching focus(null).
        super.method_5693();
        field_6011.method_12784(MODE, M_EMERGE);
        field_6011.method_12784(OWNER_ID, -1);
        field_6011.method_12784(FOCUS, -1);
        field_6011.method_12784(LEVEL, 0);
        field_6011.method_12784(TELE, 0);
        field_6011.method_12784(ACTION, 0);
    }

    protected void method_5959() { /* AI runs from tick() */ }

    @Override
    @Nullable
    public UUID method_6139() {
        return owner;
    }
    public class_1924 method_48926() { return method_37908(); }

    /**
     * Resolves the stored UUID through the server world, so it returns null on the client, and
     * also when the entity is missing, dead or removed, or is not a living entity.
     */
    @Nullable
    public class_1309 owner() {
        if (owner == null || !(method_37908() instanceof class_3218 sl)) return null;
        return sl.method_14190(owner) instanceof class_1309 le && le.method_5805() && !le.method_31481() ? le : null;
    }

    /* ---- spawn / dismiss ---- */

    /**
     * Spawns a fresh Garuda at the owner's back, replacing any existing one,
     * and plays the emerge clip.
     * @param reform selects the reform variant of the spawn effect
     */
    @Nullable
    static GarudaEntity spawnFor(class_1309 e, StarRageTechnique.State st, boolean reform) {
        // Only the server world can spawn; the old instance is discarded first so the owner never
        // has two birds that both pass the UUID check in the tick.
        if (!(e.method_37908() instanceof class_3218 sl)) return null;
        // despawn old instance if present
        GarudaEntity old = StarRageTechnique.garuda(e);
        if (old != null) old.method_31472();
        GarudaEntity g = TsukumoModule.GARUDA.method_5883(sl);
        if (g == null) return null;
        // Placed at the back anchor facing the owner's yaw; the owner is stored both as a UUID for
        // server lookups and as a network id for clients.
        class_243 spot = back(e);
        g.method_5808(spot.field_1352, spot.field_1351, spot.field_1350, e.method_36454(), 0);
        g.owner = e.method_5667();
        g.field_6011.method_12778(OWNER_ID, e.method_5628());
        g.method_5847(e.method_36454());
        sl.method_8649(g);
        g.setMode(M_EMERGE);
        g.act(ACT_EMERGE);
        // Recording the new UUID in the owner's state is what keeps this instance alive, because
        // the tick discards any bird whose UUID differs from it.
        st.garuda = g.method_5667();
        StarNet.fx(g, StarNet.FX_GARUDA, b -> b.writeByte(reform ? StarNet.G_REFORM : StarNet.G_EMERGE));
        sl.method_43128(null, spot.field_1352, spot.field_1351, spot.field_1350, StarSounds.REFORM, class_3419.field_15248, 0.9f, 1f);
        return g;
    }

    /** Anchor behind the owner's upper back. */
    static class_243 back(class_1309 e) {
        // Takes the yaw-only look vector and steps 0.45 blocks against it, then rises to 72% of
        // the owner's height; for an owner 1.8 tall that is 1.296 above the feet.
        class_243 look = class_243.method_1030(0, e.method_43078());
        return e.method_19538().method_1019(look.method_1021(-0.45))
                .method_1031(0, e.method_17682() * 0.72, 0);
    }

    /** Drops this instance and lets the owner's state spawn a new one shortly. */
    void followAcrossWorlds(class_1309 to) {
        // Clearing the state's garuda UUID and setting spawnWait to 2 leaves the respawn to the
        // owner's state logic rather than to this instance.
        StarRageTechnique.State st = StarRageTechnique.peek(to);
        method_31472();
        if (st != null) {
            st.garuda = null;
            st.spawnWait = 2;
        }
    }

    /* ---- mode / focus / tele ---- */

    public int mode() {
        // Reads the synced value, so it works on both sides; the server is the side that writes it
        // through setMode.
        return field_6011.method_12789(MODE);
    }
    public int modeTicks() {
        return modeT;
    }

    /**
     * The synced write is skipped when the mode is unchanged, but the tick counter and telegraph
     * are always reset, so calling setMode with the current mode restarts it. The visibility flag
     * is set only for M_CRUMBLED.
     */
    void setMode(int m) {
        if (mode() != m) field_6011.method_12778(MODE, m);
        modeT = 0;
        field_6011.method_12778(TELE, 0);
        method_5648(m == M_CRUMBLED);
    }

    public boolean coiled() {
        return mode() == M_COIL;
    }

    /** True while the bird is busy away from its resting stance. */
    public boolean away() {
        // The resting and casting stances COIL, FREE, BALL_SET, BALL, WHIP and WHIRL are not away;
        // canCommand relies on this list.
        int m = mode();
        return m == M_RETURN
                || m == M_BALL_FLY
                || m == M_BIND_FLY
                || m == M_BIND
                || m == M_CRUMBLED
                || m == M_EMERGE
                || m == M_ABSORBED;
    }

    public int focusId() {
        return field_6011.method_12789(FOCUS);
    }

    void focus(@Nullable class_1297 e) {
        field_6011.method_12778(FOCUS, e == null ? -1 : e.method_5628());
    }

    public int level() {
        // Example: level(3, 0.5f) stores 3 | (50 << 8) = 12803; this returns 12803 & 0xFF = 3 and
        // weight() returns 50 / 100 = 0.5.
        return field_6011.method_12789(LEVEL) & 0xFF;
    }

    public float weight() {
        return (field_6011.method_12789(LEVEL) >> 8) / 100f;
    }

    void level(int lvl, float mass) {
        // The mass is rounded to a whole percent and clamped to 0..100 before shifting, so 1.234
        // stores 100 and reads back as 1.0, and negative masses read back as 0.
        field_6011.method_12778(LEVEL, (lvl & 0xFF) | (class_3532.method_15340(Math.round(mass * 100), 0, 100) << 8));
    }

    public int teleKind() {
        // The kind survives after the countdown ends: tele(TELE_FOLD, 6) stores (2 << 8) | 6 =
        // 518, and six ticks later the value is 512, so teleKind() is 2 while teleLeft() is 0.
        return field_6011.method_12789(TELE) >> 8;
    }
    public int teleLeft() {
        return field_6011.method_12789(TELE) & 0xFF;
    }

    void tele(int kind, int ticks) {
        // Only the low 8 bits hold the tick count, so counts above 255 wrap. The client effect is
        // sent on every call, independent of the countdown.
        field_6011.method_12778(TELE, (kind << 8) | (ticks & 0xFF));
        StarNet.fx(this, StarNet.FX_GARUDA, b -> {
            b.writeByte(StarNet.G_TELE);
            b.writeByte(kind);
        });
    }

    void act(int clip) {
        // Example: with ACTION = (3 << 8) | 1 (sequence 3, snap), act(ACT_HURT) writes (4 << 8) |
        // 3 = 1027. The sequence wraps within 24 bits.
        int s = (field_6011.method_12789(ACTION) >>> 8) + 1;
        field_6011.method_12778(ACTION, (s & 0xFFFFFF) << 8 | (clip & 0xFF));
    }

    public int actionRaw() {
        return field_6011.method_12789(ACTION);
    }

    /* ---- commands ---- */

    /** Switches between the coiled (0) and free (1) stances. */
    void setStance(boolean freeing) {
        // Any other mode, such as flight, binding or emerging, is left untouched, so a stance
        // toggle cannot interrupt an ongoing action.
        int m = mode();
        // only swap when coiled or free already
        if (m == M_COIL || m == M_FREE) setMode(freeing ? M_FREE : M_COIL);
    }

    /** Back to the owner's preferred resting stance. */
    void home() {
        // Without a resolvable owner the bird falls back to the coiled stance. Level and weight
        // are zeroed together with the focus.
        class_1309 o = owner();
        boolean freeStance = o != null && StarRageTechnique.data(o).garudaFree;
        setMode(freeStance ? M_FREE : M_COIL);
        focus(null);
        level(0, 0);
    }

    /**
     * Sends the bird back to the owner; {@link #away()} stays true until it
     * settles.
     */
    void recall() {
        // Any bind is released before the mode changes. modeT is preset to 14 after setMode zeroes
        // it, so the RETURN timeout against ballReturnTicks comes 14 ticks sooner than after a
        // normal stop.
        Bind.releaseGaruda(this);
        quickReform = 6;
        setMode(M_RETURN);
        modeT = 14;
        StarNet.fx(this, StarNet.FX_GARUDA, b -> b.writeByte(StarNet.G_REFORM));
    }

    /** Ease off a held bind (not a full return). */
    void loosen() {
        if (mode() == M_BIND) act(ACT_HURT);
    }

    /** Removes the bird with a vanish effect. */
    void dismiss(boolean particle) {
        StarNet.fx(this, StarNet.FX_GARUDA, b -> b.writeByte(StarNet.G_CRUMBLE));
        method_31472();
    }

    /** Crumbles the bird; the owner reforms it after {@code garudaReformTicks}. */
    void crumble() {
        // The owner is resolved before the bind is released and the entity discarded, because the
        // state updates below need it.
        class_1309 o = owner();
        Bind.releaseGaruda(this);
        crumbles++;
        StarNet.fx(this, StarNet.FX_GARUDA, b -> b.writeByte(StarNet.G_CRUMBLE));
        method_37908().method_43128(null, method_23317(), method_23318(), method_23321(), StarSounds.CRUMBLE, class_3419.field_15248, 1.1f, 1f);
        if (o != null) {
            // reformLeft blocks canCommand until it runs out, and clearing the state's UUID means
            // no instance is expected until the reform.
            StarRageTechnique.State st = StarRageTechnique.state(o);
            st.reformLeft = cfg().garudaReformTicks;
            st.crumbles++;
            st.garuda = null;
            // Ball, whip and whirl casts need the bird present, so an active one of those is
            // cancelled rather than left waiting.
            if (st.cast == StarRageTechnique.Cast.BALL
                    || st.cast == StarRageTechnique.Cast.WHIP
                    || st.cast == StarRageTechnique.Cast.WHIRL) StarRageTechnique.cancel(o, st, false);
            // Only players receive the message, shown in the action-bar slot because the flag is
            // true.
            if (o instanceof class_3222 sp) sp.method_7353(class_2561.method_43471("message.quatero.star.garuda_crumbled"), true);
        }
        method_31472();
    }

    /** Drawn into the owner. */
    void absorb() {
        // Nothing in the tick's M_ABSORBED branch changes the mode again; the bird keeps spinning
        // toward the owner's middle until something else changes it.
        setMode(M_ABSORBED);
    }

    /**
     * Server tick in a fixed order: advance the counters, validate the owner and this instance's
     * claim on the state, apply the leash, then run the mode's behaviour.
     */
    @Override public void method_5773() {
        super.method_5773();
        // Everything below is server-only; clients only render the synced fields.
        if (method_37908().field_9236) return;
        modeT++;
        // Counts the telegraph's low byte down by one and keeps the kind bits.
        int tl = field_6011.method_12789(TELE);
        if ((tl & 0xFF) > 0) {
            field_6011.method_12778(TELE, (tl & ~0xFF) | ((tl & 0xFF) - 1));
        }
        class_1309 o = owner();
        // Both a missing owner and an owner without the technique count toward lostT; a single
        // good tick resets it.
        if (o == null || !StarRageTechnique.has(o)) {
            if (++lostT > 40) method_31472();
            return;
        }
        lostT = 0;
        field_6011.method_12778(OWNER_ID, o.method_5628());
        StarRageTechnique.State st = StarRageTechnique.state(o);
        // Stale or duplicate instances whose UUID is not the one recorded in the owner's state
        // remove themselves.
        if (st.garuda == null || !st.garuda.equals(method_5667())) {
            method_31472();
            return;
        }
        int m = mode();
        // Flight, bind and crumbled modes may legally go far from the owner, so only the other
        // modes are leashed.
        if (m != M_BALL_FLY && m != M_BIND && m != M_BIND_FLY && m != M_CRUMBLED) {
            double dist = method_5858(o);
            // Compared on squared distance to avoid a square root; with a leash of 32 the bird
            // snaps back once it is more than 1024 squared blocks away, then goes home.
            if (dist > cfg().garudaLeash * cfg().garudaLeash) {
                StarNet.fx(this, StarNet.FX_GARUDA, b -> b.writeByte(StarNet.G_REFORM));
                class_243 b = back(o);
                method_5808(b.field_1352, b.field_1351, b.field_1350, o.method_36454(), 0);
                home();
                return;
            }
        }
        switch (m) {
            // park at shoulder, facing where owner faces
            case M_COIL -> {
                // Head yaw is copied and the owner's pitch is clamped to ±30 degrees, so the bird
                // never tips fully up or down.
                glide(shoulder(o), 0.45);
                face(o.method_5791(), class_3532.method_15363(o.method_36455(), -30.0F, 30.0F));
            }
            case M_FREE -> tickFree(o, st);
            case M_BALL_SET -> {
                // Slow approach for the first 4 ticks, then faster; at tick 4 it shows the fold
                // telegraph for 6 ticks and at tick 10 it becomes a folded ball.
                glide(foot(o), modeT <= 4 ? 0.55 : 0.8);
                face(o.method_36454(), 30);
                if (modeT == 4) {
                    tele(TELE_FOLD, 6);
                    act(ACT_TUCK);
                    method_37908().method_43128(null, method_23317(), method_23318(), method_23321(), StarSounds.FOLD, class_3419.field_15248, 0.9f, 1f);
                }
                if (modeT >= 10) setMode(M_BALL);
            }
            case M_BALL -> {
                glide(foot(o), 0.8);
                face(o.method_36454(), 30);
            }
            case M_BALL_FLY -> tickBall(o, st);
            case M_RETURN -> {
                // Ends when ballReturnTicks is reached or the bird is within the 0.3 threshold of
                // the shoulder, whichever comes first.
                glide(shoulder(o), 0.35);
                face(yawTo(o.method_19538()), 0);
                if (modeT >= cfg().ballReturnTicks || method_5707(shoulder(o)) < 0.3) home();
            }
            case M_WHIP -> {
                glide(hand(o), 0.9);
                face(o.method_5791(), 0);
            }
            case M_WHIRL -> {
                // Hovers 0.55 above the owner's head, and the yaw turns 30 degrees per tick, one
                // full turn every 12 ticks.
                glide(o.method_19538().method_1031(0, o.method_17682() + 0.55, 0), 0.8);
                face(o.method_5791() + modeT * 30, 0);
            }
            // Both bind modes are driven entirely by Bind, which is also responsible for leaving
            // them.
            case M_BIND_FLY, M_BIND -> Bind.tickGaruda(this, o, st);
            case M_CRUMBLED -> {
                // Set directly to the back anchor each tick, with no glide, so it stays attached
                // to the owner while crumbled.
                class_243 b = back(o);
                method_5814(b.field_1352, b.field_1351, b.field_1350);
            }
            case M_EMERGE -> {
                glide(shoulder(o), 0.5);
                face(o.method_36454(), 0);
                // After 16 ticks of emerging the bird goes to the owner's preferred stance.
                if (modeT >= 16) home();
            }
            case M_ABSORBED -> {
                // Glides slowly toward the owner's mid-height while its yaw advances 25 degrees
                // per tick.
                glide(o.method_19538().method_1031(0, o.method_17682() * 0.5, 0), 0.4);
                face(method_36454() + 25, 0);
            }
        }
    }

    /**
     * The sideways vector is the look vector turned a quarter turn about the vertical axis; the
     * point is 0.48 along its opposite, 0.05 forward, at 86% of the owner's height minus 0.3.
     */
    static class_243 shoulder(class_1309 o) {
        class_243 look = class_243.method_1030(0, o.method_43078());
        class_243 rt = look.method_1024(-(float) Math.PI / 2);
        return o.method_19538().method_1019(rt.method_1021(-0.48)).method_1019(look.method_1021(0.05)).method_1031(0, o.method_17682() * 0.86 - 0.3, 0);
    }

    /**
     * Uses the body yaw, not head yaw: 0.85 ahead, 0.22 sideways, 0.22 above the feet, where the
     * folded ball waits.
     */
    static class_243 foot(class_1309 o) {
        class_243 look = class_243.method_1030(0, o.method_36454());
        class_243 rt = look.method_1024(-(float) Math.PI / 2);
        return o.method_19538().method_1019(look.method_1021(0.85)).method_1019(rt.method_1021(0.22)).method_1031(0, 0.22, 0);
    }

    /**
     * Point at half the owner's height minus 0.3, 0.42 to the side and 0.35 forward, used as the
     * whip grip spot.
     */
    static class_243 hand(class_1309 o) {
        class_243 look = class_243.method_1030(0, o.method_36454());
        class_243 rt = look.method_1024(-(float) Math.PI / 2);
        return o.method_19538().method_1019(rt.method_1021(0.42)).method_1019(look.method_1021(0.35)).method_1031(0, o.method_17682() * 0.5 - 0.3, 0);
    }

    /**
     * Moves the fraction {@code speedFactor} of the way toward {@code target}
     * this tick and records that step as velocity.
     */
    void glide(class_243 target, double speedFactor) {
        // The approach is exponential and never lands exactly: at factor 0.5 and 4 blocks away the
        // bird moves 2 blocks, then 1, then 0.5. A factor of 1 snaps onto the target.
        class_243 pos = method_19538();
        class_243 delta = target.method_1020(pos);
        class_243 next = pos.method_1019(delta.method_1021(speedFactor));
        method_18799(next.method_1020(pos));
        method_5814(next.field_1352, next.field_1351, next.field_1350);
    }

    /** Ball flight is moved by {@link #tickBall}, not by regular travel. */
    @Override
    public void method_6091(class_243 wish) {
        // Skipping normal travel keeps the parent's movement from adding to the scripted ball
        // steps.
        if (mode() == M_BALL_FLY) return; // the flight is scripted
        super.method_6091(wish);
    }

    /**
     * Yaw is written to the body and head as well as the entity, so rendering does not lag behind
     * a scripted turn.
     */
    void face(float yaw, float pitch) {
        method_36456(yaw);
        method_36457(pitch);
        method_5636(yaw);
        method_5847(yaw);
    }

    float yawTo(class_243 t) {
        class_243 d = t.method_1020(method_19538());
        // Converts to the game's yaw, where 0 faces +Z: a target straight along +Z gives atan2(1,
        // 0) = 90 degrees, minus 90, so 0.
        return (float) (class_3532.method_15349(d.field_1350, d.field_1352) * 180.0 / Math.PI) - 90;
    }

    float pitchTo(class_243 t) {
        class_243 d = t.method_1020(method_19538());
        // Negated elevation angle: a target 1 up and 1 across gives -45, so looking up is negative
        // pitch.
        return (float) -(class_3532.method_15349(d.field_1351, Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350)) * 180.0 / Math.PI);
    }

    /* ---- FREE: circle the focus; tail-strike every N ticks ---- */

    private void tickFree(class_1309 o, StarRageTechnique.State st) {
        // The focus is written every tick, including -1 when nothing is found, so clients always
        // see the current target.
        class_1309 f = freeTarget(o, st);
        focus(f);
        if (f == null) {
            // no focus: hover beside the owner; "oldgaruda" keeps the older,
            // wider and higher hover
            class_243 look = class_243.method_1030(0, o.method_43078());
            // The hover position sways on sine waves of the age counter, so it drifts smoothly
            // without state.
            class_243 pos;
            if (StarBreak.on("oldgaruda")) {
                pos = o.method_19538()
                        .method_1019(look.method_1021(-1.1))
                        .method_1019(look.method_1024((float)Math.PI / 2).method_1021(0.9))
                        .method_1031(0, o.method_17682() + 0.5 + 0.2 * Math.sin(field_6012 * 0.1), 0);
            } else {
                pos = o.method_19538()
                        .method_1019(look.method_1021(-0.3))
                        .method_1019(look.method_1024((float)Math.PI / 2).method_1021(1.05 + 0.12 * Math.sin(field_6012 * 0.05)))
                        .method_1031(0, o.method_17682() * 0.55 + 0.1 * Math.sin(field_6012 * 0.09), 0);
            }
            glide(pos, 0.18);
            face(o.method_5791(), 0);
            // Resetting the cadence means each new focus starts a full orbit phase before the
            // first strike.
            tailT = 0;
            return;
        }
        // Incremented before the modulo, so the first tick on a target gives cl = 1.
        tailT++;
        StarRageConfig k = cfg();
        // Strike cycle inside each period of garudaTailEvery ticks, using every = 40 as an
        // example: cl 0..31 orbit, 32 telegraph, 33..37 pull back, 38 strike, 39 glide back toward
        // the orbit.
        int every = k.garudaTailEvery;
        int cl = tailT % every;
        // circular formation target
        class_243 c = f.method_19538().method_1031(0, f.method_17682() * 0.55, 0);
        // Horizontal direction from owner to focus; when they are nearly stacked (squared length
        // under 1e-4) the angle falls back to 0 to avoid an undefined atan2.
        class_243 toO = c.method_1020(o.method_19538()).method_18805(1, 0, 1);
        // Adding a quarter turn puts the orbit point beside the focus, across the owner-to-focus
        // line, rather than between the two.
        double baseAngle = (toO.method_1027() < 1e-4 ? 0 : Math.atan2(toO.field_1350, toO.field_1352)) + Math.PI / 2;
        // Sways the orbit angle by up to 0.9 radians either way, so the bird drifts around the
        // focus instead of sitting still.
        baseAngle += Math.sin(tailT * 0.07) * 0.9;
        // Orbit radius 2.5 around a centre at 55% of the focus height, raised 0.5 with a 0.25 bob.
        class_243 orbit = c.method_1031(Math.cos(baseAngle) * 2.5, 0.5 + 0.25 * Math.sin(tailT * 0.13), Math.sin(baseAngle) * 2.5);
        // Every branch below keeps facing the centre of the focus except the final recovery glide.
        if (cl < every - 8) {
            glide(orbit, 0.22);
            face(yawTo(c), pitchTo(c));
        } else if (cl == every - 8) {
            tele(TELE_TAIL, 6);
            face(yawTo(c), pitchTo(c));
        } else if (cl < every - 2) {
            // tail-windup: pull back away from the target
            glide(orbit.method_1019(orbit.method_1020(c).method_1029().method_1021(0.6)), 0.3);
            // Pull-back point: the orbit point pushed 0.6 further away from the centre.
            face(yawTo(c), pitchTo(c));
        } else if (cl == every - 2) {
            // STRIKE
            class_243 hit = c.method_1019(c.method_1020(method_19538()).method_1029().method_1021(0.8));
            // Lunges 85% of the way to a point 0.8 past the focus centre along the bird-to-centre
            // line; the damage, effect and sound fire whatever the damage call returns, but the
            // counters rise only on a hit.
            glide(hit, 0.85);
            act(ACT_SNAP);
            // The state's tail counter is raised only when StarDamage reports that the hit landed.
            if (StarDamage.hurtBy(o, this, f, StarDamage.TAIL, k.garudaTail, this, null, false, k.starPvpCap, true, 0.4f, 0.1f, 6)) {
                tailHits++;
                st.tails++;
            }
            StarNet.fx(this, StarNet.FX_GARUDA, b -> {
                b.writeByte(StarNet.G_TAIL);
                StarNet.pos(b, c);
            });
            method_37908().method_43128(null, c.field_1352, c.field_1351, c.field_1350, StarSounds.TAIL, class_3419.field_15248, 0.9f, 1.1f);
        } else {
            glide(orbit, 0.3);
        }
    }

    /**
     * Priority: the owner's current spell target, then the kept focus during the countdown, then a
     * fresh scan every 10 calls. Both distance checks use squared distance 144, so 12 blocks.
     */
    @Nullable
    private class_1309 freeTarget(class_1309 o, StarRageTechnique.State st) {
        // keep the owner's current spell target
        if (st.targetId >= 0
                && method_37908().method_8469(st.targetId) instanceof class_1309 t
                && t.method_5805()
                && t.method_5858(o) < 144
                && Techniques.canAffect(o, t, false)) return t;
        // Between scans the previous focus is kept if it is still alive and in range, without a
        // new canAffect check.
        if (--retarget > 0) {
            int id = focusId();
            if (id >= 0 && method_37908().method_8469(id) instanceof class_1309 t && t.method_5805() && t.method_5858(o) < 144) return t;
            return null;
        }
        retarget = 10;
        // scan aggressors near the owner
        class_1309 best = null;
        // Squared distance 100, so only aggressors within 10 blocks of the owner win even though
        // the search box is inflated by 10.
        double bd = 100;
        for (class_1308 l : method_37908().method_8390(class_1308.class, o.method_5829().method_1014(10),
                x -> x.method_5805() && x != this)) {
            // Only mobs whose current attack target is the owner and which the owner may affect
            // count as aggressors.
            if (l.method_5968() != o || !Techniques.canAffect(o, l, false)) continue;
            double d = l.method_5858(o);
            if (d < bd) {
                bd = d;
                best = l;
            }
        }
        return best;
    }

    /** Tail-strike back at {@code attacker} on the owner's behalf. */
    void retaliate(class_1309 attacker) {
        // Unlike the free-stance strike, this uses knockback 0.5 and does not touch the state's
        // tail counter.
        class_1309 o = owner();
        if (o == null) return;
        act(ACT_SNAP);
        if (StarDamage.hurtBy(o, this, attacker, StarDamage.TAIL, cfg().garudaTail, this, null, false, cfg().starPvpCap, true, 0.5f, 0.1f, 6)) {
            tailHits++;
        }
        // The effect and sound sit at the attacker's mid-height whether or not the damage landed.
        class_243 c = attacker.method_19538().method_1031(0, attacker.method_17682() * 0.5, 0);
        StarNet.fx(this, StarNet.FX_GARUDA, b -> {
            b.writeByte(StarNet.G_TAIL);
            StarNet.pos(b, c);
        });
        method_37908().method_43128(null, c.field_1352, c.field_1351, c.field_1350, StarSounds.TAIL, class_3419.field_15248, 0.9f, 1.25f);
    }

    /* ---- BALL ---- */

    void launch(class_243 dir, int lvl) {
        // The direction is normalized so ballSpeed alone sets the step length; clearing pierced
        // lets a new throw hit earlier victims again.
        ballDir = dir.method_1029();
        ballFrom = method_19538();
        ballLevel = lvl;
        ballDist = 0;
        pierced.clear();
        // Mass is written as 0, so weight() reads 0 during flight.
        level(lvl, 0);
        setMode(M_BALL_FLY);
        method_37908().method_43128(null, method_23317(), method_23318(), method_23321(), StarSounds.BALL_FLY, class_3419.field_15248, 1f, 1f);
    }

    public int ballLevel() {
        return ballLevel;
    }

    private void tickBall(class_1309 o, StarRageTechnique.State st) {
        StarRageConfig k = cfg();
        // Ball flight without a launch direction goes straight to returning.
        if (ballDir == null) {
            setMode(M_RETURN);
            return;
        }
        class_243 pos = method_19538();
        double sp = k.ballSpeed;
        if (Quatero.trace != null) Quatero.trace.accept("star.ballTick", new Object[]{modeT, pos, ballDist, ballFrom});
        // Flat for the first 8 ticks, then sinks 0.01 more per tick: at modeT 12 the step drops
        // 0.04.
        class_243 step = ballDir.method_1021(sp)
                .method_1031(0, -0.01 * Math.max(0, modeT - 8), 0);
        class_243 end = pos.method_1019(step);
        // Block path checked 0.3 above the feet at both ends; a non-null result is the point where
        // the flight must stop.
        class_243 wall = StarBlocks.ballPath((class_3218) method_37908(), pos.method_1031(0, 0.3, 0), end.method_1031(0, 0.3, 0), ballLevel, o);
        // The sweep box spans the current and next position, inflated by 0.35, so fast steps do
        // not skip over targets.
        class_238 box = method_5829().method_991(method_5829().method_997(step)).method_1014(0.35);
        float full = Mass.at(k.ballDamage, ballLevel);
        class_1309 rider = null;
        java.util.List<class_1309> hits = method_37908().method_8390(class_1309.class, box, x -> x != this && x != o && x.method_5805() && !x.method_7325());
        // Sorted by projection onto the flight direction, so targets are handled in the order the
        // ball reaches them.
        hits.sort(Comparator.comparingDouble(x -> x.method_19538().method_1020(pos).method_1026(ballDir)));
        for (class_1309 t : hits) {
            if (pierced.contains(t.method_5628())) continue;
            // Entities the owner is tied to, or may not affect, are passed through without being
            // added to pierced.
            if (StarRageTechnique.mine(o, t) || !Techniques.canAffect(o, t, false)) continue;
            pierced.add(t.method_5628());
            float hitDmg = full * StarDamage.mul(o, t);
            // Predicts a kill from health plus absorption against the per-target multiplied
            // damage; the "pierce" flag forces every hit to count as non-killing, so the ball
            // stops at the first target.
            boolean killing = t.method_6032() + t.method_6067() <= hitDmg && !StarBreak.on("pierce");
            // stronger casts knock harder; fatal hits get a light knock
            float hMul = killing ? 0.3f : (1f + 0.5f * ballLevel) * 0.6f;
            // Knockback: 0.3 for a predicted kill, otherwise (1 + 0.5 × level) × 0.6, so level 2
            // gives 1.2.
            if (StarDamage.hurtBy(o, this, t, StarDamage.BALL, full, this, null, false, k.starPvpCap, true, hMul, 0.25f, 4)) {
                ballHits++;
                // A landed hit makes this target the owner's spell target, which freeTarget then
                // prefers.
                st.targetId = t.method_5628();
                int tid = t.method_5628();
                class_243 tc = t.method_19538().method_1031(0, t.method_17682() * 0.5, 0);
                StarNet.fx(this, StarNet.FX_BALL, b -> {
                    b.writeByte(StarNet.BALL_PIERCE);
                    b.method_10804(tid);
                    StarNet.pos(b, tc);
                });
                method_37908().method_43128(null, tc.field_1352, tc.field_1351, tc.field_1350, StarSounds.BALL_HIT, class_3419.field_15248, 1.1f, killing ? 1.15f : 0.9f);
            }
            if (Quatero.trace != null) Quatero.trace.accept("star.ballHit", new Object[]{t.method_5864().method_35050(), t.method_6032(), hitDmg, killing, t.method_5805()});
            // The ball stops at any survivor, even if the kill was predicted; the stop point is
            // the target's centre pulled back by half its width plus 0.3 along the flight line.
            if (!killing || t.method_5805()) {
                wall = t.method_19538().method_1031(0, t.method_17682() * 0.5, 0).method_1020(ballDir.method_1021(t.method_17681() * 0.5 + 0.3));
                rider = t;
                break;
            }
            // Only confirmed kills let the ball keep going to the next entity in the list.
            st.ballPierces++; // killed and kept going
        }
        // The range check adds the coming step: with range 30 and speed 1.5, 19 steps reach 28.5,
        // and the next check hits 30 and stops at that step's end.
        boolean over = wall != null || ballDist + sp >= k.ballRange;
        if (over && Quatero.trace != null) Quatero.trace.accept("star.ballStop", new Object[]{wall, ballDist, pos});
        if (wall == null && !over) {
            // free-flight
            ballDist += sp;
            // Free flight records the step as velocity and faces along the flight direction.
            method_18799(step);
            method_5814(end.field_1352, end.field_1351, end.field_1350);
            face(yawTo(end.method_1019(ballDir)), 0);
        } else {
            // The stop uses the block or target point when there is one, otherwise the
            // range-limited end point.
            class_243 at = wall != null ? wall : end;
            method_5814(at.field_1352, at.field_1351, at.field_1350);
            ballStops++;
            // Direction and level are copied into locals so the effect lambda captures them.
            class_243 sd = ballDir;
            int sl = ballLevel;
            StarNet.fx(this, StarNet.FX_BALL, b -> {
                b.writeByte(StarNet.BALL_STOP);
                StarNet.pos(b, at);
                StarNet.dir(b, sd);
                b.writeByte(sl);
            });
            // impact, crater and shockwave at the stop point, all scaled by level
            if (method_37908() instanceof class_3218 sso) {
                // Crater radius grows linearly with level: ballCraterBase + ballCraterPerMass ×
                // level.
                StarBlocks.ballStop(sso, at, sd, ballLevel, o);
                StarBlocks.crater(sso, at, k.ballCraterBase + k.ballCraterPerMass * ballLevel, 0.8f, o, 500);
            }
            // Blast radius and damage also scale with level, and the stopping target is passed in
            // as rider.
            if (o != null) StarShock.wave(o, at, null,
                    k.ballBlastBase + k.ballBlastPerMass * ballLevel,
                    0.0f, Mass.at(k.ballDamage, ballLevel) * k.ballBlastFrac, (1f + 0.25f * ballLevel), 0.4f, StarDamage.BALL, 4, rider);
            // Every stop ends in a screech and a return to the owner.
            act(ACT_SCREECH);
            setMode(M_RETURN);
        }
    }

    /* ---- damage policy ---- */
    // While crumbled, absorbed or emerging only invulnerability-bypassing damage
    // lands. Otherwise the owner, its controlled entities and allies can't hurt
    // the bird, and damage feeds the fold-interrupt and bind-break accumulators.

    boolean allowDamage(class_1282 src, float amount) {
        // Returns whether incoming damage should land and updates the running totals as a side
        // effect.
        int m = mode();
        // These modes let through only sources carrying the checked damage tag; the totals are not
        // touched.
        if (m == M_CRUMBLED || m == M_ABSORBED || m == M_EMERGE) return src.method_48789(class_8103.field_42242);
        class_1309 o = owner();
        class_1297 rider = src.method_5529();
        // Damage from itself, its owner or any entity the owner controls is refused.
        if (rider != null && (rider == this || rider == o || (o != null && o.method_5667().equals(Techniques.controller(rider))))) return false;
        // Refused only when the source is both outside canAffect and allied to the owner.
        if (o != null && rider != null && !Techniques.canAffect(o, rider, false) && Techniques.allied(o, rider)) {
            return false;
        }
        // Damage taken while folding or folded adds up across hits; once it reaches
        // starCastInterruptDamage the total resets and the owner's ball cast, if active, is
        // cancelled.
        if (m == M_BALL_SET || m == M_BALL) {
            foldTaken += amount;
            if (foldTaken >= cfg().starCastInterruptDamage && o != null) {
                foldTaken = 0;
                StarRageTechnique.State st = StarRageTechnique.peek(o);
                if (st != null && st.cast == StarRageTechnique.Cast.BALL) StarRageTechnique.cancel(o, st, true);
            }
        }
        // Damage while gripping a target adds up; reaching bindBreakDamage resets the total and
        // releases the bind.
        if (m == M_BIND) {
            bindTaken += amount;
            if (bindTaken >= cfg().bindBreakDamage) {
                // break loose
                bindTaken = 0;
                Bind.releaseGaruda(this);
            }
        }
        // Hits under 1 damage still land but do not play the hurt clip.
        if (amount >= 1f) act(ACT_HURT);
        return true;
    }

    /** Clears the bind-break and fold-interrupt damage accumulators. */
    void resetTaken() {
        // The totals are not cleared by mode changes, only here or when they trip.
        bindTaken = 0f;
        foldTaken = 0f;
    }

    /* ---- entity overrides ---- */

    @Override public boolean method_5747(float d, float m, class_1282 s) {
        // Always refuses this callback's effect, whatever the amounts and source.
        return false;
    }

    public boolean method_17326() {
        return true;
    }

    public boolean method_5974(double d) {
        return false;
    }

    protected boolean method_27071() {
        return false;
    }

    public boolean method_5931(class_1657 p) {
        return false;
    }

    @Override public boolean method_5810() {
        return false;
    }

    @Override protected void method_6087(class_1297 e) {
        /* pushes nothing */
    }

    public boolean method_30948() {
        return false;
    }

    @Override public boolean method_5863() {
        int m = mode();
        return m != M_CRUMBLED && m != M_ABSORBED && super.method_5863();
    }

    @Override public boolean method_31746() {
        return false;
    }

    @Override public boolean method_5753() {
        return false;
    }

    public boolean method_6094() {
        return true;
    }

    @Override public void method_5652(class_2487 tag) {
        super.method_5652(tag);
    }

    @Override public void method_5749(class_2487 tag) {
        super.method_5749(tag);
    }

    @Override public void method_5759(
            double x,
            double y,
            double z,
            float yr,
            float xr,
            int steps,
            boolean tp) {
        // The step count is forced to 1, so the client takes each synced position in one step
        // instead of spreading it over the given steps.
        super.method_5759(x, y, z, yr, xr, 1, tp);
    }

    /* ---- geckolib ---- */

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Looping base clip chosen from MODE with a 4-tick blend: sleep while crumbled, absorbed
        // or balled, grip for whip and whirl, alert while free or binding, idle otherwise.
        registrar.add(new AnimationController<>(this, "base", 4, st -> {
            int m = mode();
            if (m == M_CRUMBLED || m == M_ABSORBED || m == M_BALL || m == M_BALL_FLY) return st.setAndContinue(RawAnimation.begin().thenLoop("animation.garuda.sleep"));
            if (m == M_WHIP || m == M_WHIRL) return st.setAndContinue(RawAnimation.begin().thenLoop("animation.garuda.grip"));
            if (m == M_FREE || m == M_BIND_FLY || m == M_BIND) return st.setAndContinue(RawAnimation.begin().thenLoop("animation.garuda.alert"));
            return st.setAndContinue(RawAnimation.begin().thenLoop("animation.garuda.idle"));
        }));
        // One-shot clip from the ACTION low byte; a changed sequence number restarts the
        // controller so the same clip can play twice in a row.
        registrar.add(new AnimationController<>(this, "act", 2, st -> {
            int raw = actionRaw();
            int seq = raw >>> 8;
            int op = raw & 0xFF;
            // Clip 0 and indexes past ACTS stop the controller instead of looking up a missing
            // name.
            if (op <= 0 || op >= ACTS.length) return PlayState.STOP;
            if (seq != clientActionSeq) {
                clientActionSeq = seq;
                st.getController().forceAnimationReset();
            }
            return st.setAndContinue(RawAnimation.begin().thenPlay("animation.garuda." + ACTS[op]));
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /* ---- controls availability check ---- */

    /** True if the owner currently has a garuda they can command (ball/whip/bind). */
    static boolean canCommand(class_1309 o, StarRageTechnique.State st, boolean deny) {
        // Checks in order: reform timer running, no live bird, bird away on a non-bind task, bird
        // binding; each failure may send its own denial key.
        if (st.reformLeft > 0) {
            if (deny) StarRageTechnique.deny(o, "star_garuda_gone");
            return false;
        }
        // A crumbled bird has already cleared the state, so this lookup can be null even when no
        // reform timer runs.
        GarudaEntity g = StarRageTechnique.garuda(o);
        if (g == null) {
            if (deny) StarRageTechnique.deny(o, "star_garuda_gone");
            return false;
        }
        // M_BIND counts as away, so it is excluded here to reach its own binding message below.
        if (g.away() && g.mode() != M_BIND) {
            if (deny) StarRageTechnique.deny(o, "star_garuda_away");
            return false;
        }
        if (g.mode() == M_BIND) {
            if (deny) StarRageTechnique.deny(o, "star_garuda_binding");
            return false;
        }
        return true;
    }
}

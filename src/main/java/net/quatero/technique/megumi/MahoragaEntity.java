/*
 * Runs a shikigami mob that adapts to what hits it, with nearly all logic on the server. Each tick
 * feeds status tags into the Adaptation state, turns its progress into immunity tags and a heal,
 * and mirrors it into synced tracker ints that the renderer reads. The mob tick picks a foe by
 * mode and drives a small action state machine: start() opens a windup, actTick() advances it into
 * punch(), sword() or leap(), and a leap ends in land(). Incoming damage goes through the damage
 * override, which gates by mode and scales by adaptation. On the client, GeckoLib controllers read
 * the packed ACTION word, the hurt timers and the strike clock.
 */
package net.quatero.technique.megumi;

import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Balance;
import net.quatero.combat.Combat;
import net.quatero.combat.FbBreak;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1310;
import net.minecraft.class_1314;
import net.minecraft.class_1347;
import net.minecraft.class_1657;
import net.minecraft.class_1924;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_6025;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Mahoraga: a shikigami that adapts to what hits it. Repeated blows of one kind turn its wheel and
 * adapt it further to that kind; full adaptation to void, frame and blood lets it shake off or ignore
 * those effects, and full Limitless adaptation lets its own blows pierce.
 *
 * One body serves four modes: wild, ritual guardian, taming fight and summoned shikigami.
 */
public class MahoragaEntity extends class_1314 implements class_6025, GeoEntity {
    /**
     * Entity types under this tag take the same damage multiplier as the undead in sword().
     */
    private static final class_6862<class_1299<?>> CURSES = class_6862.method_40092(class_7924.field_41266, Quatero.id("curses"));

    /** Values of {@link #mode()}. */
    public static final int WILD = 0, RITUAL = 1, TAME = 2, SHIKI = 3;
    /** action values. */
    public static final int A_NONE = 0, A_PUNCH_WIND = 1, A_PUNCH = 2, A_SWORD_WIND = 3, A_SWORD = 4,
            A_CROUCH = 5, A_LEAP = 6, A_TURN = 7;
    /**
     * Indexed by the action values above, so the order must match A_NONE through A_TURN; the act
     * controller clamps an out-of-range action to the last entry.
     */
    private static final String[] CLIPS = { "idle", "punch_windup", "punch", "sword_windup", "sword",
            "crouch", "leap", "wheel_turn" };
    /**
     * Windup lengths in ticks: actTick() fires the punch at actT 10, the sword at 14 and the leap
     * at 16, and start() sends the first two as the telegraph duration.
     */
    public static final int PUNCH_WIND = 10, SWORD_WIND = 14, LEAP_CROUCH = 16;
    public static final float WHEEL_HIT_TICKS = 3f;
    /** Volume of the wheel-turn sound. */
    public static final float WHEEL_TURN_VOLUME = 3f;

    /**
     * Packed as described at anim(): the low byte is the action and the upper 24 bits are a
     * sequence number.
     */
    private static final class_2940<Integer> ACTION = class_2945.method_12791(MahoragaEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> WHEEL = class_2945.method_12791(MahoragaEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> TIERS = class_2945.method_12791(MahoragaEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> MODE = class_2945.method_12791(MahoragaEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> TURNS = class_2945.method_12791(MahoragaEntity.class, class_2943.field_13327);

    /**
     * Server-side adaptation state; method_5773 mirrors it into WHEEL, TIERS and TURNS every tick.
     */
    public final Adaptation adapt = new Adaptation();
    @Nullable UUID owner;
    @Nullable UUID foe;
    @Nullable Ritual ritual;

    /**
     * act is the running action and actT its age in ticks. Cooldowns count down once per mob tick,
     * so the sword is unavailable for the first 40 ticks and the leap for the first 60. idleFoe
     * counts target-less ticks in SHIKI mode.
     */
    int act, actT, punchCd, swordCd = 40, leapCd = 60, idleFoe, airborne;
    /**
     * Set to the foe's position when the crouch starts, used as the leap's destination, and
     * cleared by land().
     */
    @Nullable class_243 lockAt;
    /**
     * One-shot latch so the warning plays once per approach to a turn; cleared when the wheel
     * turns or its progress falls below 1.
     */
    boolean warned;

    /** Last action seq the client animation has seen. */
    public int clientActionSeq = -1;
    public double clientTurnAt = -1000;
    public double clientTurnFxAt = -1000;
    public boolean clientTurnPending;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Client hook: age of a summon that is still rising, or -1 when it is not rising. */
    public static ToDoubleFunction<MahoragaEntity> CLIENT_RISE_AGE = e -> -1;
    /** The shadow controller's current clip. A new cycle of the same clip — a second hit while
     *  flinched — must still force a reset. */
    @Nullable private String clientShadowClip;
    /**
     * The tick at which the last hit began, as last seen by the shadow controller; MIN_VALUE makes
     * the first hit always count as new.
     */
    private int clientFlinchAt = Integer.MIN_VALUE;

    /** Client-side timing for the action controller. */
    public final StrikeClock strikeClock = new StrikeClock();
    public static final String LIMITLESS_ADAPTED = "quatero_limitless_adapted";

    /**
     * Grants 50 experience and a step height of 1.2 blocks.
     */
    public MahoragaEntity(class_1299<? extends class_1314> type, class_1937 level) {
        super(type, level);
        field_6194 = 50;
        method_49477(1.2f);
    }

    /**
     * Health, armor, toughness, speed and punch damage come from config, while follow range (48)
     * and knockback resistance (0.8) are fixed.
     */
    public static class_5132.class_5133 createAttributes() {
        TenShadowsConfig c = cfg();
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, c.tsMahoragaHp)
                .method_26868(class_5134.field_23724, c.tsMahoragaArmor)
                .method_26868(class_5134.field_23725, c.tsMahoragaToughness)
                .method_26868(class_5134.field_23719, c.tsMahoragaSpeed)
                .method_26868(class_5134.field_23717, 48)
                .method_26868(class_5134.field_23718, 0.8)
                .method_26868(class_5134.field_23721, c.tsMahoragaPunch);
    }

    static TenShadowsConfig cfg() { return MegumiModule.CONFIG; }

    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(ACTION, 0);
        // 0xFF00 means position 0 with group byte 255, the "no group" value of wheelRaw().
        field_6011.method_12784(WHEEL, 0xFF00);
        field_6011.method_12784(TIERS, 0);
        field_6011.method_12784(MODE, 0);
        field_6011.method_12784(TURNS, 0);
    }

    /**
     * The swim goal is the only goal; movement and combat are driven by hand in the mob tick.
     */
    protected void method_5959() {
        field_6201.method_6277(0, new class_1347(this));
    }

    // ---- mode ----

    public int mode() { return field_6011.method_12789(MODE); }

    /**
     * Written to the tracker, so clients and the wild-only checks below see the change.
     */
    public void setMode(int mode) { field_6011.method_12778(MODE, mode); }

    /**
     * Taking an owner always switches to SHIKI, the only mode in which method_6139 reports that
     * owner.
     */
    public void setOwner(class_1309 o) {
        owner = o.method_5667();
        setMode(SHIKI);
    }

    /**
     * Setting a foe always switches to TAME, which makes pickFoe() and canHurt() consider only
     * this UUID.
     */
    public void setFoe(class_1309 living) {
        foe = living.method_5667();
        setMode(TAME);
    }

    /** The foe of a taming fight (TAME mode). */
    @Nullable public UUID foeUuid() { return foe; }

    /** The owner, only while summoned as a shikigami. */
    @Override
    @Nullable
    public UUID method_6139() {
        // An owner UUID kept from another mode stays hidden, so ownership checks only apply while
        // summoned.
        return mode() == SHIKI ? owner : null;
    }

    public class_1924 method_48926() { return method_37908(); }

    // ---- gear wheel state for the renderer ----

    /** Bits 0-7: position 0..255. Bits 8-15: ordinal of the group being adapted to, 255 for none. */
    public int wheelRaw() { return field_6011.method_12789(WHEEL); }

    /** Adaptation tiers as packed by {@link Adaptation#packedTiers()}. */
    public int tiersRaw() { return field_6011.method_12789(TIERS); }

    public int turns() { return field_6011.method_12789(TURNS); }

    public int actionRaw() { return field_6011.method_12789(ACTION); }

    /** Bits 0-7: action. Bits 8-31: sequence number, bumped on every change. */
    private void anim(int action) {
        // Example: a word of 0x0302 (seq 3, action 2) becomes seq 4, so setting action 1 writes
        // 0x0401. Setting the same action again still changes the word, which lets the client tell
        // a repeat from no change. The sequence wraps at 24 bits.
        int seq = (field_6011.method_12789(ACTION) >>> 8) + 1;
        field_6011.method_12778(ACTION, (seq & 0xFFFFFF) << 8 | action);
    }

    // ---- foes ----

    /** A living entity by UUID, looked up on the server only. */
    @Nullable
    private class_1309 byUuid(@Nullable UUID id) {
        // On a client world this yields null, so foe lookups only resolve on the server; dead
        // entities also yield null.
        if (id == null || !(method_37908() instanceof class_3218 level)) return null;
        var e = level.method_14190(id);
        return e instanceof class_1309 living && living.method_5805() ? living : null;
    }

    @Nullable
    public class_1309 ownerEntity() { return byUuid(owner); }

    /** Creative and spectator players are only fought as the foe of a taming fight. */
    private boolean hostileTo(class_1309 target) {
        // Itself, dead targets and spectators are never hostile. Creative or spectator players are
        // hostile only as the TAME foe.
        if (target == this || !target.method_5805() || target.method_7325()) return false;
        if (target instanceof class_1657 player && (player.method_7337() || player.method_7325()))
            return mode() == TAME && target.method_5667().equals(foe);
        return true;
    }

    @Nullable
    private class_1309 pickFoe() {
        // Each mode has its own source of foes: the ritual decides in RITUAL, and TAME only ever
        // fights the stored foe.
        return switch (mode()) {
            case RITUAL -> ritual == null ? null : ritual.target(this);
            case TAME -> byUuid(foe);
            // Priority: the entity the owner is focusing, then this mob's own target, then whoever
            // last hurt the owner; each must pass validFoe for that owner.
            case SHIKI -> {
                class_1309 o = ownerEntity();
                if (o == null) yield null;
                class_1309 mine = method_5968();
                int focus = TenShadowsTechnique.focusId(o);
                class_1309 p = (focus >= 0 ? method_37908().method_8469(focus) : null) instanceof class_1309 live
                        ? live : null;
                if (p != null && TenShadowsTechnique.validFoe(o, p)) yield p;
                if (mine != null && TenShadowsTechnique.validFoe(o, mine)) yield mine;
                class_1309 hurtBy = o.method_6065();
                yield hurtBy != null && TenShadowsTechnique.validFoe(o, hurtBy) ? hurtBy : null;
            }
            // WILD: keep the current target while hostile and within 64 blocks (squared 4096),
            // else the last attacker, else the closest player within 48 blocks.
            default -> {
                class_1309 mine = method_5968();
                if (mine != null && hostileTo(mine) && method_5858(mine) < 64 * 64) yield mine;
                class_1309 attacker = method_6065();
                if (attacker != null && hostileTo(attacker)) yield attacker;
                class_1657 near = method_37908().method_18460(this, 48);
                yield near != null && hostileTo(near) ? near : null;
            }
        };
    }

    // ---- ticking ----

    @Override
    public void method_5773() {
        super.method_5773();
        // Everything below is server-only state.
        if (method_37908().field_9236) return;
        long now = TenShadowsTechnique.now(this);

        // adaptation: keep the immunity tags and the wheel state in sync
        if (method_5752().contains("quatero_paralyzed")) {
            adapt.onHit(Adaptation.Group.VOID, now, 0, cfg().tsAdaptResetOnSwitch);
            // fully adapted to void: shake off the paralysis
            if (adapt.full(Adaptation.Group.VOID)) {
                // Once fully adapted, calls method_5977(false) and zeroes the combat stagger so
                // the paralysis no longer holds it.
                method_5977(false);
                Combat.State state = Combat.peek(this);
                if (state != null) state.stagger = 0;
            }
        }
        // The immunity tags are added while full and removed otherwise, so they also vanish after
        // an adaptation reset.
        if (method_5752().contains("quatero_framed")) adapt.onHit(Adaptation.Group.FRAME, now, 0, cfg().tsAdaptResetOnSwitch);
        if (adapt.full(Adaptation.Group.FRAME)) method_5780("quatero_frame_immune");
        else method_5738("quatero_frame_immune");
        if (method_5752().contains("quatero_blood_bound") || method_5752().contains("quatero_blood_poisoned"))
            adapt.onHit(Adaptation.Group.BLOOD, now, 0, cfg().tsAdaptResetOnSwitch);
        if (adapt.full(Adaptation.Group.BLOOD)) method_5780("quatero_blood_immune");
        else method_5738("quatero_blood_immune");

        // Returns the group whose turn completed on this tick, or null.
        Adaptation.Group done = adapt.tick(now, cfg().tsAdaptWindow, cfg().tsAdaptTurnTicks);
        if (adapt.full(Adaptation.Group.LIMITLESS)) method_5780(LIMITLESS_ADAPTED);
        else method_5738(LIMITLESS_ADAPTED);

        // warn shortly before the wheel turns
        int left = cfg().tsAdaptTurnTicks - (int) adapt.progress;
        if (!warned && adapt.target != null && left <= 10 && now - adapt.lastHit <= cfg().tsAdaptWindow
                && !adapt.full(adapt.target)) {
            warned = true;
            TenShadowsSounds.play(this, TenShadowsSounds.WHEEL_WARN, 1.2f, 1f);
            wheelFx(1);
        }
        if (done != null) {
            warned = false;
            // It turned: heal to full.
            method_6033(method_6063());
            TenShadowsSounds.play(this, TenShadowsSounds.MAHORAGA_WHEEL_TURN, WHEEL_TURN_VOLUME, 1f);
            field_6011.method_12778(TURNS, adapt.turns);
            wheelFx(2);
        }
        // Progress below 1 means the wheel has emptied, so the next approach may warn again.
        if (adapt.progress < 1) warned = false;

        // Example: progress01 of 0.5 gives position 127 and target ordinal 2 gives 0x027F; with no
        // target the high byte is 255.
        field_6011.method_12778(WHEEL, (int) (adapt.progress01(cfg().tsAdaptTurnTicks) * 255) | (adapt.target == null ? 255 : adapt.target.ordinal()) << 8);
        field_6011.method_12778(TIERS, adapt.packedTiers());

        // Owner checks and idle fading only apply to summoned shikigami.
        if (mode() == SHIKI) shikiTick();
    }

    /**
     * Stage 1 is the pre-turn warning and stage 2 the turn itself; sent to players within 96
     * blocks with the same position and tier values as the tracker.
     */
    private void wheelFx(int stage) {
        int ord = adapt.target == null ? 255 : adapt.target.ordinal();
        int pos = (int) (adapt.progress01(cfg().tsAdaptTurnTicks) * 255);
        int tiers = adapt.packedTiers();
        TenShadowsNet.fxNear((class_3218) method_37908(), method_19538(), 96, TenShadowsNet.FX_WHEEL, method_5628(), b -> {
            b.writeByte(stage);
            b.writeByte(ord);
            b.method_10804(pos);
            b.method_10804(tiers);
        });
    }

    private void shikiTick() {
        class_1309 o = ownerEntity();
        // The summon returns to the shadow when its owner is gone, in another world, or more than
        // 48 blocks away (squared 2304).
        if (o == null || o.method_37908() != method_37908() || method_5858(o) > 48 * 48) {
            dismiss();
            return;
        }
        // Adaptation fades after ten seconds without a target.
        if (method_5968() == null) {
            // 200 ticks is ten seconds at 20 ticks per second; any target zeroes the counter, and
            // a reset happens only if at least one turn has occurred.
            if (++idleFoe >= 200 && adapt.turns > 0) adapt.reset();
        } else idleFoe = 0;
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        // While staggered, cooldowns freeze and any action except the leap is cancelled, so an
        // airborne leap still finishes with land() once the stagger ends.
        if (Combat.staggered(this)) {
            if (act != A_NONE && act != A_LEAP) { act = A_NONE; anim(A_NONE); }
            return;
        }
        if (punchCd > 0) punchCd--;
        if (swordCd > 0) swordCd--;
        if (leapCd > 0) leapCd--;

        class_1309 foe = pickFoe();
        // The chosen foe, or null, becomes the target every tick, so method_5968 reflects the
        // mode's choice.
        method_5980(foe);

        // While an action runs, no new choice is made.
        if (act != A_NONE) {
            actTick(foe);
            return;
        }
        if (foe == null) {
            // follow the owner, hold position otherwise
            if (mode() == SHIKI) {
                class_1309 o = ownerEntity();
                // Follows the owner only beyond 5 blocks (squared 25), otherwise stands still.
                if (o != null && method_5858(o) > 25) method_5942().method_6335(o, 1);
                else method_5942().method_6340();
            }
            return;
        }
        method_5988().method_6226(foe, 30, 30);
        double d = method_5739(foe);
        // Checked in order: leap when over 8 blocks away, off cooldown and grounded; sword within
        // 4.5 at a 35% chance per tick; punch within 3.5 plus half the foe's width (3.8 for a
        // width of 0.6); otherwise walk in.
        if (d > 8 && leapCd <= 0 && method_24828()) start(A_CROUCH, foe);
        else if (d <= 4.5 && swordCd <= 0 && field_5974.method_43057() < 0.35f) start(A_SWORD_WIND, foe);
        else if (d <= 3.5 + foe.method_17681() / 2 && punchCd <= 0)
            start(A_PUNCH_WIND, foe);
        else method_5942().method_6335(foe, 1);
    }

    /**
     * Stops walking, faces the foe, publishes the action, and sends a telegraph to players within
     * 64 blocks. The punch marks the foe's position, the sword marks its own position, and the
     * crouch marks lockAt for 32 ticks.
     */
    private void start(int action, class_1309 foe) {
        act = action;
        actT = 0;
        method_5942().method_6340();
        face(foe);
        anim(action);
        class_3218 level = (class_3218) method_37908();
        switch (action) {
            case A_PUNCH_WIND -> {
                class_243 at = foe.method_19538();
                TenShadowsNet.tele(this, Net.near(level, method_19538(), 64), method_5628(), 6, at, method_36454(),
                        PUNCH_WIND);
                TenShadowsSounds.omen(this, TenShadowsSounds.MAHORAGA_WINDUP, 1.2f, 1.1f);
            }
            case A_SWORD_WIND -> {
                class_243 at = method_19538();
                TenShadowsNet.tele(this, Net.near(level, at, 64), method_5628(), 7, at, method_36454(),
                        SWORD_WIND);
                TenShadowsSounds.omen(this, TenShadowsSounds.MAHORAGA_WINDUP, 1.2f, 0.8f);
            }
            case A_CROUCH -> {
                lockAt = foe.method_19538();
                class_243 lk = lockAt;
                TenShadowsNet.tele(this, Net.near(level, lk, 64), method_5628(), 8, lk, 3f, 32);
                TenShadowsSounds.omen(this, TenShadowsSounds.MAHORAGA_WINDUP, 1.4f, 0.6f);
            }
            default -> {
            }
        }
    }

    /**
     * Navigation stops every tick, so windups root it in place; only the punch windup keeps
     * turning toward the foe.
     */
    private void actTick(@Nullable class_1309 foe) {
        actT++;
        method_5942().method_6340();
        switch (act) {
            case A_PUNCH_WIND -> {
                if (foe != null) face(foe);
                if (actT >= PUNCH_WIND) punch(foe);
            }
            case A_SWORD_WIND -> {
                if (actT >= SWORD_WIND) sword();
            }
            case A_CROUCH -> {
                if (actT >= LEAP_CROUCH) leap();
            }
            case A_LEAP -> {
                // Lands once on the ground after the first 3 airborne ticks, or after 60 ticks at
                // the latest, so the leap cannot hang forever.
                if ((actT > 3 && method_24828()) || actT > 60) land();
            }
            case A_PUNCH, A_SWORD -> {
                // The punch and sword keep an 8-tick recovery before another action may start.
                if (actT >= 8) {
                    act = A_NONE;
                    anim(A_NONE);
                }
            }
            default -> act = A_NONE;
        }
    }

    /** The damage type to deal a blow under: the piercing type once fully adapted to Limitless. */
    private class_5321<class_8110> blowType(class_5321<class_8110> base) {
        // Full Limitless adaptation swaps the damage type for every blow that goes through
        // strike().
        return adapt.full(Adaptation.Group.LIMITLESS) ? TenShadowsTechnique.MAHORAGA_PIERCE : base;
    }

    private class_1282 src(class_5321<class_8110> type) {
        // The blow is credited to this mob as both the direct and the attacking entity.
        return new class_1282(method_37908().method_30349().method_30530(class_7924.field_42534).method_40290(type), this,
                this);
    }

    /** Deals a blow; one that a repelling technique stopped counts toward Limitless adaptation. */
    boolean strike(class_1309 target, class_5321<class_8110> type, float amount) {
        // The repel check runs before the damage call because its result decides whether a failed
        // hit feeds Limitless adaptation; a surviving repelled target advances it by the hit
        // bonus.
        boolean guarded = Techniques.repels(target, null);
        Combat.markCombat(this);
        boolean hurt = target.method_5643(src(blowType(type)), amount);
        if (!hurt && guarded && target.method_5805())
            adapt.onHit(Adaptation.Group.LIMITLESS, TenShadowsTechnique.now(this), cfg().tsAdaptHitBonus,
                    cfg().tsAdaptResetOnSwitch);
        return hurt;
    }

    /**
     * SHIKI hurts only what validFoe allows for the owner, RITUAL defers to the ritual, TAME hits
     * only the foe, and WILD hits anything except another Mahoraga.
     */
    private boolean canHurt(class_1309 e) {
        if (e == this || !e.method_5805()) return false;
        if (mode() == SHIKI) {
            class_1309 o = ownerEntity();
            return o != null && TenShadowsTechnique.validFoe(o, e);
        }
        if (mode() == RITUAL) return ritual != null && ritual.hurtable(e);
        if (mode() == TAME) return e.method_5667().equals(foe);
        // wild: anything but another Mahoraga
        return !(e instanceof MahoragaEntity);
    }

    private void punch(@Nullable class_1309 foe) {
        act = A_PUNCH;
        actT = 0;
        anim(A_PUNCH);
        punchCd = 30;
        TenShadowsSounds.play(this, TenShadowsSounds.MAHORAGA_PUNCH, 1.6f, 1f);
        // Cooldown, animation and sound happen even when the punch whiffs for lack of a foe or
        // reach; reach is the start range plus 0.5.
        if (foe == null || !canHurt(foe)) return;
        if (method_5739(foe) > 3.5 + foe.method_17681() / 2 + 0.5) return;
        if (strike(foe, TenShadowsTechnique.MAHORAGA, cfg().tsMahoragaPunch)) {
            // Horizontal knockback away from this mob, falling back to its facing when the two
            // overlap; it is scaled by 0.45 times the configured knock, and field_6037 is set so
            // the new velocity is sent.
            class_243 kb = foe.method_19538().method_1020(method_19538()).method_18805(1, 0, 1);
            kb = kb.method_1027() < 1.0E-4 ? class_243.method_1030(0, method_36454()) : kb.method_1029();
            double k = cfg().tsMahoragaKnock * 0.45;
            foe.method_5762(kb.field_1352 * k, 0.5, kb.field_1350 * k);
            foe.field_6037 = true;
            TenShadowsNet.hit(this, 5, foe.method_19538().method_1031(0, foe.method_17682() * 0.6, 0), method_33571(), foe);
        }
    }

    private void sword() {
        act = A_SWORD;
        actT = 0;
        anim(A_SWORD);
        swordCd = 60;
        TenShadowsSounds.play(this, TenShadowsSounds.MAHORAGA_SWORD, 1.6f, 1f);
        // Hits targets in a 60-degree half-angle cone (cos 0.5) within 4.5 blocks of their edge
        // and 3 blocks of height; a target directly overhead skips the cone test.
        class_243 facing = class_243.method_1030(0, method_36454());
        double range = 4.5;
        double cos = Math.cos(Math.toRadians(60));
        for (class_1309 e : method_37908().method_8390(class_1309.class, method_5829().method_1014(range), this::canHurt)) {
            class_243 to = e.method_19538().method_1020(method_19538()).method_18805(1, 0, 1);
            if (to.method_1033() - e.method_17681() / 2 > range) continue;
            if (Math.abs(e.method_23318() - method_23318()) > 3) continue;
            if (to.method_1027() > 1.0E-4 && to.method_1029().method_1026(facing) < cos) continue;
            boolean undead = e.method_6046() == class_1310.field_6289 || e.method_5864().method_20210(CURSES);
            if (strike(e, TenShadowsTechnique.MAHORAGA_SWORD,
                    cfg().tsMahoragaSword * (undead ? cfg().tsMahoragaUndeadMul : 1f)))
                TenShadowsNet.hit(this, 6, e.method_19538().method_1031(0, e.method_17682() * 0.5, 0), method_33571(), e);
        }
    }

    private void leap() {
        act = A_LEAP;
        actT = 0;
        anim(A_LEAP);
        leapCd = 120;
        // One ballistic arc toward the locked spot.
        class_243 to = (lockAt == null ? method_19538() : lockAt).method_1020(method_19538());
        // Over t ticks gravity of 0.08 drops about 0.04·t², so vy = 0.04t + dy/t covers the
        // height. Example: a 16-block flat jump gives vy 0.64 and horizontal 16/16/0.91 ≈ 1.1,
        // where 0.91 offsets drag. vy is capped at 1.6.
        double t = 16;
        double vy = 0.04 * t + to.field_1351 / t; // cover the height in t ticks, gravity 0.08
        method_18800(to.field_1352 / t / 0.91, Math.min(1.6, vy), to.field_1350 / t / 0.91);
        field_6007 = true;
    }

    private void land() {
        act = A_NONE;
        anim(A_NONE);
        class_243 at = method_19538();
        TenShadowsSounds.play(this, TenShadowsSounds.MAHORAGA_LAND, 1.8f, 1f);
        TenShadowsNet.fxNear((class_3218) method_37908(), at, 64, TenShadowsNet.FX_HIT, method_5628(), buf -> {
            buf.writeByte(7);
            TenShadowsNet.pos(buf, at);
            TenShadowsNet.pos(buf, at);
        });
        // A source with only a position and no attacking entity, used for players or when unowned.
        class_1282 open = new class_1282(method_37908().method_30349().method_30530(class_7924.field_42534).method_40290(TenShadowsTechnique.MAHORAGA), at);
        for (class_1309 e : method_37908().method_8390(class_1309.class, method_5829().method_1014(3), this::canHurt)) {
            // an owned body hits non-players through the balanced source
            class_1282 dmg = method_6139() != null && !(e instanceof class_1657)
                    ? Balance.sourceAt(method_37908(), TenShadowsTechnique.MAHORAGA, this, at) : open;
            class_243 d = e.method_19538().method_1020(at).method_18805(1, 0, 1);
            // Only entities whose edge is within 3 blocks horizontally and 2.5 blocks vertically
            // of the landing spot are hit.
            if (d.method_1033() - e.method_17681() / 2 > 3 || Math.abs(e.method_23318() - at.field_1351) > 2.5) continue;
            boolean guarded = Techniques.repels(e, null);
            if (e.method_5643(dmg, cfg().tsMahoragaLeap)) {
                // Pushes 0.8 outward and 0.3 up; an entity dead centre gets no horizontal push.
                class_243 kb = d.method_1027() < 1.0E-4 ? class_243.field_1353 : d.method_1029().method_1021(0.8);
                e.method_5762(kb.field_1352, 0.3, kb.field_1350);
                e.field_6037 = true;
            } else if (guarded && e.method_5805())
                // a repelled landing still counts toward Limitless adaptation
                adapt.onHit(Adaptation.Group.LIMITLESS, TenShadowsTechnique.now(this), cfg().tsAdaptHitBonus,
                        cfg().tsAdaptResetOnSwitch);
        }
        // Clears the target so a later leap without a new crouch aims at its own position.
        lockAt = null;
    }

    private void face(class_1297 e) {
        double dx = e.method_23317() - method_23317(), dz = e.method_23321() - method_23321();
        // atan2(dz, dx) in degrees minus 90 gives the yaw where 0 faces +Z: dx 0, dz 1 gives 90 −
        // 90 = 0. Body and head are set too, so the blow comes out facing the target.
        float yaw = (float) (class_3532.method_15349(dz, dx) * 57.2957763671875) - 90;
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
    }

    // ---- combat intake ----

    @Override
    public boolean method_5643(class_1282 src, float amount) {
        if (method_37908().field_9236) return false;
        // Sources tagged to bypass invulnerability skip the mode gates and adaptation entirely.
        boolean bypass = src.method_48789(class_8103.field_42242);
        // a taming fight decides who may hit; a summoner cannot hurt its own shikigami
        if (!bypass && mode() == TAME && !Taming.allowMahoragaHit(this, src)) return false;
        if (!bypass && mode() == SHIKI && src.method_5529() != null
                && src.method_5529().method_5667().equals(owner))
            return false;

        // The hit counts toward adaptation before scaling, so even a fully negated hit still turns
        // the wheel.
        Adaptation.Group group = bypass ? null : Adaptation.of(src);
        if (group != null) {
            adapt.onHit(group, TenShadowsTechnique.now(this), cfg().tsAdaptHitBonus, cfg().tsAdaptResetOnSwitch);
            amount *= adapt.mul(group);
            // A multiplier that brings damage to zero or below sends a deflect effect (kind 8,
            // group ordinal) and cancels the hit.
            if (amount <= 0) {
                class_243 p = method_19538().method_1031(0, method_17682() * 0.6, 0);
                TenShadowsNet.fx(this, TenShadowsNet.FX_HIT, buf -> {
                    buf.writeByte(8);
                    TenShadowsNet.pos(buf, p);
                    buf.writeDouble(group.ordinal());
                    buf.writeDouble(0);
                    buf.writeDouble(0);
                });
                return false;
            }
        }
        return super.method_5643(src, amount);
    }

    @Override
    public void method_6078(class_1282 cause) {
        // Death plays the break effect and then notifies whatever runs the current mode.
        super.method_6078(cause);
        if (method_37908().field_9236) return;
        TenShadowsNet.fxNear((class_3218) method_37908(), method_19538(), 96, TenShadowsNet.FX_BREAK, method_5628(), buf -> {
            TenShadowsNet.pos(buf, method_19538().method_1031(0, 1.7, 0));
            buf.writeByte(Shikigami.MAHORAGA.ordinal());
        });
        switch (mode()) {
            case RITUAL -> {
                if (ritual != null) ritual.onMahoragaDeath(this);
            }
            case TAME -> Taming.onMahoragaDefeated(this, cause);
            case SHIKI -> {
                class_1309 o = ownerEntity();
                if (o != null) {
                    TenShadowsTechnique.breakKind(o, Shikigami.MAHORAGA);
                    TenShadowsTechnique.State s = TenShadowsTechnique.peek(o);
                    // The owner's link is cleared only if it still points at this body, so a newer
                    // summon is not unlinked.
                    if (s != null && s.mahoraga == this) s.mahoraga = null;
                    if (o instanceof class_3222 sp)
                        Techniques.sync(sp);
                }
            }
            default -> {
            }
        }
    }

    /** Returns the shikigami to the shadow without a death. */
    public void dismiss() {
        // Calling this twice does nothing the second time.
        if (method_31481()) return;
        if (method_37908() instanceof class_3218 level) {
            TenShadowsNet.fxNear(level, method_19538(), 96, TenShadowsNet.FX_RECALL, method_5628(), buf -> {
                TenShadowsNet.pos(buf, method_19538());
                buf.writeByte(Shikigami.MAHORAGA.ordinal());
            });
        }
        if (mode() == SHIKI) {
            class_1309 o = ownerEntity();
            TenShadowsTechnique.State s = o == null ? null : TenShadowsTechnique.peek(o);
            if (s != null) {
                if (s.mahoraga == this) s.mahoraga = null;
                // The summon cooldown is measured on the owner's clock, since it gates the owner's
                // next summon.
                s.ready[TenShadowsTechnique.CD_MAHORAGA] = TenShadowsTechnique.now(o) + cfg().tsMahoragaShikiCooldown;
            }
        }
        method_31472();
    }

    // ---- life support ----

    @Override
    protected void method_6108() {
        if (method_37908().field_9236) return;
        // The body is removed with the killed reason once the death counter reaches 10 ticks.
        if (++field_6213 >= 10) method_5650(class_1297.class_5529.field_26998);
    }

    public boolean method_17326() { return true; }

    /**
     * Never despawns because of distance to a player.
     */
    public boolean method_5974(double distSqr) { return false; }

    @Override
    public boolean method_31746() { return mode() == WILD && super.method_31746(); }

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        // Adaptation is written before the flag check, so it persists either way; with
        // "summonmove" on, mode, owner and foe are not saved and a reload starts in the tracker's
        // default mode, WILD.
        tag.method_10566("Adapt", adapt.write());
        if (FbBreak.on("summonmove")) return;
        if (owner != null) tag.method_25927("QuateroOwner", owner);
        if (foe != null) tag.method_25927("QuateroFoe", foe);
        tag.method_10569("QuateroMode", mode());
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        // Each key is optional, and a missing key leaves the current value in place.
        if (tag.method_10545("Adapt")) adapt.read(tag.method_10562("Adapt"));
        if (tag.method_25928("QuateroOwner")) owner = tag.method_25926("QuateroOwner");
        if (tag.method_25928("QuateroFoe")) foe = tag.method_25926("QuateroFoe");
        if (tag.method_10545("QuateroMode")) setMode(tag.method_10550("QuateroMode"));
    }

    @Override
    public boolean method_5810() { return false; }

    protected boolean method_27071() { return mode() == WILD; }

    // ---- animation ----

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Loops the walk clip while the gait clock reports movement, otherwise the idle clip.
        controllers.add(new GaitClock<>(this, "base", s -> s.setAndContinue(RawAnimation.begin()
                .thenLoop(((GaitClock<?>) s.getController()).moving()
                        ? "animation.mahoraga.walk" : "animation.mahoraga.idle"))));
        controllers.add(new StrikeClock.Controller<>(this, "act", 2, s -> {
            int word = actionRaw();
            // Unpacks the word written by anim().
            int seq = word >>> 8, a = word & 0xFF;
            String clip = CLIPS[Math.min(a, CLIPS.length - 1)];
            // A new sequence either matches a clip the strike clock already started ahead of time,
            // or restarts the controller so a repeated action replays from the start.
            if (seq != clientActionSeq) {
                clientActionSeq = seq;
                if (!strikeClock.adopt(seq, clip)) {
                    strikeClock.actStarted(field_6012);
                    s.getController().forceAnimationReset();
                }
            }
            // a clip the strike clock plays ahead of the server's action takes precedence
            String clipAhead = strikeClock.ahead(field_6012, seq);
            if (clipAhead != null) {
                if (strikeClock.startAhead()) s.getController().forceAnimationReset();
                return s.setAndContinue(RawAnimation.begin().thenPlayAndHold("animation.mahoraga." + clipAhead));
            }
            // Sequence 0 means no action has ever been published, so nothing plays.
            if (seq != 0 && a != A_NONE)
                return s.setAndContinue(RawAnimation.begin().thenPlayAndHold(
                        "animation.mahoraga." + clip));
            return PlayState.STOP;
        }, t -> strikeClock.lead(clientActionSeq, t)));
        // Emerge and hit-flinch clips.
        controllers.add(new AnimationController<>(this, "shadow", 0, s -> {
            String clip = shadowClip();
            if (clip == null) {
                clientShadowClip = null;
                return PlayState.STOP;
            }
            // Age minus the hurt time already elapsed gives the tick the hit landed, which differs
            // for each new hit, so a second hit restarts the flinch.
            int hitAt = field_6012 - (field_6254 - field_6235);
            boolean flinchBeat = clip.equals("flinch") && hitAt != clientFlinchAt;
            if (clip.equals("flinch")) clientFlinchAt = hitAt;
            if (!clip.equals(clientShadowClip) || flinchBeat) {
                clientShadowClip = clip;
                s.getController().forceAnimationReset();
            }
            return s.setAndContinue(RawAnimation.begin().thenPlayAndHold("animation.mahoraga." + clip));
        }));
    }

    /** Emerge while rising, then a short flinch after a hit while no action plays. */
    @Nullable
    public String shadowClip() {
        // Plays emerge for the first 8 ticks of a rise; flinch plays for the first 4 ticks of a
        // hurt while no action runs and the mob is alive.
        double rise = CLIENT_RISE_AGE.applyAsDouble(this);
        if (rise >= 0 && rise < 8) return "emerge";
        if (field_6235 > 0 && field_6254 - field_6235 < 4 && (actionRaw() & 0xFF) == A_NONE && !method_29504())
            return "flinch";
        return null;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    /**
     * Animation time comes from the strike clock's shared tick function.
     */
    public double getTick(Object entity) { return StrikeClock.ANIM_TICK.applyAsDouble(this); }

}

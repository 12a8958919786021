/*
 * Drives a curse that stalks a target, winds up, lunges, bites and recovers, with fightEye
 * advancing one phase step per fight call and using cooldown, bitten and frenzy as state that
 * carries across phases. Sentries skip that cycle and only stop, stare and hold STALK. A young eye
 * sets the synced YOUNG flag, which shrinks its size and switches to the lord's young stats and
 * bite. An eye with a mother is removed once that EyeLord goes missing long enough. Overrides pick
 * sounds and animations per phase, and young, mother and sentry lifetime are saved to and restored
 * from NBT.
 */
package net.quatero.survival.curse;

import java.util.UUID;

import net.quatero.survival.curse.tech.ThousandEyes;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * 蠢く呪眼。溜めてから飛び掛かり、噛みつく。
 * 幼体（親個体付き）と仕込み式（残り tick 付き）の状態を持つ。
 */
public class CrawlingEye extends CurseEntity {
    /**
     * Idle, walk and stun loop for as long as their phase lasts, while the one-shot clips hold
     * their last frame until animation() returns a different clip.
     */
    static final RawAnimation IDLE_A = RawAnimation.begin().thenLoop("animation.crawling_eye.idle");
    static final RawAnimation WALK_A = RawAnimation.begin().thenLoop("animation.crawling_eye.walk");
    static final RawAnimation WINDUP_A = RawAnimation.begin().thenPlayAndHold("animation.crawling_eye.windup");
    static final RawAnimation LUNGE_A = RawAnimation.begin().thenPlayAndHold("animation.crawling_eye.lunge");
    static final RawAnimation BITE_A = RawAnimation.begin().thenPlayAndHold("animation.crawling_eye.bite");
    static final RawAnimation RECOVER_A = RawAnimation.begin().thenPlayAndHold("animation.crawling_eye.recover");
    static final RawAnimation STUN_A = RawAnimation.begin().thenLoop("animation.crawling_eye.stun");
    static final RawAnimation DEATH_A = RawAnimation.begin().thenPlayAndHold("animation.crawling_eye.death");
    /**
     * Synced flag for the young form. It defaults to false in method_5693, and method_18377 reads
     * it to scale the entity's size.
     */
    private static final class_2940<Boolean> YOUNG = class_2945.method_12791(CrawlingEye.class, class_2943.field_13323);

    /**
     * Ticks left before another windup is allowed. It counts down only inside fightEye, so it does
     * not run down while the eye is a sentry.
     */
    int cooldown;
    private boolean bitten;
    /**
     * Counts down by one on each method_5958 call. While it is above zero, recovery sets a fixed
     * cooldown of 4 and the chase multiplier rises from 1.15 to 1.35.
     */
    int frenzy;
    @Nullable
    public UUID mother;
    /** 仕込み式としての残り tick。0 = 仕込みではない。 */
    public int sentryLeft;
    /** 親個体ロスト（アンロード/死）の累積 tick。 */
    private int motherLost;

    public CrawlingEye(class_1299<? extends CrawlingEye> type, class_1937 level) {
        super(type, level);
        CurseConfig.Eye e = cfg().eye;
        applyStats(e.hp, e.speed, e.armor, e.xp);
    }

    public static class_5132.class_5133 attributes() {
        CurseConfig.Eye e = cfg().eye;
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, e.hp).method_26868(class_5134.field_23719, e.speed)
                .method_26868(class_5134.field_23721, e.bite).method_26868(class_5134.field_23724, e.armor)
                .method_26868(class_5134.field_23717, 24.0).method_26868(class_5134.field_23718, 0.1);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(YOUNG, false);
    }

    public boolean young() {
        return field_6011.method_12789(YOUNG);
    }

    /**
     * Replaces the adult stats with the lord config's young HP, the eye's speed, zero armour and 1
     * xp. method_18382 then recomputes the size for the new flag.
     */
    public void makeYoung(@Nullable UUID mother) {
        CurseConfig.Lord l = cfg().lord;
        field_6011.method_12778(YOUNG, true);
        this.mother = mother;
        applyStats(l.youngHp, cfg().eye.speed, 0.0F, 1);
        method_18382();
    }

    public boolean sentry() {
        return sentryLeft > 0;
    }

    /**
     * Only an adult eye with no mother counts as a kill, so young eyes and eyes tied to a lord do
     * not.
     */
    @Override
    public boolean countsAsKill() {
        return !young() && mother == null;
    }

    /** 仕込み式として post に据える（残り life tick）。 */
    public void makeSentry(UUID owner, long serial, class_243 post, int life) {
        bindSpirit(owner, serial);
        spiritOrder(-1, post);
        // Clamped to at least 1 so that sentry() reads true even for a life of 0 or less.
        sentryLeft = Math.max(1, life);
    }

    /**
     * Recomputes the size whenever YOUNG changes, so the 0.7 scale applies on every side that
     * receives the flag.
     */
    @Override
    public void method_5674(class_2940<?> data) {
        super.method_5674(data);
        if (YOUNG.equals(data)) method_18382();
    }

    @Override
    public class_4048 method_18377(class_4050 pose) {
        class_4048 size = super.method_18377(pose);
        return field_6011.method_12789(YOUNG) ? size.method_18383(0.7F) : size;
    }

    float biteDamage() {
        return young() ? cfg().lord.youngBite : cfg().eye.bite;
    }

    @Override
    protected void fight(class_1309 t) {
        // Sentries never enter WINDUP here, so they do not lunge away from their post through this
        // path.
        if (sentry()) {
            method_5942().method_6340();
            method_5988().method_6226(t, 30.0F, 30.0F);
            if (phase() != STALK) setPhase(STALK);
        } else {
            fightEye(t);
        }
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        if (frenzy > 0) frenzy--;
        // The sentry countdown and the mother check below run only when field_9236 is unset and a
        // mother is recorded.
        if (method_37908().field_9236 || mother == null) return;
        // Pre-decrement means a sentryLeft of 1 kills the eye on this call, so a life of 200 lasts
        // 200 calls.
        if (sentryLeft > 0 && --sentryLeft == 0) {
            // 仕込み式の満期
            method_5768();
            return;
        }
        // 親個体が一定時間見つからなければ消える
        if (field_6012 % 20 != 0) return;
        // Counts as alive only on a server level whose UUID lookup finds an EyeLord that passes
        // method_5805 and is not removed.
        boolean alive = method_37908() instanceof class_3218 sl
                && sl.method_14190(mother) instanceof EyeLord m
                && m.method_5805() && !m.method_31481();
        motherLost = alive ? 0 : motherLost + 20;
        if (motherLost >= 100) method_5768();
    }

    @Override
    protected void disengage() {
        // Clearing bitten lets the next engagement land a bite.
        bitten = false;
    }

    private void fightEye(class_1309 t) {
        CurseConfig.Eye e = cfg().eye;
        int p = phaseTicks();
        // The cooldown ticks down once per call in every phase, including during a windup or
        // lunge.
        if (cooldown > 0) cooldown--;
        switch (phase()) {
            case WINDUP -> {
                method_5942().method_6340(); face(t);
                method_5988().method_6226(t, 90.0F, 90.0F); // 溜め中は方位合わせを速く
                method_18799(method_18798().method_18805(0.3, 1.0, 0.3)); // 前進速度だけ殺し、重力は走らせる
                if (p >= startup(e.windupTicks)) lunge(t, e.lungeSpeed, e.lungeUp, e.lungeTo);
            }
            case LUNGE -> {
                // The bitten guard allows at most one bite per lunge. A touch within 0.3 deals
                // biteDamage() and moves the eye to BITE.
                if (!bitten && touching(t, 0.3)) {
                    bitten = true;
                    strike(t, biteDamage(), 0.35);
                    setPhase(BITE);
                } else if (p >= e.lungeMaxTicks || (p >= 3 && method_24828())) {
                    setPhase(RECOVER); // 外しは疲弊のみ
                }
            }
            case BITE -> {
                method_5942().method_6340();
                method_18799(method_18798().method_18805(0.2, 1.0, 0.2));
                if (p >= e.biteHoldTicks) setPhase(RECOVER);
            }
            case RECOVER -> {
                method_5942().method_6340();
                if (p >= e.recoverTicks) {
                    // This parses as frenzy > 0 ? 4 : (min + random). With min 20 and max 40,
                    // nextInt(21) gives 20 to 40. If max is below min, the bound clamps to 1 and
                    // the result is exactly min.
                    cooldown = frenzy > 0 ? 4 : e.cooldownMin
                            + field_5974.method_43048(Math.max(1, e.cooldownMax - e.cooldownMin + 1));
                    setPhase(STALK);
                }
            }
            default -> {
                if (phase() != STALK) setPhase(STALK);
                method_5988().method_6226(t, 30.0F, 30.0F);
                // Repaths every fifth phase tick, starting at tick 1, instead of on every call.
                if (phaseTicks() % 5 == 1) method_5942().method_6335(t, chaseSpeed(t));
                // A windup needs all four conditions: the cooldown has finished, the method_5739
                // distance is within lungeTo, the eye is on the ground, and it has line of sight.
                if (cooldown <= 0 && method_5739(t) <= e.lungeTo && method_24828() && method_6057(t)) {
                    setPhase(WINDUP);
                }
            }
        }
    }

    /**
     * Multiplies base 1.35 (frenzy) or 1.15 by foundSpeedMul when ThousandEyes marks the target at
     * the current server tick, or at 0 with no server. For example, frenzy with a multiplier of
     * 1.2 gives 1.62.
     */
    public double chaseSpeed(class_1309 t) {
        float found = ThousandEyes.found(t, method_5682() == null ? 0L : method_5682().method_3780()) ? cfg().lord.foundSpeedMul : 1.0F;
        return (frenzy > 0 ? 1.35 : 1.15) * found;
    }

    /**
     * Aims at the target's position plus four times its horizontal velocity. Power is distance /
     * far clamped to 0.45..1: at distance 3 and far 6 it is 0.5, and at distance 1 it clamps up to
     * 0.45. Only the horizontal part is scaled, and the vertical speed is always up.
     */
    private void lunge(class_1309 t, float speed, float up, float far) {
        class_243 target = t.method_19538().method_1019(t.method_18798().method_18805(4, 0, 4)); // 先読み
        class_243 dir = flatTo(target);
        double power = class_3532.method_15350(Math.sqrt(method_5707(target)) / far, 0.45, 1.0); // 近い時は軽く刻む
        face(t);
        method_18800(dir.field_1352 * speed * power, up, dir.field_1350 * speed * power);
        field_6037 = true;
        bitten = false;
        setPhase(LUNGE);
    }

    @Override
    protected byte afterStun() {
        return STALK; // 怯みの後は追跡に戻る
    }

    @Override
    @Nullable
    protected class_3414 phaseSound(byte from, byte to) {
        // Only transitions into WINDUP, LUNGE or BITE play a sound.
        return switch (to) {
            case WINDUP -> Curses.S_EYE_WINDUP;
            case LUNGE -> Curses.S_EYE_LUNGE;
            case BITE -> Curses.S_BITE;
            default -> null;
        };
    }

    @Override
    protected float soundVolume(byte phase) {
        return young() ? 0.7F : 1.0F;
    }

    @Nullable
    protected class_3414 method_5994() {
        return Curses.S_EYE_IDLE;
    }

    @Override
    public float method_6017() {
        // Young eyes pitch around 1.35 instead of 1.0, with a random spread of ±0.075.
        return (young() ? 1.35F : 1.0F) + (field_5974.method_43057() - 0.5F) * 0.15F;
    }

    @Override
    protected RawAnimation animation(byte p, boolean moving) {
        return switch (p) {
            case WINDUP -> WINDUP_A;
            case LUNGE -> LUNGE_A;
            case BITE -> BITE_A;
            // A recovering eye that is moving shows the walk clip instead of recover.
            case RECOVER -> moving ? WALK_A : RECOVER_A;
            case STUN -> STUN_A;
            default -> moving ? WALK_A : IDLE_A;
        };
    }

    @Override
    protected RawAnimation death() {
        return DEATH_A;
    }

    @Override
    public void method_5652(class_2487 nbt) {
        // Only values that differ from the defaults are written.
        super.method_5652(nbt);
        if (young()) nbt.method_10556("Young", true);
        if (mother != null) nbt.method_25927("Mother", mother);
        if (sentryLeft > 0) nbt.method_10569("SentryLeft", sentryLeft);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        // A missing SentryLeft key reads back as 0, meaning not a sentry. Young is only ever
        // switched on here, and method_18382 then refreshes the size.
        mother = nbt.method_25928("Mother") ? nbt.method_25926("Mother") : null;
        sentryLeft = nbt.method_10550("SentryLeft");
        if (nbt.method_10577("Young")) {
            field_6011.method_12778(YOUNG, true);
            method_18382();
        }
    }
}

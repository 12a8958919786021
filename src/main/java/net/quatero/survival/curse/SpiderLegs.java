/*
 * A curse mob that hangs from ceilings. On its first server tick it searches upward for a solid
 * block and pins itself under it. With a target, fight dispatches on the current phase. crawl
 * slides it along the ceiling toward the target, then CURL, DROP and RECOVER bring it down onto
 * the target. On the ground, STALK walks it in and claws, and it can spring back up through
 * HEAVY_LEAP, where attach pins it again. attach and unclamp toggle gravity together with the
 * synced CLINGING flag, and ceilingAbove is the probe each of these steps relies on.
 */
package net.quatero.survival.curse;

import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Проклятие-паук: висит под сводом, подползает к цели, сворачивается и падает
 * на неё; на земле бьёт когтями и подпрыгивает обратно к потолку.
 */
public class SpiderLegs extends CurseEntity {

    /**
     * Looping clips cover ongoing states; the curl, drop, claw and death clips play once and hold
     * their last frame until the phase changes.
     */
    static final RawAnimation IDLE_A = RawAnimation.begin().thenLoop("animation.spider_legs.idle");
    static final RawAnimation WALK_A = RawAnimation.begin().thenLoop("animation.spider_legs.walk");
    static final RawAnimation CLING_A = RawAnimation.begin().thenLoop("animation.spider_legs.cling");
    static final RawAnimation CURL_A = RawAnimation.begin().thenPlayAndHold("animation.spider_legs.curl");
    static final RawAnimation DROP_A = RawAnimation.begin().thenPlayAndHold("animation.spider_legs.drop");
    static final RawAnimation CLAW_A = RawAnimation.begin().thenPlayAndHold("animation.spider_legs.claw");
    static final RawAnimation STUN_A = RawAnimation.begin().thenLoop("animation.spider_legs.stun");
    static final RawAnimation DEATH_A = RawAnimation.begin().thenPlayAndHold("animation.spider_legs.death");

    /**
     * The flag is kept in the entity's synced data so the client can read it through clinging()
     * when animation() picks a clip.
     */
    private static final class_2940<Boolean> CLINGING =
            class_2945.method_12791(SpiderLegs.class, class_2943.field_13323);

    /**
     * Ticks left before the next claw; fight decrements it by one per call.
     */
    private int cooldown;
    /**
     * Ticks left before the next spring toward the ceiling; ground sets it to the full
     * springCooldown after a jump, or to 20 when no ceiling was found.
     */
    private int springCd;
    /**
     * Ticks spent crawling in the current cling; attach and disengage reset it, and once it passes
     * clingMaxTicks crawl forces a curl.
     */
    private int clingT;
    private boolean placed; // постановка на потолок — ленивая, при первом тике
    /**
     * Limits a drop to one strike; it is cleared whenever a new drop begins.
     */
    private boolean dropHit;
    /** Счётчики падений, попаданий в падении, прилипаний и ударов когтями. */
    public int drops, dropHits, clings, claws;

    public SpiderLegs(class_1299<? extends SpiderLegs> type, class_1937 world) {
        super(type, world);
        var c = cfg().spider;
        applyStats(c.hp, c.speed, c.armor, c.xp);
        // Starting at half the cooldown lets a freshly spawned spider spring sooner than it can
        // between later jumps.
        springCd = c.springCooldown / 2;
    }

    /**
     * Attack damage comes from the claw value; the other two fixed values, 24 and 0.3, are not
     * taken from the config.
     */
    public static class_5132.class_5133 attributes() {
        var c = cfg().spider;
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, c.hp)
                .method_26868(class_5134.field_23719, c.speed)
                .method_26868(class_5134.field_23721, c.claw)
                .method_26868(class_5134.field_23724, c.armor)
                .method_26868(class_5134.field_23717, 24)
                .method_26868(class_5134.field_23718, 0.3);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        // Registered as false, so a new spider counts as unattached until method_5958 places it.
        this.field_6011.method_12784(CLINGING, false);
    }

    public boolean clinging() {
        return this.field_6011.method_12789(CLINGING);
    }

    // Урона от падения не получают.
    @Override
    public boolean method_5747(float fall, float mult, class_1282 src) {
        return false;
    }

    /** Высота свода над {@code at} (не выше clingMax); NaN, если свода нет или до пола ниже clingMin. */
    public double ceilingAbove(class_243 at) {
        var c = cfg().spider;
        var level = method_37908();
        int x = class_3532.method_15357(at.field_1352), z = class_3532.method_15357(at.field_1350);
        for (int y = class_3532.method_15357(at.field_1351 + method_17682() + 0.05);
             y <= class_3532.method_15357(at.field_1351 + c.clingMax + method_17682()); y++) {
            var pos = new class_2338(x, y, z);
            if (!level.method_8320(pos).method_26220(level, pos).method_1110()) {
                return y - groundBelow(at) >= c.clingMin + method_17682() ? y : Double.NaN;
            }
        }
        return Double.NaN;
    }

    /**
     * Searches up to 12 blocks down from the feet block and returns the top surface of the first
     * solid block. With no floor, it returns 12 below the point, so the gap test in ceilingAbove
     * sees a large drop.
     */
    private double groundBelow(class_243 at) {
        var level = method_37908();
        int x = class_3532.method_15357(at.field_1352), z = class_3532.method_15357(at.field_1350);
        for (int y = class_3532.method_15357(at.field_1351); y > class_3532.method_15357(at.field_1351) - 12; y--) {
            var pos = new class_2338(x, y, z);
            if (!level.method_8320(pos).method_26220(level, pos).method_1110()) {
                return y + 1;
            }
        }
        return at.field_1351 - 12;
    }

    /**
     * Puts the top of the hitbox 0.01 below the ceiling with gravity off and no velocity, and
     * stops pathing so navigation does not pull it away.
     */
    private void attach(double ceiling) {
        method_5875(true);
        this.field_6011.method_12778(CLINGING, true);
        method_5814(method_23317(), ceiling - method_17682() - 0.01, method_23321());
        method_18799(class_243.field_1353);
        method_5942().method_6340();
        clingT = 0;
        clings++;
        setPhase(CLING);
    }

    /**
     * Only restores gravity and clears the flag; every caller sets the next phase itself.
     */
    private void unclamp() {
        method_5875(false);
        this.field_6011.method_12778(CLINGING, false);
    }

    @Override
    protected void method_5958() {
        // Runs once and only on the server, so a spider spawned under a roof starts out hanging.
        if (!placed && !method_37908().field_9236) {
            placed = true;
            double ceiling = ceilingAbove(method_19538());
            if (!Double.isNaN(ceiling)) attach(ceiling);
        }
        super.method_5958();
        if (clinging()) {
            // Свод пропал или сдвинулся — срываться.
            double ceiling = ceilingAbove(method_19538().method_1031(0, -0.5, 0));
            if (Double.isNaN(ceiling) || Math.abs(ceiling - (method_23318() + method_17682())) > 1.2) {
                unclamp();
                setPhase(DROP);
            } else if (method_5968() == null) {
                // Без цели висит неподвижно.
                method_18799(class_243.field_1353);
                // Without a target it stays frozen, and any leftover phase is reset to CLING
                // unless it is IDLE.
                if (phase() != CLING && phase() != IDLE) setPhase(CLING);
            }
        }
    }

    @Override
    protected void fight(class_1309 target) {
        var c = cfg().spider;
        int t = phaseTicks();
        // Both counters tick only while fight runs, that is, while the spider has a target.
        if (springCd > 0) springCd--;
        if (cooldown > 0) cooldown--;
        switch (phase()) {
            case IDLE, CLING -> {
                // IDLE or CLING while detached means it is on the ground, so it switches to
                // stalking.
                if (!clinging()) {
                    setPhase(STALK);
                    return;
                }
                crawl(target, c);
            }
            case STALK -> ground(target, c);
            case HEAVY_LEAP -> {
                // В прыжке цепляется за свод; приземлился или завис — обратно на землю.
                double ceiling = ceilingAbove(method_19538().method_1031(0, -0.3, 0));
                if (!Double.isNaN(ceiling)
                        && method_23318() + method_17682() >= ceiling - 0.35) {
                    attach(ceiling);
                } else if (t > 6 && method_24828() || t > 40) {
                    setPhase(STALK);
                }
            }
            case CURL -> {
                method_18799(class_243.field_1353);
                if (t >= startup(c.curlTicks)) {
                    unclamp();
                    // A small downward push starts the fall, and the velocity flag is set so the
                    // change is sent to clients.
                    method_18800(0, -0.25, 0);
                    field_6037 = true;
                    dropHit = false;
                    drops++;
                    setPhase(DROP);
                }
            }
            case DROP -> {
                // The hit lands only if the target's feet are no more than half a block above the
                // spider's, which rules out targets that are already clearly above it.
                if (!dropHit && touching(target, c.dropHit)
                        && target.method_23318() <= method_23318() + 0.5) {
                    dropHit = true;
                    if (strike(target, c.drop, 0.6)) dropHits++;
                }
                // Waiting at least 2 ticks keeps a drop that begins near the floor from counting
                // as a landing straight away.
                if (t >= 2 && method_24828()) {
                    method_5783(Curses.S_SPIDER_DROP, 1f, method_6017());
                    setPhase(RECOVER);
                }
            }
            case BITE -> {
                // The bite phase holds still for 6 ticks after a claw, then goes back to STALK.
                method_5942().method_6340();
                if (t >= 6) setPhase(STALK);
            }
            case RECOVER -> {
                method_5942().method_6340();
                if (t >= c.recoverTicks) setPhase(STALK);
            }
            default -> ground(target, c);
        }
    }

    /** Ползёт к цели под сводом: держит ось на XZ, по высоте следует кровле. */
    private void crawl(class_1309 target, CurseConfig.Spider c) {
        var d = new class_243(target.method_23317() - method_23317(), 0, target.method_23321() - method_23321());
        double dist = d.method_1033();
        // clingT grows even when the path ahead is blocked, so a stalled crawl still curls once
        // clingMaxTicks passes.
        clingT++;
        if (phase() != CLING) setPhase(CLING);
        if (dist < 0.6 || clingT > c.clingMaxTicks) {
            // Доползли вплотную или висят слишком долго — сворачиваются для падения.
            method_18799(class_243.field_1353);
            setPhase(CURL);
            return;
        }
        // The step is scaled to min(clingSpeed, dist). Example: dist 3 with clingSpeed 0.2 scales
        // d by 0.2/3, giving a 0.2 step; dist 0.1 gives a factor of 1 and reaches the target
        // exactly. The 1.0E-4 floor keeps the divisor above zero.
        var step = d.method_1021(Math.min(c.clingSpeed, dist) / Math.max(1.0E-4, dist));
        var pos = method_19538().method_1019(step);
        double ceiling = ceilingAbove(pos.method_1031(0, -0.5, 0));
        if (Double.isNaN(ceiling) || Math.abs(ceiling - (method_23318() + method_17682())) > 1.2) {
            method_18799(class_243.field_1353);
            // When the ceiling ends or changes height ahead, it stays in place and drops only if
            // the target is within 2.5; otherwise it waits.
            if (dist < 2.5) setPhase(CURL);
            return;
        }
        method_5814(pos.field_1352, ceiling - method_17682() - 0.01, pos.field_1350);
        method_18799(class_243.field_1353);
        // atan2(dz, dx) in degrees minus 90 turns the step into a yaw where 0 faces +Z. Example: a
        // step along +Z gives 90 - 90 = 0.
        float yaw = (float) (class_3532.method_15349(step.field_1350, step.field_1352) * 180.0 / Math.PI) - 90f;
        method_36456(yaw);
        method_5636(yaw);
    }

    private void ground(class_1309 target, CurseConfig.Spider c) {
        if (phase() != STALK) setPhase(STALK);
        method_5988().method_6226(target, 30f, 30f);
        double dist = method_5739(target);
        // Подскок к своду, если потолок есть и над собой, и над целью.
        if (springCd <= 0 && method_24828() && dist > 2.5) {
            double ceiling = ceilingAbove(method_19538());
            double tc = ceilingAbove(target.method_19538().method_1031(0, 0.1, 0));
            if (!Double.isNaN(ceiling) && !Double.isNaN(tc)) {
                springCd = c.springCooldown;
                // rise is the height from the feet up to the hanging position, at least 0.5.
                // Example: rise 4 gives sqrt(0.64) × 1.15 = 0.92 upward speed; rise 10 gives about
                // 1.45, which is capped at 1.4.
                double rise = Math.max(0.5, ceiling - method_17682() - method_23318());
                method_18800(0, Math.min(1.4, Math.sqrt(0.16 * rise) * 1.15), 0);
                field_6037 = true;
                setPhase(HEAVY_LEAP);
                return;
            }
            springCd = 20;
        }
        // Repaths every 4 ticks at speed 1.15 instead of every tick.
        if (phaseTicks() % 4 == 1) method_5942().method_6335(target, 1.15);
        // A claw needs the cooldown spent, the target within reach and in line of sight; claws
        // counts only strikes that succeed.
        if (cooldown <= 0 && dist <= c.reach && method_6057(target)) {
            cooldown = c.attackCooldown;
            face(target);
            if (strike(target, c.claw, 0.4)) claws++;
            setPhase(BITE);
        }
    }

    @Override
    protected byte afterStun() {
        // After a stun it resumes hanging if it is still attached.
        return clinging() ? CLING : STALK;
    }

    /** Сброс счётчика ползанья. */
    @Override
    protected void disengage() {
        clingT = 0;
    }

    /** Удар по висящему на своде срывает его вниз. */
    @Override
    public boolean method_5643(class_1282 src, float dmg) {
        // Only a positive hit with an attacker, on the server, while hanging in CLING, knocks it
        // down; if it survives, dropHit is cleared so the fall can still strike. This drop does
        // not add to drops.
        if (!method_37908().field_9236 && clinging() && dmg > 0
                && src.method_5529() != null && phase() == CLING) {
            boolean res = super.method_5643(src, dmg);
            if (res && method_5805()) {
                unclamp();
                dropHit = false;
                setPhase(DROP);
            }
            return res;
        }
        return super.method_5643(src, dmg);
    }

    @Override
    @Nullable
    protected class_3414 phaseSound(byte from, byte to) {
        // Only entering CURL or BITE plays a sound.
        return switch (to) {
            case CURL -> Curses.S_SPIDER_CURL;
            case BITE -> Curses.S_SPIDER_CLAW;
            default -> null;
        };
    }

    @Nullable
    protected class_3414 method_5994() {
        return Curses.S_SPIDER_IDLE;
    }

    @Override
    public float method_6017() {
        // The pitch is 0.95 ± 0.075, which spans 0.875 up to 1.025.
        return 0.95f + (field_5974.method_43057() - 0.5f) * 0.15f;
    }

    @Override
    protected RawAnimation animation(byte phase, boolean moving) {
        return switch (phase) {
            case CLING -> CLING_A;
            case CURL -> CURL_A;
            case BITE -> CLAW_A;
            // The leap reuses the drop clip. In other phases the flag decides between the cling
            // clip and the walk or idle clips.
            case HEAVY_LEAP, DROP -> DROP_A;
            case STUN -> STUN_A;
            default -> clinging() ? CLING_A : (moving ? WALK_A : IDLE_A);
        };
    }

    @Override
    protected RawAnimation death() {
        return DEATH_A;
    }
}

/*
 * Drives the squid curse through TraitCurse's hooks. With no target, the AI override keeps it at a
 * slot behind its owner, teleporting when far away, or lets it coast to a halt. With a target,
 * movement is left to trait, a three-phase cycle: STALK keeps within a distance band and strafes,
 * entering BIND when close or SPIT when in range. Each of those acts once and returns to STALK
 * after its own tick count. Movement goes through hoverMove, which eases the squid's height toward
 * a hover level above groundBelow, and ink shots report hits back through inkHit.
 */
package net.quatero.survival.curse;

import net.quatero.survival.curse.tech.RootBind;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

/**
 * Squid: a flying curse that hovers around its target, keeps its distance,
 * binds targets that come close, and spits ink shots that blind and burst
 * into slowing {@link InkSplat} entities on the ground.
 */
public class InkSquid extends TraitCurse {

    /**
     * Ticks until SPIT may start again, counted down once per trait call; starts at 24.
     */
    private int shotCd = 24;
    /**
     * The same for BIND, starting at 30.
     */
    private int bindCd = 30;
    /**
     * Strafe side, +1 or -1, re-rolled whenever driftT runs out.
     */
    private int drift = 1;
    private int driftT;
    /**
     * Latch that makes each SPIT phase fire once; cleared when SPIT starts.
     */
    private boolean shot;
    /**
     * Latch that makes each BIND phase resolve once; cleared on entry and by disengage.
     */
    private boolean bound;

    /** Ink shots spawned. */
    public int shots;
    /** Binds landed. */
    public int binds;
    /** Ink shots that hit. */
    public int inkHits;

    @Nullable
    public InkShot lastShot;

    public InkSquid(class_1299<? extends InkSquid> type, class_1937 world) {
        super(type, world, "ink_squid");
        this.method_5875(true);
    }

    static CurseConfig.Squid squidConfig() {
        return cfg().squid;
    }

    @Override
    protected TraitCurse.Stats stats() {
        return squidConfig();
    }

    public static class_5132.class_5133 attributes() {
        return TraitCurse.attributes(squidConfig())
                .method_26868(class_5134.field_23720, squidConfig().speed);
    }

    @Override
    protected boolean flies() {
        return true;
    }

    @Override
    public boolean method_5740() {
        return true;
    }

    public boolean method_6094() {
        return true;
    }

    /** Widened box during the bind phase. */
    @Override
    public class_238 method_5830() {
        // Grown by 3 on each side horizontally and 0.5 vertically, so a 1-wide box becomes 7 wide.
        return phase() == BIND
                ? method_5829().method_1009(3.0, 0.5, 3.0)
                : super.method_5830();
    }

    /** Height of the first solid floor within six blocks below; falls back to
     *  the hover distance below the current position. */
    private double groundBelow() {
        net.minecraft.class_2338.class_2339 c =
                method_24515().method_25503();
        for (int i = 0; i < 6; i++) {
            net.minecraft.class_2338 below = c.method_10074();
            if (method_37908().method_8320(below).method_26206(method_37908(), below,
                    net.minecraft.class_2350.field_11036)) {
                // Returns the top of the floor block. For example, a squid in block 70 with air at
                // 69 and stone at 68 gets 69.
                return c.method_10264();
            }
            c.method_10098(net.minecraft.class_2350.field_11033);
        }
        // With this fallback, hoverMove's target equals the current height outside BIND, so the
        // squid holds its altitude over deep drops.
        return method_23318() - squidConfig().hover;
    }

    /** Moves horizontally by {@code h} and eases vertically toward the hover
     *  height over the ground, or toward the target's height when in water. */
    private void hoverMove(class_243 h, @Nullable class_1309 t) {
        double floor = phase() == BIND ? 0.15 : squidConfig().hover;
        double ty = method_5799() && t != null
                ? t.method_23318() + (phase() == BIND ? 0.0 : 0.4)
                : groundBelow() + floor;
        // Moves a quarter of the gap per tick, capped at 0.14; a 0.4 gap gives 0.1.
        double dy = net.minecraft.class_3532.method_15350(
                (ty - method_23318()) * 0.25, -0.14, 0.14);
        method_18800(h.field_1352, dy, h.field_1350);
        this.field_6037 = true;
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        if (method_37908().field_9236 || !method_5805() || gripped()) return;
        if (method_5968() != null) return; // trait owns motion while engaged
        class_1309 owner = ownerEntity();
        if (owner != null) {
            // Hold a spot behind the owner, offset sideways by the spirit serial.
            class_243 back = owner.method_19538().method_1019(
                    class_243.method_1030(0, owner.method_36454())
                            .method_1021(-squidConfig().ownerBack));
            // For non-negative serials, serial mod 3 gives slot -1, 0 or +1, which puts the squid
            // 1.6 blocks left of, at, or right of the spot.
            class_243 side = class_243.method_1030(0, owner.method_36454() + 90f)
                    .method_1021((spiritSerial() % 3L - 1L) * 1.6);
            class_243 goal = back.method_1019(side);
            class_243 d = new class_243(
                    goal.field_1352 - method_23317(),
                    0, goal.field_1350 - method_23321());
            double dist = d.method_1033();
            // Speed is 0.45 past 10 blocks, 1.6×speed from 2 to 10 blocks, and none within 2. For
            // example, 5 blocks at speed 0.2 gives a step of 0.32.
            double sp = dist > 10 ? 0.45 : dist > 2 ? squidConfig().speed * 1.6 : 0.0;
            // A step length of min(sp, dist) never overshoots, and a near-zero distance skips the
            // division.
            hoverMove(dist < 1.0e-4 ? class_243.field_1353
                    : d.method_1021(Math.min(sp, dist) / dist), null);
            method_5988().method_6226(owner, 20f, 20f);
            // Beyond 32 blocks it teleports to the goal, at the owner's height plus hover.
            if (dist > 32 && method_37908() instanceof class_3218) {
                method_5808(goal.field_1352, owner.method_23318() + squidConfig().hover,
                        goal.field_1350, owner.method_36454(), 0f);
            }
        } else {
            // No owner: damp horizontal drift.
            hoverMove(method_18798().method_18805(0.5, 0, 0.5), null);
        }
    }

    @Override
    protected boolean meleeReady(class_1309 t) {
        return false;
    }

    @Override
    protected boolean trait(class_1309 t, int pt) {
        CurseConfig.Squid c = squidConfig();
        if (shotCd > 0) shotCd -= 1;
        if (bindCd > 0) bindCd -= 1;
        face(t);
        method_5988().method_6226(t, 30f, 30f);
        switch (phase()) {
            case SPIT: {
                hoverMove(class_243.field_1353, t);
                // Fires one shot at spitShotTick; the phase ends at attackTicks.
                if (!shot && pt >= c.spitShotTick) {
                    shot = true;
                    spit(t, c);
                }
                if (pt >= c.attackTicks) setPhase(STALK);
                return true;
            }
            case BIND: {
                hoverMove(class_243.field_1353, t);
                if (!bound && pt >= 3) {
                    bound = true;
                    // Reach here has 0.6 more slack than the entry test, which catches a target
                    // that edged away. With bindRange 2 and widths 0.8 and 0.6, BIND starts within
                    // 2.7 and lands within 3.3.
                    if (method_5739(t) <= c.bindRange + method_17681() * 0.5
                            + t.method_17681() * 0.5 + 0.6 && method_6057(t)
                            && !CurseBreak.on("strike")) {
                        // binds counts only a successful RootBind.apply; the strike is tried
                        // either way.
                        if (RootBind.apply(t, c.bindTicks, null, "squid_bind", 0xFF6B4E8A)) {
                            binds += 1;
                        }
                        if (strike(t, c.bindDamage, 0.0)) swings++;
                    }
                }
                if (pt >= c.bindHoldTicks) {
                    setAim(null);
                    setPhase(STALK);
                }
                return true;
            }
            default:
                break;
        }
        // Any other phase falls back to STALK.
        if (phase() != STALK) setPhase(STALK);
        double d = method_5739(t);
        // Checked before shooting, so a ready bind beats a ready shot.
        if (bindCd <= 0 && d <= c.bindRange + method_17681() * 0.5
                + t.method_17681() * 0.5 && method_6057(t)) {
            bindCd = c.bindCooldown;
            bound = false;
            traitUses++;
            setAim(t);
            setPhase(BIND);
            return true;
        }
        class_243 to = new class_243(t.method_23317() - method_23317(), 0,
                t.method_23321() - method_23321());
        // Horizontal unit direction to the target, or the squid's facing if the two positions
        // coincide.
        class_243 in = to.method_1027() < 1.0e-4
                ? class_243.method_1030(0, method_36454()) : to.method_1029();
        // Picks a new strafe side every 40 to 79 ticks.
        if (--driftT <= 0) {
            drift = field_5974.method_43056() ? 1 : -1;
            driftT = 40 + field_5974.method_43048(40);
        }
        class_243 next;
        // Backs off inside keepMin and closes in past keepMax; otherwise it circles, since (-z, x)
        // is the direction turned 90 degrees, moving at half speed on the side given by drift.
        if (d < c.keepMin) next = in.method_1021(-c.speed);
        else if (d > c.keepMax) next = in.method_1021(c.speed);
        else next = new class_243(-in.field_1350, 0, in.field_1352)
                .method_1021(c.speed * 0.5 * drift);
        class_1309 owner = ownerEntity();
        // The leash overrides that: beyond ownerLeash (compared squared) the squid heads for the
        // owner at 1.4×speed and may still shoot.
        if (owner != null && method_5858(owner) > c.ownerLeash * c.ownerLeash) {
            next = new class_243(owner.method_23317() - method_23317(), 0,
                    owner.method_23321() - method_23321())
                    .method_1029().method_1021(c.speed * 1.4);
        }
        hoverMove(next, t);
        // Only opens SPIT; the shot itself comes at spitShotTick.
        if (shotCd <= 0 && d <= c.shootRange && method_6057(t)) {
            shotCd = c.attackCooldown;
            shot = false;
            traitUses++;
            setPhase(SPIT);
            return true;
        }
        return true;
    }

    /** Spit origin: half a block ahead of the squid and 0.85 up. */
    public class_243 muzzle() {
        return method_19538().method_1019(
                class_243.method_1030(0, method_43078()).method_1021(0.5)).method_1031(0, 0.85, 0);
    }

    private void spit(class_1309 t, CurseConfig.Squid c) {
        // Nothing fires off a server world or with the strike switch on, although the cooldown is
        // already spent.
        if (!(method_37908() instanceof class_3218 level) || CurseBreak.on("strike")) return;
        InkShot shot = InkShot.shoot(level, this, muzzle(), t);
        if (shot != null) {
            this.shots += 1;
            this.lastShot = shot;
        }
    }

    /**
     * Called by InkShot after its damage lands; also counted into swings, alongside landed bind
     * strikes.
     */
    void inkHit() {
        this.inkHits += 1;
        this.swings += 1;
    }

    @Override
    protected void disengage() {
        setAim(null);
        bound = false;
    }

    @Override
    protected @Nullable net.minecraft.class_3414 attackSound() {
        return Curses2.S_SQUID_BIND;
    }

    @Override
    protected @Nullable net.minecraft.class_3414 traitSound(byte from, byte to) {
        // Keyed on the phase entered; STALK and any other phase are silent.
        return switch (to) {
            case SPIT -> Curses2.S_SQUID_SPIT;
            case BIND -> Curses2.S_SQUID_BIND;
            default -> null;
        };
    }

    @Nullable
    protected net.minecraft.class_3414 method_5994() {
        return Curses2.S_SQUID_IDLE;
    }

    @Override
    protected @Nullable software.bernie.geckolib.core.animation.RawAnimation traitAnim(byte id) {
        return switch (id) {
            case STALK -> clip("walk", true);
            case SPIT -> clip("spit", false);
            case BIND -> clip("bind", false);
            default -> null;
        };
    }
}

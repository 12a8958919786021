/*
 * A flying caster that hovers at a set height above the ground and fights from range. Without a
 * target, the server tick flies it to a slot behind its owner, or damps its drift when it has
 * none. With a target, trait() keeps it within a distance band, strafing inside it, and calls
 * cast() when the cooldown, range and line of sight allow. cast() drops a LightPillar and enters
 * CAST, which trait() holds until attackTicks pass. All movement goes through hoverMove, which
 * adds the vertical correction toward the hover height.
 */
package net.quatero.survival.curse;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Light Monk: a hovering caster that keeps its distance from its target and
 * drops light pillars on it.
 */
public class LightMonk extends TraitCurse {

    /**
     * Counts down only inside trait(), so the first cast waits at least 30 trait ticks.
     */
    private int castCd = 30;
    /**
     * Strafe sign, +1 or -1, multiplied into the sideways push.
     */
    private int drift = 1;
    /**
     * Ticks left before the strafe sign is chosen again.
     */
    private int driftT;
    /** Times one of its pillars hit something. */
    public int pillarHits;

    public LightMonk(class_1299<? extends LightMonk> type, class_1937 world) {
        super(type, world, "light_monk");
        method_5875(true);
    }

    static CurseConfig.Monk c() { return cfg().monk; }
    @Override protected Stats stats() { return c(); }

    public static class_5132.class_5133 attributes() {
        return TraitCurse.attributes(c())
                .method_26868(class_5134.field_23718, 1.0)
                .method_26868(class_5134.field_23720, c().speed);
    }

    @Override protected boolean flies() { return true; }
    @Override public boolean method_5740() { return true; }
    @Override public boolean method_5810() { return false; }

    /**
     * Height of the first solid ground within five blocks below, or the hover
     * height below the current position if there is none.
     */
    private double groundBelow() {
        // The scan starts at its own block, so the height returned is that of the block above the
        // first solid top face.
        class_2338.class_2339 cursor = method_24515().method_25503();
        for (int d = 0; d < 5; d++) {
            class_2338 below = cursor.method_10074();
            if (method_37908().method_8320(below).method_26206(method_37908(), below, class_2350.field_11036))
                return cursor.method_10264();
            cursor.method_10098(class_2350.field_11033);
        }
        // With this fallback, hoverMove computes a zero correction and the monk holds its height.
        return method_23318() - c().hover;
    }

    private void hoverMove(class_243 h) {
        // Eases toward the hover height at 0.3 of the gap per tick, capped at 0.15: being 1 block
        // low gives 0.3, clamped to 0.15.
        double vy = class_3532.method_15350((groundBelow() + c().hover - method_23318()) * 0.3, -0.15, 0.15);
        method_18800(h.field_1352, vy, h.field_1350);
        field_6037 = true;
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        if (!method_37908().field_9236 && method_5805() && !gripped()) {
            // With a target, trait() does the steering.
            if (method_5968() != null) return;
            class_1309 owner = ownerEntity();
            if (owner != null) {
                // A slot 4.5 blocks opposite the owner's facing, at zero pitch.
                class_243 slot = owner.method_19538().method_1019(class_243.method_1030(0.0F, owner.method_36454())
                        .method_1021(-4.5));
                class_243 to = new class_243(slot.field_1352 - method_23317(), 0, slot.field_1350 - method_23321());
                double dist = to.method_1033();
                // Beyond 10 blocks it moves 0.45 per tick, between 2 and 10 blocks speed×1.6, and
                // within 2 blocks not at all; min(push, dist) keeps a step from passing the slot.
                double push = dist > 10 ? 0.45 : dist > 2 ? c().speed * 1.6 : 0;
                // Near-zero distance skips the division, which would otherwise produce NaN.
                hoverMove(dist < 1.0E-4 ? class_243.field_1353 : to.method_1021(Math.min(push, dist) / dist));
                // Beyond 32 blocks it snaps to the slot at the owner's height plus hover.
                if (dist > 32) method_5808(slot.field_1352, owner.method_23318() + c().hover, slot.field_1350,
                        owner.method_36454(), 0.0F);
            } else {
                // No owner: damp the horizontal drift.
                hoverMove(method_18798().method_18805(0.5, 0, 0.5));
            }
        }
    }

    /** Keeps its distance from the target, strafing, and casts when ready. */
    @Override
    protected boolean trait(class_1309 t, int pt) {
        CurseConfig.Monk m = c();
        if (castCd > 0) castCd--;
        face(t);
        method_5988().method_6226(t, 30.0F, 30.0F);
        if (phase() == CAST) {
            hoverMove(class_243.field_1353);
            if (pt >= m.attackTicks) setPhase(STALK);
            return true;
        }
        if (phase() != STALK) setPhase(STALK);
        double d = method_5739(t);
        class_243 tohim = new class_243(t.method_23317() - method_23317(), 0, t.method_23321() - method_23321());
        // A unit horizontal vector toward the target, or its own facing when it is almost directly
        // over the target.
        class_243 away = tohim.method_1027() < 1.0E-4 ? class_243.method_1030(0, method_36454()) : tohim.method_1029();
        // Pick a new strafe direction now and then.
        if (--driftT <= 0) { drift = field_5974.method_43056() ? 1 : -1; driftT = 40 + field_5974.method_43048(40); }
        class_243 push;
        // Closer than keepMin it backs off, beyond keepMax it closes in, and otherwise it circles;
        // (-z, 0, x) is the direction turned 90 degrees.
        if (d < m.keepMin) push = away.method_1021(-m.speed);
        else if (d > m.keepMax) push = away.method_1021(m.speed);
        else push = new class_243(-away.field_1350, 0, away.field_1352).method_1021(m.speed * 0.5 * drift);
        hoverMove(push);
        if (castCd <= 0 && d <= m.castRange && method_6057(t)) cast(t, m);
        return true;
    }

    /** Drops a pillar where the target is heading. */
    private void cast(class_1309 t, CurseConfig.Monk m) {
        // Cooldown, use count and phase are set even when no pillar is dropped below.
        castCd = m.attackCooldown;
        traitUses++;
        setPhase(CAST);
        // Aims at the target's position plus its horizontal velocity scaled by lead: with velocity
        // x 0.2 and lead 5, one block ahead.
        if (method_37908() instanceof class_3218 sl && !CurseBreak.on("strike"))
            LightPillar.drop(sl, this, t.method_19538()
                            .method_1019(t.method_18798().method_18805(m.lead, 0, m.lead)),
                    m.pillarRadius, m.damage, m.pillarFall, m.pillarLinger);
    }

    /** Called when one of its pillars hits. */
    void pillarHit() { pillarHits++; swings++; }

    @Override @Nullable protected class_3414 attackSound() { return Curses2.S_MONK_SWAT; }

    @Override
    @Nullable
    protected class_3414 traitSound(byte from, byte to) {
        // Plays only on entering CAST; other phase changes are silent.
        return to == CAST ? Curses2.S_MONK_CAST : null;
    }

    @Override @Nullable protected class_3414 method_5994() { return Curses2.S_MONK_IDLE; }

    @Override
    @Nullable
    protected RawAnimation traitAnim(byte phase) {
        // CAST plays once and STALK loops the walk clip; every other phase returns null.
        if (phase == CAST) return clip("cast", false);
        if (phase == STALK) return clip("walk", true);
        return null;
    }
}

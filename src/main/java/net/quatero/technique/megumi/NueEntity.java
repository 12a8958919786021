/*
 * Drives a gravity-free flying shikigami through one brain call per tick, with a fixed priority
 * order. A falling owner is caught and carried first. A dive in progress comes next. Otherwise the
 * Nue circles the owner or climbs above a foe, folds and telegraphs. Completing the telegraph
 * starts a 20-tick dive that shocks each touched living entity at most once. The fields diveCd,
 * rescueCd, carry, diving, mark and hitThisDive carry this state between ticks and between brain
 * and the telegraph callbacks.
 */
package net.quatero.technique.megumi;

import java.util.HashSet;
import java.util.Set;

import net.quatero.Net;
import net.quatero.combat.Combat;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

/** Nue — the flying shikigami: folds above a foe and dives onto it, and catches a falling owner. */
public class NueEntity extends ShikigamiEntity {
    /** Clip indices into CLIPS. */
    public static final int C_FLY = 0, C_FLY2 = 1, C_FOLD = 2, C_DIVE = 3, C_CARRY = 4;
    private static final String[] CLIPS = {"fly", "fly", "charge", "dive", "carry"};

    /**
     * diveCd starts at 40, so a new Nue waits 40 ticks before its first fold. diving and carry
     * count down the remaining ticks of each phase, and orbit is the circling angle in radians.
     */
    int diveCd = 40, diving, carry, rescueCd;
    float orbit;
    /** the dive target captured at the fold; null when no dive is pending. */
    @Nullable class_243 mark;
    /**
     * This holds entity ids, not entities. It is cleared at each dive start so every dive can hit
     * the same foe again.
     */
    final Set<Integer> hitThisDive = new HashSet<>();

    public NueEntity(class_1299<? extends class_1314> type, class_1937 world) {
        super(type, world);
        // Gravity is off, so the Nue's movement comes entirely from the velocities that steer and
        // the dive set.
        this.method_5875(true);
    }

    /**
     * The attributes are 24 max health, 0.3 movement speed, 0.6 flying speed and 40 follow range.
     */
    public static class_5132.class_5133 createAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, 24.0).method_26868(class_5134.field_23719, 0.3)
                .method_26868(class_5134.field_23720, 0.6).method_26868(class_5134.field_23717, 40.0);
    }

    @Override public Shikigami kind() { return Shikigami.NUE; }
    @Override public String model() { return "nue"; }
    @Override protected String[] clips() { return CLIPS; }
    @Override protected boolean baseMoving() { return true; }
    @Override protected boolean fallImmune() { return true; }

    /**
     * Speed is capped at 0.35 times the distance, so the Nue eases in near the goal: at 10 blocks
     * with speed 0.5 it wants 0.5, at 1 block only 0.35. The new velocity is 60% old plus 40%
     * wanted, which smooths turns. Distances under 0.001 give zero to avoid dividing by zero.
     * Heading only updates beyond 0.3 blocks, so tiny offsets don't swing it.
     */
    private void steer(class_243 want, double speed) {
        var d = want.method_1020(this.method_19538());
        double len = d.method_1033();
        var vel = len < 1.0E-3 ? class_243.field_1353 : d.method_1021(Math.min(speed, len * 0.35) / len);
        this.method_18799(this.method_18798().method_1021(0.6).method_1019(vel.method_1021(0.4)));
        this.field_6007 = true;
        if (len > 0.3) { // face the direction of travel
            float yaw = (float) (Math.atan2(d.field_1350, d.field_1352) * 180 / Math.PI) - 90;
            this.method_36456(yaw); this.method_5636(yaw); this.method_5847(yaw);
        }
    }

    /** Clear height above the target's eyes, measured by a block raycast straight up, capped at {@code want}. */
    private double headroom(class_1309 target, double want) {
        var from = target.method_33571();
        var to = from.method_1031(0, want, 0);
        var hit = this.method_37908().method_17742(new class_3959(from, to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, target));
        return hit.method_17783() == class_239.class_240.field_1333 ? want : hit.method_17784().field_1351 - from.field_1351;
    }

    @Override protected void brain(@Nullable class_1309 owner, @Nullable class_1309 foe) {
        if (diveCd > 0) diveCd--;
        if (rescueCd > 0) rescueCd--;
        orbit += 0.06f;

        // rescue: grab an owner who has fallen far enough, at most once per cooldown
        if (owner != null && carry <= 0 && rescueCd <= 0 && !owner.method_24828() && owner.field_6017 >= cfg().tsNueRescueFall) {
            carry = 40; rescueCd = cfg().tsNueRescueCooldown; act(C_CARRY); TenShadowsSounds.play(this, TenShadowsSounds.NUE_CRY, 1f, 1.1f);
        }
        if (carry > 0) {
            carry--;
            // The carry ends early once the owner lands or touches water. Every branch of the
            // carry returns, so a rescue overrides dives and hunting.
            if (owner != null && !owner.method_24828() && !owner.method_5799()) {
                // Each tick the Nue snaps to 0.2 above the owner's head and copies their velocity.
                // Resetting fallDistance keeps landing damage from counting the fall so far.
                // Players get 10 ticks of hidden slow falling.
                this.method_5808(owner.method_23317(), owner.method_23318() + owner.method_17682() + 0.2, owner.method_23321(), owner.method_36454(), 0);
                this.method_18799(owner.method_18798());
                owner.field_6017 = 0;
                if (owner instanceof class_1657) owner.method_6092(new class_1293(class_1294.field_5906, 10, 0, false, false, false));
                else owner.method_18800(owner.method_18798().field_1352, Math.max(owner.method_18798().field_1351, -0.15), owner.method_18798().field_1350); // non-players: cap the fall speed instead
            } else carry = 0;
            return;
        }

        if (diving > 0) {
            diving--;
            // The plunge moves at a fixed 1.25 per tick toward the mark. Once it is within 0.8
            // blocks, or has no mark, diving drops to at most 2, so it ends within two more ticks.
            var d = mark == null ? class_243.field_1353 : mark.method_1020(this.method_19538());
            if (mark != null && d.method_1033() > 0.8) {
                this.method_18799(d.method_1029().method_1021(1.25)); this.field_6007 = true;
            } else diving = Math.min(diving, 2); // mark reached — end the plunge
            // shock everything the dive touches, once per dive
            for (var near : this.method_37908().method_8390(class_1309.class, this.method_5829().method_1014(0.7), this::canSplash)) {
                if (hitThisDive.contains(near.method_5628())) continue;
                // An id is recorded only when the strike lands, so a target whose strike failed
                // can still be shocked on a later dive tick.
                if (shock(near)) hitThisDive.add(near.method_5628());
            }
            if (diving <= 0) { mark = null; act(C_FLY); }
            return;
        }

        if (foe == null) {
            // idle escort: ring the owner high
            if (owner != null) steer(owner.method_19538().method_1031(Math.cos(orbit) * 3, 3.5, Math.sin(orbit) * 3), 0.5);
            return;
        }
        // an indoor foe caps the climb just below its ceiling
        double room = headroom(foe, cfg().tsNueHover);
        // The hover height is clamped between 1.5 and the configured height, staying 1.2 under any
        // ceiling. For example, with a hover of 8 and room 5 it gives 3.8; with room 2 it gives
        // 1.5.
        double want = Math.max(1.5, Math.min(cfg().tsNueHover, room - 1.2));
        // A fold needs at least 4 blocks of headroom, so under a lower ceiling the Nue only
        // circles.
        if (diveCd <= 0 && room >= 4.0) {
            // fold: rise above the foe, then dive (folding the wings = the telegraph)
            var climb = foe.method_19538().method_1031(0, want, 0);
            steer(climb, 0.7);
            // The fold fires only within 1.5 blocks horizontally and 2.5 blocks vertically of the
            // climb point. The mark is the foe's position at that moment, so the dive goes where
            // the foe stood, not where it moves.
            if (Math.hypot(this.method_23317() - foe.method_23317(), this.method_23321() - foe.method_23321()) < 1.5 && Math.abs(this.method_23318() - climb.field_1351) < 2.5) {
                mark = foe.method_19538(); // the dive's target — caught while in fold range
                this.method_18799(class_243.field_1353); act(C_FOLD); telegraph(1, cfg().tsNueFold);
                var ft = mark;
                TenShadowsNet.tele(this, Net.near((class_3218) this.method_37908(), ft, 64.0), this.method_5628(), 1, ft, 1.2f, cfg().tsNueFold);
                TenShadowsSounds.play(this, TenShadowsSounds.NUE_FOLD, 1f, 1f);
            }
            return;
        }
        // hunt aloft: circle above the foe, keeping height
        steer(foe.method_19538().method_1031(Math.cos(orbit) * 3, want, Math.sin(orbit) * 3), 0.55);
        this.method_5988().method_6226(foe, 30, 30);
    }

    /**
     * Zeroing velocity every tick during the telegraph keeps steer's blended momentum from
     * drifting the Nue while it is folded.
     */
    @Override protected void method_5958() { super.method_5958(); if (telegraphing()) this.method_18799(class_243.field_1353); } // hold still while folded

    /**
     * Only telegraph kind 1, the fold, starts a dive. diveCd is reset at the start of the dive,
     * not its end.
     */
    @Override protected void onTelegraphDone(int kind) {
        if (kind != 1) return;
        diving = 20; hitThisDive.clear(); act(C_DIVE); diveCd = cfg().tsNueDiveEvery;
    }

    /**
     * A cancelled fold drops the mark and waits half the dive interval using integer division: for
     * example, an interval of 61 gives 30.
     */
    @Override protected void onTelegraphCancelled(int kind) { mark = null; diveCd = cfg().tsNueDiveEvery / 2; act(C_FLY); }

    /**
     * Damage is scaled by the wet multiplier on soaked targets. If strike reports no hit, the
     * method returns false with no stagger, hit packet or sound.
     */
    private boolean shock(class_1309 target) {
        float dmg = cfg().tsNueDive * (TenShadowsTechnique.wet(target) ? cfg().tsWetMul : 1f);
        if (!strike(target, source(TenShadowsTechnique.NUE_SHOCK), dmg)) return false;
        Combat.stagger(target, cfg().tsNueStagger);
        TenShadowsNet.hit(this, 2, this.method_19538(), target.method_19538().method_1031(0, target.method_17682() / 2, 0), target);
        TenShadowsSounds.play(this, TenShadowsSounds.NUE_SHOCK, 1f, 1f);
        return true;
    }
}

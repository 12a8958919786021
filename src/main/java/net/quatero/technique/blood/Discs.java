package net.quatero.technique.blood;

import net.quatero.Net;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/**
 * Kariharai: two blood discs per cast, one from each side, thrown at the caster's aim point.
 * The cooldown starts once both discs are gone.
 */
public final class Discs {

    private Discs() {
    }

    static BloodConfig cfg() {
        return BloodModule.CONFIG;
    }

    static void start(class_1309 c, BloodTechnique.State s) {
        final BloodConfig cfg = cfg();
        // Also denied while discs from an earlier cast are still out.
        if (BloodTechnique.now(c) < s.ready[BloodTechnique.CD_DISC] || s.discsOut > 0) {
            BloodTechnique.deny(c, s, "wait");
            return;
        }
        if (!BloodTechnique.payAll(c, s, cfg.discCe, cfg.discBlood)) {
            return;
        }
        BloodTechnique.begin(c, s, BloodTechnique.Cast.DISC, false);
        // Blocked until the discs are gone; the real cooldown is set then.
        s.ready[BloodTechnique.CD_DISC] = 2305843009213693951L;
        Net.anim(c, "blood:kariharai");
        BloodTechnique.sound(c, BloodSounds.DRAW, 0.7F, 1.3F);
    }

    static void tick(class_1309 c, BloodTechnique.State s) {
        // Nothing launches before CHARGE ticks into the cast.
        if (s.t < CHARGE || !(c.method_37908() instanceof class_3218 w)) {
            return;
        }
        final BloodConfig cfg = cfg();
        final class_243 aim = targetPoint(c, w, cfg.discRange);
        final class_243 mouth = BloodTechnique.palms(c);
        // One disc from each side.
        for (final int side : new int[]{-1, 1}) {
            if (BloodDiscEntity.launch(w, c, mouth, aim, side) != null) {
                s.discsOut++;
                s.discs++;
            }
        }
        // If neither disc launched, gone() never runs, so the cooldown must start here or the slot
        // stays blocked.
        if (s.discsOut == 0) {
            BloodTechnique.cooldown(c, s, BloodTechnique.CD_DISC, cfg.discCooldown);
        }
        BloodTechnique.finish(c, s);
    }

    static class_243 targetPoint(class_1309 c, class_3218 w, double range) {
        // An aimed-at entity wins; otherwise the block hit along the look, or the end of range.
        final class_1309 hit = Techniques.aim(c, range);
        if (hit != null) {
            return hit.method_5829().method_1005();
        }
        final class_243 eye = c.method_33571();
        final class_243 far = eye.method_1019(BloodTechnique.aim(c).method_1021(range));
        final class_3965 r = w.method_17742(new class_3959(eye, far, class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348, c));
        // If the ray hits nothing, aim at full range. Otherwise aim 0.6 back along the look from
        // the hit point, just short of the surface.
        return r.method_17783() == class_239.class_240.field_1333 ? far
            : r.method_17784().method_1020(BloodTechnique.aim(c).method_1021(0.6));
    }

    /** Called when a disc is removed; starts the cooldown once the last one is gone. */
    static void gone(class_1309 owner) {
        final BloodTechnique.State s = BloodTechnique.peek(owner);
        if (s == null) {
            return;
        }
        // Clamped at zero, so extra removal calls cannot drive the count negative.
        s.discsOut = Math.max(0, s.discsOut - 1);
        if (s.discsOut == 0) {
            BloodTechnique.cooldown(owner, s, BloodTechnique.CD_DISC, cfg().discCooldown);
        }
    }

    private static final int CHARGE = 4;
}

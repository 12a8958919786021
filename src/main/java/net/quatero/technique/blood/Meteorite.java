/*
 * Fires Blood Meteorite as a timed volley. start checks the cooldown, pays CE and blood, then
 * begins the cast. tick reads the cast tick s.t to decide when each shot leaves, then sets the
 * cooldown and finishes once the last shot's tick is reached.
 */
package net.quatero.technique.blood;

import net.quatero.Net;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;

/**
 * Blood Meteorite: a staggered volley of {@code meteoriteCount} blood projectiles fired along
 * the caster's aim with a slight random spread.
 */
public final class Meteorite {

    private Meteorite() {
    }

    static BloodConfig cfg() {
        return BloodModule.CONFIG;
    }

    static void start(class_1309 c, BloodTechnique.State s) {
        final BloodConfig cfg = cfg();
        if (BloodTechnique.now(c) < s.ready[BloodTechnique.CD_METEOR]) {
            BloodTechnique.deny(c, s, "wait");
            return;
        }
        if (!BloodTechnique.payAll(c, s, cfg.meteoriteCe, cfg.meteoriteBlood)) {
            return;
        }
        BloodTechnique.begin(c, s, BloodTechnique.Cast.METEOR, true);
        Net.anim(c, "blood:meteorite");
    }

    /** First shot at tick 3, then one every other tick. */
    static void tick(class_1309 c, BloodTechnique.State s) {
        final BloodConfig cfg = cfg();
        if (!(c.method_37908() instanceof class_3218 w)) {
            return;
        }
        // n counts ticks since tick 3, and i is the shot index. With meteoriteCount 3, shots fire
        // at t = 3, 5, 7 (n = 0, 2, 4; i = 0, 1, 2).
        final int n = s.t - 3;
        final int i = n / 2;
        if (n >= 0 && n % 2 == 0 && i < cfg.meteoriteCount) {
            final class_243 aim = BloodTechnique.aim(c);
            // (-z, 0, x) is horizontal and perpendicular to the aim, so the mouth shifts 0.35
            // blocks to one side of the eye line.
            final class_243 right = new class_243(-aim.field_1350, 0, aim.field_1352).method_1029().method_1021(0.35);
            final class_243 mouth = c.method_33571()
                .method_1031(0, -0.25, 0).method_1019(aim.method_1021(0.6)).method_1019(right);
            if (BloodMeteoriteEntity.shoot(w, c, mouth,
                aim.method_1031(w.field_9229.method_43059() * 0.01, w.field_9229.method_43059() * 0.01,
                    w.field_9229.method_43059() * 0.01)) != null) {
                s.meteors++;
            }
            // The sound plays even if shoot returned null. Pitch is 0.95, 1.03 and 1.11 for n = 0,
            // 2 and 4.
            w.method_43128(null, mouth.field_1352, mouth.field_1351, mouth.field_1350, BloodSounds.METEORITE,
                class_3419.field_15248, 0.9F, 0.95F + n * 0.04F);
        }
        // This is the tick of the last shot. With count 3 the cast ends at t = 7.
        if (s.t >= 3 + 2 * (cfg.meteoriteCount - 1)) {
            BloodTechnique.cooldown(c, s, BloodTechnique.CD_METEOR, cfg.meteoriteCooldown);
            BloodTechnique.finish(c, s);
        }
    }
}

/*
 * Rage runs in two stages driven through VolcanoTechnique's shared State. start plays the wind-up.
 * tickWind waits for the state's tick counter, then pays, sets the cooldown, damages and pushes
 * nearby living entities, and sets s.rageLeft. tick counts rageLeft down and calls end. While
 * rageLeft is positive, landed adds burn to each melee hit, plus an extra heat strike on a fourth
 * combo step or a black flash.
 */
package net.quatero.technique.jogo;

import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_5134;

/** Rage: a wind-up shockwave that knocks nearby entities back, then a timed state in which
 *  the wielder moves faster and every landed hit burns, with combo finishers or black flashes
 *  adding an extra heat strike. */
final class Rage {
    private Rage() {}

    /**
     * Reads JogoModule.CONFIG on every call instead of keeping a copy.
     */
    static VolcanoConfig cfg() { return JogoModule.CONFIG; }

    /**
     * Static, so these counts are shared by every user; they go up once per burst, once per
     * Rage-boosted hit and once per finisher.
     */
    static int bursts, fists, finishers;

    static void start(class_1309 user, VolcanoTechnique.State s) {
        VolcanoTechnique.begin(user, s, VolcanoTechnique.Cast.RAGE, true, -0.5);
        Net.anim(user, "jogo:rage", 14, false, "");
        // The swell effect carries the configured radius so clients can size it before the burst
        // itself.
        VolcanoNet.fx(user, VolcanoNet.FX_RAGE, buf -> { buf.writeByte(VolcanoNet.RAGE_SWELL); buf.writeFloat(cfg().rageRadius); });
        user.method_37908().method_43128(null, user.method_23317(), user.method_23318(), user.method_23321(),
                VolcanoSounds.RAGE_BUILD, class_3419.field_15248, 1.5f, 1.0f);
    }

    /** Wind-up resolved: pays the CE cost and cooldown, releases the shockwave and starts the
     *  timed Rage state. */
    static void tickWind(class_1309 user, VolcanoTechnique.State s) {
        // Before tick 8 each call returns untouched, so nothing is paid until the release.
        if (s.t < 8) return;
        VolcanoConfig c = cfg();
        // A failed payment cancels the cast with no cooldown, no burst and no Rage state.
        if (!VolcanoTechnique.pay(user, s, c.rageCost)) { VolcanoTechnique.deny(user, "ce"); VolcanoTechnique.cancel(user, s); return; }
        VolcanoTechnique.cooldown(user, s, VolcanoTechnique.CD_RAGE, c.rageCooldown);
        bursts++;
        double r = c.rageRadius;
        // The query box is padded by r + 1; the exact range test is done per entity next.
        for (class_1309 e : user.method_37908().method_8390(class_1309.class,
                user.method_5829().method_1014(r + 1), en -> en != user && en.method_5805())) {
            // Range is measured from one block above the user's feet to the target's box, so a
            // large target counts by its nearest edge.
            if (BugEntity.boxDistance(e.method_5829(), user.method_19538().method_1031(0, 1, 0)) > r) continue;
            // The push only happens when Heat.hurt reports the hit landed.
            if (Heat.hurt(user, e, Heat.RAGE, c.rageBurst, user, null, true)) {
                class_243 out = e.method_19538().method_1020(user.method_19538()).method_18805(1, 0, 1);
                // Pushes horizontally away from the user; a target almost exactly above or below
                // (squared length under 1.0E-4) is pushed along the user's yaw instead.
                class_243 d = out.method_1027() < 1.0E-4 ? class_243.method_1030(0, user.method_36454()) : out.method_1029();
                // Attribute 0 gives 1.0 and attribute 1 gives 0.25; at 0.4 the factor is 0.7,
                // giving 0.98 sideways and 0.28 upward.
                double fall = 1.0 - 0.75 * e.method_26825(class_5134.field_23718);
                e.method_5762(d.field_1352 * 1.4 * fall, 0.4 * fall, d.field_1350 * 1.4 * fall);
                e.field_6037 = true;
            }
        }
        // The timed state starts only after a paid burst.
        s.rageLeft = c.rageTicks;
        VolcanoTechnique.setRageSpeed(user, true);
        VolcanoNet.fx(user, VolcanoNet.FX_RAGE, buf -> { buf.writeByte(VolcanoNet.RAGE_BURST); buf.writeFloat((float) r); });
        user.method_37908().method_43128(null, user.method_23317(), user.method_23318(), user.method_23321(),
                VolcanoSounds.RAGE_BURST, class_3419.field_15248, 2.0f, 1.0f);
        user.method_37908().method_43128(null, user.method_23317(), user.method_23320(), user.method_23321(),
                VolcanoSounds.RAGE_WHISTLE, class_3419.field_15248, 1.4f, 1.0f);
        VolcanoTechnique.finish(user, s);
    }

    /** Per-tick while Rage is active: count down, end when the clock runs out. */
    static void tick(class_1309 user, VolcanoTechnique.State s) {
        // Pre-decrement: with rageLeft at 100, the hundredth call reaches 0 and ends Rage.
        if (--s.rageLeft <= 0) end(user, s);
    }

    static void end(class_1309 user, VolcanoTechnique.State s) {
        // Zeroing rageLeft is what makes landed ignore later hits.
        s.rageLeft = 0;
        VolcanoTechnique.setRageSpeed(user, false);
        VolcanoNet.fx(user, VolcanoNet.FX_RAGE, buf -> { buf.writeByte(VolcanoNet.RAGE_END); buf.writeFloat(0); });
    }

    /** Handles a landed melee hit; only acts while Rage is active. */
    static void landed(class_1309 user, class_1297 target, boolean blackFlash) {
        VolcanoTechnique.State s = VolcanoTechnique.peek(user);
        if (s == null || s.rageLeft <= 0 || !(target instanceof class_1309 e) || !e.method_5805()) return;
        JujutsuData jd = Techniques.data(user);
        // Burnout suppresses every Rage hit effect, even while the timer still runs.
        if (jd == null || jd.burnout > 0) return;
        fists++;
        Burn.apply(user, e, 20);
        Combat.State cs = Combat.peek(user);
        class_243 at = e.method_19538();
        if (user.method_37908() instanceof class_3218 wbl)
            VolcanoNet.near(wbl, at, 32, VolcanoNet.FX_RAGE, user.method_5628(),
                    buf -> { buf.writeByte(VolcanoNet.RAGE_FIST); VolcanoNet.pos(buf, e.method_5829().method_1005()); });
        // A black flash counts as a finisher even when there is no combo state.
        boolean finisher = (cs != null && cs.combo.step == 4) || blackFlash;
        if (finisher) {
            finishers++;
            Heat.hurt(user, e, Heat.VENT, cfg().rageFinisher, null, at, false);
            if (user.method_37908() instanceof class_3218 wbl) {
                VolcanoNet.near(wbl, at, 48, VolcanoNet.FX_SCORCH, -1, buf -> {
                    VolcanoNet.pos(buf, at.method_1031(0, 0.02, 0));
                    // Same layout that VentEntity.terrain sends: position, normal (0, 1, 0), a
                    // size float, then an integer.
                    buf.writeFloat(0); buf.writeFloat(1); buf.writeFloat(0); buf.writeFloat(1.6f); buf.method_10804(200);
                });
            }
        }
    }
}

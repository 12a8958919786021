/*
 * Runs the meteor cast over many ticks: start() begins the cast, fixes the aim and announces the
 * rise to clients within 128 blocks, and tick() then works from the cast's tick count s.t. At tick
 * 20 it pays CE and spawns the meteor in the sky, after that it grows the radius and moves the
 * shadow, and at tick 100 lock() throws it and switches to the winded state. cancel() shatters a
 * live meteor instead. Both paths end in land(), which uses the shared FLOATING set so gravity is
 * restored once per float.
 */
package net.quatero.technique.jogo;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.quatero.Net;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

final class Meteor {
    private Meteor() {}

    /** Casters floating during the rise; {@link #land} clears them. */
    static final Set<UUID> FLOATING = new HashSet<>();

    static VolcanoConfig cfg() {
        return JogoModule.CONFIG;
    }

    /** True if the six blocks above the caster's eyes have no collision. */
    static boolean headroom(class_1309 caster) {
        class_2338 p = class_2338.method_49637(caster.method_23317(), caster.method_23320(), caster.method_23321());
        // Checks start one block above the block holding the eyes, which itself is not checked,
        // and stop at the first block with any collision.
        for (int i = 1; i <= 6; i++) {
            class_2338 b = p.method_10086(i);
            if (!caster.method_37908().method_8320(b).method_26220(caster.method_37908(), b).method_1110()) return false;
        }
        return true;
    }

    /** Aim point: the ground under the targeted entity, else the ground along the look ray. */
    static class_243 groundAim(class_1309 caster) {
        // If no ground is found under the targeted entity, the look ray below is used instead.
        class_1309 target = Techniques.aim(caster, 48);
        if (target != null) {
            Vents.Face f = Vents.ground(caster.method_37908(), target.method_19538(), target);
            if (f != null) return f.pos();
        }
        class_243 eye = caster.method_33571();
        class_243 end = eye.method_1019(Techniques.aimDir(caster).method_1021(48));
        class_3965 br = caster.method_37908().method_17742(new class_3959(eye, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1347, caster));
        // A miss uses the ray's far end, 48 blocks out.
        class_243 ground = br.method_17783() == class_239.class_240.field_1332 ? br.method_17784() : end;
        // Grounding is tried from 0.5 above the point, then from one block above the caster's feet
        // at the same x and z, and finally the point is returned at the caster's feet height
        // without grounding.
        Vents.Face f = Vents.ground(caster.method_37908(), ground.method_1031(0, 0.5, 0), caster);
        if (f == null) f = Vents.ground(caster.method_37908(), new class_243(ground.field_1352, caster.method_23318() + 1, ground.field_1350), caster);
        return f != null ? f.pos() : new class_243(ground.field_1352, caster.method_23318(), ground.field_1350);
    }

    static float maxR(class_1309 caster) {
        VolcanoConfig c = cfg();
        // Inside the caster's own domain the smaller cap wins, e.g. meteorMaxR 10 and
        // meteorDomainMax 6 give 6; a larger domain cap never raises it.
        return VolcanoTechnique.inOwnDomain(caster) ? Math.min(c.meteorMaxR, c.meteorDomainMax) : c.meteorMaxR;
    }

    static void start(class_1309 caster, VolcanoTechnique.State s) {
        VolcanoTechnique.begin(caster, s, VolcanoTechnique.Cast.METEOR, false, -1);
        s.riseBase = caster.method_23318();
        s.aim = groundAim(caster);
        // Cleared so a leftover reference is not grown, thrown or shattered by this cast.
        s.meteor = null;
        Net.anim(caster, "jogo:meteor_rise", -1, false, "");

        class_243 aim = s.aim;
        float minR = cfg().meteorMinR;
        float maxR = maxR(caster);
        if (caster.method_37908() instanceof class_3218 sw) {
            VolcanoNet.near(sw, caster.method_19538(), 128, VolcanoNet.FX_METEOR, caster.method_5628(), buf -> {
                buf.writeByte(VolcanoNet.METEOR_RISE);
                VolcanoNet.pos(buf, aim);
                buf.writeFloat(minR);
                buf.writeFloat(maxR);
                buf.writeDouble(Double.NaN);
            });
        }
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(), caster.method_23321(),
                VolcanoSounds.METEOR_RISE, class_3419.field_15248, 2f, 1f);
    }

    static void tick(class_1309 caster, VolcanoTechnique.State s) {
        VolcanoConfig c = cfg();
        int t = s.t;

        if (!(caster instanceof class_1657)) {
            caster.method_18800(0, caster.method_18798().field_1351, 0); // non-players keep only vertical motion
        }

        // The aim drifts toward the current aim point, at most meteorDrift per tick.
        class_243 aim = groundAim(caster);
        // With no earlier aim the first tick adopts the new one, making the drift zero.
        if (s.aim == null) s.aim = aim;
        class_243 drift = aim.method_1020(s.aim);
        double dn = drift.method_1033();
        // Scaling by meteorDrift/dn caps the step: with meteorDrift 0.5 and a 2-block jump, each
        // tick moves 0.5, so the aim arrives after 4 ticks.
        if (dn > c.meteorDrift) drift = drift.method_1021(c.meteorDrift / dn);
        s.aim = s.aim.method_1019(drift);

        if (t == 20) { // the rock comes into being
            // CE is charged only here, 20 ticks in, so a cast that ends sooner never pays this
            // cost.
            if (!VolcanoTechnique.pay(caster, s, c.meteorCost)) {
                VolcanoTechnique.deny(caster, "ce");
                VolcanoTechnique.cancel(caster, s);
                return;
            }
            VolcanoTechnique.cooldown(caster, s, VolcanoTechnique.CD_METEOR, c.meteorCooldown);
            MeteorEntity m = new MeteorEntity(caster.method_37908(), caster,
                    MeteorEntity.sky(caster.method_37908(), s.aim, c.meteorMinR, caster.method_19538()), c.meteorMinR);
            m.setShadow(s.aim);
            caster.method_37908().method_8649(m);
            s.meteor = m;
        }
        if (t > 20 && s.meteor != null) {
            s.meteor.setRadius(MeteorEntity.radiusAt(t, maxR(caster)));
            s.meteor.setShadow(s.aim);
            // Growing sound every 20 ticks, pitch dropping as the cast goes on
            if (t % 20 == 0) {
                caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318() + 12, caster.method_23321(),
                        VolcanoSounds.METEOR_GROW, class_3419.field_15248, 2f, 1.1f - 0.3f * (t - 20) / 80f);
            }
        }
        // At t 100 the growth step above runs first, so the thrown radius is radiusAt(100).
        if (t >= 100) lock(caster, s);
    }

    /** Throws the meteor at the aim point and winds the caster, or cancels if the meteor is gone. */
    static void lock(class_1309 caster, VolcanoTechnique.State s) {
        MeteorEntity m = s.meteor;
        // A meteor removed, or an aim lost, before the throw leads to VolcanoTechnique.cancel
        // instead.
        if (m == null || m.method_31481() || s.aim == null) {
            VolcanoTechnique.cancel(caster, s);
            return;
        }
        m.throwTo(s.aim, m.radius());
        // Cleared after the throw so a later cancel() does not shatter the meteor already in
        // flight.
        s.meteor = null;
        Net.anim(caster, "jogo:meteor_throw", 10, false, "jogo:winded");
        land(caster); // back to gravity the moment the rock is committed

        // finish followed by begin swaps the meteor cast for the winded one within the same tick.
        VolcanoTechnique.finish(caster, s);
        VolcanoTechnique.begin(caster, s, VolcanoTechnique.Cast.WINDED, false, -0.3);
        s.casts--; // the winded bar is not a cast
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(), caster.method_23321(),
                VolcanoSounds.WINDED, class_3419.field_15248, 1f, 1f);
    }

    /** Shatters a live meteor at a cost in CE and cooldown, clears the aim ring and lands the caster. */
    static void cancel(class_1309 caster, VolcanoTechnique.State s) {
        boolean alive = s.meteor != null && !s.meteor.method_31481();
        if (alive) {
            s.meteor.shatter();
            s.meteor = null;
            JujutsuData dc = Techniques.data(caster);
            // CE drops by meteorBreakCost but never below 0.
            if (dc != null) dc.ce = Math.max(0, dc.ce - cfg().meteorBreakCost);
            // Assigned rather than maxed, so this 100-tick cooldown replaces whatever cooldown()
            // set at tick 20.
            s.ready[VolcanoTechnique.CD_METEOR] = VolcanoTechnique.now(caster) + 100;
        }
        Net.anim(caster, "jogo:meteor_rise", 1, false, "");
        // Sent only on a server world and only when an aim exists; the local captures the aim at
        // this moment for the packet lambda.
        if (caster.method_37908() instanceof class_3218 sw && s.aim != null) {
            class_243 aim = s.aim;
            VolcanoNet.near(sw, caster.method_19538(), 128, VolcanoNet.FX_METEOR, caster.method_5628(), buf -> {
                buf.writeByte(VolcanoNet.METEOR_BREAK);
                VolcanoNet.pos(buf, aim);
                buf.writeFloat(0);
            });
        }
        land(caster);
    }

    /** Gives a floating caster gravity back, once. */
    static void land(class_1309 caster) {
        // remove returns false for a caster not in FLOATING, so a second call, such as cancel
        // after lock, changes nothing.
        if (!FLOATING.remove(caster.method_5667())) return;
        caster.method_5875(false);
        caster.field_6017 = 0; // no fall damage from the rise
        // A 30-tick effect at amplifier 0 with ambient, particles and icon all off.
        caster.method_6092(new class_1293(class_1294.field_5906, 30, 0, false, false, false));
        // Server players are synced after the gravity and effect changes.
        if (caster instanceof class_3222 sp) Techniques.sync(sp);
    }
}

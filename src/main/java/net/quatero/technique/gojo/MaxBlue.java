package net.quatero.technique.gojo;

import java.util.Set;

import net.quatero.Net;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

final class MaxBlue {
    static final int WORD2 = 10;
    static final int WORD3 = 20;

    private MaxBlue() {}

    static GojoConfig cfg() {
        return GojoModule.CONFIG;
    }

    /** Aim for maximum Blue, using the shared Blue aim at the full Blue range. */
    static Blue.Aim aim(class_1309 gojo) { return aim(gojo, cfg().blueRange); }

    /**
     * The aim line is capped at blueRange, so a larger fallbackDist never reaches past the full
     * Blue range.
     */
    static Blue.Aim aim(class_1309 gojo, double fallbackDist) {
        GojoConfig c = cfg();
        Blue.Aim r = Blue.aim(gojo, c.blueRange, c.blueBodyOffset, fallbackDist);
        if (r.targetId() >= 0) return r; // an entity: no surface lift

        // Clear miss. A point at the open-air end of the aim line stays as it is; a point that
        // landed on terrain is lifted off it.
        class_243 aim = gojo.method_33571().method_1019(
                Techniques.aimDir(gojo).method_1021(Math.min(c.blueRange, fallbackDist)));
        // A miss whose point lies within 0.01 of the open-air end of the aim line (squared
        // distance below 1e-4) is kept as is. Any other miss landed on terrain and is raised 3
        // blocks, with the target id set to -1.
        return r.point().method_1025(aim) < 1.0e-4 ? r : new Blue.Aim(lift(gojo.method_37908(), r.point(), 3.0, gojo), -1);
    }

    /** Raises [p] by [h]; if a block is in the way, only up to 0.6 below it (never below p). */
    static class_243 lift(class_1937 world, class_243 p, double h, class_1309 gojo) {
        final double clearance = 0.6;
        // Casts a ray straight up from p to p + h, excluding gojo.
        class_3959 probe = new class_3959(p, p.method_1031(0, h, 0),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, gojo);
        class_3965 hit = world.method_17742(probe);
        // Nothing in the way, so the full height is used.
        if (hit.method_17783() == class_239.class_240.field_1333) return p.method_1031(0, h, 0);
        double floor = hit.method_17784().field_1351;
        // Example with p.y = 64 and h = 3: a block face at 65.2 gives 64.6. A face at 64.4 would
        // give 63.8, so p.y = 64 is kept instead.
        return new class_243(p.field_1352, Math.max(p.field_1351, floor - clearance), p.field_1350);
    }

    static void start(class_1309 gojo, GojoTechnique.State st) {
        GojoConfig c = cfg();
        // Already holding a Blue aim: no new aim is taken, the cast runs as a hold.
        Blue.Aim a = BlueAim.holds(gojo) ? null : aim(gojo);
        GojoTechnique.begin(gojo, st, GojoTechnique.Cast.MAX_BLUE, false, -0.6);
        Net.anim(gojo, "gojo:blue_max", 30, false, "");
        Omens.sound(gojo, GojoSounds.BLUE_MAX_CHARGE, class_3419.field_15248, 1.5f, 1.0f);
        word(gojo, st, 1);
        // During a hold no aim was taken, so st.aim and st.targetId are left for the hold to
        // manage.
        if (a == null) {
            Blue.beginHold(gojo, st, true);
            return;
        }
        st.aim = a.point();
        st.targetId = a.targetId();
        if (gojo.method_37908() instanceof class_3218 sw)
            Blue.sendRing(gojo, a.point(), c.maxBlueRadius, true,
                    GojoNpcBrain.blockRule(gojo, BlueOrbEntity.ruleFor(sw, true)));
    }

    /**
     * Indexed by word number minus one, so word() only accepts n from 1 to 3.
     */
    private static final class_3414[] CHANT_SOUND = {GojoSounds.RED_CHANT_1, GojoSounds.RED_CHANT_2, GojoSounds.RED_CHANT_3};

    /** Speaks chant word [n]: plays its sound and sends the word effect to nearby players. */
    static void word(class_1309 gojo, GojoTechnique.State st, int n) {
        // Records the highest word spoken. tick() reads it so that each word plays only once.
        st.lines = n;
        gojo.method_37908().method_43128(null, gojo.method_23317(), gojo.method_23320(), gojo.method_23321(),
                CHANT_SOUND[n - 1], class_3419.field_15248, 1.3f, 0.82f);
        if (gojo.method_37908() instanceof class_3218 sw)
            GojoNet.fxNear(sw, gojo.method_19538(), 48.0, GojoNet.FX_CHANT, gojo.method_5628(),
                    b -> { b.writeByte(GojoNet.CHANT_BLUE); b.writeByte(n); });
    }

    static void tick(class_1309 gojo, JujutsuData data, GojoTechnique.State st) {
        GojoConfig c = cfg();

        // Both checks can fire in the same tick if st.t jumps past 20, and they still run in order
        // 2 then 3.
        if (st.lines < 2 && st.t >= WORD2) word(gojo, st, 2);
        if (st.lines < 3 && st.t >= WORD3) word(gojo, st, 3);

        Blue.holdTick(gojo, st, true);

        // The orb is released at tick 30, but only once the aim is no longer being held.
        if (st.t >= 30 && !st.holdAim) {
            // Off a server world the cost is never charged, because the short-circuit skips
            // tryPay. In both failure cases the cast is cancelled and denied.
            if (!(gojo.method_37908() instanceof class_3218 sw) || !data.tryPay(c.maxBlueCost)) {
                GojoTechnique.cancel(gojo, st); GojoTechnique.deny(gojo, "ce"); return;
            }
            BlueOrbEntity orb = new BlueOrbEntity(sw, gojo, st.aim, true);
            sw.method_8649(orb); st.maxBlue = orb;
            // The cooldown for slot 2 starts when the orb spawns.
            st.ready[GojoTechnique.CD_MAX_BLUE] = GojoTechnique.now(gojo) + c.maxBlueCooldown;

            // Visual burst + self-carving sphere
            class_243 p = orb.center();
            // One rule decision shared by the burst effect and the block cut.
            int rule = GojoNpcBrain.blockRule(gojo, BlueOrbEntity.ruleFor(sw, true));
            GojoNet.fxNear(sw, p, 64.0, GojoNet.FX_BLUE, orb.method_5628(),
                    b -> Blue.fx(b, GojoNet.BLUE_LIVE, p, c.maxBlueRadius, true, rule, gojo.method_5628()));
            // Rule 0 shows the burst but leaves blocks intact.
            if (rule >= 1) Cut.sphere(sw, gojo, p, c.maxBlueBlockRadius, 1);
            GojoTechnique.finish(gojo, st); return;
        }
    }

    /** Cancels the cast: tells nearby players and watchers to drop the Blue effect and ends the hold. */
    static void cancel(class_1309 gojo, GojoTechnique.State st) {
        // The cancel effect is sent only if there was an aim or an active hold. Without an aim it
        // is centred on gojo's eyes.
        if (gojo.method_37908() instanceof class_3218 sw && (st.aim != null || st.holdAim)) {
            class_243 p = st.aim != null ? st.aim : gojo.method_33571();
            Set<net.minecraft.class_3222> w = Net.near(sw, p, 48.0);
            // Also reaches players who track gojo but are farther than 48 blocks from the point.
            w.addAll(Net.watching(gojo));
            GojoNet.fxTo(w, GojoNet.FX_BLUE, -1, b -> Blue.fx(b, GojoNet.BLUE_GONE, p, cfg().maxBlueRadius, true, 0, gojo.method_5628()));
        }
        // Cleared in every case, so tick() can no longer treat the cast as held.
        st.holdAim = false;
    }
}

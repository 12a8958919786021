/*
 * Casts a shark shikigami from a point beside the caster's palm. `start` opens the cast and plays
 * the palm animation. `tick` then runs once per cast tick with `st.t` counting up. At tick 4 it
 * charges the cost (free inside the caster's own domain), locks on, spawns and records the shark,
 * sets the cooldown, and broadcasts effects and sound. At tick 9 or later it ends the cast.
 */
package net.quatero.technique.dagon;

import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

/** Shikigami Swarm: cast start, facing lock-on, entity spawn. */
final class Swarm {

    private Swarm() {}

    static TideConfig cfg() { return DagonModule.CONFIG; }

    /** Launch point: near palm, slightly forward and off to the side. */
    static class_243 palm(class_1309 e) {
        class_243 dir = Techniques.aimDir(e);
        // Horizontal perpendicular to the aim. A straight up or down aim makes it zero, so the x
        // axis is used instead.
        class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352);
        if (side.method_1027() < 1.0E-6) side = new class_243(1, 0, 0);
        // From the eye it moves 0.75 along the aim, 0.30 against the side vector and 0.35 down.
        // Aiming along +z gives side (-1,0,0), so the palm sits 0.30 toward +x.
        return e.method_33571().method_1019(dir.method_1021(0.75))
            .method_1019(side.method_1029().method_1021(-0.30))
            .method_1031(0, -0.35, 0);
    }

    /** What the palm is facing, falling back to the nearest visible target inside a cone. */
    @Nullable
    static class_1309 lockOn(class_1309 e, double range, double coneDeg) {
        // The directly aimed entity wins if it may be affected; the cone search is only a
        // fallback.
        class_1309 straight = Techniques.aim(e, range);
        if (straight != null && Techniques.canAffect(e, straight, false)) return straight;
        class_243 eye = e.method_33571();
        class_243 look = Techniques.aimDir(e);
        // Cone half-angle; 35 degrees gives a minimum dot product of about 0.819.
        double minDot = Math.cos(Math.toRadians(coneDeg));
        class_1309 best = null;
        double bestD = Double.MAX_VALUE;
        // Cube of `range` around the eye; the distance check below turns it into a sphere.
        for (class_1309 t : e.method_37908().method_8390(class_1309.class,
            new class_238(eye, eye).method_1014(range),
            x -> x != e && x.method_5805() && !x.method_7325())) {
            if (!Techniques.canAffect(e, t, false)) continue;
            if (t instanceof CrabEntity c && e.method_5667().equals(c.method_6139())) continue;
            class_243 to = t.method_5829().method_1005().method_1020(eye);
            double d = to.method_1033();
            // A distance near zero is skipped before normalising the offset.
            if (d > range || d < 0.001) continue;
            if (to.method_1029().method_1026(look) < minDot) continue;
            if (!e.method_6057(t)) continue;
            // Among candidates in the cone and in sight, the nearest wins.
            if (d < bestD) { bestD = d; best = t; }
        }
        return best;
    }

    static void start(class_1309 e, TideTechnique.State st) {
        TideTechnique.begin(e, st, TideTechnique.Cast.SWARM, false, -0.30);
        TideTechnique.anim(e, "tide:palm");
    }

    static void tick(class_1309 e, TideTechnique.State st) {
        if (st.t == 4) {
            float cost = TideTechnique.inOwnDomain(e) ? 0 : cfg().swarmCost;
            // If payment fails, the cast is cancelled before anything spawns and no cooldown is
            // set.
            if (cost > 0 && !TideTechnique.pay(e, st, cost)) {
                TideTechnique.deny(e, "ce");
                TideTechnique.cancel(e, st, false);
                return;
            }
            class_1309 lock = lockOn(e, 24, 35);
            class_243 p = palm(e);
            // Without a lock, the shark flies along the plain aim direction.
            class_243 dir = lock != null
                ? lock.method_5829().method_1005().method_1020(p).method_1029()
                : Techniques.aimDir(e);
            SwarmEntity shark = new SwarmEntity(e.method_37908(), e, p, dir, lock);
            e.method_37908().method_8649(shark);
            st.swarms.add(shark);
            // -1 marks that no target was locked.
            st.targetId = lock == null ? -1 : lock.method_5628();
            TideTechnique.cooldown(e, st, TideTechnique.CD_SWARM, cfg().swarmCooldown);
            TideNet.near((class_3218) e.method_37908(), p, 64, TideNet.FX_SWARM, e.method_5628(),
                b -> { b.writeByte(TideNet.SWARM_CAST); TideNet.pos(b, p); TideNet.dir(b, dir); });
            e.method_37908().method_43128(null, p.field_1352, p.field_1351, p.field_1350, TideSounds.SWARM_BURST, class_3419.field_15248, 1.2f, 1.0f);
        }
        if (st.t >= 9) TideTechnique.finish(e, st);
    }
}

/*
 * Carries out a leap to a chosen point followed by a ground slam. start pays, picks the landing
 * point and stores both ends on the caster's CopyTechnique.State. tick then steers the caster
 * along an arc each tick and calls land, which stabs the nearest entity and hits a ring around the
 * point. tick needs start's stored ends and finishes at once without them.
 */
package net.quatero.technique.okkotsu;

import net.quatero.Net;
import net.quatero.jujutsu.Omens;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class Plunge {
    /**
     * Totals across all casters, only ever incremented here.
     */
    public static int jumps;
    public static int lands;
    public static int stabs;
    public static int ringHits;
    public static class_243 lastLand;

    private Plunge() {
    }

    static CopyConfig cfg() {
        return OkkotsuModule.CONFIG;
    }

    /**
     * An airborne caster lands straight below. A grounded one aims a ray from the eye up to
     * plungeRange and lands under whatever block it meets, or under the ray's end.
     */
    static class_243 landing(class_1309 caster) {
        CopyConfig c = cfg();
        if (!caster.method_24828()) {
            return ground(caster, caster.method_19538());
        }
        class_243 eye = caster.method_33571();
        class_243 end = eye.method_1019(caster.method_5720().method_1021(c.plungeRange));
        class_3965 hit = caster.method_37908().method_17742(new class_3959(eye, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, caster));
        class_243 to = hit.method_17783() == class_239.class_240.field_1332 ? hit.method_17784() : end;
        // Only horizontal distance is capped, and a capped point sits at the caster's height: with
        // range 10, a target 14 blocks out becomes a point 10 blocks along that heading.
        class_243 horiz = to.method_1020(caster.method_19538()).method_18805(1, 0, 1);
        if (horiz.method_1033() > c.plungeRange) {
            to = caster.method_19538().method_1019(horiz.method_1029().method_1021(c.plungeRange));
        }
        return ground(caster, to);
    }

    /**
     * Traces from 1.5 above to 12 below the point, counting fluids as ground; with no hit the
     * point is returned as is.
     */
    static class_243 ground(class_1309 caster, class_243 near) {
        class_243 top = new class_243(near.field_1352, near.field_1351 + 1.5, near.field_1350);
        class_243 bot = new class_243(near.field_1352, near.field_1351 - 12.0, near.field_1350);
        class_3965 hit = caster.method_37908().method_17742(new class_3959(top, bot,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1347, caster));
        if (hit.method_17783() == class_239.class_240.field_1332) {
            return hit.method_17784();
        }
        return new class_243(near.field_1352, near.field_1351, near.field_1350);
    }

    static void start(class_1309 caster, CopyTechnique.State s) {
        // A failed payment returns before begin, so no state, animation or cooldown is set.
        if (!CopyTechnique.pay(caster, s, cfg().plungeCost)) {
            CopyTechnique.deny(caster, "ce");
            return;
        }
        CopyTechnique.begin(caster, s, CopyTechnique.Cast.PLUNGE, true, -0.9);
        s.paid = true;
        s.plungeFrom = caster.method_19538();
        s.plungeTo = landing(caster);
        s.plunges++;
        jumps++;
        CopyTechnique.anim(caster, "copy:plunge");
        class_243 to = s.plungeTo;
        if (caster.method_37908() instanceof class_3218 sl) {
            CopyNet.to(Omens.casterOnly(caster,
                            Net.near(sl, to, 64.0)), CopyNet.FX_PLUNGE, caster.method_5628(),
                    b -> {
                        b.writeByte(0);
                        CopyNet.pos(b, to);
                        b.writeFloat(cfg().plungeRadius);
                    });
        }
        CopyTechnique.cooldown(caster, s, CopyTechnique.CD_PLUNGE, cfg().plungeCooldown);
    }

    static void tick(class_1309 caster, CopyTechnique.State s) {
        int t = s.t;
        class_243 from = s.plungeFrom;
        class_243 to = s.plungeTo;
        if (from == null || to == null) {
            CopyTechnique.finish(caster, s);
            return;
        }
        if (t == CopyTechnique.PLUNGE_JUMP) {
            CopyNet.fx(caster, CopyNet.FX_PLUNGE, b -> {
                b.writeByte(1);
                CopyNet.pos(b, caster.method_19538());
                b.writeFloat(0f);
            });
            caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(),
                    caster.method_23321(), CopySounds.PLUNGE, class_3419.field_15248, 1f, 1f);
        }
        if (t > CopyTechnique.PLUNGE_JUMP && t <= CopyTechnique.PLUNGE_LAND) {
            // u = (t - 4) / 10 + 0.1, capped at 1: t = 5 gives 0.2, and t = 13 reaches 1.
            float u = Math.min(1f, (t - 4) / 10f + 0.1f);
            class_243 p = arc(from, to, u);
            // Velocity covers the whole gap to the arc point in one tick, capped at 3 blocks per
            // tick.
            class_243 d = p.method_1020(caster.method_19538());
            if (d.method_1033() > 3.0) {
                d = d.method_1029().method_1021(3.0);
            }
            caster.method_18799(d);
            caster.field_6037 = true;
            // Fall distance is cleared and fallSafe refreshed so the drop causes no fall damage.
            caster.field_6017 = 0f;
            s.fallSafe = 20;
        }
        if (t == CopyTechnique.PLUNGE_LAND) {
            land(caster, s);
        }
        if (t >= CopyTechnique.PLUNGE_END) {
            CopyTechnique.finish(caster, s);
        }
    }

    /**
     * x and z move linearly. y is a quadratic Bezier with control height 2*apex minus the mean end
     * height, so level ends pass through apex at u = 0.5: with ends 64, apex 67 and control 70,
     * 0.25*64 + 0.5*70 + 0.25*64 = 67.
     */
    static class_243 arc(class_243 a, class_243 b, float u) {
        double apex = Math.max(a.field_1351, b.field_1351) + 3.0;
        double x = a.field_1352 + (b.field_1352 - a.field_1352) * u;
        double z = a.field_1350 + (b.field_1350 - a.field_1350) * u;
        double y = (1 - u) * (1 - u) * a.field_1351 + 2 * (1 - u) * u * (2 * apex - 0.5
                * (a.field_1351 + b.field_1351)) + u * u * b.field_1351;
        return new class_243(x, y, z);
    }

    static void land(class_1309 caster, CopyTechnique.State s) {
        CopyConfig c = cfg();
        class_243 to = s.plungeTo;
        caster.method_18799(class_243.field_1353);
        caster.field_6037 = true;
        // On a server world, a caster more than 2 blocks off target (squared distance above 4) is
        // teleported onto it.
        if (caster.method_5707(to) > 4.0 && caster.method_37908() instanceof class_3218) {
            caster.method_5859(to.field_1352, to.field_1351, to.field_1350);
        }
        lands++;
        lastLand = to;
        class_1309 stab = null;
        // The stab goes to the entity nearest horizontally, and only under squared distance 2.44
        // (about 1.56 blocks).
        double best = 2.44;
        for (class_1309 e : caster.method_37908().method_8390(class_1309.class,
                new class_238(to, to).method_1009(1.6, 2, 1.6),
                t -> t != caster && t.method_5805())) {
            double dd = e.method_19538().method_18805(1, 0, 1)
                    .method_1025(to.method_18805(1, 0, 1));
            if (dd < best) {
                best = dd;
                stab = e;
            }
        }
        // When CopyBreak.on("plunge") is true, no stab happens and all nearby entities are left to
        // the ring.
        if (CopyBreak.on("plunge")) {
            stab = null;
        }
        if (stab != null && CopyDamage.hurt(caster, stab, CopyDamage.PLUNGE,
                c.plungeStab, caster, null, false, 0.4f, 0f, 3)) {
            stabs++;
            RikaFocus.mark(caster, stab);
        }
        float r = c.plungeRadius;
        for (class_1309 e : caster.method_37908().method_8390(class_1309.class,
                new class_238(to, to).method_1009(r, 2, r),
                t -> t != caster && t.method_5805())) {
            // Skipping the stab target prevents a second hit on it.
            if (e == stab) {
                continue;
            }
            // The sphere test allows squared distance r*r + 1, so r = 4 reaches about 4.12 blocks.
            if (e.method_5707(to) > r * r + 1.0f) {
                continue;
            }
            if (CopyDamage.hurt(caster, e, CopyDamage.QUAKE,
                    c.plungeRing, null, to, true, 0.6f, 0.8f, 3)) {
                ringHits++;
            }
        }
        if (caster.method_37908() instanceof class_3218 sl) {
            CopyNet.near(sl, to, 64.0, CopyNet.FX_PLUNGE, caster.method_5628(), b -> {
                b.writeByte(2);
                CopyNet.pos(b, to);
                b.writeFloat(r);
            });
            sl.method_43128(null, to.field_1352, to.field_1351, to.field_1350, CopySounds.QUAKE,
                    class_3419.field_15248, 1.6f, 0.9f);
            // The crater is centred on the block half a block below the landing point.
            CopyBlocks.crater(sl, class_2338.method_49638(to
                    .method_1031(0, -0.5, 0)), caster);
        }
        Katana.crack(caster, 1);
    }
}

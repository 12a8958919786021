/*
 * Charges and fires a beam. start enters a charging stance, and tick raises a charge level q from
 * the tick count, reports each quarter step to clients and fires on release, at the all-out tick
 * or after a hold limit. fire pays, sizes the beam from q, damages entities within its radius and
 * ends the cast, while cancel ends a charge without firing. Per-cast data lives on
 * CopyTechnique.State; the public statics hold totals and the last beam across all casters.
 */
package net.quatero.technique.okkotsu;

import java.util.HashSet;
import java.util.Set;

import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3965;

public final class PureLove {
    public static int fires;
    public static int allOuts;
    public static int cancels;
    public static int hits;
    public static float lastRadius;
    public static float lastDamage;
    public static float lastLength;

    private PureLove() {
    }

    static CopyConfig cfg() {
        return OkkotsuModule.CONFIG;
    }

    static void start(class_1309 caster, CopyTechnique.State s) {
        CopyTechnique.begin(caster, s, CopyTechnique.Cast.LOVE, false, -0.75);
        s.allOut = false;
        s.eyeOpen = false;
        s.q = 0f;
        s.loves++;
        CopyTechnique.anim(caster, "copy:love_stance", 0, false, "copy:love_hold");
        RikaEntity rika = CopyTechnique.rika(caster);
        if (rika != null) {
            rika.embrace(caster);
        }
        CopyNet.fx(caster, CopyNet.FX_LOVE, b -> {
            b.writeByte(0);
            b.writeFloat(0f);
        });
        Omens.sound(caster, CopySounds.LOVE_CHARGE,
                class_3419.field_15248, 1.2f, 1f);
    }

    /**
     * A linear ramp from loveMin to loveFull, clamped to 0..1: with loveMin 10 and loveFull 50, t
     * 30 gives 0.5. Math.max keeps the divisor at least 1 when loveFull is not above loveMin.
     */
    static float q(int t) {
        CopyConfig c = cfg();
        float frac = (float) (t - c.loveMin) / Math.max(1, c.loveFull - c.loveMin);
        return class_3532.method_15363(frac, 0f, 1f);
    }

    static void tick(class_1309 caster, CopyTechnique.State s) {
        CopyConfig c = cfg();
        float before = s.q;
        s.q = q(s.t);
        // Comparing quarter steps sends an update only when q crosses 0.25, 0.5, 0.75 or 1.
        if ((int) (before * 4) != (int) (s.q * 4)) {
            final float qq = s.q;
            CopyNet.fx(caster, CopyNet.FX_LOVE, b -> {
                b.writeByte(1);
                b.writeFloat(qq);
            });
        }
        // All-out is available only when featureLocked returns null for this technique's all-out
        // feature.
        boolean ao = Techniques.featureLocked(caster, CopyTechnique.ID
                + "#allout") == null;
        // Still holding ten ticks before allOutTicks opens Rika's eye once and commits to all-out;
        // the eyeOpen flag stops this from repeating.
        if (ao && s.hHeld && s.t >= c.allOutTicks - 10 && !s.eyeOpen) {
            s.eyeOpen = true;
            s.allOut = true;
            RikaEntity rika = CopyTechnique.rika(caster);
            if (rika != null) {
                rika.openEye();
                CopyNet.fx(rika, CopyNet.FX_RIKA, b -> b.writeByte(4));
            }
            CopyNet.fx(caster, CopyNet.FX_LOVE, b -> {
                b.writeByte(4);
                b.writeFloat(1f);
            });
            caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(),
                    caster.method_23321(), CopySounds.LOVE_ALLOUT,
                    class_3419.field_15248, 2f, 1f);
        }
        if (s.allOut && s.t >= c.allOutTicks) {
            fire(caster, s);
            return;
        }
        // Without all-out, a held charge is forced out 40 ticks after full charge.
        if (!ao && s.t >= c.loveFull + 40) {
            fire(caster, s);
            return;
        }
        // This also catches a release that came before loveMin: release only cleared hHeld, so the
        // shot fires once loveMin is reached.
        if (!s.hHeld && s.t >= c.loveMin) {
            fire(caster, s);
        }
    }

    static void release(class_1309 caster, CopyTechnique.State s) {
        s.hHeld = false;
        if (s.t >= cfg().loveMin) {
            fire(caster, s);
        }
    }

    /**
     * With hit true, half of loveCost is taken from data.ce, floored at zero. In every case the
     * charge effect ends, Rika lets go and a fixed 60-tick cooldown applies.
     */
    static void cancel(class_1309 caster, CopyTechnique.State s,
                       boolean hit) {
        cancels++;
        if (hit) {
            JujutsuData data = Techniques.data(caster);
            if (data != null) {
                data.ce = Math.max(0f, data.ce
                        - cfg().loveCost * 0.5f);
            }
        }
        CopyNet.fx(caster, CopyNet.FX_LOVE, b -> {
            b.writeByte(3);
            b.writeFloat(0f);
        });
        CopyTechnique.anim(caster, "copy:love_end");
        RikaEntity rika = CopyTechnique.rika(caster);
        if (rika != null) {
            rika.release();
        }
        CopyTechnique.cooldown(caster, s, CopyTechnique.CD_LOVE, 60);
    }

    static void fire(class_1309 caster, CopyTechnique.State s) {
        CopyConfig c = cfg();
        boolean all = s.allOut;
        // On a failed payment the cast is cancelled without the energy drain and then finished.
        if (!CopyTechnique.pay(caster, s, c.loveCost)) {
            CopyTechnique.deny(caster, "ce");
            cancel(caster, s, false);
            CopyTechnique.finish(caster, s);
            return;
        }
        float q = all ? 1f : q(s.t);
        float radius = all ? c.allOutRadius : c.loveRadius
                + c.loveRadiusPerQ * q;
        float base = all ? c.allOutDamage : c.loveBase
                + c.lovePerQ * q;
        float push = all ? c.allOutPush : c.lovePush;
        if (all) {
            float hp = caster.method_6032();
            // All-out costs allOutHpFrac of current health but never drops it below 1; for
            // example, 20 health with a fraction of 0.5 leaves 10.
            caster.method_6033(Math.max(1f, hp - hp * c.allOutHpFrac));
            allOuts++;
            s.allOuts++;
        }
        class_243 look = caster.method_5720().method_1029();
        // The beam starts 0.9 ahead of and 0.35 below the eye.
        class_243 origin = caster.method_33571().method_1019(look.method_1021(0.9))
                .method_1031(0, -0.35, 0);
        float range = c.loveRange;
        class_3965 stop = CopyBlocks.firstSolid(caster, origin,
                origin.method_1019(look.method_1021(range)), all);
        if (stop != null) {
            // A solid block shortens the beam to that distance, but never below 2.
            range = (float) Math.max(2.0, stop.method_17784().method_1022(origin));
        }
        class_243 end = origin.method_1019(look.method_1021(range));
        lastRadius = radius;
        lastDamage = base;
        lastLength = range;
        fires++;
        Set<Integer> hit = new HashSet<>();
        class_238 box = new class_238(origin, end).method_1014(radius + 1f);
        for (class_1309 e : caster.method_37908().method_8390(class_1309.class,
                box, t -> t != caster && t.method_5805())) {
            if (hit.contains(e.method_5628())) {
                continue;
            }
            // Each entity's box centre is projected onto the beam; only those from 0.5 behind the
            // start to 0.5 past the end count.
            class_243 mid = e.method_5829().method_1005();
            double along = mid.method_1020(origin).method_1026(look);
            if (along < -0.5 || along > range + 0.5) {
                continue;
            }
            class_243 p = origin.method_1019(look.method_1021(class_3532.method_15350(along, 0.0, range)));
            // Distance to the nearest beam point minus half the entity's width must be within
            // radius: radius 2, width 0.6 and a centre 2.2 away gives 1.9, which is a hit.
            if (mid.method_1022(p) - e.method_17681() * 0.5 > radius) {
                continue;
            }
            hit.add(e.method_5628());
            if (CopyDamage.hurt(caster, e, CopyDamage.PURE_LOVE, base, null,
                    p, true, push, 0.2f, all ? 7 : 6)) {
                hits++;
                RikaFocus.mark(caster, e);
                // When CopyBreak.on("love") is true, the loop stops after the first entity that
                // takes damage.
                if (CopyBreak.on("love")) {
                    break;
                }
            }
        }
        final float rr = radius;
        final float rl = range;
        if (caster.method_37908() instanceof class_3218 sl) {
            CopyNet.near(sl, origin, 128.0, CopyNet.FX_LOVE, caster.method_5628(), b -> {
                b.writeByte(2);
                b.writeFloat(q);
                CopyNet.pos(b, origin);
                CopyNet.dir(b, look);
                b.writeFloat(rl);
                b.writeFloat(rr);
                b.writeByte(all ? 1 : 0);
            });
            sl.method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350, CopySounds.LOVE_FIRE,
                    class_3419.field_15248, all ? 4f : 2.5f, all ? 0.7f : 1f);
            // All-out carves blocks with a fixed 1.6 width instead of the damage radius.
            CopyBlocks.beam(sl, origin, look, range, all ? 1.6f : radius,
                    caster);
        }
        CopyTechnique.anim(caster, "copy:love_fire");
        // Rika is looked up before finish and used after it, for the fired call on a normal shot.
        RikaEntity rika = CopyTechnique.rika(caster);
        CopyTechnique.cooldown(caster, s, CopyTechnique.CD_LOVE, c.loveCooldown);
        CopyTechnique.finish(caster, s);
        // All-out shows a message to a player and ends through endFull with END_ALLOUT.
        if (all) {
            if (caster instanceof class_3222 sp) {
                sp.method_7353(class_2561.method_43471(
                        "message.quatero.copy.allout"), true);
            }
            CopyTechnique.endFull(caster, s, CopyTechnique.END_ALLOUT);
        } else if (rika != null) {
            rika.fired();
        }
    }
}

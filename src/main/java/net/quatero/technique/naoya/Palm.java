package net.quatero.technique.naoya;

import net.quatero.Net;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

/**
 * The palm strike of the Projection technique: a wind-up, then one hit on the
 * nearest reachable body in front of the caster.
 */
final class Palm {

    private Palm() {
    }

    /**
     * Read on every call, so a config change applies to the next cast.
     */
    static ProjectionConfig cfg() {
        return NaoyaModule.CONFIG;
    }

    /**
     * Starts a palm cast. An Aimer may lengthen the wind-up by extra ticks,
     * shown with the frame-hands pose instead of the palm pose.
     */
    static void start(class_1309 caster, ProjectionTechnique.State st) {
        ProjectionTechnique.begin(caster, st, ProjectionTechnique.Cast.PALM, false);
        // A negative extra from the Aimer counts as zero, so the wind-up is never shorter than the
        // configured palmWind.
        int extra = caster instanceof ProjectionTechnique.Aimer a ? Math.max(0, a.palmWindExtra()) : 0;
        st.palmWind = cfg().palmWind + extra;
        if (extra > 0) {
            Net.anim(caster, "projection:frame_hands", extra, false, "");
        } else {
            Net.anim(caster, "projection:palm", 0, false, "");
        }
        // Tell the caster's side who the palm would hit right now (-1 for nobody).
        class_1309 pick = target(caster, reach(caster, st, 0), -1);
        int victim = pick == null ? -1 : pick.method_5628();
        ProjectionNet.to(Omens.casterOnly(caster, Net.watching(caster)), ProjectionNet.FX_PALM, caster.method_5628(),
                buf -> {
                    buf.writeByte(ProjectionNet.PALM_WIND);
                    buf.method_10804(victim);
                });
        Omens.sound(caster, ProjectionSounds.PALM, class_3419.field_15248, 0.9F, 1.0F);
    }

    static void tick(class_1309 caster, ProjectionTechnique.State st) {
        // Recovers the Aimer extra from the stored wind-up. With palmWind 4 and extra 3, 7 is
        // stored, the pose switches at t 3, the strike comes at t 7, and the cast ends at t 13
        // (the larger of 10 and 7 + 10 - 4).
        int declaredExtra = st.palmWind - cfg().palmWind;
        if (declaredExtra > 0 && st.t == declaredExtra) {
            // The extra wind-up is over: switch to the regular palm pose.
            Net.anim(caster, "projection:palm", 0, false, "");
        }
        if (st.t == st.palmWind) {
            hit(caster, st, 0, -1);
        }
        // The cast lasts at least 10 ticks, longer by any extra wind-up.
        if (st.t >= Math.max(10, st.palmWind + 10 - cfg().palmWind)) {
            // The end tick works out to 10 + extra whatever palmWind is. The strike is checked
            // first in the same tick, so a palmWind up to 10 still strikes, but a larger one
            // finishes the cast before its strike tick.
            ProjectionTechnique.cooldown(caster, st, ProjectionTechnique.CD_PALM, cfg().palmCooldown);
            ProjectionTechnique.finish(caster, st);
        }
    }

    /**
     * Strikes at once without a wind-up, then starts the palm cooldown.
     */
    static void instant(class_1309 caster, ProjectionTechnique.State st, float dmgBonus, int target) {
        Net.anim(caster, "projection:palm_snap", 0, false, "");
        // dmgBonus goes in as hit's stageBonus, which only widens reach, so damage stays
        // palmDamage. A target of -1 means no lock.
        hit(caster, st, dmgBonus, target);
        ProjectionTechnique.cooldown(caster, st, ProjectionTechnique.CD_PALM, cfg().palmCooldown);
    }

    /**
     * Reach right now: base reach plus the given bonus, plus the circle bonus
     * while the circle window is still open.
     */
    static float reach(class_1309 caster, ProjectionTechnique.State st, float stageBonus) {
        ProjectionConfig c = cfg();
        float full = c.palmReach + stageBonus
                + (ProjectionTechnique.now(caster) <= st.circleUntil ? c.circleReachBonus : 0f);
        return full;
    }

    /** @return whether the palm's damage landed. */
    static boolean hit(class_1309 caster, ProjectionTechnique.State st, float stageBonus, int lockId) {
        ProjectionConfig c = cfg();
        class_1309 hit = target(caster, reach(caster, st, stageBonus), lockId);
        // A miss costs no CE and is not counted in palms.
        if (hit == null) {
            ProjectionNet.fx(caster, ProjectionNet.FX_PALM, buf -> buf.writeByte(ProjectionNet.PALM_MISS));
            return false;
        }
        // CE is paid only once a target is found, and it stays paid even if the damage is then
        // refused.
        if (!ProjectionTechnique.pay(caster, c.palmCost)) {
            ProjectionTechnique.deny(caster, "ce");
            return false;
        }
        // remembered before the hit: a body already frozen is not touched again
        boolean held = FrameLock.frozen(hit);
        hit.field_6008 = 0;
        boolean landed = hit.method_5643(
                NaoyaModule.source(caster.method_37908(), NaoyaModule.PALM, caster, caster, null), c.palmDamage);
        // Counts every paid strike, whether it landed or was refused.
        st.palms++;
        if (!landed) {
            // the damage was refused
            int victim = hit.method_5628();
            ProjectionNet.fx(caster, ProjectionNet.FX_PALM, buf -> {
                buf.writeByte(ProjectionNet.PALM_BLOCKED);
                buf.method_10804(victim);
            });
            return false;
        }
        class_243 at = hit.method_5829().method_1005();
        int victim = hit.method_5628();
        ProjectionNet.fx(caster, ProjectionNet.FX_PALM, buf -> {
            buf.writeByte(ProjectionNet.PALM_TOUCH);
            buf.method_10804(victim);
            ProjectionNet.pos(buf, at);
        });
        caster.method_37908().method_43128(null, at.field_1352, at.field_1351, at.field_1350,
                ProjectionSounds.TOUCH, class_3419.field_15248, 1.0F, 1.0F);
        // A touch needs all three: the body was not frozen before the hit, it is still alive after
        // it, and Script.touch accepted it.
        if (!held && hit.method_5805() && Script.touch(caster, hit)) {
            st.touches++;
        }
        return true;
    }

    /**
     * With a lock id, that entity if it can still be reached; otherwise the
     * nearest body within reach, inside the cone around the caster's flat aim
     * and in line of sight.
     */
    @Nullable
    static class_1309 target(class_1309 caster, double reach, int lockId) {
        // A lock skips the cone but keeps the other checks. If the locked entity fails one, the
        // result is null, with no fallback to the nearest body.
        if (lockId >= 0) {
            class_1297 locked = caster.method_37908().method_8469(lockId);
            return locked instanceof class_1309 l && l.method_5805()
                    && Techniques.canAffect(caster, l, false) && closest(caster, l) <= reach
                    && caster.method_6057(l) ? l : null;
        }
        class_243 look = ProjectionTechnique.flatAim(caster);
        double cos = Math.cos(Math.toRadians(cfg().palmHalfAngle));
        class_1309 best = null;
        double bestDist = Double.MAX_VALUE;
        // The search box is grown by reach + 1 so that bodies whose boxes only partly enter reach
        // are gathered. closest() then applies the exact limit.
        for (class_1309 e : caster.method_37908().method_8390(class_1309.class,
                caster.method_5829().method_1014(reach + 1.0),
                e -> e != caster && e.method_5805() && !e.method_7325() && !caster.method_5794(e))) {
            if (!Techniques.canAffect(caster, e, false)) continue;
            double dist = closest(caster, e);
            if (dist > reach) continue;
            // a body centred right on the caster has no direction and passes the cone check
            class_243 to = Trace.horiz(e.method_5829().method_1005().method_1020(caster.method_19538()));
            // Compared as cosines: with palmHalfAngle 35, a body passes when its flat direction's
            // dot product with the aim is at least about 0.82. The 1e-4 is a squared length, so it
            // means an offset under 0.01 blocks.
            if (to.method_1027() > 1e-4 && to.method_1029().method_1026(look) < cos) continue;
            if (!caster.method_6057(e)) continue;
            // Strict less-than, so on equal distance the first body found stays.
            if (dist < bestDist) {
                bestDist = dist;
                best = e;
            }
        }
        return best;
    }

    /** Distance from a point at 60% of the caster's height to the nearest point of the other's box. */
    static double closest(class_1309 caster, class_1309 e) {
        // Clamping each axis of this point into the box gives the box's nearest point. A point
        // already inside the box gives distance 0.
        class_243 eye = caster.method_19538().method_1031(0, caster.method_17682() * 0.6, 0);
        class_238 box = e.method_5829();
        class_243 nearest = new class_243(
                Math.max(box.field_1323, Math.min(eye.field_1352, box.field_1320)),
                Math.max(box.field_1322, Math.min(eye.field_1351, box.field_1325)),
                Math.max(box.field_1321, Math.min(eye.field_1350, box.field_1324)));
        return nearest.method_1022(eye);
    }
}

package net.quatero.technique.jogo;

import net.quatero.Net;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import org.jetbrains.annotations.Nullable;

/** Vent casts. The single vent places one pillar emitter on the surface under the target or
 *  where the user looks; the cross vent places two emitters on walls or ground flanking the
 *  target, each sending an eruption wave toward it. */
final class Vents {
    private Vents() {}

    static VolcanoConfig cfg() { return JogoModule.CONFIG; }

    /**
     * Passed to each vent as its WARN value, the number of ticks before it erupts.
     */
    static final int VENT_WARN = 16;   // warning ticks before a single vent erupts
    static final int CROSS_WARN = 14;  // warning ticks before the cross vents erupt

    /** A surface hit: where the base sits and which way the column goes. */
    record Face(class_243 pos, class_243 normal) {}

    /** Casts straight down from just above {@code origin} to the first block surface within
     *  six blocks below it. */
    static @Nullable Face ground(class_1937 world, class_243 origin, @Nullable class_1309 exclude) {
        // The ray starts one block above the origin so a surface at the origin's own height is
        // still found. It reaches 6 blocks below the origin.
        class_243 from = origin.method_1031(0, 1, 0);
        class_3965 r = world.method_17742(new class_3959(from, origin.method_1031(0, -6, 0),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, exclude));
        // A miss returns null. The normal is the unit vector of the face that was hit.
        return r.method_17783() != class_239.class_240.field_1332 ? null
                : new Face(r.method_17784(), new class_243(r.method_17780().method_23955()));
    }

    static @Nullable Face look(class_1309 user, double dist) {
        class_243 from = user.method_33571(), to = from.method_1019(Techniques.aimDir(user).method_1021(dist));
        class_3965 r = user.method_37908().method_17742(new class_3959(from, to,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, user));
        return r.method_17783() != class_239.class_240.field_1332 ? null
                : new Face(r.method_17784(), new class_243(r.method_17780().method_23955()));
    }

    static void start(class_1309 user, VolcanoTechnique.State s) {
        class_1309 aim = Techniques.aim(user, 28.0);
        // With a target, the vent goes on the ground under it. Otherwise it goes where the user
        // looks.
        Face face = aim != null ? ground(user.method_37908(), aim.method_19538(), aim) : look(user, 28.0);
        // A target with no ground within 6 blocks gets a vent at its feet, pointing straight up.
        if (face == null && aim != null) face = new Face(aim.method_19538(), new class_243(0, 1, 0));
        // Denied before begin(), so no cost or cooldown is applied.
        if (face == null) { VolcanoTechnique.deny(user, "target"); return; }
        VolcanoTechnique.begin(user, s, VolcanoTechnique.Cast.VENT, false, 0);
        // If the user can't pay, the cast is ended with finish() and no cooldown is set.
        if (!VolcanoTechnique.pay(user, s, cfg().ventCost)) {
            VolcanoTechnique.deny(user, "ce");
            VolcanoTechnique.finish(user, s);
            return;
        }
        VolcanoTechnique.cooldown(user, s, VolcanoTechnique.CD_VENT, cfg().ventCooldown);
        Net.anim(user, "jogo:vent", 12, false, "");
        VentEntity vent = new VentEntity(user.method_37908(), user, face.pos(), face.normal(),
                VentEntity.SINGLE, null, VENT_WARN, aim == null ? -1 : aim.method_5628());
        user.method_37908().method_8649(vent);
        s.vents.add(vent);
        s.aim = face.pos();
    }

    static void startCross(class_1309 user, VolcanoTechnique.State s) {
        class_1309 aim = Techniques.aim(user, 24.0);
        class_243 target;
        float aimYaw;
        if (aim != null) { target = aim.method_19538();
            // A player target uses its yaw and any other living target uses the other yaw
            // accessor. Both set where 'behind' is.
            aimYaw = aim instanceof class_1657 ? aim.method_36454() : aim.method_43078(); }
        else {
            Face look = look(user, 24.0);
            // With no block in view, the point 24 blocks along the aim is used. It is then moved
            // down to ground if ground lies within 6 blocks.
            target = look != null ? look.pos()
                    : user.method_33571().method_1019(Techniques.aimDir(user).method_1021(24.0));
            Face g = ground(user.method_37908(), target, null);
            if (g != null) target = g.pos();
            class_243 to = target.method_1020(user.method_19538());
            // Yaw of the user-to-target direction. A target due +z gives 0 degrees, and one due -x
            // gives 90 degrees.
            aimYaw = (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350));
        }
        VolcanoTechnique.begin(user, s, VolcanoTechnique.Cast.CROSS, true, 0);
        if (!VolcanoTechnique.pay(user, s, cfg().crossCost)) {
            VolcanoTechnique.deny(user, "ce");
            VolcanoTechnique.finish(user, s);
            return;
        }
        VolcanoTechnique.cooldown(user, s, VolcanoTechnique.CD_CROSS, cfg().crossCooldown);
        // Cross also puts the single vent on cooldown, at half its length with a minimum of 1. For
        // example, 40 becomes 20, and 1 stays 1.
        VolcanoTechnique.cooldown(user, s, VolcanoTechnique.CD_VENT, Math.max(cfg().ventCooldown / 2, 1));
        Net.anim(user, "jogo:cross", 14, false, "");
        for (int side : new int[]{-1, 1}) {
            // Turning 180 degrees puts the vents behind the target. ±45 places them 90 degrees
            // apart, each crossOffset away horizontally.
            class_243 dir = class_243.method_1030(0, aimYaw + 180 + 45 * side).method_1021(cfg().crossOffset);
            class_243 wallFrom = target.method_1019(dir);
            // wallOrGround never returns null, so no check is needed here.
            Face face = wallOrGround(user.method_37908(), target, wallFrom, aim);
            VentEntity vent = new VentEntity(user.method_37908(), user, face.pos(), face.normal(),
                    VentEntity.CROSS, target, CROSS_WARN, aim == null ? -1 : aim.method_5628());
            user.method_37908().method_8649(vent);
            s.vents.add(vent);
        }
        s.aim = target;
    }

    /** The vent's emitter: the first wall between {@code near} and {@code far}, else the ground
     *  under {@code far}, else a flat spot at {@code far} level with {@code near}. */
    static Face wallOrGround(class_1937 world, class_243 near, class_243 far, @Nullable class_1309 exclude) {
        // Both ray ends are raised one block, so low ground bumps don't count as a wall.
        class_3965 r = world.method_17742(new class_3959(near.method_1031(0, 1, 0), far.method_1031(0, 1, 0),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, exclude));
        if (r.method_17783() == class_239.class_240.field_1332)
            return new Face(r.method_17784(), new class_243(r.method_17780().method_23955()));
        Face down = ground(world, far, exclude);
        // The last fallback keeps far's x and z but takes near's height, pointing up.
        return down != null ? down : new Face(new class_243(far.field_1352, near.field_1351, far.field_1350), new class_243(0, 1, 0));
    }
}

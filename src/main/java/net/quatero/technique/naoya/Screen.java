/*
 * Casts a flat, square projection screen in front of the user and holds any catchable entity that
 * touches or is about to cross it. start pays the cost, fixes the screen's yaw and center in the
 * shared State, announces it and runs a first catch pass at once. tick repeats the catch pass and,
 * once st.t reaches screenTicks, sends the teardown effect, sets the cooldown and finishes the
 * cast. meleeFromFront reads the same stored center and yaw to decide whether a direct melee hit
 * lands on the screen's facing side.
 */
package net.quatero.technique.naoya;

import net.quatero.Net;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_7923;
import net.minecraft.class_8103;

/** Projection screen: a plane that holds projectiles crossing it and blocks direct melee from the front. */
final class Screen {
    private Screen() {}

    static ProjectionConfig cfg() { return NaoyaModule.CONFIG; }

    /** Cast the screen in front of the user, facing `yaw`, for the configured number of ticks. */
    static void start(class_1309 user, ProjectionTechnique.State st) {
        ProjectionConfig cfg = cfg();
        if (!ProjectionTechnique.pay(user, cfg.screenCost)) { ProjectionTechnique.deny(user, "ce"); return; }
        ProjectionTechnique.begin(user, st, ProjectionTechnique.Cast.SCREEN, true);

        // A mob with a target faces the target: atan2(-dx, dz) gives 0° for a target straight
        // along +z and -90° for one along +x.
        float yaw = user instanceof class_1308 mob ? mob.method_5791() : user.method_36454();
        if (user instanceof class_1308 mob2 && mob2.method_5968() != null) {
            class_243 toT = mob2.method_5968().method_19538().method_1020(user.method_19538());
            yaw = (float) Math.toDegrees(Math.atan2(-toT.field_1352, toT.field_1350));
        }
        class_243 fwd = class_243.method_1030(0f, yaw);
        st.screenYaw = yaw;
        // The center sits screenDistance ahead at 55% of the user's height. catchAll returns early
        // while screenAt is null, so it must be set before the first catch pass.
        st.screenAt = user.method_19538().method_1031(0, user.method_17682() * 0.55, 0).method_1019(fwd.method_1021(cfg.screenDistance));
        st.screens++;
        ProjectionTechnique.setSlow(user, -1);
        Net.anim(user, "projection:screen", cfg.screenTicks, false, "");

        // These effectively final copies are needed because yaw is reassigned above and the lambda
        // below cannot capture it.
        class_243 p = st.screenAt;
        float screenYaw = yaw;
        ProjectionNet.fx(user, ProjectionNet.FX_SCREEN, b -> {
            b.writeByte(ProjectionNet.SCREEN_UP); ProjectionNet.pos(b, p); b.writeFloat(screenYaw); b.writeFloat(cfg.screenSize); b.method_10804(cfg.screenTicks);
        });
        user.method_37908().method_43128(null, p.field_1352, p.field_1351, p.field_1350, ProjectionSounds.SCREEN, class_3419.field_15248, 1f, 1f);
        // The first pass runs on the cast tick so anything crossing the plane during that tick is
        // held too.
        catchAll(user, st);
    }

    /** Per-tick: catch things crossing the plane, end the window. */
    static void tick(class_1309 user, ProjectionTechnique.State st) {
        catchAll(user, st);
        if (st.t >= cfg().screenTicks) {
            ProjectionNet.fx(user, ProjectionNet.FX_SCREEN, b -> b.writeByte(ProjectionNet.SCREEN_DOWN));
            ProjectionTechnique.cooldown(user, st, ProjectionTechnique.CD_SCREEN, cfg().screenCooldown);
            ProjectionTechnique.finish(user, st);
        }
    }

    /** Hold anything already overlapping the plane or about to cross it within this tick. */
    static void catchAll(class_1309 user, ProjectionTechnique.State st) {
        if (st.screenAt == null) return;
        // fwd is the screen normal, and side is the horizontal axis lying in the plane.
        class_243 fwd = class_243.method_1030(0f, st.screenYaw);
        class_243 side = new class_243(-fwd.field_1350, 0, fwd.field_1352);
        double half = cfg().screenSize / 2f;
        class_238 box = new class_238(st.screenAt, st.screenAt).method_1014(10.0);
        for (class_1297 e : user.method_37908().method_8333(user, box, FrameLock::catchable)) {
            if (e instanceof class_1676 proj && proj.method_24921() == user) continue;
            if (FrameLock.holding(e)) continue;
            class_243 c = e.method_5829().method_1005();
            class_243 v = e.method_18798();
            // d0 is the signed distance from the plane now, and d1 is the distance after one more
            // tick of velocity. For d0=2 and d1=-1 the hit point is c + v·(2/3).
            double d0 = c.method_1020(st.screenAt).method_1026(fwd);
            double d1 = c.method_1019(v).method_1020(st.screenAt).method_1026(fwd);
            class_243 at;
            if (Math.abs(d0) <= 0.4) at = c;
            else if (d0 > 0 && d1 <= 0.4) at = c.method_1019(v.method_1021(class_3532.method_15350(d0 / Math.max(1e-6, d0 - d1), 0, 1)));
            else continue;
            class_243 rel = at.method_1020(st.screenAt);
            // Entities outside the square, plus a 0.2 margin on each side, pass by.
            if (Math.abs(rel.method_1026(side)) > half + 0.2 || Math.abs(rel.field_1351) > half + 0.2) continue;
            class_243 m = at.method_1019(fwd.method_1021(0.08)); // nudged slightly along the screen's facing
            // The Y value subtracts half the height so the entity's box center lands on m.
            e.method_5814(m.field_1352, m.field_1351 - e.method_17682() / 2.0F, m.field_1350);
            int hid = e.method_5628();
            String hkey = class_7923.field_41177.method_10221(e.method_5864()).toString();
            if (FrameLock.holdProjectile(e, cfg().screenHoldTicks)) {
                ProjectionNet.near((class_3218) user.method_37908(), m, 64, ProjectionNet.FX_SCREEN, user.method_5628(), b ->
                        { b.writeByte(ProjectionNet.SCREEN_CATCH); b.method_10804(hid); ProjectionNet.pos(b, m); b.method_10814(hkey); });
                user.method_37908().method_43128(null, m.field_1352, m.field_1351, m.field_1350, ProjectionSounds.CATCH, class_3419.field_15248, 0.9f, 0.9f + user.method_6051().method_43057() * 0.2f);
            }
        }
    }

    /** True when a direct melee attacker stands in front of the screen. */
    static boolean meleeFromFront(class_1309 v, ProjectionTechnique.State st, class_1282 src) {
        if (st.screenAt == null) return false;
        // Only a living attacker that is also the direct source counts, and sources carrying that
        // tag are excluded.
        if (!(src.method_5529() instanceof class_1309 atk) || src.method_5526() != atk || src.method_48789(class_8103.field_42247)) return false;
        class_243 fwd = class_243.method_1030(0f, st.screenYaw);
        class_243 toAtk = Trace.horiz(atk.method_19538().method_1020(v.method_19538()));
        // Returns true when the attacker stands on the victim's spot, or lies within 60° (cos ≥
        // 0.5) of the screen's facing.
        return toAtk.method_1027() < 1e-4 || toAtk.method_1029().method_1026(fwd) >= 0.5;
    }
}

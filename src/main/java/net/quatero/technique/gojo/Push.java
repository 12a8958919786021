/*
 * Drives a 30-tick push cast around a caster. start pays the cost, sets the cooldown, begins the
 * cast and sends the opening effect and sound. tick then runs once per cast tick. Each tick it
 * grows or shrinks a radius with shell, shoves living targets outward, crushes those pinned
 * against something and deflects nearby projectiles. The release tick ends the cast. The
 * per-target crush count in st.pushHits is cleared by start and then filled by crush.
 */
package net.quatero.technique.gojo;

import net.quatero.Net;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1676;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3532;

public final class Push {

    private Push() {
    }

    static GojoConfig cfg() {
        return GojoModule.CONFIG;
    }

    static final double SPEED = 0.5;
    static final double PROBE = 0.3;
    static final int CRUSH_FIRST = 6;
    static final int CRUSH_EVERY = 5;
    static final int CRUSH_MAX = 3;

    public static double shell(int t) {
        return shell(t, cfg().pushRadius);
    }

    /**
     * 推壳半径：0~6 由 0.6 缓出扩到 r，6~26 保持 r，之后 4 tick 内收回 0.6。
     */
    public static double shell(int t, double r) {
        // Cubic ease-out over ticks 0–6. With r = 5 and t = 3 the fraction is 0.5, giving 1 −
        // 0.125 = 0.875, so the radius is 0.6 + 4.4 × 0.875 = 4.45.
        if (t <= 6) {
            return 0.6 + (r - 0.6) * (1 - Math.pow(1 - class_3532.method_15350(t / 6.0, 0, 1), 3));
        }
        if (t <= 26) {
            return r;
        }
        // Linear shrink over ticks 27–30, clamped at 0.6 afterwards. With r = 5 and t = 28 it
        // gives 5 − 4.4 × 0.5 = 2.8.
        return r + (0.6 - r) * class_3532.method_15350((t - 26) / 4.0, 0, 1);
    }

    static boolean crushTick(int t) {
        // True on ticks 6, 11, 16, 21 and 26, so there are five crush chances per cast.
        return t >= CRUSH_FIRST && t <= 26 && (t - CRUSH_FIRST) % CRUSH_EVERY == 0;
    }

    /** 沿推方向前探一小段是否被顶住（无法移动） */
    static boolean pressed(class_1309 e, class_243 dirN) {
        // The entity's box is moved PROBE blocks horizontally along the push direction. The result
        // is true when the world call reports that the moved box is not clear.
        return !e.method_37908().method_8587(e,
                e.method_5829().method_989(dirN.field_1352 * PROBE, 0, dirN.field_1350 * PROBE));
    }

    static void start(class_1309 p, GojoTechnique.State st, JujutsuData j) {
        var c = cfg();
        // If the payment fails, nothing else happens: no cooldown is set and no cast begins.
        if (!j.tryPay(c.pushCost)) {
            GojoTechnique.deny(p, "ce");
            return;
        }
        st.ready[GojoTechnique.CD_PUSH] = GojoTechnique.now(p) + c.pushCooldown;

        GojoTechnique.begin(p, st, GojoTechnique.Cast.PUSH, true, 0);
        // Clearing here gives each cast a fresh per-target crush limit.
        st.pushHits.clear();

        Net.anim(p, "gojo:push", 30, false, "");
        GojoNet.fx(p, GojoNet.FX_PUSH, b -> {
            // Mode byte 0 marks the start effect and carries the full radius. Mode 1 is cancel and
            // mode 2 is a crush hit; every mode writes a float, so the layout stays the same.
            b.writeByte(0);
            b.writeFloat((float) c.pushRadius);
        });
        p.method_37908().method_43128(null, p.method_23317(), p.method_23318() + 1.0, p.method_23321(),
                GojoSounds.PUSH_HUM, class_3419.field_15248, 1.2f, 1.0f);
    }

    static void tick(class_1309 p, GojoTechnique.State st) {
        int t = st.t;
        if (!(p.method_37908() instanceof class_3218 w)) {
            return;
        }
        boolean launch = p instanceof GojoEntity ge && ge.launchPush();

        // 发射模式：8~29 之间直接跳到释放
        if (launch && t >= 8 && t < 30) {
            // Skipping to 29 means the next tick reaches 30 and releases. The t > 26 check below
            // also stops any pushing on the skipped ticks.
            st.t = 29;
        }
        t = st.t;

        if (t >= 30) {
            cancelFx(p);
            p.method_37908().method_43128(null, p.method_23317(), p.method_23318() + 1.0, p.method_23321(),
                    GojoSounds.PUSH_RELEASE, class_3419.field_15248, 1.0f, 1.0f);
            GojoTechnique.finish(p, st);
            return;
        }
        if (t > 26) {
            return; // 后摇不再推
        }
        if (launch && t > 6) {
            return; // 发射模式 6 之后不再推
        }

        double r = shell(t);
        class_243 pp = p.method_19538();
        class_243 c = p.method_5829().method_1005();
        boolean crush = crushTick(t);

        // The box query uses r + 1 as a coarse bound. boxDistance below then applies the exact
        // radius.
        for (class_1309 e : w.method_8390(class_1309.class, new class_238(c, c).method_1014(r + 1),
                x -> x != p && x.method_5805() && !(x instanceof class_1531))) {
            if (!Techniques.canAffect(p, e, true)) {
                continue;
            }
            if (BlueOrbEntity.boxDistance(e.method_5829(), c) > r) {
                continue;
            }
            class_243 dir = new class_243(e.method_23317() - pp.field_1352, 0, e.method_23321() - pp.field_1350);
            // When the target stands almost exactly on the caster's position, the caster's facing
            // yaw gives the direction, so normalizing never acts on a zero vector.
            if (dir.method_1027() < 1e-4) {
                dir = new class_243(-Math.sin(Math.toRadians(p.method_36454())), 0,
                        Math.cos(Math.toRadians(p.method_36454())));
            }
            class_243 dirN = dir.method_1029();
            double sp = SPEED * GojoNpcBrain.launchResist(p, e);
            if (crush && pressed(e, dirN)) {
                crush(p, st, w, e);
            }
            // In launch mode, pushing stops after tick 6, so tick 6 (CRUSH_FIRST) is the last push
            // tick. It becomes a single launch, and a target that died from the crush just before
            // is skipped.
            if (launch && t == CRUSH_FIRST && e.method_5805()) {
                // 发射：用 Red 的击飞速度，受 launchResist 缩放
                double resist = GojoNpcBrain.launchResist(p, e);
                double hs = Red.launchSpeed(Red.Kind.ZERO, 1.0, resist, false);
                Force.launch(e, new class_243(dirN.field_1352 * hs, 0.75 * resist,
                        dirN.field_1350 * hs));
            } else if (e.method_5805()) {
                Force.driveHorizontal(e, dirN.field_1352 * sp, dirN.field_1350 * sp);
            }
        }

        for (class_1676 proj : w.<class_1676>method_8390(class_1676.class,
                new class_238(c, c).method_1014(r + 1),
                pr -> pr.method_24921() != p && !pr.method_31481())) {
            if (BlueOrbEntity.boxDistance(proj.method_5829(), c) > r) {
                continue;
            }
            // Projectiles are sent straight away from the caster's center and keep their speed,
            // but never drop below 0.6. A projectile sitting on the center is left alone.
            class_243 deflect = proj.method_5829().method_1005().method_1020(c);
            if (deflect.method_1027() < 1e-4) {
                continue;
            }
            proj.method_18799(deflect.method_1029().method_1021(
                    Math.max(0.6, proj.method_18798().method_1033())));
            proj.field_6037 = true;
        }
    }

    /** 碾压伤害，每个目标每次施放最多 CRUSH_MAX 次 */
    private static void crush(class_1309 p, GojoTechnique.State st,
                              class_3218 w, class_1309 e) {
        // Counts are keyed by entity id and grow only when damage actually lands. After CRUSH_MAX
        // (3) hits, later pressed ticks do nothing to that target.
        int uses = st.pushHits.getOrDefault(e.method_5628(), 0);
        if (uses >= CRUSH_MAX) {
            return;
        }
        class_1282 dmgSrc = GojoTechnique.source(w, GojoTechnique.INFINITY_CRUSH,
                null, p);
        e.field_6008 = 0;
        float dmg = Paralysis.cap(p, e, cfg().pushCrushDamage);
        dmg = GojoNpcBrain.techDamage(p, e, dmgSrc, dmg);
        // Damage is first capped by Paralysis.cap and then adjusted by techDamage. If the result
        // is zero, or the hurt call returns false, no hit is counted and no effect is sent.
        if (dmg > 0 && e.method_5643(dmgSrc, dmg)) {
            st.pushHits.put(e.method_5628(), uses + 1);
            GojoNet.fx(p, GojoNet.FX_PUSH, b -> {
                b.writeByte(2);
                b.writeFloat(0);
                b.method_10804(e.method_5628());
            });
        }
    }

    static void cancelFx(class_1309 p) {
        GojoNet.fx(p, GojoNet.FX_PUSH, b -> {
            b.writeByte(1);
            b.writeFloat(0);
        });
    }

    static void cancel(class_1309 p, GojoTechnique.State st) {
        // Cancelling only stops the client effect. The release sound is not played and finish is
        // not called here.
        cancelFx(p);
    }
}

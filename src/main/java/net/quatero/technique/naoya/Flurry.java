/*
 * Runs an orbiting multi-hit attack. start picks and checks a target, pays the cost, places one
 * orbit mark per hit around the target and builds a path: a still wind-up, then straight legs
 * between the marks. tick moves the caster along that path, strikes each time a leg ends and calls
 * end once the path runs out. end moves the state into RECOVER with a cooldown. The phases share
 * state through ProjectionTechnique.State: line, marks, ring, flurryTarget, flurryStage and
 * flurryWind, all set in start and read later.
 */
package net.quatero.technique.naoya;

import java.util.ArrayList;
import java.util.List;

import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3419;

/** FLURRY: 敵の周囲を周回しながら、決まった間隔で打撃を打ち込む。 */
final class Flurry {

    private Flurry() {
    }

    static ProjectionConfig cfg() {
        return NaoyaModule.CONFIG;
    }

    /** 発動: 周回点列を組み、助走と周回を一本の線にして実行する。 */
    static void start(class_1309 c, ProjectionTechnique.State s) {
        ProjectionConfig CFG = cfg();
        class_1309 t = Techniques.aim(c, CFG.flurryRange);
        if (t == null || !Techniques.canAffect(c, t, false)) {
            ProjectionTechnique.deny(c, "projection_no_target");
            return;
        }
        if (!ProjectionTechnique.pay(c, CFG.flurryCost)) {
            ProjectionTechnique.deny(c, "ce");
            return;
        }
        int stage = ProjectionTechnique.stageOf(c);
        class_243 ring = t.method_19538();
        // 敵から見たキャスターの方角を起点にする
        double inV = Math.atan2(c.method_23321() - ring.field_1350, c.method_23317() - ring.field_1352);
        List<class_243> marks = new ArrayList<>();
        class_243 prev = c.method_19538();
        for (int i = 0; i < CFG.flurryHits; i++) {
            // 周回方向(circleSide)へ60°ずつ回る
            double a = inV + Math.toRadians(60) * i * (s.circleSide > 0 ? 1 : -1);
            class_243 p = new class_243(
                    ring.field_1352 + Math.cos(a) * CFG.flurryRadius,
                    ring.field_1351,
                    ring.field_1350 + Math.sin(a) * CFG.flurryRadius);
            // When no tested height is clear, free returns the previous mark (the caster's start
            // for mark 0), so a blocked mark collapses onto the one before it.
            p = free(c, p, prev);
            marks.add(p);
            prev = p;
        }
        // 助走(wind)の間はその場に留まり、その後は周回点を順に経由する(各辺ステップ分)
        int wind = CFG.flurryWind + (c instanceof ProjectionTechnique.Aimer am ? Math.max(0, am.flurryWindExtra()) : 0);
        List<class_243> geo = new ArrayList<>();
        // The loop runs wind + 1 times, so path indices 0 to wind all hold the start position.
        for (int i = 0; i <= wind; i++) {
            class_243 hold = c.method_19538();
            geo.add(hold);
        }
        class_243 pt = c.method_19538();
        for (class_243 m : marks) {
            // k starts at 1, so each leg adds exactly flurryStep points and its last point lands
            // on the mark. With flurryStep 4 the fractions are 0.25, 0.5, 0.75 and 1.0.
            for (int k = 1; k <= CFG.flurryStep; k++) {
                geo.add(pt.method_35590(m, (double) k / CFG.flurryStep));
            }
            pt = m;
        }
        Trace geoTrace = Trace.of(geo, stage, 2);
        geoTrace.lead = 0;
        ProjectionTechnique.begin(c, s, ProjectionTechnique.Cast.FLURRY, false);
        s.marks = marks;
        s.ring = ring;
        s.flurryTarget = t.method_5628();
        s.flurryStage = stage;
        s.flurryWind = wind;
        // The id is copied to a local so the write lambda below can use it.
        int targetId = t.method_5628();
        ProjectionNet.fx(c, ProjectionNet.FX_FLURRY, b -> {
            b.writeByte(ProjectionNet.FLURRY_MARKS); // 開始
            b.method_10804(targetId);
            ProjectionNet.pos(b, ring);
            ProjectionNet.points(b, marks);
        });
        Dash.draft(c, geoTrace);
        s.line = geoTrace;
        Net.anim(c, "projection:flurry_wind", wind, false, "");
        Omens.sound(c, ProjectionSounds.SHUTTER, net.minecraft.class_3419.field_15248, 1f, 1.2f);
    }

    /** 当たり判定が空いている高さ(0 / 0.5 / 1.0上)を探し、無ければfallbackを返す。 */
    private static class_243 free(class_1309 c, class_243 p, class_243 fallback) {
        // Heights are tried from lowest up, so the lowest clear one wins.
        for (double dy : new double[] { 0, 0.5, 1.0 }) {
            class_243 q = p.method_1031(0, dy, 0);
            if (c.method_37908().method_8587(c, Trace.boxAt(c, q))) {
                return q;
            }
        }
        return fallback;
    }

    /** 周回と打撃のtick駆動。 */
    static void tick(class_1309 c, ProjectionTechnique.State s) {
        ProjectionConfig CFG = cfg();
        Trace line = s.line;
        if (line == null || s.marks == null) {
            ProjectionTechnique.finish(c, s); // 軌道が無い(異常系)→終了
            return;
        }
        // Clamping keeps the caster on the last path point once s.t runs past the end.
        int idx = Math.min(s.t, line.ticks);
        c.field_6017 = 0;
        net.minecraft.class_243 pos = line.at(idx);
        // 助走後に外から強く押された場合は中断する
        if (s.t > s.flurryWind && c.field_6037 && c.method_18798().method_1027() > 0.36) {
            ProjectionTechnique.selfFreeze(c, s, "pulled");
            return;
        }
        Dash.moveTo(c, pos, line, idx); // 追従
        // 打撃タイミング: 助走tick分を差し引いて、ステップごとに一打
        int lt = s.t - s.flurryWind;
        if (lt > 0 && lt % CFG.flurryStep == 0) {
            int hitIdx = lt / CFG.flurryStep - 1;
            // The bounds check stops strikes on ticks that fall past the last mark.
            if (hitIdx >= 0 && hitIdx < s.marks.size()) {
                strike(c, s, hitIdx);
            }
            // strike may switch the cast through selfFreeze. Returning here keeps end from running
            // over that new state.
            if (s.cast != ProjectionTechnique.Cast.FLURRY) {
                return; // 打撃中に別の状態(パリィ等)へ移った
            }
        }
        if (s.t >= line.ticks) {
            end(c, s);
        }
    }

    private static void strike(class_1309 c, ProjectionTechnique.State s, int hitIdx) {
        ProjectionConfig CFG = cfg();
        class_1297 tv = c.method_37908().method_8469(s.flurryTarget);
        boolean hit = false;
        // Animation names cycle through six variants by hit index.
        Net.anim(c, "projection:flurry_" + (hitIdx % 6), 0, false, "");
        if (tv instanceof class_1309 target && target.method_5805()) {
            // 範囲判定: 周回の中心から水平にflurryEscape以内に敵が残っているか
            boolean inRange = s.ring != null
                    && Trace.horiz(target.method_19538().method_1020(s.ring)).method_1033() <= CFG.flurryEscape;
            if (inRange) {
                class_243 away = target.method_19538().method_1020(c.method_19538());
                ProjectionTechnique.face(c, away);
                target.field_6008 = 0; // 無敵時間を解除してからダメージ
                hit = target.method_5643(NaoyaModule.source(c.method_37908(), NaoyaModule.STRIKE, c, c, null),
                        Frames.flurryHit(CFG.flurryDamage, CFG.flurryPerStage, s.flurryStage));
                // 当たらず自分が崩されていればパリィされた扱い
                if (!hit && Combat.staggered(c)) {
                    ProjectionNet.fx(c, ProjectionNet.FX_FLURRY, b -> b.writeByte(ProjectionNet.FLURRY_CUT)); // パリィ
                    ProjectionTechnique.selfFreeze(c, s, "parry");
                    return;
                }
                // 着弾時は敵を水平方向へ軽く押し出す
                if (hit) {
                    s.flurryHits++;
                    class_243 away2 = Trace.horiz(away);
                    // The push is skipped when the horizontal offset is near zero, so the
                    // normalise never runs on a tiny vector.
                    if (away2.method_1027() > 1.0E-4) {
                        class_243 h = away2.method_1029().method_1021(0.12);
                        target.method_5762(h.field_1352, 0.02D, h.field_1350);
                        target.field_6037 = true;
                    }
                }
            }
        }
        // hit is reassigned above, so the lambda needs this final copy.
        final boolean hitFlag = hit;
        ProjectionNet.fx(c, ProjectionNet.FX_FLURRY, b -> {
            b.writeByte(ProjectionNet.FLURRY_HIT); // 打撃
            b.method_10804(hitIdx);
            b.writeBoolean(hitFlag);
        });
        // Pitch rises 0.05 per hit: hit 0 plays at 0.9, hit 4 at 1.1.
        c.method_37908().method_43128(null, c.method_23317(), c.method_23318() + 1, c.method_23321(),
                ProjectionSounds.FLURRY, net.minecraft.class_3419.field_15248, 0.8f, 0.9f + 0.05f * hitIdx);
    }

    /** 周回完走: 段階を進め、クールダウンを入れて回復状態へ移る。 */
    private static void end(class_1309 c, ProjectionTechnique.State s) {
        ProjectionConfig CFG = cfg();
        long now = ProjectionTechnique.now(c);
        // The next stage comes from the stage captured at start, capped at 5.
        s.stage = Math.min(5, s.flurryStage + 1);
        s.lastEnd = now;
        // A zero endDir is ignored, so lastDir keeps its previous direction.
        if (s.line != null && s.line.endDir.method_1027() > 0) {
            s.lastDir = s.line.endDir;
        }
        s.meleeUntil = now + CFG.stageMeleeTicks;
        s.noFallUntil = now + 40;
        // Clearing the path and marks means any later tick that finds them null goes straight to
        // finish.
        s.line = null;
        s.marks = null;
        ProjectionNet.fx(c, ProjectionNet.FX_FLURRY, b -> b.writeByte(ProjectionNet.FLURRY_END)); // 終了
        ProjectionTechnique.cooldown(c, s, ProjectionTechnique.CD_FLURRY, CFG.flurryCooldown);
        s.cast = ProjectionTechnique.Cast.RECOVER;
        // s.t restarts so the recovery phase counts from zero.
        s.t = 0;
        s.recoverLen = CFG.traceRecover;
        if (c instanceof class_1308 mob) {
            mob.method_5942().method_6340();
        }
    }

    /** 周回の中心からflurryEscapeだけ広げたAABB */
    static class_238 ringBox(ProjectionTechnique.State s) {
        // A null ring yields an empty box at the origin. Unlike the horizontal range test in
        // strike, this box also extends flurryEscape vertically.
        return s.ring == null ? new class_238(0, 0, 0, 0, 0, 0)
                : new class_238(s.ring, s.ring).method_1014(cfg().flurryEscape);
    }
}

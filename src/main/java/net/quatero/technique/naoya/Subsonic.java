/*
 * Runs a windup, then a straight dash along the flat aim direction that strikes the first eligible
 * entity on the path. start builds the line trace, pays subsonicCost, and stores the trace, stage
 * and windup length in State. tick does nothing until st.t reaches subWind, launches on that tick,
 * then advances one trace point per tick while checking blocks and calling firstOnSegment. A hit
 * knocks the target back and ends the dash; a failed hit while Combat.staggered(r), or a blocked
 * point, freezes the caster instead. end resets chain state and enters RECOVER, and at stage 5
 * boom damages and carves around the end point.
 */
package net.quatero.technique.naoya;

import java.util.List;
import java.util.function.Predicate;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

/** 서브소닉. 와인드업 후 전방 직선으로 돌진해 처음 걸린 대상을 치고 튕겨 낸다. */
final class Subsonic {
    private Subsonic() {}

    static ProjectionConfig cfg() {
        return NaoyaModule.CONFIG;
    }

    // ======================================================= 내부 시전

    static void start(class_1309 r, ProjectionTechnique.State st) {
        ProjectionConfig c = cfg();
        int stage = ProjectionTechnique.stageOf(r);
        class_243 dir = ProjectionTechnique.flatAim(r);
        double speed = Dash.subsonicSpeed(r, stage);
        // Only at stage 5 does the trace get Shatter's soft predicate, which is also passed to the
        // block checks in tick.
        Predicate soft = stage >= 5 ? Shatter.softFor(r) : null;
        // 직선: 돌지 못한다.
        Trace tr = Trace.build(r, r.method_19538(),
                List.of(r.method_19538().method_1019(dir.method_1021(c.subsonicLength))),
                speed, 20, stage, 3, soft);
        // The path is checked before paying, so a refused line costs nothing.
        if (tr == null) {
            ProjectionTechnique.deny(r, "projection_short");
            return;
        }
        if (!ProjectionTechnique.pay(r, c.subsonicCost)) {
            ProjectionTechnique.deny(r, "ce");
            return;
        }
        tr.lead = 0;
        ProjectionTechnique.begin(r, st, ProjectionTechnique.Cast.SUBSONIC, true);
        // Negative Aimer extras are ignored: a base of 10 with an extra of -3 stays 10.
        int wind = st.subWind = c.subsonicWind
                + Math.max(0, r instanceof ProjectionTechnique.Aimer a ? a.subsonicWindExtra() : 0);
        st.line = tr;
        // The stage is fixed at start, so later stage changes do not alter damage or the stage-5
        // boom.
        st.subStage = stage;
        // Entities passed by an earlier subsonic become hittable again.
        st.passed.clear();
        ProjectionTechnique.setSlow(r, -0.9D); // 와인드업 중 거의 못 움직인다
        Net.anim(r, "projection:subsonic_wind", wind, false, "");
        ProjectionNet.near((class_3218) r.method_37908(), r.method_19538(),
                128.0, ProjectionNet.FX_SUBSONIC, r.method_5628(), buf -> {
                    buf.writeByte(ProjectionNet.SUB_WIND);
                    buf.method_10804(stage);
                    buf.method_10804(wind);
                    ProjectionNet.points(buf, tr.pts);
                });
        Omens.sound(r, ProjectionSounds.SUBSONIC_WIND, class_3419.field_15248, 1.2F, 1.0F);
    }

    static void tick(class_1309 r, ProjectionTechnique.State st) {
        ProjectionConfig c = cfg();
        Trace tr = st.line;
        // Without a stored line there is nothing to follow, so the cast finishes.
        if (tr == null) {
            ProjectionTechnique.finish(r, st);
            return;
        }
        if (st.t < st.subWind) {
            return;
        }
        // The launch tick only sets up the dash and does not move; movement starts on the next
        // tick at idx 1.
        if (st.t == st.subWind) {
            ProjectionTechnique.setSlow(r, 0);
            Net.anim(r, "projection:subsonic", tr.ticks + 2, false, "");
            ProjectionNet.near((class_3218) r.method_37908(), r.method_19538(),
                    128.0, ProjectionNet.FX_SUBSONIC, r.method_5628(), buf -> buf.writeByte(ProjectionNet.SUB_DASH));
            Dash.draft(r, tr);
            r.method_37908().method_43128(null, r.method_23317(), r.method_23318() + 1, r.method_23321(),
                    ProjectionSounds.SUBSONIC, class_3419.field_15248, 1.6F, 1.0F);
            return;
        }
        // idx counts ticks since launch, capped at tr.ticks. With subWind 10 and t 13, the caster
        // moves from point 2 to point 3.
        int idx = Math.min(tr.ticks, st.t - st.subWind);
        class_243 prev = tr.at(idx - 1);
        class_243 next = tr.at(idx);
        r.field_6017 = 0;
        Predicate soft = st.subStage >= 5 ? Shatter.softFor(r) : null;
        // Blocks are carved up to two points ahead of idx, capped at the trace end.
        if (soft != null) {
            Shatter.carveSwept(r, prev, tr.at(Math.min(tr.ticks, idx + 2)));
        }
        // 막히면 직전 위치에서 멈춘다.
        if (Trace.blocked(r, next, soft)) {
            // The caster is placed back on the previous point before freezing.
            Dash.moveTo(r, prev, tr, idx - 1);
            ProjectionTechnique.selfFreeze(r, st, "blocked");
            return;
        }

        class_1309 t = firstOnSegment(r, st, prev, next);
        if (t != null) {
            t.field_6008 = 0;
            float dmg = Frames.subsonicHit(c.subsonicBase, c.subsonicPerStage, st.subStage);
            boolean hit = t.method_5643(NaoyaModule.source(r.method_37908(), NaoyaModule.SUBSONIC, r, r, null), dmg);
            if (!hit && Combat.staggered(r)) {
                // 막혔다: 대상의 카운터 창을 닫고 반격 기회를 등록한 뒤 스스로 멈춘다.
                Combat.State ts = Combat.peek(t);
                if (ts != null) {
                    ts.counterUntil = -1;
                }
                // Keyed by the target's UUID, this stores the caster's UUID and an expiry of
                // counterTicks plus 10 ticks from now.
                ProjectionTechnique.COUNTER2.put(t.method_5667(),
                        new Object[]{r.method_5667(), ProjectionTechnique.now(r) + Quatero.CONFIG.counterTicks + 10L});
                ProjectionNet.near((class_3218) r.method_37908(), r.method_19538(),
                        128.0, ProjectionNet.FX_SUBSONIC, r.method_5628(), buf -> buf.writeByte(ProjectionNet.SUB_CUT));
                Dash.moveTo(r, prev, tr, idx - 1);
                ProjectionTechnique.selfFreeze(r, st, "parry");
                return;
            }
            if (hit) {
                st.subHits++;
                // 튕겨 낸다.
                class_243 flat = Trace.horiz(next.method_1020(prev));
                // Knockback follows this segment's horizontal direction, or the flat aim when the
                // segment has almost zero length.
                class_243 back = flat.method_1027() < 1.0E-6D ? ProjectionTechnique.flatAim(r) : flat.method_1029();
                // Horizontal push is half of subsonicKnock, with a fixed 0.45 upward.
                t.method_18800(back.field_1352 * c.subsonicKnock * 0.5D, 0.45D, back.field_1350 * c.subsonicKnock * 0.5D);
                t.field_6037 = true;
                class_243 at = t.method_5829().method_1005();
                int tid = t.method_5628();
                ProjectionNet.near((class_3218) r.method_37908(), at,
                        128.0, ProjectionNet.FX_SUBSONIC, r.method_5628(), buf -> {
                            buf.writeByte(ProjectionNet.SUB_HIT);
                            ProjectionNet.pos(buf, at);
                            buf.method_10804(tid);
                        });
                // A hit stops the dash at this point and reports the trace as complete.
                Dash.moveTo(r, next, tr, tr.ticks);
                end(r, st, next, tr, idx);
                return;
            }
            // A missed target that does not stagger the caster is skipped from now on, and the
            // dash continues.
            st.passed.add(t.method_5628());
        }

        Dash.moveTo(r, next, tr, idx);
        // The dash ends normally once the last trace point is reached.
        if (idx >= tr.ticks) {
            end(r, st, next, tr, idx);
        }
    }

    /** 선분 [from→to]에 걸리는 첫 대상(가까운 쪽). 이미 통과한 건 다시 안 친다. */
    static @Nullable class_1309 firstOnSegment(class_1309 r, ProjectionTechnique.State st, class_243 from, class_243 to) {
        double rad = cfg().subsonicHitWidth;
        // Both ends are lifted by half of r.method_17682(), so the test runs above the feet.
        class_243 f = from.method_1031(0, r.method_17682() * 0.5, 0);
        class_243 tEnd = to.method_1031(0, r.method_17682() * 0.5, 0);
        // The broad query box covers the segment plus rad+1 on every side.
        class_238 sweep = new class_238(f, tEnd).method_1014(rad + 1.0);
        class_1309 best = null;
        // Starting at 2, above any clamped pt, lets the first candidate that passes replace it.
        double bestT = 2.0;
        for (class_1309 a : r.method_37908().method_8390(class_1309.class, sweep,
                e -> e != r && e.method_5805() && !e.method_7325() && !r.method_5794(e))) {
            if (st.passed.contains(a.method_5628()) || !Techniques.canAffect(r, a, false)) {
                continue;
            }
            // 몸통 박스를 판정 폭의 절반만큼 넓힌다.
            class_238 box = a.method_5829().method_1014(rad * 0.5);
            class_243 ab = tEnd.method_1020(f);
            double len = ab.method_1027();
            class_243 c0 = box.method_1005();
            // pt projects the box centre onto the segment, clamped to 0..1. From (0,0,0) to
            // (4,0,0), a centre at (1,0,1) gives 0.25; a zero-length segment uses 0.
            double pt = len < 1.0E-9D ? 0 : Math.max(0, Math.min(1, c0.method_1020(f).method_1026(ab) / len));
            class_243 p = f.method_1019(ab.method_1021(pt));
            // 선분 위 점에서 박스까지의 최근점(클램프).
            class_243 cl = new class_243(
                    Math.max(box.field_1323, Math.min(p.field_1352, box.field_1320)),
                    Math.max(box.field_1322, Math.min(p.field_1351, box.field_1325)),
                    Math.max(box.field_1321, Math.min(p.field_1350, box.field_1324)));
            // With rad 1, the clamped box point must lie within 0.8 of the segment point.
            if (cl.method_1022(p) > rad * 0.5 + 0.3) {
                continue;
            }
            // The smallest pt is the candidate closest to from.
            if (pt < bestT) {
                bestT = pt;
                best = a;
            }
        }
        return best;
    }

    private static void end(class_1309 r, ProjectionTechnique.State st, class_243 at, Trace tr, int idx) {
        ProjectionConfig c = cfg();
        // 5단계면 끝 지점에서 폭발한다.
        if (st.subStage >= 5) {
            boom(r, at, tr, idx);
        }
        ProjectionNet.near((class_3218) r.method_37908(), at,
                128.0, ProjectionNet.FX_SUBSONIC, r.method_5628(), buf -> buf.writeByte(ProjectionNet.SUB_END));
        long now = ProjectionTechnique.now(r);
        // Stage 1, a far-past lastEnd and a null lastDir leave nothing for a following dash or
        // storyboard to chain from.
        st.stage = 1;
        st.lastEnd = -10000;
        st.lastDir = null;
        st.noFallUntil = now + 40;
        st.line = null;
        ProjectionTechnique.cooldown(r, st, ProjectionTechnique.CD_SUBSONIC, c.subsonicCooldown);
        // The cast switches to RECOVER with t reset, so recovery counts subsonicRecover ticks from
        // zero.
        st.cast = ProjectionTechnique.Cast.RECOVER;
        st.t = 0;
        st.recoverLen = c.subsonicRecover;
    }

    /** 끝 지점 폭발: 반경 안 대상에게 피해를 주고 주변 블록을 깎는다. */
    static void boom(class_1309 r, class_243 at, Trace tr, int idx) {
        ProjectionConfig c = cfg();
        class_3218 level = (class_3218) r.method_37908();
        // The blast is centred 1 above the end point.
        class_243 center = at.method_1031(0, 1.0, 0);
        for (class_1309 t : level.method_8390(class_1309.class,
                new class_238(center, center).method_1014(c.subsonicBoomRadius + 1.0F),
                e -> e != r && e.method_5805())) {
            // The query box is loose; the real test is the target box centre within radius+0.5 of
            // the blast centre.
            if (!Techniques.canAffect(r, t, true)
                    || t.method_5829().method_1005().method_1022(center) > c.subsonicBoomRadius + 0.5D) {
                continue;
            }
            t.field_6008 = 0;
            t.method_5643(NaoyaModule.source(level, NaoyaModule.BOOM, null, r, center), c.subsonicBoom);
        }
        ProjectionNet.near(level, center, 128.0, ProjectionNet.FX_SUBSONIC, r.method_5628(), buf -> {
            buf.writeByte(ProjectionNet.SUB_BOOM);
            ProjectionNet.pos(buf, center);
            buf.writeFloat(c.subsonicBoomRadius);
        });
        level.method_43128(null, center.field_1352, center.field_1351, center.field_1350,
                ProjectionSounds.BOOM, class_3419.field_15248, 2.5F, 1.0F);
        // Blocks are carved using the trace and the index where the dash ended.
        Shatter.carve(r, tr, idx, center, c.subsonicBoomRadius);
    }

}

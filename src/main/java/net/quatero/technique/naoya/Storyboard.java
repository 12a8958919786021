/*
 * Records a chain of key points while a storyboard cast is held, then on release or timeout
 * replays them as dashes, one after another. holdTick opens the cast once the hold passes
 * storyboardHoldTicks. addKey appends keys whose distance is clamped, then rebuilds every trace to
 * re-mark red keys. release pays storyboardCostPerKey for each key, turns the keys into traces on
 * st.queue and calls next. next takes one trace per call and finishes the cast when the queue is
 * empty. All progress lives in the shared ProjectionTechnique.State that every method reads and
 * mutates.
 */
package net.quatero.technique.naoya;

import java.util.ArrayList;
import java.util.List;

import net.quatero.Net;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/** 스토리보드. 키를 찍어 두었다가 릴리즈하면 키 순서대로 쇄도하는 연쇄 이동. */
final class Storyboard {
    private Storyboard() {}

    static ProjectionConfig cfg() {
        return NaoyaModule.CONFIG;
    }

    // ======================================================= 내부 시전

    /** 홀드가 임계를 넘으면 스토리보드 시전을 시작하고 키 목록을 비운다. */
    static void holdTick(class_1309 r, ProjectionTechnique.State st) {
        // storyDown holds the tick the hold started, so nothing happens until storyboardHoldTicks
        // have passed since then.
        if (ProjectionTechnique.now(r) - st.storyDown < cfg().storyboardHoldTicks) {
            return;
        }
        // Cleared before the FrameLock check, so the hold is used up even when a frozen caster is
        // refused the cast.
        st.storyDown = -1;
        if (FrameLock.frozen(r)) {
            return;
        }
        ProjectionTechnique.begin(r, st, ProjectionTechnique.Cast.STORY, false);
        // A new storyboard always starts with no keys.
        st.keys.clear();
        // storyStage is fixed here; addKey and build add the key index to it, capped at 5.
        st.storyStage = ProjectionTechnique.nextStage(r, st);
        Net.anim(r, "projection:frame_hands", -1, false, "");
        // Sends the now empty key list, so viewers drop any stale markers.
        sendKeys(r, st);
        r.method_37908().method_43128(null, r.method_23317(), r.method_23318() + 1, r.method_23321(),
                ProjectionSounds.STORY, class_3419.field_15248, 0.9F, 0.9F);
    }

    static void tick(class_1309 r, ProjectionTechnique.State st) {
        // Once st.t reaches storyboardTicks, the cast releases with whatever keys exist at that
        // moment.
        if (st.t >= cfg().storyboardTicks) {
            // 시간이 다 되면 릴리즈와 같다.
            release(r, st);
        }
    }

    static void release(class_1309 r, ProjectionTechnique.State st) {
        st.storyDown = -1;
        if (st.cast != ProjectionTechnique.Cast.STORY) {
            return; // begin이 막혔다
        }
        Net.anim(r, "projection:frame_hands", 1, false, "");
        // With no keys there is no cost and no cooldown, only the cancel effect and finish.
        if (st.keys.isEmpty()) {
            ProjectionNet.fx(r, ProjectionNet.FX_STORY, buf -> buf.writeByte(ProjectionNet.STORY_CANCEL));
            ProjectionTechnique.finish(r, st); // 무음 캔슬
            return;
        }
        ProjectionConfig c = cfg();
        // The whole chain is paid at once. For example, 0.5 per key with 4 keys costs 2.0. If the
        // data is missing or its ce is short, the entire storyboard is cancelled and no part of it
        // runs.
        float cost = c.storyboardCostPerKey * st.keys.size();
        JujutsuData d = Techniques.data(r);
        if (d == null || d.ce < cost) {
            ProjectionTechnique.deny(r, "ce");
            cancel(r, st);
            return;
        }
        ProjectionTechnique.pay(r, cost);
        List<Trace> traces = build(r, st, true);
        st.keys.clear();
        st.queue.clear();
        // The queue is replaced wholesale, so traces left over from an earlier run cannot mix in.
        st.queue.addAll(traces);
        st.storyRuns++;
        ProjectionNet.fx(r, ProjectionNet.FX_STORY, buf -> buf.writeByte(ProjectionNet.STORY_RUN));
        ProjectionTechnique.cooldown(r, st, ProjectionTechnique.CD_STORY, c.storyboardCooldown);
        // The STORY cast ends here; the queued dashes then run with cast set to null.
        st.cast = null;
        next(r, st);
    }

    /** 큐의 다음 궤적으로 쇄도한다. 빨간 불이면 큐를 비우고 스스로 멈춘다. */
    static void next(class_1309 r, ProjectionTechnique.State st) {
        // poll returns null on an empty queue, which ends the cast.
        Trace tr = st.queue.poll();
        if (tr == null) {
            ProjectionTechnique.finish(r, st);
            return;
        }
        // A red trace discards everything after it. It is still drafted but never run, and the
        // caster freezes with reason "turn".
        if (tr.red) {
            st.queue.clear();
            Dash.draft(r, tr);
            ProjectionTechnique.selfFreeze(r, st, "turn");
            return;
        }
        Dash.draft(r, tr);
        Dash.run(r, st, tr, false);
    }

    /**
     * Undoes a storyboard in progress: keys and queue are emptied, the hands animation is
     * released, and the cancel effect is sent before finish.
     */
    static void cancel(class_1309 r, ProjectionTechnique.State st) {
        st.keys.clear();
        st.queue.clear();
        st.storyDown = -1;
        Net.anim(r, "projection:frame_hands", 1, false, "");
        ProjectionNet.fx(r, ProjectionNet.FX_STORY, buf -> buf.writeByte(ProjectionNet.STORY_CANCEL));
        ProjectionTechnique.finish(r, st);
    }

    // ======================================================= 키 찍기

    /** 시선 → 마지막 키에서 이어지는 반경 안. 해금된 거리만 찍힌다. */
    static void addKey(class_1309 r, ProjectionTechnique.State st, int kind) {
        // Kind 1 is an enemy key that needs an affectable entity aimed at within 40. Any other
        // kind takes the Aimer's point or a 48-long ray cast from the eye, and anything but a
        // block hit is refused.
        ProjectionConfig c = cfg();
        if (st.keys.size() >= c.storyboardMax) {
            ProjectionTechnique.deny(r, "projection_story_full");
            return;
        }
        int idx = st.keys.size();
        // The reach grows with the key's position in the chain. With storyStage 3, the third key
        // (idx 2) uses stage 5, and every later key also stays at 5.
        float range = Dash.range(r, Math.min(5, st.storyStage + idx));
        // Each key is measured from the previous key; the first is measured from the caster.
        class_243 from = idx == 0 ? r.method_19538() : st.keys.get(idx - 1).pos();
        class_243 pos;
        int target = -1;
        if (kind == 1) {
            class_1309 t = Techniques.aim(r, 40);
            if (t == null || !Techniques.canAffect(r, t, false)) {
                ProjectionTechnique.deny(r, "projection_no_target");
                return;
            }
            pos = t.method_19538();
            target = t.method_5628();
        } else {
            // 조준자가 시선과 다른 지점을 줄 수 있다.
            class_243 aimedSpot = r instanceof ProjectionTechnique.Aimer aimer ? aimer.projectionDest() : null;
            if (aimedSpot != null) {
                pos = aimedSpot;
            } else {
                class_243 eye = r.method_33571();
                class_243 look = r.method_5720();
                class_3965 hit = r.method_37908().method_17742(new class_3959(eye,
                        eye.method_1019(look.method_1021(48)),
                        class_3959.class_3960.field_17558, class_3959.class_242.field_1348, r));
                if (hit.method_17783() != class_239.class_240.field_1332) {
                    ProjectionTechnique.deny(r, "projection_short");
                    return;
                }
                pos = hit.method_17784();
            }
        }
        // Only horizontal distance is clamped, and the height offset is kept. From (0,64,0) to
        // (10,66,0) with range 6 the key lands at (6,66,0).
        class_243 delta = Trace.horiz(pos.method_1020(from));
        if (delta.method_1033() > range) {
            pos = from.method_1019(delta.method_1029().method_1021(range))
                    .method_1031(0, pos.field_1351 - from.field_1351, 0);
        }
        st.keys.add(new ProjectionTechnique.Key(kind, pos, target, false));

        // 전체 궤적을 다시 만들어 각 키에 빨간 불(회전 한계 초과)을 표시한다.
        List<Trace> traces = build(r, st, false);
        // Each key is recreated with its red flag copied from the trace at the same index.
        List<ProjectionTechnique.Key> marked = new ArrayList<>();
        for (int i = 0; i < st.keys.size(); i++) {
            ProjectionTechnique.Key k = st.keys.get(i);
            marked.add(new ProjectionTechnique.Key(k.kind(), k.pos(), k.targetId(),
                    i < traces.size() && traces.get(i).red));
        }
        st.keys.clear();
        st.keys.addAll(marked);
        sendKeys(r, st);
        // Pitch rises 0.08 per key: the first key plays at 1.1, the fourth at 1.34.
        Omens.sound(r, ProjectionSounds.STORY, class_3419.field_15248, 0.8F, 1.1F + 0.08F * idx);
        if (r instanceof class_3222 sp) {
            Techniques.sync(sp);
        }
    }

    // ======================================================= 궤적 생산

    /**
     * 키 열을 따라 이어지는 궤적들을 만든다.
     * 이전 방향에서 회전 한계를 넘는 궤적은 빨간 불로 표시된다.
     */
    static List<Trace> build(class_1309 r, ProjectionTechnique.State st, boolean live) {
        ProjectionConfig c = cfg();
        List<Trace> out = new ArrayList<>();
        // Traces start from the caster's current position, not from where the keys were placed.
        class_243 prevPos = r.method_19538();
        // Only a chained state passes on st.lastDir; otherwise the first trace can never be red.
        class_243 prevDir = ProjectionTechnique.chained(r, st) ? st.lastDir : null;
        // cStage is the stage of the previous leg and picks the turn limit that the next leg is
        // checked against.
        int cStage = st.stage;
        for (int i = 0; i < st.keys.size(); i++) {
            ProjectionTechnique.Key k = st.keys.get(i);
            int aStage = Math.min(5, st.storyStage + i);
            class_243 goal = k.pos();
            if (k.kind() == 1) {
                // 적 키는 적 바로 앞(1.2 남기고)에서 멈춘다.
                class_243 toward = Trace.horiz(goal.method_1020(prevPos));
                // Enemy goals stop short by 1.2 horizontally, so a target 5 away gives a leg of
                // 3.8. Within 1.3, the leg only moves 5% of the way.
                if (toward.method_1033() > 1.3) {
                    goal = prevPos.method_1019(
                            toward.method_1021((toward.method_1033() - 1.2) / toward.method_1033()))
                            .method_1031(0, goal.field_1351 - prevPos.field_1351, 0);
                } else {
                    goal = prevPos.method_1019(toward.method_1021(0.05)); // 이미 사거리 안
                }
            }
            Trace tr = Trace.build(r, prevPos, List.of(goal),
                    Dash.speed(r, aStage), 20, aStage, 4);
            // A failed build becomes a stationary trace at prevPos, so trace indices stay aligned
            // with key indices.
            if (tr == null) {
                tr = Trace.of(List.of(prevPos, prevPos, prevPos, prevPos, prevPos), aStage, 4);
            }
            // 첫 궤적만 선두로 표시한다.
            tr.lead = i == 0 ? 1 : 0;
            // Red means the turn from the previous end direction to this start direction exceeds
            // the limit for cStage.
            tr.red = prevDir != null && Frames.overTurn(
                    Frames.turnAngle(prevDir, tr.startDir), Frames.turnLimit(c.traceTurnLimits, cStage));
            if (k.kind() == 1) {
                tr.palmOnArrive = true;
                tr.palmTarget = k.targetId();
                tr.palmReachBonus = 0.5F;
            }
            out.add(tr);
            // 빈 궤적이면 이전 방향을 유지한다.
            if (tr.endDir.method_1027() > 0) {
                prevDir = tr.endDir;
            }
            cStage = aStage;
            // The next leg starts where this trace actually ended, which may differ from the key
            // position.
            prevPos = tr.end();
        }
        return out;
    }

    static void sendKeys(class_1309 r, ProjectionTechnique.State st) {
        // The lambda writes this snapshot, not the live key list.
        List<ProjectionTechnique.Key> keys = new ArrayList<>(st.keys);
        ProjectionNet.to(Omens.casterOnly(r,
                Net.near((class_3218) r.method_37908(), r.method_19538(), 96)), ProjectionNet.FX_STORY,
                r.method_5628(), buf -> {
                    // Layout: tag byte, key count, then for each key its kind byte, its position
                    // and its red flag.
                    buf.writeByte(ProjectionNet.STORY_KEYS);
                    buf.method_10804(keys.size());
                    for (ProjectionTechnique.Key k : keys) {
                        buf.writeByte(k.kind());
                        ProjectionNet.pos(buf, k.pos());
                        buf.writeBoolean(k.red());
                    }
                });
    }

}

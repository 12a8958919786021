package net.quatero.technique.naoya;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.PlayerMove;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1675;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import org.jetbrains.annotations.Nullable;

// Trace dash: straight and circle traces, the held free draw, and the runner that moves the caster along a built Trace
// Stateless runner over the ProjectionTechnique cast core
final class Dash {
    private Dash() {}

    static ProjectionConfig cfg() {
        return NaoyaModule.CONFIG;
    }

    // stage speed in blocks/tick, NPCs scale it by their tuning
    static double speed(class_1309 caster, int stage) {
        double v = Frames.speed(cfg().traceSpeeds, stage);
        // NPC speed multipliers are looked up with the stage clamped to 1..5.
        return caster instanceof NaoyaEntity npc
                ? v * NaoyaNpcBrain.speedMul(npc.tuning(), Math.max(1, Math.min(5, stage)))
                : v;
    }

    // stage speed scaled by the subsonic multiplier (NPCs use their own)
    static double subsonicSpeed(class_1309 caster, int stage) {
        return speed(caster, stage) * (caster instanceof NaoyaEntity
                ? cfg().naoyaNpcSubsonicSpeedMul : cfg().subsonicSpeedMul);
    }

    // distance covered in 20 ticks, capped at traceMaxRange
    static float range(class_1309 caster, int stage) {
        // e.g. a speed of 0.8 gives 16 blocks, unless traceMaxRange is smaller.
        return (float) Math.min(cfg().traceMaxRange,
                20.0 * speed(caster, stage));
    }

    // marker dash entry point
    static boolean start(class_1309 A, ProjectionTechnique.State st, boolean alt) {
        return start(A, st, alt, false);
    }

    // replays a reserved cast the way a fresh press would have run it
    static void startReserved(class_1309 A, ProjectionTechnique.State st) {
        int slot = st.reserve;
        boolean alt = st.reserveAlt;
        // -1 is the no-reserve value that arrive tests; it is cleared before the replay runs.
        st.reserve = -1;

        if (slot == Technique.Slot.SKILL_1.ordinal()) {
            // a reserved held R1 (alt false on a player) begins a draw
            if (!alt && A instanceof class_3222 && st.r1Held) {
                press(A, st);
            } else {
                start(A, st, alt, true);
            }
        } else {
            ProjectionTechnique.start(A, st, Technique.Slot.values()[slot], alt);
        }
        // a replay that left the cast in RECOVER ends it here
        if (st.cast == ProjectionTechnique.Cast.RECOVER) ProjectionTechnique.finish(A, st);
    }

    // reserved casts start with a 1-tick lead instead of traceLead
    private static boolean start(class_1309 A, ProjectionTechnique.State st, boolean alt, boolean reserve) {
        return straight(A, st, alt, ProjectionTechnique.nextStage(A, st), ProjectionTechnique.chained(A, st),
                st.stage, st.lastDir, reserve ? 1 : cfg().traceLead);
    }

    // builds a straight trace (or a circle around the target when alt) and launches it
    private static boolean straight(class_1309 A, ProjectionTechnique.State st, boolean alt,
                                    int stage, boolean chained, int prevStage, @Nullable class_243 lastDir, int lead) {
        ProjectionConfig cfg = cfg();
        double v = speed(A, stage);
        float range = range(A, stage);
        class_1309 target = null;

        // an aimer may supply its own destination (and path)
        class_243 bodyDest = !alt && A instanceof ProjectionTechnique.Aimer aimer
                ? aimer.projectionDest() : null;

        List<class_243> marks;
        int kind;
        if (bodyDest != null) {
            kind = 0;
            class_243 d = Trace.horiz(bodyDest.method_1020(A.method_19538()));
            List<class_243> seg = ((ProjectionTechnique.Aimer) A).projectionPath();
            double segLen = 0;
            if (seg != null) {
                class_243 prev = A.method_19538();
                for (var mk : seg) {
                    segLen += Trace.horiz(mk.method_1020(prev)).method_1033();
                    prev = mk;
                }
            }
            // path length is measured horizontally from the caster through each mark; an empty
            // path, or one longer than range, falls back to a straight line that keeps the
            // destination's height.
            if (seg == null || seg.isEmpty() || segLen > range) {
                // no usable path: a straight line to the destination, clamped to range
                class_243 dir = d.method_1033() > range
                        ? A.method_19538().method_1019(d.method_1029().method_1021(range))
                                .method_1031(0, bodyDest.field_1351 - A.method_23318(), 0)
                        : bodyDest;
                marks = List.of(dir);
            } else {
                // the aimer's path fits in range, follow it
                marks = seg;
            }
        } else if (!alt) {
            kind = 0;
            // targets within 2.2 blocks horizontally are skipped, and the search reaches 1.5 past
            // range.
            target = aimPast(A, range + 1.5, 2.2);
            if (target != null && Techniques.canAffect(A, target, false)) {
                marks = List.of(front(A, target, v, cfg.traceLead));
            } else {
                marks = List.of(groundAim(A, range));
            }
        } else {
            // circle around the aimed target, alternating sides each cast
            kind = 1;
            target = Techniques.aim(A, range + 2.0F);
            if (target == null || !Techniques.canAffect(A, target, false)) {
                ProjectionTechnique.deny(A, "projection_no_target");
                return false;
            }
            marks = circleMarks(A, target, st.circleSide, v, cfg);
            // the side flips only after a valid target, so a denied cast keeps the same side for
            // the next try.
            st.circleSide = -st.circleSide;
        }

        Trace trace = Trace.build(A, A.method_19538(), marks, v, 20, stage, kind);
        if (Quatero.trace != null)
            Quatero.trace.accept("projection.dash", new Object[]{stage,
                    target == null ? "-" : target.method_5477().getString(),
                    A.method_19538(), marks.get(marks.size() - 1),
                    A.method_5720(), lastDir});
        return launch(A, st, trace, alt, stage, chained, prevStage, lastDir, lead);
    }

    // commit a built trace: CE pay, Red, stage bookkeeping, runner
    private static boolean launch(class_1309 A, ProjectionTechnique.State st, @Nullable Trace trace, boolean alt,
                                  int stage, boolean chained, int prevStage, @Nullable class_243 lastDir, int lead) {
        ProjectionConfig cfg = cfg();
        JujutsuData data = Techniques.data(A);
        if (trace == null) {
            ProjectionTechnique.deny(A, "projection_short");
            return false;
        }
        float cost = alt
                ? cfg.circleCost + cfg.circleCostPerStage * stage
                : Frames.traceCost(cfg.traceCost, cfg.traceCostPerStage, stage);
        if (data == null || data.ce < cost) {
            ProjectionTechnique.deny(A, "ce");
            return false;
        }
        ProjectionTechnique.pay(A, cost);

        // red needs a chained cast with a previous direction; the turn limit comes from the
        // previous stage.
        boolean red = chained && lastDir != null
                && Frames.overTurn(Frames.turnAngle(lastDir, trace.startDir),
                Frames.turnLimit(cfg.traceTurnLimits, prevStage));
        trace.red = red;
        trace.lead = lead;
        // chains counts only chained casts that raise the stage.
        if (chained && stage > prevStage) st.chains++;

        // the trace is drafted before a red freeze, so watchers see the red trace.
        draft(A, trace);
        if (red) {
            // an over-turn still costs, then freezes the caster
            ProjectionTechnique.selfFreeze(A, st, "turn");
            return true;
        }
        run(A, st, trace, alt);
        return true;
    }

    // R1 press begins a draw
    static void press(class_1309 A, ProjectionTechnique.State st) {
        beginDraw(A, st);
    }

    // starts the free-draw cast; release commits it
    public static boolean beginDraw(class_1309 A, ProjectionTechnique.State st) {
        ProjectionConfig cfg = cfg();
        JujutsuData data = Techniques.data(A);
        int stage = ProjectionTechnique.nextStage(A, st);
        // CE is only checked here; payment happens in launch, at the cost for this same stage.
        if (data == null || data.ce < Frames.traceCost(cfg.traceCost, cfg.traceCostPerStage, stage)) {
            ProjectionTechnique.deny(A, "ce");
            return false;
        }

        st.drawStage = stage;
        // chain and turn inputs are taken at press; commit and preview read these copies, not the
        // live st.stage and st.lastDir.
        st.drawPrevStage = st.stage;
        st.drawChained = ProjectionTechnique.chained(A, st);
        st.drawLastDir = st.lastDir;
        st.drawMarks.clear();
        st.headPos = A.method_19538();
        st.drawMarks.add(st.headPos);
        st.headDir = flatLook(A);
        st.drawLen = 0;
        st.drawPreview = null;
        st.drawMaxTurn = 0;
        ProjectionTechnique.begin(A, st, ProjectionTechnique.Cast.DRAW, false);
        ProjectionTechnique.setSlow(A, cfg.drawSlow);
        // the animation runs 2 ticks past drawMaxTicks, so it covers the longest possible draw.
        Net.anim(A, "projection:frame_hands", cfg.drawMaxTicks + 2, false, "");
        Omens.sound(A, ProjectionSounds.SHUTTER, class_3419.field_15248, 0.5f, 1.3f);
        grow(A, st);
        preview(A, st);
        return true;
    }

    // ---- server draw loop ----

    static void drawTick(class_1309 A, ProjectionTechnique.State st) {
        ProjectionConfig cfg = cfg();
        if (st.t >= cfg.drawMaxTicks) {
            commit(A, st, true);
            return;
        }
        grow(A, st);
        // past drawTapTicks, a path that used up the whole range commits on its own
        if (st.t >= cfg.drawTapTicks
                && st.drawLen >= range(A, st.drawStage) - 0.001) {
            commit(A, st, true);
            return;
        }
        preview(A, st);
    }

    // R1 release commits the draw
    public static void release(class_1309 A, ProjectionTechnique.State st) {
        if (st.cast != ProjectionTechnique.Cast.DRAW) return;
        commit(A, st, false);
    }

    // a release before drawTapTicks becomes a straight trace, otherwise the drawn marks are launched
    static void commit(class_1309 A, ProjectionTechnique.State st, boolean snap) {
        ProjectionConfig cfg = cfg();
        int t = st.t;
        ProjectionTechnique.setSlow(A, 0);
        boolean started;
        // snap commits come only from drawTick at or past drawTapTicks, so only a voluntary early
        // release becomes a straight tap.
        if (!snap && t < cfg.drawTapTicks) {
            st.drawTaps++;
            // the time already held counts toward the lead; traceLead 4 released at t = 1 gives
            // lead 3.
            int lead = Math.max(0, cfg.traceLead - t);
            started = straight(A, st, false, st.drawStage, st.drawChained, st.drawPrevStage, st.drawLastDir, lead);
        } else {
            // drawMarks[0] is the press position, added in beginDraw; it is dropped because
            // Trace.build is given the caster position as the start.
            List<class_243> marks = st.drawMarks.size() > 1
                    ? new ArrayList<>(st.drawMarks.subList(1, st.drawMarks.size())) : List.of();
            Trace trace = marks.isEmpty() ? null : Trace.build(A, A.method_19538(), marks,
                    speed(A, st.drawStage), 20, st.drawStage, 0);
            if (Quatero.trace != null)
                Quatero.trace.accept("projection.draw", new Object[]{st.drawStage, t,
                        String.format(Locale.ROOT, "%.1f", st.drawLen),
                        marks.size(),
                        String.format(Locale.ROOT, "%.1f", st.drawMaxTurn),
                        trace == null ? "-" : trace.end()});
            // drawn traces launch with a 1-tick lead, the same as reserved casts.
            started = launch(A, st, trace, false, st.drawStage, st.drawChained, st.drawPrevStage, st.drawLastDir, 1);
            if (started) st.draws++;
        }
        st.drawPreview = null;
        // a failed start ends the preview and, if still drawing, the cast
        if (!started) {
            endPreview(A, st);
            if (st.cast == ProjectionTechnique.Cast.DRAW) ProjectionTechnique.finish(A, st);
        }
    }

    // extends the drawn path toward the goal point, with the heading's turn limited per block
    static void grow(class_1309 A, ProjectionTechnique.State st) {
        ProjectionConfig cfg = cfg();
        int stage = st.drawStage;
        float range = range(A, stage);
        // each tick grows at least drawSpeedMin but never past the range left; once drawLen
        // reaches the range, v drops to 0 and grow does nothing.
        double v = Math.min(Math.max(cfg.drawSpeedMin, speed(A, stage) * cfg.drawSpeedMul),
                range - st.drawLen);
        if (v <= 0.001 || st.headPos == null || st.headDir == null) return;

        class_243[] goal = goal(A, st, range);
        boolean homing = goal[1] != null;
        double turnCap = Frames.turnLimit(cfg.drawTurnPerBlock, stage);
        class_243 pos = st.headPos, dir = st.headDir;
        while (v > 0.001) {
            // marks are laid at most half a block apart.
            double step = Math.min(0.5, v);
            class_243 toGoal = Trace.horiz(goal[0].method_1020(pos));
            double dist = toGoal.method_1033();
            // homing stops within 0.35 of the goal and shortens the steps before it
            if (homing && dist < 0.35) break;
            // steps never shrink below 0.05, so the loop always progresses while homing.
            if (homing) step = Math.min(step, Math.max(0.05, dist));
            // at the goal itself the current heading is kept, avoiding a division by zero.
            class_243 desired = dist < 1.0e-4 ? dir : toGoal.method_1021(1 / dist);
            // rotate toward the goal, at most turnCap degrees per block
            double ang = Frames.turnAngle(dir, desired);
            // sign of the 2D cross product picks the rotation direction; a direction exactly
            // opposite the goal gives 0, so it is forced to 1 or the head would never turn around.
            double sign = Math.signum(dir.field_1352 * desired.field_1350 - dir.field_1350 * desired.field_1352);
            if (sign == 0 && ang > 90.0) sign = 1;
            // the turn per step scales with step length; with turnCap 20 a 0.5-block step turns at
            // most 10 degrees.
            double bend = Math.min(ang, turnCap * step);
            if (bend > 1.0e-6) {
                double r = Math.toRadians(bend * sign);
                double cos = Math.cos(r), sin = Math.sin(r);
                dir = new class_243(dir.field_1352 * cos - dir.field_1350 * sin, 0,
                        dir.field_1352 * sin + dir.field_1350 * cos).method_1029();
                // drawMaxTurn is stored in degrees per block, the same unit as turnCap.
                st.drawMaxTurn = Math.max(st.drawMaxTurn, bend / step);
            }
            pos = pos.method_1019(dir.method_1021(step));
            st.drawMarks.add(pos);
            st.drawLen += step;
            v -= step;
        }
        st.headPos = pos;
        st.headDir = dir;
    }

    // steering point: just short of an affectable entity, an upward-facing block under the crosshair,
    // or far ahead along the flat look; a null second element means no homing
    static class_243[] goal(class_1309 A, ProjectionTechnique.State st, float range) {
        class_243 pos = st.headPos;
        class_1309 near = aimPast(A, range + 4.0F, 2.2);
        if (near != null && Techniques.canAffect(A, near, false)) {
            class_243 d = Trace.horiz(near.method_19538().method_1020(pos));
            double dd = d.method_1033();
            // stops 1.2 blocks short; within 1.3 the head stays where it is. A 5-block gap pins
            // 3.8 blocks along.
            class_243 pin = dd < 1.3 ? pos : pos.method_1019(d.method_1021((dd - 1.2) / dd));
            return new class_243[] { pin, class_243.field_1353 };
        }
        class_243 eye = A.method_33571(), look = A.method_5720();
        class_3965 hit = A.method_37908().method_17742(new class_3959(eye,
                eye.method_1019(look.method_1021(range + 4.0F)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, A));
        if (hit.method_17783() == class_239.class_240.field_1332
                && hit.method_17780() == class_2350.field_11036) {
            return new class_243[] { hit.method_17784(), class_243.field_1353 };
        }
        // no surface in sight, keep the live heading
        return new class_243[] { pos.method_1019(flatLook(A).method_1021(64.0)), null };
    }

    // horizontal look direction, falling back to yaw when looking straight up or down
    static class_243 flatLook(class_1309 A) {
        class_243 look = A.method_5720();
        class_243 h = new class_243(look.field_1352, 0, look.field_1350);
        // a vertical look has no horizontal part, so yaw supplies the direction.
        if (h.method_1027() < 1.0e-6) h = class_243.method_1030(0, A.method_36454());
        return h.method_1029();
    }

    // sends the drawn path to the caster, flagged red when it over-turns from the last trace
    static void preview(class_1309 A, ProjectionTechnique.State st) {
        List<class_243> marks = st.drawMarks.size() > 1
                ? new ArrayList<>(st.drawMarks.subList(1, st.drawMarks.size())) : List.of();
        Trace t = marks.isEmpty() ? null : Trace.build(A, A.method_19538(), marks,
                speed(A, st.drawStage), 20, st.drawStage, 0);
        st.drawPreview = t;
        boolean red = t != null && st.drawChained && st.drawLastDir != null
                && Frames.overTurn(Frames.turnAngle(st.drawLastDir, t.startDir),
                Frames.turnLimit(cfg().traceTurnLimits, st.drawPrevStage));
        List<class_243> pts = t == null ? List.of(A.method_19538()) : t.pts;
        int stage = st.drawStage;
        ProjectionNet.to(Omens.casterOnly(A, Net.watching(A)), ProjectionNet.FX_TRACE, A.method_5628(), b -> {
            // type 3 is the draw preview; clients read stage as a varint, then red, then points,
            // in this order.
            b.writeByte(ProjectionNet.TRACE_PREVIEW);
            b.method_10804(stage);
            b.writeBoolean(red);
            ProjectionNet.points(b, pts);
        });
    }

    // clears the draw preview and the slow
    static void endPreview(class_1309 A, ProjectionTechnique.State st) {
        st.drawPreview = null;
        ProjectionTechnique.setSlow(A, 0);
        // type 4 clears the preview; the type bytes 0 to 4 must match the client reader.
        ProjectionNet.to(Omens.casterOnly(A, Net.watching(A)), ProjectionNet.FX_TRACE, A.method_5628(),
                b -> b.writeByte(ProjectionNet.TRACE_PREVIEW_END));
    }

    // starts the TRACE cast with its animation and sound
    static void run(class_1309 A, ProjectionTechnique.State st, Trace trace, boolean alt) {
        ProjectionTechnique.begin(A, st, ProjectionTechnique.Cast.TRACE, alt);
        st.trace = trace;
        Net.anim(A, trace.kind == 1
                ? "projection:circle" : "projection:dash", trace.lead + trace.ticks + 1, false, "");
        Omens.sound(A, ProjectionSounds.SHUTTER, class_3419.field_15248, 1, 0.95f + 0.05f * trace.stage);
    }

    // sends the trace shape to watchers
    static void draft(class_1309 A, Trace trace) {
        ProjectionNet.fx(A, ProjectionNet.FX_TRACE, b -> {
            b.writeByte(ProjectionNet.TRACE_DRAFT);
            b.writeByte(trace.kind);
            b.method_10804(trace.stage);
            b.method_10804(trace.lead);
            ProjectionNet.points(b, trace.pts);
            b.writeBoolean(trace.red);
        });
    }

    // ---- runner ----

    static void tick(class_1309 A, ProjectionTechnique.State st) {
        Trace trace = st.trace;
        if (trace == null) {
            ProjectionTechnique.finish(A, st);
            return;
        }
        // i counts ticks after the lead; during the lead, mobs are held at the start facing
        // startDir, and players are left free.
        int i = st.t - trace.lead;
        A.field_6017 = 0;
        if (i <= 0) {
            if (A instanceof class_1308) pin(A, trace.at(0), trace.startDir);
            return;
        }
        // i is clamped so at() never reads past the end of the trace.
        if (i > trace.ticks) i = trace.ticks;

        class_243 p = trace.at(i), prev = trace.at(i - 1);
        if (Trace.blocked(A, p)) {
            // a blocked point leaves the caster on the previous point, index i - 1.
            moveTo(A, prev, trace, i - 1);
            ProjectionTechnique.selfFreeze(A, st, "blocked");
            return;
        }
        // an outside pull above 0.6 blocks/tick breaks the trace
        if (A.field_6037 && A.method_18798().method_1027() > 0.36) {
            ProjectionTechnique.selfFreeze(A, st, "pulled");
            return;
        }

        moveTo(A, p, trace, i);
        if (i >= trace.ticks) arrive(A, st);
    }

    // players are only corrected when they drift too far; everyone else is pinned to the point
    static void moveTo(class_1309 A, class_243 p, Trace tr, int k) {
        Trace.PASS.accept(A, p);
        // heading = direction between the neighbouring trace points
        class_243 heading = tr.at(Math.min(tr.ticks, k + 1))
                .method_1020(tr.at(Math.max(0, k - 1)));
        if (A instanceof class_3222 pl) {
            // at the end correct drift over 1 block, mid-trace every 4 ticks over 2 blocks
            double e = pl.method_19538().method_1025(p);
            // e is a squared distance, so 1.0 and 4.0 mean 1 and 2 blocks.
            if (k >= tr.ticks ? e > 1.0 : k % 4 == 0 && e > 4.0)
                PlayerMove.keepLook(pl, p.field_1352, p.field_1351, p.field_1350);
        } else {
            pin(A, p, heading);
        }
    }

    static void pin(class_1309 A, class_243 p, class_243 h) {
        A.method_33574(p);
        A.method_18799(class_243.field_1353);
        if (A instanceof class_1308 mob) mob.method_5942().method_6340();
        ProjectionTechnique.face(A, h);
    }

    static void arrive(class_1309 A, ProjectionTechnique.State st) {
        Trace trace = st.trace;
        ProjectionConfig cfg = cfg();
        long now = ProjectionTechnique.now(A);
        st.stage = trace.stage;
        st.lastEnd = now;
        // a zero end direction keeps the previous lastDir.
        if (trace.endDir.method_1027() > 0) st.lastDir = trace.endDir;
        st.meleeUntil = now + cfg.stageMeleeTicks;
        if (trace.kind == 1) st.circleUntil = now + cfg.circleWindow;
        st.noFallUntil = now + 40;
        st.traces++;
        st.trace = null;

        // arrival fx and sound
        class_243 end = trace.end();
        ProjectionNet.fx(A, ProjectionNet.FX_TRACE, b -> {
            b.writeByte(ProjectionNet.TRACE_ARRIVE);
            ProjectionNet.pos(b, end);
        });
        A.method_37908().method_43128(null, end.field_1352, end.field_1351 + 1.0, end.field_1350,
                ProjectionSounds.WHOOSH, class_3419.field_15248, 0.9f, 0.8f + 0.1f * trace.stage);

        // a palm strike attached to this trace lands on arrival
        if (trace.palmOnArrive)
            Palm.instant(A, st, trace.palmReachBonus, trace.palmTarget);
        // the palm strike may freeze the caster or end the cast, so this is checked after it.
        if (FrameLock.frozen(A) || st.cast == null) return;

        // queued storyboard sections continue
        if (!st.queue.isEmpty()) {
            Storyboard.next(A, st);
            return;
        }
        // a reserved cast starts right away
        if (st.reserve >= 0) {
            // RECOVER is set first so a denied replay is finished by startReserved.
            st.cast = ProjectionTechnique.Cast.RECOVER;
            st.t = 0;
            startReserved(A, st);
            return;
        }

        // otherwise recover
        st.cast = ProjectionTechnique.Cast.RECOVER;
        st.t = 0;
        st.recoverLen = A instanceof NaoyaEntity np ? np.tuning().recover : cfg.traceRecover;
        // a recover length of 0 or less ends the cast at once.
        if (st.recoverLen <= 0) ProjectionTechnique.finish(A, st);
    }

    // stops the runner where it is and tells clients the exact stop position
    static void stop(class_1309 A, ProjectionTechnique.State st, boolean dieNow) {
        Trace trace = st.trace;
        if (trace == null) return;
        // dieNow steps back one tick
        int k = class_3532.method_15340(st.t - trace.lead - (dieNow ? 1 : 0), 0, trace.ticks);
        class_243 p = trace.at(k);
        ProjectionNet.fx(A, ProjectionNet.FX_TRACE, b -> {
            b.writeByte(ProjectionNet.TRACE_STOP);
            b.method_10804(k);
            ProjectionNet.pos(b, p);
        });
        // 0.36 is 0.6 squared: the player is snapped only when more than 0.6 blocks from the stop
        // point.
        if (A instanceof class_3222 pl && pl.method_19538().method_1025(p) > 0.36)
            PlayerMove.keepLook(pl, p.field_1352, p.field_1351, p.field_1350);
        st.trace = null;
        st.noFallUntil = ProjectionTechnique.now(A) + 40;
    }

    // ---- path builders ----

    // point just short of where the target will be when the dash arrives
    static class_243 front(class_1309 A, class_1309 t, double v, int lead) {
        class_243 tv = ProjectionTechnique.velocity(t);
        class_243 tp = t.method_19538();
        // travel time to the target, capped at 20 ticks, plus the lead
        int ticks = Math.min(
                20,
                (int) Math.ceil(Math.max(0.5,
                        Trace.horiz(tp.method_1020(A.method_19538())).method_1033() - 1.2) / v));
        class_243 m = tp.method_1019(tv.method_1021(ticks + lead));
        // stop 1.2 blocks short horizontally, taking the target's height
        class_243 torso = Trace.horiz(m.method_1020(A.method_19538()));
        // a target predicted on top of the caster leaves the mark at the caster.
        if (torso.method_1027() < 1.0e-4) return A.method_19538();
        double h = torso.method_1033();
        // within 1.2 blocks the mark stays at the caster; beyond that it lands 1.2 short.
        return A.method_19538().method_1019(torso.method_1021(Math.max(0, h - 1.2) / h))
                .method_1031(0, m.field_1351 - A.method_23318(), 0);
    }

    // living entity along the look ray beyond minHoriz horizontal distance; mobs use Techniques.aim
    @Nullable
    static class_1309 aimPast(class_1309 A, double range, double minHoriz) {
        // mobs skip the ray test and the minHoriz filter.
        if (A instanceof class_1308) return Techniques.aim(A, range);
        class_243 eye = A.method_33571(), look = A.method_5720();
        class_3966 ep = class_1675.method_18075(A, eye, eye.method_1019(look.method_1021(range)),
                A.method_5829().method_18804(look.method_1021(range)).method_1014(1.0),
                e -> e instanceof class_1309 lv && lv.method_5805() && !lv.method_7325() && !A.method_5794(lv)
                        && Trace.horiz(lv.method_19538().method_1020(A.method_19538())).method_1033() > minHoriz,
                range * range);
        // only an entity in line of sight is returned.
        return ep != null && A.method_6057(ep.method_17782()) ? (class_1309) ep.method_17782() : null;
    }

    // free marker dash: the ground point under the crosshair, or a look-scaled distance when there is none
    static class_243 groundAim(class_1309 A, double range) {
        class_243 eye = A.method_33571(),
                look = A instanceof class_1308 ? Techniques.aimDir(A) : A.method_5720();
        class_3965 hit = A.method_37908().method_17742(new class_3959(eye, eye.method_1019(look.method_1021(range)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, A));
        class_243 h = new class_243(look.field_1352, 0, look.field_1350);
        if (h.method_1027() < 1.0e-6) h = class_243.method_1030(0, A.method_36454());
        class_243 f = h.method_1029();
        // with no upward face hit, the distance scales with the look's horizontal part, at least
        // 0.35; looking 60 degrees down gives half the range.
        double gd = hit.method_17783() == class_239.class_240.field_1332
                && hit.method_17780() == class_2350.field_11036
                        ? Trace.horiz(hit.method_17784().method_1020(A.method_19538())).method_1033()
                        : range * Math.max(0.35, Math.sqrt(look.field_1352 * look.field_1352 + look.field_1350 * look.field_1350));
        // the result is at least 1 block and at most range away.
        return A.method_19538().method_1019(f.method_1021(Math.max(1.0, Math.min(range, gd))));
    }

    // arc around the target's predicted position, ending circleBehind behind it
    static List<class_243> circleMarks(class_1309 A, class_1309 t, int side, double v, ProjectionConfig cfg) {
        // estimated arrival time is the horizontal distance plus half the circumference (π·r),
        // divided by speed, plus traceLead; prediction is capped at 20 ticks.
        int ticks = (int) Math.ceil((Trace.horiz(t.method_19538().method_1020(A.method_19538())).method_1033()
                + Math.PI * cfg.circleRadius) / v) + cfg.traceLead;
        class_243 tv = ProjectionTechnique.velocity(t);
        class_243 center = t.method_19538().method_1019(tv.method_1021(Math.min(20, ticks)));
        class_243 facing = class_243.method_1030(0, t instanceof class_1308 ? t.method_43078() : t.method_36454());
        class_243 behind = center.method_1020(new class_243(facing.field_1352, 0, facing.field_1350)
                .method_1029().method_1021(cfg.circleBehind));
        double a0 = Math.atan2(A.method_23321() - center.field_1350, A.method_23317() - center.field_1352);
        double end = Math.atan2(behind.field_1350 - center.field_1350, behind.field_1352 - center.field_1352);
        // sweep is normalised into (0, 2π] so the positive side always runs counter-clockwise from
        // a0 to the behind point; e.g. a0 = 0 and end = -π/2 give 3π/2.
        double sweep = end - a0; 
        while (sweep <= 0) sweep += Math.PI * 2;
        // the negative side takes the complementary clockwise arc; 3π/2 becomes -π/2.
        if (side < 0) sweep -= Math.PI * 2; 
        // a target already facing away still gets a 0.3 rad arc, turned toward the requested side.
        if (Math.abs(sweep) < 0.3) sweep = side * 0.3; 

        List<class_243> out = new ArrayList<>();
        double r = cfg.circleRadius;
        // keeps marks at most π/8 rad apart, with at least 3; a 3π/2 sweep gives 12 marks.
        int marks = Math.max(3, (int) Math.ceil(Math.abs(sweep) / (Math.PI / 8)));
        out.add(new class_243(center.field_1352 + Math.cos(a0) * r, A.method_23318(),
                center.field_1350 + Math.sin(a0) * r));
        for (int i = 1; i <= marks; i++) {
            double ang = a0 + sweep * i / marks;
            // the last mark sits at circleBehind from the centre, not circleRadius, so the arc
            // ends on the behind point.
            double rad = i == marks ? cfg.circleBehind : r;
            out.add(new class_243(center.field_1352 + Math.cos(ang) * rad, A.method_23318(),
                    center.field_1350 + Math.sin(ang) * rad));
        }
        return out;
    }

    // runs a straight trace to dest as the next stage and returns it, or null when none could be built
    @Nullable
    static Trace runTo(class_1309 A, ProjectionTechnique.State st, class_243 dest) {
        ProjectionConfig cfg = cfg();
        int stage = ProjectionTechnique.nextStage(A, st);
        Trace trace = Trace.build(A, A.method_19538(), List.of(dest), speed(A, stage),
                20, stage, 0);
        if (trace == null) return null;
        // runTo does its own red, CE and chain bookkeeping in the same order as launch.
        trace.red = ProjectionTechnique.chained(A, st) && Frames.overTurn(
                Frames.turnAngle(st.lastDir, trace.startDir),
                Frames.turnLimit(cfg.traceTurnLimits, st.stage));
        trace.lead = cfg.traceLead;
        ProjectionTechnique.pay(A, Frames.traceCost(cfg.traceCost, cfg.traceCostPerStage, stage));
        if (ProjectionTechnique.chained(A, st) && stage > st.stage) st.chains++;
        draft(A, trace);
        if (trace.red) {
            ProjectionTechnique.selfFreeze(A, st, "turn");
            return trace;
        }
        run(A, st, trace, false);
        return trace;
    }
}

/*
 * Turns projection effect packets into client-side state and draws that state each frame. onFx
 * reads each packet by kind and sub-kind, then either updates the shared maps and lists in
 * ProjectionClientState (drafts, previews, frozen entries, screens, caught cards, rings, lanes,
 * stories) or spawns one-shot Fx.Effect objects and particles. tick runs every client tick: it
 * first prunes entries whose stored timestamps have aged past fixed limits, then emits trail
 * particles under drafts in progress, then hands off to FilmFx and NaoyaNpcFx. render draws the
 * stored state through helpers that open and close their own Draw batches. Level-of-detail choices
 * throughout come from q().
 */
package net.quatero.technique.naoya.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.Sfx;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.technique.naoya.Frames;
import net.quatero.technique.naoya.ProjectionNet;
import net.quatero.technique.naoya.ProjectionSounds;

/** 射影のクライアント側演出: FX パケットの受信、毎 tick の掃除とパーティクル、
 *  ワールド描画(軌跡ゴースト / 予告 / 輪 / 道筋 / 走路 / スクリーン / 捕獲札)。 */
@Environment(EnvType.CLIENT)
public final class ProjectionFx {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private ProjectionFx() {}

    /**
     * One shared random source, used for particle jitter and for shard generation in Shards.
     */
    static final net.minecraft.class_5819 RAND =
            net.minecraft.class_5819.method_43047();
    /**
     * Every timestamp stored by onFx comes from this clock, and tick prunes against it. The time
     * limits below are in the tick units the file's own comments use.
     */
    static double now() { return ClientState.now(); }
    static net.minecraft.class_310 mc() {
        return net.minecraft.class_310.method_1551();
    }
    /**
     * Quality tier used across the file: 2 or more is full detail, 1 is reduced and 0 is minimal.
     * For example, the ghost stride is 1, 2 or 4.
     */
    static int q() { return PostFx.quality(); }

    // === パケットの出迎え =========================================
    static void onFx(int kind, int a, net.minecraft.class_2540 buf) {
        var mc = mc();
        if (mc.field_1687 == null) return;
        net.minecraft.class_1297 e =
                a >= 0 ? mc.field_1687.method_8469(a) : null;
        double t = now();
        switch (kind) {
            case ProjectionNet.FX_TRACE -> {
                // The sub byte picks the phase. A draft replaces any earlier draft for the same
                // entity and clears its preview and film state, so only one path per entity is
                // live.
                int sub = buf.readByte();
                if (sub == ProjectionNet.TRACE_DRAFT) {
                    byte stage = buf.readByte();
                    int wind = buf.method_10816();
                    int frames = buf.method_10816();
                    var pts = ProjectionNet.readPoints(buf);
                    boolean refused = buf.readBoolean();
                    // The receive time t becomes the draft's birth time, which ghosts and tick
                    // measure every age against.
                    var dr = new ProjectionClientState.Draft(pts, wind, stage,
                            frames, refused, t);
                    ProjectionClientState.DRAFTS.put(a, dr);
                    ProjectionClientState.PREVIEWS.remove(a);
                    FilmFx.reset(a);
                    // Camera following starts only for the local player's own draft, and only when
                    // that draft was not refused.
                    if (mc.field_1724 != null
                            && a == mc.field_1724.method_5628() && !refused)
                        Follow.start(dr);
                    // リール音はこのドラフトが生きている間だけ鳴らす
                    if (e != null && !refused)
                        Sfx.follow(ProjectionSounds.REEL,
                                0.5f + 0.1f * wind, e,
                                () -> ProjectionClientState.DRAFTS.get(a) == dr
                                        && !dr.done(now()));
                } else if (sub == ProjectionNet.TRACE_STOP) {
                    // The stop position is read only to advance past its bytes. stopAt and
                    // stopTime drive the red, fading tail that ghosts draws beyond the cut.
                    int stopAt = buf.method_10816();
                    ProjectionNet.readPos(buf);
                    var d = ProjectionClientState.DRAFTS.get(a);
                    if (d != null) {
                        d.stopAt = stopAt;
                        d.stopTime = t;
                    }
                    // Stopping the follow camera is done even when no draft is stored, so the
                    // camera never stays attached to a path that has ended.
                    if (mc.field_1724 != null && a == mc.field_1724.method_5628())
                        Follow.stop();
                } else if (sub == ProjectionNet.TRACE_PREVIEW) {
                    // A preview replaces the entity's previous preview. tick drops it 8 ticks
                    // after its at() time if no end packet arrives.
                    int lock = buf.method_10816();
                    boolean cold = buf.readBoolean();
                    var pts = ProjectionNet.readPoints(buf);
                    ProjectionClientState.PREVIEWS.put(a,
                            new ProjectionClientState.Preview(pts, lock, cold, t));
                } else if (sub == ProjectionNet.TRACE_PREVIEW_END) {
                    ProjectionClientState.PREVIEWS.remove(a);
                } else if (sub == ProjectionNet.TRACE_ARRIVE) {
                    // The arrival time is stored on the draft when one exists. LAST_MOVE is
                    // updated either way, and the dust falls back to stage 1 when there is no
                    // draft.
                    var pos = ProjectionNet.readPos(buf);
                    var dr = ProjectionClientState.DRAFTS.get(a);
                    if (dr != null) dr.arriveTime = t;
                    ProjectionClientState.LAST_MOVE.put(a, t);
                    arriveDust(pos, dr == null ? 1 : dr.stage);
                }
            }
            case ProjectionNet.FX_PALM -> {
                int sub = buf.readByte();
                if (sub == ProjectionNet.PALM_WIND) {
                    // The palm cue state is written only when the local player is the sent caster
                    // id and OmenView.targetCue() allows it. The glow itself is shown whenever
                    // OmenView.own(a) holds.
                    int caster = buf.method_10816();
                    if (mc.field_1724 != null
                            && caster == mc.field_1724.method_5628()
                            && OmenView.targetCue()) {
                        ProjectionClientState.palmFrom = a;
                        ProjectionClientState.palmAt = t;
                        Sfx.ui(ProjectionSounds.PALM, 0.6f, 1.1f);
                    }
                    if (e != null && OmenView.own(a))
                        Fx.add(new PalmGlow(e), true);
                } else if (sub == ProjectionNet.PALM_TOUCH) {
                    // The touched entity comes from its own id, not from a. The position that
                    // follows is read only to consume it.
                    int face = buf.method_10816();
                    ProjectionNet.readPos(buf);
                    var fe = mc.field_1687.method_8469(face);
                    if (fe != null) Fx.add(new TouchFrame(fe), true);
                }
            }
            case ProjectionNet.FX_BEAT -> {
                int sub = buf.readByte();
                // self is computed once, so that both the start data and the later outcome are
                // recorded only for the local player.
                boolean self = mc.field_1724 != null
                        && a == mc.field_1724.method_5628();
                if (sub == ProjectionNet.BEAT_START) {
                    int defend = buf.method_10816();
                    float half = buf.readFloat();
                    float lag = buf.readFloat();
                    int wind = buf.method_10816();
                    // beatResult is reset to 0 at start, which marks the result as pending until
                    // an outcome packet arrives.
                    if (self) {
                        ProjectionClientState.beatStart = t;
                        ProjectionClientState.beatHalf = half;
                        ProjectionClientState.beatLag = lag;
                        ProjectionClientState.beatFail = wind;
                        ProjectionClientState.beatCaster = defend;
                        ProjectionClientState.beatResult = 0;
                        Sfx.ui(ProjectionSounds.BEAT, 1f, 1f);
                    }
                    if (e != null) Fx.add(new HeadStrip(e, t), true);
                } else {
                    // Maps the sub-kind to a result code: COUNTER is 1, FAIL is 2 and any other
                    // sub is 3. Only code 1 spawns the counter burst.
                    int outcome = sub == ProjectionNet.BEAT_COUNTER ? 1
                            : sub == ProjectionNet.BEAT_FAIL ? 2 : 3;
                    if (self) {
                        ProjectionClientState.beatResult = outcome;
                        ProjectionClientState.beatResultAt = t;
                    }
                    if (outcome == 1 && e != null) counterBurst(e);
                }
            }
            case ProjectionNet.FX_FRAME -> {
                int sub = buf.readByte();
                if (sub == ProjectionNet.FRAME_ON) {
                    // A freeze stores its start, length, wind and refused flag, and locks the
                    // entity's animation for the given number of frames. The hum lasts only while
                    // the stored entry reports active.
                    int frames = buf.method_10816();
                    float wind = buf.readFloat();
                    boolean refused = buf.readBoolean();
                    ProjectionClientState.FROZEN.put(a,
                            new ProjectionClientState.Frozen(t, frames, wind,
                                    refused));
                    Anim.freeze(a, frames);
                    if (e != null) Sfx.follow(ProjectionSounds.FRAME_HUM,
                            0.6f, e, () -> {
                                var fz = ProjectionClientState.FROZEN.get(a);
                                return fz != null && fz.active(now());
                            });
                    // 自分の固定: 進行中のドラフトを現在位置で打ち切る
                    if (refused) {
                        // The draft is cut only if it is neither stopped nor arrived yet. The cut
                        // point is the current progress truncated to an int, so progress 7.6 cuts
                        // at 7.
                        var d = ProjectionClientState.DRAFTS.get(a);
                        if (d != null && d.stopAt < 0 && d.arriveTime < 0) {
                            d.stopAt = (int) d.progress(t);
                            d.stopTime = t;
                        }
                        if (mc.field_1724 != null && a == mc.field_1724.method_5628())
                            Follow.stop();
                    }
                } else {
                    // Any sub other than FRAME_ON ends the freeze. It releases the animation lock
                    // with 0 and stamps the end time, which tick then uses to prune the entry 12
                    // ticks later.
                    var fz = ProjectionClientState.FROZEN.get(a);
                    Anim.freeze(a, 0);
                    if (fz != null) fz.end = t;
                    if (sub == ProjectionNet.FRAME_SMASH) {
                        // The three direction floats are read even when no freeze entry exists,
                        // which keeps the buffer aligned. The shard tint depends on the stored
                        // self flag.
                        var dir = new net.minecraft.class_243(buf.readFloat(),
                                buf.readFloat(), buf.readFloat());
                        if (fz != null) {
                            fz.smashAt = t;
                            fz.smashDir = dir;
                        }
                        if (e != null) smash(e, dir, fz != null && fz.self);
                    }
                }
            }
            case ProjectionNet.FX_SCREEN -> {
                int sub = buf.readByte();
                // A screen replaces any earlier screen keyed by the same entity. tick removes it
                // once its age passes dur + 12.
                if (sub == ProjectionNet.SCREEN_UP) {
                    var pos = ProjectionNet.readPos(buf);
                    float yaw = buf.readFloat();
                    float size = buf.readFloat();
                    int expires = buf.method_10816();
                    ProjectionClientState.SCREENS.put(a,
                            new ProjectionClientState.Screen(pos, yaw, size, t,
                                    expires));
                } else if (sub == ProjectionNet.SCREEN_CATCH) {
                    // Caught cards go into a list rather than a map, so several catches can
                    // coexist. caught() reads the first field back as an entity id and the string
                    // as the kind.
                    int art = buf.method_10816();
                    var pos = ProjectionNet.readPos(buf);
                    String curve = buf.method_19772();
                    ProjectionClientState.CAUGHT
                            .add(new ProjectionClientState.Caught(art, pos, t, curve));
                } else if (sub == ProjectionNet.SCREEN_DOWN) {
                    // Only the down time is marked here. screens() fades the panel over 4 ticks
                    // after it, and tick removes the entry later.
                    var s = ProjectionClientState.SCREENS.get(a);
                    if (s != null) s.down = t;
                } else if (sub == ProjectionNet.SCREEN_POP) {
                    popCel(ProjectionNet.readPos(buf), 10);
                }
            }
            case ProjectionNet.FX_FLURRY -> {
                int sub = buf.readByte();
                // A new set of marks replaces the entity's ring. For the local player it also
                // stamps the HUD sheet time.
                if (sub == ProjectionNet.FLURRY_MARKS) {
                    int center = buf.method_10816();
                    var holds = ProjectionNet.readPos(buf);
                    var marks = ProjectionNet.readPoints(buf);
                    ProjectionClientState.RINGS.put(a,
                            new ProjectionClientState.Ring(marks, holds, center, t));
                    if (mc.field_1724 != null && a == mc.field_1724.method_5628())
                        ProjectionHud.sheetAt = t;
                } else {
                    var r = ProjectionClientState.RINGS.get(a);
                    if (sub == ProjectionNet.FLURRY_HIT) {
                        // Hit indices outside 0..5 are ignored. A critical hit adds a ring at the
                        // target's box centre, but only if that target entity is loaded.
                        int i = buf.method_10816();
                        boolean crit = buf.readBoolean();
                        if (r != null && i >= 0 && i < 6) {
                            r.hitAt[i] = t;
                            var ce = mc.field_1687.method_8469(r.target);
                            if (crit && ce != null)
                                Fx.add(new HitRing(ce.method_5829().method_1005(), t),
                                        false);
                        }
                    } else {
                        // Every other flurry sub ends the ring. CUT also hides the marks that were
                        // not hit, because rings() skips unhit marks once cut is true or end is
                        // set.
                        if (r != null) {
                            if (sub == ProjectionNet.FLURRY_CUT) r.cut = true;
                            r.end = t;
                        }
                    }
                }
            }
            case ProjectionNet.FX_SUBSONIC -> {
                int sub = buf.readByte();
                if (sub == ProjectionNet.SUB_WIND) {
                    // A lane replaces the entity's previous lane. The warning plays only for other
                    // entities' lanes that pass within 1.6 horizontally of the local player.
                    int age = buf.method_10816();
                    int wind = buf.method_10816();
                    var pts = ProjectionNet.readPoints(buf);
                    ProjectionClientState.LANES.put(a,
                            new ProjectionClientState.Lane(pts, age, wind, t));
                    // 他人の道筋上に自分が居る時だけ警告音
                    if (OmenView.targetCue() && mc.field_1724 != null
                            && a != mc.field_1724.method_5628()
                            && onLane(pts, mc.field_1724.method_19538(), 1.6))
                        Sfx.ui(ProjectionSounds.SUBSONIC_WIND, 0.6f, 1.1f);
                } else if (sub == ProjectionNet.SUB_DASH) {
                    var it = ProjectionClientState.LANES.get(a);
                    if (it != null) {
                        // The dash time starts the gold sweep along the lane in lanes(), and it
                        // also makes the lane visible to other players.
                        it.dash = t;
                        if (mc.field_1724 != null && a == mc.field_1724.method_5628())
                            ProjectionHud.sheetAt = t;
                    }
                } else if (sub == ProjectionNet.SUB_HIT) {
                    var pos = ProjectionNet.readPos(buf);
                    // The int after the position is read and discarded, which keeps the buffer
                    // aligned.
                    buf.method_10816();
                    Fx.add(new HitRing(pos, t), true);
                    popCel(pos, 14);
                } else if (sub == ProjectionNet.SUB_BOOM) {
                    var pos = ProjectionNet.readPos(buf);
                    // boomFx counts spawned booms. The screen shakes only when the local player is
                    // closer than 24 to the blast.
                    float r = buf.readFloat();
                    Fx.add(new Boom(pos, r, t), true);
                    ProjectionClientState.boomFx++;
                    if (mc.field_1724 != null
                            && mc.field_1724.method_19538().method_1022(pos) < 24.0)
                        PostFx.shake(0.35f, 8);
                } else {
                    // Every remaining subsonic sub ends the lane. lanes() fades it over 8 ticks,
                    // and tick prunes it 10 ticks after the end.
                    var it = ProjectionClientState.LANES.get(a);
                    if (it != null) it.end = t;
                }
            }
            case ProjectionNet.FX_STORY -> {
                int sub = buf.readByte();
                if (sub == ProjectionNet.STORY_KEYS) {
                    // The count n is followed by n records of kind byte, position and red flag.
                    // The new list replaces the old one, and STORY_AT records when it arrived so
                    // tick can expire it.
                    int n = buf.method_10816();
                    var ks = new ArrayList<ProjectionClientState.Key>();
                    for (int i = 0; i < n; i++) {
                        byte ks0 = buf.readByte();
                        var pos = ProjectionNet.readPos(buf);
                        boolean red = buf.readBoolean();
                        ks.add(new ProjectionClientState.Key(ks0, pos, red));
                    }
                    ProjectionClientState.STORIES.put(a, ks);
                    ProjectionClientState.STORY_AT.put(a, t);
                } else
                    ProjectionClientState.STORIES.remove(a);
            }
            // NPC packets are delegated with the resolved entity, which may be null when a is
            // negative or unknown.
            case ProjectionNet.FX_NPC -> NaoyaNpcFx.onFx(e, buf);
            default -> {
            }
        }
    }

    /** 点 p が折線 pts から水平距離 width 未満にあるか */
    static boolean onLane(List<net.minecraft.class_243> pts,
                          net.minecraft.class_243 p, double width) {
        // Projects p onto each segment using only the two horizontal components, clamps the
        // fraction to the segment, and tests the squared distance. For example, a flat segment
        // from (0,0) to (4,0) with p at (2,1.5) gives f = 0.5 and a distance² of 2.25, which is
        // under 1.6² = 2.56, so the result is true. Lists with fewer than two points give false.
        for (int i = 1; i < pts.size(); i++) {
            var a = pts.get(i - 1);
            var ba = pts.get(i).method_1020(a);
            double l2 = ba.method_37268();
            // When a segment is shorter than 1e-3 (l2 below 1e-6), the fraction is taken as 0 so
            // that division never happens. The segment then acts as its start point.
            double f = l2 < 1e-6 ? 0
                    : net.minecraft.class_3532.method_15350(
                    ((p.field_1352 - a.field_1352) * ba.field_1352
                            + (p.field_1350 - a.field_1350) * ba.field_1350)
                            / l2, 0, 1);
            double dx = a.field_1352 + ba.field_1352 * f - p.field_1352;
            double dz = a.field_1350 + ba.field_1350 * f - p.field_1350;
            if (dx * dx + dz * dz < width * width) return true;
        }
        return false;
    }

    // === 毎 tick ====================================================
    static void tick() {
        // Pruning runs before the particle loop, so expired drafts never emit. Each limit is
        // counted from the newest relevant timestamp.
        double t = now();
        var mc = mc();
        if (mc.field_1687 == null) return;
        // 期限切れの状態を掃除
        ProjectionClientState.DRAFTS.entrySet().removeIf(en -> t - en.getValue().born
                > en.getValue().lead + en.getValue().ticks() + 30);
        ProjectionClientState.PREVIEWS.entrySet().removeIf(en -> t - en.getValue().at() > 8.0);
        // A freeze entry is removed only once it is inactive and 12 ticks have passed since its
        // end, or since its start if end is earlier.
        ProjectionClientState.FROZEN.entrySet().removeIf(en -> !en.getValue().active(t)
                && t - Math.max(en.getValue().end, en.getValue().start) > 12.0);
        ProjectionClientState.SCREENS.entrySet().removeIf(en -> t - en.getValue().start
                > en.getValue().dur + 12);
        // 26 lies past the point where caught() has faded a card fully out, which happens at age
        // 24.
        ProjectionClientState.CAUGHT.removeIf(c -> t - c.at() > 26.0);
        // Rings and lanes have a hard age cap, plus a shorter grace period after an explicit end.
        // end > 0 is the ended test.
        ProjectionClientState.RINGS.entrySet().removeIf(en -> t - en.getValue().start > 40
                || (en.getValue().end > 0 && t - en.getValue().end > 8.0));
        ProjectionClientState.LANES.entrySet().removeIf(en -> t - en.getValue().start > 50
                || (en.getValue().end > 0 && t - en.getValue().end > 10.0));
        // A story without a STORY_AT entry falls back to t, so its age reads 0 and it is never
        // expired here.
        ProjectionClientState.STORIES.entrySet().removeIf(en -> t
                - ProjectionClientState.STORY_AT.getOrDefault(en.getKey(), t) > 80.0);
        // 進行中ドラフトの足元パーティクル
        for (var en : ProjectionClientState.DRAFTS.entrySet()) {
            var d = en.getValue();
            // Skips drafts that have finished or whose start time lies in the future.
            if (d.done(t) || t < d.start) continue;
            var e = mc.field_1687.method_8469(en.getKey());
            if (e == null) continue;
            var pos = e.method_19538();
            // fwd is the previous path point minus the current one, which points backwards along
            // the motion, so the particles drift behind the mover.
            var fwd = d.at(d.progress(t) - 1.0).method_1020(d.at(d.progress(t)));
            // Stages 2 to 4 emit one spark and stage 5 and above emit two dust puffs. Each emits
            // only if the shared budget grants the whole amount up front.
            if (d.stage >= 2 && d.stage <= 4
                    && Fx.Budget.take(1))
                QuateroParticle.create("projection_spark",
                        pos.method_1031(RAND.method_43059() * 0.2, 0.05, RAND.method_43059() * 0.2),
                        fwd.method_1021(0.15).method_1031(0, 0.05, 0), 6)
                        .glow().color(0xE3C463, 0xE3C463).size(0.12f, 0.03f).stretch(2f).emit();
            if (d.stage >= 5 && Fx.Budget.take(2))
                for (int i = 0; i < 2; i++)
                    QuateroParticle.create("projection_dust",
                            pos.method_1031(RAND.method_43059() * 0.3, 0.1, RAND.method_43059() * 0.3),
                            fwd.method_1021(0.25).method_1031(0, 0.04, 0), 14)
                            .color(0xC8BFAE, 0x9C9486).size(0.35f, 0.6f)
                            .drag(0.85f).alpha(0.9f).emit();
        }
        FilmFx.tick();
        NaoyaNpcFx.tick();
    }

    // === ワールド描画 ===============================================
    static void render(net.minecraft.class_4587 ms,
                       net.minecraft.class_4184 cam, float td) {
        // Every pass receives the camera position cp and draws geometry relative to it. t here
        // comes from ClientState.time(td) rather than now().
        var cp = cam.method_19326();
        double t = ClientState.time(td);
        ghosts(ms, cam, cp, t, td);
        previews(ms, cam, cp, t, td);
        rings(ms, cp, t, td);
        stories(ms, cam, cp, t, td);
        FilmFx.render(ms, cam, cp, t, td);
        lanes(ms, cam, cp, t);
        screens(ms, cp, t);
        caught(ms, cam, cp, t);
        FramePanels.renderPanels(ms, cam, cp, t, td);
    }

    /** 軌跡のゴースト: 予約中は術者本人だけ、実体化の瞬間は全員に見える */
    static void ghosts(net.minecraft.class_4587 ms,
                       net.minecraft.class_4184 cam,
                       net.minecraft.class_243 cp, double t, float td) {
        // Each frame of a draft falls into one of three cases: past a stop point (owner only, red,
        // fading over 6), already reached (lit outline, fading over 3), or still ahead (owner
        // only, fading in). Drafts of kind 2 and entities that are not class_1309 are skipped.
        var mc = mc();
        boolean firstPerson = mc.field_1690.method_31044()
                .method_31034();
        for (var entry : ProjectionClientState.DRAFTS.entrySet()) {
            var d = entry.getValue();
            if (d.kind == 2) continue;
            var ge = mc.field_1687.method_8469(entry.getKey());
            if (!(ge instanceof net.minecraft.class_1309 living)) continue;
            boolean own = OmenView.own(entry.getKey());
            double age = t - d.born;
            int frames = Math.max(2, d.frames());
            double prog = d.progress(t);
            boolean ending = d.stopAt >= 0;
            // 品質が低いほどフレームを間引く(先頭と末尾は常に描く)
            int stride = q() >= 2 ? 1 : q() == 1 ? 2 : 4;
            // Stride example: 10 frames at q 0 gives a stride of 4, so i = 0, 4, 8 and the last,
            // 9, are drawn.
            for (int i = 0; i < frames; i++) {
                boolean last = i == frames - 1;
                if (i % stride != 0 && i != 0 && !last) continue;
                // lt is the tick at which frame i+1 is reached, capped at the draft length, so the
                // last frames clamp to the endpoint.
                double lt = Math.min(d.ticks(), Frames.tickOfFrame(i + 1));
                // Staggered reveal: frame i appears once the age exceeds 2·i/frames. With 10
                // frames, frame 5 shows at age 1.0, and all frames are out by age 2.
                if (t - d.born < 2.0 * i / frames) continue;
                int color;
                float alpha;
                boolean real = false;
                var p = d.at(lt);
                if (ending && lt > d.stopAt) {
                    // 打ち切られた先は術者にだけ 6 tick で消える
                    if (!own) continue;
                    // b runs from 0 at the stop time to 1 six ticks later. Alpha falls linearly
                    // from 0.4 to 0.
                    double b = (t - d.stopTime) / 6.0;
                    if (b >= 1.0) continue;
                    color = 0xC8323A;
                    alpha = (float) (0.4 * (1 - b));
                } else if (prog >= lt - 0.001 && t >= d.start) {
                    // 通過済みのフレームは 3 tick で消える
                    double mu = (t - (d.start + lt)) / 3.0;
                    if (mu >= 1 || mu < 0) continue;
                    color = 0xE3C463;
                    alpha = (float) (1 - Easing.inCubic(mu));
                    real = true;
                    ProjectionClientState.ghostLit++;
                } else if (own) {
                    // Frames still ahead fade in over 2 ticks after their reveal time. For
                    // example, age 1.5 and i = 5 of 10 gives (1.5 − 1)/2 = 0.25, so a non-last
                    // frame gets 0.36 × 0.25 = 0.09.
                    color = d.red ? 0xC8323A : 0xF5F1E4;
                    // 軌跡が伸びていくように順にフェードイン
                    alpha = (last ? 0.62f : 0.36f)
                            * (float) net.minecraft.class_3532.method_15350(
                            (age - 2.0 * i / frames) / 2.0, 0, 1);
                    // Once the draft is done without a stop, frames still ahead fade out over the
                    // 4 ticks after start + ticks.
                    if (d.done(t) && !ending)
                        alpha *= (float) net.minecraft.class_3532.method_15350(
                                1 - (t - d.start - d.ticks()) / 4.0, 0, 1);
                } else continue;
                if (alpha <= 0.02f) continue;
                // Distance is measured from 1 above the frame's feet. Frames closer than 1.2 to
                // the camera, or within 4.5 of the viewer's own body in first person, are hidden
                // so they do not fill the view.
                double dist = p.method_1031(0, 1, 0).method_1022(cp);
                if (dist < 1.2) continue;
                // 一人称では自分の足元近くのゴーストを描かない
                if (firstPerson && ge == mc.method_1560()
                        && dist < 4.5) continue;
                // The heading comes from the path tangent across ±0.5 tick, as atan2(−first, third
                // component) in degrees. A zero tangent falls back to the entity's own yaw.
                var tn = d.at(lt + 0.5).method_1020(d.at(lt - 0.5));
                float yaw = tn.method_37268() < 1e-6 ? living.method_36454()
                        : (float) Math.toDegrees(Math.atan2(-tn.field_1352, tn.field_1350));
                // Reached frames draw the camera-facing litFrame outline instead of a body ghost.
                // Only draws that return true are counted.
                boolean drawn = real
                        ? litFrame(ms, cam, cp, living, p, alpha)
                        : CelDraw.ghost(ms, cp, living, p, yaw, color, alpha,
                                q() >= 1 ? 1f : 0f, td);
                if (drawn) ProjectionClientState.ghostDraws++;
                // The floor mark goes under the final frame only for the owner, and only while the
                // draft is not cut.
                if (last && !ending && own)
                    landing(ms, cp, p, d.red ? 0xC8323A : 0xE3C463, alpha);
            }
        }
    }

    /** 予告の軌跡: 術者本人にだけ、ゆっくり明滅するゴーストで見せる */
    static void previews(net.minecraft.class_4587 ms,
                         net.minecraft.class_4184 cam,
                         net.minecraft.class_243 cp, double t, float td) {
        // Mirrors ghosts for previews, using a gentler first-person cutoff of 3.5. breathe
        // oscillates between 0.7 and 1.0, and it scales both the ghost alpha and the landing mark.
        var mc = mc();
        boolean firstPerson = mc.field_1690.method_31044()
                .method_31034();
        for (var en : ProjectionClientState.PREVIEWS.entrySet()) {
            var pv = en.getValue();
            if (pv.pts().size() < 2 || !OmenView.own(en.getKey())) continue;
            var ge = mc.field_1687.method_8469(en.getKey());
            if (!(ge instanceof net.minecraft.class_1309 living)) continue;
            // frames counts segments, since a preview of n points spans n − 1 ticks.
            // Frames.framesOf turns that span into the number of ghost frames, with a minimum of
            // 2.
            int frames = pv.pts().size() - 1;
            int total = Math.max(2, Frames.framesOf(frames));
            int stride = q() >= 2 ? 1 : q() == 1 ? 2 : 4;
            int color = pv.red() ? 0xC8323A : 0xF5F1E4;
            float breathe = 0.85f + 0.15f * (float) Math.sin(t * 2.7);
            for (int i = 0; i < total; i++) {
                boolean last = i == total - 1;
                if (i % stride != 0 && !last) continue;
                double lt = Math.min(frames, Frames.tickOfFrame(i + 1));
                var p = at(pv.pts(), lt);
                double dist = p.method_1031(0, 1, 0).method_1022(cp);
                if (dist < 1.2) continue;
                if (firstPerson && living == mc.method_1560()
                        && dist < 3.5) continue;
                var tn = at(pv.pts(), lt + 0.5).method_1020(at(pv.pts(), lt - 0.5));
                float yaw = tn.method_37268() < 1e-6 ? living.method_36454()
                        : (float) Math.toDegrees(Math.atan2(-tn.field_1352, tn.field_1350));
                if (CelDraw.ghost(ms, cp, living, p, yaw, color,
                        (last ? 0.42f : 0.2f) * breathe,
                        q() >= 1 ? 1f : 0f, td))
                    ProjectionClientState.previewFrames++;
                if (last) landing(ms, cp, p, pv.red() ? 0xC8323A : 0xE3C463,
                        0.8f * breathe);
            }
        }
    }

    /**
     * Linear interpolation along a point list by fractional index, clamped to the ends. For
     * example, with 3 points lt = 1.25 returns 25% of the way from pts[1] to pts[2]. The list must
     * not be empty.
     */
    static net.minecraft.class_243 at(java.util.List<net.minecraft.class_243> pts, double lt) {
        if (lt <= 0) return pts.get(0);
        int last = pts.size() - 1;
        if (lt >= last) return pts.get(last);
        int i = (int) Math.floor(lt);
        return pts.get(i).method_35590(pts.get(i + 1), lt - i);
    }

    /** 実体化したフレームの発光枠(カメラ正面の四辺) */
    static boolean litFrame(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam,
                            net.minecraft.class_243 cp, net.minecraft.class_1297 e,
                            net.minecraft.class_243 f, float a) {
        // The frame grows as it fades, because k rises from 1 at full alpha to 1.25 at zero alpha.
        // Its base is the entity's box size plus a margin, and it is centred at half height above
        // f.
        float k = 1f + 0.25f * (1 - a);
        float w = (e.method_17681() + 0.5f) * k;
        float h = (e.method_17682() + 0.3f) * k;
        float thick = 0.05f;
        var base = f.method_1031(0, e.method_17682() / 2f, 0).method_1020(cp);
        // right is the camera direction crossed with world up, so the outline turns to face the
        // camera but stays upright.
        var right = new net.minecraft.class_243(cam.method_19335())
                .method_1036(new net.minecraft.class_243(0, 1, 0)).method_1029();
        var up = new net.minecraft.class_243(0, 1, 0);
        var buf = Draw.begin(net.minecraft.class_757.method_34543(), Draw.WHITE, Draw.Blend.ADD, true, false);
        var m = ms.method_23760().method_23761();
        int c = Draw.argb(0.9 * a, 0xE3C463);
        // Four thin strips, each 0.05 thick: top, bottom, then the two sides. It always returns
        // true, so the caller counts every call as drawn.
        Draw.plane(buf, m, base.method_1019(up.method_1021(h / 2)),
                right.method_1021(w / 2), up.method_1021(thick), 0, 0, 1, 1, c);
        Draw.plane(buf, m, base.method_1020(up.method_1021(h / 2)),
                right.method_1021(w / 2), up.method_1021(thick), 0, 0, 1, 1, c);
        Draw.plane(buf, m, base.method_1019(right.method_1021(w / 2)),
                right.method_1021(thick), up.method_1021(h / 2), 0, 0, 1, 1, c);
        Draw.plane(buf, m, base.method_1020(right.method_1021(w / 2)),
                right.method_1021(thick), up.method_1021(h / 2), 0, 0, 1, 1, c);
        Draw.end();
        return true;
    }

    /** 着地点の床マーク(下 6 ブロック以内に床が無ければ描かない) */
    static void landing(net.minecraft.class_4587 ms, net.minecraft.class_243 cp,
                        net.minecraft.class_243 f, int color, float a) {
        // Searches up to 6 below f for a floor. The alpha is boosted by 1.6 and capped at 1, so
        // 0.5 becomes 0.8. The value passed from now() × 0.05 changes steadily over time.
        var floor = GroundFx.ground(f, 6.0);
        if (floor == null) return;
        var buf = Draw.begin(net.minecraft.class_757.method_34543(), CelDraw.SQUARE, Draw.Blend.ALPHA, true, false);
        GroundFx.flat(buf, ms, floor, cp, 0.9f, (float) (now() * 0.05),
                Draw.argb(Math.min(1, a * 1.6), color), "naoya.landing");
        Draw.end();
    }

    /** 地形沿いの四辺形 1 枚 */
    static boolean groundQuad(net.minecraft.class_287 buf,
                              org.joml.Matrix4f m, net.minecraft.class_243 cp,
                              net.minecraft.class_243 a, net.minecraft.class_243 b,
                              net.minecraft.class_243 side, float u0, float v0,
                              float u1, float v1, int argb,
                              String marker) {
        // 四隅の床高が全て取れ、段差が無い時だけ張る
        double y1 = GroundFx.y(GroundFx.NEAR, a.field_1352 + side.field_1352, a.field_1351 + 0.5,
                a.field_1350 + side.field_1350);
        // Each corner samples the floor height 0.5 above its own y through GroundFx.NEAR. NaN
        // means no floor was found at that corner.
        double y2 = GroundFx.y(GroundFx.NEAR, b.field_1352 + side.field_1352, b.field_1351 + 0.5,
                b.field_1350 + side.field_1350);
        double y3 = GroundFx.y(GroundFx.NEAR, b.field_1352 - side.field_1352, b.field_1351 + 0.5,
                b.field_1350 - side.field_1350);
        double y4 = GroundFx.y(GroundFx.NEAR, a.field_1352 - side.field_1352, a.field_1351 + 0.5,
                a.field_1350 - side.field_1350);
        if (Double.isNaN(y1) || Double.isNaN(y2) || Double.isNaN(y3) || Double.isNaN(y4)
                || GroundFx.step(y1, y2, y3, y4)) return false;
        // Vertices are emitted in loop order a+side, b+side, b−side, a−side. U runs along a→b and
        // V runs across the strip. A skipped quad returns false, but storyLine and lanes ignore
        // that result.
        gv(buf, m, cp, a.field_1352 + side.field_1352, y1, a.field_1350 + side.field_1350,
                u0, v0, argb);
        gv(buf, m, cp, b.field_1352 + side.field_1352, y2, b.field_1350 + side.field_1350,
                u1, v0, argb);
        gv(buf, m, cp, b.field_1352 - side.field_1352, y3, b.field_1350 - side.field_1350,
                u1, v1, argb);
        gv(buf, m, cp, a.field_1352 - side.field_1352, y4, a.field_1350 - side.field_1350,
                u0, v1, argb);
        // 監査モード時は対角 2 頂点のセルを記録
        if (GroundSnap.Audit.on) {
            markCell(marker, a.field_1352 + side.field_1352, y1,
                    a.field_1350 + side.field_1350);
            markCell(marker, b.field_1352 - side.field_1352, y3,
                    b.field_1350 - side.field_1350);
        }
        return true;
    }

    private static void gv(net.minecraft.class_287 b, org.joml.Matrix4f m, net.minecraft.class_243 cp,
                           double x, double y, double z, float u, float v, int c) {
        // Vertices are written relative to the camera, and GroundFx.lift adds a height offset that
        // depends on position.
        Draw.vtx(b, m, (float) (x - cp.field_1352),
                (float) (y + GroundFx.lift(cp, x, z) - cp.field_1351),
                (float) (z - cp.field_1350), u, v, c);
    }

    private static void markCell(String marker, double x, double y, double z) {
        // Snaps a point to the centre of its grid cell. With a cell of 0.5, x = 3.7 gives
        // floor(7.4) = 7, so (7 + 0.5) × 0.5 = 3.75.
        double c = GroundFx.NEAR.cell;
        GroundFx.mark(marker, (Math.floor(x / c) + 0.5) * c, y,
                (Math.floor(z / c) + 0.5) * c);
    }

    /** キー間の床の破線(red は一つ飛ばし) */
    static void storyLine(net.minecraft.class_4587 ms, net.minecraft.class_243 cp, net.minecraft.class_243 f0,
                          net.minecraft.class_243 f1, boolean dotted) {
        var buf = Draw.begin(net.minecraft.class_757.method_34543(), Draw.WHITE, Draw.Blend.ALPHA, true, false);
        // Uses about 3 dashes per block, with a minimum of 2, and each dash fills 80% of its slot.
        // A 2-block line gives 6 dashes, and dash i spans i/6 to (i+0.8)/6. Dotted lines drop
        // every odd dash.
        int dashes = Math.max(2, (int) (f0.method_1022(f1) * 3.0));
        for (int i = 0; i < dashes; i++) {
            if (dotted && i % 2 == 1) continue;
            var a = f0.method_35590(f1, i / (double) dashes);
            var b = f0.method_35590(f1, (i + 0.8) / dashes);
            // The half-width vector is the dash direction crossed with world up, scaled to 0.05. A
            // degenerate dash falls back to a fixed axis so it still gets a width.
            var side = b.method_1020(a).method_1036(new net.minecraft.class_243(0, 1, 0));
            side = side.method_1027() < 1e-6 ? new net.minecraft.class_243(0.05, 0, 0)
                    : side.method_1029().method_1021(0.05);
            groundQuad(buf, ms.method_23760().method_23761(), cp, a, b, side,
                    0, 0, 1, 1, Draw.argb(0.85, dotted ? 0xC8323A : 0xE3C463),
                    "naoya.story");
        }
        Draw.end();
    }

    /** キーの表示地点: 手前から来る向きに 0.3 戻した地点を床へ降ろす。
     *  床が取れなければ元の位置 */
    static net.minecraft.class_243 keyShown(net.minecraft.class_243 feet, net.minecraft.class_243 key) {
        // Backs the key 0.3 toward the previous point, measured horizontally, but only when the
        // key is more than 0.3 away (squared 0.09), so the anchor never passes behind it. It then
        // drops the result onto a floor within 6.
        var dir = new net.minecraft.class_243(key.field_1352 - feet.field_1352, 0,
                key.field_1350 - feet.field_1350);
        net.minecraft.class_243 anchor = dir.method_1027() > 0.09
                ? key.method_1020(dir.method_1029().method_1021(0.3)) : key;
        var shown = GroundFx.ground(anchor, 6.0);
        return shown != null ? shown : key;
    }

    static void rings(net.minecraft.class_4587 ms, net.minecraft.class_243 cp, double t, float td) {
        // Draws one ghost per flurry mark, each facing the ring centre. ringFrames counts every
        // ring with a living entity, whether or not any mark was drawn.
        var mc = mc();
        for (var en : ProjectionClientState.RINGS.entrySet()) {
            var r = en.getValue();
            var ge = mc.field_1687.method_8469(en.getKey());
            if (!(ge instanceof net.minecraft.class_1309 living)) continue;
            boolean own = OmenView.own(en.getKey());
            double age = t - r.start;
            for (int i = 0; i < r.marks.size(); i++) {
                var mark = r.marks.get(i);
                var rel = r.center.method_1020(mark);
                // ゴーストは輪の中心を向く
                float yaw = (float) Math.toDegrees(Math.atan2(-rel.field_1352, rel.field_1350));
                int color;
                float a;
                if (r.hitAt[i] >= 0) {
                    // Hit marks fade over 10 ticks, using the first colour for the first 25% and
                    // the light colour after. They are visible to everyone.
                    double b = (t - r.hitAt[i]) / 10.0;
                    if (b >= 1) continue;
                    color = b < 0.25 ? 0xE3C463 : 0xF5F1E4;
                    a = (float) (0.7 * (1 - b));
                } else {
                    if (!own || r.cut || r.end > 0) continue;
                    // 術者には 0.35 刻みで順に現れる
                    if (age < i * 0.35) continue;
                    color = 0xF5F1E4;
                    a = (float) Math.min(0.55, (age - i * 0.35) * 0.3);
                }
                if (CelDraw.ghost(ms, cp, living, mark, yaw, color, a, 1f, td))
                    ProjectionClientState.ghostDraws++;
                // The label's alpha is boosted by 1.8 and capped at 1. The label takes the first
                // colour only while the mark does, and otherwise the red colour.
                if (own) number(ms, cp, mark.method_1031(0, 2.35, 0),
                        String.valueOf(i + 1), color == 0xE3C463 ? 0xE3C463 : 0xC8323A,
                        Math.min(1f, a * 1.8f));
            }
            ProjectionClientState.ringFrames++;
        }
    }

    /** ワールド上の番号(カメラ向き、壁越しにも見える) */
    static void number(net.minecraft.class_4587 ms, net.minecraft.class_243 cp, net.minecraft.class_243 p,
                       String text, int color, float a) {
        var mc = mc();
        // Labels fainter than 0.05 are skipped. The matrix is pushed, moved to the label point,
        // turned by the camera rotation, and popped at the end, so the caller's stack is
        // unchanged.
        if (a < 0.05f) return;
        ms.method_22903();
        ms.method_22904(p.field_1352 - cp.field_1352, p.field_1351 - cp.field_1351,
                p.field_1350 - cp.field_1350);
        ms.method_22907(mc.field_1773.method_19418().method_23767());
        float s = 0.035f;
        // The negative X and Y scale flips the glyphs so they read upright on screen. Centring
        // subtracts half the text width.
        ms.method_22905(-s, -s, s);
        var fx = mc.field_1772;
        var m = ms.method_23760().method_23761();
        var imm = mc.method_22940().method_23000();
        int col = Draw.argb(a, color);
        fx.method_27521(text, -fx.method_1727(text) / 2f, 0, col, false, m, imm,
                net.minecraft.class_327.class_6415.field_33994,
                Draw.argb(a * 0.5, 0x17161B), 0xF000F0);
        imm.method_22993();
        ms.method_22909();
    }

    /** 筋書きのキー: 本人にだけ、番号付きゴーストと床の送り線で見せる */
    static void stories(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam,
                        net.minecraft.class_243 cp, double t, float td) {
        var mc = mc();
        for (var en : ProjectionClientState.STORIES.entrySet()) {
            if (!OmenView.own(en.getKey())) continue;
            var ge = mc.field_1687.method_8469(en.getKey());
            if (!(ge instanceof net.minecraft.class_1309 living)) continue;
            var ks = en.getValue();
            // prev starts at the entity's position for this partial tick and then advances to each
            // shown key. Each key's placement, facing and link line are therefore relative to the
            // key before it.
            var prev = living.method_30950(td);
            for (int i = 0; i < ks.size(); i++) {
                var k = ks.get(i);
                net.minecraft.class_243 f = keyShown(prev, k.pos());
                var tn = f.method_1020(prev);
                float yaw = (float) Math.toDegrees(Math.atan2(-tn.field_1352, tn.field_1350));
                // Colour priority: red first, then kind 1, then the default light colour. Red keys
                // get an "NG " prefix before their 1-based number.
                if (CelDraw.ghost(ms, cp, living, f, yaw,
                        k.red() ? 0xC8323A : k.kind() == 1 ? 0xE3C463 : 0xF5F1E4,
                        0.5f, 1f, td)) ProjectionClientState.ghostDraws++;
                number(ms, cp, f.method_1031(0, 2.35, 0),
                        (k.red() ? "NG " : "") + (i + 1),
                        k.red() ? 0xC8323A : 0xE3C463, 1f);
                // 1 つ前のキーからの送り線
                storyLine(ms, cp, prev, f, k.red());
                prev = f;
            }
            ProjectionClientState.storyFrames++;
        }
    }

    /** 走路: 床の帯(術者には常時、他人には突撃した区間だけ)と、
     *  突撃前の段階 5 以上で先端に円錐 */
    static void lanes(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam,
                      net.minecraft.class_243 cp, double t) {
        // All lane strips share one FILM batch. Lanes owned by others are drawn only after their
        // dash starts.
        if (ProjectionClientState.LANES.isEmpty()) return;
        var buf = Draw.begin(net.minecraft.class_757.method_34543(), CelDraw.FILM,
                Draw.Blend.ALPHA, true, false);
        var m = ms.method_23760().method_23761();
        for (var en : ProjectionClientState.LANES.entrySet()) {
            var d = en.getValue();
            boolean own = OmenView.own(en.getKey());
            if (!own && d.dash < 0) continue;
            // base is the segment count. pres reveals segments one after another over 4 ticks of
            // age: with 4 segments, segment i = 3 starts at age 2 and is full at age 6.
            double age = t - d.start, base = d.pts.size() - 1;
            double dashed = d.dash < 0 ? -1 : t - d.dash;
            // fade drops linearly over the 8 ticks after end, and it multiplies every segment's
            // alpha.
            double fade = d.end > 0 ? net.minecraft.class_3532.method_15350(
                    1 - (t - d.end) / 8.0, 0, 1) : 1;
            double arc = 0;
            for (int i = 1; i < d.pts.size(); i++) {
                var a = d.pts.get(i - 1);
                var b = d.pts.get(i);
                double ln = a.method_1022(b);
                if (ln < 1e-4) continue;
                double pres = net.minecraft.class_3532.method_15350(
                        age / 4.0 - (i - 1) / base, 0, 1);
                // Segments are revealed in order, so the first unrevealed one ends the loop.
                if (pres <= 0) break;
                // 帯の半幅 0.6
                var perp = new net.minecraft.class_243(-(b.field_1350 - a.field_1350), 0,
                        b.field_1352 - a.field_1352);
                if (perp.method_1027() < 1e-8) { arc += ln; continue; }
                var side = perp.method_1029().method_1021(0.6);
                // The dash sweeps one segment per tick. A rushed segment fades over the 3 ticks
                // after the sweep reaches it: at dashed = 2.5 and i = 2, alpha is 1 − 1.5/3 = 0.5.
                // Others only see segments that have been rushed.
                boolean rushed = dashed >= 0 && dashed >= i - 1;
                if (!own && !rushed) break;
                int rgb = rushed ? 0xE3C463 : 0xFFFFFF;
                double alive = (rushed
                        ? Math.max(0, 1 - (dashed - (i - 1)) / 3.0) : 0.9) * fade * pres;
                // Skipped segments still add their length to arc, so the texture stays continuous
                // across them.
                if (alive < 0.02) { arc += ln; continue; }
                // U は道筋沿いの距離(1.6 周期)
                int seen = Math.max(1, (int) Math.ceil(ln / 0.5));
                for (int k = 0; k < seen; k++) {
                    var p0 = a.method_35590(b, k / (double) seen);
                    var p1 = a.method_35590(b, (k + 1) / (double) seen);
                    groundQuad(buf, m, cp, p0, p1, side,
                            (float) ((arc + ln * k / seen) / 1.6), 0,
                            (float) ((arc + ln * (k + 1) / seen) / 1.6), 1,
                            Draw.argb(alive, rgb), "naoya.lane");
                }
                arc += ln;
            }
            ProjectionClientState.laneFrames++;
        }
        Draw.end();
        var mc2 = mc();
        for (var en : ProjectionClientState.LANES.entrySet()) {
            var ld = en.getValue();
            // The cone is drawn only before the dash, while the lane has not ended, and from stage
            // 5 up. It points along the flattened first-to-last direction, from 1 up and 0.6 ahead
            // of the entity.
            if (ld.dash < 0 && !(ld.end > 0) && ld.stage >= 5) {
                var ge = mc2.field_1687.method_8469(en.getKey());
                if (ge == null) continue;
                var nrm = ld.pts.get(ld.pts.size() - 1).method_1020(ld.pts.get(0));
                var fx = new net.minecraft.class_243(nrm.field_1352, 0, nrm.field_1350)
                        .method_1029();
                var head = ge.method_30950(mc2.method_1488())
                        .method_1031(0, 1, 0).method_1019(fx.method_1021(0.6));
                cone(ms, cp, head, fx, t);
            }
        }
    }

    /** 先端 tip から dir の逆向きに開く回転円錐(品質で層数が変わる) */
    static void cone(net.minecraft.class_4587 ms, net.minecraft.class_243 cp, net.minecraft.class_243 tip,
                     net.minecraft.class_243 dir, double t) {
        // Each layer is longer and wider than the last: 1.4/0.9, then 1.9/1.25, then 2.4/1.6. Each
        // also starts at a different spin and is fainter, at 0.45, 0.35 and 0.25 alpha.
        var buf = Draw.begin(net.minecraft.class_757.method_34543(), CelDraw.CONE, Draw.Blend.ADD, true, false);
        var m = ms.method_23760().method_23761();
        var up = new net.minecraft.class_243(0, 1, 0);
        var side = dir.method_1036(up).method_1029();
        int layers = q() >= 2 ? 3 : q() == 1 ? 2 : 1;
        int segs = 14;
        for (int l = 0; l < layers; l++) {
            double len = 1.4 + 0.5 * l;
            double rad = 0.9 + 0.35 * l;
            float spin = (float) (t * 0.4 + l);
            for (int s = 0; s < segs; s++) {
                double a0 = Math.PI * 2.0 * s / segs + spin;
                double a1 = Math.PI * 2.0 * (s + 1) / segs + spin;
                var r0 = side.method_1021(Math.cos(a0)).method_1019(up.method_1021(Math.sin(a0)))
                        .method_1021(rad);
                var r1 = side.method_1021(Math.cos(a1)).method_1019(up.method_1021(Math.sin(a1)))
                        .method_1021(rad);
                // The rim centre lies len behind tip along dir, so the cone opens away from dir.
                // Its size scales with the length of dir, which lanes passes in normalized.
                var rim = tip.method_1020(dir.method_1021(len));
                // Passing the tip twice collapses each quad into a triangle, which forms a fan
                // from tip to rim. U steps across the 14 segments.
                Draw.quad(buf, m, tip.method_1020(cp), tip.method_1020(cp),
                        rim.method_1019(r1).method_1020(cp), rim.method_1019(r0).method_1020(cp),
                        (float) s / segs, 0, (float) (s + 1) / segs, 1,
                        Draw.argb(0.45 - 0.1 * l, 0xEAF3FF));
            }
        }
        Draw.end();
    }

    /** スクリーン: パネル+上下に流れるフィルム帯+四隅の枠 */
    static void screens(net.minecraft.class_4587 ms, net.minecraft.class_243 cp, double t) {
        for (var s : ProjectionClientState.SCREENS.values()) {
            // Fades in over 2 ticks, and after down is set fades out over 4.
            double a = Math.min(1.0, (t - s.start) / 2.0)
                    * (s.down > 0 ? Math.max(0.0, 1.0 - (t - s.down) / 4.0) : 1.0);
            if (a <= 0.01) continue;
            // side is the horizontal perpendicular of the yaw direction. The panel bobs ±0.02
            // along that direction, but the corner markers use the unbobbed position.
            var fwd = net.minecraft.class_243.method_1030(0f, s.yaw);
            var side = new net.minecraft.class_243(-fwd.field_1350, 0, fwd.field_1352);
            double half = s.size / 2f;
            var rel = s.pos.method_1020(cp);
            double bob = Math.sin(t * 1.7) * 0.02;
            var m = ms.method_23760().method_23761();
            Draw.plane(Draw.begin(net.minecraft.class_757.method_34543(), CelDraw.PANEL, Draw.Blend.ALPHA, true, false),
                    m, rel.method_1019(fwd.method_1021(bob)), side.method_1021(half),
                    new net.minecraft.class_243(0, half, 0), 0, 0, 1, 1, Draw.argb(a, 0xFFFFFF));
            Draw.end();
            var buf = Draw.begin(net.minecraft.class_757.method_34543(), CelDraw.FILM, Draw.Blend.ALPHA, true, false);
            // The two film bands sit at the top and bottom edges, each 0.12 tall, and scroll in
            // opposite directions. Their U span equals size, so the texture repeats once per block
            // of width.
            float len = (float) (s.size / 1.0);
            double scroll = t * 0.08;
            Draw.plane(buf, m, rel.method_1031(0, half - 0.12, 0), side.method_1021(half),
                    new net.minecraft.class_243(0, 0.12, 0), (float) scroll, 0, (float) scroll + len, 1,
                    Draw.argb(a, 0xFFFFFF));
            Draw.plane(buf, m, rel.method_1031(0, -half + 0.12, 0), side.method_1021(half),
                    new net.minecraft.class_243(0, 0.12, 0), (float) -scroll, 0, (float) -scroll + len, 1,
                    Draw.argb(a, 0xFFFFFF));
            Draw.end();
            corners(ms, cp, s.pos, side, half, half, a, 0x17161B);
            ProjectionClientState.screenFrames++;
        }
    }

    static void corners(net.minecraft.class_4587 ms, net.minecraft.class_243 cp, net.minecraft.class_243 c,
                        net.minecraft.class_243 side, double hw, double hh, double a, int rgb) {
        var buf = Draw.begin(net.minecraft.class_757.method_34543(), CelDraw.CORNER, Draw.Blend.ALPHA, true, false);
        var m = ms.method_23760().method_23761();
        var up = new net.minecraft.class_243(0, 1, 0);
        double len = 0.22;
        var rel = c.method_1020(cp);
        // Bit 0 of i picks left or right and bit 1 picks top or bottom, giving 0 top-left, 1
        // top-right, 2 bottom-left and 3 bottom-right. Each marker is shifted inward by half its
        // 0.22 length, and its reversed UVs mirror the texture.
        for (int i = 0; i < 4; i++) {
            int sx = (i & 1) == 0 ? -1 : 1;
            int sy = (i & 2) == 0 ? 1 : -1;
            var corner = rel.method_1019(side.method_1021(sx * hw)).method_1019(up.method_1021(sy * hh));
            var du = side.method_1021(-sx * len / 2.0);
            var dv = up.method_1021(-sy * len / 2.0);
            Draw.plane(buf, m, corner.method_1019(du).method_1019(dv), du, dv, 1, 1, 0, 0,
                    Draw.argb(a, rgb));
        }
        Draw.end();
    }

    /** 捕獲札: 対象に付いて回るパネル+四隅の枠。対象が消えたら最後の位置に残す */
    static void caught(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam,
                       net.minecraft.class_243 cp, double t) {
        var mc = mc();
        for (var c : ProjectionClientState.CAUGHT) {
            double age = t - c.at();
            // Fades in over 2 ticks, holds, then fades out from age 20 to 24.
            double a = Math.min(1.0, age / 2.0)
                    * (age > 20.0 ? Math.max(0.0, 1.0 - (age - 20.0) / 4.0) : 1.0);
            if (a <= 0.01) continue;
            var ce = mc.field_1687.method_8469(c.id());
            // The card follows the caught entity while it is loaded, and otherwise stays at the
            // stored position with a streak laid over it. The streak's colour depends on whether
            // the kind string contains "red".
            var p = ce != null ? ce.method_5829().method_1005() : c.pos();
            Draw.billboard(Draw.begin(net.minecraft.class_757.method_34543(), CelDraw.PANEL, Draw.Blend.ALPHA, true, false),
                    ms, cam, p.method_1020(cp), 0.7f, 0.7f, (float) Math.toRadians(8.0), 0, 0, 1, 1,
                    Draw.argb(a, 0xFFFFFF));
            Draw.end();
            if (ce == null) {
                Draw.billboard(Draw.begin(net.minecraft.class_757.method_34543(), CelDraw.STREAK, Draw.Blend.ADD, true, false),
                        ms, cam, p.method_1020(cp), 0.6f, 0.15f, (float) Math.toRadians(8.0), 0, 0, 1, 1,
                        Draw.argb(a, c.kind().contains("red") ? 0xFF5050 : 0xFFFFFF));
                Draw.end();
            }
            var buf = Draw.begin(net.minecraft.class_757.method_34543(), CelDraw.CORNER, Draw.Blend.ALPHA, true, false);
            float s = 0.16f;
            // right is the camera direction crossed with world up. up is right crossed with the
            // camera direction, negated to match the frame's upward side.
            var right = new net.minecraft.class_243(cam.method_19335())
                    .method_1036(new net.minecraft.class_243(0, 1, 0)).method_1029();
            var up = right.method_1036(new net.minecraft.class_243(cam.method_19335()))
                    .method_1029().method_1021(-1.0);
            for (int i = 0; i < 4; i++) {
                int sx = (i & 1) == 0 ? -1 : 1;
                int sy = (i & 2) == 0 ? 1 : -1;
                var off = right.method_1021(sx * 0.28).method_1019(up.method_1021(sy * 0.28));
                // Rotation by quadrant: top-left 0°, bottom-left 90°, top-right −90°, bottom-right
                // 180°. This turns one corner texture to fit all four corners.
                float rot = (float) Math.toRadians(sx < 0 ? (double) (sy > 0 ? 0 : 90) : sy > 0 ? -90 : 180);
                Draw.billboard(buf, ms, cam, p.method_1019(off).method_1020(cp), s, s, rot, 0, 0, 1, 1,
                        Draw.argb(a * 0.9, 0x17161B));
            }
            Draw.end();
            ProjectionClientState.caughtFrames++;
        }
    }

    /** 着地の土埃(段階が高いほど多い) */
    static void arriveDust(net.minecraft.class_243 at, int stage) {
        // The base count by quality, plus the stage: stage 3 at q 1 gives 6 puffs. Emission stops
        // early once the budget refuses.
        int n = (q() >= 2 ? 6 : q() == 1 ? 3 : 1) + stage;
        for (int i = 0; i < n && Fx.Budget.take(1); i++) {
            double ang = RAND.method_43058() * Math.PI * 2.0;
            QuateroParticle.create("projection_dust", at.method_1031(0, 0.1, 0),
                    new net.minecraft.class_243(Math.cos(ang) * 0.12, 0.03, Math.sin(ang) * 0.12), 12)
                    .color(0xD8D0C0, 0xA09888).size(0.3f, 0.55f).drag(0.82f).alpha(0.9f).emit();
        }
    }

    static void popCel(net.minecraft.class_243 at, int n) {
        // Integer division scales the count down: n = 14 gives 7 at q 1 and 3 at q 0.
        int count = q() >= 2 ? n : q() == 1 ? n / 2 : n / 4;
        for (int i = 0; i < count && Fx.Budget.take(1); i++) {
            QuateroParticle.create("projection_cel", at,
                    new net.minecraft.class_243(RAND.method_43059() * 0.12,
                            RAND.method_43059() * 0.1 + 0.05, RAND.method_43059() * 0.12), 14)
                    .color(0xF5F1E4, 0xBFDCE6).size(0.14f, 0.05f).spin(0.35f)
                    .gravity(0.02f).alpha(0.9f).emit();
        }
    }

    /** 返し成功の放射バースト(一人称の自分には出さない) */
    static void counterBurst(net.minecraft.class_1297 e) {
        var mc = mc();
        // Skipped when the viewer is the entity itself in first person, because the burst would
        // surround the camera.
        if (e == mc.method_1560() && mc.field_1690.method_31044().method_31034()) return;
        var c = e.method_5829().method_1005();
        int n = q() >= 2 ? 24 : q() == 1 ? 12 : 6;
        // Particles start evenly spaced on a circle of radius 0.5 at random heights, and move
        // outward at 0.3.
        for (int i = 0; i < n; i++) {
            double ang = Math.PI * 2.0 * i / n;
            QuateroParticle.create("projection_cel",
                    c.method_1031(Math.cos(ang) * 0.5, RAND.method_43059() * 0.5, Math.sin(ang) * 0.5),
                    new net.minecraft.class_243(Math.cos(ang) * 0.3, 0.05, Math.sin(ang) * 0.3), 12)
                    .glow().color(0xE3C463, 0xFFF4C0).size(0.16f, 0.04f).spin(0.35f)
                    .drag(0.85f).alpha(0.9f).emit();
        }
        Fx.add(new HitRing(c, now()), true);
    }

    static void smash(net.minecraft.class_1297 e, net.minecraft.class_243 dir, boolean self) {
        var c = e.method_5829().method_1005();
        // The shard count depends on quality, and it adds to shardsSpawned. The red tint is used
        // when the freeze was the local player's own.
        int n = q() >= 2 ? 40 : q() == 1 ? 20 : 8;
        Fx.add(new Shards(c, dir, n, self ? 0xC8323A : 0xF5F1E4), true);
        Fx.add(new Flash(c, now()), true);
        ProjectionClientState.shardsSpawned += n;
    }

    /** 手のひらの光と十字の残光(8 tick) */
    @Environment(EnvType.CLIENT)
    static final class PalmGlow implements Fx.Effect {
        final net.minecraft.class_1297 e; int age;
        PalmGlow(net.minecraft.class_1297 e) { this.e = e; }
        /**
         * Ends at age 8, or earlier when method_31481 reports true for the entity.
         */
        @Override public boolean tick() { return ++age < 8 && !e.method_31481(); }
        @Override public void render(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam,
                                     net.minecraft.class_243 cp, float td) {
            // a is life progress from 0 to 1, including the partial tick.
            double a = (age + td) / 8f;
            // Living entities use their body yaw field_6283, and others use method_36454.
            var look = e instanceof net.minecraft.class_1309 m
                    ? net.minecraft.class_243.method_1030(0, m.field_6283)
                    : net.minecraft.class_243.method_1030(0, e.method_36454());
            var right = new net.minecraft.class_243(-look.field_1350, 0, look.field_1352);
            // The glow sits at 70% of the entity's height, 0.7 ahead along its facing, and 0.3
            // along −right.
            var p = e.method_30950(td).method_1031(0, e.method_17682() * 0.7, 0)
                    .method_1019(look.method_1021(0.7)).method_1019(right.method_1021(-0.3));
            var buf = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
            Draw.billboard(buf, ms, cam, p.method_1020(cp), 0.5f, 0.5f, 0, 0, 0, 1, 1,
                    Draw.argb(0.9 * (1 - a), 0xE3C463));
            Draw.end();
            var buf2 = Draw.begin(net.minecraft.class_757.method_34543(), Draw.WHITE, Draw.Blend.ALPHA, true, false);
            var m2 = ms.method_23760().method_23761();
            // Four bars of half-length reach form a square outline 0.25 ahead of the glow. It
            // grows from 0.35 to 0.55 as it fades.
            double reach = 0.35 + 0.2 * a;
            var up = new net.minecraft.class_243(0, 1, 0);
            var start = p.method_1019(look.method_1021(0.25)).method_1020(cp);
            int c = Draw.argb(0.85 * (1 - a), 0xF5F1E4);
            for (int i = 0; i < 4; i++) {
                var side = (i < 2 ? right : up).method_1021(reach);
                Draw.plane(buf2, m2, start.method_1019((i < 2 ? up : right)
                                .method_1021((i % 2 == 0 ? 1 : -1) * reach)),
                        side, (i < 2 ? up : right).method_1021(0.02), 0, 0, 1, 1, c);
            }
            Draw.end();
        }
    }

    /** 触れた対象を囲う白い矩形(8 tick で縮んで消える) */
    @Environment(EnvType.CLIENT)
    static final class TouchFrame implements Fx.Effect {
        final net.minecraft.class_1297 e; int age;
        TouchFrame(net.minecraft.class_1297 e) { this.e = e; }
        /**
         * Ends at age 8, or earlier when method_31481 reports true for the entity.
         */
        @Override public boolean tick() { return ++age < 8 && !e.method_31481(); }
        @Override public void render(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam,
                                     net.minecraft.class_243 cp, float td) {
            double a = (age + td) / 8f;
            var center = e.method_30950(td).method_1031(0, e.method_17682() / 2f, 0)
                    .method_1020(cp);
            // The frame scales from 1.3 down to 0.9 of its padded size over its 8 ticks while
            // fading to clear.
            float w = (float) ((e.method_17681() + 1.2) * (1.3 - 0.4 * a));
            float h = (float) ((e.method_17682() + 0.6) * (1.3 - 0.4 * a));
            var buf = Draw.begin(net.minecraft.class_757.method_34543(), Draw.WHITE, Draw.Blend.ALPHA, true, false);
            int c = Draw.argb(0.95 * (1 - a), 0xFFFFFF);
            float th = 0.05f;
            // The top and bottom edges are camera-facing billboards. The vertical sides, drawn
            // next, use camera-right planes so they stay upright.
            Draw.billboard(buf, ms, cam, center.method_1031(0, h / 2, 0), w, th, 0, 0, 0, 1, 1, c);
            Draw.billboard(buf, ms, cam, center.method_1031(0, -h / 2, 0), w, th, 0, 0, 0, 1, 1, c);
            Draw.end();
            // 左右の縦棒
            var right = new net.minecraft.class_243(cam.method_19335())
                    .method_1036(new net.minecraft.class_243(0, 1, 0)).method_1029();
            var buf2 = Draw.begin(net.minecraft.class_757.method_34543(), Draw.WHITE, Draw.Blend.ALPHA, true, false);
            var m = ms.method_23760().method_23761();
            for (int s = -1; s <= 1; s += 2) {
                Draw.plane(buf2, m, center.method_1019(right.method_1021(s * w / 2f)),
                        right.method_1021(th / 2), new net.minecraft.class_243(0, h / 2, 0),
                        0, 0, 1, 1, c);
            }
            Draw.end();
        }
    }

    /** 拍の開始時に頭上へ流れるフィルム帯(一人称の自分には出さない) */
    @Environment(EnvType.CLIENT)
    static final class HeadStrip implements Fx.Effect {
        final net.minecraft.class_1297 e; final double start; int age;
        HeadStrip(net.minecraft.class_1297 e, double start) {
            this.e = e; this.start = start;
        }
        /**
         * Ends at age 12, or earlier when method_31481 reports true for the entity.
         */
        @Override public boolean tick() { return ++age < 12 && !e.method_31481(); }
        @Override public void render(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam,
                                     net.minecraft.class_243 cp, float td) {
            var mc = ProjectionFx.mc();
            if (e == mc.method_1560()
                    && mc.field_1690.method_31044().method_31034()) return;
            // a is the raw age in ticks plus the partial tick, unlike the 0-to-1 progress used by
            // the other effects.
            double a = age + td;
            var ori = e.method_30950(td).method_1031(0, e.method_17682() + 0.55, 0)
                    .method_1020(cp);
            var buf = Draw.begin(net.minecraft.class_757.method_34543(), CelDraw.FILM,
                    Draw.Blend.ALPHA, false, false);
            // The U range starts at a/8 and spans 2, so the film texture repeats twice and scrolls
            // with age. The strip floats 0.55 above the head.
            float v = (float) (a / 8.0);
            Draw.billboard(buf, ms, cam, ori, 1.4f, 0.35f, 0, v, 0, v + 2f, 1,
                    Draw.argb(0.95, 0xFFFFFF));
            Draw.end();
            // 5〜8 tick の間だけ光点
            if (a >= 5 && a <= 8) {
                Draw.billboard(Draw.glow(Draw.BLOB, Draw.Blend.ADD, false), ms, cam, ori,
                        0.5f, 0.5f, 0, 0, 0, 1, 1, Draw.argb(0.9, 0xE3C463));
                Draw.end();
            }
        }
    }

    /** 命中時に広がる輪(7 tick) */
    @Environment(EnvType.CLIENT)
    static final class HitRing implements Fx.Effect {
        final net.minecraft.class_243 at; final double start; int age;
        HitRing(net.minecraft.class_243 at, double start) { this.at = at; this.start = start; }
        /**
         * Ends after 7 ticks.
         */
        @Override public boolean tick() { return ++age < 7; }
        @Override public void render(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam,
                                     net.minecraft.class_243 cp, float td) {
            double a = (age + td) / 7f;
            var buf = Draw.begin(net.minecraft.class_757.method_34543(), CelDraw.RING, Draw.Blend.ADD, true, false);
            // Size grows from 0.6 to 2.4 along an outCubic curve, while alpha falls linearly.
            float s = (float) (0.6 + 1.8 * Easing.outCubic(a));
            Draw.billboard(buf, ms, cam, at.method_1020(cp), s, s,
                    0, 0, 0, 1, 1, Draw.argb(0.95 * (1 - a), 0xFFFFFF));
            Draw.end();
        }
    }

    /** 粉砕時の白い閃光(3 tick) */
    @Environment(EnvType.CLIENT)
    static final class Flash implements Fx.Effect {
        final net.minecraft.class_243 at; final double start; int age;
        Flash(net.minecraft.class_243 at, double start) { this.at = at; this.start = start; }
        /**
         * Ends after 3 ticks.
         */
        @Override public boolean tick() { return ++age < 3; }
        @Override public void render(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam,
                                     net.minecraft.class_243 cp, float td) {
            double a = (age + td) / 3f;
            var buf = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
            Draw.billboard(buf, ms, cam, at.method_1020(cp), 3.2f, 3.2f, 0, 0, 0, 1, 1,
                    Draw.argb(0.95 * (1 - a), 0xFFFFFF));
            Draw.end();
        }
    }

    /** 爆風: 床の輪(床があれば)+二重のビルボード輪(14 tick) */
    @Environment(EnvType.CLIENT)
    static final class Boom implements Fx.Effect {
        final net.minecraft.class_243 at; final float r; final double start; int age;
        final net.minecraft.class_243 floor;
        /**
         * The floor is searched once, from 0.9 below the blast and within 2.5, so the floor ring
         * stays put for the effect's life.
         */
        Boom(net.minecraft.class_243 at, float r, double start) {
            this.at = at; this.r = r; this.start = start;
            floor = GroundFx.ground(at.method_1031(0, -0.9, 0), 2.5);
        }
        /**
         * Ends after 14 ticks.
         */
        @Override public boolean tick() { return ++age < 14; }
        @Override public void render(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam,
                                     net.minecraft.class_243 cp, float td) {
            double a = (age + td) / 14f;
            // The final size is r × 2.6, so r = 2 reaches 5.2. The floor ring and both billboards
            // share one RING batch, and the inner ring is drawn only at q 1 and above.
            float s = (float) (r * 2.6 * Easing.outCubic(a));
            var buf = Draw.begin(net.minecraft.class_757.method_34543(), CelDraw.RING, Draw.Blend.ADD, true, false);
            if (floor != null) GroundFx.flat(buf, ms, floor, cp, s, 0,
                    Draw.argb(1 - a, 0xEAF3FF), "naoya.boom");
            Draw.billboard(buf, ms, cam, at.method_1020(cp), s * 0.9f, s * 0.9f,
                    0, 0, 0, 1, 1, Draw.argb(0.9 * (1 - a), 0xEAF3FF));
            if (ProjectionFx.q() >= 1) Draw.billboard(buf, ms, cam, at.method_1020(cp), s * 0.6f, s * 0.6f,
                    0, 0, 0, 1, 1, Draw.argb(0.6 * (1 - a), 0xEAF3FF));
            Draw.end();
        }
    }

    /** 粉砕の破片。SHARDS テクスチャの 4 区画から柄を選び、
     *  減速+重力+自転で 22 tick 後に消える */
    @Environment(EnvType.CLIENT)
    static final class Shards implements Fx.Effect {
        final net.minecraft.class_243[] pos, vel; final float[] spin, size; final int[] var;
        final int rgb; int age;
        Shards(net.minecraft.class_243 c, net.minecraft.class_243 spread, int n, int rgb) {
            this.rgb = rgb;
            pos = new net.minecraft.class_243[n]; vel = new net.minecraft.class_243[n];
            spin = new float[n]; size = new float[n]; var = new int[n];
            // A near-zero spread falls back to a fixed axis before normalizing.
            var s = spread.method_1027() < 1e-6 ? new net.minecraft.class_243(0, 0, 1)
                    : spread.method_1029();
            for (int i = 0; i < n; i++) {
                pos[i] = c.method_1031(RAND.method_43059() * 0.3, RAND.method_43059() * 0.6,
                        RAND.method_43059() * 0.3);
                // Each shard starts within a small random box. It flies along the spread at 0.25
                // to 0.6, plus noise and an upward push of 0.08 to 0.23, and picks one of 4
                // texture variants.
                vel[i] = s.method_1021(0.25 + RAND.method_43058() * 0.35)
                        .method_1031(RAND.method_43059() * 0.12,
                                0.08 + RAND.method_43058() * 0.15,
                                RAND.method_43059() * 0.12);
                spin[i] = (float) (RAND.method_43059() * 0.6);
                size[i] = 0.18f + RAND.method_43057() * 0.3f;
                var[i] = RAND.method_43048(4);
            }
        }
        /**
         * Each tick moves every shard by its velocity, then damps the velocity by 0.9 and
         * subtracts 0.03 from its vertical part.
         */
        @Override public boolean tick() {
            for (int i = 0; i < pos.length; i++) {
                pos[i] = pos[i].method_1019(vel[i]);
                vel[i] = vel[i].method_1021(0.9).method_1031(0, -0.03, 0);
            }
            return ++age < 22;
        }
        @Override public void render(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam,
                                     net.minecraft.class_243 cp, float td) {
            double a = (age + td) / 22f;
            var buf = Draw.begin(net.minecraft.class_757.method_34543(), CelDraw.SHARDS,
                    Draw.Blend.ALPHA, true, false);
            for (int i = 0; i < pos.length; i++) {
                // Positions are extrapolated by velocity × td between ticks. Spin angle is
                // proportional to age, and alpha falls with inCubic.
                var p = pos[i].method_1019(vel[i].method_1021(td)).method_1020(cp);
                float u = var[i] * 0.25f;
                Draw.billboard(buf, ms, cam, p, size[i], size[i],
                        spin[i] * (age + td), u, 0, u + 0.25f, 1,
                        Draw.argb(1 - Easing.inCubic(a),
                                rgb == 0xC8323A ? 0xFFC0C0 : 0xFFFFFF));
            }
            Draw.end();
        }
    }

    /**
     * Resets the shared client state together with the film and NPC effect stores.
     */
    static void clear() { ProjectionClientState.clear(); FilmFx.clear(); NaoyaNpcFx.clear(); }

    /**
     * Removes, in place, every element that dead accepts. The list's iterator must support remove.
     */
    static void sweep(List<?> list, Predicate<Object> dead) {
        for (var it = list.iterator(); it.hasNext(); )
            if (dead.test(it.next())) it.remove();
    }
}

/*
 * Runs the trial for LEARN missions as a small state machine kept in TRIALS under the mission id.
 * place spawns the instructor and fixes the student and field centre, tick advances TALK to RAISE
 * to FIELD, and field ends in DONE with a SUCCESS result or STOP with FAIL. drain is registered
 * with SimpleDomain by init and reads the same trials, so the field's radius and instructor
 * position are shared with skill code. release must run at the end to drop the trial and withdraw
 * the temporary ward permission.
 */
package net.quatero.survival.mission;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.domain.SureHit;
import net.quatero.skill.GenericSkills;
import net.quatero.skill.SimpleDomain;
import net.quatero.skill.SkillBreak;
import net.quatero.skill.SkillConfig;
import net.quatero.skill.SkillNet;
import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * LEARN ミッションの試験。師範が場を張って斬りつけ、生徒が場の中で簡易領域を
 * 規定の時間保てば合格、体力が一定以下まで削られたら中止。
 */
public final class LearnTrial {

    private LearnTrial() {}

    /** 師範の斬撃のダメージタイプ。 */
    public static final class_5321<class_8110> CUT =
            class_5321.method_29179(class_7924.field_42534, Quatero.id("shin_trial"));

    // ===== 状態 =====
    public static final int TALK   = 0;
    public static final int RAISE  = 1;
    public static final int FIELD  = 2;
    public static final int DONE   = 3;
    public static final int STOP   = 4;

    /**
     * State for one trial: t counts ticks since the last phase change, hold counts consecutive
     * qualifying ticks, and best keeps the longest hold so far.
     */
    static final class Trial {
        int phase = TALK;
        int t;
        int hold;
        int best;
        @Nullable UUID instructor;
        @Nullable UUID student;
        /** 場の中心。 */
        @Nullable class_243  center;
        @Nullable class_3218 world;
        /** 場が張られているか。 */
        boolean field;
    }

    /**
     * Keyed by mission id; entries are created lazily by place or tick and removed only in
     * release.
     */
    static final Map<UUID, Trial> TRIALS = new HashMap<>();

    public static int cuts, blocked, passed, stopped;

    static SkillConfig c() { return GenericSkills.cfg(); }

    static void init() { SimpleDomain.FIELDS.add(LearnTrial::drain); }

    static boolean is(Mission m) { return m.spec.kind == MissionSpec.Kind.LEARN; }

    public static int phase(Mission m) {
        Trial t = TRIALS.get(m.id);
        return t == null ? -1 : t.phase;
    }

    /** 場の中で領域を保った tick 数。 */
    public static int hold(Mission m) {
        Trial t = TRIALS.get(m.id);
        return t == null ? 0 : t.hold;
    }

    // ===== スポーン =====

    static void place(class_3218 w, Mission m) {
        // The student is the first roster member in the map's iteration order; if no instructor
        // can be created, the trial keeps its world and student but gets no instructor or centre.
        Trial t = TRIALS.computeIfAbsent(m.id, k -> new Trial());
        t.world = w;
        // 名簿の先頭が生徒。
        for (Mission.Member mm : m.roster.values()) { t.student = mm.id; break; }

        ShinInstructor si = MissionEntities.SHIN_INSTRUCTOR.method_5883(w);
        if (si == null) return;
        class_243 at = MissionCurses.standOn(w, m, MissionCurses.bossPos(m));
        si.method_5808(at.field_1352, at.field_1351, at.field_1350, 0f, 0f);
        si.method_5847(0f);
        si.method_5636(0f);
        si.mission = m.id;
        w.method_8649(si);

        t.instructor = si.method_5667();
        t.center = at;
        Quatero.LOG.info("{}：師範を {} に置いた", m, si.method_24515());
    }

    @Nullable
    static ShinInstructor instructor(class_3218 w, Trial t) {
        return t.instructor != null && w.method_14190(t.instructor) instanceof ShinInstructor s ? s : null;
    }

    // ===== メッセージ =====

    private static void say(MinecraftServer s, Mission m, String key, Object... args) {
        MissionTasks.tell(s, m, class_2561.method_43469("msg.quatero.learn.sensei",
                class_2561.method_43469(key, args))
                .method_27692(class_124.field_1068), false);
    }

    // ===== tick =====

    static void tick(MinecraftServer s, class_3218 mw, Mission m) {
        Trial t = TRIALS.computeIfAbsent(m.id, k -> new Trial());
        if (t.world == null) t.world = mw;
        // Falls back to the roster when place did not set a student; p stays null while the
        // student is offline, and the phase logic then waits.
        if (t.student == null) for (Mission.Member mm : m.roster.values()) { t.student = mm.id; break; }
        class_3222 p = t.student == null ? null : s.method_3760().method_14602(t.student);
        ShinInstructor si = instructor(mw, t);
        if (si != null) t.center = si.method_19538();
        // The counter rises before the switch, so after a reset to 0 the first RAISE reminder
        // comes at tick 200, not at once.
        t.t++;

        switch (t.phase) {
            case TALK -> {
                // 三回に分けて話してから領域を張らせる。
                if (t.t == 10)  say(s, m, "msg.quatero.learn.talk.0");
                if (t.t == 50)  say(s, m, "msg.quatero.learn.talk.1");
                if (t.t == 90)  say(s, m, "msg.quatero.learn.talk.2");
                if (t.t >= 120) {
                    t.phase = RAISE; t.t = 0;
                    // The student may use the ward only while the trial runs; release takes the
                    // permission back.
                    if (t.student != null) GenericSkills.allowWard(t.student, true);
                    if (p != null) GenericSkills.sync(p, true);
                    say(s, m, "msg.quatero.learn.raise");
                }
            }
            case RAISE -> {
                // Moving to FIELD needs the student's own domain to be active; hold restarts from
                // zero here.
                if (p != null && SimpleDomain.active(p)) {
                    t.phase = FIELD; t.t = 0; t.hold = 0;
                    say(s, m, "msg.quatero.learn.field");
                    fieldOn(mw, t, si);
                } else if (t.t % 200 == 0) say(s, m, "msg.quatero.learn.raise");
            }
            case FIELD -> field(s, mw, m, t, p, si);
            default -> {}
        }
    }

    /**
     * Sets the field flag that inside and drain test; the stance and effect apply only when the
     * instructor exists.
     */
    private static void fieldOn(class_3218 w, Trial t, @Nullable ShinInstructor si) {
        t.field = true;
        if (si != null) {
            si.setStance((byte) 1);
            SkillNet.fx(si, (byte) 11, c().trialRadius, 0);
            w.method_43128(null, si.method_23317(), si.method_23318(), si.method_23321(), class_3417.field_14891,
                    class_3419.field_15251, 1.2f, 0.6f);
        }
    }

    private static void fieldOff(class_3218 w, Trial t) {
        // The flag turns a second call into a no-op, so pass, stop and release can each call this.
        if (!t.field) return;
        t.field = false;
        ShinInstructor si = instructor(w, t);
        if (si != null) {
            si.setStance((byte) 0);
            SkillNet.fx(si, (byte) 12, c().trialRadius, 0);
            w.method_43128(null, si.method_23317(), si.method_23318(), si.method_23321(), class_3417.field_19344,
                    class_3419.field_15251, 1.0f, 0.8f);
        }
    }

    /**
     * Cylinder test: horizontal distance within trialRadius and less than 4 blocks vertically, in
     * the trial's world, with the field up. With radius 5, offsets dx 3, dz 4 pass (9+16=25), but
     * dx 4, dz 4 fail (32).
     */
    static boolean inside(Trial t, class_1309 le) {
        if (!t.field || t.center == null || t.world == null || le.method_37908() != t.world) return false;
        double dx = le.method_23317() - t.center.field_1352, dz = le.method_23321() - t.center.field_1350;
        return dx * dx + dz * dz <= c().trialRadius * c().trialRadius
                && Math.abs(le.method_23318() - t.center.field_1351) < 4;
    }

    private static void field(MinecraftServer s, class_3218 mw, Mission m, Trial t,
                              @Nullable class_3222 p, @Nullable ShinInstructor si) {
        // 一定間隔で師範が場の中の全員を斬る。
        int every = Math.max(5, c().trialEvery);
        // With trialEvery 20 the instructor cuts once a second; values below 5 are raised to 5.
        if (t.t % every == 0 && si != null) {
            si.cut();
            for (class_3222 pl : Missions.online(s, m)) {
                if (!pl.method_5805() || pl.method_37908() != mw || !inside(t, pl)) continue;
                float mod = SureHit.lands(pl, SureHit.Kind.SLASH, si);
                cuts++;
                // A modifier of zero or less from SureHit counts as blocked and shows the effect
                // with flag 1 instead of dealing damage.
                if (mod <= 0f) { blocked++; SkillNet.fx(si, (byte) 13, pl.method_5628(), 1); continue; }
                // 体力の 5%（最低 1）は必ず残す。
                float dmg = c().trialHit * mod;
                float floor = Math.max(1f, pl.method_6063() * 0.05f);
                // For max health 20 the floor is 1; at health 6, with trialHit 8 and modifier 1,
                // damage is cut to 5, which leaves 1.
                dmg = Math.min(dmg, Math.max(0, pl.method_6032() - floor));
                SkillNet.fx(si, (byte) 13, pl.method_5628(), 0);
                if (dmg > 0) {
                    pl.field_6008 = 0; // 無敵時間を消して確実に当てる
                    pl.method_5643(new class_1282(mw.method_30349()
                            .method_30530(class_7924.field_42534).method_40290(CUT), si), dmg);
                }
            }
            mw.method_43128(null, si.method_23317(), si.method_23318(), si.method_23321(), class_3417.field_14606,
                    class_3419.field_15251, 0.9f, 1.6f);
        }

        if (p == null) return;
        boolean act = SimpleDomain.active(p);
        boolean in  = inside(t, p);
        // Hold counts only consecutive ticks with the domain active inside the field; leaving the
        // field resets it without a message, while dropping the domain also prompts a retry.
        if (act && in) {
            t.hold++;
            t.best = Math.max(t.best, t.hold);
        } else if (t.hold > 0) {
            if (!act) say(s, m, "msg.quatero.learn.again");
            t.hold = 0;
        }
        // This warning uses wardOwnerNear plus half a block, so it starts slightly farther out
        // than the range of the drain multiplier; it repeats every 40 ticks.
        if (si != null && act && si.method_5858(p) <= (c().wardOwnerNear + 0.5) * (c().wardOwnerNear + 0.5))
            if (t.t % 40 == 0) say(s, m, "msg.quatero.learn.near");

        // Pass is checked before the health stop, so a tick that meets both ends in DONE.
        if (t.hold >= c().trialHoldTicks) {
            t.phase = DONE; passed++;
            fieldOff(mw, t);
            say(s, m, "msg.quatero.learn.pass");
            m.pendingResult = Mission.Result.SUCCESS;
            return;
        }
        if (p.method_5805() && p.method_6032() <= p.method_6063() * c().trialStopHp) {
            t.phase = STOP; stopped++;
            fieldOff(mw, t);
            say(s, m, "msg.quatero.learn.stop");
            m.pendingResult = Mission.Result.FAIL;
        }
    }

    // ===== スキルとしての交点 =====

    /** 試験の場の中にいる者への値。師範に近いと倍率がかかる。場の外なら 0。 */
    static float drain(class_1309 le) {
        // Returns the value from the first trial whose field contains the entity; with
        // wardOwnerNear 3, the near multiplier applies within 3 blocks of the instructor.
        if (TRIALS.isEmpty()) return 0f;
        for (Trial t : TRIALS.values()) {
            if (!inside(t, le)) continue;
            float add = c().trialRefinement;
            ShinInstructor si = t.world == null ? null : instructor(t.world, t);
            float d = c().wardOwnerNear;
            if (si != null && si.method_5858(le) <= d * d) add *= c().wardOwnerNearMul;
            return add;
        }
        return 0f;
    }

    // ===== 終局 =====

    static void release(MinecraftServer s, Mission m) {
        Trial t = TRIALS.remove(m.id);
        if (t == null) return;
        if (t.world != null) fieldOff(t.world, t);
        if (t.student != null) {
            // The permission is withdrawn even when the student is offline; the domain is closed
            // and skills are resynced only when they are online.
            GenericSkills.allowWard(t.student, false);
            class_3222 p = s.method_3760().method_14602(t.student);
            if (p != null) {
                // まだ WARD を覚えていなければ張ったままの領域を閉じる。
                if (!GenericSkills.has(p, GenericSkills.Skill.WARD)) SimpleDomain.end(p, false);
                GenericSkills.sync(p, true);
            }
        }
    }

    /** 合格の報酬として WARD を解放する。 */
    static void grant(class_3222 p) {
        // The "learn" switch in SkillBreak suppresses the reward, and the message shows only when
        // unlock reports a change.
        if (SkillBreak.on("learn")) return;
        if (GenericSkills.unlock(p, GenericSkills.Skill.WARD, false)) {
            p.method_7353(class_2561.method_43471("message.quatero.gen.learned")
                    .method_27692(class_124.field_1075), false);
        }
    }

    public static String ledgerKey(UUID studentId) {
        return "learn/ward/" + studentId;
    }

    // ===== HUD =====

    static class_2561 taskLine(Mission m) {
        Trial t = TRIALS.get(m.id);
        // With no trial the line shows TALK; the FIELD line shows whole seconds, so hold 59 of a
        // 200-tick target reads 2 of 10.
        int ph = t == null ? TALK : t.phase;
        return switch (ph) {
            case TALK  -> class_2561.method_43471("hud.quatero.msn.task.learn.talk");
            case RAISE -> class_2561.method_43471("hud.quatero.msn.task.learn.raise");
            case FIELD -> class_2561.method_43469("hud.quatero.msn.task.learn.hold",
                    t.hold / 20, c().trialHoldTicks / 20);
            case DONE  -> class_2561.method_43471("hud.quatero.msn.task.learn.done");
            default    -> class_2561.method_43471("hud.quatero.msn.task.learn.stop");
        };
    }

    /** 場の段階だけゲージを出す。 */
    static int meterMode(Mission m) {
        Trial t = TRIALS.get(m.id);
        return t != null && t.phase == FIELD ? 1 : 0;
    }

    static float meter(Mission m) {
        Trial t = TRIALS.get(m.id);
        // Fraction of the hold target, capped at 1: hold 100 of 200 gives 0.5, and a target of 0
        // or less is treated as 1.
        return t == null ? 0f : Math.min(1f, t.hold / (float) Math.max(1, c().trialHoldTicks));
    }

    static class_2561 reportNote(Mission m) {
        return class_2561.method_43471(m.result == Mission.Result.SUCCESS
                ? "hud.quatero.msn.report.learn.ok" : "hud.quatero.msn.report.learn.no");
    }
}

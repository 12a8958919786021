/*
 * Runs the held reverse-technique channel. press starts it after lock and cursed-energy checks.
 * tick then heals a capped amount each server tick after a windup and charges energy for it, and
 * stop ends it and sets a restart lock. A crouched start also builds a brain-repair timer, which
 * repair resolves as a random roll: success clears burnout and failure kills the player.
 * Per-player flags and timers live in the GenericSkills.State record, tuning comes from the shared
 * SkillConfig, and the static counters total activity across every player.
 */
package net.quatero.skill;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.combat.FightMode;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

/**
 * 反転術式。構えている間、呪力を払って体力を治す。しゃがんで構えれば焼き切れた脳（burnout）の修復も試みる。
 */
public final class Rct {

    private Rct() {
    }

    static SkillConfig c() {
        return GenericSkills.cfg();
    }

    /** 毎秒の治癒量（HP）。 */
    public static float healPerSec(int grade) {
        // Reads the grade's entry, clamped into the table, with 2.5 as fallback; at grade 3 the
        // default table gives 2.5 HP per second, which tick spreads as 0.125 HP per tick.
        return Math.max(0f, SkillConfig.at(c().rctHealPerSec, grade, 2.5f));
    }

    /** 治したHP1単位あたりの消費呪力。 */
    public static float cePerHp(int grade) {
        if (SkillBreak.on("rctce")) return 0f;
        return Math.max(0f, SkillConfig.at(c().rctCePerHp, grade, 28f));
    }

    /** 押下で構え、離すと畳む。 */
    static void press(class_3222 p, boolean down) {
        // rctDown is stored first, on every press and release, because tick stops the channel as
        // soon as it reads false.
        GenericSkills.State s = GenericSkills.state(p);
        s.rctDown = down;
        if (!down) {
            if (s.channel) stop(p, false);
            return;
        }
        if (s.channel) return;
        long now = GenericSkills.now(p);
        if (now < s.rctLockUntil) {
            GenericSkills.deny(p, "wait");
            return;
        }
        JujutsuData j = Techniques.data(p);
        // Parsed as j == null || (ce below rctMinCe && rctce off): missing data always refuses,
        // and low energy refuses unless the rctce switch is on.
        if (j == null || j.ce < c().rctMinCe && !SkillBreak.on("rctce")) {
            GenericSkills.deny(p, "ce");
            return;
        }
        s.channel = true;
        s.rctFrom = now;
        started++;
        Net.anim(p, "gen:rct", 0, false, "gen:rct_hold");
        SkillNet.fx(p, (byte) 3, 0f, 0f);
        play(p, "star_rct", 0.7f, 1.25f);
        // しゃがんで構えたら脳の修復を狙う
        s.rctBrain = p.method_5715();
        // The channel still starts when repair is impossible. The refusal only tells a player who
        // knows the skill whether there is no burnout or the grade is too low, and canRepair in
        // tick keeps the repair timer from advancing.
        if (s.rctBrain && !canRepair(p, j, GenericSkills.grade(p)) && GenericSkills.has(p, GenericSkills.Skill.RCT)) {
            GenericSkills.deny(p, j.burnout <= 0 ? "repair_none" : "repair_grade");
        }
    }

    /** 構え解除（手を離す/被弾/呪力切れ）。再び構えるまで短いロックをかける。 */
    public static void stop(class_3222 p, boolean byHit) {
        GenericSkills.State s = GenericSkills.peek(p);
        if (s == null || !s.channel) return;
        // 脳の修復途中なら先に修復を判定する
        if (s.repairT > 0 && SkillBreak.on("repairstop")) {
            repair(p, Techniques.data(p), s);
            if (!s.channel) return; // 修復失敗で stop 済み
        }
        s.repairT = 0;
        s.channel = false;
        // With the default 10-tick lock, a press within half a second of stopping is refused with
        // wait.
        s.rctLockUntil = GenericSkills.now(p) + c().rctRestartTicks;
        stopped++;
        GenericSkills.releasePose(p);
        SkillNet.fx(p, (byte) 4, byHit ? 1f : 0f, 0f);
    }

    /** サーバtick: 構え中なら毎tick治癒して呪力を消費。 */
    static void tick(class_3222 p, GenericSkills.State s) {
        if (!s.channel) return;
        // Precedence pairs each switch with its own test: a released key always stops, while
        // FightMode.armed being false or the skill being missing stops only when rcthold is off.
        if (!s.rctDown || !FightMode.armed(p) && !SkillBreak.on("rcthold")
                || !GenericSkills.has(p, GenericSkills.Skill.RCT) && !SkillBreak.on("rcthold")) {
            stop(p, false);
            return;
        }
        // elapsed counts from the press, so with rctWindupTicks 6 healing begins once elapsed
        // reaches 6, and the pulse below first fires at elapsed 20.
        long elapsed = GenericSkills.now(p) - s.rctFrom;
        JujutsuData j = Techniques.data(p);
        if (j == null) {
            stop(p, false);
            return;
        }
        if (elapsed < c().rctWindupTicks) return; // ウィンドアップ中は治癒なし
        int g = GenericSkills.grade(p);
        // Heal is capped at the missing health. At full health heal is 0 and no energy is charged,
        // while the repair branch below still runs. At grade 3 with zone factors of 1, 0.125 HP
        // costs j.cost of 0.125 × 28 = 3.5.
        float want = healPerSec(g) / 20f * Combat.zoneRctHeal(p);
        float need = Math.max(0f, p.method_6063() - p.method_6032());
        float heal = Math.min(want, need);
        float ce = j.cost(heal * cePerHp(g)) * Combat.zoneRctCost(p);
        if (heal > 0f) {
            if (j.ce < ce) {
                GenericSkills.deny(p, "ce");
                stop(p, false);
                return;
            }
            j.ce -= ce;
            p.method_6025(heal);
            healed += heal;
            spent += ce;
        }
        // しゃがみ続けている間だけ脳の修復を進める
        boolean brainNow = s.rctBrain && p.method_5715();
        if ((brainNow || SkillBreak.on("repairplain")) && canRepair(p, j, g)) {
            // 修復は1tickごとに呪力を払う。足りなければ構えごと畳む。
            if (!j.tryPay(c().rctRepairCePerTick)) {
                GenericSkills.deny(p, "ce");
                stop(p, false);
                return;
            }
            s.repairT++;
            // With defaults the roll comes after 60 paid ticks, 300 energy in total at 5 per tick.
            if (s.repairT >= c().rctRepairTicks) {
                repair(p, j, s);
                if (!s.channel) return; // 修復失敗で stop 済み
            } else if (s.repairT % 20 == 1) {
                SkillNet.fx(p, (byte) 3, 2f, (float) s.repairT / c().rctRepairTicks); // 修復の進み具合
            }
        } else {
            s.repairT = 0; // しゃがみを解いたら途中の修復は捨てる
        }
        if (elapsed % 20 == 0) {
            SkillNet.fx(p, (byte) 3, 1f, 0f); // 治癒中の脈
            play(p, "star_rct", 0.25f, 1.6f);
        }
    }

    /** 脳の焼き切れ（burnout）を修復できるか（設定グレード以上＋RCT習得）。 */
    public static boolean canRepair(class_3222 p, @Nullable JujutsuData j, int g) {
        return j != null && j.burnout > 0
                && (g >= c().rctRepairGrade || SkillBreak.on("repairgrade"))
                && GenericSkills.has(p, GenericSkills.Skill.RCT);
    }

    /**
     * 脳の修復ロールを強制する試験フック（1回使うと無効に戻る）。
     * 0=必ず失敗／1以上=必ず成功。
     */
    public static int forceRepair = -1;

    /** 脳の修復を判定する。成功なら burnout を戻し、失敗なら構えを解いて死ぬ。 */
    static void repair(class_3222 p, @Nullable JujutsuData j, GenericSkills.State s) {
        // repairT is cleared first so the stop call made on failure does not re-enter this method;
        // with no data nothing is rolled and the channel stays up.
        s.repairT = 0;
        if (j == null) return;
        repairRolls++;
        // 試験フック（forceRepair）優先。無ければ失敗確率で判定。
        boolean fail = forceRepair >= 0 ? forceRepair == 0 : p.method_6051().method_43057() < c().rctBurnoutFailChance;
        forceRepair = -1;
        Quatero.LOG.info("反転術式で脳を治す：{} {}", p.method_5477().getString(), fail ? "失敗（死ぬ）" : "成功");
        if (!fail) {
            j.burnout = 0;
            Techniques.sync(p);
            SkillNet.fx(p, (byte) 3, 3f, 1f); // 修復完了の輪
            play(p, "star_rct", 1.2f, 0.9f);
            p.method_7353(
                    class_2561.method_43471("message.quatero.gen.repaired").method_27692(class_124.field_1075), true);
            GenericSkills.sync(p, true);
            return;
        }
        repairFails++;
        stop(p, false);
        SkillNet.fx(p, (byte) 4, 2f, 0f);
        var src = new class_1282(p.method_37908().method_30349()
                .method_30530(class_7924.field_42534).method_40290(BRAIN));
        float maxHp = p.method_6063();
        // Damage is the larger of 1000 and 100 times max health, e.g. 2000 for 20 max health. If
        // the player still lives, health is zeroed and method_6078 runs with the same brain
        // source.
        p.method_5643(src, Math.max(1000.0f, maxHp * 100.0f));
        if (p.method_5805()) { // ダメージで死ななかったときは直接仕留める
            p.method_6033(0f);
            p.method_6078(src);
        }
    }

    public static final class_5321<class_8110> BRAIN = class_5321.method_29179(class_7924.field_42534,
            Quatero.id("rct_brain"));

    static void play(class_3222 p, String name, float vol, float pitch) {
        // An id with no registered sound falls back to class_3417.field_15045 so something still
        // plays; the null first argument excludes no listener.
        class_3414 se = class_7923.field_41172.method_10223(Quatero.id(name));
        if (se == null) se = class_3417.field_15045;
        p.method_37908().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), se,
                class_3419.field_15248, vol, pitch);
    }

    /** 統計。 */
    public static int started, stopped, repairRolls, repairFails;

    /** 累計治癒HP・消費呪力。 */
    public static double healed, spent;
}

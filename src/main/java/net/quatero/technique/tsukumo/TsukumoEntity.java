/*
 * Drives a server-side NPC that fights with the StarRage technique by sending it the same press
 * and release inputs a player would. The per-tick AI in method_5958 records combat statistics in a
 * per-UUID Mem, fires scheduled releases of held skills, continues combo and whip follow-ups and
 * decides closeNow. SkillGoal throttles decisions with skillCd, tries the black hole first, then
 * asks TsukumoNpcBrain.pick with a View of cooldowns and distances and runs the chosen move in
 * act, which schedules release ticks. Movement is split between HoldGoal, a melee goal gated by
 * closeNow, and RangeGoal, which approaches, circles, waits or backs off using commitT and
 * backoffT.
 */
package net.quatero.technique.tsukumo;

import static net.quatero.jujutsu.Technique.Slot.DOMAIN;
import static net.quatero.jujutsu.Technique.Slot.SKILL_1;
import static net.quatero.jujutsu.Technique.Slot.SKILL_2;
import static net.quatero.jujutsu.Technique.Slot.SKILL_3;
import static net.quatero.jujutsu.Technique.Slot.SKILL_4;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.combat.Combat;
import net.quatero.combat.CombatGoal;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1347;
import net.minecraft.class_1352;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1394;
import net.minecraft.class_1399;
import net.minecraft.class_1400;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_5132;

public class TsukumoEntity extends JujutsuNpc {

    /* ─────────── 엔티티별 / NPC별 쿨타임 ─────────── */

    /**
     * 엔티티 id별 AI 상태
     */
    public static final class Mem {
        /**
         * Long.MIN_VALUE / 4 acts as "never happened": now minus this value stays a huge positive
         * number without overflowing, so every gap check such as W - lastBallAt >=
         * tsukumoNpcBallGap passes before the first real event.
         */
        public long lastBallAt      = Long.MIN_VALUE / 4; // 공 던진 시점
        public long lastBindAt      = Long.MIN_VALUE / 4; // bind 시전 시점
        public long lastTopAt       = Long.MIN_VALUE / 4; // 최상급 주먹 시점
        public long heavyEndAt      = Long.MIN_VALUE / 4; // 강공격 끝난 시점
        /**
         * Counted up on each AI tick with a live target and reset to 0 only after more than 600
         * ticks without one. It is passed to the brain as View.fightTicks.
         */
        public int  fightTicks;                           // 전투 지속 시간
        public int  noTarget;                             // 타겟 없는 틱
        /**
         * Follow-up hits still owed by the AI after a combo or whip starts. act sets each to 2,
         * and method_5958 spends one per tick while that cast runs.
         */
        public int  comboLeft;                            // 추가 콤보
        public int  whipLeft;                             // 추가 채찍
        /**
         * Set when a REVEAL cast starts and cleared together with fightTicks after a long stretch
         * without a target. It is passed to the brain so the reveal is not repeated in the same
         * fight.
         */
        public boolean revealed;                          // 해방 사용 여부
        /**
         * Each is an absolute server tick at which method_5958 sends the release for SKILL_1,
         * SKILL_2 or SKILL_3. The value is reset to -1 right after firing, and the HELD checks use
         * a negative value to mean that no release is planned.
         */
        public long relR = -1, relG = -1, relV = -1;      // 예약된 해방 틱 (-1 = 없음)

        // 통계
        public int statCombos, statFists, statKicks, statBalls, statBinds, statWhips, statWhirls, statReveals, statStances, statWills;
        /**
         * Incremented only when the SKILL_4 press actually turned hHeld on, so presses the
         * technique ignored are not counted.
         */
        public int statLastPress;   // LAST 입력 횟수
        public int statFistLevelMax;
        // 거리별 시간 (틱)
        public int statFightTicks /* 교전 중 */, statBandTicks /* 2~12 */, statCloseTicks /* 2 미만 */, statFarTicks /* 16 초과 */;
    }

    /**
     * Shared across all instances and keyed by entity UUID, so AI state survives whatever the
     * entity object itself does not store. Entries are removed in method_5650 and clearAll.
     */
    static final Map<UUID, Mem> MEM = new HashMap<>();

    /* ─────────── 구조체/ 관리 ─────────── */

    public static Mem mem(UUID id) {
        // Creates a fresh Mem on first lookup, so callers never receive null.
        return MEM.computeIfAbsent(id, u -> new Mem());
    }

    static void clearAll() {
        MEM.clear();
    }

    // 튜닝 캐시
    private TsukumoNpcBrain.Tuning tn;

    /**
     * Ticks left before SkillGoal may pick another move. It starts at 10, so the first pick
     * happens on the tenth tick on which all of SkillGoal's gates pass.
     */
    private int skillCd = 10;
    /**
     * Ticks spent pushing in toward the target. Once it exceeds Tuning.commitMax, RangeGoal
     * switches to backing off.
     */
    private int commitT;
    /**
     * Ticks of retreat still owed. It is set by afterHeavy, by afterHeavyLater or by the commit
     * limit, and counted down only inside RangeGoal.
     */
    private int backoffT;
    private int dodgeCd;
    /**
     * Recomputed every AI tick in method_5958. The melee goal runs only while it is true, and
     * RangeGoal runs only while it is false, so the two never move the entity at the same time.
     */
    private boolean closeNow;

    /* ─────────── 게임 요약 ─────────── */

    // 전용 config 포인터
    static StarRageConfig cfg() {
        return TsukumoModule.CONFIG;
    }

    public Mem mem() {
        return mem(this.method_5667());
    }

    @Override protected QuateroConfig.CombatProfile profile() {
        return cfg().tsukumoNpcStats;
    }

    public static class_5132.class_5133 createAttributes() {
        return baseAttributes(TsukumoModule.CONFIG.tsukumoNpcStats, 40.0);
    }

    private TsukumoNpcBrain.Tuning tn() {
        // The tuning is cached and rebuilt only when the config aggro, passed through method_15363
        // with bounds 0 and 1, no longer equals the cached tn.aggro. A config change therefore
        // takes effect on the next call.
        if (tn == null || tn.aggro != class_3532.method_15363(cfg().tsukumoNpcAggro, 0f, 1f))
            tn = TsukumoNpcBrain.tuning();
        return tn;
    }

    public TsukumoEntity(class_1299<? extends TsukumoEntity> type, class_1937 world) {
        super(type, world);
    }

    @Override protected void method_5959() {
        // The number given with each goal orders it against the other goals in the same selector.
        // HoldGoal is registered at 1 ahead of SkillGoal at 5, the closeNow-gated melee goal at 6
        // and RangeGoal at 7.
        this.field_6201.method_6277(0, new class_1347(this));
        this.field_6185.method_6277(1, new class_1399(this));
        this.field_6185.method_6277(2, new TargetAttackersGoal(this));
        this.field_6185.method_6277(3, new class_1400<>(this, class_1657.class, true));
        this.field_6201.method_6277(1, new HoldGoal());
        this.field_6201.method_6277(5, new SkillGoal());
        this.field_6201.method_6277(6, new CombatGoal(this, 1.15, Quatero.CONFIG.comboReach, this.profile()) {
            // 가까이 붙어 있을 때만 기본 근접전
            @Override public boolean method_6264() {
                return closeNow && super.method_6264();
            }

            @Override public boolean method_6266() {
                return closeNow && super.method_6266();
            }
        });
        this.field_6201.method_6277(7, new RangeGoal());
        this.field_6201.method_6277(8, new class_1394(this, 0.8));
        this.field_6201.method_6277(9, new class_1361(this, class_1657.class, 8.0F));
        this.field_6201.method_6277(10, new class_1376(this));
    }

    // 멱등 세팅
    public void ensureSetup() {
        // Runs every tick from method_5773 and does nothing once the JUJUTSU attachment exists. CE
        // max and the technique are therefore set only on the first eligible tick, and later
        // config changes to tsukumoNpcCeMax do not reach existing entities.
        if (this.method_37908().field_9236 || StarBreak.on("npcsetup")) return;
        if (!this.hasAttached(Quatero.JUJUTSU)) {
            getAttachedOrCreate(Quatero.JUJUTSU).max = cfg().tsukumoNpcCeMax;
            Techniques.set(this, StarRageTechnique.ID);
        }
    }

    @Override public void method_5773() {
        ensureSetup();
        super.method_5773();
    }

    boolean mine() {
        return StarRageTechnique.home(this);
    }

    // 현재 서버 tick
    long now() {
        var s = this.method_5682();
        // Returns 0 when method_5682 is null. Gap checks then compare against 0 rather than a real
        // tick count.
        return s == null ? 0L : s.method_3780();
    }

    // 제거 시 상태 정리
    @Override public void method_5650(class_1297.class_5529 reason) {
        // The Mem entry is dropped only on the side where field_9236 is false and only for reasons
        // where method_31486 returns true. Other removals keep the entry under the same UUID.
        if (!this.method_37908().field_9236 && reason.method_31486())
            MEM.remove(this.method_5667());
        super.method_5650(reason);
    }

    // 지금 올라와 있는 skill 판단하기 위해
    boolean busyNow() {
        return mine() && StarRageTechnique.INSTANCE.busy(this);
    }

    boolean charging() {
        return StarRageTechnique.cast(this) == StarRageTechnique.Cast.CHARGE;
    }

    /* ─────────── tick AI ─────────── */

    @Override protected void method_5958() {
        super.method_5958();
        // All decisions below require the entity to hold its own StarRage technique, as reported
        // by StarRageTechnique.home.
        if (this.method_37908().field_9236 || !mine()) return;

        var M = mem();
        var W = now();
        var t = this.method_5968();
        // The target must be alive and in the same world. Otherwise the tick counts as idle for
        // the noTarget timer.
        boolean hasT = t != null && t.method_5805() && t.method_37908() == this.method_37908();
        if (hasT) {
            M.fightTicks++;
            M.noTarget = 0;
            M.statFightTicks++;
            //update distance time
            double dd = this.method_5739(t);
            if (dd < 2.0)
                M.statCloseTicks++;
            else if (dd <= 12.0)
                M.statBandTicks++;
            if (dd > 16.0)
                M.statFarTicks++;
        } else if (++M.noTarget > 600) {
            // 30초
            M.fightTicks = 0;
            M.revealed = false;
        }
        if (dodgeCd > 0)
            dodgeCd--;

        var d = StarRageTechnique.state(this);

        // 필살
        if (d.cast == StarRageTechnique.Cast.LAST) {
            // While the LAST cast runs, the AI keeps SKILL_4 pressed by re-pressing it whenever
            // hHeld drops. It returns before any other logic so nothing else interrupts this cast.
            if (!d.hHeld) {
                Techniques.input(this, SKILL_4, true, false);
                // This reads the same state object d after the input call, so the count rises only
                // when the press registered.
                if (d.hHeld) M.statLastPress++;
            }
            return;
        }
        // These casts also block the rest of the tick, including scheduled releases, which stay
        // pending until the cast ends.
        if (d.cast == StarRageTechnique.Cast.WILL || d.cast == StarRageTechnique.Cast.COLLAPSE) return;

        // pending 주먹 해방
        if (M.relR >= 0 && W >= M.relR) {
            if (hasT) aimAt(t);

            int fx = d.fists;
            Techniques.input(this, SKILL_1, false, false);
            if (d.fists != fx) {
                M.statFists++;
                M.statFistLevelMax = Math.max(M.statFistLevelMax, d.level);
                afterHeavy();
            }
            M.relR = -1;
        }
        // pending 공 해방
        if (M.relG >= 0 && W >= M.relG) {
            if (hasT) aimAt(t);
            Techniques.input(this, SKILL_2, false, false);
            M.relG = -1;
        }
        // pending 회오리 해방
        if (M.relV >= 0 && W >= M.relV) {
            int wb = d.whirls;
            Techniques.input(this, SKILL_3, false, false);
            M.relV = -1;
            // The backoff starts if the release either switched the cast to WHIRL_RELEASE or
            // raised the whirl count.
            if (d.cast == StarRageTechnique.Cast.WHIRL_RELEASE || d.whirls != wb) afterHeavy();
        }

        // HELD
        if (d.rHeld && M.relR < 0) Techniques.input(this, SKILL_1, false, false);
        if (d.gHeld && M.relG < 0) Techniques.input(this, SKILL_2, false, false);
        if (d.vHeld && M.relV < 0 && d.cast != StarRageTechnique.Cast.WHIP) Techniques.input(this, SKILL_3, false, false);
        if (d.hHeld && d.cast == null) Techniques.input(this, SKILL_4, false, false);

        // 잔여 콤보
        if (d.cast == StarRageTechnique.Cast.COMBO && !d.comboQueued && M.comboLeft > 0 && d.t >= 2) {
            M.comboLeft--;
            if (hasT) aimAt(t);
            Techniques.input(this, SKILL_1, true, false);
            Techniques.input(this, SKILL_1, false, false);
            if (M.comboLeft == 0) afterHeavy();
        }
        // 추가 채찍
        if (d.cast == StarRageTechnique.Cast.WHIP && !d.whipQueued && M.whipLeft > 0 && d.t >= 2) {
            M.whipLeft--;
            if (hasT) aimAt(t);
            Techniques.input(this, SKILL_3, true, false);
            Techniques.input(this, SKILL_3, false, false);
        }

        // 99 is used as the distance without a target, which keeps closeNow false because closeNow
        // also requires hasT.
        var d2 = hasT ? this.method_5739(t) : 99;
        // 콤보/주먹 둘 다 쿨타임이면 기본 근접전
        boolean noneRdy = W < d.ready[StarRageTechnique.CD_COMBO] && W < d.ready[StarRageTechnique.CD_FIST];
        // Plain melee takes over only when both combo (ready[CD_COMBO]) and fist (ready[CD_FIST]) are on
        // cooldown, the target is within 2.4, and no skill or whirl is running.
        closeNow = hasT && d2 < 2.4 && noneRdy && !busyNow() && d.cast != StarRageTechnique.Cast.WHIRL;
    }

    /**
     * 강공격 후 물러남
     */
    void afterHeavy() {
        // comboReady in view and heavyReady in RangeGoal both wait until 12 ticks have passed
        // since this tick. backoffT makes RangeGoal retreat for backoffMax ticks.
        mem().heavyEndAt = now();
        commitT = 0;
        backoffT = tn().backoffMax;
    }

    /* ─────────── action logic ─────────── */

    void aimAt(class_1309 t) {
        aimAt(t.method_5829().method_1005());
    }

    void aimAt(class_243 p) {
        var d = p.method_1020(this.method_33571());
        // The angle from method_15349 of the horizontal offset is converted from radians to
        // degrees and shifted by -90. Pitch uses the vertical offset against the horizontal length
        // and is negated.
        float yaw = (float) (class_3532.method_15349(d.field_1350, d.field_1352) * (180D / Math.PI)) - 90F;
        float pit = (float) -(class_3532.method_15349(d.field_1351, Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350)) * (180D / Math.PI));
        // The same yaw is applied through three setters so body, head and facing all point the
        // same way before a skill input reads the facing direction.
        this.method_36456(yaw);
        this.method_5636(yaw);
        this.method_5847(yaw);
        this.method_36457(pit);
    }

    /**
     * 스킬 시전 중 정지 및 조준
     */
    class HoldGoal extends class_1352 {
        HoldGoal()               { this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }
        /**
         * It steps aside during CHARGE, so RangeGoal can keep the spacing while a charge builds.
         */
        public boolean method_6264() { return busyNow() && !charging(); }
        public boolean method_6266() { return method_6264(); }
        public boolean method_38846() { return true; }
        public void method_6268() {
            // Navigation is stopped on every tick the hold is active, so the entity stands still
            // while casting.
            TsukumoEntity.this.method_5942().method_6340();
            var t = TsukumoEntity.this.method_5968();
            var c = StarRageTechnique.cast(TsukumoEntity.this);
            // KICK, LAST and COLLAPSE keep the facing they started with. Every other cast keeps
            // tracking the target.
            if (t != null && t.method_5805() && c != StarRageTechnique.Cast.KICK && c != StarRageTechnique.Cast.LAST && c != StarRageTechnique.Cast.COLLAPSE)
                aimAt(t);
        }
    }

    /**
     * 스킬 선택
     */
    class SkillGoal extends class_1352 {
        public boolean method_6264() { return true; }
        public boolean method_38846() { return true; }

        public void method_6268() {
            var t = TsukumoEntity.this;
            if (!TsukumoEntity.this.mine()) return;
            var t_pdata = Techniques.data(t);
            var tsc = TsukumoEntity.this.method_5968();
            if (t_pdata == null || tsc == null || !tsc.method_5805() || tsc.method_37908() != t.method_37908()) return;

            var d = StarRageTechnique.state(t);
            if (d.cast == StarRageTechnique.Cast.CHARGE || d.cast == StarRageTechnique.Cast.WHIRL) return;
            // The pick is skipped while any skill input is held, so SkillGoal never presses over
            // an input that method_5958 is about to release.
            if (busyNow() || d.rHeld || d.gHeld || d.vHeld) return; // HoldGoal 소유 재확인

            // skillCd is decremented only after all the gates above pass, so the countdown pauses
            // while casting or without a target. The 3 set below is a fallback that each act
            // branch overrides.
            if (--skillCd > 0) return;
            skillCd = 3;

            // 우선 블랙홀이 -> 주먹/콤보보다 먼저
            if (tryBlackHole(tsc, d)) {
                // A successful black hole blocks new picks for 30 eligible ticks.
                skillCd = 30;
                return;
            }

            act(TsukumoNpcBrain.pick(view(tsc, d), cfg()), tsc, d);
        }
    }

    /**
     * 선택된 행동 실행
     */
    void act(TsukumoNpcBrain.Move m, class_1309 t, StarRageTechnique.State s) {
        var M = mem();
        var c = cfg();
        var W = now();
        // step is the number of ticks each further mass level adds while a skill is held. It is
        // used to turn a target level into a release tick.
        int step = StarRageTechnique.step(this, s);
        switch (m) {
            case STANCE -> {
                int ds_bb = s.stances;
                Techniques.input(this, DOMAIN, true, false);
                Techniques.input(this, DOMAIN, false, false);
                // The stance counter is compared before and after the inputs, so only a stance
                // that actually changed is counted.
                if (s.stances != ds_bb) M.statStances++;
                skillCd = 6;
            }
            case WHIRL -> {
                Techniques.input(this, SKILL_3, true, false);
                if (s.vHeld) {
                    // The target level is 4 when five or more foes are near, otherwise 3, and
                    // never above the config cap or Mass.cap.
                    int tgt = Math.min(near(t) >= 5 ? 4 : 3,
                            Math.min(c.tsukumoNpcMassCap, Mass.cap(this)));
                    // 목표 단계에서 해방
                    M.relV = W + c.massFirstTick + (long)(tgt - 1) * step + 1;
                    M.statWhirls++;
                }
                skillCd = 10;
            }
            case BALL -> {
                aimAt(t);
                Techniques.input(this, SKILL_2, true, false);
                if (s.cast == StarRageTechnique.Cast.BALL) {
                    // 첫 해방 10틱 + 추가 단계당 step
                    int tgt = Math.max(1, TsukumoNpcBrain.massLevel(strongTarget(t), false, false, Mass.cap(this), c) - 1);
                    M.relG = W + 10 + (long) (tgt - 1) * step + 1;
                    M.lastBallAt = W;
                    M.statBalls++;
                }
                skillCd = 10;
            }
            case BIND -> {
                aimAt(t);
                // Unlike BALL, this sends the SKILL_2 press and release with the last argument set
                // to true, so the cast is expected to come out as BIND_CMD.
                Techniques.input(this, SKILL_2, true, true);
                Techniques.input(this, SKILL_2, false, true);
                if (s.cast == StarRageTechnique.Cast.BIND_CMD) {
                    M.lastBindAt = W;
                    M.statBinds++;
                }
                skillCd = 8;
            }
            case KICK -> {
                aimAt(t);
                Techniques.input(this, SKILL_1, true, true);
                Techniques.input(this, SKILL_1, false, true);
                if (s.cast == StarRageTechnique.Cast.KICK) {
                    M.statKicks++;
                    // The kick's backoff is timed from the end of its motion rather than from now.
                    afterHeavyLater();
                }
                skillCd = 6;
            }
            case FIST -> {
                aimAt(t);
                // 일단 press -> 해방은 tick에서
                Techniques.input(this, SKILL_1, true, false);
                if (s.rHeld) {
                    // A top-level fist is allowed only once tsukumoNpcTopMassGap ticks have passed
                    // since the last one. lastTopAt is updated only when the chosen level reaches
                    // the cap and is above tsukumoNpcMassNormal.
                    boolean topOk = W - M.lastTopAt >= c.tsukumoNpcTopMassGap;
                    int tgt = TsukumoNpcBrain.massLevel(strongTarget(t), Bind.boundBy(t, this), topOk, Mass.cap(this), c);
                    if (tgt >= Math.min(c.tsukumoNpcMassCap, Mass.cap(this)) && tgt > c.tsukumoNpcMassNormal) M.lastTopAt = W;
                    // The release tick uses the same formula as WHIRL. method_5958 fires it, and
                    // the punch counts as heavy only if the fist counter moves.
                    M.relR = W + c.massFirstTick + (long) (tgt - 1) * step + 1;
                }
                skillCd = 8;
            }
            case COMBO -> {
                aimAt(t);
                Techniques.input(this, SKILL_1, true, false);
                Techniques.input(this, SKILL_1, false, false);
                if (s.cast == StarRageTechnique.Cast.COMBO) {
                    M.statCombos++;
                    // Two more hits follow the first. method_5958 sends them once the cast is at
                    // least 2 ticks old.
                    M.comboLeft = 2; // 추가 2타
                }
                skillCd = 4;
            }
            case WHIP -> {
                aimAt(t);
                Techniques.input(this, SKILL_3, true, false);
                Techniques.input(this, SKILL_3, false, false);
                if (s.cast == StarRageTechnique.Cast.WHIP) {
                    M.statWhips++;
                    M.whipLeft = 2; // 추가 2타
                }
                skillCd = 6;
            }
            case REVEAL -> {
                aimAt(t);
                Techniques.input(this, SKILL_4, true, false);
                Techniques.input(this, SKILL_4, false, false);
                if (s.cast == StarRageTechnique.Cast.REVEAL) {
                    // revealed is set only if the cast actually started, so a failed press leaves
                    // the brain free to try again.
                    M.revealed = true;
                    M.statReveals++;
                }
                skillCd = 10;
            }
            default -> {}
        }
    }

    /**
     * 킥 모션(17틱) 동안 백오프 연장
     */
    private void afterHeavyLater() {
        // For example, with backoffMax 20, the entity retreats for 37 ticks. heavyEndAt is placed
        // 17 ticks ahead, so the combo gap of 12 ends 29 ticks from now.
        backoffT = tn().backoffMax + 17;
        commitT = 0;
        mem().heavyEndAt = now() + 17;
    }

    /* ─────────── AI view assembly ─────────── */

    TsukumoNpcBrain.View view(class_1309 t, StarRageTechnique.State s) {
        var c = cfg();
        var M = mem();
        var W = now();
        var v = new TsukumoNpcBrain.View();
        v.d = this.method_5739(t);
        v.see = this.method_6057(t);
        // The maximum is floored at 1 so the division cannot be by zero. The result is the health
        // fraction the brain compares against thresholds.
        v.hp = this.method_6032() / Math.max(1f, this.method_6063());
        v.fightTicks = M.fightTicks;
        v.strong = strongTarget(t);
        v.near = near(t);
        v.bound = Bind.boundBy(t, this);
        v.garudaHome = GarudaEntity.canCommand(this, s, false);
        v.free = StarRageTechnique.data(this).garudaFree;
        v.revealed = M.revealed;
        v.hitHeavy = s.fistHits + s.kickHits > 0;
        // 콤보는 강공격 끝나고 12틱 뒤부터
        v.comboReady = W >= s.ready[StarRageTechnique.CD_COMBO] && (W - M.heavyEndAt) >= 12;
        v.fistReady = W >= s.ready[StarRageTechnique.CD_FIST];
        v.kickReady = W >= s.ready[StarRageTechnique.CD_KICK];
        v.ballReady = W >= s.ready[StarRageTechnique.CD_BALL] && (W - M.lastBallAt) >= c.tsukumoNpcBallGap;
        v.bindReady = W >= s.ready[StarRageTechnique.CD_BIND] && (W - M.lastBindAt) >= c.tsukumoNpcBindGap;
        v.whipReady = W >= s.ready[StarRageTechnique.CD_WHIP];
        v.whirlReady = W >= s.ready[StarRageTechnique.CD_WHIRL];
        // Reveal is offered only when the config enables it, when health is more than 0.1 above
        // willHpFrac, and when the black hole would not open right now.
        v.revealReady = c.tsukumoNpcReveal && W >= s.ready[StarRageTechnique.CD_REVEAL]
                && v.hp > c.willHpFrac + 0.1f && !BlackHole.willOpen(this, s);
        return v;
    }

    int near(class_1309 t) {
        // The search box is r wide on both horizontal axes and 3 tall, and the squared-distance
        // check trims it to a sphere. For example, whirlRadius 6 gives r = 3.9 and a limit of
        // 15.21.
        double r = cfg().whirlRadius * 0.65;
        int n = 0;
        for (class_1309 e : this.method_37908().method_8390(class_1309.class,
                this.method_5829().method_1009(r, 3.0, r), e -> foe(e, t)))
            if (e.method_5858(this) <= r * r) n++;
        return n;
    }

    boolean strongTarget(class_1309 t) {
        // All the classification is handed to TsukumoNpcBrain.strong. This method only gathers the
        // player, the method_7337/method_7325 flags, the boss tags and the max health.
        return TsukumoNpcBrain.strong(
                t instanceof class_1657, t instanceof class_1657 p && (p.method_7337() || p.method_7325()),
                t instanceof JujutsuNpc || t.method_5864().method_20210(JujutsuTags.BOSSES)
                        || t.method_5864().method_20210(JujutsuTags.BOSS_BAR),
                t.method_6063(), cfg().tsukumoNpcStrongHp);
    }

    /** 주변 적 판정 */
    boolean foe(class_1309 e, class_1309 main) {
        // The entity itself, dead entities, entities where method_7325 is true and entities
        // StarRageTechnique.mine reports for this NPC never count.
        if (e == this || !e.method_5805() || e.method_7325() || StarRageTechnique.mine(this, e)) return false;
        // Besides the main target, only a class_1308 whose own target is this NPC, or a class_1569
        // instance, counts as a foe.
        if (e != main && !(e instanceof class_1308 m && m.method_5968() == this)
                && !(e instanceof class_1569)) return false;
        return Techniques.canAffect(this, e, true) && !Techniques.ownSummon(this, e);
    }

    // 블랙홀 사용 조건
    boolean blackHoleRule(class_1309 t, float hp) {
        var c = cfg();
        // Without a valid target the distance is 999 and the strong and line-of-sight flags are
        // false, so the brain judges the case with no target.
        boolean has = t != null && t.method_5805() && t.method_37908() == this.method_37908();
        return TsukumoNpcBrain.wantBlackHole(c.tsukumoNpcBlackHole, StarRageTechnique.data(this).lastStandUsed,
                hp, c.tsukumoNpcBlackHoleHp,
                has && strongTarget(t), has ? this.method_5739(t) : 999, c.tsukumoNpcBlackHoleRange,
                has && this.method_6057(t));
    }

    boolean lastStandOk() {
        // Health is passed as 0, so the health condition is checked at its lowest possible value.
        return mine() && blackHoleRule(this.method_5968(), 0f);
    }

    boolean tryBlackHole(class_1309 t, StarRageTechnique.State s) {
        if (!blackHoleRule(t, this.method_6032() / Math.max(1f, this.method_6063()))) return false;
        // Both the rule and BlackHole.willOpen must agree. The result is true only if the press
        // actually started a WILL cast, so a press that did nothing lets SkillGoal fall through to
        // a normal pick.
        if (!BlackHole.willOpen(this, s)) return false;
        aimAt(t);
        Techniques.input(this, SKILL_4, true, false);
        if (s.cast == StarRageTechnique.Cast.WILL) {
            mem().statWills++;
            return true;
        }
        return false;
    }

    /**
     * range move
     */
    class RangeGoal extends class_1352 {
        /**
         * repath throttles navigation calls to one every few ticks. side (+1 or -1) and sideT
         * choose and time the circling direction, and side also decides which way moveAway
         * sidesteps.
         */
        private int repath, side = 1, sideT;

        RangeGoal() { this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }

        public boolean method_6264() {
            var t = TsukumoEntity.this.method_5968();
            // It runs while plain melee is off and either no skill is busy or a charge is
            // building.
            return t != null && t.method_5805() && !closeNow
                    && (!busyNow() || charging());
        }
        public boolean method_6266() { return method_6264(); }
        /**
         * Stopping clears the path and the commit count, so the next approach starts a fresh
         * commit window.
         */
        public void method_6270() { TsukumoEntity.this.method_5942().method_6340(); commitT = 0; }
        public boolean method_38846() { return true; }

        public void method_6268() {
            var t = TsukumoEntity.this.method_5968();
            if (t == null) return;
            TsukumoEntity.this.method_5988().method_6226(t, 30f, 30f);
            var nav = TsukumoEntity.this.method_5942();
            var tn = tn();
            var c = cfg();
            double d = TsukumoEntity.this.method_5739(t);
            var W = now();
            var tsukumoState = StarRageTechnique.state(TsukumoEntity.this);
            // 차지 중 거리 유지
            if (charging()) {
                // While charging, the goal keeps the distance between 2.6 and 3.4, re-pathing at
                // most every 3 ticks and standing still inside that band.
                if (d > 3.4) { if (--repath <= 0) { repath = 3; nav.method_6335(t, 1.3); } }
                else if (d < 2.6) { if (--repath <= 0) { repath = 3; moveAway(t, 0.9); } }
                else nav.method_6340();
                return;
            }
            if (tsukumoState.cast == StarRageTechnique.Cast.WHIRL) {
                // During WHIRL it only closes in when farther than 3.
                if (d > 3.0 && --repath <= 0) { repath = 4; nav.method_6335(t, 1.0); }
                return;
            }
            // 백오프 중 후퇴
            if (backoffT > 0) {
                backoffT--;

                // 너무 가까우면 회피
                if (d < 2.2 && dodgeCd == 0) {
                    var st = Combat.peek(TsukumoEntity.this);
                    if (st == null || st.dodgeCd == 0) {
                        JujutsuNpc.dodge(TsukumoEntity.this, t, 0);
                        dodgeCd = 50;
                    }
                }
                if (--repath <= 0) { repath = 3; moveAway(t, 1.1); }
                return;
            }
            boolean boundT = Bind.boundBy(t, TsukumoEntity.this);
            // 공을 던질 수 있으면 멈춰서 기다림
            var M = TsukumoEntity.this.mem();
            // The entity stands still instead of moving when a ball throw is possible: the ball is
            // off cooldown and past its gap, reformLeft is 0, the garuda exists, the target is 7
            // to 16 away and visible, and it is not bound.
            boolean prefCont = W >= tsukumoState.ready[StarRageTechnique.CD_BALL] && W - M.lastBallAt >= c.tsukumoNpcBallGap
                    && tsukumoState.reformLeft <= 0
                    && StarRageTechnique.garuda(TsukumoEntity.this) != null && d >= 7.0 && d <= 16.0
                    && TsukumoEntity.this.method_6057(t) && !boundT;
            if (prefCont) { nav.method_6340(); return; }
            // toBand
            boolean heavyReady = W >= tsukumoState.ready[StarRageTechnique.CD_FIST] || (W >= tsukumoState.ready[StarRageTechnique.CD_COMBO] && W - M.heavyEndAt >= 12);
            boolean inReach = d > c.comboReach - 0.4 && d <= tn.rangeMax + 6.0;
            // Without a heavy move or a bound target, in range and visible, the goal only manages
            // spacing. It approaches from far away, retreats from too close only when no heavy
            // move is ready, and otherwise circles between rangeMin and rangeMax.
            if (!(heavyReady || boundT) || !inReach || !TsukumoEntity.this.method_6057(t)) {
                commitT = 0;
                if (d > tn.rangeMax + 4 || !TsukumoEntity.this.method_6057(t)) {
                    if (--repath <= 0) { repath = 5; nav.method_6335(t, 1.0); }
                }
                else if (d > tn.rangeMax) { if (--repath <= 0) { repath = 5; nav.method_6335(t, 0.9); } }
                else if (d < tn.rangeMin && !heavyReady) { if (--repath <= 0) { repath = 4; moveAway(t, 1.0); } }
                else circle(t, tn.rangeMin, tn.rangeMax);
                return;
            }
            // commit 카운터 -> backoff
            if (++commitT > tn.commitMax && !boundT) {
                commitT = 0; backoffT = tn.backoffMax; return;
            }
            if (--repath <= 0) { repath = 3; nav.method_6335(t, 1.25); }
        }

        private void circle(class_1309 t, double lo, double hi) {
            // Every 40 or more ticks, with an extra random amount from method_43048(40), the
            // circling side is redrawn. The path is recomputed only every 10 ticks.
            if (--sideT <= 0) { sideT = 40 + TsukumoEntity.this.field_5974.method_43048(40); side = TsukumoEntity.this.field_5974.method_43056() ? 1 : -1; }
            if (--repath > 0) return; repath = 10;
            var b = TsukumoEntity.this.method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
            // If the entity stands almost directly above or below the target, there is no
            // horizontal direction to circle from, so the goal skips this tick.
            if (b.method_1027() < 1.0E-3) return;
            // The goal point sits 0.45 rad further around the target at the current horizontal
            // distance clamped to [lo, hi]. For example, with lo 4 and hi 8, a distance of 10
            // becomes 8.
            double ang = Math.atan2(b.field_1350, b.field_1352) + side * 0.45;
            double dd = Math.max(lo, Math.min(hi, b.method_1033()));
            var pos = t.method_19538().method_1031(Math.cos(ang) * dd, 0, Math.sin(ang) * dd);
            TsukumoEntity.this.method_5942().method_6337(pos.field_1352, pos.field_1351, pos.field_1350, 0.8);
        }

        private void moveAway(class_1309 t, double sp) {
            var b = TsukumoEntity.this.method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
            // When the entity and the target share the same horizontal position, +x is used as the
            // retreat direction.
            if (b.method_1027() < 1.0E-4) b = new class_243(1, 0, 0);
            // The goal is 5 blocks further along the direction away from the target, plus 1.5
            // blocks sideways along (-z, 0, x) signed by side, so the retreat also drifts in the
            // circling direction.
            var away = TsukumoEntity.this.method_19538().method_1019(b.method_1029().method_1021(5.0)).method_1019(new class_243(-b.field_1350, 0, b.field_1352).method_1029().method_1021(side * 1.5));
            TsukumoEntity.this.method_5942().method_6337(away.field_1352, away.field_1351, away.field_1350, sp);
        }
    }
}

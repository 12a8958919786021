/*
 * Holds the tunable numbers of the mission system as public, mutable fields with inline defaults,
 * grouped by the section comments. Nothing here checks ranges or ties fields to each other, so a
 * negative limit or a chance above 1 passes through unchanged to whatever reads it.
 * MissionSpec.solo, for one, reads soloChance through Missions.CONFIG each time it is called.
 */
package net.quatero.survival.mission;

/**
 * 任務制度の調整ツマミ。
 */
public final class MissionConfig {

    // ===== 制度の幅 =====
    public int maxActiveSingle    = 2;  // 一人あたりの同時受注数
    public int maxActiveServer    = 8;  // サーバー全体の同時発生数
    // ===== 時限 =====
    public float successLiftSec   = 15f;
    public float failLiftSec      = 5f;
    public float placeBudgetMs    = 8f;  // 置き換え予算／tick
    public float clearBudgetMs    = 2f;  // 撤去／tick
    public float retreatHoldSec   = 3f;  // 離脱に立ち止まらせる秒数
    public float retreatEdgeRadius = 1.6f;
    public float retreatEdgeHeight = 2.5f;
    public int returnSafeRadius   = 8;   // 帰還先の既定の安全半径
    public float curtainSec       = 3.5f;
    public float curtainMaxSec    = 8f;    // 幕展開の打ち切り
    public int domainFoldWaitTicks = 20;
    public int rescueDelayTicks   = 20;
    public float mundaneVsCurse   = 0.25f;
    public float curseHitCap      = 0.6f;
    public float storyHitCap      = 0.9f;
    /** G0..G6 の制限時間（秒） */
    public int[] timeSec = {480, 600, 720, 720, 900, 900, 900};

    // ===== 受注板 =====
    public int boardOwn   = 3;      // 自等級の枠
    public int boardBelow = 1;      // 一つ下の等級も
    public long boardDayTicks     = 12000L;
    public float warnMinOpenSec   = 2f;
    public float warnHoldSec      = 0f;
    public float acceptHurtCooldownSec = 10f;
    public float offerExpireSec   = 120f;
    public int maxCursesAlive     = 12;
    // ===== 密度 =====
    public int[] threat  = {16, 28, 42, 60, 85, 120, 160};
    public int[] curseCost = {2, 4, 7, 11, 18, 30, 50};
    public int curseCostHaetou    = 1;     // 蝿頭のコスト
    public float curses2Share     = 0.4f;
    public int suspendKeepDays    = 3;
    public float resumeFreezeSec  = 3f;
    public boolean successGuard   = true;
    public float stuckTargetSec   = 30f;
    // ===== 報酬 =====
    public long[] pay   = {50_000L, 120_000L, 250_000L, 500_000L, 1_000_000L, 2_500_000L, 8_000_000L};
    public int[] merit  = {20, 40, 70, 110, 170, 250, 400};
    public float[] payBelowMul    = {1.0f, 0.5f, 0.0f};
    public float failMeritFrac    = 0.5f;
    public float bonusCap         = 0.3f;  // 重ね得の上限
    public float bonusFullClear   = 0.2f;  // 取りこぼし皆無
    public float storyPayMul      = 5f;
    @Deprecated
    public int preGradeMeritDiv   = 5;
    public boolean examRequired   = true;
    public float examPayMul       = 5f;
    public int examRetryDays      = 1;
    // ===== 不在 =====
    public int hostAwayTicks      = 200;
    public float reconnectGraceSec = 60f;
    public int patrolTicks        = 20;
    public float rerollBaseFrac   = 0.1f;

    public float priceMul         = 1.0f;
    public float payMul           = 1.0f;
    public long balanceCap        = 999_900_000_000L;
    public int logKeep            = 50;
    public int paidKeep           = 1024;
    public int missionLogKeep     = 500;

    // ===== パーティー =====
    public int partyMax           = 4;
    public int partyGradeAbove    = 1;
    public float partyCurseMul    = 0.5f;
    public float partyHpMul       = 0.5f;
    public float partyPoolPerExtra = 0.5f;
    public float payContributionSec = 300f;
    public float partyTouchRadius = 8f;
    public float partyInviteSec   = 60f;
    public float partyCallSec     = 60f;
    public float partyGraceSec    = 300f;
    public boolean partyFriendlyFire = false;
    /**
     * MissionSpec.solo compares this against a uniform value in [0,1) drawn from the mission seed.
     * At 0.25, about one in four exorcise missions of grade 3 or higher become solo-only. 0 turns
     * the rule off, and 1 or more makes every such mission solo.
     */
    public float soloChance       = 0.25f;
    public float soloMul          = 1.25f;
    // ===== 縛り（誓い） =====
    public float[] vowMul         = {1.25f, 1.25f, 1.2f, 1.3f, 1.3f};
    public int vowMax             = 2;   // 選べる誓いの数
    // ===== 変異個体 =====
    public float variantChance    = 0.15f;
    public int variantMinGrade    = 1;
    public int variantMax         = 2;
    public float variantMeritFrac = 0.15f;
    public float variantHardTaken = 0.5f;
    public float variantArmedDealt = 1.5f;
    public float variantFastSpeed = 0.35f;
    public float variantSplitHp   = 0.5f;

    /**
     * The three weights sum to 100.
     */
    public int[] kindWeights = {50, 30, 20};
    public float rescueMul        = 1.1f;
    public float retrieveMul      = 1.2f;
    public float trapMul          = 1.2f;
    public float curtainConditionChance = 0.1f;
    public float bonusCivilian    = 0.1f;
    public int[] civilianCount    = {1, 1, 2, 2, 3, 3, 3};
    public int[] civilianHp       = {20, 24, 30, 36, 44, 54, 64};
    public float civilianHitCap   = 0.34f;
    public float civilianSpeed    = 0.32f;
    public float civilianFollowNear = 2.5f;
    public float civilianFollowFar = 7.0f;
    public float civilianCatchUp   = 18.0f;
    public float civilianSaveExtra = 1.4f;
    public float civilianAggroSec  = 1.0f;
    public float civilianAggroRange = 10.0f;
    public float civilianAggroIdle  = 0.6f;
    public float civilianAggroSwitch = 0.25f;
    public float objectSealSec    = 2.0f;
    public float objectEatSec     = 8.0f;
    public float objectCarrySlow  = 0.3f;
    public float objectEatRange   = 1.8f;
    public float objectHintSec    = 2.0f;
    public float[] objectWaveDist = {30.0f, 18.0f, 9.0f};
    public float arenaBudgetMs    = 3.0f;
    public int missionDestruction = 2;
    public float[] recentWeights  = {0.1f, 0.3f, 0.6f, 0.6f, 0.85f, 0.85f, 0.85f, 0.85f};
    public int layoutAvoid        = 4;
    public float dressNoneChance  = 0.2f;
    public float sparseOffFrac    = 0.5f;

}

/*
 * Runs the push-and-pull between domains. A Core holds the arithmetic (rope, shell, hold, time
 * cap) and decides an Outcome each tick. The enclosing Clash instance ties a Core to its domains,
 * areas and two owners, and applies the world side: sounds, packets, freezes, first strikes and
 * the per-shape consequences in end. The start methods build a Clash and register it in the static
 * ACTIVE list, and tickAll drives every entry once per tick. Damage seen by onDamage is stored as
 * a pre-hit total and turned into rope on the next tick. The static bypass flag is shared with the
 * SureHit hook and touch, and init must run first to load the sounds and register both hooks.
 */
package net.quatero.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_8103;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * 領域対決。四つの形（CLOSED_OPEN / CLOSED_CLOSED / SIEGE / OPEN_OPEN）が共通の {@link Core} の上で押し合う。
 */
public final class Clash {

    /**
     * CLOSED_OPEN and SIEGE carry a shell (see shelled), while CLOSED_CLOSED and OPEN_OPEN carry a
     * time cap (see capped). SIEGE ignores both hits and rope.
     */
    public enum Shape { CLOSED_OPEN, CLOSED_CLOSED, SIEGE, OPEN_OPEN }

    /**
     * Each reason's ordinal is written into the clash packet by send, so reordering these
     * constants changes what clients receive.
     */
    public enum EndReason { ROPE, SHELL, HOLD, CAP, CRUSH, FORFEIT, TRIPLE, STOP }

    /** winner: 1 ＝第一の勝ち、-1 ＝後発の勝ち、0 ＝引き分け。 */
    public record Outcome(int winner, EndReason reason) {
    }

    /* ============================================================ Core */

    /** 対決の計算部分。世界には触れない。 */
    public static final class Core {
        /**
         * Fixed for the clash's lifetime. It selects which checks step runs and which consequences
         * end applies.
         */
        public final Shape shape;
        /**
         * Built once by the Clash constructor from the config, so later config edits don't reach a
         * running clash.
         */
        public final Cfg cfg;
        /**
         * Refinement of each side. It weights drift, decides crush, and one of the two (closedRef)
         * divides the shell chip.
         */
        public final float refFirst;
        public final float refLate;
        /**
         * Shell-cut strength that scales chip. Starts pass the opener's shellCut for CLOSED_OPEN
         * and SIEGE, and 1 for the other shapes.
         */
        public final float out;
        /** 第一が閉じた領域の側か。 */
        public final boolean firstClosed;

        /** 綱(-100〜100)。正＝第一優位。 */
        public float rope;
        /**
         * Starts at shellMax and loses one chip every shellEvery steps in shelled shapes. Reaching
         * 0 ends the clash with SHELL.
         */
        public float shell;
        /**
         * Running total of HP each side has lost to hits during the clash. Only hit adds to it, so
         * touches never wear down hold.
         */
        public float lostFirst;
        public float lostLate;
        /**
         * Each owner's max HP after scaleHp. It is the denominator for both hold and push, so a
         * larger pool is pushed less per point of damage.
         */
        public float hFirst;
        public float hLate;
        /**
         * Incremented at the top of step, so the first step sees age 1. Shell pulses land on
         * multiples of shellEvery, and the cap fires once age reaches maxTicks.
         */
        public int age;
        /**
         * Counts shell pulses, including the one that breaks the shell.
         */
        public int pulses;                       // 殻が削られた回数

        public Core(Shape shape, Cfg cfg, float refFirst, float refLate, float out,
                    boolean firstClosed, float hFirst, float hLate) {
            this.shape = shape;
            this.cfg = cfg;
            this.refFirst = refFirst;
            this.refLate = refLate;
            this.out = out;
            this.firstClosed = firstClosed;
            this.hFirst = hFirst;
            this.hLate = hLate;
            // The shell starts full even in capped shapes, where it is never read.
            this.shell = cfg.shellMax();
        }

        /** 閉じた領域側の練度。 */
        public float closedRef() {
            // Picks the refinement that divides the shell chip. With firstClosed false, the late
            // side's refinement is used.
            return firstClosed ? refFirst : refLate;
        }

        public boolean shelled() {
            return shape == Shape.CLOSED_OPEN || shape == Shape.SIEGE;
        }

        public boolean capped() {
            return shape == Shape.CLOSED_CLOSED || shape == Shape.OPEN_OPEN;
        }

        /**
         * 削られた HP を綱へ変える。
         *
         * @return 綱が動いた量。0 なら何も起きていない
         */
        public float hit(boolean onFirst, float lost, boolean blackFlash) {
            // The negated comparison also rejects NaN, so a zero, negative (healed) or undefined
            // loss moves nothing. SIEGE takes no hits at all.
            if (!(lost > 0) || shape == Shape.SIEGE) {
                return 0;
            }
            // A hit on the first owner pulls the rope negative, toward the late side. For example,
            // with hitBase 2, hitScale 50, hitCap 10 and hFirst 40, losing 4 HP gives min(10, 2 +
            // 50·4/40) = 7, so rope drops by 7.
            if (onFirst) {
                lostFirst += lost;
                float d = push(lost, hFirst, blackFlash, cfg);
                rope -= d;
                // The clamp keeps the rope within ±100. step still reads ±100 as a ROPE win.
                rope = Math.max(-100, Math.min(100, rope));
                return d;
            }
            // This is the mirror of the first-owner branch: the late owner's loss is added and
            // pushes the rope positive.
            lostLate += lost;
            float d = push(lost, hLate, blackFlash, cfg);
            rope += d;
            rope = Math.max(-100, Math.min(100, rope));
            return d;
        }

        /**
         * 触即発の一打を綱へ変える。HP は削らず、基本の押し量だけ動かす。
         *
         * @return 綱が動いた量
         */
        public float touch(boolean onFirst, boolean blackFlash) {
            // A touch has no lost HP, so push gives min(hitCap, hitBase), multiplied by bfMul on a
            // black flash. lostFirst and lostLate are left untouched.
            if (shape == Shape.SIEGE) {
                return 0;
            }
            float d = push(0, onFirst ? hFirst : hLate, blackFlash, cfg);
            // The sign follows hit: a touch landing on the first owner moves the rope toward the
            // late side.
            rope = Math.max(-100, Math.min(100, rope + (onFirst ? -d : d)));
            return d;
        }

        /** @return 決着したなら結果、まだなら null */
        @Nullable
        public Outcome step() {
            // Checks run in a fixed order: hold, then shell, then rope, then cap. An earlier check
            // that ends the clash hides the later ones on the same step.
            age++;

            // 維持率が尽きた側の負け。両方尽きれば引き分け
            if (shape != Shape.SIEGE) {
                // With holdFrac 0.5 and hFirst 40, the first side reaches 0 after losing 20 HP. If
                // both sides run out on the same step, the result is a tie rather than a loss.
                float holdF = hold(lostFirst, hFirst, cfg.holdFrac());
                float holdL = hold(lostLate, hLate, cfg.holdFrac());
                if (holdF <= 0 && holdL <= 0) {
                    return new Outcome(0, EndReason.HOLD);
                }
                if (holdF <= 0) {
                    return new Outcome(-1, EndReason.HOLD);
                }
                if (holdL <= 0) {
                    return new Outcome(1, EndReason.HOLD);
                }
                // The rope drifts each step toward whichever side has the larger refinement ×
                // hold. SIEGE skips this, so its rope only moves if something else changes it.
                rope = Math.max(-100, Math.min(100, rope + drift(refFirst, holdF, refLate, holdL, cfg.drift())));
            }

            // 殻は shellEvery 拍ごとに削れる
            if (shelled() && age % cfg.shellEvery() == 0) {
                // The chip size is fixed for the clash, because out and closedRef never change.
                shell -= chip(out, closedRef(), cfg);
                pulses++;
                if (shell <= 0) {
                    shell = 0;
                    // 殻を失った閉じた領域側の負け
                    return new Outcome(firstClosed ? -1 : 1, EndReason.SHELL);
                }
            }

            // SIEGE is excluded here, so a siege can only end through its shell.
            if (shape != Shape.SIEGE) {
                if (rope >= 100) {
                    return new Outcome(1, EndReason.ROPE);
                }
                if (rope <= -100) {
                    return new Outcome(-1, EndReason.ROPE);
                }
            }
            // A rope at exactly ±100 on the cap step has already ended the clash by ROPE above.
            // The cap only decides closer contests, through capWinner.
            if (capped() && age >= cfg.maxTicks()) {
                return new Outcome(capWinner(rope, cfg.tieBand()), EndReason.CAP);
            }
            return null;
        }
    }

    /** Core の設定一式。 */
    public record Cfg(float drift, float hpFloor, float holdFrac, float hitBase, float hitScale,
                      float hitCap, float bfMul, int maxTicks, float tieBand, int tieTicks,
                      float firstRope, int firstStun, float crushRatio, float shellMax,
                      float shellChip, int shellEvery) {

        /**
         * shellEvery is raised to at least 1, so age % shellEvery in step never divides by zero.
         */
        public static Cfg of(QuateroConfig c) {
            return new Cfg(c.clashDrift, c.clashHpFloor, c.clashHoldFrac, c.clashHitBase,
                    c.clashHitScale, c.clashHitCap, c.clashBlackFlashMul, c.clashMaxTicks,
                    c.clashTieBand, c.clashTieTicks, c.clashFirstRope, c.clashFirstStun,
                    c.clashCrushRatio, c.clashShellMax, c.clashShellChip,
                    Math.max(1, c.clashShellEvery));
        }
    }

    /* ============================================================ pure */

    /** 最大 HP に下限をかける。 */
    public static float scaleHp(float hpMax, float floor) {
        // For example, a max HP of 20 with a floor of 40 becomes 40. Values above the floor pass
        // through unchanged.
        return Math.max(hpMax, floor);
    }

    /** 維持率。削られた量が holdFrac * hp に達すると 0。 */
    public static float hold(float lost, float hp, float holdFrac) {
        // With holdFrac 0.5 and hp 40, the limit is 20: losing 10 gives 0.5, and losing 20 or more
        // gives 0. The 0.0001 guard means a zero holdFrac or hp drops hold to 0 on any positive
        // loss.
        return Math.max(0, 1 - lost / Math.max(0.0001f, holdFrac * hp));
    }

    /** 綱の毎拍の動き。練度×維持率の差を大きいほうで割る。 */
    public static float drift(float refFirst, float holdFirst, float refLate, float holdLate, float drift) {
        float f = refFirst * holdFirst;
        float l = refLate * holdLate;
        float denom = Math.max(f, l);
        // With refFirst 3, holdFirst 1, refLate 2 and holdLate 0.5, the weights are 3 and 1, so
        // the result is drift·(3−1)/3 = ⅔ of drift toward the first side. When neither weight is
        // positive, the result is 0.
        return denom <= 0 ? 0 : drift * (f - l) / denom;
    }

    /** 一打の押し量。上限は hitCap、黒閃なら bfMul 倍。 */
    public static float push(float lost, float hp, boolean blackFlash, Cfg cfg) {
        // The damage is taken as a fraction of the victim's scaled HP, so the same loss pushes a
        // big pool less. The black-flash multiplier is applied after the cap, so a flash can
        // exceed hitCap.
        float d = Math.min(cfg.hitCap(), cfg.hitBase() + cfg.hitScale() * lost / Math.max(0.0001f, hp));
        return blackFlash ? d * cfg.bfMul() : d;
    }

    /** 一回で殻が削れる量。 */
    public static float chip(float out, float closedRef, Cfg cfg) {
        // For example, with shellChip 10, out 2 and closedRef 4, each pulse removes 5. A stronger
        // closed side loses less shell per pulse.
        return cfg.shellChip() * out / Math.max(0.0001f, closedRef);
    }

    /** 殻が尽きるまでの削りの回数(上限 10000)。 */
    public static int shellPulses(float out, float closedRef, Cfg cfg) {
        // This simulates step's chipping without touching a Core. With shellMax 100 and a chip of
        // 5, the count is 20. The 10,000 limit stops the loop when the chip is zero or negative.
        float shell = cfg.shellMax();
        int n = 0;
        while (shell > 0 && n < 10_000) {
            shell -= chip(out, closedRef, cfg);
            n++;
        }
        return n;
    }

    /**
     * 第一打。展開の押下時刻の差で決める。
     *
     * @return +1 第一優位 / -1 後手 / 0 同時打ち
     */
    public static int firstMove(long pressFirst, long pressLate, int tieTicks) {
        // With tieTicks 5, presses at 100 (first) and 110 (late) give gap 10, so the result is +1.
        // Any gap within ±5 is a simultaneous press and gives 0.
        long gap = pressLate - pressFirst;
        return gap > tieTicks ? 1 : (gap < -tieTicks ? -1 : 0);
    }

    /** 練度比が crushRatio 以上なら押し合わずに決着する。 */
    public static int crush(float refFirst, float refLate, float crushRatio) {
        // The epsilon lets a ratio that is exactly crushRatio count despite float rounding. With
        // crushRatio 2, refinements of 6 and 3 give 1. A side with zero refinement neither crushes
        // nor is crushed, as long as crushRatio is positive.
        if (refLate > 0 && refFirst / refLate >= crushRatio - 1e-6f) {
            return 1;
        }
        if (refFirst > 0 && refLate / refFirst >= crushRatio - 1e-6f) {
            return -1;
        }
        return 0;
    }

    /** 時間切れの勝者。綱が tieBand の内なら引き分け。 */
    public static int capWinner(float rope, float tieBand) {
        // With tieBand 10, a rope of 9.5 is a tie, and a rope of −12 gives −1 (late wins).
        return Math.abs(rope) < tieBand ? 0 : (rope > 0 ? 1 : -1);
    }

    /**
     * Loads the sound events and registers the two hooks. Until this runs, the S_ fields are null
     * and sound() plays nothing.
     */
    public static void init() {
        S_START = Quatero.sound("clash_start");
        S_PUSH = Quatero.sound("clash_push");
        S_CRACK = Quatero.sound("clash_crack");
        S_SHATTER = Quatero.sound("clash_shatter");
        S_TIE = Quatero.sound("clash_tie");
        S_FIRST = Quatero.sound("clash_first");
        S_OVERWRITE = Quatero.sound("clash_overwrite");
        // 押し合いの場の中では INFO 以外の必中を 0 にする(NaN は関与しない)
        SureHit.register((victim, kind, caster) -> kind != SureHit.Kind.INFO && !bypass && inField(victim) ? 0.0F
                : Float.NaN);
        // The listener always returns true, so it never cancels damage. It only records pre-hit
        // totals for the next tick.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, src, amount) -> {
            onDamage(e, src);
            return true;
        });
    }

    /* ============================================================ registry */

    public static class_3414 S_START;
    /**
     * Assigned by init. sound() skips a null event, so clashes still work without them.
     */
    public static class_3414 S_PUSH;
    public static class_3414 S_CRACK;
    public static class_3414 S_SHATTER;
    public static class_3414 S_TIE;
    public static class_3414 S_FIRST;
    public static class_3414 S_OVERWRITE;

    /**
     * Holds running clashes plus ended CLOSED_OPEN clashes that are still settling. end, dissolve
     * and tick remove entries, which is why loops that can trigger them iterate over a copy.
     */
    static final List<Clash> ACTIVE = new ArrayList<>();
    static boolean bypass; // 第一打の間は必中の遮断と触即発を素通しにする
    /**
     * Increases across the server run and is never reset by clear. The resulting id tags each
     * clash packet.
     */
    private static int nextId = 1;

    /** 押し合いの途中で居なくなり、再接続時に燃え尽きを払う所有者。 */
    static final Set<UUID> OWED = new HashSet<>();

    /* ============================================================ telemetry */

    public static int started;
    /**
     * Counted by end and dissolve. stopAll does not count.
     */
    public static int finished;
    public static int crushed;     // 練度差で即決した回数
    public static int tripled;     // 三つ巴で引き分けにした回数
    public static int logouts;     // 切断で棄権した回数
    public static int folded;      // dissolve で畳んだ回数

    /**
     * The most recent clash started by begin or siege. It is never cleared.
     */
    @Nullable
    public static Clash last;

    /* ============================================================ ctor */

    public final int id = nextId++;
    public final Shape shape;
    public final Core core;
    @Nullable public final DomainManager.Domain host; // 閉じた領域(OPEN_OPEN では null)
    @Nullable public final DomainManager.Area area;   // 簡易領域(OPEN_OPEN では第一)
    @Nullable public final DomainManager.Area lateArea;
    @Nullable public final DomainManager.Domain pending; // CLOSED_CLOSED の後発の領域
    /**
     * The side that Outcome winner 1 and a positive rope refer to.
     */
    public final UUID firstOwner;
    public final UUID lateOwner;
    public final class_2960 firstTech;
    public final class_2960 lateTech;
    /**
     * The two press times feed firstMove in begin.
     */
    public final long pressFirst;
    public final long pressLate;
    /**
     * Captured at construction. In end, only a player side can be added to OWED.
     */
    public final boolean firstPlayer;
    public final boolean latePlayer;

    public int advantage; // +1 第一優位 / -1 後手 / 0 同時打ち
    /**
     * Set once by end, dissolve or stopAll, and encoded into every later packet.
     */
    @Nullable public Outcome result;
    @Nullable public DomainManager.Domain handed; // 上書きに勝ったときに引き渡された領域
    /**
     * Once true, tick only handles the settling wait, and end returns immediately on any repeat
     * call.
     */
    boolean ended;
    boolean settling; // CLOSED_OPEN で開いている側が勝ったとき、簡易領域が落ち着くまで残す

    /**
     * Counts consecutive ticks in which the owner can't be found, and resets to 0 when they
     * reappear. More than 40 such ticks is a forfeit.
     */
    private int awayFirst;
    private int awayLate;
    /**
     * The highest crack stage already sounded, from 0 to 5, so each stage plays once.
     */
    private int crackStage;
    /**
     * Ticks spent settling. It ends the wait after 80.
     */
    private int settleWait;

    /** 被弾直前の HP＋吸収量。次の tick で差分を綱へ変える。 */
    private float beforeFirst = Float.NaN;
    /**
     * NaN means no qualifying hit has landed this tick. onDamage stores only the first pre-hit
     * total, and tick clears it back to NaN.
     */
    private float beforeLate = Float.NaN;
    private boolean bfFirst;                 // この拍の被弾に黒閃があったか
    private boolean bfLate;

    /**
     * Counts hits and touches that landed on the first owner, not hits they dealt.
     */
    public int hitsFirst;
    public int hitsLate;
    public int touches;                      // 触即発の回数

    // 最後に触即発を受けた tick
    private long touchFirst = -4611686018427387904L;
    /**
     * Starts far below any server tick, so each side's first touch always passes the
     * clashTouchEvery check.
     */
    private long touchLate = -4611686018427387904L;

    /** 前回送信した相手。 */
    public final Set<UUID> sentLast = new HashSet<>();

    /**
     * The owners are looked up once to fix the player flags and HP pools. An owner who can't be
     * found counts as 20 before the floor is applied.
     */
    private Clash(Shape shape, @Nullable DomainManager.Domain host, @Nullable DomainManager.Area area,
                  @Nullable DomainManager.Area lateArea, @Nullable DomainManager.Domain pending,
                  UUID firstOwner, UUID lateOwner, class_2960 firstTech, class_2960 lateTech,
                  float refFirst, float refLate, float out, boolean firstClosed,
                  long pressFirst, long pressLate, MinecraftServer server) {
        this.shape = shape;
        this.host = host;
        this.area = area;
        this.lateArea = lateArea;
        this.pending = pending;
        this.firstOwner = firstOwner;
        this.lateOwner = lateOwner;
        this.firstTech = firstTech;
        this.lateTech = lateTech;
        this.pressFirst = pressFirst;
        this.pressLate = pressLate;

        // Reads the config at construction time, so every Core gets its own snapshot.
        Cfg cfg = Cfg.of(Quatero.CONFIG);
        class_1309 first = DomainManager.ownerOf(server, firstOwner);
        class_1309 late = DomainManager.ownerOf(server, lateOwner);
        this.firstPlayer = first instanceof class_1657;
        this.latePlayer = late instanceof class_1657;

        // Each side's method_6063 value is raised to hpFloor by scaleHp, and the result becomes
        // hFirst and hLate.
        this.core = new Core(shape, cfg, refFirst, refLate, out, firstClosed,
                scaleHp(first != null ? first.method_6063() : 20f, cfg.hpFloor()),
                scaleHp(late != null ? late.method_6063() : 20f, cfg.hpFloor()));
    }

    /* ============================================================ start */

    /** 領域 vs 簡易領域。 */
    static void closedOpen(DomainManager.Domain host, DomainManager.Area opener, boolean openerFirst,
                           MinecraftServer server) {
        // An opener without rules starts no clash.
        var ro = opener.rules();
        if (ro == null) {
            return;
        }
        // openerFirst chooses who is first by argument order, and firstClosed is its negation.
        // Either way, out is the opener's shellCut.
        Clash c = openerFirst
                ? new Clash(Shape.CLOSED_OPEN, host, opener, null, null,
                opener.owner(), host.owner, ro.technique(), host.rules.technique(),
                ro.refinement(), host.rules.refinement(), ro.shellCut(), false,
                opener.pressedAt(), host.pressedAt, server)
                : new Clash(Shape.CLOSED_OPEN, host, opener, null, null,
                host.owner, opener.owner(), host.rules.technique(), ro.technique(),
                host.rules.refinement(), ro.refinement(), ro.shellCut(), true,
                host.pressedAt, opener.pressedAt(), server);
        c.begin(server);
    }

    /** 領域 vs 領域。上書きに勝てば引き渡された領域を、そうでなければ後発の領域を返す。 */
    static DomainManager.Domain closedClosed(DomainManager.Domain host, class_1309 owner, class_1297 anchor,
                                             double radius, DomainManager.Rules rules,
                                             MinecraftServer server) {
        // The challenger's domain is built as pending. The host is always first and the closed
        // side, and out is fixed at 1.
        DomainManager.Domain pending = DomainManager.pending(host, owner, anchor, radius, rules);
        Clash c = new Clash(Shape.CLOSED_CLOSED, host, null, null, pending,
                host.owner, owner.method_5667(), host.rules.technique(), rules.technique(),
                host.rules.refinement(), rules.refinement(), 1, true,
                host.pressedAt, pending.pressedAt, server);
        c.begin(server);
        // begin can end the clash at once only by crush. handed is non-null only if that crush
        // went to the challenger. Otherwise the caller receives pending, and any later handover is
        // not reflected in this return value.
        return c.handed != null ? c.handed : pending;
    }

    /** 簡易領域どうし。 */
    static void openOpen(DomainManager.Area a, DomainManager.Area b, MinecraftServer server) {
        // Area a becomes first and b becomes late. Either area lacking rules starts nothing.
        var ra = a.rules();
        var rb = b.rules();
        if (ra == null || rb == null) {
            return;
        }
        new Clash(Shape.OPEN_OPEN, null, a, b, null,
                a.owner(), b.owner(), ra.technique(), rb.technique(),
                ra.refinement(), rb.refinement(), 1, false,
                a.pressedAt(), b.pressedAt(), server).begin(server);
    }

    /** 領域への外からの包囲。一つの領域につき一本だけ。 */
    static void siege(DomainManager.Domain field, DomainManager.Area intruder, MinecraftServer server) {
        // A domain already under siege, or an intruder without rules, is ignored.
        var ro = intruder.rules();
        if (ro == null || besieged(field) != null) {
            return;
        }
        Clash c = new Clash(Shape.SIEGE, field, intruder, null, null,
                intruder.owner(), field.owner, ro.technique(), field.rules.technique(),
                ro.refinement(), field.rules.refinement(), ro.shellCut(), false,
                intruder.pressedAt(), field.pressedAt, server);
        // A siege skips begin: no crush test, no pause, no freeze, no first strike and no start
        // sound, so advantage stays 0.
        ACTIVE.add(c);
        last = c;
        started++;
        c.exterior();
        c.send(server);
    }

    /**
     * Registers before the crush test, so a crushed clash is still counted as started and reported
     * through end.
     */
    private void begin(MinecraftServer server) {
        ACTIVE.add(this);
        last = this;
        started++;

        Cfg cfg = core.cfg;

        // 練度差が大きければ押し合わずに決着
        int crush = crush(core.refFirst, core.refLate, cfg.crushRatio());
        // The favoured side strikes first, then the clash ends with CRUSH. end undoes nothing
        // here, because the pause and freeze have not been applied yet.
        if (crush != 0) {
            crushed++;
            strike(crush, server);
            end(new Outcome(crush, EndReason.CRUSH), server);
            return;
        }

        // The host stays paused until end, dissolve, stopAll or the tickAll error path clears it.
        if (host != null) {
            host.paused = true;
            host.rules.onClashStart(host, server);
        }
        freeze(true);
        exterior();

        // Example: with firstRope 20 and advantage −1, the rope opens at −20 and the first owner
        // is struck by the late side's technique.
        advantage = firstMove(pressFirst, pressLate, cfg.tieTicks());
        if (advantage != 0) {
            core.rope += advantage * cfg.firstRope();
            strike(advantage, server);
        }

        // The opening packet also carries the starting rope and advantage.
        sound(server, S_START, 2.5f, 1f);
        send(server);
    }

    /** 押し合いの間、簡易領域を止める。 */
    private void freeze(boolean on) {
        // Areas whose rules are gone are skipped, both when freezing and when unfreezing.
        if (area != null && area.rules() != null) {
            area.rules().freeze(on);
        }
        if (lateArea != null && lateArea.rules() != null) {
            lateArea.rules().freeze(on);
        }
    }

    /** 有利な側の術で不利な側の所有者を打つ。side > 0 なら後発が打たれる。 */
    private void strike(int side, MinecraftServer server) {
        // side > 0 means the first side is favoured, so the late owner is the target. A missing
        // owner or one failing method_5805 gets no strike and no sound.
        class_1309 owner = DomainManager.ownerOf(server, side > 0 ? lateOwner : firstOwner);
        if (owner == null || !owner.method_5805()) {
            return;
        }
        // The static flag makes the SureHit hook and touch let this strike through. The finally
        // block resets it even if firstStrike throws.
        bypass = true;
        try {
            switch (shape) {
                case CLOSED_CLOSED -> {
                    if (side > 0) {
                        host.rules.firstStrike(host, owner, server);
                    } else if (pending != null) {
                        pending.rules.firstStrike(pending, owner, server);
                    }
                }
                case OPEN_OPEN -> {
                    DomainManager.Area ar = side > 0 ? area : lateArea;
                    if (ar != null && ar.rules() != null) {
                        ar.rules().firstStrike(owner);
                    }
                }
                default -> {
                    // This branch covers CLOSED_OPEN. hostFirst is true when the favoured side is
                    // the closed one, for example side +1 with firstClosed true.
                    boolean hostFirst = (side > 0) == core.firstClosed;
                    if (hostFirst) {
                        host.rules.firstStrike(host, owner, server);
                    } else if (area != null && area.rules() != null) {
                        area.rules().firstStrike(owner);
                    }
                }
            }
        } finally {
            bypass = false;
        }
        sound(server, S_FIRST, 2f, 1f);
    }

    /* ============================================================ tick */

    static void tickAll(MinecraftServer server) {
        // Iterates over a copy because tick can remove the clash. A failing clash is unpaused,
        // unfrozen and dropped without a result, a final packet or an end log.
        if (ACTIVE.isEmpty()) {
            return;
        }
        for (Clash c : new ArrayList<>(ACTIVE)) {
            try {
                c.tick(server);
            } catch (RuntimeException e) {
                Quatero.LOG.error("押し合い {} で失敗した（片付ける）", c.id, e);
                if (c.host != null) {
                    c.host.paused = false;
                }
                c.freeze(false);
                c.exteriorEnd(false);
                ACTIVE.remove(c);
            }
        }
    }

    /**
     * The host is alive only while it is still its owner's registered domain, so a replaced domain
     * counts as lost.
     */
    private boolean hostAlive() {
        return host != null && DomainManager.owned(host.owner) == host;
    }

    private static boolean alive(@Nullable DomainManager.Area area) {
        // The area must still have live rules, still be its owner's OPEN entry, and its anchor
        // must not report method_31481.
        return area != null && area.rules() != null && area.rules().alive()
                && DomainManager.OPEN.get(area.owner()) == area && !area.anchor().method_31481();
    }

    private boolean areaAlive() {
        return alive(area);
    }

    private static boolean within(DomainManager.Area a, class_1297 e) {
        // Compares squared distance with the squared radius. An entity in another world is never
        // within.
        return e.method_37908() == a.world() && e.method_5707(a.center()) <= a.radius() * a.radius();
    }

    private void tick(MinecraftServer server) {
        // An ended CLOSED_OPEN clash lingers until its host is gone and the area has died, reports
        // settled, or 80 ticks have passed.
        if (ended) {
            // 簡易領域が落ち着くか 80 tick 経つまで残す
            if (settling && !hostAlive() && (!areaAlive() || area.rules().settle(server) || ++settleWait > 80)) {
                settling = false;
                ACTIVE.remove(this);
            }
            return;
        }

        // 包囲は領域か簡易領域が消えるか、離れすぎたら結果なしで終わる
        if (shape == Shape.SIEGE) {
            // Losing either domain, or the area's centre moving more than the area radius from the
            // host centre, drops the siege with no Outcome. The final packet then carries result
            // code 0.
            boolean bgLost = !hostAlive() || !areaAlive()
                    || area.center().method_1022(host.center) > area.radius();
            if (bgLost) {
                exteriorEnd(false);
                ACTIVE.remove(this);
                send(server, true);
                return;
            }
            Outcome o = core.step();
            if (o != null) {
                end(o, server);
                return;
            } else {
                crackFx(server);
                exterior();
            }
            // Regular packets go out every fourth tick. crackFx sends extra ones on each new crack
            // stage.
            if (core.age % 4 == 0) {
                send(server);
            }
            return;
        }

        // Each Lost flag is only meaningful when its object exists, so a null host or area never
        // counts as lost.
        boolean hostLost = host != null && !hostAlive();
        boolean areaLost = area != null && !areaAlive();
        boolean lateAreaLost = lateArea != null && !alive(lateArea);

        class_1309 first = DomainManager.ownerOf(server, firstOwner);
        class_1309 late = DomainManager.ownerOf(server, lateOwner);
        // A dead or method_7325 owner forfeits at once. An owner who can't be found forfeits only
        // after 40 consecutive ticks, which tolerates brief lookups that return nothing.
        awayFirst = first == null ? awayFirst + 1 : 0;
        awayLate = late == null ? awayLate + 1 : 0;
        boolean firstLost = (first != null && (!first.method_5805() || first.method_7325()))
                || awayFirst > 40;
        boolean lateLost = (late != null && (!late.method_5805() || late.method_7325()))
                || awayLate > 40;

        switch (shape) {
            case CLOSED_CLOSED -> {
                if (hostLost) {
                    firstLost = true;
                }
            }
            case OPEN_OPEN -> {
                // In OPEN_OPEN, an owner who steps outside their own area radius forfeits, as does
                // one whose area has died.
                if (areaLost || (first != null && !within(area, first))) {
                    firstLost = true;
                }
                if (lateAreaLost || (late != null && !within(lateArea, late))) {
                    lateLost = true;
                }
            }
            // In CLOSED_OPEN, a lost host counts against the closed side and a lost area against
            // the open side, whichever of first or late each one is.
            default -> {
                if (hostLost) {
                    if (core.firstClosed) {
                        firstLost = true;
                    } else {
                        lateLost = true;
                    }
                }
                if (areaLost) {
                    if (core.firstClosed) {
                        lateLost = true;
                    } else {
                        firstLost = true;
                    }
                }
            }
        }

        // 譲る領域は閉じた側の負けにする
        if (host != null && !hostLost && host.rules.yields()) {
            if (shape == Shape.CLOSED_CLOSED || core.firstClosed) {
                firstLost = true;
            } else {
                lateLost = true;
            }
        }

        // If both sides lost on the same tick, the result is a tie.
        if (firstLost || lateLost) {
            end(new Outcome(
                    firstLost && lateLost ? 0 : (firstLost ? -1 : 1),
                    EndReason.FORFEIT), server);
            return;
        }

        // 被弾前の HP から削れた分を綱へ変える
        if (!Float.isNaN(beforeFirst) && first != null) {
            // The loss is the stored total minus the current method_6032 + method_6067, so damage
            // absorbed by method_6067 also counts. A push of 5 or more plays the push sound.
            float lost = beforeFirst - (first.method_6032() + first.method_6067());
            float d = core.hit(true, lost, bfFirst);
            if (d > 0) {
                hitsFirst++;
                if (d >= 5) {
                    sound(server, S_PUSH, 1.6f, 1f);
                }
            }
        }
        if (!Float.isNaN(beforeLate) && late != null) {
            float lost = beforeLate - (late.method_6032() + late.method_6067());
            float d = core.hit(false, lost, bfLate);
            if (d > 0) {
                hitsLate++;
                if (d >= 5) {
                    sound(server, S_PUSH, 1.6f, 1f);
                }
            }
        }
        // Clearing here means the next tick only converts hits recorded after this point.
        beforeFirst = beforeLate = Float.NaN;
        bfFirst = bfLate = false;

        // Forfeits were settled above, so step only runs once both sides are still present.
        Outcome o = core.step();
        if (o != null) {
            end(o, server);
            return;
        }
        crackFx(server);
        exterior();
        if (core.age % 4 == 0) {
            send(server);
        }
    }

    /** 領域の外殻へ押し合いの状態を渡す。 */
    private void exterior() {
        // Does nothing unless the host anchor is a DomainAnchor. Mode is 2 for a siege and 1
        // otherwise.
        if (host == null || !(host.anchor instanceof DomainAnchor a)) {
            return;
        }
        byte mode = shape == Shape.SIEGE ? (byte) 2 : (byte) 1;
        boolean closedSide = shape == Shape.CLOSED_CLOSED || core.firstClosed;
        // This is the fraction already removed: a shell of 25 out of 100 gives 0.75. send reports
        // the remaining fraction instead.
        float shellFrac = core.shelled()
                ? 1f - core.shell / Math.max(0.0001f, core.cfg.shellMax()) : 0f;
        // The rope is flipped so that positive always means the closed side leads. The technique
        // passed is the opposing side's.
        a.clash(mode, shellFrac, (closedSide ? 1 : -1) * core.rope / 100f,
                closedSide ? lateTech : firstTech);
    }

    private void exteriorEnd(boolean brokeToWorld) {
        if (host != null && host.anchor instanceof DomainAnchor a) {
            a.clashEnded(brokeToWorld);
        }
    }

    /** 殻の削れを 5 段階でひびとして鳴らす。 */
    private void crackFx(MinecraftServer server) {
        // The stage is the removed fraction × 5, truncated. A shell of 55 out of 100 gives 0.45·5
        // = 2.25, so stage 2. Pitch rises by 0.05 per stage.
        if (!core.shelled()) {
            return;
        }
        int stage = (int) ((core.cfg.shellMax() - core.shell) / Math.max(0.0001f, core.cfg.shellMax()) * 5f);
        if (stage > crackStage) {
            crackStage = stage;
            sound(server, S_CRACK, 2f, 0.9f + 0.05f * stage);
            send(server);
        }
    }

    /* ============================================================ end */

    void end(Outcome o, MinecraftServer server) {
        // The guard makes end idempotent, so triple, onDisconnect and tick can race without
        // applying consequences twice.
        if (ended) {
            return;
        }
        ended = true;
        result = o;
        finished++;

        if (host != null) {
            host.paused = false;
        }
        // Liveness is sampled before any rules callback runs, because those callbacks can remove
        // the domain or area.
        boolean hostAlive = hostAlive();
        boolean areaAlive = areaAlive();
        freeze(false);
        // Only a shell break reports brokeToWorld to the anchor.
        exteriorEnd(o.reason() == EndReason.SHELL);

        // The default sound is shatter. Ties use the tie sound, crushes use overwrite, and a
        // successful CLOSED_CLOSED handover switches to overwrite below.
        class_3414 s = o.winner() == 0 ? S_TIE
                : (o.reason() == EndReason.CRUSH ? S_OVERWRITE : S_SHATTER);

        switch (shape) {
            // The host is always first here. If the host wins, the challenger's pending domain is
            // aborted. A tie breaks the host and aborts pending.
            case CLOSED_CLOSED -> {
                class_1309 challenger = DomainManager.ownerOf(server, lateOwner);
                if (o.winner() > 0) {
                    if (pending != null) {
                        pending.rules.onAbort(server, challenger);
                    }
                    if (hostAlive) {
                        host.rules.onWin(host, server);
                    }
                } else if (o.winner() < 0) {
                    // 上書き成立。領域を後発へ引き渡す
                    if (hostAlive && pending != null) {
                        // The handover happens only if the host is still alive and pending exists.
                        // Otherwise a late win leaves nothing to hand over.
                        handed = DomainManager.handOver(host, lateOwner, pending.rules, server, pending.pressedAt);
                        pending.rules.onWin(handed, server);
                        s = S_OVERWRITE;
                    }
                } else {
                    if (hostAlive) {
                        host.rules.onBroken(host, server);
                    }
                    if (pending != null) {
                        pending.rules.onAbort(server, challenger);
                    }
                }
            }
            // The loser's area is lost, and on a tie both areas are. The late area's liveness is
            // sampled here, right before use.
            case OPEN_OPEN -> {
                boolean la = alive(lateArea);
                if (o.winner() <= 0 && areaAlive) {
                    area.rules().lose(server);
                }
                if (o.winner() >= 0 && la) {
                    lateArea.rules().lose(server);
                }
            }
            case CLOSED_OPEN -> {
                // closedWin is true when the winning side is the closed one. For example, winner
                // −1 with firstClosed false.
                boolean closedWin = o.winner() != 0 && (o.winner() > 0) == core.firstClosed;
                if (o.winner() == 0) {
                    if (hostAlive) {
                        host.rules.onBroken(host, server);
                    }
                    if (areaAlive) {
                        area.rules().lose(server);
                    }
                } else if (closedWin) {
                    if (areaAlive) {
                        area.rules().lose(server);
                    }
                    if (hostAlive) {
                        host.rules.onWin(host, server);
                    }
                } else {
                    if (hostAlive) {
                        host.rules.onBroken(host, server);
                    }
                    if (areaAlive) {
                        settling = true;
                    }
                }
            }
            // Core.step can only end a siege by SHELL, and triple and onDisconnect skip sieges. A
            // broken shell breaks the host.
            case SIEGE -> {
                if (o.reason() == EndReason.SHELL && hostAlive) {
                    host.rules.onBroken(host, server);
                }
            }
            default -> {
            }
        }

        // 負けた側が不在なら、再接続時に燃え尽きを払わせる
        if (o.reason() != EndReason.STOP) {
            // A losing or tied player side that uses a burn-out technique and is offline right now
            // is recorded in OWED. onJoin then charges the burnout.
            if (o.winner() <= 0 && firstPlayer && DomainManager.burnsOut(firstTech)
                    && DomainManager.ownerOf(server, firstOwner) == null) {
                OWED.add(firstOwner);
            }
            if (o.winner() >= 0 && latePlayer && DomainManager.burnsOut(lateTech)
                    && DomainManager.ownerOf(server, lateOwner) == null) {
                OWED.add(lateOwner);
            }
        }

        // The final packet sets the end flag and carries the Outcome.
        sound(server, s, 3f, 1f);
        send(server, true);
        // A settling clash stays in ACTIVE so tick can release it later.
        if (!settling) {
            ACTIVE.remove(this);
        }

        Quatero.LOG.info("CLASH {} end shape={} winner={} reason={} age={} rope={} shell={}",
                id, shape, o.winner(), o.reason(), core.age,
                String.format(Locale.ROOT, "%.1f", core.rope),
                String.format(Locale.ROOT, "%.1f", core.shell));
    }

    /** 三人目が割り込んだ押し合いを引き分けで終わらせる。 */
    static void triple(@Nullable DomainManager.Domain field, MinecraftServer server) {
        // Same as the two-argument form with no area.
        triple(field, null, server);
    }

    static void triple(@Nullable DomainManager.Domain field, @Nullable DomainManager.Area area,
                       MinecraftServer server) {
        // Any running non-siege clash whose host is this domain, or whose owners include this
        // area's owner, ends as a TRIPLE tie.
        for (Clash c : new ArrayList<>(ACTIVE)) {
            if (c.ended || c.shape == Shape.SIEGE) {
                continue;
            }
            boolean inIt = (field != null && c.host == field)
                    || (area != null && c.involves(area.owner()));
            if (inIt) {
                tripled++;
                c.end(new Outcome(0, EndReason.TRIPLE), server);
            }
        }
    }

    /** サーバー停止時に全押し合いを結果なしで畳む。 */
    static void stopAll(MinecraftServer server) {
        // Unlike end, this applies no rules callbacks, sounds, packets, OWED entries or counters.
        // Because nothing is removed inside the loop, iterating ACTIVE directly is fine.
        for (Clash c : ACTIVE) {
            c.ended = true;
            c.result = new Outcome(0, EndReason.STOP);
            if (c.host != null) {
                c.host.paused = false;
            }
            c.freeze(false);
            c.exteriorEnd(false);
        }
        ACTIVE.clear();
    }

    static void clear() {
        // Counters, last and nextId are left as they are.
        ACTIVE.clear();
        OWED.clear();
        bypass = false;
    }

    boolean touches(Collection<DomainManager.Domain> domains, Collection<DomainManager.Area> areas) {
        // True when this clash uses any of the given domains or areas.
        return (host != null && domains.contains(host))
                || (area != null && areas.contains(area))
                || (lateArea != null && areas.contains(lateArea));
    }

    /** この押し合いの領域と簡易領域を集める。 */
    void foldInto(Collection<DomainManager.Domain> domains, Collection<DomainManager.Area> areas) {
        // A host that is no longer alive is left out. Areas are added whether alive or not.
        if (host != null && hostAlive()) {
            domains.add(host);
        }
        if (area != null) {
            areas.add(area);
        }
        if (lateArea != null) {
            areas.add(lateArea);
        }
    }

    /** 押し合いを結果なし(STOP)で畳んで外す。 */
    void dissolve(MinecraftServer server) {
        // settling is cleared first, so even a settling clash is removed. An already ended clash
        // skips the teardown and is only removed.
        settling = false;
        if (!ended) {
            ended = true;
            result = new Outcome(0, EndReason.STOP);
            finished++;
            folded++;
            if (host != null) {
                host.paused = false;
            }
            freeze(false);
            exteriorEnd(false);
            send(server, true);
            Quatero.LOG.info("CLASH {} folded shape={} age={} rope={}",
                    id, shape, core.age, String.format(Locale.ROOT, "%.1f", core.rope));
        }
        ACTIVE.remove(this);
    }

    /** 切断した側の棄権負け。燃え尽きる術ならその場で燃え尽きを払う。 */
    public static void onDisconnect(class_3222 player) {
        // Each clash involving the leaving player ends in a forfeit for that side. The burnout is
        // charged immediately, while the player object is still at hand.
        if (ACTIVE.isEmpty()) {
            return;
        }
        MinecraftServer server = player.method_5682();
        UUID u = player.method_5667();
        for (Clash c : new ArrayList<>(ACTIVE)) {
            if (c.ended || c.shape == Shape.SIEGE || !c.involves(u)) {
                continue;
            }
            // The leaving player's side loses: −1 if they were first, 1 otherwise.
            c.end(new Outcome(c.firstOwner.equals(u) ? -1 : 1, EndReason.FORFEIT), server);
            class_2960 tech = c.firstOwner.equals(u) ? c.firstTech : c.lateTech;
            if (DomainManager.burnsOut(tech)) {
                Techniques.burnout(player);
            }
            logouts++;
        }
    }

    /** 不在の間に負けた燃え尽きを払わせる。 */
    public static void onJoin(class_3222 player) {
        // The OWED entry is removed even when Techniques.data returns null. The burnout is charged
        // only when it is non-null.
        if (OWED.remove(player.method_5667()) && Techniques.data(player) != null) {
            Techniques.burnout(player);
        }
    }

    public static boolean owes(UUID u) {
        return OWED.contains(u);
    }

    /* ============================================================ queries */

    @Nullable
    public static Clash hosting(DomainManager.Domain domain) {
        // Returns the first running non-siege clash hosted by this domain. Ended and settling
        // clashes are ignored.
        for (Clash c : ACTIVE) {
            if (!c.ended && c.shape != Shape.SIEGE && c.host == domain) {
                return c;
            }
        }
        return null;
    }

    /** この領域を包囲している押し合い。 */
    @Nullable
    public static Clash besieged(DomainManager.Domain domain) {
        // siege uses this to allow only one siege per domain.
        for (Clash c : ACTIVE) {
            if (!c.ended && c.shape == Shape.SIEGE && c.host == domain) {
                return c;
            }
        }
        return null;
    }

    @Nullable
    public static Clash of(UUID owner) {
        for (Clash c : ACTIVE) {
            if (!c.ended && c.shape != Shape.SIEGE && c.involves(owner)) {
                return c;
            }
        }
        return null;
    }

    public boolean involves(UUID u) {
        // Only the two owners count as involved, never bystanders in the field.
        return firstOwner.equals(u) || lateOwner.equals(u);
    }

    /** その簡易領域が CLOSED_OPEN の押し合い中(または落ち着き待ち)か。 */
    public static boolean shields(UUID openOwner) {
        // Unlike the other queries, this also counts ended clashes that are still settling.
        for (Clash c : ACTIVE) {
            if (c.area != null && c.area.owner().equals(openOwner)
                    && c.shape == Shape.CLOSED_OPEN && (!c.ended || c.settling)) {
                return true;
            }
        }
        return false;
    }

    /** 押し合いの場の中にいるか。 */
    public static boolean inField(class_1309 entity) {
        // An entity inside a domain that hosts a running clash is in the field. For OPEN_OPEN,
        // only the overlap of both areas counts.
        if (ACTIVE.isEmpty()) {
            return false;
        }
        DomainManager.Domain of = DomainManager.of(entity);
        if (of != null && Clash.hosting(of) != null) {
            return true;
        }
        // OPEN_OPEN は両方の簡易領域の重なりが場
        for (Clash c : ACTIVE) {
            // A clash missing either area is skipped, since the overlap can't be formed.
            if (c.ended || c.shape != Shape.OPEN_OPEN || c.area == null || c.lateArea == null) {
                continue;
            }
            if (within(c.area, entity) && within(c.lateArea, entity)) {
                return true;
            }
        }
        return false;
    }

    public static List<Clash> active() {
        // Returns an unmodifiable copy, so callers can't change ACTIVE through it.
        return List.copyOf(ACTIVE);
    }

    public boolean ended() {
        return ended;
    }

    public boolean isFirst(UUID u) {
        return firstOwner.equals(u);
    }

    /* ============================================================ events */

    /** 当事者の被弾前の HP を記録する。差分は次の tick で綱へ変える。 */
    private static void onDamage(class_1309 victim, class_1282 source) {
        // Ignores damage without a living attacker, self-damage, and sources carrying either of
        // the two excluded tags.
        if (ACTIVE.isEmpty()) {
            return;
        }
        class_1297 attacker = source.method_5529();
        if (!(attacker instanceof class_1309) || attacker == victim) {
            return;
        }
        if (source.method_48789(class_8103.field_42250)
                || source.method_48789(class_8103.field_42246)) {
            return;
        }
        UUID who = victim.method_5667();
        // A victim in several clashes is recorded in each one. Sieges are skipped because they
        // take no hits.
        for (Clash c : ACTIVE) {
            if (c.ended || c.shape == Shape.SIEGE) {
                continue;
            }
            boolean bf = Combat.blackFlash(source);
            if (c.firstOwner.equals(who)) {
                if (Float.isNaN(c.beforeFirst)) {
                    // Only the first hit in a tick stores the total, so several hits in one tick
                    // become one combined loss on the next tick.
                    c.beforeFirst = victim.method_6032() + victim.method_6067();
                }
                // The black-flash flag accumulates by OR, so one flash among several hits doubles
                // the whole tick's push by bfMul.
                c.bfFirst |= bf;
            } else if (c.lateOwner.equals(who)) {
                if (Float.isNaN(c.beforeLate)) {
                    c.beforeLate = victim.method_6032() + victim.method_6067();
                }
                c.bfLate |= bf;
            }
        }
    }

    /**
     * 触即発。押し合いの相手どうしの一打で、HP を削らずに綱だけ動かす。
     *
     * @return 押し合いに取り込んだら true
     */
    public static boolean touch(class_1309 victim, class_1309 attacker, class_1282 source) {
        // Returns false when touches are disabled, during a first strike, for self-hits and for
        // PULSE sources.
        if (ACTIVE.isEmpty() || !Quatero.CONFIG.clashTouch || attacker == victim || bypass
                || source.method_48789(JujutsuTags.PULSE)) {
            return false;
        }
        MinecraftServer server = victim.method_5682();
        // Also gives up when the server is missing, when method_3852 is true, or when
        // Techniques.wards holds for this victim and source.
        if (server == null || server.method_3852()
                || Techniques.wards(victim, source)) {
            return false;
        }
        UUID v = victim.method_5667();
        UUID a = attacker.method_5667();
        for (Clash c : ACTIVE) {
            if (c.ended || c.shape == Shape.SIEGE) {
                continue;
            }
            // Only the two opponents of the same clash qualify. A hit between a participant and an
            // outsider is not a touch.
            boolean first = c.firstOwner.equals(v) && c.lateOwner.equals(a);
            boolean late = c.lateOwner.equals(v) && c.firstOwner.equals(a);
            if (!first && !late) {
                continue;
            }
            // 受け手ごとに clashTouchEvery tick に一回まで
            long now = server.method_3780();
            // The rate limit is per receiving side. With clashTouchEvery 10, touches at ticks 100,
            // 105 and 110 count at 100 and 110, and the one at 105 returns false.
            long prev = first ? c.touchFirst : c.touchLate;
            if (now - prev < Math.max(1, Quatero.CONFIG.clashTouchEvery)) {
                return false;
            }
            if (first) {
                c.touchFirst = now;
            } else {
                c.touchLate = now;
            }
            // The push is applied through Core.touch, so no HP is lost and hold stays intact. The
            // return ends the search at the first matching clash.
            c.core.touch(first, Combat.blackFlash(source));
            if (first) {
                c.hitsFirst++;
            } else {
                c.hitsLate++;
            }
            c.touches++;
            c.sound(server, S_PUSH, 1.2f, 1.15f);
            return true;
        }
        return false;
    }

    /* ============================================================ flags */

    public static boolean idle() {
        // True when no clash, including a settling one, is registered.
        return ACTIVE.isEmpty();
    }

    /* ============================================================ output */

    private void sound(MinecraftServer server, @Nullable class_3414 s, float volume, float pitch) {
        // Host clashes other than sieges also play at the host's stage in WORLD, two blocks up,
        // and every host clash plays at the host centre in its origin world.
        if (s == null) {
            return;
        }
        if (host != null) {
            class_3218 world = server.method_3847(DomainManager.WORLD);
            if (world != null && shape != Shape.SIEGE) {
                world.method_43128(null, host.stage.field_1352, host.stage.field_1351 + 2, host.stage.field_1350,
                        s, class_3419.field_15248, volume, pitch);
            }
            host.origin.method_43128(null, host.center.field_1352, host.center.field_1351, host.center.field_1350,
                    s, class_3419.field_15248, volume, pitch);
            return;
        }
        if (area == null || lateArea == null) {
            return;
        }
        // For two areas in the same world, the sound plays once at the midpoint of their centres.
        // Otherwise it plays at each centre.
        if (area.world() == lateArea.world()) {
            class_243 mid = area.center().method_1019(lateArea.center()).method_1021(0.5);
            area.world().method_43128(null, mid.field_1352, mid.field_1351, mid.field_1350, s,
                    class_3419.field_15248, volume, pitch);
        } else {
            for (DomainManager.Area a : new DomainManager.Area[]{area, lateArea}) {
                a.world().method_43128(null, a.center().field_1352, a.center().field_1351, a.center().field_1350,
                        s, class_3419.field_15248, volume, pitch);
            }
        }
    }

    private void send(MinecraftServer server) {
        send(server, false);
    }

    /**
     * The target set removes duplicates, so a player near both areas, or inside the host, gets one
     * packet.
     */
    private void send(MinecraftServer server, boolean end) {
        Set<class_3222> targets = new HashSet<>();
        if (host != null) {
            host.forEachPlayer(server, targets::add);
        }
        if (shape == Shape.OPEN_OPEN) {
            for (DomainManager.Area a : new DomainManager.Area[]{area, lateArea}) {
                if (a != null && a.world() instanceof class_3218 sl) {
                    // OPEN_OPEN also reaches players within the area radius plus 16 around each
                    // area.
                    targets.addAll(Net.near(sl, a.center(), a.radius() + 16));
                }
            }
        }
        // 当事者は必ず受け取る
        for (UUID u : new UUID[]{firstOwner, lateOwner}) {
            class_3222 p = server.method_3760().method_14602(u);
            if (p != null) {
                targets.add(p);
            }
        }

        // The remaining shell fraction, or −1 when the shape has no shell. Similarly, left is the
        // remaining ticks, or −1 without a cap.
        float shellFrac = core.shelled()
                ? core.shell / Math.max(0.0001f, core.cfg.shellMax()) : -1f;
        int left = core.capped() ? Math.max(0, core.cfg.maxTicks() - core.age) : -1;
        // Result codes are 0 for not decided, 1 for the first side, 2 for the late side and 3 for
        // a tie.
        int resultCode = result == null ? 0 : (result.winner() > 0 ? 1 : (result.winner() < 0 ? 2 : 3));
        int reason = result == null ? 0 : result.reason().ordinal();

        for (class_3222 p : targets) {
            // Role is 0 for the first owner, 1 for the late owner and 2 for anyone else. The
            // advantage byte uses 1 for first, 2 for late and 0 for none.
            int role = p.method_5667().equals(firstOwner) ? 0
                    : (p.method_5667().equals(lateOwner) ? 1 : 2);
            Net.send(p, Net.CLASH, b -> {
                b.method_10804(id);
                b.writeByte(end ? 1 : 0);
                b.writeByte(shape.ordinal());
                b.writeFloat(core.rope);
                b.writeFloat(shellFrac);
                b.method_10804(left);
                b.writeByte(role);
                b.method_10812(firstTech);
                b.method_10812(lateTech);
                b.writeByte(resultCode);
                b.writeByte(reason);
                b.writeByte(advantage > 0 ? 1 : (advantage < 0 ? 2 : 0));
            });
        }
        // Replaced on every send, so it lists only the most recent recipients.
        sentLast.clear();
        for (class_3222 p : targets) {
            sentLast.add(p.method_5667());
        }
    }

    /** 押し合いの中心。 */
    public class_243 center() {
        // Uses the host centre when there is a host. Otherwise it uses the first area's centre,
        // and with neither it falls back to class_243.field_1353.
        if (host != null) {
            return host.center;
        }
        return area != null ? area.center() : class_243.field_1353;
    }
}

/*
 * Holds the client-side show state of one Quatero domain and moves it forward from server events.
 * onEvent decodes each QuateroNet op and updates the phase, timestamps and reel targets, then
 * plays sounds and screen effects. tick advances the three Reel objects, performs the delayed
 * right-reel stop and returns the BOOT and MISS phases to IDLE. A notice, pseudo or reach event
 * while idle starts a spin; a reach then stops the left and right reels, and a resolve or revival
 * lands the centre reel. This instance is passed to Stage and QuateroFx for the sky, fog and
 * effects.
 */
package net.quatero.technique.quatero.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.Sfx;
import net.quatero.technique.quatero.QuateroNet;
import net.quatero.technique.quatero.QuateroSounds;
import net.quatero.technique.quatero.Spin;
import net.minecraft.class_310;

/** Quatero 領域のクライアント側状態。サーバーのイベントを受けて演出を進める。 */
@Environment(EnvType.CLIENT)
public final class DomainView extends net.quatero.client.ClientDomain {

    /** 空は Stage に描かせる。 */
    @Override public void renderSky(net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext ctx) { Stage.renderSky(ctx, this); }
    @Override public net.minecraft.class_243 fogColor() { return Stage.fogColor(this); }

    /** ステージ中心から X/Z 方向 FLOOR_HALF 以内だけ床を見せる。 */
    @Override public double visibleFloor(double x, double z) {
        // Returns the stage's Y inside a square of side 2 × FLOOR_HALF around the stage centre,
        // and NaN outside it. For example, with the stage at x = 0, x = 150 shows floor and x =
        // 170 does not.
        return Math.abs(x - stage.field_1352) <= FLOOR_HALF && Math.abs(z - stage.field_1350) <= FLOOR_HALF ? stage.field_1351 : Double.NaN;
    }
    /**
     * Fixed at construction. It limits storing the spin count to the owner, and only non-owners
     * hear the rules sound.
     */
    public final boolean isOwner;
    public Spin.Machine machine;

    /** 演出フェーズ。 */
    @Environment(EnvType.CLIENT)
    public enum Phase { BOOT, IDLE, SPIN, REACH, MISS, JACKPOT, COLLAPSE }

    public Phase phase = Phase.BOOT;
    /**
     * Set by setPhase from ClientState.now() and read through t(now).
     */
    public double phaseStart;

    public final Reel[] reels = {new Reel(0), new Reel(1), new Reel(2)};
    public final java.util.List<Notice> notices = new java.util.ArrayList<>();
    public int pseudoCount;
    /**
     * A value of -1 marks a moment that has not happened yet. The reach, result and button times
     * below follow the same rule.
     */
    public double rulesTime = -1;

    /** リーチ (PV)。 */
    public Spin.Reach reach;
    /**
     * The number the left and right reels land on when a reach starts.
     */
    public int tenpai;
    public int center;
    /**
     * The reach playback rate sent by the server; reachT multiplies elapsed time by it.
     */
    public float speed = 1f;
    public boolean yume;
    public double reachStart = -1;
    public double resolveTime = -1, revivalTime = -1, cutinTime = -1, swarmTime = -1;
    /** リーチ演出の置き場所。リーチ開始時にカメラ視線から選ぶ。 */
    public net.minecraft.class_243 sceneAnchor = net.minecraft.class_243.field_1353;
    public float sceneYaw;
    /** リーチの結果 (当たりか)。 */
    public boolean resolvedWin;
    public Spin.Swarm swarm = Spin.Swarm.NONE;
    public double buttonPromptTime = -1, buttonPressTime = -1;
    public Spin.Color buttonColor;

    /** ハズレ / 大当たり / 状態遷移。 */
    public double missTime = -1, jackpotTime = -1, stateTime = -1, collapseTime = -1;
    public int jackpotNumber;
    public boolean sudden;
    /** 崩壊が大当たりによるものか (白い遷移とガラス破砕)。 */
    public boolean collapseJackpot;
    public Spin.Machine newState;
    public int newJitan;
    /**
     * The numbers the reels show still at construction. Each miss replaces them with the reels'
     * numbers at that moment.
     */
    public int[] lastResult = {3, 3, 4};

    /** リール回転音ループ。 */
    private net.quatero.client.Sfx.Loop spinLoop;
    private net.quatero.client.Sfx.Loop bgm;

    public static final double FLOOR_HALF = 160.0;

    /** リール 1 本。位置は連続値で、表示数字は round(pos) から決まる。 */
    @Environment(EnvType.CLIENT)
    public static final class Reel {
        public final int index;
        public double pos;          // 連続位置 (桁 + 小数の回転)
        public double prevPos;      // 補間用 (前tick)
        public double vel;          // 定速度
        public boolean spinning;

        // 着地シーケンス
        private double stopFrom, stopTo;
        private int stopDur;
        private int stopTick = -1;   // -1 = アイドル
        /** 着地した client tick (ポップ演出の基準)。 */
        public double stoppedAt = -100;

        Reel(int index) { this.index = index; }

        /** round(pos) を 1..7 の数字にマップ。 */
        public int number() { return numberAt(Math.round(pos)); }

        /**
         * Maps any position, negative ones included, to 1..7. For example, k = 0 gives 1, k = 7
         * gives 1 and k = -1 gives 7.
         */
        public static int numberAt(long k) { return (int) Math.floorMod(k, 7L) + 1; }

        void showStatic(int n) {
            // 数字 n を静止表示する
            pos = prevPos = n - 1;
            spinning = false;
            vel = 0;
        }

        /**
         * Cancels any landing in progress, so the reel keeps turning at v per tick.
         */
        void spin(double v) { if (stopTick >= 0) stopTick = -1; this.spinning = true; this.vel = v; }

        /** 少なくとも 2 コマ先の、数字 n になる位置へ outBack で着地させる。 */
        void stopAt(int n, int dur) {
            // The target is at least two whole steps ahead, so the reel visibly travels. For
            // example, pos 3.2 gives base 6 (numberAt 7), and for n = 2 the search ends at k = 8.
            // For n in 1..7 the search takes at most seven steps.
            long base = (long) Math.ceil(pos) + 2;
            long k = base;
            while (numberAt(k) != n) k++;
            stopFrom = pos; stopTo = k; stopDur = dur; stopTick = 0; spinning = true;
        }

        /** 毎 tick の位置更新。 */
        void tick() {
            // prevPos is saved first so that pos(td) interpolates between the last two ticks.
            prevPos = pos;
            if (stopTick >= 0) {
                stopTick++;
                double t = Math.min(1, (double) stopTick / stopDur);
                // The position follows Easing.outBack with 1.4, from stopFrom to stopTo over
                // stopDur ticks.
                pos = stopFrom + (stopTo - stopFrom) * Easing.outBack(t, 1.4);
                // The last tick snaps exactly to stopTo so that number() reads the intended digit.
                // It also stamps stoppedAt.
                if (stopTick >= stopDur) { pos = stopTo; stopTick = -1; spinning = false; vel = 0; stoppedAt = ClientState.ticks; }
            } else if (spinning) {
                pos += vel;
            }
        }

        public double pos(float td) { return net.minecraft.class_3532.method_16436(td, prevPos, pos); }
        /** 1 tick あたりの回転量 (tick 音 / ブラーの速度源)。 */
        public double speed() { return Math.abs(pos - prevPos); }
    }

    @Environment(EnvType.CLIENT)
    public record Notice(Spin.Notice kind, Spin.Color color, double time, boolean ok) {}

    public static DomainView current() {
        // Returns null whenever there is no active domain or it is of another type.
        return ClientState.domain instanceof DomainView dv ? dv : null;
    }

    public double t(double now) { return now - phaseStart; }
    /**
     * Returns -1 before any reach. Otherwise it is the elapsed time scaled by speed: 50 after
     * reachStart at speed 1.2 gives 60.
     */
    public double reachT(double now) { return reachStart < 0 ? -1 : (now - reachStart) * speed; }

    public DomainView(int id, java.util.UUID owner, net.minecraft.class_243 stage, float radius, Spin.Machine machine) {
        super(id, owner, stage, radius);
        this.machine = machine;
        var me = class_310.method_1551().field_1724;
        // デバッグ用に quatero.opponentView で相手側の表示を強制できる。
        this.isOwner = me != null && me.method_5667().equals(owner) && !Boolean.getBoolean("quatero.opponentView");
        // The show clock starts at the domain's enter time, which is also where tick measures the
        // 40-tick BOOT limit from.
        this.phaseStart = enter;
        // The reels start still on lastResult.
        for (int i = 0; i < 3; i++) reels[i].showStatic(lastResult[i]);
        // 環境音ループ: 領域を離れると止まる。
        net.quatero.client.Sfx.loop(QuateroSounds.AMBIENT_VOID, 1f, () -> net.quatero.client.ClientState.domain == this);
    }

    /**
     * Each phase change restamps phaseStart, so t(now) restarts at zero.
     */
    private void setPhase(Phase p) { this.phase = p; this.phaseStart = ClientState.now(); }

    // ───────── 毎 tick ─────────

    @Override
    public void tick() {
        // Reels advance before the checks below, so a landing started in this tick begins moving
        // on the next one.
        for (Reel rr : reels) rr.tick();
        double ct = ClientState.ticks;

        // リーチ時に予約した右リールの停止
        if (rightStopAt >= 0 && ClientState.ticks >= rightStopAt) {
            // rightStopAt is set by E_REACH to 8 ticks later. The right reel lands on tenpai over
            // 12 ticks, and resetting the field makes the stop fire only once.
            reels[2].stopAt(tenpai, 12);
            rightStopAt = -1;
            Sfx.ui(QuateroSounds.REEL_STOP, 1f, 1.05f);
        }

        if (phase == Phase.BOOT && ct - enter > 40) setPhase(Phase.IDLE);
        // Leaving MISS clears the notices, the pseudo count and the reach, so the next spin starts
        // empty.
        if (phase == Phase.MISS && ct - missTime > 40) { setPhase(Phase.IDLE); notices.clear(); pseudoCount = 0; reach = null; }

        // ハートビート (リーチ中、終盤ほど密)
        if (phase == Phase.REACH && reach != null && resolveTime < 0) {
            double rt = reachT(ct);
            if (rt > reach.resolve - 60) {
                // Example with reach.resolve = 300: at reach time 250 a beat plays every 14 ticks,
                // from 276 on every 8, and before 240 none plays.
                int period = (rt > reach.resolve - 25) ? 8 : 14;
                if ((int) ct % period == 0) Sfx.ui(QuateroSounds.HEARTBEAT, 0.9f, 1f);
            }
        }
    }

    // ───────── イベント ─────────

    @Override
    public void onEvent(int op, net.minecraft.class_2540 buf) {
        double now = ClientState.now();
        // Each case reads its buffer fields in a fixed order that must match the sender. Enum
        // ordinals index values() directly.
        switch (op) {
            case QuateroNet.E_RULES -> {
                rulesTime = now;
                if (!isOwner) Sfx.ui(QuateroSounds.RULES_INJECT, 1f, 1f);
                QuateroFx.rulesInjection(this);
            }
            case QuateroNet.E_NOTICE -> {
                var kind = Spin.Notice.values()[buf.method_10816()];
                var color = Spin.Color.values()[buf.method_10816()];
                buf.method_10816(); // 未使用の値を読み飛ばす
                // During IDLE, BOOT or MISS this starts a spin. During a spin it only adds to the
                // list.
                startSpinIfIdle();
                notices.add(new Notice(kind, color, now, true));
            }
            case QuateroNet.E_PSEUDO -> {
                boolean ok = buf.readBoolean();
                int slots = buf.method_10816();
                startSpinIfIdle();
                notices.add(new Notice(Spin.Notice.PSEUDO, null, now, ok));
                // Success records the slot count and shatters the glass; failure only cracks it.
                if (ok) {
                    this.pseudoCount = slots;
                    Glass.shatter(false);
                    Sfx.ui(QuateroSounds.PSEUDO_SHATTER, 1.2f, 1f);
                    net.quatero.client.render.PostFx.flash(0xFFFFFF, 0.35f, 6);
                } else {
                    Glass.crack();
                    Sfx.ui(QuateroSounds.PSEUDO_FAIL, 1f, 1f);
                }
            }
            case QuateroNet.E_REACH -> {
                reach = Spin.Reach.values()[buf.method_10816()];
                tenpai = buf.method_10816();
                speed = buf.readFloat();
                yume = buf.readBoolean();
                reachStart = now;
                placeScene();
                // Every per-reach timestamp resets to -1, so effects from an earlier reach do not
                // replay.
                buttonPromptTime = buttonPressTime = swarmTime = cutinTime = revivalTime = resolveTime = -1;
                swarm = Spin.Swarm.NONE;
                setPhase(Phase.REACH);
                // 左を止め、右は 8 tick 後に止める。中はゆっくり回し続ける。
                startSpinIfIdle();
                // The left reel lands on tenpai in 10 ticks, and the right is scheduled through
                // rightStopAt. The centre drops to 0.45 per tick, slower than the 0.55 to 0.65 of
                // a normal spin.
                reels[0].stopAt(tenpai, 10);
                rightStopAt = (int) ClientState.ticks + 8;
                reels[1].spin(0.45);
                Sfx.ui(QuateroSounds.REEL_STOP, 1f, 1f);
                Sfx.ui(QuateroSounds.RIICHI, 1.3f, 1f);
                net.quatero.client.render.PostFx.shock(0.5f, 0.5f, 0.6f, 10);
                var bgmEvent = switch (reach) {
                    case TRANSIT -> QuateroSounds.BGM_TRANSIT;
                    case SEAT -> QuateroSounds.BGM_SEAT;
                    case POTTY -> QuateroSounds.BGM_POTTY;
                    case FRIDAY -> QuateroSounds.BGM_FRIDAY;
                };
                // A faster reach (speed above 1.01) raises the music pitch to 1.12.
                Sfx.ui(bgmEvent, 0.8f, speed > 1.01f ? 1.12f : 1f);
            }
            case QuateroNet.E_CUTIN -> { cutinTime = now; Sfx.ui(QuateroSounds.CUTIN, 1.2f, 1f); }
            case QuateroNet.E_SWARM -> { swarm = Spin.Swarm.values()[buf.method_10816()]; swarmTime = now; Sfx.ui(QuateroSounds.SWARM, 1.1f, 1f); }
            case QuateroNet.E_BUTTON_PROMPT -> { buttonPromptTime = now; Sfx.ui(QuateroSounds.BUTTON_ALARM, 1f, 1f); }
            case QuateroNet.E_BUTTON_PRESS -> {
                buttonColor = Spin.Color.values()[buf.method_10816()];
                buttonPressTime = now;
                Sfx.ui(QuateroSounds.BUTTON_PRESS, 1.3f, 1f);
                net.quatero.client.render.PostFx.flash(buttonColor.rgb, 0.4f, 8);
                net.quatero.client.render.PostFx.shake(0.6f, 8);
            }
            // The centre reel lands on center more slowly on a miss (22 ticks) than on a win (16
            // ticks).
            case QuateroNet.E_RESOLVE -> { resolvedWin = buf.readBoolean(); center = buf.method_10816(); resolveTime = now; reels[1].stopAt(center, resolvedWin ? 16 : 22); }
            case QuateroNet.E_REVIVAL -> { center = buf.method_10816(); revivalTime = now; reels[1].stopAt(center, 14); Sfx.ui(QuateroSounds.REVIVAL, 1.3f, 1f); net.quatero.client.render.PostFx.flash(0xFFD23A, 0.5f, 10); }
            case QuateroNet.E_MISS -> {
                int spins = buf.method_10816();
                // Only the owner's spin count is stored in QuateroClientState.
                if (isOwner) QuateroClientState.spins = spins;
                missTime = now; setPhase(Phase.MISS);
                // Taken from the reels as they stand when the miss arrives, whether or not they
                // have finished landing.
                lastResult = new int[]{reels[0].number(), reels[1].number(), reels[2].number()};
                Sfx.ui(QuateroSounds.MISS, 1f, 1f);
            }
            case QuateroNet.E_JACKPOT -> {
                jackpotNumber = buf.method_10816();
                sudden = buf.readBoolean();
                jackpotTime = now; setPhase(Phase.JACKPOT);
                // 全リールを当たり数字に揃える
                for (Reel rr : reels) if (rr.number() != jackpotNumber || rr.spinning) rr.stopAt(jackpotNumber, sudden ? 5 : 3);
                Sfx.ui(QuateroSounds.JACKPOT, 1.5f, 1f);
                net.quatero.client.render.PostFx.flash(0xFFFFFF, 1.0f, 14);
                net.quatero.client.render.PostFx.shock(0.5f, 0.35f, 1.0f, 18);
                net.quatero.client.render.PostFx.shake(1.2f, 16);
                QuateroFx.jackpotBurst(this);
            }
            case QuateroNet.E_STATE -> {
                newState = Spin.Machine.values()[buf.method_10816()];
                newJitan = buf.method_10816();
                stateTime = now;
                // 状態ごとにスタンプ音を変える (確変 / 時短)。
                Sfx.ui(newState == Spin.Machine.KAKUHEN ? QuateroSounds.STAMP_KAKUHEN : QuateroSounds.STAMP_JITAN, 1.4f, 1f);
                net.quatero.client.render.PostFx.shake(0.5f, 6);
            }
            case QuateroNet.E_COLLAPSE -> {
                collapseJackpot = buf.readBoolean();
                collapseTime = now; setPhase(Phase.COLLAPSE);
                // 60 tick の遷移を出す: 大当たりなら白、そうでなければ黒。
                ClientState.transitionUntil = now + 60;
                // Opaque white or opaque black in ARGB.
                ClientState.transitionColor = collapseJackpot ? 0xFFFFFFFF : 0xFF000000;
                if (collapseJackpot) {
                    Glass.shatter(true);
                    net.quatero.client.render.PostFx.flash(0xFFFFFF, 0.8f, 20);
                }
            }
            default -> {
            }
        }
    }

    /** リーチ開始時の視線から演出の位置と水平 yaw を決める。 */
    private void placeScene() {
        // The camera is read once, at reach start, so the scene stays where the viewer was looking
        // then.
        var cam = class_310.method_1551().field_1773.method_19418();
        net.minecraft.class_243 eye = cam.method_19326();
        // The forward vector is built from yaw alone with pitch 0, so the anchor search stays
        // horizontal.
        net.minecraft.class_243 fwd = net.minecraft.class_243.method_1030(0, cam.method_19330());
        // 視線の先 11 ブロックを領域の内側へ収める。
        net.minecraft.class_243 a = clampToStage(eye.method_1019(fwd.method_1021(11.0)));
        net.minecraft.class_243 toA = new net.minecraft.class_243(a.field_1352 - eye.field_1352, 0, a.field_1350 - eye.field_1350);
        // 近すぎる、または正面から 30 度以上ずれるときは領域中心の方向に置き直す。
        double cos30 = Math.cos(Math.toRadians(30));
        double fd = toA.method_1026(fwd);
        double dist = toA.method_1033();
        // fd is compared with 8 and with dist × cos30 (about 0.866 × dist). For example, an anchor
        // 11 away needs fd of at least about 9.53.
        if (fd < 8 || fd < dist * cos30) {
            net.minecraft.class_243 toC = new net.minecraft.class_243(stage.field_1352 - eye.field_1352, 0, stage.field_1350 - eye.field_1350);
            // When toC.method_1027() is 1 or less, the eye is near the stage centre and the camera
            // direction is kept.
            net.minecraft.class_243 dir = toC.method_1027() > 1 ? toC.method_1029() : fwd;
            a = clampToStage(eye.method_1019(dir.method_1021(11.0)));
            toA = new net.minecraft.class_243(a.field_1352 - eye.field_1352, 0, a.field_1350 - eye.field_1350);
        }
        sceneAnchor = a;
        // The yaw is atan2(-x, z) in degrees: toA = (0, 0, 5) gives 0 and (-5, 0, 0) gives 90. A
        // near-zero toA falls back to the camera yaw.
        sceneYaw = toA.method_1027() > 1.0E-4 ? (float) Math.toDegrees(Math.atan2(-toA.field_1352, toA.field_1350)) : cam.method_19330();
    }

    private net.minecraft.class_243 clampToStage(net.minecraft.class_243 p) {
        net.minecraft.class_243 off = new net.minecraft.class_243(p.field_1352 - stage.field_1352, 0, p.field_1350 - stage.field_1350);
        // Keeps the point 8 blocks inside radius. For example, with radius 40, a point 50 away is
        // pulled in to 32 along the same direction. The result takes the stage's height, since off
        // has Y 0.
        double max = radius - 8.0f;
        if (off.method_1033() > max) off = off.method_1029().method_1021(max);
        return stage.method_1019(off);
    }

    /**
     * -1 means no right-reel stop is pending. Otherwise it holds the ClientState.ticks value at
     * which tick stops the right reel.
     */
    private int rightStopAt = -1;

    private void startSpinIfIdle() {
        // A spin starts only from IDLE, BOOT or MISS. Repeated events during SPIN, REACH, JACKPOT
        // or COLLAPSE do not restart the reels.
        if (phase == Phase.IDLE || phase == Phase.BOOT || phase == Phase.MISS) {
            setPhase(Phase.SPIN);
            // Speeds are 0.55, 0.60 and 0.65 per tick for reels 0, 1 and 2, so the reels drift out
            // of step.
            for (Reel rr : reels) rr.spin(0.55 + rr.index * 0.05);
            // リールが回っている間だけ鳴る回転音。前のループが終わっていれば張り直す。
            if (spinLoop == null || spinLoop.method_4793()) {
                // The loop's condition ends it when this domain is left or when all three reels
                // stop.
                spinLoop = Sfx.loop(QuateroSounds.REEL_SPIN, 0.45f, () -> net.quatero.client.ClientState.domain == this
                        && (reels[0].spinning || reels[1].spinning || reels[2].spinning));
            }
        }
    }

    /** この領域がまだ現在の領域か。 */
    public boolean alive() { return ClientState.domain == this; }
}

/*
 * Displays a full-screen warning that the player can accept or cancel, reporting hold start and
 * end and acceptance through MissionUi, and party decline through PartyClient. A stage machine
 * runs HOLD, then CONFIRM when w.confirm() is set, then SENT; a server refusal returns it to HOLD.
 * Acceptance is locked for w.lock() ticks after opening. When w.hold() is positive, acceptance
 * needs a hold that the tick handler fills to 1. Mouse, keys and the name-based press and click
 * methods share the same helpers and the hit boxes that layout() rebuilds. The dry flag keeps the
 * state machine running but skips sounds and network calls.
 */
package net.quatero.survival.client;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.Sfx;
import net.quatero.client.ui.PixelText;
import net.quatero.survival.mission.Grade;
import net.quatero.survival.mission.Missions;
import net.quatero.survival.mission.Terminal;
import net.quatero.survival.mission.Vows;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5481;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class WarningScreen extends class_437 {

    /** 確認モードへ遷移した直後の猶予(tick)。この間はクリック/キーでの確定を受け付けない。 */
    static final int CONFIRM_GUARD = 6;

    /** 進行段階: 待機(押下/長押し)→(確認あり)確認→送出済み。 */
    @Environment(EnvType.CLIENT)
    enum Stage { HOLD, CONFIRM, SENT }

    /**
     * Warning payload; its lock, hold, confirm, party and vow fields drive both the state machine
     * and the layout.
     */
    final MissionUi.Warn w;
    /**
     * Open time in ClientState ticks; the lock, the opening animations and the party countdown are
     * all measured from it.
     */
    private final double openedAt = ClientState.now();

    private Stage stage = Stage.HOLD;
    /**
     * True only while a hold is running; it is cleared when the hold completes, is released or the
     * screen is refused.
     */
    private boolean holding;
    /** GUI名操作で始めた長押し。ボタン/キーを離しても取り消さない。 */
    private boolean auto;
    /**
     * Tick at which the current hold started; progress is measured from here.
     */
    private double holdFrom = -1;
    /**
     * Tick of entering CONFIRM; confirmGuarded() blocks mouse and key confirms for CONFIRM_GUARD
     * ticks after it.
     */
    private double confirmAt = -1;
    /**
     * Tick of the last press blocked by the lock; the accept frame flashes for 8 ticks after it,
     * and the far-past start value keeps it from flashing on open.
     */
    private double lockFlash = -100;
    /**
     * Hold fill from 0 to 1, set by the tick handler and drawn as the bar inside the accept
     * button.
     */
    private float progress;

    /**
     * Reasons from the last server refusal, shown for 200 ticks after refusedAt; the far-past
     * start keeps them hidden.
     */
    private List<class_2561> refused = List.of();
    private double refusedAt = -1000;

    /**
     * Boxes are {left, top, right, bottom} in screen pixels; an all-zero box has no width, so in()
     * never hits it and center() returns null for it.
     */
    private int[] acceptBox = {0, 0, 0, 0};
    private int[] confirmBox = {0, 0, 0, 0};
    private int[] cancelBox = {0, 0, 0, 0};

    /** 選択中の誓い(5種)のビット集合。 */
    public int vows;
    /**
     * One box per vow, rebuilt by layout() and zeroed whenever vows cannot be picked, so clicks
     * miss them.
     */
    private final int[][] vowBoxes = new int[5][4];

    /** 幕の乱数配置を毎フレーム同じにするための種。 */
    private final long seed = new Random().nextLong();

    /** テスト用: 送信・効果音などの副作用を抑止し、状態機械だけを走らせる。
     *  送信の有無は {@link #sends} で確認する。 */
    private final boolean dry;

    /** 送信した回数(dry モードでも数える)。 */
    public int sends;

    public WarningScreen(MissionUi.Warn w) { this(w, false); }

    public WarningScreen(MissionUi.Warn w, boolean dry) {
        super(class_2561.method_43471("screen.quatero.warn"));
        this.w = w;
        this.dry = dry;
        if (!dry) Sfx.ui(Terminal.S_REFUSE, 0.5f, 0.6f);
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public boolean method_25422() { return true; }

    /* ---- 状態(テスト用を兼ねる) ---- */

    /** 開いてから w.lock() tick の間は受諾できない。 */
    boolean locked() { return ClientState.now() - openedAt < w.lock(); }

    /**
     * Seconds of lock left for display: remaining ticks divided by 20, floored at 0. Example: lock
     * 60, 25 ticks after opening, gives 1.75.
     */
    public double lockLeft() { return Math.max(0, (w.lock() - (ClientState.now() - openedAt)) / 20.0); }

    /** 長押しで受諾するか(hold > 0)。false ならクリックでその場で受諾。 */
    boolean holdMode() { return w.hold() > 0; }

    /**
     * True for the first CONFIRM_GUARD ticks of CONFIRM; with 6, a confirm 5 ticks in is ignored
     * and one 6 ticks in goes through. press("confirm") does not check it.
     */
    boolean confirmGuarded() { return stage == Stage.CONFIRM && ClientState.now() - confirmAt < CONFIRM_GUARD; }

    /** サーバーからの拒否 → 待機へ戻して理由を出す。 */
    void refused(List<class_2561> why) {
        // release() runs after stage is reset, so an active hold is reported as ended; progress is
        // then zeroed anyway, clearing a bar left full by a completed hold.
        refused = why; refusedAt = ClientState.now();
        stage = Stage.HOLD; release(); progress = 0;
    }

    /** 受諾ボタン/キー押下。ロック中は拒否音を鳴らし、長押しモードなら長押しを始める。
     *  true=押下を受理した。 */
    private boolean pressAccept() {
        // Only HOLD takes the press; CONFIRM and SENT ignore it and return false.
        if (stage != Stage.HOLD) return false;
        if (locked()) {
            lockFlash = ClientState.now();
            if (!dry) Sfx.ui(Terminal.S_REFUSE, 0.35f, 1.4f);
            return false;
        }
        // A repeated press while a hold is already running keeps the original holdFrom.
        if (holdMode()) { startHold(); return holding; }
        accepted();
        return true;
    }

    private void accepted() {
        // With confirm set, moves to CONFIRM and zeroes acceptBox so it stops taking clicks;
        // layout() rebuilds acceptBox only once stage is HOLD again. Without confirm it sends at
        // once with ok false.
        if (w.confirm()) {
            stage = Stage.CONFIRM; confirmAt = ClientState.now();
            acceptBox = new int[]{0, 0, 0, 0};
            if (!dry) Sfx.ui(Terminal.S_SELECT, 0.8f, 0.6f);
        } else {
            send(false);
        }
    }

    private boolean pressConfirm() {
        // Ignored outside CONFIRM and during the guard window; otherwise it sends with ok true.
        if (stage != Stage.CONFIRM || confirmGuarded()) return false;
        send(true);
        return true;
    }

    private void startHold() {
        // The guards let repeated key-down events call this freely: a running hold keeps its start
        // tick, and a locked or non-HOLD screen never starts one.
        if (stage != Stage.HOLD || holding || locked()) return;
        holding = true;
        holdFrom = ClientState.now();
        // Outside dry mode the start is reported through MissionUi.hold; release() and closing the
        // screen report the matching end.
        if (!dry) { MissionUi.hold(w.token(), true); Sfx.ui(Terminal.S_SELECT, 0.6f, 0.8f); }
    }

    private void release() {
        // Does nothing unless a hold is running, so releases after a finished or never-started
        // hold change nothing.
        if (!holding) return;
        holding = false;
        auto = false;
        // 待機中だけ進捗を戻してサーバーへ解除を伝える。
        if (stage == Stage.HOLD) {
            progress = 0;
            if (!dry) MissionUi.hold(w.token(), false);
        }
    }

    @Override
    public void method_25393() {
        // Advances only while holding in HOLD. On completion holding is cleared before accepted()
        // runs, so later ticks return early and progress stays at 1.
        if (stage != Stage.HOLD || !holding) return;
        // Progress is elapsed ticks over w.hold(), clamped to 0–1; max(1, …) avoids dividing by
        // zero. Example: hold 40, 30 ticks in, gives 0.75.
        progress = (float) class_3532.method_15350((ClientState.now() - holdFrom) / Math.max(1, w.hold()), 0, 1);
        if (progress >= 1) { holding = false; auto = false; accepted(); }
    }

    private void send(boolean ok) {
        // Stage and counter change before the dry check, so tests see SENT and a counted send
        // without any network call.
        stage = Stage.SENT;
        sends++;
        if (dry) return;
        // The vow bits are sent only when w.vowsOk(); otherwise 0 goes out whatever bits are set.
        MissionUi.accept(w.token(), ok, w.vowsOk() ? vows : 0);
        Sfx.ui(Terminal.S_ACCEPT, 0.9f, 0.7f);
    }

    /* ---- GUI名による操作 ---- */

    /** GUI名での操作。{@code accept}/{@code hold} は押下開始、{@code release} は解除、
     *  {@code confirm} は確定、{@code cancel} は閉じる(パーティ中は辞退)。true=受理した。 */
    public boolean press(String name) {
        switch (name) {
            case "accept", "hold" -> {
                // Unlike pressAccept, a locked screen returns false here without the flash or the
                // sound.
                if (stage != Stage.HOLD || locked()) return false;
                // auto is set before startHold, so the mouse-up and key-up handlers skip release()
                // for this hold.
                if (holdMode()) { auto = true; startHold(); return holding; }
                accepted();
                return true;
            }
            case "release" -> { release(); return true; }
            case "confirm" -> {
                // No confirmGuarded() check here, so a name-based confirm goes through at once.
                if (stage != Stage.CONFIRM) return false;
                send(true);
                return true;
            }
            case "cancel" -> {
                // パーティ中は辞退を伝えてから閉じる。
                if (w.party() && !dry) PartyClient.act("calldecline", null);
                method_25419();
                return true;
            }
            default -> { return false; }
        }
    }

    /** GUI名のボタン中心座標。表示されていなければ null。 */
    public double[] center(String name) {
        // layout() runs first so the centre matches the current size and stage.
        layout();
        int[] b = switch (name) {
            case "accept" -> stage == Stage.HOLD ? acceptBox : null;
            case "confirm" -> stage == Stage.CONFIRM ? confirmBox : null;
            case "cancel" -> cancelBox;
            default -> null;
        };
        // Zero-width boxes count as hidden. Example: box {60,160,156,182} gives (108.0, 171.0).
        return b == null || b[2] <= b[0] ? null :
                new double[]{(b[0] + b[2]) / 2.0, (b[1] + b[3]) / 2.0};
    }

    /** 指定座標の左クリック相当(押して即離す)。 */
    public boolean click(double mx, double my) {
        // In hold mode the release half cancels the hold at once because auto is false; only the
        // press result is returned.
        boolean a = method_25402(mx, my, 0);
        method_25406(mx, my, 0);
        return a;
    }

    /** レイアウト健全性。表示中のボタンが画面内で十分な大きさを持ち、互いに重ならない。 */
    public boolean layoutOk() {
        layout();
        int[][] b = stage == Stage.CONFIRM ? new int[][]{confirmBox, cancelBox}
                                           : new int[][]{acceptBox, cancelBox};
        for (int[] x : b) {
            // Each shown box must lie inside the screen and be at least 20 wide and 8 tall.
            if (x[0] < 0 || x[1] < 0 || x[2] > field_22789 || x[3] > field_22790
                    || x[2] - x[0] < 20 || x[3] - x[1] < 8) return false;
        }
        int[] a = b[0], c = b[1];
        // Overlap test on half-open boxes; boxes that only share an edge do not overlap.
        return !(a[2] > c[0] && c[2] > a[0] && a[3] > c[1] && c[3] > a[1]);
    }

    /**
     * Moves confirmAt far back so confirmGuarded() turns false at once.
     */
    public void skipConfirmGuard() { confirmAt = -1000; }

    public String stageName() { return stage.name(); }

    public float progress() { return progress; }

    /* ---- 入力 ---- */

    @Override

    public void method_25419() {
        // release() is not called on close, so a running hold's end is reported here directly.
        if (holding && !dry) MissionUi.hold(w.token(), false);
        super.method_25419();
    }

    @Override

    protected void method_25426() { layout(); }

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        if (btn == 0) {
            // Boxes are rebuilt before hit testing, so a resize or stage change since the last
            // frame is taken into account.
            layout();
            switch (stage) {
                case HOLD -> {
                    // 誓いは vowsOk のときだけ選べる
                    if (w.vowsOk()) {
                        // A hit on a vow or the accept box consumes the click even when the toggle
                        // or press is refused.
                        for (int i = 0; i < 5; i++)
                            if (in(vowBoxes[i], mx, my)) { toggleVow(i); return true; }
                    }
                    if (in(acceptBox, mx, my)) { pressAccept(); return true; }
                }
                case CONFIRM -> {
                    if (in(confirmBox, mx, my)) { pressConfirm(); return true; }
                }
                default -> {
                }
            }
            // Cancel works in HOLD and CONFIRM but not after sending; a click that misses every
            // box goes to the superclass.
            if (stage != Stage.SENT && in(cancelBox, mx, my)) {
                if (w.party() && !dry) PartyClient.act("calldecline", null);
                method_25419();
                return true;
            }
        }
        return super.method_25402(mx, my, btn);
    }

    @Override
    public boolean method_25406(double mx, double my, int btn) {
        // GUI名操作で始めた長押しは離しても取り消さない
        if (btn == 0 && !auto) release();
        return super.method_25406(mx, my, btn);
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Space, Enter and keypad Enter act as the main button for the current stage and are
        // always consumed, even in SENT.
        if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (stage == Stage.CONFIRM) pressConfirm(); else pressAccept();
            return true;
        }
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_16803(int key, int scan, int mods) {
        // Key-up of the same keys ends a key-started hold, matching the mouse release.
        if ((key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && !auto)
            release();
        return super.method_16803(key, scan, mods);
    }

    public boolean toggleVow(int i) {
        // Refused unless vows are selectable, the stage is HOLD and i is 0 to 4.
        if (!w.vowsOk() || stage != Stage.HOLD || i < 0 || i >= 5) return false;
        int bit = 1 << i;
        // 上限に達しているときの追加だけ拒否(外すのは常に自由)
        if ((vows & bit) == 0 && Integer.bitCount(vows) >= Math.max(0, Missions.CONFIG.vowMax)) {
            if (!dry) Sfx.ui(Terminal.S_REFUSE, 0.35f, 1.4f);
            return false;
        }
        // XOR flips only bit i. Example: vowMax 2 and vows 0b00101: adding bit 1 is refused, while
        // clearing bit 0 gives 0b00100. A negative vowMax counts as 0.
        vows ^= bit;
        // A lower pitch marks an addition, a higher one a removal.
        if (!dry) Sfx.ui(Terminal.S_SELECT, 0.7f, (vows & bit) != 0 ? 0.7f : 1.1f);
        return true;
    }

    /** 誓い欄を出す条件。自分で選べる待機中か、パーティでリーダーが誓いを立てているとき
     *  (後者は読み取り専用表示)。 */
    boolean vowRow() { return (w.vowsOk() && stage == Stage.HOLD) || (w.party() && w.leaderVows() != 0); }

    private static boolean in(int[] b, double x, double y) {
        // Half-open test; a box whose right edge is not past its left is never hit.
        return b[2] > b[0] && x >= b[0] && x < b[2] && y >= b[1] && y < b[3];
    }

    /** ボタン行のY座標(画面が低いときは下端に寄せる)。 */
    int buttonTop() { return field_22790 - (field_22790 < 220 ? 40 : 52); }

    private void layout() {
        int cx = field_22789 / 2;
        int y = buttonTop();
        final int BH = 22;
        // SENT after a confirm keeps the two-button row used in CONFIRM.
        if (stage == Stage.CONFIRM || (stage == Stage.SENT && w.confirm())) {
            // Confirm and cancel sit side by side with an 8-pixel gap at the centre. Example:
            // width 320 gives bw 100, confirm 60–156 and cancel 164–260.
            int bw = Math.min(100, field_22789 / 2 - 8);
            confirmBox = new int[]{cx - bw, y, cx - 4, y + BH};
            cancelBox = new int[]{cx + 4, y, cx + bw, y + BH};
        } else {
            // Accept spans up to 220 pixels, centred; the cancel box is an 88×12 text area 4
            // pixels below it.
            int bw = Math.min(220, field_22789 - 24);
            acceptBox = new int[]{cx - bw / 2, y, cx + bw / 2, y + BH};
            cancelBox = new int[]{cx - 44, y + BH + 4, cx + 44, y + BH + 16};
        }
        // Vow cells are 30–64 wide with 4-pixel gaps, and the row of five is centred 30 to 18
        // pixels above the buttons. Example: width 320 gives cw 55 and sx 15.
        int cw = Math.max(30, Math.min(64, (field_22789 - 24) / 5 - 4));
        int sx = cx - (5 * cw + 16) / 2;
        for (int i = 0; i < 5; i++) {
            vowBoxes[i] = w.vowsOk() && stage == Stage.HOLD
                    ? new int[]{sx + i * (cw + 4), y - 30, sx + i * (cw + 4) + cw, y - 18}
                    : new int[]{0, 0, 0, 0};
        }
    }

    /* ---- 描画 ---- */

    @Override
    public void method_25394(class_332 g, int mx, int my, float pt) {
        class_327 f = field_22793;
        // t is ticks since opening and drives every animation below.
        double t = ClientState.now() - openedAt;
        int sw = field_22789, sh = field_22790;

        // 背景を暗くする
        int a0 = (int) (112f * (float) Easing.outCubic(Easing.prog(t, 0, 18)));
        g.method_25294(0, 0, sw, sh, a0 << 24);

        // 縦に降りる幕: 列ごとに開始と速さをずらす
        Random r = new Random(seed);
        // At least 8 columns, roughly one per 6 pixels of width.
        int k = Math.max(8, sw / 6);
        for (int i = 0; i < k; i++) {
            int x0 = i * sw / k;
            int x1 = (i + 1) * sw / k;
            double d = r.nextDouble() * 6;
            // Each column gets a delay under 6 ticks and a span of 18/(0.7–1.3), about 14–26
            // ticks. The 1.08 overshoot plus a ±3 wobble lets it reach past the bottom, while the
            // fill stops at sh.
            int end = (int) (sh * (1.08 * (float) Easing.outCubic(Easing.prog(t, d, d + 18.0 / (0.7 + r.nextDouble() * 0.6))))
                    + Math.sin(t * 0.08 + i) * 3);
            g.method_25294(x0, 0, x1, Math.min(sh, end), 0xF2030305);
            // A 2-pixel red lip marks the leading edge only while the column is short of the
            // bottom.
            if (end < sh) g.method_25294(x0, end - 2, x1, end, 0xC0200608);
        }

        // 縁光: 呼吸で明滅する赤縁
        float pulse = (float) (0.35 + 0.10 * Math.sin(t * 0.12));
        // 24 bands of 2 pixels on each side, with alpha falling off as (1 − i/24)^2.2. Example:
        // pulse 0.35 gives alpha 89 at i = 0 and about 27 at i = 10.
        for (int i = 0; i < 24; i++) {
            int va = (int) (pulse * 255 * Math.pow(1.0 - i / 24.0, 2.2)) << 24 | 0x8A0A12;
            g.method_25294(0, i * 2, sw, i * 2 + 2, va);
            g.method_25294(0, sh - i * 2 - 2, sw, sh - i * 2, va);
            g.method_25294(i * 2, 0, i * 2 + 2, sh, va);
            g.method_25294(sw - i * 2 - 2, 0, sw - i * 2, sh, va);
        }

        float cp = (float) Easing.outCubic(Easing.prog(t, 10, 20));
        // Until cp rises above 0, the method returns after the backdrop layers.
        if (cp <= 0) return;

        layout();
        int by = buttonTop();
        // Body text must end above this line: 50 pixels above the buttons when the vow row shows,
        // 16 otherwise.
        int avail = by - (vowRow() ? 50 : 16);
        // {見出し倍率, 本文倍率, アイテム表示} を大きい順に試し、収まる最初のものを使う
        int[][] variants = {
                {4, 2, 1}, {3, 2, 1}, {3, 1, 1}, {2, 1, 1}, {2, 1, 0}
        };
        int[] v = variants[variants.length - 1];
        // Each candidate is measured with draw false. The size-4 heading is skipped on screens
        // under 300 tall, and the last entry is used when none fits.
        for (int[] cand : variants) {
            if (cand[0] == 4 && sh < 300) continue;
            if (content(g, f, sw, false, cand[0], cand[1], cand[2] == 1, cp, t) <= avail) { v = cand; break; }
        }
        content(g, f, sw, true, v[0], v[1], v[2] == 1, cp, t);

        // ボタン領域の区切り
        int jy = by - (vowRow() ? 48 : 14);
        g.method_25294(0, jy, sw, sh, 0xC8050307);
        g.method_25294(0, jy, sw, jy + 1, 0x808A0A12);

        int cx = sw / 2;
        if (vowRow()) vows(g, f, mx, my, cx, by);

        boolean locked = locked();
        if (stage == Stage.CONFIRM || (stage == Stage.SENT && w.confirm())) {
            g.method_27534(f, class_2561.method_43471("screen.quatero.warn.confirmQ"), cx, by - 11, 0xFFFFD27A);
            // While guarded, the confirm button is drawn inactive and ignores hover. The cancel
            // button passes t = −1, so its border never pulses.
            boolean g_ = confirmGuarded();
            button(g, f, confirmBox, class_2561.method_43471("msn.quatero.ui.btn.confirm"), 0xFFFF5A5A,
                    !g_ && in(confirmBox, mx, my), !g_ && stage == Stage.CONFIRM, t);
            button(g, f, cancelBox, class_2561.method_43471("msn.quatero.ui.btn.cancel"), 0xFFF2EEE6,
                    in(cancelBox, mx, my), stage == Stage.CONFIRM, -1);
        } else {
            int[] b = acceptBox;
            boolean hot = in(b, mx, my);
            int bw = b[2] - b[0];
            if (locked) {
                // ロック中: 残り秒と経過バーを出し、押されたら枠を光らせる
                float lp = (float) class_3532.method_15350(t / Math.max(1, w.lock()), 0, 1);
                boolean flash = ClientState.now() - lockFlash < 8;
                g.method_25294(b[0] - 1, b[1] - 1, b[2] + 1, b[3] + 1, flash ? 0xFFFF5A5A : 0xFF5A5A66);
                g.method_25294(b[0], b[1], b[2], b[3], 0xFF101016);
                g.method_25294(b[0], b[3] - 3, b[0] + Math.round(bw * lp), b[3], 0xFF6A6A7A);
                PixelText.centered(g, f, class_2561.method_43469("screen.quatero.warn.locked",
                        String.format(Locale.ROOT, "%.1f", lockLeft())), cx, b[1] + 9.5f, 1,
                        flash ? 0xFFFFC8C0 : 0xFFB8BFD0, 0);
            } else {
                float hi = (float) (0.5 + 0.5 * Math.sin(t * 0.35));
                // The border pulses only when idle; hover or an active hold pins it bright.
                int border = !hot && !holding ? lerp(0xFFB0302A, 0xFFFF6A5A, hi) : 0xFFFFB0A0;
                g.method_25294(b[0] - 2, b[1] - 2, b[2] + 2, b[3] + 2, border);
                g.method_25294(b[0], b[1], b[2], b[3], hot ? 0xFF3A0A10 : 0xFF200608);
                // Example: width 220 at progress 0.5 fills 110 pixels.
                int fw = (int) (bw * progress);
                if (fw > 0) g.method_25294(b[0], b[1], b[0] + fw, b[3], 0xFF8A1A20);
                PixelText.centered(g, f, class_2561.method_43471(
                        holdMode() ? "msn.quatero.ui.btn.hold" : "msn.quatero.ui.btn.acceptWarn"),
                        cx, (b[1] + b[3]) / 2f, 1, 0xFFFFE4E0, 0);
                // The hint shows the sent text in SENT. Otherwise it shows the hold length in
                // seconds (hold/20, so 30 ticks shows 1.5) or the click hint.
                g.method_27534(f, stage == Stage.SENT
                                ? class_2561.method_43471("screen.quatero.warn.sent")
                                : holdMode()
                                ? class_2561.method_43469("screen.quatero.warn.holdHint",
                                String.format(Locale.ROOT, "%.1f", w.hold() / 20.0))
                                : class_2561.method_43471("screen.quatero.warn.clickHint"),
                        cx, by - 11, stage == Stage.SENT ? 0xFFE9C46A : 0xFFB8BFD0);
            }
            // Cancel is drawn as text at the top of cancelBox, and in a party it reads as a
            // decline.
            g.method_27534(f, class_2561.method_43471(
                    w.party() ? "screen.quatero.warn.partyDecline" : "screen.quatero.warn.cancel"),
                    cx, cancelBox[1] + 2, in(cancelBox, mx, my) ? 0xFFFFFFFF : 0xFF8A93A8);
        }

        // パーティ: リーダー名と残り秒
        if (w.party()) {
            // Whole seconds left, counted from opening and floored at 0. Example: partySecs 30 at
            // t = 450 shows 8, in the warning colour since it is 10 or less.
            int secs = Math.max(0, w.partySecs() - (int) Math.floor(t / 20.0));
            String h1 = class_2561.method_43469("screen.quatero.warn.partyHead", w.leader(), secs).getString();
            g.method_25303(f, h1, sw - 8 - f.method_1727(h1), 8, secs <= 10 ? 0xFFFF8A7A : 0xFFE9C46A);
        }

        // サーバーの拒否理由
        if (ClientState.now() - refusedAt < 200) {
            for (int i = 0; i < Math.min(4, refused.size()); i++) {
                g.method_27534(f, class_2561.method_43470("✕ ").method_10852(refused.get(i)), cx,
                        by - (vowRow() ? 58 : 24) - i * 10, 0xFFFF5A5A);
            }
        }

        super.method_25394(g, mx, my, pt);
    }

    private void vows(class_332 g, class_327 f, int mx, int my, int cx, int by) {
        // With vowsOk false, vowRow() was true only through a party leader's vows, so those are
        // shown read-only.
        if (!w.vowsOk()) {
            // 自分で選べないときはリーダーの誓いを表示だけする
            g.method_27534(f, class_2561.method_43469("screen.quatero.warn.vow.leader",
                    Vows.names(w.leaderVows()), Vows.mulText(w.leaderVows())), cx, by - 40, 0xFFE9C46A);
            return;
        }
        int hot = -1;
        for (int i = 0; i < 5; i++) if (in(vowBoxes[i], mx, my)) hot = i;
        // The caption is the hovered vow's description with its multiplier to two places. Failing
        // that, it is the selection limit when nothing is chosen, or else the chosen names and
        // their combined multiplier.
        String desc = hot >= 0
                ? class_2561.method_43469("vow.quatero." + Vows.IDS[hot] + ".desc",
                "×" + String.format(Locale.ROOT, "%.2f", Vows.mulOf(hot))).getString()
                : vows == 0
                ? class_2561.method_43469("screen.quatero.warn.vow.head", Math.max(0, Missions.CONFIG.vowMax)).getString()
                : class_2561.method_43469("screen.quatero.warn.vow.total",
                Vows.names(vows), Vows.mulText(vows)).getString();
        g.method_25300(f, TerminalScreen.clip(f, desc, field_22789 - 16), cx, by - 43,
                hot >= 0 ? 0xFFF2EEE6 : vows != 0 ? 0xFFE9C46A : 0xFFB8BFD0);
        for (int i = 0; i < 5; i++) {
            int[] b = vowBoxes[i];
            boolean on = (vows & 1 << i) != 0, over = i == hot;
            g.method_25294(b[0] - 1, b[1] - 1, b[2] + 1, b[3] + 1, on ? 0xFFE9C46A : over ? 0xFF8A93A8 : 0xFF3A3A48);
            g.method_25294(b[0], b[1], b[2], b[3], on ? 0xFF3A2A08 : 0xFF101016);
            // Names are clipped to the box width minus 4, then centred.
            String name = TerminalScreen.clip(f, class_2561.method_43471("vow.quatero." + Vows.IDS[i]).getString(), b[2] - b[0] - 4);
            g.method_51433(f, name, (b[0] + b[2]) / 2 - f.method_1727(name) / 2, b[1] + 2,
                    on ? 0xFFFFE6A0 : 0xFFB8BFD0, false);
        }
    }

    /** 本文を描き、下端のY座標を返す。draw=false なら描かずに測るだけ。 */
    private int content(class_332 g, class_327 f, int sw, boolean draw, int n, int k, boolean foil, float cp, double t) {
        // Measuring and drawing share one y walk, so every y step must stay outside the draw
        // checks or the chosen scale will not match what is drawn.
        int cx = sw / 2;
        float head = PixelText.height(n) + 8;
        if (draw) {
            // The heading sways with amplitude 1.5 for the first 10 ticks, then decays by a factor
            // of e^−0.25 per tick.
            float sway = (float) (Math.sin(t * 2.3) * 1.5 * Math.exp(-Math.max(0, t - 10) * 0.25));
            PixelText.centered(g, f, class_2561.method_43471("screen.quatero.warn"), cx + Math.round(sway),
                    8 + head / 2, n, PixelText.alpha(0xFFFF2D3F, cp), PixelText.alpha(0xFF000000, cp));
        }
        int y = (int) (8 + head);
        if (draw) {
            // The subtitle joins place, kind and grade with full-width spaces.
            g.method_27534(f, class_2561.method_43473().method_10852(w.place()).method_27693("　").method_10852(w.kind())
                    .method_27693("　").method_10852(Grade.name(w.grade())), cx, y, 0xFFB8BFD0);
        }
        y += 12;
        int lw = Math.min(sw - 40, 400);

        // 先頭行は k 倍の縁取り付きで描く(色は variant で切り替え)
        if (!w.lines().isEmpty()) {
            int col = w.variant() == 0 ? 0xFFFF3B4B : 0xFFE9C46A;
            y += 2;
            // The wrap width is divided by k because the lines are drawn k times larger. Example:
            // sw 400 with k 2 wraps at 180 and draws 360 wide; the floor of 60 keeps narrow
            // screens wrapping.
            for (var ln : f.method_1728(w.lines().get(0), Math.max(60, Math.min(sw - 40, 440) / k))) {
                if (draw) drawOrdered(g, f, ln, cx - f.method_30880(ln) * k / 2f, y, k,
                        PixelText.alpha(col, cp), PixelText.alpha(0xFF000000, cp));
                y += PixelText.height(k) + 3;
            }
            y += 3;
        }

        // 残りの行は通常サイズ
        for (int li = 1; li < w.lines().size(); li++) {
            for (var ln : f.method_1728(w.lines().get(li), lw)) {
                if (draw) g.method_35720(f, ln, cx - f.method_30880(ln) / 2, y, 0xFFE6E8EE);
                y += 10;
            }
            // One extra pixel separates paragraphs.
            y++;
        }
        for (class_2561 rl : w.red()) {
            for (var ln : f.method_1728(rl, lw)) {
                if (draw) drawOrdered(g, f, ln, cx - f.method_30880(ln) / 2f, y, 1, 0xFFFF3B3B, 0xFF000000);
                // Red lines advance 11 pixels, one more than body lines, and are drawn with an
                // outline.
                y += 11;
            }
        }
        // Item losses appear only for variants with foil set; the label plus the icon row add 34
        // pixels.
        if (foil && !w.loss().isEmpty()) {
            y += 3;
            if (draw) g.method_27534(f, class_2561.method_43471(
                    w.variant() == 1 ? "screen.quatero.warn.carry" : "screen.quatero.warn.lose"), cx, y, 0xFFB8BFD0);
            y += 11;
            if (draw) {
                // The row is centred, including 40 pixels for the overflow count when more is
                // positive. Example: 3 items with more 2 give a 100-pixel row starting at cx − 50.
                int ik = w.loss().size(), x0 = cx - (ik * 20 + (w.more() > 0 ? 40 : 0)) / 2;
                for (int i = 0; i < ik; i++) {
                    class_1799 s = w.loss().get(i);
                    g.method_25294(x0 + i * 20 - 1, y - 1, x0 + i * 20 + 17, y + 17, 0x80400A10);
                    g.method_51427(s, x0 + i * 20, y);
                    g.method_51431(f, s, x0 + i * 20, y);
                }
                if (w.more() > 0) g.method_27535(f, class_2561.method_43469("screen.quatero.warn.more", w.more()),
                        x0 + ik * 20 + 4, y + 5, 0xFFB8BFD0);
            }
            y += 20;
        }
        return y;
    }

    /** RGB の線形補間(結果は不透明)。 */
    private static int lerp(int c0, int c1, float k) {
        // Each channel is rounded separately. Example: 0xFFB0302A to 0xFFFF6A5A at 0.5 gives
        // 0xFFD84D42.
        int r = (c0 >> 16) & 255, gg = (c0 >> 8) & 255, b = c0 & 255;
        return 0xFF000000 | Math.round(r + (((c1 >> 16) & 255) - r) * k) << 16
                | Math.round(gg + (((c1 >> 8) & 255) - gg) * k) << 8
                | Math.round(b + ((c1 & 255) - b) * k);
    }

    private void button(class_332 g, class_327 f, int[] b, class_2561 label, int col, boolean hot, boolean on, double t) {
        // Hover wins, then a pulsing border when on and t ≥ 0, else a static one. An off button
        // also gets a dim frame and its label at 45% alpha.
        int border = hot ? 0xFFFFD27A
                : on && t >= 0
                ? lerp(0xFF8A6A2A, 0xFFE0B050, (float) (0.5 + 0.5 * Math.sin(t * 0.35)))
                : 0xFF8A6A2A;
        g.method_25294(b[0] - 1, b[1] - 1, b[2] + 1, b[3] + 1, on ? border : 0xFF4A3A1A);
        g.method_25294(b[0], b[1], b[2], b[3], hot ? 0xFF2A1C0A : 0xFF140E06);
        PixelText.centered(g, f, label, (b[0] + b[2]) / 2f, (b[1] + b[3]) / 2f, 1,
                PixelText.alpha(col, on ? 1f : 0.45f), 0);
    }

    /** 1行を s 倍に拡大し、edge が 0 でなければ 4 方向の縁取り付きで描く。ほぼ透明なら描かない。 */
    private static void drawOrdered(class_332 g, class_327 f, class_5481 line,
                                    float x, float y, int s, int col, int edge) {
        int a = col >>> 24;
        // Text with alpha under 8 is skipped, which hides lines at the start of the fade.
        if (a < 8) return;
        class_4587 pose = g.method_51448();
        // The pose is pushed so the translate and scale apply only to this line and are undone by
        // the pop.
        pose.method_22903();
        pose.method_46416(Math.round(x), Math.round(y), 0);
        if (s != 1) pose.method_22905(s, s, 1);
        if (edge != 0) {
            // Outline alpha is capped at the text alpha so the outline fades in with it; the four
            // 1-pixel offsets are in scaled units.
            int ea = Math.min(a, edge >>> 24) << 24 | edge & 0xFFFFFF;
            g.method_51430(f, line, -1, 0, ea, false);
            g.method_51430(f, line, 1, 0, ea, false);
            g.method_51430(f, line, 0, -1, ea, false);
            g.method_51430(f, line, 0, 1, ea, false);
            g.method_51430(f, line, 0, 0, col, false);
        } else {
            g.method_51430(f, line, 0, 0, col, true);
        }
        pose.method_22909();
    }

    /**
     * Left empty; the render method paints its own darkening layer first.
     */
    @Override
    public void method_25420(class_332 g) {}
}

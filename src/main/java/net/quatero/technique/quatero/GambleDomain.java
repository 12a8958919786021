/*
 * Runs the server side of one gamble domain as a phase machine: create registers it with
 * DomainManager, and tick then moves the timer t each server tick and fires client events when t
 * passes fixed marks. The owner's actions (notice, pseudo, meleeHit, button, release) push the
 * phase from BOOT or IDLE into NOTICE, then REACH, then MISS (back to IDLE) or JACKPOT, and
 * finally COLLAPSE. startSpin decides the outcome once per spin, develop rolls how the reach is
 * shown, and miss, jackpot and finish write results into the owner's GambleState. FORCE and
 * FORCE_COLOR are static maps keyed by owner UUID and shared by every instance.
 */
package net.quatero.technique.quatero;

import net.quatero.domain.DomainManager;
import net.quatero.domain.SureHit;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

import org.jetbrains.annotations.Nullable;

/**
 * 回転域展開のルール。フェイズを進め、演出のイベントをクライアントへ送る。
 */
public final class GambleDomain implements DomainManager.Rules {

    /** デバッグ用の強制値。リーチ / 当否 / フラグ。 */
    public static final java.util.Map<java.util.UUID, int[]> FORCE =
        new java.util.HashMap<>();
    /** 告知の色を次の一件だけ固定する。 */
    public static final java.util.Map<java.util.UUID, Spin.Color> FORCE_COLOR =
        new java.util.HashMap<>();

    /**
     * One generator shared by every domain; all rolls in this class draw from it.
     */
    private static final java.util.Random RNG = new java.util.Random();

    /**
     * Null until create stores the DomainManager result; attach sets it again.
     */
    public DomainManager.Domain domain;
    final java.util.UUID owner;
    final BarrierEntity barrier;
    /**
     * Ordinal of the owner's machine when the domain was created; writeEnter sends it rather than
     * the current machine.
     */
    private final int enterMachine;

    /** リーチ以降はクライアントのタイムラインが追う。サーバーは止まりの瞬間だけ足す。 */
    enum Phase { BOOT, IDLE, NOTICE, REACH, MISS, JACKPOT, COLLAPSE }

    /**
     * Private, so create is the only way to build an instance.
     */
    private GambleDomain(java.util.UUID owner, BarrierEntity b, int enterMachine) {
        this.owner = owner; this.barrier = b; this.enterMachine = enterMachine;
    }

    /**
     * Returns null both when the UUID owns no domain and when that domain runs other rules.
     */
    public static @Nullable GambleDomain owned(java.util.UUID uuid) {
        DomainManager.Domain d = DomainManager.owned(uuid);
        return d != null && d.rules instanceof GambleDomain g ? g : null;
    }

    /** 展開。成立したらルールを返す。 */
    static @Nullable GambleDomain create(class_1309 owner, BarrierEntity barrier) {
        // The rules object is built first because DomainManager.create takes it, and domain is
        // filled in only after creation succeeds.
        GambleDomain rules = new GambleDomain(owner.method_5667(), barrier,
            QuateroTechnique.state(owner).machine.ordinal());
        DomainManager.Domain d = DomainManager.create(owner, barrier,
            QuateroModule.CONFIG.barrierRadius, QuateroModule.CONFIG.stageRadius, rules);
        // If DomainManager.create returns null, no boot sound plays and the caller gets null.
        if (d == null) return null;
        rules.domain = d;
        owner.method_5682().method_3847(DomainManager.WORLD).method_43128(
            null, d.stage.field_1352, d.stage.field_1351, d.stage.field_1350,
            QuateroSounds.DOMAIN_BOOT, net.minecraft.class_3419.field_15248, 2f, 1f);
        return rules;
    }

    // --- 進行 ---------------------------------------------------------

    Phase phase = Phase.BOOT;
    /** フェイズ開始からの経過。回転に乗るフェイズでは毎サーバー tick に進む。 */
    float t, prevT;
    /**
     * Set once per spin in startSpin and read by every later phase of that spin.
     */
    boolean win;
    /**
     * notices counts both notices and pseudo attempts in the current spin and is capped at 6;
     * sinceNotice counts NOTICE ticks since the last one.
     */
    int notices, sinceNotice;
    int pseudoOk;                       // 空白刻印で戻せた回数
    float hpSnapshot;                   // 空白刻印へ戻す先
    /**
     * Consecutive ticks the owner has been null or in another world; 0 while present.
     */
    private int ownerAway;
    /** 術者が離れていても展開を保つ猶予 tick。 */
    private static final int OWNER_GRACE = 40;
    Spin.Reach reach;
    /**
     * tenpai is 1 to 7; center2 equals it only on a win without revival, otherwise it comes from
     * Spin.nearMiss.
     */
    int tenpai, center2;
    boolean revival, cutin, yume, buttonShown, buttonPressed;
    Spin.Swarm swarm = Spin.Swarm.NONE;
    float speed = 1;
    boolean collapseJackpot;

    /**
     * Chosen in jackpot and applied to GambleState in finish only when the collapse came from a
     * jackpot.
     */
    Spin.Machine next;
    int nextJitan;

    @Override public net.minecraft.class_2960 technique() { return QuateroTechnique.ID; }

    /** 保存された稼働機種で入る。 */
    @Override public void writeEnter(net.minecraft.class_2540 b) { b.method_10804(enterMachine); }
    @Override public boolean leaveBehind(class_1297 e) { return e instanceof ShutterEntity; }

    /**
     * Compares by reference, so it is true only for entities DomainManager maps to this exact
     * domain.
     */
    public boolean contains(class_1297 e) { return DomainManager.of(e) == domain; }

    void event(net.minecraft.server.MinecraftServer server, int type,
               java.util.function.Consumer<net.minecraft.class_2540> body) {
        domain.event(server, type, body);
    }

    /**
     * True on exactly one tick per phase: with prevT 39 and t 40, crossed(40) holds; on the next
     * tick prevT is 40 and it does not.
     */
    private boolean crossed(float at) { return prevT < at && t >= at; }

    @Override
    public void tick(DomainManager.Domain d, net.minecraft.server.MinecraftServer server, @Nullable class_1309 owner) {
        net.minecraft.class_3218 world = server.method_3847(DomainManager.WORLD);

        // 術者が死ぬか猶予を超えて離れるか、待機中に時間切れになれば閉じる
        if (phase != Phase.COLLAPSE) {
            // A null owner counts as away, so the counter rises every tick until the owner is
            // present again.
            ownerAway = owner != null && owner.method_37908() == world ? 0 : ownerAway + 1;
            // With OWNER_GRACE 40, the 41st away tick in a row closes the domain; the time limit
            // applies only in IDLE or NOTICE, so a running reach or jackpot is never cut off by
            // it.
            boolean lost = (owner != null && !owner.method_5805()) || ownerAway > OWNER_GRACE
                || d.age > QuateroModule.CONFIG.domainMaxTicks
                  && (phase == Phase.IDLE || phase == Phase.NOTICE);
            // collapse sets COLLAPSE, so this block is skipped on all later ticks.
            if (lost) collapse(server, false);
        }

        // 展開から少しして、見てはいけないものを見ようとする者に刻印を打つ
        if (d.age == 20) rules(d, server);
        // 術者が離れている間は進行を止める
        if (phase == Phase.COLLAPSE || ownerAway <= 0) {
            prevT = t;
            // With speed 1.6 on a fast machine, a resolve mark of 100 is passed after 63 ticks
            // instead of 100.
            t += phase == Phase.REACH ? speed : 1;     // リーチ中だけ速度を掛ける
            switch (phase) {
                // BOOT ends by domain age, not by t, so IDLE begins at age 40.
                case BOOT -> { if (d.age >= 40) setPhase(Phase.IDLE); }
                case NOTICE -> {
                    sinceNotice++;
                    // With no hit, NOTICE moves to develop on its own after 30 ticks on a fast
                    // machine, 100 otherwise.
                    int after = state(owner).machine.fast() ? 30 : 100;
                    if (sinceNotice >= after) develop(server, owner);
                }
                case REACH -> tickReach(server, owner);
                case MISS -> { if (t >= 40) setPhase(Phase.IDLE); }
                case JACKPOT -> {
                    // Reports the next machine and jitan count; SENPUKU is sent as JITAN.
                    if (crossed(40))        // 開閉が終わったあと確変・時短へ流す
                        event(server, QuateroNet.E_STATE, b -> { b.method_10804(next == Spin.Machine.SENPUKU
                            ? Spin.Machine.JITAN.ordinal() : next.ordinal()); b.method_10804(nextJitan); });
                    // A jackpot always ends in a chained collapse at t 70.
                    if (t >= 70) collapse(server, true);
                }
                // finish runs once, 20 units into COLLAPSE.
                case COLLAPSE -> { if (t >= 20) finish(server); }
            }
        }
    }

    private GambleState state(class_1309 owner) { return QuateroTechnique.state(owner); }

    /** 見てはいけないものには刻印を打つ。 */
    private void rules(DomainManager.Domain d, net.minecraft.server.MinecraftServer server) {
        class_1309 caster = d.ownerEntity(server);
        d.forEachPlayer(server, p -> {
            // Viewers and players on whom SureHit.lands gives 0 or less are skipped; the rest get
            // DOMAIN_EVENT carrying the domain id and 0.
            if (d.viewer(p.method_5667())) return;
            if (SureHit.lands(p, SureHit.Kind.INFO, caster) <= 0) return;
            net.quatero.Net.send(p, net.quatero.Net.DOMAIN_EVENT, b -> {
                b.method_10804(d.id); b.method_10804(0);
            });
        });
    }

    @Override public void attach(DomainManager.Domain d) { domain = d; }
    @Override public float refinement() { return QuateroModule.CONFIG.gambleRefinement; }
    // 押し合いの間も進行を止めない
    @Override public boolean pausesInClash() { return false; }

    @Override public void onBroken(DomainManager.Domain d, net.minecraft.server.MinecraftServer server) {
        // The guard stops a second collapse from resetting t and sending the events again.
        if (phase != Phase.COLLAPSE) collapse(server, false);
    }

    // --- フェイズ --------------------------------------------------------

    private void setPhase(Phase p) { phase = p; prevT = t = 0; }

    private void tickReach(net.minecraft.server.MinecraftServer server, class_1309 user) {
        int resolve = reach.resolve;
        // Swarm fires at 24 and cut-in at 55% of resolve, e.g. 110 when resolve is 200.
        if (swarm != Spin.Swarm.NONE && crossed(24))
            event(server, QuateroNet.E_SWARM, b -> b.method_10804(swarm.ordinal()));
        if (cutin && crossed(resolve * 0.55f)) event(server, QuateroNet.E_CUTIN, b -> {});
        // POTTY shows the button prompt at 170 and presses it automatically at 228 if the owner
        // has not.
        if (reach == Spin.Reach.POTTY) {
            if (crossed(170)) { buttonShown = true; event(server, QuateroNet.E_BUTTON_PROMPT, b -> {}); }
            if (crossed(228) && !buttonPressed) pressButton(server);
        }
        // The client is told it won only on a straight win; a revival shows a loss here first.
        if (crossed(resolve))
            event(server, QuateroNet.E_RESOLVE, b -> { b.writeBoolean(win && !revival); b.method_10804(center2); });

        // 止まりから開閉までの間。
        int tail = reach == Spin.Reach.POTTY ? 48 : 36;
        // A straight win jumps to jackpot at resolve plus tail, e.g. 200 + 48 = 248 on POTTY; the
        // return skips the revival marks.
        if (win && !revival) {
            if (crossed(resolve + tail)) jackpot(server, user, false);
            return;
        }
        // At resolve + 50 a win revives and a loss calls miss, which moves the phase to MISS so
        // the next line cannot fire.
        if (crossed(resolve + 50)) {
            if (win) event(server, QuateroNet.E_REVIVAL, b -> b.method_10804(tenpai));
            else miss(server, user);
        }
        if (win && crossed(resolve + 50 + tail)) jackpot(server, user, false);
    }

    /** 当否を決めて告知待ちへ入る。天井に届けば必ず当たり。 */
    private void startSpin(class_1309 user) {
        GambleState s = state(user);
        // The ceiling forces a win: with ceilingSpins 500 and 499 spins, this spin wins.
        win = s.spins + 1 >= QuateroModule.CONFIG.ceilingSpins
            || RNG.nextDouble() < Spin.jackpotChance(s.machine,
                QuateroModule.CONFIG.jackpotNormal, QuateroModule.CONFIG.jackpotHigh);

        int[] f = FORCE.get(owner);
        // A FORCE entry overrides the roll, and any f[1] above 0 means a win.
        if (f != null) win = f[1] > 0;
        notices = pseudoOk = 0;
        // The snapshot is taken at spin start; pseudo restores toward it.
        hpSnapshot = user.method_6032();
        setPhase(Phase.NOTICE);
    }

    /** 告知を一つ出し、その色を返す。受け付けないときは null。 */
    public Spin.Color notice(class_1309 user, Spin.Notice kind) {
        // Accepted from BOOT or IDLE, which starts a spin, or in NOTICE while fewer than 6 notices
        // were given; any other phase gets null.
        if ((phase != Phase.IDLE && phase != Phase.NOTICE && phase != Phase.BOOT)
                || (phase == Phase.NOTICE && notices >= 6)) return null;
        if (phase == Phase.IDLE || phase == Phase.BOOT) startSpin(user);
        // A forced color is removed as it is used, so it applies to one notice.
        Spin.Color c = FORCE_COLOR.remove(owner);
        Spin.Color color = c != null ? c : Spin.rollColor(RNG, win);
        notices++; sinceNotice = 0;
        // Copied to a local so the lambda captures this notice's count.
        int n = notices;
        event(user.method_5682(), QuateroNet.E_NOTICE, b -> { b.method_10804(kind.ordinal());
            b.method_10804(color.ordinal()); b.method_10804(n); });
        return color;
    }

    // --- 空白刻印 -------------------------------------------------------

    /** 空白刻印。成功すれば体力と有益でない効果を告知前の状態へ戻す。 */
    public boolean pseudo(class_1309 user) {
        // Uses the same gate and the same notices counter as notice, so notices and pseudo
        // attempts share the limit of 6.
        if ((phase != Phase.IDLE && phase != Phase.NOTICE && phase != Phase.BOOT)
                || (phase == Phase.NOTICE && notices >= 6)) return false;
        if (phase == Phase.IDLE || phase == Phase.BOOT) startSpin(user);
        boolean same = Spin.rollPseudo(RNG, win, pseudoOk);
        notices++; sinceNotice = 0;
        if (same) {
            pseudoOk++;
            // The max means a success never lowers the current value below what it was.
            user.method_6033(Math.max(user.method_6032(), hpSnapshot));
            user.method_5646();
            // Iterates over a copy so the removals inside the loop do not run against the
            // collection being walked.
            for (var e : new java.util.ArrayList<>(user.method_6026())) {
                // 有益でない効果だけ外す
                if (!e.method_5579().method_5573()) user.method_6016(e.method_5579());
            }
            hpSnapshot = user.method_6032();   // 二度目は今の姿に合わせる
        }
        int n = pseudoOk;
        event(user.method_5682(), QuateroNet.E_PSEUDO, b -> { b.writeBoolean(same); b.method_10804(n); });
        return true;
    }

    /** 告知中に殴ればリーチへ進む。 */
    public void meleeHit(class_1309 user) {
        if (phase == Phase.NOTICE) develop(user.method_5682(), user);
    }

    // --- クライアントが拾う判定 ------------------------------------

    public boolean awaitingHit() { return phase == Phase.NOTICE; }
    public String phaseName() { return phase.name(); }
    /** 告知中に空白刻印で戻せる体力の量。 */
    public float rewindable(class_1309 user) {
        // E.g. snapshot 20 and current 14 gives 6; outside NOTICE it is 0.
        return phase == Phase.NOTICE ? hpSnapshot - user.method_6032() : 0;
    }
    public boolean beforeNotice() { return phase == Phase.BOOT || phase == Phase.IDLE; }
    public boolean reachOrMiss() { return phase == Phase.REACH || phase == Phase.MISS; }
    public boolean buttonPending() {
        // True only between the prompt at 170 and the first press.
        return phase == Phase.REACH && reach == Spin.Reach.POTTY && buttonShown && !buttonPressed;
    }

    public void button(class_1309 user) {
        if (buttonPending()) pressButton(user.method_5682());
    }

    public void release(net.minecraft.server.MinecraftServer server) {
        // Once a jackpot or collapse is under way, release does nothing.
        if (phase == Phase.JACKPOT || phase == Phase.COLLAPSE) return;
        collapse(server, false);
    }

    private void pressButton(net.minecraft.server.MinecraftServer server) {
        buttonPressed = true;
        // The press color is rolled from the spin's outcome, like a notice color.
        Spin.Color c = Spin.rollColor(GambleDomain.RNG, win);
        event(server, QuateroNet.E_BUTTON_PRESS, b -> b.method_10804(c.ordinal()));
    }

    private void develop(net.minecraft.server.MinecraftServer server, class_1309 user) {
        GambleState s = state(user);
        // tenpai is drawn from 1 to 7 before any forcing.
        tenpai = 1 + RNG.nextInt(7);
        // デバッグ用の強制フラグ。上位ビットで図柄、16 で即当たり、下位ビットで演出を強制
        int[] f = FORCE.get(owner);
        // The flags come from FORCE[2] only when the array has more than two entries.
        int fl = f != null && f.length > 2 ? f[2] : 0;
        // E.g. fl 98 gives tenpai 98 >> 5 = 3 and, through bit 2, a forced cut-in.
        if ((fl >> 5) != 0) tenpai = fl >> 5;
        // Bit 16 removes the entry and jumps to a sudden jackpot with no reach.
        if ((fl & 16) != 0) { FORCE.remove(owner); jackpot(server, user, true); return; }
        // 高速機種では当たりの一部がリーチなしで当たる
        if (f == null && s.machine.fast() && win && RNG.nextDouble() < 0.35) {
            jackpot(server, user, true);
            return;
        }
        reach = Spin.rollReach(RNG, win);
        revival = win && Spin.rollRevival(RNG, reach);
        // Removed here, so a forced reach applies to one spin; f[0] is the reach ordinal and only
        // f[1] of 2 forces a revival.
        int[] ff = FORCE.remove(owner);
        if (ff != null) {
            reach = Spin.Reach.values()[ff[0]];
            revival = ff[1] == 2;
        }
        center2 = win && !revival ? tenpai : Spin.nearMiss(RNG, tenpai);
        yume = Spin.rollYumeBg(RNG, win) || (fl & 1) != 0;
        cutin = Spin.rollCutin(RNG, win) || (fl & 2) != 0;
        // Bit 4 takes precedence over bit 8; without either, the swarm is rolled.
        swarm = (fl & 4) != 0 ? Spin.Swarm.BALLS : (fl & 8) != 0 ? Spin.Swarm.TRAIN
            : Spin.rollSwarm(RNG, win);
        // Cleared so the POTTY button state from a previous reach does not carry over.
        buttonPressed = buttonShown = false;
        speed = s.machine.fast() ? 1.6f : 1f;
        setPhase(Phase.REACH);
        event(server, QuateroNet.E_REACH, b -> { b.method_10804(reach.ordinal()); b.method_10804(tenpai); b.writeFloat(speed); b.writeBoolean(yume); });
    }

    private void miss(net.minecraft.server.MinecraftServer server, class_1309 user) {
        GambleState s = state(user);
        // Every miss adds a spin; a fast machine also spends one jitan, and JITAN drops back to
        // NORMAL once none remain.
        s.spins++;
        if (s.machine.fast() && s.jitanLeft > 0) s.jitanLeft--;
        if (s.machine == Spin.Machine.JITAN && s.jitanLeft <= 0) s.machine = Spin.Machine.NORMAL;
        int spins = s.spins;
        event(server, QuateroNet.E_MISS, b -> b.method_10804(spins));
        QuateroTechnique.sync(user);     // machine/jitan をクライアントへ同期
        setPhase(Phase.MISS);
    }

    private void jackpot(net.minecraft.server.MinecraftServer server, class_1309 user, boolean sudden) {
        GambleState s = state(user);
        // The sudden flag counts toward afterJackpot only on a fast machine.
        next = Spin.afterJackpot(RNG, tenpai, sudden && s.machine.fast());
        // A fast next machine gets 70 or 30 jitan with equal chance; otherwise 0.
        nextJitan = next.fast() ? (RNG.nextBoolean() ? 70 : 30) : 0;   // 高速機種なら時短回数を振る
        setPhase(Phase.JACKPOT);
        event(server, QuateroNet.E_JACKPOT, b -> { b.method_10804(tenpai); b.writeBoolean(sudden); });
    }

    // --- 閉店 -----------------------------------------------------

    private void collapse(net.minecraft.server.MinecraftServer server, boolean chain) {
        // Stored because finish runs about 20 ticks later and needs to know how the collapse
        // began.
        collapseJackpot = chain;
        setPhase(Phase.COLLAPSE);
        event(server, QuateroNet.E_COLLAPSE, b -> b.writeBoolean(chain));

        // The barrier state is 2 after a jackpot and 3 otherwise, and changes only while
        // method_5805 is true.
        if (barrier.method_5805()) barrier.setState(chain ? 2 : 3);
        domain.origin.method_43128(null, domain.center.field_1352, domain.center.field_1351, domain.center.field_1350,
            chain ? QuateroSounds.BARRIER_SHATTER : QuateroSounds.BARRIER_DISSOLVE,
            net.minecraft.class_3419.field_15248, 3f, 1f);
    }

    /** 幕が降りたら、当たりなら次のラウンドへ、外れなら連荘外で焼き切れる。 */
    private void finish(net.minecraft.server.MinecraftServer server) {
        class_1309 user = domain.end(server);
        // If domain.end returns null, no state is written and nothing is synced.
        if (user == null) return;
        GambleState s = state(user);
        if (collapseJackpot) {
            // Read before startRound, so rerolls rises only when a jackpot lands while a round was
            // already running.
            boolean keep = s.inRound();
            s.machine = next; s.jitanLeft = nextJitan; s.spins = 0;
            if (keep) s.rerolls++;
            QuateroTechnique.startRound(user);
        } else if (s.inRound()) {
            s.rerollMisses++;
        } else {
            net.quatero.jujutsu.Techniques.burnout(user);
        }
        QuateroTechnique.sync(user);
    }

}

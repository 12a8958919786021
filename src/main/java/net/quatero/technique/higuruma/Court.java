package net.quatero.technique.higuruma;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.quatero.combat.Fb1231Break;
import net.quatero.combat.Fb1235Break;
import net.quatero.domain.DomainBarrierEntity;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The trial as domain rules: a six-phase court between the domain's owner (the prosecutor)
 * and a defendant. The phase timers step only inside the domain's tick.
 */
public final class Court implements DomainManager.Rules {
    /**
     * The defendant and prosecutor codes equal the `retrialFor` codes (1 and 2), and `choose`
     * compares a role directly against `retrialFor`. Keep the two numberings in step.
     */
    public static final int ROLE_VIEWER = 0;
    public static final int ROLE_DEFENDANT = 1;
    public static final int ROLE_PROSECUTOR = 2;

    /** The six beats, in order. Statement, Rebuttal and Retrial wait on a participant's choice. */
    public enum Phase { OPENING, STATEMENT, REBUTTAL, VERDICT, RETRIAL, CLOSING }

    /**
     * One shared generator, used for charge picks, evidence, NPC think delays and NPC decisions.
     */
    static final Random RNG = new Random();

    /** Phase lengths, think range, confiscation and stage sizes come from HigurumaModule.CONFIG. */
    static SentencingConfig cfg() { return HigurumaModule.CONFIG; }

    public final UUID owner;
    public final UUID defendant;
    final DomainBarrierEntity anchor;
    @Nullable public DomainManager.Domain domain;
    final Deeds.Deed trivial;

    public Phase phase = Phase.OPENING;
    int phaseAt;                        // domain.age when this phase began
    public int trialNo = 1;
    public final EnumSet<Deeds.Type> tried = EnumSet.noneOf(Deeds.Type.class); // this domain's charges
    @Nullable public Deeds.Deed charge;     // current charge
    public List<Verdicts.Evidence> evidence = List.of();
    @Nullable public Verdicts.Statement statement;
    public int presented = -1;
    @Nullable public Verdicts.Outcome outcome;
    /** 0 none · 1 the defendant decides on a retrial · 2 the prosecutor decides. */
    public int retrialFor;
    boolean prosecutorRetried;
    boolean placed;
    boolean wantRelease;
    public boolean finished;
    int npcAt = -1;                      // an NPC's scripted think time in this phase
    int ownerAway;
    int defAway;

    /** domain.age the last court sync went out. -100 = never sent. */
    int lastSent = -100;
    /** domain.age when the last choice phase ended. Input stays locked until `CHOICE_GRACE`
     *  ticks after that, so the tail of the last answer lands too. */
    int leftChoiceAt = -100;
    static final int CHOICE_GRACE = 10;    // 0.5 s

    // Seat per member: x offset, z offset, yaw.
    final Map<UUID, double[]> seats = new HashMap<>();

    // ── counters ─────────────────────────────────────────────────────────────
    public static int opened, verdicts, retrials, ended, aborted, blocked;
    @Nullable public static Court last;

    /** Test overrides for the next NPC statement, retrial vote or charge; cleared on use. */
    @Nullable public static Verdicts.Statement forcedStatement;
    @Nullable public static Boolean forcedRetrial;
    @Nullable public static Deeds.Type forcedCharge;

    static final double POD_X = 5.0;
    static final double POD_Z = 0.0;

    Court(UUID owner, UUID defendant, DomainBarrierEntity anchor,
          Deeds.Deed trivial) {
        this.owner = owner; this.defendant = defendant;
        this.anchor = anchor; this.trivial = trivial;
    }

    @Nullable public static Court of(@Nullable class_1297 e) {
        if (e == null) return null;
        DomainManager.Domain d = DomainManager.of(e);
        // Null when the entity is in no domain or in a domain whose rules are not a court.
        return d != null && d.rules instanceof Court c ? c : null;
    }

    @Nullable
    public static Court owned(UUID owner) {
        DomainManager.Domain d = DomainManager.owned(owner);
        return d != null && d.rules instanceof Court c ? c : null;
    }

    /** True for a non-viewer inside a court that is still running. */
    public static boolean peace(@Nullable class_1297 e) {
        // With the "peace" break on, nobody is at peace.
        if (HgBreak.on("peace")) return false;
        Court c = of(e);
        // Until a domain is attached, everyone inside counts as a participant.
        return c != null && !c.finished && (c.domain == null || !c.domain.viewer(e.method_5667()));
    }

    /** Phases that wait on a participant's choice. */
    static boolean choosing(Phase p) {
        return p == Phase.STATEMENT || p == Phase.REBUTTAL || p == Phase.RETRIAL;
    }

    public static boolean inputLocked(@Nullable class_1297 e) {
        return inputLocked(e, null, false);
    }

    /** Participants' technique input is locked while the court awaits a choice and for
     *  `CHOICE_GRACE` ticks after. */
    public static boolean inputLocked(@Nullable class_1297 e, Technique.@Nullable Slot slot, boolean alt) {
        // With the "trialguard" break on, input is never locked.
        if (e == null || Fb1235Break.on("trialguard")) return false;
        Court c = of(e);
        if (c == null || c.finished || c.role(e.method_5667()) == ROLE_VIEWER) return false;
        // the prosecutor keeps the domain alt input during a retrial
        if (slot == Technique.Slot.DOMAIN && alt && c.phase == Phase.RETRIAL
            && c.role(e.method_5667()) == ROLE_PROSECUTOR) return false;
        // Starting from the initial -100, an age of 0 gives 100, well past the 10-tick grace, so a
        // new court does not lock input. Leaving a choice phase at age 200 keeps input locked
        // through age 210.
        return choosing(c.phase) || c.age() - c.leftChoiceAt <= CHOICE_GRACE;
    }

    public int role(UUID u) {
        return u.equals(owner) ? ROLE_PROSECUTOR
            : u.equals(defendant) ? ROLE_DEFENDANT : ROLE_VIEWER;
    }

    long now(MinecraftServer server) { return server.method_3780(); }
    int age() { return domain == null ? 0 : domain.age; }

    public int phaseLeft() {
        // With a 100-tick phase that began at age 20, age 100 leaves 20. Past the end, the result
        // is clamped to 0, never negative.
        return Math.max(0, phaseLen(phase) - (age() - phaseAt));
    }

    int phaseLen(Phase p) {
        return switch (p) {
            case OPENING -> cfg().hgOpeningTicks;
            case STATEMENT -> cfg().hgStatementTicks;
            case REBUTTAL -> cfg().hgRebuttalTicks;
            case VERDICT -> cfg().hgVerdictTicks;
            case RETRIAL -> cfg().hgRetrialTicks;
            case CLOSING -> cfg().hgClosingTicks;
        };
    }

    /** Severity of the current charge; trivial when there is none. */
    public Verdicts.Severity severity() { return charge == null ? Verdicts.Severity.TRIVIAL : charge.type.severity; }

    // ── open / destroy ───────────────────────────────────────────────────────

    /** Open the court domain around `c` with `def` as the defendant. */
    @Nullable
    public static Court open(class_1309 c, class_1309 def) {
        MinecraftServer server = c.method_5682();
        if (server == null) return null;

        DomainBarrierEntity anchor = DomainBarrierEntity.spawn(
            c, (float) cfg().hgDomainRadius);
        class_3218 w = (class_3218) def.method_37908();
        Deeds.Deed trivial = new Deeds.Deed(Deeds.Type.TRIVIAL, server.method_3780(),
            w.method_8532(), w.method_27983(), def.method_24515(),
            class_2561.method_43471("court.quatero.victim.domain"), null,
            Deeds.where(w, def.method_24515()), false, false);
        Court court = new Court(c.method_5667(), def.method_5667(), anchor, trivial);

        DomainManager.Domain d = DomainManager.create(c, anchor,
            cfg().hgDomainRadius, cfg().hgStageRadius, court);
        // A domain that cannot be created must not leave its barrier standing.
        if (d == null) { anchor.dissolve(); return null; }
        court.domain = d;

        // The trial needs the defendant inside the domain.
        if (!d.member(def.method_5667())) {
            // Marked finished before the domain ends, so `tick` and the end methods do nothing
            // further for this court.
            court.finished = true;
            d.end(server);
            return null;
        }

        opened++; last = court;
        court.startTrial(server);              // first charge, Opening
        class_3218 dw = server.method_3847(DomainManager.WORLD);
        if (dw != null) HigurumaSounds.play(dw, d.stage.method_1031(0, 3, -8), HigurumaSounds.DOMAIN_OPEN, 3f, 1f);
        return court;
    }

    // ── trial lifecycle ──────────────────────────────────────────────────────

    /** Pick the next charge: an untried deed of the defendant that has not been judged,
     *  else the trivial charge, once per defendant. `peek` picks deterministically and
     *  leaves the forced charge untouched. */
    @Nullable
    Deeds.Deed pickCharge(boolean peek) {
        // With the "retrial" break on, a retrial re-tries the same charge.
        if (HgBreak.on("retrial") && charge != null) return charge;
        boolean reopen = Fb1231Break.on("nocharge");
        EnumMap<Deeds.Type, Deeds.Deed> eligible = new EnumMap<>(Deeds.Type.class);
        for (Deeds.Deed dd : Deeds.of(defendant)) {
            // Keyed by type, so when the defendant has several eligible deeds of one type, the
            // later one in `Deeds.of` order replaces the earlier.
            if (reopen || !dd.judged) eligible.put(dd.type, dd);
        }
        if (!peek && forcedCharge != null) {
            Deeds.Deed d = eligible.get(forcedCharge);
            // A forced charge is consumed even when it is ineligible or already tried. It then
            // falls through to the normal pick.
            forcedCharge = null;
            if (d != null && !tried.contains(d.type)) return d;
        }
        List<Deeds.Deed> pool = new ArrayList<>();
        for (Map.Entry<Deeds.Type, Deeds.Deed> en : eligible.entrySet())
            if (!tried.contains(en.getKey())) pool.add(en.getValue());
        // Peek takes the first untried type in enum order, so `hasNextCharge` never draws from
        // `RNG`.
        if (!pool.isEmpty()) return pool.get(peek ? 0 : RNG.nextInt(pool.size()));
        // The trivial charge is offered at most once per court (`tried`) and, unless the
        // "nocharge" break is on, once per defendant.
        if (!tried.contains(Deeds.Type.TRIVIAL) && (reopen || !Deeds.trivialUsed(defendant))) return trivial;
        return null;
    }

    /** Whether another charge is left for a retrial. */
    boolean hasNextCharge() { return pickCharge(true) != null; }

    /** Whether the defendant has anything left to be tried for. */
    public static boolean judgeable(UUID u) {
        return Fb1231Break.on("nocharge") || Deeds.hasUnjudged(u) || !Deeds.trivialUsed(u);
    }

    void judged() {
        // With the "nocharge" break on, deeds are never marked judged, so they stay chargeable.
        if (charge == null || Fb1231Break.on("nocharge")) return;
        Deeds.markJudged(defendant, charge.type);
    }

    /** Pick a charge and enter Opening. False when nothing is left to charge. */
    boolean startTrial(MinecraftServer server) {
        Deeds.Deed next = pickCharge(false);
        if (next == null) return false;
        charge = next;
        // Recorded before the trial runs, so a retrial cannot pick the same type again in this
        // court.
        tried.add(next.type);
        evidence = Verdicts.prepare(next, now(server), RNG);
        // Per-trial state is reset. `trialNo` and `prosecutorRetried` carry over across retrials.
        statement = null; presented = -1; outcome = null; retrialFor = 0;
        setPhase(server, Phase.OPENING);
        return true;
    }

    void setPhase(MinecraftServer server, Phase p) {
        // Leaving a choice phase starts the input grace period.
        if (choosing(phase) && !choosing(p)) leftChoiceAt = age();
        // Resetting `npcAt` makes each phase draw a fresh NPC think time.
        phase = p; phaseAt = age(); npcAt = -1;
        sendState(server);
        class_3218 dw = server.method_3847(DomainManager.WORLD);
        if (dw != null && domain != null && p == Phase.OPENING)
            HigurumaSounds.play(dw, domain.stage.method_1031(0, 8, -10), HigurumaSounds.JUDGE_CHARGE, 3f, 1f);
    }

    // ── Rules ────────────────────────────────────────────────────────────────

    @Override public class_2960 technique() { return SentencingTechnique.ID; }

    @Override
    public void tick(DomainManager.Domain d, MinecraftServer server, @Nullable class_1309 op) {
        if (finished) return;
        class_3218 dw = server.method_3847(DomainManager.WORLD);

        // Abort when the owner dies, stays away over 40 ticks or asks for release; same for the defendant.
        ownerAway = op != null && op.method_37908() == dw ? 0 : ownerAway + 1;
        // Read as: the owner is present and dead, or away more than 40 ticks, or release was
        // asked.
        if (op != null && !op.method_5805() || ownerAway > 40 || wantRelease) { abort(server); return; }
        class_1309 def = dw == null ? null : find(dw, defendant);
        defAway = def == null || !def.method_5805() ? defAway + 1 : 0;
        if (defAway > 40) { abort(server); return; }
        // The missing-party counters may still be under the limit. Nothing else runs this tick,
        // but `d.age` keeps moving, so phase timers are not paused.
        if (op == null || def == null || dw == null) return;

        // Seats are assigned only on the first tick where both parties are found.
        if (!placed) { place(d, dw, op, def); placed = true; }
        hold(d, dw);
        int pt = d.age - phaseAt;
        if (d.age - lastSent >= 40) sendState(server);   // periodic resync for late joiners or lost packets

        switch (phase) {
            case OPENING -> { if (pt >= cfg().hgOpeningTicks) setPhase(server, Phase.STATEMENT); }
            case STATEMENT -> {
                // An NPC defendant picks its statement after a think delay.
                if (!(def instanceof class_3222)) {
                    if (npcAt < 0) npcAt = d.age + think();
                    if (d.age >= npcAt) {
                        Verdicts.Severity sev = severity();
                        Verdicts.Statement s = forcedStatement != null ? forcedStatement
                            : Verdicts.npcStatement(Verdicts.profile(def), charge, sev,
                                now(server) - charge.tick <= cfg().hgRecentTicks, RNG);
                        forcedStatement = null;
                        submitStatement(server, s);
                        // The phase has already moved on, so the timeout check below must not run.
                        return;
                    }
                }
                // A timeout counts as silence.
                if (pt >= cfg().hgStatementTicks) submitStatement(server, Verdicts.Statement.SILENCE);
            }
            case REBUTTAL -> {
                if (!(op instanceof class_3222)) {
                    if (npcAt < 0) npcAt = d.age + think();
                    if (d.age >= npcAt) {
                        submitEvidence(server, Verdicts.bestCounter(statement, evidence, severity()));
                        return;
                    }
                }
                // A timeout presents the first piece of evidence.
                if (pt >= cfg().hgRebuttalTicks) submitEvidence(server, 0);
            }
            case VERDICT -> {
                // This fires only on the exact tick. A tick skipped at pt 12 drops the gavel
                // sound.
                if (pt == 12) verdictSound(server);            // the gavel strike
                if (pt >= cfg().hgVerdictTicks) afterVerdict(server);
            }
            case RETRIAL -> {
                // Code 1 asks the defendant; any other value asks the prosecutor.
                class_1309 who = retrialFor == 1 ? def : op;
                if (!(who instanceof class_3222)) {
                    if (npcAt < 0) npcAt = d.age + think();
                    if (d.age >= npcAt) {
                        boolean yes = retrialFor == 1
                            ? (forcedRetrial != null ? forcedRetrial
                                : Verdicts.npcRetrial(Verdicts.profile(def), outcome, severity(), RNG))
                            : op instanceof HigurumaEntity agent && agent.wantsRetrial(this);
                        // The forced vote applies to the defendant's vote only.
                        if (retrialFor == 1) forcedRetrial = null;
                        submitRetrial(server, retrialFor, yes);
                        return;
                    }
                }
                if (pt >= cfg().hgRetrialTicks) submitRetrial(server, retrialFor, false);   // timed out = no-retrial
            }
            case CLOSING -> { if (pt >= cfg().hgClosingTicks) finish(server); }
        }
    }

    int think() {
        // The result is inclusive of both ends: min 20 and max 40 give 20 to 40. The `max(1, …)`
        // keeps the bound positive when max < min, and then yields min.
        return cfg().hgNpcThinkMin + RNG.nextInt(Math.max(1,
            cfg().hgNpcThinkMax - cfg().hgNpcThinkMin + 1));
    }

    @Nullable
    static class_1309 find(class_3218 dw, UUID u) {
        class_3222 sp = dw.method_8503().method_3760().method_14602(u);
        // A player online but in another world is treated as absent. The entity lookup is only
        // tried for non-players.
        if (sp != null) return sp.method_37908() == dw ? sp : null;
        return dw.method_14190(u) instanceof class_1309 le ? le : null;
    }

    /** Living, non-viewer members of this domain around the stage. */
    List<class_1309> members(DomainManager.Domain d, class_3218 dw) {
        // The search box is the stage point grown by stageRadius+4 sideways and 40 up and down.
        return dw.method_8390(class_1309.class, new class_238(d.stage, d.stage)
                .method_1009(d.stageRadius + 4, 40, d.stageRadius + 4),
            e -> e.method_5805() && DomainManager.of(e) == d && !d.viewer(e.method_5667()));
    }

    /** Seat everyone once: owner and defendant at their pillars facing each other, everyone
     *  else on the benches in rows of six. */
    void place(DomainManager.Domain d, class_3218 dw, class_1309 op, class_1309 def) {
        seats.put(owner, new double[]{ -5, 0, -90 });         // prosecution pillar, facing +x
        seats.put(defendant, new double[]{ 5, 0, 90 });       // defendant pillar, facing -x
        int i = 0;
        for (class_1309 m : members(d, dw)) {
            if (m == op || m == def) continue;
            // Member 7 (i=7) gives row 1, col 1, left side, across 1, which is seat x = -3.0, z =
            // 8.8, facing yaw 180.
            int row = i / 6, col = i % 6;
            double side = col < 3 ? -1 : 1;
            int across = col % 3;                              // three per side
            seats.put(m.method_5667(), new double[]{ side * (1.4 + across * 1.6), 7 + row * 1.8, 180 });
            i++;
        }
        // A second query, so owner and defendant are moved too. Members without a seat are left
        // where they are.
        for (class_1309 m : members(d, dw)) {
            double[] s = seats.get(m.method_5667());
            if (s == null) continue;
            class_243 p = d.stage.method_1031(s[0], 0, s[1]);
            // Players are moved through their connection so the client accepts the position.
            if (m instanceof class_3222 sp) sp.field_13987.method_14363(p.field_1352, p.field_1351, p.field_1350, (float) s[2], 0f);
            else m.method_5808(p.field_1352, p.field_1351, p.field_1350, (float) s[2], 0f);
        }
    }

    /** Keep every non-player member on its seat each tick, and stop its pathing and
     *  targeting so they cannot fight the pin. */
    void hold(DomainManager.Domain d, class_3218 dw) {
        for (class_1309 m : members(d, dw)) {
            if (m instanceof class_3222) continue;
            double[] s = seats.get(m.method_5667());
            if (s == null) continue;
            class_243 p = d.stage.method_1031(s[0], 0, s[1]);
            float yaw = (float) s[2];
            // 0.04 is a squared distance, so a drift over 0.2 blocks triggers a snap back.
            if (m.method_19538().method_1025(p) > 0.04)
                m.method_5808(p.field_1352, p.field_1351, p.field_1350, yaw, 0f);
            m.method_18799(class_243.field_1353);
            m.method_36456(yaw);
            m.method_5847(yaw);
            m.method_5636(yaw);
            if (m instanceof class_1308 mob) {
                // Stopping navigation and clearing the target keeps mobs from walking off or
                // attacking while pinned.
                mob.method_5942().method_6340();
                mob.method_5980(null);
            }
        }
    }

    // ── inputs ───────────────────────────────────────────────────────────────

    /** Record the defendant's statement; a confession goes straight to a guilty verdict. */
    public boolean submitStatement(MinecraftServer server, Verdicts.Statement s) {
        // One statement per trial. Later submissions are refused.
        if (phase != Phase.STATEMENT || statement != null || finished) return false;
        statement = s;
        if (s == Verdicts.Statement.CONFESS && !HgBreak.on("confess")) {
            // A confession counts a verdict and marks the deed judged with no rebuttal.
            outcome = Verdicts.Outcome.GUILTY; verdicts++; judged();
            setPhase(server, Phase.VERDICT);
        } else setPhase(server, Phase.REBUTTAL);
        return true;
    }

    public boolean submitEvidence(MinecraftServer server, int idx) {
        // This is refused when there is no evidence, including the timeout submission.
        if (phase != Phase.REBUTTAL || statement == null || finished || evidence.isEmpty()) return false;
        // The index is clamped to the bench: with 3 pieces, 5 becomes 2 and -1 becomes 0.
        presented = Math.max(0, Math.min(evidence.size() - 1, idx));
        outcome = Verdicts.judge(statement, evidence.get(presented).kind());
        verdicts++; judged();
        setPhase(server, Phase.VERDICT);
        return true;
    }

    void verdictSound(MinecraftServer server) {
        class_3218 dw = server.method_3847(DomainManager.WORLD);
        if (dw == null || domain == null) return;
        HigurumaSounds.play(dw, domain.stage.method_1031(-1.6, 4.3, -8.4), HigurumaSounds.GAVEL_BANG, 3.5f, 0.85f);
        HigurumaSounds.play(dw, domain.stage.method_1031(0, 8, -10), HigurumaSounds.JUDGE_VERDICT, 3f, 1f);
        HigurumaSounds.play(dw, domain.stage.method_1031(0, 3, 0),
            outcome == Verdicts.Outcome.NOT_GUILTY ? HigurumaSounds.INNOCENT : HigurumaSounds.GUILTY, 3f, 1f);
    }

    boolean confessed() { return statement == Verdicts.Statement.CONFESS && !HgBreak.on("confess"); }

    void afterVerdict(MinecraftServer server) {
        // Any retrial needs both a trial slot under `hgTrialMax` and a charge left.
        boolean next = trialNo < cfg().hgTrialMax && hasNextCharge();
        // The defendant may ask for a retrial unless acquitted or confessed.
        if (outcome != Verdicts.Outcome.NOT_GUILTY && !confessed() && next) {
            retrialFor = 1; setPhase(server, Phase.RETRIAL);
        // The prosecutor may ask once, unless the verdict was guilty.
        } else if (outcome != Verdicts.Outcome.GUILTY && !prosecutorRetried && next) {
            retrialFor = 2; setPhase(server, Phase.RETRIAL);
        } else close(server);
    }

    /** The retrial vote: `who` must be the seat the court is asking — a vote from the
     *  other seat is refused. */
    public boolean submitRetrial(MinecraftServer server, int who, boolean yes) {
        if (phase != Phase.RETRIAL || who != retrialFor || finished) return false;
        if (yes) {
            if (who == 2) prosecutorRetried = true;                    // at most once
            // `trialNo` rises even when no charge is found and the court closes.
            trialNo++; retrials++;
            if (!startTrial(server)) close(server);                    // no charge left = not granted
            return true;
        }
        boolean next = trialNo < cfg().hgTrialMax && hasNextCharge();
        // After the defendant declines a mitigated verdict, the prosecutor gets the one ask they
        // may still have.
        if (who == 1 && outcome == Verdicts.Outcome.MITIGATED && !prosecutorRetried && next) {
            retrialFor = 2; setPhase(server, Phase.RETRIAL);           // the prosecutor may still ask
        } else close(server);
        return true;
    }

    /** Route one player click to the right input. The idx scheme: statement = enum ordinal;
     *  evidence = bench index; retrial = 0 proceed / 1 pass. A click sent for another phase
     *  than the current one is dropped. */
    public boolean choose(class_3222 p, int phaseOrdinal, int idx) {
        if (phaseOrdinal != phase.ordinal()) return false;
        int role = role(p.method_5667());
        MinecraftServer s = p.method_5682();
        boolean ok = switch (phase) {
            // Only the first four statements can be picked by a click.
            case STATEMENT -> role == ROLE_DEFENDANT && idx >= 0
                && idx < 4
                && submitStatement(s, Verdicts.Statement.values()[idx]);
            case REBUTTAL -> role == ROLE_PROSECUTOR && submitEvidence(s, idx);
            // This works because role codes equal `retrialFor` codes. Index 0 means yes.
            case RETRIAL -> role == retrialFor
                && submitRetrial(s, role, idx == 0);
            default -> false;
        };
        return ok;
    }

    void close(MinecraftServer server) {
        retrialFor = 0;
        // Clients get CLOSING before the penalties land. Acquittal or no outcome carries no
        // penalty.
        setPhase(server, Phase.CLOSING);                    // confiscation applies at close
        if (outcome == null || outcome == Verdicts.Outcome.NOT_GUILTY) return;
        class_3218 dw = server.method_3847(DomainManager.WORLD);
        class_1309 convict = dw == null ? null : find(dw, defendant);
        class_1309 cast = domain == null ? null : domain.ownerEntity(server);
        Verdicts.Severity s = severity();
        // A mitigated verdict uses the shorter confiscation, unless the charge is heavy.
        int ticks = outcome == Verdicts.Outcome.MITIGATED && s != Verdicts.Severity.HEAVY
            ? cfg().hgConfiscateMitigatedTicks : cfg().hgConfiscateTicks;
        if (convict != null) Penalties.confiscate(convict, ticks);
        // The sword is granted only for a guilty verdict on a heavy charge.
        if (outcome == Verdicts.Outcome.GUILTY && s == Verdicts.Severity.HEAVY && cast != null)
            Penalties.giveSword(cast, defendant, cfg().hgSwordTicks);
    }

    void finish(MinecraftServer server) {     // normal end: the barrier dissolves
        // The guard makes finish and abort mutually exclusive and single-shot.
        if (finished || domain == null) return;
        finished = true; ended++;
        // Finish dissolves the barrier; abort shatters it.
        if (anchor.method_5805()) anchor.dissolve();
        class_1309 op = domain.end(server);
        afterDomain(server, op);
    }

    void afterDomain(MinecraftServer server, @Nullable class_1309 op) {
        SentencingTechnique.startWait(owner, server);
        if (Fb1231Break.on("burnout") && op != null && op.method_5805())
            Techniques.burnout(op);
    }

    void abort(MinecraftServer server) {   // early end: the barrier shatters
        if (finished || domain == null) return;
        finished = true; aborted++;
        if (anchor.method_5805()) anchor.shatter();
        class_1309 op = domain.end(server);
        afterDomain(server, op);
    }

    @Override public void attach(DomainManager.Domain d) { domain = d; }
    @Override public boolean yields() { return wantRelease; }
    @Override
    public boolean counterSignOpen(DomainManager.Domain d, class_1309 e) {
        return counterOpenForTest || Fb1235Break.on("counter");
    }
    public static boolean counterOpenForTest;       // test override
    @Override public void onBroken(DomainManager.Domain d, MinecraftServer server) { abort(server); }
    @Override public void onAbort(MinecraftServer server, @Nullable class_1309 op) {
        // The domain is already ending, so only the post-domain steps run here; `domain.end` is
        // not called again.
        finished = true;
        afterDomain(server, op);
    }
    @Override public boolean burnsOutAfterDomain() { return Fb1231Break.on("burnout"); }

    // ── wire ─────────────────────────────────────────────────────────────────

    void sendState(MinecraftServer server) {
        if (domain == null) return;
        // The timestamp is set even when no player is in the domain, so the 40-tick resync keeps
        // its pace.
        lastSent = age();
        domain.forEachPlayer(server, p -> HigurumaNet.sendCourt(p, this));
    }
}

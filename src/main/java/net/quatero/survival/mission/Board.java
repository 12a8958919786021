package net.quatero.survival.mission;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.quatero.skill.GenericSkills;
import net.quatero.skill.SkillBreak;
import net.quatero.survival.Grades;
import net.quatero.survival.Progress;
import net.quatero.survival.SurvivalModule;
import net.quatero.survival.SurvivalState;
import net.quatero.trait.TraitBreak;
import net.quatero.trait.TraitConfig;
import net.quatero.trait.Traits;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Per-player mission board, regenerated once per board day. The board is deterministic from
 *  (worldSeed, uuid, day, reroll count): it persists as a seed list ({@code board}) plus a site list
 *  ({@code bsite}), and a slot whose seed is 0 is cleared. Paid slots are tracked in
 *  {@link SurvivalState#slotsPaid}. Each reroll doubles the next reroll's price for the day. */
public final class Board {
    private Board() {}

    /** Reserved slot ids for entries that are not regular board slots. */
    public static final int STORY = -2, EXAM = -3, PARTY = -4, LEARN = -5, TRAIT = -6;

    /** One open entry. {@code fixed} = a reserved entry rather than a board slot;
     *  {@code below} = the slot serves under the player's grade (reduced pay). */
    public record Entry(int slot, MissionSpec spec, boolean fixed, boolean below, float payMul) {}

    /** Payment key for a slot on a given day. */
    public static String slotKey(UUID u, long day, int slot) { return u + "/" + day + "/" + slot; }

    /** Payment key for a slot on a given day, narrowed to the slot's seed. */
    public static String slotKey(UUID u, long day, int slot, long seed) {
        return slotKey(u, day, slot) + "/" + Long.toHexString(seed);
    }

    /** Ticks until the next board day. */
    public static long ticksToNext(MinecraftServer s) {
        // The clamp avoids dividing by zero when boardDayTicks is 0 or negative. With 24000 ticks
        // per day at time 50000: 50000 mod 24000 = 2000, so 22000 ticks remain.
        long day = Math.max(1, Missions.CONFIG.boardDayTicks);
        return day - Math.floorMod(s.method_30002().method_8510(), day);
    }

    /** Admits a player whose admission payment is on record in the world state but not yet in their
     *  progress, then rebuilds their board. */
    public static void reconcile(class_3222 p, Progress pr) {
        if (pr.admitted || p.method_5682() == null) return;
        if (SurvivalState.get(p.method_5682()).storyPaid.contains(p.method_5845())) {
            pr.admitted = true;
            // A negative grade is raised to 0 on admission.
            if (pr.grade < 0) pr.grade = 0;
            refresh(p, pr, true);
        }
    }
    /** Current board day index (boardDayTicks per day). */
    public static long day(MinecraftServer s) {
        long span = Math.max(1, Missions.CONFIG.boardDayTicks);
        // With 24000 ticks per day, time 50000 is day 2.
        return s.method_30002().method_8510() / span;
    }
    /** Effective grade. */
    public static int grade(Progress pr) { return Grades.eff(pr); }

    /** Regenerate the board when the day rolls over, or always when forced. Sites are picked after the seeds. */
    public static void refresh(class_3222 p, Progress pr, boolean force) {
        MinecraftServer s = p.method_5682();
        long d = day(s);
        // On the same day this returns early, except for an admitted player whose board is empty,
        // which gets rebuilt.
        if (!force && pr.bday == d && (!pr.admitted || !pr.board.isEmpty())) return;
        pr.bday = d;
        // A forced rebuild keeps today's reroll count, so it does not reset the price.
        if (!force) pr.rr = 0;         // reroll price resets with the new day
        pr.board = new ArrayList<>();
        if (!pr.admitted) return;      // not admitted yet: empty board
        // Negative config counts are treated as 0; the own-grade slots come first, then the
        // below-grade ones.
        int own = Math.max(0, Missions.CONFIG.boardOwn), below = Math.max(0, Missions.CONFIG.boardBelow);
        int n = own + below;
        long ws = s.method_30002().method_8412();
        for (int i = 0; i < n; i++) pr.board.add(MissionGen.boardSeed(ws, p.method_5667(), d, i, pr.rr));
        pickSites(p, pr);
    }

    /** Picks a site for every live slot; cleared slots get "". */
    static void pickSites(class_3222 p, Progress pr) {
        MinecraftServer s = p.method_5682();
        pr.bsite = new ArrayList<>();
        List<String> taken = new ArrayList<>();
        for (int i = 0; i < pr.board.size(); i++) {
            long seed = pr.board.get(i);
            // Cleared slots and a missing server get an empty site so bsite stays index-aligned
            // with board.
            if (seed == 0 || s == null) { pr.bsite.add(""); continue; }
            int g = slotGrade(pr, i);
            MissionSpec pre = MissionGen.generate(MissionGen.boardKind(seed, g), g, seed);
            String id = SiteRegistry.pick(s, pre, pr.rsite, taken);
            pr.bsite.add(id);
            taken.add(SiteRegistry.base(id)); // steer later slots away from sites already taken
        }
    }

    /** Regenerates a mission on the site the registry picks for it, if that differs from its own. */
    static MissionSpec fixedSite(class_3222 p, MissionSpec spec) {
        MinecraftServer s = p.method_5682();
        if (s == null) return spec;
        // Empty lists: no remembered sites and nothing taken, so only the spec drives the pick.
        String id = SiteRegistry.pick(s, spec, java.util.List.of(), java.util.List.of());
        // When the site already matches, the original spec is returned unchanged.
        return id.equals(spec.site) ? spec : MissionGen.generate(spec.kind, spec.grade, spec.seed, id);
    }

    /** The stored site of slot i, or "haikyo" when none is stored or the stored site no longer exists. */
    static String slotSite(MinecraftServer s, Progress pr, int i) {
        String id = i < pr.bsite.size() ? pr.bsite.get(i) : "";
        if (id.isEmpty()) return "haikyo";
        // Sites with a layout index are checked in StageData; others must still be in Stage.SITES.
        boolean gone = SiteRegistry.layout(id) >= 0 ? StageData.get(s, id) == null : !Stage.SITES.containsKey(id);
        return gone ? "haikyo" : id;
    }

    /** Refreshes an admitted term player's board after a day rollover while they are not on a mission,
     *  and tells them. Returns whether it did. */
    public static boolean rotate(class_3222 p) {
        MinecraftServer s = p.method_5682();
        // Never rotates while the player is a member of a running mission.
        if (s == null || !Missions.active(s) || !p.method_5805() || Missions.memberOf(p.method_5667()) != null) return false;
        Progress pr = p.getAttached(SurvivalModule.PROGRESS);
        // Already on today's board: nothing to rotate.
        if (pr == null || !pr.term || !pr.admitted || pr.bday == day(s)) return false;
        refresh(p, pr, false);
        p.method_7353(class_2561.method_43471("msg.quatero.msn.board.new"), false);
        return true;
    }

    /** Reroll gate: admitted players with a board. */
    public static boolean canReroll(Progress pr) { return pr.admitted && !pr.board.isEmpty(); }

    /** False once every slot has been cleared. */
    public static boolean anyLeft(Progress pr) {
        for (long s : pr.board) if (s != 0) return true;
        return false;
    }

    /** The next reroll's price: the grade's pay, scaled by the reroll base fraction and priceMul, and
     *  doubled per reroll already spent this day. Capped at 9e18. */
    public static long rerollPrice(Progress pr) {
        MissionConfig c = Missions.CONFIG;
        // Example: pay 1000, base fraction 0.5, priceMul 1, two rerolls spent: 1000 × 0.5 × 1 × 4
        // = 2000. Negative fractions count as 0, and the exponent is held to 0..40.
        double base = (double) Grade.pay(grade(pr)) * Math.max(0f, c.rerollBaseFrac) * Math.max(0f, c.priceMul)
            * Math.pow(2, Math.min(40, Math.max(0, pr.rr)));
        // The 9e18 cap stays below the long range before rounding; the result is never negative.
        return Math.max(0, Math.round(Math.min(base, 9e18)));
    }

    /** Regenerate the board under the next reroll count — the caller has already paid. */
    public static void reroll(class_3222 p, Progress pr) {
        // Refreshing first lets a day rollover reset rr before it is incremented here.
        refresh(p, pr, false);             // ensure today's board
        // Raising rr before dealing makes the new seeds differ from the current ones.
        pr.rr++;
        MinecraftServer s = p.method_5682();
        long d = day(s), ws = s.method_30002().method_8412();
        // Only open slots are redealt; once every slot is cleared, all of them are.
        boolean all = !anyLeft(pr);
        for (int i = 0; i < pr.board.size(); i++)
            if (all || pr.board.get(i) != 0)
                pr.board.set(i, MissionGen.boardSeed(ws, p.method_5667(), d, i, pr.rr));
        pickSites(p, pr);
    }

    /** Grade served in slot i: own grade for the first {@code boardOwn} slots, one lower after them. */
    static int slotGrade(Progress pr, int i) {
        int g = grade(pr);
        // At grade 0 there is nothing lower, so below slots serve grade 0 and, by slotPayMul, keep
        // full pay. With boardOwn 3, slots 0–2 serve g and slots from 3 serve g−1.
        boolean isBelow = i >= Math.max(0, Missions.CONFIG.boardOwn) && g > 0;
        return isBelow ? g - 1 : g;
    }

    /** Pay multiplier for slot i: full at own grade, reduced on below-grade slots. */
    static float slotPayMul(Progress pr, int i) {
        int g = grade(pr);
        return slotGrade(pr, i) < g ? Grade.at(Missions.CONFIG.payBelowMul, 1, 0.5f) : 1f;
    }

    /** The board's rows: for unadmitted players only the admission entry; otherwise the exam, learn and
     *  trait entries when open, followed by the open, unpaid slots. */
    public static List<Entry> entries(class_3222 p, Progress pr) {
        // Reconcile runs before refresh so a newly recorded admission produces a board in this
        // same call.
        reconcile(p, pr);
        refresh(p, pr, false);
        List<Entry> o = new ArrayList<>();
        long d = day(p.method_5682());
        SurvivalState st = SurvivalState.get(p.method_5682());
        if (!pr.admitted) {
            // After a failed admission on day d, the entry stays hidden until the next day.
            if (pr.sfail != d) o.add(new Entry(STORY,
                MissionGen.generate(MissionSpec.Kind.ADMISSION, 0, admissionSeed(p)), true, false, 1f));
            return o; // nothing else is posted before admission
        }
        if (Grades.examReady(pr) && Missions.CONFIG.examRequired
            && (pr.efail < 0 || d >= pr.efail + Math.max(1, Missions.CONFIG.examRetryDays))) {
            int lets = grade(pr) + 1; // the exam is for the next grade
            o.add(new Entry(EXAM, fixedSite(p, MissionGen.generate(MissionSpec.Kind.EXAM, lets, examSeed(p, pr, d))), true, false, 1f));
        }
        if (learnOpen(p, pr))
            o.add(new Entry(LEARN, MissionGen.generate(MissionSpec.Kind.LEARN, grade(pr), learnSeed(p)), true, false, 1f));
        if (traitOpen(p, pr, d))
            o.add(new Entry(TRAIT, fixedSite(p, MissionGen.generate(MissionSpec.Kind.TRAIT, Math.min(6, grade(pr) + 1), traitSeed(p, d))), true, false, 1f));
        if (pr.bsite.size() != pr.board.size()) pickSites(p, pr); // site list out of step with the seeds
        for (int i = 0; i < pr.board.size(); i++) {
            long seed = pr.board.get(i);
            if (seed == 0) continue; // cleared slot
            // Skip slots paid today, by seed key or by plain slot key.
            if (st.slotsPaid.contains(slotKey(p.method_5667(), d, i, seed)) || st.slotsPaid.contains(slotKey(p.method_5667(), d, i))) continue;
            int sg = slotGrade(pr, i);
            o.add(new Entry(i, MissionGen.generate(MissionGen.boardKind(seed, sg), sg, seed, slotSite(p.method_5682(), pr, i)),
                false, sg < grade(pr), slotPayMul(pr, i)));
        }
        return o;
    }

    /** Find the entry for one slot, or null if there is none. */
    @Nullable public static Entry entry(class_3222 p, Progress pr, int slot) {
        // This rebuilds the full entry list, including its reconcile and refresh side effects, on
        // every lookup.
        for (Entry e : entries(p, pr)) if (e.slot() == slot) return e;
        return null;
    }

    /** Exam seed: deterministic per (uuid, day, grade). */
    static long examSeed(class_3222 p, Progress pr, long day) {
        // Channel 97; the reroll argument 1 + grade gives each grade its own exam seed, with
        // negative grades treated as 0.
        return MissionGen.boardSeed(p.method_5682().method_30002().method_8412(), p.method_5667(), day, 97, 1 + Math.max(0, pr.grade));
    }

    /** The ward-learning mission is open to admitted players without WARD once they reach
     *  {@code wardLearnGrade} (one lower when the "grade" skill break is on). */
    public static boolean learnOpen(class_3222 p, Progress pr) {
        if (!pr.admitted || GenericSkills.has(p, GenericSkills.Skill.WARD)) return false;
        // Example: wardLearnGrade 3 with the "grade" break on opens at grade 2.
        int need = GenericSkills.cfg().wardLearnGrade - (SkillBreak.on("grade") ? 1 : 0);
        return grade(pr) >= need;
    }

    /** The trait mission is open when traits are enabled and gainable, the grade is high enough, it
     *  wasn't taken today, and the day's roll passes (or it is forced). */
    public static boolean traitOpen(class_3222 p, Progress pr, long day) {
        TraitConfig cfg = Traits.cfg();
        if (!pr.admitted || !cfg.enabled || !Traits.canGain(p)) return false;
        if (grade(pr) < cfg.missionGrade - (TraitBreak.on("mission") ? 1 : 0)) return false;
        if (SurvivalState.get(p.method_5682()).slotsPaid.contains(traitDayKey(p.method_5667(), day))) return false; // closed for the day once taken
        if (Traits.forceMission) return true;
        return traitRoll(p.method_5682().method_30002().method_8412(), p.method_5667(), day) < cfg.missionChance;
    }

    /** The day's trait roll in [0, 1), deterministic from (worldSeed, uuid, day). */
    public static double traitRoll(long ws, UUID u, long day) {
        long s = MissionGen.mix(MissionGen.boardSeed(ws, u, day, 96, 0) ^ 0x7e1a17a50d0eb11eL);
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (s >>> 11) * 0x1.0p-53;
    }

    /** Ledger key marking the day's trait mission as taken. */
    public static String traitDayKey(UUID u, long day) { return "trait/" + u + "/" + day; }

    /** Trait mission seed — channel 96 sub 1 (sub 0 feeds the roll), per (uuid, day). */
    static long traitSeed(class_3222 p, long day) {
        return MissionGen.boardSeed(p.method_5682().method_30002().method_8412(), p.method_5667(), day, 96, 1);
    }

    /** Day-less seed for the ward-learning mission. */
    static long learnSeed(class_3222 p) {
        // Day 0 keeps this seed the same every day; channel 98 keeps it apart from the other
        // reserved seeds.
        return MissionGen.boardSeed(p.method_5682().method_30002().method_8412(), p.method_5667(), 0, 98, 0);
    }

    /** Day-less admission seed. */
    static long admissionSeed(class_3222 p) {
        // Day 0 keeps the admission mission the same across days; channel 99.
        return MissionGen.boardSeed(p.method_5682().method_30002().method_8412(), p.method_5667(), 0, 99, 0);
    }
}

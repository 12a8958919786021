package net.quatero.survival.mission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;

import net.quatero.skill.GenericSkills;
import net.quatero.survival.boss.Bosses;
import net.quatero.survival.boss.DagonBreak;
import net.quatero.survival.curse.CurseBreak;
import net.quatero.survival.curse.Curses;

import org.jetbrains.annotations.Nullable;

/**
 * Grade-driven mission generator. A mission is derived from a single seed: kind, site, orientation,
 * spawn palette and markers all come from it, so a board slot is reproducible.
 */
public final class MissionGen {

    /** Cursed-object ids. */
    public static final String EYE = "crawling_eye", TEETH = "teeth_pack", LORD = "eye_lord";
    public static final String FLY = "fly_head", MOUTH = "big_mouth", DOLL = "possessed_doll";
    public static final String SPIDER = "spider_legs";
    public static final String TICK = "perch_tick", INSECT = "insectoid", KUCHI = "kuchisake";
    public static final String LAND_GOD = "land_god";
    /** Boss objective ids. */
    public static final String WOMB = "cursed_womb", FINGER = "finger_bearer", JOGO = "jogo",
            DAGON = "dagon", GETO = "geto", NAOYA = "naoya";
    public static final String KEIDAI = "keidai";
    /** A pack spawns this many. */
    public static final int PACK = 3;

    private MissionGen() {
    }

    /**
     * Stable board seed: world seed + player uuid + day + slot + reroll count, each folded in through
     * {@link #mix(long)}. Never returns 0.
     */
    public static long boardSeed(long worldSeed, UUID player, long day, int slot, int rerolls) {
        // XOR with the 64-bit golden-ratio constant so a zero world seed doesn't enter mix as
        // zero, which mix maps to itself.
        long s = worldSeed ^ 0x9e3779b97f4a7c15L;
        s = mix(s) ^ player.getMostSignificantBits();
        s = mix(s) ^ player.getLeastSignificantBits();
        s = mix(s) ^ (day * 0xbf58476d1ce4e5b9L);
        // slot + 1 makes slot 0 still change the state. A day or reroll count of 0 contributes
        // only the extra mix round.
        s = mix(s) ^ ((slot + 1) * 0x94d049bb133111ebL);
        s = mix(s) ^ (rerolls * 0xd6e8feb86659fd93L);
        s = mix(s);
        // mix(0) is 0, so 0 is remapped to keep the never-zero contract.
        return s == 0 ? 1 : s;
    }

    /**
     * This is the SplitMix64 finalizer. It is bijective on 64 bits, so distinct inputs never
     * collide, and 0 maps to 0.
     */
    public static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    /** Generate the mission for one slot at the default site. */
    public static MissionSpec generate(MissionSpec.Kind kind, int grade, long seed) {
        return generate(kind, grade, seed, "haikyo");
    }

    /** Site-bound overload. */
    public static MissionSpec generate(MissionSpec.Kind kind, int grade, long seed, String site) {
        return alternates(extras(base(kind, grade, seed, site), site));
    }

    /** Which kinds a grade can roll. */
    public static boolean opens(MissionSpec.Kind k, int grade) {
        return switch (k) {
            case EXORCISE -> true;
            case RESCUE -> grade >= 1;
            case RETRIEVE -> grade >= 3;
            default -> false;
        };
    }

    /** Weighted kind roll over the kinds this grade opens; falls back to exorcise. */
    public static MissionSpec.Kind boardKind(long seed, int grade) {
        MissionSpec.Kind[] order = {MissionSpec.Kind.EXORCISE, MissionSpec.Kind.RESCUE, MissionSpec.Kind.RETRIEVE};
        if (MissionTasks.broken("kinds")) return MissionSpec.Kind.EXORCISE;
        int[] w = Missions.CONFIG.kindWeights;
        double total = 0;
        // The values 50/30/20 are passed to Grade.at for exorcise, rescue and retrieve. Negative
        // weights count as zero.
        for (int i = 0; i < order.length; i++) if (opens(order[i], grade)) total += Math.max(0, Grade.at(w, i, i == 0 ? 50 : i == 1 ? 30 : 20));
        if (total <= 0) return MissionSpec.Kind.EXORCISE;
        // The top 53 bits times 2^-53 give a uniform double in [0, 1), which is then scaled to the
        // open weight total. For example, grade 3 with weights 50/30/20 gives a total of 100. A
        // roll of r = 65 passes exorcise (65 - 50 = 15) and lands on rescue (15 - 30 < 0).
        double r = (mix(seed ^ 0x7a3c91e5b04d2f61L) >>> 11) * 0x1p-53 * total;
        for (int i = 0; i < order.length; i++) {
            if (!opens(order[i], grade)) continue;
            // This must match the weight expression in the total loop above, or the last open kind
            // is over- or under-rolled.
            r -= Math.max(0, Grade.at(w, i, i == 0 ? 50 : i == 1 ? 30 : 20));
            if (r < 0) return order[i];
        }
        // This is reached only if rounding leaves r at or above zero after the last open kind.
        return MissionSpec.Kind.EXORCISE;
    }

    /** Civilian count: configured per grade, one more on a coin flip, capped at 2 for traps and 3 otherwise. */
    static int civilianCount(int grade, long seed, boolean trap) {
        if (MissionTasks.broken("civ")) return 0;
        int n = Math.max(1, Grade.at(Missions.CONFIG.civilianCount, grade, 2));
        // Bit 7 of its own lane is the coin flip. For example, a configured count of 2 plus the
        // flip gives 3, which a trap caps back to 2.
        if (((mix(seed ^ 0x2c1b7e4095ad33f1L) >>> 7) & 1) == 0) n++;
        // The result is always 1..2 for traps and 1..3 otherwise.
        return Math.max(1, Math.min(trap ? 2 : 3, n));
    }

    /** Whether an exorcise board becomes a trap with civilians inside; never below grade 1. */
    public static boolean trapRoll(long seed, int grade) {
        if (grade < 1) return false;
        return (mix(seed ^ 0x6e11d3a05b77c2e9L) >>> 11) * 0x1p-53 < Missions.CONFIG.curtainConditionChance;
    }

    /** Per-kind add-ons over a generated layout: exorcise traps, rescue civilians, retrieve waves. */
    static MissionSpec extras(MissionSpec s, String site) {
        switch (s.kind) {
            case EXORCISE -> {
                if (!trapRoll(s.seed, s.grade)) return s;
                // Traps get civilians, goal -1 and the trap flag. A failed roll returns the layout
                // unchanged.
                return new MissionSpec(s.kind, s.grade, s.seed, s.site, s.orient, s.boss, s.spawns, s.timeTicks, s.pay, s.merit, s.town, s.supervisor, s.damage, s.common, civilianCount(s.grade, s.seed, true), -1, true);
            }
            case RESCUE -> {
                return new MissionSpec(s.kind, s.grade, s.seed, s.site, s.orient, s.boss, s.spawns, s.timeTicks, s.pay, s.merit, s.town, s.supervisor, s.damage, s.common, civilianCount(s.grade, s.seed, false), -1, false);
            }
            case RETRIEVE -> {
                // the objective becomes an ordinary spawn in group z (bosses fall back to kuchisake),
                // costed at its own curse grade; group c alternates into the x and y waves
                List<MissionSpec.Spawn> out = new ArrayList<>();
                int cv = 0;
                for (MissionSpec.Spawn sp : s.spawns) {
                    // Retrieve layouts carry no objective flag afterwards, so alternates treats
                    // every spawn as ambient.
                    if (sp.objective()) {
                        String t = switch (sp.type()) {
                            case LAND_GOD, JOGO, DAGON, WOMB, FINGER, GETO, NAOYA -> KUCHI;
                            default -> sp.type();
                        };
                        // The cost follows the spawn's own curse grade: kuchisake 4, tick or
                        // insectoid 3, eye lord 0, anything else 1.
                        int oi = t.equals(KUCHI) ? 4
                                : t.equals(TICK) || t.equals(INSECT) ? 3
                                : t.equals(LORD) ? 0 : 1;
                        out.add(new MissionSpec.Spawn(t, 'z', 0, 1, false, Grade.curseCost(oi)));
                    } else out.add(sp.group() == 'c' ? new MissionSpec.Spawn(sp.type(), (cv++ % 2 == 0 ? 'x' : 'y'), sp.marker(), sp.count(), false, sp.cost()) : sp);
                }
                // This takes bits 33..48 of a separate lane, giving a goal in 0..65535. The shift
                // binds before the mask.
                int goal = (int) (mix(s.seed ^ 0xb1ec7a5e1e55a9dL) >>> 33 & 0xFFFF);
                // The requested site wins here. That undoes the haikyo-to-keidai move made for a
                // land-god objective, which is now a kuchisake.
                return new MissionSpec(s.kind, s.grade, s.seed, site.equals("keidai") ? s.site : site, s.orient, s.boss, out, s.timeTicks, s.pay, s.merit, s.town, s.supervisor, s.damage, s.common, 0, goal, false);
            }
            default -> { return s; }
        }
    }

    /** Registered alternates for ambient spawns, keyed by curse grade. */
    private static final Map<Integer, List<String>> ALTS = new HashMap<>();
    /** Registered alternate objectives, keyed by mission grade. */
    private static final Map<Integer, List<String>> TARGETS = new HashMap<>();
    /**
     * Eye lord, land god and the boss ids are absent, so those spawns never swap.
     */
    private static final Set<String> SWAPPABLE = Set.of(EYE, TEETH,
            FLY, MOUTH, DOLL, SPIDER, TICK, INSECT, KUCHI);

    public static void addAlt(int curseGrade, String id) {
        ALTS.computeIfAbsent(curseGrade, k -> new ArrayList<>()).add(id);
    }

    private static final List<String> UPGRADES = new ArrayList<>();

    public static void addUpgrade(String id) {
        UPGRADES.add(id);
    }

    private static final List<String> RARE_UPGRADES = new ArrayList<>();

    public static void addRareUpgrade(String id) {
        RARE_UPGRADES.add(id);
    }

    public static void addTarget(int missionGrade, String id) {
        TARGETS.computeIfAbsent(missionGrade, k -> new ArrayList<>()).add(id);
    }

    /** Curse grade whose cost matches; -1 for the cheap haetou cost, -2 for none. */
    static int gradeOfCost(int cost) {
        // The haetou cost maps to -1 only when it is cheaper than an eye. Otherwise it resolves to
        // the lowest curse grade with that cost, so ALTS key -1 covers spawns at the haetou cost.
        if (cost == Math.max(1, Missions.CONFIG.curseCostHaetou)
                && cost < Grade.curseCost(0)) return -1;
        for (int g = 0; g <= 6; g++) if (Grade.curseCost(g) == cost) return g;
        return -2;
    }

    public static final String GOAL_OBJECT = "goal:object";

    /** Retrieve wave groups. */
    public static final char WAVE_FAR = 'x', WAVE_MID = 'y', WAVE_NEAR = 'z';

    /**
     * Swaps ambient spawns for registered alternates of the same curse grade and objectives for the
     * grade's registered targets, each rolled from its own seed lane; counts and costs stay. Bare and
     * admission missions are exempt.
     */
    static MissionSpec alternates(MissionSpec s) {
        if (s.kind == MissionSpec.Kind.BARE || s.kind == MissionSpec.Kind.ADMISSION)
            return s;
        // An empty layout, or CurseBreak reporting missions, leaves the mission unchanged.
        if (s.spawns.isEmpty() || CurseBreak.on("missions"))
            return s;
        float swap = Missions.CONFIG.curses2Share;
        List<MissionSpec.Spawn> out = new ArrayList<>(s.spawns.size());
        boolean changed = false;
        for (int i = 0; i < s.spawns.size(); i++) {
            MissionSpec.Spawn sp = s.spawns.get(i);
            // Each spawn index gets its own lane. Using i + 1 keeps index 0 from dropping the
            // per-index term.
            long h = mix(s.seed ^ 0x4c2e99a137f0b5d3L ^ ((i + 1) * 0x9e3779b97f4a7c15L));
            double r = (h >>> 11) * 0x1p-53;
            if (sp.objective()) {
                List<String> alts = TARGETS.get(s.grade);
                if (alts == null || alts.isEmpty() || !SWAPPABLE.contains(sp.type())
                        // kuchisake objectives never swap
                        || sp.type().equals(KUCHI) || r >= 0.5) { out.add(sp); continue; }
                // h >>> 3 is non-negative, so the modulo gives a valid index. Picks index into
                // registration order, so a seed reproduces its mission only while alternates and
                // targets are registered in the same order.
                out.add(new MissionSpec.Spawn(alts.get((int) ((h >>> 3) % alts.size())), sp.group(), sp.marker(), sp.count(), true, sp.cost()));
                changed = true;
                continue;
            }
            if (!SWAPPABLE.contains(sp.type())) { out.add(sp); continue; }
            List<String> alts = ALTS.get(gradeOfCost(sp.cost()));
            if (alts == null || alts.isEmpty() || r >= swap) { out.add(sp); continue; }
            out.add(new MissionSpec.Spawn(alts.get((int) ((h >>> 3) % alts.size())), sp.group(), sp.marker(), sp.count(), false, sp.cost()));
            changed = true;
        }
        // |= always evaluates upgrade, even after an earlier swap. upgrade rolls on its own lane,
        // separate from the per-spawn rolls.
        if (s.grade >= 6 && !UPGRADES.isEmpty()) changed |= upgrade(out, mix(s.seed ^ 0x13c75a2e9d41f086L));
        // The original spec is returned when nothing was swapped.
        if (!changed) return s;
        return new MissionSpec(s.kind, s.grade, s.seed, s.site, s.orient, s.boss, out,
                s.timeTicks, s.pay, s.merit, s.town, s.supervisor, s.damage, s.common,
                s.civilians, s.goal, s.trap);
    }

    /**
     * On half the rolls, replaces one grade-4-cost ambient spawn with a grade-5-cost upgrade, paying the
     * cost difference by removing cheap fly heads and single crawling eyes. Leaves {@code out} untouched
     * unless the difference is paid exactly.
     */
    private static boolean upgrade(List<MissionSpec.Spawn> out, long h) {
        // Only half the seeds attempt an upgrade.
        if ((h >>> 11) * 0x1p-53 >= 0.5) return false;
        int c10 = Grade.curseCost(4), c25 = Grade.curseCost(5);
        int gap = c25 - c10;
        int pick = -1;
        for (int j = 0; j < out.size(); j++)
            if (!out.get(j).objective() && out.get(j).cost() == c10) { pick = j; break; }
        // Bail out before copying when there is no grade-4-cost ambient spawn or grade 5 is not
        // dearer.
        if (pick < 0 || gap <= 0) return false;
        // Work on a copy so that a failed payment leaves out exactly as it was. out is only
        // overwritten once the payment balances.
        List<MissionSpec.Spawn> work = new ArrayList<>(out);
        int need = gap;
        for (int j = work.size() - 1; j >= 0 && need > 0; j--) {
            MissionSpec.Spawn w = work.get(j);
            if (w.objective() || !w.type().equals(FLY) || w.cost() != 1) continue;
            int take = Math.min(need, w.count());
            need -= take;
            if (take == w.count()) work.remove(j);
            else work.set(j, new MissionSpec.Spawn(w.type(), w.group(), w.marker(), w.count() - take, false, w.cost()));
        }
        for (int j = work.size() - 1; j >= 0 && need >= 2; j--) {
            MissionSpec.Spawn w = work.get(j);
            if (w.objective() || !w.type().equals(EYE) || w.count() != 1) continue;
            // An eye's cost can exceed what is still owed and drive need below zero. The
            // exact-payment check then rejects the whole upgrade.
            work.remove(j); need -= w.cost();
        }
        // For example, with a grade-4 cost of 10 and a grade-5 cost of 25, the gap of 15 must be
        // covered exactly by one-cost fly heads and single eyes, or nothing changes.
        if (need != 0) return false;
        pick = -1;
        // Removals shift indices, so the grade-4-cost spawn is found again in the reduced list.
        for (int j = 0; j < work.size(); j++) if (!work.get(j).objective() && work.get(j).cost() == c10) { pick = j; break; }
        if (pick < 0) return false;
        MissionSpec.Spawn w = work.get(pick);
        String added = UPGRADES.get((int) ((h >>> 5) % UPGRADES.size()));
        if (!RARE_UPGRADES.isEmpty() && !MissionTasks.broken("rareupgrade")) {
            // rare upgrades roll on their own lane and can replace the common pick
            long r = mix(h ^ 0x7a3c11d5e4b90f62L);
            // The rare pick uses its own lane and replaces the common pick at the configured
            // share. The common pick's draw is made either way.
            if ((r >>> 11) * 0x1p-53 < Curses.CONFIG.dragon.missionShare)
                added = RARE_UPGRADES.get((int) ((r >>> 3) % RARE_UPGRADES.size()));
        }
        // The upgrade keeps the replaced spawn's group and marker, with count 1 at the grade-5
        // cost.
        work.set(pick, new MissionSpec.Spawn(added, w.group(), w.marker(), 1, false, c25));
        out.clear();
        out.addAll(work);
        return true;
    }

    /** Deterministic grade layout. Everything is derived from {@code seed}. */
    private static MissionSpec base(MissionSpec.Kind kind, int grade, long seed, String site) {
        int g = Grade.clamp(grade);
        SplittableRandom rng = new SplittableRandom(seed);
        // The four header draws come first, in a fixed order. Adding or reordering any rng draw
        // here or in the layout methods changes the mission for every existing seed.
        int name = rng.nextInt(1 << 16), firm = rng.nextInt(1 << 16);
        int openItem = rng.nextInt(4), scatter = rng.nextInt(4);
        int time = Grade.timeTicks(g);
        long pay = Grade.pay(g);
        int merit = Grade.merit(g);
        int cba_usable = Grade.curseCost(0); // crawling eye cost

        return switch (kind) {
            case LEARN -> new MissionSpec(kind, g, seed, "dojo", 0, 0, List.of(),
                    Math.max(1, GenericSkills.cfg().trialMinutes) * 60 * 20, 0L, 0,
                    name, firm, openItem, scatter);
            // fixed layout, always grade 0
            case ADMISSION -> {
                List<MissionSpec.Spawn> adm = new ArrayList<>();
                adm.add(new MissionSpec.Spawn(EYE, 'a', 0, 1, false, cba_usable));
                adm.add(new MissionSpec.Spawn(EYE, 'a', 2, 1, false, cba_usable));
                adm.add(new MissionSpec.Spawn(TEETH, 'b', 1, 3, false, cba_usable));
                adm.add(new MissionSpec.Spawn(EYE, 'c', 0, 1, false, cba_usable));
                adm.add(new MissionSpec.Spawn(LORD, 'c', -1, 1, true, 0));
                // Admission ignores the requested grade and uses grade-0 time, pay and merit.
                yield new MissionSpec(kind, 0, seed, site, 0, site.equals("haikyo") ? 2 : 1, adm,
                        Grade.timeTicks(0), Grade.pay(0),
                        Grade.merit(0), name, firm, openItem, scatter);
            }
            case BARE -> new MissionSpec(kind, g, seed, "bare", 0, 0, List.of(), time, pay,
                    merit, name, firm, openItem, scatter);
            case EXORCISE, RESCUE, RETRIEVE, EXAM, TRAIT -> {
                // Grade 4+ goes to c4, grade 3 to c3 and grades 1-2 to c2. Only grade 0 falls
                // through to the inline layout.
                if (g >= 4) yield c4Exorcise(kind, g, seed, site, rng, time, pay, merit, name, firm, openItem, scatter);
                if (g >= 3) yield c3Exorcise(kind, g, seed, site, rng, time, pay, merit, name, firm, openItem, scatter);
                if (g > 0) yield c2Exorcise(kind, g, seed, site, rng, time, pay, merit, name, firm, openItem, scatter);
                int orient = rng.nextInt(8);
                int boss = rng.nextInt(3);
                int budget = Grade.threat(g);
                // zero, one or two teeth packs at three eye costs each, fewer if the budget can't carry them
                double pr = rng.nextDouble();
                int teeth1 = pr < 0.2 ? 0 : pr < 0.8 ? 1 : 2;
                while (teeth1 > 0 && teeth1 * 3 * cba_usable > budget) teeth1--;
                budget -= teeth1 * 3 * cba_usable;
                int eyes = Math.max(0, budget / cba_usable);
                List<MissionSpec.Spawn> sp = new ArrayList<>();
                // These are permutations of markers 0..5. Indices wrap with % 6, so markers repeat
                // past six spawns in a group.
                int[] openSlots = shuffled(rng, 6);
                int[] late = shuffled(rng, 6);
                int oi = 0, gi = 0;
                if (teeth1 >= 1) sp.add(new MissionSpec.Spawn(TEETH, 'a', openSlots[oi++], 3, false, cba_usable));
                if (teeth1 >= 2) sp.add(new MissionSpec.Spawn(TEETH, 'b', late[gi++], 3, false, cba_usable));
                int shelf = Math.min(eyes, 1 + rng.nextInt(2));
                // without teeth, group a takes about 30% of the remaining eyes (at least one when there is room)
                int eyeA = Math.min(teeth1 >= 1 ? 0 : Math.max(1, Math.round(eyes * 0.3F)), eyes - shelf);
                int eyeB = Math.max(0, eyes - shelf - eyeA);
                for (int e = 0; e < eyeA; e++) sp.add(new MissionSpec.Spawn(EYE, 'a', openSlots[oi++ % 6], 1, false, cba_usable));
                for (int e = 0; e < eyeB; e++) sp.add(new MissionSpec.Spawn(EYE, 'b', late[gi++ % 6], 1, false, cba_usable));
                for (int e = 0; e < shelf; e++) sp.add(new MissionSpec.Spawn(EYE, 'c', e, 1, false, cba_usable));
                sp.add(new MissionSpec.Spawn(LORD, 'c', -1, 1, true, 0));
                yield new MissionSpec(kind, g, seed, site, orient, boss, sp, time, pay, merit, name, firm, openItem, scatter);
            }
        };
    }

    /**
     * Grade 1-2 layout: a mouth or spider, up to two dolls, optional fly and teeth packs, then crawling
     * eyes, with the other of mouth/spider as the objective. Leftover budget goes to fly heads.
     */
    static MissionSpec c2Exorcise(MissionSpec.Kind kind, int g, long seed, String site, SplittableRandom rng,
                                  int time, long pay, int merit, int name, int firm, int openItem, int scatter) {
        int orient = rng.nextInt(8), boss = rng.nextInt(3);
        int budget = Grade.threat(g);
        int crawl = Grade.curseCost(0), beast = Grade.curseCost(1);
        int rail = Math.max(1, Missions.CONFIG.curseCostHaetou); // fly head cost
        boolean leg = rng.nextBoolean();
        List<MissionSpec.Spawn> sp = new ArrayList<>();
        int[] openSlots = shuffled(rng, 6);
        int[] late = shuffled(rng, 6);
        int oi = 0, gi = 0;
        int left = budget;
        if (left >= beast) { sp.add(new MissionSpec.Spawn(leg ? SPIDER : MOUTH, 'b', late[gi++ % 6], 1, false, beast)); left -= beast; }
        int puppets = 1 + rng.nextInt(2);
        for (int p = 0; p < puppets && left >= crawl; p++) { sp.add(new MissionSpec.Spawn(DOLL, 'b', late[gi++ % 6], 1, false, crawl)); left -= crawl; }
        if (left >= rail * PACK) { sp.add(new MissionSpec.Spawn(FLY, 'a', openSlots[oi++ % 6], PACK, false, rail)); left -= rail * PACK; }
        // The coin is drawn before the budget test, so the stream advances the same whether or not
        // the pack fits.
        if (rng.nextBoolean() && left >= PACK * crawl) { sp.add(new MissionSpec.Spawn(TEETH, 'a', openSlots[oi++ % 6], PACK, false, crawl)); left -= PACK * crawl; }
        // one or two eyes go to group c, the rest alternate between a and b
        int eyes = left / crawl;
        int shelf = Math.min(eyes, 1 + rng.nextInt(2));
        for (int e = 0; e < shelf; e++) sp.add(new MissionSpec.Spawn(EYE, 'c', e, 1, false, crawl));
        // Parity starts at shelf, so with one shelf eye the first extra eye goes to b.
        for (int e = shelf; e < eyes; e++)
            sp.add(new MissionSpec.Spawn(EYE, e % 2 == 0 ? 'a' : 'b', e % 2 == 0 ? openSlots[oi++ % 6] : late[gi++ % 6], 1, false, crawl));
        left -= eyes * crawl;
        // After the eyes, left is below one eye's cost. The remainder becomes left / rail fly
        // heads.
        if (left > 0) sp.add(new MissionSpec.Spawn(FLY, 'a', openSlots[oi % 6], left / rail, false, rail));
        sp.add(new MissionSpec.Spawn(leg ? MOUTH : SPIDER, 'c', -1, 1, true, 0));
        return new MissionSpec(kind, g, seed, site, orient, boss, sp, time, pay, merit, name, firm, openItem, scatter);
    }

    /**
     * Grade 3 layout: an insectoid or perch tick, up to two mouths/spiders (the first in group c), a doll,
     * optional fly and teeth packs, then crawling eyes, with the other of tick/insectoid as the objective.
     */
    static MissionSpec c3Exorcise(MissionSpec.Kind kind, int g, long seed, String site, SplittableRandom rng,
                                  int time, long pay, int merit, int name, int firm, int openItem, int scatter) {
        int orient = rng.nextInt(8), boss = rng.nextInt(3);
        int budget = Grade.threat(g);
        int crawl = Grade.curseCost(0), beast = Grade.curseCost(1);
        int leaf = Grade.curseCost(3);
        int rail = Math.max(1, Missions.CONFIG.curseCostHaetou); // fly head cost
        boolean tick = rng.nextBoolean();
        List<MissionSpec.Spawn> sp = new ArrayList<>();
        int[] openSlots = shuffled(rng, 6);
        int[] late = shuffled(rng, 6);
        int oi = 0, gi = 0;
        int left = budget;
        if (left >= leaf) { sp.add(new MissionSpec.Spawn(tick ? INSECT : TICK, 'b', late[gi++ % 6], 1, false, leaf)); left -= leaf; }
        int tables = 1 + rng.nextInt(2);
        // Each mouth/spider coin is drawn only when the spawn fits, so the stream after this loop
        // depends on the budget.
        for (int t = 0; t < tables && left >= beast; t++) {
            boolean mouth = rng.nextBoolean();
            if (t == 0) sp.add(new MissionSpec.Spawn(mouth ? MOUTH : SPIDER, 'c', t, 1, false, beast));
            else sp.add(new MissionSpec.Spawn(mouth ? MOUTH : SPIDER, 'b', late[gi++ % 6], 1, false, beast));
            left -= beast;
        }
        if (left >= crawl) { sp.add(new MissionSpec.Spawn(DOLL, 'b', late[gi++ % 6], 1, false, crawl)); left -= crawl; }
        if (left >= rail * PACK) { sp.add(new MissionSpec.Spawn(FLY, 'a', openSlots[oi++ % 6], PACK, false, rail)); left -= rail * PACK; }
        if (rng.nextBoolean() && left >= PACK * crawl) { sp.add(new MissionSpec.Spawn(TEETH, 'a', openSlots[oi++ % 6], PACK, false, crawl)); left -= PACK * crawl; }
        int eyes = left / crawl;
        for (int e = 0; e < eyes; e++) sp.add(new MissionSpec.Spawn(EYE, e % 2 == 0 ? 'a' : 'b', e % 2 == 0 ? openSlots[oi++ % 6] : late[gi++ % 6], 1, false, crawl));
        left -= eyes * crawl;
        if (left > 0) sp.add(new MissionSpec.Spawn(FLY, 'a', openSlots[oi % 6], left / rail, false, rail));
        sp.add(new MissionSpec.Spawn(tick ? TICK : INSECT, 'c', -1, 1, true, 0));
        return new MissionSpec(kind, g, seed, site, orient, boss, sp, time, pay, merit, name, firm, openItem, scatter);
    }

    /**
     * Grade 4+ layout: kuchisake at grade 5+, up to two ticks/insectoids, up to two mouths/spiders, a doll,
     * optional fly and teeth packs, then crawling eyes. The objective is kuchisake, the land god at grade 5,
     * or a special target at grade 6+.
     */
    static MissionSpec c4Exorcise(MissionSpec.Kind kind, int g, long seed, String site, SplittableRandom rng,
                                  int time, long pay, int merit, int name, int firm, int openItem, int scatter) {
        int orient = rng.nextInt(8), boss = rng.nextInt(3);
        int budget = Grade.threat(g);
        int crawl = Grade.curseCost(0), beast = Grade.curseCost(1);
        int leaf = Grade.curseCost(3), mid = Grade.curseCost(4);
        int rail = Math.max(1, Missions.CONFIG.curseCostHaetou); // fly head cost
        // specialTarget hashes the seed without touching rng, so the layout draws are the same
        // whichever target wins.
        String goal = g >= 6 ? specialTarget(seed) : g >= 5 ? LAND_GOD : KUCHI;
        // Only the default haikyo site is moved. Any other requested site stays.
        if (goal.equals(LAND_GOD) && site.equals("haikyo")) site = "keidai"; // the land god is fought at keidai
        List<MissionSpec.Spawn> sp = new ArrayList<>();
        int[] openSlots = shuffled(rng, 6);
        int[] late = shuffled(rng, 6);
        int oi = 0, gi = 0;
        int left = budget;
        if (g >= 5 && left >= mid) { sp.add(new MissionSpec.Spawn(KUCHI, 'b', late[gi++ % 6], 1, false, mid)); left -= mid; }
        int mites = 1 + rng.nextInt(2);
        for (int t = 0; t < mites && left >= leaf; t++) {
            String mite = rng.nextBoolean() ? TICK : INSECT;
            // the first one joins group c unless the objective is the land god or naoya
            if (t == 0 && !goal.equals(LAND_GOD) && !goal.equals(NAOYA))
                sp.add(new MissionSpec.Spawn(mite, 'c', t, 1, false, leaf));
            else sp.add(new MissionSpec.Spawn(mite, 'b', late[gi++ % 6], 1, false, leaf));
            left -= leaf;
        }
        int mouths = 1 + rng.nextInt(2);
        for (int t = 0; t < mouths && left >= beast; t++) {
            sp.add(new MissionSpec.Spawn(rng.nextBoolean() ? MOUTH : SPIDER, t == 0 ? 'a' : 'b',
                    t == 0 ? openSlots[oi++ % 6] : late[gi++ % 6], 1, false, beast));
            left -= beast;
        }
        if (left >= crawl) { sp.add(new MissionSpec.Spawn(DOLL, 'b', late[gi++ % 6], 1, false, crawl)); left -= crawl; }
        if (left >= rail * PACK) { sp.add(new MissionSpec.Spawn(FLY, 'a', openSlots[oi++ % 6], PACK, false, rail)); left -= rail * PACK; }
        if (rng.nextBoolean() && left >= PACK * crawl) { sp.add(new MissionSpec.Spawn(TEETH, 'a', openSlots[oi++ % 6], PACK, false, crawl)); left -= PACK * crawl; }
        int eyes = left / crawl;
        for (int e = 0; e < eyes; e++) sp.add(new MissionSpec.Spawn(EYE, e % 2 == 0 ? 'a' : 'b', e % 2 == 0 ? openSlots[oi++ % 6] : late[gi++ % 6], 1, false, crawl));
        left -= eyes * crawl;
        if (left > 0) sp.add(new MissionSpec.Spawn(FLY, 'a', openSlots[oi % 6], left / rail, false, rail));
        sp.add(new MissionSpec.Spawn(goal, 'c', -1, 1, true, 0));
        return new MissionSpec(kind, g, seed, site, orient, boss, sp, time, pay, merit, name, firm, openItem, scatter);
    }

    /** Half of the seeds roll the cursed womb as the special target. */
    public static boolean specialWomb(long seed) {
        // This uses the lowest bit of its own lane.
        return (mix(seed ^ 0x5f1a9e2b6c3d4e7fL) & 1L) == 0L;
    }

    /** Scans seeds upward from {@code seed} for a grade 6 exorcise whose objective is {@code target}; null if none within 20000. */
    @Nullable
    public static MissionSpec forTarget(String target, long seed, String site) {
        // Each candidate runs the full pipeline, alternates included, so a swapped objective can
        // also match. A call may run up to 20000 generations.
        for (long s = seed; s < seed + 20_000; s++) {
            MissionSpec cand = generate(MissionSpec.Kind.EXORCISE, 6, s, site);
            if (cand.objective() != null && target.equals(cand.objective().type())) return cand;
        }
        return null;
    }

    /** Grade 6+ objective: womb, then geto, naoya and dagon in turn, otherwise jogo. */
    public static String specialTarget(long seed) {
        // Each roll applies only after the earlier ones fail. The womb takes half, geto gets half
        // of its configured share, and so on. Jogo takes whatever remains.
        return specialWomb(seed) ? WOMB
                : specialGeto(seed) ? GETO
                : specialNaoya(seed) ? NAOYA
                : specialDagon(seed) ? DAGON : JOGO;
    }

    /** Geto roll against its configured mission share, on its own salt. */
    public static boolean specialGeto(long seed) {
        if (MissionTasks.broken("getomission")) return false;
        float share = Bosses.CONFIG.geto.missionShare;
        // The top 53 bits over 2^53 give a uniform double in [0, 1). The mask drops nothing after
        // the shift.
        return ((mix(seed ^ 0x6e0f51c3a9d27b13L) >>> 11) & ((1L << 53) - 1)) / (double) (1L << 53) < share;
    }

    /** Naoya roll against its configured mission share, on its own salt. */
    public static boolean specialNaoya(long seed) {
        if (MissionTasks.broken("naoyamission")) return false;
        float share = Bosses.CONFIG.naoya.missionShare;
        return ((mix(seed ^ 0x3b7cd2e109a5f64dL) >>> 11) & ((1L << 53) - 1)) / (double) (1L << 53) < share;
    }

    /** Dagon roll against its configured mission share, on its own salt. */
    public static boolean specialDagon(long seed) {
        if (DagonBreak.on("mission")) return false;
        float share = Bosses.CONFIG.dagon.missionShare;
        return ((mix(seed ^ 0x2d6a90c1b7e3f455L) >>> 11) & ((1L << 53) - 1)) / (double) (1L << 53) < share;
    }

    /** Fisher-Yates over {0..n-1}; one seeded stream keeps placement reproducible. */
    private static int[] shuffled(SplittableRandom rng, int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = i;
        for (int i = n - 1; i > 0; i--) {
            // This consumes n - 1 draws (5 for n = 6), always in the same order.
            int j = rng.nextInt(i + 1);
            int t = a[i]; a[i] = a[j]; a[j] = t;
        }
        return a;
    }
}

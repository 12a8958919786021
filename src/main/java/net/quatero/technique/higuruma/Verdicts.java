/*
 * Decides the outcome of a court trial and how computer-controlled defendants behave in it.
 * `judge` maps a statement and the single piece of evidence set against it to an outcome, and
 * `score` weights that outcome by severity. `available` and `prepare` build the evidence set from
 * a deed, and `bestCounter` picks the piece that hurts a given statement most. `profile` sorts a
 * defendant into a behaviour profile, which `npcStatement` and `npcRetrial` use together with
 * `cunning`, a search that reuses `judge` and `score`. Nothing here holds state; all randomness
 * comes from the caller's `Random`.
 */
package net.quatero.technique.higuruma;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_3763;
import net.minecraft.class_3988;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

public final class Verdicts {
    private Verdicts() {
    }

    public enum Statement {
        SILENCE,
        DENY,
        PARTIAL,
        CONFESS
    }

    public enum Kind {
        PLACE,
        ACT,
        RESULT
    }

    public enum Outcome {
        NOT_GUILTY,
        MITIGATED,
        GUILTY
    }

    public enum Severity {
        TRIVIAL,
        LIGHT,
        HEAVY
    }

    public enum Profile {
        BEAST,
        HONEST,
        CUNNING,
        PROUD,
        STUBBORN
    }

    public record Evidence(Kind kind, class_2561 text) {
    }

    /**
     * The outcome of a statement against the presented evidence, or against none when
     * {@code countered} is null.
     */
    public static Outcome judge(Statement statement, @Nullable Kind countered) {
        // A confession is tested before the null case, so it is GUILTY even when no evidence is
        // shown.
        if (statement == Statement.CONFESS) return Outcome.GUILTY;
        // Without evidence only a partial admission is punished (MITIGATED); silence and denial go
        // free.
        if (countered == null) return statement == Statement.PARTIAL ? Outcome.MITIGATED : Outcome.NOT_GUILTY;

        return switch (statement) {
            // Silence is cleared by PLACE evidence, convicted by ACT and mitigated by RESULT.
            case SILENCE -> countered == Kind.PLACE ? Outcome.NOT_GUILTY
                    : countered == Kind.ACT ? Outcome.GUILTY : Outcome.MITIGATED;
            case DENY -> {
                if (countered == Kind.RESULT) {
                    // A denial met with RESULT evidence is NOT_GUILTY unless
                    // `HgBreak.on("denial")` returns true, which makes it GUILTY.
                    yield HgBreak.on("denial") ? Outcome.GUILTY : Outcome.NOT_GUILTY;
                }

                // Against PLACE or ACT a denial is GUILTY unless `HgBreak.on("contradict")`
                // returns true.
                yield HgBreak.on("contradict") ? Outcome.NOT_GUILTY : Outcome.GUILTY;
            }
            case PARTIAL -> countered == Kind.RESULT ? Outcome.GUILTY : Outcome.MITIGATED;
            // Never reached because of the early return above, but the switch expression must
            // cover every constant.
            case CONFESS -> Outcome.GUILTY;
        };
    }

    /** The penalty weight of an outcome at a given severity. */
    public static int score(Outcome outcome, Severity severity) {
        return switch (outcome) {
            case NOT_GUILTY -> 0;
            // HEAVY triples the weight: MITIGATED scores 3 against 1, and GUILTY scores 6 against
            // 2.
            case MITIGATED -> severity == Severity.HEAVY ? 3 : 1;
            case GUILTY -> severity == Severity.HEAVY ? 6 : 2;
        };
    }

    /**
     * The kinds of evidence that exist for this deed: the place always, the act only with a
     * witness and the result only when there was one, neither for trivial deeds.
     */
    public static List<Kind> available(Deeds.Deed deed) {
        List<Kind> out = new ArrayList<>();
        out.add(Kind.PLACE);
        // This tests the deed's own type, not the `Severity` enum; a TRIVIAL deed yields only
        // PLACE.
        if (deed.type != Deeds.Type.TRIVIAL && deed.witness) out.add(Kind.ACT);
        if (deed.type != Deeds.Type.TRIVIAL && deed.result) out.add(Kind.RESULT);
        return out;
    }

    /**
     * The evidence handed to the prosecutor. When all three kinds exist and the deed is no
     * longer recent, one of them is dropped at random.
     */
    public static List<Evidence> prepare(Deeds.Deed deed, long now, Random rng) {
        List<Kind> order = available(deed);
        // The age test is strict, and a removal leaves two kinds in their original order.
        if (order.size() == 3 && now - deed.tick > HigurumaModule.CONFIG.hgRecentTicks) {
            order.remove(rng.nextInt(3));
        }

        List<Evidence> out = new ArrayList<>();
        for (Kind kind : order) {
            out.add(new Evidence(kind, text(deed, kind)));
        }
        return out;
    }

    static class_2561 text(Deeds.Deed deed, Kind kind) {
        String k = deed.type.key();
        return switch (kind) {
            case PLACE -> class_2561.method_43469("court.quatero.ev.place", deed.where, deed.when());
            case ACT -> class_2561.method_43469(deed.type == Deeds.Type.HURT_PLAYER
                            || deed.type == Deeds.Type.HURT_VILLAGER
                            || deed.type == Deeds.Type.TECH_ASSAULT
                            ? "court.quatero.ev.act.told." + k : "court.quatero.ev.act." + k,
                    deed.victim, deed.count);
            case RESULT -> class_2561.method_43469("court.quatero.ev.result." + k, deed.victim, deed.count);
        };
    }

    /** The index of the evidence that scores highest against the statement. */
    public static int bestCounter(Statement stmt, List<Evidence> shown, Severity severity) {
        // Because the comparison is strict, ties keep the earliest index, and the first piece is
        // always taken even when it scores 0; an empty list returns 0.
        int best = 0;
        int bestScore = -1;
        for (int i = 0; i < shown.size(); i++) {
            int s = score(judge(stmt, shown.get(i).kind()), severity);
            if (s > bestScore) {
                bestScore = s;
                best = i;
            }
        }
        return best;
    }

    public static Profile profile(class_1309 defendant) {
        // The shrine test must come first, or every holder of a home technique would fall into
        // CUNNING below.
        Technique home = Techniques.home(defendant);
        if (home != null && "quatero:shrine".equals(home.id().toString())) return Profile.PROUD;
        if (defendant instanceof JujutsuNpc || home != null
                || defendant.method_5864().method_20210(JujutsuTags.BOSSES)
                || defendant.method_5864().method_20210(JujutsuTags.BOSS_BAR)) return Profile.CUNNING;

        // These class tests are reached only by entities that passed the CUNNING check above;
        // anything unmatched is BEAST.
        if ((Object) defendant instanceof class_3988) return Profile.HONEST;
        if ((Object) defendant instanceof class_3763) return Profile.STUBBORN;
        if (defendant instanceof class_1657) return Profile.CUNNING;
        return Profile.BEAST;
    }

    /**
     * Picks the statement with the lowest expected penalty over every evidence set the
     * prosecutor could hold; confessing carries a small extra cost.
     */
    static Statement cunning(Deeds.Deed deed, Severity severity, boolean recentFix) {
        List<Kind> shown = available(deed);
        List<List<Kind>> worlds = new ArrayList<>();

        // This mirrors `prepare`: with three kinds and no `recentFix`, the prosecutor may hold any
        // two, giving three equally likely worlds.
        if (shown.size() == 3 && !recentFix) {
            for (int i = 0; i < 3; i++) {
                List<Kind> kinds = new ArrayList<>(shown);
                kinds.remove(i);
                worlds.add(kinds);
            }
        } else {
            worlds.add(shown);
        }

        Map<Statement, Double> soaked = new EnumMap<>(Statement.class);
        for (Statement stmt : Statement.values()) {
            double sum = 0;
            for (List<Kind> world : worlds) {
                // `soak` is the worst score the prosecutor can reach in this world by choosing the
                // best counter, as `bestCounter` does; a confession ignores the evidence.
                int soak = 0;
                if (stmt == Statement.CONFESS) {
                    soak = score(Outcome.GUILTY, severity);
                } else {
                    for (Kind kind : world) {
                        soak = Math.max(soak, score(judge(stmt, kind), severity));
                    }
                }
                sum += soak;
            }

            // Example at HEAVY with all three kinds and both `HgBreak` checks false: SILENCE
            // averages (6+3+6)/3=5, PARTIAL (6+6+3)/3=5, DENY 6, and CONFESS 6+0.5=6.5.
            soaked.put(stmt, sum / worlds.size() + (stmt == Statement.CONFESS ? 0.5 : 0));
        }

        Statement pick = Statement.SILENCE;
        for (Statement stmt : Statement.values()) {
            // Only a lower cost by more than 1e-9 wins, so ties keep the earlier statement in
            // declaration order; the example above therefore picks SILENCE.
            if (soaked.get(stmt) < soaked.get(pick) - 1e-9) pick = stmt;
        }

        return pick;
    }

    public static Statement npcStatement(Profile profile, Deeds.Deed deed, Severity severity, boolean recentFix, Random rng) {
        return switch (profile) {
            case BEAST -> Statement.SILENCE;
            case PROUD -> Statement.CONFESS;
            case STUBBORN -> Statement.DENY;
            case HONEST -> {
                float r = rng.nextFloat();
                // HONEST confesses 35% of the time, admits partially 40% and stays silent 25%.
                yield r < 0.35f ? Statement.CONFESS : r < 0.75f ? Statement.PARTIAL : Statement.SILENCE;
            }
            // The 10% random pick draws from SILENCE, DENY and PARTIAL only, never CONFESS.
            case CUNNING -> rng.nextFloat() < 0.10f
                    ? Statement.values()[rng.nextInt(3)]
                    : cunning(deed, severity, recentFix);
        };
    }

    public static boolean npcRetrial(Profile profile, Outcome outcome, Severity severity, Random rng) {
        return switch (profile) {
            case BEAST, PROUD, HONEST -> false;
            case STUBBORN -> true;
            // The `||` short-circuits, so no random number is drawn when the score is at least 3,
            // that is MITIGATED or GUILTY at HEAVY.
            case CUNNING -> score(outcome, severity) >= 3 || rng.nextFloat() < 0.3f;
        };
    }

    public static class_2561 penaltyText(Outcome outcome, Severity severity) {
        return switch (outcome) {
            case NOT_GUILTY -> class_2561.method_43471("court.quatero.penalty.none");
            case MITIGATED -> severity == Severity.HEAVY
                    ? class_2561.method_43469("court.quatero.penalty.confiscate", HigurumaModule.CONFIG.hgConfiscateTicks / 20)
                    : class_2561.method_43469("court.quatero.penalty.confiscate", HigurumaModule.CONFIG.hgConfiscateMitigatedTicks / 20);
            case GUILTY -> severity == Severity.HEAVY
                    ? class_2561.method_43469("court.quatero.penalty.death", HigurumaModule.CONFIG.hgConfiscateTicks / 20)
                    : class_2561.method_43469("court.quatero.penalty.confiscate", HigurumaModule.CONFIG.hgConfiscateTicks / 20);
        };
    }
}

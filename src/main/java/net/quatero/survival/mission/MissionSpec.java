/*
 * Holds one generated mission as fixed values: kind, grade, seed, site, the Spawn list, time,
 * rewards, and the rescue, goal and trap extras. Derived answers are computed on demand: solo
 * picks solo-only exorcise missions from the seed, budget and bodies sum the spawns, and signature
 * flattens the spec into a text key. toString returns that same key.
 */
package net.quatero.survival.mission;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * 生成された任務の仕様。
 */
public final class MissionSpec {
    public final Kind kind;
    public final int grade;               // 0..6＝G0..G6
    public final long seed;
    public final String site;
    public final int orient;
    public final int boss;
    public final List<Spawn> spawns;
    public final int timeTicks;
    public final long pay;
    public final int merit;
    public final int town;
    public final int supervisor;
    public final int damage;
    public final int common;

    public enum Kind {
        BARE,
        EXORCISE,
        ADMISSION,
        EXAM,
        RESCUE,
        RETRIEVE,
        LEARN,
        TRAIT;

        /** 小文字の識別名 */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        @Nullable
        public static Kind of(String id) {
            for (Kind k : values()) {
                if (k.id().equals(id)) return k;
            }
            return null;
        }

        public boolean story() {
            return this == ADMISSION;
        }

        /** 受注板に並ぶ型 */
        public boolean board() {
            return this == EXORCISE || this == RESCUE || this == RETRIEVE;
        }
    }

    /**
     * points is cost times count, so cost 7 with count 3 gives 21.
     */
    public record Spawn(String type, char group, int marker, int count, boolean objective, int cost) {
        public int points() {
            return cost * count;
        }
    }

    public MissionSpec(Kind kind, int grade, long seed, String site, int orient, int boss, List<Spawn> spawns,
                       int timeTicks, long pay, int merit, int town, int supervisor, int damage, int common) {
        // The short form means no civilians, goal -1 (none) and no trap.
        this(kind, grade, seed, site, orient, boss, spawns, timeTicks, pay, merit,
                town, supervisor, damage, common, 0, -1, false);
    }

    public MissionSpec(Kind kind, int grade, long seed, String site, int orient, int boss, List<Spawn> spawns,
                       int timeTicks, long pay, int merit, int town, int supervisor, int damage, int common,
                       int civilians, int goal, boolean trap) {
        this.kind = kind;
        this.grade = grade;
        this.seed = seed;
        this.site = site;
        this.orient = orient;
        this.boss = boss;
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
        // reach the spec. It throws NullPointerException on a null list or a null element.
        this.spawns = List.copyOf(spawns);
        this.timeTicks = timeTicks;
        this.pay = pay;
        this.merit = merit;
        this.town = town;
        this.supervisor = supervisor;
        this.damage = damage;
        this.common = common;
        // A negative civilian count clamps to 0, so rescues() is false for it.
        this.civilians = Math.max(0, civilians);
        this.goal = goal;
        this.trap = trap;
    }

    public String siteBase() {
        return SiteRegistry.base(site);
    }

    public final int civilians;

    public boolean rescues() {
        return civilians > 0;
    }

    /** -1＝なし */
    public final int goal;
    public final boolean trap;

    public boolean story() {
        return kind.story();
    }

    /** 三級以上の討伐は種から決まる割合で単独限定になる */
    public boolean solo() {
        if (kind == Kind.EXORCISE && grade >= 3) {
            // 種から作る [0,1) の一様値
            return (MissionGen.mix(seed ^ 0x51a0501dL) >>> 11) * 1.1102230246251565e-16 < Missions.CONFIG.soloChance;
        }
        return false;
    }

    public boolean soloOnly() {
        // EXAM, ADMISSION, LEARN and TRAIT are always solo-only, EXORCISE depends on solo(), and
        // BARE, RESCUE and RETRIEVE never are.
        return solo() || kind == Kind.EXAM || kind == Kind.ADMISSION || kind == Kind.LEARN || kind == Kind.TRAIT;
    }

    /** 目標以外の出現の点数の和 */
    public int budget() {
        // Objective spawns are left out. Cost 2 × 5 plus an objective at cost 30 × 1 gives 10.
        int total = 0;
        for (Spawn spawn : spawns) {
            if (!spawn.objective()) total += spawn.points();
        }
        return total;
    }

    /**
     * Unlike budget, this counts objective spawns too.
     */
    public int bodies() {
        int total = 0;
        for (Spawn spawn : spawns) {
            total += spawn.count();
        }
        return total;
    }

    @Nullable
    public Spawn objective() {
        for (Spawn spawn : spawns) {
            if (spawn.objective()) return spawn;
        }
        return null;
    }

    public class_2561 objectiveName() {
        // RETRIEVE and LEARN use fixed keys without looking at spawns. Other kinds build the
        // entity key from the objective's type.
        if (kind == Kind.RETRIEVE) {
            return class_2561.method_43471("msn.quatero.object.name");
        }
        if (kind == Kind.LEARN) {
            return class_2561.method_43471("msn.quatero.learn.name");
        }
        Spawn spawn = objective();
        return spawn == null ? class_2561.method_43471("msn.quatero.objective.none")
                : class_2561.method_43471("entity.quatero." + spawn.type());
    }

    public String signature() {
        // The seed and each spawn's cost are left out. Two specs that differ only in those give
        // the same string.
        StringBuilder builder = new StringBuilder(kind.id()).append('/').append(grade).append('/').append(site)
                .append('/').append(orient).append('/').append(boss).append('/').append(timeTicks).append('/')
                .append(pay).append('/').append(merit).append('/').append(town).append(',').append(supervisor)
                .append(',').append(damage).append(',').append(common);
        for (Spawn spawn : spawns) {
            builder.append('|').append(spawn.type()).append(spawn.group()).append(spawn.marker()).append('x')
                    .append(spawn.count()).append(spawn.objective() ? "!" : "");
        }
        // The civ, obj and trap parts appear only when they differ from the short constructor's
        // defaults, so specs made that way end right after the spawns.
        if (civilians > 0) {
            builder.append("|civ").append(civilians);
        }
        if (goal >= 0) {
            builder.append("|obj").append(goal);
        }
        if (trap) {
            builder.append("|trap");
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return signature();
    }
}

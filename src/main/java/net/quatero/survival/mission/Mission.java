/*
 * Holds the mutable state of one mission: the setup taken once from plot, stage and spec in the
 * constructor, and the phase, timers, participants, enemy spawn bookkeeping and objective and
 * arena progress. Other code in this package reads and writes the fields directly. The class
 * itself only derives a few values from them: the exits open right now, the fraction of points
 * cleared and the count of enemies still to beat. Participants sit in three maps keyed by UUID,
 * and linked maps and sets keep insertion order.
 */
package net.quatero.survival.mission;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quatero.domain.DomainManager;
import net.minecraft.class_1934;
import net.minecraft.class_2338;
import net.minecraft.class_243;

import org.jetbrains.annotations.Nullable;

/**
 * 任務 1 件の状態。
 */
public final class Mission {
    public enum Phase {
        DESCEND,
        RUN,
        FOLD,
        GRACE,
        DONE,
        SUSPENDED
    }

    public enum Result {
        SUCCESS, FAIL, RETREAT, ABORT, TIMEOUT;
        /** 小文字の名前 */
        public String id() { return name().toLowerCase(Locale.ROOT); }
        /**
         * Matches against the lowercase id, so "fail" gives FAIL while "FAIL", a null argument or
         * an unknown word gives null.
         */
        @Nullable public static Result of(String s) {
            for (Result r : values()) if (r.id().equals(s)) return r;
            return null;
        }
    }

    /** 参加者が抜けた理由。 */
    public enum Left { RETREAT, DIED, AWAY, CANCELLED, ESCAPED, GAMEMODE }

    /** 参加者 1 人の状態 */
    public static final class Member {
        public final UUID id;
        public boolean inside;
        public int edgeTicks;
        public long edgeFrom;
        /**
         * Starts at Long.MIN_VALUE, which is below every real tick value.
         */
        public long lastHurt = Long.MIN_VALUE;
        int sentEdge = Integer.MIN_VALUE;
        @Nullable class_1934 mode;
        @Nullable public DomainManager.Return ret;
        public boolean away;
        public boolean host;
        public boolean combat;
        public long awayAt;
        @Nullable class_243 pin;
        /**
         * Stays -1 until assigned; day does the same.
         */
        public int slot = -1;
        public long seed;
        public long day = -1;
        public boolean storyFirst;
        public float payMul = 1f;
        public boolean settled;
        public long lastContrib = Long.MIN_VALUE;
        public float vowHp;

        /**
         * Package-private, so members can only be created inside this package.
         */
        Member(UUID id) { this.id = id; }
    }

    /** 出現待ちの敵。 */
    public record Pending(
            String type, char group,
            class_2338 pos, boolean objective,
            int cost, int count) {}

    public final UUID id;
    public final Plot plot;
    public final Stage stage;
    public final MissionSpec spec;
    public final class_2338 entry;
    public final List<class_2338> exits;
    /** 今開いている出口。warp が無ければ既定の出口のまま。 */
    public List<class_2338> openExits() {
        // Reads the field once, so the whole call works on one warp even if the field is replaced
        // meanwhile.
        EdgeWarp w = warp;
        if (w == null) return exits;
        List<class_2338> out = new ArrayList<>(w.open);
        if (w.rift != null && w.riftLeft > 0 && !out.contains(w.rift)) out.add(w.rift);
        return out;
    }
    public final long startTick;

    public Phase phase = Phase.DESCEND;
    public int age;
    public int phaseAge;
    @Nullable public Result result;

    public final Map<UUID, Member> roster = new LinkedHashMap<>();
    public final Map<UUID, Left> left = new LinkedHashMap<>();
    public final Map<UUID, Member> gone = new LinkedHashMap<>();

    int grace;
    boolean forcedBuild;

    public int timeLeft;
    public int timeTotal;

    public final Set<Character> spawnedGroups = new LinkedHashSet<>();
    public final Map<Character, List<Pending>> groups = new LinkedHashMap<>();
    public final List<Pending> queue = new ArrayList<>();

    public final Map<UUID, Integer> curses = new LinkedHashMap<>();

    @Nullable public UUID objective;
    public float objectiveMax;
    int stuckTicks;
    public int killedPts;
    public int kills;
    public int totalPts;

    long frozenUntil = Long.MIN_VALUE;

    @Nullable Result pendingResult;
    public long suspendedDay = -1;

    int sentHud = Integer.MIN_VALUE;
    boolean warned60, warned10;

    public int vows;
    public boolean vowsBroken;
    public int sealed;

    public int variants;
    public int variantKills;
    public long paidYen;

    public int partySize = 1;
    public final Set<UUID> payees = new LinkedHashSet<>();
    public boolean payeesFixed;
    @Nullable public EdgeWarp warp;

    @Nullable public UUID fingerBy;
    public boolean fingerGiven;

    public boolean tasksPlaced;
    public int saved;
    public int civTotal;
    public boolean civLost;

    @Nullable public UUID object;
    @Nullable public UUID sealer;
    @Nullable public UUID lastSealer;
    public int sealTicks, eatTicks, objectMissing;
    public long sealLast, sealFrom;

    public boolean delivered;

    public boolean eaten;

    public boolean objectDropped;
    public boolean objectFound;

    @Nullable Long2IntOpenHashMap goalField;
    int sentTask = Integer.MIN_VALUE;

    @Nullable public final Stage.ArenaRun arena;
    /** 次に崩す接近路ブロックの番号 */
    public int approachIdx;
    /** 発動済みの段の仕掛け(ビット) */
    public int arenaDone;

    Mission(UUID id, Plot plot, Stage stage, MissionSpec spec, long startTick) {
        this.id = id;
        this.plot = plot;
        this.stage = stage;
        this.spec = spec;
        // May be null; every arena routine returns early in that case.
        this.arena = stage.arena(plot);
        this.entry = stage.entry(plot);
        // List.copyOf makes an unmodifiable copy, so later changes to the stage's list do not
        // reach exits, and a null element would throw here.
        this.exits = List.copyOf(stage.exits(plot));
        this.startTick = startTick;
        this.timeTotal = spec.timeTicks;
        this.timeLeft = spec.timeTicks;
        // The point budget is the denominator of cleared().
        this.totalPts = spec.budget();
    }

    public class_243 entryPos() {
        return class_243.method_24955(entry);
    }

    /**
     * With frozenUntil left at Long.MIN_VALUE, this is false for every tick.
     */
    public boolean frozen(long tick) { return tick < frozenUntil; }

    @Nullable public Member member(UUID id) { return roster.get(id); }

    /**
     * The first eight characters of the UUID string, its first hex group.
     */
    public String shortId() { return id.toString().substring(0, 8); }

    public float cleared() {
        // A budget of zero or less returns 0 instead of dividing by zero, and the result is capped
        // at 1. Example: 30 of 120 points gives 0.25, and 150 of 120 gives 1.
        return totalPts <= 0 ? 0 : Math.min(1f, (float) killedPts / totalPts);
    }

    /** 残敵数＝生存中＋待機中＋未出現の群。 */
    public int remaining() {
        // Example: 2 live curses, queue counts summing to 3, unspawned group 'a' with 4 and
        // spawned group 'b' with 5 gives 2 + 3 + 4 = 9.
        int n = curses.size();
        for (Pending p : queue) n += p.count();
        for (var ent : groups.entrySet()) {
            // A group whose letter is in spawnedGroups adds nothing here.
            if (spawnedGroups.contains(ent.getKey())) continue;
            for (Pending p : ent.getValue()) n += p.count();
        }
        return n;
    }

    @Override
    public String toString() {
        return "任務 " + shortId() + "（" + spec.kind.id() + "・" + stage.id() + "・" + phase + "・" + plot + "）";
    }

    public static final class EdgeWarp {
        public final UUID bearer;
        public final List<class_2338> open = new ArrayList<>();
        /** 一時出口 */
        @Nullable public class_2338 rift;
        /**
         * The rift counts as an open exit only while this is above zero.
         */
        public int riftLeft;
        public int riftTotal;
        public int serial;
        public EdgeWarp(UUID bearer) { this.bearer = bearer; }
    }
}

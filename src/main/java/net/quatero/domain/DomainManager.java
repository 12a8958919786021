/*
 * Keeps the shared server-side state for domains: closed domains that move people onto a stage in
 * a dedicated dimension, and open areas that stay in the world where they were cast. verdict and
 * canOpen check a new cast against every registered domain and area and choose allow, deny, clash,
 * siege or three-way. create then takes a free stage slot, paves it, registers the Domain and
 * teleports everyone in range. The static tick drives each Domain.tick, Clash.tickAll, spectator
 * pickup, delayed rescues and release of forced chunks. Domain.end, fold and endAll send members
 * back and free the slot, and clear resets all the static maps together.
 */
package net.quatero.domain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.FbBreak;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2709;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6025;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class DomainManager {

    private DomainManager() {
    }

    /**
     * Key of the dedicated stage dimension. Worlds are compared to it with ==, both for the
     * caster's world and for entities found later in that dimension.
     */
    public static final class_5321<class_1937> WORLD =
            class_5321.method_29179(class_7924.field_41223, Quatero.id("zasatsu_bakuto"));

    /**
     * Stage floor height. prepareSlot lays the floor at STAGE_Y - 1, and confine lifts anyone
     * below STAGE_Y - 4 back to STAGE_Y + 0.5.
     */
    public static final int STAGE_Y = 100;
    /** 舞台へ送る時に中心からの横のずれを広げる倍率 */
    private static final double SPREAD = 1.2;
    /**
     * Registered closed domains, one per owner UUID. Domains built by pending are not entered
     * here, so owned, ownsAnchor, tick and fold do not see them.
     */
    private static final Map<UUID, Domain> BY_OWNER = new HashMap<>();
    /**
     * Reverse index from each member UUID to its domain. It is kept in step with Domain.members by
     * admit, watch, forget, handOver and returnMembers, so one UUID maps to at most one domain.
     */
    private static final Map<UUID, Domain> BY_MEMBER = new HashMap<>();
    /** 専用ディメンションの舞台枠（2048 ブロックごと）の使用状況 */
    private static final BitSet SLOTS = new BitSet();
    /**
     * Source of Domain ids, including pending and handed-over domains. clear resets it to 1.
     */
    private static int nextId = 1;
    /**
     * Countdown in server ticks, set to 200 by onStarted. When tick takes it to zero, forced stage
     * chunks whose slot is not in use are released.
     */
    private static int unforceIn;

    /** 閉じた領域の術式ごとの振る舞い */
    public interface Rules {
        /**
         * Technique id sent in the enter packet and used by burnsOutAfterDomain to decide on
         * burnout.
         */
        class_2960 technique();

        /**
         * Appends rule-specific data after the common fields of the enter packet that sendEnter
         * builds.
         */
        default void writeEnter(class_2540 b) {
        }

        /**
         * Called once per server tick from Domain.tick unless the domain is frozen in a clash.
         * owner is null when ownerEntity cannot find the caster in any world it searches.
         */
        void tick(Domain domain, MinecraftServer server, @Nullable class_1309 owner);

        /** 領域の中で開く領域を許すか。既定は拒む */
        default boolean admitsOpenInside(class_1309 who) {
            return false;
        }

        /**
         * Entities in the stage area for which this returns true are discarded by returnMembers
         * instead of being brought back.
         */
        default boolean leaveBehind(class_1297 e) {
            return false;
        }

        /** 領域が終わる時の後始末。{@code stopping} はサーバー停止時 */
        default void onEnd(Domain domain, MinecraftServer server, boolean stopping) {
        }

        /** 領域の精製度 */
        default float refinement() {
            return 1.0f;
        }

        /** 衝突中に作用を止めるか */
        default boolean pausesInClash() {
            return true;
        }

        /** この領域の中にいる者が開く領域で衝突してよいか。既定は許す */
        default boolean counterSignOpen(Domain domain, class_1309 caster) {
            return true;
        }

        /** 領域ができた直後にルールへ参照を渡す */
        default void attach(Domain domain) {
        }

        default boolean yields() {
            return false;
        }

        /** 衝突が始まった瞬間 */
        default void onClashStart(Domain domain, MinecraftServer server) {
        }

        default void firstStrike(Domain domain, class_1309 target, MinecraftServer server) {
        }

        /** 衝突に勝った時 */
        default void onWin(Domain domain, MinecraftServer server) {
        }

        /** 領域が破られた時。既定は領域を終え、焼けるなら呪力切れ */
        default void onBroken(Domain domain, MinecraftServer server) {
            // end returns the owner entity after members have been sent back. Burnout is applied
            // only when that entity was found and the technique burns out.
            class_1309 caster = domain.end(server);
            if (caster != null && burnsOutAfterDomain())
                Techniques.burnout(caster);
        }

        /** 中断された時。展開者が生きていて焼けるなら呪力切れ */
        default void onAbort(MinecraftServer server, @Nullable class_1309 caster) {
            // handOver calls this for the rules that are being replaced, passing the previous
            // owner entity. A dead or missing caster gets no burnout.
            if (caster != null && caster.method_5805() && burnsOutAfterDomain())
                Techniques.burnout(caster);
        }

        /** 領域の後に呪力切れになるか。既定は術式から読む */
        default boolean burnsOutAfterDomain() {
            // A technique that Techniques.get does not know counts as burning out (see burnsOut).
            return DomainManager.burnsOut(technique());
        }
    }

    /** 開く領域の使い手側のルール */
    public interface OpenRules {
        class_2960 technique();

        float refinement();

        float shellCut();

        void freeze(boolean frozen);

        /** 負けて消える */
        void lose(MinecraftServer server);

        boolean settle(MinecraftServer server);

        default void firstStrike(class_1309 striker) {
        }

        /**
         * fold only calls fold on areas whose rules report alive, both before and after dissolving
         * the clashes involved.
         */
        boolean alive();

        /** 既定は {@link #lose} と同じ */
        default void fold(MinecraftServer server) {
            // DomainManager.fold calls this, and scatter(Area) calls lose directly, so rules that
            // override fold give the two paths different outcomes.
            lose(server);
        }

        default float wardErodeMul() {
            return 1.0f;
        }
    }

    /**
     * One open domain. The centre, world and radius are read live from the anchor entity and the
     * size supplier, so overlap checks follow the anchor as it moves and as its size changes.
     * pressedAt is -1 for areas without rules.
     */
    public record Area(UUID owner, class_1297 anchor, DoubleSupplier size,
            @Nullable OpenRules rules, long pressedAt) {

        /**
         * Builds an area with no rules and a pressedAt of -1, so refinementOf falls back to the
         * anchor and scatter depends on the anchor being Refined.
         */
        public Area(class_1297 anchor, DoubleSupplier size) {
            this(new UUID(0, 0), anchor, size, null, -1);
        }

        public class_1937 world() {
            return anchor.method_37908();
        }

        public class_243 center() {
            return anchor.method_19538();
        }

        public double radius() {
            return size.getAsDouble();
        }

        @Nullable
        public OpenRules rules() {
            return rules;
        }
    }

    /**
     * Open areas keyed by owner UUID. Entries whose anchor has been removed stay here until
     * verdict, overlaps, inAny or fold prune them; hasOpen just ignores them.
     */
    public static final Map<UUID, Area> OPEN = new HashMap<>();

    /** ルールなしで開く領域を登録する */
    public static void open(UUID owner, class_1297 anchor, DoubleSupplier radius) {
        // Replaces any earlier area of the same owner. An area without rules cannot be contested:
        // verdict denies when the lone overlapping area has no rules.
        OPEN.put(owner, new Area(owner, anchor, radius, null, -1));
    }

    /** 使い手側のルール付きで開く。判定が衝突・包囲なら始める */
    public static void open(class_1309 caster, class_1297 anchor, DoubleSupplier radius, OpenRules rules, Verdict v) {
        // The area is stored first and stamped with the signing tick. Then, per the verdict, CLASH
        // with a closed domain starts closedOpen, CLASH with an area starts openOpen, and SIEGE
        // with a closed domain starts a siege. OK, DENY and TRIPLE start nothing here;
        // completeOpen handles TRIPLE.
        Area area = new Area(caster.method_5667(), anchor, radius, rules, signedAt(caster));
        OPEN.put(caster.method_5667(), area);
        if (v.type() == Verdict.Type.CLASH && v.closed() != null) {
            net.quatero.domain.Clash.closedOpen(v.closed(), area, false, caster.method_5682());
        } else if (v.type() == Verdict.Type.CLASH && v.area() != null) {
            net.quatero.domain.Clash.openOpen(v.area(), area, caster.method_5682());
        } else if (v.type() == Verdict.Type.SIEGE && v.closed() != null) {
            net.quatero.domain.Clash.siege(v.closed(), area, caster.method_5682());
        }
    }

    public enum Kind {
        CLOSED,
        OPEN
    }

    /**
     * closed names the closed domain involved and area the open area involved; either can be null.
     * reason is "domain", "ally" or "triple" as set by verdict, and canOpen checks for "ally".
     */
    public record Verdict(Verdict.Type type, @Nullable Domain closed, @Nullable Area area,
            String reason) {
        public boolean denied() {
            return type == Type.DENY;
        }

        static Verdict ok() {
            return new Verdict(Type.OK, null, null, "");
        }

        static Verdict deny(String reason) {
            return new Verdict(Type.DENY, null, null, reason);
        }

        @Nullable
        public Domain closed() {
            return closed;
        }

        @Nullable
        public Area area() {
            return area;
        }

        /**
         * CLASH is a contest with one domain; SIEGE is an open cast whose area contains the other
         * centre; TRIPLE joins a clash already in progress.
         */
        public enum Type {
            OK, DENY, CLASH, SIEGE, TRIPLE
        }
    }

    /**
     * Lets an anchor entity supply refinement and its own scatter for an area registered without
     * rules.
     */
    public interface Refined {
        float refinement();

        void scatter();
    }

    /** 領域展開を宣言した tick */
    private static final Map<UUID, Long> SIGNED = new HashMap<>();

    /**
     * Records the current server tick count as the moment this caster signed a domain. It does
     * nothing without a server, and the entry stays until clear or testClear.
     */
    public static void signed(class_1309 caster) {
        if (caster.method_5682() != null) {
            SIGNED.put(caster.method_5667(), (long) caster.method_5682().method_3780());
        }
    }

    /**
     * Falls back to the current tick, or 0 without a server. A caster who never signed, asking at
     * tick 500, gets 500.
     */
    public static long signedAt(class_1309 caster) {
        Long t = SIGNED.get(caster.method_5667());
        return t != null ? t
                : caster.method_5682() != null
                        ? caster.method_5682().method_3780() : 0L;
    }

    /**
     * {@code center,radius} の領域を {@code caster} が開けるか。
     * 味方の領域に当たって拒まれたプレイヤーには知らせる
     */
    public static Verdict canOpen(class_1309 caster, Kind kind, class_243 center,
            double radius) {
        // Adds two things on top of verdict: a throttled ally notice for players, and a veto by
        // the host domain's rules when the caster would clash with the domain they are standing
        // in.
        Verdict v = verdict(caster, kind, center, radius);
        if (v.denied() && "ally".equals(v.reason()) && caster instanceof class_3222 p) {
            // 知らせは 60 tick に一度まで
            long now = p.method_5682().method_3780();
            Long last = ALLY_NOTE.get(p.method_5667());
            if (last == null || now - last > 60) {
                ALLY_NOTE.put(p.method_5667(), now);
                p.method_7353(class_2561.method_43471("msg.quatero.party.domainAlly"),
                        false);
            }
        }
        // Only applies when the clash target is the caster's own current domain, i.e. a member
        // trying to contest the domain from inside.
        if (v.type() == Verdict.Type.CLASH && v.closed() != null
                && of(caster) == v.closed()) {
            if (v.closed().rules != null
                    && !v.closed().rules.counterSignOpen(v.closed(), caster))
                return Verdict.deny("domain");
        }
        return v;
    }

    /** {@link #canOpen} の実体——許可・衝突・包囲・三つ巴・拒みの判定 */
    public static Verdict verdict(class_1309 caster, Kind kind, class_243 center, double radius) {
        // The owner check comes before the config branch, so a caster with a closed domain or a
        // live open area is denied in both modes.
        boolean noClash = !Quatero.CONFIG.clashEnabled;
        // すでに自分の領域を持っていれば開けない
        if (owned(caster.method_5667()) != null || hasOpen(caster.method_5667()))
            return Verdict.deny("domain");
        // With clashing disabled there are no CLASH, SIEGE or TRIPLE results: any overlap,
        // membership or presence in the stage dimension denies.
        if (noClash) {
            return inAny(caster) || overlaps(caster.method_37908(), center, radius)
                            ? Verdict.deny("domain")
                            : Verdict.ok();
        }
        // A caster already taking part in a clash cannot open another domain.
        if (net.quatero.domain.Clash.of(caster.method_5667()) != null)
            return Verdict.deny("domain");
        // Caster inside a closed domain: viewers are denied, allied owners or allied clash
        // participants give "ally", a clash already hosted there gives TRIPLE, the NPC rule is
        // checked, and otherwise the caster clashes with that domain.
        Domain inside = of(caster);
        if (inside != null) {
            if (inside.viewer(caster.method_5667()))
                return Verdict.deny("domain");
            if (alliedOwner(caster, inside.owner))
                return Verdict.deny("ally");
            net.quatero.domain.Clash mine = net.quatero.domain.Clash.hosting(inside);
            if (mine != null && (alliedOwner(caster, mine.firstOwner)
                    || alliedOwner(caster, mine.lateOwner)))
                return Verdict.deny("ally");
            if (net.quatero.domain.Clash.hosting(inside) != null)
                return new Verdict(Verdict.Type.TRIPLE, inside, null, "triple");
            if (!npcAllowed(caster, inside.owner))
                return Verdict.deny("domain");
            return new Verdict(Verdict.Type.CLASH, inside, null, "");
        }
        // Being in the stage dimension without membership denies outright, before any overlap
        // scan.
        if (caster.method_37908().method_27983() == WORLD)
            return Verdict.deny("domain");
        // Drops areas with removed anchors so that dead areas do not count as overlaps.
        OPEN.values().removeIf(a -> a.anchor().method_31481());
        // 重なる領域を集める：閉じた領域／開いた領域
        List<Domain> threats = new ArrayList<>();
        List<Area> tugs = new ArrayList<>();
        // Overlap means same world instance and centre gap strictly less than the sum of radii:
        // radii 10 and 15 overlap at 24 blocks apart but not at 25.
        for (Domain d : BY_OWNER.values())
            if (d.origin == caster.method_37908()
                    && d.center.method_1022(center) < radius + d.radius)
                threats.add(d);
        for (Area a : OPEN.values())
            if (a.world() == caster.method_37908()
                    && a.center().method_1022(center) < radius + a.radius())
                tugs.add(a);
        // 味方の領域（閉／開）とは衝突しない
        for (Domain d : threats) {
            // Ally checks run before the triple check, so touching an ally's domain denies even
            // when that domain is in a clash.
            if (alliedOwner(caster, d.owner) || (net.quatero.domain.Clash.hosting(d) != null
                    && alliedOwner(caster, net.quatero.domain.Clash.hosting(d).lateOwner)))
                return Verdict.deny("ally");
        }
        for (Area a : tugs) {
            if (alliedOwner(caster, a.owner()) || (net.quatero.domain.Clash.of(a.owner()) != null
                    && (alliedOwner(caster, net.quatero.domain.Clash.of(a.owner()).firstOwner)
                            || alliedOwner(caster,
                                    net.quatero.domain.Clash.of(a.owner()).lateOwner))))
                return Verdict.deny("ally");
        }
        // すでに衝突している領域に重なったら三つ巴
        for (Domain d : threats)
            if (net.quatero.domain.Clash.hosting(d) != null)
                return new Verdict(Verdict.Type.TRIPLE, d, null, "triple");
        // An area in a clash yields TRIPLE with that clash's host as closed and the area itself as
        // area.
        for (Area a : tugs)
            if (net.quatero.domain.Clash.of(a.owner()) != null)
                return new Verdict(Verdict.Type.TRIPLE, net.quatero.domain.Clash.of(a.owner()).host,
                        a, "triple");
        // Nothing overlapping means a free cast.
        if (threats.isEmpty() && tugs.isEmpty())
            return Verdict.ok();
        // 二つ以上と重なるなら拒む
        if (threats.size() + tugs.size() > 1)
            return Verdict.deny("domain");
        // One closed domain: a closed cast clashes with it. An open cast gets SIEGE only when the
        // domain's centre lies within the new radius and nobody besieges it yet; radius 20 with
        // the centre 15 away sieges, 25 away is denied.
        if (threats.size() == 1) {
            Domain d = threats.get(0);
            if (!npcAllowed(caster, d.owner))
                return Verdict.deny("domain");
            if (kind == Kind.CLOSED)
                return new Verdict(Verdict.Type.CLASH, d, null, "");
            return (d.center.method_1022(center) <= radius
                    && net.quatero.domain.Clash.besieged(d) == null)
                            ? new Verdict(Verdict.Type.SIEGE, d, null, "")
                            : Verdict.deny("domain");
        }
        // One open area: it must have rules and pass the NPC rule. Open against open is always a
        // CLASH.
        if (tugs.get(0).rules() == null)
            return Verdict.deny("domain");
        if (!npcAllowed(caster, tugs.get(0).owner()))
            return Verdict.deny("domain");
        if (kind == Kind.OPEN)
            return new Verdict(Verdict.Type.CLASH, null, tugs.get(0), "");
        // 閉じた領域が開いた領域の主を包めるなら衝突
        class_1297 holder = ownerOf(caster.method_5682(), tugs.get(0).owner());
        // A closed cast clashes with an open area when the area's owner is alive, in the same
        // world and within the new radius, compared in squared form. Otherwise it sieges when its
        // own centre lies inside the area, and is denied if not.
        if (holder != null && holder.method_5805()
                && holder.method_37908() == caster.method_37908()
                && holder.method_5707(center) <= radius * radius)
            return new Verdict(Verdict.Type.CLASH, null, tugs.get(0), "");
        return tugs.get(0).center().method_1022(center) <= tugs.get(0).radius()
                ? new Verdict(Verdict.Type.SIEGE, null, tugs.get(0), "")
                : Verdict.deny("domain");
    }

    /** {@code other} が {@code caster} の味方か */
    static boolean alliedOwner(class_1309 caster, @Nullable UUID other) {
        // Null or self is never an ally. When the other UUID cannot be resolved to a living
        // entity, the check falls back to the caster's controller and the bare UUID.
        if (other == null || other.equals(caster.method_5667()))
            return false;
        class_1309 owner = ownerOf(caster.method_5682(), other);
        return owner != null ? Techniques.allied(caster, owner)
                : Techniques.allied(Techniques.controller(caster), other);
    }

    /** NPC との衝突は設定で許した時だけ。許さないならプレイヤー同士のみ */
    private static boolean npcAllowed(class_1309 caster, UUID other) {
        // With clashVsNpc off, the caster must be a player and the other UUID must belong to an
        // online player.
        return Quatero.CONFIG.clashVsNpc
                || caster instanceof class_1657 && caster.method_5682() != null
                        && caster.method_5682().method_3760().method_14602(other) != null;
    }

    /**
     * Rules win over the anchor; with neither, refinement is 1.
     */
    public static float refinementOf(Area area) {
        if (area.rules() != null)
            return area.rules().refinement();
        return area.anchor() instanceof Refined r ? r.refinement() : 1f;
    }

    /**
     * Rules route the break through onBroken, whose default ends the domain and may apply burnout;
     * without rules the domain just ends.
     */
    public static void scatter(Domain domain, MinecraftServer server) {
        if (domain.rules != null)
            domain.rules.onBroken(domain, server);
        else
            domain.end(server);
    }

    /**
     * A Refined anchor takes priority over rules. When neither applies the area stays registered
     * and false is returned. Removal matches this exact record, whatever key it is stored under.
     */
    public static boolean scatter(Area area, MinecraftServer server) {
        if (area.anchor() instanceof Refined r)
            r.scatter();
        else if (area.rules() != null)
            area.rules().lose(server);
        else
            return false;
        OPEN.values().removeIf(a -> a == area);
        return true;
    }

    /**
     * Reports false for stale entries without removing them.
     */
    public static boolean hasOpen(UUID owner) {
        Area area = OPEN.get(owner);
        return area != null && !area.anchor().method_31481();
    }

    /** プレイヤー、なければ全ワールドから探す */
    @Nullable
    public static class_1309 ownerOf(@Nullable MinecraftServer server, UUID owner) {
        // Looks through online players first, then asks each world for the UUID. An entity that is
        // not living gives null.
        if (server == null)
            return null;
        class_1297 e = server.method_3760().method_14602(owner);
        if (e == null)
            for (class_3218 w : server.method_3738())
                if ((e = w.method_14190(owner)) != null)
                    break;
        return e instanceof class_1309 living ? living : null;
    }

    /**
     * Final check when an open domain finishes forming: a TRIPLE result starts the three-way clash
     * here, and other verdicts are handed back to the caller.
     */
    public static Verdict completeOpen(class_1309 caster, class_243 center, double radius) {
        Verdict v = verdict(caster, Kind.OPEN, center, radius);
        if (v.type() == Verdict.Type.TRIPLE)
            net.quatero.domain.Clash.triple(v.closed(), v.area(), caster.method_5682());
        return v;
    }

    public record Sphere(class_243 center, double radius) {
    }

    /**
     * Uses strict <, so spheres that only touch do not overlap.
     */
    public static boolean overlaps(class_243 center, double radius,
            Iterable<Sphere> active) {
        for (Sphere s : active)
            if (s.center().method_1022(center) < radius + s.radius())
                return true;
        return false;
    }

    /**
     * Builds spheres from closed domains cast in this world and from live open areas in it, then
     * tests against them.
     */
    public static boolean overlaps(class_1937 world, class_243 center,
            double radius) {
        OPEN.values().removeIf(a -> a.anchor().method_31481());
        List<Sphere> ss = new ArrayList<>();
        for (Domain d : BY_OWNER.values())
            if (d.origin == world)
                ss.add(new Sphere(d.center, d.radius));
        for (Area a : OPEN.values())
            if (a.world() == world)
                ss.add(new Sphere(a.center(), a.radius()));
        return overlaps(center, radius, ss);
    }

    /**
     * True for members of a closed domain, anything in the stage dimension, or anything inside an
     * open area. The open-area test is inclusive, with squared distance <= radius², unlike the
     * strict test in overlaps.
     */
    public static boolean inAny(class_1297 e) {
        if (of(e) != null || e.method_37908().method_27983() == WORLD)
            return true;
        OPEN.values().removeIf(a -> a.anchor().method_31481());
        for (Area a : OPEN.values())
            if (a.world() == e.method_37908()
                    && a.center().method_1025(e.method_19538())
                            <= a.radius() * a.radius())
                return true;
        return false;
    }

    /**
     * Returns null for an owner without a registered domain, including owners of pending domains.
     */
    public static Domain owned(UUID owner) {
        return BY_OWNER.get(owner);
    }

    public static Domain of(class_1297 e) {
        return BY_MEMBER.get(e.method_5667());
    }

    @Nullable
    public static Domain of(UUID member) {
        return BY_MEMBER.get(member);
    }

    /**
     * Only a non-viewer member currently in the stage dimension can be allowed to open a domain
     * inside, and the domain's rules make the final call.
     */
    public static boolean admitsInner(class_1309 who) {
        Domain d = of(who);
        return d != null && !d.viewer(who.method_5667())
                && who.method_37908().method_27983() == WORLD
                && d.rules.admitsOpenInside(who);
    }

    /** スペクテイターを観戦者として領域に入れる */
    public static boolean watch(class_3222 p, Domain domain) {
        // Works for spectator players only, and only for the domain currently registered under its
        // owner.
        if (!p.method_7325() || BY_OWNER.get(domain.owner) != domain)
            return false;
        // Already watching this domain: the enter packet is sent again and nothing else changes.
        if (of(p) == domain) {
            sendEnter(p, domain);
            return true;
        }
        // 他の領域の中からは入れない
        if (of(p) != null)
            return false;
        class_3218 sw = p.method_5682().method_3847(WORLD);
        if (sw == null)
            return false;
        class_243 from = p.method_19538();
        // The remembered position is the domain centre when the player is already in the stage
        // dimension, because their current spot there belongs to another stage.
        domain.members.put(p.method_5667(),
                p.method_37908().method_27983() == WORLD ? domain.center : from);
        domain.viewers.add(p.method_5667());
        BY_MEMBER.put(p.method_5667(), domain);
        // Unlike admit, the return point is the domain centre two blocks up, not where the
        // spectator stood.
        p.setAttached(Quatero.DOMAIN_RETURN,
                new Return(domain.origin.method_27983().method_29177().toString(),
                        domain.center.field_1352, domain.center.field_1351 + 2, domain.center.field_1350));
        // The teleport lands 3 blocks up and 0.6 × stageRadius south of the stage centre along z;
        // with stageRadius 30 that is 18 blocks out.
        if (p.method_37908() != sw) {
            Net.send(p, Net.FX, b -> {
                b.method_10804(1);
                b.method_10804(p.method_5628());
            });
            DomainManager.teleport(p, sw,
                    domain.stage.method_1031(0, 3, domain.stageRadius * 0.6),
                    p.method_36454(), p.method_36455());
        }
        sendEnter(p, domain);
        return true;
    }

    /**
     * A null entity, or one in no domain, is not viewing.
     */
    public static boolean viewing(@Nullable class_1297 e) {
        Domain d = e == null ? null : of(e);
        return d != null && d.viewer(e.method_5667());
    }

    /**
     * Compares by identity and covers only registered domains.
     */
    public static boolean ownsAnchor(class_1297 anchor) {
        for (Domain d : BY_OWNER.values()) {
            if (d.anchor == anchor)
                return true;
        }
        return false;
    }

    /**
     * Order per tick: each domain, then clashes, then spectator pickup every 10 ticks, then
     * rescues, then the chunk-release countdown.
     */
    public static void tick(MinecraftServer server) {
        // Iterates a copy because a domain's tick can end it and remove it from BY_OWNER.
        for (Domain d : new ArrayList<>(BY_OWNER.values())) {
            d.tick(server);
        }
        net.quatero.domain.Clash.tickAll(server);
        // 舞台枠にいる帳簿外のスペクテイターを観戦者として拾う
        class_3218 sw = server.method_3847(WORLD);
        if (sw != null && server.method_3780() % 10 == 0)
            for (class_3222 p : sw.method_18456())
                if (p.method_7325()
                        && of(p) == null) {
                    // The slot is recovered from x because each stage sits at slot × 2048 +
                    // 1024.5; x = 5000 gives floorDiv 2, so slot 2.
                    int home = Math.floorDiv(p.method_31477(), 2048);
                    for (Domain d : BY_OWNER.values())
                        if (d.slot == home) {
                            DomainManager.watch(p, d);
                            break;
                        }
                }
        // Each entry counts down one per tick and fires once it reaches 0. A value of 20 is
        // rescued on the 21st tick and a value of 0 on the next tick.
        var it = RESCUE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> rescue = it.next();
            if (rescue.getValue() > 0) {
                rescue.setValue(rescue.getValue() - 1);
                continue;
            }
            it.remove();
            // The rescue target is looked up among online players, then among entities in the
            // stage dimension; nothing happens if neither finds it.
            class_1297 e = server.method_3760().method_14602(rescue.getKey());
            if (e == null && sw != null)
                e = sw.method_14190(rescue.getKey());
            if (e != null)
                DomainManager.rescue(e);
        }
        // Fires once, on the 200th tick after onStarted, and does nothing while the countdown is
        // 0.
        if (unforceIn > 0 && --unforceIn == 0) {
            // 起動後、使っていない舞台枠の強制読み込みを外す
            if (sw != null)
                for (long l : sw.method_17984().toLongArray()) {
                    class_1923 c = new class_1923(l);
                    // A chunk maps to a slot by its lowest block x. Chunks at negative slots, or
                    // at slots with a clear bit, lose their forced loading.
                    int slot = Math.floorDiv(c.method_8326(), 2048);
                    if (slot < 0 || !SLOTS.get(slot))
                        sw.method_17988(c.field_9181, c.field_9180, false);
                }
        }
    }

    /** 専用ディメンションから戻すまでの残り tick */
    private static final Map<UUID, Integer> RESCUE = new HashMap<>();
    /** 味方の領域だと知らせた時刻 */
    private static final Map<UUID, Long> ALLY_NOTE = new HashMap<>();
    /**
     * Inflation of the player's box used when searching for summons to bring along.
     */
    public static final double SUMMON_FOLLOW = 48.0;

    /**
     * Rescue after 21 ticks, via tick.
     */
    public static void rescueLater(class_3222 p) {
        RESCUE.put(p.method_5667(), 20);
    }

    /**
     * Only non-player living entities loading in the stage dimension are handled. A matching
     * registered slot re-adds any entity missing from the index, using the domain centre as both
     * its remembered position and its return point. With no matching slot the entity is queued for
     * rescue on the next tick.
     */
    public static void onEntityLoad(class_1297 e, class_3218 world) {
        if (world.method_27983() == WORLD && e instanceof class_1309
                && !(e instanceof class_1657)) {
            int home = Math.floorDiv(e.method_31477(), 2048);
            for (Domain d : BY_OWNER.values())
                if (d.slot == home) {
                    // 帳簿から落ちていた者を入れ直す
                    if (of(e) == null) {
                        d.members.put(e.method_5667(), d.center);
                        BY_MEMBER.put(e.method_5667(), d);
                        e.setAttached(Quatero.DOMAIN_RETURN,
                                new Return(d.origin.method_27983().method_29177().toString(),
                                        d.center.field_1352, d.center.field_1351, d.center.field_1350));
                    }
                    return;
                }
            // その枠の領域はもうない——元の世界へ戻す
            if (of(e) == null)
                RESCUE.put(e.method_5667(), 0);
        }
    }

    /** 術式が領域の後に呪力切れになるか。術式が分からなければ焼ける */
    public static boolean burnsOut(@Nullable class_2960 id) {
        // Unknown or null technique ids count as burning out.
        Technique t = Techniques.get(id);
        return t == null || t.burnsOutAfterDomain();
    }

    /**
     * Applies only to non-player living entities whose technique burns out. It sets their burnout
     * counter directly to the configured tick count rather than calling Techniques.burnout.
     */
    private static void burnoutMob(class_1297 e) {
        if (e instanceof class_1309 mob
                && !(e instanceof class_1657)
                && Techniques.of(mob) != null
                && Techniques.of(mob).burnsOutAfterDomain())
            Techniques.data(mob).burnout = Quatero.CONFIG.burnoutTicks;
    }

    /**
     * Gives stages 200 ticks after start before unused forced chunks are released.
     */
    public static void onStarted() {
        unforceIn = 200;
    }

    /** 閉じた領域を作り、範囲内の者を舞台へ送る */
    @Nullable
    public static Domain create(class_1309 caster, class_1297 anchor,
            double radius, double stageRadius, Rules rules) {
        // Returns the new domain, or null when the cast is refused, turned into a three-way clash,
        // or the stage dimension is missing. A clash with a closed domain returns closedClosed's
        // result instead of a new stage.
        MinecraftServer server = caster.method_5682();
        Verdict v = null;
        // The disabled-clash path runs its own checks, so v stays null and no clash is started at
        // the end.
        if (!Quatero.CONFIG.clashEnabled) {
            if (of(caster) != null || caster.method_37908().method_27983() == WORLD
                    || overlaps(caster.method_37908(), anchor.method_19538(), radius))
                return null;
        } else {
            v = verdict(caster, Kind.CLOSED, anchor.method_19538(), radius);
            switch (v.type()) {
                case DENY -> {
                    return null;
                }
                case TRIPLE -> {
                    net.quatero.domain.Clash.triple(v.closed(), v.area(), server);
                    return null;
                }
                case CLASH -> {
                    // Before closedClosed, everyone in the new cast's radius is moved into the
                    // host's stage, unless the caster is already in that domain. A CLASH involving
                    // only an open area falls through and builds a normal domain.
                    if (v.closed() != null) {
                        Domain host = v.closed();
                        if (of(caster) != host)
                            admitAll(host, caster, anchor.method_19538(), radius);
                        return net.quatero.domain.Clash.closedClosed(host, caster,
                                anchor, radius, rules, server);
                    }
                }
                default -> {
                }
            }
        }
        class_3218 dw = server.method_3847(WORLD);
        if (dw == null) {
            Quatero.LOG.error("領域の専用ディメンションが見つからない");
            return null;
        }
        // Takes the lowest free slot: with slots 0 and 1 in use, slot 2 is chosen. Its stage lies
        // at x = 2 × 2048 + 1024.5 = 5120.5, z = 0.5.
        int slot = SLOTS.nextClearBit(0);
        SLOTS.set(slot);
        class_243 stage = new class_243(slot * 2048 + 1024.5,
                STAGE_Y, 0.5);
        // Forces the stage chunks and paves the floor before anyone arrives.
        prepareSlot(dw, stage, stageRadius, true);
        Domain domain = new Domain(nextId++, caster.method_5667(), (class_3218) caster.method_37908(),
                anchor.method_19538(), slot, stage, anchor, radius, stageRadius, rules);
        domain.pressedAt = signedAt(caster);
        // Registered before attach and exterior so the rules can already find the domain.
        BY_OWNER.put(caster.method_5667(), domain);
        rules.attach(domain);
        exterior(anchor, rules);
        // Collects living entities inside the radius sphere around the anchor that are not already
        // in a domain, leaving out the two excluded entity types.
        List<class_1309> inside = domain.origin.method_8390(class_1309.class,
                new class_238(domain.center, domain.center).method_1014(radius),
                e -> e.method_5805()
                        && e.method_5707(domain.center) <= radius * radius
                        && of(e) == null
                        && !(e instanceof class_1510)
                        && !(e instanceof class_1528));
        // The caster is added even when the filter left them out, e.g. when they stand outside the
        // radius.
        if (!inside.contains(caster))
            inside.add(caster);
        // Summons are gathered before admission so they travel with their owners.
        bringSummons(domain, inside);
        for (class_1309 e : inside)
            admit(domain, e, domain.center, caster);
        // Enter packets go out only after every member has been admitted, so each player receives
        // the final stage data.
        domain.forEachPlayer(server, p -> sendEnter(p, domain));
        // With an open area involved, a CLASH whose area owner was pulled inside starts closedOpen
        // with the flag true. Otherwise, if the new centre lies inside the area, a siege starts.
        if (v != null && v.area() != null) {
            if (v.type() == Verdict.Type.CLASH && domain.members.containsKey(v.area().owner()))
                net.quatero.domain.Clash.closedOpen(domain, v.area(), true, server);
            else if (v.area().center().method_1022(domain.center) <= v.area().radius())
                net.quatero.domain.Clash.siege(domain, v.area(), server);
        }
        return domain;
    }

    /** 中に入るプレイヤーの召喚体が近くにいれば一緒に連れて行く */
    static void bringSummons(Domain domain,
            List<class_1309> inside) {
        // The whole step is skipped when FbBreak.on reports "summonmove".
        if (FbBreak.on("summonmove"))
            return;
        Set<UUID> hosts = new HashSet<>();
        for (class_1309 e : inside)
            if (e instanceof class_1657)
                hosts.add(e.method_5667());
        if (hosts.isEmpty())
            return;
        List<class_1309> summons = new ArrayList<>();
        // Only players among the admitted act as hosts. Their summons must be alive, not already
        // listed, in no domain and within SUMMON_FOLLOW of the host's box. Duplicates found near
        // several hosts are added once.
        for (class_1309 host : List.copyOf(inside)) {
            if (!hosts.contains(host.method_5667()))
                continue;
            for (class_1309 e : domain.origin.method_8390(class_1309.class,
                    host.method_5829().method_1014(SUMMON_FOLLOW),
                    s -> s.method_5805()
                            && !inside.contains(s)
                            && of(s) == null
                            && host.method_5667().equals(summonOwner(s))))
                if (!summons.contains(e))
                    summons.add(e);
        }
        inside.addAll(summons);
    }

    /** 召喚体の主。バニラの飼い慣らし動物は数えない */
    @Nullable
    public static UUID summonOwner(class_1297 e) {
        // Spirits.Owned wins. A tameable counts only when its entity type id is outside the
        // "minecraft" namespace.
        if (e instanceof Spirits.Owned s)
            return s.spiritOwner();
        if (e instanceof class_6025 tame
                && !class_7923.field_41177.method_10221(e.method_5864()).method_12836()
                        .equals("minecraft"))
            return tame.method_6139();
        return null;
    }

    /**
     * Moves one entity onto the stage, keeping its layout relative to from spread horizontally,
     * and records where it came from.
     */
    private static void admit(Domain domain, class_1309 e,
            class_243 from, class_1309 caster) {
        class_3218 dw = caster.method_5682().method_3847(WORLD);
        // 中心からの位置を広げて舞台へ写す（端は越えない）
        class_243 pos = e.method_19538();
        // Vertical offset is dropped and horizontal offset multiplied by SPREAD. With stageRadius
        // 30, an entity 10 blocks east lands 12 east; one 30 east would be 36 and is cut to 27.
        class_243 rel = pos.method_1020(from).method_18805(SPREAD, 0, SPREAD);
        if (rel.method_37267() > domain.stageRadius - 3.0)
            rel = rel.method_1029().method_1021(domain.stageRadius - 3.0);
        // The pre-teleport position is stored both here and in the Return attachment, and
        // returnMembers falls back to it.
        domain.members.put(e.method_5667(), pos);
        BY_MEMBER.put(e.method_5667(), domain);
        // Spectators other than the caster become viewers.
        if (e.method_7325() && e != caster)
            domain.viewers.add(e.method_5667());
        // 自分も領域展開を宣言している敵以外は詠唱を止める
        if (e != caster
                && (!Quatero.CONFIG.clashEnabled
                        || !Techniques.signingDomain(e)
                        || Techniques.allied(e, caster)))
            Techniques.interrupt(e);
        e.method_5848();
        e.method_5772();
        e.setAttached(Quatero.DOMAIN_RETURN,
                new Return(domain.origin.method_27983().method_29177().toString(),
                        pos.field_1352, pos.field_1351, pos.field_1350));
        if (e instanceof class_3222 p) {
            Net.send(p, Net.FX, b -> {
                b.method_10804(1);
                b.method_10804(p.method_5628());
            });
        }
        // rel has no height, so everyone lands at stage height on the stage.
        teleport(e, dw, domain.stage.method_1019(rel), e.method_36454(), e.method_36455());
    }

    /** 後から加わる者の範囲にいる者を既存の領域へ入れる */
    static void admitAll(Domain domain,
            class_1309 joiner,
            class_243 from, double radius) {
        // Only acts when the joiner is in a server world.
        if (!(joiner.method_37908() instanceof class_3218 world))
            return;
        // Same selection as create, but centred on the joiner's point, so the joiner's circle is
        // mapped onto the host's stage around that point.
        List<class_1309> inside = world
                .method_8390(class_1309.class, new class_238(from, from).method_1014(radius),
                        e -> e.method_5805() && e.method_5707(from) <= radius * radius
                                && of(e) == null
                                && !(e instanceof class_1510)
                                && !(e instanceof class_1528));
        // The joiner is added only if they are not yet a member of any domain.
        if (!inside.contains(joiner) && of(joiner) == null)
            inside.add(joiner);
        // Players are collected so enter packets are sent after all admissions.
        List<class_3222> crush = new ArrayList<>();
        for (class_1309 e : inside) {
            admit(domain, e, from, joiner);
            if (e instanceof class_3222 p)
                crush.add(p);
        }
        for (class_3222 p : crush)
            sendEnter(p, domain);
    }

    /**
     * Field order for the client: domain id, owner, stage x, y and z as doubles, stage radius as a
     * float, technique id, then the rule-specific data.
     */
    static void sendEnter(class_3222 p, Domain domain) {
        net.quatero.Net.send(p, net.quatero.Net.DOMAIN_ENTER, b -> {
            b.method_10804(domain.id);
            b.method_10797(domain.owner);
            b.writeDouble(domain.stage.field_1352);
            b.writeDouble(domain.stage.field_1351);
            b.writeDouble(domain.stage.field_1350);
            b.writeFloat((float) domain.stageRadius);
            b.method_10812(domain.rules.technique());
            domain.rules.writeEnter(b);
        });
    }

    /**
     * 既存の領域と同じ舞台を使う後発の領域を作る。{@link #BY_OWNER} には載せない
     */
    static Domain pending(Domain old,
            class_1309 caster, class_1297 anchor,
            double radius, Rules rules) {
        // Reuses the old domain's world, centre, slot, stage and stage radius with its own radius
        // and rules. It starts with no members and is not registered.
        Domain pending =
                new Domain(nextId++, caster.method_5667(), old.origin,
                        old.center, old.slot, old.stage, anchor,
                        radius, old.stageRadius, rules);
        pending.pressedAt = signedAt(caster);
        rules.attach(pending);
        // A live DomainAnchor is merged; any other live anchor is discarded.
        if (anchor instanceof DomainAnchor a && !a.method_31481())
            a.merge();
        else if (!anchor.method_31481())
            anchor.method_31472();
        return pending;
    }

    /** 要が {@link DomainAnchor} なら術式を知らせる */
    private static void exterior(class_1297 anchor, Rules rules) {
        // Non-living anchors that are not DomainAnchor only produce a warning; living anchors are
        // accepted silently.
        if (anchor instanceof DomainAnchor a)
            a.setTechnique(rules.technique());
        else if (!(anchor instanceof class_1309))
            Quatero.LOG.warn("閉じた領域 {} の要 {} が DomainAnchor ではない：外の黒い球が出ない（DomainBarrierEntity を使う）",
                    rules.technique(), anchor.method_5864());
    }

    /** テスト用：舞台を敷かず、誰も送らずに領域を登録する */
    static Domain testDomain(class_1309 caster, class_1297 anchor, double radius,
            Rules rules, int slot) {
        // The stage radius is radius + 10, and the slot bit is not set.
        Domain domain =
                new Domain(nextId++, caster.method_5667(), (class_3218) caster.method_37908(),
                        anchor.method_19538(), slot,
                        new class_243(slot * 2048 + 1024.5, STAGE_Y, 0.5), anchor,
                        radius, radius + 10, rules);
        BY_OWNER.put(caster.method_5667(), domain);
        rules.attach(domain);
        exterior(anchor, rules);
        return domain;
    }

    /** テスト用：送らずに帳簿へだけ載せる */
    static void testMember(Domain d, class_1309 e) {
        d.members.put(e.method_5667(), e.method_19538());
        BY_MEMBER.put(e.method_5667(), d);
    }

    static void testSign(UUID owner, long at) {
        SIGNED.put(owner, at);
    }

    /**
     * Clears every active clash, not only those of the given owners.
     */
    static void testClear(Collection<UUID> owners) {
        for (UUID a : owners) {
            Domain d = BY_OWNER.remove(a);
            if (d != null)
                for (UUID m : d.members.keySet())
                    BY_MEMBER.remove(m);
            BY_MEMBER.remove(a);
            SIGNED.remove(a);
        }
        net.quatero.domain.Clash.ACTIVE.clear();
    }

    /** 領域を新しい主へ引き渡す：舞台と中の者はそのまま */
    static Domain handOver(Domain old, UUID newOwner,
            Rules rules, MinecraftServer server, long pressedAt) {
        // The new domain gets a fresh id but keeps the stage, anchor, members and viewers, so
        // nobody is teleported.
        Domain d = new Domain(nextId++, newOwner, old.origin, old.center,
                old.slot, old.stage, old.anchor, old.radius,
                old.stageRadius, rules);
        d.pressedAt = pressedAt;
        d.members.putAll(old.members);
        d.viewers.addAll(old.viewers);
        // The old rules are told the domain ended (not a server stop) before the index is switched
        // over.
        old.notifyEnd(server, false);
        // Removes the old entry only if it is still registered under its owner.
        if (BY_OWNER.get(old.owner) == old)
            BY_OWNER.remove(old.owner);
        BY_OWNER.put(newOwner, d);
        // Re-points every member to the new domain so of() returns it.
        for (UUID m : d.members.keySet())
            BY_MEMBER.put(m, d);
        rules.attach(d);
        exterior(d.anchor, rules);
        // The replaced rules then get onAbort with the previous owner entity, which may apply
        // burnout.
        old.rules.onAbort(server, old.ownerEntity(server));
        // Resends enter packets so clients pick up the new id and technique.
        d.forEachPlayer(server, p -> sendEnter(p, d));
        return d;
    }

    /**
     * Players and other entities are moved through different calls. Non-players first query the
     * target world at the target block, then are moved with an empty flag set.
     */
    private static void teleport(class_1297 e, class_3218 to, class_243 pos, float yaw,
            float pitch) {
        if (e instanceof class_3222 p) {
            p.method_14251(to, pos.field_1352, pos.field_1351, pos.field_1350, yaw, pitch);
        } else {
            to.method_22350(class_2338.method_49638(pos));
            e.method_48105(to, pos.field_1352, pos.field_1351, pos.field_1350, EnumSet.noneOf(class_2709.class), yaw, pitch);
        }
    }

    /**
     * 舞台のチャンクの強制読み込みを切り替え、敷く時は床がなければ円形に敷く
     */
    private static void prepareSlot(class_3218 dw, class_243 from, double stageRadius,
            boolean on) {
        // r pads the stage by 3 blocks. Operator precedence makes each bound ((int)x ± r) >> 4:
        // stage x 1024.5 with r 33 covers chunks 61 to 66, and z 0.5 covers -3 to 2.
        int r = (int) stageRadius + 3;
        int cx0 = (int) from.field_1352 - r >> 4;
        int cx1 = (int) from.field_1352 + r >> 4;
        int cz0 = (int) from.field_1350 - r >> 4;
        int cz1 = (int) from.field_1350 + r >> 4;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                dw.method_17988(cx, cz, on);
            }
        }
        if (!on)
            return;
        class_2338 at = class_2338.method_49637(from.field_1352, STAGE_Y - 1, from.field_1350);
        // An existing floor block under the stage centre means the slot was paved before, so
        // paving is skipped.
        if (dw.method_8320(at).method_27852(Quatero.FLOOR))
            return;
        // Paves a disc of radius r at STAGE_Y - 1 with block-update flag 2.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz <= r * r)
                    dw.method_8652(at.method_10069(dx, 0, dz), Quatero.FLOOR.method_9564(), 2);
            }
        }
    }

    /**
     * Only acts on entities in the stage dimension that are not members of any domain.
     */
    public static void rescue(class_1297 e) {
        if (e.method_37908().method_27983() != WORLD || of(e) != null)
            return;
        // 帳簿にない者を記録した戻り先、なければ初期スポーンへ戻す
        Return back = e.removeAttached(Quatero.DOMAIN_RETURN);
        class_3218 to = null;
        // The world is matched by its id string.
        if (back != null)
            for (class_3218 w : e.method_5682().method_3738())
                if (w.method_27983().method_29177().toString().equals(back.dim()))
                    to = w;
        if (to == null)
            to = e.method_5682().method_30002();
        // Stored coordinates are used even when the named world was not found, in which case they
        // apply in the fallback world.
        class_243 pos = back != null && !back.dim().isEmpty()
                ? new class_243(back.x(), back.y(), back.z())
                : class_243.method_24955(to.method_43126());
        // Mobs pulled out this way can be put into burnout before the teleport.
        burnoutMob(e);
        teleport(e, to, pos, e.method_36454(), e.method_36455());
    }

    /**
     * Removes the UUID from the index and from its domain's member and viewer sets without
     * teleporting it or touching its Return.
     */
    public static void forget(UUID uuid) {
        Domain d = BY_MEMBER.remove(uuid);
        if (d != null) {
            d.members.remove(uuid);
            d.viewers.remove(uuid);
        }
    }

    /** 退出したのが主でなければ帳簿から外す */
    public static void onDisconnect(class_3222 p) {
        // An owner who disconnects stays a member, so their domain still holds them.
        net.quatero.domain.Clash.onDisconnect(p);
        Domain d = of(p);
        if (d != null && !d.owner.equals(p.method_5667())) {
            forget(p.method_5667());
        }
    }

    public static void onJoin(class_3222 p) {
        net.quatero.domain.Clash.onJoin(p);
    }

    /**
     * 指定の閉じた領域と条件に合う開いた領域を、関わる衝突ごと畳む。畳んだ数を返す
     */
    public static int fold(MinecraftServer server, Collection<Domain> domains,
            Predicate<Area> opens) {
        OPEN.values().removeIf(a -> a.anchor().method_31481());
        // Copies into insertion-ordered sets so clashes can add participants without duplicates.
        Set<Domain> closed = new LinkedHashSet<>(domains);
        Set<Area> open = new LinkedHashSet<>();
        // Only open areas with rules that are alive and accepted by the predicate are included.
        for (Area a : OPEN.values())
            if (a.rules() != null && a.rules().alive() && opens.test(a))
                open.add(a);
        // 関わる衝突の相手も巻き込む
        for (net.quatero.domain.Clash clash : net.quatero.domain.Clash.active())
            if (clash.touches(closed, open)) {
                clash.foldInto(closed, open);
                clash.dissolve(server);
            }
        int folded = 0;
        for (Domain d : closed) {
            // Skips domains not registered under their owner, such as pending ones or ones already
            // ended while dissolving clashes.
            if (BY_OWNER.get(d.owner) != d)
                continue;
            // A failing domain is logged and not counted, and the loop goes on to the rest.
            try {
                d.end(server);
                folded++;
            } catch (RuntimeException e) {
                Quatero.LOG.error("領域 {} を畳めなかった", d.id, e);
            }
        }
        // Aliveness is checked again because dissolving clashes may already have finished an area.
        for (Area a : open)
            if (a.rules() != null && a.rules().alive()) {
                a.rules().fold(server);
                folded++;
            }
        // Example: two registered closed domains and one live area folded gives 3.
        return folded;
    }

    /** サーバー停止時：全領域を終えて中の者を返す */
    public static void endAll(MinecraftServer server) {
        // Clashes stop first, then each domain is told it is ending with stopping true. Owners may
        // be put into burnout and members are sent back, and the whole state is wiped afterwards
        // rather than per domain.
        net.quatero.domain.Clash.stopAll(server);
        for (Domain d : new ArrayList<>(BY_OWNER.values())) {
            d.notifyEnd(server, true);
            try {
                burnoutMob(d.ownerEntity(server));
                d.returnMembers(server);
            } catch (RuntimeException e) {
                Quatero.LOG.error("領域 {} を畳めなかった", d.id, e);
            }
        }
        clear();
    }

    /**
     * Resets every static map, the slot bits, the id counter, the countdown and the clash state
     * together.
     */
    public static void clear() {
        BY_OWNER.clear();
        BY_MEMBER.clear();
        SLOTS.clear();
        RESCUE.clear();
        ALLY_NOTE.clear();
        OPEN.clear();
        SIGNED.clear();
        net.quatero.domain.Clash.clear();
        nextId = 1;
        unforceIn = 0;
    }

    public static final class Domain {
        /**
         * Id sent to clients in enter, event and leave packets. It is unique per manager run
         * because nextId only grows until clear.
         */
        public final int id;

        public boolean viewer(UUID uuid) {
            return viewers.contains(uuid);
        }

        public final UUID owner;
        public final class_3218 origin;
        public final class_243 center;
        /**
         * Stage slot index; pending and handed-over domains share it with the domain they came
         * from.
         */
        final int slot;
        public final class_243 stage;
        public final class_1297 anchor;
        public final double radius;
        public final double stageRadius;
        /**
         * Used unchecked by tick, sendEnter and returnMembers.
         */
        public final Rules rules;
        /** 領域に入っているエンティティ（値＝入る前の位置） */
        final Map<UUID, class_243> members = new LinkedHashMap<>();
        /** スペクテイターとして見ている観戦者 */
        final Set<UUID> viewers = new HashSet<>();

        public int slot() {
            return slot;
        }

        /**
         * Counts viewers as well, since they are also entered in members.
         */
        public int memberCount() {
            return members.size();
        }

        public boolean member(UUID uuid) {
            return members.containsKey(uuid);
        }

        /**
         * Counts ticks while not frozen, so time spent frozen in a clash does not advance it.
         */
        public int age;

        /**
         * Freezes age and rules.tick only when the rules also return true from pausesInClash.
         */
        public boolean paused;

        /** 展開を宣言した tick */
        public long pressedAt;

        Domain(int id, UUID owner, class_3218 origin, class_243 center, int slot, class_243 stage, class_1297 anchor, double radius, double stageRadius, Rules rules) {
            this.id = id;
            this.owner = owner;
            this.origin = origin;
            this.center = center;
            this.slot = slot;
            this.stage = stage;
            this.anchor = anchor;
            this.radius = radius;
            this.stageRadius = stageRadius;
            this.rules = rules;
        }

        /**
         * Visits online members, viewers included, who are currently in the stage dimension, in
         * member insertion order.
         */
        public void forEachPlayer(MinecraftServer server, Consumer<class_3222> f) {
            for (UUID u : members.keySet()) {
                class_3222 p = server.method_3760().method_14602(u);
                if (p == null || p.method_37908().method_27983() != WORLD)
                    continue;
                f.accept(p);
            }
        }

        /**
         * 領域内のプレイヤーへ術式固有のイベントを送る。
         * {@code includeViewers} が false なら観戦者には送らない
         */
        public void event(MinecraftServer server, int code, Consumer<class_2540> payload) {
            event(server, code, payload, true);
        }

        /**
         * Each packet carries the domain id, then the code, then whatever payload writes.
         */
        public void event(MinecraftServer server, int code, Consumer<class_2540> payload, boolean includeViewers) {
            forEachPlayer(server, p -> {
                if (includeViewers || !viewers.contains(p.method_5667()))
                    Net.send(p, Net.DOMAIN_EVENT, b -> {
                        b.method_10804(id);
                        b.method_10804(code);
                        payload.accept(b);
                    });
            });
        }

        /**
         * Search order is online players, the stage dimension, then the origin world. A non-living
         * result gives null.
         */
        @Nullable
        public class_1309 ownerEntity(MinecraftServer server) {
            class_1297 e = server.method_3760().method_14602(owner);
            if (e == null && server.method_3847(WORLD) != null)
                e = server.method_3847(WORLD).method_14190(owner);
            if (e == null)
                e = origin.method_14190(owner);
            return e instanceof class_1309 living ? living : null;
        }

        /**
         * Viewer cleanup, confinement and outsider pushing run even while frozen; only the age and
         * rules tick stop.
         */
        void tick(MinecraftServer server) {
            class_3218 dw = server.method_3847(WORLD);
            class_1309 owner = ownerEntity(server);
            boolean frozen = paused && rules.pausesInClash();
            if (!frozen)
                age++;
            forgetStrayViewers(server);
            confine(server, dw);
            pushOutsiders();
            if (!frozen)
                rules.tick(this, server, owner);
        }

        /** 専用ディメンションを離れた観戦者を帳簿から外す */
        private void forgetStrayViewers(MinecraftServer server) {
            // Viewers who are online but outside the stage dimension are dropped along with their
            // return point. Offline viewers are kept.
            if (viewers.isEmpty())
                return;
            for (UUID u : new ArrayList<>(viewers)) {
                class_3222 p = server.method_3760().method_14602(u);
                if (p == null || p.method_37908().method_27983() == WORLD)
                    continue;
                members.remove(u);
                viewers.remove(u);
                BY_MEMBER.remove(u);
                p.removeAttached(Quatero.DOMAIN_RETURN);
            }
        }

        /** 領域を終え、中の者を返す。主のエンティティを返す */
        @Nullable
        public class_1309 end(MinecraftServer server) {
            // Order matters: rules are told first, the anchor is marked ended, members go back,
            // the domain is deregistered, and the owner is then looked up after their teleport.
            notifyEnd(server, false);
            if (anchor instanceof DomainAnchor a)
                a.ended();
            returnMembers(server);
            BY_OWNER.remove(owner);
            return ownerEntity(server);
        }

        /**
         * Swallows runtime failures from onEnd so members are still returned.
         */
        void notifyEnd(MinecraftServer server, boolean stopping) {
            try {
                rules.onEnd(this, server, stopping);
            } catch (RuntimeException e) {
                Quatero.LOG.error("領域 {} の終わりの知らせで失敗した", id, e);
            }
        }

        /**
         * Maps each stage position back onto the original circle and teleports members to the
         * origin world, then clears the stage area and frees the slot.
         */
        void returnMembers(MinecraftServer server) {
            class_3218 dw = server.method_3847(WORLD);
            // 5/6 undoes the 1.2 spread: a member 24 blocks east of the stage centre returns 20
            // blocks east of the domain centre.
            double s = 5.0 / 6.0;
            for (Map.Entry<UUID, class_243> m : members.entrySet()) {
                // The index entry goes even when the entity is skipped below. Entities not found
                // in the stage dimension, and dead non-players, are skipped; players are returned
                // alive or dead.
                BY_MEMBER.remove(m.getKey());
                class_1297 e = dw
                        .method_14190(m.getKey());
                if (e == null || !(e instanceof class_3222) && !e.method_5805())
                    continue;
                // 舞台での位置を縮めて元の領域の範囲へ写す
                class_243 rel =
                        e.method_19538().method_1020(stage).method_18805(s, 1, s);
                // Clamped to the original radius: with radius 15, an offset of 20 is scaled by
                // 0.75.
                if (rel.method_37267() > radius)
                    rel = rel.method_18805(radius / rel.method_37267(), 1, radius / rel.method_37267());
                // Falls back to the remembered entry position when the mapped spot is blocked.
                class_243 to = safeSpot(e,
                        center.method_1031(rel.field_1352, 0, rel.field_1350), m.getValue());
                if (e instanceof class_3222 p) {
                    Net.send(p, Net.DOMAIN_LEAVE, b -> b.method_10804(id));
                }
                e.removeAttached(Quatero.DOMAIN_RETURN);
                DomainManager.teleport(
                        e, origin, to, e.method_36454(), e.method_36455());
            }
            // 落ちた物と経験値は領域の中心へ戻す
            class_238 arena =
                    new class_238(stage, stage).method_1009(stageRadius + 8, 40, stageRadius + 8);
            for (class_1297 i : dw.method_8390(
                    class_1297.class, arena,
                    e -> e instanceof class_1542
                            || e instanceof class_1303))
                DomainManager.teleport(i, origin,
                        center.method_1031(0, 0.5, 0), 0, 0);
            // 飛び道具と置き去りにする物は消す
            for (class_1297 left : dw.method_8390(
                    class_1297.class, arena,
                    e -> e instanceof class_1676
                            || rules.leaveBehind(e)))
                left.method_31472();
            // The floor is left in place, so the next prepareSlot on this slot skips paving.
            prepareSlot(dw, stage, stageRadius, false);
            SLOTS.clear(slot);
        }

        /**
         * 帰還先が詰まっていれば少し上や別の候補を試し、空いた場所を探す
         */
        private class_243 safeSpot(class_1297 e, class_243 want,
                class_243 fallback) {
            // Tries the wanted spot, the remembered spot, then the domain centre, each at up to 5
            // blocks higher, and returns the first box the world check accepts. If none passes,
            // fallback is returned unchecked.
            for (class_243 base : new class_243[] { want, fallback, center }) {
                for (int dy = 0; dy < 6; dy++) {
                    class_243 at = base.method_1031(0, dy, 0);
                    class_238 box = e.method_18377(e.method_18376())
                            .method_30757(at);
                    if (origin.method_8587(e, box))
                        return at;
                }
            }
            return fallback;
        }

        /** 中の者を舞台の内に留め、下へ落ちた者は床の上へ戻す */
        private void confine(MinecraftServer server, class_3218 dw) {
            // A member further than stageRadius from the stage centre is put back just inside, at
            // the same height, and given 0.4 velocity toward the centre. With stageRadius 30, a
            // member at 32 ends up at 29.7.
            double limit = stageRadius;
            for (UUID u : members.keySet()) {
                class_1297 e = dw.method_14190(u);
                boolean watching = viewers.contains(u);
                // Viewers in spectator mode are left free to roam.
                if (e == null || watching && e.method_7325())
                    continue;
                class_243 d = e.method_19538().method_1020(stage);
                double h = d.method_37267();
                if (!watching || !e.method_7325())
                    if (h > limit) {
                        class_243 side =
                                d.method_18805(1, 0, 1).method_1029();
                        class_243 to = stage
                                .method_1019(side.method_1021(limit - 0.3))
                                .method_1031(0, d.field_1351, 0);
                        if (e instanceof class_3222 p)
                            p.method_5859(to.field_1352, to.field_1351, to.field_1350);
                        else {
                            e.method_33574(to);
                        }
                        e.method_18799(side.method_1021(-0.4).method_1031(0,
                                e.method_18798().field_1351, 0));
                        e.field_6037 = true;
                    }
                // With STAGE_Y at 100, anyone below 96 is set back to 100.5 and field_6017 is
                // reset to 0.
                if (e.method_23318() < STAGE_Y - 4) {
                    if (e instanceof class_3222 p)
                        p.method_5859(e.method_23317(), STAGE_Y + 0.5,
                                e.method_23321());
                    else {
                        e.method_5814(e.method_23317(), STAGE_Y + 0.5, e.method_23321());
                    }
                    e.field_6017 = 0;
                }
            }
        }

        /**
         * 領域の外殻に入った飛び道具は消し、生き物は外へ押し出す
         */
        private void pushOutsiders() {
            // The shell only acts while the anchor is alive. The query runs in the origin world,
            // excludes the anchor, and catches anything within radius + 0.6 of the centre.
            if (!anchor.method_5805())
                return;
            double inner = radius + 0.6;
            class_238 reach = new class_238(center, center).method_1014(inner);
            for (class_1297 e : origin.method_8333(anchor,
                    reach, o -> o.method_5707(center) < inner * inner))
                if (e instanceof class_1676 p) {
                    p.method_31472();
                } else if (e instanceof class_1309 && !e.method_7325()) {
                    // A living non-spectator is moved to 0.2 past the shell along its offset from
                    // the centre, never lower than its current height, and pushed outward at 0.5.
                    // With radius 10, one standing 5 out goes to 10.8.
                    class_243 rel = e.method_19538().method_1020(center);
                    // A near-zero offset would not normalise, so +x is used as the push direction.
                    if (rel.method_1027() < 1.0e-4)
                        rel = new class_243(1, 0, 0);
                    class_243 side = rel.method_1029();
                    class_243 to = center.method_1019(side.method_1021(inner + 0.2));
                    if (e instanceof class_3222 p)
                        p.method_5859(to.field_1352, Math.max(to.field_1351, e.method_23318()), to.field_1350);
                    else {
                        e.method_5814(to.field_1352, Math.max(to.field_1351, e.method_23318()), to.field_1350);
                    }
                    e.method_18799(side.method_1021(0.5));
                    e.field_6037 = true;
                }
        }
    }

    /** 領域から戻す先 */
    public record Return(String dim, double x, double y, double z) {
        /**
         * Every field is optional with a default, so partly stored data still decodes.
         */
        public static final Codec<Return> CODEC =
                RecordCodecBuilder.create(i -> i.group(
                        Codec.STRING.optionalFieldOf("dim", "")
                                .forGetter(Return::dim),
                        Codec.DOUBLE.optionalFieldOf("x", 0.0)
                                .forGetter(Return::x),
                        Codec.DOUBLE.optionalFieldOf("y", 0.0)
                                .forGetter(Return::y),
                        Codec.DOUBLE.optionalFieldOf("z", 0.0)
                                .forGetter(Return::z))
                        .apply(i,
                                Return::new));
    }
}

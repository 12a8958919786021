package net.quatero.technique.higuruma;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.quatero.Quatero;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.survival.mission.Civilian;
import net.minecraft.class_1263;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1429;
import net.minecraft.class_156;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3988;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The evidence the court judges: every offence an actor commits, recorded as the action
 * happens and kept per actor until it is judged.
 */
public final class Deeds {

    private Deeds() {}

    static SentencingConfig cfg() {
        return HigurumaModule.CONFIG;
    }

    /** Every deed that can be recorded, with its severity. */
    public enum Type {
        KILL_PLAYER(Verdicts.Severity.HEAVY),
        KILL_VILLAGER(Verdicts.Severity.HEAVY),
        MASS_KILL(Verdicts.Severity.HEAVY),
        HURT_PLAYER(Verdicts.Severity.LIGHT),
        HURT_VILLAGER(Verdicts.Severity.LIGHT),
        TECH_ASSAULT(Verdicts.Severity.LIGHT),
        KILL_ANIMAL(Verdicts.Severity.LIGHT),
        KILL_PET(Verdicts.Severity.LIGHT),
        BREAK_BLOCK(Verdicts.Severity.LIGHT),
        TRESPASS(Verdicts.Severity.LIGHT),
        /** Catch-all trivial case; judged at most once per actor. */
        TRIVIAL(Verdicts.Severity.TRIVIAL);

        public final Verdicts.Severity severity;

        Type(Verdicts.Severity severity) {
            this.severity = severity;
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** One recorded offence. */
    public static final class Deed {
        public final Type type;
        public long tick; // merge base: moves to the latest merged deed
        public long worldTime;
        public final class_5321<class_1937> dim;
        public final class_2338 pos;
        public final class_2561 victim;
        public final @Nullable UUID victimId; // merge key
        public final class_2561 where;
        public int count = 1;            // merged animal kills / block breaks, or the mass-kill body count
        public boolean witness;          // a person saw it
        public boolean result;
        public boolean selfDefence;      // the actor acted in self-defence
        public boolean judged;           // already judged

        public Deed(Type type, long tick, long worldTime, class_5321<class_1937> dim, class_2338 pos,
                    class_2561 victim, @Nullable UUID victimId, class_2561 where,
                    boolean witness, boolean result) {
            this.type = type;
            this.tick = tick;
            this.worldTime = worldTime;
            this.dim = dim;
            this.pos = pos;
            this.victim = victim;
            this.victimId = victimId;
            this.where = where;
            this.witness = witness;
            this.result = result;
        }

        /** Day number and clock time of the deed. */
        public class_2561 when() {
            // Example: worldTime 30000 gives day 2 and tod 12000, which formats as "12:00". A tod
            // of 12500 gives "12:30".
            long day = worldTime / 24000L + 1;
            // floorMod keeps the result in 0..23999 even for negative world time.
            long tod = Math.floorMod(worldTime + 6000L, 24000L); // time of day 0 is 06:00
            return class_2561.method_43469("court.quatero.when", new Object[]{day,
                    String.format(Locale.ROOT, "%02d:%02d", (int) (tod / 1000), (int) (tod % 1000 * 60 / 1000))});
        }

        /** Translated description of the offence, with victim and count. */
        public class_2561 crime() {
            return class_2561.method_43469("court.quatero.crime." + type.key(), new Object[]{victim, count});
        }
    }

    /** Recorded deeds per actor, LRU-bounded on the configured entity cap. */
    static final LinkedHashMap<UUID, ArrayDeque<Deed>> LOG = new LinkedHashMap<>(64, 0.75f, true) {
        // Keeps at least 16 actors even if the config asks for fewer.
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, ArrayDeque<Deed>> e) {
            return size() > Math.max(16, cfg().hgDeedEntities);
        }
    };

    record At(class_5321<class_1937> dim, long pos) {
    }

    /** Player-placed blocks: who put what where. */
    static final LinkedHashMap<At, UUID> PLACED = new LinkedHashMap<>(256, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<At, UUID> e) {
            return size() > 20_000;
        }
    };

    record Pending(UUID who, class_5321<class_1937> dim, class_2338 pos, class_2248 block) { }

    // placements are confirmed at the end of the tick, once the block has landed
    static final List<Pending> PENDING = new ArrayList<>();

    /** Number of deeds written or merged. */
    public static int written;

    /** The actor's deeds, oldest first. */
    public static List<Deed> of(UUID id) {
        ArrayDeque<Deed> d = LOG.get(id);
        // A copy, so callers cannot change the log. The get also marks the actor as recently used.
        return d == null ? List.of() : List.copyOf(d);
    }

    /** Drop all deeds and placement memory. */
    public static void clear() {
        LOG.clear();
        PLACED.clear();
        PENDING.clear();
        TRIVIAL_USED.clear();
    }

    /** Reset one actor's deeds and trivial-case use. */
    public static void clear(UUID id) {
        // Placement ownership in PLACED is kept; only the actor's deeds and trivial flag go.
        LOG.remove(id);
        TRIVIAL_USED.remove(id);
    }

    /** Actors whose trivial case was already judged. */
    static final LinkedHashMap<UUID, Boolean> TRIVIAL_USED = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Boolean> e) {
            return size() > Math.max(16, cfg().hgDeedEntities);
        }
    };

    /** Whether the actor's trivial case was already judged. */
    public static boolean trivialUsed(UUID id) {
        return TRIVIAL_USED.containsKey(id);
    }

    /** Marks all of the actor's deeds of this type as judged; the trivial case once per actor. */
    public static void markJudged(UUID actor, Type type) {
        // The trivial case lives only in TRIVIAL_USED; no deed is marked for it.
        if (type == Type.TRIVIAL) {
            TRIVIAL_USED.put(actor, true);
            return;
        }
        ArrayDeque<Deed> d = LOG.get(actor);
        if (d != null) for (Deed dd : d) if (dd.type == type) dd.judged = true;
    }

    /** Whether the actor has any deed not yet judged. */
    public static boolean hasUnjudged(UUID actor) {
        ArrayDeque<Deed> d = LOG.get(actor);
        if (d != null) for (Deed dd : d) if (!dd.judged) return true;
        return false;
    }

    /** Where-line with the biome and coordinates. */
    static class_2561 where(class_3218 level, class_2338 pos) {
        class_2561 biome = level.method_23753(pos).method_40230()
                .map(k -> (class_2561) class_2561.method_43471(class_156.method_646("biome", k.method_29177())))
                .orElse(class_2561.method_43470("?"));
        return class_2561.method_43469("court.quatero.where",
                new Object[]{biome, pos.method_10263(), pos.method_10264(), pos.method_10260()});
    }

    /** Records an offence, or merges it into a recent matching deed. Returns the recorded or
     *  merged deed, or null when nothing was recorded. */
    public static @Nullable Deed record(class_1309 actor, Type type, @Nullable class_1297 victim, class_2561 victimName,
                            class_2338 pos, boolean witness, boolean result) {
        // The scan stops here, so record() returns null and nothing is written while the "log"
        // break flag is on.
        if (HgBreak.on("log")) return null;
        if (!(actor.method_37908() instanceof class_3218 level)) return null;
        MinecraftServer server = actor.method_5682();
        if (server == null) return null;
        long now = server.method_3780();
        // The get and put on this access-ordered map refresh the actor, so actors still offending
        // are the last to be evicted.
        ArrayDeque<Deed> q = LOG.computeIfAbsent(actor.method_5667(), k -> new ArrayDeque<>());
        @Nullable UUID vid = victim == null ? null : victim.method_5667();
        // animal kills and block breaks merge within at least 1200 ticks
        long window = Math.max(cfg().hgDeedMergeTicks,
                (type == Type.KILL_ANIMAL || type == Type.BREAK_BLOCK) ? 1200 : 0);
        // Walks newest first and skips deeds older than the window, because merged deeds keep
        // their slot with a newer tick.
        for (var it = q.descendingIterator(); it.hasNext(); ) {
            Deed p = it.next();
            if (now - p.tick > window) continue;
            // A null victim id equals another null, so victimless deeds such as trespass merge
            // with each other. Animal kills and block breaks merge whatever the victim.
            boolean merge = p.type == type && (Objects.equals(p.victimId, vid)
                    || type == Type.KILL_ANIMAL || type == Type.BREAK_BLOCK);
            if (merge && p.dim == level.method_27983() && !p.judged) {
                // Only animal kills and block breaks count up. Other merges just refresh the time
                // and OR in the witness and result flags.
                if (type == Type.KILL_ANIMAL || type == Type.BREAK_BLOCK) p.count++;
                // The merged deed is left in place in the deque; only its tick moves forward.
                p.tick = now;
                p.worldTime = level.method_8532();
                p.witness |= witness;
                p.result |= result;
                written++;
                return p;
            }
        }
        Deed d = new Deed(type, now, level.method_8532(), level.method_27983(), pos.method_10062(),
                victimName, vid, where(level, pos), witness, result);
        q.addLast(d);
        while (q.size() > Math.max(4, cfg().hgDeedCap)) q.removeFirst();
        written++;
        // Only a freshly written kill triggers the check. A kill merged into an earlier deed
        // returns before reaching it.
        if (type == Type.KILL_PLAYER || type == Type.KILL_VILLAGER) massCheck(actor, q, now, pos);
        return d;
    }

    /** Once enough kills stack up inside the mass-kill window, a single MASS_KILL deed is added. */
    static void massCheck(class_1309 actor, ArrayDeque<Deed> q, long now, class_2338 pos) {
        int n = 0;
        for (Deed p : q) {
            // Deeds outside the mass-kill window are skipped rather than ending the loop, because
            // merged deeds keep their slot with a newer tick.
            if (now - p.tick > cfg().hgMassKillTicks) continue;
            // At most one MASS_KILL per window: any one still inside the window blocks another.
            if (p.type == Type.MASS_KILL) return; // already recorded
            if (p.type == Type.KILL_PLAYER || p.type == Type.KILL_VILLAGER) n += p.count;
        }
        if (n < cfg().hgMassKillCount) return;
        class_3218 level = (class_3218) actor.method_37908();
        Deed d = new Deed(Type.MASS_KILL, now, level.method_8532(), level.method_27983(),
                pos.method_10062(), class_2561.method_43471("court.quatero.victim.people"), null,
                where(level, pos), true, true);
        // Example: with hgMassKillCount 5, five kills inside the window give one MASS_KILL with
        // count 5. The kill deeds themselves stay recorded.
        d.count = n;
        // This deed bypasses the cap trim and the written counter.
        q.addLast(d);
    }

    /** Entities that count as people: players, merchants, jujutsu NPCs and civilians. */
    static boolean person(class_1297 e) {
        return e instanceof class_1657 || e instanceof class_3988 || e instanceof JujutsuNpc
                || civilian(e);
    }

    /** Survival-mission civilians count unless the "civilian" break flag is on. */
    static boolean civilian(class_1297 e) {
        return e instanceof Civilian && !HgBreak.on("civilian");
    }

    /** A person could swear to this: the victim, if it is a person and may speak, or any other
     *  living person within the witness range. */
    static boolean witnessed(class_3218 level, class_1309 actor, @Nullable class_1297 victim,
                             class_2338 pos, boolean victimTalks) {
        // victimTalks is false for deaths, so a dead victim never counts as its own witness.
        if (victimTalks && victim != null && person(victim)) return true;
        double r = cfg().hgWitnessRange;
        // Spectators, the dead, the actor and the victim are excluded. Only people inside the cube
        // of radius hgWitnessRange around pos count.
        return !level.method_8390(class_1309.class, new class_238(pos).method_1014(r),
                e -> e != actor && e != victim && e.method_5805() && !e.method_7325() && person(e)).isEmpty();
    }

    /** Damage types that count as technique damage. */
    static final class_6862<class_8110> TECHNIQUE =
            class_6862.method_40092(class_7924.field_42534, Quatero.id("technique"));

    /** Non-lethal harm to players, villagers, civilians or jujutsu NPCs. */
    static void onHurt(class_1309 victim, class_1282 source, float dealt) {
        if (dealt <= 0) return;
        if (!(source.method_5529() instanceof class_1309 actor) || actor == victim) return;
        if (!(victim.method_37908() instanceof class_3218 level) || !victim.method_5805()) return;
        // ignore hits during the damage cooldown and hits the victim is immune to
        if (victim.field_6008 > 10 || victim.method_5679(source)) return;
        // a lethal hit is recorded by onDeath instead
        if (dealt >= victim.method_6032() + victim.method_6067()) return;
        boolean civ = victim instanceof class_3988 || civilian(victim);
        boolean player = victim instanceof class_1657;
        // Jujutsu NPCs pass this check but only produce a deed for technique damage. For any other
        // damage t stays null below.
        if (!civ && !player && !(victim instanceof JujutsuNpc)) return;
        if (player && ((class_1657) victim).method_7337()) return;
        Type t = source.method_48789(TECHNIQUE) ? Type.TECH_ASSAULT
                : player ? Type.HURT_PLAYER : civ ? Type.HURT_VILLAGER : null;
        if (t == null) return;
        record(actor, t, victim, victim.method_5476(), victim.method_24515(),
                witnessed(level, actor, victim, victim.method_24515(), true), true);
    }

    /** Kills of players, villagers, civilians, other owners' pets and animals. */
    static void onDeath(class_1309 victim, class_1282 source) {
        if (!(source.method_5529() instanceof class_1309 actor) || actor == victim) return;
        if (!(victim.method_37908() instanceof class_3218 level)) return;
        Type t;
        class_2561 name;
        // Order matters: a player or villager is never judged as a pet or animal.
        if (victim instanceof class_1657) {
            t = Type.KILL_PLAYER;
            name = victim.method_5476();
        } else if (victim instanceof class_3988 || civilian(victim)) {
            t = Type.KILL_VILLAGER;
            name = victim.method_5476();
        } else if (victim instanceof class_1321 pet && pet.method_6139() != null
                && !pet.method_6139().equals(actor.method_5667())) {
            t = Type.KILL_PET;
            name = victim.method_5476();
        } else if (victim instanceof class_1429 && !victim.method_5864().method_20210(JujutsuTags.BOSSES)) {
            t = Type.KILL_ANIMAL;
            name = victim.method_5864().method_5897();
        } else return;
        Deed folded = record(actor, t, victim, name, victim.method_24515(),
                witnessed(level, actor, victim, victim.method_24515(), false), true);
        // self-defence only tags the deed, it never suppresses it
        if (folded != null && selfDefence(actor, victim)) folded.selfDefence = true;
    }

    /** Self-defence: the victim attacked the actor, recently struck them, or was targeting them. */
    static boolean selfDefence(class_1309 actor, class_1309 victim) {
        if (actor.method_6065() == victim) return true;
        if (victim.method_6052() == actor
                && victim.field_6012 - victim.method_6083() <= cfg().hgSelfDefenceTicks) return true;
        // Merchants targeting the actor do not justify the kill.
        return victim instanceof class_1308 m && m.method_5968() == actor && !(victim instanceof class_3988);
    }

    static class_2561 ownerName(MinecraftServer server, UUID owner) {
        class_3222 p = server.method_3760().method_14602(owner);
        // A placer who is not online is shown with the generic "someone" name.
        return p != null ? p.method_5476() : class_2561.method_43471("court.quatero.victim.someone");
    }

    static void init() {
        ServerLivingEntityEvents.AFTER_DEATH.register(Deeds::onDeath);

        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Every path returns field_5811, so recording never changes how the block use
            // resolves.
            if (level.field_9236 || !(level instanceof class_3218 sl) || player.method_7325()) {
                return class_1269.field_5811;
            }
            class_2338 cp = hit.method_17777();
            // opening someone else's container, or an unowned one near merchants, is trespass
            if (sl.method_8321(cp) instanceof class_1263 && !player.method_5715()) {
                UUID prev = PLACED.get(new At(sl.method_27983(), cp.method_10063()));
                if (prev != null && !prev.equals(player.method_5667()))
                    record(player, Type.TRESPASS, null, ownerName(sl.method_8503(), prev), cp,
                            witnessed(sl, player, null, cp, false), false);
                else if (prev == null && !sl.method_8390(class_3988.class,
                        new class_238(cp).method_1014(24.0), e -> e.method_5805()).isEmpty())
                    record(player, Type.TRESPASS, null, class_2561.method_43471("court.quatero.victim.villagers"),
                            cp, witnessed(sl, player, null, cp, false), false);
            }
            // The guessed target is the clicked block offset by the hit face. It is only claimed
            // if that block appears there by tick end.
            if (player.method_5998(hand).method_7909() instanceof class_1747 bi)
                PENDING.add(new Pending(player.method_5667(), sl.method_27983(),
                        cp.method_10093(hit.method_17780()).method_10062(), bi.method_7711()));
            return class_1269.field_5811;
        });
        // confirm pending placements once the block is actually there
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (PENDING.isEmpty()) return;
            for (Pending pb : PENDING) {
                class_3218 l = server.method_3847(pb.dim());
                // A placement that did not land, or landed as a different block, is dropped
                // without claiming the spot.
                if (l != null && l.method_8320(pb.pos()).method_27852(pb.block()))
                    PLACED.put(new At(pb.dim(), pb.pos().method_10063()), pb.who());
            }
            PENDING.clear();
        });
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, be) -> {
            if (world instanceof class_3218 sl) {
                At at = new At(sl.method_27983(), pos.method_10063());
                // Breaking always clears ownership, even when the placer breaks their own block.
                UUID placer = PLACED.remove(at);
                if (placer != null && !placer.equals(player.method_5667()))
                    record(player, Type.BREAK_BLOCK, null, ownerName(sl.method_8503(), placer), pos,
                            witnessed(sl, player, null, pos, false), true);
            }
        });
    }

    /** Debug helper: files one ready-made deed of the given type at the actor's position. */
    public static Deed add(class_1309 actor, Type type, boolean witness, boolean result) {
        class_3218 level = (class_3218) actor.method_37908();
        class_2561 victim = switch (type) {
            case KILL_VILLAGER, HURT_VILLAGER, TRESPASS -> class_2561.method_43471("entity.minecraft.villager");
            case KILL_ANIMAL -> class_2561.method_43471("entity.minecraft.cow");
            case MASS_KILL -> class_2561.method_43471("court.quatero.victim.people");
            default -> class_2561.method_43471("court.quatero.victim.someone");
        };
        Deed d = new Deed(type, actor.method_5682().method_3780(), level.method_8532(),
                level.method_27983(), actor.method_24515(), victim, null,
                where(level, actor.method_24515()), witness, result);
        // Gives MASS_KILL a body count so crime() has a number to show.
        if (type == Type.MASS_KILL) d.count = 6;
        LOG.computeIfAbsent(actor.method_5667(), k -> new ArrayDeque<>()).addLast(d);
        return d;
    }
}

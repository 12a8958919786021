package net.quatero.survival.mission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.WeakHashMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.quatero.Quatero;
import net.quatero.domain.DomainManager;
import net.quatero.skill.Awakening;
import net.quatero.survival.boss.BossCurse;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.trait.Trait;
import net.quatero.trait.Traits;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Mission task logic: rescuing civilians ({@link MissionSpec#rescues()}) and
 * retrieving the cursed object ({@link MissionSpec.Kind#RETRIEVE}). The learning
 * trial is handed to {@link LearnTrial}.
 *
 * Everything here runs server-side from the mission tick. Progress is packed into
 * a single int ({@link #pack} / {@link #unpack}) for the mission's saved state.
 */
public final class MissionTasks {

    private MissionTasks() {}

    /** Movement modifier applied while carrying the object. */
    static final UUID SLOW = UUID.fromString("5d0c8e2a-41f7-4b9a-b6c3-7e2a19d4f0c5");

    /** Command tag of eater curses — gates eater counting and lure targeting. */
    public static final String EATER = "quatero_msn_eater";

    /** Last tick the civilian-hurt warning was sent, per mission. */
    private static final Map<Mission, Long> hurtAt = new WeakHashMap<>();

    /**
     * Comma-separated task checks to switch off for testing ({@code all} switches
     * off every one), read from {@code -Dhakari.typesBreak}.
     */
    public static String debugBreak = System.getProperty("quatero.typesBreak", "");

    public static boolean broken(String bit) {
        if (debugBreak == null || debugBreak.isEmpty()) {
            return false;
        }
        // Only the exact value "all" switches everything off. Otherwise entries are comma-split
        // and trimmed, so "aggro, hints" matches both.
        if (debugBreak.equals("all")) {
            return true;
        }
        for (String x : debugBreak.split(",")) {
            if (x.trim().equals(bit)) {
                return true;
            }
        }
        return false;
    }

    /** Client-side per-entity effects hook; a no-op unless the client installs one. */
    public static Consumer<class_1297> clientFx = e -> {};

    /** Runs the client effects hook for an entity. */
    public static void clientTick(class_1297 e) {
        clientFx.accept(e);
    }

    /** Called once at mod init. */
    public static void init() {
        MissionEntities.init();
        LearnTrial.init();
        // Vows that forbid healing block it.
        Awakening.HEAL_BLOCKED.add(Vows::noHeal);
        // Hand-off: a player right-clicking the carrier of the object takes it over.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // Only the server side and the main hand act. Everything else returns pass so other
            // handlers still run.
            if (world.field_9236 || hand != class_1268.field_5808) {
                return class_1269.field_5811;
            }
            if (!(player instanceof class_3222 me) || !(entity instanceof class_3222 body)) {
                return class_1269.field_5811;
            }
            return handOff(me, body);
        });
    }

    // ---- helpers shared by the task handlers ----

    /** Looks up a mod sound; null when it is not registered. */
    @Nullable
    static class_3414 snd(String id) {
        return class_7923.field_41172.method_10223(Quatero.id(id));
    }

    /** Play a mission sound to every online member. */
    static void play(Mission m, MinecraftServer s,
                     String id, float volume, float pitch) {
        class_3414 e = snd(id);
        if (e == null) {
            return;
        }
        for (class_3222 p : Missions.online(s, m)) {
            p.method_17356(e, class_3419.field_15248, volume, pitch);
        }
    }

    /** Deliver a line to every mission member that is currently online. */
    static void tell(MinecraftServer s, Mission m, class_2561 t, boolean actionBar) {
        for (class_3222 p : Missions.online(s, m)) {
            p.method_7353(t, actionBar);
        }
    }

    /** Civilian spots on the plot — {@code civilian} markers, else the curse spots, else the entry. */
    static List<class_2338> civilianSpots(Mission m) {
        List<class_2338> spots = m.stage.markers(m.plot, "civilian");
        if (spots.isEmpty()) spots = m.stage.markers(m.plot, MissionCurses.markerName('b'));
        // This last fallback keeps the list non-empty, so the spot index in place never divides by
        // zero.
        if (spots.isEmpty()) spots = List.of(m.entry);
        return spots;
    }

    /** The retrieval target — a {@code goal:object} marker, else the boss spot. */
    public static class_2338 goalPos(Mission m) {
        List<class_2338> g = m.stage.markers(m.plot, "goal:object");
        // floorMod keeps the index valid for any goal value. A goal of -1 with 3 markers picks
        // index 2.
        return g.isEmpty() ? MissionCurses.bossPos(m)
                : g.get(Math.floorMod(m.spec.goal, g.size()));
    }

    // ---- placement ----

    /** Place the task's entities, once per mission. */
    static void place(class_3218 w, Mission m) {
        // The flag is set before anything spawns and is saved by pack, so a reloaded mission does
        // not place a second set.
        if (m.tasksPlaced) return;
        m.tasksPlaced = true;
        // The learning trial places its own entities.
        if (LearnTrial.is(m)) {
            LearnTrial.place(w, m);
            // Learning-trial missions get no civilians and no object.
            return;
        }
        if (m.spec.rescues()) {
            List<class_2338> spots = new ArrayList<>(civilianSpots(m));
            // Seeded from the mission seed, so the same mission shuffles its spots the same way.
            SplittableRandom rng = new SplittableRandom(MissionGen.mix(m.spec.seed ^ 0x51c17a110000c1c1L));
            // Seeded shuffle, so the same mission places its civilians the same way.
            for (int i = spots.size() - 1; i > 0; i--) {
                int j = rng.nextInt(i + 1);
                class_2338 t = spots.get(i);
                spots.set(i, spots.get(j));
                spots.set(j, t);
            }
            // Civilian health scales with grade, at least 4.
            int hp = Math.max(4, Grade.at(Missions.CONFIG.civilianHp, m.spec.grade, 24));
            for (int i = 0; i < m.spec.civilians; i++) {
                Civilian c = MissionEntities.CIVILIAN.method_5883(w);
                if (c == null) continue;
                class_243 at = MissionCurses.standOn(w, m, spots.get(i % spots.size()))
                        .method_1031(i >= spots.size() ? 0.8 : 0.0, 0, 0);
                c.method_5808(at.field_1352, at.field_1351, at.field_1350, rng.nextFloat() * 360f, 0);
                c.mission = m.id;
                c.setSkin(rng.nextInt(4));
                class_1324 mh = c.method_5996(class_5134.field_23716);
                if (mh != null) {
                    mh.method_6192(hp);
                }
                class_1324 sp = c.method_5996(class_5134.field_23719);
                if (sp != null) {
                    // Speed has a floor of 0.1, whatever the config says.
                    sp.method_6192(Math.max(0.1, Missions.CONFIG.civilianSpeed));
                }
                // Health is set after the max-health base is raised, so the full hp fits under it.
                c.method_6033(hp);
                w.method_8649(c);
                m.civTotal++;
            }
            Quatero.LOG.info("{}：一般人を {} 人置いた（体力 {}）", m, m.civTotal, hp);
        }
        if (m.spec.kind == MissionSpec.Kind.RETRIEVE) {
            CursedObject obj = MissionEntities.CURSED_OBJECT.method_5883(w);
            if (obj != null) {
                class_243 at = MissionCurses.standOn(w, m, goalPos(m));
                obj.method_5808(at.field_1352, at.field_1351, at.field_1350,
                        (MissionGen.mix(m.spec.seed) & 3L) * 90f, 0);
                obj.mission = m.id;
                w.method_8649(obj);
                m.object = obj.method_5667();
                Quatero.LOG.info("{}：呪物を {} に置いた", m, obj.method_24515());
            }
        }
    }

    // ---- per-tick ----

    static void tick(MinecraftServer s, class_3218 mw, Mission m) {
        if (LearnTrial.is(m)) { LearnTrial.tick(s, mw, m); return; }
        if (m.spec.rescues()) civilians(s, mw, m);
        if (m.spec.kind == MissionSpec.Kind.RETRIEVE) object(s, mw, m);
    }

    /** Every living civilian of this mission on the plot, found by search rather than held in a list. */
    static List<Civilian> civiliansOf(class_3218 w, Mission m) {
        // Only living civilians tagged with this mission id are returned, searched fresh on each
        // call.
        return w.method_8390(Civilian.class, m.plot.area(),
                c -> m.id.equals(c.mission) && c.method_5805());
    }

    // ---- rescue: follow, stay with, reach the exit ----

    private static void civilians(MinecraftServer s, class_3218 mw, Mission m) {
        // Follow logic every 5 ticks; the aggro scan at its configured interval.
        boolean followTick = m.age % 5 == 0;
        // The interval is civilianAggroSec in ticks, at least 5. For example, 1.5 s gives every 30
        // ticks.
        int aggroEvery = Math.max(5, Math.round(Missions.CONFIG.civilianAggroSec * 20f));
        boolean aggroTick = m.age % aggroEvery == 0;
        if (!followTick && !aggroTick) return;
        for (Civilian c : civiliansOf(mw, m)) {
            // State 2 means saved. The counter steps by 5 to match the follow cadence, so removal
            // comes after four passes.
            if (c.state() == 2) {
                // Saved and walking out: removed after a short beat.
                c.savingTicks += 5;
                if (c.savingTicks >= 20) c.method_31472();
                continue;
            }
            if (followTick) follow(s, mw, m, c);
            if (aggroTick && !broken("aggro")) aggro(mw, m, c);
        }
    }

    private static void follow(MinecraftServer s, class_3218 mw, Mission m, Civilian c) {
        double bd = 1e9;
        for (CurseEntity k : mw.method_8390(CurseEntity.class, c.method_5829().method_1014(12),
                k -> k.method_5805() && !k.owned() && m.id.equals(k.mission()))) {
            bd = Math.min(bd, k.method_5858(c));
        }
        // Fear level from the nearest curse: 2 within 5 blocks, 1 within 12.
        c.setFear(bd < 25 ? (byte) 2 : bd < 144 ? (byte) 1 : (byte) 0);
        if (c.state() != 1) return;
        class_3222 leader = c.leader == null ? null : s.method_3760().method_14602(c.leader);
        boolean ok = leader != null && leader.method_5805()
                && m.member(leader.method_5667()) != null && !leader.method_7325();
        // A leader who is offline, dead, no longer a member or spectating releases the civilian
        // back to waiting.
        if (!ok) {
            c.leader = null; c.setState((byte) 0); c.method_5942().method_6340();
            return;
        }
        // Catch-up happens only when the leader is in the same world.
        if (leader.method_51469() == mw) {
            // The catch-up distance is at least 6 blocks, compared as a square.
            float r = Math.max(6f, Missions.CONFIG.civilianCatchUp);
            if (c.method_5858(leader) > r * r && !broken("catchup")) {
                // Catch up just behind the leader, on the Walkable floor.
                class_2338 near = m.plot.walk == null ? null
                        : m.plot.walk.nearestOpen(mw, leader.method_19538()
                                .method_1020(leader.method_5720().method_18805(1.5, 0, 1.5)));
                class_243 spot = near == null ? leader.method_19538()
                        : Walkable.standAt(mw, near);
                c.method_5859(spot.field_1352, spot.field_1351, spot.field_1350);
                // The path is cleared so the old navigation target does not pull it away after the
                // teleport.
                c.method_5942().method_6340();
            }
        }
        // Leading a civilian counts as work on the mission.
        worked(m, leader, s.method_3780());
        // civilianSaveExtra widens the exit radius for civilians only. Carried objects use no
        // slack.
        if (!broken("save") && atEdge(m, c.method_19538(), Missions.CONFIG.civilianSaveExtra)) save(s, m, c);
    }

    /** A player worked on the mission: stamps their last contribution time. */
    static void worked(Mission m, class_3222 p, long now) {
        Mission.Member mem = m.member(p.method_5667());
        if (mem != null) mem.lastContrib = now;
    }

    /** Checks that a few sample values survive an unpack and repack unchanged. */
    public static boolean packCheck() {
        // 49 is saved 1 and total 3. 1330 is saved 2, total 3, civLost and tasksPlaced. 6656 is
        // objFound, delivered and eaten. 8191 sets every bit 0-12.
        for (int v : new int[]{0, 49, 1330, 6656, 8191}) {
            int[] u = unpackValues(v);
            int p = packValues(u[0], u[1], u[2] != 0, u[3] != 0, u[4] != 0, u[5] != 0, u[6] != 0);
            if (p != v) return false;
        }
        return true;
    }

    /** The real unpack, split out so {@link #packCheck} can reach it. */
    static int[] unpackValues(int b) {
        if (broken("pack")) {
            // Under the "pack" switch the total reads back the saved nibble and eaten reads 0, so
            // a value like 49 repacks as 17 and packCheck returns false.
            return new int[]{b & 0xf, b & 0xf,
                    (b >> 8) & 1, (b >> 9) & 1, (b >> 10) & 1, (b >> 11) & 1, 0};
        }
        return new int[]{b & 0xf, (b >> 4) & 0xf,
                (b >> 8) & 1, (b >> 9) & 1, (b >> 10) & 1, (b >> 11) & 1, (b >> 12) & 1};
    }

    static int packValues(int saved, int total, boolean civLost, boolean objFound,
                          boolean tasksPlaced, boolean delivered, boolean eaten) {
        // Layout: bits 0-3 saved, 4-7 total, then bit 8 civLost, 9 objFound, 10 tasksPlaced, 11
        // delivered, 12 eaten. Counts above 15 are stored as 15. Saved 3, total 5 and delivered
        // pack to 3 + 80 + 2048 = 2131.
        return (Math.min(15, saved))
                | (Math.min(15, total) << 4)
                | ((civLost ? 1 : 0) << 8)
                | ((objFound ? 1 : 0) << 9)
                | ((tasksPlaced ? 1 : 0) << 10)
                | ((delivered ? 1 : 0) << 11)
                | ((eaten ? 1 : 0) << 12);
    }

    /** Near an open exit — flat distance and height within the configured bounds. */
    static boolean atEdge(Mission m, class_243 p, float slack) {
        // Any open exit counts.
        float radius = Missions.CONFIG.retreatEdgeRadius + Math.max(0f, slack);
        float h = Missions.CONFIG.retreatEdgeHeight;
        for (class_2338 exit : m.openExits()) {
            double dx = p.field_1352 - (exit.method_10263() + 0.5), dz = p.field_1350 - (exit.method_10260() + 0.5);
            // Horizontal distance is measured to the exit block's centre. Height is measured to
            // the block's y with no offset.
            if (dx * dx + dz * dz <= radius * radius && Math.abs(p.field_1351 - exit.method_10264()) <= h) return true;
        }
        return false;
    }

    /** A civilian reached an exit: counted as saved, it stops following and walks out. */
    static void save(MinecraftServer s, Mission m, Civilian c) {
        c.setState((byte) 2);
        c.savingTicks = 0;
        c.method_5942().method_6340();
        m.saved++;
        tell(s, m, class_2561.method_43469("msg.quatero.msn.civilian.saved", m.saved, m.civTotal), false);
        play(m, s, "notice_green", 0.7f, 1.1f);
        Quatero.LOG.info("{}：一般人を帳の外へ連れ出した（{}/{}）", m, m.saved, m.civTotal);
    }

    /**
     * Curses near a civilian may turn on it. Objective curses, curses without AI
     * and bosses are left alone.
     */
    private static void aggro(class_3218 mw, Mission m, Civilian c) {
        float r = Math.max(2f, Missions.CONFIG.civilianAggroRange);
        for (CurseEntity k : mw.method_8390(CurseEntity.class, c.method_5829().method_1014(r),
                k -> k.method_5805() && !k.owned() && m.id.equals(k.mission())
                        && !k.isObjective() && !k.method_5987() && !(k instanceof BossCurse))) {
            // Curses already on this civilian are skipped. The search box is cubic, so the
            // spherical range is checked here.
            if (k.method_5968() == c || k.method_5858(c) > r * r) continue;
            if (!k.method_6057(c)) continue;                    // only targets what it can see
            double roll = k.method_6051().method_43058();
            if (k.method_5968() != null && k.method_5968().method_5805()) {
                // Busy with a live target: switch only away from a farther player.
                if (k.method_5968() instanceof class_1657 p && k.method_5858(c) < k.method_5858(p)
                        && roll < Missions.CONFIG.civilianAggroSwitch) k.method_5980(c);
                continue;
            }
            if (roll < Missions.CONFIG.civilianAggroIdle) k.method_5980(c);
        }
    }

    /** A civilian was hurt — warn the party, at most once every 60 ticks. */
    static void civilianHurt(Civilian c) {
        MinecraftServer s = c.method_5682();
        Mission m = c.mission == null ? null : Missions.get(c.mission);
        if (s == null || m == null) return;
        long now = s.method_3780();
        // Each mission keeps its own last warning tick, so one mission's warning does not hold
        // back another's.
        Long last = hurtAt.get(m);
        if (last != null && now - last < 60) return;
        hurtAt.put(m, now);
        tell(s, m, class_2561.method_43471("msg.quatero.msn.civilian.hurt"), true);
    }

    /** A civilian died during the run — the mission fails. */
    static void onCivilianDeath(Civilian c, class_1282 src) {
        MinecraftServer s = c.method_5682();
        Mission m = c.mission == null ? null : Missions.get(c.mission);
        // A civilian already saved (state 2) does not fail the mission when it dies or is removed.
        if (s == null || m == null || m.phase != Mission.Phase.RUN || c.state() == 2) return;
        m.civLost = true;
        // civLost is set before this switch, so the loss stays recorded even when the failure is
        // suppressed.
        if (broken("death")) return;   // the loss is still recorded
        // Keep an earlier result if one is already pending.
        if (m.pendingResult == null) m.pendingResult = Mission.Result.FAIL;
        tell(s, m, class_2561.method_43471("msg.quatero.msn.civilian.died"), false);
        play(m, s, "notice_red", 0.8f, 0.8f);
        Quatero.LOG.info("{}：一般人が倒れた（{}）。失敗", m, src.method_5525());
    }

    /** Player right-clicks a civilian: toggles whether it follows them. */
    static class_1269 useCivilian(Civilian c, class_3222 p) {
        Mission m = c.mission == null ? null : Missions.get(c.mission);
        if (m == null || m.phase != Mission.Phase.RUN || m.member(p.method_5667()) == null
                || m.frozen(p.method_5682().method_3780())) return class_1269.field_5811;
        // With the lead check broken, only the first roster member can lead.
        if (broken("lead") && !p.method_5667().equals(m.roster.keySet().iterator().next())) return class_1269.field_5811;
        // Using the civilian again as its current leader makes it wait. Any other member takes
        // over the lead.
        if (c.state() == 1 && p.method_5667().equals(c.leader)) {
            c.leader = null; c.setState((byte) 0); c.method_5942().method_6340();
            p.method_7353(class_2561.method_43471("msg.quatero.msn.civilian.wait"), true);
        } else {
            c.leader = p.method_5667(); c.setState((byte) 1);
            p.method_7353(class_2561.method_43471("msg.quatero.msn.civilian.follow"), true);
            class_3414 cue = snd("terminal_select");
            if (cue != null) p.method_17356(cue, class_3419.field_15248, 0.6f, 1.2f);
        }
        return class_1269.field_5812;
    }

    // ---- retrieval: eaters, seal, carry ----

    /**
     * The mission's object, looked up in the plot world and in the domain world,
     * since a carrier may be in either.
     */
    @Nullable
    static CursedObject objectOf(MinecraftServer s, Mission m) {
        if (m.object == null) return null;
        // Either world may be absent, so nulls are skipped.
        for (class_3218 w : new class_3218[]{s.method_3847(Plots.WORLD), s.method_3847(DomainManager.WORLD)}) {
            if (w != null && w.method_14190(m.object) instanceof CursedObject o && o.method_5805()) return o;
        }
        return null;
    }

    static void relink(class_3218 mw, Mission m) {
        // With no id held, this adopts an object of this mission found on the plot. If there are
        // several, the last in the search result wins.
        if (m.spec.kind != MissionSpec.Kind.RETRIEVE || m.object != null) return;
        for (CursedObject o : mw.method_8390(CursedObject.class, m.plot.area(),
                o -> m.id.equals(o.mission))) {
            m.object = o.method_5667();
        }
    }

    private static void object(MinecraftServer s, class_3218 mw, Mission m) {
        relink(mw, m);
        CursedObject o = objectOf(s, m);
        if (o == null) {
            // The object is gone; after 40 missed checks the mission fails.
            if (++m.objectMissing >= 40 && m.pendingResult == null && !m.delivered) {
                m.eaten = true;
                m.pendingResult = Mission.Result.FAIL;
                Quatero.LOG.warn("{}：呪物が見つからない（失敗）", m);
            }
            return;
        }
        m.objectMissing = 0;
        long now = s.method_3780();

        // The nearest living member in the object's world.
        class_3222 near = null;
        // With no eligible member, nd stays huge, so no distance-based wave or touch check fires.
        double nd = 1e18;
        for (class_3222 p : Missions.online(s, m)) {
            if (!p.method_5805() || p.method_7325() || p.method_37908() != o.method_37908()) continue;
            double d = p.method_5858(o);
            if (d < nd) { nd = d; near = p; }
        }

        // Curse waves emerge as the party closes on the object; the last one also
        // as soon as someone starts sealing.
        float[] dist = Missions.CONFIG.objectWaveDist;
        char[] groups = {'x', 'y', 'z'};
        for (int i = 0; i < groups.length; i++) {
            // 30, 18 and 9 are passed as the fallback radii for x, y and z.
            float r = Grade.at(dist, i, i == 0 ? 30f : i == 1 ? 18f : 9f);
            // A group is skipped if it has already spawned, if its radius is not positive, or if
            // the nearest member is beyond it. nd is a squared distance. Group z also spawns as
            // soon as anyone is sealing, whatever the distance.
            if (m.spawnedGroups.contains(groups[i]) || (r <= 0 || !(nd <= r * r || (i == 2 && m.sealer != null))) || broken("waves")) {
                continue;
            }
            MissionCurses.spawnGroup(mw, m, groups[i]);
            // The wave message is sent only if spawnGroup actually registered the group.
            if (m.groups.containsKey(groups[i])) {
                tell(s, m, class_2561.method_43471("msg.quatero.msn.object.wave." + i), true);
            }
        }

        // Every member near the object counts as working on the mission.
        if (near != null && nd <= Missions.CONFIG.partyTouchRadius * Missions.CONFIG.partyTouchRadius) {
            for (class_3222 p : Missions.online(s, m)) {
                if (p.method_5805() && p.method_37908() == o.method_37908()
                        && p.method_5858(o) <= Missions.CONFIG.partyTouchRadius * Missions.CONFIG.partyTouchRadius) {
                    worked(m, p, now);
                }
            }
        }

        // First time a member comes within 6 blocks: announce the object.
        if (!m.objectFound && nd <= 36) {
            m.objectFound = true;
            tell(s, m, class_2561.method_43471("msg.quatero.msn.object.found"), false);
        }

        byte state = o.state();
        if (state == 2) {
            carry(s, mw, m, o);
        } else if (state == 0) {
            sealing(s, m, o, now);
        }
        // Curses eat the object and are lured to it unless it is carried.
        if (o.state() != 2) {
            eat(s, mw, m, o);
            if (m.age % 10 == 0 && !broken("eaters")) lure(mw, m, o);
        } else if (m.age % 10 == 0) {
            unlure(mw, m, o);
        }
        // Direction hints at the configured interval while it is not carried.
        if (m.age % Math.max(10, Math.round(Missions.CONFIG.objectHintSec * 20f)) == 0
                && o.state() != 2) hints(s, mw, m, o);
    }

    /** Right-click the object: hold to seal it on the floor, or pick up a sealed one. */
    static class_1269 useObject(CursedObject o, class_3222 p) {
        Mission m = o.mission == null ? null : Missions.get(o.mission);
        MinecraftServer s = p.method_5682();
        if (m == null || s == null || m.phase != Mission.Phase.RUN || m.member(p.method_5667()) == null
                || m.frozen(s.method_3780()) || !p.method_5805()) return class_1269.field_5811;
        long now = s.method_3780();
        if (o.state() == 0) {
            // A new seal starts when another player takes over or more than 8 ticks have passed
            // since the last use. Otherwise the same hold continues. sealFrom anchors the hurt
            // check.
            if (m.sealer == null || !m.sealer.equals(p.method_5667()) || now - m.sealLast > 8) {
                m.sealer = p.method_5667(); m.sealTicks = 0; m.sealFrom = now;
            }
            m.sealLast = now;
            return class_1269.field_5812;
        }
        if (o.state() == 1) {
            // The player who just sealed keeps refreshing sealLast instead of picking up, until a
            // 6-tick gap in their uses. This way a use key still held after sealing does not lift
            // the object at once.
            if (p.method_5667().equals(m.lastSealer) && now - m.sealLast < 6) { m.sealLast = now; return class_1269.field_5812; }
            pickUp(s, m, o, p);
            return class_1269.field_5812;
        }
        return class_1269.field_5811;
    }

    /** Tick the seal being held on the floor object; it breaks if the sealer stops, strays or is hurt. */
    private static void sealing(MinecraftServer s, Mission m, CursedObject o, long now) {
        // With no sealer, the gauge is zeroed every tick.
        if (m.sealer == null) { o.setSeal(0f); return; }
        class_3222 sp = s.method_3760().method_14602(m.sealer);
        Mission.Member sm = sp == null ? null : m.member(sp.method_5667());
        // 25 is 5 blocks squared.
        String bad = (sp == null || sm == null || !sp.method_5805()
                || sp.method_37908() != o.method_37908() || sp.method_5858(o) > 25)
                ? "far" : null;
        // Not held for more than 8 ticks → broken.
        if (bad == null && now - m.sealLast > 8) bad = "released";
        // Getting hurt after sealing started breaks it.
        if (bad == null && sm.lastHurt >= m.sealFrom && !broken("sealhurt")) bad = "hurt";
        if (bad != null) {
            // The broken-seal message is sent only after more than 4 ticks of progress, so a brief
            // tap stays silent.
            if (sp != null && m.sealTicks > 4) {
                sp.method_7353(class_2561.method_43471("msg.quatero.msn.object.sealBroken." + bad), true);
            }
            m.sealer = null; m.sealTicks = 0; o.setSeal(0f);
            return;
        }
        // The seal needs objectSealSec in ticks, at least 1.
        int need = Math.max(1, Math.round(Missions.CONFIG.objectSealSec * 20f));
        m.sealTicks++;
        worked(m, sp, now);   // sealing counts as work on the mission
        o.setSeal(Math.min(1f, (float) m.sealTicks / need));
        // The cue plays at sealTicks 1, 9, 17 and so on. Its pitch rises from 0.8 toward 1.4 as
        // the seal completes.
        if (m.sealTicks % 8 == 1) {   // charging cue, rising in pitch with progress
            class_3414 cue = snd("handsign_charge");
            if (cue != null) o.method_37908().method_43128(null, o.method_23317(), o.method_23318(), o.method_23321(),
                    cue, class_3419.field_15248, 0.35f, 0.8f + 0.6f * m.sealTicks / need);
        }
        if (m.sealTicks >= need) {
            o.setState((byte) 1);
            o.setSeal(1f);
            // lastSealer feeds the 6-tick pick-up guard in useObject.
            m.lastSealer = m.sealer;
            m.sealer = null; m.sealTicks = 0;
            // The seal clears whatever the eaters had built, so the gauge empties
            // rather than freezing at a stale level.
            m.eatTicks = 0; o.setEat(0f);
            tell(s, m, class_2561.method_43469("msg.quatero.msn.object.sealed", sp.method_5476()), false);
            class_3414 cue = snd("curse_landgod_purify");
            if (cue != null) o.method_37908().method_43128(null, o.method_23317(), o.method_23318(), o.method_23321(),
                    cue, class_3419.field_15248, 0.9f, 1.2f);
            Quatero.LOG.info("{}：{} が呪物の封をし直した", m, sp.method_5477().getString());
        }
    }

    /** Pick up a sealed object. */
    static void pickUp(MinecraftServer s, Mission m, CursedObject o, class_3222 p) {
        o.setState((byte) 2);
        o.setCarrier(p);
        o.method_5875(true);
        m.eatTicks = 0;
        o.setEat(0f);   // leaving the floor stops the eating and clears it
        slow(p, true);
        // This always clears targets in the plot world, even when the carrier is in the domain.
        unlure(s.method_3847(Plots.WORLD), m, o);   // the lure ends the moment it is carried
        p.method_7353(class_2561.method_43471("msg.quatero.msn.object.carry"), false);
        class_3414 cue = snd("terminal_select");
        if (cue != null) p.method_17356(cue, class_3419.field_15248, 0.7f, 0.7f);
        Quatero.LOG.info("{}：{} が呪物を背負った", m, p.method_5477().getString());
    }

    /** While carried: the object rides on the carrier, who is slowed; reaching an exit wins. */
    private static void carry(MinecraftServer s, class_3218 mw, Mission m, CursedObject o) {
        class_3222 c = o.carrier == null ? null : s.method_3760().method_14602(o.carrier);
        // The object drops when the carrier is offline, dead, no longer a member,
        // spectating, or neither on the plot nor in the mission's domain.
        boolean loose = c == null || !c.method_5805() || m.member(c.method_5667()) == null
                || c.method_7325()
                || (c.method_51469() != mw && !Missions.inDomainOf(c, m));
        if (loose) {
            drop(s, mw, m, o, c);
            return;
        }
        slow(c, true);
        worked(m, c, s.method_3780());
        // If the carrier is in the other world, the object stays put, but the carry still counts
        // as held.
        if (c.method_51469() != o.method_37908()) return;
        // Ride on the carrier's back, facing the way the body faces.
        class_243 back = class_243.method_1030(0f, c.field_6283).method_1021(-0.35);
        o.method_5814(c.method_23317() + back.field_1352, c.method_23318() + 0.75,
                c.method_23321() + back.field_1350);
        o.method_36456(c.field_6283);
        o.method_5636(c.field_6283);
        o.method_5847(c.field_6283);
        // Delivery counts only on the plot world and with no extra slack. The delivered flag makes
        // it happen once.
        if (c.method_51469() == mw && atEdge(m, c.method_19538(), 0) && !m.delivered && !broken("deliver")) {
            m.delivered = true;
            if (m.pendingResult == null) m.pendingResult = Mission.Result.SUCCESS;
            tell(s, m, class_2561.method_43469("msg.quatero.msn.object.delivered", c.method_5476()), false);
            Quatero.LOG.info("{}：{} が呪物を帳の縁へ運んだ（成功）", m, c.method_5477().getString());
        }
    }

    /** Put the carried object down, sealed and idle. */
    static void drop(MinecraftServer s, class_3218 mw, Mission m,
                     CursedObject o, @Nullable class_3222 was) {
        if (was != null) slow(was, false);
        o.setCarrier(null);
        o.setState((byte) 1);
        o.method_5875(false);
        // Marks the object as dropped, so the HUD shows dropped rather than sealed.
        m.objectDropped = true;
        class_243 at = o.method_19538();
        // On the plot, settle it on the Walkable floor; elsewhere it simply falls.
        if (o.method_37908() == mw && m.plot.walk != null) {
            class_2338 f = m.plot.walk.nearestOpen(mw, at);
            if (f != null) at = Walkable.standAt(mw, f);
        }
        o.method_5859(at.field_1352, at.field_1351, at.field_1350);
        tell(s, m, class_2561.method_43471("msg.quatero.msn.object.dropped"), false);
        Quatero.LOG.info("{}：呪物が落ちた（{}）", m, o.method_24515());
    }

    /**
     * Hand-off: {@code taker} (a mission member) right-clicked {@code carrier}
     * (also a member) who is carrying the object, and takes it over.
     */
    public static class_1269 handOff(class_3222 taker, class_3222 carrier) {
        Mission m = Missions.memberOf(taker.method_5667());
        MinecraftServer s = taker.method_5682();
        if (m == null || s == null || m.spec.kind != MissionSpec.Kind.RETRIEVE
                || m.phase != Mission.Phase.RUN || m.member(carrier.method_5667()) == null
                || broken("handoff")) return class_1269.field_5811;
        CursedObject o = objectOf(s, m);
        if (o == null || o.state() != 2
                || !carrier.method_5667().equals(o.carrier)) return class_1269.field_5811;
        // Lift the slow from the old carrier; pickUp puts it on the taker.
        slow(carrier, false);
        pickUp(s, m, o, taker);
        carrier.method_7353(class_2561.method_43469("msg.quatero.msn.object.handed", taker.method_5476()), true);
        return class_1269.field_5812;
    }

    /** Attach or remove the carry slow. */
    public static void slow(class_3222 p, boolean on) {
        class_1324 a = p.method_5996(class_5134.field_23719);
        if (a == null) return;
        boolean has = a.method_6199(SLOW) != null;
        // With the vessel trait active, on becomes false, so any existing slow is removed as well.
        if (on && Traits.active(p, Trait.VESSEL)) on = false;   // the vessel trait carries without slowing
        if (on && !has && !broken("slow")) {
            // objectCarrySlow is clamped to 0-0.9 and negated, so 0.3 becomes a -0.3 modifier.
            a.method_26835(new class_1322(SLOW,
                    "quatero:carry", -class_3532.method_15363(Missions.CONFIG.objectCarrySlow, 0f, 0.9f),
                    class_1322.class_1323.field_6331));
        } else if (!on && has) {
            a.method_6200(SLOW);
        }
    }

    /**
     * While the object is not carried, curses next to it eat it — each one speeds
     * the eat gauge; with none it slowly recovers. A full gauge fails the mission.
     */
    private static void eat(MinecraftServer s, class_3218 mw, Mission m, CursedObject o) {
        float r = Math.max(0.5f, Missions.CONFIG.objectEatRange);
        // The box is r wide, and a curse also has to be within r + 0.6 by true distance. With r
        // 1.5, that is up to 2.1 blocks.
        List<CurseEntity> eaters = o.method_37908().method_8390(CurseEntity.class,
                o.method_5829().method_1014(r), k -> k.method_5805() && !k.owned() && m.id.equals(k.mission())
                        && k.method_5858(o) <= (r + 0.6) * (r + 0.6));
        int n = eaters.size();
        // The target is doubled because one eater adds 2 per tick. With objectEatSec 10, need is
        // 400: one eater fills it in 200 ticks (10 s), three eaters (4 per tick) in 100 ticks, and
        // with none a full gauge drains at 1 per tick over 400 ticks.
        int need = Math.max(1, Math.round(Missions.CONFIG.objectEatSec * 20f)) * 2;
        // Each extra eater adds to the rate; with none the gauge ebbs back.
        if (n > 0) m.eatTicks += 2 + (n - 1); else m.eatTicks = Math.max(0, m.eatTicks - 1);
        o.setEat(Math.min(1f, (float) m.eatTicks / need));

        // An eating sound while it climbs, and a periodic warning to the party.
        if (n > 0 && m.age % 12 == 0) {
            class_3414 eat = snd("curse_landgod_eat");
            if (eat != null) o.method_37908().method_43128(null, o.method_23317(), o.method_23318(), o.method_23321(),
                    eat, class_3419.field_15251, 0.5f, 1.3f);
            if (m.age % 60 == 0) tell(s, m, class_2561.method_43471("msg.quatero.msn.object.eating"), true);
        }
        // This fires once. eaten and the pending result both block a repeat, and an earlier
        // pending result is kept.
        if (m.eatTicks >= need && !m.eaten && m.pendingResult == null && !broken("eaten")) {
            m.eaten = true;
            m.pendingResult = Mission.Result.FAIL;
            tell(s, m, class_2561.method_43471("msg.quatero.msn.object.eaten"), false);
            play(m, s, "notice_red", 0.8f, 0.7f);
            Quatero.LOG.info("{}：呪物が呪霊に食われた（失敗）", m);
        }
    }

    /** Pull eater curses within 24 blocks onto the object. */
    private static void lure(class_3218 mw, Mission m, CursedObject o) {
        float r = 24f;
        for (CurseEntity k : o.method_37908().method_8390(CurseEntity.class,
                o.method_5829().method_1014(r), k -> k.method_5805() && !k.owned() && m.id.equals(k.mission())
                        && k.method_5752().contains("quatero_msn_eater") && !k.method_5987())) {
            // Leave a curse that a player hit in the last 60 ticks on that fight.
            if (k.method_6065() instanceof class_1657
                    && k.field_6012 - k.method_6117() < 60) continue;
            if (k.method_5968() == o) continue;
            k.method_5980(o);
        }
    }

    /** Clear the object as a target so curses fall back to the party. */
    static void unlure(@Nullable class_3218 mw, Mission m, CursedObject o) {
        if (mw == null) return;
        // This clears any curse in the plot area that targets the object, not only eaters.
        for (CurseEntity k : mw.method_8390(CurseEntity.class, m.plot.area(),
                k -> k.method_5968() == o)) {
            k.method_5980(null);
        }
    }

    // ---- arrival waves: escalate as the party gets close to the object ----

    /**
     * Walking distance over the Walkable floor to the object's spot, found by BFS
     * and cached on the mission. {@code null} when the plot has no walkable map or
     * no floor cell near the goal.
     */
    @Nullable
    static it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap field(class_3218 w, Mission m) {
        // Built once per mission and then reused, so later changes to the walkable floor are not
        // reflected.
        if (m.goalField != null) return m.goalField;
        Walkable wk = m.plot.walk;
        if (wk == null) return null;
        class_2338 start = wk.nearest(class_243.method_24955(goalPos(m)));
        if (start == null) return null;
        var d = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();
        // -1 marks a cell as not reached yet. Hints and waveAt treat negative values as off the
        // field.
        d.defaultReturnValue(-1);
        var q = new it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue();
        d.put(start.method_10063(), 0);
        q.enqueue(start.method_10063());
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!q.isEmpty()) {
            long c = q.dequeueLong();
            int dc = d.get(c);
            int cx = class_2338.method_10061(c), cy = class_2338.method_10071(c), cz = class_2338.method_10083(c);
            // Each horizontal step may climb or drop up to 3 blocks.
            for (int[] s : dirs) for (int dy = -3; dy <= 3; dy++) {
                class_2338 n = new class_2338(cx + s[0], cy + dy, cz + s[1]);
                if (!wk.contains(n)) continue;
                long nk = n.method_10063();
                if (d.get(nk) < 0) { d.put(nk, dc + 1); q.enqueue(nk); break; }
            }
        }
        m.goalField = d;
        return d;
    }

    /** Waves are groups {@code x}, {@code y} and {@code z}. */
    public static boolean isWave(char g) { return g == 'x' || g == 'y' || g == 'z'; }

    /**
     * Where a wave curse stands: a floor cell in its group's distance band from the
     * object ({@code x} far, {@code z} near), picked deterministically. Falls back
     * to its own spawn spot when there is no field or no cell in range.
     */
    static class_243 waveAt(class_3218 w, Mission m, Mission.Pending p) {
        var d = field(w, m);
        if (d == null) return MissionCurses.standOn(w, m, p.pos());
        // Distance band by group: x far, y middle, z near.
        int lo = p.group() == 'x' ? 13 : p.group() == 'y' ? 8 : 2;
        int hi = p.group() == 'x' ? 19 : p.group() == 'y' ? 12 : 4;
        var cells = new it.unimi.dsi.fastutil.longs.LongArrayList();
        // Widen the band each pass until some cells are found.
        for (int pass = 0; pass < 4 && cells.isEmpty(); pass++) {
            for (var e : d.long2IntEntrySet()) {
                int v = e.getIntValue();
                if (v >= lo - pass * 2 && v <= hi + pass * 3) cells.add(e.getLongKey());
            }
        }
        if (cells.isEmpty()) return MissionCurses.standOn(w, m, p.pos());
        // Long2IntOpenHashMap iterates in no fixed order, so the cells are sorted before indexing
        // to keep the pick deterministic.
        cells.sort(null);   // the map's unordered iteration → canonical order
        // The curse count is mixed in so that successive curses of the same group and spot land on
        // different cells. The result is still reproducible for the same seed and state.
        long h = MissionGen.mix(m.spec.seed ^ (p.group() * 131L) + p.pos().method_10063() * 7L
                + p.type().hashCode() + cells.size() + m.curses.size() * 7919L);
        return Walkable.standAt(w, class_2338.method_10092(cells.getLong(
                Math.floorMod(h, cells.size()))));
    }

    // ---- direction hints to the object ----

    /**
     * Breadcrumb hints for members on the plot more than 5 blocks from the object:
     * walks the distance field downhill from the player's floor cell and sends every
     * other step, up to 8 points.
     */
    private static void hints(MinecraftServer s, class_3218 mw, Mission m, CursedObject o) {
        if (broken("hints")) return;
        var d = field(mw, m);
        Walkable wk = m.plot.walk;
        if (d == null || wk == null) return;
        for (class_3222 p : Missions.online(s, m)) {
            // Members within 5 blocks (25 squared) get no hints.
            if (p.method_51469() == mw && p.method_5805() && p.method_5858(o) >= 25) {
                class_2338 foot = wk.nearest(p.method_19538());
                if (foot != null && d.get(foot.method_10063()) >= 0) {
                    java.util.List<class_243> beads = new java.util.ArrayList<>();
                    // Step to the first neighbour closer to the object, up to 24 steps.
                    long cur = foot.method_10063();
                    for (int k = 0; k < 24 && beads.size() < 8; k++) {
                        int dc = d.get(cur);
                        // A distance of 0 is the goal cell itself, so the walk is done.
                        if (dc <= 0) break;
                        long best = 0; int bd = dc; boolean got = false;
                        int cx = class_2338.method_10061(cur), cy = class_2338.method_10071(cur),
                                cz = class_2338.method_10083(cur);
                        searchy:
                        for (int[] s3 : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
                            for (int dy = -3; dy <= 3; dy++) {
                                long nk = class_2338.method_10064(cx + s3[0], cy + dy, cz + s3[1]);
                                int dv = d.get(nk);
                                // The first neighbour that is closer is taken, not the closest
                                // one. The walk still descends by at least one step each time.
                                if (dv >= 0 && dv < bd) { bd = dv; best = nk; got = true; break searchy; }
                            }
                        if (!got) break;
                        cur = best;
                        // Beads fall on every second step, so 24 steps could give 12, but the loop
                        // stops at 8.
                        if (k % 2 == 1)
                            beads.add(class_243.method_24955(class_2338.method_10092(cur)));
                    }
                    if (!beads.isEmpty())
                        MissionNet.hint(p, beads, o.method_19538());
                }
            }
        }
    }

    // ---- end / accounting ----

    /** Wrap up at evaluation — release the slow modifiers. */
    static void release(MinecraftServer s, Mission m) {
        if (LearnTrial.is(m)) LearnTrial.release(s, m);
        for (class_3222 p : Missions.online(s, m)) slow(p, false);
        // Members who are gone or have left also lose the slow, if they are still online.
        for (UUID id : m.gone.keySet()) {
            class_3222 p = s.method_3760().method_14602(id);
            if (p != null) slow(p, false);
        }
        for (UUID id : m.left.keySet()) {
            class_3222 p = s.method_3760().method_14602(id);
            if (p != null) slow(p, false);
        }
    }

    /** A member left the mission — remove their carry slow. */
    static void leaving(class_3222 p) {
        slow(p, false);
    }

    /** The task line for the HUD. */
    static class_2561 taskLine(Mission m, @Nullable CursedObject o) {
        if (LearnTrial.is(m)) return LearnTrial.taskLine(m);
        if (m.spec.rescues()) {
            return class_2561.method_43469(m.spec.trap ? "hud.quatero.msn.task.trap" : "hud.quatero.msn.task.rescue",
                    m.saved, m.civTotal > 0 ? m.civTotal : m.spec.civilians);
        }
        if (m.spec.kind != MissionSpec.Kind.RETRIEVE) return class_2561.method_43473();
        if (m.delivered) return class_2561.method_43471("hud.quatero.msn.task.object.delivered");
        if (o == null) return class_2561.method_43471("hud.quatero.msn.task.object.find");
        if (o.state() == 2) return class_2561.method_43471("hud.quatero.msn.task.object.carry");
        // A seal in progress is shown as such.
        if (m.sealer != null && m.sealTicks > 0) return class_2561.method_43471("hud.quatero.msn.task.object.sealing");
        if (o.state() == 1) {
            return class_2561.method_43471(m.objectDropped ? "hud.quatero.msn.task.object.dropped"
                    : "hud.quatero.msn.task.object.sealed");
        }
        return class_2561.method_43471(m.objectFound ? "hud.quatero.msn.task.object.open"
                : "hud.quatero.msn.task.object.find");
    }

    /** What the task meter shows: 0 none, 1 seal, 2 eat. */
    static int meterMode(Mission m, @Nullable CursedObject o) {
        if (LearnTrial.is(m)) return LearnTrial.meterMode(m);
        if (m.spec.kind != MissionSpec.Kind.RETRIEVE || o == null || o.state() == 2) return 0;
        if (m.sealer != null && m.sealTicks > 0) return 1;              // sealing
        return o.eat() > 0.001f ? 2 : 0;                                // being eaten
    }

    static float meter(Mission m, @Nullable CursedObject o) {
        if (LearnTrial.is(m)) return LearnTrial.meter(m);
        int mode = meterMode(m, o);
        // Modes 1 and 2 occur only with a non-null object, so o is dereferenced only then.
        return mode == 1 ? o.seal() : mode == 2 ? o.eat() : 0f;
    }

    /** One-line result note for the report. */
    public static class_2561 reportNote(Mission m) {
        if (LearnTrial.is(m)) return LearnTrial.reportNote(m);
        if (m.spec.rescues()) {
            // The larger of the placed and planned counts is reported, so an unplaced civilian
            // still counts against the total.
            return class_2561.method_43469("hud.quatero.msn.report.saved", m.saved, Math.max(m.civTotal, m.spec.civilians));
        }
        if (m.spec.kind == MissionSpec.Kind.RETRIEVE) {
            return class_2561.method_43471(m.delivered ? "hud.quatero.msn.report.object.ok"
                    : m.eaten ? "hud.quatero.msn.report.object.eaten" : "hud.quatero.msn.report.object.lost");
        }
        return class_2561.method_43473();
    }

    /** Extra bonus from the task (per rescued civilian). */
    static float civilianBonus(Mission m) {
        return m.spec.rescues() ? Math.max(0f, Missions.CONFIG.bonusCivilian) * m.saved : 0f;
    }

    /** Pack the task progress for saving. */
    static int pack(Mission m) {
        // saved and civTotal above 15 come back as 15 after a save and load.
        return packValues(m.saved, m.civTotal, m.civLost, m.objectFound,
                m.tasksPlaced, m.delivered, m.eaten);
    }

    static void unpack(Mission m, int b) {
        int[] u = unpackValues(b);
        m.saved = u[0]; m.civTotal = u[1];
        m.civLost = u[2] != 0; m.objectFound = u[3] != 0; m.tasksPlaced = u[4] != 0;
        m.delivered = u[5] != 0; m.eaten = u[6] != 0;
    }

    // === accessors ===

    /** Living eater curses on the plot. */
    public static int eatersNear(class_3218 w, Mission m) {
        // This counts every living eater-tagged curse in the plot area, whatever its mission.
        return w.method_8390(CurseEntity.class, m.plot.area(),
                k -> k.method_5752().contains(EATER) && k.method_5805()).size();
    }

    @Nullable
    public static CursedObject object(MinecraftServer s, Mission m) {
        return objectOf(s, m);
    }

    /** Civilians on the plot, by search. */
    public static java.util.List<Civilian> civilians(class_3218 w, Mission m) {
        return civiliansOf(w, m);
    }

    static class_238 area(Mission m) {
        return m.plot.area();
    }
}

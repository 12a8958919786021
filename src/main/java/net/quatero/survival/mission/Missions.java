/*
 * Runs instanced missions from start to finish. It starts a mission for eligible players and then
 * moves each one, on every server tick, through the descend, run, fold and grace phases. Members
 * are settled one by one as they leave, and lifting a mission returns its plot. Shared static maps
 * hold all of this state: ACTIVE keys missions by id, BY_MEMBER maps a player UUID to its mission,
 * and further queues hold players to move out of the plot world, entities to discard and entities
 * to re-snap after a domain. init registers the event hooks that fill these maps, and tick drains
 * them. Server stop suspends running missions into persisted state, and restore rebuilds them
 * later.
 */
package net.quatero.survival.mission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.quatero.QuateroConfig;
import net.quatero.combat.Balance;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.Techniques;
import net.quatero.skill.GenericSkills;
import net.quatero.survival.Progress;
import net.quatero.survival.SurvivalModule;
import net.quatero.survival.SurvivalState;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.mission.cine.CineData;
import net.quatero.survival.party.Parties;
import net.minecraft.class_1267;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1308;
import net.minecraft.class_1538;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1685;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2382;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8103;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class Missions {
	private Missions() {}

	/**
	 * Holds a default instance until init replaces it with the loaded "missions" config, so code
	 * that runs before init sees default values.
	 */
	public static MissionConfig CONFIG = new MissionConfig();

	/**
	 * Insertion-ordered, so tick visits missions in the order they started. Entries are added by
	 * start and restore0 and removed by forget.
	 */
	private static final Map<UUID, Mission> ACTIVE = new LinkedHashMap<>();
	/**
	 * Reverse index from member UUID to mission. start skips anyone already mapped here, so a
	 * player maps to at most one mission. unlist, lift, forget and restore0 keep it in step with
	 * each mission's roster.
	 */
	private static final Map<UUID, Mission> BY_MEMBER = new HashMap<>();

	/**
	 * left is a one-element array so pending can count it down in place without rebuilding the
	 * record. from is the return point used for strays, and stray selects both the target lookup
	 * and the message in out.
	 */
	private record Pending(int[] left, @Nullable DomainManager.Return from, boolean stray) { }

	/**
	 * Players waiting to be moved out of the plot world. queue uses putIfAbsent, so the first
	 * request for a player keeps its delay and target.
	 */
	private static final Map<UUID, Pending> PENDING = new LinkedHashMap<>();
	/**
	 * Entities that loaded outside every active plot. They are removed on the next tick by
	 * discardStrays rather than inside the load callback.
	 */
	private static final Set<UUID> DISCARD = new LinkedHashSet<>();
	/**
	 * Entity UUID to mission id for entities that came back from the domain world. snaps handles
	 * them and clears the map once per tick.
	 */
	private static final Map<UUID, UUID> SNAP = new LinkedHashMap<>();
	/**
	 * Last tick on which any player, member or not, passed the damage hook. It is written before
	 * the member checks.
	 */
	static final Map<UUID, Long> LAST_HURT = new HashMap<>();

	public static int refusedDifficulty;

	/**
	 * Incremented by safely each time a guarded task throws.
	 */
	public static int failures;

	/**
	 * Must run once before the first tick. The config is loaded first so the sub-module inits and
	 * the hooks below read the loaded values.
	 */
	public static void init() {
		CONFIG = QuateroConfig.load("missions", MissionConfig.class);
		Protect.init();
		ArenaPause.init();
		MissionNames.init();
		MissionNet.init();
		MissionTasks.init();
		ServerTickEvents.END_SERVER_TICK.register(Missions::tick);
		Techniques.regenScaleProvider(Vows::regenScale);

		// A false return cancels the damage. Sources carrying tag field_42242 pass both the arena
		// pause gate and the mission freeze gates.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, src, amount) -> {
			if (ArenaPause.paused(e) && !src.method_48789(class_8103.field_42242)) return false;
			if (Techniques.alliedHit(e, src)) return false;
			if (e instanceof CurseEntity curse) {
				Mission m = curse.mission() == null ? null : ACTIVE.get(curse.mission());
				// A curse takes the hit when it has no live mission or no server, when its mission
				// is not frozen at the current tick, or when the source has the tag.
				boolean go = m == null || curse.method_5682() == null || !m.frozen(curse.method_5682().method_3780())
					|| src.method_48789(class_8103.field_42242);
				// Contribution and vow effects are counted only for hits that go through, so
				// frozen curses give no credit.
				if (go && m != null && curse.method_5682() != null) contributed(m, Balance.responsible(src, curse), curse.method_5682().method_3780());
				if (go && m != null && curse.method_5682() != null) Vows.onCurseHit(curse.method_5682(), m, src);
				return go;
			}
			// Player damage is recorded in LAST_HURT for every player. Only mission members are
			// then checked against guarded.
			if (e instanceof class_3222 p) {
				long now = p.method_5682().method_3780();
				LAST_HURT.put(p.method_5667(), now);
				Mission m = BY_MEMBER.get(p.method_5667());
				Mission.Member mem = m == null ? null : m.member(p.method_5667());
				if (mem == null) return true;
				// Members are immune during a resume freeze and in FOLD or GRACE, as guarded
				// decides. The blocked hit does not update mem.lastHurt, so descend and edge never
				// see it.
				if (guarded(m, now) && !src.method_48789(class_8103.field_42242)) return false;
				mem.lastHurt = now;
			}
			return true;
		});
		ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> {
			// Each death path is wrapped in safely, so a failure in one handler does not stop the
			// rest of the death event.
			if (e instanceof class_3222 p) safely("任務の中の死", () -> onDeath(p));
			else if (e instanceof CurseEntity c && c.method_5682() != null) safely("任務の呪霊の死", () -> MissionCurses.onCurseDeath(c.method_5682(), c));
			else if (e instanceof MissionMob && e.method_5682() != null) safely("任務の目標の死", () -> MissionCurses.onNpcDeath(e.method_5682(), e));
		});
		ServerPlayerEvents.AFTER_RESPAWN.register((oldP, newP, alive) -> {
			// A non-member who respawns inside the plot world is queued as a stray and moved out
			// after one tick of waiting.
			if (newP.method_51469().method_27983() == Plots.WORLD && memberOf(newP.method_5667()) == null) queue(newP, null, true, 1);
			Terminal.afterRespawn(newP);
		});
		ServerPlayConnectionEvents.JOIN.register((h, s, server) -> onJoin(h.field_14140));
		ServerPlayConnectionEvents.DISCONNECT.register((h, server) -> onDisconnect(server, h.field_14140));
		// Entering the plot world runs the guard in onEnterWorld. Arriving from the domain world
		// also marks the player for a snap back into their mission.
		ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((p, from, to) -> {
			if (to.method_27983() == Plots.WORLD) {
				onEnterWorld(p);
				if (from.method_27983() == DomainManager.WORLD) snapLater(p);
			}
		});
		// Non-player entities only get the snap, for example mission curses coming back out of a
		// domain.
		ServerEntityWorldChangeEvents.AFTER_ENTITY_CHANGE_WORLD.register((orig, neu, from, to) -> {
			if (to.method_27983() == Plots.WORLD && from.method_27983() == DomainManager.WORLD) snapLater(neu);
		});
		ServerEntityEvents.ENTITY_LOAD.register(Missions::onEntityLoad);
		ServerLifecycleEvents.SERVER_STARTING.register(s -> safely("起動の掃除", () -> Plots.onStarting(s)));
		ServerLifecycleEvents.SERVER_STARTED.register(s -> safely("起動の片付け", () -> Plots.onStarted(s)));
		ServerLifecycleEvents.SERVER_STARTED.register(s -> safely("型紙の先読み", () -> Plots.warmTemplates(s)));
		// Drops cached stage and cine data after a data pack reload so they are read again from
		// the new data.
		ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((s, rm, ok) -> {
			StageData.clear();
			CineData.clear();
		});
		// Stopping suspends or lifts missions while the worlds still exist. After the server has
		// stopped, clear wipes every static map.
		ServerLifecycleEvents.SERVER_STOPPING.register(Missions::stopAll);
		ServerLifecycleEvents.SERVER_STOPPED.register(s -> clear());
	}

	/**
	 * Missions run only when the MISSIONS game rule is on. In a test JVM they stay off unless
	 * testOverride is set.
	 */
	public static boolean active(@Nullable MinecraftServer server) {
		if (server == null) return false;
		if (SurvivalModule.TEST_JVM && !SurvivalModule.testOverride) return false;
		return server.method_3767().method_8355(SurvivalModule.MISSIONS);
	}

	/**
	 * Converts the retreat hold from seconds at 20 ticks per second, with a floor of 1. For
	 * example, 2.5 s gives 50 ticks, and 0 s still gives 1.
	 */
	public static int holdTicks() { return Math.max(1, Math.round(CONFIG.retreatHoldSec * 20f)); }

	/**
	 * Rounds seconds to ticks and clamps negatives to 0. For example, 0.26 s gives round(5.2) = 5.
	 */
	static int ticks(float sec) { return Math.max(0, Math.round(sec * 20f)); }

	/**
	 * Uses maxActiveServer when method_3816 is true, otherwise maxActiveSingle.
	 */
	public static int maxActive(MinecraftServer server) { return server.method_3816() ? CONFIG.maxActiveServer : CONFIG.maxActiveSingle; }

	/**
	 * Decides whether members are immune to damage. A frozen mission always protects them. In FOLD
	 * and GRACE they are protected unless the result is SUCCESS with successGuard off.
	 */
	static boolean guarded(Mission m, long now) {
		if (m.frozen(now)) return true;
		if (m.phase != Mission.Phase.FOLD && m.phase != Mission.Phase.GRACE) return false;
		return m.result != Mission.Result.SUCCESS || CONFIG.successGuard;
	}

	/**
	 * Credits the responsible player with a contribution at now, which fixPayees and
	 * touchObjective read. Players not in the roster, or a null player, are ignored.
	 */
	static void contributed(Mission m, @Nullable class_1657 who, long now) {
		if (who == null) return;
		Mission.Member mem = m.member(who.method_5667());
		if (mem != null) mem.lastContrib = now;
	}


	public static @Nullable Mission memberOf(UUID u) { return BY_MEMBER.get(u); }

	public static List<Mission> active() { return List.copyOf(ACTIVE.values()); }

	public static @Nullable Mission get(UUID id) { return ACTIVE.get(id); }

	/**
	 * True if at least one mission still has members and is neither DONE nor SUSPENDED.
	 */
	public static boolean anyRunning() {
		for (Mission m : ACTIVE.values())
			if (m.phase != Mission.Phase.DONE && m.phase != Mission.Phase.SUSPENDED && !m.roster.isEmpty()) return true;
		return false;
	}

	/**
	 * Moves a member from the roster to gone and records the reason in left. It also unmaps the
	 * member. It does not settle rewards or teleport, so each caller does that itself.
	 */
	private static void unlist(Mission m, Mission.Member mb, Mission.Left why) {
		m.roster.remove(mb.id);
		BY_MEMBER.remove(mb.id);
		m.left.put(mb.id, why);
		m.gone.put(mb.id, mb);
	}

	/**
	 * Counts a member as inside only while the inside flag is set and they are in the plot world
	 * or in a domain opened from this mission's plot.
	 */
	public static boolean insideAny(class_3222 p) {
		Mission m = BY_MEMBER.get(p.method_5667());
		Mission.Member mem = m == null ? null : m.member(p.method_5667());
		if (mem == null || !mem.inside) return false;
		return p.method_51469().method_27983() == Plots.WORLD || inDomainOf(p, m);
	}

	/**
	 * True when the entity is in the domain world, in a domain whose origin is the plot world and
	 * whose center lies within this mission's plot.
	 */
	static boolean inDomainOf(class_1297 p, Mission m) {
		if (p.method_37908().method_27983() != DomainManager.WORLD) return false;
		DomainManager.Domain d = DomainManager.of(p);
		return d != null && d.origin.method_27983() == Plots.WORLD && m.plot.contains(d.center);
	}


	public enum Refuse { OFF, UNKNOWN_TYPE, TOO_MANY, NO_WORLD, NOBODY }

	/**
	 * The start methods return either a mission with a null refuse or a refuse with a null
	 * mission. skipped lists the given players who were not taken.
	 */
	public record Start(@Nullable Mission mission, @Nullable Refuse refuse, List<class_3222> skipped) { }

	/**
	 * Per-player terms copied onto the Member in start. The vows of all accepts are OR-ed together
	 * into the mission.
	 */
	public record Accept(int slot, long seed, long day, boolean storyFirst, float payMul, int vows) {
		public Accept(int slot, long seed, long day, boolean storyFirst, float payMul) { this(slot, seed, day, storyFirst, payMul, 0); }
	}

	/**
	 * Uses grade 0 and a seed drawn from the random source of the world returned by method_30002.
	 */
	public static Start start(MinecraftServer server, Collection<class_3222> players, String type) {
		return start(server, players, type, 0, server.method_30002().method_8409().method_43055());
	}

	/**
	 * type is either a mission kind name or a site id from Stage.SITES. For example, "bare" gives
	 * kind BARE at site "bare", and any other site id gives EXORCISE at that site. Unknown names
	 * are refused without generating anything.
	 */
	public static Start start(MinecraftServer server, Collection<class_3222> players, String type,
							  int grade, long seed) {
		MissionSpec.Kind kind = MissionSpec.Kind.of(type);
		String site = "haikyo";
		if (kind == null) {
			if (!Stage.SITES.containsKey(type)) return new Start(null, Refuse.UNKNOWN_TYPE, new ArrayList<>());
			kind = type.equals("bare") ? MissionSpec.Kind.BARE : MissionSpec.Kind.EXORCISE;
			site = type;
		}
		return start(server, players, MissionGen.generate(kind, grade, seed, site), Map.of());
	}

	/**
	 * The checks run from cheapest to costliest: rule off, stage build, active cap, eligible
	 * players, and finally plot allocation. This order means no plot is taken for a start that
	 * would be refused anyway.
	 */
	public static Start start(MinecraftServer server, Collection<class_3222> players, MissionSpec spec,
							  Map<UUID, Accept> accepts) {
		List<class_3222> skipped = new ArrayList<>();
		if (!active(server)) return new Start(null, Refuse.OFF, skipped);
		Stage stage = Stage.create(server, spec);
		if (stage == null) return new Start(null, Refuse.UNKNOWN_TYPE, skipped);
		if (ACTIVE.size() >= maxActive(server)) return new Start(null, Refuse.TOO_MANY, skipped);

		List<class_3222> eligible = new ArrayList<>();
		// Players must be alive, not already in a mission, outside the plot worlds and not in a
		// domain. Duplicates and everyone else go to skipped.
		for (class_3222 p : players) {
			if (p.method_5805() && !p.method_31481() && BY_MEMBER.get(p.method_5667()) == null
				&& Plots.outside(p.method_51469()) && DomainManager.of(p) == null && !eligible.contains(p)) eligible.add(p);
			else skipped.add(p);
		}
		if (eligible.isEmpty()) return new Start(null, Refuse.NOBODY, skipped);

		Plot plot = Plots.allocate(server, stage);
		if (plot == null) return new Start(null, Refuse.NO_WORLD, skipped);

		Mission m;
		// If constructing or planning throws, the plot that was just allocated is released, so a
		// failed start does not hold a slot.
		try {
			m = new Mission(UUID.randomUUID(), plot, stage, spec, server.method_3780());
			MissionCurses.plan(m);
		} catch (RuntimeException e) {
			net.quatero.Quatero.LOG.error("{} の任務を作れなかった（区画 {} を返す）", spec, plot, e);
			Plots.release(server, plot);
			return new Start(null, Refuse.UNKNOWN_TYPE, skipped);
		}
		// Members are mapped now but stay where they are while the curtain runs. descend teleports
		// them in once dur ticks have passed.
		for (class_3222 p : eligible) {
			Mission.Member mem = new Mission.Member(p.method_5667());
			Accept a = accepts.get(p.method_5667());
			if (a != null) {
				mem.slot = a.slot();
				mem.seed = a.seed();
				mem.day = a.day();
				mem.storyFirst = a.storyFirst();
				mem.payMul = a.payMul();
			}
			m.roster.put(p.method_5667(), mem);
			BY_MEMBER.put(p.method_5667(), m);
			MissionNet.curtain(p, 0, ticks(CONFIG.curtainSec));
			// Board, EXAM and TRAIT missions push their site onto each member's recent-site list.
			if (spec.kind.board() || spec.kind == MissionSpec.Kind.EXAM || spec.kind == MissionSpec.Kind.TRAIT) rememberSite(p, spec.site);
		}
		int vows = 0;
		for (Accept a : accepts.values()) vows |= a.vows();
		// The union of every accept's vows is applied only when Vows.allowed accepts this spec.
		if (vows != 0 && Vows.allowed(spec)) Vows.begin(m, vows, server.method_30002().method_8409().method_43055());
		// The mission is registered last, so every refusal or failure above leaves no entry in
		// ACTIVE.
		ACTIVE.put(m.id, m);

		net.quatero.Quatero.LOG.info("{} を始めた（名簿 {}・{}{}）", m, names(server, m.roster.keySet()), spec, m.vows == 0 ? "" : "・縛り " + m.vows);
		return new Start(m, null, skipped);
	}

	/**
	 * Keeps a most-recent-first list capped at 8 entries, and duplicates are allowed. Players
	 * without a Progress attachment are skipped.
	 */
	static void rememberSite(class_3222 p, String site) {
		Progress pr = p.getAttached(SurvivalModule.PROGRESS);
		if (pr == null) return;
		pr.rsite.add(0, site);
		while (pr.rsite.size() > 8) pr.rsite.remove(pr.rsite.size() - 1);
	}


	/**
	 * Runs once per server tick. Each mission is isolated: one that throws is aborted through
	 * lift, and if lift throws too, forget at least drops it from the maps.
	 */
	public static void tick(MinecraftServer server) {
		safely("区画の仕事", () -> Plots.tick(server));

		// Iterates over a copy because lift and forget remove entries from ACTIVE during the loop.
		for (Mission m : new ArrayList<>(ACTIVE.values())) {
			try {
				tick(server, m);
			} catch (RuntimeException e) {
				net.quatero.Quatero.LOG.error("{} の処理で失敗した（閉じる）", m, e);
				try {
					m.result = Mission.Result.ABORT;
					lift(server, m);
				} catch (RuntimeException e2) {
					net.quatero.Quatero.LOG.error("{} を閉じられなかった", m, e2);
					forget(m);
				}
			}
		}

		safely("外へ出す人", () -> pending(server));
		safely("領域から戻った実体", () -> snaps(server));
		safely("取り残された実体", () -> discardStrays(server));
		// The plot-world sweep for unlisted players runs once every 20 ticks. The other queues are
		// drained on every tick.
		if (server.method_3780() % 20 == 0) safely("任務の次元の見回り", () -> strays(server));
		safely("申し出", () -> Offer.tick(server));
		safely("パーティーの呼びかけ", () -> PartyCall.tick(server));
	}

	/**
	 * Runs r and logs any RuntimeException instead of rethrowing it. Returns false and counts the
	 * failure when r throws.
	 */
	public static boolean safely(String what, Runnable r) {
		try {
			r.run();
			return true;
		} catch (RuntimeException e) {
			failures++;
			net.quatero.Quatero.LOG.error("{} の処理で失敗した（続ける）", what, e);
			return false;
		}
	}

	/**
	 * Suspended missions do not age. A mission that reaches DONE outside lift is dropped by forget
	 * on its next tick.
	 */
	private static void tick(MinecraftServer server, Mission m) {
		if (m.phase == Mission.Phase.SUSPENDED) { suspended(server, m); return; }
		m.age++;
		m.phaseAge++;
		switch (m.phase) {
			case DESCEND -> descend(server, m);
			case RUN -> run(server, m);
			case FOLD -> fold(server, m);
			case GRACE -> grace(server, m);
			case DONE -> forget(m);
			default -> {}
		}
	}


	/**
	 * Members wait outside while the curtain plays. A member who goes offline, dies, is hurt since
	 * the start, moves into a plot world or opens a domain is cancelled with an ABORT settlement.
	 */
	private static void descend(MinecraftServer server, Mission m) {
		int dur = ticks(CONFIG.curtainSec);
		int maxDur = Math.max(dur, ticks(CONFIG.curtainMaxSec));

		for (Mission.Member mem : new ArrayList<>(m.roster.values())) {
			class_3222 p = server.method_3760().method_14602(mem.id);
			boolean hurt = p != null && p.method_5805() && mem.lastHurt >= m.startTick;
			// still waiting outside, unhurt and not in a domain
			boolean ready = p != null && p.method_5805() && mem.lastHurt < m.startTick
				&& Plots.outside(p.method_51469()) && DomainManager.of(p) == null;
			if (ready) continue;
			cancel(server, m, mem, p, hurt);
		}

		// The mission aborts if everyone was cancelled, which returns the plot before it is used.
		if (m.roster.isEmpty()) {
			net.quatero.Quatero.LOG.info("{}：帳が下りる途中で名簿が空になった（取り消し）", m);
			m.result = Mission.Result.ABORT;
			lift(server, m);
			return;
		}

		// Sends the transition once, 10 ticks before the curtain ends. For example, curtainSec 3
		// gives dur 60, so it fires at phaseAge 50, with a floor of 1.
		int half = Math.max(1, dur - 10);
		if (m.phaseAge == half) for (class_3222 p : online(server, m)) MissionNet.transition(p);

		if (m.plot.failed) {
			net.quatero.Quatero.LOG.error("{}：区画の建築が失敗したので取りやめにした", m);
			for (class_3222 p : online(server, m)) {
				MissionNet.curtain(p, 2, 10);
				p.method_7353(class_2561.method_43471("msg.quatero.msn.buildFailed"), false);
			}
			m.result = Mission.Result.ABORT;
			lift(server, m);
			return;
		}

		// If the plot is still unbuilt after dur, the wait is extended up to maxDur and the
		// transition is re-sent when (phaseAge - dur) % 60 == 59. After that the remaining build
		// is forced.
		if (m.phaseAge < dur) return;
		if (!Plots.ready(m.plot)) {
			if (m.phaseAge < maxDur) {
				if ((m.phaseAge - dur) % 60 == 59)
					for (class_3222 p : online(server, m)) MissionNet.transition(p);
				return;
			}
			Plots.finishBuild(server, m.plot);
			m.forcedBuild = true;
			net.quatero.Quatero.LOG.warn("{}：暗転の上限 {} 秒で置き終わらなかったので、残りをその場で置いた", m, CONFIG.curtainMaxSec);
		}
		enter(server, m);
	}

	/**
	 * Removes a member before entry and settles them as ABORT. p may be null, as it is for a
	 * player who went offline.
	 */
	private static void cancel(MinecraftServer server, Mission m, Mission.Member mem, @Nullable class_3222 p,
							   boolean hurt) {
		unlist(m, mem, Mission.Left.CANCELLED);
		Rewards.settle(server, m, mem, Rewards.Outcome.ABORT);
		if (p != null) {
			MissionNet.curtain(p, 2, 10);
			if (hurt) p.method_7353(class_2561.method_43471("msg.quatero.msn.cancelHurt"), false);
		}
	}

	/**
	 * Teleports every online member into the plot and switches the mission to RUN. It aborts if
	 * the plot world is not loaded.
	 */
	private static void enter(MinecraftServer server, Mission m) {
		class_3218 pw = server.method_3847(Plots.WORLD);
		if (pw == null) {
			m.result = Mission.Result.ABORT;
			lift(server, m);
			return;
		}
		List<? extends class_2382> entries = m.stage.entries(m.plot);
		float yaw = m.stage.entryYaw(m.plot);
		int i = 0;
		// partySize counts the players who actually enter. Curses are planned again for parties
		// larger than one, since start planned them before this count was known.
		m.partySize = Math.max(1, online(server, m).size());
		if (m.partySize > 1) MissionCurses.plan(m);
		for (class_3222 p : online(server, m)) {
			Mission.Member mem = m.member(p.method_5667());
			// Entry points are used in turn. For example, with 3 entries and 4 players the indexes
			// are 0, 1, 2, 0. With no entries, everyone uses entryPos.
			class_243 e = entries.isEmpty() ? m.entryPos() : class_243.method_24955(entries.get(i % entries.size()));
			i++;
			p.method_5848();
			p.method_5772();
			((net.quatero.survival.mixin.PlayerShoulderInvoker) (Object) p).quatero$dropShoulderEntities();
			// The return point is taken before the teleport and kept both as an attachment and on
			// the member, so sendHome and resume can use either.
			DomainManager.Return ret = new DomainManager.Return(
				p.method_51469().method_27983().method_29177().toString(), p.method_23317(), p.method_23318(), p.method_23321());
			p.setAttached(SurvivalModule.MISSION_RETURN, ret);
			mem.ret = ret;
			Plots.teleport(p, pw, e, yaw, 0f);
			mem.inside = true;
			// Captures the mode after the teleport as the baseline for changedMode.
			mem.mode = p.field_13974.method_14257();
			MissionNet.enter(p, m);
			Rewards.entered(p, m);
		}
		m.plot.state = Plot.State.USE;
		m.phase = Mission.Phase.RUN;
		m.phaseAge = 0;
		// Group 'a' spawns on entry. BARE missions also mark 'b' as spawned so it never triggers.
		MissionCurses.spawnGroup(pw, m, 'a');
		MissionTasks.place(pw, m);
		BossCine.onEnter(server, m);
		if (m.spec.kind == MissionSpec.Kind.BARE) m.spawnedGroups.add('b');
		net.quatero.Quatero.LOG.info("{}：帳が下りた（{} 人・呪霊 {}）", m, i, m.curses.size());
	}


	private static void run(MinecraftServer server, Mission m) {
		// A result requested while the mission is running is applied at the start of the next
		// tick, before any member handling.
		if (m.pendingResult != null) { Mission.Result r = m.pendingResult; m.pendingResult = null; end(server, m, r); return; }
		class_3218 pw = server.method_3847(Plots.WORLD);
		boolean paused = m.frozen(server.method_3780());
		BossCine cine = BossCine.of(server, m);
		boolean cinemat = cine != null && cine.freezing();

		for (Mission.Member mem : new ArrayList<>(m.roster.values())) {
			class_3222 p = server.method_3760().method_14602(mem.id);
			// An offline member without the away mark from onDisconnect is removed at once. A
			// marked member is removed only after the grace period: hostAwayTicks raw ticks for a
			// host, reconnectGraceSec seconds for others.
			if (p == null) {
				long grace = mem.host ? (long) CONFIG.hostAwayTicks : ticks(CONFIG.reconnectGraceSec);
				if (!mem.away || server.method_3780() - mem.awayAt >= grace) away(server, m, mem);
				continue;
			}
			// A member who returns within the grace period gets the mission UI and the cinematic
			// state sent again.
			if (mem.away) {
				mem.away = false;
				net.quatero.Quatero.LOG.info("{}：{} が戻った（続きから）", m, p.method_5477().getString());
				MissionNet.enter(p, m);
				MissionNet.hud(p, m, true);
				BossCine.onRejoin(server, m, p);
			}
			if (!p.method_5805()) continue;
			// A living member in the plot world who changed mode is downed. Otherwise they are
			// kept inside the plot, and during a pause or cinematic the retreat countdown is
			// suspended. A member who leaves the plot world for anywhere except their mission's
			// domain has escaped.
			if (p.method_51469() == pw && changedMode(mem, p)) modeDowned(server, m, mem, p);
			else if (p.method_51469() == pw) {
				Plots.confine(p, m.plot, m.entryPos());
				if (paused) hold(p, mem);
				else if (cinemat) { if (mem.edgeTicks > 0) { mem.edgeTicks = 0; sendEdge(p, mem, -1, holdTicks()); } }
				else {
					edge(server, m, mem, p);
					Vows.tick(m, mem, p);
				}
			} else if (!inDomainOf(p, m)) escaped(server, m, mem, p);
		}

		// The mission fails when no members remain.
		if (m.roster.isEmpty()) { end(server, m, Mission.Result.FAIL); return; }
		if (pw == null) return;

		// While paused, curses stay frozen. On the first unpaused tick they are unfrozen,
		// frozenUntil goes back to the Long.MIN_VALUE sentinel, and pins are cleared so the next
		// pause pins players afresh.
		if (paused) MissionCurses.freeze(pw, m, true);
		else if (m.frozenUntil != Long.MIN_VALUE) {
			MissionCurses.freeze(pw, m, false);
			m.frozenUntil = Long.MIN_VALUE;
			for (Mission.Member mem : m.roster.values()) mem.pin = null;
		}

		// The clock does not run for BARE missions, during a pause or during a cinematic. When it
		// reaches zero the mission ends as TIMEOUT.
		if (m.spec.kind != MissionSpec.Kind.BARE && !paused && !cinemat && --m.timeLeft <= 0) {
			m.timeLeft = 0;
			end(server, m, Mission.Result.TIMEOUT);
			return;
		}
		// The flags matter because timeLeft stays at 1200 or 200 for several ticks during a pause,
		// and the warning would otherwise repeat.
		if (m.timeLeft == 1200 && !m.warned60) {
			m.warned60 = true;
			for (class_3222 p : online(server, m))
				p.method_7353(class_2561.method_43471("msg.quatero.msn.time60"), true);
		}
		if (m.timeLeft == 200 && !m.warned10) {
			m.warned10 = true;
			for (class_3222 p : online(server, m))
				p.method_7353(class_2561.method_43471("msg.quatero.msn.time10"), true);
		}

		// Curse triggers and spawn flushing run every 10 ticks, and patrols run on their
		// configured period. Both are skipped during cinematics.
		if (m.age % 10 == 0 && !cinemat) {
			MissionCurses.triggers(server, pw, m);
			MissionCurses.flush(pw, m);
		}
		MissionArena.tick(server, pw, m);
		if (cine != null) cine.tick(server, pw);
		if (m.age % Math.max(1, CONFIG.patrolTicks) == 0 && !cinemat) MissionCurses.patrol(server, pw, m);
		if (!paused && !cinemat) MissionTasks.tick(server, pw, m);
		if (m.partySize > 1 && m.age % 20 == 0) touchObjective(server, m);
		if (m.age % 10 == 0) for (class_3222 p : online(server, m)) MissionNet.hud(p, m, false);
	}

	/**
	 * Credits party members standing near the living objective entity, which is looked up in both
	 * the plot world and the domain world. The comparison uses squared distance, so a radius of 6
	 * admits players within 6 blocks, with 36 compared to method_5858. Only players in the
	 * objective's world who pass the method_7325 check are credited.
	 */
	private static void touchObjective(MinecraftServer server, Mission m) {
		if (m.objective == null) return;
		class_1297 obj = null;
		for (class_3218 w : new class_3218[] {server.method_3847(Plots.WORLD), server.method_3847(DomainManager.WORLD)})
			if (w != null && obj == null) obj = w.method_14190(m.objective);
		if (obj == null || !obj.method_5805()) return;
		double r2 = Math.max(0f, CONFIG.partyTouchRadius);
		var dim = obj.method_37908();
		for (class_3222 p : online(server, m))
			if (p.method_5805() && !p.method_7325() && p.method_37908() == dim && p.method_5858(obj) <= r2 * r2) {
				Mission.Member mem = m.member(p.method_5667());
				if (mem != null) mem.lastContrib = server.method_3780();
			}
	}


	/**
	 * Counts only a change into field_9220 or field_9219. Other mode changes are ignored.
	 */
	static boolean changedMode(Mission.Member mb, class_3222 p) {
		class_1934 now = p.field_13974.method_14257();
		return now != mb.mode && (now == class_1934.field_9220 || now == class_1934.field_9219);
	}

	/**
	 * A position is at the edge when it lies within a horizontal circle around the center of an
	 * open exit block and within the vertical band. For example, with r 3, an exit at (10,64,20)
	 * and pos (11.5,65,21.5): dx 1, dz 1, 2 <= 9, and dy 1 must be within the height.
	 */
	public static boolean atEdge(Mission m, class_243 pos) {
		float r = CONFIG.retreatEdgeRadius;
		float vy = CONFIG.retreatEdgeHeight;
		for (class_2338 ex : m.openExits()) {
			double dx = pos.field_1352 - (ex.method_10263() + 0.5);
			double dz = pos.field_1350 - (ex.method_10260() + 0.5);
			if (dx * dx + dz * dz <= r * r && Math.abs(pos.field_1351 - ex.method_10264()) <= vy) return true;
		}
		return false;
	}

	/**
	 * Pins the member at the first paused tick. After that, any drift of more than 0.1 blocks
	 * (squared distance 0.01) teleports them back to the pin. Pausing also resets any retreat
	 * countdown.
	 */
	private static void hold(class_3222 p, Mission.Member mb) {
		if (mb.edgeTicks > 0) { mb.edgeTicks = 0; sendEdge(p, mb, -1, holdTicks()); }
		if (p.method_7325()) return;
		if (mb.pin == null) { mb.pin = p.method_19538(); return; }
		if (p.method_19538().method_1025(mb.pin) > 0.01) {
			p.field_13987.method_14363(mb.pin.field_1352, mb.pin.field_1351, mb.pin.field_1350, p.method_36454(), p.method_36455());
			p.method_18799(class_243.field_1353);
			p.field_6037 = true;
			p.field_6017 = 0f;
		}
	}

	/**
	 * Runs the retreat countdown. Standing at an exit for hold consecutive ticks without being
	 * hurt retreats the member. For example, with hold 60 that is 3 seconds. Leaving the edge
	 * resets the countdown with the -1 signal. A hit after edgeFrom cancels it with -2.
	 */
	private static void edge(MinecraftServer server, Mission m, Mission.Member mb, class_3222 p) {
		int hold = holdTicks();
		long now = server.method_3780();
		if (!atEdge(m, p.method_19538())) {
			if (mb.edgeTicks > 0) { mb.edgeTicks = 0; sendEdge(p, mb, -1, hold); }
			return;
		}
		if (mb.edgeTicks == 0) {
			// A countdown cannot start on the same tick the member was hurt.
			if (mb.lastHurt >= now) return;
			mb.edgeFrom = now;
		} else if (mb.lastHurt >= mb.edgeFrom) {
			mb.edgeTicks = 0;
			sendEdge(p, mb, -2, hold);
			p.method_7353(class_2561.method_43471("msg.quatero.msn.retreatHurt"), true);
			return;
		}
		mb.edgeTicks++;
		sendEdge(p, mb, mb.edgeTicks, hold);
		if (mb.edgeTicks >= hold) retreat(server, m, mb, p, Mission.Left.RETREAT);
	}

	/**
	 * Skips sending when the value has not changed, so the client is not sent the same countdown
	 * state again.
	 */
	private static void sendEdge(class_3222 p, Mission.Member mb, int v, int hold) {
		if (mb.sentEdge == v) return;
		mb.sentEdge = v;
		MissionNet.retreat(p, v, hold);
	}

	/**
	 * The member is settled as FAIL before being sent home, so the report can be passed to the
	 * leave message. The lower-cased reason name becomes the leave id.
	 */
	public static void retreat(MinecraftServer server, Mission m, Mission.Member mb, class_3222 p,
							   Mission.Left why) {
		unlist(m, mb, why);
		Rewards.Report r = Rewards.settle(server, m, mb, Rewards.Outcome.FAIL);
		sendHome(server, m, mb, p, why.name().toLowerCase(java.util.Locale.ROOT), r);
		p.method_7353(class_2561.method_43471("msg.quatero.msn.retreat"), false);
		net.quatero.Quatero.LOG.info("{}：{} が撤退した（{}）", m, p.method_5477().getString(), why);
	}

	/**
	 * Inventory is dropped into the plot first, so it stays behind like a death. Settlement is
	 * FAIL.
	 */
	static void modeDowned(MinecraftServer server, Mission m, Mission.Member mb, class_3222 p) {
		int dropped = Drops.dropAll(p, m);
		unlist(m, mb, Mission.Left.GAMEMODE);
		Rewards.Report r = Rewards.settle(server, m, mb, Rewards.Outcome.FAIL);
		sendHome(server, m, mb, p, "gamemode", r);
		p.method_7353(class_2561.method_43471("msg.quatero.msn.retreatMode"), false);
		net.quatero.Quatero.LOG.info("{}：{} が任務の間に遊び方を変えた（倒れた扱い。持ち物 {} 個を区画に落とした）", m, p.method_5477().getString(), dropped);
	}

	/**
	 * The player is already outside, so nothing is teleported. Only the return attachment and the
	 * member state are cleared, with a FAIL settlement.
	 */
	private static void escaped(MinecraftServer server, Mission m, Mission.Member mb, class_3222 p) {
		unlist(m, mb, Mission.Left.ESCAPED);
		mb.inside = false;
		p.removeAttached(SurvivalModule.MISSION_RETURN);
		Rewards.Report r = Rewards.settle(server, m, mb, Rewards.Outcome.FAIL);
		MissionTasks.leaving(p);
		MissionNet.leave(p, m, "escaped", r);
		net.quatero.Quatero.LOG.warn("{}：{} が任務のコードを通らずに {} へ出た（撤退として外した）",
			m, p.method_5477().getString(), p.method_51469().method_27983().method_29177());
	}

	/**
	 * A non-host who disconnects mid-combat is treated as dead and loses whatever Custody holds.
	 * Everyone else is recorded as AWAY. Both cases settle as FAIL.
	 */
	private static void away(MinecraftServer server, Mission m, Mission.Member mb) {
		if (mb.combat && !mb.host) {
			Custody.lose(server, m, mb);
			unlist(m, mb, Mission.Left.DIED);
			mb.inside = false;
			Rewards.settle(server, m, mb, Rewards.Outcome.FAIL);
			net.quatero.Quatero.LOG.info("{}：{} が戦いの最中に切断して戻らなかった（倒れたのと同じ）", m, mb.id);
			return;
		}
		unlist(m, mb, Mission.Left.AWAY);
		Rewards.settle(server, m, mb, Rewards.Outcome.FAIL);
		net.quatero.Quatero.LOG.info("{}：{} が切断した（撤退として外した）", m, mb.id);
	}


	/**
	 * In DESCEND, everyone is cancelled with ABORT and the mission is lifted. A SUSPENDED mission
	 * is lifted directly, and lift settles the remaining roster with r. Calls in FOLD, GRACE or
	 * DONE do nothing, so ending twice is harmless. From RUN, the mission moves to FOLD, where
	 * members stay guarded until the lift.
	 */
	public static void end(MinecraftServer server, Mission m, Mission.Result r) {
		if (m.phase == Mission.Phase.DESCEND || m.phase == Mission.Phase.SUSPENDED) {
			if (m.phase == Mission.Phase.DESCEND)
				for (Mission.Member mem : new ArrayList<>(m.roster.values())) {
					class_3222 p = server.method_3760().method_14602(mem.id);
					cancel(server, m, mem, p, false);
				}
			m.result = r;
			lift(server, m);
			return;
		}
		if (m.phase != Mission.Phase.RUN) return;
		m.result = r;
		BossCine.stop(server, m);
		MissionTasks.release(server, m);
		if (r == Mission.Result.SUCCESS) fixPayees(server, m);
		m.phase = Mission.Phase.FOLD;
		m.phaseAge = 0;
		for (Mission.Member mem : m.roster.values()) mem.edgeTicks = 0;
		int folded = foldDomains(server, m);
		int dusted = 0;
		// On success with successGuard, the remaining curses are turned to dust. On other results
		// they are frozen.
		if (r == Mission.Result.SUCCESS && CONFIG.successGuard) dusted = MissionCurses.dustAll(server, m);
		else if (r != Mission.Result.SUCCESS) {
			class_3218 pw = server.method_3847(Plots.WORLD);
			if (pw != null) MissionCurses.freeze(pw, m, true);
		}
		net.quatero.Quatero.LOG.info("{}：終わり（{}）。中で開いた領域を {} 個畳んだ・塵になった呪霊 {}", m, r.id(), folded, dusted);
		for (class_3222 p : online(server, m)) {
			MissionNet.hud(p, m, true);
			MissionNet.outcome(p, m, r);
		}
	}

	/**
	 * Only parties larger than one use a payee list. A member qualifies when present (online and
	 * alive, or offline but marked away) and when they contributed within payContributionSec, or
	 * when Parties.broken("contrib") holds. Because && binds tighter than ||, that override alone
	 * is enough. For example, with a window of 600 ticks, now 10000 and lastContrib 9500, the gap
	 * of 500 qualifies.
	 */
	static void fixPayees(MinecraftServer server, Mission m) {
		m.payees.clear();
		m.payeesFixed = m.partySize > 1;
		if (!m.payeesFixed) return;
		long now = server.method_3780();
		long contribTicks = ticks(CONFIG.payContributionSec);
		for (Mission.Member mem : m.roster.values()) {
			class_3222 p = server.method_3760().method_14602(mem.id);
			boolean here = p == null ? mem.away : p.method_5805();
			boolean helped = mem.lastContrib != Long.MIN_VALUE && now - mem.lastContrib <= contribTicks || Parties.broken("contrib");
			if (here && helped) m.payees.add(mem.id);
		}
		net.quatero.Quatero.LOG.info("{}：組の払う条件を満たした人 {}/{}", m, m.payees.size(), m.roster.size());
	}

	/**
	 * From RUN, end moves the mission to FOLD and the second check lifts it in the same call. From
	 * DESCEND or SUSPENDED, end has already lifted it to DONE.
	 */
	public static void abortNow(MinecraftServer server, Mission m) {
		if (m.phase == Mission.Phase.RUN || m.phase == Mission.Phase.DESCEND || m.phase == Mission.Phase.SUSPENDED)
			end(server, m, Mission.Result.ABORT);
		if (m.phase == Mission.Phase.FOLD || m.phase == Mission.Phase.GRACE) lift(server, m);
	}

	/**
	 * Every result other than SUCCESS and ABORT, such as TIMEOUT or RETREAT, maps to a FAIL
	 * outcome.
	 */
	static Rewards.Outcome outcome(Mission.Result r) {
		return switch (r) {
			case SUCCESS -> Rewards.Outcome.SUCCESS;
			case ABORT -> Rewards.Outcome.ABORT;
			default -> Rewards.Outcome.FAIL;
		};
	}

	/**
	 * Gathers the domains owned or occupied by each member, plus the domain of any entity in the
	 * domain world, when the domain was opened inside this plot. The set removes duplicates.
	 * Returns the count reported by DomainManager.fold.
	 */
	static int foldDomains(MinecraftServer server, Mission m) {
		Set<DomainManager.Domain> domains = new LinkedHashSet<>();
		for (UUID u : m.roster.keySet()) {
			addIfInside(domains, DomainManager.owned(u), m);
			addIfInside(domains, DomainManager.of(u), m);
		}
		class_3218 dw = server.method_3847(DomainManager.WORLD);
		if (dw != null) for (class_1297 e : dw.method_27909()) addIfInside(domains, DomainManager.of(e), m);
		class_3218 pw = server.method_3847(Plots.WORLD);
		return DomainManager.fold(server, domains, a -> a.world() == pw && m.plot.contains(a.center()));
	}

	private static void addIfInside(Set<DomainManager.Domain> set, @Nullable DomainManager.Domain d, Mission m) {
		if (d != null && d.origin.method_27983() == Plots.WORLD && m.plot.contains(d.center)) set.add(d);
	}

	/**
	 * Waits for online members to come back to the plot world from folded domains, for at most
	 * domainFoldWaitTicks. A null result is treated as FAIL, and ABORT gets no grace.
	 */
	private static void fold(MinecraftServer server, Mission m) {
		boolean allBack = true;
		for (class_3222 p : online(server, m))
			if (p.method_51469().method_27983() != Plots.WORLD) allBack = false;
		// give players still inside a domain some time to be folded back
		if (!allBack && m.phaseAge < CONFIG.domainFoldWaitTicks) return;
		m.phase = Mission.Phase.GRACE;
		m.phaseAge = 0;
		Mission.Result result = m.result == null ? Mission.Result.FAIL : m.result;
		m.grace = switch (result) {
			case SUCCESS -> ticks(CONFIG.successLiftSec);
			case ABORT -> 0;
			default -> ticks(CONFIG.failLiftSec);
		};
	}

	private static void grace(MinecraftServer server, Mission m) {
		class_3218 pw = server.method_3847(Plots.WORLD);
		for (class_3222 p : online(server, m))
			if (p.method_51469() == pw && p.method_5805()) Plots.confine(p, m.plot, m.entryPos());
		if (m.phaseAge % 10 == 0) for (class_3222 p : online(server, m)) MissionNet.hud(p, m, true);
		// Post-decrement means a grace of 3 lifts on the fourth call.
		if (m.grace-- > 0) return;
		lift(server, m);
	}

	/**
	 * Settles every remaining member with the mission's outcome and sends home those still inside.
	 * Tridents are returned first, except in DESCEND where nobody entered yet. Non-members
	 * standing in the plot are then sent back, and drops are handled after that. Finally the
	 * mission is forgotten, its persisted record removed and the plot released.
	 */
	static void lift(MinecraftServer server, Mission m) {
		String why = m.result == null ? Mission.Result.ABORT.id() : m.result.id();
		class_3218 pw = server.method_3847(Plots.WORLD);
		if (pw != null && m.phase != Mission.Phase.DESCEND) returnTridents(server, pw, m);
		Rewards.Outcome result = outcome(m.result == null ? Mission.Result.ABORT : m.result);
		if (LearnTrial.is(m)) LearnTrial.release(server, m);
		for (Mission.Member mem : new ArrayList<>(m.roster.values())) {
			class_3222 p = server.method_3760().method_14602(mem.id);
			Rewards.Report rep = Rewards.settle(server, m, mem, result);
			if (p != null && mem.inside) sendHome(server, m, mem, p, why, rep);
			if (p != null && result == Rewards.Outcome.SUCCESS) Rewards.giveFinger(server, m, p);
			BY_MEMBER.remove(mem.id);
		}
		logMission(server, m);
		if (pw != null) {
			for (class_3222 p : new ArrayList<>(pw.method_18456()))
				if (p.method_5805() && m.plot.contains(p.method_19538()) && BY_MEMBER.get(p.method_5667()) == null) sendBack(server, p);
			if (m.phase != Mission.Phase.DESCEND) Drops.onLift(server, pw, m);
		}
		m.phase = Mission.Phase.DONE;
		forget(m);
		SurvivalState.get(server).removeActive(m.id.toString());
		Plots.release(server, m.plot);
		net.quatero.Quatero.LOG.info("{}：帳が上がった（{}。外れた人 {}）", m, why, m.left);
	}

	/**
	 * BARE and aborted missions are not logged. Participants are the union of the roster, gone and
	 * left. Downed counts deaths and mode changes. For example, timeTotal 6000 and timeLeft 1800
	 * give 210 seconds.
	 */
	static void logMission(MinecraftServer server, Mission m) {
		if (m.spec.kind == MissionSpec.Kind.BARE) return;
		Mission.Result result = m.result == null ? Mission.Result.ABORT : m.result;
		if (result == Mission.Result.ABORT) return;
		Set<UUID> all = new LinkedHashSet<>(m.roster.keySet());
		all.addAll(m.gone.keySet());
		all.addAll(m.left.keySet());
		int downed = 0;
		for (Mission.Left l : m.left.values()) if (l == Mission.Left.DIED || l == Mission.Left.GAMEMODE) downed++;
		int secs = Math.max(0, (m.timeTotal - m.timeLeft) / 20);
		SurvivalState.get(server).addMission(new SurvivalState.MissionLogRec(m.id.toString(), Board.day(server), m.spec.kind.id(),
			m.spec.grade, m.spec.seed, all.size(), secs, result.id(), downed, m.paidYen), Math.max(1, CONFIG.missionLogKeep));
	}

	/**
	 * A member is unmapped only while BY_MEMBER still points at this mission, so someone already
	 * mapped to another mission keeps that mapping.
	 */
	private static void forget(Mission m) {
		BossCine.BY_MISSION.remove(m.id);
		ArenaPause.SLOTS.values().removeIf(d -> d.m == m);
		ACTIVE.remove(m.id);
		for (UUID u : m.roster.keySet()) if (BY_MEMBER.get(u) == m) BY_MEMBER.remove(u);
	}

	/**
	 * Prefers the return point stored on the member and falls back to the player attachment.
	 */
	private static void sendHome(MinecraftServer server, Mission m, Mission.Member mb, class_3222 p, String why,
								 @Nullable Rewards.Report rep) {
		Plots.Target t = Plots.returnTarget(p, mb.ret != null ? mb.ret : p.getAttached(SurvivalModule.MISSION_RETURN));
		MissionNet.transition(p);
		Plots.teleport(p, t.world(), t.pos(), p.method_36454(), p.method_36455());
		p.removeAttached(SurvivalModule.MISSION_RETURN);
		mb.inside = false;
		mb.edgeTicks = 0;
		MissionTasks.leaving(p);
		MissionNet.leave(p, m, why, rep);
		MissionNet.curtain(p, 1, 40);
	}

	/**
	 * Reads the saved data of each trident entity in the plot and needs both an Owner UUID and a
	 * Trident compound. Only owners who are members, online and alive get the stack back. The
	 * entity is removed, and method_7328 is used when the inventory insert reports false.
	 */
	static int returnTridents(MinecraftServer server, class_3218 mw, Mission m) {
		int n = 0;
		for (class_1685 t : mw.method_8390(class_1685.class, m.plot.area(), e -> true)) {
			class_2487 nbt = t.method_5647(new class_2487());
			if (!nbt.method_25928("Owner") || !nbt.method_10545("Trident")) continue;
			UUID owner = nbt.method_25926("Owner");
			Mission.Member mem = m.member(owner);
			class_3222 p = server.method_3760().method_14602(owner);
			if (mem == null || p == null || !p.method_5805()) continue;
			class_1799 stack = class_1799.method_7915(nbt.method_10562("Trident"));
			if (stack.method_7960()) continue;
			t.method_31472();
			if (!p.method_31548().method_7394(stack)) p.method_7328(stack, false);
			n++;
			net.quatero.Quatero.LOG.info("{}：{} のトライデントを手元へ返した", m, p.method_5477().getString());
		}
		return n;
	}

	/**
	 * A member who dies before entering is cancelled with ABORT. Inside the mission, their drops
	 * stay in the plot and they are settled as FAIL with the died reason.
	 */
	private static void onDeath(class_3222 p) {
		Mission m = BY_MEMBER.get(p.method_5667());
		Mission.Member mem = m == null ? null : m.member(p.method_5667());
		if (mem == null) return;
		if (!mem.inside) { cancel(p.method_5682(), m, mem, p, false); return; }
		MissionTasks.leaving(p);
		Drops.onDeath(p, m);
		unlist(m, mem, Mission.Left.DIED);
		mem.inside = false;
		p.removeAttached(SurvivalModule.MISSION_RETURN);
		MissionNet.leave(p, m, "died", Rewards.settle(p.method_5682(), m, mem, Rewards.Outcome.FAIL));
		net.quatero.Quatero.LOG.info("{}：{} が中で倒れた（持ち物は区画に落ちる）", m, p.method_5477().getString());
	}

	/**
	 * Clears pending moves and guard entries for the player. Before entry the member is cancelled.
	 * Inside, they are marked away with a timestamp that run compares against the grace period.
	 */
	public static void onDisconnect(MinecraftServer server, class_3222 p) {
		PENDING.remove(p.method_5667());
		MissionGuard.ENTERED_FROM.remove(p.method_5667());
		Offer.forget(p.method_5667());
		Mission m = BY_MEMBER.get(p.method_5667());
		Mission.Member mem = m == null ? null : m.member(p.method_5667());
		if (mem == null) return;
		if (!mem.inside) { cancel(server, m, mem, null, false); return; }
		mem.away = true;
		mem.awayAt = server.method_3780();
		// Host is true only when method_3816 is false and method_19466 accepts the profile.
		mem.host = !server.method_3816() && server.method_19466(p.method_7334());
		// in combat: hurt within the last 10 seconds, or targeted by one of this mission's curses nearby
		mem.combat = mem.lastHurt != Long.MIN_VALUE && server.method_3780() - mem.lastHurt <= 200L
			|| !p.method_51469().method_8390(CurseEntity.class, p.method_5829().method_1014(32.0),
				c -> m.id.equals(c.mission()) && c.method_5805() && c.method_5968() == p).isEmpty();
		if (mem.host) {
			net.quatero.Quatero.LOG.info("{}：ホストの {} が抜けた（サーバーが止まれば中断して続きから）", m, p.method_5477().getString());
		} else {
			// Only non-hosts in combat have items taken into Custody, and away later releases or
			// loses them.
			boolean kept = mem.combat && Custody.take(server, m, p);
			net.quatero.Quatero.LOG.info("{}：{} が切断した（{} 秒の間に戻れば続き。戦いの最中 {}・持ち物を預かった {}）",
				m, p.method_5477().getString(), CONFIG.reconnectGraceSec, mem.combat, kept);
		}
	}

	/**
	 * A non-member who logs in inside the plot world is rescued, not flagged as a stray, after
	 * rescueDelayTicks.
	 */
	public static void onJoin(class_3222 p) {
		Rewards.onJoin(p);
		if (SurvivalState.get(p.method_5682()).slotsPaid.contains(LearnTrial.ledgerKey(p.method_5667()))
			&& !GenericSkills.has(p, GenericSkills.Skill.WARD)) LearnTrial.grant(p);
		Custody.onJoin(p);
		Terminal.check(p);
		if (memberOf(p.method_5667()) != null) return;
		if (p.method_51469().method_27983() != Plots.WORLD) return;
		queue(p, null, false, CONFIG.rescueDelayTicks);
	}

	/**
	 * Players carrying a return point are rescued to it. Players for whom method_7325 is true are
	 * left alone. Everyone else is ejected as a stray after 5 ticks, back to where the guard saw
	 * them enter.
	 */
	static void onEnterWorld(class_3222 p) {
		if (MissionGuard.bypassing() || memberOf(p.method_5667()) != null) return;
		if (p.getAttached(SurvivalModule.MISSION_RETURN) != null) {
			queue(p, null, false, CONFIG.rescueDelayTicks);
			return;
		}
		if (p.method_7325()) return;
		queue(p, MissionGuard.ENTERED_FROM.get(p.method_5667()), true, 5);
	}

	private static void queue(class_3222 p, @Nullable DomainManager.Return from, boolean stray, int delay) {
		PENDING.putIfAbsent(p.method_5667(), new Pending(new int[] {delay}, from, stray));
	}

	/**
	 * Moves the player out at once as a stray, dropping any queued move and using the recorded
	 * entry point.
	 */
	static void sendBack(MinecraftServer server, class_3222 p) {
		PENDING.remove(p.method_5667());
		out(server, p, MissionGuard.ENTERED_FROM.remove(p.method_5667()), true);
	}

	/**
	 * A player queued with delay d is moved on the (d+1)th drain. For example, with delay 1 the
	 * first pass takes it to 0 and the second pass moves them. Players who went offline are
	 * dropped from the queue.
	 */
	private static void pending(MinecraftServer server) {
		Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Pending> e = it.next();
			class_3222 p = server.method_3760().method_14602(e.getKey());
			if (p == null) { it.remove(); continue; }
			Pending pen = e.getValue();
			if (pen.left()[0]-- > 0) {
				// keep them still until they are moved out
				p.method_18799(class_243.field_1353);
				p.field_6037 = true;
				p.field_6017 = 0f;
				continue;
			}
			it.remove();
			// The conditions are checked again when the move happens, because the player may have
			// died, left the world or joined a mission while waiting.
			if (p.method_5805() && p.method_51469().method_27983() == Plots.WORLD && memberOf(p.method_5667()) == null) {
				if (pen.stray()) MissionGuard.ENTERED_FROM.remove(p.method_5667());
				out(server, p, pen.from(), pen.stray());
			}
		}
	}

	/**
	 * Strays return to the target built from their entry point. Rescued players use the default
	 * target for their player.
	 */
	private static void out(MinecraftServer server, class_3222 p, @Nullable DomainManager.Return from, boolean stray) {
		Plots.Target t = stray ? Plots.returnTarget(p, from) : Plots.returnTarget(p);
		MissionNet.transition(p);
		Plots.teleport(p, t.world(), t.pos(), p.method_36454(), p.method_36455());
		p.removeAttached(SurvivalModule.MISSION_RETURN);
		p.method_7353(class_2561.method_43471(stray ? "msg.quatero.msn.stray" : "msg.quatero.msn.rescued"), false);
		net.quatero.Quatero.LOG.info("{} を任務の次元から外へ出した（{}）→ {} {}",
			p.method_5477().getString(), stray ? "名簿に無い" : "救出", t.world().method_27983().method_29177(), t.pos());
	}

	/**
	 * Catches unlisted players in the plot world that the hooks missed. Those with a return
	 * attachment are rescued, the rest are treated as strays.
	 */
	private static void strays(MinecraftServer server) {
		class_3218 pw = server.method_3847(Plots.WORLD);
		if (pw == null) return;
		for (class_3222 p : new ArrayList<>(pw.method_18456()))
			if (memberOf(p.method_5667()) == null && !p.method_7325() && p.method_5805() && !PENDING.containsKey(p.method_5667()))
				queue(p, MissionGuard.ENTERED_FROM.get(p.method_5667()), p.getAttached(SurvivalModule.MISSION_RETURN) == null, 1);
	}

	/**
	 * Handles non-player entities loaded in the plot world. Entities outside every active plot are
	 * queued for discard. Mission mobs are frozen or unfrozen to match their mission's pause or
	 * suspend state.
	 */
	private static void onEntityLoad(class_1297 e, class_3218 w) {
		if (w.method_27983() != Plots.WORLD || e instanceof class_1657) return;
		if (e instanceof class_1538 bolt) bolt.method_29498(true);
		if (!Plots.activeAt(e.method_19538())) {
			DISCARD.add(e.method_5667());
		} else if (e instanceof class_1308 mob && e instanceof MissionMob mm && mm.mission() != null) {
			Mission m = ACTIVE.get(mm.mission());
			if (m != null && (m.frozenUntil != Long.MIN_VALUE || m.phase == Mission.Phase.SUSPENDED))
				MissionCurses.setFrozen(mob, true);
			else if (m != null && m.phase == Mission.Phase.RUN && mob.method_5752().contains("quatero_msn_frozen"))
				MissionCurses.setFrozen(mob, false);
		}
	}

	/**
	 * Position is checked again at discard time, so an entity that has since entered an active
	 * plot is kept.
	 */
	private static void discardStrays(MinecraftServer server) {
		if (DISCARD.isEmpty()) return;
		class_3218 pw = server.method_3847(Plots.WORLD);
		for (UUID u : DISCARD) {
			class_1297 e = pw == null ? null : pw.method_14190(u);
			if (e != null && !(e instanceof class_1657) && !Plots.activeAt(e.method_19538())) e.method_31472();
		}
		DISCARD.clear();
	}

	/**
	 * Members map through BY_MEMBER and curses through their own mission id. Only missions still
	 * in ACTIVE are recorded.
	 */
	private static void snapLater(class_1297 e) {
		UUID id = null;
		if (e instanceof class_3222 p) {
			Mission m = BY_MEMBER.get(p.method_5667());
			if (m != null) id = m.id;
		} else if (e instanceof CurseEntity c) {
			id = c.mission();
		}
		if (id != null && ACTIVE.containsKey(id)) SNAP.put(e.method_5667(), id);
	}

	/**
	 * Each returned entity that is still alive is snapped back into its mission's plot, and the
	 * queue is cleared.
	 */
	private static void snaps(MinecraftServer server) {
		if (SNAP.isEmpty()) return;
		class_3218 pw = server.method_3847(Plots.WORLD);
		for (var e : SNAP.entrySet()) {
			Mission m = ACTIVE.get(e.getValue());
			class_1297 ent = pw == null ? null : pw.method_14190(e.getKey());
			if (m != null && ent != null && ent.method_5805()) MissionCurses.snap(pw, m, ent, "領域から戻った");
		}
		SNAP.clear();
	}

	/**
	 * A pending RUN result is applied first, so that mission reaches FOLD and the switch then
	 * lifts it. DESCEND missions abort, RUN and SUSPENDED missions are persisted, and FOLD or
	 * GRACE missions are lifted. A failure on one mission is logged and the loop continues.
	 */
	public static void stopAll(MinecraftServer server) {
		SurvivalState state = SurvivalState.get(server);
		for (Mission m : new ArrayList<>(ACTIVE.values())) {
			try {
				if (m.phase == Mission.Phase.RUN && m.pendingResult != null) {
					Mission.Result r = m.pendingResult;
					m.pendingResult = null;
					end(server, m, r);
				}
				switch (m.phase) {
					case DESCEND -> end(server, m, Mission.Result.ABORT);
					case RUN, SUSPENDED -> suspend(server, m, state);
					case FOLD, GRACE -> lift(server, m);
					default -> {}
				}
			} catch (RuntimeException e) {
				net.quatero.Quatero.LOG.error("{} を止められなかった", m, e);
			}
		}
		// In-memory maps are emptied afterwards, so suspended missions survive only through their
		// persisted records.
		ACTIVE.clear();
		BY_MEMBER.clear();
		PENDING.clear();
		if (!state.clean) state.markClean();
	}

	/**
	 * Domains are folded only when the mission was running. suspendedDay is set only once, so a
	 * repeated suspend keeps the original day for the suspendKeepDays expiry.
	 */
	static void suspend(MinecraftServer server, Mission m, SurvivalState st) {
		if (m.phase == Mission.Phase.RUN) foldDomains(server, m);
		long now = Board.day(server);
		if (m.suspendedDay < 0) m.suspendedDay = now;
		st.putActive(record(m));
		m.phase = Mission.Phase.SUSPENDED;
		net.quatero.Quatero.LOG.info("{}：中断した（残り {} 秒・祓った {}/{}・名簿 {}）",
			m, m.timeLeft / 20, m.killedPts, m.totalPts, names(server, m.roster.keySet()));
	}

	/**
	 * Packs vows and variants into integers. For example, vows 5 with broken set and sealed 2
	 * gives 5 | 0x100 | 0x400 = 0x505. Variants 3 with 4 kills gives 3 | 1024 = 1027.
	 */
	static SurvivalState.MissionRec record(Mission m) {
		List<SurvivalState.MemberRec> mems = new ArrayList<>();
		for (Mission.Member mb : m.roster.values())
			mems.add(new SurvivalState.MemberRec(mb.id.toString(), mb.inside,
				mb.mode == null ? "" : mb.mode.method_8381(), Optional.ofNullable(mb.ret),
				mb.slot, mb.seed, mb.day, mb.storyFirst, mb.payMul));
		Map<String, Integer> curses = new LinkedHashMap<>();
		for (var e : m.curses.entrySet()) curses.put(e.getKey().toString(), e.getValue());
		List<SurvivalState.PendingRec> queue = new ArrayList<>();
		for (Mission.Pending pen : m.queue)
			queue.add(new SurvivalState.PendingRec(pen.type(), String.valueOf(pen.group()),
				pen.pos().method_10263(), pen.pos().method_10264(), pen.pos().method_10260(),
				pen.objective(), pen.cost(), pen.count()));
		StringBuilder spawned = new StringBuilder();
		for (char g : m.spawnedGroups) spawned.append(g);
		Map<String, String> lefts = new LinkedHashMap<>();
		for (var e : m.left.entrySet()) lefts.put(e.getKey().toString(), e.getValue().name());
		// vows: low byte the vows, bit 8 broken, bits 9+ sealed; variants: low byte the variants, then the kills
		return new SurvivalState.MissionRec(m.id.toString(), m.spec.kind.id(), m.spec.grade, m.spec.seed, m.spec.site, m.plot.slot,
			new SurvivalState.ClockRec(m.timeLeft, m.age, m.suspendedDay, m.vows | (m.vowsBroken ? 0x100 : 0)
				| (m.sealed << 9), m.variants | (m.variantKills << 8), MissionTasks.pack(m)),
			new SurvivalState.TallyRec(m.killedPts, m.kills, spawned.toString(),
				Optional.ofNullable(m.objective).map(UUID::toString), m.objectiveMax, curses, queue),
			mems, lefts);
	}

	/**
	 * If rebuilding throws, any half-registered entries for this id are removed from both maps.
	 */
	public static @Nullable Mission restore(MinecraftServer server, SurvivalState.MissionRec rec, Plot plot) {
		try {
			return restore0(server, rec, plot);
		} catch (RuntimeException e) {
			net.quatero.Quatero.LOG.error("中断した任務 {} を戻せなかった（この記録は捨てて、区画は片付ける）", rec.id(), e);
			BY_MEMBER.values().removeIf(x -> x.id.toString().equals(rec.id()));
			ACTIVE.values().removeIf(x -> x.id.toString().equals(rec.id()));
			return null;
		}
	}

	/**
	 * Rebuilds the spec from kind, grade, seed and site, with an empty site meaning "haikyo".
	 * Returns null for an unknown kind, an unbuildable stage, a bad id or an empty roster.
	 */
	private static @Nullable Mission restore0(MinecraftServer server, SurvivalState.MissionRec rec, Plot plot) {
		MissionSpec.Kind kind = MissionSpec.Kind.of(rec.kind());
		if (kind == null) return null;
		MissionSpec spec = MissionGen.generate(kind, rec.grade(), rec.seed(),
			rec.site().isEmpty() ? "haikyo" : rec.site());
		Stage st = Stage.create(server, spec);
		if (st == null) return null;
		Plots.resumeArena(server, plot, st);
		UUID id;
		try { id = UUID.fromString(rec.id()); } catch (IllegalArgumentException e) { return null; }
		Mission m = new Mission(id, plot, st, spec, server.method_3780());
		SurvivalState.ClockRec ck = rec.clock();
		// Unpacks the fields written by record. sealed takes three bits starting at bit 9. Vow bit
		// 3 halves the total time, with a floor of 20 ticks.
		m.vows = Vows.clean(ck.vows() & 0xFF);
		m.vowsBroken = (ck.vows() & 0x100) != 0;
		m.sealed = (ck.vows() >> 9) & 7;
		if ((m.vows & (1<<3)) != 0) m.timeTotal = Math.max(20, spec.timeTicks / 2);
		m.variants = ck.variants() & 0xFF;
		m.variantKills = ck.variants() >> 8;
		MissionTasks.unpack(m, ck.task());
		// Clamped to between 1 and timeTotal, so a resumed mission never starts at zero.
		m.timeLeft = Math.max(1, Math.min(m.timeTotal, ck.timeLeft()));
		m.age = ck.age();
		m.suspendedDay = ck.suspendedDay();
		m.killedPts = rec.tally().killedPts();
		m.kills = rec.tally().kills();
		for (char g : rec.tally().spawned().toCharArray()) m.spawnedGroups.add(g);
		// Entries that fail to parse as UUIDs or enum names are skipped instead of failing the
		// whole record.
		rec.tally().objective().ifPresent(s -> { try { m.objective = UUID.fromString(s); } catch (IllegalArgumentException ignored) {} });
		m.objectiveMax = rec.tally().objectiveMax();
		for (var e : rec.tally().curses().entrySet())
			try { m.curses.put(UUID.fromString(e.getKey()), e.getValue()); } catch (IllegalArgumentException ignored) {}
		for (SurvivalState.PendingRec pr : rec.tally().queue())
			m.queue.add(new Mission.Pending(pr.type(), pr.group().isEmpty() ? 'a' : pr.group().charAt(0),
				new class_2338(pr.x(), pr.y(), pr.z()), pr.objective(), pr.cost(), Math.max(1, pr.count())));
		for (SurvivalState.MemberRec mr : rec.members()) {
			UUID mid; try { mid = UUID.fromString(mr.uuid()); } catch (IllegalArgumentException e) { continue; }
			Mission.Member mb = new Mission.Member(mid);
			mb.inside = mr.inside();
			mb.mode = class_1934.method_8378(mr.mode(), null);
			mb.ret = mr.ret().orElse(null);
			mb.slot = mr.slot();
			mb.seed = mr.seed();
			mb.day = mr.day();
			mb.storyFirst = mr.storyFirst();
			mb.payMul = mr.payMul();
			m.roster.put(mid, mb);
			BY_MEMBER.put(mid, m);
		}
		for (var e : rec.left().entrySet())
			try { m.left.put(UUID.fromString(e.getKey()), Mission.Left.valueOf(e.getValue())); } catch (IllegalArgumentException ignored) {}
		if (m.roster.isEmpty()) return null;
		// Party size counts current members plus every member who left, except those cancelled
		// before entry.
		int party = m.roster.size();
		for (Mission.Left l : m.left.values()) if (l != Mission.Left.CANCELLED) party++;
		m.partySize = Math.max(1, party);
		MissionCurses.plan(m);
		// Restored missions start suspended with frozen curses, waiting for a member to show up.
		m.phase = Mission.Phase.SUSPENDED;
		ACTIVE.put(m.id, m);
		Plots.rewalk(plot, st);
		class_3218 pw = server.method_3847(Plots.WORLD);
		if (pw != null) MissionCurses.freeze(pw, m, true);
		return m;
	}

	/**
	 * Resumes once an online member is alive in the plot world or their domain. If the difficulty
	 * has become field_5801 in the meantime, the mission aborts instead. On method_3816 servers, a
	 * mission nobody returns to for suspendKeepDays board days ends as RETREAT.
	 */
	private static void suspended(MinecraftServer server, Mission m) {
		boolean present = false;
		for (class_3222 p : online(server, m))
			if (p.method_5805() && (p.method_51469().method_27983() == Plots.WORLD || inDomainOf(p, m))) present = true;
		if (present) {
			if (server.method_27728().method_207() == class_1267.field_5801) {
				for (class_3222 p : online(server, m))
					p.method_7353(class_2561.method_43471("msg.quatero.msn.peacefulResume"), false);
				net.quatero.Quatero.LOG.info("{}：中断の間に難易度がピースフルにされたので、続けずに取りやめた", m);
				end(server, m, Mission.Result.ABORT);
				return;
			}
			resume(server, m);
			return;
		}
		long keep = Math.max(1, CONFIG.suspendKeepDays);
		if (server.method_3816() && m.suspendedDay >= 0
			&& Board.day(server) - m.suspendedDay >= keep) {
			net.quatero.Quatero.LOG.info("{}：中断のまま {} 板の日来なかったので撤退で閉じる", m, CONFIG.suspendKeepDays);
			end(server, m, Mission.Result.RETREAT);
		}
	}

	/**
	 * Returns to RUN with a freeze of resumeFreezeSec, during which members are pinned and curses
	 * held. The persisted record is removed so a later stop writes it fresh. A missing mode or
	 * return attachment is restored from the member.
	 */
	static void resume(MinecraftServer server, Mission m) {
		m.phase = Mission.Phase.RUN;
		m.phaseAge = 0;
		m.suspendedDay = -1;
		m.frozenUntil = server.method_3780() + ticks(CONFIG.resumeFreezeSec);
		SurvivalState.get(server).removeActive(m.id.toString());
		class_3218 pw = server.method_3847(Plots.WORLD);
		if (pw != null) MissionCurses.freeze(pw, m, true);
		for (Mission.Member mem : m.roster.values()) mem.pin = null;
		for (class_3222 p : online(server, m)) {
			Mission.Member mb = m.member(p.method_5667());
			if (mb != null && mb.mode == null) mb.mode = p.field_13974.method_14257();
			if (mb != null && p.getAttached(SurvivalModule.MISSION_RETURN) == null && mb.ret != null)
				p.setAttached(SurvivalModule.MISSION_RETURN, mb.ret);
			MissionNet.enter(p, m);
			MissionNet.hud(p, m, true);
			p.method_7353(class_2561.method_43469("msg.quatero.msn.resumed", m.timeLeft / 20,
				String.format("%.0f", CONFIG.resumeFreezeSec)), false);
		}
		net.quatero.Quatero.LOG.info("{}：続きから（残り {} 秒・呪霊 {}・最初の {} 秒は呪霊も名簿の人も止まる）",
			m, m.timeLeft / 20, m.curses.size(), CONFIG.resumeFreezeSec);
	}

	/**
	 * Resets every static registry used by missions, including those of the helper classes.
	 */
	public static void clear() {
		ACTIVE.clear();
		BY_MEMBER.clear();
		PENDING.clear();
		DISCARD.clear();
		SNAP.clear();
		LAST_HURT.clear();
		Plots.clear();
		MissionGuard.clear();
		Offer.clear();
		PartyCall.clear();
		StageData.clear();
		BossCine.clearAll();
		CineData.clear();
	}

	/**
	 * Offline roster members are left out, in roster order.
	 */
	public static List<class_3222> online(MinecraftServer server, Mission m) {
		List<class_3222> out = new ArrayList<>();
		for (UUID u : m.roster.keySet()) {
			class_3222 p = server.method_3760().method_14602(u);
			if (p != null) out.add(p);
		}
		return out;
	}

	/**
	 * Offline members are shown by the first 8 characters of their UUID.
	 */
	static String names(MinecraftServer server, Collection<UUID> ids) {
		List<String> n = new ArrayList<>();
		for (UUID u : ids) {
			class_3222 p = server.method_3760().method_14602(u);
			n.add(p != null ? p.method_5477().getString() : u.toString().substring(0, 8));
		}
		return String.join("・", n);
	}

	public static boolean pendingOut(UUID id) { return PENDING.containsKey(id); }

	/**
	 * Returns a copy, so changes to it do not affect BY_MEMBER.
	 */
	public static Set<UUID> members() { return new HashSet<>(BY_MEMBER.keySet()); }

	/**
	 * Collects entities of class_1542 or class_1303 within the plot's area.
	 */
	public static List<class_1297> loose(class_3218 w, Mission m) {
		class_238 box = m.plot.area();
		return w.method_8390(class_1297.class, box, e -> e instanceof class_1542 || e instanceof class_1303);
	}
}

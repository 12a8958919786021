/*
 * Tracks entities held by a garuda summon in a static map keyed by the held entity's UUID. command
 * checks and pays for a bind, then sends the owner's garuda into dive mode 8; tickGaruda steers
 * the dive and calls wrap on contact, which stores a B record and switches the garuda to mode 9.
 * The server-wide tick advances every record: it builds weight, pins at full weight, squeezes
 * periodically and frees the entity on timeout or when the entity, owner or garuda is gone.
 * onDodge, releaseGaruda and releaseBy are the other exits, and each removes the record before
 * calling free.
 */
package net.quatero.technique.tsukumo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.quatero.Net;
import net.quatero.combat.Balance;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class Bind {
	private Bind() {
	}

	/**
	 * Fixed id for the single attribute modifier this class adds, so slow can remove the old one
	 * before adding a new one instead of stacking them.
	 */
	private static final UUID MOD_BIND = UUID.fromString("9b2e64d1-7a3c-4f18-8e55-c0d9a21b7e46");

	/**
	 * Per-entity bind record: t counts ticks since the wrap, w is the weight (0 up to the cap),
	 * and pinT counts pinned ticks against the pinLen budget.
	 */
	public static final class B {
		public final UUID owner;
		public final UUID garuda;
		public int t;
		public int dodges;
		public int len;
		public int pinLen;
		public int pinT;
		/**
		 * Starting at -100 means any non-negative server tick passes onDodge's 4-tick debounce on
		 * the first dodge.
		 */
		public long lastDodge = -100;
		public float w;
		public boolean pinned;
		public boolean loose;
		public boolean dodgedNow;

		B(UUID owner, UUID garuda) {
			this.owner = owner;
			this.garuda = garuda;
		}
	}

	/**
	 * Holds at most one record per held entity; command refuses a target that is already a key
	 * here.
	 */
	static final Map<UUID, B> BOUND = new HashMap<>();

	public static int wraps;
	public static int pins;
	public static int escapes;
	public static int misses;
	public static int squeezes;
	public static int freedByHit;
	public static int freedByWeaken;
	/**
	 * These two hold the record's own t value at the moment of pinning or freeing, not a server
	 * tick.
	 */
	public static int lastPinTick = -1;
	public static int lastFreeTick = -1;

	static StarRageConfig cfg() {
		return TsukumoModule.CONFIG;
	}

	static void clear() {
		BOUND.clear();
	}

	@Nullable
	public static B of(class_1309 e) {
		return BOUND.get(e.method_5667());
	}

	public static boolean boundBy(class_1309 e, class_1309 owner) {
		B b = BOUND.get(e.method_5667());
		return b != null && b.owner.equals(owner.method_5667());
	}

	/**
	 * Cooldown and target checks return before anything is paid. Once pay succeeds, the method
	 * starts the cast, stores the target's numeric id and starts the cooldown before the dive
	 * begins.
	 */
	static void command(class_1309 player, StarRageTechnique.State st) {
		StarRageConfig cfg = cfg();
		if (!GarudaEntity.canCommand(player, st, true)) {
			return;
		}
		// cooldown slot CD_BIND is the bind command
		if (StarRageTechnique.now(player) < st.ready[StarRageTechnique.CD_BIND]) {
			StarRageTechnique.deny(player, "wait");
			return;
		}
		class_1309 target = StarRageTechnique.target(player, cfg.bindRange);
		if (target == null || BOUND.containsKey(target.method_5667())) {
			StarRageTechnique.deny(player, "star_no_target");
			return;
		}
		if (!StarRageTechnique.pay(player, st, cfg.bindCost)) {
			StarRageTechnique.deny(player, "ce");
			return;
		}
		GarudaEntity g = StarRageTechnique.garuda(player);
		if (g == null) {
			return;
		}
		StarRageTechnique.begin(player, st, StarRageTechnique.Cast.BIND_CMD, true, 0);
		st.paid = true;
		st.targetId = target.method_5628();
		StarRageTechnique.cooldown(player, st, StarRageTechnique.CD_BIND, cfg.bindCooldown);
		StarRageTechnique.anim(player, "star:bind_command");
		g.resetTaken();
		// mode 8: the garuda dives at the focused target
		g.setMode(8);
		g.focus(target);
		g.tele(3, 4);
		player.method_37908().method_43128(null, g.method_23317(), g.method_23318(), g.method_23321(),
				StarSounds.WING, class_3419.field_15248, 0.8F, 1.3F);
	}

	/**
	 * When the focused entity is missing or dead, releaseGaruda ends any bind this garuda holds.
	 * The aim point sits at 45% of the target's height.
	 */
	static void tickGaruda(GarudaEntity g, class_1309 player, StarRageTechnique.State st) {
		class_1297 fe = g.method_37908().method_8469(g.focusId());
		if (!(fe instanceof class_1309 target) || !target.method_5805() || target.method_31481()) {
			releaseGaruda(g);
			return;
		}
		class_243 aim = target.method_19538().method_1031(0, target.method_17682() * 0.45, 0);
		if (g.mode() == 8) {
			int mt = g.modeTicks();
			// For the first five mode ticks (0 to 4) the garuda only rises slightly and turns
			// toward the aim.
			if (mt <= 4) {
				g.glide(g.method_19538().method_1031(0, 0.05, 0), 1);
				g.face(g.yawTo(aim), g.pitchTo(aim));
				return;
			}
			double dist = g.method_19538().method_1022(aim);
			// The step size shrinks the remaining time to close the gap. For example, at dist 10
			// and mt 7 the divisor is 12 - 7 = 5, so the step is 2; from mt 11 on the divisor is 1
			// and the step covers the whole distance.
			double step = Math.max(1, dist / Math.max(1, 12 - mt));
			class_243 to = g.method_19538().method_1019(aim.method_1020(g.method_19538()).method_1029()
					.method_1021(Math.min(dist, step)));
			g.method_18799(to.method_1020(g.method_19538()));
			g.method_5814(to.field_1352, to.field_1351, to.field_1350);
			g.face(g.yawTo(aim), g.pitchTo(aim));
			if (g.method_19538().method_1022(aim) < 1.1) {
				if (StarDamage.dodging(target)) {
					misses++;
					releaseGaruda(g);
				} else {
					wrap(g, player, target);
				}
				return;
			}
			// A dive that is still not within 1.1 blocks after mode tick 12 counts as a miss.
			if (mt > 12) {
				misses++;
				releaseGaruda(g);
			}
			return;
		}
		// circle around the wrapped target
		double th = g.field_6012 * 0.12;
		g.glide(aim.method_1019(new class_243(Math.cos(th), 0, Math.sin(th))
				.method_1021(target.method_17681() * 0.5 + 0.38)), 0.7);
		g.face(g.yawTo(aim) + 70, 10);
		B b = BOUND.get(target.method_5667());
		// Only the garuda named in the record passes its weight to level; any other garuda
		// orbiting here is sent home.
		if (b != null && b.garuda.equals(g.method_5667())) {
			g.level(0, b.w);
		} else {
			g.home();
		}
	}

	private static void wrap(GarudaEntity g, class_1309 player, class_1309 e) {
		StarRageConfig cfg = cfg();
		B b = new B(player.method_5667(), g.method_5667());
		boolean boss = Balance.bossClass(e);
		boolean pvp = e instanceof class_1657;
		// Players, boss-class entities and everything else get separate durations. Only players
		// and bosses get a pin budget; for others pinLen is 9999, so pinning effectively lasts for
		// the whole bind.
		b.len = pvp ? cfg.bindTicksPlayer : boss ? cfg.bindTicksBoss : cfg.bindTicks;
		b.pinLen = pvp ? cfg.bindPinTicksPlayer : boss ? cfg.bindPinTicksBoss : 9999;
		BOUND.put(e.method_5667(), b);
		// mode 9: the garuda stays wrapped around the target
		g.setMode(9);
		g.act(2);
		wraps++;
		StarRageTechnique.State st = StarRageTechnique.peek(player);
		if (st != null) {
			st.binds++;
		}
		slow(e, -cfg.bindSlow);
		// An airborne target keeps 30% of its horizontal speed and is pushed down at 0.6.
		if (!e.method_24828()) {
			e.method_18799(e.method_18798().method_18805(0.3, 0.0, 0.3).method_1031(0.0, -0.6, 0.0));
			e.field_6037 = true;
		}
		if (e instanceof class_1308 m) {
			m.method_5942().method_6340();
		}
		StarNet.fx(e, StarNet.FX_BIND, buf -> {
			buf.writeByte(StarNet.BIND_WRAP);
			buf.writeFloat(0);
		});

		Net.anim(e, "star:bound");
		e.method_37908().method_43128(null, e.method_23317(), e.method_23318(), e.method_23321(),
				StarSounds.BIND, class_3419.field_15248, 1.1F, 1);
	}

	/**
	 * The modifier is always removed first, so a later call replaces the earlier one. Passing 0
	 * only removes it, which is how free lifts the slow.
	 */
	static void slow(class_1309 e, double mult) {
		class_1324 i = e.method_5996(class_5134.field_23719);
		if (i == null) {
			return;
		}
		i.method_6200(MOD_BIND);
		if (mult != 0) {
			i.method_26835(new class_1322(MOD_BIND, "quatero garuda bind", mult,
					class_1322.class_1323.field_6331));
		}
	}

	static void tick(MinecraftServer server) {
		StarRageConfig cfg = cfg();
		// The explicit iterator lets records be removed while the loop runs.
		for (Iterator<Map.Entry<UUID, B>> it = BOUND.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<UUID, B> en = it.next();
			B b = en.getValue();
			class_1309 e = find(server, en.getKey());
			class_1309 player = find(server, b.owner);
			class_1297 g = null;
			// Each world is searched, and the first garuda found is kept.
			for (class_3218 w : server.method_3738()) {
				if (g == null) {
					g = w.method_14190(b.garuda);
				}
			}
			// The record is dropped when the entity is missing or dead, the owner is offline, or
			// the garuda is gone or has left mode 9. The garuda is sent home only if it is still
			// in mode 9.
			if (e == null || !e.method_5805() || player == null
					|| !(g instanceof GarudaEntity gg) || gg.mode() != 9) {
				it.remove();
				if (e != null) {
					free(e, b, false);
				}
				if (g instanceof GarudaEntity gg2 && gg2.mode() == 9) {
					gg2.home();
				}
				continue;
			}
			b.t++;
			// A loose bind caps weight at 0.5, so the w >= 1 pin test can never pass; onDodge also
			// lets a loose bind break on a single dodge.
			b.loose = Mass.w(player) < 0.6F;
			float cap = b.loose ? 0.5F : 1;
			if (b.t > 6) {
				// After the six-tick wind-up, weight grows by 1/fill per tick. fill is 20, so the
				// bind reaches full weight in 20 ticks, or round(20 / revealBindMul) when the
				// owner has listened to the target; a multiplier of 2 gives 10 ticks.
				int fill = Reveal.listened(player, e)
						? Math.round(20.0F / cfg.revealBindMul) : 20;
				b.w = Math.min(cap, b.w + 1.0F / fill);
			}
			boolean pinned = b.w >= 1 && b.pinT < b.pinLen && !StarBreak.on("pin");
			if (pinned) {
				b.pinT++;
			}
			// Effects fire only when the pinned state changes. Entering a pin swaps the slow to -1
			// and makes a crater; leaving it restores bindSlow, and the exit counts as
			// freedByWeaken when the bind is loose.
			if (pinned != b.pinned) {
				b.pinned = pinned;
				slow(e, pinned ? -1 : -cfg.bindSlow);
				if (pinned) {
					pins++;
					lastPinTick = b.t;
					Net.anim(e, "star:pinned");
					StarNet.fx(e, StarNet.FX_BIND, buf -> {
						buf.writeByte(StarNet.BIND_PIN);
						buf.writeFloat(1);
					});
					if (e.method_37908() instanceof class_3218 sw) {
						StarBlocks.crater(sw, e.method_19538().method_1031(0, -0.6, 0), cfg.bindPinCrater,
								0.45F, player, 200);
					}
				} else {
					Net.anim(e, "star:bound");
					if (b.loose) {
						freedByWeaken++;
					}
				}
			}
			if (b.t % 5 == 0) {
				// The weight is copied into a local because the lambda needs an effectively final
				// value.
				float fw = b.w;
				StarNet.fx(e, StarNet.FX_BIND, buf -> {
					buf.writeByte(StarNet.BIND_WEIGHT);
					buf.writeFloat(fw);
				});
			}
			class_243 dv = e.method_18798();
			// On a dodge tick or while pinned, horizontal motion is zeroed and upward motion is
			// cut. Otherwise any rise above 0.05 becomes 0 during the wind-up and -0.1 after it.
			if (b.dodgedNow || b.pinned) {
				e.method_18800(0, Math.min(dv.field_1351, 0), 0);
				e.field_6037 = true;
				b.dodgedNow = false;
			} else if (dv.field_1351 > 0.05) {
				e.method_18800(dv.field_1352, b.t <= 6 ? 0 : -0.1, dv.field_1350);
				e.field_6037 = true;
			}
			if (e instanceof class_1308 m && b.pinned) {
				m.method_5942().method_6340();
			}
			// A squeeze lands at t = 20, 40 and so on, and is counted only when hurtBy reports a
			// hit.
			if (b.t > 6 && b.t % 20 == 0
					&& StarDamage.hurtBy(player, gg, e, StarDamage.BIND, cfg.bindSqueeze, gg, null,
					false, cfg.starPvpCap, true, 0, 0, 7)) {
				squeezes++;
			}
			// The six-tick offset matches the wind-up before weight starts, so the full bind lasts
			// len ticks after that.
			if (b.t >= b.len + 6) {
				it.remove();
				free(e, b, false);
				gg.home();
			}
		}
	}

	/**
	 * dodgedNow is set on every call so the next tick freezes motion. Only dodges at least 4 ticks
	 * apart count toward the escape limit.
	 */
	static void onDodge(class_1309 dodging) {
		B b = BOUND.get(dodging.method_5667());
		if (b == null || dodging.method_5682() == null) {
			return;
		}
		long now = dodging.method_5682().method_3780();
		b.dodgedNow = true;
		if (now - b.lastDodge < 4) {
			return;
		}
		b.lastDodge = now;
		b.dodges++;
		int limit = b.loose ? 1 : cfg().bindDodges;
		if (b.dodges >= limit) {
			BOUND.remove(dodging.method_5667());
			escapes++;
			free(dodging, b, true);
			class_1297 g = ((class_3218) dodging.method_37908()).method_14190(b.garuda);
			if (g instanceof GarudaEntity gg) {
				gg.home();
			}
		}
	}

	private static void free(class_1309 e, B b, boolean byDodge) {
		// Passing 0 to slow removes the bind modifier entirely.
		slow(e, 0);
		lastFreeTick = b.t;
		StarNet.fx(e, StarNet.FX_BIND, buf -> {
			buf.writeByte(StarNet.BIND_FREE);
			buf.writeFloat(0);
		});
		if (e.method_5805()) {
			Net.anim(e, byDodge ? "combat:dodge" : "star:unbound");
		}
		e.method_37908().method_43128(null, e.method_23317(), e.method_23318(), e.method_23321(),
				StarSounds.RELEASE, class_3419.field_15248, 0.9F, 1);
	}

	/**
	 * Frees every record held by this garuda, counting each as freedByHit. The held entity is
	 * looked up only in the garuda's own world.
	 */
	static void releaseGaruda(GarudaEntity g) {
		for (Iterator<Map.Entry<UUID, B>> it = BOUND.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<UUID, B> en = it.next();
			if (!en.getValue().garuda.equals(g.method_5667())) {
				continue;
			}
			it.remove();
			freedByHit++;
			class_1297 e = g.method_37908() instanceof class_3218 sw
					? sw.method_14190(en.getKey()) : null;
			if (e instanceof class_1309 le) {
				free(le, en.getValue(), false);
			}
		}
		if (g.mode() == 9 || g.mode() == 8) {
			g.home();
		}
	}

	/**
	 * Every record owned by the player is removed, but the held entity is freed only when a server
	 * is available to find it.
	 */
	static void releaseBy(class_1309 player) {
		for (Iterator<Map.Entry<UUID, B>> it = BOUND.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<UUID, B> en = it.next();
			if (!en.getValue().owner.equals(player.method_5667())) {
				continue;
			}
			it.remove();
			if (player.method_5682() != null) {
				class_1309 e = find(player.method_5682(), en.getKey());
				if (e != null) {
					free(e, en.getValue(), false);
				}
			}
		}
	}

	/**
	 * The online player list is checked first, then each world in turn.
	 */
	@Nullable
	static class_1309 find(MinecraftServer server, UUID id) {
		class_3222 player = server.method_3760().method_14602(id);
		if (player != null) {
			return player;
		}
		for (class_3218 w : server.method_3738()) {
			if (w.method_14190(id) instanceof class_1309 le) {
				return le;
			}
		}
		return null;
	}

	/**
	 * Returns 0 for an entity that is not bound; otherwise the weight clamped to the range 0 to 1.
	 */
	public static float weight(class_1309 e) {
		B b = BOUND.get(e.method_5667());
		return b == null ? 0 : class_3532.method_15363(b.w, 0, 1);
	}
}

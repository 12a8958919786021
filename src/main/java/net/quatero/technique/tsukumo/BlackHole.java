/*
 * Runs a one-time last stand. willOpen gates it on low health, enough CE, no burnout and no will
 * lock; startWill begins a WILL cast, tickWill turns it into start after willHoldTicks, and
 * cancelWill aborts it. start spends the last stand and all CE, frees binds, grabs the nearest
 * affectable entity and spawns the black hole, or delays the spawn until another owner's domain is
 * scattered. tickCollapse holds the player at the anchor until die deals the lethal damage.
 */
package net.quatero.technique.tsukumo;

import net.quatero.combat.Balance;
import net.quatero.combat.Combat;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

public final class BlackHole {
	private BlackHole() {
	}

	static StarRageConfig cfg() {
		return TsukumoModule.CONFIG;
	}

	public static int wills;
	public static int willsCancelled;
	public static int started;
	public static int grabbed;
	public static int deaths;

	static void clear() {
		// Only the two will tallies reset; started, grabbed and deaths keep their counts.
		willsCancelled = wills = 0;
	}

	static boolean allowed(class_1309 player) {
		return cfg().blackHoleEnabled && StarRageTechnique.home(player)
				&& !StarRageTechnique.data(player).lastStandUsed
				&& Techniques.featureLocked(player, StarRageTechnique.ID + "#blackhole") == null;
	}

	static boolean willOpen(class_1309 player, StarRageTechnique.State st) {
		StarRageConfig cfg = cfg();
		// The check is against current health versus a fraction of maximum; with max 20 and
		// willHpFrac 0.3, the will can open only at 6 health or less.
		if (!allowed(player) || player.method_6032() > player.method_6063() * cfg.willHpFrac) {
			return false;
		}
		JujutsuData d = Techniques.data(player);
		return d != null && d.burnout <= 0 && d.ce >= cfg.blackHoleMinCe
				&& StarRageTechnique.now(player) >= st.willLockUntil;
	}

	static void startWill(class_1309 player, StarRageTechnique.State st) {
		StarRageTechnique.begin(player, st, StarRageTechnique.Cast.WILL, false, -1);
		wills++;
		StarRageTechnique.anim(player, "star:bh_will", 30, false, "");
		StarNet.near((class_3218) player.method_37908(), player.method_19538(), 32, StarNet.FX_LAST,
				player.method_5628(), buf -> buf.writeByte(StarNet.WILL_START));
		player.method_37908().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
				StarSounds.BH_CRITICAL, class_3419.field_15248, 0.8F, 1.2F);
	}

	static void tickWill(class_1309 player, StarRageTechnique.State st) {
		if (st.t >= cfg().willHoldTicks) {
			start(player, st);
		}
	}

	static void cancelWill(class_1309 player, StarRageTechnique.State st, boolean hit) {
		StarRageConfig cfg = cfg();
		willsCancelled++;
		if (hit) {
			// Only a cancel caused by a hit sets the lock; other cancels leave willOpen able to
			// pass again right away.
			st.willLockUntil = StarRageTechnique.now(player) + cfg.willLockTicks;
		}
		StarNet.near((class_3218) player.method_37908(), player.method_19538(), 32, StarNet.FX_LAST,
				player.method_5628(), buf -> buf.writeByte(StarNet.WILL_CANCEL));
		StarRageTechnique.finish(player, st);
		StarRageTechnique.anim(player, "star:rct");
	}

	static void start(class_1309 player, StarRageTechnique.State st) {
		StarRageConfig cfg = cfg();
		if (!(player.method_37908() instanceof class_3218 sw)) {
			return;
		}
		// Setting lastStandUsed makes allowed false from now on, so this sequence runs at most
		// once per player data.
		StarRageTechnique.data(player).lastStandUsed = true;
		JujutsuData d = Techniques.data(player);
		if (d != null) {
			d.ce = 0;
		}
		StarRageTechnique.begin(player, st, StarRageTechnique.Cast.COLLAPSE, false, -1);
		st.blackHoles++;
		started++;
		if (st.ward) {
			Ward.end(player, st, false);
		}
		Bind.releaseBy(player);
		StarRageTechnique.anim(player, "star:ankle_grab", 0, false, "star:collapse");
		GarudaEntity g = StarRageTechnique.garuda(player);
		if (g != null) {
			g.absorb();
		}
		// grab the nearest affectable entity in range
		class_1309 grabbed = null;
		// The search box is a cube, so best starts at range squared to reject its corners. The
		// strict < keeps the first entity found when distances tie.
		double best = cfg.bhGrabRange * cfg.bhGrabRange;
		for (class_1309 e : sw.method_8390(class_1309.class,
				player.method_5829().method_1014(cfg.bhGrabRange),
				x -> x != player && x.method_5805() && !x.method_7325())) {
			if (StarRageTechnique.mine(player, e) || !Techniques.canAffect(player, e, false)) {
				continue;
			}
			double d2 = e.method_5858(player);
			if (d2 < best) {
				best = d2;
				grabbed = e;
			}
		}
		if (grabbed != null) {
			BlackHole.grabbed++;
			// Stagger length depends on the target: players, boss-class entities and others each
			// have their own setting.
			Combat.stagger(grabbed, grabbed instanceof class_1657 ? cfg.bhGrabTicksPlayer
					: Balance.bossClass(grabbed) ? cfg.bhGrabTicksBoss : cfg.bhGrabTicks);
			grabbed.method_18799(class_243.field_1353);
			grabbed.field_6037 = true;
		}
		// inside someone else's domain: break it first and spawn later
		DomainManager.Domain dom = DomainManager.of(player);
		if (dom != null && !dom.owner.equals(player.method_5667())
				&& player.method_37908().method_27983() == DomainManager.WORLD
				&& player.method_5682() != null) {
			DomainManager.scatter(dom, player.method_5682());
			// The grabbed entity is stored by numeric id; spawn(player, st) looks it up again
			// later and passes null if it no longer resolves.
			st.bhPending = 3;
			st.grabId = grabbed == null ? -1 : grabbed.method_5628();
			return;
		}
		spawn(player, st, grabbed);
	}

	static void spawn(class_1309 player, StarRageTechnique.State st) {
		spawn(player, st, st.grabId >= 0 && player.method_37908().method_8469(st.grabId)
				instanceof class_1309 le ? le : null);
	}

	private static void spawn(class_1309 player, StarRageTechnique.State st, @Nullable class_1309 grabbed) {
		if (!(player.method_37908() instanceof class_3218 sw)) {
			return;
		}
		BlackHoleCarve.prewarm();
		BlackHoleEntity bh = TsukumoModule.BLACK_HOLE.method_5883(sw);
		if (bh == null) {
			return;
		}
		class_243 at = player.method_19538().method_1031(0, 1.0, 0);
		bh.method_5808(at.field_1352, at.field_1351, at.field_1350, 0, 0);
		bh.setup(player, grabbed);
		sw.method_8649(bh);
		// The anchor is the player's own position, which tickCollapse enforces every tick.
		st.bhAnchor = player.method_19538();
		player.method_5875(true);
		st.blackHole = bh.method_5667();
		int gid = grabbed == null ? -1 : grabbed.method_5628();
		int owner = player.method_5628();
		// Clients within 160 blocks receive the owner id and the grabbed id, which is -1 when
		// nothing was grabbed.
		StarNet.near(sw, at, 160, StarNet.FX_BH, bh.method_5628(), buf -> {
			buf.writeByte(StarNet.BH_CRITICAL);
			buf.method_10804(owner);
			buf.method_10804(gid);
		});
		sw.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
				StarSounds.BH_CRITICAL, class_3419.field_15248, 4.0F, 1);
		if (player instanceof class_3222 sp) {
			sp.method_7353(class_2561.method_43471("message.quatero.star.black_hole"), true);
		}
	}

	static void tickCollapse(class_1309 player, StarRageTechnique.State st) {
		player.method_18799(class_243.field_1353);
		if (player.field_6012 % 2 == 0) {
			player.field_6037 = true;
		}
		player.field_6017 = 0;
		// The threshold is a squared distance, so the player is pulled back after drifting more
		// than 0.2 blocks. Server players are moved through their connection, keeping their
		// rotation.
		if (st.bhAnchor != null && player.method_19538().method_1025(st.bhAnchor) > 0.04) {
			if (player instanceof class_3222 sp) {
				sp.field_13987.method_14363(st.bhAnchor.field_1352, st.bhAnchor.field_1351,
						st.bhAnchor.field_1350, sp.method_36454(), sp.method_36455());
			} else {
				player.method_29495(st.bhAnchor);
			}
		}
		// Death waits until no black hole is active, no spawn is pending and more than 10 cast
		// ticks have passed.
		if (st.blackHole == null && st.bhPending <= 0 && st.t > 10) {
			die(player, st);
		}
	}

	/**
	 * State is cleared and the cast finished before damage is dealt. If the hit leaves the player
	 * alive, health is set to 0 directly.
	 */
	static void die(class_1309 player, StarRageTechnique.State st) {
		st.blackHole = null;
		st.bhAnchor = null;
		player.method_5875(false);
		StarRageTechnique.finish(player, st);
		if (StarBreak.on("totem")) {
			player.method_5643(player.method_48923().method_48830(), Float.MAX_VALUE);
			return;
		}
		player.method_5643(StarDamage.source(player.method_37908(),
				StarDamage.SELF, null, null, null), Float.MAX_VALUE);
		if (player.method_5805()) {
			player.method_6033(0);
		}
		if (!player.method_5805() || player.method_29504()) {
			deaths++;
		}
	}
}

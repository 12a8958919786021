/*
 * Runs Mahoraga rituals on the server, from the chant through to how each one ends. The chant ends
 * at SUMMON_AT and takes one of three paths: it summons an already tamed Mahoraga, starts a ritual
 * against nearby participants, or hands off to taming. Each started ritual sits in the static
 * ACTIVE list, and serverTick advances it once per server tick, while the death hooks add to
 * fallen or move it to stage 2. Every ending sets stage 3 and drops the ritual from ACTIVE; when
 * the caster is known, it also strips the dormant speed modifier.
 */
package net.quatero.technique.megumi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.quatero.Net;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** A Mahoraga ritual, run on the server. */
public final class Ritual {

	/**
	 * STANCE and SUMMON_AT are compared with the chant counter st.t; FATAL_WARN is how many ticks
	 * stage 1 lasts before the fatal blow.
	 */
	public static final int STANCE = 20, SUMMON_AT = 60, FATAL_WARN = 20;

	/**
	 * A fixed UUID lets start see whether the dormant modifier is already applied, and lets
	 * clearMods remove exactly that modifier.
	 */
	private static final UUID MOD_DORMANT = UUID.fromString("f2a4c6e8-0b1d-4f3a-9c5e-7d9b1a3c5e48");

	/**
	 * Shared by all rituals. tick can remove entries through wake, fatal or abort, so serverTick
	 * and onWorldChange iterate over copies.
	 */
	static final List<Ritual> ACTIVE = new ArrayList<>();

	/** config shortcut */
	static TenShadowsConfig cfg() { return MegumiModule.CONFIG; }

	final UUID caster;
	final MahoragaEntity maho;
	final class_243 center;
	final class_5321<class_1937> dim;
	/**
	 * Insertion order is kept, so when two participants are equally far away, target picks the one
	 * that joined first.
	 */
	final Set<UUID> participants = new LinkedHashSet<>();
	/**
	 * fallen and left never share a UUID: onAnyDeath skips anyone who has left, and tick skips
	 * anyone who has fallen. This keeps remaining() from subtracting a participant twice.
	 */
	final Set<UUID> fallen = new HashSet<>();
	final Set<UUID> left = new HashSet<>();
	/**
	 * t counts ticks since the ritual started and drives tsRitualMaxTicks; stageT restarts at 0 on
	 * each stage change.
	 */
	int t;
	/** 0 fuse · 1 fatal warn · 2 killed · 3 ended */
	int stage;
	int stageT;
	/** "" fuse / "fatal" / "killed" / "void_*" / "drop" */
	public String result = "";

	/**
	 * center and dim are captured once, when the ritual starts; every later range and dimension
	 * check measures against them.
	 */
	Ritual(class_1309 caster, MahoragaEntity maho, List<class_1309> ps) {
		this.caster = caster.method_5667();
		this.maho = maho;
		this.center = caster.method_19538();
		this.dim = caster.method_37908().method_27983();
		for (class_1309 p : ps) participants.add(p.method_5667());
	}

	/**
	 * True through stages 0 to 2, that is, until the ritual resolves.
	 */
	public boolean dormant() { return stage < 3; }
	public int stage() { return stage; }
	public Set<UUID> participants() { return participants; }
	public Set<UUID> fallen() { return fallen; }
	public Set<UUID> left() { return left; }
	public MahoragaEntity mahoraga() { return maho; }

	/** Participants that have neither fallen nor left. */
	public int remaining() { return participants.size() - fallen.size() - left.size(); }

	// ---- chant ---------------------------------------------------------------

	static void startChant(class_1309 caster, TenShadowsTechnique.State st) {
		// The checks run in order (busy, then cooldown, then CE), and only the first failure is
		// reported.
		if (st.ritual != null || st.tame != null) { TenShadowsTechnique.deny(caster, "ts.ritual_busy"); return; }
		if (TenShadowsTechnique.now(caster) < st.ready[TenShadowsTechnique.CD_FURUBE]) {
			TenShadowsTechnique.deny(caster, "wait"); return; }
		if (Techniques.data(caster).ce < cfg().tsRitualMinCe) {
			TenShadowsTechnique.deny(caster, "ce"); return; }
		TenShadowsTechnique.begin(caster, st, TenShadowsTechnique.Cast.FURUBE, true, -0.8);
		Net.anim(caster, "ten_shadows:furube", 60, false, "");
		class_243 p = caster.method_19538();
		// Phase byte 0. The file sends 0 when the chant starts, 1 at the stance, 2 when the ritual
		// opens, 3 on cancel, 4 on resolution and 5 for the fatal warning. The send radius is the
		// ritual range plus 16.
		TenShadowsNet.fxNear((class_3218) caster.method_37908(), p, cfg().tsRitualRange + 16, TenShadowsNet.FX_RITUAL,
				caster.method_5628(), buf -> {
					buf.writeByte(0);
					TenShadowsNet.pos(buf, p);
					buf.writeFloat((float) cfg().tsRitualRange);
				});
	}

	/** Server-side chant timer: stance ring at {@link #STANCE}, execution at {@link #SUMMON_AT}. */
	static void tickChant(class_1309 caster, JujutsuData jd, TenShadowsTechnique.State st) {
		// The equality test makes the stance effects fire exactly once.
		if (st.t == STANCE) {
			class_243 p = caster.method_19538();
			TenShadowsNet.fxNear((class_3218) caster.method_37908(), p, cfg().tsRitualRange + 16, TenShadowsNet.FX_RITUAL,
					caster.method_5628(), buf -> {
						buf.writeByte(1);
						TenShadowsNet.pos(buf, p);
						buf.writeFloat((float) cfg().tsRitualRange);
					});
			TenShadowsSounds.play(caster, TenShadowsSounds.RITUAL_CHANT, 2f, 1f);
		}
		if (st.t < SUMMON_AT) return;
		// The cast is finished before any branch runs, so a denial below still uses up the chant.
		TenShadowsTechnique.finish(caster, st);
		ShadowData d = TenShadowsTechnique.data(caster);
		// A tamed Mahoraga skips the ritual entirely.
		if (d.isTamed(Shikigami.MAHORAGA)) { summonShiki(caster, st, jd); return; }
		List<class_1309> ps = participants(caster, st);
		if (!ps.isEmpty()) {
			// CE is checked again here because it can drop during the chant.
			if (d.ritualReady > TenShadowsTechnique.worldTime(caster)) {
				TenShadowsTechnique.deny(caster, "ts.ritual_wait"); return; }
			if (jd.ce < cfg().tsRitualMinCe) { TenShadowsTechnique.deny(caster, "ce"); return; }
			start(caster, st, jd, ps);
			return;
		}
		// With no participants, the chant falls back to taming if the caster is eligible, and
		// otherwise reports ts.noone.
		if (Taming.mahoragaEligible(caster)) { Taming.startMahoraga(caster, st, jd); return; }
		TenShadowsTechnique.deny(caster, "ts.noone");
	}

	static void cancelChant(class_1309 caster, TenShadowsTechnique.State st) {
		class_243 p = caster.method_19538();
		TenShadowsNet.fxNear((class_3218) caster.method_37908(), p, cfg().tsRitualRange + 16, TenShadowsNet.FX_RITUAL,
				caster.method_5628(), buf -> {
					buf.writeByte(3);
					TenShadowsNet.pos(buf, p);
					buf.writeFloat(0f);
				});
		// A one-tick replay of the chant animation cuts the 60-tick one short.
		Net.anim(caster, "ten_shadows:furube", 1, false, "");
	}

	public static List<class_1309> participants(class_1309 caster, @Nullable TenShadowsTechnique.State st) {
		double join = cfg().tsRitualJoinRange;
		// -1 when no state is given.
		int preferId = st == null ? -1 : st.focus;
		List<class_1309> ps = new ArrayList<>();
		for (class_1309 e : caster.method_37908().method_8390(class_1309.class,
				caster.method_5829().method_1014(join), e -> e != caster && e.method_5805())) {
			// The query is a box, so this trims it to a sphere. For example, with join 8, an
			// entity offset (8, 8, 8) has a squared distance of 192, which is over 64, so it is
			// dropped.
			if (e.method_5858(caster) > join * join) continue; // AABB is a box
			if (e instanceof ShikigamiEntity || e instanceof MahoragaEntity || e instanceof ShadowCloneEntity) continue;
			if (!Techniques.canAffect(caster, e, true)) continue;
			// An entity qualifies if it is the focused entity, a mob targeting the caster, or a
			// player that passes both player-state checks.
			boolean controlled = e.method_5628() == preferId
					|| (e instanceof class_1308 m && m.method_5968() == caster)
					|| (e instanceof class_1657 pl && !pl.method_7337() && !pl.method_7325());
			if (controlled) ps.add(e);
		}
		return ps;
	}

	public static Ritual start(class_1309 caster, TenShadowsTechnique.State st, JujutsuData jd,
			List<class_1309> ps) {
		class_3218 sl = (class_3218) caster.method_37908();
		// The whole CE pool is spent, and current shikigami are recalled before Mahoraga spawns.
		jd.ce = 0;
		TenShadowsTechnique.recallAll(caster, false);
		MahoragaEntity m = new MahoragaEntity(MegumiModule.MAHORAGA, sl);
		// Mahoraga spawns 2 blocks ahead along the caster's yaw and is turned 180° to face the
		// caster.
		class_243 fwd = caster.method_19538().method_1019(class_243.method_1030(0, caster.method_36454()).method_1021(2));
		m.method_5808(fwd.field_1352, caster.method_23318(), fwd.field_1350, caster.method_36454() + 180, 0);
		m.setMode(1);
		Ritual r = new Ritual(caster, m, ps);
		// The entity and the caster's state both hold this ritual, so either side can reach it.
		m.ritual = r;
		sl.method_8649(m);
		st.ritual = r;
		ACTIVE.add(r);
		// The cooldown is stamped when the ritual starts, so it runs down while the ritual is
		// still going.
		TenShadowsTechnique.data(caster).ritualReady =
				TenShadowsTechnique.worldTime(caster) + cfg().tsRitualCooldown;
		// caster goes apparently-dead
		class_1324 speed = caster.method_5996(class_5134.field_23719);
		// The modifier is added only when absent, so a second one with the same UUID is never
		// stacked.
		if (speed != null && speed.method_6199(MOD_DORMANT) == null)
			speed.method_26835(new class_1322(MOD_DORMANT,
					"quatero ritual dormant", -1.0,
					class_1322.class_1323.field_6331));
		// Lasts 100 ticks past the longest fuse; each resolution path ends it with a one-tick
		// replay.
		Net.anim(caster, "ten_shadows:apparent_death", cfg().tsRitualMaxTicks + 100, false, "");
		class_243 p = caster.method_19538();
		TenShadowsNet.fxNear(sl, p, cfg().tsRitualRange + 16, TenShadowsNet.FX_RITUAL, m.method_5628(), buf -> {
			buf.writeByte(2);
			TenShadowsNet.pos(buf, p);
			buf.writeFloat((float) cfg().tsRitualRange);
		});
		TenShadowsSounds.play(caster, TenShadowsSounds.RITUAL_OPEN, 2.5f, 1f);
		for (class_1309 e : ps)
			if (e instanceof class_3222 sp2)
				sp2.method_7353(class_2561.method_43471("message.quatero.ts.ritual_joined"), true);
		if (caster instanceof class_3222 sp) Techniques.sync(sp);
		return r;
	}

	/** Mahoraga already tamed: summon it as a regular shikigami. */
	private static void summonShiki(class_1309 caster, TenShadowsTechnique.State st, JujutsuData jd) {
		String bad = TenShadowsTechnique.unavailable(caster, Shikigami.MAHORAGA);
		if (bad != null) {
			// "wait" is passed through unchanged, and every other reason gets a "ts." prefix.
			TenShadowsTechnique.deny(caster, bad.equals("wait") ? "wait" : "ts." + bad);
			return;
		}
		if (!TenShadowsTechnique.fits(TenShadowsTechnique.slotsUsed(caster), Shikigami.MAHORAGA.slots,
				TenShadowsTechnique.slotsMax(caster))) {
			TenShadowsTechnique.deny(caster, "ts.slots");
			return;
		}
		// CE is taken only after the availability and slot checks pass, so those denials cost
		// nothing.
		if (!jd.tryPay(TenShadowsTechnique.summonCost(caster, Shikigami.MAHORAGA))) {
			TenShadowsTechnique.deny(caster, "ce");
			return;
		}
		class_3218 sl = (class_3218) caster.method_37908();
		MahoragaEntity m = new MahoragaEntity(MegumiModule.MAHORAGA, sl);
		// Here Mahoraga appears 2 blocks behind the caster, facing the same way, unlike the ritual
		// spawn in front.
		class_243 fwd = caster.method_19538().method_1019(class_243.method_1030(0, caster.method_36454()).method_1021(-2));
		m.method_5808(fwd.field_1352, caster.method_23318(), fwd.field_1350, caster.method_36454(), 0);
		m.setOwner(caster);
		sl.method_8649(m);
		st.mahoraga = m;
		class_243 p = fwd;
		TenShadowsNet.fxNear(sl, p, 96, TenShadowsNet.FX_SUMMON, m.method_5628(), buf -> {
			TenShadowsNet.pos(buf, p);
			buf.writeByte(Shikigami.MAHORAGA.ordinal());
		});
		TenShadowsSounds.play(caster, TenShadowsSounds.RITUAL_OPEN, 2f, 1.1f);
		if (caster instanceof class_3222 sp) Techniques.sync(sp);
	}

	// ---- server tick ---------------------------------------------------------

	static void serverTick(MinecraftServer server) {
		for (Ritual r : new ArrayList<>(ACTIVE)) r.tick(server);
	}

	private void tick(MinecraftServer server) {
		t++;
		stageT++;
		var casterE = TenShadowsTechnique.find(server, caster);
		// A missing or dead caster ends with abort: no wake and no effects.
		if (casterE == null || !casterE.method_5805()) { abort(casterE, "drop"); return; }
		// Voids if the caster changed dimension, if Mahoraga was removed during the fuse while
		// still having health, or if Mahoraga is alive in another dimension.
		if (casterE.method_37908().method_27983() != dim
				|| (stage == 0 && maho.method_31481() && maho.method_6032() > 0)
				|| (maho.method_5805() && maho.method_37908().method_27983() != dim)) {
			voidRitual(casterE, "void_world");
			return;
		}
		if (stage == 2) {
			// Wakes at 30% of max health; for example, 20 max health gives 6.
			if (stageT >= cfg().tsRitualWakeTicks) wake(casterE, casterE.method_6063() * 0.3f, "killed");
			return;
		}
		if (stage == 1) {
			if (stageT >= FATAL_WARN) fatal(casterE);
			return;
		}
		// stage 0 — dormant fuse
		if (t >= cfg().tsRitualMaxTicks) { voidRitual(casterE, "void_time"); return; }
		// Every 10 ticks, mobs within 32 blocks lose their target if it is the caster. Mahoraga is
		// left alone.
		if (t % 10 == 0)
			for (class_1308 m : casterE.method_37908().method_8390(class_1308.class, casterE.method_5829().method_1014(32),
					mm -> mm.method_5968() == casterE && mm != maho))
				m.method_5980(null);
		double rad = cfg().tsRitualRange;
		for (UUID id : participants) {
			if (fallen.contains(id) || left.contains(id)) continue;
			var e = TenShadowsTechnique.find(server, id);
			// A participant leaves if it can't be found, is in another dimension, or is beyond
			// range. For example, with range 20, a distance of 21 gives 441, which is over 400.
			// Leaving is permanent.
			if (e == null || e.method_37908().method_27983() != dim || e.method_19538().method_1025(center) > rad * rad) {
				left.add(id);
				if (e instanceof class_3222 sp)
					sp.method_7353(class_2561.method_43471("message.quatero.ts.ritual_left"), true);
			}
		}
		// If Mahoraga strays outside the ring, it is pulled back to the center.
		if (maho.method_5805() && maho.method_19538().method_1025(center) > rad * rad)
			maho.method_5808(center.field_1352, center.field_1351, center.field_1350, maho.method_36454(), 0);
		if (remaining() > 0) return;
		// all participants are dead/left
		if (left.isEmpty() && !fallen.isEmpty()) {
			if (!cfg().tsRitualFatal) {
				voidRitual(casterE, "void_leave");
				return;
			}
			// Stage 1 just counts to FATAL_WARN. If Mahoraga dies in that window, onMahoragaDeath
			// moves the ritual to stage 2 and the caster wakes instead.
			stage = 1;
			stageT = 0;
			class_243 p = casterE.method_19538();
			TenShadowsNet.fxTo(Omens.casterOnly(casterE,
					Net.near((class_3218) casterE.method_37908(), p, rad + 16)), TenShadowsNet.FX_RITUAL,
					maho.method_5628(), buf -> {
						buf.writeByte(5);
						TenShadowsNet.pos(buf, p);
						buf.writeFloat((float) rad);
					});
			// Mahoraga stops moving and turns toward the caster during the warning.
			maho.method_5942().method_6340();
			maho.method_5988().method_6226(casterE, 30, 30);
		} else {
			voidRitual(casterE, "void_leave");
		}
	}

	/** Mahoraga died: the caster wakes once the wake delay has passed. */
	void onMahoragaDeath(MahoragaEntity m) {
		// Only the first death counts, and an ended ritual is never reopened.
		if (stage >= 2) return;
		stage = 2;
		stageT = 0;
	}

	/** Marks a dying participant that has not left as fallen. */
	static void onAnyDeath(class_1309 dead) {
		// Every active ritual is checked, so one death can count in several rituals.
		for (Ritual r : ACTIVE)
			if (r.participants.contains(dead.method_5667()) && !r.left.contains(dead.method_5667()))
				r.fallen.add(dead.method_5667());
	}

	static void onWorldChange(class_3222 p) {
		for (Ritual r : new ArrayList<>(ACTIVE))
			if (r.caster.equals(p.method_5667())) r.voidRitual(p, "void_world");
	}

	/** Nearest participant still in the ritual, in Mahoraga's level. */
	@Nullable class_1309 target(MahoragaEntity m) {
		// Gives no target outside the fuse stage.
		if (stage != 0 || m.method_5682() == null) return null;
		class_1309 best = null;
		double bd = Double.MAX_VALUE;
		for (UUID id : participants) {
			if (fallen.contains(id) || left.contains(id)) continue;
			var e = TenShadowsTechnique.find(m.method_5682(), id);
			// Compares level instances, so a participant in another level is skipped.
			if (e == null || e.method_37908() != m.method_37908()) continue;
			double d = e.method_5858(m);
			if (d < bd) {
				bd = d;
				best = e;
			}
		}
		return best;
	}

	/** Whether the entity is a participant still in the fuse stage of the ritual. */
	boolean hurtable(class_1309 e) {
		return stage == 0 && participants.contains(e.method_5667())
				&& !fallen.contains(e.method_5667()) && !left.contains(e.method_5667());
	}

	// ---- resolution ---------------------------------------------------------

	private void fatal(class_1309 caster) {
		class_1282 ds = new class_1282(caster.method_37908().method_30349().method_30530(class_7924.field_42534)
				.method_40290(TenShadowsTechnique.RITUAL));
		// stage and st.ritual are cleared before the damage, so hooks triggered by the caster's
		// death see a ritual that has already ended.
		result = "fatal";
		stage = 3;
		clearMods(caster);
		Net.anim(caster, "ten_shadows:apparent_death", 1, false, "");
		ACTIVE.remove(this);
		var st = TenShadowsTechnique.peek(caster);
		if (st != null) st.ritual = null;
		// The amount is 1000 times max health, far above the caster's health.
		caster.method_5643(ds, caster.method_6063() * 1000f);
		finishCommon(caster);
	}

	private void wake(class_1309 caster, float hp, String why) {
		result = why;
		stage = 3;
		if (!maho.method_31481() && maho.method_5805()) maho.dismiss();
		clearMods(caster);
		Net.anim(caster, "ten_shadows:apparent_death", 1, false, "");
		// Clamps hp into [1, max health]; voidRitual passes 1.
		caster.method_6033(Math.max(1, Math.min(caster.method_6063(), hp)));
		ACTIVE.remove(this);
		var st = TenShadowsTechnique.peek(caster);
		if (st != null) st.ritual = null;
		finishCommon(caster);
	}

	private void finishCommon(class_1309 caster) {
		// Burnout applies only to a living caster, so a caster who dies from fatal gets none.
		if (caster.method_5805()) {
			Techniques.burnout(caster);
			JujutsuData jd = Techniques.data(caster);
			if (jd != null) jd.burnout = cfg().tsRitualBurnout;
		}
		class_243 p = caster.method_19538();
		if (caster.method_37908() instanceof class_3218 sl)
			TenShadowsNet.fxNear(sl, p, cfg().tsRitualRange + 16, TenShadowsNet.FX_RITUAL, caster.method_5628(), buf -> {
				buf.writeByte(4);
				TenShadowsNet.pos(buf, p);
				buf.writeFloat(0f);
			});
		if (caster instanceof class_3222 sp) {
			sp.method_7353(
					class_2561.method_43471("message.quatero.ts.ritual_" + (result.startsWith("void") ? "void" : result)), false);
			Techniques.sync(sp);
		}
	}

	/** Ritual nullified: survivable wake. */
	void voidRitual(@Nullable class_1309 caster, String why) {
		// With no caster there is nobody to wake, so it falls back to abort.
		if (caster == null) {
			abort(null, why);
			return;
		}
		wake(caster, 1f, why);
	}

	/** Hard stop without waking the caster. */
	void abort(@Nullable class_1309 caster, String why) {
		// Sends no finish effect, message or burnout.
		result = why;
		stage = 3;
		ACTIVE.remove(this);
		if (!maho.method_31481()) maho.dismiss();
		if (caster != null) {
			clearMods(caster);
			var st = TenShadowsTechnique.peek(caster);
			// st.ritual is cleared only if it still refers to this ritual.
			if (st != null && st.ritual == this) st.ritual = null;
		}
	}

	static void clearMods(class_1309 caster) {
		class_1324 speed = caster.method_5996(class_5134.field_23719);
		if (speed != null) speed.method_6200(MOD_DORMANT);
	}

	static void clear() {
		// Empties the list without resolving any ritual, dismissing Mahoraga or clearing
		// modifiers.
		ACTIVE.clear();
	}
}

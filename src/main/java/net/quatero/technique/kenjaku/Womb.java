package net.quatero.technique.kenjaku;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Balance;
import net.quatero.domain.DomainManager;
import net.quatero.domain.SureHit;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.NoJump;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Open domain of the transplant technique: a tree arena that pulses sure-hit shells at whoever
 * stands inside. Each hit adds weight that slows the victim; at the weight cap the victim is
 * crushed and pinned. Heavy damage to the owner while inside collapses the arena.
 */
public final class Womb implements DomainManager.OpenRules {

	public static final class_5321<class_8110> SURE = class_5321.method_29179(class_7924.field_42534, Quatero.id("womb_sure"));
	public static final class_5321<class_8110> CRUSH = class_5321.method_29179(class_7924.field_42534, Quatero.id("womb_crush"));

	static TransplantConfig cfg() { return KenjakuModule.CONFIG; }

	/** Live registry: owner → their current Womb arena. */
	static final Map<UUID, Womb> ACTIVE = new HashMap<>();
	/** Sign window: owner → start tick. */
	static final Map<UUID, Long> SIGN = new HashMap<>();

	/// Counters of observed outcomes.
	public static int opened, pulses, hits, crushes, collapsed, timedOut, warded, ownHits;

	/// Id of the movement-speed modifier carrying a victim's weight.
	static final UUID WEIGHT_ID = UUID.fromString("5d6e1c30-1180-4b6a-9e2f-0c0de4a1b0b1");

	final UUID owner;
	WombTreeEntity tree;
	final float radius;
	int life;
	boolean frozen;
	boolean ended;
	float taken;
	/** Hit count per victim; decays once they stay outside, crushes at the cap. */
	final Map<UUID, Integer> weight = new HashMap<>();
	/** Last tick a victim was hit or lost a weight step; the decay clock keys on this. */
	final Map<UUID, Long> lastIn = new HashMap<>();
	/** Pin window after a crush: victim + exit tick. */
	final Map<UUID, Long> pinUntil = new HashMap<>();
	/** {life tick, entity id} — each pulse queues these, delayed by distance from the tree. */
	final List<long[]> pending = new ArrayList<>();

	Womb(UUID owner, WombTreeEntity tree, float radius) {
		this.owner = owner;
		this.tree = tree;
		this.radius = radius;
	}

	static long now(class_1297 e) { return e.method_5682() == null ? 0L : e.method_5682().method_3780(); }

	@Nullable
	public static Womb of(class_1309 e) { return ACTIVE.get(e.method_5667()); }

	public static boolean inOwn(class_1309 owner) {
		Womb w = ACTIVE.get(owner.method_5667());
		// inside() only compares coordinates, so the same-world check is what stops a match at the
		// same spot in another dimension.
		return w != null && !w.ended && w.tree != null && !w.tree.method_31481() && w.tree.method_37908() == owner.method_37908() && w.inside(owner);
	}

	boolean inside(class_1297 e) {
		class_243 c = tree.method_19538();
		double dx = e.method_23317() - c.field_1352;
		double dz = e.method_23321() - c.field_1350;
		double dy = e.method_23318() - c.field_1351;
		// This is a vertical cylinder with horizontal radius `radius`, running from wombBelow
		// under the tree to radius above it. For example, radius 12 and below 3 allow dy from -3
		// to 12.
		return dx * dx + dz * dz <= radius * radius
				&& dy >= -cfg().wombBelow && dy <= radius;
	}

	/* ===================== cast ===================== */

	static class_243 centre(class_1309 owner) {
		// This places the centre 2.2 blocks behind the owner along their yaw. The +0.01 before
		// flooring snaps feet that sit just under a block top up to that block.
		class_243 offset = class_243.method_1030(0.0F, owner.method_36454()).method_1021(-2.2);
		return new class_243(owner.method_23317() + offset.field_1352, Math.floor(owner.method_23318() + 0.01), owner.method_23321() + offset.field_1350);
	}

	static boolean signing(class_1309 owner) { return SIGN.containsKey(owner.method_5667()); }

	static void press(class_1309 owner) {
		Womb open = ACTIVE.get(owner.method_5667());
		// Pressing while an arena is open closes it, and closing this way burns the caster out.
		if (open != null) { open.end(owner.method_5682(), true); return; }
		// Pressing again during the sign neither restarts nor cancels it.
		if (signing(owner)) return;
		// re-check the domain grade at the moment of signing
		class_2561 tierLocked = Techniques.featureLocked(owner, "quatero:transplant#domain");
		if (tierLocked != null) { TransplantTechnique.tell(owner, "refuse.domain_grade", tierLocked); return; }
		JujutsuData jd = Techniques.data(owner);
		if (jd == null || jd.burnout > 0) { TransplantTechnique.tell(owner, "refuse.burnout"); return; }
		// This only checks the CE; the cost is paid when the sign completes.
		if (jd.ce < jd.cost(cfg().wombCost)) { TransplantTechnique.tell(owner, "refuse.ce"); return; }
		if (DomainManager.canOpen(owner, DomainManager.Kind.OPEN, centre(owner), cfg().wombRadius).denied()) {
			TransplantTechnique.tell(owner, "refuse.domain"); return;
		}
		// With the sign break on, the start is backdated by a full window, so the next tickSign
		// completes the sign at once.
		SIGN.put(owner.method_5667(), now(owner) - (KenjakuBreak.on("sign") ? cfg().wombSignTicks : 0));
		DomainManager.signed(owner);
		Net.anim(owner, "kj:sign", -1, false, "");
		owner.method_37908().method_43128(null, owner.method_23317(), owner.method_23318(), owner.method_23321(), KenjakuSounds.SIGN, class_3419.field_15248, 1.0F, 1.0F);
	}

	static void cancelSign(class_1309 owner) {
		if (SIGN.remove(owner.method_5667()) != null) Net.anim(owner, "-kj:", 0, false, "");
	}

	static void tickSign(class_1309 owner) {
		Long start = SIGN.get(owner.method_5667());
		if (start == null) return;
		JujutsuData jd = Techniques.data(owner);
		if (jd == null || jd.burnout > 0) { cancelSign(owner); return; }
		if (now(owner) - start < cfg().wombSignTicks) return;
		SIGN.remove(owner.method_5667());
		Net.anim(owner, "-kj:", 0, false, "");
		class_243 c = centre(owner);
		// The area is checked again because it may have been claimed during the sign window.
		if (DomainManager.canOpen(owner, DomainManager.Kind.OPEN, c, cfg().wombRadius).denied()) {
			TransplantTechnique.tell(owner, "refuse.domain"); return;
		}
		// CE is paid only once the sign completes
		if (!jd.tryPay(cfg().wombCost)) { TransplantTechnique.tell(owner, "refuse.ce"); return; }
		DomainManager.Verdict v = DomainManager.completeOpen(owner, c, cfg().wombRadius);
		// A TRIPLE verdict is handled like a denial.
		if (v.denied() || v.type() == DomainManager.Verdict.Type.TRIPLE) {
			Techniques.burnout(owner); // a failed open still burns the caster out
			return;
		}
		open(owner, c, (float) cfg().wombRadius, v);
	}

	static Womb open(class_1309 caster, class_243 pos, float radius, DomainManager.Verdict verdict) {
		class_3218 in = (class_3218) caster.method_37908();
		WombTreeEntity tree = KenjakuModule.WOMB_TREE.method_5883(in);
		tree.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, caster.method_36454(), 0.0F);
		tree.radius(radius);
		in.method_8649(tree);
		Womb womb = new Womb(caster.method_5667(), tree, radius);
		ACTIVE.put(caster.method_5667(), womb);
		DomainManager.open(caster, tree, () -> womb.radius, womb, verdict);
		opened++;
		KenjakuBlocks.breakDisc(in, class_2338.method_49637(pos.field_1352, pos.field_1351 - 1.0, pos.field_1350), 2.2, caster instanceof class_3222 sp ? sp : null);
		in.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, KenjakuSounds.TREE_RISE, class_3419.field_15248, 2.0F, 1.0F);
		return womb;
	}

	/** Instant cast with no sign and no CE cost. */
	static boolean openNow(class_1309 caster) {
		if (ACTIVE.containsKey(caster.method_5667())) return false;
		class_243 c = centre(caster);
		DomainManager.Verdict v = DomainManager.completeOpen(caster, c, cfg().wombRadius);
		// Unlike a completed sign, a failed instant cast causes no burnout.
		if (v.denied() || v.type() == DomainManager.Verdict.Type.TRIPLE) return false;
		open(caster, c, (float) cfg().wombRadius, v);
		return true;
	}

	/* ===================== tick ===================== */

	static void tickAll(MinecraftServer server) {
		// The loop walks a copy because a tick can call end, which removes its arena from ACTIVE
		// while the loop is still running.
		for (Womb w : new ArrayList<>(ACTIVE.values())) w.tick(server);
	}

	void tick(MinecraftServer server) {
		class_1309 caster = DomainManager.ownerOf(server, owner);
		// An endAt of 0 or more means the tree is already ending, so the arena closes without
		// burnout.
		if (tree == null || tree.method_31481() || tree.endAt() >= 0 || caster == null || !caster.method_5805()) {
			end(server, false);
			return;
		}
		// Decay and pins run before the freeze check, so they keep going during a domain battle
		// while life and shells stop.
		decayAndPin(server);
		if (frozen) return; // domain battle freeze — arena held, no shells
		life++;
		// life only advances on unfrozen ticks, so time spent frozen does not count toward the
		// timeout.
		if (life >= cfg().wombTicks) {
			timedOut++;
			end(server, true); // running out the clock still costs a burnout
			return;
		}

		// sustain hum
		if (life % Math.max(20, cfg().wombDroneEvery) == 1) {
			tree.method_37908().method_43128(null, tree.method_23317(), tree.method_23318() + 4, tree.method_23321(),
					KenjakuSounds.WOMB_DRONE, class_3419.field_15248, 1.4F, 1.0F);
		}

		// wave pulses: shoot once the ramp opens
		if (life >= cfg().wombSureStart && (life - cfg().wombSureStart) % Math.max(1, cfg().wombSureEvery) == 0) {
			pulse(server, caster);
		}

		// resolve queued per-target shells
		Iterator<long[]> it = pending.iterator();
		while (it.hasNext()) {
			long[] p = it.next();
			if (life < p[0]) continue;
			it.remove();
			class_1297 e = tree.method_37908().method_8469((int) p[1]);
			// Aliveness and position are checked again when the shell lands, so a target that left
			// the arena in the meantime is not hit.
			if (e instanceof class_1309 v && v.method_5805() && inside(v)) hit(server, caster, v);
		}
	}

	void pulse(MinecraftServer server, class_1309 caster) {
		pulses++;
		tree.pulse();
		KenjakuNet.pulse(tree);
		tree.method_37908().method_43128(null, tree.method_23317(), tree.method_23318() + 3, tree.method_23321(),
				KenjakuSounds.WOMB_PULSE, class_3419.field_15248, 2.2F, 1.0F);
		class_243 c = tree.method_19538();
		// This box is only a coarse search: it is widened by radius on every axis and stretched
		// down by wombBelow. inside() does the exact cylinder test.
		class_238 box = new class_238(c, c).method_1009(radius, radius, radius).method_1012(0, -cfg().wombBelow, 0);
		for (class_1309 v : tree.method_37908().method_8390(class_1309.class, box, x -> x.method_5805() && !x.method_7325())) {
			if (v == caster || !Techniques.canAffect(caster, v, true) || !inside(v)) continue;
			// the owner's own spirits are skipped unless the ownspirits break is on
			if (owner.equals(Spirits.ownerOf(v)) && !KenjakuBreak.on("ownspirits")) continue;
			double d = Math.hypot(v.method_23317() - c.field_1352, v.method_23321() - c.field_1350);
			// The delay grows with horizontal distance, from zero at the centre to wombShellTicks
			// at the rim. For example, 10 shell ticks, d 6 and radius 12 land the hit 5 life ticks
			// after the pulse.
			pending.add(new long[]{life + Math.round(cfg().wombShellTicks * d / radius), v.method_5628()});
		}
	}

	void hit(MinecraftServer server, class_1309 caster, class_1309 v) {
		// warded targets bounce the shell
		float land = SureHit.lands(v, SureHit.Kind.PRESSURE, caster);
		if (land <= 0) { warded++; return; }
		// With the sure break on, a shell that gets past the ward does nothing: it deals no damage
		// and adds no weight.
		if (KenjakuBreak.on("sure")) return;
		hits++;
		if (owner.equals(Spirits.ownerOf(v))) ownHits++;
		lastIn.put(v.method_5667(), (long) server.method_3780()); // in-combat entries stop the grace decay
		// The fraction ramps linearly over the arena's life. With from 0.05 and to 0.15, halfway
		// through it is 0.10; at 20 max health that is 2, raised to wombSureMin if lower, then
		// scaled by land.
		float frac = cfg().wombSureFrom
				+ (cfg().wombSureTo - cfg().wombSureFrom) * Math.min(1F, (float) life / cfg().wombTicks);
		// Velocity is saved before the damage call so any knockback it adds can be replaced right
		// after.
		class_243 keep = v.method_18798();
		v.method_5643(source(v.method_37908(), SURE, caster),
				Math.max(v.method_6063() * frac, cfg().wombSureMin) * land);
		// strip the launch: keep horizontal motion, never upward
		v.method_18800(keep.field_1352, Math.min(keep.field_1351, 0) - 0.08, keep.field_1350);
		v.field_6037 = true; // sync the velocity change to the client

		int w = weight.merge(v.method_5667(), 1, Integer::sum);
		// With the crush break on, weight keeps rising past the cap, and each hit adds more
		// slowdown.
		if (w >= cfg().wombWeightMax && !KenjakuBreak.on("crush")) {
			crush(server, caster, v);
		} else {
			applyWeight(v, w);
			KenjakuNet.hit(v, w);
		}
	}

	void crush(MinecraftServer server, class_1309 caster, class_1309 v) {
		crushes++;
		// After a crush the entry stays in the map at zero, so the next hit starts counting from
		// 1.
		weight.put(v.method_5667(), 0);
		applyWeight(v, 0);
		class_243 at = v.method_19538();
		KenjakuNet.crush(v, at);
		v.method_5643(source(v.method_37908(), CRUSH, caster),
				Math.max(v.method_6063() * cfg().wombCrushFrac, cfg().wombCrushMin));
		// pin: slowness and no jumping for the pin window
		pinUntil.put(v.method_5667(), (long) server.method_3780() + cfg().wombCrushPinTicks);
		v.method_6092(new class_1293(class_1294.field_5909, cfg().wombCrushPinTicks, 4, false, false, false));
		if (KenjakuBreak.on("crushjump")) {
			v.method_6092(new class_1293(class_1294.field_5913, cfg().wombCrushPinTicks, 250, false, false, false));
		} else {
			NoJump.apply(v, cfg().wombCrushPinTicks, 250);
		}
		// Horizontal motion is cut to a tenth, and any upward motion is replaced by a hard
		// downward push.
		v.method_18799(v.method_18798().method_18805(0.1, 0, 0.1).method_1031(0, -1.2, 0));
		v.field_6037 = true;
		v.method_37908().method_43128(null, at.field_1352, at.field_1351, at.field_1350, KenjakuSounds.WOMB_CRUSH, class_3419.field_15248, 1.6F, 1.0F);
		// break the ground under the victim's feet
		KenjakuBlocks.breakDisc((class_3218) v.method_37908(), class_2338.method_49637(at.field_1352, at.field_1351 - 0.5, at.field_1350), 1.6, caster instanceof class_3222 sp ? sp : null);
	}

	static void applyWeight(class_1309 v, int w) {
		class_1324 a = v.method_5996(class_5134.field_23719);
		if (a == null) return;
		// The old modifier is removed first because the attribute rejects a second modifier with
		// the same id.
		if (a.method_6199(WEIGHT_ID) != null) a.method_6200(WEIGHT_ID);
		// The slowdown is linear in weight. For example, wombWeightSlow 0.1 at weight 3 gives
		// -0.3.
		if (w > 0) a.method_26835(new class_1322(WEIGHT_ID, "quatero.womb_weight", -cfg().wombWeightSlow * w, class_1322.class_1323.field_6331));
	}

	/** Victims who stay outside shed one weight step per grace period; crushed victims are held
	 *  down until their pin ends. Entries for missing or dead entities are dropped. */
	void decayAndPin(MinecraftServer server) {
		long tick = server.method_3780();
		Iterator<Map.Entry<UUID, Integer>> it = weight.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Integer> e = it.next();
			class_1297 ent = findEntity(server, e.getKey());
			if (ent instanceof class_1309 v && v.method_5805()) {
				if (inside(v)) continue;
				// A missing timestamp counts as "just hit", so that victim does not decay this
				// tick.
				if (tick - lastIn.getOrDefault(e.getKey(), tick) < cfg().wombWeightDecayTicks) continue;
				if (e.getValue() > 0) {
					e.setValue(e.getValue() - 1);
					// Resetting the clock lets the victim shed one step per grace period. For
					// example, with 40 decay ticks, weight 3 clears after 120 ticks outside.
					lastIn.put(e.getKey(), tick); // per-grace-cycle release, not a cliff
					applyWeight(v, e.getValue());
				}
			} else it.remove();
		}
		Iterator<Map.Entry<UUID, Long>> pt = pinUntil.entrySet().iterator();
		while (pt.hasNext()) {
			Map.Entry<UUID, Long> e = pt.next();
			// A pin lasts through its exit tick and is dropped on the tick after.
			if (tick > e.getValue()) { pt.remove(); continue; }
			class_1297 ent = findEntity(server, e.getKey());
			if (ent instanceof class_1309 v && v.method_5805()) {
				// hold the pin against knockback
				class_243 vv = v.method_18798();
				// non-players also lose upward motion unless the crushjump break is on
				boolean dampJump = !(v instanceof class_1657) && !KenjakuBreak.on("crushjump");
				v.method_18800(vv.field_1352 * 0.3, (dampJump ? Math.min(vv.field_1351, 0) : vv.field_1351) - 0.08, vv.field_1350 * 0.3);
				v.field_6037 = true;
			}
		}
	}

	/** Looks the entity up in the tree's world first, then among online players. */
	@Nullable class_1297 findEntity(MinecraftServer server, UUID id) {
		class_1297 e = tree.method_37908() instanceof class_3218 ws ? ws.method_14190(id) : null;
		if (e != null) return e;
		class_3222 p = server.method_3760().method_14602(id);
		return p;
	}

	/** Damage credited to the attacker, originating at the attacker's position. */
	static class_1282 source(class_1937 world, class_5321<class_8110> key, class_1309 attacker) {
		return Balance.sourceAt(world, key, attacker, attacker.method_19538());
	}

	/* ===================== owner damage → break ===================== */

	static void onOwnerHurt(class_1309 owner, class_1282 src, float amount) {
		Womb womb = ACTIVE.get(owner.method_5667());
		// Only damage taken while the owner stands inside counts. The total is never reset during
		// an arena's life.
		if (womb == null || womb.ended || !womb.inside(owner)) return;
		class_1297 attacker = src.method_5529();
		// Damage with no attacker, or self-inflicted damage, is not counted toward breaking the
		// arena.
		if (attacker == null || attacker == owner) return;
		womb.taken += amount;
		// For example, 20 max health with a break fraction of 0.5 collapses the arena after 10
		// damage.
		if (womb.taken >= owner.method_6063() * cfg().wombBreakFrac && !KenjakuBreak.on("wombbreak")) {
			collapsed++;
			womb.end(owner.method_5682(), true);
		}
	}

	/* ===================== end ===================== */

	void end(@Nullable MinecraftServer server, boolean burnout) {
		// end can be reached from press, tick, onOwnerHurt, lose and fold, so a second call must
		// do nothing.
		if (ended) return;
		ended = true;
		ACTIVE.remove(owner);
		// drop the open area only if it still belongs to this arena
		DomainManager.Area area = DomainManager.OPEN.get(owner);
		if (area != null && area.rules() == this) DomainManager.OPEN.remove(owner);
		// Modifiers are cleared before the weight map is emptied, so no victim keeps the slowdown.
		if (server != null) for (UUID id : weight.keySet()) {
			class_1297 e = findEntity(server, id);
			if (e instanceof class_1309 v) applyWeight(v, 0);
		}
		weight.clear();
		pending.clear();
		if (tree != null && !tree.method_31481()) {
			tree.end();
			tree.method_37908().method_43128(null, tree.method_23317(), tree.method_23318() + 2, tree.method_23321(), KenjakuSounds.TREE_FALL, class_3419.field_15248, 1.8F, 1.0F);
		}
		class_1309 caster = server == null ? null : DomainManager.ownerOf(server, owner);
		// Burnout only applies to a caster that can still be found and is alive.
		if (burnout && caster != null && caster.method_5805() && !KenjakuBreak.on("burnout")) Techniques.burnout(caster);
		if (caster instanceof class_3222 sp) sp.method_7353(class_2561.method_43471("message.quatero.kenjaku.womb_end"), true);
	}

	/* ===================== lifecycle ===================== */

	static void clear() { ACTIVE.clear(); SIGN.clear(); }

	/* ===================== OpenRules ===================== */

	@Override public class_2960 technique() { return TransplantTechnique.ID; }
	@Override public float refinement() { return cfg().wombRefinement; }
	@Override public float shellCut() {
		class_1309 caster = tree == null || tree.method_5682() == null ? null
				: DomainManager.ownerOf(tree.method_5682(), owner);
		// The floor is 0.5, and the value is 1 when the caster cannot be found.
		return caster == null ? 1F : Math.max(0.5F, Techniques.output(caster));
	}
	@Override public void freeze(boolean on) { frozen = on; }
	@Override public void lose(MinecraftServer server) { end(server, true); }
	@Override public void fold(MinecraftServer server) { end(server, false); }
	@Override public boolean alive() { return !ended && tree != null && !tree.method_31481() && tree.endAt() < 0; }
	@Override public void firstStrike(class_1309 in) {
		class_1309 caster = tree == null || tree.method_5682() == null ? null
				: DomainManager.ownerOf(tree.method_5682(), owner);
		// This hits at once, skipping both the distance delay and the inside check.
		if (caster != null && in.method_5805()) hit(tree.method_5682(), caster, in);
	}
	@Override public float wardErodeMul() { return KenjakuBreak.on("ward") ? 1F : cfg().wombWardErodeMul; }

	/** Follows the owner across a dimension change by rebuilding the tree in their new world. */
	@Override
	public boolean settle(MinecraftServer server) {
		// Returning true means settled. A dead caster counts as settled, and the next tick ends
		// the arena.
		if (!alive()) return true; // already queued for teardown — nothing to settle
		// owner not found right now — not settled yet
		class_1309 caster = DomainManager.ownerOf(server, owner);
		if (caster == null) return false;
		if (!caster.method_5805()) return true;
		// owner is in the domain world without a domain of their own yet — wait
		if (caster.method_37908().method_27983() == DomainManager.WORLD
				&& DomainManager.of(caster) == null) return false;
		// A new tree is spawned, assigned and registered before the old one is discarded, so
		// tick's removed-tree check only ever sees the new tree.
		if (tree.method_37908() != caster.method_37908()) {
			WombTreeEntity old = tree;
			class_243 c = centre(caster);
			WombTreeEntity st = KenjakuModule.WOMB_TREE.method_5883(caster.method_37908());
			st.method_5808(c.field_1352, c.field_1351, c.field_1350, caster.method_36454(), 0.0F); st.radius(radius);
			caster.method_37908().method_8649(st);
			tree = st;
			DomainManager.open(caster, st, () -> radius, this,
				new DomainManager.Verdict(DomainManager.Verdict.Type.OK, null, null, ""));
			old.method_31472();
		}
		return true;
	}

}

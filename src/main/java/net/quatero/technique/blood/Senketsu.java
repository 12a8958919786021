/*
 * Implements a charged piercing shot that shares one mutable BloodTechnique.State across its entry
 * points. press checks cooldown, CE and blood and starts charging. tick grows the charge, pops it
 * on water or interruption, and fires once a queued release reaches the minimum or the hold runs
 * too long; release fires at once or queues. fire pays the costs, breaks blocks along the look
 * ray, damages entities in distance order, may schedule a delayed ricochet, broadcasts FX and
 * opens the leftover window that the next press reads. incoming rescales guarded damage from this
 * technique's damage type.
 */
package net.quatero.technique.blood;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/**
 * Senketsu. Charge by holding; release fires a piercing ray along the aim direction,
 * shattering blocks on the way, with an optional ricochet off the block end.
 * Water near the palms pops the charge.
 */
public final class Senketsu {
	private Senketsu() {
	}

	static BloodConfig cfg() {
		return BloodModule.CONFIG;
	}

	/** Right-click press: start charging. */
	static void press(class_1309 user, BloodTechnique.State st) {
		BloodConfig c = cfg();
		long t = BloodTechnique.now(user);
		// The cooldown slot is written by fire through BloodTechnique.cooldown, so a new charge
		// cannot start until that deadline passes.
		if (t < st.ready[BloodTechnique.CD_SENKETSU]) {
			BloodTechnique.deny(user, st, "wait");
			return;
		}
		// A free charge needs both the choso check and an unexpired leftoverUntil, which only fire
		// sets; -1 means no window is open.
		boolean free = BloodTechnique.choso(user) && t < st.leftoverUntil;
		JujutsuData data = Techniques.data(user);
		// Need at least the CE to fire.
		float ce = data == null ? 0.0F : data.ce;
		// A null data is denied as a CE shortage, and a free charge is checked against the smaller
		// leftoverCe threshold.
		if (data == null || ce < (free ? c.leftoverCe : c.senketsuCe)) {
			BloodTechnique.deny(user, st, "ce");
			return;
		}
		// Blood check up-front.
		if (!free && !BloodTechnique.canPay(user, st, c.senketsuBlood)) {
			BloodTechnique.deny(user, st, "blood_short");
			return;
		}
		BloodTechnique.begin(user, st, BloodTechnique.Cast.CHARGE, false);
		st.chargeFree = free;
		// A free charge starts halfway between min and max ticks. With min 10 and max 30 that is
		// 10 + 0.5 * 20 = 20, so it can fire immediately; a paid charge starts at zero.
		st.charge = free ? c.senketsuMinTicks + 0.5F * (c.senketsuMaxTicks - c.senketsuMinTicks) : 0.0F;
		st.q = Blood.q(st.charge, c.senketsuMinTicks, c.senketsuMaxTicks, 1.0F);
		// These flags are cleared here because tick and release read them for the rest of this
		// charge.
		st.releaseQueued = false;
		st.fullSent = false;
		st.capSent = false;
		BloodTechnique.slow(user, -0.35);
		Net.anim(user, "blood:hyakuren_in", 0, false, "blood:hyakuren");
		BloodTechnique.sound(user, BloodSounds.DRAW, 0.9F, 1.0F);
		// The value is copied into a final local so the packet lambda can capture it.
		final float q = st.q;
		BloodNet.fx(user, BloodNet.FX_CHARGE, b -> {
			b.writeByte(BloodNet.CHARGE_START);
			b.writeFloat(q);
			b.writeBoolean(free);
		});
	}

	/** Right-click release: fire if charged, else queue for min-charge threshold. */
	static void release(class_1309 user, BloodTechnique.State st) {
		BloodConfig c = cfg();
		// Below the minimum the release only sets a flag; tick then fires on the first call where
		// the charge reaches the minimum.
		if (st.charge >= c.senketsuMinTicks)
			fire(user, st);
		else
			st.releaseQueued = true;
	}

	/**
	 * Charge cap: full when `quatero:blood_manipulation#full` is open or the `gate`
	 * condition is broken, otherwise the below-grade-2 cap.
	 */
	public static float capQ(class_1309 user) {
		// A broken "gate" condition overrides the feature check and always allows the full cap.
		if (Blood.broken("gate"))
			return 1.0F;
		return Techniques.featureOpen(user, "quatero:blood_manipulation#full")
				? 1.0F : cfg().senketsuCapBelowGrade2;
	}

	/** Per-tick while charging: water pop, interrupt, charge growth, FX, release. */
	static void tick(class_1309 user, BloodTechnique.State st) {
		BloodConfig c = cfg();
		// Only runs in a class_3218 world; otherwise the charge neither grows nor fires.
		class_3218 sw = user.method_37908() instanceof class_3218 w ? w : null;
		if (sw == null)
			return;
		// Water near the palms pops the charge, spending half.
		if (BloodTechnique.waterNear(sw, BloodTechnique.palms(user), c.waterPopRadius)) {
			pop(user, st, 1, true);
			return;
		}
		float interrupt = c.senketsuInterrupt;
		// Interruption uses kind 0 with spend false, so it costs nothing.
		if (st.dmg >= interrupt || Combat.staggered(user)) {
			pop(user, st, 0, false);
			return;
		}
		// The choso multiplier and the wetness multiplier combine by product.
		float rate = (BloodTechnique.choso(user) ? c.chosoChargeMul : 1.0F) * wetMul(user);

		float cap = capQ(user);
		// The cap maps to a tick ceiling. With min 10, max 30 and cap 0.6 the charge stops growing
		// at 10 + 0.6 * 20 = 22.
		float capTicks = c.senketsuMinTicks + cap * (c.senketsuMaxTicks - c.senketsuMinTicks);
		st.charge = Math.min(capTicks, st.charge + rate);
		st.q = Blood.q(st.charge, c.senketsuMinTicks, c.senketsuMaxTicks, cap);

		// The 0.001 tolerance guards against float rounding. fullSent makes this run once per
		// charge; a capped charge only sets capSent, with no sound or FX.
		if (!st.fullSent && st.charge >= capTicks - 0.001F) {
			st.fullSent = true;
			if (cap >= 1.0F) {
				BloodTechnique.sound(user, BloodSounds.FULL, 1.0F, 1.0F);
				BloodNet.fx(user, BloodNet.FX_CHARGE, b -> b.writeByte(BloodNet.CHARGE_FULL));
			} else {
				st.capSent = true;
			}
		}
		// The level update goes out only when st.t is a multiple of 4, and carries whether the
		// charge is capped.
		if (st.t % 4 == 0) {
			final float q = st.q;
			final boolean capped = cap < 1.0F;
			BloodNet.fx(user, BloodNet.FX_CHARGE, b -> {
				b.writeByte(BloodNet.CHARGE_Q);
				b.writeFloat(q);
				b.writeBoolean(capped);
			});
		}
		// Here a queued release fires once the minimum is reached.
		if (st.releaseQueued && st.charge >= c.senketsuMinTicks) {
			fire(user, st);
			return;
		}
		// Held too long: fire automatically.
		if (st.t > c.senketsuMaxTicks / Math.max(0.1F, rate) + 100.0F)
			fire(user, st);
	}

	/** Charge-rate multiplier from wetness; 1.0 when the `water` condition is broken. */
	public static float wetMul(class_1309 user) {
		return BloodTechnique.wet(user) && !Blood.broken("water") ? cfg().wetChargeMul : 1.0F;
	}

	/** Charge broken: 0 = interrupt, 1 = water pop, 2 = silent. */
	static void pop(class_1309 user, BloodTechnique.State st, int kind, boolean spend) {
		BloodConfig c = cfg();
		// Free charges cost nothing when popped. Otherwise half of the blood cost at the current q
		// is taken only if payable, and half the base CE is taken, floored at zero.
		if (spend && !st.chargeFree) {
			float blood = Blood.senketsuBlood(st.q, c.senketsuBlood, c.senketsuBloodPerQ) / 2.0F;
			if (BloodTechnique.canPay(user, st, blood))
				BloodTechnique.payBlood(user, st, blood);
			JujutsuData d = Techniques.data(user);
			if (d != null)
				d.ce = Math.max(0.0F, d.ce - c.senketsuCe / 2.0F);
		}
		// Every pop is counted, and water pops are also counted separately.
		st.pops++;
		if (kind == 1) {
			st.waterPops++;
		}
		BloodNet.fx(user, BloodNet.FX_CHARGE, b -> {
			b.writeByte(BloodNet.CHARGE_POP);
			b.writeByte(kind);
		});
		// Kind 2 still sends the pop packet and finishes the cast, but plays no sound and clears
		// no animation; only kind 0 drips blood.
		if (kind != 2) {
			BloodTechnique.sound(user, 
					kind == 1 ? BloodSounds.WASH : BloodSounds.SENKETSU_HIT, 0.8F, 1.3F);
			if (kind != 1)
				Stains.drip(user, 2.0F);
			Net.anim(user, "", 0, false, "");
		}
		// Ends the cast, so every pop path also ends the technique.
		BloodTechnique.finish(user, st);
	}

	/** The ray: shatter-block chain, then distance-sorted pierce, then optional ricochet. */
	static void fire(class_1309 user, BloodTechnique.State st) {
		BloodConfig c = cfg();
		class_3218 sw = user.method_37908() instanceof class_3218 w ? w : null;
		if (sw == null)
			return;
		JujutsuData data = Techniques.data(user);
		float q = st.q;
		float ceCost = st.chargeFree ? c.leftoverCe : c.senketsuCe;
		float blood = st.chargeFree ? 0.0F : Blood.senketsuBlood(q, c.senketsuBlood, c.senketsuBloodPerQ);
		// Reduce q until the blood cost is payable.
		while (blood > 0.0F && !BloodTechnique.canPay(user, st, blood) && q > 0.0F) {
			q = Math.max(0.0F, q - 0.05F);
			blood = Blood.senketsuBlood(q, c.senketsuBlood, c.senketsuBloodPerQ);
		}
		// Bail if CE or blood is short.
		if (data == null || data.ce < ceCost || !BloodTechnique.canPay(user, st, blood)) {
			// The reason is "blood_short" when CE suffices and "ce" otherwise. The charge is then
			// popped without spending.
			BloodTechnique.deny(user, st, data != null && !(data.ce < ceCost) ? "blood_short" : "ce");
			pop(user, st, 0, false);
			return;
		}
		// Costs are taken only after both checks pass, and st.q keeps the possibly lowered q.
		data.ce -= ceCost;
		BloodTechnique.payBlood(user, st, blood);
		st.q = q;
		boolean free = st.chargeFree;
		long t = BloodTechnique.now(user);
		class_243 dir = BloodTechnique.aim(user);
		class_243 origin = BloodTechnique.palms(user);
		// Shatter-block chain along the look ray, capped per ray.
		class_243 muzzle = user.method_33571();
		class_243 rayEnd = muzzle.method_1019(dir.method_1021(c.senketsuRange));
		// The soft-block budget only applies at skill 2 or higher; below that every block counts
		// against senketsuBlocksMax.
		int skill = BloodModule.BLOCK_RULE.level(sw);
		class_243 shatterFrom = muzzle;
		class_243 shatterTo = rayEnd;
		int shBlocks = 0, shSofts = 0;
		boolean blockHit = false;
		class_2350 blockFace = class_2350.field_11036;
		// At most 12 raycasts. Each breakable block within budget is queued to shatter and the ray
		// restarts 0.05 past the hit point, so the same block is not hit again. The first block it
		// cannot break ends the ray and records its face; a miss keeps the full range.
		for (int i = 0; i < 12; i++) {
			class_3965 bh = sw.method_17742(new class_3959(
					shatterFrom, shatterTo, class_3959.class_3960.field_17558,
					class_3959.class_242.field_1348, user));
			if (bh.method_17783() == class_239.class_240.field_1333) {
				shatterTo = rayEnd;
				break;
			} else {
				class_2680 bs = sw.method_8320(bh.method_17777());
				boolean soft = skill >= 2 && BloodShatter.soft(bs);
				if (BloodShatter.breakable(bs, skill) && (soft ? shSofts < c.senketsuSoftMax : shBlocks < c.senketsuBlocksMax) && BloodShatter.wouldBreak(sw, bh.method_17777(), user)) {
					BloodShatter.enqueue(sw, bh.method_17777(), user, true);
					if (soft)
						shSofts++;
					else
						shBlocks++;
					shatterFrom = bh.method_17784().method_1019(dir.method_1021(0.05));
					continue;
				}
				shatterTo = bh.method_17784();
				blockHit = true;
				blockFace = bh.method_17780();
				break;
			}
		}
		// The damage ray runs from the palms, not from the eye muzzle, to the shatter end; a
		// near-zero length falls back to the aim direction.
		class_243 end = shatterTo.method_1020(origin);
		if (end.method_1033() < 0.001) {
			end = dir;
		}
		class_243 rd = end.method_1029();
		class_243 blockPos = shatterTo;

		// Candidates along the ray, sorted by distance from the origin.
		List<class_1309> cands = new ArrayList<>();
		List<Double> dists = new ArrayList<>();
		// Candidates come from the box spanning the ray, grown by 1. Each is kept only if its box,
		// grown by 0.3, intersects the segment, and is inserted in order of entry distance from
		// the origin.
		for (class_1297 e : sw.method_8333(user, new class_238(origin, blockPos).method_1014(1.0), ent -> ent instanceof class_1309 l && l.method_5805() && !l.method_7325())) {
			Optional<class_243> hit = e.method_5829().method_1014(0.3).method_992(origin, blockPos);
			if (hit.isEmpty())
				continue;
			double d = hit.get().method_1022(origin);
			int idx = 0;
			while (idx < dists.size() && dists.get(idx) < d)
				idx++;
			cands.add(idx, (class_1309) e);
			dists.add(idx, d);
		}
		int pierce = Blood.pierce(q);
		float base = Blood.senketsuDamage(q, c.senketsuBase, c.senketsuPerQ);
		int hits = 0;
		List<int[]> hitIds = new ArrayList<>();
		List<class_243> hitPos = new ArrayList<>();
		// Stain share: 60% split across hits, 30% at the block end, 20% dripped.
		class_1282 dmg = BloodModule.sourceAt(sw, BloodModule.PIERCE, user, origin);
		float stain = Blood.stain(blood, c.stainShare);
		// Each hit's share is divided by the pierce limit, not by the actual hit count. With stain
		// 10 and pierce 3 each hit splats 10 * 0.6 / 3 = 2.
		float per = stain * 0.6F / Math.max(1, pierce);
		for (int i = 0; i < cands.size() && hits < pierce; i++) {
			class_1309 e = cands.get(i);
			if (!Techniques.canAffect(user, e, false))
				continue;
			float dmgVal = Blood.pierceDamage(base, c.senketsuPierceMul, hits);
			if (e.method_5799())
				dmgVal *= c.waterTargetMul;
			e.field_6008 = 0;
			boolean dealt = e.method_5643(dmg, dmgVal);
			// A warded target counts as a hit. Unless "infinity" is broken, the ray ends at that
			// target's entry distance, and the nonzero hit count rules out the ricochet.
			boolean ward = !dealt && Techniques.wards(e, dmg);
			if (!dealt && !ward)
				continue;
			hits++;
			if (ward && !Blood.broken("infinity")) {
				// blocked; the ray stops at the warded target
				blockPos = origin.method_1019(rd.method_1021(dists.get(i)));
				break;
			}
			st.senketsuHits++;
			st.pierced = Math.max(st.pierced, hits);
			// Impact position on the exit side of the target
			class_243 fp = e.method_5829().method_1005().method_1019(rd.method_1021(e.method_17681() * 0.5 + 0.1));
			hitIds.add(new int[] {e.method_5628()});
			hitPos.add(fp);
			e.method_6005(c.senketsuKnock, -rd.field_1352, -rd.field_1350);
			BloodPoison.apply(user, e);
			boolean fullQ = q >= 0.999F;
			// Below full q the width is 0.5 + 0.5q; at q 0.5 that is 0.75.
			float width = fullQ ? 1.0F : 0.5F + q * 0.5F;
			BloodNet.fx(e, BloodNet.FX_HIT, b -> {
				b.writeByte(fullQ ? 1 : 0);
				BloodNet.pos(b, lineDirOf(origin, fp));
				b.writeFloat(width);
			});
			sw.method_43128(null, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), BloodSounds.SENKETSU_HIT, class_3419.field_15248, 1.1F, 0.9F + sw.field_9229.method_43057() * 0.2F);
			Stains.splat(sw, fp, rd, per, user.method_5667(), 4.0);
			// lastFirst records only the first target's damage.
			if (hits == 1)
				st.lastFirst = dmgVal;
		}
		// The block-end share is splatted only when a block stopped the ray, while the 20% drip
		// always happens.
		float pass = Blood.stain(blood, c.stainShare) * 0.3F;
		if (blockHit)
			Stains.splat(sw, blockPos.method_1020(rd.method_1021(0.2)), rd, pass, user.method_5667(), 1.5);
		Stains.drip(user, Blood.stain(blood, c.stainShare) * 0.2F);
		// Ricochet off the block end when nothing was hit (scripted feature)
		class_1309 bot = null;
		class_243 botFrom = null;
		// The ricochet runs only when nothing was hit, a block ended the ray, "ricochet" is not
		// broken and the feature is open.
		if (hits == 0 && blockHit && !Blood.broken("ricochet") && Techniques.featureOpen(user, "quatero:blood_manipulation#ricochet")) {
			botFrom = blockPos.method_1020(rd.method_1021(0.15));
			double bd = Double.MAX_VALUE;
			double minDot = Math.cos(Math.toRadians(c.ricochetCone));
			for (class_1309 cand : sw.method_8390(class_1309.class, new class_238(botFrom, botFrom).method_1014(c.ricochetRange), l -> l.method_5805() && l != user && !l.method_7325())) {
				double dd = cand.method_5829().method_1005().method_1020(botFrom).method_1033();
				class_243 tc = cand.method_5829().method_1005().method_1020(origin);
				// Keeps candidates within range but at least 0.5 from the bounce point, inside the
				// cone measured from the origin around the ray direction, and affectable. It then
				// needs a clear line from the bounce point, and the nearest one wins.
				if (dd > c.ricochetRange || dd < 0.5 || tc.method_1029().method_1026(rd) < minDot
						|| !Techniques.canAffect(user, cand, false))
					continue;
				if (sw.method_17742(new class_3959(botFrom, cand.method_5829().method_1005(), class_3959.class_3960.field_17558, class_3959.class_242.field_1348, user)).method_17783() != class_239.class_240.field_1333)
					continue;
				if (dd < bd) {
					bd = dd;
					bot = cand;
				}
			}
			if (bot != null) {
				class_1309 fb = bot;
				class_243 ff = botFrom;
				// The delay is ceil(distance / ricochetSpeed), at least 1. With distance 7 and
				// speed 3 that is 3.
				int d = Math.max(1, (int) Math.ceil(bd / c.ricochetSpeed));
				float rdmg = base * c.ricochetMul;
				st.ricochets++;
				// Liveness and affectability are rechecked when the delayed bounce runs, since
				// they may have changed since scheduling.
				Runnable bounce = () -> {
					if (!fb.method_5805() || !user.method_5805() || !Techniques.canAffect(user, fb, false))
						return;
					fb.field_6008 = 0;
					if (fb.method_5643(BloodModule.sourceAt(sw, BloodModule.PIERCE, user, ff), rdmg)) {
						BloodPoison.apply(user, fb);
						class_243 bd2 = fb.method_5829().method_1005().method_1020(ff).method_1029();
						BloodNet.fx(fb, BloodNet.FX_HIT, b -> {
							b.writeByte(7);
							BloodNet.pos(b, bd2);
							b.writeFloat(0.6F);
						});
						sw.method_43128(null, fb.method_23317(), fb.method_23318() + 1.0, fb.method_23321(), BloodSounds.SENKETSU_HIT, class_3419.field_15248, 0.9F, 1.1F);
					}
				};
				Quatero.later(d, bounce);
				sw.method_43128(null, ff.field_1352, ff.field_1351, ff.field_1350, BloodSounds.RICOCHET, class_3419.field_15248, 1.0F, 1.0F);
			}
		}
		// FX packet for nearby clients
		final class_243 fe = blockPos;
		final float fq = q;
		final boolean fhb = blockHit;
		final class_2350 ffc = blockFace;
		final class_1309 fBot = bot;
		final class_243 fBotFrom = botFrom;
		// The write order must match the client's reader: origin, end, q, block flag, face, hit
		// count with id and position pairs, then the optional ricochet leg.
		BloodNet.near(sw, origin, 128.0, BloodNet.FX_SENKETSU, user.method_5628(), b -> {
			BloodNet.pos(b, origin);
			BloodNet.pos(b, fe);
			b.writeFloat(fq);
			b.writeBoolean(fhb);
			b.writeByte(ffc.method_10146());
			b.method_10804(hitIds.size());
			for (int i = 0; i < hitIds.size(); i++) {
				b.method_10804(hitIds.get(i)[0]);
				BloodNet.pos(b, hitPos.get(i));
			}
			// Ricochet leg
			b.writeBoolean(fBot != null);
			if (fBot != null) {
				BloodNet.pos(b, fBotFrom);
				b.method_10804(fBot.method_5628());
				BloodNet.pos(b, fBot.method_5829().method_1005());
			}
		});
		sw.method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350, BloodSounds.SENKETSU, class_3419.field_15248, 1.6F, 1.0F);
		st.senketsus++;
		st.lastQ = q;
		BloodTechnique.cooldown(user, st, BloodTechnique.CD_SENKETSU, c.senketsuCooldown);
		// Only a paid full-q shot by choso opens the leftover window. A free shot resets it to -1,
		// so free shots never chain.
		st.leftoverUntil = !free && q >= 0.999F && BloodTechnique.choso(user) ? t + c.leftoverTicks : -1L;
		st.chargeFree = false;
		st.cast = BloodTechnique.Cast.FIRE;
		// Switching to FIRE and zeroing st.t ends the charge that tick was driving.
		st.t = 0;
		BloodTechnique.slow(user, 0.0);
		Net.anim(user, "blood:senketsu_fire");
		Combat.markCombat(user);
		if (user instanceof class_3222 sp)
			Techniques.sync(sp);
	}

	/** Unit direction from origin to end, +Z when the two points coincide. */
	private static class_243 lineDirOf(class_243 origin, class_243 end) {
		class_243 d = end.method_1020(origin);
		return d.method_1027() < 1e-6 ? new class_243(0, 0, 1) : d.method_1029();
	}

	/** Guarding against a Senketsu hit: the normal guard cut is replaced by the Senketsu guard factor. */
	static float incoming(class_1309 victim, class_1282 src, float amount) {
		// Only damage of the PIERCE type is changed, and not when "guard" is broken.
		if (!src.method_49708(BloodModule.PIERCE) || Blood.broken("guard"))
			return amount;
		Combat.State cbs = Combat.peek(victim);
		if (cbs == null || !cbs.guarding || src.method_5510() == null)
			return amount;
		class_243 toShooter = src.method_5510().method_1020(victim.method_19538());
		class_243 flat = new class_243(toShooter.field_1352, 0, toShooter.field_1350);
		if (flat.method_1027() > 1e-6) {
			class_243 facing = class_243.method_1030(0, victim instanceof class_1657 ? victim.method_36454() : victim.method_5791());
			// A hit from outside the guard half-angle keeps its full amount; a shooter straight
			// above or below skips the check.
			if (flat.method_1029().method_1026(facing) < Math.cos(Math.toRadians(Quatero.CONFIG.guardHalfAngle)))
				return amount; // shot came from outside the guard arc
		}
		float eff = Combat.reinforce(victim) > 0 ? Quatero.CONFIG.guardCut : Quatero.CONFIG.guardCutNoCe;
		// A cut of about 1 returns early, which also avoids dividing by nearly zero.
		if (eff >= 0.999F)
			return amount;
		// Divides out the normal cut and applies senketsuGuard instead. With amount 6, cut 0.5 and
		// senketsuGuard 0.25 the result is 6 / 0.5 * 0.75 = 9.
		return amount / (1.0F - eff) * (1.0F - cfg().senketsuGuard);
	}
}

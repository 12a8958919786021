package net.quatero.technique.gojo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.combat.FbBreak;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import org.jetbrains.annotations.Nullable;

/**
 * Red: a far shot fired as an orb toward the aim point, a chanted and stronger version of it, and a zero-range blast when a target is
 * close and in front of the caster.
 */
final class Red {
	static final float EDGE_KEEP = 0.4F; // strength kept at the very edge of the blast radius
	static final float ZERO_SPLASH = 0.5F; // strength for anything other than the target caught in a zero blast
	static final double ZERO_SPLASH_R = 2D; // blast radius of the zero blast
	static final double ZERO_REACH = 3.3; // eye-to-box reach for the zero blast, measured to the target's hitbox
	static final double ZERO_FORWARD = 1.4; // body-forward offset of the zero blast, so it lands past the caster's own shell
	static final double ZERO_CONE = 60; // half-angle in degrees of the flat facing check for the zero blast
	static int blasts; // blasts so far; perf counter
	@Nullable static class_243 lastBlast; // center of the latest blast
	static final float CHANT_INTERRUPT_CE = 40F; // CE lost when a chant is broken after its second word
	static final int CHANT_INTERRUPT_WAIT = 100; // chant cooldown floor, in ticks, after such a break
	static final int CHANT_WORD2 = 12;
	static final int CHANT_WORD3 = 24;
	static final int CHANT_WHITE = 32;
	static final int CHANT_AFTER_RED_WAIT = 20; // ticks plain Red waits after a chanted one

	private Red() {}

	enum Kind { FAR, CHANT, ZERO }

	static GojoConfig cfg() { return GojoModule.CONFIG; }

	/**
	 * Full strength inside half the radius, easing linearly down to EDGE_KEEP at the rim and beyond.
	 */
	static float falloff(double dist, double radius) {
		double inner = radius * 0.5;
		if (dist <= inner) return 1F;
		if (dist >= radius) return EDGE_KEEP;
		// Worked example, with radius 4: inner is 2, so dist 3 gives 1 - 0.6 * 1 / 2 = 0.7, and
		// dist 4 or more gives 0.4.
		return (float) (1 - (1 - EDGE_KEEP) * (dist - inner) / (radius - inner));
	}

	/**
	 * The one place launch strength is computed. Chanted and zero blasts launch 1.5 times as hard; shielding halves whatever is left,
	 * and the target's launch resistance scales it.
	 */
	static double launchSpeed(Kind kind, double falloff, double resist, boolean shield) {
		// Example: a chanted hit at falloff 0.7, resist 1 and shielded gives redLaunch * 1.5 * 0.7
		// * 0.5.
		double mult = kind == Kind.FAR ? 1 : 1.5;
		return cfg().redLaunch * mult * falloff * resist * (shield ? 0.5 : 1);
	}

	static double radius(Kind kind) {
		return kind == Kind.ZERO ? ZERO_SPLASH_R : kind == Kind.CHANT ? cfg().redRadius * 1.5 : cfg().redRadius;
	}

	/**
	 * Where Red leaves the hand: just ahead of the eyes, a little to the right and below, derived from the eye position and the given
	 * look direction.
	 */
	static class_243 fingertip(class_1309 caster, class_243 look) {
		// This vector is horizontal and perpendicular to the look. Looking straight up or down
		// makes it zero, so +X is used instead.
		class_243 right = new class_243(-look.field_1350, 0, look.field_1352);
		right = right.method_1027() < 1e-6 ? new class_243(1, 0, 0) : right.method_1029();
		// The fingertip sits 0.6 ahead of the eyes, 0.22 to the right and 0.3 below.
		return caster.method_33571().method_1019(look.method_1021(0.6)).method_1019(right.method_1021(0.22)).method_1031(0, -0.3, 0);
	}

	/** Where the crosshair lands: the first eligible living entity along the look ray, else the block hit, else the end of the range. */
	static class_243 crosshairPoint(class_1309 caster, double range) {
		class_243 eye = caster.method_33571(), look = caster.method_5720();
		class_243 end = eye.method_1019(look.method_1021(range));
		class_3965 block = caster.method_37908().method_17742(new class_3959(eye, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, caster));
		// A block hit shortens the entity search, so entities behind a wall are never picked.
		double limit = block.method_17783() != class_239.class_240.field_1333 ? block.method_17784().method_1022(eye) : range;
		// The swept hitbox is grown by one block. The last argument is the squared search
		// distance.
		class_3966 hit = class_1675.method_18075(caster, eye, eye.method_1019(look.method_1021(limit)),
				caster.method_5829().method_18804(look.method_1021(limit)).method_1014(1), e -> e instanceof class_1309 && e.method_5805() && !e.method_7325() && !caster.method_5794(e) && !Techniques.ownSummon(caster, e),
				limit * limit);
		// Priority is entity, then block, then the end of the range.
		return hit != null ? hit.method_17784() : block.method_17783() != class_239.class_240.field_1333 ? block.method_17784() : end;
	}

	/**
	 * The field order is kind, target, x, y, z, chant flag, rule. Any reader must consume them in
	 * this same order.
	 */
	static void fx(class_2540 b, int kind, int target, class_243 point, boolean chant, int rule) {
		b.writeByte(kind);
		b.method_10804(target);
		b.writeDouble(point.field_1352);
		b.writeDouble(point.field_1351);
		b.writeDouble(point.field_1350);
		b.writeByte(chant ? 1 : 0);
		b.writeByte(rule);
	}

	/** Stages: 0 charge, 1 white, 2 fire, 4 zero charge, 5 cancel. */
	static void sendAim(class_1309 caster, int kind, @Nullable class_1309 target, class_243 point) { sendAim(caster, kind, target, point, false); }

	/** Sends the aim fx to watchers; only those Omens lets see the caster get the real target and point, the rest see it at the hand. */
	static void sendAim(class_1309 caster, int kind, @Nullable class_1309 target, class_243 point, boolean chant) {
		var watch = Net.watching(caster);
		if (Omens.broken && target instanceof class_3222 st) watch.add(st); // while Omens is broken, a targeted player sees it
		// A client-side world sends rule 0.
		int rule = caster.method_37908() instanceof class_3218 lv ? GojoNpcBrain.blockRule(caster, ruleFor(lv, false)) : 0; // same block rule a blast would use
		int id = target == null ? -1 : target.method_5628();
		var only = Omens.casterOnly(caster, watch);
		class_243 hand = fingertip(caster, Techniques.aimDir(caster)); // the hand position doesn't depend on who watches; build it once
		for (var player : watch) {
			boolean sees = only.contains(player);
			int mid = sees ? id : -1;
			class_243 at = sees ? point : hand;
			// Each watcher gets its own packet because the target and point differ by watcher.
			GojoNet.fxTo(List.of(player), GojoNet.FX_RED, caster.method_5628(), b -> fx(b, kind, mid, at, chant, rule));
		}
	}

	static int ruleFor(class_3218 lv, boolean close) {
		return Cut.rule(lv, cfg().redBlocks);
	}

	/** The first combat target the caster may affect, armor stands excluded. */
	@Nullable
	static class_1309 closeTarget(class_1309 caster) {
		for (var e : Combat.targets(caster))
			if (Techniques.canAffect(caster, e, false) && !(e instanceof class_1531)) return e;
		return null;
	}

	static void start(class_1309 caster, GojoTechnique.State st) {
		// Any affectable close target turns the cast into a zero blast.
		var close = closeTarget(caster);
		if (close != null) startZero(caster, st, close);
		else startFar(caster, st, false);
	}

	static void startChant(class_1309 caster, GojoTechnique.State st) { startFar(caster, st, true); }

	private static void startFar(class_1309 caster, GojoTechnique.State st, boolean chant) {
		var cfg = cfg();
		var tgt = Techniques.aim(caster, cfg.redRange);
		var dir = Techniques.aimDir(caster);
		var eye = caster.method_33571();
		class_243 aim;
		if (tgt != null) aim = tgt.method_5829().method_1005();
		else {
			class_243 end = eye.method_1019(dir.method_1021(cfg.redRange));
			var hit = caster.method_37908().method_17742(new class_3959(eye, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, caster));
			aim = hit.method_17783() == class_239.class_240.field_1333 ? end : hit.method_17784();
		}
		GojoTechnique.begin(caster, st, chant ? GojoTechnique.Cast.RED_CHANT : GojoTechnique.Cast.RED, chant, chant ? -0.6 : 0);
		// The direction runs from the hand rather than the eyes, so the orb heads at the aim point
		// from where it leaves. If the aim sits on the hand, the look direction is used.
		var d = aim.method_1020(fingertip(caster, dir));
		st.aim = aim;
		st.aimDir = d.method_1027() < 1e-6 ? dir : d.method_1029();
		st.targetId = tgt == null ? -1 : tgt.method_5628();
		if (chant) {
			Net.anim(caster, "gojo:red_chant", 36, false, "");
			sendAim(caster, GojoNet.RED_AIM, tgt, aim, true);
			Omens.sound(caster, GojoSounds.RED_CHARGE, class_3419.field_15248, 1, 0.85F);
			// The first word is spoken at once. Words 2 and 3 come at ticks 12 and 24, white at 32
			// and the shot at 36.
			word(caster, st, 1);
		} else {
			Net.anim(caster, "gojo:red_sign", GojoTechnique.redFire(caster) + 2, false, "");
			sendAim(caster, GojoNet.RED_AIM, tgt, aim);
			Omens.sound(caster, GojoSounds.RED_CHARGE, class_3419.field_15248, 1, 1);
		}
	}

	/**
	 * This array is indexed by line - 1, so line must be 1 to 3.
	 */
	private static final class_3414[] CHANT_SOUND = { GojoSounds.RED_CHANT_1, GojoSounds.RED_CHANT_2, GojoSounds.RED_CHANT_3 };

	private static void word(class_1309 caster, GojoTechnique.State st, int line) {
		st.lines = line;
		caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23320(), caster.method_23321(), CHANT_SOUND[line - 1], class_3419.field_15248, 1.5F, 1);
		// each spoken word is also shown to players nearby
		if (caster.method_37908() instanceof class_3218 lv) {
			float mul = cfg().redChantMul;
			GojoNet.fxNear(lv, caster.method_19538(), 48, GojoNet.FX_CHANT, caster.method_5628(), b -> { b.writeByte(GojoNet.CHANT_RED); b.writeByte(line); b.writeFloat(mul); });
		}
		if (caster instanceof class_3222 sp) Techniques.sync(sp);
	}

	private static void startZero(class_1309 caster, GojoTechnique.State st, class_1309 close) {
		GojoTechnique.begin(caster, st, GojoTechnique.Cast.RED_CLOSE, false, 0);
		st.targetId = close.method_5628();
		st.aim = close.method_5829().method_1005();
		st.aimDir = Techniques.aimDir(caster);
		Net.anim(caster, "gojo:red_zero", GojoTechnique.redCloseFire(caster) + 2, false, "");
		sendAim(caster, GojoNet.RED_ZERO, close, st.aim);
		Omens.sound(caster, GojoSounds.RED_CHARGE, class_3419.field_15248, 1, 1.15F);
	}

	static void tick(class_1309 caster, JujutsuData data, GojoTechnique.State st) {
		if (st.cast == GojoTechnique.Cast.RED) {
			// White fires on exactly one tick. Firing uses >= so a skipped tick still releases.
			if (st.t == GojoTechnique.redWhite(caster)) {
				sendAim(caster, GojoNet.RED_WHITE, null, st.aim);
				Omens.sound(caster, GojoSounds.RED_WHITE, class_3419.field_15248, 1, 1);
			} else if (st.t >= GojoTechnique.redFire(caster)) fire(caster, data, st, false);
		} else if (st.cast == GojoTechnique.Cast.RED_CHANT) {
			if (st.t == CHANT_WORD2) word(caster, st, 2);
			else if (st.t == CHANT_WORD3) word(caster, st, 3);
			else if (st.t == CHANT_WHITE) {
				sendAim(caster, GojoNet.RED_WHITE, null, st.aim, true);
				Omens.sound(caster, GojoSounds.RED_WHITE, class_3419.field_15248, 1.2F, 0.9F);
			}
			// This check is separate from the word chain, and 36 matches the chant animation
			// length.
			if (st.t >= 36) fire(caster, data, st, true);
		} else if (st.cast == GojoTechnique.Cast.RED_CLOSE) {
			if (st.t >= GojoTechnique.redCloseFire(caster)) fireZero(caster, data, st);
		}
	}

	private static void fire(class_1309 caster, JujutsuData data, GojoTechnique.State st, boolean chant) {
		var cfg = cfg();
		// CE is paid at release, not at start. The world is checked first, so tryPay never runs on
		// a client world.
		if (!(caster.method_37908() instanceof class_3218 lv) || !data.tryPay(chant ? cfg.redChantCost : cfg.redCost)) {
			// an unfunded chant still ends as finished; a plain Red is cancelled
			if (chant) {
				sendAim(caster, GojoNet.RED_CANCEL, st.targetId >= 0 && caster.method_37908() instanceof class_3218 l && l.method_8469(st.targetId) instanceof class_1309 e ? e : null, st.aim == null ? caster.method_19538() : st.aim, true);
				GojoTechnique.finish(caster, st);
			} else GojoTechnique.cancel(caster, st);
			GojoTechnique.deny(caster, "ce");
			return;
		}
		class_243 hand = fingertip(caster, st.aimDir);
		class_243 dir = st.aimDir;
		// Player-fired Red follows where the crosshair is now; other casters keep the aim committed at cast
		if (caster instanceof class_1657 && !FbBreak.on("red")) {
			class_243 look = caster.method_5720(), point = crosshairPoint(caster, cfg.redRange);
			hand = fingertip(caster, look);
			class_243 steered = point.method_1020(hand);
			// If the crosshair point lies less than one block ahead along the look, or sits on the
			// hand, the shot goes straight along the look so a point-blank mark can't send the orb
			// sideways or backward.
			dir = point.method_1020(caster.method_33571()).method_1026(look) < 1 || steered.method_1027() < 1e-4 ? look : steered.method_1029(); // point-blank mark: still aims forward
			st.aim = point;
			st.aimDir = dir;
		}
		var orb = new RedOrbEntity(lv, caster, chant);
		// The Y is lowered by half the orb's height so the orb is centered on the hand.
		orb.method_5814(hand.field_1352, hand.field_1351 - orb.method_17682() / 2.0F, hand.field_1350);
		orb.method_18799(dir.method_1021(3.0));
		lv.method_8649(orb);
		long now = GojoTechnique.now(caster);
		if (chant) {
			// ready[CD_RED_CHANT] holds the chanted cooldown and ready[CD_RED] the plain one. Math.max keeps a
			// longer plain cooldown already running.
			st.ready[GojoTechnique.CD_RED_CHANT] = now + cfg.redChantCooldown;
			// plain Red waits at least CHANT_AFTER_RED_WAIT ticks after a chanted one
			st.ready[GojoTechnique.CD_RED] = Math.max(st.ready[GojoTechnique.CD_RED], now + CHANT_AFTER_RED_WAIT);
		} else st.ready[GojoTechnique.CD_RED] = now + cfg.redCooldown;
		Net.anim(caster, "gojo:red_point", 6, false, "");
		sendAim(caster, GojoNet.RED_FIRE, st.targetId >= 0 && lv.method_8469(st.targetId) instanceof class_1309 t ? t : null, hand, chant);
		lv.method_43128(null, hand.field_1352, hand.field_1351, hand.field_1350, GojoSounds.RED_FIRE, class_3419.field_15248, chant ? 1.6F : 1.2F, chant ? 0.9F : 1);
		GojoTechnique.finish(caster, st);
	}

	private static void fireZero(class_1309 caster, JujutsuData data, GojoTechnique.State st) {
		var cfg = cfg();
		// The cooldown is set before any check, so a missed or unfunded zero blast still costs the
		// full plain Red cooldown.
		st.ready[GojoTechnique.CD_RED] = GojoTechnique.now(caster) + cfg.redCooldown; // the attempt commits whether or not it lands
		var target = caster.method_37908() instanceof class_3218 lv && lv.method_8469(st.targetId) instanceof class_1309 e ? e : null;
		var eye = caster.method_33571();
		var dir = Techniques.aimDir(caster);
		// Re-check range and facing at release: a target that moved away escapes the blast
		boolean inRange = target != null && target.method_5805() && Techniques.canAffect(caster, target, false) && BlueOrbEntity.boxDistance(target.method_5829(), eye) <= ZERO_REACH && flatDot(dir, target.method_5829().method_1005().method_1020(eye)) >= Math.cos(Math.toRadians(ZERO_CONE));
		if (!inRange) {
			// An escaped target ends the cast as finished with no CE paid. Only a failed payment
			// below cancels it.
			sendAim(caster, GojoNet.RED_CANCEL, target, st.aim); // clear the aim fx, this shot was denied
			GojoTechnique.finish(caster, st);
			return;
		}
		if (!data.tryPay(cfg.redCost)) {
			GojoTechnique.cancel(caster, st);
			GojoTechnique.deny(caster, "ce");
			return;
		}
		// centered ahead of the caster, at hand height
		blast((class_3218) caster.method_37908(), caster, caster, eye.method_1019(dir.method_1021(ZERO_FORWARD)).method_1031(0, -0.3, 0), Kind.ZERO, target);
		GojoTechnique.finish(caster, st);
	}

	/** Horizontal agreement: the zero shot takes 3D reach but flat facing */
	private static double flatDot(class_243 a, class_243 b) {
		class_243 fa = new class_243(a.field_1352, 0, a.field_1350), fb = new class_243(b.field_1352, 0, b.field_1350);
		// A target straight above or below has no flat direction and counts as faced.
		return fa.method_1027() < 1e-6 || fb.method_1027() < 1e-6 ? 1 : fa.method_1029().method_1026(fb.method_1029());
	}

	static void cancel(class_1309 caster, GojoTechnique.State st) {
		sendAim(caster, GojoNet.RED_CANCEL, st.targetId >= 0 && caster.method_37908() instanceof class_3218 l && l.method_8469(st.targetId) instanceof class_1309 e ? e : null, st.aim == null ? caster.method_19538() : st.aim);
	}

	/**
	 * Cancelling before the second word is free. From the second word on, it costs CHANT_INTERRUPT_CE and holds the chant for at least
	 * CHANT_INTERRUPT_WAIT ticks.
	 */
	static void cancelChant(class_1309 caster, GojoTechnique.State st) {
		// Cancelling on tick 12 or later counts as past the second word.
		if (st.t >= CHANT_WORD2) {
			var data = Techniques.data(caster);
			// CE is clamped at zero. Without data the CE charge is skipped, but the wait still
			// applies.
			if (data != null) data.ce = Math.max(0, data.ce - 40F);
			st.ready[GojoTechnique.CD_RED_CHANT] = Math.max(st.ready[GojoTechnique.CD_RED_CHANT], GojoTechnique.now(caster) + 100L);
		}
		sendAim(caster, GojoNet.RED_CANCEL, st.targetId >= 0 && caster.method_37908() instanceof class_3218 l && l.method_8469(st.targetId) instanceof class_1309 e ? e : null, st.aim == null ? caster.method_19538() : st.aim, true);
	}

	static void blast(class_3218 lv, @Nullable class_1309 caster, class_1297 dmgSrc, class_243 pos, Kind kind) { blast(lv, caster, dmgSrc, pos, kind, null); }

	/**
	 * The shared explosion. Damages and launches living entities within the radius, plus the given target wherever it stands, then carves
	 * blocks if the block rule allows it.
	 */
	static void blast(class_3218 lv, @Nullable class_1309 caster, class_1297 dmgSrc, class_243 pos, Kind kind, @Nullable class_1309 target) {
		var cfg = cfg();
		double r = radius(kind);
		// The base damage is scaled by redCloseMul for ZERO and by redChantMul for CHANT.
		float dmg = kind == Kind.ZERO ? cfg.redDamage * cfg.redCloseMul : kind == Kind.CHANT ? cfg.redDamage * cfg.redChantMul : cfg.redDamage;

		var done = new HashSet<class_1309>();
		var hits = new ArrayList<class_1309>();
		boolean casterFriendly = caster instanceof class_1657 || dmgSrc instanceof RedOrbEntity rb && rb.ownerWasPlayer(); // an orb remembers whether a player fired it
		// The query box is padded by one block past the radius. The exact box distance below
		// decides who is inside. The caster, armor stands and dead entities are excluded here.
		for (var e : lv.method_8390(class_1309.class, new class_238(pos, pos).method_1014(r + 1), e -> e.method_5805() && e != caster && !(e instanceof class_1531)))
			if (e == target || BlueOrbEntity.boxDistance(e.method_5829(), pos) <= r) hits.add(e);
		// The target is added even when outside the radius, but it still has to pass canAffect.
		if (target != null && !hits.contains(target)) hits.add(target); // the target is hit even outside the blast radius
		for (var e : hits) {
			// Both the done set and the contains check keep any entity from being damaged twice in
			// one blast.
			if (!done.add(e) || !Techniques.canAffect(caster, casterFriendly, e, false)) continue; // each entity once
			double surf = BlueOrbEntity.boxDistance(e.method_5829(), pos);
			// Zero hits the target in full; anything else caught in the radius takes ZERO_SPLASH strength, no matter how close
			float fall = kind == Kind.ZERO ? e == target ? 1 : ZERO_SPLASH : falloff(surf, r);
			boolean shield = shielded(e, pos);
			class_1282 src = kind == Kind.ZERO ? GojoTechnique.source(lv, GojoTechnique.RED_CLOSE, caster, caster) : GojoTechnique.source(lv, GojoTechnique.RED, dmgSrc, caster);
			// The hurt cooldown is cleared so that a recent hit does not swallow this one.
			e.field_6008 = 0; // ignore the hurt cooldown so the blast always lands
			float took = GojoNpcBrain.techDamage(caster, e, src, Paralysis.cap(caster, e, dmg * fall));
			// Infinity's stop count is read before and after the hurt call, and a rise shows that
			// Infinity absorbed the hit.
			int stops = Infinity.stopCount(e);
			boolean hurt = took > 0 && e.method_5643(src, took);
			// a hit stopped by Infinity still launches
			boolean stopped = !hurt && Infinity.stopCount(e) > stops;
			// Launch happens only if the entity survived and was hurt, shielded or stopped. An
			// unshielded entity that took nothing stays put.
			if (e.method_5805() && (hurt || shield || stopped)) {
				class_243 away = new class_243(e.method_23317() - pos.field_1352, 0, e.method_23321() - pos.field_1350);
				// If the entity stands on the blast center, it is pushed away from the caster
				// instead, and otherwise toward +Z, so normalize never sees a zero vector.
				if (away.method_1027() < 1e-4 && caster != null) away = new class_243(e.method_23317() - caster.method_23317(), 0, e.method_23321() - caster.method_23321());
				if (away.method_1027() < 1e-4) away = new class_243(0, 0, 1);
				away = away.method_1029();
				double resist = GojoNpcBrain.launchResist(caster, e);
				double speed = launchSpeed(kind, fall, resist, shield);
				// Lift: a FAR blast at full falloff and resist 1 gives 0.5, and CHANT or ZERO
				// gives 0.75. A shield halves the lift as well.
				double up = 0.5 * (kind == Kind.FAR ? 1 : 1.5) * fall * resist;
				Force.launch(e, new class_243(away.field_1352 * speed, up * (shield ? 0.5 : 1), away.field_1350 * speed));
			}
		}

		// fx tells clients whether blocks really break
		int rule = GojoNpcBrain.blockRule(caster, ruleFor(lv, false));
		// The same rule value goes into the fx, so clients show block breaking only when it really
		// happens.
		if (rule >= 1) cutBlocks(lv, caster, dmgSrc, pos, r);

		blasts++;
		lastBlast = pos;
		int aimId = caster == null ? -1 : caster.method_5628();
		// The blast fx uses kind 6 for a zero blast and kind 3 for the others.
		int k = kind == Kind.ZERO ? GojoNet.RED_ZERO_HIT : GojoNet.RED_HIT;
		GojoNet.fxNear(lv, pos, 64, GojoNet.FX_RED, aimId, b -> fx(b, k, target == null ? -1 : target.method_5628(), pos, kind == Kind.CHANT, rule));
		lv.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, GojoSounds.RED_BOOM, class_3419.field_15248, kind == Kind.ZERO ? 1.6F : 1.4F, 1);
	}

	/**
	 * A blocking entity facing the blast center is shielded.
	 */
	static boolean shielded(class_1309 e, class_243 pos) {
		if (!e.method_6039()) return false;
		class_243 look = e.method_5828(1.0F);
		class_243 to = pos.method_1035(e.method_19538()).method_1029();
		// A negative flat dot between the look and the direction to the blast counts as facing it.
		return new class_243(to.field_1352, 0, to.field_1350).method_1026(look) < 0;
	}

	/** Carves a sphere of blocks; an orb-fired blast passes along the orb's carve state. */
	private static void cutBlocks(class_3218 lv, @Nullable class_1309 caster, class_1297 dmgSrc, class_243 pos, double r) {
		Carve.sphere(lv, caster, dmgSrc instanceof RedOrbEntity rb ? rb.carve : null, pos, r, 2);
	}
}

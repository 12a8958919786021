package net.quatero.survival.curse;

import net.quatero.combat.Combat;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3414;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Rooted curse that hunts by reach. It stretches toward a target at range, grabs it, pulls it in and
 * licks it, until it is hurt enough, the target gains invulnerability frames, or the hold runs out.
 * Close up it just bites.
 */
public class KissTower extends TraitCurse {

	@Nullable private class_1309 held;
	private float hurtWhileHolding;
	/**
	 * It cannot grab during its first 20 ticks.
	 */
	private int grabCd = 20;

	public int licks;
	/** The longest anyone has been held, for the readouts. */
	public int holdLongest;
	/** Why it last let go: 1 if it was hurt enough, 2 if the target was lost or the hold ran out, 3 on iframes. */
	public int lastRelease;

	public KissTower(class_1299<? extends KissTower> type, class_1937 world) {
		super(type, world, "kiss_tower");
	}

	static CurseConfig.Kiss c() { return cfg().kiss; }

	@Override protected TraitCurse.Stats stats() { return c(); }

	public static class_5132.class_5133 attributes() {
		CurseConfig.Kiss c = c();
		return TraitCurse.attributes(c).method_26868(class_5134.field_23718, 1.0);
	}

	@Override protected boolean wanders() { return false; }

	/**
	 * Rooted: it reports false here and does nothing when another entity pushes it.
	 */
	@Override public boolean method_5810() { return false; }

	@Override protected void method_6087(class_1297 pusher) {}

	/** On the server it never moves sideways or upward. */
	@Override
	public void method_5773() {
		super.method_5773();
		if (!method_37908().field_9236) {
			class_243 v = method_18798();
			// Keeps only downward speed, so it can fall but never gets knocked sideways or up. For
			// example, vy 0.3 becomes 0, while -0.5 is kept.
			method_18800(0, Math.min(0, v.field_1351), 0);
		}
	}

	/** Tracks damage taken while holding someone, to decide when to let go. */
	@Override
	public boolean method_5643(class_1282 source, float amount) {
		boolean hit = super.method_5643(source, amount);
		// Counts only hits the base class accepted, using the amount passed in.
		if (hit && held != null) hurtWhileHolding += amount;
		return hit;
	}

	@Nullable public class_1309 held() { return held; }

	@Override
	protected void stalk(class_1309 foe) {
		method_5942().method_6340();
		face(foe);
		method_5988().method_6226(foe, 30, 30);
	}

	@Override
	protected boolean trait(class_1309 foe, int t) {
		CurseConfig.Kiss c = c();
		if (grabCd > 0) grabCd--;
		method_5942().method_6340();
		switch (phase()) {
			case RECOVER -> {
				if (t >= c.retractTicks) setPhase(STALK);
				return true;
			}
			case STRETCH -> {
				face(foe);
				// The reach is checked one tick after the stretch starts. A miss costs only half
				// the grab cooldown, e.g. 60 becomes 30.
				if (t >= 1) {
					if (method_5739(foe) <= c.grabRange + 0.5 && method_6057(foe)) {
						held = foe;
						hurtWhileHolding = 0;
						traitUses++;
						setPhase(LICK);
					} else {
						grabCd = c.grabCooldown / 2;
						setPhase(RECOVER);
					}
				}
				return true;
			}
			case LICK -> {
				class_1309 target = held;
				// The release checks run in order, lost, then iframes, then hurt, so that order
				// decides lastRelease when several hold.
				if (target == null || !target.method_5805() || target.method_31481()) {
					letGo(2);
					return true;
				}
				// let go if the held target has invulnerability frames
				if (Combat.state(target).iframes > 0) {
					letGo(3);
					return true;
				}
				// hurt enough while holding: it lets go
				if (hurtWhileHolding >= method_6063() * c.releaseFrac) {
					letGo(1);
					return true;
				}
				// pull the target to a spot in front of its head
				face(target);
				// The target spot is pullTo plus half its width ahead along its head yaw. Each
				// tick the target gets 40% of the gap as velocity.
				class_243 pull = method_19538().method_1019(class_243.method_1030(0, method_43078()).method_1021(c.pullTo + method_17681() * 0.5))
						.method_1020(target.method_19538());
				// Vertical speed is capped at 0.05, so the target may fall but not climb out.
				target.method_18800(pull.field_1352 * 0.4, Math.min(target.method_18798().field_1351, 0.05), pull.field_1350 * 0.4);
				target.field_6037 = true;
				if (target instanceof class_1308 m) m.method_5942().method_6340();
				holdLongest = Math.max(holdLongest, t);
				// periodic lick while held, unless strikes are switched off by CurseBreak
				if (t > 0 && t % Math.max(1, c.lickEvery) == 0 && !CurseBreak.on("strike") && strike(target, c.lick, 0)) {
					licks++;
					if (licks % 2 == 1) method_5783(Curses2.S_KISS_LICK, 0.8f, 0.95f + field_5974.method_43057() * 0.1f);
				}
				// held long enough: let go
				if (t >= c.holdMax) letGo(2);
				return true;
			}
			default -> {
				// Phases 2 and 4 are left to the base class.
				if (phase() == WINDUP || phase() == BITE) return false;
				// grab only from beyond part of its melee reach
				double d = method_5739(foe);
				// Grabs only beyond 60% of its melee reach, so close targets get bitten instead.
				if (grabCd <= 0 && d > reachTo(foe) * 0.6 && d <= c.grabRange && method_6057(foe)) {
					setPhase(STRETCH);
					return true;
				}
				return false;
			}
		}
	}

	private void letGo(int why) {
		held = null;
		lastRelease = why;
		hurtWhileHolding = 0;
		// A release always costs the full cooldown, unlike a missed grab.
		grabCd = c().grabCooldown;
		setPhase(RECOVER);
	}

	@Override protected void disengage() { held = null; }

	@Nullable @Override protected class_3414 attackSound() { return Curses2.S_KISS_BITE; }

	@Nullable @Override
	protected class_3414 traitSound(byte from, byte to) {
		return switch (to) {
			case STRETCH -> Curses2.S_KISS_STRETCH;
			case LICK -> Curses2.S_KISS_LICK;
			default -> null;
		};
	}

	@Override protected @Nullable class_3414 method_5994() {
		return phase() == LICK ? Curses2.S_KISS_LICK : Curses2.S_KISS_IDLE;
	}

	@Override
	@Nullable
	protected RawAnimation traitAnim(byte phase) {
		return switch (phase) {
			case IDLE, STALK -> clip("idle", true);
			case STRETCH -> clip("stretch", false);
			case RECOVER -> clip("retract", false);
			case LICK -> clip("lick", true);
			default -> null;
		};
	}
}

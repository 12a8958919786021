package net.quatero.survival.curse;

import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Leaping insect curse. It stalks its target and claws it up close. From mid range it crouches and
 * leaps to land behind the target, kicking it on the way past. With a guard post it stays within a
 * leash around that post.
 */
public class Insectoid extends CurseEntity {
	static final RawAnimation IDLE_A = RawAnimation.begin().thenLoop("animation.insectoid.idle");
	static final RawAnimation WALK_A = RawAnimation.begin().thenLoop("animation.insectoid.walk");
	static final RawAnimation CROUCH_A = RawAnimation.begin().thenPlayAndHold("animation.insectoid.crouch");
	static final RawAnimation LEAP_A = RawAnimation.begin().thenPlayAndHold("animation.insectoid.leap");
	static final RawAnimation COMBO_A = RawAnimation.begin().thenPlayAndHold("animation.insectoid.combo");
	static final RawAnimation RECOVER_A = RawAnimation.begin().thenLoop("animation.insectoid.recover");
	static final RawAnimation STUN_A = RawAnimation.begin().thenLoop("animation.insectoid.stun");
	static final RawAnimation DEATH_A = RawAnimation.begin().thenPlayAndHold("animation.insectoid.death");

	public static final int BOASTS = 6;

	/** Attack-combo cooldown. */
	private int cooldown;
	/** Ticks left before it may leap again; reset on landing. */
	private int leapCd;
	private int boastCd;
	private boolean kicked, placed;

	/** The flight, while it's airborne. */
	@Nullable private Leap leap;
	/** The post it guards, if any. */
	@Nullable private class_243 guard;

	// counters
	public int leaps, kicks, claws, boasts;
	@Nullable public class_243 lastLanding;
	@Nullable public class_243 leapFoe;
	@Nullable public class_243 leapFoeFacing;

	public Insectoid(class_1299<? extends Insectoid> type, class_1937 world) {
		super(type, world);
		CurseConfig.Insect c = cfg().insect;
		applyStats(c.hp, c.speed, c.armor, c.xp);
		leapCd = 20;
	}

	public static class_5132.class_5133 attributes() {
		CurseConfig.Insect c = cfg().insect;
		return class_1588.method_26918()
				.method_26868(class_5134.field_23716, c.hp)
				.method_26868(class_5134.field_23719, c.speed)
				.method_26868(class_5134.field_23721, c.claw)
				.method_26868(class_5134.field_23724, c.armor)
				.method_26868(class_5134.field_23717, 28)
				.method_26868(class_5134.field_23718, 0.5);
	}

	@Override
	public boolean method_5747(float dist, float mult, class_1282 src) {
		return false;
	}

	/** The post it guards. */
	@Nullable public class_243 guardPos() { return guard; }

	public void setGuard(@Nullable class_243 pos) { guard = pos; }

	/** Only wanders when it has no guard post. */
	@Override protected boolean wanders() { return guard == null; }

	/**
	 * Compares horizontal distance only, since the Y offset is zeroed, so height above or below
	 * the post never matters. Squared values avoid a square root. With no post everything is in
	 * the leash; grace widens it, e.g. radius 8 and grace 2 accept up to 10 blocks.
	 */
	private boolean inLeash(class_243 pos, double grace) {
		if (guard == null) return true;
		double r = cfg().insect.guardRadius + grace;
		return new class_243(pos.field_1352 - guard.field_1352, 0, pos.field_1350 - guard.field_1350).method_1027() <= r * r;
	}

	/**
	 * Pulls pos onto a circle 0.5 inside the radius, keeping pos's own Y. For example, post
	 * (0,_,0), radius 8 and pos (20,64,0) give (7.5,64,0). The margin makes a clamped spot pass
	 * inLeash(…, 0).
	 */
	private class_243 leash(class_243 pos) {
		if (guard == null) return pos;
		double r = cfg().insect.guardRadius - 0.5;
		class_243 toGuard = new class_243(pos.field_1352 - guard.field_1352, 0, pos.field_1350 - guard.field_1350);
		if (toGuard.method_1027() <= r * r) return pos;
		return new class_243(guard.field_1352 + toGuard.method_1029().field_1352 * r, pos.field_1351,
				guard.field_1350 + toGuard.method_1029().field_1350 * r);
	}

	@Override
	protected void method_5958() {
		super.method_5958();
		if (method_37908().field_9236) return;
		// Runs once. placed is saved, so a reload does not move the post to wherever it stands
		// then.
		if (!placed) {
			placed = true;
			if (isObjective() && !owned() && guard == null) guard = method_19538(); // unowned objective: guards where it was placed
		}
		if (boastCd > 0) boastCd--;
		// pull it back if it wandered off its post while it has no target
		if (guard != null && !owned() && method_5968() == null && !inLeash(method_19538(), 0) && field_6012 % 10 == 0)
			method_5942().method_6337(guard.field_1352, guard.field_1351, guard.field_1350, 1.0);
	}

	/** Sends a random localized boast to players in range and plays its boast sound. */
	public void boast() {
		CurseConfig.Insect c = cfg().insect;
		// Picks a boast key from 0 to BOASTS - 1, so BOASTS must match the number of localized
		// lines.
		int n = field_5974.method_43048(BOASTS);
		class_5250 line = class_2561.method_43469("msg.quatero.insectoid.say",
				class_2561.method_43471("msg.quatero.insectoid.boast." + n));
		for (class_1657 p : method_37908().method_18456())
			if (p instanceof class_3222 sp && p.method_5858(this) <= c.boastRange * c.boastRange)
				sp.method_7353(line, false);
		method_5783(Curses.S_INSECT_BOAST, 1.0f, method_6017());
		boasts++;
		boastCd = c.boastCooldown;
	}

	@Override
	protected void fight(class_1309 target) {
		CurseConfig.Insect c = cfg().insect;
		int t = phaseTicks();
		// Both cooldowns count down on every fight tick, whatever the phase, including mid-leap.
		if (cooldown > 0) cooldown--;
		if (leapCd > 0) leapCd--;
		switch (phase()) {
			case BITE -> {
				method_5942().method_6340();
				face(target);
				// The combo pose holds 6 ticks before stalking resumes.
				if (t >= 6) setPhase(STALK);
			}
			case RECOVER -> {
				// stands still after a landing out of reach
				method_5942().method_6340();
				if (t >= c.recoverTicks) setPhase(STALK);
			}
			case HEAVY_WINDUP -> {
				method_5942().method_6340();
				face(target);
				if (t >= startup(c.crouchTicks)) {
					// leap to a spot behind the target, kept inside the leash
					class_243 behind = target.method_19538().method_1020(facing(target).method_1021(c.behindDist));
					if (!inLeash(behind, 0)) behind = leash(behind);
					leapFoe = target.method_19538();
					leapFoeFacing = facing(target);
					kicked = false;
					leaps++;
					setAim(target);
					leap = Leap.start(this, behind, 2.2);
					setPhase(HEAVY_LEAP);
				}
			}
			case HEAVY_LEAP -> {
				if (leap != null) leap.steer(this);
				// kicked limits it to one kick per leap, reset at launch. The 0.3 widens the
				// contact check.
				if (!kicked && touching(target, 0.3)) { kicked = true; if (strike(target, c.kick, 0.6)) kicks++; }
				// A leap cleared elsewhere also counts as a landing, so phase 9 can't stick.
				if (leap == null || leap.landed(this, c.leapMaxTicks)) {
					leap = null;
					setAim(null);
					lastLanding = method_19538();
					method_5783(Curses.S_INSECT_LAND, 1.0f, method_6017());
					leapCd = c.leapCooldown;
					face(target);
					// Slack of 0.4 over reach lets a landing right beside the target claw at once.
					if (method_5739(target) <= c.reach + 0.4) {
						cooldown = c.attackCooldown;
						if (strike(target, c.claw, 0.3)) claws++;
						setPhase(BITE);
					} else setPhase(RECOVER);
				}
			}
			default -> stalk(target, c);
		}
	}

	/** A unit vector off where the target faces — horizontal, so it lands behind you even when you look down. */
	static class_243 facing(class_1309 foe) {
		// Players use their body yaw and other mobs their head yaw. Behind is pos -
		// facing*behindDist, e.g. facing +Z with 3 gives 3 blocks toward -Z.
		class_243 f = class_243.method_1030(0, foe instanceof class_1657 ? foe.method_36454() : foe.method_43078());
		return new class_243(f.field_1352, 0, f.field_1350).method_1029();
	}

	private void stalk(class_1309 foe, CurseConfig.Insect c) {
		// Runs on every return to stalking, after a combo or recovery too. boastCd alone keeps
		// boasts apart.
		if (phase() != STALK) {
			// fresh sighting: boast first
			setPhase(STALK);
			if (boastCd <= 0 && !owned()) boast();
		}
		method_5988().method_6226(foe, 30, 30);
		double d = method_5739(foe);
		// Grace 2 lets it still attack a target just past the leash edge.
		boolean outside = guard != null && !owned() && !inLeash(foe.method_19538(), 2);
		// chase the target, but only as far as the leash allows
		if (phaseTicks() % 5 == 1) {
			class_243 at = leash(foe.method_19538());
			method_5942().method_6337(at.field_1352, at.field_1351, at.field_1350, 1.15);
		}
		// occasional boast while stalking
		if (boastCd <= 0 && !owned() && phaseTicks() > 40 && field_5974.method_43048(40) == 0) boast();
		if (outside) return; // target is beyond its post: no attacks
		class_243 behind = foe.method_19538().method_1020(facing(foe).method_1021(c.behindDist));
		// Leaping is tried before clawing. It needs ground contact, sight of the foe, the leap
		// band and an in-leash landing.
		if (leapCd <= 0 && d >= c.leapFrom && d <= c.leapTo && method_24828()
				&& method_6057(foe) && inLeash(behind, 0)) {
			// only leaps when the landing spot is inside the leash
			setAim(foe);
			setPhase(HEAVY_WINDUP);
			return;
		}
		if (cooldown <= 0 && d <= c.reach && method_6057(foe)) {
			cooldown = c.attackCooldown;
			face(foe);
			if (strike(foe, c.claw, 0.3)) claws++;
			method_5783(Curses.S_INSECT_CLAW, 0.9f, method_6017());
			setPhase(BITE);
		}
	}

	@Override protected byte afterStun() { return STALK; }

	@Override
	protected void disengage() {
		leap = null;
		setAim(null);
	}

	@Nullable
	@Override
	protected class_3414 phaseSound(byte from, byte to) {
		return switch (to) {
			case HEAVY_WINDUP -> Curses.S_INSECT_CROUCH;
			case HEAVY_LEAP -> Curses.S_INSECT_LEAP;
			default -> null;
		};
	}

	@Override
	protected @Nullable class_3414 method_5994() { return Curses.S_INSECT_IDLE; }

	@Override
	public float method_6017() {
		// Pitch varies from 0.94 to 1.06.
		return 1.0f + (field_5974.method_43057() - 0.5f) * 0.12f;
	}

	@Override
	protected RawAnimation animation(byte phase, boolean moving) {
		return switch (phase) {
			case HEAVY_WINDUP -> CROUCH_A;
			case HEAVY_LEAP -> LEAP_A;
			case BITE -> COMBO_A;
			case RECOVER -> RECOVER_A;
			case STUN -> STUN_A;
			default -> moving ? WALK_A : IDLE_A;
		};
	}

	@Override protected RawAnimation death() { return DEATH_A; }

	// the guard post and placed flag are saved so the post survives a reload
	@Override
	public void method_5652(class_2487 tag) {
		super.method_5652(tag);
		tag.method_10556("Placed", placed);
		if (guard != null) {
			tag.method_10549("GuardX", guard.field_1352);
			tag.method_10549("GuardY", guard.field_1351);
			tag.method_10549("GuardZ", guard.field_1350);
		}
	}

	@Override
	public void method_5749(class_2487 tag) {
		super.method_5749(tag);
		placed = tag.method_10577("Placed");
		// GuardX alone decides. Y and Z are written only together with it.
		guard = tag.method_10545("GuardX")
				? new class_243(tag.method_10574("GuardX"), tag.method_10574("GuardY"), tag.method_10574("GuardZ")) : null;
	}
}

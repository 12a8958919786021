package net.quatero.survival.curse;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_3414;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/** Enemy curse built from a stat block and one fight rhythm: stalk into reach, wind up, strike, recover.
 * Subclasses supply the {@link Stats}, the per-tick {@code trait()} hook that may take over a tick, and the attack sound. */
public abstract class TraitCurse extends CurseEntity {

	/** baseline stat block */
	public static class Stats {
		/**
		 * The seven-argument constructor leaves knock at 0.4 and attackTicks at 8, so set those
		 * fields afterwards to change them.
		 */
		public float hp = 20, damage = 3, speed = 0.25f, armor = 0, reach = 2, knock = 0.4f;
		public int attackCooldown = 20, attackTicks = 8, xp = 5;
		public Stats() {}

		public Stats(float hp, float damage, float speed, float armor, float reach, int attackCooldown, int xp) {
			this.hp = hp; this.damage = damage; this.speed = speed; this.armor = armor;
			this.reach = reach; this.attackCooldown = attackCooldown; this.xp = xp;
		}
	}

	/** animation name prefix: clips are {@code animation.<key>.<clip>} */
	public final String key;
	/**
	 * Keyed by clip name plus "#l" or "#h", so the looping and held forms of one clip are cached
	 * separately.
	 */
	private final Map<String, RawAnimation> anims = new HashMap<>();
	/** ticks until the next melee windup may start */
	protected int cooldown;
	public int swings, traitUses;

	protected TraitCurse(class_1299<? extends TraitCurse> t, class_1937 w, String key) {
		super(t, w);
		this.key = key;
		// A subclass override of stats() runs here before the subclass's own field initializers,
		// so it must not read subclass instance fields.
		Stats s = stats();
		applyStats(s.hp, s.speed, s.armor, s.xp);
	}

	protected abstract Stats stats();

	/** the shared mob attribute block built from a stat block */
	public static class_5132.class_5133 attributes(Stats s) {
		return class_1588.method_26918()
			.method_26868(class_5134.field_23716, s.hp).method_26868(class_5134.field_23719, s.speed)
			.method_26868(class_5134.field_23721, s.damage).method_26868(class_5134.field_23724, s.armor)
			.method_26868(class_5134.field_23717, 32).method_26868(class_5134.field_23718, 0.3);
	}

	/** a cached looping ({@code loop}) or play-and-hold clip named {@code animation.<key>.<clip>} */
	protected RawAnimation clip(String clip, boolean loop) {
		return anims.computeIfAbsent(clip + (loop ? "#l" : "#h"), k -> loop
				? RawAnimation.begin().thenLoop("animation." + key + "." + clip)
				: RawAnimation.begin().thenPlayAndHold("animation." + key + "." + clip));
	}

	/** the per-tick trait hook. @return true to skip the rest of this tick's fight */
	protected abstract boolean trait(class_1309 t, int ph);

	/** strike envelope — base {@code reach + width*0.5} */
	protected double reachTo(class_1309 t) { return stats().reach + method_17681() * 0.5; }

	/** extra gate past cooldown+range+LOS, or {@code true} */
	protected boolean meleeReady(class_1309 t) { return true; }

	@Override
	protected void fight(class_1309 t) {
		// Cooldown counts down before the trait hook, so ticks the trait takes over still count
		// toward the next windup.
		if (cooldown > 0) cooldown--;
		int ph = phaseTicks();
		// When the "trait" break is on, the hook never runs and every tick goes to the base
		// rhythm.
		if (!CurseBreak.on("trait") && trait(t, ph)) return;
		Stats s = stats();
		switch (phase()) {
			case WINDUP -> {
				method_5942().method_6340(); face(t);
				// The strike is tried once, with 0.6 extra reach over the windup range. The phase
				// moves to recovery whether it lands or not, and swings counts only strikes that
				// returned true.
				if (ph >= startup(4)) {
					if (!CurseBreak.on("strike") && method_5739(t) <= reachTo(t) + 0.6 && method_6057(t)
							&& strike(t, s.damage, s.knock)) swings++;
					setPhase(BITE);
				}
			}
			case BITE -> {
				method_5942().method_6340();
				if (ph >= s.attackTicks) setPhase(STALK);
			}
			// Every phase other than windup and recovery is pulled back to 1 (stalk).
			default -> {
				if (phase() != STALK) setPhase(STALK);
				stalk(t);
				// Cooldown is set when the windup starts, so windup and recovery ticks use up part
				// of it.
				if (cooldown <= 0 && meleeReady(t) && method_5739(t) <= reachTo(t) && method_6057(t)) {
					cooldown = s.attackCooldown; face(t); setPhase(WINDUP);
				}
			}
		}
	}

	/** close to strike range, re-pathing every 5 ticks, and stop once inside */
	protected void stalk(class_1309 t) {
		method_5988().method_6226(t, 30, 30);
		// Looking at the target runs every tick, but re-pathing only on phase ticks 1, 6, 11 and
		// so on. The stop line sits 0.4 inside the windup range. For example, reach 2 and width
		// 0.6 give reachTo 2.3, so it re-paths beyond 1.9, winds up within 2.3 and strikes within
		// 2.9.
		if (phaseTicks() % 5 != 1) return;
		if (method_5739(t) > reachTo(t) - 0.4) method_5942().method_6335(t, 1.15);
		else method_5942().method_6340();
	}

	/** sound when a strike goes into recovery, or null for none */
	@Nullable protected abstract class_3414 attackSound();
	@Nullable protected class_3414 traitSound(byte from, byte to) { return null; }
	/**
	 * Entering recovery plays the attack sound. Every other transition asks traitSound, which
	 * gives no sound by default.
	 */
	@Override @Nullable protected class_3414 phaseSound(byte from, byte to) { return to == BITE ? attackSound() : traitSound(from, to); }

	/** @return a trait-specific animation for phase {@code ph}, or null to use the base clips */
	@Nullable protected RawAnimation traitAnim(byte ph) { return null; }
	@Override
	protected RawAnimation animation(byte ph, boolean walk) {
		// A trait clip overrides every base clip, stun included.
		RawAnimation custom = traitAnim(ph);
		if (custom != null) return custom;
		return switch (ph) {
			case WINDUP, BITE -> clip("attack", false);
			case STUN -> clip("stun", true);
			default -> walk ? clip("walk", true) : clip("idle", true);
		};
	}
	@Override protected RawAnimation death() { return clip("death", false); }
}

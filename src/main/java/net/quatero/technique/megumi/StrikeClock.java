package net.quatero.technique.megumi;

import java.util.function.ToDoubleFunction;

import net.minecraft.class_1297;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;

/** The strike's contact moment, an act that can be opened ahead of it, and the animation
controller that leads its clip by the matching amount. */
public final class StrikeClock {
	/** The clock ages are read on: the entity's tick count by default. */
	public static ToDoubleFunction<class_1297> ANIM_TICK = e -> e.field_6012;

	/** Sentinel: the act was opened ahead of the strike and is not yet adopted. */
	private static final int AHEAD = -2;

	/**
	 * Half of MIN_VALUE so that age - strikeAge cannot overflow before the first strike, yet still
	 * reads as far in the past.
	 */
	private int strikeAge = Integer.MIN_VALUE / 2;
	private int strikeSeq = -1;
	private int actStartAge = Integer.MIN_VALUE / 2;
	private float contact;
	private float lead = -1f;
	@Nullable
	private String aheadClip;
	private boolean aheadOn;

	public static int strikes, matched, adopted;
	public static String lastMiss = "";

	public void actStarted(final int age) {
		actStartAge = age;
	}

	public void strike(final int age, final float contactTicks, final @Nullable String clip) {
		++strikes;
		strikeAge = age;
		contact = contactTicks;
		strikeSeq = -1;
		lead = -1f;
		// Only offer an ahead clip when the current act began more than two ticks before the strike.
		aheadClip = clip != null && age - actStartAge > 2 ? clip : null;
		aheadOn = false;
	}

	/** The clip to open the act with this tick, if any. Cleared five ticks past the strike so
	an opener nothing claims is not left pending. */
	public @Nullable String ahead(final int age, final int seq) {
		if (aheadClip == null) return null;
		if (age - strikeAge > 5) {
			aheadClip = null;
			aheadOn = false;
			// An ahead-strike that was never adopted takes this sequence instead of keeping its sentinel.
			if (strikeSeq == AHEAD) strikeSeq = seq;
			return null;
		}
		return aheadClip;
	}

	/** Marks the act as opened ahead of the strike; false if it already was. */
	public boolean startAhead() {
		if (aheadOn) return false;
		aheadOn = true;
		// The ahead-opened act counts as starting on the strike tick.
		actStartAge = strikeAge;
		strikeSeq = AHEAD;
		++matched;
		return true;
	}

	/** Adopt the opened act for the strike being armed; false when its content is wrong (a
	striker on the wrong animation) or nothing was opened. */
	public boolean adopt(final int seq, final String clip) {
		// Nothing is cleared when no clip was offered.
		if (aheadClip == null) return false;
		final boolean sameClip = aheadOn && aheadClip.equals(clip);
		aheadClip = null;
		aheadOn = false;
		if (sameClip) {
			strikeSeq = seq;
			++adopted;
		} else if (strikeSeq == AHEAD) {
			strikeSeq = -1;
			contact = 0f;
		}
		return sameClip;
	}

	/** The ticks of advance for one controller; a failed match records lastMiss and yields
	zero. The amount is computed once per strike and then reused. */
	public double lead(final int seq, final double natural) {
		// Zero contact means no strike yet, or one dropped by a mismatch or failed adoption.
		if (contact <= 0f) return 0d;
		if (strikeSeq == AHEAD) {
			// Computed on the first call and reused by later ones: contact 10 with natural 4 gives
			// 6, and natural past contact gives 0.
			if (lead < 0f) lead = (float) Math.max(0d, contact - natural);
			return lead;
		}
		if (strikeSeq < 0) {
			// The first controller with a sequence whose act started within two ticks of the
			// strike claims the strike.
			if (seq < 0 || Math.abs(actStartAge - strikeAge) > 2) {
				lastMiss = "seq" + seq + " start" + actStartAge + " strike" + strikeAge;
				return 0d;
			}
			strikeSeq = seq;
			++matched;
		}

		// A second sequence asking after the strike was claimed drops the contact, so every later
		// call for this strike returns zero.
		if (strikeSeq != seq) {
			contact = 0f;
			return 0d;
		}
		// The time from play to contact minus the time the controller will play on its own.
		if (lead < 0f) lead = (float) Math.max(0d, contact - natural);
		return lead;
	}

	public static final class Controller<T extends GeoAnimatable> extends AnimationController<T> {
		private final Lead leadFn;

		public Controller(final T animatable, final String name, final int transitionLength, final AnimationStateHandler<T> animationHandler, final Lead lead) {
			super(animatable, name, transitionLength, animationHandler);
			leadFn = lead;
		}

		@Override
		protected double adjustTick(final double tick) {
			// Read before super, which may clear the flag while applying the reset.
			final boolean wasResetting = this.shouldResetTick;
			final double adjusted = super.adjustTick(tick);
			// No lead while a tick reset is pending on a controller that is not running.
			return wasResetting && getAnimationState() != State.RUNNING ? adjusted : adjusted + leadFn.lead(adjusted);
		}

		public interface Lead {
			double lead(final double controllerTime);
		}
	}
}

package net.quatero.technique.megumi;

/** The pure timing curves, sizes and particle counts of the summon and recall look. */
public final class SummonLook {
	private SummonLook() { }

	public static final int FLOW_END = 3;

	public static final int OPEN0 = 2;
	public static final int OPEN1 = 6;
	public static final int RISE0 = 3;
	public static final int SLIDE0 = 8;
	public static final int SLIDE1 = 14;
	public static final int SHAKE0 = 14;
	public static final int SHAKE1 = 22;
	public static final int SHRINK0 = 14;
	public static final int BACK0 = 18;
	public static final int LIFE = 26;

	public static final int RECALL_COAT = 4;
	public static final int RECALL_SINK0 = 2;
	public static final int RECALL_POOL = 12;
	public static final float POOL_R = 1.15f;
	public static final float POOL_R_BIG = 2.6f;

	/** Start tick of each ripple. */
	public static final int[] RIPPLE_AT = { 3, 5, 7, 11 };

	public static final double DOG_LAG = 2.4d;

	/** Tick at which the rise sound plays: delayed for the toad only. */
	public static double riseSoundAt(final Shikigami k) {
		return k == Shikigami.TOAD ? 1.6d : 0d;
	}

	/** Rise sound pitch per shikigami; 1.0 for the rest. */
	public static float riseSoundPitch(final Shikigami k) {
		return switch (k) {
			case NUE -> 1.12f;
			case TOAD -> 1.1f;
			case RABBIT -> 1.3f;
			case TOTALITY -> 0.85f;
			case ELEPHANT -> 0.72f;
			default -> 1f;
		};
	}

	/** Whether the summon shakes as it rises. */
	public static boolean shakes(final Shikigami k) {
		return k == Shikigami.DOG_WHITE || k == Shikigami.DOG_BLACK || k == Shikigami.TOTALITY || k == Shikigami.TOAD || k == Shikigami.ELEPHANT;
	}

	/* Break timing: the cover fills until BREAK_COVER, swells until BREAK_POP, then crumbles until BREAK_END. */
	public static final double BREAK_COVER = 1.5d;
	public static final double BREAK_POP = 2.0d;
	public static final double BREAK_END = 4.5d;

	public static double breakCover(final double age) {
		return easeOutCubic(age / BREAK_COVER);
	}

	public static double breakCrumble(final double age) {
		return clamp01((age - BREAK_POP) / (BREAK_END - BREAK_POP));
	}

	public static double breakSwell(final double age) {
		// Both branches give 1.04 at BREAK_POP, so the scale stays continuous: 1 until
		// BREAK_COVER, 1.04 at the pop, and 1.22 at BREAK_END.
		return age < BREAK_POP
				? 1d + 0.04d * clamp01((age - BREAK_COVER) / (BREAK_POP - BREAK_COVER))
				: 1.04d + 0.18d * easeOutCubic(breakCrumble(age));
	}

	public static int breakDrops(final int q, final boolean big) {
		// q of 2 gives 56, 1 gives 32 and any other value 14; big doubles it, so q 1 with big
		// gives 64.
		return (q == 2 ? 56 : q == 1 ? 32 : 14) * (big ? 2 : 1);
	}

	/** The rabbit's pool: swells from age -2 over three ticks, recedes over six ticks after age 6. */
	public static double rabbitPool(final double age) {
		if (age < -2.0) return 0;
		final double rise = easeOutBack((age + 2.0) / 3.0);
		// Full at age 1, held until 6, and zero by age 12.
		return age <= 6.0 ? rise : rise * (1.0 - easeOutCubic((age - 6.0) / 6.0));
	}

	public static final float RABBIT_POOL = 0.34f;

	public static final int LAND = 11;
	public static final double TOAD_PEEK = 0.42d;

	/** Reach of the named model; other models scale with the given height. */
	public static double reach(final String creature, final double headLen) {
		return switch (creature) {
			case "nue" -> 2.6d;
			case "toad" -> 1.45d;
			case "totality" -> 3.0d;
			case "max_elephant" -> 3.3d;
			case "mahoraga" -> 4.7d;
			// A headLen of 1.0 gives 1.6.
			default -> headLen * 1.6d;
		};
	}

	/** Toad: held deep until age 3, eases up to peek by 4.5, holds until 5.6, then rises out
	over 1.8 ticks. */
	public static double toadDepth(final double age, final double reach, final double standing) {
		final double above = Math.max(0d, standing) + reach;
		// With the toad's reach of 1.45, halfIn is 1.03, and the depth reaches 0 at age 7.4.
		final double halfIn = reach - TOAD_PEEK;
		if (age <= 3d) return above;
		if (age <= 4.5d) return above + (halfIn - above) * easeOutCubic((age - 3d) / 1.5d);
		if (age <= 5.6d) return halfIn;
		return halfIn * cube(1d - clamp01((age - 5.6d) / 1.8d));
	}

	/** Rise: held deep until age 3, then rises out over five ticks. */
	public static double riseDepth(final double age, final double reach, final double standing) {
		final double above = Math.max(0d, standing) + reach;
		if (age <= 3d) return above;
		// Zero at age 8; the cube puts most of the rise early.
		return above * cube(1d - clamp01((age - 3d) / 5d));
	}

	public static double footLevel(final double halfHeight) {
		// A halfHeight of 0.6 gives 0.15; anything from 0.88 up is capped at 0.22.
		return Math.min(0.22d, halfHeight * 0.25d);
	}

	/** Coat level: 1.2x the reach until age 8, then recedes to the foot by age 14. */
	public static double coatLevel(final double age, final double reach, final double foot) {
		final double cover = reach * 1.2d;
		if (age < 8d) return cover;
		if (age >= 14d) return foot;
		// At age 11 the level sits 0.5^1.6, about 0.33, of the way from foot to cover.
		return foot + (cover - foot) * Math.pow(1d - (age - 8d) / 6d, 1.6d);
	}

	public static double recallCoat(final double age, final double reach, final double foot) {
		// Quadratic climb from the foot to 1.2x the reach over four ticks, the reverse of
		// coatLevel.
		final double t = clamp01(age / 4d);
		return foot + (reach * 1.2d - foot) * t * t;
	}

	public static double recallSink(final double age, final double reach, final double standing) {
		// Starts at age 2 and reaches full depth at age 6.
		final double t = clamp01((age - 2d) / 4d);
		return (Math.max(0d, standing) + reach) * t * t;
	}

	public static final float POOL_R_NUE = 0.8f;
	public static final float POOL_R_RABBIT = 0.55f;

	public static double flowHead(final double age) {
		return easeOutCubic(age / (double) FLOW_END);
	}

	/** The summon's pool: opens between OPEN0 and OPEN1, shrinks from tick 14, and is gone
	four ticks after tick 22. */
	public static double poolScale(final double age) {
		// Before OPEN0 the clamped input gives easeOutBack(0) = 0. The pool is at 38% by tick 22
		// and at 0 by tick 26, which is LIFE.
		double s = easeOutBack((age - OPEN0) / (double) (OPEN1 - OPEN0));
		if (age > 14d) s *= 1d - 0.62d * easeOutCubic((age - 14d) / 8d);
		if (age > 22d) s *= 1d - clamp01((age - 22d) / 4d);
		return Math.max(0d, s);
	}

	/** Smoothstep from BACK0 to LIFE. */
	public static double backK(final double age) {
		final double t = clamp01((age - BACK0) / (double) (LIFE - BACK0));
		// Equals 0.5 at age 22.
		return t * t * (3d - 2d * t);
	}

	/** Recall's pool: full by age 2, holds until 6, gone by 12. */
	public static double recallPoolScale(final double age) {
		return easeOutCubic(age / 2d) * (age <= 6d ? 1d : 1d - clamp01((age - 6d) / 6d));
	}

	public static double recallBackK(final double age) {
		final double t = clamp01((age - 6d) / 6d);
		return t * t * (3d - 2d * t);
	}

	/** The swirl angle: a quadratic wind-up over the first eight ticks, then holds. */
	public static double swirl(final double age) {
		// From age 8 on it holds at 64 * 0.06 = 3.84.
		return age <= 0d ? 0d : Math.min(age, 8d) * Math.min(age, 8d) * 0.06d;
	}

	/** The ripple's radius: 0.3, growing 0.1 per tick from its start; it fades out over 14 ticks. */
	public static double rippleR(final int ripple, final double age) {
		return 0.3d + Math.max(0d, age - RIPPLE_AT[ripple]) * 0.1d;
	}

	public static double rippleK(final int ripple, final double age) {
		final double a = age - RIPPLE_AT[ripple];
		return a < 0d ? 0d : Math.max(0d, 1d - a / 14d);
	}

	/** The pool's box around its center, widened to cover the points a and b when pad is
	positive. {minX, minZ, maxX, maxZ}. */
	public static double[] poolRect(final double r, final double ax, final double az, final double bx, final double bz, final double pad) {
		double x0 = -r * 1.5d;
		double z0 = -r * 1.5d;
		double x1 = r * 1.5d;
		double z1 = r * 1.5d;
		if (pad > 0d) {
			// With r of 1 the box is ±1.5; a pad of 0.5 adds a margin of 0.7 beyond a and b.
			final double p = pad * 1.3d + 0.05d;
			x0 = Math.min(x0, Math.min(ax, bx) - p);
			z0 = Math.min(z0, Math.min(az, bz) - p);
			x1 = Math.max(x1, Math.max(ax, bx) + p);
			z1 = Math.max(z1, Math.max(az, bz) + p);
		}
		return new double[] { x0, z0, x1, z1 };
	}

	public static int tendrils(final int q, final boolean big) {
		// q values other than 1 or 2 get the smallest count.
		if (big) return q == 2 ? 12 : q == 1 ? 8 : 5;
		return q == 2 ? 7 : q == 1 ? 5 : 3;
	}

	public static int tendrilSegs(final int q) {
		return q == 2 ? 6 : q == 1 ? 5 : 4;
	}

	public static int bulgeTiers(final int q) {
		return q == 0 ? 2 : 4;
	}

	public static int collarSpikes(final int q) {
		return q == 2 ? 10 : q == 1 ? 6 : 0;
	}

	public static int drops(final int q) {
		return q == 2 ? 70 : q == 1 ? 40 : 16;
	}

	public static int motes(final int q) {
		return q == 2 ? 14 : q == 1 ? 8 : 0;
	}

	public static int ripples(final int q) {
		return q == 0 ? 2 : 4;
	}

	public static boolean poolFlow(final int q) {
		return q > 0;
	}

	public static boolean coatRim(final int q) {
		return q > 0;
	}

	public static boolean coatStreaks(final int q) {
		return q == 2;
	}

	public static int recallTendrils(final int q) {
		return q == 2 ? 5 : q == 1 ? 3 : 2;
	}

	public static int recallDrops(final int q) {
		return q == 2 ? 20 : q == 1 ? 12 : 6;
	}

	public static double clamp01(final double x) {
		// NaN fails both tests and is returned unchanged.
		return x < 0d ? 0d : x > 1d ? 1d : x;
	}

	static double cube(final double x) {
		return x * x * x;
	}

	public static double easeOutCubic(final double x) {
		// The input is clamped, so the result stays within 0 to 1.
		return 1d - cube(1d - clamp01(x));
	}

	/**
	 * 0 at x = 0 and 1 at x = 1, but it overshoots 1 by about a tenth in between, so scales built
	 * on it briefly exceed full size.
	 */
	public static double easeOutBack(final double x) {
		final double t = clamp01(x);
		final double c1 = 1.70158d;
		return 1d + (c1 + 1d) * cube(t - 1d) + c1 * (t - 1d) * (t - 1d);
	}
}

package net.quatero.survival.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.quatero.Quatero;
import net.quatero.client.render.QuateroParticle;
import net.quatero.survival.boss.Bosses;
import net.quatero.survival.boss.Jogo;
import net.quatero.survival.curse.CurseEntity;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_5819;
import net.minecraft.class_591;
import net.minecraft.class_909;
import net.minecraft.class_243;

/**
 * Client side of the Jogo boss: its renderer plus hurt sparks and the crumbling death particles.
 */
@Environment(EnvType.CLIENT)
public final class JogoClient {
	private JogoClient() {}

	/**
	 * One random source is shared by all effects in this class.
	 */
	static final class_5819 R = class_5819.method_43047();
	/**
	 * These counters are only incremented here and count spawn calls.
	 */
	public static int hurtSparks;
	public static int crumbleBits;

	static void init() {
		EntityRendererRegistry.register(Bosses.JOGO, JogoRenderer::new);
	}

	/** Crumbles Jogo while its death timer runs; returns whether the entity was Jogo. */
	static boolean tick(CurseEntity e) {
		// Returning false leaves other entities to other handlers.
		if (!(e instanceof Jogo j)) return false;
		if (j.field_6213 > 0) crumble(j);
		return true;
	}

	/** Jogo has no phase effects of its own; the event is only claimed for it. */
	static boolean phase(CurseEntity e, byte from, byte to) { return e instanceof Jogo; }

	/** Sparks and smoke when Jogo is hit. */
	static boolean hurt(CurseEntity e) {
		if (!(e instanceof Jogo j)) return false;
		// The spawn point sits 0.95 × 0.8 × 1.5 = 1.14 blocks above the feet.
		class_243 sleeve = j.method_19538().method_1031(0, 0.95 * 0.8f * 1.5, 0);
		for (int i = 0; i < 6; i++) {
			// The direction is biased upward (y 0.1..0.9) and normalised, then scaled to a speed
			// of 0.12..0.2.
			class_243 v = new class_243(R.method_43059(), R.method_43058() * 0.8 + 0.1, R.method_43059()).method_1029().method_1021(0.12 + R.method_43058() * 0.08);
			// Sparks start 2.5 steps out along their velocity, 0.3..0.5 blocks from the spawn
			// point.
			QuateroParticle.spawnBudget("jogo_spark", sleeve.method_1019(v.method_1021(2.5)), v, 6 + R.method_43048(5))
					.glow().size(0.12f, 0.03f).color(0xFFF6D8, 0xF06018).stretch(2f).gravity(0.03f);
			hurtSparks++;
		}
		for (int i = 0; i < 3; i++) {
			QuateroParticle.spawnBudget("jogo_smoke", sleeve.method_1031(R.method_43059() * 0.2, R.method_43058() * 0.4, R.method_43059() * 0.2),
					new class_243(R.method_43059() * 0.01, 0.04, R.method_43059() * 0.01), 26).size(0.2f, 0.6f).color(0x3A302C, 0x15100E).alpha(0.7f).drag(0.95f);
		}
		return true;
	}

	/** Chunks and ash falling off the dying body, plus embers early in the death. */
	static void crumble(Jogo j) {
		int dust = j.field_6213;
		// Spawn height drops from 1.6 to 0.64, e.g. dust 20 of 40 ticks gives 1.12. The max(1,
		// ...) avoids division by zero.
		double d = 1.6 * (1.0 - 0.6 * class_3532.method_15363((float) dust / Math.max(1, j.dustTicks()), 0f, 1f)); // spawn height shrinks as the death goes on
		for (int i = 0; i < 3; i++) {
			class_243 center = j.method_19538().method_1031(R.method_43059() * 0.25, R.method_43058() * d, R.method_43059() * 0.25);
			QuateroParticle.spawnBudget("jogo_chunk", center,
					new class_243(R.method_43059() * 0.06, 0.05 + R.method_43058() * 0.08, R.method_43059() * 0.06),
					24 + R.method_43048(10)).size(0.14f, 0.1f).color(0x8E8580, 0x2A2626).gravity(0.06f).spin(0.4f);
			QuateroParticle.spawnBudget("jogo_ash", center,
					new class_243(R.method_43059() * 0.04, 0.03 + R.method_43058() * 0.04, R.method_43059() * 0.04),
					40).size(0.1f, 0.05f).color(0x6E6862, 0x2C2220).drag(0.97f).spin(0.2f);
			// One chunk and one ash per pass.
			crumbleBits += 2;
		}
		// Only called with dust > 0, so this fires on ticks 2, 4, ..., 18.
		if (dust < 20 && dust % 2 == 0) // embers every other tick during the first second
			QuateroParticle.spawnBudget("jogo_ember", j.method_19538().method_1031(0, d * 0.6, 0),
					new class_243(R.method_43059() * 0.05, 0.10, R.method_43059() * 0.05), 20)
					.glow().size(0.06f, 0.02f).color(0xFFD678, 0xF06018).gravity(0.01f);
	}

	/**
	 * Player-model renderer for Jogo that sinks and shrinks the body while it crumbles.
	 */
	@Environment(EnvType.CLIENT)
	public static final class JogoRenderer extends class_909<Jogo, class_591<Jogo>> {
		public static final class_2960 TEX = Quatero.id("textures/entity/jogo.png");
		/** Death progress 0..1, only set while rendering. */
		private float dying;

		public JogoRenderer(class_5617.class_5618 ctx) {
			// Player model with wide arms; 0.4 is the shadow radius.
			super(ctx, new class_591<>(ctx.method_32167(class_5602.field_27577), false), 0.4f);
		}

		@Override public class_2960 method_3931(Jogo e) { return TEX; }

		/** Renders without the vanilla hurt tint and death rotation; the death pose comes from {@link #method_4042} instead. */
		@Override
		public void method_4072(Jogo e, float yaw, float td, class_4587 ms, class_4597 vcp, int light) {
			int savedHurtTime = e.field_6235;
			int savedDust = e.field_6213;
			// td smooths the progress between ticks, e.g. dust 10 of 40 with td 0.5 gives 0.2625.
			dying = savedDust > 0 ? class_3532.method_15363((savedDust + td) / Math.max(1, e.dustTicks()), 0f, 1f) : 0f;
			e.field_6235 = 0; // no hurt tint
			e.field_6213 = 0; // no vanilla death rotation
			// The finally restores the real hurt and death timers even if rendering throws, so
			// game logic never sees the zeros.
			try {
				super.method_4072(e, yaw, td, ms, vcp, light);
			} finally {
				e.field_6235 = savedHurtTime;
				e.field_6213 = savedDust;
				// The renderer instance is shared, so this is reset for the next entity.
				dying = 0f;
			}
		}

		@Override
		protected void method_4042(Jogo e, class_4587 ms, float td) {
			float f = 0.75f;
			if (dying > 0f) {
				// Squaring starts slowly, e.g. dying 0.5 scales to 0.75 × 0.8875 ≈ 0.67, and the
				// end scale is 0.41.
				float f1 = dying * dying;
				ms.method_22904(0, 0.90 * f1, 0); // sinks down
				f *= 1f - 0.45f * f1;          // shrinks
			}
			ms.method_22905(f, f, f);
		}
	}
}

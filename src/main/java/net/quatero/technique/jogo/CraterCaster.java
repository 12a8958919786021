package net.quatero.technique.jogo;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Implemented by entities that may cast volcano techniques from a crater instead of
 * from their hands; callers ask this interface for the cast point and animation clip.
 */
public interface CraterCaster {

	boolean fromCrater();

	/** Render scale of the entity's model (1.0 = normal). */
	float modelScale();

	/** Height of the crater above the entity's feet, scaled by the model scale. */
	static double neck(class_1297 e) {
		// For example, modelScale 2 puts the crater 2.8125 blocks above the feet.
		return 1.40625 * (e instanceof CraterCaster c ? c.modelScale() : 1.0F);
	}

	/**
	 * The crater cast point: neck height above the (interpolated) position, pushed
	 * forward along the head direction by an amount scaled with the model scale.
	 */
	static class_243 crater(class_1297 e, float tickDelta) {
		float s = e instanceof CraterCaster c ? c.modelScale() : 1.0F;
		// A tickDelta of 1 or more uses the current values without interpolation.
		float y = tickDelta >= 1f ? e.method_5791() : class_3532.method_17821(tickDelta, e.field_5982, e.method_5791());
		class_243 bodyX = class_243.method_1030(e.method_5695(tickDelta) - 90f, y);
		class_243 base = tickDelta >= 1f ? e.method_19538() : e.method_30950(tickDelta);
		// The push is 0.8125 * 0.9375 ≈ 0.762 blocks at scale 1 and about 1.52 at scale 2.
		return base.method_1031(0, neck(e), 0).method_1019(bodyX.method_1021(0.8125 * s * 0.9375));
	}

	/** The default cast point: slightly below the eyes and ahead along the look direction. */
	static class_243 hands(class_1297 e, float tickDelta) {
		class_243 look = e.method_5828(tickDelta);
		return e.method_5836(tickDelta).method_1031(0, -0.45, 0)
				.method_1031(look.field_1352 * 0.55, look.field_1351 * 0.3, look.field_1350 * 0.55);
	}

	/** @return the cast origin for a {@link VolcanoTechnique} action by {@code e}. */
	static class_243 castPoint(class_1297 e, float tickDelta) {
		// Entities that do not implement the interface, or whose fromCrater is false, cast from
		// the hands.
		return e instanceof CraterCaster c && c.fromCrater() ? crater(e, tickDelta) : hands(e, tickDelta);
	}

	/** Crater casts use the {@code _head} variant of the animation clip. */
	static String clip(class_1297 e, String base) {
		// For example, "jogo:flame_wind" becomes "jogo:flame_wind_head" for crater casts.
		return e instanceof CraterCaster c && c.fromCrater() ? base + "_head" : base;
	}
}

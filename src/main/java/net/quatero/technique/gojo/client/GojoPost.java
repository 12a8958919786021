package net.quatero.technique.gojo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Hud;
import net.quatero.client.render.PostFx;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

/**
 * Gojo's screen passes — keep-hue, streak and ink — as accumulators the cast
 * effects feed. With post-processing available they go to the PostFx
 * accumulators; with a shader pack on or quality 0 they are drawn as GUI
 * stand-ins instead.
 */
@Environment(EnvType.CLIENT)
final class GojoPost {
	/** grade strength re-applied to PostFx on reset. */
	static float devGrade;
	/** keep-hue strength. */
	static float keepK;
	/** streak strength. */
	static float streakK;
	/** ink strength; {@link #inkWhite} picks white-out over black collapse. */
	static float inkK;
	static boolean inkWhite;
	/** ink centre on screen, normalized 0..1 (0.5, 0.5 when unset). */
	static float inkX = 0.5f, inkY = 0.5f;

	private GojoPost() {}

	/** drops the accumulated passes; re-applies the grade if one is set. */
	static void reset() {
		// The accumulated grade is kept at least as strong as devGrade.
		if (devGrade > 0) {
			PostFx.grade = Math.max(PostFx.grade, devGrade);
			PostFx.gradeRgb = 0x78070A;
		}
		inkK = 0; streakK = 0; keepK = 0;
		inkWhite = false; inkX = inkY = 0.5f;
	}

	/** true when the passes are drawn as GUI stand-ins. */
	static boolean hud() {
		return PostFx.shaderPack() || PostFx.quality() == 0;
	}

	static void keepHue(float k) {
		if (k <= 0) return;
		// Within one frame the strongest request wins; reset() drops it.
		keepK = Math.max(keepK, k);
		if (!hud()) PostFx.keepHue = Math.max(PostFx.keepHue, k);
	}

	static void streak(float k) {
		if (k <= 0) return;
		streakK = Math.max(streakK, k);
		if (hud()) return;
		// centred origin; half strength at quality 1
		PostFx.streak[0] = 0.5f;
		PostFx.streak[1] = 0.5f;
		// For example, k = 0.8 at quality 1 gives 0.4.
		PostFx.streak[2] = Math.max(PostFx.streak[2], k * (PostFx.quality() == 1 ? 0.5f : 1f));
		PostFx.streak[3] = 0;
	}

	/** ink of strength {@code amt}, white-out or black collapse, centred at
	 *  ({@code cx}, {@code cy}); the strongest call wins. */
	static void ink(float amt, boolean white, float cx, float cy) {
		if (amt <= 0.001f) return;
		// Only a strictly stronger call replaces the stored ink, so on a tie the first centre
		// stays.
		if (amt > inkK) { inkK = amt; inkWhite = white; inkX = cx; inkY = cy; } // the strongest ink sets the centre
		// PostFx is written only when this call is stronger than the ink it already holds.
		if (!hud() && !(amt <= PostFx.ink[0])) {
			PostFx.ink[0] = amt;
			PostFx.ink[1] = white ? 1f : 0f;
			PostFx.ink[2] = cx;
			PostFx.ink[3] = cy;
		}
	}

	/** true once no ink is live. */
	static boolean inkFree() {
		return inkK < 0.01f;
	}

	/* ── GUI stand-ins for the passes when post-processing is off. ── */

	static void hud(class_332 ctx, float td) {
		if (!hud()) return;
		int sw = ctx.method_51421(), sh = ctx.method_51443();
		double now = ClientState.time(td);
		// keep-hue: a calm edge frame
		if (keepK > 0.01f)
			GojoGui.frame(ctx, sw, sh, sw * 0.17f, sh * 0.22f, 0x24046A,
							class_3532.method_15363(0.55f * keepK, 0f, 1f), 1.5);
		// streak: slowly rotating speed lines
		if (streakK > 0.01f) {
			class_4587 ps = ctx.method_51448();
			ps.method_22903();
			// These transforms rotate the lines about the screen centre, not the corner.
			ps.method_46416(sw / 2f, sh / 2f, 0);
			ps.method_22907(class_7833.field_40718.rotationDegrees((float) (now * 2.2)));
			ps.method_46416(-sw / 2f, -sh / 2f, 0);
			Hud.speedLines(ctx, sw, sh, 1.7f, 0.75f, 0.38f, 0.69f, 0.55f * class_3532.method_15363(streakK, 0f, 1f));
			ps.method_22909();
		}
		// ink: bands closing in from the edges
		if (inkK > 0.01f) {
			float t = (float) Easing.clamp01(inkK);
			if (inkWhite) {
				// white bands from all four edges, meeting at the centre at full strength
				int a = (int) (229.5f * Math.min(1f, t * 1.4f));
				// At t = 1 each band covers half the screen, so all four meet at the centre.
				int dw = (int) (sw * 0.5f * t), dh = (int) (sh * 0.5f * t);
				int col = (a << 24) | 0xFFFFFF;
				ctx.method_25294(0, 0, dw, sh, col);
				ctx.method_25294(sw - dw, 0, sw, sh, col);
				ctx.method_25294(0, 0, sw, dh, col);
				ctx.method_25294(0, sh - dh, sw, sh, col);
			} else {
				// near-black bands leaving a window around the ink centre that
				// narrows as the strength rises, each axis at its own size
				int seamX = (int) (inkX * sw), seamY = (int) ((1f - inkY) * sh); // screen Y is top-down, inkY bottom-up
				// The window half-size is 1.2 * (1 - t) of the screen. At t = 0 it exceeds the
				// screen and no band shows. For example, at t = 0.5 and sw = 800, hx is 480.
				int hx = (int) ((1f - t) * sw * 1.2f);
				int hy = (int) ((1f - t) * sh * 1.2f);
				int opaque = 0xF2000004;
				ctx.method_25294(0, 0, Math.max(0, seamX - hx), sh, opaque);
				ctx.method_25294(Math.min(sw, seamX + hx), 0, sw, sh, opaque);
				ctx.method_25294(0, 0, sw, Math.max(0, seamY - hy), opaque);
				ctx.method_25294(0, Math.min(sh, seamY + hy), sw, sh, opaque);
			}
		}
	}

	/** true while the GUI stand-ins are drawing any of the passes. */
	static boolean drawingFallback() {
		return hud() && (keepK > 0.01f || streakK > 0.01f || inkK > 0.01f);
	}

	static void clear() {
		// This does exactly what reset() does, including re-applying the grade.
		reset();
	}
}

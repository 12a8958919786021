/*
 * Draws Minecraft text at whole-number pixel scales. snap and fit pick an integer scale, and width
 * and height give the scaled box. draw pushes a translated, scaled matrix, renders the text with
 * either a four-way outline or the built-in shadow, then pops it. The String and centered
 * overloads all end in the Text draw, and centered first subtracts half the scaled size from the
 * centre point.
 */
package net.quatero.client.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_5250;

/** Pixel text helpers. */
@Environment(EnvType.CLIENT)
public final class PixelText {
	public static final int EDGE = 0xFF000000;

	private PixelText() {
	}

	/**
	 * Offsets are applied after scaling, so each outline copy shifts by scale screen pixels.
	 */
	private static final int[][] OFFS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

	/** Uniform pixel scale; never below 1×. */
	public static int snap(float s) {
		// Rounds half up, so 1.5 gives 2, while 0.4 is raised to the floor of 1.
		return Math.max(1, Math.round(s));
	}

	public static int height(int scale) {
		// Assumes an 8-unit line height before scaling.
		return 8 * scale;
	}

	public static int width(class_327 tr, class_2561 t, int scale) {
		return tr.method_27525(t) * scale;
	}

	/** Largest integer scale that fits within maxW for t, capped at max. Minimum 1. */
	public static int fit(class_327 tr, class_2561 t, float maxW, int max) {
		// Unscaled width divides maxW, and the inner max avoids dividing by zero for empty text;
		// e.g. maxW 100, width 30, max 4 gives floor(3.33) = 3.
		return Math.max(1, Math.min(max, (int) Math.floor(maxW / Math.max(1, tr.method_27525(t)))));
	}

	/** Draws scale× pixel text, with a 1px outline when outline != 0, otherwise with shadow. */
	public static void draw(class_332 ctx, class_327 tr, class_2561 t,
			float x, float y, int scale, int argb, int outline) {
		int alpha = argb >>> 24;
		// Alpha below 8 draws nothing, so fully faded text costs no draw calls.
		if (alpha < 8) {
			return;
		}
		class_4587 m = ctx.method_51448();
		m.method_22903();
		m.method_46416(Math.round(x), Math.round(y), 0);
		if (scale != 1) {
			m.method_22905(scale, scale, 1f);
		}
		if (outline != 0) {
			// The outline is never more opaque than the text itself.
			int oa = Math.min(alpha, outline >>> 24);
			if (oa >= 8) {
				int oc = (oa << 24) | (outline & 0x00FFFFFF);
				// Outline copies use an unstyled literal so that styling in t does not change
				// their colour.
				class_5250 plain = class_2561.method_43470(t.getString());
				for (int[] off : OFFS) {
					ctx.method_51439(tr, plain, off[0], off[1], oc, false);
				}
			}
			// Main text is drawn last, unshadowed, on top of the four offset copies.
			ctx.method_51439(tr, t, 0, 0, argb, false);
		} else {
			ctx.method_51439(tr, t, 0, 0, argb, true);
		}
		m.method_22909();
	}

	/** Draws scale× pixel text from a raw String. */
	public static void draw(class_332 ctx, class_327 tr, String s,
			float x, float y, int scale, int argb, int outline) {
		draw(ctx, tr, class_2561.method_43470(s), x, y, scale, argb, outline);
	}

	public static void centered(class_332 ctx, class_327 tr, class_2561 t,
			float cx, float cy, int scale, int argb, int outline) {
		draw(ctx, tr, t, cx - width(tr, t, scale) / 2f, cy - height(scale) / 2f, scale, argb, outline);
	}

	public static void centered(class_332 ctx, class_327 tr, String s,
			float cx, float cy, int scale, int argb, int outline) {
		centered(ctx, tr, class_2561.method_43470(s), cx, cy, scale, argb, outline);
	}

	/** Multiplies the alpha channel of argb by a (clamped 0..1). */
	public static int alpha(int argb, float a) {
		return (Math.round((argb >>> 24) * Math.max(0f, Math.min(1f, a))) << 24) | (argb & 0x00FFFFFF);
	}
}

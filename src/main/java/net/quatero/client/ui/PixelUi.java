/*
 * Adjusts packed ARGB colours and fills axis-aligned rectangles to build bordered boxes, panels
 * and gauges. Rectangles take exclusive right and bottom edges x1 and y1. outline lays four 1px
 * strips that don't overlap at the corners. box and meter draw that black border first and then
 * fill the interior inside it, and panel derives box's highlight through lighten.
 */
package net.quatero.client.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/** Low-level pixel primitives shared by all pixel UI surfaces. */
@Environment(EnvType.CLIENT)
public final class PixelUi {
	private PixelUi() {
	}

	public static final int OUTLINE = 0xFF000000;
	public static int lighten(int argb, float k) {
		int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
		// Moves each channel a fraction k toward 255 and keeps alpha; e.g. r 100 with k 0.5
		// becomes 100 + round(77.5) = 178.
		r += Math.round((255 - r) * k);
		g += Math.round((255 - g) * k);
		b += Math.round((255 - b) * k);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	public static int darken(int argb, float k) {
		int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
		// Scales each channel toward 0; k 0.35 turns 200 into 130.
		r = Math.round(r * (1f - k));
		g = Math.round(g * (1f - k));
		b = Math.round(b * (1f - k));
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/** Multiplies alpha by k (clamped 0..1), RGB untouched. */
	public static int withAlpha(int argb, float k) {
		// Example: alpha 128 with k 0.5 gives round(64) = 64, and RGB is kept.
		float f = 255f * class_3532.method_15363(k, 0f, 1f) * ((argb >>> 24) / 255f);
		return (Math.round(f) << 24) | (argb & 0xFFFFFF);
	}

	/** Draws an outline rectangle 1px thick. */
	public static void outline(class_332 ctx, int x0, int y0, int x1, int y1, int argb) {
		ctx.method_25294(x0, y0, x1, y0 + 1, argb);
		ctx.method_25294(x0, y1 - 1, x1, y1, argb);
		ctx.method_25294(x0, y0 + 1, x0 + 1, y1 - 1, argb);
		ctx.method_25294(x1 - 1, y0 + 1, x1, y1 - 1, argb);
	}

	/** Bevel panel: solid black outline + body + top/left hi + bottom/right sh (0 skips a band). */
	public static void box(class_332 ctx, int x0, int y0, int x1, int y1, int body, int hi, int sh) {
		// Anything under 2px on an axis can't hold a border, so nothing is drawn.
		if (x1 - x0 < 2 || y1 - y0 < 2) {
			return;
		}
		outline(ctx, x0, y0, x1, y1, OUTLINE);
		ctx.method_25294(x0 + 1, y0 + 1, x1 - 1, y1 - 1, body);
		// Bevel bands need at least 2px of interior on each axis; smaller boxes show only border
		// and body.
		if (x1 - x0 >= 4 && y1 - y0 >= 4) {
			if (hi != 0) {
				// Top row first, then the left column below it, each just inside the border.
				ctx.method_25294(x0 + 1, y0 + 1, x1 - 1, y0 + 2, hi);
				ctx.method_25294(x0 + 1, y0 + 2, x0 + 2, y1 - 1, hi);
			}
			if (sh != 0) {
				// Shadow starts at x0+2 and y0+2 so it leaves the highlight row and column
				// untouched.
				ctx.method_25294(x0 + 2, y1 - 2, x1 - 1, y1 - 1, sh);
				ctx.method_25294(x1 - 2, y0 + 2, x1 - 1, y1 - 2, sh);
			}
		}
	}

	/** Convenience: box with derived bevels (hi = lighten 0.18, sh = 0). */
	public static void panel(class_332 ctx, int x0, int y0, int x1, int y1, int body) {
		box(ctx, x0, y0, x1, y1, body, lighten(body, 0.18f), 0);
	}

	/** Pixel gauge: outlined well, fill left→right with hi/sh edges, dark tick notches at fractions. */
	public static void meter(class_332 ctx, int x, int y, int w, int h, float frac,
			int fill, int well, float... ticks) {
		if (w < 3 || h < 3) {
			return;
		}
		outline(ctx, x, y, x + w, y + h, OUTLINE);
		int ix = x + 1, iy = y + 1, iw = w - 2, ih = h - 2;
		ctx.method_25294(ix, iy, ix + iw, iy + ih, well);
		// Fill width is the clamped fraction of the inner width; e.g. w 52 gives iw 50, and frac
		// 0.33 gives round(16.5) = 17px.
		int fw = Math.round(iw * class_3532.method_15363(frac, 0f, 1f));
		if (fw > 0) {
			ctx.method_25294(ix, iy, ix + fw, iy + ih, fill);
			// Edge rows need an inner height of at least 3 so a plain middle row remains.
			if (ih >= 3) {
				ctx.method_25294(ix, iy, ix + fw, iy + 1, lighten(fill, 0.45f));
				ctx.method_25294(ix, iy + ih - 1, ix + fw, iy + ih, darken(fill, 0.35f));
			}
		}
		for (float tf : ticks) {
			int tx = ix + Math.round(iw * tf);
			// Ticks on either inner edge or outside it are skipped, so 0 and 1 never draw.
			if (tx > ix && tx < ix + iw) {
				ctx.method_25294(tx, iy, tx + 1, iy + ih, 0xC0000000);
			}
		}
	}
}

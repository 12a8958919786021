package net.quatero.technique.gojo.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Hud;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.Theme;
import net.quatero.client.ui.Ui;
import net.quatero.technique.gojo.GojoModule;
import net.quatero.technique.gojo.GojoTechnique;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Gojo's HUD layers: the owner's readouts in the bottom-left column
 * (Limitless chip + load bar, cooldown rows, chant/line ladders, Max Blue,
 * Unlimited, Void and repair rows); the top layer's screen-edge cues for
 * push, Blue, Red and Purple plus the ability captions; and the under
 * layer's Unlimited environment and push tint.
 */
@Environment(EnvType.CLIENT)
public final class GojoHud {
	private GojoHud() {}

	private static final int YELLOW = 0xFFE6C84A;
	private static final int RED = 0xFFFF4A5A;
	private static final int BLUE_LINE = 0xFF5AA8F0;
	private static final int RED_LINE = 0xFFDE0545;
	private static final int CORE = 0xFFFFFFFF;
	/**
	 * This is RGB only, because the edge calls take alpha as a separate argument.
	 */
	private static final int PRESS = 0x4B81A8;

	/* ── Owner HUD — bottom-left column. ── */

	static void owner(class_332 ctx, float td) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null || !GojoTechnique.ID.equals(ClientState.technique) || ClientState.cine
						|| Ui.level() == Ui.Level.MINIMAL) return;
		class_327 font = mc.field_1772;
		Theme t = Theme.of(ClientState.technique);
		int sh = ctx.method_51443();
		int x = 4;
		int y = HudLayout.leftBottom(sh) - 16;
		// Limitless chip; when off it names the reason (burnout countdown,
		// stagger, ce) after the OFF label.
		int flags = GojoClientState.flags;
		// Flag bits: 1 means Limitless is on and 2 means it is broken. The OFF reasons are 0x10
		// burnout, 4 stagger and 8 ce, checked in that priority. 0x20 means Void is held and 0x40
		// means Unlimited is active.
		boolean on = (flags & 1) != 0, strain = (flags & 2) != 0;
		if (on || strain) {
			String label = class_2561.method_43471("hud.quatero.limitless.on").getString();
			// Theme colours carry no alpha, so full opacity is or-ed in.
			ctx.method_25303(font, label, x, y, 0xFF000000 | t.text());
			int dotX = x + font.method_1727(label) + 4;
			ctx.method_25294(dotX, y + 2, dotX + 4, y + 6, strain ? RED : 0xFF000000 | t.accent2());
			// load bar: full and red while broken, yellow from 70% on, with a
			// tick marking the 70% mark
			int barW = Math.min(96, HudLayout.leftWidth(class_310.method_1551(), ctx.method_51421()) - 2);
			// Load arrives as 0..100, and a broken state forces a full bar.
			float load = strain ? 1f : GojoClientState.load / 100f;
			int lc = strain ? RED : (GojoClientState.load >= 70 ? YELLOW : 0xFF000000 | t.accent());
			String sub = strain ? class_2561.method_43469("hud.quatero.limitless.broken",
							String.format(Locale.ROOT, "%.1f", GojoClientState.breakLeft / 20f)).getString() : null;
			Ui.bar(ctx, font, x, y + 11, barW, 4, load, lc, sub, RED);
			// This is the tick x at 70% of the bar. For example, with barW 96 it is x + 67.
			int safe = x + barW * 70 / 100;
			ctx.method_25294(safe, y + 10, safe + 1, y + 16, 0xFFE9F0F7);
		} else {
			// This shows whole seconds left, counting a partial second. For example, 0 to 19 ticks
			// shows 1 and 20 ticks shows 2. With no reason flag set, the chip is just the OFF
			// label.
			String chip = (flags & 0x10) != 0
							? class_2561.method_43469("hud.quatero.limitless.burnout",
											ClientState.burnout / 20 + 1).getString()
							: (flags & 4) != 0 ? class_2561.method_43471("hud.quatero.limitless.stagger").getString()
											: (flags & 8) != 0 ? class_2561.method_43471("hud.quatero.limitless.ce").getString() : "";
			ctx.method_25303(font, class_2561.method_43471("hud.quatero.limitless.off").getString() + " " + chip,
							x, y, RED);
		}
		// cooldown rows stacked upward above the chip; each shows only while
		// its wait is running
		y = wait(ctx, font, x, y - 11, "hud.quatero.limitless.blue_max_wait", GojoClientState.maxBlueWait, GojoModule.CONFIG.maxBlueCooldown, t);
		y = wait(ctx, font, x, y, "hud.quatero.limitless.red_chant", GojoClientState.redChantWait, GojoModule.CONFIG.redChantCooldown, t);
		y = wait(ctx, font, x, y, "hud.quatero.limitless.push", GojoClientState.pushWait, GojoModule.CONFIG.pushCooldown, t);
		// chant word ladder, then the Purple line ladder above it
		int line = GojoClientState.purple >> 4 & 0xF, hit = GojoClientState.purple & 0xF;
		int words = GojoClientState.purple >> 8;
		if (words > 0) {
			int wx = x;
			for (int w = 1; w <= 3; w++) {
				String ws = class_2561.method_43471("hud.quatero.limitless.word" + w).getString();
				ctx.method_25303(font, ws, wx, y, w <= words ? 0xFFF9D6DB : 0x66FFFFFF);
				wx += font.method_1727(ws) + 6;
			}
			int pct = Math.round(100 * GojoModule.CONFIG.redChantMul);
			ctx.method_25303(font, class_2561.method_43469("hud.quatero.limitless.red_chant_pct", pct).getString(),
							wx + 4, y, 0xFFF1A2A7);
			y -= 10;
		}
		if (line > 0) {
			int lx = x;
			for (int l = 1; l <= 4; l++) {
				String s = class_2561.method_43471("hud.quatero.limitless.line" + l).getString();
				// Each line label lights by the hit count, while the multiplier's colour below
				// follows the line count.
				ctx.method_25303(font, s, lx, y, l <= hit ? 0xFF000000 | t.text() : 0x66FFFFFF);
				lx += font.method_1727(s) + 6;
			}
			// the Purple multiplier the current line count gives
			int bodyPct = Math.round(100 * (1f + GojoModule.CONFIG.purpleLineBonus * hit));
			ctx.method_25303(font, class_2561.method_43469("hud.quatero.limitless.purple", bodyPct).getString(),
							lx + 4, y, line >= 2 ? 0xFFF4DCF8 : 0xFFB768D6);
			y -= 10;
		}
		// Max Blue row — only at levels 2 and 3
		int mb = GojoClientState.maxBlue, mbLv = mb >> 8, mbCd = mb & 0xFF;
		if (mbLv == 2 || mbLv == 3) {
			ctx.method_25303(font,
							class_2561.method_43469("hud.quatero.limitless.blue_max",
											String.format(Locale.ROOT, "%.1f", mbCd / 10f)).getString(),
							x, y, 0xFF000000 | t.accent());
			y -= 10;
		}
		// Unlimited row — hidden while slot 4 is active or a line ladder shows
		if ((GojoClientState.flags & 0x40) != 0
						&& !(ClientState.slotViews[4] >> 8 == 1) && line == 0) {
			ctx.method_25303(font, class_2561.method_43471("hud.quatero.limitless.unlimited").getString(),
							x, y, 0xFF000000 | t.accent2());
			y -= 10;
		}
		// Void held duration
		if ((flags & 0x20) != 0 && GojoClientState.voidLeft > 0) {
			ctx.method_25303(font,
							class_2561.method_43469("hud.quatero.limitless.void",
											String.format(Locale.ROOT, "%.1f", GojoClientState.voidLeft / 20f)).getString(),
							x, y, 0xFF000000 | t.accent2());
			y -= 10;
		}
		// Void daily count, plus the time until one comes back
		int daily = GojoClientState.daily, dailyRest = GojoClientState.dailyBack;
		if (daily > 0) {
			boolean over = daily >= GojoModule.CONFIG.voidDailyMax;
			String line2 = class_2561.method_43469("hud.quatero.limitless.daily",
			daily, GojoModule.CONFIG.voidDailyMax).getString();
			// (n + 59) / 60 rounds up, so a rest of 61 shows 2 and a rest of 60 shows 1.
			if (dailyRest > 0) line2 += " " + class_2561.method_43469("hud.quatero.limitless.daily_back", (dailyRest + 59) / 60).getString();
			ctx.method_25303(font, line2, x, y, over ? RED : 0xFF000000 | t.text());
			y -= 10;
		}
		// repair progress bar
		if (GojoClientState.repair > 0) {
			// Math.max(1, ...) avoids a divide by zero when repairTicks is 0, and the percentage
			// is capped at 100.
			int pct = Math.min(100, GojoClientState.repair * 100 / Math.max(1, GojoModule.CONFIG.repairTicks));
			Ui.bar(ctx, font, x, y + 3, 60, 2, pct / 100f, 0xFFCCF9FE,
							class_2561.method_43469("hud.quatero.limitless.repair", pct).getString(),
							0xFF000000 | t.text());
			y -= 10;
		}
		// keep chat markers out of the column just drawn: its top is one
		// step past the topmost row
		ChatLayout.reserveLeft(y + 10);
		// The claim runs from the column top down to the bottom of the left area, 100 wide.
		HudLayout.claim("left.gojo", x, y + 10, x + 100, HudLayout.leftBottom(ctx.method_51443()), true);
	}

	/** A cooldown bar row: fills as the wait elapses. Shown only
	 *  while waiting; returns the next row's y. */
	private static int wait(class_332 ctx, class_327 font, int x, int y, String key, int left, int len, Theme t) {
		// An idle cooldown takes no row, and the same y is handed to the next row.
		if (left <= 0) return y;
		// The bar fills as the wait runs down. For example, 30 left of 120 gives 0.75. Math.max(1,
		// len) guards against a zero length.
		Ui.bar(ctx, font, x, y + 3, 40, 2, 1f - left / (float) Math.max(1, len), 0xFF000000 | t.accent(),
						class_2561.method_43471(key).getString(), 0xFF000000 | t.text());
		return y - 10;
	}

	/* ── Feedback captions ── */

	private static String capKey;
	private static double capAt = -100;
	private static int capDur;

	static void caption(String key, int ticks) {
		capKey = key;
		capAt = ClientState.now();
		capDur = ticks;
	}

	/* ── Top layer: screen-edge cues and captions. ── */

	static void top(class_332 ctx, float td) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null || mc.field_1690.field_1842) return;
		double now = ClientState.time(td);
		int sw = ctx.method_51421(), sh = ctx.method_51443();
		if (PushFx.cueStrength > 0.01f)
			pressure(ctx, mc, PushFx.cueFrom, PushFx.cueStrength, now, sw, sh);
		if (BlueFx.cueStrength > 0.01f)
			flowIn(ctx, mc, BlueFx.cueFrom, BlueFx.cueStrength, now, sw, sh);
		if (RedFx.cueStrength > 0.01f)
			converge(ctx, mc, RedFx.cueFrom, RedFx.cueZero, now, sw, sh);
		// violet edge haze for Purple
		if (PurpleFx.cueStrength > 0.01f)
			purpleEdges(ctx, PurpleFx.cueStrength, 0xD9B8F5, now, sw, sh);
		// a quieter violet edge haze while Unlimited holds
		if (UnlimitedFx.edgeK > 0.01f)
			purpleEdges(ctx, UnlimitedFx.edgeK * 0.8f, 0xB768D6, now, sw, sh);
		// The caption draws only while its age is under the duration set by caption().
		if (capKey != null && now - capAt < capDur) {
			double age = now - capAt;
			float a = (float) Easing.life(age / capDur, 0.08, 0.7);
			// Width is capped at half the screen or 400. It starts up to 10% larger and settles as
			// the eased progress over the first 6 time units reaches 1.
			float s = Math.min(sw * 0.5f, 400) * (float) (1 + 0.1 * (1 - Easing.outBack(Easing.prog(age, 0, 6), 2)));
			// the caption's height follows the chat through ChatLayout
			// instead of sitting fixed at 0.74 of the screen
			Hud.img(ctx, Hud.ui("cap_" + capKey), sw / 2f,
							ChatLayout.captionCy(mc, sw / 2f, sh * 0.74f, s / 2f, s / 16f),
							s, 8f, a, 0f);
		}
	}

	/** violet edge haze with a slow pulse. */
	private static void purpleEdges(class_332 ctx, float k, int rgb, double now, int sw, int sh) {
		GojoGui.frame(ctx, sw, sh, sw * 0.13f, sh * 0.17f, rgb & 0xFFFFFF,
						class_3532.method_15363(0.55f * k * (0.85f + 0.15f * class_3532.method_15374((float) now * 0.7f)), 0f, 1f), 1.5);
	}

	/* ── Under layer: the Unlimited environment + the push tint. ── */

	static void under(class_332 ctx, float td) {
		UnlimitedFx.hudUnder(ctx);
		float k = PushFx.tint;
		if (k <= 0.01f) return;
		// The alpha goes into the top byte. At k = 1 it is 0.55 * 255, about 140.
		ctx.method_25294(0, 0, ctx.method_51421(), ctx.method_51443(), ((int) (0.55f * k * 255) << 24) | 0x3B6292);
	}

	/** which screen sides (left, right) a cue from {@code from} uses: both
	 *  when it is roughly ahead or behind, otherwise the side it is on. */
	private static boolean[] sides(class_310 mc, class_243 from) {
		float yaw = mc.field_1773.method_19418().method_19330();
		class_243 rel = from.method_1020(mc.field_1724.method_19538());
		// This is the source's bearing relative to the camera yaw, wrapped. Within 35 degrees of
		// zero or beyond 150 counts as ahead or behind, which lights both sides.
		float rel0 = class_3532.method_15393((float) Math.toDegrees(Math.atan2(-rel.field_1352, rel.field_1350)) - yaw);
		boolean side = Math.abs(rel0) < 35 || Math.abs(rel0) > 150;
		return new boolean[]{side || rel0 < 0, side || rel0 > 0};
	}

	/** one horizontal stroke from {@code root} to {@code tx}, {@code segW}
	 *  tall; nearly invisible strokes are skipped. */
	private static void hline(class_332 ctx, float root, float tx, float cy, float segW, int rgb, float alpha) {
		if (alpha <= 0.01f) return;
		GojoGui.edgeX(ctx, root, tx, cy, cy + segW, rgb & 0xFFFFFF, class_3532.method_15363(alpha, 0f, 1f), 1.4);
	}

	/** Blue: staggered lines sliding in from the cue's screen edges. */
	private static void flowIn(class_332 ctx, class_310 mc, class_243 from, float k, double now, int sw, int sh) {
		boolean[] s = sides(mc, from);
		// This gives 6 lines at k = 0, up to 12 at k = 1.
		int n = 6 + (int) (6 * k);
		int reach = (int) (sw * 0.16f);
		for (int side = 0; side < 2; side++) {
			if (!s[side]) continue;
			int dir = side == 0 ? 1 : -1, root = side == 0 ? 0 : sw;
			for (int i = 0; i < n; i++) {
				// Each line is offset by 0.317 of a cycle, and one cycle takes about 22 time units
				// (1 / 0.045).
				double q = (now * 0.045 + i * 0.317) % 1;
				// The tail trails the tip by 0.4 of the reach and stays at the edge until q passes
				// 0.4.
				int tip = root + dir * (int) (q * reach), tail = root + dir * (int) (Math.max(0, q - 0.4) * reach);
				// Stepping by 0.618 scatters the rows between 10% and 90% of the height without
				// lining them up.
				int y = (int) (sh * (0.10 + 0.8 * ((i * 0.618) % 1))); // staggered rows
				// sin(q * pi) fades each line in and out over its cycle.
				hline(ctx, tip, tail, y, 1, BLUE_LINE, (float) Math.sin(q * Math.PI) * (0.35f + 0.5f * k));
			}
		}
	}

	/** Red: beams growing out from the cue's screen edges, each with a white
	 *  spine; the zero state uses fewer, thicker, faster beams and strobes. */
	private static void converge(class_332 ctx, class_310 mc, class_243 from, boolean zero, double now, int sw, int sh) {
		boolean[] s = sides(mc, from);
		int n = zero ? 5 : 9;
		int reach = (int) (sw * (zero ? 0.20f : 0.15f));
		float thick = zero ? 3f : 2f;
		double speed = zero ? 0.32 : 0.12;
		// In the zero state, bright and dim alternate every 1 / 1.5 time unit. Otherwise this is
		// always bright.
		boolean strobe = !zero || ((int) (now * 1.5) % 2 == 0);
		double p = (now * speed) % 1;
		for (int side = 0; side < 2; side++) {
			if (!s[side]) continue;
			int dir = side == 0 ? 1 : -1, root = side == 0 ? 0 : sw;
			for (int i = 0; i < n; i++) {
				// lanes are phase-shifted so they fire in succession
				double key = (p + i * 0.11) % 1;
				// Rows are spread evenly from 14% to 86% of the height. Math.max(1, n - 1) guards
				// the division.
				int y = (int) (sh * (0.14 + 0.72 * ((double) i / Math.max(1, n - 1))));
				int len = (int) (reach * (0.35 + 0.65 * Easing.outCubic(key)));
				float a = (zero ? (strobe ? 0.95f : 0.55f) : 0.85f) * (float) (1 - key * 0.5);
				hline(ctx, root, root + dir * len, y, thick, RED_LINE, a);
				// The white spine is 75% of the beam's length and centred in it. For example,
				// thick 3 offsets it by 1.
				hline(ctx, root, root + dir * (len * 0.75f), y + (thick - 1f) / 2f, 1, CORE, a * 0.9f);
			}
		}
	}

	/** Push: a soft breathing blue band on both sides plus top/bottom haze;
	 *  the direction is not shown. */
	private static void pressure(class_332 ctx, class_310 mc, class_243 from, float k, double now, int sw, int sh) {
		float breathe = 0.85f + 0.15f * class_3532.method_15374((float) now * 0.8f);
		float side = class_3532.method_15363(0.42f * k * breathe, 0f, 1f);
		float band = sw * 0.11f;
		GojoGui.edgeX(ctx, 0, band, 0, sh, PRESS, side, 1.6);
		GojoGui.edgeX(ctx, sw, sw - band, 0, sh, PRESS, side, 1.6);
		// top/bottom faint blue haze
		int t = (int) (sh * 0.09f);
		// Alpha at k = 1 and full breath is about 96. The top haze fades to transparent downward
		// and the bottom one upward.
		int v = (int) (0.38f * k * breathe * 255) << 24 | 0x4B81A8;
		ctx.method_25296(0, 0, sw, t, v, v & 0xFFFFFF);
		ctx.method_25296(0, sh - t, sw, sh, v & 0xFFFFFF, v);
	}

}

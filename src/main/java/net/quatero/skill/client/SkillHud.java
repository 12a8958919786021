package net.quatero.skill.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.PixelUi;
import net.quatero.client.ui.Ui;
import net.quatero.skill.SkillNet;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The generic skills on the HUD: the RCT and ward cells of the fight bar, and the skill rows
 * above the CE gauge.
 */
@Environment(EnvType.CLIENT)
public final class SkillHud {
	private SkillHud() {}

	private static final int WHITE = 0xFFE8E9F0, DIM = 0xFF8A8A92, GOLD = 0xFFE9C46A, LIME = 0xFF9BE36A,
			RED = 0xFFFF3B4A;

	/**
	 * The strip in order: RCT first, then ward, each only while known. Entry values are the
	 * SkillNet ids, so 0 is RCT.
	 */
	public static List<Integer> slots() {
		List<Integer> l = new ArrayList<>(2);
		if (SkillClientState.rct())
			l.add(SkillNet.RCT);
		if (SkillClientState.ward())
			l.add(SkillNet.WARD);
		return l;
	}

	/** Lockout ticks still left, counted down from the last STATE packet. */
	static int left(int lock) {
		return Math.max(0, lock - (int) (ClientState.now() - SkillClientState.at));
	}

	/** The fight-bar cells: glyph, lockout shade with seconds, ward durability and cost. */
	public static final Ui.Extra BAR = new Ui.Extra() {
		@Override
		public int count() {
			return slots().size();
		}

		@Override
		public void draw(class_332 ctx, class_327 font, int i, int x, int y, float td) {
			boolean rct = slots().get(i) == SkillNet.RCT;
			boolean on = rct ? SkillClientState.has(SkillNet.F_CHANNEL)
					: SkillClientState.has(SkillNet.F_WARD_UP) || SkillClientState.has(SkillNet.F_WARD_SET);
			// RCT without F_REPAIRABLE cannot start now, so its glyph is dimmed.
			boolean ready = !rct || SkillClientState.has(SkillNet.F_REPAIRABLE) || on;
			String g = rct ? "反" : "簡";
			ctx.method_25303(font, g, x + 10 - font.method_1727(g) / 2, y + 6, ready ? (rct ? LIME : GOLD) : DIM);
			if (on)
				PixelUi.outline(ctx, x - 1, y - 1, x + 21, y + 21, rct ? LIME : GOLD);
			if (!rct && on)
				ctx.method_25294(x + 2, y + 16, x + 2 + Math.round(16 * SkillClientState.wardHp), y + 18, GOLD);
			if (rct && on && SkillClientState.repair > 0)
				ctx.method_25294(x + 2, y + 16, x + 2 + Math.round(16 * SkillClientState.repair), y + 18, LIME);
			int lock = left(rct ? SkillClientState.rctLock : SkillClientState.wardLock);
			if (lock > 0) {
				// Whole seconds, counting a partial one: 1 to 20 ticks show 1.
				String s = String.valueOf((lock + 19) / 20);
				ctx.method_25294(x + 1, y + 1, x + 19, y + 19, 0xB0000000);
				ctx.method_25303(font, s, x + 10 - font.method_1727(s) / 2, y + 6, RED);
			} else if (!rct) {
				int cost = (int) Math.round(SkillClientState.wardCost * Ui.COST_MUL.getAsDouble());
				String c = String.valueOf(cost);
				boolean poor = !ClientState.ceInfinite && ClientState.ce < cost;
				ctx.method_25303(font, c, x + 19 - font.method_1727(c), y + 12, poor ? RED : 0xFF8FD8D2);
			}
		}
	};

	/** Rows above the CE gauge while RCT runs, the ward stands, or a lockout counts down. */
	static void hud(class_332 ctx, float delta) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null || ClientState.cine || Ui.level() == Ui.Level.MINIMAL)
			return;
		class_327 f = mc.field_1772;
		int[] pos = HudLayout.right(mc, ctx.method_51421(), ctx.method_51443());
		int x = pos[0];
		// Starts above the move-name row, and each row steps up by one ROW.
		int y = pos[1] - 2 * HudLayout.ROW - 2, bottom = y + HudLayout.ROW;
		double mul = Ui.COST_MUL.getAsDouble();
		if (SkillClientState.has(SkillNet.F_CHANNEL)) {
			String s = class_2561.method_43469("hud.quatero.skill.rct_on",
					String.format(Locale.ROOT, "%.1f", SkillClientState.rctHeal),
					String.format(Locale.ROOT, "%.0f", SkillClientState.rctCe * mul)).getString();
			Ui.bar(ctx, f, x, y + 3, 30, 3, SkillClientState.repair, LIME, s, WHITE);
			y -= HudLayout.ROW;
			// The burnout-fail chance matters only while burnt out.
			if (ClientState.burnout > 0) {
				ctx.method_25303(f, class_2561.method_43469("hud.quatero.skill.rct_fail",
						Math.round(SkillClientState.failChance * 100)).getString(), x, y, RED);
				y -= HudLayout.ROW;
			}
		}
		if (SkillClientState.has(SkillNet.F_WARD_UP) || SkillClientState.has(SkillNet.F_WARD_SET)) {
			String s = class_2561.method_43471(SkillClientState.has(SkillNet.F_WARD_UP)
					? "hud.quatero.skill.ward_up" : "hud.quatero.skill.ward_set").getString();
			Ui.bar(ctx, f, x, y + 3, 30, 3, SkillClientState.wardHp, GOLD, s, WHITE);
			y -= HudLayout.ROW;
		}
		int rl = left(SkillClientState.rctLock), wl = left(SkillClientState.wardLock);
		if (rl > 0 && SkillClientState.rct()) {
			ctx.method_25303(f, class_2561.method_43469("hud.quatero.skill.rct_lock", (rl + 19) / 20).getString(), x, y, DIM);
			y -= HudLayout.ROW;
		}
		if (wl > 0 && SkillClientState.ward()) {
			ctx.method_25303(f, class_2561.method_43469("hud.quatero.skill.ward_lock", (wl + 19) / 20).getString(), x, y, DIM);
			y -= HudLayout.ROW;
		}
		// Nothing drawn, nothing claimed.
		if (y + HudLayout.ROW < bottom)
			HudLayout.claim("right.skill", x, y + HudLayout.ROW, x + HudLayout.RIGHT_W, bottom, false);
	}
}

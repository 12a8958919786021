/*
 * Draws the client HUD for the spirit-manipulation technique from the synced state held in
 * GetoClientState.sync. owner draws a bottom-left panel with the selected spirit, capacity,
 * released spirits, parade and vortex status. Depending on sync fields, it also draws the vortex
 * feed bar, a swallow progress bar under the crosshair and a fading red border after a spirit is
 * lost. aim draws a capture reticle on the spirit chosen by aimed, coloured by predict's guess of
 * whether capture would be refused. owner and aim both return early unless active() holds.
 */
package net.quatero.technique.geto.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.PixelUi;
import net.quatero.client.ui.Theme;
import net.quatero.client.ui.Ui;
import net.quatero.jujutsu.Spirits;
import net.quatero.survival.client.TerminalScreen;
import net.quatero.technique.geto.GetoModule;
import net.quatero.technique.geto.GetoSync;
import net.quatero.technique.geto.SpiritTechnique;
import net.quatero.technique.geto.Uzumaki;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5250;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/** 咒灵操术 HUD：左下角状态栏、捕捉瞄准框、吞噬进度条与涡旋蓄力条 */
@Environment(EnvType.CLIENT)
public final class GetoHud {
	private GetoHud() {}

	private static final int RED = 0xFFFF4A5A;
	private static final int DIM = 0x99FFFFFF;
	private static final int GOLD = 0xFFC9B46A;

	/**
	 * Grade keys indexed by grade ordinal; gradeName clamps the index, so 9 maps to "special" and
	 * -1 to "fly".
	 */
	private static final String[] GRADE = {"fly", "g4", "g3", "semi2", "g2", "semi1", "g1", "special"};

	/** 过场动画期间是否仍显示 HUD */
	public static boolean cineShow;

	/**
	 * Drawing requires sync data, the spirit technique selected and a non-minimal UI level; during
	 * a cutscene it also requires cineShow.
	 */
	static boolean active() {
		return GetoClientState.sync != null
				&& SpiritTechnique.ID.equals(ClientState.technique)
				&& (!ClientState.cine || cineShow)
				&& Ui.level() != Ui.Level.MINIMAL;
	}

	static class_2561 kindName(String id) {
		// An id that parses and exists in the registry gets its translatable name; an unparsable
		// or unknown id is shown as literal text.
		class_2960 rl = class_2960.method_12829(id);
		if (rl != null && class_7923.field_41177.method_10250(rl))
			return class_2561.method_43471(class_7923.field_41177.method_10223(rl).method_5882());
		return class_2561.method_43470(id);
	}

	static class_2561 gradeName(int g) {
		return class_2561.method_43471("hud.quatero.csm.grade." + GRADE[class_3532.method_15340(g, 0, GRADE.length - 1)]);
	}

	static void owner(class_332 g, float td) {
		class_310 mc = class_310.method_1551();
		GetoSync.Data s = GetoClientState.sync;
		if (mc.field_1724 == null || s == null || !active()) return;
		class_327 f = mc.field_1772;
		Theme th = Theme.of(ClientState.technique);
		int sh = g.method_51443(), sw = g.method_51421();
		int x0 = 4;
		int yb = HudLayout.leftBottom(sh);
		// 面板宽度随左侧可用宽度收窄
		int pw = Math.min(112, HudLayout.leftWidth(mc, sw)) - 6;
		// Text starts 3 px inside the 22 px panel, and the first row sits 2 px below the panel
		// top.
		int tx = x0 + 3, y = yb - 22 + 2;
		double now = ClientState.now();

		PixelUi.panel(g, x0, yb - 22, x0 + pw + 6, yb, 0xA0101014);
		g.method_25294(x0 + 1, yb - 21, x0 + 2, yb - 1, 0xFF000000 | th.accent()); // 主题色左边条
		// Only the fixed panel is claimed here; the rows stacked above are claimed under the same
		// key once their final height is known.
		HudLayout.claim("left.geto", x0, yb - 22, x0 + pw + 6, yb, true);
		if (s.selected.isEmpty()) {
			g.method_25303(f, TerminalScreen.clip(f, class_2561.method_43471("hud.quatero.csm.empty").getString(), pw - 4),
					tx + 2, y + 5, DIM);
		} else {
			Spirits.Kind k = Spirits.byId(class_2960.method_12829(s.selected));
			class_1297 mount = Spirits.mountOf(mc.field_1724);
			// Riding means the player's mount has the same entity type as the selected kind; the
			// count text then becomes a riding label.
			boolean ride = mount != null && k != null && mount.method_5864() == k.type();
			String cnt = ride ? class_2561.method_43471("hud.quatero.csm.riding").getString() : "×" + s.selCount;
			// The name is clipped so it leaves room for the right-aligned count plus a 6 px gap.
			g.method_25303(f, TerminalScreen.clip(f, kindName(s.selected).getString(), pw - 6 - f.method_1727(cnt)),
					tx + 2, y, 0xFF000000 | th.text());
			g.method_25303(f, cnt, tx + pw - f.method_1727(cnt), y, 0xFF000000 | th.accent2());
			// The hp bar starts after the grade label plus 4 px, but never less than 30 px in. A
			// 20 px label gives 24, which is raised to 30.
			int barX = tx + 2 + Math.max(k != null ? f.method_1727(gradeName(k.grade().ordinal()).getString()) + 4 : 0, 30);
			if (k != null) g.method_25303(f, gradeName(k.grade().ordinal()).getString(), tx + 2, y + 10, DIM);
			// selHp is read as a percentage, and the bar turns red below 30.
			PixelUi.meter(g, barX, y + 11, Math.max(16, pw - (barX - tx)), 5,
					s.selHp / 100f, s.selHp < 30 ? RED : 0xFF000000 | th.accent(), 0xC0101214);
		}
		// 容量：当前权重 / 上限
		int ry = yb - 22 - 11;
		// The capacity bar divides by a cap floored at 1 and clamps to [0,1]. Weight 7 with cap 0
		// gives 7, clamped to a full bar.
		var wt = class_2561.method_43469("hud.quatero.csm.weight", s.weight, s.cap);
		g.method_27535(f, wt, tx, ry, 0xFF000000 | th.text());
		PixelUi.meter(g, tx + f.method_27525(wt) + 4, ry + 2, Math.max(20, pw - f.method_27525(wt) - 4), 4,
				class_3532.method_15363(s.weight / (float) Math.max(1, s.cap), 0f, 1f),
				0xFF000000 | th.accent(), 0xC0101214);
		// Rows stack upward from the panel, so ry only decreases from here on.
		ry -= 13;
		var ot = class_2561.method_43469("hud.quatero.csm.out", s.outCount, s.maxOut);
		g.method_27535(f, ot, tx, ry, 0xFF000000 | th.text());
		// 放出中的咒灵：每只一格，首字 + 血量条
		int cx = tx + f.method_27525(ot) + 4;
		// outKind, outHp and outParade are parallel lists read at the same index. Each spirit gets
		// a 16 px cell, gold-on-brown when it belongs to the parade.
		for (int i = 0; i < s.outKind.size(); i++) {
			int hp = s.outHp.get(i);
			boolean floor = s.outParade.get(i);
			PixelUi.box(g, cx - 1, ry - 2, cx + 15, ry + 10, floor ? 0xC03A3020 : 0xC01A1428, 0, 0);
			String nm = kindName(s.outKind.get(i)).getString();
			g.method_25303(f, nm.isEmpty() ? "?" : nm.substring(0, 1), cx + 3, ry, floor ? GOLD : 0xFFE8E0FF);
			// The hp strip is 14*hp/100 px wide, so hp 50 draws 7 px; integer division truncates.
			g.method_25294(cx, ry + 9, cx + 14 * hp / 100, ry + 10, hp < 30 ? RED : 0xFF000000 | th.accent2());
			cx += 16;
		}
		// 游行：预兆、剩余时间或冷却
		if (s.paradeSign >= 0 || s.paradeLeft > 0 || s.paradeCd > 0) {
			// Priority is sign, then remaining time, then cooldown. Ticks become seconds rounded
			// up by (t+19)/20, so 21 ticks shows 2.
			ry -= 11;
			class_2561 pc = s.paradeSign >= 0 ? class_2561.method_43471("hud.quatero.csm.parade_sign")
					: s.paradeLeft > 0 ? class_2561.method_43469("hud.quatero.csm.parade_left", (s.paradeLeft + 19) / 20)
					: class_2561.method_43469("hud.quatero.csm.parade_cd", (s.paradeCd + 19) / 20);
			// Gold marks the sign or a running parade, while dim marks cooldown only.
			g.method_27535(f, pc, tx, ry, s.paradeLeft <= 0 && s.paradeSign < 0 ? DIM : GOLD);
		}
		// Vortex cooldown is hidden while charging (uzuT >= 0), because the charge bar replaces
		// it.
		if (s.uzuCd > 0 && s.uzuT < 0) {
			ry -= 10;
			g.method_27535(f, class_2561.method_43469("hud.quatero.csm.uzu_cd", (s.uzuCd + 19) / 20), tx, ry, DIM);
		}
		// ry is now the topmost row; chat is reserved above it, and the claim covers every row
		// drawn above the panel.
		ChatLayout.reserveLeft(ry - 2);
		HudLayout.claim("left.geto", x0, ry - 2, x0 + pw + 6, yb - 22, true);

		if (s.uzuT >= 0) {
			UzumakiFx.hudHint(g, td);
			uzumaki(g, f, s, th);
		}
		// 吞噬进度：准心下方细条
		if (s.grip >= 0) {
			int sw2 = g.method_51421(), y2 = sh / 2 + 24;
			// The swallow bar is grip as a fraction of swallowTicks, drawn 42 px wide and centred
			// 24 px below screen centre.
			float g01 = class_3532.method_15363(s.grip / (float) GetoModule.CONFIG.swallowTicks, 0f, 1f);
			PixelUi.meter(g, sw2 / 2 - 20 - 1, y2 - 1, 42, 5, g01, 0xFF000000 | th.accent(), 0xC0101214);
		}
		// 失去咒灵：屏幕边缘暗红 + 提示文字，逐渐褪去
		double lt = now - GetoClientState.lostAt;
		// The loss flash lasts 20 time units after lostAt with a linear fade. At lt=5, fade is
		// 0.75, giving border alpha 90 and text alpha 191; text alpha never drops below 4.
		if (lt >= 0 && lt < 20) {
			float fade = (float) (1 - lt / 20);
			int sw2 = g.method_51421(), a = (int) (fade * 120) << 24, col = 0x1A0008 | a;
			g.method_25294(0, 0, sw2, 6, col); g.method_25294(0, sh - 6, sw2, sh, col);
			g.method_25294(0, 0, 6, sh, col); g.method_25294(sw2 - 6, 0, sw2, sh, col);
			g.method_27535(f, class_2561.method_43469("hud.quatero.csm.lost", kindName(GetoClientState.lostKind)),
					tx, ry - 12, 0xFF4A5A | (Math.max(4, (int) (fade * 255)) << 24));
		}
	}


	/** 涡旋：喂入格 + 伤害预估 */
	static void uzumaki(class_332 g, class_327 f, GetoSync.Data s, Theme th) {
		int sw = g.method_51421(), sh = g.method_51443();
		int cx = sw / 2, y = sh / 2 + 30;
		// Each feed slot is 6 px (5 px fill, 1 px gap), with at least one slot. Fed slots are gold
		// when extracting, else accent; slots still feedable are dim white; the rest are faint.
		int max = Math.max(1, GetoModule.CONFIG.uzuMaxFeed);
		int bw = max * 6, bx = cx - bw / 2;
		PixelUi.box(g, bx - 2, y - 2, bx + bw + 1, y + 6, 0xA0101014, 0, 0);
		for (int i = 0; i < max; i++) {
			g.method_25294(bx + i * 6, y, bx + i * 6 + 5, y + 4,
					i < s.uzuFed ? s.uzuExtract ? GOLD : 0xFF000000 | th.accent()
							: i < s.uzuFed + s.feedable ? 0x55FFFFFF : 0x22FFFFFF);
		}
		// Release mode shows fire text. Otherwise a non-positive damage estimate shows the
		// minimum-points message in red, else the charge estimate.
		float dmg = Uzumaki.damage(s.uzuP, s.uzuExtract);
		class_5250 line = s.uzuRelease >= 0
				? class_2561.method_43469("hud.quatero.csm.uzu_fire", s.uzuFed, s.uzuP, String.format(Locale.ROOT, "%.1f", dmg))
				: dmg <= 0 ? class_2561.method_43469("hud.quatero.csm.uzu_few", s.uzuFed, s.uzuP, GetoModule.CONFIG.uzuMinPoints)
				: class_2561.method_43469("hud.quatero.csm.uzu_charge", s.uzuFed, s.uzuP, String.format(Locale.ROOT, "%.1f", dmg));
		g.method_27535(f, line, cx - f.method_27525(line) / 2, y + 9,
				dmg <= 0 ? RED : s.uzuExtract ? GOLD : 0xFF000000 | th.text());
	}

	/** 捕捉瞄准框：可捕捉时亮色，否则显示拒绝原因 */
	static void aim(class_332 g, float td) {
		class_310 mc = class_310.method_1551();
		GetoSync.Data s = GetoClientState.sync;
		if (mc.field_1724 == null || s == null || !active()) return;
		// 吞噬中不显示瞄准框
		if (s.grip >= 0) return;
		// Range is padded by 0.5 so a target at the edge still shows.
		class_1309 t = aimed(mc, GetoModule.CONFIG.subdueRange + 0.5);
		if (t == null) return;
		// Spirits already owned by this player never get a reticle.
		if (mc.field_1724.method_5667().equals(Spirits.ownerOf(t))) return; // 自己的咒灵不显示
		SpiritTechnique.Refuse why = predict(s, t);
		int cx = g.method_51421() / 2, cy = g.method_51443() / 2 + 14;
		boolean ok = why == SpiritTechnique.Refuse.NONE;
		int c = ok ? 0xFFF4F0FF : 0xFF8A8494;
		// 圆形底 + 四边框线
		for (int dy = -4; dy <= 4; dy++) {
			// These rows fill a disc of radius 4: half = round(sqrt(16-dy²)), so dy=±3 gives 3 and
			// dy=0 gives 4.
			int half = (int) Math.round(Math.sqrt(Math.max(0, 16 - dy * dy)));
			g.method_25294(cx - half, cy + dy, cx + half + 1, cy + dy + 1, 0xE0100A18);
		}
		// An 11 px square outline is drawn around the disc in the status colour.
		g.method_25294(cx - 5, cy - 5, cx + 6, cy - 4, c); g.method_25294(cx - 5, cy + 5, cx + 6, cy + 6, c);
		g.method_25294(cx - 5, cy - 4, cx - 4, cy + 5, c); g.method_25294(cx + 5, cy - 4, cx + 6, cy + 5, c);
		// When capture is refused, the reason text is centred below the reticle.
		if (!ok) g.method_27535(mc.field_1772, class_2561.method_43471("hud.quatero.csm.why." + why.key()),
				cx - mc.field_1772.method_27525(class_2561.method_43471("hud.quatero.csm.why." + why.key())) / 2, cy + 9, c);
	}

	/** 视线 15° 锥内最近的咒灵 */
	@Nullable
	static class_1309 aimed(class_310 mc, double range) {
		// The search box is inflated by range, then filtered by true distance to each box centre.
		// Targets more than 15° from the look vector (normalised dot below cos 15°) are dropped,
		// and the nearest survivor wins. d<0.001 avoids normalising a near-zero vector.
		if (mc.field_1687 == null || mc.field_1724 == null) return null;
		class_1297 player = mc.field_1724;
		class_243 eye = player.method_33571(), look = player.method_5720();
		class_1309 best = null; double bd = Double.MAX_VALUE;
		for (class_1309 e : mc.field_1687.method_8390(class_1309.class,
				player.method_5829().method_1014(range), e -> Spirits.of(e) != null && e.method_5805())) {
			class_243 to = e.method_5829().method_1005().method_1020(eye);
			double d = to.method_1033();
			if (d > range || d < 0.001 || to.method_1029().method_1026(look) < Math.cos(Math.toRadians(15))) continue;
			if (d < bd) { bd = d; best = e; }
		}
		return best;
	}

	/** 客户端预判捕捉被拒的原因 */
	static SpiritTechnique.Refuse predict(GetoSync.Data s, class_1309 t) {
		// The first failing check decides the result, so order matters. gd is the spirit's grade
		// ordinal minus the user's grade: ordinal 5 against grade 2 gives 3, which is too strong
		// unless weakAt is set. The health ratio floors max health at 1.
		Spirits.Kind k = Spirits.of(t);
		if (k == null) return SpiritTechnique.Refuse.NOT_CURSE;
		if (Spirits.ownerOf(t) != null) return SpiritTechnique.Refuse.OWNED;
		if (!k.absorbable()) return SpiritTechnique.Refuse.CANNOT;
		if (s.weight + k.points() > s.cap) return SpiritTechnique.Refuse.FULL;
		int gd = k.grade().ordinal() - s.grade;
		if (gd >= 2 && k.weakAt() < 0) return SpiritTechnique.Refuse.TOO_STRONG;
		float hp = t.method_6032() / Math.max(1f, t.method_6063());
		if (t instanceof Spirits.Owned o && o.shielded()) return SpiritTechnique.Refuse.SHELL;
		if (!SpiritTechnique.weakEnough(k.weakAt(), gd, hp, true,
				GetoModule.CONFIG.weakAt, SpiritTechnique.freeBelow()))
			return SpiritTechnique.Refuse.NOT_WEAK;
		return SpiritTechnique.Refuse.NONE;
	}
}

/*
 * Draws the battlefield HUD each frame from state held in MissionUi: the mission panel at top
 * right, a full-screen outcome slam, and the end report. render measures each effect's age from
 * its MissionUi start time against SLAM_TICKS or REPORT_TICKS, so each effect appears only inside
 * its window. The outcome string picks a slam image, and the image in turn picks the text key and
 * colour, so an outcome with no image draws no tint, slam or text. panelH sizes the panel from the
 * same flags that panel draws, and topRightBottom exposes that bottom edge to other layout code.
 * The panel also plays the countdown warnings, remembering the last one in lastWarned.
 */
package net.quatero.survival.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.Sfx;
import net.quatero.client.render.Hud;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.PixelText;
import net.quatero.client.ui.PixelUi;
import net.quatero.survival.mission.Grade;
import net.quatero.survival.mission.Terminal;
import net.quatero.survival.mission.Vows;
import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5250;

/** 戦場HUD…結末の炸裂、右上の任務パネル、中央の終幕レポート。
 *  状態(hud/report/outcome…)は MissionUi が抱える。 */
@Environment(EnvType.CLIENT)
public final class MissionHud {
	private MissionHud() {}

	/* ===== 結末の激演出 ===== */

	/** 炸裂の長さ(tick)…3.5秒 */
	static final int SLAM_TICKS = 70;
	/** 終幕レポートの滞留(tick)…11秒 */
	static final int REPORT_TICKS = 220;
	/** 直近に鳴らした残り時間の節目(60秒・10秒)…同じ節目を毎 tick 鳴らさない */
	private static int lastWarned = Integer.MAX_VALUE;

	/** 任務パネルの幅 */
	static final int PANEL_W = 120;

	/* ===== 戦場HUD ===== */

	/** 結末の効果音…成功と失敗で音と高さを変える */
	static void onOutcome(String outcome) {
		// Only the exact string "success" counts as success; retreat and every other outcome play
		// the refusal sound.
		boolean ok = outcome.equals("success");
		Sfx.ui(ok ? Terminal.S_RECEIVE : Terminal.S_REFUSE, 1, ok ? 0.8f : 0.55f);
	}

	/** 結末語の翻訳キー(炸裂画像が無ければ空)。 */
	static String slamKey(String outcome) {
		String img = slamImage(outcome);
		// Strips the image prefix, so "msn_res_retreat" gives "msn.quatero.ui.res.retreat". Aborts
		// have no image, so their key is empty and slamText draws nothing.
		return img.isEmpty() ? "" : "msn.quatero.ui.res." + img.substring("msn_res_".length());
	}

	/** 結末語の色…炸裂画像ごとに決まる。 */
	static int slamColor(String outcome) {
		// Keyed by image rather than by outcome, so "escaped" and "away" share retreat's colour,
		// while died and fail both take the default red.
		return switch (slamImage(outcome)) {
			case "msn_res_success" -> 0xFFE9C46A;
			case "msn_res_retreat" -> 0xFFC8D6F0;
			case "msn_res_timeout" -> 0xFFFF6A3A;
			default -> 0xFFFF2D3F;
		};
	}

	/** 結末ごとの炸裂画像 id(無ければ空)。 */
	static String slamImage(String outcome) {
		// An unknown outcome string falls to the generic failure image, so only the three abort
		// words suppress the slam.
		return switch (outcome) {
			case "success" -> "msn_res_success";
			case "retreat", "escaped", "away" -> "msn_res_retreat";
			case "timeout" -> "msn_res_timeout";
			case "died", "gamemode" -> "msn_res_died";
			case "abort", "stop", "cancelled" -> "";	// 中断は形に残さない…演出を出さず退く
			default -> "msn_res_fail";
		};
	}

	/** 戦場HUDの描画…任務パネル、結末の炸裂、終幕レポート。 */
	static void render(class_332 ctx, float td) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null) return;
		class_327 tr = mc.field_1772;
		int sw = ctx.method_51421(), sh = ctx.method_51443();
		double now = ClientState.time(td);

		MissionUi.Hud hud = MissionUi.hud;
		// The panel is skipped when there is no hud or it is bare. topRightBottom applies the same
		// test.
		if (hud != null && !hud.bare()) panel(ctx, tr, hud, now, sw, panelTop(mc));

		// 結末の激演出…終わりの字が炸裂する。
		// 画像の無い終わり方(中断)は炸裂を出さない。
		double slamAge = now - MissionUi.outcomeAt;
		String oImg = slamImage(MissionUi.outcome);
		// Draws only while the age lies in [0, SLAM_TICKS); a negative age means the outcome time
		// is still ahead.
		if (!oImg.isEmpty() && slamAge >= 0 && slamAge < SLAM_TICKS) {
			// 画面を暗転させる
			ctx.method_25294(0, 0, sw, sh, (int) ((float) (0.35 * Easing.life(slamAge / SLAM_TICKS, 0.08, 0.7)) * 255) << 24);
			// For example, a 400-wide screen gives a 240 px band, and a 1000-wide screen is capped
			// at 300.
			float band = Math.min(sw * 0.6f, 300);	// 画面内に収める
			float capCy = ChatLayout.captionCy(mc, sw / 2f, sh * 0.34f, band / 2, band / 8);
			Hud.slam(ctx, Hud.ui(oImg), slamAge, SLAM_TICKS, sw / 2f, capCy, band, 4);
			slamText(ctx, tr, MissionUi.outcome, slamAge, sw / 2f, capCy, band);
		}

		// 終幕レポート…報酬が数字を上げて積み上がる。
		MissionUi.Report rep = MissionUi.report;
		double rAge = now - MissionUi.reportAt;
		if (rep != null && rAge >= 0 && rAge < REPORT_TICKS) report(ctx, tr, rep, rAge, sw, sh);
	}

	/** 結末の文字を炸裂に重ねて描く(サブ行があれば下に添える)。 */
	static void slamText(class_332 ctx, class_327 tr, String outcome, double t, float cx, float cy, float band) {
		String key = slamKey(outcome);
		// Repeats the empty-key and age checks, so a call outside render draws nothing in those
		// cases.
		if (key.isEmpty() || t < 0 || t > SLAM_TICKS) return;
		// Scale is 2.2 minus 1.2 times the eased progress over ticks 0–6, shrinking from 2.2
		// toward 1.0 as the eased value nears 1.
		float scale = (float) (2.2 - 1.2 * Easing.outBack(Easing.prog(t, 0, 6), 2.2));
		float a = (float) Easing.life(t / SLAM_TICKS, 0.03, 0.8);
		class_5250 c = class_2561.method_43471(key);
		int hf = PixelText.fit(tr, c, band * 0.8f, 4);
		int h = PixelText.snap(hf * scale);								// 炸裂の膨らみで拡大
		int col = PixelText.alpha(slamColor(outcome), a);
		int sh = PixelText.alpha(0xFF07090B, a);						// 暗い輪郭の影
		float ox = cx, oy = cy - 5;
		PixelText.centered(ctx, tr, c, ox, oy, h, col, sh);
		// サブ行は膨らみが収まってから出す
		String subKey = key + ".sub";
		// The sub line needs its translation key to exist and the heading scale to have dropped
		// below 1.05.
		if (class_1074.method_4663(subKey) && scale < 1.05f) {
			class_5250 sub = class_2561.method_43471(subKey);
			int hs = PixelText.fit(tr, sub, band * 0.9f, 1);
			// The offset uses the unscaled fit height hf, so the sub line stays put while the
			// heading scale changes.
			PixelText.centered(ctx, tr, sub, ox, oy + 4 * hf + 4 + 4 * hs, hs, PixelText.alpha(0xFFF2EEE6, a), sh);
		}
	}

	/** 任務パネルの上端…効果アイコン帯の下へ置く。 */
	static int panelTop(class_310 mc) {
		// Never closer than 4 px to the top; for example, an effects bottom of 30 gives 32.
		return Math.max(4, HudLayout.effectsBottom(mc) + 2);
	}

	/** パネルの全高(panel/topRightBottom の単一源)。 */
	static int panelH(MissionUi.Hud hud) {
			// 固定寸法: 目的名+時間+残数の29px+[任務名10]+[ゲージ6]+[体力バー6]+[resumed 10]+誓い行+余白3
			return 29 + (hud.objSpawned() ? 6 : 0) + (hud.hasTask() ? 10 : 0) + (hud.meterMode() != 0 ? 6 : 0) + (hud.frozen() ? 10 : 0) + vowLines(hud) * 10 + 3;
	}

	/**
	 * Returns 0 with no vows. It returns 2 when bit 0 is set and the sealed name is non-empty,
	 * otherwise 1.
	 */
	static int vowLines(MissionUi.Hud h) {
		// 誓いの 1 ビット目が立ち封印名があれば 2 行
		return h.vows() == 0 ? 0 : ((h.vows() & 1) != 0 && !h.sealed().getString().isEmpty() ? 2 : 1);
	}

	/** パネルがあればその下端、無ければ効果アイコン帯の下端。 */
	public static int topRightBottom(class_310 mc) {
			MissionUi.Hud hud = MissionUi.hud;
			// With no panel, the effects band's bottom is returned without the 2 px gap that
			// panelTop adds.
			return (hud == null || hud.bare()) ? HudLayout.effectsBottom(mc) : panelTop(mc) + panelH(hud);
	}

	private static void panel(class_332 ctx, class_327 tr, MissionUi.Hud h, double now, int sw, int top) {
		int w = 120;
		// Inset 4 px from the right screen edge.
		int x0 = sw - 4 - w, y0 = top, y1 = top + panelH(h);
		// 残時間は手元で刻む(進行中かつ凍結でない時だけ減らす)
		int rem = Math.max(0, h.left() - (h.phase() == 0 && !h.frozen() ? (int) Math.floor(now - MissionUi.hudAt) : 0));
		// 1200 ticks is 60 seconds at 20 ticks per second.
		boolean crit = h.phase() == 0 && rem <= 1200;
		PixelUi.panel(ctx, x0, y0, x0 + w, y1, 0xB005060A);
		// 状態帯の色は段階ごと
		int stripe = switch (h.phase()) {
			case 1 -> 0xFFE9C46A;
			case 2 -> 0xFFB0302A;
			default -> 0xFF6A5AA8;
		};
		ctx.method_25294(x0 + 1, y0 + 1, x0 + 2, y1 - 1, stripe);				// 状態帯
		HudLayout.claim("mission", x0, y0, x0 + w, y1, true);
		int ty = y0 + 3;
		ctx.method_25303(tr, TerminalScreen.clip(tr, h.objective().getString(), w - 8), x0 + 4, ty, 0xFFE8ECF4);
		ty += 10;
		// 残時間…大きめの字で描く
		String clk = TerminalScreen.clock(rem);
		// Below 200 ticks, 10 seconds, the pulse speeds up from 0.4 to 0.9.
		float blh = crit ? (float) (0.5 + 0.5 * Math.sin(now * (rem <= 200 ? 0.9 : 0.4))) : 0;	// 残り1分を切ると赤く脈打つ
		// In the critical state the colour uses hue 0 with brightness rising from 0.3 to 1 as blh
		// rises.
		PixelText.draw(ctx, tr, clk, x0 + 4, ty, 2, crit ? class_3532.method_15369(0, 0.3f + 0.7f * blh, 1) | 0xFF000000 : 0xFFF2EEFF, 0);
		String remLine = class_2561.method_43469("hud.quatero.msn.remaining", h.remaining()).getString();
		// Right-aligned 4 px inside the panel and 7 px below the clock's top.
		ctx.method_25303(tr, remLine, x0 + w - 4 - tr.method_1727(remLine), ty + 7, 0xFFB8BFD0);	// 時刻の右脇に並べる
		ty += 17;
		if (h.hasTask()) {												// 任務…色=ゲージの状態
			// Text colour follows meterMode: 2 is red, 1 is gold, anything else is green.
			int tc = h.meterMode() == 2 ? 0xFFFF7A6A : h.meterMode() == 1 ? 0xFFE9C46A : 0xFFB8E6C8;
			ctx.method_25303(tr, TerminalScreen.clip(tr, h.task().getString(), w - 8), x0 + 4, ty + 1, tc);
			ty += 10;
		}
			if (h.meterMode() != 0) {
				// 進捗ゲージ…meterMode 2 は赤く脈打つ警告
				float frac = class_3532.method_15363(h.meter(), 0, 1);
				boolean gp = h.meterMode() == 2;
				// The warning fill swings in brightness between 0.75 and 1 with the absolute sine
				// of time.
				int gfill = gp	? 0xFF000000 | class_3532.method_15369(0, 0.75f, 0.75f + 0.25f * (float) Math.abs(Math.sin(now * 0.5))) : 0xFFE9C46A;
				int gcap = gp ? 0xFF1A0608 : 0xFF1A1406;
				PixelUi.meter(ctx, x0 + 4, ty, w - 8, 4, frac, gfill, gcap);
				ty += 6;
			}
			if (h.objSpawned()) {	// 目標の体力バー
				// A max of zero or below shows an empty bar instead of dividing by it.
				PixelUi.meter(ctx, x0 + 4, ty, w - 8, 4, h.max() <= 0 ? 0 : class_3532.method_15363(h.hp() / h.max(), 0, 1), 0xFFB0242A, 0xFF1A0608);
				ty += 6;
			}
			if (h.frozen()) {
				ctx.method_27535(tr, class_2561.method_43471("hud.quatero.msn.resumed"), x0 + 4, ty + 1, 0xFFE9C46A);
				ty += 10;
			}
			if (h.vows() != 0) {
				ctx.method_25303(tr, TerminalScreen.clip(tr, (h.vowsBroken()	? class_2561.method_43471("hud.quatero.msn.vow.broken")
					: class_2561.method_43469("hud.quatero.msn.vow", Vows.mulText(h.vows()), Vows.names(h.vows()))).getString(), w - 8), x0 + 4, ty + 1, h.vowsBroken() ? 0xFFFF6A5A : 0xFFE9C46A);
				ty += 10;
				if (vowLines(h) > 1) {	// 封印の名は 2 行目に落とす
					ctx.method_25303(tr, TerminalScreen.clip(tr, class_2561.method_43469("hud.quatero.msn.vow.sealed", h.sealed()).getString(), w - 8), x0 + 4, ty + 1, 0xFFB8BFD0);
					ty += 10;
				}
			}
			// 残り60秒と10秒の節目で一度だけ鳴らす
			int sec = rem / 20;
			// tier is nonzero only during the exact second 60 or 10; for example, rem 1210 gives
			// sec 60 and tier 60.
			int tier = sec == 60 ? 60 : sec == 10 ? 10 : 0;
			// Rising back above 60 seconds re-arms both warnings. Within one second, lastWarned
			// stops the sound from repeating on every frame.
			if (sec > 60) lastWarned = Integer.MAX_VALUE;	// 節目より前なら記録を戻す
			// Only phase 0 warns, so a finished or failed mission stays silent.
			if (h.phase() == 0 && tier != 0 && lastWarned != tier) {
				lastWarned = tier;
				Sfx.ui(Terminal.S_REFUSE, 0.8f, tier == 10 ? 1.3f : 1.0f);
			}
	}

	private static void report(class_332 ctx, class_327 tr, MissionUi.Report r, double t, int sw, int sh) {
		// Below 1% visibility nothing is drawn, which skips the faint start and end of the fade.
		float v = (float) Easing.life(t / REPORT_TICKS, 0.05, 0.85);
		if (v <= 0.01f) return;
		// Height grows by 11 each for the story line and the note; for example, story plus note
		// gives 78 + 11 = 89.
		int w = 220, h = (r.story() ? 78 : 67) + (r.hasNote() ? 11 : 0), x = sw / 2 - w / 2;
		// Placed 4 px below any boss bars, but never above y 24.
		int y = Math.max(24, HudLayout.vanillaBossBottom(class_310.method_1551()) + 4);	// ボスバー帯の下へ退く
		int a = (int) (v * 255);
		// Border and fill alphas scale with v, up to 0xC0 and 0xE0.
		ctx.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, ((int) (v * 0xC0) << 24) | 0x3A3F55);
		ctx.method_25294(x, y, x + w, y + h, ((int) (v * 0xE0) << 24) | 0x07080C);
		int tw = a << 24 | 0xE8ECF4, dim = a << 24 | 0x8A93A8, gold = a << 24 | 0xE9C46A;
		boolean ok = r.result().equals("success");
		// 結末の見出し
		class_2561 head = "retrieve".equals(r.kind())
				? class_2561.method_43471(ok ? "hud.quatero.msn.report.success.retrieve" : "hud.quatero.msn.report.fail.retrieve")
				: class_2561.method_43469("hud.quatero.msn.report." + (ok ? "success" : "fail"), r.objective());
		ctx.method_27534(tr, head, sw / 2, y + 5, tw);
		ctx.method_25300(tr, class_2561.method_43469("hud.quatero.msn.report.kills", r.kills(), TerminalScreen.clock(r.seconds() * 20), String.format(Locale.ROOT, "%.0f", r.cleared() * 100)).getString(), sw / 2, y + 16, dim);
		// Pay and merit count up between ticks 10 and 40 of the report.
		double rC = Easing.outCubic(Easing.prog(t, 10, 40));				// 報酬カウントアップ
		long pay = Math.round(r.yen() * rC);
		ctx.method_25300(tr, class_2561.method_43469("hud.quatero.msn.report.pay",
			Grade.yenText(pay), Math.round(r.merit() * rC)).getString(), sw / 2, y + 28, gold);
		// 現残高を添える…カウントアップに合わせて増やす
		ctx.method_25300(tr, class_2561.method_43469("hud.quatero.msn.report.balance", Grade.yenText(Math.max(0, r.balance() - r.yen() + pay))).getString(), sw / 2, y + 39, tw);
		int sy = y + 51;
		// The story line moves the note down by 11.
		if (r.story()) { ctx.method_27534(tr, class_2561.method_43471(r.admitted() ? "hud.quatero.msn.report.admitted" : "hud.quatero.msn.report.retry"), sw / 2, sy, r.admitted() ? gold : dim); sy += 11; }
		// ノートの行
		if (r.hasNote()) ctx.method_27534(tr, r.note(), sw / 2, sy, ok ? gold : dim);
		// Pinned 11 px above the bottom, whatever lines are shown above it.
		ctx.method_27534(tr, class_2561.method_43471("hud.quatero.msn.report.keep"), sw / 2, y + h - 11, dim);
		HudLayout.claim("report", x - 1, y - 1, x + w + 1, y + h + 1, false);
	}
}

/*
 * Keeps the client's copy of a battlefield barrier and the retreat progress the server measures,
 * and draws a HUD prompt from them. init registers four packet receivers. Each one decodes its
 * payload on the receiving thread and then hands the state writes to the client thread through
 * execute. ENTER installs the barrier and hides progress, RETREAT updates progress and the hurt
 * time, and LEAVE drops the barrier. tick drops the barrier when the player's world is neither the
 * battlefield nor the barrier world, hud reads the shared fields each frame, and reset clears
 * everything, including the curtain effects, on disconnect.
 */
package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Hud;
import net.quatero.domain.DomainManager;
import net.quatero.survival.mission.MissionNet;
import net.quatero.survival.mission.Plots;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5321;

import org.jetbrains.annotations.Nullable;

/** 戦場内の結界の客側写し、境界判定、カーテンFX、撤退進行の表示。
 *  撤退の判定はサーバが行う…客は prog/hold/hurt を表示する。 */
@Environment(EnvType.CLIENT)
public final class MissionClient {
	private MissionClient() {}

	/** サーバが結界を作った時の客側写し。 */
	@Environment(EnvType.CLIENT)
	public record Inside(UUID id, int x0, int z0, int size, int floorY, int ceilY,
			class_2338 entry, java.util.List<class_2338> exits, float edgeR, float edgeH,
			int hold, int sky) {}
	/**
	 * Null while no barrier is active; tick and hud both return early on null.
	 */
	@Nullable public static Inside inside;

	/** 撤退進行 …サーバが測って送る prog/hold。 */
	static int held = -1;    // 滞留tick … -1 で境界外(バーを隠す)
	/**
	 * Ticks of holding needed to finish a retreat. ENTER and RETREAT both keep it at 1 or more, so
	 * the progress division in hud never divides by zero.
	 */
	static int need = 60;
	/**
	 * All four start at -1000, far in the past, so age checks such as the 30-tick hurt flash read
	 * as long expired.
	 */
	static double heldAt = -1_000, hurtAt = -1_000, enterAt = -1_000, leaveAt = -1_000;

	static void init() {
		ClientPlayNetworking.registerGlobalReceiver(MissionNet.CURTAIN, (c, h, b, s) -> {
			// Fields are read in the same order the server writes them, and only the decoded
			// values are captured into the execute lambda.
			int kind = b.readByte(), col = b.method_10816();
			var at = new net.minecraft.class_243(b.readDouble(), b.readDouble(), b.readDouble());
			float r = b.readFloat();
			int life = b.method_10816();
			c.execute(() -> CurtainFx.add(kind, col, at, r, life));
		});

		ClientPlayNetworking.registerGlobalReceiver(MissionNet.ENTER, (c, h, b, s) -> {
			UUID id = b.method_10790();
			int x0 = b.method_10816(), z0 = b.method_10816(), size = b.method_10816();
			int floorY = b.method_10816(), ceilY = b.method_10816();
			class_2338 entry = b.method_10811();
			// The exit count is capped at 64, so a larger count reads only the first 64 positions.
			int n = Math.min(64, b.method_10816());
			List<class_2338> exits = new ArrayList<>();
			for (int i = 0; i < n; ++i) exits.add(b.method_10811());
			float er = b.readFloat(), eh = b.readFloat();
			int hold = b.method_10816();
			// sky は後続項目…無ければ 0
			int sky = b.isReadable() ? b.method_10816() : 0;
			c.execute(() -> {
				// hold is raised to at least 1, and the exits go into an unmodifiable copy so the
				// record cannot change afterwards.
				inside = new Inside(id, x0, z0, size, floorY, ceilY, entry, List.copyOf(exits), er, eh, Math.max(1, hold), sky);
				held = -1;
				need = inside.hold();
				enterAt = ClientState.now();
			});
		});

		ClientPlayNetworking.registerGlobalReceiver(MissionNet.LEAVE, (c, h, b, s) -> {
			UUID id = b.method_10790();
			String reason = b.method_19772();
			// 終幕レポート(あれば)…描くのは onLeave
			MissionUi.Report rep = b.readBoolean() ? MissionUi.readReport(b) : null;
			c.execute(() -> {
				// 同じ結界のときだけ落とす
				if (inside != null && inside.id.equals(id)) inside = null;
				held = -1;
				// died では退出時刻を刻まない
				if (!"died".equals(reason)) leaveAt = ClientState.now();
				MissionUi.onLeave(reason, rep);
			});
		});

		ClientPlayNetworking.registerGlobalReceiver(MissionNet.RETREAT, (c, h, b, s) -> {
			int prog = b.method_10816(), hold = b.method_10816();
			c.execute(() -> {
				// A prog of -2 marks a hit at the edge and starts the flash, and any negative prog
				// hides the bar. For example, prog 15 with hold 60 shows a quarter-filled bar.
				if (prog == -2) hurtAt = ClientState.now();
				held = prog < 0 ? -1 : prog;
				need = Math.max(1, hold);
				// hud uses this stamp to interpolate up to one tick past the last packet.
				heldAt = ClientState.now();
			});
		});

		ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> reset());
	}

	static void reset() {
		inside = null;
		held = -1;
		hurtAt = heldAt = leaveAt = enterAt = -1_000;
		CurtainFx.clear();
	}

	/** 世界が変わったら結界は無効…戦場でも結界世界でもなければ落とす。 */
	static void tick(class_310 mc) {
		if (inside == null || mc.field_1687 == null) return;
		class_5321<class_1937> dim = mc.field_1687.method_27983();
		// Leaving both worlds drops the barrier and the progress. In the barrier world the barrier
		// is kept, but hud draws only in the battlefield world.
		if (dim != Plots.WORLD && dim != DomainManager.WORLD) { inside = null; held = -1; }
	}

	/** 出口のどれかの境界内か …境界は水平円＋高さ幅。 */
	static boolean atEdge(Inside in, class_243 p) {
		for (class_2338 e : in.exits()) {
			// Horizontal offsets are measured from the exit block's centre. For example, an exit
			// at x 10 and a player at x 13.5 give dx 3.0.
			double dx = p.field_1352 - (e.method_10263() + 0.5), dz = p.field_1350 - (e.method_10260() + 0.5);
			// Compares squared distances, so no square root is taken; then the height check uses
			// the block's integer y without centring.
			if (dx * dx + dz * dz > in.edgeR() * in.edgeR()) continue;
			if (Math.abs(p.field_1351 - e.method_10264()) <= in.edgeH()) return true;
		}
		return false;
	}

	/** 撤退進行バー＋足元ヒント＋被弾フラッシュ。境界外(滞留-1)ならバーを出さない。 */
	static void hud(class_332 ctx, float td) {
		class_310 mc = class_310.method_1551();
		Inside in = inside;
		if (in == null || mc.field_1724 == null || mc.field_1687 == null) return;
		// 戦場でだけ描く
		if (mc.field_1687.method_27983() != Plots.WORLD) return;
		double now = ClientState.time(td);
		int cx = ctx.method_51421();
		float y = ctx.method_51443() - 78;

		// The warning lasts 30 time units after a hit, and its alpha is 1 minus Easing.prog over
		// the 18 to 30 window.
		if (now - hurtAt < 30) {
			float a = (float) (1 - Easing.prog(now - hurtAt, 18, 30));
			Hud.text(ctx, mc.field_1772, class_2561.method_43471("hud.quatero.msn.edgeHurt").getString(), cx / 2f, y - 14, 1, argb(a, 0xFF6060));
		}
		if (held > 0) {
			// Adds the time since the last packet, capped at 1 tick. For example, held 30, need 60
			// and 0.5 elapsed give 30.5/60 ≈ 0.51, about 61 of the 120 px.
			float frac = class_3532.method_15363((held + (float) Math.min(1, now - heldAt)) / need, 0, 1);
			int bw = 120, bx = cx / 2 - bw / 2, by = (int) y;
			// Dark frame first, then the filled part, then the unfilled remainder, all drawn in
			// that order.
			ctx.method_25294(bx - 1, by - 1, bx + bw + 1, by + 6, 0xB0000000);
			ctx.method_25294(bx, by, bx + (int) (bw * frac), by + 5, 0xFFE9E2FF);
			ctx.method_25294(bx + (int) (bw * frac), by, bx + bw, by + 5, 0x60301A48);
			// Remaining time at 20 ticks per second; for example, need 60 and held 30 give "1.5".
			String sec = String.format(Locale.ROOT, "%.1f", Math.max(0, (need - held) / 20.0));
			Hud.text(ctx, mc.field_1772, class_2561.method_43469("hud.quatero.msn.edge", sec).getString(), cx / 2f, by - 12, 1, 0xFFF2EEFF);
		} else if (atEdge(in, mc.field_1724.method_19538())) {
			String sec = String.format(Locale.ROOT, "%.0f", need / 20.0);
			Hud.text(ctx, mc.field_1772, class_2561.method_43469("hud.quatero.msn.edgeHint", sec).getString(), cx / 2f, y - 2, 1, 0xD0E0DAF0);
		}
	}

	static int argb(float a, int rgb) {
		// Clamps alpha to 0–255 and replaces the top byte. For example, a of 0.5 gives 127, which
		// is 0x7F.
		return class_3532.method_15340((int) (a * 255), 0, 255) << 24 | (rgb & 0xFFFFFF);
	}
}

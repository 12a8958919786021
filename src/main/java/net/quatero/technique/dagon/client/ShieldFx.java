/*
 * Keeps one bubble-shield record per entity id in a static map and turns it into client effects.
 * up() creates the record and starts a looping sound that stops once the record is replaced or
 * closed, or the entity dies; hit() stores where and how hard it was struck. end, shatter and
 * burst move it out of ON through close() and spawn water effects. tick() prunes records and
 * whirls motes around open shields, and render() draws each shield as an outer and an inner sheet
 * joined by a rim strip, shaped by its mode and its elapsed time.
 */
package net.quatero.technique.dagon.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Fx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.technique.dagon.TideSounds;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Full-body bubble shield — raise, slosh, and pop variants. */
@Environment(EnvType.CLIENT)
final class ShieldFx {
	private ShieldFx() {}

	/**
	 * Both are durations on the ClientState clock: render eases the shell up over RISE and plays
	 * any closing animation over FALL.
	 */
	static final int RISE = 4, FALL = 8;
	/**
	 * Values of Shield.how; ON means still up, and the other three record which way it was closed.
	 */
	static final int ON = 0, END = 1, BREAK = 2, BURST = 3;

	@Environment(EnvType.CLIENT)
	static final class Shield {
		final int id;
		final double start;
		final float r;
		final int ticks;
		/**
		 * NaN until close() stamps it; burst may move it 2 units later.
		 */
		double endAt = Double.NaN;
		/**
		 * For a clock at or above -86, the hit-fade term hcDec in render is already 0 before the
		 * first hit.
		 */
		double hitAt = -100; int how = ON;
		/**
		 * Remaining fraction from hit(); render uses 1 - hp to raise slosh and foam, and tick adds
		 * a mote below 0.5.
		 */
		float hp = 1f;
		class_243 hitPos = class_243.field_1353;
		/**
		 * Captured by close() so the closing animation stays where the entity stood.
		 */
		class_243 footAtEnd = class_243.field_1353;

		Shield(int id, double start, float r, int ticks) {
			this.id = id; this.start = start; this.r = r; this.ticks = ticks;
		}
	}

	/**
	 * Entity id to shield; a second up() for the same entity replaces the record.
	 */
	static final Map<Integer, Shield> SHIELDS = new HashMap<>();

	static void clear() { SHIELDS.clear(); }

	/** Whether the entity holds a shield that is still up. */
	static boolean active(int id) {
		Shield s = SHIELDS.get(id);
		// False both when there is no record and when the record is already closed.
		return s != null && s.how == ON;
	}

	static void up(class_1297 e, float r, int ticks) {
		Shield s = new Shield(e.method_5628(), ClientState.now(), r, ticks);
		SHIELDS.put(e.method_5628(), s);
		TideFx.ring(e.method_19538().method_1031(0, 0.03, 0), r * 0.4f, r * 1.6f, 10, 0.8f);
		// Identity with s stops this loop once a newer up() replaces the record, even though the
		// id is the same.
		TideFx.loop(TideSounds.SHIELD, e, 0.85f, () -> {
			Shield sh = SHIELDS.get(e.method_5628());
			return sh == s && sh.how == ON && e.method_5805();
		});
	}

	static void hit(class_1297 e, class_243 at, float frac) {
		Shield s = SHIELDS.get(e.method_5628());
		if (s == null) return;
		s.hitAt = ClientState.now();
		class_243 center = e.method_19538().method_1031(0, 1.2, 0);
		class_243 dir = at.method_1020(center).method_18805(1, 0, 1);
		// The hit direction is flattened to horizontal and pushed out to the rim; a hit straight
		// above or below the centre (squared length under 1e-4) falls back to +X, so at = center +
		// (0,1,0) gives hitPos = center + (r,0,0).
		s.hitPos = center.method_1019((dir.method_1027() < 1e-4 ? new class_243(1, 0, 0) : dir.method_1029()).method_1021(s.r));
		s.hp = frac;
		TideFx.splash(s.hitPos, 1.1f, false);
	}

	static void end(class_1297 e) { close(e, END); }

	static void shatter(class_1297 e) {
		// close() also returns a record that is already closed, so the fragments still play then
		// while the first mode is kept.
		Shield s = close(e, BREAK);
		if (s == null) return;
		class_243 center = e.method_19538();
		for (int i = 0; i < 8; i++) {
			double an = i / 8.0 * Math.PI * 2;
			TideFx.splash(center.method_1031(Math.cos(an) * s.r, 0.6 + TideFx.f() * 1.6,
					Math.sin(an) * s.r), 1f + TideFx.f() * 0.6f, false);
		}
		TideFx.spray(center.method_1031(0, 1.2, 0), new class_243(0, 0.1, 0),
				TideDraw.q(30, 18, 9), 0.5f);
		TideFx.ring(center.method_1031(0, 0.03, 0), s.r, s.r * 2.6f, 14, 0.8f);
	}

	static void burst(class_1297 e, float r) {
		// Read before close(), which changes how.
		boolean wasOn = active(e.method_5628());
		Shield s = close(e, BURST);
		class_243 center = e.method_19538();
		for (int i = 0; i < 10; i++) {
			double an = i / 10.0 * Math.PI * 2;
			TideFx.crown(center.method_1031(Math.cos(an) * r * 0.75, 0,
					Math.sin(an) * r * 0.75), 2.4f + TideFx.f(), 12);
		}
		TideFx.splash(center.method_1031(0, 1.2, 0), 4f, false);
		TideFx.ring(center.method_1031(0, 0.03, 0), 1f, r * 1.4f, 14, 1f);
		int n = TideDraw.q(60, 36, 16);
		for (int i = 0; i < n; i++) {
			double an = TideFx.f() * Math.PI * 2;
			class_243 v = new class_243(Math.cos(an), 0.25 + TideFx.f() * 0.6, Math.sin(an)).method_1029();
			class_243 p0 = center.method_1031(Math.cos(an) * r * 0.4, 0.4 + TideFx.f() * 1.8, Math.sin(an) * r * 0.4);
			Drops.add(p0, v.method_1021(0.45 + TideFx.f() * 0.45),
					0.04f + TideFx.f() * TideFx.f() * 0.12f, 40, (byte) 0);
			// Every third drop adds a bigger, short-lived type-2 drop at half alpha; add may
			// return null.
			if (i % 3 == 0) {
				Drops.Drop dr = Drops.add(p0, v.method_1021(0.3 + TideFx.f() * 0.2),
						0.12f + TideFx.f() * 0.15f, 10 + TideFx.R.nextInt(6), (byte) 2);
				if (dr != null) dr.a = 0.5f;
			}
		}
		// Screen shake and lens warp for a nearby viewer, softer for the shielder.
		class_310 mc = class_310.method_1551();
		// Squared distance under 64 means the viewer is within 8 blocks.
		if (mc.field_1724 != null && mc.field_1724.method_5707(center) < 64) {
			PostFx.shake(mc.field_1724 == e ? 0.25f : 0.5f, 8);
			float[] sp = Fx.project(center.method_1031(0, 1.0, 0));
			if (sp != null) PostFx.lens(sp[0], sp[1], 0.18f, 0.35f, 2);
		}
		// With endAt 2 units ahead, render's clamped fall progress stays 0, so the shell holds
		// full size for 2 units before it blooms.
		if (s != null && wasOn) s.endAt = ClientState.now() + 2.0;
	}

	/**
	 * Changes the mode only for an open shield; returns the record, or null if none.
	 */
	private static Shield close(class_1297 e, int how) {
		Shield s = SHIELDS.get(e.method_5628());
		if (s == null || s.how != ON) return s;
		s.how = how;
		s.endAt = ClientState.now();
		s.footAtEnd = e.method_19538();
		return s;
	}

	/** Surface motes: a few film particles whirl around the rim while the
	 *  shield holds (rate up when hurt). */
	static void tick(class_310 mc) {
		if (SHIELDS.isEmpty()) return;
		double now = ClientState.now();
		// Drops records closed more than 10 units ago (past the FALL of 8), records older than
		// their ticks plus 60, and records whose entity is gone from the world.
		SHIELDS.values().removeIf(s -> (s.how != ON && now - s.endAt > 10)
				|| now - s.start > s.ticks + 60
				|| mc.field_1687.method_8469(s.id) == null);
		for (Shield s : SHIELDS.values()) {
			if (s.how != ON) continue;
			class_1297 e = mc.field_1687.method_8469(s.id);
			if (e == null) continue;
			int n = TideDraw.q(3, 2, 1) + (s.hp < 0.5f ? 1 : 0);
			for (int i = 0; i < n; i++) {
				double an = TideFx.f() * Math.PI * 2;
				// The velocity is tangent to the rim, (-sin, 0, cos) scaled by 0.18 with a slight
				// lift, so the motes circle the shell at heights of 2.4 to 2.7.
				QuateroParticle.spawnBudget("tide_spray",
						e.method_19538().method_1031(Math.cos(an) * s.r, 2.4 + TideFx.f() * 0.3,
								Math.sin(an) * s.r),
						new class_243(-Math.sin(an), 0, Math.cos(an)).method_1021(0.18)
								.method_1031(0, 0.03, 0),
						8).size(0.14f, 0.04f).gravity(0.04f).color(0xFFFFFF, 0xBFE6F5);
			}
		}
	}

	static void render(class_4587 ms, class_4184 cam, float td) {
		if (SHIELDS.isEmpty()) return;
		class_310 mc = class_310.method_1551();
		class_243 camPos = cam.method_19326();
		double time = ClientState.time(td);
		Matrix4f mat = ms.method_23760().method_23761();
		Matrix3f nm = ms.method_23760().method_23762();

		class_287 vc = null;
		for (Shield s : SHIELDS.values()) {
			class_1297 e = mc.field_1687.method_8469(s.id);
			if (e == null) continue;
			double age = time - s.start;
			// r0 = shell height, r = radius scale, ly = sink, al = alpha
			float r0; float r = 1f, ly = 0f, al = 1f;
			double burstT = -1; // pop fragmentation 0→1
			if (s.how == ON) {
				double d = class_3532.method_15350(age / RISE, 0, 1);
				// Over RISE the shell height eases toward 2.6; with age 2 and RISE 4, d is 0.5.
				r0 = (float) (2.6 * Easing.outBack(d, 1.7));
			} else {
				double d = class_3532.method_15350((time - s.endAt) / FALL, 0, 1);
				r0 = 2.6f;
				// Burst alpha reaches 0 at d = 0.625 (5 of 8 units); break swells the radius to
				// 1.5 times and fades out by d = 0.5; end sinks the shell by 2.6·inCubic(d) while
				// it fades linearly.
				if (s.how == BURST) { al = (float) (1 - d * 1.6); burstT = d; }
				else if (s.how == BREAK) { r = (float) (1 + 0.5 * d); al = (float) (1 - d * 2.0); }
				else { ly = (float) (2.6 * Easing.inCubic(d)); al = (float) (1 - d); }
			}
			// The buffer is opened only once some shield is really drawn, and closed at the end
			// only if it was opened.
			if (al <= 0.01f || r0 <= 0.02f) continue;
			if (vc == null) vc = WaterGl.begin(0, 1.6f,
					TideDraw.light(e.method_19538().method_1031(0, 1, 0)), td, mat, 1, true);
			// Follows the interpolated entity position while up, then stays at the captured foot
			// position.
			class_243 base = (s.how == ON ? e.method_30950(td) : s.footAtEnd).method_1031(0, -ly, 0);
			float slop = 1f - s.hp;
			// Falls linearly from 1 at the hit to 0 after 14 units.
			double hcDec = Math.max(0, 1 - (time - s.hitAt) / 14.0);
			// atan2(z, x) matches the cos/sin(ang) for x/z used in mid, so ang == hAng faces the
			// hit.
			double hAng = Math.atan2(s.hitPos.field_1350 - base.field_1350,
						s.hitPos.field_1352 - base.field_1352);
			double hDy = s.hitPos.field_1351 - base.field_1351;
			// Slosh amplitude grows as the shield is hurt.
			double slosh = 0.035 + 0.09 * slop;
			// Visible height; once an ending shell has sunk fully (ly = 2.6), this floors at 0.05.
			float half = Math.max(0.05f, r0 - ly);
			int rings = TideDraw.q(40, 28, 18), cols = TideDraw.q(10, 7, 4);
			double slide = time * 0.09, R = s.r * r;
			double bGap = 0.22; // the inner sheet sits this far inside the outer one
			final double pop = burstT;
			final float fade = al;

			// Hull point for (angle, height): outer sheet for side > 0, inner sheet otherwise.
			BiFunction<double[], Double, class_243> mid = (av, side) -> {
				double ang = av[0], y = av[1];
				double bow = (R + (side > 0 ? 0 : -bGap)) * (1
						+ slosh * Math.sin(ang * 3 + y * 4 - time * 0.23)
						+ slosh * 0.6 * Math.sin(ang * 7 - y * 6 + time * 0.37));
				double da = Math.atan2(Math.sin(ang - hAng), Math.cos(ang - hAng));
				double d = Math.sqrt(da * da * R * R + (y * half - hDy) * (y * half - hDy));
				double dent = hcDec * 0.16 * Math.cos(d * 6.0 - (1 - hcDec) * 9) * Math.exp(-d * 1.1);
				double hRad = bow - dent;
				double hCol = y * half;
				if (pop >= 0) { // pop: the shell BLOOMS out and splits, sections fall off
					// Splits the hull into 10 angular sectors, each with its own factor between
					// 0.75 and 1.25.
					double sec = 1 + 0.25 * Math.sin((int) Math.floor(ang / (Math.PI * 2) * 10) * 2.7);
					hRad += pop * 3.2 * sec;
					// The height first rises, then falls as a parabola; with sec = 1 it peaks near
					// pop 0.23.
					hCol += pop * 1.4 * sec - pop * pop * 3.0;
				}
				return new class_243(base.field_1352 + Math.cos(ang) * hRad, base.field_1351 + hCol,
						base.field_1350 + Math.sin(ang) * hRad);
			};
			// Outer sheet first (side 1), then inner sheet (side -1).
			for (int side = 1; side >= -1; side -= 2) {
				int sgn = side;
				WaterMesh.grid(vc, mat, nm, camPos, rings, cols, (i, j, p) -> {
					double ang = Math.PI * 2 * i / rings;
					double y = j / (double) cols;
					class_243 pt = mid.apply(new double[]{ang, y}, (double) sgn);
					p.set(pt.field_1352, pt.field_1351, pt.field_1350);
					// The slide term scrolls the texture around the hull.
					p.u = (float) (ang * R * 1.2 + slide * 6 + y * 2.5); p.v = (float) (y * half * 1.5);
					p.shape = 1; p.thick = 0.32f;
					// Foam: top and bottom bands + damage wash + impact ring.
					p.foam = (float) class_3532.method_15350(
							(y > 0.9 ? (y - 0.9) * 8 : 0) + (y < 0.08 ? (0.08 - y) * 10 : 0)
							+ slop * 0.25 + hcDec * 0.3 * Math.max(0, 1 - Math.abs(y * half - hDy)), 0, 1);
					// During a pop, every fourth of 40 angular slices is fully transparent,
					// leaving gaps in the shell.
					p.a = fade * (pop >= 0 && ((int) Math.floor(ang / (Math.PI * 2) * 10 * 4)) % 4 == 3 ? 0 : 1);
				}, side < 0);
			}
			// Rim strip joining the outer and inner sheets along the top edge.
			WaterMesh.grid(vc, mat, nm, camPos, rings, 3, (i, j, p) -> {
				double ang = Math.PI * 2 * i / rings;
				class_243 hi = mid.apply(new double[]{ang, 1.0}, 1.0);
				class_243 lo = mid.apply(new double[]{ang, 1.0}, -1.0);
				double y = j / 3.0;
				// Blends from the outer to the inner top edge, bulging up by 0.09 halfway across.
				class_243 pt = hi.method_35590(lo, y).method_1031(0,
						Math.sin(y * Math.PI) * 0.09, 0);
				p.set(pt.field_1352, pt.field_1351, pt.field_1350);
				p.u = (float) (ang * R * 1.2 + slide * 6); p.v = (float) y;
				p.shape = 1; p.thick = 0.25f; p.foam = 0.75f; p.a = fade;
			}, false);
			TideClientState.shieldFrames++;
		}
		if (vc != null) WaterGl.end(vc);
	}
}

package net.quatero.technique.dagon.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.GroundFx;
import net.quatero.jujutsu.GroundSnap;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Ground layer for the tide effects: memoized {@link GroundSnap.Field} grids, the sea-surface
 * overrides under a Tauun domain, and the meshes laid on the sampled ground.
 */
@Environment(EnvType.CLIENT)
final class TideGround {
	private TideGround() {}
	// --- memoized ground grids, one per effect family ----
	static final GroundSnap.Field PUDDLE = new GroundSnap.Field(0.25, 6, 4.0, GroundSnap.Fluid.REJECT);
	static final GroundSnap.Field SPLASH = new GroundSnap.Field(0.25, 6, 4.0, GroundSnap.Fluid.STOP);
	static final GroundSnap.Field WAVE = new GroundSnap.Field(0.5, 6, 6.0, GroundSnap.Fluid.STOP);

	/**
	 * Drops the memoized samples of all three grids, so the next samples are taken afresh.
	 */
	static void forget() {
		PUDDLE.forget();
		SPLASH.forget();
		WAVE.forget();
	}

	/** Sea surface height of the active Tauun domain at (x, z); NaN when there is none. */
	static double seaSurface(double x, double z) {
		return ClientState.domain instanceof TauunView t ? t.seaSurfaceY(x, z) : Double.NaN;
	}

	/** Puddle probe: NaN over the tide sea, where no ground is found, or where the ground
	 * sits in fluid and no domain floor covers it. */
	static double puddleY(double x, double probeY, double z, double probeDepth) {
		// No puddle is ever placed over the tide sea, even where ground exists below it.
		if (!Double.isNaN(seaSurface(x, z))) return Double.NaN;
		double y = GroundFx.yNow(x, probeY, z, probeDepth, GroundSnap.Fluid.REJECT);
		if (Double.isNaN(y)) return Double.NaN;
		var w = class_310.method_1551().field_1687;
		// The fluid test sits 0.05 above the found ground, in the space over it. It only applies
		// where domainFloor reports no floor (positive infinity).
		if (w != null && GroundFx.domainFloor(x, z) == Double.POSITIVE_INFINITY
				&& GroundSnap.inFluid(w, x, y + 0.05, z)) return Double.NaN;
		return y;
	}

	/** Field sample: PUDDLE is NaN over the tide sea, SPLASH rides the sea surface there;
	 * everything else defers to {@link GroundFx#y}. */
	static double y(GroundSnap.Field field, double x, double lastY, double z) {
		// PUDDLE is checked before SPLASH and both before GroundFx, so over the sea the ground
		// grids are never consulted for these two fields.
		if (field == PUDDLE && !Double.isNaN(seaSurface(x, z))) return Double.NaN;
		if (field == SPLASH) {
			double s = seaSurface(x, z);
			if (!Double.isNaN(s)) return s;
		}
		return GroundFx.y(field, x, lastY, z);
	}

	/** {@link GroundFx#ground} for placing a splash; over the tide sea the point snaps to the
	 * surface only when it lies within 0.8 above and {@code maxDrop} below p, else null. */
	static @Nullable class_243 splashAt(class_243 p, double maxDrop) {
		double s = seaSurface(p.field_1352, p.field_1350);
		// Snap window example: p.y = 64 and maxDrop = 2 accept a surface in [62, 64.8]. The hit is
		// lifted 0.015 off the surface.
		if (!Double.isNaN(s))
			return s <= p.field_1351 + 0.8 && s >= p.field_1351 - maxDrop
					? new class_243(p.field_1352, s + 0.015, p.field_1350) : null;
		return GroundFx.ground(p, maxDrop);
	}

	/** Audit mark at the centre of the field cell holding (x, z); no-op while the audit is off. */
	static void mark(String tag, GroundSnap.Field field, double x, double y, double z) {
		if (!GroundSnap.Audit.on) return;
		double s = field.cell;
		// Cell centre example: cell 0.25 and x = 1.3 give floor(5.2) = 5, so the mark lands at 5.5
		// * 0.25 = 1.375.
		GroundSnap.Audit.mark(tag, (Math.floor(x / s) + 0.5) * s, y, (Math.floor(z / s) + 0.5) * s);
	}

	// --- meshes -------------------------------------------------

	/** Wet patch over the square of half-size {@code footprint} around (cx, cz): a grid of
	 * PUDDLE samples, skipping cells with a missing corner or a step. Returns the number of
	 * quads drawn. */
	static int wetPatch(class_287 vc, Matrix4f model, Matrix3f normal, class_243 cam,
						double cx, double lastY, double cz, double footprint,
						float nr, float ng, float nb, float baseA, String tag) {
		if (class_310.method_1551().field_1687 == null) return 0;
		// Cells per side are about one per 0.35, clamped to 1..16. Footprint 1.0 gives ceil(5.71)
		// = 6, so 7 x 7 samples. Footprint 0 still gives one cell.
		int g = class_3532.method_15340((int) Math.ceil(footprint * 2.0 / 0.35), 1, 16);
		double[] ys = new double[(g + 1) * (g + 1)];
		for (int r = 0; r <= g; r++)
			for (int c = 0; c <= g; c++)
				ys[r * (g + 1) + c] = y(PUDDLE, cx - footprint + 2.0 * footprint * c / g, lastY,
						cz - footprint + 2.0 * footprint * r / g);
		int drawn = 0;
		for (int r = 0; r < g; r++)
			for (int c = 0; c < g; c++) {
				int i = r * (g + 1) + c;
				// Row-major corners: i + 1 is the next column, i + g + 1 the next row, and i + g +
				// 2 the diagonal.
				double y00 = ys[i], y10 = ys[i + 1], y11 = ys[i + g + 2], y01 = ys[i + g + 1];
				if (Double.isNaN(y00) || Double.isNaN(y10) || Double.isNaN(y11) || Double.isNaN(y01)
						|| GroundFx.step(y00, y10, y11, y01)) continue;
				double x0 = cx - footprint + 2.0 * footprint * c / g;
				double x1 = cx - footprint + 2.0 * footprint * (c + 1) / g;
				double z0 = cz - footprint + 2.0 * footprint * r / g;
				double z1 = cz - footprint + 2.0 * footprint * (r + 1) / g;
				// UVs run from -1 to 1 across the whole patch, with the patch centre at 0.
				float u0 = -1.0F + 2.0F * c / g;
				float u1 = -1.0F + 2.0F * (c + 1) / g;
				float v0 = -1.0F + 2.0F * r / g;
				float v1 = -1.0F + 2.0F * (r + 1) / g;
				wv(vc, model, normal, cam, x0, y00, z0, u0, v0, nr, ng, nb, baseA);
				wv(vc, model, normal, cam, x1, y10, z0, u1, v0, nr, ng, nb, baseA);
				wv(vc, model, normal, cam, x1, y11, z1, u1, v1, nr, ng, nb, baseA);
				wv(vc, model, normal, cam, x0, y01, z1, u0, v1, nr, ng, nb, baseA);
				drawn++;
				if (GroundSnap.Audit.on) {
					mark(tag, PUDDLE, x0, y00, z0);
					mark(tag, PUDDLE, x1, y11, z1);
				}
			}
		return drawn;
	}

	/** The wet patch's colored vertex (see {@link #wetPatch}). */
	private static void wv(class_287 vc, Matrix4f m, Matrix3f n, class_243 c,
						   double x, double y, double z, float u, float v,
						   float r, float g, float b, float a) {
		// The net vertical offset is 0.004 - 0.015 = -0.011 plus the lift. Positions are
		// camera-relative to keep float precision.
		vc.method_22918(m, (float) (x - c.field_1352),
						(float) (y + 0.004 + GroundFx.lift(c, x, z) - 0.015 - c.field_1351),
						(float) (z - c.field_1350))
						.method_22913(u, v).method_22915(r, g, b, a)
						.method_23763(n, 0.0F, 1.0F, 0.0F).method_1344();
	}

	/** Radial disc of rings × seg quads around c, its rim wobbled by {@link TideDraw#lobe}
	 * and faded out over {@code whFrac} towards the edge. Returns the number of quads drawn. */
	static int disc(class_287 vc, Matrix4f model, class_243 cam, class_243 c, float r,
					int rings, int seg, int rgb, float whFrac, float wobble, float alpha,
					GroundSnap.Field field, String tag) {
		int drawn = 0;
		for (int ri = 0; ri < rings; ri++) {
			double r0 = r * ri / rings, r1 = r * (ri + 1) / rings;
			for (int si = 0; si < seg; si++) {
				double a0 = 2 * Math.PI * si / seg, a1 = 2 * Math.PI * (si + 1) / seg;
				// Rim wobble: the radius is scaled per angle by the lobe shape at this centre.
				double l0 = TideDraw.lobe(a0, c), l1 = TideDraw.lobe(a1, c);
				// Wobble example: r = 2, wobble = 0.2 and a lobe value of 1 give f = 1.1, so the
				// rim sits at 2.2.
				double f0 = 1.0 + wobble / r * l0, f1 = 1.0 + wobble / r * l1;
				double[][] corners = {{a0, r0 * f0}, {a0, r1 * f0}, {a1, r1 * f1}, {a1, r0 * f1}};
				double[] sx = new double[4], sz = new double[4], sy = new double[4];
				boolean ok = true;
				for (int k = 0; k < 4; k++) {
					sx[k] = c.field_1352 + Math.cos(corners[k][0]) * corners[k][1];
					sz[k] = c.field_1350 + Math.sin(corners[k][0]) * corners[k][1];
					sy[k] = y(field, sx[k], c.field_1351, sz[k]);
					if (Double.isNaN(sy[k])) { ok = false; break; }
				}
				// Quads whose corners straddle a step are not drawn.
				if (ok && !GroundFx.step(sy[0], sy[1], sy[2], sy[3]))
					for (int k = 0; k < 4; k++) {
						// Fade example: r = 2 and whFrac = 0.5 give alpha 0 at radius 2 and full
						// alpha from 1.5 inward. Wobbled rims past r clamp to 0. The 0.05 floor
						// keeps a zero whFrac from dividing by zero.
						double edge = class_3532.method_15350((r - corners[k][1]) / Math.max(0.05, whFrac), 0.0, 1.0);
						vc.method_22918(model, (float) (sx[k] - cam.field_1352),
								(float) (sy[k] + GroundFx.lift(cam, sx[k], sz[k]) + 0.005 - cam.field_1351),
								(float) (sz[k] - cam.field_1350))
								.method_22913((float) sx[k], (float) sz[k])
								.method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255,
										(int) (255 * class_3532.method_15350(edge * alpha, 0.0, 1.0)))
								.method_1344();
					}
				else continue;
				// Reached only for drawn quads, because the else branch skips the count.
				drawn++;
				if (GroundSnap.Audit.on) {
					mark(tag, field, sx[0], sy[0], sz[0]);
					mark(tag, field, sx[2], sy[2], sz[2]);
				}
			}
		}
		return drawn;
	}

	/** Small ripple ring around c: five radii whose alpha rises from the inner and outer
	 * edges to the middle, with the vertical heave confined to the middle vertices. */
	static void ring(class_287 vc, Matrix4f model, Matrix3f normal, class_243 cam,
					 class_243 c, double outer, double width, double heave, float alpha, int segs,
					 GroundSnap.Field field, String tag) {
		// The inner radius is clamped at 0 so a width larger than outer does not produce a
		// negative radius.
		double[] radii = {Math.max(0.0, outer - width), outer - width * 0.35,
				outer, outer + width * 0.35, outer + width};
		// Normals tilt inward on the inner middle radius and outward on the outer one, scaled by
		// heave * 4, to shade the raised crest.
		double[] dirs = {0.0, -1.0, 0.0, 1.0, 0.0};
		double[] vis = {0.0, 0.85, 1.0, 0.85, 0.0};
		// segs + 1 columns: the last one repeats angle 2π, which closes the ring without wrapping
		// the index.
		double[][] ys = new double[radii.length][segs + 1];
		for (int ri = 0; ri < radii.length; ri++)
			for (int si = 0; si <= segs; si++) {
				double a = 2 * Math.PI * si / segs;
				ys[ri][si] = y(field, c.field_1352 + Math.cos(a) * radii[ri], c.field_1351,
						c.field_1350 + Math.sin(a) * radii[ri]);
			}
		boolean audit = GroundSnap.Audit.on;
		for (int ri = 0; ri < radii.length - 1; ri++)
			for (int si = 0; si < segs; si++) {
				double y00 = ys[ri][si], y10 = ys[ri][si + 1], y11 = ys[ri + 1][si + 1], y01 = ys[ri + 1][si];
				if (Double.isNaN(y00) || Double.isNaN(y10) || Double.isNaN(y11) || Double.isNaN(y01)
						|| GroundFx.step(y00, y10, y11, y01)) continue;
				for (int[] pt : new int[][]{{si, ri}, {si + 1, ri}, {si + 1, ri + 1}, {si, ri + 1}}) {
					double a = 2 * Math.PI * pt[0] / segs;
					double rr = radii[pt[1]];
					double x = c.field_1352 + Math.cos(a) * rr;
					double z = c.field_1350 + Math.sin(a) * rr;
					double y = ys[pt[1]][pt[0]];
					class_243 n = new class_243(Math.cos(a) * dirs[pt[1]] * heave * 4.0,
							1.0, Math.sin(a) * dirs[pt[1]] * heave * 4.0);
					WaterMesh.v(vc, model, normal, x - cam.field_1352,
							y + GroundFx.lift(cam, x, z) + (pt[1] == 2 ? heave : 0.0) - cam.field_1351,
							z - cam.field_1350, (float) x, (float) z, 0.0F, 0.12F,
							pt[1] == 2 ? 0.25F : 0.0F, (float) (alpha * vis[pt[1]]),
							n.field_1352, n.field_1351, n.field_1350);
				}
				if (audit) mark(tag, field, c.field_1352 + Math.cos(2 * Math.PI * si / segs) * radii[ri], ys[ri][si],
						c.field_1350 + Math.sin(2 * Math.PI * si / segs) * radii[ri]);
			}
	}
}

package net.quatero.technique.dagon.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.GroundFx;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_3532;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Low-level procedural-water mesh helpers: tube, displaced sphere, radial ring, crown and a generic
 * UV-grid surface builder. All vertices are emitted relative to a caller-supplied camera point.
 */
@Environment(EnvType.CLIENT)
final class WaterMesh {
	/** Shape-channel values: 1 = volume body, 0 = surface film. */
	static final float VOLUME = 1.0f;
	static final float FILM = 0.0f;

	private WaterMesh() {}

	/** Emit one vertex with the shared format (UV + R=shape, G=thickness/4, B=foam, A=alpha).
	 *  On the fallback path (see {@link WaterGl}) the colour is instead a plain water tint: foam
	 *  whitens and brightens it and raises the alpha; shape and thickness are not used there. */
	static void v(class_287 buf, Matrix4f model, Matrix3f normalMat, class_243 pos, float texU, float texV,
			float shape, float thick, float foam, float alpha, class_243 normal) {
		v(buf, model, normalMat, pos.field_1352, pos.field_1351, pos.field_1350, texU, texV, shape, thick, foam, alpha,
				normal.field_1352, normal.field_1351, normal.field_1350);
	}

	/** Primitive overload (no vector allocation per vertex). */
	static void v(class_287 buf, Matrix4f model, Matrix3f normalMat, double x, double y, double z, float texU, float texV,
			float shape, float thick, float foam, float alpha, double nx, double ny, double nz) {
		// With the fallback off, thickness saturates at 4 (thick 2 → G 0.5). With it on, foam 0
		// gives RGB (0.45, 0.78, 0.95) and alpha × 0.45, and foam 1 gives (0.95, 0.98, 1.0) and
		// alpha × 0.95.
		buf.method_22918(model, (float) x, (float) y, (float) z)
				.method_22913(texU, texV)
				.method_22915(WaterGl.fallback ? 0.45f + 0.5f * class_3532.method_15363(foam, 0f, 1f)
								: shape, // R: shape
						WaterGl.fallback ? 0.78f + 0.2f * class_3532.method_15363(foam, 0f, 1f)
								: class_3532.method_15363(thick / 4f, 0f, 1f), // G: thickness
						WaterGl.fallback ? 0.95f + 0.05f * class_3532.method_15363(foam, 0f, 1f)
								: class_3532.method_15363(foam, 0f, 1f), // B: foam
						WaterGl.fallback ? class_3532.method_15363(alpha * (0.45f + 0.5f * class_3532.method_15363(foam, 0f, 1f)), 0f, 1f)
								: class_3532.method_15363(alpha, 0f, 1f)) // A: opacity
				.method_23763(normalMat, (float) nx, (float) ny, (float) nz)
				.method_1344();
	}

	/** Per-ring radius wobble: (ring index, angle, arc-length, time) → radius multiplier (1 = round).
	 *  {@link #CALM} returns a constant 1.0. */
	@Environment(EnvType.CLIENT)
	interface Wobble {
		double at(int i, double theta, double s, double t);
	}

	static final Wobble CALM = (i, a, s, t) -> 1.0;

	/** Emit a parallel-transport tube along the polyline {@code pts}, with rings of {@code segs} quads
	 *  around each point and radius {@code r[i] * wobble}. Foam/alpha/thickness come as optional
	 *  per-ring arrays; null arrays mean the default (foam 0, alpha 1, thickness 2r). Positions are
	 *  made relative to {@code center}.
	 */
	static void tube(class_287 buf, Matrix4f model, Matrix3f normalMat, class_243 center, List<class_243> pts, float[] r,
			float[] foam, float[] alpha, float[] thick, int segs, float uOff, Wobble wobble, double t) {
		final int size = pts.size();
		if (size < 2) {
			return;
		}
		final class_243[] tangents = new class_243[size];
		final class_243[] refs = new class_243[size];
		final class_243[] binorms = new class_243[size];
		final double[] ds = new double[size]; // arc-length, feeds U and the wobble
		for (int i = 0; i < size; i++) {
			class_243 prev = pts.get(Math.max(0, i - 1));
			class_243 diff = pts.get(Math.min(size - 1, i + 1)).method_1020(prev);
			// Tangents are central differences, one-sided at the ends. A zero-length step from
			// duplicate points reuses the previous tangent, or +Z for the first point.
			tangents[i] = diff.method_1027() < 1.0E-10 ? (i > 0 ? tangents[i - 1] : new class_243(0, 0, 1)) : diff.method_1029();
			if (i > 0) {
				ds[i] = ds[i - 1] + pts.get(i).method_1022(pts.get(i - 1));
			}
		}
		// The start axis must not be nearly parallel to the tangent, or the projected reference
		// would shrink toward zero.
		class_243 up = Math.abs(tangents[0].field_1351) > 0.9 ? new class_243(1, 0, 0) : new class_243(0, 1, 0);
		refs[0] = up.method_1020(tangents[0].method_1021(up.method_1026(tangents[0]))).method_1029();
		for (int i = 1; i < size; i++) { // parallel transport: no frame flips at the bends
			class_243 cur = refs[i - 1].method_1020(tangents[i].method_1021(refs[i - 1].method_1026(tangents[i])));
			// If the transported reference collapses because the tangent folds back onto it, the
			// previous frame is kept.
			refs[i] = cur.method_1027() < 1.0E-10 ? refs[i - 1] : cur.method_1029();
		}
		for (int i = 0; i < size; i++) {
			binorms[i] = tangents[i].method_1036(refs[i]);
		}
		// Each ring has segs + 1 samples: the last repeats the first position at angle 2π, so the
		// seam quad can take V values past those of column 0.
		final class_243[][] positions = new class_243[size][segs + 1];
		final class_243[][] normals = new class_243[size][segs + 1];
		for (int i = 0; i < size; i++) {
			for (int j = 0; j <= segs; j++) {
				double a = 2 * Math.PI * j / segs;
				class_243 dir = refs[i].method_1021(Math.cos(a)).method_1019(binorms[i].method_1021(Math.sin(a)));
				double d = r[i] * wobble.at(i, a, ds[i], t);
				positions[i][j] = pts.get(i).method_1019(dir.method_1021(d)).method_1020(center);
				normals[i][j] = dir; // radial direction, used to orient the recomputed normal
			}
		}
		// recompute normals from the displaced positions, keeping the radial orientation
		for (int i = 0; i < size; i++) {
			for (int j = 0; j <= segs; j++) {
				class_243 along = positions[Math.min(size - 1, i + 1)][j].method_1020(positions[Math.max(0, i - 1)][j]);
				// The modulo wraps the seam, so column segs (the 2π copy of column 0) gets the
				// same neighbours as column 0 and the seam shades without a crease. With segs of 0
				// the modulo throws, so segs must be at least 1.
				class_243 around = positions[i][(j + 1) % segs].method_1020(positions[i][(j + segs - 1) % segs]).method_1036(along);
				// The difference product's sign depends on the winding, so it is turned to face
				// the radial direction. A degenerate result keeps the radial direction set above.
				if (around.method_1027() > 1.0E-12 && around.method_1026(normals[i][j]) < 0) {
					around = around.method_1021(-1);
				}
				if (around.method_1027() > 1.0E-12) {
					normals[i][j] = around.method_1029();
				}
			}
		}
		for (int i = 0; i < size - 1; i++) {
			// U is arc length along the polyline, so the texture is world-scaled and uOff can
			// scroll it.
			float u0 = (float) (ds[i] + uOff);
			float u1 = (float) (ds[i + 1] + uOff);
			// The default thickness is the diameter. r and any non-null per-ring array must hold
			// at least pts.size() entries.
			float t0 = thick == null ? 2f * r[i] : thick[i];
			float t1 = thick == null ? 2f * r[i + 1] : thick[i + 1];
			float f0 = foam == null ? 0f : foam[i];
			float f1 = foam == null ? 0f : foam[i + 1];
			float a0 = alpha == null ? 1f : alpha[i];
			float a1 = alpha == null ? 1f : alpha[i + 1];
			for (int j = 0; j < segs; j++) {
				// V is arc length around the ring, with the radius floored at 0.3 so thin tubes
				// keep a usable texture step. For r = 0.1 and segs = 8, each quad spans 2π/8·0.3 ≈
				// 0.24.
				final float v0 = (float) (2 * Math.PI * j / segs * Math.max(0.3, r[i]));
				final float v1 = (float) (2 * Math.PI * (j + 1) / segs * Math.max(0.3, r[i]));
				v(buf, model, normalMat, positions[i][j], u0, v0, 1f, t0, f0, a0, normals[i][j]);
				v(buf, model, normalMat, positions[i + 1][j], u1, v0, 1f, t1, f1, a1, normals[i + 1][j]);
				v(buf, model, normalMat, positions[i + 1][j + 1], u1, v1, 1f, t1, f1, a1, normals[i + 1][j + 1]);
				v(buf, model, normalMat, positions[i][j + 1], u0, v1, 1f, t0, f0, a0, normals[i][j + 1]);
			}
		}
	}

	/** Emit a displaced UV-sphere relative to {@code cp}: the per-vertex radius is {@code r} scaled by a
	 *  trig swell over latitude, longitude and {@code t}, with amplitude {@code wob}. Normals are the
	 *  undisplaced radial directions.
	 */
	static void sphere(class_287 buf, Matrix4f model, Matrix3f normalMat, class_243 cp, class_243 c, double r, int lat, int lon,
			double wob, double t, float foam, float alpha) {
		final class_243[][] positions = new class_243[lat + 1][lon + 1];
		final class_243[][] normals = new class_243[lat + 1][lon + 1];
		for (int i = 0; i <= lat; i++) {
			// lat and lon must be positive. Rows 0 and lat collapse to the poles.
			final double theta = Math.PI * i / lat;
			for (int j = 0; j <= lon; j++) {
				final double phi = 2 * Math.PI * j / lon;
				class_243 dir = new class_243(Math.sin(theta) * Math.cos(phi), Math.cos(theta), Math.sin(theta) * Math.sin(phi));
				// The two amplitudes sum to 1, so the radius stays within r·(1 ± wob). For wob 0.1
				// that is 0.9r to 1.1r.
				double d = r * (1.0
						+ wob * (0.6 * Math.sin(3 * phi + 2.1 * t + 2 * theta) + 0.4 * Math.sin(4 * theta - 1.7 * t + phi)));
				positions[i][j] = c.method_1019(dir.method_1021(d)).method_1020(cp);
				normals[i][j] = dir;
			}
		}
		for (int i = 0; i < lat; i++) {
			for (int j = 0; j < lon; j++) {
				// U and V approximate the equator and meridian lengths (2πr, πr), which keeps
				// texel size near uniform.
				float u0 = (float) (j * r * 6.28 / lon);
				float u1 = (float) ((j + 1) * r * 6.28 / lon);
				float v0 = (float) (i * r * 3.14 / lat);
				float v1 = (float) ((i + 1) * r * 3.14 / lat);
				final float th = (float) Math.max(0.6, r * 3.5);
				v(buf, model, normalMat, positions[i][j], u0, v0, 1f, th, foam, alpha, normals[i][j]);
				v(buf, model, normalMat, positions[i + 1][j], u0, v1, 1f, th, foam, alpha, normals[i + 1][j]);
				v(buf, model, normalMat, positions[i + 1][j + 1], u1, v1, 1f, th, foam, alpha, normals[i + 1][j + 1]);
				v(buf, model, normalMat, positions[i][j + 1], u1, v0, 1f, th, foam, alpha, normals[i][j + 1]);
			}
		}
	}

	/** Point sampler for {@link #grid}: fills the mutable {@code out} point — absolute position (the
	 *  camera point is subtracted on emit) plus colours and flags: {@code skip}/{@code cut} drop cells,
	 *  {@code gy} (absolute ground Y) enables the {@link GroundFx#step} cull. */
	@Environment(EnvType.CLIENT)
	interface Field {
		void at(int i, int j, Pt out);
	}

	/** A mutable field sample, one per grid point. */
	@Environment(EnvType.CLIENT)
	static final class Pt {
		double x, y, z;
		float u, v, shape = 0f, thick = 0.3f, foam, a = 1f;
		boolean skip, cut;
		double gy = Double.NaN;

		Pt set(double x, double y, double z) {
			this.x = x;
			this.y = y;
			this.z = z;
			return this;
		}
	}

	/** Emit a UV-grid surface sampled by {@code f}, relative to {@code cp}. Normals come from central
	 *  differences over the whole grid, including cells that are later culled; {@code flip} inverts them.
	 *  Degenerate normals are filled from their neighbours (the whole neighbouring columns when the
	 *  column has no usable normal at all), falling back to Y-up.
	 *
	 *  A cell is dropped when all four corners are {@code skip}, all have alpha ≤ 0.001, any corner is
	 *  {@code cut}, or all four have a ground height and {@link GroundFx#step} reports a step. */
	static void grid(class_287 buf, Matrix4f model, Matrix3f normalMat, class_243 cp, int ni, int nj, Field f, boolean flip) {
		Pt[][] pts = new Pt[ni + 1][nj + 1];
		for (int i = 0; i <= ni; i++) {
			for (int j = 0; j <= nj; j++) {
				// A fresh Pt per sample means every field call starts from the defaults (thick
				// 0.3, alpha 1, gy NaN).
				Pt p = new Pt();
				f.at(i, j, p);
				pts[i][j] = p;
			}
		}
		class_243[][] norms = new class_243[ni + 1][nj + 1];
		// Border points use one-sided differences because the indices are clamped.
		for (int i = 0; i <= ni; i++) { // every point, no skip checks
			for (int j = 0; j <= nj; j++) {
				Pt tA = pts[Math.min(ni, i + 1)][j];
				Pt tB = pts[Math.max(0, i - 1)][j];
				Pt up = pts[i][Math.min(nj, j + 1)];
				Pt dn = pts[i][Math.max(0, j - 1)];
				class_243 nm = new class_243(tA.x - tB.x, tA.y - tB.y, tA.z - tB.z)
						.method_1036(new class_243(up.x - dn.x, up.y - dn.y, up.z - dn.z));
				if (flip) {
					nm = nm.method_1021(-1);
				}
				norms[i][j] = nm.method_1027() < 1.0E-14 ? null : nm.method_1029();
			}
		}
		// Fills go into a separate array so that each gap reads only normals computed from the
		// samples. Filling in place would let one filled normal feed the next and smear a single
		// value along a long run of nulls.
		class_243[][] fb = new class_243[ni + 1][nj + 1];
		for (int i = 0; i <= ni; i++) {
			boolean flat = true; // no usable normal anywhere in this column
			for (int k = 0; k <= nj; k++) {
				if (norms[i][k] != null) {
					flat = false;
					break;
				}
			}
			for (int k = 0; k <= nj; k++) {
				if (norms[i][k] == null) {
					class_243 acc = class_243.field_1353;
					for (int x = Math.max(0, i - 1); x <= Math.min(ni, i + 1); x++) {
						// In a column with no usable normal, the neighbouring columns are scanned
						// over their whole height rather than just k±1. Otherwise every null in
						// that column would see only nulls and fall back to Y-up.
						for (int y = (flat && x != i) ? 0 : Math.max(0, k - 1); y <= ((flat && x != i) ? nj : Math.min(nj, k + 1)); y++) {
							if (norms[x][y] != null) {
								acc = acc.method_1019(norms[x][y]);
							}
						}
					}
					fb[i][k] = acc.method_1027() < 1.0E-14 ? new class_243(0, 1, 0) : acc.method_1029();
				}
			}
		}
		for (int i = 0; i <= ni; i++) {
			for (int j = 0; j <= nj; j++) {
				if (norms[i][j] == null) {
					norms[i][j] = fb[i][j];
				}
			}
		}
		for (int i = 0; i < ni; i++) {
			for (int j = 0; j < nj; j++) {
				Pt p00 = pts[i][j];
				Pt p10 = pts[i + 1][j];
				Pt p11 = pts[i + 1][j + 1];
				Pt p01 = pts[i][j + 1];
				// A cell is dropped only when all four corners are skipped. A partly skipped cell
				// is still emitted.
				if (p00.skip && p10.skip && p11.skip && p01.skip) {
					continue;
				}
				if (p00.a <= 0.001f && p10.a <= 0.001f && p11.a <= 0.001f && p01.a <= 0.001f) { // fully faded cell
					continue;
				}
				if (p00.cut || p10.cut || p11.cut || p01.cut) {
					continue;
				}
				// gy defaults to NaN, so the step cull only runs when the field sets gy on all
				// four corners.
				if (!Double.isNaN(p00.gy) && !Double.isNaN(p10.gy) && !Double.isNaN(p11.gy) && !Double.isNaN(p01.gy)
						&& GroundFx.step(p00.gy, p10.gy, p11.gy, p01.gy)) {
					continue;
				}
				put(buf, model, normalMat, cp, p00, norms[i][j]);
				put(buf, model, normalMat, cp, p10, norms[i + 1][j]);
				put(buf, model, normalMat, cp, p11, norms[i + 1][j + 1]);
				put(buf, model, normalMat, cp, p01, norms[i][j + 1]);
			}
		}
	}

	private static void put(class_287 buf, Matrix4f model, Matrix3f normalMat, class_243 cp, Pt p, class_243 n) {
		v(buf, model, normalMat, p.x - cp.field_1352, p.y - cp.field_1351, p.z - cp.field_1350, p.u, p.v, p.shape, p.thick,
				p.foam, p.a, n.field_1352, n.field_1351, n.field_1350);
	}

	/** Emit a flat ring of radius {@code r} and half-width {@code w} around {@code c}, relative to
	 *  {@code cp}. The centre line is raised by {@code amp} and carries a little foam; alpha fades to
	 *  zero at the inner and outer edges. */
	static void ring(class_287 buf, Matrix4f model, Matrix3f normalMat, class_243 cp, class_243 c, double r, double w, double amp,
			float a, int segs) {
		// inner edge → inner slope → crest → outer slope → outer edge
		final double[] lr = new double[]{Math.max(0.0, r - w), r - w * 0.35, r, r + w * 0.35, r + w};
		// ly is the slope sign per row and only tilts the normal. Of the positions, only the crest
		// row (2) is raised by amp.
		final double[] ly = new double[]{0.0, -1.0, 0.0, 1.0, 0.0};
		final double[] dark = new double[]{0.0, 0.85, 1.0, 0.85, 0.0}; // alpha profile across the ring
		for (int i = 0; i < lr.length - 1; i++) {
			for (int j = 0; j < segs; j++) {
				final double a0 = 2 * Math.PI * j / segs;
				final double a1 = 2 * Math.PI * (j + 1) / segs;
				final double[][] ring = new double[][]{{a0, i}, {a1, i}, {a1, i + 1}, {a0, i + 1}};
				for (double[] rr : ring) {
					final int row = (int) rr[1];
					final double r2 = lr[row];
					final double cs = Math.cos(rr[0]);
					final double sn = Math.sin(rr[0]);
					final class_243 p = new class_243(c.field_1352 + cs * r2, c.field_1351 + (row == 2 ? amp : 0.0),
							c.field_1350 + sn * r2);
					class_243 nm = new class_243(cs * ly[row] * amp * 4.0, 1.0, sn * ly[row] * amp * 4.0); // slope tilts the face normal
					// UVs are world X/Z, so the ring's texture lines up with the surrounding
					// world. Shape 0 marks it as film.
					v(buf, model, normalMat, p.field_1352 - cp.field_1352, p.field_1351 - cp.field_1351,
							p.field_1350 - cp.field_1350, (float) (c.field_1352 + cs * r2), (float) (c.field_1350 + sn * r2), 0f,
							0.12f, row == 2 ? 0.25f : 0f, (float) (a * dark[row]), nm.field_1352, nm.field_1351, nm.field_1350);
				}
			}
		}
	}

	/** Emit a crown of four rings rising to height {@code h} around {@code c}, relative to {@code cp}.
	 *  The radius widens towards {@code spread} at the top and {@code seed} places the spikes. */
	static void crown(class_287 buf, Matrix4f model, Matrix3f normalMat, class_243 cp, class_243 c, double r, double h, double spread,
			double k, float a, int segs, long seed) {
		final int rings = 4;
		for (int i = 0; i < rings; i++) {
			for (int j = 0; j < segs; j++) {
				final double[][] ring = new double[][]{{j, i}, {j + 1, i}, {j + 1, i + 1}, {j, i + 1}};
				for (double[] rc : ring) {
					final double ang = 2 * Math.PI * rc[0] / segs;
					// Rows run i = 0..4, so tt steps 0, 0.25, 0.5, 0.75, 1.
					final double tt = rc[1] / rings; // 0 at the base, 1 at the top
					// Only positive sine lobes raise spikes, and the tt² factor keeps the base
					// flat. At the top a spike lifts the height up to 1.35h.
					final double spike = 1.0 + 0.35 * Math.max(0.0, Math.sin(ang * 7 + seed)) * tt * tt;
					// Radius eases from r at the base to r·spread at the top, with a ±4% five-lobe
					// ripple.
					final double rr = r * (1.0 + (spread - 1.0) * tt * tt) * (1.0 + 0.04 * Math.sin(ang * 5 + seed * 3));
					final double y = h * tt * spike;
					final class_243 radial = new class_243(Math.cos(ang), 0, Math.sin(ang));
					final class_243 wp = new class_243(c.field_1352 + radial.field_1352 * rr, c.field_1351 + y,
							c.field_1350 + radial.field_1350 * rr);
					// The normal is not normalised here. Its downward lean grows with the flare
					// (spread − 1) and with height.
					class_243 nm = radial.method_1021(1.0).method_1031(0, -0.5 * (spread - 1.0) * tt, 0);
					// Foam rises from 0.25 to 0.95 up the crown, and alpha falls to 45% at the
					// top.
					v(buf, model, normalMat, wp.field_1352 - cp.field_1352, wp.field_1351 - cp.field_1351,
							wp.field_1350 - cp.field_1350, (float) (ang * r), (float) (y * 2), 1f, 0.18f,
							(float) (0.25 + 0.7 * tt), (float) (a * (1.0 - 0.55 * tt * tt)), nm.field_1352, nm.field_1351,
							nm.field_1350);
				}
			}
		}
	}

}

/*
 * Supplies the shared drawing layer for blood effects: five optional shader programs, texture ids,
 * a color palette and helpers that write quads into a buffer. begin chooses the program for a Kind
 * and sets its Time and Ambient uniforms, plus Sky for stains, from values that frameLight derives
 * from the light and sky color at the camera. If the program is missing or fallback() is true,
 * begin uses a textured glow path instead. Callers open with begin, emit drop, strip or box
 * geometry, then close with end. On the shader path, drop and packed strips put values from params
 * into the vertex color instead of a tint.
 */
package net.quatero.technique.blood.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class BloodDraw {

	private BloodDraw() {
	}

	@Nullable
	static class_5944 WET;
	@Nullable
	static class_5944 ORB;
	@Nullable
	static class_5944 DISC;
	@Nullable
	static class_5944 STAIN;
	@Nullable
	static class_5944 LIQUID;
	public static final class_2960 NOISE = Draw.tex("fx/blood_noise");
	public static final class_2960 ORB_TEX = Draw.tex("fx/blood_orb");
	public static final class_2960 DISC_TEX = Draw.tex("fx/blood_disc");
	public static final class_2960 STAIN_TEX = Draw.tex("fx/blood_stain");
	public static final class_2960 POOL = Draw.tex("fx/blood_pool");
	public static final class_2960 SPLAT = Draw.tex("fx/blood_splat");
	public static final class_2960 RING = Draw.tex("fx/blood_ring");
	public static final class_2960 SHOCK = Draw.tex("fx/blood_shock");
	public static final class_2960 MIST = Draw.tex("fx/blood_mist");
	public static final class_2960 STREAK = Draw.tex("fx/blood_streak");
	public static final class_2960 DROP_ICON = Draw.tex("ui/blood_drop");
	public static final class_2960 MARK = Draw.tex("entity/blood_mark");
	public static final class_2960 VEINS_WIDE = Draw.tex("entity/blood_veins_wide");
	public static final class_2960 VEINS_SLIM = Draw.tex("entity/blood_veins_slim");
	public static final class_2960 STACK_WIDE = Draw.tex("entity/blood_stack_wide");
	public static final class_2960 STACK_SLIM = Draw.tex("entity/blood_stack_slim");
	/**
	 * Palette in 0xRRGGBB with no alpha byte; alpha is added at draw time through Draw.argb or
	 * params.
	 */
	public static final int SHADOW = 0x2A0306;
	public static final int BASE = 0x6E0A12;
	public static final int LIGHT = 0xA8121C;
	public static final int GLINT = 0xFF8C78;
	public static final int GLINT_ADD = 0xFFD8CC;
	public static final int HOT = 0xFFE6D8;
	public static final int HEAT = 0xFF2A1A;
	public static final int DRY = 0x3B0D0C;
	public static final int DRY2 = 0x241010;
	public static final int DILUTE = 0xB4545A;
	public static final int POISON = 0x3A0A2E;
	public static final int POISON2 = 0x8A2A6E;
	public static final int PULSE = 0xFF3A2A;
	public static final int CRIMSON = 0xC8141E;
	public static final int MIST_RGB = 0x5A0A10;

	static boolean fallback() {
		return PostFx.shaderPack();
	}

	@Environment(EnvType.CLIENT)
	public enum Kind {WET, ORB, DISC, STAIN, LIQUID}

	/**
	 * Values used until frameLight first runs with a world loaded; begin reads them each time it
	 * binds a program.
	 */
	static float ambient = 1f;
	static float skyR = 0.6f, skyG = 0.7f, skyB = 0.9f;

	static void frameLight(float td) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null) {
			return;
		}
		class_243 cam = mc.field_1773.method_19418().method_19326();
		class_2338 at = class_2338.method_49638(cam);
		// The sky light fraction is scaled down by method_8594 over 11; ambient maps the brighter
		// of sky and 0.85 * block light onto 0.28..1, e.g. block light 15 alone gives 0.28 + 0.72
		// * 0.85 = 0.892.
		float sky = mc.field_1687.method_8314(class_1944.field_9284, at) / 15f
			* (1f - mc.field_1687.method_8594() / 11f);
		float blk = mc.field_1687.method_8314(class_1944.field_9282, at) / 15f;
		ambient = 0.28f + 0.72f * Math.max(sky, blk * 0.85f);
		class_243 sc = mc.field_1687.method_23777(cam, td);
		skyR = (float) sc.field_1352;
		skyG = (float) sc.field_1351;
		skyB = (float) sc.field_1350;
	}

	public static class_287 begin(Kind k, Draw.Blend blend, boolean depthWrite) {
		class_5944 p = switch (k) {
			case WET -> WET;
			case ORB -> ORB;
			case DISC -> DISC;
			case STAIN -> STAIN;
			case LIQUID -> LIQUID;
		};
		// A missing program or a true fallback() both route to the glow path, with a plain texture
		// picked per Kind.
		if (p == null || fallback()) {
			class_2960 tex = switch (k) {
				case WET, LIQUID -> Draw.WHITE;
				case ORB -> ORB_TEX;
				case DISC -> DISC_TEX;
				case STAIN -> POOL;
			};
			class_287 b = Draw.begin(Shaders.GLOW, tex, blend, true, depthWrite);
			// Set after Draw.begin, so this program replaces the GLOW one that call selected.
			RenderSystem.setShader(class_757::method_34543);
			return b;
		}
		// Only STAIN gets the Sky uniform and samples POOL; every other Kind samples NOISE.
		Shaders.set(p, "Time", (float) ClientState.time(0));
		Shaders.set(p, "Ambient", ambient);
		if (k == Kind.STAIN) {
			Shaders.set(p, "Sky", skyR, skyG, skyB);
		}
		return Draw.begin(p, k == Kind.STAIN ? POOL : NOISE, blend, true, depthWrite);
	}

	public static void end() {
		Draw.end();
	}

	public static void drop(class_287 b, Matrix4f m, class_243 p, class_243 v, float r, float stretch, float heat,
							float a) {
		// p is treated as relative to the viewer: its direction is the view axis, and within 1e-4
		// of the origin there is no axis, so nothing is drawn.
		double l = p.method_1033();
		if (l < 1e-4) {
			return;
		}
		class_243 axis = p.method_1021(1 / l);
		// Only the velocity across the view axis stretches the drop; when there is none, perp
		// supplies an arbitrary side direction.
		class_243 vPerp = v.method_1020(axis.method_1021(v.method_1026(axis)));
		double vp = vPerp.method_1033();
		class_243 side = vp > 1e-5 ? vPerp.method_1021(1 / vp) : perp(axis);
		class_243 out = axis.method_1036(side);
		double outLen = out.method_1033();
		if (outLen < 1e-6) {
			return;
		}
		out = out.method_1021(1 / outLen);
		// Length grows with sideways speed but is capped at five radii, e.g. r 0.05, vp 0.3 and
		// stretch 2 give 0.05 + 0.198 = 0.248 and stretchK 4.96.
		double halfLong = Math.min(r * 5f, r + vp * stretch * 0.33);
		float stretchK = (float) (halfLong / r);
		// The fallback draws a flat tinted quad of the same size, HOT when heat exceeds 0.5 and
		// BASE otherwise.
		if (fallback()) {
			class_243 head = p.method_1020(side.method_1021(halfLong)).method_1019(out.method_1021(r));
			class_243 tail = p.method_1019(side.method_1021(halfLong)).method_1019(out.method_1021(r));
			class_243 back = p.method_1019(side.method_1021(halfLong)).method_1020(out.method_1021(r));
			class_243 tailB = p.method_1020(side.method_1021(halfLong)).method_1020(out.method_1021(r));
			Draw.quad(b, m, head, tail, back, tailB, 0, 0, 1, 1,
				Draw.argb(a, heat > 0.5f ? HOT : BASE));
			return;
		}
		// yaw is the angle of the fixed direction h within the side/out plane, shifted from
		// atan2's range into [0, 1).
		class_243 h = new class_243(0.25, 1, 0.15);
		double hx = h.method_1026(side);
		double hy = h.method_1026(out);
		float yaw = (float) ((Math.atan2(hy, hx) / (Math.PI * 2) + 1) % 1);
		// thick rises from 0.006 to 1 as stretchK goes from 1 to 16; stretchK 4.96 gives 0.264. It
		// is packed into the color together with heat, yaw and alpha.
		float thick = Math.max(0.006f, Math.min(1f, (stretchK - 1f) / 15f));
		int col = params(thick, heat, yaw, a);
		class_243 ps = p.method_1020(side.method_1021(halfLong));
		class_243 pe = p.method_1019(side.method_1021(halfLong));
		Draw.quad(b, m, ps.method_1020(out.method_1021(r)), pe.method_1020(out.method_1021(r)),
			pe.method_1019(out.method_1021(r)), ps.method_1019(out.method_1021(r)), 0, 0, 1, 1, col);
	}

	/**
	 * Crosses with X when d is nearly vertical and with Y otherwise, so the cross product is not
	 * zero; the 0.9 test assumes d is about unit length.
	 */
	static class_243 perp(class_243 d) {
		return d.method_1036(Math.abs(d.field_1351) > 0.9 ? new class_243(1, 0, 0) : new class_243(0, 1, 0))
			.method_1029();
	}

	/**
	 * World size of one screen pixel at dist, using half of the angle from the game options, e.g.
	 * 70 degrees at distance 10 on a 1080-pixel window gives 14.0 / 1080, about 0.013; max(1, …)
	 * avoids division by zero.
	 */
	static double pxSize(double dist) {
		class_310 mc = class_310.method_1551();
		return 2.0 * dist * Math.tan(Math.toRadians(mc.field_1690.method_41808().method_41753() / 2.0))
			/ Math.max(1, mc.method_22683().method_4506());
	}

	static void strip(class_287 b, Matrix4f m, List<class_243> pts, double[] w, double[] a, float minPx,
					  boolean pack, float heat, float kink, int col) {
		// w and a need at least n entries; fewer than two points draw nothing.
		int n = pts.size();
		if (n < 2) {
			return;
		}
		class_243[] o = new class_243[n];
		class_243[] i = new class_243[n];
		int[] cs = new int[n];
		float[] u = new float[n];
		double len = 0;
		class_243 prev = null;
		for (int k = 0; k < n; k++) {
			class_243 q = pts.get(k);
			if (k > 0) {
				len += q.method_1022(pts.get(k - 1));
			}
			// Crossing the central-difference tangent with the point's own position gives a width
			// direction that is across both the line and the view ray.
			class_243 tan = pts.get(Math.min(n - 1, k + 1)).method_1020(pts.get(Math.max(0, k - 1)))
				.method_1036(q);
			class_243 tn = tan.method_1027() < 1e-14 ? (prev != null ? prev : new class_243(0, 1, 0))
				: tan.method_1029();
			// Flipping the normal to agree with the previous one keeps the ribbon from twisting
			// between points; a zero normal reuses the previous one.
			if (prev != null && tn.method_1026(prev) < 0) {
				tn = tn.method_1021(-1);
			}
			prev = tn;
			// Width is raised to at least minPx pixels and alpha drops in proportion, e.g. w 0.01
			// widened to 0.03 gives fade 0.5; pack mode keeps at least 0.55 of the alpha.
			double minWidth = pxSize(q.method_1033()) * minPx;
			double vis = Math.max(w[k], minWidth);
			double fade = Math.min(1, 1.5 * w[k] / Math.max(vis, 1e-6));
			float af = (float) class_3532.method_15350(a[k] * (pack ? Math.max(0.55, fade) : fade), 0, 1);
			cs[k] = pack ? params(0, heat, kink, af) : Draw.argb(af, col);
			o[k] = q.method_1019(tn.method_1021(vis / 2));
			i[k] = q.method_1020(tn.method_1021(vis / 2));
			u[k] = (float) len;
		}
		float total = u[n - 1];
		for (int k = 0; k < n - 1; k++) {
			// Pack mode runs u along half the accumulated length, or from 0 to 1 when the whole
			// strip is shorter than 1e-3; otherwise u stays 0.5.
			float a0 = pack ? u[k] / 2 : 0.5f;
			float a1 = pack ? u[k + 1] / 2 : 0.5f;
			if (pack && total < 1e-3f) {
				a0 = 0f;
				a1 = 1f;
			}
			// Four vertices per segment, outer edge then inner, with v 0 on the outer side and 1
			// on the inner.
			Draw.vtx(b, m, (float) o[k].field_1352, (float) o[k].field_1351, (float) o[k].field_1350, a0, 0, cs[k]);
			Draw.vtx(b, m, (float) o[k + 1].field_1352, (float) o[k + 1].field_1351, (float) o[k + 1].field_1350, a1,
				0, cs[k + 1]);
			Draw.vtx(b, m, (float) i[k + 1].field_1352, (float) i[k + 1].field_1351, (float) i[k + 1].field_1350, a1,
				1, cs[k + 1]);
			Draw.vtx(b, m, (float) i[k].field_1352, (float) i[k].field_1351, (float) i[k].field_1350, a0, 1, cs[k]);
		}
	}

	static double[] fill(int n, double v) {
		double[] out = new double[n];
		Arrays.fill(out, v);
		return out;
	}

	static double[] ramp(int n, double from, double to) {
		double[] out = new double[n];
		for (int i = 0; i < n; i++) {
			// Linear from from to to inclusive: n 3 over 0..1 gives 0, 0.5, 1, and n 1 gives just
			// from.
			out[i] = from + (to - from) * (n == 1 ? 0 : (double) i / (n - 1));
		}
		return out;
	}

	public static void box(class_287 b, Matrix4f m, class_243 c, class_243 right, class_243 up, class_243 fwd,
						   int rgb, float a) {
		// up, fwd and right are half extents; each face is shaded by a fixed factor: top 1, bottom
		// 0.5, front and back 0.82, sides 0.68.
		face(b, m, c.method_1019(up), right, fwd, rgb, 1.0f, a);
		face(b, m, c.method_1020(up), right, fwd.method_22882(), rgb, 0.5f, a);
		face(b, m, c.method_1019(fwd), right, up, rgb, 0.82f, a);
		face(b, m, c.method_1020(fwd), right.method_22882(), up, rgb, 0.82f, a);
		face(b, m, c.method_1019(right), fwd.method_22882(), up, rgb, 0.68f, a);
		face(b, m, c.method_1020(right), fwd, up, rgb, 0.68f, a);
	}

	private static void face(class_287 b, Matrix4f m, class_243 c, class_243 u, class_243 v, int rgb, float k,
							 float a) {
		int col = Draw.argb(a, shadeRgb(rgb, k));
		Draw.quad(b, m, c.method_1020(u).method_1019(v), c.method_1019(u).method_1019(v),
			c.method_1019(u).method_1020(v), c.method_1020(u).method_1020(v), 0, 0, 1, 1, col);
	}

	public static int shadeRgb(int rgb, float k) {
		// Channels are scaled and clamped at 255 independently, e.g. BASE at 0.5 becomes 0x370509;
		// any alpha in rgb is dropped.
		int r = Math.min(255, (int) (((rgb >> 16) & 255) * k));
		int g = Math.min(255, (int) (((rgb >> 8) & 255) * k));
		int bb = Math.min(255, (int) ((rgb & 255) * k));
		return (r << 16) | (g << 8) | bb;
	}

	public static int lerp(int c0, int c1, float t) {
		float k = Math.max(0, Math.min(1, t));
		// t is clamped to [0, 1] and channels are truncated, e.g. BASE to LIGHT at 0.5 gives
		// 0x8B0E17.
		int r = (int) (((c0 >> 16) & 255) + (((c1 >> 16) & 255) - ((c0 >> 16) & 255)) * k);
		int g = (int) (((c0 >> 8) & 255) + (((c1 >> 8) & 255) - ((c0 >> 8) & 255)) * k);
		int bb = (int) ((c0 & 255) + ((c1 & 255) - (c0 & 255)) * k);
		return (r << 16) | (g << 8) | bb;
	}

	public static class_243[] axes(class_243 d, double len, double w) {
		// A near-zero d falls back to straight up; u and v are perpendicular to the axis and
		// scaled by w, and the axis itself is scaled by len.
		class_243 n = d.method_1027() < 1e-8 ? new class_243(0, 1, 0) : d.method_1029();
		class_243 u = n.method_1036(Math.abs(n.field_1351) > 0.9 ? new class_243(1, 0, 0) : new class_243(0, 1, 0))
			.method_1029();
		class_243 v = u.method_1036(n).method_1029();
		return new class_243[]{u.method_1021(w), v.method_1021(w), n.method_1021(len)};
	}

	public static int params(float r, float g, float b, float a) {
		// Packs four 0..1 values into ARGB bytes with rounding and clamping, e.g. 0.5 becomes 128
		// and 1.2 becomes 255.
		return (clamp255(a) << 24) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
	}

	private static int clamp255(float v) {
		return Math.max(0, Math.min(255, Math.round(v * 255)));
	}
}

/*
 * Draws up to six animated shadow creatures around a garden each frame, placing each slot from a
 * seeded hash so a given seed, slot and cycle always land in the same spot. render sets how many
 * slots quality allows, then draw works out each slot's phase in its period, picks and caches a
 * spot in the garden's Slots, and walks the model's bones through up to three passes (coat,
 * glowing eyes, hull). Models and their clips are loaded lazily from GeckoLib's baked cache and
 * animation JSON, turned into linear keyframe Tracks, and kept in MODELS. Static counters record
 * per-frame and peak drawn counts and which slots have ever appeared.
 */
package net.quatero.technique.megumi.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_761;
import net.minecraft.class_7833;

import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.util.RenderUtils;

@Environment(EnvType.CLIENT)
final class GardenPhantoms {

	private GardenPhantoms() {}

	/**
	 * Fixed settings of one slot: period is in the same units as t, sky kinds orbit above the
	 * centre instead of rising from the ground, show is the share of model height left above
	 * ground while holding, and eyes enables the glow pass.
	 */
	@Environment(EnvType.CLIENT)
	record Kind(
		String geo,
		String tex,
		String idle,
		String rise,
		int period,
		boolean sky,
		float show,
		boolean eyes
	) {}

	/**
	 * Index in this array is the slot index; a count of 3 uses only the first three entries.
	 */
	static final Kind[] KINDS = {
		new Kind("divine_dog", "divine_dog_white", "idle", "emerge", 68, false, 1f, true),
		new Kind("nue", "nue", "fly", null, 92, true, 1f, true),
		new Kind("serpent", "serpent", "idle", "rise", 80, false, 1f, true),
		new Kind("divine_dog", "divine_dog_black", "idle", "emerge", 76, false, 1f, true),
		new Kind("toad", "toad", "idle", "hop", 84, false, 1f, true),
		new Kind("max_elephant", "max_elephant", "idle", null, 100, false, 0.42f, false)
	};

	/**
	 * Bit i is set once slot i has drawn, and stays set until resetStats.
	 */
	static int seenMask;
	static int maxDrawn;
	static int lastDrawn;
	static int frames;

	/**
	 * Quality 2 or more gives all six slots, quality 1 gives three, anything else (including
	 * negatives) gives none.
	 */
	static int count(int quality) {
		return quality >= 2 ? 6 : quality == 1 ? 3 : 0;
	}

	static void resetStats() {
		frames = 0;
		lastDrawn = 0;
		maxDrawn = 0;
		seenMask = 0;
	}

	@Environment(EnvType.CLIENT)
	static final class Slots {

		/**
		 * -1 marks a slot with no chosen spot, so the first real cycle (0 or more) always triggers
		 * a pick.
		 */
		final int[] cycle = {-1, -1, -1, -1, -1, -1};
		final double[] x = new double[6];
		final double[] z = new double[6];
		final double[] yaw = new double[6];
	}

	/**
	 * Encoded height 99, placed in the high 16 bits of every coat vertex's packed overlay value.
	 */
	private static final int TOP = ShikigamiRenderers.CoatBuffer.enc(99.0);

	static void render(
		class_4587 ms,
		class_243 cp,
		float td,
		GardenView.Garden g,
		double t,
		double k
	) {
		// Counted even on frames where nothing can be drawn.
		frames++;
		int quality = PostFx.quality();
		int count = count(quality);
		int drawn = 0;

		// When any gate fails, drawn stays 0 so lastDrawn still drops to 0 this frame.
		if (
			count > 0 &&
			ShadowRise.COAT != null &&
			!PostFx.shaderPack() &&
			k > 0.02
		) {
			var imm = class_310.method_1551().method_22940().method_23000();
			// Set once per frame, before any slot emits vertices.
			Shaders.set(ShadowRise.COAT, "Time", (float) (ShadowFx.now() / 20.0));
			// Copied so Emit.height can read its rows; the vertex pass needs world height, not
			// view-space height.
			var inv = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());

			for (int i = 0; i < count; i++) {
				if (draw(ms, cp, imm, inv, g, i, t, k, quality)) {
					drawn++;
					seenMask |= 1 << i;
				}
			}
		}

		lastDrawn = drawn;
		maxDrawn = Math.max(maxDrawn, drawn);
	}

	// Deterministic value in [0, 1) from seed, slot, cycle and salt.
	private static double hash(long seed, int i, int cycle, int salt) {
		// The salt keeps the angle, distance and yaw draws for the same slot and cycle independent
		// of each other.
		long h = seed * -7046029254386353131L
			+ i * -4658895280553007687L
			+ cycle * -7723592293110705685L
			+ salt * 2685821657736338717L;
		h = (h ^ (h >>> 31)) * 9202493588570546565L;
		h = (h ^ (h >>> 27)) * -9089707755183418291L;
		h = h ^ (h >>> 33);
		return (h >>> 11) * 0x1.0p-53;
	}

	private static boolean draw(
		class_4587 ms,
		class_243 cp,
		class_4597.class_4598 imm,
		Matrix3f inv,
		GardenView.Garden g,
		int i,
		double t,
		double k,
		int quality
	) {
		var kd = KINDS[i];
		// Slot i starts 20 + 9i units late, so slot 2 first appears at t = 38.
		double e = t - 20.0 - i * 9;
		if (e < 0.0) {
			return false;
		}
		// Example: period 68 and e = 150 give cycle 2 and p = (150 − 136) / 68 ≈ 0.206.
		int cycle = (int) Math.floor(e / kd.period);
		double p = (e - (double) cycle * kd.period) / kd.period;
		// The last 8% of each period is an empty gap before the next cycle.
		if (p >= 0.92) {
			return false;
		}

		var model = model(kd);
		if (model == null) {
			return false;
		}

		double r = g.radius;
		var s = g.slots;

		// A spot is picked once per cycle and stored, so it stays fixed across frames until the
		// cycle number changes.
		if (s.cycle[i] != cycle) {
			s.cycle[i] = cycle;
			double a = hash(g.seed, i, cycle, 1) * Math.PI * 2.0;
			// Ground kinds land between 35% and 80% of the radius from the centre; sky kinds use
			// exactly half.
			double d = r * (0.35 + 0.45 * hash(g.seed, i, cycle, 2));
			if (kd.sky) {
				d = r * 0.5;
			}
			double ex = g.center.field_1352 + Math.cos(a) * d;
			double ez = g.center.field_1350 + Math.sin(a) * d;
			// A ground spot within 4 blocks of the camera horizontally is turned 0.8π around the
			// centre; the new spot is not rechecked.
			if (
				!kd.sky &&
				Math.hypot(ex - cp.field_1352, ez - cp.field_1350) < 4.0
			) {
				a += Math.PI * 0.8;
				ex = g.center.field_1352 + Math.cos(a) * d;
				ez = g.center.field_1350 + Math.sin(a) * d;
			}
			s.x[i] = ex;
			s.z[i] = ez;
			// Faces the garden centre, then adds a random turn of up to ±55 degrees.
			s.yaw[i] =
				Math.toDegrees(Math.atan2(-(g.center.field_1352 - ex), g.center.field_1350 - ez)) +
				(hash(g.seed, i, cycle, 3) - 0.5) * 110.0;
		}

		double x = s.x[i];
		double z = s.z[i];
		double yaw = s.yaw[i];

		double gy = g.groundAt(x, z);
		double gh = model.height;
		// A NaN ground height skips ground kinds; sky kinds replace gy below and do not need it.
		if (!kd.sky && Double.isNaN(gy)) {
			return false;
		}

		double off;
		var clipName = kd.idle;
		double clipT = e;
		double alpha = 1.0;

		// Sky kinds orbit at half the radius, moving 0.012 rad per unit of e, hovering 5.2 above
		// the centre with a ±0.4 bob; off of −1 keeps baseY at gy.
		if (kd.sky) {
			double ang = Math.atan2(z - g.center.field_1350, x - g.center.field_1352) + e * 0.012;
			x = g.center.field_1352 + Math.cos(ang) * r * 0.5;
			z = g.center.field_1350 + Math.sin(ang) * r * 0.5;
			yaw = Math.toDegrees(Math.atan2(Math.sin(ang), Math.cos(ang))) + 180.0;
			gy = g.center.field_1351 + 5.2 + Math.sin(e * 0.05) * 0.4;
			off = -1.0;
			// Fades in over the first 20% and out over p 0.72 to 0.92; p = 0.1 gives min(0.5, 1) =
			// 0.5.
			alpha = Math.min(class_3532.method_15350(p / 0.2, 0, 1), class_3532.method_15350((0.92 - p) / 0.2, 0, 1));
		} else {
			// off is how far below the ground the model's base sits; sq is its resting depth, 0
			// when show is 1, and 0.58 × height for show 0.42.
			double sq = gh * (1f - kd.show);
			// Rise: an ease-out cubic from fully buried (height + 0.1) up to sq, with the rise
			// clip stretched over this phase.
			if (p < 0.28) {
				double u = p / 0.28;
				double ease = 1.0 - Math.pow(1.0 - u, 3);
				off = sq + (gh + 0.1 - sq) * (1.0 - ease);
				if (kd.rise != null) {
					clipName = kd.rise;
					clipT = u * model.length(clipName);
				}
			} else if (p < 0.72) {
				off = sq;
			} else {
				// Sink: an ease-in cubic back to fully buried, ending at p = 0.92 where the gap
				// begins.
				double u = (p - 0.72) / 0.2;
				off = sq + (gh + 0.1 - sq) * u * u * u;
			}
		}

		double vis = alpha * k;
		// Skips buried or almost invisible frames; at the start of a rise off is height + 0.1, so
		// that frame draws nothing.
		if (vis <= 0.02 || off >= gh + 0.05) {
			return false;
		}

		double baseY = gy - Math.max(0.0, off);
		// cut is ground level in heights measured from the base, with a small margin; sky kinds
		// use −4 so no quad falls below it.
		double cut = off < 0.0 ? -4.0 : off + 0.02;
		// Only the idle clip loops; a rise clip is clamped at its end.
		var pose = model.pose(clipName, clipT, clipName.equals(kd.idle));

		var mc = class_310.method_1551();
		// Light is sampled 0.6 above the higher of ground and centre; with no world loaded a fixed
		// packed value is used.
		int light = mc.field_1687 == null
			? 0xF000F0
			: class_761.method_23794(
				mc.field_1687,
				class_2338.method_49637(x, Math.max(gy, g.center.field_1351) + 0.6, z)
			);
		float shade = (float) class_3532.method_15350(vis, 0, 1);
		float fog = quality == 2 ? 1f : 0f;
		float fadePx = (float) class_3532.method_15350((cut + 4.0) / 16.0, 0, 1);

		// Origin moves to the base, relative to the camera; the two rotations together turn by 360
		// − yaw degrees about the same axis.
		ms.method_22903();
		ms.method_22904(x - cp.field_1352, baseY - cp.field_1351, z - cp.field_1350);
		ms.method_22907(class_7833.field_40716.rotationDegrees((float) (180.0 - yaw)));
		ms.method_22907(class_7833.field_40716.rotationDegrees(180f));

		// For the coat pass the colour channels carry shade, the fog flag and a fade fraction from
		// cut, not a real colour.
		var emit = new Emit(
			imm.getBuffer(ShikigamiRenderers.CoatLayers.phantom(model.tex)),
			inv,
			(float) (cp.field_1351 - baseY),
			shade,
			fog,
			fadePx,
			1f,
			light,
			false,
			0f
		);
		for (var b : model.baked.topLevelBones()) {
			bone(ms, emit, b, pose);
		}
		// Each pass is flushed before the next, so coat, eyes and hull draw in that order.
		imm.method_22994(ShikigamiRenderers.CoatLayers.phantom(model.tex));

		if (kd.eyes) {
			var gl = class_1921.method_23026(model.glow);
			// Eye pass: full-bright light, and only quads with a vertex at least 0.04 above cut
			// are emitted.
			var glow = new Emit(
				imm.getBuffer(gl),
				inv,
				(float) (cp.field_1351 - baseY),
				shade,
				shade * 0.95f,
				shade,
				1f,
				0xF000F0,
				true,
				(float) cut + 0.04f
			);
			for (var b : model.baked.topLevelBones()) {
				bone(ms, glow, b, pose);
			}
			imm.method_22994(gl);
		}

		if (quality >= 1) {
			float hs = (float) (0.5 * shade);
			// Hull pass: vertices are pushed 0.035 outward along their normals and tinted at half
			// the shade.
			var hull = new Emit(
				imm.getBuffer(HitStop.HullLayer.LAYER),
				inv,
				(float) (cp.field_1351 - baseY),
				hs * 0.43529412f,
				hs * 0.48235294f,
				hs,
				1f,
				0xF000F0,
				true,
				(float) cut + 0.02f
			);
			hull.push = 0.035f;
			for (var b : model.baked.topLevelBones()) {
				bone(ms, hull, b, pose);
			}
			imm.method_22994(HitStop.HullLayer.LAYER);
		}

		// Matches the push before the passes, leaving the caller's stack as it was.
		ms.method_22909();
		return true;
	}

	@Environment(EnvType.CLIENT)
	static final class Emit {

		final class_4588 vc;
		final Matrix3f inv;
		final float off;
		final float r;
		final float g;
		final float b;
		final float a;
		final float cut;
		final int light;
		final boolean eyes;
		float push;

		Emit(
			class_4588 vc,
			Matrix3f inv,
			float off,
			float r,
			float g,
			float b,
			float a,
			int light,
			boolean eyes,
			float cut
		) {
			this.vc = vc;
			this.inv = inv;
			this.off = off;
			this.r = r;
			this.g = g;
			this.b = b;
			this.a = a;
			this.light = light;
			this.eyes = eyes;
			this.cut = cut;
		}

		/**
		 * The second row of the inverse view rotation turns a camera-relative vertex into its
		 * world height above the camera; adding off (camera y minus base y) makes it a height
		 * above the phantom's base.
		 */
		float height(Vector4f w) {
			return inv.m01 * w.x() + inv.m11 * w.y() + inv.m21 * w.z() + off;
		}
	}

	/**
	 * Applies the animation's translation (X negated), then pivot, Z/Y/X rotation, scale and
	 * un-pivot; pixel units are divided by 16 to get blocks.
	 */
	private static void bone(
		class_4587 ms,
		Emit e,
		GeoBone bone,
		Map<String, float[]> pose
	) {
		if (bone.isHidden()) {
			return;
		}
		var an = pose.get(bone.getName());
		// The first call stores the bone's rest pose, which later rotations are added to.
		if (bone.getInitialSnapshot() == null) {
			bone.saveInitialSnapshot();
		}
		var init = bone.getInitialSnapshot();

		ms.method_22903();

		if (an != null) {
			ms.method_46416(-an[3] / 16f, an[4] / 16f, an[5] / 16f);
		}
		ms.method_46416(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);

		float rz = init.getRotZ() + (an != null ? an[2] : 0f);
		float ry = init.getRotY() + (an != null ? an[1] : 0f);
		float rx = init.getRotX() + (an != null ? an[0] : 0f);
		if (rz != 0f) {
			ms.method_22907(class_7833.field_40718.rotation(rz));
		}
		if (ry != 0f) {
			ms.method_22907(class_7833.field_40716.rotation(ry));
		}
		if (rx != 0f) {
			ms.method_22907(class_7833.field_40714.rotation(rx));
		}

		if (an != null && (an[6] != 1f || an[7] != 1f || an[8] != 1f)) {
			ms.method_22905(an[6], an[7], an[8]);
		}

		ms.method_46416(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);

		for (var cube : bone.getCubes()) {
			ms.method_22903();
			RenderUtils.translateToPivotPoint(ms, cube);
			RenderUtils.rotateMatrixAroundCube(ms, cube);
			RenderUtils.translateAwayFromPivotPoint(ms, cube);
			var mat = ms.method_23760().method_23761();
			var nm = ms.method_23760().method_23762();

			for (var quad : cube.quads()) {
				if (quad == null) {
					continue;
				}
				var n = nm.transform(new Vector3f(quad.normal()));
				RenderUtils.fixInvertedFlatCube(cube, n);
				var vs = quad.vertices();
				var ys = new Vector4f[vs.length];
				// The coat pass keeps every quad; eye-flag passes keep a quad only when some
				// vertex reaches cut.
				boolean emit = !e.eyes;
				for (int i = 0; i < vs.length; i++) {
					ys[i] = mat.transform(
						new Vector4f(vs[i].position().x(), vs[i].position().y(), vs[i].position().z(), 1f)
					);
					if (e.eyes && e.height(ys[i]) >= e.cut) {
						emit = true;
					}
				}
				if (!emit) {
					continue;
				}
				for (int i = 0; i < vs.length; i++) {
					// Coat vertices pack their encoded height in the low 16 bits and TOP in the
					// high bits; eye-flag passes use the library constant instead.
					int packed = e.eyes
						? class_4608.field_21444
						: (ShikigamiRenderers.CoatBuffer.enc(e.height(ys[i])) | (TOP << 16));
					float px = ys[i].x() + n.x() * e.push;
					float py = ys[i].y() + n.y() * e.push;
					float pz = ys[i].z() + n.z() * e.push;
					e.vc.method_23919(
						px,
						py,
						pz,
						e.r,
						e.g,
						e.b,
						e.a,
						vs[i].texU(),
						vs[i].texV(),
						packed,
						e.light,
						n.x(),
						n.y(),
						n.z()
					);
				}
			}
			ms.method_22909();
		}

		// Children are drawn inside this bone's push, so they inherit its transform.
		if (!bone.isHidingChildren()) {
			for (var c : bone.getChildBones()) {
				bone(ms, e, c, pose);
			}
		}
		ms.method_22909();
	}

	@Environment(EnvType.CLIENT)
	record Track(
		double[] t,
		double[] v
	) {
		/**
		 * Piecewise-linear, clamped at both ends; empty tracks give 0. With t = {0, 10} and v =
		 * {0, 90}, at(5) returns 45. Equal key times are guarded by a 1e-6 minimum gap.
		 */
		double at(double x) {
			if (t.length == 0) {
				return 0.0;
			}
			if (x <= t[0]) {
				return v[0];
			}
			for (int i = 1; i < t.length; i++) {
				if (x <= t[i]) {
					double u = (x - t[i - 1]) / Math.max(1e-6, t[i] - t[i - 1]);
					return v[i - 1] + (v[i] - v[i - 1]) * u;
				}
			}
			return v[v.length - 1];
		}
	}

	@Environment(EnvType.CLIENT)
	record BoneClip(
		Track[] rot,
		Track[] pos,
		Track[] scl
	) {}

	@Environment(EnvType.CLIENT)
	record Clip(
		double length,
		Map<String, BoneClip> bones
	) {}

	@Environment(EnvType.CLIENT)
	static final class Model {

		final BakedGeoModel baked;
		final class_2960 tex;
		final class_2960 glow;
		final Map<String, Clip> clips;
		final double height;

		Model(
			BakedGeoModel baked,
			class_2960 tex,
			class_2960 glow,
			Map<String, Clip> clips,
			double height
		) {
			this.baked = baked;
			this.tex = tex;
			this.glow = glow;
			this.clips = clips;
			this.height = height;
		}

		double length(String clip) {
			var c = clips.get(clip);
			return c == null ? 1.0 : c.length;
		}

		/**
		 * Returns, per animated bone, rotation in radians (X and Y negated), position, and scale
		 * defaulting to 1; a missing clip gives an empty map, so every bone stays at rest.
		 */
		Map<String, float[]> pose(String clip, double t, boolean loop) {
			var out = new HashMap<String, float[]>();
			var c = clips.get(clip);
			if (c == null) {
				return out;
			}
			// Looping wraps time: length 40 and t = 95 give 15. Otherwise time is clamped to the
			// clip length.
			double ct = loop && c.length > 0 ? t % c.length : Math.min(t, c.length);
			for (var en : c.bones.entrySet()) {
				var bc = en.getValue();
				var a = new float[] {0, 0, 0, 0, 0, 0, 1, 1, 1};
				if (bc.rot != null) {
					a[0] = (float) Math.toRadians(-bc.rot[0].at(ct));
					a[1] = (float) Math.toRadians(-bc.rot[1].at(ct));
					a[2] = (float) Math.toRadians(bc.rot[2].at(ct));
				}
				if (bc.pos != null) {
					for (int k = 0; k < 3; k++) {
						a[3 + k] = (float) bc.pos[k].at(ct);
					}
				}
				if (bc.scl != null) {
					for (int k = 0; k < 3; k++) {
						a[6 + k] = (float) bc.scl[k].at(ct);
					}
				}
				out.put(en.getKey(), a);
			}
			return out;
		}
	}

	/**
	 * Keyed by geo and texture, so the two divine_dog kinds share one baked model but get separate
	 * entries.
	 */
	private static final Map<String, Model> MODELS = new HashMap<>();

	/**
	 * Also drops cached null entries, letting failed loads retry.
	 */
	static void clearCache() {
		MODELS.clear();
	}

	private static Model model(Kind kd) {
		String key = kd.geo + "/" + kd.tex;
		if (MODELS.containsKey(key)) {
			return MODELS.get(key);
		}
		var baked = GeckoLibCache.getBakedModels().get(Quatero.id("geo/" + kd.geo + ".geo.json"));
		// A missing baked model is not cached, so it is looked up again on every call.
		if (baked == null) {
			return null;
		}
		Model m = null;
		try {
			var clips = clips(Quatero.id("animations/" + kd.geo + ".animation.json"), "animation." + kd.geo + ".");
			double[] yr = {Double.MAX_VALUE, -Double.MAX_VALUE};
			for (var b : baked.topLevelBones()) {
				bounds(b, yr);
			}
			m = new Model(
				baked,
				Quatero.id("textures/model/" + kd.tex + ".png"),
				Quatero.id("textures/model/" + kd.tex + "_glowmask.png"),
				clips,
				Math.max(0.5, yr[1])
			);
		} catch (Exception ex) {
			Quatero.LOG.warn("garden phantom {}: {}", key, ex.toString());
		}
		MODELS.put(key, m);
		return m;
	}

	/**
	 * Widens yr to the lowest and highest vertex y across the bone tree; the model height is the
	 * top, at least 0.5.
	 */
	private static void bounds(GeoBone b, double[] yr) {
		for (var cube : b.getCubes()) {
			for (var q : cube.quads()) {
				if (q == null) {
					continue;
				}
				for (var v : q.vertices()) {
					yr[0] = Math.min(yr[0], v.position().y());
					yr[1] = Math.max(yr[1], v.position().y());
				}
			}
		}
		for (var c : b.getChildBones()) {
			bounds(c, yr);
		}
	}

	/**
	 * A missing animation resource gives an empty map, so the model still loads and stays posed at
	 * rest.
	 */
	private static Map<String, Clip> clips(class_2960 id, String prefix) throws Exception {
		var out = new HashMap<String, Clip>();
		var res = class_310.method_1551().method_1478().method_14486(id);
		if (res.isEmpty()) {
			return out;
		}
		JsonObject root;
		try (
			var r = new InputStreamReader(res.get().method_14482(), StandardCharsets.UTF_8)
		) {
			root = JsonParser.parseReader(r).getAsJsonObject();
		}
		var anims = root.getAsJsonObject("animations");
		for (var en : anims.entrySet()) {
			var an = en.getValue().getAsJsonObject();
			// Length in seconds is scaled by 20, defaulting to 20 when absent.
			double length = an.has("animation_length") ? an.get("animation_length").getAsDouble() * 20.0 : 20.0;
			var bones = new HashMap<String, BoneClip>();
			if (an.has("bones")) {
				for (var be : an.getAsJsonObject("bones").entrySet()) {
					var bo = be.getValue().getAsJsonObject();
					bones.put(
						be.getKey(),
						new BoneClip(
							tracks(bo.get("rotation")),
							tracks(bo.get("position")),
							tracks(bo.get("scale"))
						)
					);
				}
			}
			// The prefix is stripped, so "animation.nue.fly" becomes "fly" to match Kind names.
			out.put(
				en.getKey().startsWith(prefix) ? en.getKey().substring(prefix.length()) : en.getKey(),
				new Clip(length, bones)
			);
		}
		return out;
	}

	/**
	 * Returns one Track per axis, or null when the channel is absent so pose keeps defaults.
	 */
	private static Track[] tracks(JsonElement ch) {
		if (ch == null) {
			return null;
		}
		var pts = new ArrayList<double[]>();
		// A constant value becomes a single key at time 0.
		if (ch.isJsonArray() || ch.isJsonPrimitive()) {
			pts.add(prepend(0.0, vec(ch)));
		} else {
			for (var kf : ch.getAsJsonObject().entrySet()) {
				double kt;
				try {
					kt = Double.parseDouble(kf.getKey()) * 20.0;
				} catch (NumberFormatException ne) {
					// Keys that are not numbers are skipped.
					continue;
				}
				var val = kf.getValue();
				if (val.isJsonObject()) {
					var o = val.getAsJsonObject();
					// Object keyframes take vector, else post, else pre.
					val = o.has("vector") ? o.get("vector") : (o.has("post") ? o.get("post") : o.get("pre"));
				}
				if (val != null) {
					pts.add(prepend(kt, vec(val)));
				}
			}
		}
		// Sorted by time because Track.at scans in order and assumes ascending times.
		pts.sort(Comparator.comparingDouble(a -> a[0]));
		var outT = new Track[3];
		for (int k = 0; k < 3; k++) {
			var ts = new double[pts.size()];
			var vs = new double[pts.size()];
			for (int i = 0; i < pts.size(); i++) {
				ts[i] = pts.get(i)[0];
				vs[i] = pts.get(i)[1 + k];
			}
			outT[k] = new Track(ts, vs);
		}
		return outT;
	}

	private static double[] prepend(double t, double[] v) {
		return new double[] {t, v[0], v[1], v[2]};
	}

	/**
	 * A scalar fills all three axes; short arrays repeat the first element for missing ones.
	 */
	private static double[] vec(JsonElement e) {
		if (e.isJsonPrimitive()) {
			double d = num(e);
			return new double[] {d, d, d};
		}
		var a = e.getAsJsonArray();
		return new double[] {num(a.get(0)), num(a.get(a.size() > 1 ? 1 : 0)), num(a.get(a.size() > 2 ? 2 : 0))};
	}

	/**
	 * A value that cannot be read as a number counts as 0.
	 */
	private static double num(JsonElement e) {
		try {
			return e.getAsDouble();
		} catch (RuntimeException ex) {
			return 0.0;
		}
	}
}

/*
 * Parses one animation clip from a JSON object into timing, blend and easing settings plus
 * keyframe tracks, and samples those tracks by time. The constructor reads the top-level length
 * and loop, then the optional "quatero" object for priority, blend durations, first-person flags,
 * easings and aim names, then builds a Track for each root, listed bone, first-person and wrist
 * entry. Each Track keeps its keys sorted by time, and sample blends the two keys around a time
 * with the later key's easing. Easing names resolve through ease into functions of progress.
 */
package net.quatero.anim;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

/**
 * A parsed .animation.json clip plus the "quatero" extension block: blend and
 * fp-ramp settings, easings, and the set of aim keys.
 */
@Environment(EnvType.CLIENT)
public final class Clip {
	/** Bone ids a clip may animate besides "root". */
	public static final List<String> BONES = List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg");

	public final String id;
	/** ticks */
	public final float length;
	public final boolean loop;
	public final int priority;
	public final float in, out, outDelay, fpIn, fpDrop;
	public final boolean fpOvershoot;
	public final boolean fpPose, fpGrip;
	public final DoubleUnaryOperator inEase, outEase;

	/**
	 * Keyed by bone ids from BONES; "root" goes into rootRot and rootPos instead, so these maps
	 * never hold it.
	 */
	public final Map<String, Track> rot = new HashMap<>(), pos = new HashMap<>();
	public final Set<String> aim = new HashSet<>();
	/**
	 * Each stays null when its JSON entry is absent; hasFp and callers test for that.
	 */
	public Track rootRot, rootPos, fpRight, fpLeft, fpTool, wrist;

	Clip(String id, JsonObject j) {
		this.id = id;
		var hk = j.has("quatero") ? j.getAsJsonObject("quatero") : new JsonObject();
		// animation_length is multiplied by 20, so 1.5 gives 30 and a missing value gives 20.
		this.length = (float) (num(j, "animation_length", 1) * 20);
		JsonElement lp = j.get("loop");
		// Only a JSON boolean true enables looping; a missing value, a string or a number all give
		// false.
		this.loop = lp != null && lp.isJsonPrimitive() && lp.getAsJsonPrimitive().isBoolean() && lp.getAsBoolean();
		this.priority = (int) num(hk, "priority", 1);
		this.in = (float) num(hk, "in", 2);
		this.out = (float) num(hk, "out", 4);
		this.outDelay = (float) num(hk, "out_delay", 0);
		// Defaults to the in value read just above, so in must be assigned first.
		this.fpIn = (float) num(hk, "fp_in", in);
		this.fpDrop = (float) num(hk, "fp_drop", 0.90);
		this.fpOvershoot = hk.has("fp_overshoot") && hk.get("fp_overshoot").getAsBoolean();
		this.fpPose = hk.has("fp_pose") && hk.get("fp_pose").getAsBoolean();
		this.fpGrip = hk.has("fp_grip") && hk.get("fp_grip").getAsBoolean();
		this.inEase = ease(str(hk, "in_ease", "easeOutCubic"), hk.get("in_ease_args"));
		this.outEase = ease(str(hk, "out_ease", "easeInOutSine"), hk.get("out_ease_args"));
		// Aim entries must be strings; duplicates collapse in the set.
		if (hk.has("aim")) for (var e : hk.getAsJsonArray("aim")) aim.add(e.getAsString());

		if (j.has("bones")) {
			for (var be : j.getAsJsonObject("bones").entrySet()) {
				var b = be.getValue().getAsJsonObject();
				if (be.getKey().equals("root")) {
					if (b.has("rotation")) rootRot = track(b.get("rotation"), 3);
					if (b.has("position")) rootPos = track(b.get("position"), 3);
				} else if (BONES.contains(be.getKey())) {
					if (b.has("rotation")) rot.put(be.getKey(), track(b.get("rotation"), 3));
					if (b.has("position")) pos.put(be.getKey(), track(b.get("position"), 3));
				} else throw new IllegalArgumentException("unknown bone " + be.getKey());
			}
		}
		if (j.has("fp")) {
			var fp = j.getAsJsonObject("fp");
			// Arm tracks take 6 numbers per key, the tool track 3 and the wrist track 1; vec
			// throws on any other count.
			if (fp.has("right")) fpRight = track(fp.get("right"), 6);
			if (fp.has("left")) fpLeft = track(fp.get("left"), 6);
			if (fp.has("tool")) fpTool = track(fp.get("tool"), 3);
		}
		if (j.has("wrist")) wrist = track(j.get("wrist"), 1);
	}

	/**
	 * A tool track alone does not count.
	 */
	public boolean hasFp() {
		return fpRight != null || fpLeft != null;
	}

	private static double num(JsonObject j, String k, double def) {
		return j.has(k) ? j.get(k).getAsDouble() : def;
	}

	private static String str(JsonObject j, String k, String def) {
		return j.has(k) ? j.get(k).getAsString() : def;
	}

	private static Track track(JsonElement el, int n) {
		// A bare array is a constant track: one key at time 0 with identity easing.
		if (el.isJsonArray()) return new Track(new Key[]{new Key(0, vec(el.getAsJsonArray(), n), x -> x)});
		var keys = new ArrayList<Key>();
		for (var e : el.getAsJsonObject().entrySet()) {
			JsonElement v = e.getValue(); // a keyframe is either a vector or an object with vector/post/pre and an optional easing
			DoubleUnaryOperator easing = x -> x;
			if (v.isJsonObject()) {
				JsonObject kf = v.getAsJsonObject();
				if (kf.has("easing")) easing = ease(kf.get("easing").getAsString(), kf.get("easingArgs"));
				// "vector" wins over "post", which wins over "pre".
				v = kf.has("vector") ? kf.get("vector") : kf.has("post") ? kf.get("post") : kf.get("pre");
			}
			// The object key is the keyframe time; a non-numeric key makes Float.parseFloat throw.
			keys.add(new Key(Float.parseFloat(e.getKey()), vec(v.getAsJsonArray(), n), easing));
		}
		// JSON entry order is not numeric order, and sample depends on keys ascending by time.
		keys.sort((a, b) -> Float.compare(a.t, b.t));
		return new Track(keys.toArray(Key[]::new));
	}

	private static float[] vec(JsonArray a, int n) {
		if (a.size() != n) throw new IllegalArgumentException("expected " + n + " numbers: " + a);
		var v = new float[n];
		// A JSON null becomes NaN, marking a slot the track leaves alone.
		for (int i = 0; i < n; i++) v[i] = a.get(i).isJsonNull() ? Float.NaN : a.get(i).getAsFloat();
		return v;
	}

	/** Resolve a (possibly easeIn/easeInOut/easeOut-prefixed) Penner name, with optional {@code x} overshoot for the
	 *  back curves. */
	static DoubleUnaryOperator ease(String name, JsonElement args) {
		// Only the first element of args is read; the overshoot x is used by the Back curve alone.
		double x = args != null && args.isJsonArray() && !args.getAsJsonArray().isEmpty() ? args.getAsJsonArray().get(0).getAsDouble() : 1.70158;
		if (name.equals("linear")) return t -> t;
		// Holds 0 until progress reaches 1, then jumps.
		if (name.equals("step")) return t -> t < 1 ? 0 : 1;
		// "easeInOut" is tested before "easeIn" because the latter is a prefix of the former.
		String type = name.startsWith("easeInOut") ? "inout" : name.startsWith("easeIn") ? "in" : name.startsWith("easeOut") ? "out" : null;
		if (type == null) throw new IllegalArgumentException("unknown easing " + name);
		// The prefix length is cut off, so "easeInOutCubic" leaves "Cubic".
		DoubleUnaryOperator f = switch (name.substring(type.equals("inout") ? 9 : type.equals("in") ? 6 : 7)) {
			case "Sine" -> (DoubleUnaryOperator) t -> 1 - Math.cos(t * Math.PI / 2);
			case "Quad" -> t -> t * t;
			case "Cubic" -> t -> t * t * t;
			case "Quart" -> t -> t * t * t * t;
			case "Quint" -> t -> t * t * t * t * t;
			case "Expo" -> t -> t <= 0 ? 0 : Math.pow(2, 10 * t - 10);
			// With x = 1.70158, t = 1 gives 2.70158 - 1.70158 = 1, so the curve ends at 1 after
			// dipping below 0.
			case "Back" -> t -> (x + 1) * t * t * t - x * t * t;
			case "Elastic" -> t -> t <= 0 || t >= 1 ? t : -Math.pow(2, 10 * t - 10) * Math.sin((t * 10 - 10.75) * (2 * Math.PI / 3));
			default -> throw new IllegalArgumentException("unknown easing " + name);
		};
		return switch (type) {
			case "in" -> (DoubleUnaryOperator) t -> f.applyAsDouble(class_3532.method_15350(t, 0, 1));
			// Mirrors the curve: Quad at t = 0.5 gives 1 - 0.25 = 0.75.
			case "out" -> t -> 1 - f.applyAsDouble(1 - class_3532.method_15350(t, 0, 1));
			default -> t -> {
				t = class_3532.method_15350(t, 0, 1);
				// Each half is a scaled copy: Quad at t = 0.25 gives f(0.5)/2 = 0.125, and at 0.75
				// gives 1 - 0.125 = 0.875.
				return t < 0.5 ? f.applyAsDouble(2 * t) / 2 : 1 - f.applyAsDouble(2 - 2 * t) / 2;
			};
		};
	}

	/**
	 * The easing on a key shapes the segment that ends at that key.
	 */
	@Environment(EnvType.CLIENT)
	public record Key(float t, float[] v, DoubleUnaryOperator ease) {
	}

	/** n values per keyframe (NaN = slot this track doesn't drive). */
	@Environment(EnvType.CLIENT)
	public static final class Track {
		/**
		 * Ascending by time, as built by track.
		 */
		final Key[] keys;

		Track(Key[] keys) {
			this.keys = keys;
		}

		public int size() {
			return keys.length;
		}

		/** Sampled value, written into {@code out}; holds the first/last key outside the range. */
		public float[] sample(float t, float[] out) {
			// A single-key track, or a time at or before the first key, returns the first key's
			// values.
			if (t <= keys[0].t || keys.length == 1) return copy(keys[0].v, out);
			if (t >= keys[keys.length - 1].t) return copy(keys[keys.length - 1].v, out);
			// The scan stops at the first key not earlier than t; it stays in bounds because t is
			// below the last key's time here.
			int i = 1;
			while (keys[i].t < t) i++;
			var a = keys[i - 1];
			var b = keys[i];
			// For keys at 0 and 10 and t = 2.5, progress is 0.25 before easing.
			float e = (float) b.ease.applyAsDouble((t - a.t) / (b.t - a.t));
			// The length of out sets how many slots are written; a NaN slot in either key stays
			// NaN.
			for (int k = 0; k < out.length; k++) out[k] = a.v[k] + (b.v[k] - a.v[k]) * e;
			return out;
		}

		private static float[] copy(float[] v, float[] out) {
			// Copies out.length values, so out must not be longer than the key vectors.
			System.arraycopy(v, 0, out, 0, out.length);
			return out;
		}
	}
}

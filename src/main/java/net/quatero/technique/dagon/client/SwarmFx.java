/*
 * Client effects for fish swarms. CAST stamps the time each caster casts; swat() knocks fish loose
 * into FLUNG, where they fly a ballistic path and are removed with a spray 9 units later; TRAILS
 * holds recent centre positions of each SwarmEntity. tick() grows trails for swarms still in the
 * world, drains the rest, expires casts after 40 and lands flung fish. render() draws each trail
 * of three or more points as a tapering water tube, then the flung fish with the fish model in one
 * pass per texture.
 */
package net.quatero.technique.dagon.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.technique.dagon.SwarmEntity;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_761;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/** Fish swarm effects: cast, bite, swat, vanish, and swarm trails. */
@Environment(EnvType.CLIENT)
final class SwarmFx {
	private SwarmFx() {}

	/**
	 * Caster id to cast start; casting() counts under 12 units as mid-cast, and tick forgets
	 * entries after 40.
	 */
	static final Map<Integer, Double> CAST = new HashMap<>();

	@Environment(EnvType.CLIENT)
	record Flung(class_243 p, class_243 v, double start, float spin, int tex) {}

	static final List<Flung> FLUNG = new ArrayList<>();

	static void clear() { CAST.clear(); FLUNG.clear(); }

	/** Is this caster currently mid-cast? */
	static boolean casting(int id) {
		Double start = CAST.get(id);
		return start != null && ClientState.now() - start < 12;
	}

	static void cast(@Nullable class_1297 caster, class_243 at, class_243 d) {
		if (caster != null) CAST.put(caster.method_5628(), ClientState.now());
		// Effects start at the caster's palm anchor if there is a caster, else at the given point.
		class_243 from = caster != null ? TideAnchors.palm(caster, 1) : at;
		TideFx.splash(from.method_1019(d.method_1021(0.3)), 1f, false); // flash at the palm
		TideFx.airRing(from, 0.1f, 0.8f, 6, 0.8f); // shockwave at the palm
		Drops.burst(from, d.method_1021(0.3), TideDraw.q(14, 9, 5), 0.16f, 0.9f);
		TideFx.bubbles(from, TideDraw.q(8, 5, 3), 0.5f);
	}

	static void bite(@Nullable class_1297 swarm, class_243 at) { // occasional spray on connect
		if (TideFx.f() < 0.5f) TideFx.spray(at, new class_243(0, 0.05, 0), 2, 0.12f);
	}

	/** Knocks a few fish loose; they fly off and splash down later. */
	static void swat(@Nullable class_1297 swarm, class_243 at, int flung) {
		TideFx.splash(at, 1.3f, false);
		double now = ClientState.now();
		// At most 6 fish leave per swat; the textures alternate via i & 1.
		for (int i = 0; i < Math.min(6, flung); i++) {
			class_243 v = TideFx.dir().method_1021(0.25 + TideFx.f() * 0.2).method_1031(0, 0.2, 0);
			FLUNG.add(new Flung(at.method_1031(TideFx.g() * 0.2, TideFx.g() * 0.2, TideFx.g() * 0.2),
					v, now, (TideFx.f() - 0.5f) * 1.2f, i & 1));
		}
	}

	static void gone(@Nullable class_1297 swarm, class_243 at) {
		TideFx.spray(at, new class_243(0, 0.05, 0), TideDraw.q(10, 6, 3), 0.2f);
		TideFx.bubbles(at, TideDraw.q(6, 4, 2), 0.8f);
	}

	/** Recent centre positions per swarm, drawn as water tubes. */
	static final Map<Integer, List<class_243>> TRAILS = new HashMap<>();
	static final Map<Integer, Integer> TRAIL_GONE = new HashMap<>();

	static void tick(class_310 mc) {
		if (mc.field_1687 != null) {
			Set<Integer> seen = new HashSet<>();
			for (class_1297 e : mc.field_1687.method_18112()) {
				if (!(e instanceof SwarmEntity s) || s.method_31481()) continue;
				seen.add(e.method_5628());
				List<class_243> t = TRAILS.computeIfAbsent(e.method_5628(),
						k -> new ArrayList<>());
				class_243 head = e.method_19538().method_1031(0, e.method_17682() * 0.5, 0);
				// A point is added only when the head has moved more than 0.1 (squared distance
				// 0.01).
				if (t.isEmpty() || t.get(t.size() - 1).method_1025(head) > 0.01) t.add(head);
				while (t.size() > TideDraw.q(6, 5, 4)) t.remove(0);
				TRAIL_GONE.remove(e.method_5628());
				// Index size-2 is the point just behind the newest head.
				if (TideFx.f() < 0.6f && t.size() > 2) // bubbles dropped along the trail
					TideFx.bubbles(t.get(t.size() - 2), 1, 0.5f);
			}
			// Once a swarm is no longer seen, its trail drains one segment per tick
			// and is dropped after 12 ticks or when fewer than two points remain.
			for (Integer id : new ArrayList<>(TRAILS.keySet())) {
				if (seen.contains(id)) continue;
				// Counts ticks the swarm has been absent.
				int g = TRAIL_GONE.merge(id, 1, Integer::sum);
				List<class_243> t = TRAILS.get(id);
				if (!t.isEmpty()) t.remove(0);
				if (g > 12 || t.size() < 2) {
					TRAILS.remove(id); TRAIL_GONE.remove(id);
				}
			}
		}
		double now = ClientState.now();
		CAST.entrySet().removeIf(en -> now - en.getValue() > 40);
		FLUNG.removeIf(f -> {
			// A fish stays in the air for 9 units, then sprays where it lands and is removed.
			if (now - f.start < 9) return false;
			TideFx.spray(pos(f, now), new class_243(0, 0.02, 0), 3, 0.12f);
			return true;
		});
	}

	static class_243 pos(Flung f, double now) {
		double t = now - f.start;
		// Ballistic path p + v·t - 0.03·t²; at t = 9 the drop below the straight line is 2.43.
		return f.p.method_1019(f.v.method_1021(t)).method_1031(0, -0.03 * t * t, 0);
	}

	static void render(class_4587 ms, class_4184 cam, float td) {
		// One tapering water tube per swarm trail.
		if (!TRAILS.isEmpty()) {
			Matrix4f mat = ms.method_23760().method_23761();
			Matrix3f nm = ms.method_23760().method_23762();
			class_287 vc = WaterGl.begin(0, 3f, TideDraw.light(cam.method_19326()),
					td, mat, 1, true);
			double time = ClientState.time(td);
			for (List<class_243> t : TRAILS.values()) {
				int n = t.size();
				if (n < 3) continue;
				float[] w = new float[n], z0 = new float[n], z1 = new float[n], alpha = new float[n];
				for (int i = 0; i < n; i++) {
					// The newest point is last in the list, so k runs from 0 at the tail to 1 at
					// the swarm, widening the tube from 0.03 to 0.23.
					float k = (float) i / (n - 1);
					w[i] = 0.03f + 0.2f * k * k;
					alpha[i] = 0.6f;
					z0[i] = 0.08f + 0.35f * k * k;
					z1[i] = 0.10f;
				}
				// The radius ripples by ±18% as it travels along and around the tube.
				WaterMesh.tube(vc, mat, nm, cam.method_19326(), t, w, alpha,
						z0, z1, TideDraw.q(10, 8, 6), 0, (i, ang, sl, tt) ->
								1.0 + 0.18 * Math.sin(ang * 3 + sl * 4 - tt * 3),
						time / 20.0 * 6.0);
				TideClientState.tubeFrames++;
			}
			WaterGl.end(vc);
		}
		if (FLUNG.isEmpty()) return;
		class_310 mc = class_310.method_1551();
		BakedGeoModel model = FishDraw.model("tide_fish");
		// Without the fish model, flung fish are skipped.
		if (model == null) return;
		class_4597.class_4598 bufs = mc.method_22940().method_23000();
		double time = ClientState.time(td);
		class_243 camPos = cam.method_19326();

		// One pass per texture, each flushing its own render layer before the next.
		for (int t = 0; t < 2; t++) {
			class_1921 rt = class_1921.method_23578(
					FishDraw.tex(t == 0 ? "tide_fish_green" : "tide_fish_purple"));
			class_4588 buf = bufs.getBuffer(rt);
			for (Flung f : FLUNG) {
				if (f.tex() != t) continue;
				class_243 p = pos(f, time);
				final int light = class_761.method_23794(mc.field_1687,
						class_2338.method_49638(p));
				ms.method_22903();
				ms.method_22904(p.field_1352 - camPos.field_1352, p.field_1351 - camPos.field_1351,
						p.field_1350 - camPos.field_1350);
				FishDraw.face(ms, f.v.method_1029());
				// The fish is rolled by elapsed time times its spin rate.
				ms.method_22907(class_7833.field_40718.rotation(
						(float) ((time - f.start) * f.spin)));
				FishDraw.model(ms, buf, model, FishDraw.REST, light, 0xFFFFFFFF);
				ms.method_22909();
			}
			bufs.method_22994(rt);
		}
	}
}

package net.quatero.technique.sukuna.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.Easing;
import net.quatero.client.render.PostFx;
import net.quatero.technique.jogo.client.JogoLight;
import net.quatero.technique.okkotsu.client.CopyGl;
import net.quatero.technique.okkotsu.client.CopyMesh;

import org.jetbrains.annotations.Nullable;

// Fuga's client effects: simulated fire, smoke, ember and debris blobs, ground flames and the blast
// itself, all drawn through CopyGl/CopyMesh. Debris comes from broken blocks (debris) and tumbles as
// boxes that bounce off the ground and can leave smoke when they expire. Heat shimmer is handed to
// the post chain via PostFx.haze. Detail scales with PostFx.quality().
@Environment(EnvType.CLIENT)
final class FugaFire {

	private FugaFire() {}

	static final net.minecraft.class_5819 R = net.minecraft.class_5819.method_43047();

	static final float[] HOT = {1f, 0.96f, 0.84f};
	static final float[] ORANGE = {1f, 0.50f, 0.10f};
	static final float[] RED = {0.62f, 0.09f, 0.03f};
	static final float[] SOOT = {0.16f, 0.13f, 0.12f};
	static final float[] EMB_A = {1f, 0.8f, 0.4f};
	static final float[] EMB_B = {1f, 0.36f, 0.06f};

	/**
	 * Quality 2 takes hi, 1 takes mid, and any other value takes lo.
	 */
	static int pick(int lo, int mid, int hi) {
		return switch (PostFx.quality()) {
			case 2 -> hi;
			case 1 -> mid;
			default -> lo;
		};
	}

	static double time(float td) {
		return net.quatero.client.ClientState.time(td);
	}

	static net.minecraft.class_243 rnd(double s) {
		return new net.minecraft.class_243(R.method_43059() * s, R.method_43059() * s, R.method_43059() * s);
	}

	// ---------- dynamic lights, handed to JogoLight through its light source hook ----------
	private static final List<float[]> LIGHTS = new ArrayList<>();
	private static boolean hooked;

	/**
	 * Registers the drain callback only once, however often this is called.
	 */
	static void hook() {
		if (hooked) {
			return;
		}
		hooked = true;
		JogoLight.source(td -> {
			for (float[] l : LIGHTS) {
				JogoLight.add(new net.minecraft.class_243(l[0], l[1], l[2]), l[3], l[4], (int) l[5]);
			}
			// The queue is emptied after every drain, so lights must be re-added each frame they
			// should shine.
			LIGHTS.clear();
		});
	}

	static void light(net.minecraft.class_243 p, float radius, double intensity, int rgb) {
		// At most 12 lights queue between drains. Near-zero ones are ignored, and intensity is
		// clamped to 1.5, so the blast's 2.8 peak arrives as 1.5.
		if (intensity > 0.02 && LIGHTS.size() < 12) {
			LIGHTS.add(new float[] {(float) p.field_1352, (float) p.field_1351, (float) p.field_1350,
				radius, (float) Math.min(1.5, intensity), rgb});
		}
	}

	// Heat-shimmer bulges for the post chain; consumed and cleared by beforePost. Strength falls
	// off with distance; size is a fraction of screen height (world size / distance), so bulges
	// shrink with range.
	private static final List<float[]> HAZE = new ArrayList<>(); // {u, v, r, strength, tall}

	static void haze(net.minecraft.class_243 world, double size, double strength, float tall) {
		var mc = net.minecraft.class_310.method_1551();
		if (PostFx.quality() == 0 || mc.field_1773 == null || strength <= 0.02) {
			return;
		}
		double d = world.method_1022(mc.field_1773.method_19418().method_19326());
		if (d > 64) {
			return;
		}
		float[] uv = net.quatero.client.render.Fx.project(world);
		// Bulges whose centre projects more than 20% outside the screen are skipped. Slightly
		// offscreen ones still bend the edge.
		if (uv == null || uv[0] < -0.2f || uv[0] > 1.2f || uv[1] < -0.2f || uv[1] > 1.2f) {
			return;
		}
		// Screen-space radius is world size over distance, clamped to 0.05..0.55. Size 14 at 40
		// blocks gives 0.315. At 20 blocks it would be 0.63 and is clamped to 0.55.
		float r = (float) net.minecraft.class_3532.method_15350(size / Math.max(1.0, d) * 0.9, 0.05, 0.55);
		// Strength scales by 1 − d/64, floored at 0.2. At 32 blocks it is halved, and anything
		// shimmering near the 64 cutoff keeps a fifth.
		HAZE.add(new float[] {uv[0], uv[1], r, (float) (strength * net.minecraft.class_3532.method_15350(1.0 - d / 64.0, 0.2, 1.0)), tall});
	}

	// Copy the strongest heat sources into the free PostFx haze slots.
	static void beforePost() {
		if (HAZE.isEmpty()) {
			return;
		}
		// Strongest first, so the limited free slots go to the most visible shimmer. Whatever does
		// not fit this frame is dropped by the clear below.
		HAZE.sort((a, b) -> Float.compare(b[3], a[3]));
		int n = 0;
		for (int i = 0; i < 4 && n < HAZE.size(); i++) {
			float[] h = PostFx.haze[i];
			// A slot whose strength is still above 0.001 is in use, so it is left alone and only
			// unused slots are filled.
			if (h[3] > 0.001f) {
				continue;
			}
			float[] src = HAZE.get(n++);
			h[0] = src[0];
			h[1] = src[1];
			h[2] = src[2];
			h[3] = src[3];
			PostFx.hazeTall[i] = src[4];
		}
		HAZE.clear();
	}

	// ---------- simulated FX blobs (world-space) ----------
	static final int FIRE = 0;
	static final int CORE = 1;
	static final int SMOKE = 2;
	static final int EMBER = 3;
	static final int CHUNK = 4;

	@Environment(EnvType.CLIENT)
	static final class Blob {
		int kind;
		int age;
		int life;
		int rgb;
		double x, y, z;     // sim position (prev in px..)
		double px, py, pz;
		double vx, vy, vz;  // blocks / tick
		float r0;           // start radius
		float r1;           // end radius
		float heat;
		float alpha = 1f;
		float grav;         // embers + debris: gravity acceleration
		float drag = 0.95f;
		float buoy;         // per-tick upward accel (hot air rises)
		float sy = 1f;      // vertical squash of the rendered blob (flat = ground waves)
		float seed = FugaFire.R.method_43057() * 50f;
		float spin = (FugaFire.R.method_43057() - 0.5f) * 0.4f; // debris tumble rate
		boolean hug;        // keep the blob seated on the terrain under it (ground fire waves)
		boolean smokeAfter; // emit a small smoke puff when this blob expires

		/**
		 * Radius eases from r0 to r1 across the blob's life, and reaches r1 when t equals life.
		 */
		float radius(double t) {
			return (float) (r0 + (r1 - r0) * Easing.outCubic(t / life));
		}
	}

	static final List<Blob> BLOBS = new ArrayList<>();

	static Blob blob(int kind, net.minecraft.class_243 p, net.minecraft.class_243 v, float r0, float r1, int life) {
		// The blob cap follows quality. Removing index 0 shifts the whole list, but keeps spawn
		// order, so the oldest always goes first.
		int cap = pick(300, 600, 900);
		if (BLOBS.size() >= cap) {
			BLOBS.remove(0); // drop the oldest
		}
		Blob b = new Blob();
		b.kind = kind;
		b.x = b.px = p.field_1352;
		b.y = b.py = p.field_1351;
		b.z = b.pz = p.field_1350;
		b.vx = v.field_1352;
		b.vy = v.field_1351;
		b.vz = v.field_1350;
		b.r0 = r0;
		b.r1 = r1;
		// A life of at least 2 keeps age / life finite in radius() and in the render fades.
		b.life = Math.max(2, life);
		b.heat = 1f;
		BLOBS.add(b);
		return b;
	}

	static Blob fire(net.minecraft.class_243 p, net.minecraft.class_243 v, float r0, float r1, int life) {
		Blob b = blob(FIRE, p, v, r0, r1, life);
		b.drag = 0.90f;
		b.buoy = 0.006f;
		return b;
	}

	static Blob smoke(net.minecraft.class_243 p, net.minecraft.class_243 v, float r0, float r1, int life, int rgb, float alpha) {
		Blob b = blob(SMOKE, p, v, r0, r1, life);
		b.rgb = rgb;
		b.alpha = alpha;
		b.drag = 0.975f;
		b.buoy = 0.002f;
		return b;
	}

	static Blob ember(net.minecraft.class_243 p, net.minecraft.class_243 v, int life) {
		Blob b = blob(EMBER, p, v, 0.03f + R.method_43057() * 0.04f, 0.01f, life);
		b.drag = 0.94f;
		b.buoy = 0.004f;
		return b;
	}

	// ---------- ground fires: emitter points that burn for a while ----------
	@Environment(EnvType.CLIENT)
	static final class Flame {
		final net.minecraft.class_243 at;
		final int life;
		final int tongues;
		final float h;
		final float phase;
		final float w;
		int age;

		Flame(net.minecraft.class_243 at, int life, float h, float w) {
			this.at = at;
			this.life = life;
			this.h = h;
			this.w = w;
			this.tongues = 2 + R.method_43048(3);
			this.phase = R.method_43057() * 20f;
		}
	}

	static final List<Flame> FLAMES = new ArrayList<>();

	static void clear() {
		BLOBS.clear();
		FLAMES.clear();
		LIGHTS.clear();
		HAZE.clear();
	}

	static void tick() {
		var mc = net.minecraft.class_310.method_1551();
		if (mc.field_1687 == null) {
			clear();
			return;
		}
		// blobs integrate in world space; falling embers/debris bounce off solid ground
		List<Blob> extinguished = new ArrayList<>();
		// Each blob's previous position is saved before anything else, so pos() can interpolate
		// across this tick even for blobs that bounce or hug.
		for (var it = BLOBS.iterator(); it.hasNext(); ) {
			Blob b = it.next();
			b.px = b.x;
			b.py = b.y;
			b.pz = b.z;
			if (++b.age >= b.life) {
				it.remove();
				if (b.smokeAfter) {
					extinguished.add(b); // puffed after the loop, the list is being iterated
				}
				continue;
			}
			b.x += b.vx;
			b.y += b.vy;
			b.z += b.vz;
			b.vx *= b.drag;
			b.vz *= b.drag;
			// Position moved with the old velocity first. Then drag damps all three axes, gravity
			// is subtracted and buoyancy added vertically, so a blob with neither settles to zero
			// vertical speed.
			b.vy = b.vy * b.drag - b.grav + b.buoy;
			if (b.hug) {
				// stay seated ON the terrain: follow the surface under the blob
				var g = net.quatero.client.render.GroundFx.at(new net.minecraft.class_243(b.x, b.y + 1.5, b.z), 4.5);
				if (g != null) {
					// py is set too, so hugging blobs do not interpolate vertically between
					// surface heights. The 0.4 × radius × squash lift keeps the flattened blob
					// resting on the surface rather than cut by it.
					b.y = b.py = g.field_1351 + b.radius(b.age) * 0.4f * b.sy;
				}
			}
			// Only chunks, and embers given gravity, bounce. Rising or weightless blobs pass
			// through blocks.
			boolean collides = b.kind == CHUNK || (b.kind == EMBER && b.grav > 0f);
			if (collides && b.vy < 0) {
				// Probes the block under the blob's bottom, taken as y minus the start radius. A
				// non-empty collision shape reverses a quarter of the fall speed and halves
				// sideways speed and spin.
				var bp = net.minecraft.class_2338.method_49637(b.x, b.y - b.r0, b.z);
				if (!mc.field_1687.method_8320(bp).method_26220(mc.field_1687, bp).method_1110()) {
					b.vy *= -0.25;
					b.vx *= 0.5;
					b.vz *= 0.5;
					b.spin *= 0.5f;
					b.y = b.py; // step back out of the block instead of phasing in
				}
			}
		}
		// expired blobs marked smokeAfter leave a smoke puff behind
		for (Blob b : extinguished) {
			smoke(new net.minecraft.class_243(b.x, b.y, b.z),
				new net.minecraft.class_243(b.vx * 0.5, 0.06, b.vz * 0.5), b.r1 * 0.8f, b.r1 * 1.8f,
				40 + R.method_43048(20), 0x2C2522, 0.5f);
		}

		for (var it = FLAMES.iterator(); it.hasNext(); ) {
			Flame f = it.next();
			if (++f.age >= f.life) {
				it.remove();
				continue;
			}
			double env = Easing.life((double) f.age / f.life, 0.08, 0.40);
			if (R.method_43057() < 0.18 * env) { // glowing sparks spit upward and drift
				ember(f.at.method_1019(rnd(0.25)).method_1031(0, f.h * 0.5, 0),
					new net.minecraft.class_243(R.method_43059() * 0.01, 0.05 + R.method_43057() * 0.04, R.method_43059() * 0.01),
					26 + R.method_43048(14));
			}
			if (R.method_43057() < 0.07 * env) { // rising smoke plumes
				smoke(f.at.method_1031(0, f.h * 0.9, 0), new net.minecraft.class_243(0, 0.07, 0),
					0.4f, 1.4f, 50 + R.method_43048(20), 0x2A2422, 0.45f);
			}
		}
	}

	// ---------- render ----------
	static void render(float td) {
		if (BLOBS.isEmpty() && FLAMES.isEmpty()) {
			return;
		}
		net.minecraft.class_243 cp = CopyGl.cam();
		double now = time(td);
		List<Blob> smoke = new ArrayList<>();
		List<Blob> chunks = new ArrayList<>();
		List<Blob> fire = new ArrayList<>();
		List<Blob> core = new ArrayList<>();
		List<Blob> ember = new ArrayList<>();
		// Any kind other than SMOKE, FIRE, CORE or CHUNK is drawn as an ember.
		for (Blob b : BLOBS) {
			(switch (b.kind) {
				case SMOKE -> smoke;
				case FIRE -> fire;
				case CORE -> core;
				case CHUNK -> chunks;
				default -> ember;
			}).add(b);
		}

		// ejected blocks: tumbling boxes
		if (!chunks.isEmpty()) {
			CopyMesh m = CopyGl.begin(6, false, SOOT, SOOT, cp);
			for (Blob b : chunks) {
				double t = b.age + td;
				net.minecraft.class_243 p = pos(b, td);
				float s = b.r0;
				m.rgb(b.rgb, 1f);
				m.boxRot(p, s, s * 0.7, s * 0.85, b.seed + b.spin * t, b.seed * 0.7 + b.spin * t * 0.8, b.seed * 0.3);
			}
			CopyGl.end(m);
		}

		// smoke: puffs painted farthest-first
		if (!smoke.isEmpty()) {
			sortFar(smoke, cp, td);
			int sm1 = pick(5, 6, 7);
			int sm2 = pick(8, 9, 11);
			CopyMesh m = CopyGl.begin(7, false, SOOT, SOOT, cp);
			for (Blob b : smoke) {
				double age = b.age + td;
				double t = age / b.life;
				net.minecraft.class_243 p = pos(b, td);
				float r = b.radius(age);
				double a = b.alpha * Easing.life(t, 0.12, 0.5) * nearFade(p, r, cp);
				if (a < 0.01) {
					continue;
				}
				m.rgb(b.rgb, (float) a);
				m.ellipsoid(p, r, r * 0.85f * b.sy, r, sm1, sm2, 0.35f, (float) (now * 0.02 + b.seed));
			}
			CopyGl.end(m);
		}

		// ground fires: a glowing bed plus tube tongues, one mesh
		if (!FLAMES.isEmpty()) {
			CopyMesh m = CopyGl.begin(8, false, ORANGE, RED, cp);
			for (Flame f : FLAMES) {
				renderFlame(m, f, td, now, cp);
			}
			CopyGl.end(m);
		}

		// fire blobs, farthest-first
		if (!fire.isEmpty()) {
			sortFar(fire, cp, td);
			int fh1 = pick(6, 7, 9);
			int fh2 = pick(9, 11, 13);
			CopyMesh m = CopyGl.begin(8, false, ORANGE, RED, cp);
			for (Blob b : fire) {
				double age = b.age + td;
				double t = age / b.life;
				net.minecraft.class_243 p = pos(b, td);
				float r = b.radius(age);
				double a = b.alpha * Easing.life(t, 0.08, 0.55) * nearFade(p, r, cp);
				if (a < 0.01) {
					continue;
				}
				m.param((float) (b.heat * (1 - 0.6 * t)), 1f, 0f, (float) a);
				m.ellipsoid(p, r, r * b.sy, r, fh1, fh2, 0.5f, (float) (now * 0.06 + b.seed));
			}
			CopyGl.end(m);
		}

		// core: a bright expanding sphere that fades out
		if (!core.isEmpty()) {
			CopyMesh m = CopyGl.begin(1, true, HOT, ORANGE, cp);
			for (Blob b : core) {
				double age = b.age + td;
				double t = age / b.life;
				net.minecraft.class_243 p = pos(b, td);
				float r = b.radius(age);
				m.param(1f, 0f, 0f, (float) ((1 - Easing.inCubic(t)) * 0.85 * nearFade(p, r, cp)));
				m.sphere(p, r, pick(6, 8, 10), pick(9, 12, 14), 0.35f, (float) (now * 0.1));
			}
			CopyGl.end(m);
		}

		// embers: tiny hot icosahedra, skipped right at the camera
		if (!ember.isEmpty()) {
			CopyMesh m = CopyGl.begin(1, true, EMB_A, EMB_B, cp);
			for (Blob b : ember) {
				double t = (b.age + td) / b.life;
				net.minecraft.class_243 p = pos(b, td);
				// 2.5 is a squared distance, so embers within about 1.6 blocks of the camera are
				// not drawn.
				if (p.method_1025(cp) < 2.5) {
					continue;
				}
				m.param(1f, 0f, 0f, (float) (1 - Easing.inCubic(t)));
				m.ico(p, b.r0 * (float) (1 - 0.5 * t));
			}
			CopyGl.end(m);
		}
	}

	static net.minecraft.class_243 pos(Blob b, float td) {
		return new net.minecraft.class_243(net.minecraft.class_3532.method_16436(td, b.px, b.x),
			net.minecraft.class_3532.method_16436(td, b.py, b.y), net.minecraft.class_3532.method_16436(td, b.pz, b.z));
	}

	/**
	 * Farthest-first ordering by interpolated position, so nearer translucent puffs are painted
	 * over farther ones.
	 */
	static void sortFar(List<Blob> l, net.minecraft.class_243 cp, float td) {
		l.sort((a, b) -> Double.compare(pos(b, td).method_1025(cp), pos(a, td).method_1025(cp)));
	}

	/**
	 * Fade factor from the camera distance between r × 0.9 and r × 1.8 + 1. For r = 2 the
	 * transition spans 1.8 to 4.6 blocks, so shapes the camera sits in are faded.
	 */
	static double nearFade(net.minecraft.class_243 p, float r, net.minecraft.class_243 cp) {
		return Easing.prog(p.method_1022(cp), r * 0.9, r * 1.8 + 1.0);
	}

	static void renderFlame(CopyMesh m, Flame f, float td, double now, net.minecraft.class_243 cp) {
		double env = Easing.life((double) (f.age + td) / f.life, 0.08, 0.4);
		// Flames are skipped while their envelope is near zero, or beyond 80 blocks (6400
		// squared).
		if (env < 0.02 || f.at.method_1025(cp) > 6400) {
			return;
		}
		double base = nearFade(f.at.method_1031(0, f.h * 0.4, 0), f.h * 0.6f, cp);
		m.param(0.8f, 1f, 0f, (float) (0.9 * env * base));
		m.ellipsoid(f.at.method_1031(0, 0.12, 0), f.w * 1.2f, f.w * 0.5f, f.w * 1.2f,
			pick(5, 6, 7), pick(8, 10, 12), 0.5f, (float) (now * 0.07 + f.phase)); // the coal bed
		int segs = 6;
		for (int j = 0; j < f.tongues; j++) {
			double a = f.phase + j * 2.1;
			double flick = 0.75 + 0.25 * Math.sin(now * 0.9 + a) * Math.sin(now * 0.37 + a * 1.7);
			// Tongue 0 is the full-height centre tongue. The others reach 0.55–0.85 of the height,
			// and flicker and the envelope shrink all of them.
			double th = f.h * (j == 0 ? 1.0 : 0.55 + 0.3 * Math.sin(a)) * flick * (0.4 + 0.6 * env);
			// Only tongues after the first are pushed out to 0.45 of the width, at angles 2.1
			// radians apart.
			double ox = Math.cos(a) * f.w * 0.45 * (j == 0 ? 0 : 1), oz = Math.sin(a) * f.w * 0.45 * (j == 0 ? 0 : 1);
			net.minecraft.class_243[] pts = new net.minecraft.class_243[segs];
			float[] rs = new float[segs];
			for (int k = 0; k < segs; k++) {
				double u = (double) k / (segs - 1);
				pts[k] = f.at.method_1031(ox + Math.sin(now * 0.55 + a + u * 2.4) * 0.3 * u * u + Math.sin(now * 1.3 + a * 2 + u * 5) * 0.06 * u,
					0.05 + th * u, oz + Math.cos(now * 0.47 + a * 1.3 + u * 2) * 0.26 * u * u);
				// The radius tapers to the tip but keeps 0.02, so the tube never closes to a
				// point. Side tongues are 75% as thick.
				rs[k] = (float) (f.w * 0.75 * Math.pow(1 - u, 0.6) * (j == 0 ? 1.0 : 0.75) + 0.02);
			}
			m.param(0.86f, 0f, 0f, (float) (0.95 * env * base));
			m.tube(pts, rs, pick(7, 9, 11), false);
		}
	}

	// ---------- the fuga blast ----------
	@Environment(EnvType.CLIENT)
	static final class Boom {
		final net.minecraft.class_243 pos, base;
		@Nullable
		final net.minecraft.class_243 ground;
		final net.minecraft.class_243[] lobes = new net.minecraft.class_243[16];
		final net.minecraft.class_243[] inner = new net.minecraft.class_243[8];
		final float[] lobeR = new float[16];
		final float[] innerR = new float[8];
		int age;

		Boom(net.minecraft.class_243 pos, @Nullable net.minecraft.class_243 ground, net.minecraft.class_243 base) {
			this.pos = pos;
			this.ground = ground;
			this.base = base;
			// Every new Boom becomes the detonation that debris() steers chunks away from.
			lastBoom = pos;
			lastBoomAt = time(0);
			for (int i = 0; i < lobes.length; i++) {
				// Lobe directions lean upward but may dip slightly below horizontal. A near-zero
				// draw falls back to UP instead of normalising a zero vector.
				var d = new net.minecraft.class_243(R.method_43059(), Math.abs(R.method_43059()) * 0.8 - 0.05, R.method_43059());
				lobes[i] = d.method_1027() < 1e-4 ? UP : d.method_1029();
				lobeR[i] = 2.4f + R.method_43057() * 1.4f;
			}
			for (int i = 0; i < inner.length; i++) {
				var d = new net.minecraft.class_243(R.method_43059(), Math.abs(R.method_43059()) * 0.6, R.method_43059());
				inner[i] = d.method_1027() < 1e-4 ? UP : d.method_1029();
				innerR[i] = 1.8f + R.method_43057() * 0.8f;
			}
			blob(CORE, pos, net.minecraft.class_243.field_1353, 1f, 4.5f, 7);
			// hungry ground fires lick outward along the terrain
			if (ground != null) {
				wave(ground, pick(28, 40, 56), 1.0, 1f);
			}
			// dark debris chunks thrown out of the crater on a ballistic arc
			var src = ground != null ? ground.method_1031(0, 0.3, 0) : pos;
			for (int i = 0, n = pick(16, 26, 38); i < n; i++) {
				// Chunks start 1.2 blocks out on a random horizontal heading, and get an outward
				// speed of 0.25–0.7 plus an upward kick of 0.45–1.0.
				var dir = new net.minecraft.class_243(R.method_43059(), 0, R.method_43059()).method_1029();
				var c = blob(CHUNK, src.method_1019(dir.method_1021(1.2)),
					dir.method_1021(0.25 + R.method_43058() * 0.45).method_1031(0, 0.45 + R.method_43058() * 0.55, 0),
					0.12f + R.method_43057() * 0.24f, 0f, 80 + R.method_43048(40));
				c.grav = 0.05f;
				c.drag = 0.985f;
				c.buoy = 0f;
				c.rgb = new int[] {0x2B211C, 0x3E3029, 0x5A4632, 0x1C1714, 0xA8441A}[R.method_43048(5)];
			}
			for (int i = 0, n = pick(40, 64, 96); i < n; i++) {
				var e = ember(pos, new net.minecraft.class_243(R.method_43059(), Math.abs(R.method_43059()) * 0.9 + 0.2,
					R.method_43059()).method_1029().method_1021(0.4 + R.method_43058() * 0.6), 22 + R.method_43048(24));
				e.grav = 0.012f;
				e.buoy = 0f;
				e.drag = 0.93f;
			}
		}

		void wave(net.minecraft.class_243 g, int n, double speed, float scale) {
			for (int i = 0; i < n; i++) {
				// Evenly spaced headings around the circle, each jittered by up to 0.25 radians so
				// the ring is not regular.
				double a = i * Math.PI * 2 / n + R.method_43058() * 0.25;
				var dir = new net.minecraft.class_243(Math.cos(a), 0, Math.sin(a));
				var f = fire(g.method_1019(dir.method_1021(1.8)).method_1031(0, 0.6, 0),
					dir.method_1021(speed * (0.85 + R.method_43058() * 0.35)),
					(1.2f + R.method_43057() * 0.4f) * scale, (2.6f + R.method_43057() * 0.7f) * scale,
					22 + R.method_43048(9));
				f.sy = 0.6f; // flattened so the wave reads as a low ring of fire
				f.hug = true;
				f.drag = 0.885f;
				f.buoy = 0f;
				// Every third fire blob leaves smoke, and every second heading also gets its own
				// ground-hugging smoke puff.
				f.smokeAfter = i % 3 == 0; // the wave runs out and lingers as smoke
				f.alpha = 0.92f;
				f.heat = 0.95f;
				if (i % 2 == 0) {
					var s = smoke(g.method_1019(dir.method_1021(1.4)).method_1031(0, 0.8, 0),
						dir.method_1021(speed * (0.7 + R.method_43058() * 0.2)), 1.4f * scale, 3.8f * scale,
						44 + R.method_43048(14), 0x5C4A3E, 0.6f);
					s.sy = 0.7f;
					s.hug = true;
					s.drag = 0.9f;
				}
			}
		}

		/**
		 * Timeline by age: second wave at 3, sounds at 9 and 24, column fire 3–33, smoke 6–169,
		 * high cloud 12–109, sparks below 12. Returns false from age 260 on.
		 */
		boolean tick() {
			age++;
			var mc = net.minecraft.class_310.method_1551();
			// second, slower wave a beat behind the first
			if (age == 3 && ground != null) {
				wave(ground, pick(14, 20, 28), 0.75, 0.85f);
			}
			// detonation sounds
			if (mc.field_1687 != null && (age == 9 || age == 24)) {
				mc.field_1687.method_8486(pos.field_1352, pos.field_1351, pos.field_1350,
					age == 9 ? net.minecraft.class_3417.field_15152 : net.minecraft.class_3417.field_14865,
					net.minecraft.class_3419.field_15248, age == 9 ? 3.5f : 2.5f, age == 9 ? 0.4f : 0.5f, true);
			}
			// fire rising up the column above the base
			if (age >= 3 && age < 34 && age % 2 == 0) {
				for (int i = 0, n = pick(2, 3, 4); i < n; i++) {
					double h = R.method_43058() * 12 * Easing.prog(age, 3, 10); // reach ramps up over the first ticks
					fire(base.method_1019(rnd(0.9)).method_1031(0, h, 0),
						new net.minecraft.class_243(R.method_43059() * 0.05, 0.16, R.method_43059() * 0.05),
						1.0f, 2.2f, 14 + R.method_43048(7)).smokeAfter = true;
				}
			}
			// smoke from the fires, warm-tinted at first, then grey-black
			if (age >= 6 && age < 170 && age % 2 == 0) {
				for (int i = 0, n = pick(1, 2, 3); i < n; i++) {
					// The smoke footprint widens until age 60. 0.8 + 60 × 0.015 gives 1.7 blocks.
					double w = 0.8 + Math.min(age, 60) * 0.015;
					smoke(base.method_1031(R.method_43059() * w, 1.5 + R.method_43058() * 2 + Math.min(age, 40) * 0.18, R.method_43059() * w),
						new net.minecraft.class_243(R.method_43059() * 0.012, 0.16 + R.method_43058() * 0.06, R.method_43059() * 0.012),
						1.5f + R.method_43057() * 0.6f, 3.6f + R.method_43057() * 1.4f, 70 + R.method_43048(30),
						age < 34 ? 0x5A3624 : 0x2C2522, 0.72f);
				}
			}
			// high smoke cloud: puffs spawned on a widening ring above the base, drifting outward
			if (age >= 12 && age < 110 && age % 2 == 0) {
				for (int i = 0, n = pick(2, 3, 4); i < n; i++) {
					double y0 = 13 + Math.min(age, 70) * 0.11; // local start height
					double span = 2.0 + Math.min(age, 80) * 0.07;
					// Height climbs to 13 + 70 × 0.11 = 20.7 and the ring widens to 2 + 80 × 0.07
					// = 7.6. Vertical speed is 0.02 − 0.03 × rr/span, so a puff at exactly the
					// span sinks at 0.01 per tick and inner puffs rise a little.
					double a = R.method_43058() * Math.PI * 2, rr = span * (0.55 + R.method_43058() * 0.6);
					var s = smoke(base.method_1019(new net.minecraft.class_243(Math.cos(a), 0, Math.sin(a)).method_1021(rr)).method_1031(0, y0 + R.method_43059() * 0.8, 0),
						new net.minecraft.class_243(Math.cos(a), 0, Math.sin(a)).method_1021(0.05 + R.method_43058() * 0.04).method_1031(0, 0.02 - 0.03 * rr / Math.max(1, span), 0),
						2.2f + R.method_43057() * 0.8f, 4.6f + R.method_43057() * 1.6f, 110 + R.method_43048(50),
						age < 40 ? 0x6A3C24 : 0x302824, 0.78f);
					s.sy = 0.7f;
					s.buoy = 0.0008f;
				}
			}
			// sparks spit from the young fireball
			if (age < 12) {
				for (int i = 0, n = pick(4, 6, 9); i < n; i++) {
					var d = new net.minecraft.class_243(R.method_43059(), Math.abs(R.method_43059()) * 0.8 + 0.3, R.method_43059()).method_1029();
					var e = ember(pos.method_1019(rnd(1.2)), d.method_1021(0.3 + R.method_43058() * 0.45), 20 + R.method_43048(20));
					e.grav = 0.01f;
					e.buoy = 0f;
				}
			}
			return age < 260;
		}

		void render(float td) {
			double t = age + td;
			net.minecraft.class_243 cp = CopyGl.cam();
			// detonation: expands over the first 7 ticks. The plume outlives the sphere.
			double det = Easing.outCubic(Easing.prog(t, 0, 7));
			int s1 = pick(8, 10, 12), s2 = pick(12, 14, 18);
			// flame tube (one smoothly bent column) rising from the base
			if (t >= 3 && t < 60) {
				// The column grows to 16 blocks between t = 3 and 11. It fades over 28–60, and the
				// outer plume uses radii 1.4 times the inner tube's.
				double len = 16 * Easing.outExpo(Easing.prog(t, 3, 11));
				double fade = 1 - Easing.inCubic(Easing.prog(t, 28, 60));
				double w = 0.6 + 0.4 * Easing.prog(t, 3, 10);
				int n = 11;
				net.minecraft.class_243[] pts = new net.minecraft.class_243[n];
				float[] rs = new float[n], rs2 = new float[n];
				for (int j = 0; j < n; j++) {
					double f = j / (double) (n - 1);
					pts[j] = base.method_1031(Math.sin(j * 0.9 + t * 0.35) * 0.45 * f, len * f,
						Math.cos(j * 0.7 + t * 0.3) * 0.45 * f);
					rs[j] = (float) ((2.7 - 1.3 * f) * (0.88 + 0.12 * Math.sin(t * 0.5 + j)) * w);
					rs2[j] = rs[j] * 1.4f;
				}
				double tipFade = nearFade(base.method_1031(0, len * 0.5, 0), (float) (len * 0.4), cp);
				var m = CopyGl.begin(8, false, ORANGE, RED, base);
				m.param((float) (0.62 - 0.32 * Easing.prog(t, 10, 50)), 0f, 0f, (float) (0.78 * fade * tipFade)); // outer plume
				m.tube(pts, rs2, pick(12, 14, 18), false);
				m.param((float) (0.97 - 0.4 * Easing.prog(t, 10, 50)), 0f, 0f, (float) (fade * tipFade)); // inner tube
				m.tube(pts, rs, pick(12, 14, 18), false);
				m.param((float) (0.78 - 0.4 * Easing.prog(t, 10, 56)), 1f, 0f, (float) (fade * tipFade)); // hot mushroom cap
				m.ellipsoid(pts[n - 1].method_1031(0, 0.8 + t * 0.07, 0), (float) (3.8 * w), (float) (2.1 * w), (float) (3.8 * w),
					s1, s2, 0.6f, (float) (t * 0.05));
				CopyGl.end(m);
			}
			// the fireball: outer lobes, an inner layer and a bright core sphere
			if (t < 42) {
				double fade = 1 - Easing.prog(t, 18, 42);
				// Only the first 10, 13 or 16 of the 16 lobe directions are drawn, depending on
				// quality.
				int nl = pick(10, 13, 16);
				var m = CopyGl.begin(8, false, ORANGE, RED, pos);
				var cen = new net.minecraft.class_243(0, t * 0.11, 0); // the fireball drifts up as it lives
				for (int i = 0; i < nl; i++) {
					double jig = t * 0.025 + i;
					var d = lobes[i].method_1031(Math.sin(jig) * 0.18, 0, Math.cos(jig) * 0.18).method_1029();
					var p = pos.method_1019(d.method_1021(2.9 * det * (1 + 0.15 * Easing.prog(t, 7, 40)))).method_1019(cen);
					float r = (float) (lobeR[i] * det * (1 + 0.25 * Easing.prog(t, 7, 40)) * (1 + 0.1 * Math.sin(t * 0.45 + i * 1.7)));
					m.param((float) (0.74 - 0.5 * Easing.prog(t, 5, 38)), 1f, 0f, (float) (fade * 0.95 * nearFade(p, r, cp)));
					m.sphere(p, r, s1, s2, 0.6f, (float) (t * 0.06 + i * 3));
				}
				for (int i = 0; i < inner.length; i++) {
					var p = pos.method_1019(inner[i].method_1021(1.6 * det)).method_1019(cen.method_1021(0.9));
					float r = (float) (innerR[i] * det * (1 + 0.12 * Math.sin(t * 0.6 + i)));
					m.param((float) (0.9 - 0.45 * Easing.prog(t, 4, 34)), 1f, 0f, (float) (fade * nearFade(p, r, cp)));
					m.sphere(p, r, s1, s2, 0.5f, (float) (t * 0.08 + i * 5));
				}
				float rc = (float) (3.6 * det);
				var pc = pos.method_1019(cen.method_1021(0.8));
				m.param((float) (0.99 - 0.45 * Easing.prog(t, 3, 30)), 1f, 0f, (float) (fade * nearFade(pc, rc, cp)));
				m.sphere(pc, rc, s1, s2, 0.45f, (float) (t * 0.07));
				CopyGl.end(m);
			}
			// dynamic blast light: bright at first, then a long slow fade
			light(pos, 24f, 2.2 * (1 - Easing.prog(t, 0, 36)) + 0.6 * (1 - Easing.prog(t, 36, 70)), 0xFF8A3A);
			// heat shimmer above the blast and over the ground
			if (t < 110) {
				// Shimmer lasts until t = 110. The blast haze fades over 40–110, and the ground
				// haze, only when a ground point exists, fades over 20–60.
				haze(pos.method_1031(0, 4, 0), 14, 0.95 * (1 - Easing.prog(t, 40, 110)), 1.5f);
				if (ground != null) {
					haze(ground.method_1031(0, 1.2, 0), 10, 0.6 * (1 - Easing.prog(t, 20, 60)), 0.6f);
				}
			}
		}
	}

	private static double lastBoomAt = -1e9;

	// counts of debris blocks received and of chunks spawned from them
	static int debrisIn, debrisOut;

	// Spawns tumbling chunks for a sample of the given packed block positions and block state ids.
	static void debris(long[] packed, int[] states) {
		var mc = net.minecraft.class_310.method_1551();
		if (mc.field_1687 == null) {
			return;
		}
		debrisIn += packed.length;
		double t = time(0);
		// Only a detonation whose time() stamp is less than 40 behind the current one steers the
		// debris. Boom's constructor sets the stamp. Before any Boom, lastBoom is null and the
		// directions are random.
		net.minecraft.class_243 boom = lastBoom != null && t - lastBoomAt < 40 ? lastBoom : null;
		int cap = pick(50, 90, 140);
		// Sample every stride-th position so the chunk count stays near the cap. For example, 500
		// blocks with a cap of 90 give a stride of 5, so indexes 0, 5, …, 495 make 100 chunks. The
		// stride floors, so the count can run a little over the cap. Up to the cap, every block
		// gets a chunk.
		int stride = Math.max(1, packed.length / cap);
		for (int k = 0; k < packed.length; k += stride) {
			var bp = net.minecraft.class_2338.method_10092(packed[k]);
			var bc = net.minecraft.class_243.method_24953(bp);
			// horizontal ejection away from a recent detonation (random otherwise), with an upward
			// arc; blocks closer to the detonation fly faster
			var away = boom == null ? new net.minecraft.class_243(R.method_43059(), 0, R.method_43059()) : bc.method_1020(boom);
			var dir = new net.minecraft.class_243(away.field_1352, 0, away.field_1350);
			dir = dir.method_1027() < 1e-4 ? new net.minecraft.class_243(R.method_43059(), 0, R.method_43059()).method_1029() : dir.method_1029();
			// Closeness factor, falling to 0 at 12 blocks from the detonation and clamped to
			// 0.15..1. At 6 blocks it is 0.5. It scales both the outward and the upward speed.
			double radial = boom == null ? 0.5 : net.minecraft.class_3532.method_15350(1 - bc.method_1022(boom) / 12.0, 0.15, 1.0);
			var vel = dir.method_1021((0.25 + R.method_43058() * 0.45) * (0.6 + radial)).method_1019(rnd(0.05))
				.method_1031(0, 0.42 + R.method_43058() * 0.5 * (0.5 + radial), 0);
			float sz = 0.16f + R.method_43057() * 0.26f;
			var b = blob(CHUNK, bc.method_1019(rnd(0.2)), vel, sz, 0f, 70 + R.method_43048(70));
			b.grav = 0.05f;
			b.drag = 0.985f;
			b.buoy = 0f;
			int rgb;
			try {
				// states is read at the same index as packed. A RuntimeException from the colour
				// lookup falls back to a fixed brown instead of dropping the chunk.
				rgb = net.minecraft.class_2248.method_9531(states[k]).method_26205(mc.field_1687, bp).field_16011;
			} catch (RuntimeException ignored) {
				rgb = 0x5A4632;
			}
			// one in four chunks comes out glowing: it leaves smoke when it expires and sometimes
			// a lick of fire
			boolean smoky = R.method_43048(4) == 0;
			// Glowing chunks start somewhere in the first 40% of an orange-to-dark blend. The
			// others are the block colour darkened 35–65% toward near-black.
			b.rgb = smoky ? lerp(0xC8501E, 0x3A1A10, R.method_43057() * 0.4f) : lerp(rgb, 0x1C1714, 0.35f + R.method_43057() * 0.3f);
			b.smokeAfter = smoky;
			debrisOut++;
			// Half of the glowing chunks, one in eight overall, also shed a short fire blob at the
			// block centre.
			if (smoky && R.method_43048(2) == 0) {
				fire(bc, vel.method_1021(0.6), 0.35f, 0.7f, 10 + R.method_43048(6)).heat = 0.8f;
			}
		}
	}

	/**
	 * Per-channel linear blend of two 0xRRGGBB colours, truncated to whole values. t = 0 returns
	 * a. With t = 0.4, red 0xC8 (200) toward 0x3A (58) gives 143.
	 */
	static int lerp(int a, int b, float t) {
		int ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
		return (int) (ar + ((b >> 16 & 0xFF) - ar) * t) << 16 | (int) (ag + ((b >> 8 & 0xFF) - ag) * t) << 8
			| (int) (ab + ((b & 0xFF) - ab) * t);
	}

	@Nullable
	private static net.minecraft.class_243 lastBoom;

	static final net.minecraft.class_243 UP = new net.minecraft.class_243(0, 1, 0);
}

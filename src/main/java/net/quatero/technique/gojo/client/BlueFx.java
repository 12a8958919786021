package net.quatero.technique.gojo.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.Sfx;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.gojo.BlueOrbEntity;
import net.quatero.technique.gojo.GojoSounds;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import net.quatero.technique.gojo.GojoNet;

/**
 * Client-side visuals for Blue: signs, charges, the orbs, pinch lenses and
 * collapse bursts.
 */
@Environment(EnvType.CLIENT)
final class BlueFx {
	private BlueFx() {}

	static final class_2960 RING = Draw.tex("fx/blue_ring"), ARC = Draw.tex("fx/blue_arc"),
			FLAT = Draw.tex("fx/blue_flat"), THIN = Draw.tex("fx/ring_thin");
	// ground decal left by a collapse or a ground probe
	static final class_2960 SWIRL = Draw.tex("fx/swirl_decal");

	static final int BLUE = 0x1486EA;
	static final int DEEP = 0x0B41D6;
	static final int CORE = 0xA6ECF9;
	static final int RING_WHITE = 0xC6DEF1;
	static final int WHITE = 0xFFFFFF;
	static final int ROCK = 0x8FB8E8;
	/** Board size of the RING sheet relative to its drawn ring. */
	private static final float RING_BOARD = 1.3913044f;
	/** Board size of the THIN sheet relative to its drawn ring. */
	private static final float THIN_BOARD = 1f / 0.875f;

	/** Lens priority for orb and sign lenses. */
	private static final int LENS_PRIORITY = 3;

	private static final class_5819 R = class_5819.method_43047();

	/** A registered Blue sign; a max sign also carries a ground ring. */
	@Environment(EnvType.CLIENT)
	private static final class Sign {
		final class_243 pos;
		final float radius;
		final int owner;
		final boolean max;
		final double born;
		final int life;
		final class_243 ground;

		Sign(class_243 pos, float radius, int owner, boolean max) {
			this.pos = pos;
			this.radius = radius;
			this.owner = owner;
			this.max = max;
			born = ClientState.now();
			// Lifetimes are in ClientState.now() units; tick removes a sign once its age exceeds
			// this.
			life = max ? 36 : 9;
			ground = max ? GojoDraw.groundBelow(pos, 40.0) : null;
		}
	}

	private static final List<Sign> SIGNS = new ArrayList<>();

	/** A live pinch: a short screen lens pulling toward a point. */
	@Environment(EnvType.CLIENT)
	private record Pinch(class_243 at, double born, int life, float peak, double worldRadius) {}

	private static final List<Pinch> PINCHES = new ArrayList<>();
	private static final Set<Integer> LOOPED = new HashSet<>();

	/** An active charge: glass pulls toward target (if any), plus a glow at the owner's palm. */
	@Environment(EnvType.CLIENT)
	private record Charge(int owner, @Nullable class_243 target, double born) {}

	private static final List<Charge> CHARGES = new ArrayList<>();
	/** Max-orb ids with the remnant sound looping. */
	private static final Set<Integer> REMNANT_LOOPED = new HashSet<>();
	/** Last-known max-orb center: the dust fallback when no max orb is found. */
	private static class_243 lastMaxCenter = class_243.field_1353;
	/** Recent non-max collapse points (x, y, z, time); dust lifts to the nearest. */
	private static final List<double[]> COLLAPSES = new ArrayList<>();

	private static final int CYAN = 0x78EFF8, MAX_CORE = 0xDFEAF8;
	// bands on the max orb's remnant
	private static final int BAND_A = 0x31649A, BAND_B = 0x4490C7;

	static float cueStrength;
	static class_243 cueFrom = class_243.field_1353;
	static final float ORB_R = 0.7f;
	static final float DASH_ORB_R = 0.55f;

	static void clear() {
		SIGNS.clear();
		PINCHES.clear();
		LOOPED.clear();
		CHARGES.clear();
		REMNANT_LOOPED.clear();
		COLLAPSES.clear();
		cueStrength = 0f;
	}

	/**
	 * Fields are read in a fixed order that must match the writer: kind, position, radius, max
	 * flag, rule, owner. Kind 6 then reads a second position and kind 7 one more byte, both after
	 * this common header, so every kind consumes the shared fields even when it ignores some of
	 * them.
	 */
	static void onFx(int entityId, class_2540 b) {
		byte kind = b.readByte();
		class_243 at = GojoDraw.readVec(b);
		float radius = b.readFloat();
		boolean max = b.readByte() == 1;
		byte rule = b.readByte();
		int owner = b.method_10816();
		class_310 mc = class_310.method_1551();
		boolean mine = mc.field_1724 != null && owner == mc.field_1724.method_5628();
		// my own aim ends at an armed sign, a removed sign or a live sign
		if (mine && (kind == GojoNet.BLUE_RING || kind == GojoNet.BLUE_GONE || kind == GojoNet.BLUE_LIVE)) {
			BlueAimView.end();
		}

		switch (kind) {
			case GojoNet.BLUE_RING -> {
				// sign armed; others' signs only when the omen view allows it
				if (!OmenView.own(owner)) return;
				SIGNS.add(new Sign(at, radius, owner, max));
				boolean nearMe = mc.field_1724 != null
						&& mc.field_1724.method_19538().method_1031(0, 0.9, 0).method_1022(at) <= radius;
				if (max) {
					GojoClientState.blueMaxRingAt = ClientState.ticks;
					if (nearMe) GojoClientState.blueMaxRingMeAt = ClientState.ticks;
					// Only one charge per owner is kept; a new one replaces the old.
					CHARGES.removeIf(c -> c.owner == owner);
					CHARGES.add(new Charge(owner, at, ClientState.now()));
					if (mc.field_1724 != null && owner == mc.field_1724.method_5628()) {
						GojoHands.set("blue_max", null, 30, 32);
					}
				} else {
					GojoClientState.blueRingAt = ClientState.ticks;
					if (nearMe) GojoClientState.blueRingMeAt = ClientState.ticks;
					if (mc.field_1724 != null && owner == mc.field_1724.method_5628()) {
						GojoHands.set("blue_sign", null, 10, 10);
					}
				}
			}
			case GojoNet.BLUE_LIVE -> {
				// sign went live: the orb takes over
				SIGNS.removeIf(s -> s.owner == owner);
				if (max) {
					CHARGES.removeIf(c -> c.owner == owner);
					GojoClientState.blueMaxLiveAt = ClientState.ticks;
					// dust aims here until a max orb entity within 40 blocks is found.
					lastMaxCenter = at; // dust fallback until the orb entity is seen
					if (mc.field_1724 != null && owner == mc.field_1724.method_5628()) {
						GojoHands.release();
					}
					Fx.add(new Flat(at, 3.5f, 5), true);
				} else {
					GojoClientState.blueLiveAt = ClientState.ticks;
				}
			}
			case GojoNet.BLUE_COLLAPSE -> {
				if (max) GojoClientState.blueMaxCollapseAt = ClientState.ticks;
				else GojoClientState.blueCollapseAt = ClientState.ticks;
				collapse(at, radius, max, rule);
			}
			case GojoNet.BLUE_REMNANT -> {
				// max remnant
				GojoClientState.blueMaxRemnantAt = ClientState.ticks;
				Fx.ring(at, new Vector3f(0, 1, 0), BAND_B, 3.0f, 0.6f, 12, true);
			}
			case GojoNet.BLUE_GONE -> {
				// sign removed; a negative entity id cancels the whole cast
				SIGNS.removeIf(s -> s.owner == owner && s.pos.method_1025(at) < 4.0);
				if (entityId < 0) {
					CHARGES.removeIf(c -> c.owner == owner);
					Anim.release(owner, "gojo:blue");
					if (mc.field_1724 != null && owner == mc.field_1724.method_5628()) {
						GojoHands.release();
					}
				} else {
					vanish(at, max);
				}
			}
			case GojoNet.BLUE_DASH -> {
				GojoClientState.dashAt = ClientState.ticks;
				dash(owner, at, GojoDraw.readVec(b));
			}
			case GojoNet.BLUE_FIST -> fist(owner, entityId, at, b.readByte());
			case GojoNet.BLUE_HOLD -> {
				// own aim begins
				if (mine) {
					BlueAimView.begin(max, radius);
					GojoHands.set(max ? "blue_max" : "blue_sign", null, 200, 200);
				}
			}
			case GojoNet.BLUE_MAX_HAND -> {
				// max charge without a target point yet
				GojoClientState.blueMaxChargeAt = ClientState.ticks;
				CHARGES.removeIf(c -> c.owner == owner);
				CHARGES.add(new Charge(owner, null, ClientState.now()));
			}
			default -> {}
		}
	}

	static void tick() {
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null || mc.field_1724 == null) return;
		double now = ClientState.now();
		SIGNS.removeIf(s -> now - s.born > s.life);
		PINCHES.removeIf(p -> now - p.born > p.life);
		class_243 eye = mc.field_1724.method_33571();
		class_243 cam = mc.field_1773.method_19418().method_19326();

		float bestCue = 0f; // strongest nearby pull wins the cue
		class_243 bestRead = class_243.field_1353;
		Set<Integer> alive = new HashSet<>();
		for (class_1297 e : mc.field_1687.method_18112()) {
			if (e instanceof BlueOrbEntity orb) {
				alive.add(orb.method_5628());
				class_243 c = orb.center();
				double r = orb.radius();
				boolean mine = orb.ownerEntityId() == mc.field_1724.method_5628();
				// phase 1 = held remnant
				if (orb.phase() == 1 && orb.isMax() && REMNANT_LOOPED.add(orb.method_5628()))
					Sfx.follow(GojoSounds.BLUE_REMNANT, 1.4f, orb, () -> !orb.method_31481() && orb.phase() == 1);
				// phase 0 = pulling
				if (orb.phase() == 0) {
					// add returns false for an id already in the set, so each orb starts its loop
					// sound once; the retainAll calls below drop ids of orbs that have left the
					// world.
					if (LOOPED.add(orb.method_5628()))
						Sfx.follow(orb.isMax() ? GojoSounds.BLUE_MAX_LOOP : GojoSounds.BLUE_PULL,
							orb.isMax() ? 2.0f : 1.0f, orb,
							() -> !orb.method_31481() && orb.phase() == 0);
					if (c.method_1025(cam) < 48 * 48.0) pullParticles(orb, c, r);
					// Rumble falls linearly from 0.15 at the center to 0 at 30 blocks.
					if (orb.isMax()) { // closer = stronger rumble
						double dd = eye.method_1022(c);
						if (dd < 30) PostFx.shake(0.15f * (float) (1 - dd / 30), 2);
					}
					// others' pulls warm the cue as you get closer; your own is excluded
					double dd = eye.method_1022(c);
					// Cue strength is 1 at the orb center and 0 at its radius, e.g. r 10 and
					// distance 4 give 0.6. Orbs and the sign loop below compete for the one
					// strongest value.
					if (!mine && dd <= r && 1 - dd / r > bestCue) {
						bestCue = (float) (1 - dd / r);
						bestRead = c;
					}
				}
			}
		}
		// Pruning runs after the full entity scan, so an orb missing for a tick loses its entry
		// and starts its sound again if it reappears.
		LOOPED.retainAll(alive);
		REMNANT_LOOPED.retainAll(alive);

		chargeParticles(mc);
		// others' signs warm the cue too, when the omen view allows it
		for (Sign s : SIGNS) {
			if (s.owner != mc.field_1724.method_5628() && OmenView.targetCue()) {
				double dd = eye.method_1022(s.pos);
				if (dd <= s.radius && 1 - dd / s.radius > bestCue) {
					bestCue = (float) (1 - dd / s.radius);
					bestRead = s.pos;
				}
			}
		}
		cueStrength = bestCue;
		cueFrom = bestRead;
	}

	/** Chips pulled in from the shell, a core mote, and glass streaks for max. */
	private static void pullParticles(BlueOrbEntity orb, class_243 c, double r) {
		// Pull progress feeds a squared inward speed, from 0.08 at the start to 0.40 at prog 1.
		double prog = Math.min(1.0, (double) orb.life / orb.pullTicks()); // rises 0→1
		int n = orb.isMax() ? Q.pick(2, 4, 6) : Q.pick(1, 2, 3);
		for (int i = 0; i < n; i++) {
			// emit on the shell (0.45–1.0 r), flattened vertically
			class_243 dir = new class_243(R.method_43059(), R.method_43059() * 0.6, R.method_43059()).method_1029();
			class_243 p0 = c.method_1019(dir.method_1021(r * (0.45 + 0.55 * R.method_43058())));
			class_243 vel = c.method_1020(p0).method_1029().method_1021(0.08 + 0.32 * prog * prog); // accelerates inward
			int col = GojoDraw.blockColor(p0, ROCK, 0.45f);
			QuateroParticle.spawnBudget("chip", p0, vel, 12 + R.method_43048(6))
					.size(orb.isMax() ? 0.30f : 0.20f, 0.05f).color(col).drag(1.0f).spin(0.30f).fade(0.05f, 0.5f);
		}
		if (Q.high() && R.method_43048(2) == 0) {
			class_243 p0 = c.method_1019(new class_243(R.method_43059(), R.method_43059(), R.method_43059())
					.method_1029().method_1021(r * 0.6));
			QuateroParticle.spawnBudget("glow_mote", p0, c.method_1020(p0).method_1021(0.06), 14).glow()
					.size(0.22f, 0.04f).color(CORE);
		}
		// max only: glass streaks moving tangentially around the core
		if (orb.isMax()) {
			int streaks = Q.pick(2, 4, 6);
			for (int i = 0; i < streaks; i++) {
				class_243 dir = new class_243(R.method_43059(), R.method_43059(), R.method_43059()).method_1029();
				class_243 tan = dir.method_1036(new class_243(0, 1, 0));
				// The cross product with the up axis vanishes when dir is nearly vertical; the x
				// axis stands in so the tangent can still be normalized.
				if (tan.method_1027() < 1e-4) tan = new class_243(1, 0, 0);
				// Streaks start 1.955 to 2.76 blocks out (2.3 times 0.85 to 1.2) and move
				// tangentially at 0.2 with a 0.02 inward drift.
				QuateroParticle.spawnBudget("glass", c.method_1019(dir.method_1021(2.3 * (0.85 + 0.35 * R.method_43058()))),
						tan.method_1029().method_1021(0.2).method_1019(dir.method_1021(-0.02)), 8).glow()
						.size(0.34f, 0.08f).color(i % 2 == 0 ? MAX_CORE : CYAN).spin(0.3f).fade(0.05f, 0.5f);
			}
		}
	}

	/** Glass pulled toward a charge's target point and motes above the charging owner. */
	private static void chargeParticles(class_310 mc) {
		if (CHARGES.isEmpty() || mc.field_1687 == null) return;
		double now = ClientState.now();
		// A charge ends 44 time units after it starts, even if no live or cancel event arrives;
		// its visuals reach full strength at 30.
		CHARGES.removeIf(c -> now - c.born > 44.0);
		for (Charge g : CHARGES) {
			double prog = Easing.prog(now - g.born, 0, 30); // charge builds 0→1
			if (g.target != null) {
				int n = Q.pick(2, 3, 4);
				for (int i = 0; i < n; i++) {
					class_243 off = new class_243(R.method_43059(), R.method_43059(), R.method_43059()).method_1029();
					// Spawn distance shrinks as the charge builds: 1.8 to 3.0 blocks at prog 0,
					// 0.9 to 1.5 at prog 1.
					class_243 p0 = g.target.method_1019(off.method_1021(3.0 * (1 - 0.5 * prog) * (0.6 + 0.4 * R.method_43058())));
					QuateroParticle.spawnBudget("glass", p0, g.target.method_1020(p0).method_1021(0.12), 8).glow()
							.size(0.3f, 0.06f).color(i % 2 == 0 ? CYAN : MAX_CORE).spin(0.2f).fade(0.05f, 0.5f);
				}
			}
			if (mc.field_1687.method_8469(g.owner) instanceof class_1309 ce && R.method_43048(2) == 0)
				QuateroParticle.spawnBudget("glow_mote", ce.method_19538().method_1031(0, ce.method_17682() + 0.4, 0)
						.method_1031(R.method_43059() * 0.3, R.method_43059() * 0.2, R.method_43059() * 0.3),
						new class_243(0, 0.05, 0), 14).glow().size(0.22f, 0.03f).color(CYAN).fade(0.1f, 0.5f);
		}
	}

	/** Chips flying from the given blocks toward the nearest max orb or recent collapse point. */
	static void dust(long[] pos, int[] states) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null || pos.length == 0) return;
		// target = a max orb near the first block, else the last-known max center
		class_243 c = lastMaxCenter;
		class_243 first = class_243.method_24953(class_2338.method_10092(pos[0]));
		for (class_1297 e : mc.field_1687.method_18112())
			if (e instanceof BlueOrbEntity o && o.isMax() && o.center().method_1025(first) < 1600) { c = o.center(); break; }
		// a recent collapse point close to the blocks takes over
		double now = ClientState.now();
		// The start value 16 is 4 squared: only a collapse within 4 blocks of the first block
		// overrides, and the nearest one wins.
		double bd = 16.0;
		COLLAPSES.removeIf(q -> now - q[3] > 20);
		for (double[] q : COLLAPSES) {
			class_243 qc = new class_243(q[0], q[1], q[2]);
			if (qc.method_1025(first) < bd) { bd = qc.method_1025(first); c = qc; }
		}
		// stride to roughly 40 particles
		int step = Math.max(1, pos.length / 40);
		for (int i = 0; i < pos.length; i += step) {
			class_2338 bp = class_2338.method_10092(pos[i]);
			class_243 p0 = class_243.method_24953(bp);
			int col = class_2248.method_9531(states[i]).method_26205(mc.field_1687, bp).field_16011;
			// A block whose map color reads 0 falls back to ROCK so the chip stays visible.
			if (col == 0) col = ROCK;
			QuateroParticle.spawn("chip", p0, c.method_1020(p0).method_1021(0.11),
					9 + R.method_43048(4)).size(0.36f, 0.05f).color(col, MAX_CORE).drag(1.0f).spin(0.30f).fade(0.05f, 0.4f);
		}
	}

	/**
	 * Swirl decal at a ground point; without linger also a max sign above it and
	 * a delayed ring.
	 */
	static void groundProbe(class_243 at, boolean linger) {
		if (!linger) {
			// This probe sign has owner -1, radius 10 and the max flag, so it lives 36 units and
			// gets a ground ring; tick drops it by age like any other sign.
			SIGNS.add(new Sign(at.method_1031(0, 2.5, 0), 10.0f, -1, true));
			// Arrive lowers its ring by 0.9, so this ring lands at ground height, 1.5 blocks along
			// x.
			Fx.add(new Arrive(at.method_1031(1.5, 0.9, 0), 1), false);
		}
		GojoDraw.GroundDecal.place(at.method_1031(0, 1.0, 0), 8, SWIRL, 3.6f, WHITE, 0.55f, linger ? 200 : 100, "gojo.blueswirl");
	}

	private static void collapse(class_243 at, float radius, boolean max, int rule) {
		class_310 mc = class_310.method_1551();
		if (!max) {
			COLLAPSES.add(new double[]{at.field_1352, at.field_1351, at.field_1350, ClientState.now()});
			// Only the newest 8 collapse points are kept, oldest first out; dust also drops points
			// older than 20 units.
			if (COLLAPSES.size() > 8) COLLAPSES.remove(0);
		}
		float flashSize = max ? 7f : 2.8f;
		Fx.add(new Flat(at, flashSize, max ? 6 : 4), true);
		Fx.ring(at, new Vector3f(0, 1, 0), RING_WHITE, radius * 0.85f, 0.3f, max ? 12 : 9, true);
		PINCHES.add(new Pinch(at, ClientState.now(), max ? 10 : 7, max ? 0.8f : 0.7f, radius * 0.6));
		if (mc.field_1724 != null) {
			double dd = mc.field_1724.method_19538().method_1022(at);
			// Shake scales from full strength at the point down to 40% at the cutoff, e.g. max at
			// 12 blocks gives 0.6 times 0.7, so 0.42. Past 24 (max) or 12 blocks there is none.
			if (dd < (max ? 24 : 12)) PostFx.shake((max ? 0.6f : 0.3f) * (float) (1 - dd / (max ? 24 : 12) * 0.6), max ? 8 : 4);
		}
		// chips thrown outward, falling with gravity
		for (int i = 0; i < Q.scale(max ? 20 : 8); i++) {
			class_243 outward = new class_243(R.method_43059(), R.method_43058() * 0.5, R.method_43059()).method_1021(0.1);
			int col = GojoDraw.blockColor(at.method_1019(outward.method_1021(4)), ROCK, 0.45f);
			QuateroParticle.spawn("chip", at, outward, 30 + R.method_43048(20))
					.size(max ? 0.4f : 0.28f, 0.10f).color(col).gravity(0.02f).drag(0.94f).spin(0.25f).fade(0.05f, 0.6f);
		}
		// soft motes rising off the collapse
		for (int i = 0; i < Q.scale(6); i++)
			QuateroParticle.spawn("glow_mote", at.method_1031(R.method_43059() * 0.3, R.method_43059() * 0.3, R.method_43059() * 0.3),
					new class_243(R.method_43059() * 0.04, 0.03 + R.method_43058() * 0.03, R.method_43059() * 0.04), 30)
					.glow().size(0.30f, 0.05f).color(CORE);
		GojoDraw.GroundDecal.place(at, 8, SWIRL, max ? 9f : 3.6f, WHITE, 0.55f, max ? 200 : 100, "gojo.blueswirl");
	}

	@Environment(EnvType.CLIENT)
	private static final class Flat implements Fx.Effect {
		final class_243 pos;
		final float size;
		final int life;
		int age;

		Flat(class_243 pos, float size, int life) {
			this.pos = pos;
			this.size = size;
			this.life = life;
		}

		@Override
		public boolean tick() {
			return ++age < life;
		}

		@Override
		public void render(class_4587 pose, class_4184 cam, class_243 cp, float tt) {
			// t is capped below 1 so the frame index (int)(t*8) stays within 0 to 7 on the 8-frame
			// sheet.
			double t = Math.min(0.999, (age + tt) / life);
			int f = (int) (t * 8.0);
			float s = size * (float) (0.7 + 0.5 * Easing.outCubic(t));
			// Alpha stays full for the first half of the life, then falls on a cubic curve to 0.
			Draw.billboard(Draw.glow(FLAT, Draw.Blend.ALPHA, false), pose, cam, pos.method_1020(cp), s, s,
					0, Draw.frameU(f, 8), 0, Draw.frameU(f, 8) + 0.125f, 1,
					Draw.argb((1 - Easing.inCubic(Math.max(0, t - 0.5) * 2)), WHITE));
			Draw.end();
		}
	}

	/** Quick swelling thin ring at the fist on wind-up. */
	@Environment(EnvType.CLIENT)
	private static final class FistRing implements Fx.Effect {
		final class_243 pos;
		final int life;
		int age;

		FistRing(class_243 pos, int life) {
			this.pos = pos;
			this.life = life;
		}

		@Override
		public boolean tick() {
			return ++age < life;
		}

		@Override
		public void render(class_4587 pose, class_4184 cam, class_243 cp, float tt) {
			double t = (age + tt) / life;
			float s = (float) (0.4 + 0.9 * Easing.outQuint(t)) * THIN_BOARD;
			Draw.billboard(Draw.glow(THIN, Draw.Blend.ADD, false), pose, cam, pos.method_1020(cp), s, s,
					0, 0, 0, 1, 1, Draw.argb(Easing.life(t, 0.05, 0.4), WHITE));
			Draw.end();
		}
	}

	/** Dash trail: after-images for the first ticks, then a fading path from the caster back to the origin. */
	@Environment(EnvType.CLIENT)
	private static final class Trail implements Fx.Effect {
		final class_1309 e;
		final class_243 from, to;
		final int life;
		int age;
		// sampled caster positions, one per tick
		final List<class_243> pts = new ArrayList<>();

		Trail(class_1309 e, class_243 from, class_243 to, int life) {
			this.e = e;
			this.from = from;
			this.to = to;
			this.life = life;
		}

		@Override
		public boolean tick() {
			// alternating after-images at falling alpha for the first few ticks
			if (age < 3 && !e.method_31481())
				Fx.add(new GojoDraw.Ghost(e, age % 2 == 0 ? 0xCCE8FF : 0x6FB4FF, 0.42f - age * 0.08f, 6));
			// Samples stop once the caster is removed; render then holds the last sample as the
			// tip.
			if (!e.method_31481()) pts.add(e.method_19538().method_1031(0, 0.9, 0));
			return ++age < life;
		}

		@Override
		public void render(class_4587 pose, class_4184 cam, class_243 cp, float tt) {
			if (pts.isEmpty()) return;
			double t = (age + tt) / life;
			// tip = this frame's interpolated position, or the last sample once the caster is gone
			class_243 tip = e.method_31481() ? pts.get(pts.size() - 1) : e.method_30950(tt).method_1031(0, 0.9, 0);
			List<class_243> path = new ArrayList<>(pts.size() + 1);
			// The path runs newest sample first, then the dash origin, so it traces from the
			// caster back to where the dash began.
			for (int i = pts.size() - 1; i >= 0; i--) path.add(pts.get(i));
			path.add(from);
			path = GojoDraw.trailPath(tip, path, to.method_1020(from), 0.05, 0.3, 24.0);
			GojoDraw.noteTrail(2, tip, to.method_1020(from), 0.3, path);
			GojoDraw.trailFade(pose, cp, path, 0.50f, BLUE, 0.40 * (1 - t), true);
			GojoDraw.trailFade(pose, cp, path, 0.16f, WHITE, 0.85 * (1 - t), true);
		}
	}

	/**
	 * Small orb at the dash landing: pops out, holds, then shrinks and fades,
	 * snapping a ring one tick before it ends.
	 */
	@Environment(EnvType.CLIENT)
	private static final class DashOrb implements Fx.Effect {
		final class_243 pos;
		final int life;
		int age;

		DashOrb(class_243 pos, int life) {
			this.pos = pos;
			// The floor of 4 keeps the 2-tick pop, the 2-tick shrink and the ring one tick before
			// the end from colliding.
			this.life = Math.max(4, life);
		}

		@Override
		public boolean tick() {
			if (++age == life - 1)
				Fx.ring(pos, new Vector3f(0, 1, 0), RING_WHITE, DASH_ORB_R * 1.6f, 0.15f, 6, true);
			return age < life;
		}

		@Override
		public void render(class_4587 pose, class_4184 cam, class_243 cp, float tt) {
			double t = age + tt;
			double grow = Easing.outCubic(Math.min(1, t / 2)); // pops out first, then holds still
			// Shrink covers only the last 2 ticks; the radius falls to 20% and the alpha to 40%.
			double shrink = Easing.inCubic(Easing.prog(t, life - 2, life));
			float specR = DASH_ORB_R * (float) ((0.4 + 0.6 * grow) * (1 - 0.8 * shrink)); // collapses at the end
			class_243 rel = pos.method_1020(cp);
			float fade = (float) (1 - 0.6 * shrink);
			float alpha = GojoDraw.nearFade(rel.method_1033(), specR) * fade;
			if (alpha <= 0.01f || specR <= 0.01f) return;
			GojoDraw.orb(pose, cam, rel, specR, alpha, (float) (-t * 0.25), LOOK, Q.q() >= 1, true);
			class_243 right = GojoDraw.camRight(cam), up = GojoDraw.camUp(cam);
			class_287 arc = Draw.glow(ARC, Draw.Blend.ALPHA, true);
			int wf = Math.floorMod((int) (t * 0.8), 4);
			int n = Q.pick(2, 2, 3);
			for (int i = 0; i < n; i++) {
				double ang = -t * 0.5 + i * Math.PI * 2 / n;
				class_243 p = rel.method_1019(right.method_1021(Math.cos(ang) * specR * 1.1))
						.method_1019(up.method_1021(Math.sin(ang) * specR * 1.1));
				Draw.billboard(arc, pose, cam, p, specR * 1.3f, specR * 0.33f, (float) (ang - Math.PI / 2),
						Draw.frameU(wf, 4), 0, Draw.frameU(wf, 4) + 0.25f, 1,
						Draw.argb(0.8 * alpha, WHITE));
			}
			Draw.end();
		}
	}

	// shared orb look for the small orb and the dash orb
	static final GojoDraw.OrbLook LOOK = new GojoDraw.OrbLook(
			BLUE, 0.36f, 3.6f, DEEP, 0.92f, CORE, 0.55f, CORE, 0.50f,
			1.25f, WHITE, 0.85f, 0.5f,
			0xE9F0F7, 0.95f
	);

	/** The non-max orb: the shared orb look plus orbiting arcs. */
	private static void renderSmallOrb(class_4587 pose, class_4184 cam, class_243 c, double age, double st) {
		// Size eases from 65% to full over the first 8 age units and grows up to 10% more with
		// pull progress.
		float specR = ORB_R * (float) ((0.65 + 0.35 * Easing.outCubic(Math.min(1, age / 8))) * (1 + 0.10 * st))
				* (1 + 0.035f * class_3532.method_15374((float) (age * 0.9))); // soft breath
		float alpha = GojoDraw.nearFade(c.method_1033(), specR);
		if (alpha <= 0.01f) return;
		GojoDraw.orb(pose, cam, c, specR, alpha, (float) (-age * 0.12), LOOK, Q.q() >= 1, true);
		class_243 right = GojoDraw.camRight(cam), up = GojoDraw.camUp(cam);
		class_287 arc = Draw.glow(ARC, Draw.Blend.ALPHA, true);
		int n = Q.pick(2, 3, 5);
		int wf = Math.floorMod((int) (age * 0.6), 4);
		for (int i = 0; i < n; i++) {
			double ang = -age * 0.3 + i * Math.PI * 2 / n;
			double dist = specR * (1.05 + 0.25 * Math.sin(age * 0.2 + i));
			class_243 p = c.method_1019(right.method_1021(Math.cos(ang) * dist)).method_1019(up.method_1021(Math.sin(ang) * dist));
			float len = specR * 1.25f;
			Draw.billboard(arc, pose, cam, p, len, len / 4f, (float) (ang - Math.PI / 2),
					Draw.frameU(wf, 4), 0, Draw.frameU(wf, 4) + 0.25f, 1,
					Draw.argb(0.85 * alpha, WHITE));
		}
		Draw.end();
	}

	private static void vanish(class_243 at, boolean max) {
		Fx.ring(at, new Vector3f(0, 1, 0), RING_WHITE, max ? 3.0f : 1.0f, 0.1f, 8, true);
	}

	/** Blue dash: pinch at the origin, trail on the caster, a ring and a small orb just past the landing. */
	private static void dash(int owner, class_243 from, class_243 to) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null) return;
		PINCHES.add(new Pinch(from, ClientState.now(), 5, 0.4f, 0.8));
		if (mc.field_1687.method_8469(owner) instanceof class_1309 caster) {
			Fx.add(new Trail(caster, from, to, 8));
			if (mc.field_1724 != null && caster == mc.field_1724) PostFx.kickFov(-0.06f, 2, 6);
		}
		Fx.add(new Arrive(to, 8), false);
		class_243 delta = to.method_1020(from);
		double len = delta.method_1033();
		// The orb sits 0.9 blocks past the landing along the dash direction and 0.2 up; a
		// near-zero dash length skips the division and keeps only the lift.
		class_243 orbAt = len > 0.001
				? to.method_1019(delta.method_1021(0.9 / len)).method_1031(0, 0.2, 0)
				: to.method_1031(0, 0.2, 0);
		// Life grows with dash length and is capped at 8, e.g. 10 blocks give ceil(5)+2 = 7 and 20
		// blocks give 8. A zero-length dash gives 2, which DashOrb raises to 4.
		Fx.add(new DashOrb(orbAt, (int) Math.min(8.0, Math.ceil(len / 2.0) + 2.0)), true);
	}

	/**
	 * Blue fist: phase 0 is the wind-up (ring, pinch, freezes on both sides),
	 * any other phase the landing ring plus a shake when close.
	 */
	private static void fist(int owner, int target, class_243 at, int phase) {
		class_310 mc = class_310.method_1551();
		if (phase == 0) {
			Fx.add(new FistRing(at, 5), true);
			PINCHES.add(new Pinch(at, ClientState.now(), 4, 0.35f, 0.7));
			Anim.freeze(owner, 2);
			// A negative target means the fist has no target entity to freeze.
			if (target >= 0) Anim.freeze(target, 2);
			return;
		}
		Fx.ring(at, new Vector3f(0, 1, 0), WHITE, 0.9f, 0.15f, 6, true);
		if (mc.field_1724 != null && mc.field_1724.method_19538().method_1022(at) < 10)
			PostFx.shake(0.15f, 3);
	}

	/** A Blue flash at a point. */
	static void flat(class_243 at, float size, int life) {
		Fx.add(new Flat(at, size, life), true);
	}

	static void render(class_4587 pose, class_4184 cam, float tt) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null || mc.field_1724 == null || Shaders.GLOW == null) return;
		class_243 cp = cam.method_19326();
		double now = ClientState.time(tt);

		for (Sign s : SIGNS) renderSign(pose, cam, cp, s, now);
		renderCharges(pose, cam, cp, tt, now);

		for (class_1297 e : mc.field_1687.method_18112()) {
			if (e instanceof BlueOrbEntity orb && e.method_5707(cp) < 128 * 128.0) {
				if (!UnlimitedFx.fusing(orb.method_5628())) renderOrb(pose, cam, cp, orb, tt); // Unlimited draws fusing orbs itself
			}
		}
	}

	/**
	 * Sign: a spinning ring that grows in and fades out over its life; max signs
	 * are larger and also draw a ground ring.
	 */
	private static void renderSign(class_4587 pose, class_4184 cam, class_243 cp, Sign s, double now) {
		class_310 mc = class_310.method_1551();
		double age = now - s.born;
		if (s.max && s.ground != null) renderGroundRing(pose, cp, s, age);
		boolean me = s.owner == mc.field_1724.method_5628();
		if (me && s.pos.method_1022(cp) < 2.0) return; // own sign too close to the camera
		float r = (float) (0.3 + (s.max ? 2.4 : 0.9) * Easing.outCubic(Easing.prog(age, 2, 6))) * Q.pick(1.3f, 1.0f, 1.0f);
		// fades in quickly, fades out over the last 2 ticks
		float fade = (float) (Easing.outCubic(age / 1.5) * (1 - Easing.inCubic(Easing.prog(age, s.life - 2, s.life))));
		int wf = Math.floorMod((int) (age * 0.8), 8);
		class_287 ring = Draw.glow(RING, Draw.Blend.ALPHA, true);
		float size = r * RING_BOARD;
		Draw.billboard(ring, pose, cam, s.pos.method_1020(cp), size, size,
				(float) (age * 0.05), Draw.frameU(wf, 8), 0, Draw.frameU(wf, 8) + 0.125f, 1,
				Draw.argb(0.95 * fade, WHITE));
		Draw.end();
	}

	/**
	 * Max sign ground field: three additive THIN layers on the ground below the
	 * sign, widening in, flickering while held, then fading out.
	 */
	private static void renderGroundRing(class_4587 pose, class_243 cp, Sign s, double age) {
		float fade = (float) (Easing.outCubic(Easing.prog(age, 0, 8)) * (1 - Easing.inCubic(Easing.prog(age, s.life - 3, s.life))));
		// flicker while held
		if (age > 22 && age < s.life - 3) fade *= 0.8f + 0.2f * class_3532.method_15374((float) (age * 0.9));
		// Ground ring diameter is twice the sign radius and widens from 85% to full over 10 age
		// units, e.g. radius 10 ends near a 22.9-block board.
		float gs = s.radius * 2 * THIN_BOARD * (float) (0.85 + 0.15 * Easing.outCubic(Easing.prog(age, 0, 10)));
		class_287 g = Draw.glow(THIN, Draw.Blend.ADD, true);
		GroundFx.flat(g, pose, s.ground, cp, gs, 0, Draw.argb(0.85 * fade, BLUE), GroundFx.WIDE, "gojo.maxblue");
		GroundFx.flat(g, pose, s.ground, cp, gs * 0.985f, 0, Draw.argb(0.5 * fade, CORE), GroundFx.WIDE, "gojo.maxblue");
		GroundFx.flat(g, pose, s.ground, cp, gs * 0.5f, 0, Draw.argb(0.3 * fade, BLUE), GroundFx.WIDE, "gojo.maxblue");
		Draw.end();
	}

	/**
	 * Charges: a growing glow at the target point, and a palm orb with three
	 * spinning arcs at the owner (skipped for your own hand in first person).
	 */
	private static void renderCharges(class_4587 pose, class_4184 cam, class_243 cp, float tt, double now) {
		class_310 mc = class_310.method_1551();
		for (Charge g : CHARGES) {
			double prog = Easing.prog(now - g.born, 0, 30);
			if (g.target != null) {
				class_243 c = g.target.method_1020(cp);
				float pr = (float) (0.3 + 1.4 * Easing.inOutSine(prog));
				class_287 hg = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
				Draw.billboard(hg, pose, cam, c, pr * 3.4f, pr * 3.4f, 0, 0, 0, 1, 1, Draw.argb(0.22 + 0.20 * prog, BLUE));
				Draw.billboard(hg, pose, cam, c, pr * 1.6f, pr * 1.6f, 0, 0, 0, 1, 1, Draw.argb(0.20 + 0.40 * prog, CYAN));
				Draw.end();
			}
			if (!(mc.field_1687.method_8469(g.owner) instanceof class_1309 ch)) continue;
			if (ch == mc.field_1724 && mc.field_1690.method_31044().method_31034()) continue; // your hand is right there
			class_243 look = ch.method_5828(tt);
			// This is a horizontal vector perpendicular to the look direction. It vanishes when
			// looking straight up or down, so the x axis stands in.
			class_243 side = new class_243(-look.field_1350, 0, look.field_1352);
			class_243 right = side.method_1027() < 1e-6 ? new class_243(1, 0, 0) : side.method_1029();
			// The palm glow sits 0.45 above the owner's height and 0.15 to the side, relative to
			// the camera.
			class_243 palm = ch.method_30950(tt).method_1031(0, ch.method_17682() + 0.45, 0)
					.method_1019(right.method_1021(0.15)).method_1020(cp);
			float orb = (float) (0.5 + 0.7 * Easing.outCubic(prog));
			class_287 halo = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
			Draw.billboard(halo, pose, cam, palm, orb * 2.8f, orb * 2.8f, 0, 0, 0, 1, 1, Draw.argb(0.32, BLUE));
			Draw.billboard(halo, pose, cam, palm, orb * 1.6f, orb * 1.6f, 0, 0, 0, 1, 1, Draw.argb(0.6, CYAN));
			Draw.billboard(halo, pose, cam, palm, orb * 0.75f, orb * 0.75f, 0, 0, 0, 1, 1, Draw.argb(0.9, MAX_CORE));
			Draw.end();
			// three arcs circling the palm
			class_287 castring = Draw.glow(ARC, Draw.Blend.ALPHA, true);
			class_243 r2 = GojoDraw.camRight(cam), u2 = GojoDraw.camUp(cam);
			int chf = Math.floorMod((int) (now * 0.7), 4);
			for (int i = 0; i < 3; i++) {
				double ang = -now * 0.35 + i * Math.PI * 2 / 3;
				class_243 p = palm.method_1019(r2.method_1021(Math.cos(ang) * orb * 0.85))
						.method_1019(u2.method_1021(Math.sin(ang) * orb * 0.85));
				Draw.billboard(castring, pose, cam, p, orb * 1.5f, orb * 0.38f, (float) (ang - Math.PI / 2),
						Draw.frameU(chf, 4), 0, Draw.frameU(chf, 4) + 0.25f, 1,
						Draw.argb(0.55, WHITE));
			}
			Draw.end();
		}
	}

	private static void renderOrb(class_4587 pose, class_4184 cam, class_243 cp, BlueOrbEntity orb, float tt) {
		double age = orb.life + tt;
		double prog = Math.min(1, age / orb.pullTicks()); // pull-phase progress, 0→1
		boolean max = orb.isMax();
		class_243 rel = orb.method_30950(tt).method_1031(0, orb.method_17682() / 2.0f, 0).method_1020(cp);

		if (!max) {
			renderSmallOrb(pose, cam, rel, age, prog);
			return;
		}
		// Rings of 2.3 while pulling and 0.9 as a held remnant; ri then eases over 8 age units and
		// grows up to 15% more with pull progress.
		double ring = orb.phase() == 1 ? 0.9 : 2.3; // the held remnant is smaller
		float ri = (float) (ring * (0.85 + 0.25 * Easing.outCubic(Math.min(1, age / 8))) * (1 + 0.15 * prog));
		// slow breath
		ri *= 1 + 0.04f * class_3532.method_15374((float) (age * 0.9));
		class_243 right = GojoDraw.camRight(cam), up = GojoDraw.camUp(cam);
		// outer bloom, then the deep body
		Draw.billboard(Draw.glow(Draw.BLOB, Draw.Blend.ADD, true), pose, cam, rel, ri * 4.2f, ri * 4.2f, 0, 0, 0, 1, 1, Draw.argb(0.32, BLUE));
		Draw.end();
		Draw.billboard(Draw.glow(Draw.BLOB, Draw.Blend.ALPHA, true), pose, cam, rel, ri * 2.05f, ri * 2.05f, 0, 0, 0, 1, 1, Draw.argb(0.88, DEEP));
		Draw.end();
		// inner core plus an off-center white highlight
		class_287 coreg = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
		Draw.billboard(coreg, pose, cam, rel, ri * 1.15f, ri * 1.15f, 0, 0, 0, 1, 1, Draw.argb(0.7, CORE));
		Draw.billboard(coreg, pose, cam, rel.method_1019(right.method_1021(-ri * 0.33)).method_1019(up.method_1021(ri * 0.36)),
				ri * 0.5f, ri * 0.5f, 0, 0, 0, 1, 1, Draw.argb(0.85, WHITE));
		Draw.end();
		// thin rim ring
		class_287 rim = Draw.glow(THIN, Draw.Blend.ADD, true);
		float rimSize = ri * 2.1f * THIN_BOARD;
		Draw.billboard(rim, pose, cam, rel, rimSize, rimSize, 0, 0, 0, 1, 1, Draw.argb(0.75, 0xE9F0F7));
		Draw.end();
		// orbiting arcs; slower around the held remnant
		class_287 arc = Draw.glow(ARC, Draw.Blend.ALPHA, true);
		int n = max ? Q.pick(3, 4, 5) : Q.pick(2, 3, 5);
		int wf = Math.floorMod((int) (age * 0.6), 4);
		for (int i = 0; i < n; i++) {
			double ang = -age * (orb.phase() == 1 ? 0.06 : 0.3) + i * Math.PI * 2 / n;
			double dist = ri * (1.15 + 0.35 * Math.sin(age * 0.2 + i));
			class_243 p = rel.method_1019(right.method_1021(Math.cos(ang) * dist)).method_1019(up.method_1021(Math.sin(ang) * dist));
			float len = ri * 1.7f;
			Draw.billboard(arc, pose, cam, p, len, len / 4f, (float) (ang - Math.PI / 2),
					Draw.frameU(wf, 4), 0, Draw.frameU(wf, 4) + 0.25f, 1, Draw.argb(0.85, WHITE));
		}
		Draw.end();
		// held remnant: five tilted bands across the face, alternating colors
		if (orb.phase() == 1) {
			class_287 bands = Draw.glow(Draw.LINE, Draw.Blend.ALPHA, true);
			Matrix4f mat = pose.method_23760().method_23761();
			double tilt = 0.35;
			class_243 along = right.method_1021(Math.cos(tilt)).method_1019(up.method_1021(Math.sin(tilt)));
			class_243 across = up.method_1021(Math.cos(tilt)).method_1020(right.method_1021(Math.sin(tilt)));
			for (int i = 0; i < 5; i++) {
				// Band offsets are about -0.72, -0.36, 0, 0.36 and 0.72 of the radius, each
				// wobbling by 0.05.
				double off = (i - 2) * 0.36 + 0.05 * Math.sin(age * 0.04 + i);
				// Half-length is the chord of a unit circle at that offset, so bands stay inside
				// the disc, e.g. offset 0.72 gives about 0.69 of ri times 1.02. The max guards the
				// square root when the wobble pushes an offset past 1.
				double half = Math.sqrt(Math.max(0.0, 1.0 - off * off)) * ri * 1.02;
				Draw.plane(bands, mat, rel.method_1019(across.method_1021(off * ri)), along.method_1021(half),
						across.method_1021(ri * 0.11), 0, 0, 1, 1,
						Draw.argb(0.75, i % 2 == 0 ? BAND_A : BAND_B));
			}
			Draw.end();
		}
	}

	/** Screen lenses for pulling orbs, signs and pinches, plus the max orb's twist. */
	static void beforePost(float tt) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null || mc.field_1724 == null) return;
		double now = ClientState.time(tt);
		class_243 cam = mc.field_1773.method_19418().method_19326();
		int lenses = 0; // at most two orb lenses
		for (class_1297 e : mc.field_1687.method_18112()) {
			if (e instanceof BlueOrbEntity orb && orb.phase() == 0 && lenses < 2) {
				class_243 c = orb.method_30950(tt).method_1031(0, orb.method_17682() / 2.0f, 0);
				// Orbs more than 40 blocks from the camera get no lens (1600 is 40 squared).
				if (c.method_1025(cam) > 1600.0) continue;
				float[] sp = Fx.project(c);
				float sr = GojoDraw.screenRadius(c, orb.isMax() ? 3.0 : 1.2);
				if (sp != null && !(sr <= 0f)) {
					double prog = Math.min(1.0f, (orb.life + tt) / orb.pullTicks());
					// An orb lens only counts toward the limit of two when PostFx accepts it.
					// Strength runs from -0.2 to -0.6 with pull progress.
					if (PostFx.lens(sp[0], sp[1], sr, (float) -(0.2 + 0.4 * prog), LENS_PRIORITY)) lenses++;
					// Each qualifying max orb overwrites the twist, so the last one scanned wins.
					if (orb.isMax() && Q.high() && Q.post()) {
						PostFx.twist[0] = sp[0];
						PostFx.twist[1] = sp[1];
						PostFx.twist[2] = sr * 1.4f;
						// Twist radius is 1.4 times the lens radius, and its angle swings with an
						// amplitude that grows to 0.35 at full pull.
						PostFx.twist[3] = (float) (0.35 * prog * Math.sin(now * 0.25));
					}
				}
			}
		}
		for (Sign s : SIGNS) {
			double age = now - s.born;
			// Signs add no lens for their first 2 age units, then ease to full strength by 6.
			if (age < 2.0) continue;
			float[] sp = Fx.project(s.pos);
			float sr = GojoDraw.screenRadius(s.pos, 0.9);
			if (sp != null && sr > 0f) {
				PostFx.lens(sp[0], sp[1], sr, (float) -(0.2 * Easing.outCubic(Easing.prog(age, 2.0, 6.0))), LENS_PRIORITY);
			}
		}
		for (Pinch p : PINCHES) {
			double prog = Easing.prog(now, p.born, p.born + p.life);
			if (prog >= 1.0) continue;
			float[] sp = Fx.project(p.at);
			float sr = GojoDraw.screenRadius(p.at, p.worldRadius);
			if (sp != null && !(sr <= 0f)) {
				// quick rise over the first quarter, then ease out
				double k = prog < 0.25 ? Easing.outCubic(prog / 0.25) : 1.0 - Easing.inCubic((prog - 0.25) / 0.75);
				// Pinches use priority 4, one above LENS_PRIORITY for orbs and signs.
				PostFx.lens(sp[0], sp[1], sr, -p.peak * (float) k, 4);
			}
		}
	}

	/** Fires a ring below its point once the delay has passed, then ends. */
	@Environment(EnvType.CLIENT)
	private static final class Arrive implements Fx.Effect {
		final class_243 pos;
		final int delay;
		int age;
		boolean fired;

		Arrive(class_243 pos, int delay) {
			this.pos = pos;
			this.delay = delay;
		}

		@Override
		public boolean tick() {
			// fired keeps the ring to one shot. Returning false on that tick ends the effect, so
			// delay is how many ticks it lives.
			if (++age >= delay && !fired) {
				fired = true;
				Fx.ring(pos.method_1031(0, -0.9, 0), CORE, 1.3f, 0.3f, 8, true);
				return false;
			}
			return true;
		}

		@Override
		public void render(class_4587 pose, class_4184 cam, class_243 cp, float tt) {}
	}
}

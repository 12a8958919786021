package net.quatero.survival.tool.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.survival.tool.ToolBreak;
import net.minecraft.class_1297;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_776;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Client host for tool effects — receives effect events through {@link #add} and
 * draws them with {@link ToolVfx} in the world render pass ({@link #render}). Also hosts:
 *
 * <ul>
 *   <li>entity holds (render-side hide state for struck mobs),
 *   <li>impacts, spear bursts, dark wraps and ropes,
 *   <li>BLOCK DUST — the debris a terrain hit/break leaves,
 *   <li>physical BITS — broken-off pieces that fly, land on the real ground and rest,
 *   <li>smoke PUFFS.
 * </ul>
 *
 * <p>Every system here is analytic in {@link ClientState#now()} from the moment the
 * event arrives, so nothing integrates state frame by frame.
 */
@Environment(EnvType.CLIENT)
public final class ToolFx {
	private ToolFx() {}

	/** Kinds of events received this session. */
	public static final Set<Integer> kinds = new HashSet<>();
	/** Events received this session. */
	public static int received;

	/** Live effect instances, drawn + retired in render(). Capped at 48. */
	private static final List<E> LIVE = new ArrayList<>();

	// ---- physical debris ------------------------------------------------------

	static final Random R = new Random();
	/** Effect palette (rgb). */
	static final int INK = 0x0C0716, INK_VIOLET = 0x2A1F48, ROPE = 0x17120F, THREAD = 0x08050C;

	/** One effect instance, timed from its arrival. */
	@Environment(EnvType.CLIENT)
	abstract static class E {
		final double born; // client time of arrival; only ever COMPARED to the render time
		E(double born) { this.born = born; }

		/** false ⇒ remove. */
		abstract boolean draw(double age, float td);
	}

	/** Picks a count by effect quality: high, medium, low. */
	static int n(int hi, int mid, int lo) {
		return ToolVfx.q() == 2 ? hi : ToolVfx.q() == 1 ? mid : lo;
	}

	public static void add(int kind, int entity, class_243 at, class_243 dir, int a, int b) {
		received++;
		double now = ClientState.now();
		RECENT.add(new Recent(kind, at, dir, now));
		// Keeps the newest 16 events, dropping the oldest, which blockDust scans newest first.
		if (RECENT.size() > 16) RECENT.remove(0);
		E e = switch (kind) {
			case 5 -> new Rope(now, entity, at, dir, a, b);
			// Bit 0x40 of b chooses the burst over the wrap, and kind 7 alone adds the extra
			// shards.
			case 6, 7 -> (b & 0x40) != 0 ? new SpearBurst(now, at, dir, a, kind == 7) : new DarkWrap(now, entity, at, a);
			case 11 -> new Impact(now, entity, a, at, dir, b);
			default -> null;
		};
		// Unhandled kinds still count in received and stay in RECENT, but never enter kinds or
		// LIVE.
		if (e == null) return;
		kinds.add(kind);
		LIVE.add(e);
		// Past 48 effects the oldest is evicted, unlike bits and puffs, which refuse new entries.
		if (LIVE.size() > 48) LIVE.remove(0);
	}

	public static void clear() {
		HOLDS.clear();
		LIVE.clear();
		BITS.clear();
		PUFFS.clear();
		RECENT.clear();
	}

	public static int live() { return LIVE.size() + BITS.size() + PUFFS.size(); }

	static class_310 mc() { return class_310.method_1551(); }

	@Nullable
	static class_1297 ent(int id) {
		// Negative ids mean no entity.
		return id >= 0 && mc().field_1687 != null ? mc().field_1687.method_8469(id) : null;
	}

	/** Horizontal unit direction; +Z when the input has no horizontal part. */
	static class_243 flat(class_243 d) {
		class_243 h = new class_243(d.field_1352, 0, d.field_1350);
		// Squared length under 1e-6 counts as having no horizontal part.
		return h.method_1027() < 1e-6 ? new class_243(0, 0, 1) : h.method_1029();
	}

	/** Ground height below {@code at} within {@code depth}, or NaN. */
	static double groundY(class_243 at, double depth) {
		if (mc().field_1687 == null) return Double.NaN;
		return GroundSnap.y(mc().field_1687, at.field_1352, at.field_1351, at.field_1350, depth, GroundSnap.Fluid.STOP);
	}

	/**
	 * DEBRIS BITS — the broken bodies of a hit, flying as small blocks/sprites then
	 * resting on the ground. Trajectories are analytic parabolas from the spawn
	 * client-time: position/velocity are closed forms of {@code t0} and gravity.
	 *
	 * <p>Settling uses the REAL ground below, so debris lands ON the ground.
	 * Per-bit randomised spin. Hard-capped at {@link #capBits}.
	 */
	@Environment(EnvType.CLIENT)
	static final class Bit {
		/** {@code type}: 0 = a tinted box, 1 = a shard sliver, otherwise the real blockstate. */
		final int type;
		final class_243 origin, initVel, axis;
		final double t0, life, size, spin0, spinV, floor;
		final int rgb, layer;
		/** The blockstate drawn for the real-block type. */
		@Nullable final class_2680 state;
		static final double G = 0.045;
		/** Exact in-air time to the first real floor, or NaN if no floor was found. */
		double tLand = Double.NaN;

		Bit(int type, class_243 pos, class_243 vel, double t0, double life, double size,
				int rgb, int layer, @Nullable class_2680 state) {
			this.type = type;
			this.origin = pos;
			this.initVel = vel;
			this.t0 = t0;
			this.life = life;
			this.size = size;
			this.rgb = rgb;
			this.layer = layer;
			this.state = state;
			this.spin0 = R.nextDouble() * 6.28;
			this.spinV = (0.15 + R.nextDouble() * 0.35) * (R.nextBoolean() ? 1 : -1);
			this.axis = new class_243(R.nextGaussian(), R.nextGaussian(), R.nextGaussian()).method_1029();
			// Find the real floor below the spawn point (up to 6 blocks down).
			double g = groundY(pos.method_1031(0, 0.2, 0), 6);
			// The floor is raised by half the bit's size, so the bit's centre rests there with its
			// body on the ground rather than sunk into it.
			this.floor = Double.isNaN(g) ? Double.NaN : g + size * 0.5;
			if (!Double.isNaN(floor)) {
				double disc = vel.field_1351 * vel.field_1351 + 2.0 * G * (pos.field_1351 - floor);
				// Solves origin.y + vy·t − G·t²/2 = floor for its later root. For example, vy 0.3
				// and 1.0 above the floor give disc 0.18 and tLand ≈ (0.3 + 0.424) / 0.045 ≈ 16.1.
				// A negative disc means the arc never reaches the floor, so the bit is placed on
				// the floor at once.
				tLand = disc < 0.0 ? 0.0 : (vel.field_1351 + Math.sqrt(disc)) / G;
			}
		}

		/** Closed-form position. After contact it slides briefly along the floor plane. */
		class_243 pos(double t) {
			if (!Double.isNaN(tLand) && t >= tLand) {
				// After contact the bit keeps sliding at 12% of its launch speed for at most 6
				// more ticks. Past that it stays put, with no more than 0.72 ticks' worth of extra
				// horizontal travel.
				double dt = Math.min(t - tLand, 6.0) * 0.12;
				return new class_243(origin.field_1352 + initVel.field_1352 * (tLand + dt),
						floor, origin.field_1350 + initVel.field_1350 * (tLand + dt));
			}
			return new class_243(origin.field_1352 + initVel.field_1352 * t,
					origin.field_1351 + initVel.field_1351 * t - 0.5 * G * t * t,
					origin.field_1350 + initVel.field_1350 * t);
		}

		/** Velocity; zero after first contact. */
		class_243 vel(double t) {
			return !Double.isNaN(tLand) && t >= tLand ? class_243.field_1353
				: new class_243(initVel.field_1352, initVel.field_1351 - G * t, initVel.field_1350);
		}
	}

	/** Debris cap follows quality: HIGH 200 / MED 110 / LOW 50 bits. */
	static int capBits() { return n(200, 110, 50); }

	public static void bit(int type, class_243 pos, class_243 vel, double life, double size,
			int rgb, int layer, @Nullable class_2680 state) {
		// At the cap, new bits are dropped silently and nothing is evicted.
		if (BITS.size() >= capBits()) return;
		BITS.add(new Bit(type, pos, vel, ClientState.now(), life, size, rgb, layer, state));
	}
	private static final List<Bit> BITS = new ArrayList<>();

	// ---- smoke puffs ----------------------------------------------------------

	@Environment(EnvType.CLIENT)
	static final class Puff {
		final class_243 origin, vel; final double t0, life, radius0, radius1, rise; final int rgb; final float alpha;
		/** Per-puff noise seed, fixed at spawn so the noise rides the puff's motion. */
		final long seed = R.nextLong();
		Puff(class_243 origin, class_243 vel, double t0, double life, double radius0,
				double radius1, double rise, int rgb, float alpha) {
			this.origin = origin; this.vel = vel; this.t0 = t0; this.life = life;
			this.radius0 = radius0; this.radius1 = radius1; this.rise = rise; this.rgb = rgb; this.alpha = alpha;
		}
	}
	private static final List<Puff> PUFFS = new ArrayList<>();

	/** A billowing smoke body: a noise ellipsoid that drifts along {@code vel}, rises by
	 *  {@code rise} (inOutSine), swells radius0→radius1 on outCubic and fades. */
	public static void puff(class_243 pos, class_243 vel, double life, double radius0,
			double radius1, double rise, int rgb, float alpha) {
		if (PUFFS.size() >= n(120, 70, 30)) return;
		PUFFS.add(new Puff(pos, vel, ClientState.now(), life, radius0, radius1, rise, rgb, alpha));
	}

	public static void begin(WorldRenderContext ctx) { ToolVfx.begin(ctx.camera().method_19326()); }

	/** Draws and retires live effects, bits and puffs in the world render pass. */
	public static void render(WorldRenderContext ctx) {
		class_310 mc = mc();
		if (mc.field_1687 == null) return;
		// With nothing live this also skips the vanilla comparison smoke and the flush.
		if (LIVE.isEmpty() && BITS.isEmpty() && PUFFS.isEmpty()) return;

		float td = ctx.tickDelta();
		double now = ClientState.time(td);
		class_4597 immediate = ctx.consumers() != null ? ctx.consumers()
				: mc.method_22940().method_23000();
		class_4587 ms = ctx.matrixStack();
		class_243 cam = ctx.camera().method_19326();

		// [BREAKDOWN] the VANILLA arm: vanilla smoke a few blocks ahead of the camera,
		// for comparison.
		if (ToolBreak.on("vanilla") && mc.field_1687.method_8510() % 4 == 0) {
			// Runs only on every fourth world tick.
			mc.field_1687.method_8406(class_2398.field_11203,
					cam.field_1352, cam.field_1351 - 1.0, cam.field_1350 + 3.0, 0, 0, 0);
		}

		var it = LIVE.iterator();
		while (it.hasNext()) {
			var e = it.next();
			double age = now - e.born;
			// An effect with negative age is kept undrawn until the render time reaches it.
			if (age < 0) continue;
			try {
				// A throwing effect is logged once and dropped, so it cannot fail again every
				// frame or stop the others.
				if (!e.draw(age, td)) it.remove();
			} catch (RuntimeException err) {
				Quatero.LOG.warn("ToolFx {}: {}", e.getClass().getSimpleName(), err.toString());
				it.remove();
			}
		}
		drawBits(now, ms, immediate, cam);
		drawPuffs(now);
		// One flush after all effects, bits and puffs have queued their geometry.
		ToolVfx.flush(immediate, ms.method_23760().method_23761(), ms.method_23760().method_23762());
	}

	// ---- debris bits ------------------------------------------------------------

	/** Draw + retire bits — analytic, so no state drifts between frames. */
	static void drawBits(double now, class_4587 ms, class_4597 immediate, class_243 cam) {
		if (BITS.isEmpty()) return;
		class_776 brm = mc().method_1541();
		var it = BITS.iterator();
		while (it.hasNext()) {
			Bit b = it.next();
			double age = now - b.t0;
			// Expiry is checked before the negative-age skip, so an expired bit is always retired.
			if (age > b.life) { it.remove(); continue; }
			if (age < 0) continue;
			class_243 p = b.pos(age);
			// Stay dense for most of the life then fade fast.
			float a = (float) class_3532.method_15350((b.life - age) / Math.min(14.0, b.life * 0.4), 0, 1);
			// Pre-impact spin continues; after first contact its phase is FROZEN.
			boolean rolling = !Double.isNaN(b.tLand) && age >= b.tLand;
			double spin = b.spin0 + b.spinV * (rolling ? b.tLand : age);
			Quaternionf rot = new Quaternionf().rotateAxis(
					(float) spin, (float) b.axis.field_1352, (float) b.axis.field_1351, (float) b.axis.field_1350);
			switch (b.type) {
				case 0 -> ToolVfx.box(2, p, b.size * 0.5 * a, b.size * 0.42 * a, b.size * 0.55 * a,
						rot, b.rgb, 1f, ToolVfx.packedLight(p));
				case 1 -> {
					class_243 v = b.vel(age);
					// Layer 2 takes world light; other layers draw full-bright.
					ToolVfx.shard(b.layer, p, v.method_1027() < 1e-6 ? b.axis : v.method_1029(),
							b.size * (0.6 + 0.4 * a), b.size * 0.3 * a, spin, b.rgb, a,
							b.layer == 2 ? ToolVfx.packedLight(p) : 15728880f);
				}
				default -> {
					// The ACTUAL broken block flying + tumbling, drawn through the vanilla
					// block renderer with this bit's rotating matrix.
					if (b.state == null || ToolVfx.hidden) break;
					float s = (float) (b.size * (0.35 + 0.65 * a));
					ms.method_22903();
					ms.method_22904(p.field_1352 - cam.field_1352, p.field_1351 - cam.field_1351,
							p.field_1350 - cam.field_1350);
					ms.method_22907(rot);
					ms.method_22905(s, s, s);
					// Translate, rotate and scale run before this shift, so the unit block model
					// spins and shrinks about its own centre.
					ms.method_22904(-0.5, -0.5, -0.5); // centre the cube on the bit
					brm.method_3353(b.state, ms, immediate, ToolVfx.packedLight(p.method_1031(0, 0.3, 0)),
							class_4608.field_21444);
					ms.method_22909();
				}
			}
		}
	}

	/** Smoke puffs: one lit noise ellipsoid swelling and carrying outward. */
	static void drawPuffs(double now) {
		if (PUFFS.isEmpty()) return;
		int segs = n(5, 4, 3), rings = n(8, 7, 5);
		var it = PUFFS.iterator();
		while (it.hasNext()) {
			Puff pf = it.next();
			double age = now - pf.t0;
			if (age > pf.life) { it.remove(); continue; }
			if (age < 0) continue;
			// The swell finishes at u = 1/1.6 ≈ 0.63. The total drift is vel·life/2, also reached
			// by then.
			double u = age / pf.life, fast = Easing.outCubic(Math.min(1, u * 1.6)), r = pf.radius0 + (pf.radius1 - pf.radius0) * fast;
			// Drift eases out along vel, then the rise adds buoyancy.
			class_243 c = pf.origin.method_1019(pf.vel.method_1021(pf.life * 0.5 * fast))
				.method_1031(0, pf.rise * Easing.inOutSine(Math.min(1.0, u * 1.3)), 0);
			// Fade IN to a peak, then ease out.
			float a = pf.alpha * (float) (u < 0.1 ? (u / 0.1) : Math.pow(1 - (u - 0.1) / 0.9, 1.4));
			int rgb = ToolVfx.mul(pf.rgb, ToolVfx.lightAt(c.method_1031(0, 0.5, 0)));
			// seed % 97 can be negative, so the noise offset starts anywhere in −96..96.
			ToolVfx.ellipsoid(0, c, ToolVfx.X, ToolVfx.Y, ToolVfx.Z, r, r * 0.78, r, -1,
				segs, rings, rgb, ToolVfx.mul(rgb, 1.1f), a, 0.65f, 0, 0.16, 1.4, (pf.seed % 97) + age * 0.05,
				15728880f);
		}
	}

	// ---- BLOCK DUST -------------------------------------------------------------

	/** Recent events, so blockDust can shape its burst after a matching nearby hit. */
	@Environment(EnvType.CLIENT)
	private record Recent(int kind, class_243 at, class_243 dir, double t) {}
	private static final List<Recent> RECENT = new ArrayList<>();

	/** [BREAKDOWN] block-dust receive counters: calls and total blocks. */
	public static int dustCalls, dustBlocks;

	/**
	 * Receives a block-dust order. Per block:
	 *   • a real-block piece for solid-model blocks (Bit type 2, budgeted),
	 *   • tinted grit,
	 *   • a soil puff on every other block with a collision shape,
	 * all flung along a direction taken from a matching recent event (by time +
	 * proximity), or straight up and outward when there is none.
	 */
	public static void blockDust(long[] pos, int[] states) {
		class_310 mc = mc();
		if (mc.field_1687 == null || pos.length == 0) return;
		dustCalls++; dustBlocks += pos.length;
		double now = ClientState.now();
		class_243 cen = new class_243(0, 0, 0);
		for (long l : pos) { class_2338 b = class_2338.method_10092(l); cen = cen.method_1019(
			new class_243(b.method_10263() + 0.5, b.method_10264() + 0.5, b.method_10260() + 0.5)); }
		// The divisor is never zero, because empty input returned above.
		cen = cen.method_1021(1.0 / pos.length);
		// Newest matching event within 12 ticks and 10 blocks of the cluster wins.
		Recent henri = null;
		for (int i = RECENT.size() - 1; i >= 0; i--) {
			Recent r = RECENT.get(i);
			// RECENT is appended in arrival order, so every earlier entry is older still, and the
			// scan can stop here.
			if (now - r.t > 12.0) break;
			// Only kinds 2, 3, 4 and 9 shape dust. add records these in RECENT even though it
			// builds no effect for them.
			if (r.at.method_1022(cen) < 10.0 && (r.kind == 3 || r.kind == 4 || r.kind == 2 || r.kind == 9)) { henri = r; break; }
		}
		// Bound the real-block pieces alive at once, by quality.
		int budget = n(64, 32, 12);
		int spent = 0;
		// The budget caps type-2 pieces alive at once across calls, not per call. A piece refused
		// by the global bit cap still counts as spent.
		for (Bit x : BITS) if (x.type == 2) spent++;
		for (int i = 0; i < pos.length; i++) {
			class_2338 bp = class_2338.method_10092(pos[i]);
			class_2680 state = class_2248.method_9531(states[i]);
			class_243 at = class_243.method_24953(bp);
			// A kind-2 event pushes debris away from its own hit point; anything else pushes away
			// from the cluster centre.
			class_243 away = flat(at.method_1020(henri != null && henri.kind == 2 ? henri.at : cen));
			// A lone block's centre equals the cluster centre, so flat would always give +Z. A
			// random horizontal direction is used instead.
			if (at.method_1022(cen) < 0.3) away = new class_243(R.nextGaussian(), 0, R.nextGaussian()).method_1029();
			class_243 vel = away;
			// Rising vel.y under bit gravity gives a parabolic rise-and-fall.
			if (henri != null && henri.kind == 4)
				vel = henri.dir.method_1029().method_1021(0.3 + R.nextDouble() * 0.2)
					.method_1019(away.method_1021(0.08)).method_1031(0, 0.25 + R.nextDouble() * 0.20, 0);
			else if (henri != null && henri.kind == 2)
				vel = away.method_1021(0.18 + R.nextDouble() * 0.12).method_1031(0, 0.20 + R.nextDouble() * 0.15, 0);
			else
				vel = away.method_1021(0.08 + R.nextDouble() * 0.10).method_1031(0, 0.32 + R.nextDouble() * 0.22, 0);
			// Solid-model blocks shed a real-block piece.
			if (state.method_26217() == class_2464.field_11458 && spent < budget) {
				bit(2, at, vel, 46 + R.nextInt(26), 0.42 + R.nextDouble() * 0.26, 0,
					2, state);
				spent++;
			}
			// A map colour of 0 falls back to a fixed earthy grey.
			int mc0 = state.method_26205(mc.field_1687, bp).field_16011; // map colour tint
			int rgb = mc0 == 0 ? 0x7A6E5E : mc0;
			bit(0, at.method_1031(R.nextGaussian() * 0.25, R.nextGaussian() * 0.20, R.nextGaussian() * 0.25),
				vel.method_1021(0.8 + R.nextDouble() * 0.6), 30 + R.nextInt(20),
				0.10 + R.nextDouble() * 0.12, ToolVfx.mul(rgb, 0.8f + R.nextFloat() * 0.3f), 2, null);
			// Only every other block gets a puff, and only if it has a collision shape.
			if (i % 2 == 0 && !state.method_26220(mc.field_1687, bp).method_1110()) // the settled soil puff
				puff(at.method_1031(0, 0.2, 0), vel.method_1021(0.3).method_1031(0, -0.05, 0),
					30 + R.nextInt(12), 0.3, 0.8 + R.nextDouble() * 0.35, 0.4, ToolVfx.lerp(rgb, 0xB8AE9E, 0.4f), 0.5f);
		}
	}

	/** Holds keyed by entity id → {@code remainingTicks, startClientTick}. State only;
	 *  read by {@link #tickHeld} and {@link #renderHeld}. */
	private static final Map<Integer, long[]> HOLDS = new HashMap<>();

	/** Impacts received this session. */
	public static int impacts;

	/** Impact palette (rgb). */
	static final int GOLD_HOT = 0xFFB848, GOLD_CORE = 0xFFF4D8, STONE = 0x6F6A62;

	/** Starts or extends a hold on a mob — never on the local player, the camera
	 *  entity or the player's vehicle. */
	static void hold(@Nullable class_1297 victim, int duration) {
		class_310 mc = mc();
		if (victim == null || victim == mc.field_1724
				|| victim == mc.method_1560()
				|| mc.field_1724 != null && victim == mc.field_1724.method_5854()) return;
		// The start tick is set only when the hold is created. An extension keeps the first start,
		// so renderHeld's 12-tick window still counts from the first hit.
		long[] h = HOLDS.computeIfAbsent(victim.method_5628(), k -> new long[]{0, ClientState.ticks});
		// Max means a shorter new hold never cuts an existing one short.
		h[0] = Math.max(h[0], duration);
	}

	/** Whether the mob is still held. Spends one tick per call; clears the hold
	 *  once it runs out. */
	public static boolean tickHeld(class_1297 e) {
		if (HOLDS.isEmpty()) return false;
		var h = HOLDS.get(e.method_5628());
		if (h == null) return false;
		// A hold of 3 answers true on three calls. The fourth call removes it and answers false.
		if (h[0] > 0) { h[0]--; return true; }
		HOLDS.remove(e.method_5628());
		return false;
	}

	/**
	 * Whether the mob has a hold that started less than 12 client ticks ago — the
	 * same membership {@link #tickHeld} reads, but WITHOUT consuming a tick.
	 */
	public static boolean renderHeld(class_1297 e) {
		if (HOLDS.isEmpty()) return false;
		var h = HOLDS.get(e.method_5628());
		// This ignores the remaining ticks, but it turns false as soon as tickHeld has removed the
		// entry.
		return h != null && ClientState.ticks - h[1] < 12;
	}

	/**
	 * LANDED IMPACT: holds the struck mob briefly, shakes the camera of the local
	 * attacker or victim, and kicks a rope recoil from the attacker. Draws nothing itself.
	 */
	@Environment(EnvType.CLIENT)
	static final class Impact extends E {
		final class_243 at, dir; final class_243[] fr; final double k;
		Impact(double t, int victim, int attacker, class_243 at, class_243 dir, int pow) {
			// k maps pow 40 or less to 0.6, pow 100 to 1.0 and pow 150 or more to 1.5, giving a
			// rope strength from 5.4 to 13.5.
			super(t); impacts++; this.at = at; this.dir = dir.method_1027() < 1e-6 ? new class_243(0, 0, 1) : dir.method_1029();
			this.k = class_3532.method_15350(pow / 100.0, 0.6, 1.5); this.fr = ToolVfx.basis(this.dir);
			class_1297 who = ent(victim); hold(who, 3);
			// Camera kick only when the local player is the attacker or the victim.
			class_310 mc = mc();
			if (mc.field_1724 != null && (mc.field_1724.method_5628() == attacker || mc.field_1724.method_5628() == victim))
				PostFx.shake(0.25f, 4);
			// Rope recoil from the attacker's body to the struck point.
			class_1297 caster = ent(attacker);
			if (caster != null)
				ToolRope.impact(caster.method_19538().method_1031(0, caster.method_17682() * 0.6, 0),
					victim, at, this.dir, 9.0 * k);
		}
		/**
		 * Returning false means render removes an impact on its first frame with non-negative age.
		 */
		boolean draw(double age, float td) { return false; }
	}

	/** Dark shards scattered around a point, drifting along the direction; a few
	 *  more when summoned. Spawns bits only. */
	@Environment(EnvType.CLIENT)
	static final class SpearBurst extends E {
		SpearBurst(double t, class_243 eye, class_243 dir, int apex, boolean refine) {
			super(t);
			class_243 d = dir.method_1027() < 1e-6 ? new class_243(0, 0, 1) : dir.method_1029();
			// apex 20 gives h = 2.0, stretching the spawn sphere vertically. Below apex 6 the
			// stretch stays at 0.6.
			double h = Math.max(0.6, apex / 10.0);
			int n = n(10, 8, 5) + (refine ? 4 : 0);
			for (int i = 0; i < n; i++) {
				// Spawn AROUND the point (spheric spread), drift along the direction
				// plus a little up.
				class_243 sph = new class_243(R.nextGaussian(), R.nextGaussian() * 0.8 + 0.2, R.nextGaussian()).method_1029();
				class_243 vel = sph.method_1021(0.12 + R.nextDouble() * 0.10).method_1019(d.method_1021(0.08));
				bit(1, eye.method_1031(sph.field_1352 * 0.35, sph.field_1351 * h * 0.35, sph.field_1350 * 0.35),
					vel, 10 + R.nextInt(5), 0.12 + R.nextDouble() * 0.08,
					i % 3 == 0 ? INK_VIOLET : INK, 0, null);
			}
		}
		boolean draw(double age, float td) { return false; }
	}

	/** Three dark strands spiralling around a victim. */
	@Environment(EnvType.CLIENT)
	static final class DarkWrap extends E {
		final int target; final double h;
		class_243 base;
		DarkWrap(double t, int target, class_243 base, int apex) {
			super(t); this.target = target; this.h = Math.max(0.8, apex / 10.0); this.base = base;
		}
		boolean draw(double age, float td) {
			// Fully opaque until tick 9, then linear to 0 at tick 14, when the wrap is removed.
			if (age > 14) return false;
			class_1297 who = ent(target);
			double r = who == null ? 0.6 : who.method_17681(); // victim width
			// Without the entity, the wrap stays at its last known base.
			if (who != null) base = who.method_30950(td).method_1031(0, h * 0.5, 0);
			// WRAP IN (3 ticks), hold, then FADE from tick 9.
			double grow = Easing.outCubic(Math.min(1, age / 3.0));
			float a = (float) (age < 9 ? 1 : 1 - (age - 9) / 5.0);
			// Radius tightens a little between ticks 3 and 7.
			double rad = Math.max(0.4, r * 0.68)
				* (1 - 0.15 * Easing.outCubic(class_3532.method_15350((age - 3) / 4.0, 0, 1)));
			int n = n(22, 16, 12);
			for (int s = 0; s < 3; s++) {
				final int s0 = s;
				final double y0 = base.field_1351 - h * 0.40, y1 = base.field_1351 + h * 0.38; // body, not overhead
				ToolVfx.tube(0, n, i -> {
					double t = (double) i / (n - 1) * grow; // strand wraps as it climbs the body
					// Each strand makes 1.3 turns, and the three strands are 120° apart.
					double ang = t * 3.141592653589793 * 2.6 + s0 * 3.141592653589793 * 2 / 3 * 1;
					// Strands 0 and 2 climb while strand 1 descends.
					double up = s0 % 2 == 0 ? t : 1 - t; // alternate strands ride DOWN the body
					class_243 p = new class_243(base.field_1352 + Math.cos(ang) * rad,
						y0 + (y1 - y0) * up,
						base.field_1350 + Math.sin(ang) * rad);
					return new double[]{p.field_1352, p.field_1351, p.field_1350,
						Math.cos(ang), 0, Math.sin(ang), 0, 1, 0, 0.04, 0.04, a * 0.95,
						THREAD, THREAD};
					},
					5, 0.4f, 0, 0, 15728880f);
			}
			return true;
		}
	}

	/** A rope from the caster's hand to the target (or along the direction when there
	 *  is none): reaches out, holds, then retracts while sagging. */
	@Environment(EnvType.CLIENT)
	static final class Rope extends E {
		final int mouth, target; final class_243 at, dir; final double dist;
		Rope(double t, int mouth, class_243 at, class_243 dir, int pow, int target) {
			super(t); this.mouth = mouth; this.target = target; this.at = at;
			// pow 50 gives a 5-block reach when there is no target, and never less than 2.
			this.dist = Math.max(2.0, pow / 10.0); this.dir = dir.method_1027() < 1e-6 ? new class_243(0, 0, 1) : dir.method_1029();
		}
		boolean draw(double age, float td) {
			if (age > 10) return false;
			class_1297 home = ent(mouth);
			// Hand: a little below the eyes and forward along the look.
			class_243 hand = home == null ? at : home.method_30950(td).method_1031(0, home.method_5751() - 0.45, 0)
				.method_1019(home.method_5828(td).method_1021(0.4));
			class_1297 grabbed = ent(target);
			class_243 end = grabbed != null
				? grabbed.method_30950(td).method_1031(0, grabbed.method_17682() * 0.55, 0)
				: hand.method_1019(dir.method_1021(dist));
			// Reach out (3 ticks), hold, then retract.
			double reach = age < 3 ? Easing.outCubic(age / 3.0)
				: age < 5 ? 1 : 1 - Math.pow(Math.min(1, (age - 5) / 5.0), 2);
			class_243 span = end.method_1020(hand);
			double len = span.method_1033();
			// A zero-length span falls back to the event direction to avoid dividing by zero.
			class_243 u = len < 1e-4 ? dir : span.method_1021(1.0 / len);
			class_243[] fr = ToolVfx.basis(u);
			// Sag deepens from tick 4.
			double sag = age < 4 ? 0.1 : 0.1 + 0.5 * Math.min(1, (age - 4) / 5.0);
			int n = n(26, 18, 12);
			ToolVfx.tube(2, n, i -> {
				double t = (double) i / (n - 1);
				// Travelling wave, damped toward the tip and over time.
				double wave = Math.sin(Math.PI * 3 * t - age * 2.4) * 0.25 * (1 - t) * Math.max(0, 1 - age / 6.0);
				class_243 p = hand.method_1019(u.method_1021(t * reach * len))
					.method_1019(fr[0].method_1021(wave))
					.method_1031(0, -Math.sin(Math.PI * t) * sag, 0);
				// Radius 0.07 at the hand tapers to 0.049 at the tip.
				double r = 0.07 * (1 - 0.3 * t); // tapers toward the tip
				return new double[]{p.field_1352, p.field_1351, p.field_1350,
					fr[0].field_1352, fr[0].field_1351, fr[0].field_1350,
					fr[1].field_1352, fr[1].field_1351, fr[1].field_1350,
					r, r, 1, ROPE, ROPE};
			}, n(8, 7, 5), 0.3f, 0, 0, ToolVfx.packedLight(hand));
			return true;
		}
	}
}

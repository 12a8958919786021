package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.CurseNet;
import net.quatero.survival.curse.Curses;
import net.quatero.survival.curse.KuchiScissor;
import net.quatero.survival.curse.Kuchisake;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client effects for the Kuchisake curse: hair strands around her, the flying shears
 * and their outcomes, her slash arcs and the ghost shears of a punishment.
 */
@Environment(EnvType.CLIENT)
final class KuchisakeFx {

	private KuchisakeFx() {}

	// ---- palette ---------------------------------------------------------------------
	static final int HAIR = 0x141016;            // paper hair: near-black
	static final int HAIR_SHEEN = 0x3a3048;      // a touch of lavender where it catches light
	static final int SILVER = 0xe8ecf2;          // the shears
	static final int STEEL = 0x9aa0aa;
	static final int BLOOD = 0x6a0a0e;
	static final int BLOOD_HI = 0xb0161c;
	static final int WHITE = 0xf4f2ec;           // the mask
	static final int AMBER = 0xe8a030;

	private static final Random R = new Random();

	// ---- effect counters -------------------------------------------------------------
	public static int slashArcs;
	public static int cageBursts;
	public static int hairMotes;
	public static int punishFx;
	public static int spinFrames;
	public static int appearFx;

	// ---- util ------------------------------------------------------------------------
	static int q() { return PostFx.quality(); }
	static int n(int high) {
		// Scales a particle count by the quality level, never below one: for high 8, quality 0
		// gives 2, quality 1 gives 5 and anything higher gives 8.
		return Math.max(1, q() == 0 ? high / 3 : q() == 1 ? high * 2 / 3 : high);
	}

	static void init() {
		// Each payload is decoded inside the receiver, in the order the sender writes it, and only
		// the decoded values are handed to the client thread through execute.
		ClientPlayNetworking.registerGlobalReceiver(CurseNet.PUNISH, (client, handler, buf, sender) -> {
			int victimId = buf.method_10816();
			int kid = buf.method_10816();
			client.execute(() -> punish(client, victimId, kid));
		});
		// The field order here is kid, kind, result, victimId; changing it on one side only would
		// swap the entity ids.
		ClientPlayNetworking.registerGlobalReceiver(CurseNet.CUT, (client, handler, buf, sender) -> {
			int kid = buf.method_10816();
			byte kind = buf.readByte();
			byte result = buf.readByte();
			int victimId = buf.method_10816();
			client.execute(() -> cut(client, kid, kind, result, victimId));
		});
	}

	// =====================================================================================
	//  Her tick
	// =====================================================================================

	/** A point at her head height, just in front of her face. */
	static class_243 head(Kuchisake kuchi) {
		return kuchi.method_19538()
			.method_1031(0, kuchi.method_17682() * 0.86, 0)
			.method_1019(class_243.method_1030(0, kuchi.method_43078()).method_1021(0.2));
	}

	static void tick(Kuchisake kuchi, byte step, float time) {
		// a faint curse wisp off her head while enraged
		if (kuchi.enraged() && kuchi.field_6012 % 3 == 0) {
			QuateroParticle.spawnBudget("curse_wisp",
				head(kuchi), new class_243(R.nextGaussian() * 0.01, 0.02, R.nextGaussian() * 0.01), 14)
				.size(0.06f, 0.25f).color(0x2a1340, 0x0e0914).alpha(0.7f);
		}
		// the ring: pale ash rising along its edge
		if (kuchi.ringUp() && kuchi.field_6012 % (q() == 0 ? 6 : (q() == 1 ? 3 : 2)) == 0) {
			class_243 c = kuchi.ringCenter();
			float rr = Curses.CONFIG.kuchi.ringRadius;
			double a = R.nextDouble() * Math.PI * 2;
			QuateroParticle.spawnBudget("curse_ash",
				c.method_1031(Math.cos(a) * rr, 0.1 + R.nextDouble() * 0.3, Math.sin(a) * rr),
				new class_243(0, 0.03 + R.nextDouble() * 0.03, 0), 30)
				.glow().size(0.05f, 0.02f).color(0xf4f2ec, 0xb8b4c8).alpha(0.8f);
		}
		switch (step) {
			case CurseEntity.SLASH -> {
				if (appearing(kuchi) && time < 5) {
					// strands drawing inward as she appears
					for (int i = 0; i < n(8); i++) {
						class_243 at = kuchi.method_19538().method_1031(0, 0.4 + R.nextDouble() * 2.0, 0);
						class_243 v = at.method_1031(R.nextGaussian() * 1.4, R.nextGaussian() * 0.6, R.nextGaussian() * 1.4);
						hair(v, at.method_1020(v).method_1021(0.22), 6, 0.2f);
					}
				}
			}
			case CurseEntity.VANISH -> {
				// vanishing: strands drifting up off her body
				for (int i = 0; i < n(9); i++) {
					hair(inBody(kuchi),
						class_243.method_1030(0, kuchi.method_43078()).method_1021(-0.02)
							.method_1031(R.nextGaussian() * 0.07, 0.03 + R.nextDouble() * 0.05, R.nextGaussian() * 0.07),
						18 + R.nextInt(10), 0.22f);
				}
			}
			case CurseEntity.GROOM -> {
				// strands hanging down from her head
				if (kuchi.field_6012 % 9 == 0) {
					hair(head(kuchi).method_1031(R.nextGaussian() * 0.2, -0.2, R.nextGaussian() * 0.2),
						new class_243(0, -0.02, 0), 30, 0.12f);
				}
			}
			case CurseEntity.CONFUSED -> {
				// pale ash falling from above her
				if (kuchi.field_6012 % 4 == 0) {
					QuateroParticle.spawnBudget("curse_ash",
						kuchi.method_19538().method_1031(R.nextGaussian() * 0.3, 2.0 + R.nextDouble() * 0.4, R.nextGaussian() * 0.3),
						new class_243(0, -0.02, 0), 20).size(0.05f, 0.02f).color(0xf4f2ec, 0xb8b4c8).alpha(0.8f);
				}
			}
			case CurseEntity.UNMASK -> {
				// the mask tears open at her mouth, then blood drips from it
				if ((int) time == Curses.CONFIG.kuchi.unmaskTearTick) unmask(kuchi);
				if (time > Curses.CONFIG.kuchi.unmaskTearTick && kuchi.field_6012 % 3 == 0) {
					QuateroParticle.spawn("ts_blood",
						head(kuchi).method_1019(class_243.method_1030(0, kuchi.method_43078()).method_1021(0.12))
							.method_1031(0, -0.12, 0),
						new class_243(0, -0.03, 0), 22)
						.size(0.04f, 0.03f).color(0xb0161c, 0x6a0a0e).gravity(0.02f).alpha(0.95f);
				}
			}
			case CurseEntity.CANDY -> {
				// sparks at her face
				if (time > 18 && time < 34 && kuchi.field_6012 % 4 == 0) {
					QuateroParticle.spawn("shard",
						head(kuchi).method_1019(class_243.method_1030(0, kuchi.method_43078()).method_1021(0.15)),
						new class_243(R.nextGaussian() * 0.03, 0.02, R.nextGaussian() * 0.03), 12)
						.glow().size(0.05f, 0.02f).color(0xffe0a0, 0xe8a030).gravity(0.02f).alpha(0.9f);
				}
			}
			default -> {}
		}

		// ---- the trail: her run leaves hair behind ----
		if (kuchi.running() && kuchi.field_6012 % 2 == 0 && kuchi.method_18798().method_37268() > 0.02) {
			hair(head(kuchi).method_1019(class_243.method_1030(0, kuchi.method_43078()).method_1021(-0.4)),
				kuchi.method_18798().method_1021(-0.15).method_1031(0, 0.02, 0), 12, 0.16f);
			// a wisp at her heels
			QuateroParticle.spawnBudget("curse_wisp",
				kuchi.method_19538().method_1031(R.nextGaussian() * 0.2, 0.15, R.nextGaussian() * 0.2),
				kuchi.method_18798().method_1021(-0.2), 14).size(0.15f, 0.35f).color(0x2a1340, 0x0e0914).alpha(0.4f);
		}
	}

	// ---- hair: the one element -----------------------------------------------------
	static void hair(class_243 at, class_243 v, int life, float size) {
		QuateroParticle.spawnBudget("kuchi_hair", at, v, life)
			.size(size, size * 0.7f).spin((R.nextFloat() - 0.5f) * 0.3f).drag(0.9f)
			.color(HAIR_SHEEN, HAIR).alpha(0.95f).fade(0.05f, 0.5f).method_3070();
		hairMotes++;
	}

	/**
	 * Spreads a point 1.2 times the entity's width horizontally and anywhere over its full height,
	 * starting from its feet.
	 */
	static class_243 inBody(class_1297 e) {
		return e.method_19538().method_1031(
			(R.nextDouble() - 0.5) * e.method_17681() * 1.2,
			R.nextDouble() * e.method_17682(),
			(R.nextDouble() - 0.5) * e.method_17681() * 1.2);
	}

	// =====================================================================================
	//  Phase transitions
	// =====================================================================================

	/** True for a few ticks after she reappears. */
	static boolean appearing(Kuchisake kuchi) {
		// A negative clientVanishEnd means she has not reappeared yet. Otherwise this stays true
		// through the fifth tick after the vanish phase ends, inclusive.
		return kuchi.clientVanishEnd >= 0 && (kuchi.field_6012 - kuchi.clientVanishEnd) <= 5;
	}

	static void phase(Kuchisake kuchi, byte from, byte to) {
		// the question mark over her head
		if (to == CurseEntity.ASK) Fx.add(new C4C5Fx.QuestionRing(kuchi), true);
		// leaving the vanish phase: remember when she reappeared
		if (from == CurseEntity.VANISH) {
			// This runs before the to == 46 branch, so leaving the vanish phase and entering it
			// again in one change still records the reappearance tick.
			kuchi.clientVanishEnd = kuchi.field_6012;
			appearFx++;
		}
		// entering the vanish phase: a burst of hair and a dark ring on the ground
		if (to == CurseEntity.VANISH) {
			for (int i = 0; i < n(18); i++) {
				class_243 at = inBody(kuchi);
				hair(at, new class_243(R.nextGaussian() * 0.12, 0.05 + R.nextDouble() * 0.08, R.nextGaussian() * 0.12),
					20 + R.nextInt(10), 0.25f);
			}
			Fx.ring3d(kuchi.method_19538().method_1031(0, 0.05, 0), HAIR, 0.3f, 1.6f, 10, false);
		}
		// a ring of strands thrown out from above her head
		if (to == CurseEntity.CAGE) {
			for (int i = 0; i < n(16); i++) {
				double a = R.nextDouble() * Math.PI * 2;
				hair(kuchi.method_19538().method_1031(0, 1.8, 0),
					new class_243(Math.cos(a) * 0.18, 0.04 + R.nextDouble() * 0.06, Math.sin(a) * 0.18),
					16, 0.22f);
			}
		}
		if (to == CurseEntity.CONFUSED) Fx.ring3d(head(kuchi), new Vector3f(0, 1, 0), WHITE, 0.1f, 0.9f, 10, true);
	}

	/** p2: the mask tears open at her mouth. */
	static void unmask(Kuchisake kuchi) {
		class_243 head = head(kuchi);
		// the mask flakes apart into pale slips of paper
		for (int i = 0; i < n(16); i++) {
			QuateroParticle.spawn("paper", head,
				new class_243(R.nextGaussian() * 0.09, 0.05 + R.nextDouble() * 0.07, R.nextGaussian() * 0.09),
				26 + R.nextInt(10)).size(0.08f, 0.05f).color(0xe8e2d2, 0xb0a890)
				.spin((R.nextFloat() - 0.5f) * 0.4f).gravity(0.004f).alpha(0.95f);
		}
		for (int i = 0; i < n(9); i++) {
			QuateroParticle.spawn("ts_blood", head,
				new class_243(R.nextGaussian() * 0.05, 0.02, R.nextGaussian() * 0.05), 18)
				.size(0.06f, 0.03f).color(BLOOD_HI, BLOOD).gravity(0.02f).alpha(0.95f);
		}
		if (CurseClient.near(kuchi, 16)) PostFx.shake(0.25f, 8);
	}

	// =====================================================================================
	//  The shears and the cages
	// =====================================================================================

	static void tickScissors(class_310 mc) {
		if (mc.field_1687 == null || mc.field_1724 == null) return;
		for (class_1297 e : mc.field_1687.method_18112()) {
			if (!(e instanceof KuchiScissor s)) continue;
			// Squared distance against 48 * 48 = 2304, so shears farther than 48 blocks from the
			// player get no effects.
			if (s.method_5858(mc.field_1724) > 48 * 48) continue;
			tickScissor(s);
		}
	}

	static void tickScissor(KuchiScissor s) {
		int armEnd = Curses.CONFIG.kuchi.cageWindupTicks;
		// cage shears in flight: strands pulled in during the wind-up, then a glint trailing the flight
		if (s.mode() == KuchiScissor.CAGE && s.state() == KuchiScissor.FLY) {
			if (s.field_6012 <= armEnd) {
				for (int i = 0; i < n(3); i++) {
					class_243 v = s.method_19538().method_1031(R.nextGaussian() * 0.5, R.nextGaussian() * 0.4, R.nextGaussian() * 0.5);
					hair(v, s.method_19538().method_1020(v).method_1021(0.25), 5, 0.14f);
				}
			} else if (q() >= 1) {
				// Current minus previous position is the last tick's motion, so the glint sits
				// half a tick's travel behind the shears.
				class_243 lag = s.method_19538().method_1020(new class_243(s.field_6014, s.field_6036, s.field_5969));
				QuateroParticle.spawnBudget("glint", s.method_19538().method_1020(lag.method_1021(0.5)),
					class_243.field_1353, 4).glow().size(0.12f, 0.02f).color(0xe8ecf2, 0x9aa0aa).alpha(0.8f);
			}
		}
		// knife shears spin in flight: one spin blur per pair, which ends once the state
		// leaves flight or the entity is removed
		if (s.mode() == KuchiScissor.THROWN && s.state() == KuchiScissor.FLY) {
			// SPINS keeps each flying pair to one SpinBlur. SpinBlur takes the pair out of the
			// list itself once the pair lands or is removed.
			if (!SPINS.contains(s)) {
				SPINS.add(s);
				Fx.add(new SpinBlur(s), false);
			}
			// a glittering smear along the flight
			if (s.field_6012 % (q() == 0 ? 3 : 1) == 0) {
				QuateroParticle.spawnBudget("curse_ash",
					s.method_19538().method_1031(R.nextGaussian() * 0.3, R.nextGaussian() * 0.1, R.nextGaussian() * 0.3),
					class_243.field_1353, 8).glow().size(0.04f, 0.01f).color(0xe8ecf2, 0x9aa0aa).alpha(0.6f);
			}
		}
		// RESULTS
		if (s.state() != KuchiScissor.FLY && !s.clientFxDone) {
			s.clientFxDone = true;
			result(s);
		}
	}

	private static final List<KuchiScissor> SPINS = new ArrayList<>();

	static void result(KuchiScissor s) {
		class_243 at = s.method_19538();
		switch (s.state()) {
			case KuchiScissor.DEFLECTED -> {
				// a bright spray of sparks
				for (int i = 0; i < n(8); i++) {
					QuateroParticle.spawn("spark", at,
						new class_243(R.nextGaussian(), R.nextGaussian() * 0.6 + 0.3, R.nextGaussian()).method_1029().method_1021(0.25),
						8 + R.nextInt(5)).glow().size(0.12f, 0.02f).color(0xffffff, 0xe8ecf2).drag(0.85f);
				}
				// Only shears in slot 0 count toward cageBursts.
				if (s.slot() == 0) cageBursts++;
			}
			case KuchiScissor.HIT -> {
				for (int i = 0; i < n(7); i++) {
					QuateroParticle.spawn("ts_blood", at,
						new class_243(R.nextGaussian() * 0.12, 0.05 + R.nextDouble() * 0.1, R.nextGaussian() * 0.12),
						16 + R.nextInt(8)).size(0.07f, 0.03f).color(BLOOD_HI, BLOOD).gravity(0.03f).alpha(0.95f);
				}
				if (s.slot() == 0) { cageBursts++; Fx.ring3d(at, new Vector3f(0, 1, 0), BLOOD_HI, 0.2f, 1.4f, 8, false); }
			}
			default -> {  // any other outcome: a few small sparks
				for (int i = 0; i < n(4); i++) {
					QuateroParticle.spawn("spark", at,
						new class_243(R.nextGaussian() * 0.1, 0.08, R.nextGaussian() * 0.1), 7)
						.glow().size(0.09f, 0.02f).color(0xfff4d0, 0x9aa0aa);
				}
				if (s.slot() == 0) cageBursts++;
			}
		}
	}

	/** A blade spinning in flight drawn as two glowing discs turning in opposite directions. */
	@Environment(EnvType.CLIENT)
	static final class SpinBlur implements Fx.Effect {
		final KuchiScissor s;
		SpinBlur(KuchiScissor s) { this.s = s; }
		@Override public boolean tick() {
			boolean alive = !s.method_31481() && s.state() == KuchiScissor.FLY;
			if (!alive) SPINS.remove(s);
			return alive;
		}
		@Override public void render(class_4587 m, class_4184 cam, class_243 c, float pt) {
			class_243 at = s.method_30950(pt).method_1020(c);
			float ang = (s.field_6012 + pt) * 1.1f;             // spin angle follows its age
			var buf = Draw.glow(Fx.RING, Draw.Blend.ADD, true);
			Draw.flat(buf, m, at, 1.9f, ang, Draw.argb(0.32, 0xe8ecf2));
			// The counter-rotating inner disc is skipped at the lowest quality.
			if (KuchisakeFx.q() >= 1) Draw.flat(buf, m, at, 1.3f, -ang, Draw.argb(0.18, 0x9aa0aa));
			Draw.end();
			spinFrames++;
		}
	}

	// =====================================================================================
	//  Her cuts and punishments
	// =====================================================================================

	static void cut(class_310 mc, int kid, int kind, int result, int victimId) {
		if (mc.field_1687 == null) return;
		class_1297 killer = mc.field_1687.method_8469(kid);
		class_1297 victim = mc.field_1687.method_8469(victimId);
		if (!(killer instanceof Kuchisake k)) return;
		// The arc depends only on her, so it plays even when the victim is not loaded on this
		// client.
		if (kind == 0) Fx.add(new SlashArc(k, k.field_6012), true);
		if (!(victim instanceof class_1309 v)) return;
		class_243 at = v.method_33571().method_1031(0, -0.18, 0);
		if (result == 1) {
			// Blood sprays along the line from a point 1.6 above her feet to the victim's cut
			// point.
			class_243 dir = at.method_1020(k.method_19538().method_1031(0, 1.6, 0)).method_1029();
			for (int i = 0; i < n(12); i++) {
				QuateroParticle.spawn("ts_blood", at, dir.method_1021(0.12)
					.method_1031(R.nextGaussian() * 0.08, 0.04 + R.nextDouble() * 0.08, R.nextGaussian() * 0.08),
					16 + R.nextInt(8)).size(0.07f, 0.03f).color(BLOOD_HI, BLOOD).gravity(0.03f).alpha(0.95f);
			}
		} else if (result == 2) {
			for (int i = 0; i < n(12); i++) {
				QuateroParticle.spawn("spark", at,
					new class_243(R.nextGaussian(), R.nextGaussian() * 0.5 + 0.2, R.nextGaussian()).method_1029().method_1021(0.22),
					8 + R.nextInt(5)).glow().size(0.14f, 0.02f).color(0xffffff, 0xe8ecf2).drag(0.85f);
			}
			Fx.ring3d(at, new Vector3f(0, 1, 0), WHITE, 0.1f, 1.1f, 6, true);
		}
	}

	/** The slash: one arc of light across her front, held for a moment, then gone. */
	@Environment(EnvType.CLIENT)
	static final class SlashArc implements Fx.Effect {
		final Kuchisake kuchi;
		final class_243 origin;
		final float yaw;
		final boolean reverse;
		int age;

		SlashArc(Kuchisake kuchi, int at) {
			this.kuchi = kuchi;
			this.origin = kuchi.method_19538().method_1031(0, 1.62, 0);
			this.yaw = kuchi.method_43078();
			// The counter lives on her entity, so her arcs alternate across all slashes: the 1st,
			// 3rd, 5th sweep one way and the 2nd, 4th the other.
			this.reverse = kuchi.slashCutsSeen++ % 2 == 1;   // every other cut comes the other way
			slashArcs++;
		}
		/**
		 * The arc is removed when age reaches 8. The fade below reaches zero at t = 8, so it goes
		 * dark just as it is removed.
		 */
		@Override public boolean tick() { return ++age < 8; }

		@Override public void render(class_4587 m, class_4184 cam, class_243 c, float pt) {
			float t = age + pt;
			// the sweep cuts across in 2.2 ticks and the line then stays
			float sweep = (float) Easing.outCubic(class_3532.method_15363(t / 2.2f, 0f, 1f));
			float fade = 1f - class_3532.method_15363((t - 2f) / 6f, 0f, 1f);   // it hangs, then goes dark
			if (fade <= 0f) return;
			Matrix4f mat = m.method_23760().method_23761();
			// the arc: 140 degrees across her front, centred on her yaw
			int layers = q() >= 2 ? 3 : 1;
			// Trailing layers are drawn first and the main layer (L = 0) last, so it lies on top.
			// Each trailing layer lags 0.12 of the sweep, is 0.15 smaller in radius and 0.08
			// lower.
			for (int L = layers - 1; L >= 0; L--) {
				List<class_243> pts = arc(c, 2.4f - L * 0.15f, Math.max(0f, sweep - L * 0.12f), L * 0.08f);
				// A sweep below about 0.036 rounds to zero segments, which gives a single point
				// and nothing to draw.
				if (pts.size() < 2) continue;
				// dark halo first
				Draw.ribbon(Draw.glow(Draw.LINE, Draw.Blend.ALPHA, true), mat, pts, 0.56f, 0.9f, false,
					Draw.argb(0.5 * fade * (L == 0 ? 1 : 0.4), 0x0a0608));
				Draw.end();
				// silver body
				var buf = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
				Draw.ribbon(buf, mat, pts, 0.32f, 0.9f, false,
					Draw.argb(0.95 * fade * (L == 0 ? 1 : 0.35), 0xe8ecf2));
				// core: pure white and thin
				Draw.ribbon(buf, mat, pts, 0.11f, 0.8f, false,
					Draw.argb(fade * (L == 0 ? 1 : 0.3), 0xffffff));
				Draw.end();
			}
		}

		List<class_243> arc(class_243 camPos, float radius, float sweep, float drop) {
			List<class_243> pts = new ArrayList<>();
			int segs = 14;
			// A sweep of 0.5 gives upTo 7, which is eight points covering the first half of the
			// 140 degrees.
			int upTo = Math.max(0, Math.round(segs * sweep));
			double base = Math.toRadians(yaw);
			for (int i = 0; i <= upTo; i++) {
				double f = i / (double) segs;
				double ang = base + Math.toRadians(reverse ? (-70 + 140 * f) : (70 - 140 * f));
				// Her forward direction for this yaw in the world's yaw convention. Points are
				// returned relative to the camera, as the renderer expects.
				class_243 d = new class_243(-Math.sin(ang), 0, Math.cos(ang));
				pts.add(origin.method_1019(d.method_1021(radius))
					.method_1031(0, -0.12 * f - drop, 0)     // a shallow downward slant, 12 cm over the arc
					.method_1020(camPos));
			}
			return pts;
		}
	}

	/** Punishment: blood at the victim's head and ghostly shears closing over it. */
	static void punish(class_310 mc, int victimId, int kid) {
		if (mc.field_1687 == null) return;
		if (!(mc.field_1687.method_8469(victimId) instanceof class_1309 v)) return;
		punishFx++;
		Fx.add(new GhostShears(v), true);
		class_243 at = v.method_33571().method_1031(0, -0.2, 0);
		// The blood fountains from just below the victim's eye height.
		for (int i = 0; i < n(20); i++) {
			QuateroParticle.spawn("ts_blood", at,
				new class_243(R.nextGaussian() * 0.12, 0.04 + R.nextDouble() * 0.12, R.nextGaussian() * 0.12),
				18 + R.nextInt(10)).size(0.08f, 0.03f).color(BLOOD_HI, BLOOD).gravity(0.03f).alpha(0.95f);
		}
		// The local victim gets the punishment overlay and the stronger shake. Other viewers
		// within 12 blocks get a light shake.
		if (v == mc.field_1724) {
			KuchisakeScreen.punished();
			PostFx.shake(0.6f, 10);
		} else if (CurseClient.near(v, 12)) {
			PostFx.shake(0.2f, 6);
		}
	}

	/** Ghost shears around the victim's head: the blades close over four ticks, then fade. */
	@Environment(EnvType.CLIENT)
	static final class GhostShears implements Fx.Effect {
		final class_1309 victim;
		int age;
		GhostShears(class_1309 v) { victim = v; }
		/**
		 * The ghost shears end after 12 ticks, or earlier if the victim is removed.
		 */
		@Override public boolean tick() { return ++age < 12 && !victim.method_31481(); }
		@Override public void render(class_4587 m, class_4184 cam, class_243 c, float pt) {
			// not drawn for the local victim in first person
			class_310 mc0 = class_310.method_1551();
			if (victim == mc0.field_1724 && mc0.field_1690.method_31044().method_31034()) return;
			float t = age + pt;
			// inCubic starts slowly and snaps shut: at t = 2 the input is 0.5 and snap is 0.125,
			// leaving a spread of 33.25 degrees. Closed at t = 4. The fade runs from t = 5 to t =
			// 11.
			float snap = (float) Easing.inCubic(class_3532.method_15363(t / 4f, 0f, 1f));   // the blades closing
			float fade = 1f - class_3532.method_15363((t - 5f) / 6f, 0f, 1f);
			class_243 at = victim.method_30950(pt).method_1031(0, victim.method_5751() - 0.2, 0).method_1020(c);
			// Interpolating the head yaw between ticks keeps the blades turning smoothly with the
			// head.
			float yaw = class_3532.method_17821(pt, victim.field_6259, victim.field_6241);
			// right and forward axes of the victim's head
			class_243 right = class_243.method_1030(0, yaw + 90);
			class_243 fwd = class_243.method_1030(0, yaw);
			Matrix4f mat = m.method_23760().method_23761();
			var buf = Draw.glow(Draw.WHITE, Draw.Blend.ALPHA, true);
			for (int s = -1; s <= 1; s += 2) {                         // two blades, quad each:
				double spread = Math.toRadians(s * 38 * (1 - snap));   // splayed -> closed
				class_243 dir = right.method_1021(Math.cos(spread) * s).method_1031(0, Math.sin(spread), 0).method_1029();
				// Each blade starts 0.9 to the opposite side and points across, so with 1.5 m of
				// length the two blades cross in front of the head.
				class_243 tip = at.method_1019(right.method_1021(-s * 0.9)).method_1019(fwd.method_1021(0.35));
				class_243 tot = tip.method_1019(dir.method_1021(1.5));     // 1.5 m of steel
				// The blade's half-width is 0.07 across its length. The quad repeats the far end,
				// so each blade tapers to a point.
				class_243 n = new class_243(0, 1, 0).method_1036(dir).method_1029().method_1021(0.07);
				// Falls back to a vertical offset when the cross product comes out degenerate.
				if (n.method_1027() < 1e-6) n = new class_243(0, 0.07, 0);
				Draw.quad(buf, mat, tip.method_1019(n), tot, tot, tip.method_1020(n),
					0, 0, 1, 1, Draw.argb(0.9 * fade, 0xe8ecf2));
			}
			Draw.end();
			// once closed: a thin red line across the front of the neck
			if (snap >= 1f) {
				Draw.ribbon(Draw.glow(Draw.LINE, Draw.Blend.ADD, true), mat, List.of(
					at.method_1019(right.method_1021(-0.35)).method_1019(fwd.method_1021(0.3)),
					at.method_1019(fwd.method_1021(0.32)),
					at.method_1019(right.method_1021(0.35)).method_1019(fwd.method_1021(0.3))),
					0.12f, 0.6f, false, Draw.argb(fade, 0xff3040));
				Draw.end();
			}
		}
	}
}

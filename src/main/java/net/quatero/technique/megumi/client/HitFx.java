/*
 * Turns a hit-effect message into client-side visuals. onHit resolves the attacker and victim ids,
 * derives a flat contact direction, runs one style's look, then runs impact, which drives strike
 * clocks, HitStop holds, the flinch and the screen shake. Each look queues effects through Fx.add:
 * timed ribbons and billboards redrawn each frame from their age, floor-snapped decals, and
 * tick-only trackers that follow an entity id and spawn decals or dust as it moves. The particle
 * loops take from Fx.Budget one at a time and stop as soon as it refuses. The static counters and
 * the per-attacker sword map are shared state, reset by resetStats and clear.
 */
package net.quatero.technique.megumi.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.technique.megumi.HitLook;
import net.quatero.technique.megumi.MahoragaEntity;
import net.quatero.technique.megumi.ShikigamiEntity;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side combat hit effects, one look per impact style: streaks, hit
 * stars, blood, dust, ground decals and body marks, plus the shared hit-stop
 * and shake epilogue.
 *
 * <p>Cosmetic only; particle spawns respect the effect budget.
 */
@Environment(EnvType.CLIENT)
public final class HitFx {
	private HitFx() {}

	// ---- textures ----
	static final class_2960 STAR = Draw.tex("fx/ts_hitstar");
	static final class_2960 SLASH = Draw.tex("fx/ts_slash");
	static final class_2960 CLAWMARK = Draw.tex("fx/ts_clawmark");
	static final class_2960 DRAG = Draw.tex("fx/ts_drag");
	static final class_2960 TONGUE = Draw.tex("fx/ts_tongue");

	/**
	 * Plain 0xRRGGBB colors with no alpha byte; each draw call adds its alpha separately through
	 * Draw.argb.
	 */
	static final int WHITE = 0xFFFFFF;
	static final int BLOOD = 0x8A0F14;
	static final int SPIT = 0xE8DCF2;
	static final int DUST = 0xA89B85;
	static final int PING = 0xFFC8E8;

	private static final class_5819 R = class_5819.method_43047();
	private static final class_243 UP = new class_243(0, 1, 0);
	/** Client tick of the last sword arc spawned, per attacker id. */
	private static final Map<Integer, Long> SWORD_AT = new HashMap<>();

	// ---- instrumentation ----
	/** Total streak effects spawned. */
	public static int streaks;
	/** Total hit stars spawned. */
	public static int stars;
	/** Per-style hit counters, indexed by style. */
	public static final int[] impacts = new int[16];

	/**
	 * Zeroes both spawn counters and every style counter. SWORD_AT is left alone; clear handles
	 * that.
	 */
	public static void resetStats() {
		stars = 0;
		streaks = 0;
		Arrays.fill(impacts, 0);
	}

	// ---- shared quality helpers ----

	static int q() {
		return PostFx.quality();
	}

	// ===================== dispatch =====================

	/**
	 * Entry point for a hit-effect packet. Resolves the attacker/victim
	 * entities, plays the style's look and then the shared impact epilogue.
	 * Styles: 0 bite, 1 claw, 2 nue bolt, 3 tongue, 5 punch, 6 sword.
	 */
	static void onHit(int effectOrdinal, class_243 from, class_243 to, int attackerId, int victimId) {
		// A negative id means no entity. An id that no longer resolves also yields null, and each
		// look then falls back to the raw from/to points.
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null) return;
		class_1297 attacker = attackerId >= 0 ? mc.field_1687.method_8469(attackerId) : null;
		class_1297 victim = victimId >= 0 ? mc.field_1687.method_8469(victimId) : null;
		class_243 dir = direction(attacker, victim, from, to);

		// The counter is bumped before the switch, so an ordinal in range but with no case (4, or
		// 7 to 15) is still counted, even though the default branch then skips both the look and
		// impact.
		if (effectOrdinal >= 0 && effectOrdinal < impacts.length) impacts[effectOrdinal]++;
		switch (effectOrdinal) {
			case 0  -> bite(from, dir, victim);
			case 1  -> claw(from, dir, victim);
			case 2  -> NueBolt.strike(attackerId, victim, from, to);
			case 3  -> tongue(attackerId, victim, from, to);
			case 5  -> punch(from, to, dir, victim);
			case 6  -> sword(attackerId, attacker, from, dir, victim);
			default -> { return; }
		}
		// The Nue bolt takes its push direction from NueBolt.pushDir instead of the flat
		// attacker-to-victim direction.
		impact(effectOrdinal, attacker, victim,
			effectOrdinal == 2 ? NueBolt.pushDir(attackerId, victim, from) : dir);
	}

	/**
	 * The horizontal contact direction: attacker→victim when both are known,
	 * otherwise from−to, then the attacker's facing, with a fixed fallback.
	 */
	static class_243 direction(class_1297 att, class_1297 vic, class_243 from, class_243 to) {
		// Zeroing the y component keeps every contact direction horizontal. Example: attacker at
		// (0,0,0) and victim at (3,5,4) give (3,0,4), length 5, normalized to (0.6,0,0.8).
		class_243 d;
		if (att != null && vic != null) {
			d = vic.method_19538().method_1020(att.method_19538());
		} else {
			d = from.method_1020(to);
		}
		d = new class_243(d.field_1352, 0, d.field_1350);
		// A flattened vector this short means the two points are almost stacked vertically, so the
		// attacker's yaw supplies the facing.
		if (d.method_1027() < 1e-4 && att != null) {
			d = class_243.method_1030(0f, att.method_36454());
		}
		// With no attacker and coincident points, the result is a fixed +z unit vector, so callers
		// never receive a zero direction to normalize.
		return d.method_1027() < 1e-6 ? new class_243(0, 0, 1) : d.method_1029();
	}

	/** Current client time. */
	static double now() {
		return ClientState.now();
	}

	// ===================== hit-stop + impact shake =====================

	/**
	 * The shared "this hit connected" epilogue: bump the attacker's strike
	 * clock, hold both combatants for the style's stop length, flinch the
	 * victim and shake the screen when the local player was struck.
	 */
	static void impact(int effectOrdinal, class_1297 att, class_1297 vic, class_243 dir) {
		// Styles whose stopTicks is zero get no strike clip and no hold, but they can still flinch
		// and shake below.
		int ticks = HitLook.stopTicks(effectOrdinal);
		if (ticks > 0) {
			if (att instanceof ShikigamiEntity m) {
				// strikeClip can return null when the attacker's model does not own this style.
				// That null is passed to strike as is.
				m.strikeClock.strike(m.field_6012, HitLook.contactTicks(effectOrdinal),
					strikeClip(m.model(), effectOrdinal));
			} else if (att instanceof MahoragaEntity mhr) {
				mhr.strikeClock.strike(mhr.field_6012, HitLook.contactTicks(effectOrdinal),
					strikeClip("mahoraga", effectOrdinal));
			}
			HitStop.probe(effectOrdinal, ticks, att, vic);
			HitStop.hold(att, ticks);
			HitStop.hold(vic, ticks);
		}
		if (vic instanceof class_1309 && HitLook.flinches(effectOrdinal)) {
			// The flinch starts at now() plus the stop length, so the victim recoils only after
			// the freeze ends. With ticks 0 it starts at once.
			HitStop.flinch(vic, now() + ticks, dir);
		}
		class_310 mc = class_310.method_1551();
		// punch and sword shake on their own in punch()/sword()
		if (vic != null && vic == mc.field_1724
				&& effectOrdinal != 5 && effectOrdinal != 6) {
			PostFx.shake(HitLook.shake(effectOrdinal), 6);
		}
	}

	/** Which strike clip a model plays for a style, or null if the style isn't its attack. */
	static String strikeClip(String model, int effectOrdinal) {
		// Any model or style pairing not listed returns null. For example, a divine_dog landing a
		// claw has no clip.
		return switch (model) {
			case "divine_dog" -> effectOrdinal == 0 ? "bite" : null;
			case "totality" -> effectOrdinal == 1 ? "claw" : null;
			case "mahoraga" -> effectOrdinal == 5 ? "punch"
				: effectOrdinal == 6 ? "sword" : null;
			default -> null;
		};
	}

	// ===================== bite =====================

	/** Two closing jaw arcs, a star, blood and a wound decal under the victim. */
	static void bite(class_243 at, class_243 dir, class_1297 vic) {
		// The contact point is pulled back against the hit direction by half the victim's width,
		// or by 0.3 with no victim, so the arcs sit on the body's surface and not at its center.
		class_243 c = at.method_1020(dir.method_1021(vic != null ? vic.method_17681() * 0.5 : 0.3));
		Fx.add(new BiteArcs(c, dir), true);
		Fx.add(new Star(c, HitLook.starSize(0)), true);
		blood(c, dir, HitLook.blood(0, q()));
		// The rotation is a random angle over a full turn. The last argument is the downward
		// search gap for the floor, larger when only the raw hit point is known.
		Decal.put(vic != null ? vic.method_19538() : at, ShadowFx.WOUND, 1.5f, R.method_43057() * 6.28f, 160, WHITE,
			0.95f, vic != null ? 1.5 : 2.5);
	}

	// ===================== claw =====================

	/** Three diagonal claw bands, a star, blood, a clawmark decal and a mark on the body. */
	static void claw(class_243 at, class_243 dir, class_1297 vic) {
		class_243 c = at.method_1020(dir.method_1021(vic != null ? vic.method_17681() * 0.5 : 0.3));
		Fx.add(new ClawBands(c, dir), true);
		Fx.add(new Star(c, HitLook.starSize(1)), true);
		blood(c, dir, HitLook.blood(1, q()));
		// The clawmark is pushed 0.5 along the hit direction and rotated to the direction's
		// heading plus 0.8 radians, so it lies diagonally across the path of the swipe.
		Decal.put((vic != null ? vic.method_19538() : at).method_1019(dir.method_1021(0.5)), CLAWMARK, 1.5f,
			(float) Math.atan2(dir.field_1352, dir.field_1350) + 0.8f, 160, WHITE, 0.9f, vic != null ? 1.5 : 2.5);
		if (vic != null) {
			Fx.add(new BodyMark(vic.method_5628(), dir, 160));
		}
	}

	// ===================== tongue =====================

	static void tongue(int toadId, class_1297 vic, class_243 from, class_243 to) {
		// A victim id of -1 tells Tongue to stay on the fixed end point, with no hold phase.
		Fx.add(new Tongue(toadId, vic == null ? -1 : vic.method_5628(), from, to), true);
		if (vic != null) {
			// DragTrail lives 16 ticks and lays marks only while the pulled victim moves along the
			// ground.
			Fx.add(new DragTrail(vic.method_5628(), 16));
		}
	}

	// ===================== punch =====================

	/** A fist trail into the contact point, star, shock ring, ground ring and dust. */
	static void punch(class_243 from, class_243 to, class_243 dir, class_1297 vic) {
		// A horizontal perpendicular to the hit direction, used to start the fist trail off to one
		// side.
		class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352);
		// The trail starts at the target's x and z, at the contact height plus 0.2, moved 0.7 to
		// the side and 0.2 back along the direction. It then runs into the contact point, so the
		// streak arrives at an angle.
		class_243 start = new class_243(to.field_1352, from.field_1351 + 0.2, to.field_1350)
			.method_1019(side.method_1021(0.7)).method_1020(dir.method_1021(0.2));
		Fx.add(new Trail(start, from, 0.55f, HitLook.streakTicks(5)), true);
		Fx.add(new Star(from.method_1020(dir.method_1021(0.3)), HitLook.starSize(5)), true);
		Fx.ring(from, new Vector3f((float) dir.field_1352, 0, (float) dir.field_1350), WHITE, 0.3f, 2.4f, 8, true);
		// The floor is searched within 2.5 below a known victim, or within 3.5 below the contact
		// point.
		class_243 g = GroundFx.ground(vic != null ? vic.method_19538() : from, vic != null ? 2.5 : 3.5);
		if (g != null) {
			Fx.ring(g, 0xD8CCB4, 0.4f, 3.2f, 10, false);
			dust(g, HitLook.dust(5, q()), 0.14, dir);
		}
		// The shake here fires for every punch, not only when the local player is struck, which is
		// why impact skips styles 5 and 6.
		PostFx.shake(HitLook.shake(5), 6);
		if (vic != null) {
			Fx.add(new KnockTrail(vic.method_5628(), 40));
		}
	}

	// ===================== sword =====================

	/** One sword arc per attacker per tick, plus star, ring, blood and dust at each contact. */
	static void sword(int attackerId, class_1297 att, class_243 from, class_243 dir, class_1297 vic) {
		// A sword hitting several victims in one client tick draws one arc, while each contact
		// still gets its own star, ring, blood and dust.
		Long last = SWORD_AT.get(attackerId);
		if (att != null && (last == null || last.longValue() != ClientState.ticks)) {
			SWORD_AT.put(attackerId, ClientState.ticks);
			// Wiping the whole map once it passes 16 attackers keeps it small. The only cost is
			// that the next hit from a wiped attacker draws a fresh arc.
			if (SWORD_AT.size() > 16) {
				SWORD_AT.clear();
			}
			// The arc is centered 1.6 above the attacker's position and faces its yaw, not the
			// contact direction. It needs a resolved attacker.
			Fx.add(new SwordArc(attackerId, att.method_19538().method_1031(0, 1.6, 0),
				class_243.method_1030(0f, att.method_36454()), 3.0f), true);
		}
		Fx.add(new Star(from.method_1020(dir.method_1021(0.3)), HitLook.starSize(6)), true);
		Fx.ring(from, new Vector3f((float) dir.field_1352, 0, (float) dir.field_1350), WHITE, 0.3f, 2.0f, 8, true);
		blood(from, dir, HitLook.blood(6, q()));
		class_243 g = GroundFx.ground(vic != null ? vic.method_19538() : from, vic != null ? 2.5 : 3.5);
		if (g != null) {
			dust(g, HitLook.dust(6, q()), 0.12, dir);
		}
		PostFx.shake(HitLook.shake(6), 6);
		if (vic != null) {
			Fx.add(new KnockTrail(vic.method_5628(), 24));
		}
	}

	/** Blood droplets thrown along the hit direction; on high quality the first landings leave wound decals. */
	static void blood(class_243 at, class_243 dir, int count) {
		// The counter is kept in a one-element array so the collide callback can decrement it.
		// Only quality 2 allows up to three landing decals; lower qualities allow none.
		int[] decalsLeft = { q() == 2 ? 3 : 0 };
		for (int i = 0; i < count; i++) {
			// Once the budget refuses, the remaining droplets are dropped for this hit.
			if (!Fx.Budget.take(1)) return;
			// Each droplet flies along the hit direction at 0.05 to 0.12, plus a small sideways
			// jitter and an upward kick of 0.09 to 0.19, so the spray arcs up and falls under
			// gravity.
			class_243 vel = dir.method_1021(0.05 + R.method_43058() * 0.07).method_1031(R.method_43059() * 0.05,
				0.09 + R.method_43058() * 0.1, R.method_43059() * 0.05);
			QuateroParticle.create("ts_droplet",
					at.method_1031(R.method_43059() * 0.08, R.method_43059() * 0.08,
						R.method_43059() * 0.08), vel, 26 + R.method_43048(8))
				.color(BLOOD)
				.size(0.12f, 0.08f)
				.gravity(0.035f).drag(0.98f).stretch(2.2f)
				.fade(0.02f, 0.3f)
				.lit()
				.collide(p -> {
					// The post-decrement lets the first three landings through (3, 2, 1). Later
					// ones drive the counter negative and place nothing.
					if (decalsLeft[0]-- > 0) {
						Decal.put(p, ShadowFx.WOUND, 0.35f + R.method_43057() * 0.2f,
							R.method_43057() * 6.28f, 100, WHITE, 0.85f, 1.5);
					}
				})
				.emit();
		}
	}

	/** Dust puffs spreading outward from a floor point, optionally carried along a direction. */
	static void dust(class_243 at, int count, double spread, class_243 dir) {
		for (int i = 0; i < count; i++) {
			if (!Fx.Budget.take(1)) return;
			// A random heading on the horizontal circle gives each puff its own outward direction.
			double a = R.method_43058() * Math.PI * 2;
			// The outward speed is spread times 0.5 to 1.5. A non-null direction adds a drift of
			// 0.4 times spread along it, and each puff gets a small rise of 0.015 to 0.055.
			class_243 vel = new class_243(Math.cos(a), 0, Math.sin(a))
				.method_1021(spread * (0.5 + R.method_43058()))
				.method_1019(dir == null ? class_243.field_1353 : dir.method_1021(spread * 0.4))
				.method_1031(0, 0.015 + R.method_43058() * 0.04, 0);
			QuateroParticle.create("ts_dust",
					at.method_1031(R.method_43059() * 0.25, 0.1 + R.method_43058() * 0.2,
						R.method_43059() * 0.25), vel, 20 + R.method_43048(14))
				.color(DUST)
				.size(0.4f, 1.1f)
				.drag(0.85f).alpha(0.85f)
				.fade(0.05f, 0.6f)
				.lit()
				.emit();
		}
	}

	// ===================== shared math =====================

	/** Clamped rgb lerp. */
	static int lerpRgb(int a, int b, double t) {
		return QuateroParticle.lerpRgb(a, b, (float) class_3532.method_15350(t, 0, 1));
	}

	/** Streak color over its life: white head, then blue, then a dark blue tail. */
	static int streakColor(double u) {
		// Example: u = 0.25 gives the midpoint between white and the blue. u = 0.75 gives the
		// midpoint between the blue and the dark tail. Values outside 0 to 1 clamp to an end
		// color.
		return u < 0.5 ? lerpRgb(WHITE, 0x6F7BFF, u * 2) : lerpRgb(0x6F7BFF, 0x2A2F6B, (u - 0.5) * 2);
	}

	/**
	 * Clamped quadratic ease-out that starts fast. Example: u = 0.5 gives 0.75.
	 */
	static double easeOut(double u) {
		u = class_3532.method_15350(u, 0, 1);
		return 1 - (1 - u) * (1 - u);
	}

	/**
	 * Clamped quadratic ease-in that starts slow. Example: u = 0.5 gives 0.25.
	 */
	static double easeIn(double u) {
		u = class_3532.method_15350(u, 0, 1);
		return u * u;
	}

	/** Tick delta to render an entity with: held entities stay on their frozen pose. */
	static float tdFor(class_1297 e, float td) {
		// A held entity is rendered with a tick delta of 1, which pins it to its latest tick
		// position instead of blending in from the previous one.
		return HitStop.renderHeld(e) ? 1f : td;
	}

	// ===================== instances =====================

	/** Three-frame additive hit star. */
	@Environment(EnvType.CLIENT)
	static final class Star extends ShadowFx.Timed {
		final float size, rot;

		Star(class_243 p, float s) {
			super(p, 3);
			this.size = s;
			// Randomly turning half the stars by 45 degrees keeps repeated hits from looking
			// identical.
			this.rot = R.method_43056() ? 0f : (float) (Math.PI / 4);
			stars++;
		}

		@Override
		public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			double t = t();
			// The texture is a three-frame strip, one frame per tick. Example: at t = 2.5 the
			// frame is 2, the size is 1.3 times the base, the alpha is 0.5, and the UVs span 2/3
			// to 1.
			int frame = Math.min(2, (int) t);
			float s = size * (0.8f + 0.25f * frame);
			float a = frame < 2 ? 1f : (float) (1 - (t - 2));
			class_287 vc = Draw.glow(STAR, Draw.Blend.ADD, false);
			Draw.billboard(vc, ms, cam, pos.method_1020(cp), s, s, rot, frame / 3f, 0, (frame + 1) / 3f, 1,
				Draw.argb(a, WHITE));
			Draw.end();
		}
	}

	/** Upper and lower jaw arcs closing on the contact point. */
	@Environment(EnvType.CLIENT)
	static final class BiteArcs extends ShadowFx.Timed {
		final class_243 dir, side;

		BiteArcs(class_243 p, class_243 dir) {
			super(p, 4);
			this.dir = dir;
			// A horizontal vector perpendicular to the hit direction. The jaw arcs span along it.
			this.side = new class_243(dir.field_1350, 0, -dir.field_1352);
			streaks++;
		}

		@Override
		public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			double t = t();
			// The jaws start 0.38 from the center line and close to 0.02 over the first tick.
			// Later t values clamp to 0.02.
			double deploy = 0.02 + 0.36 * (1.0 - easeIn(t / 1.0));
			// Fully opaque for two ticks, then fading linearly to zero at tick 4, the effect's
			// life.
			float a = (float) (t < 2.0 ? 1.0 : 1.0 - (t - 2.0) / 2.0);
			int col = streakColor(t / 2.0);
			class_243 c0 = pos.method_1020(cp);
			class_287 vc = Draw.glow(SLASH, Draw.Blend.ADD, true);
			Matrix4f mat = ms.method_23760().method_23761();
			// e takes only -1 and +1, mirroring one arc above the center and one below.
			for (int e = -1; e <= 1; e += 2) {
				List<class_243> strip = new ArrayList<>();
				for (int i = 0; i <= 8; i++) {
					// Across the strip, h runs from 0.42 to -0.42 and v peaks at deploy + 0.2 in
					// the middle, giving a half-ellipse that bulges slightly back along the
					// direction.
					double q = Math.PI * i / 8.0;
					double h = 0.42 * Math.cos(q);
					double v = deploy + 0.20 * Math.sin(q);
					double f = 0.05 * Math.sin(q);
					strip.add(c0.method_1019(side.method_1021(h)).method_1019(UP.method_1021(e * v))
						.method_1020(dir.method_1021(f)));
				}
				Draw.ribbon(vc, mat, strip, 0.10f, 0.8f, false, Draw.argb(a, col));
			}
			Draw.end();
		}
	}

	/** Three parallel diagonal claw bands sweeping across the contact point. */
	@Environment(EnvType.CLIENT)
	static final class ClawBands extends ShadowFx.Timed {
		final class_243 dir, diag, normal;

		ClawBands(class_243 p, class_243 dir) {
			super(p, 4);
			this.dir = dir;
			class_243 side = new class_243(dir.field_1350, 0, -dir.field_1352);
			double tilt = Math.toRadians(35);
			// The bands run along a 35-degree tilt down from the side vector, and normal is the
			// perpendicular used to stack them.
			diag = side.method_1021(Math.cos(tilt)).method_1020(UP.method_1021(Math.sin(tilt)));
			normal = side.method_1021(Math.sin(tilt)).method_1019(UP.method_1021(Math.cos(tilt)));
			streaks++;
		}

		@Override
		public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			double t = t();
			// The head sweeps out over 1.2 ticks. The tail stays still until t = 0.6 and catches
			// up by t = 3.
			double head = easeOut(t / 1.2);
			double tail = easeIn((t - 0.6) / 2.4);
			// Skips drawing when the visible span is under 2 percent, at the start and after the
			// tail reaches the head.
			if (head - tail < 0.02) return;
			float a = (float) (t < 3.0 ? 1.0 : 1.0 - (t - 3.0));
			int col = streakColor(t / 3.0);
			class_243 c0 = pos.method_1020(cp);
			class_287 vc = Draw.glow(SLASH, Draw.Blend.ADD, true);
			Matrix4f mat = ms.method_23760().method_23761();
			// Three bands (e = -1, 0, 1), 0.22 apart along the normal, each staggered 0.03 along
			// the direction.
			for (int e = -1; e <= 1; e++) {
				class_243 lc = c0.method_1019(normal.method_1021(0.22 * e)).method_1020(dir.method_1021(0.03 * e));
				List<class_243> strip = new ArrayList<>();
				for (int i = 0; i <= 8; i++) {
					// This maps the visible span onto q from -1 to 1. Example: at t = 0.6, head is
					// 0.75 and tail is 0, so q covers -1 to 0.5 and the band is drawn three
					// quarters of its length.
					double q = (tail + (head - tail) * i / 8.0) * 2 - 1;
					// bow each band toward the victim in the middle
					strip.add(lc.method_1019(diag.method_1021(0.62 * q))
						.method_1020(dir.method_1021(0.14 * (1 - q * q))));
				}
				Draw.ribbon(vc, mat, strip, 0.13f, 0.6f, false, Draw.argb(a, col));
			}
			Draw.end();
		}
	}

	/** A slightly arched streak from start to end whose tail catches up with the head. */
	@Environment(EnvType.CLIENT)
	static final class Trail extends ShadowFx.Timed {
		final class_243 end;
		final float w;
		final int ticks;

		Trail(class_243 p, class_243 end, float w, int ticks) {
			// One tick longer than the travel time, so the alpha below reaches zero just as the
			// effect ends.
			super(p, ticks + 1);
			this.end = end;
			this.w = w;
			this.ticks = ticks;
			streaks++;
		}

		@Override
		public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			double t = t();
			// prog is where the tail has reached. The strip always ends at the end point, so the
			// streak shrinks toward the contact point.
			double prog = easeIn(t / ticks);
			// Near the end the strip would collapse to a point, so drawing stops once prog passes
			// 0.97.
			if (prog > 0.97) return;
			class_243 a0 = pos.method_1020(cp), b0 = end.method_1020(cp);
			List<class_243> strip = new ArrayList<>();
			for (int i = 0; i <= 6; i++) {
				double q = prog + (1 - prog) * i / 6.0;
				// Adds an arch of up to 0.12 at the midpoint of the full path, lifting the streak
				// in the middle.
				strip.add(a0.method_35590(b0, q).method_1031(0, 0.12 * Math.sin(Math.PI * q), 0));
			}
			class_287 vc = Draw.glow(SLASH, Draw.Blend.ADD, true);
			Draw.ribbon(vc, ms.method_23760().method_23761(), strip, w, 0.7f, false,
				Draw.argb(1 - t / (ticks + 1), lerpRgb(WHITE, 0xE4E6FF, t / ticks)));
			Draw.end();
		}
	}

	/** A wide horizontal sword arc in front of the attacker, following its position. */
	@Environment(EnvType.CLIENT)
	static final class SwordArc extends ShadowFx.Timed {
		final class_243 face, right;
		final float radius;
		final int id;

		SwordArc(int id, class_243 center, class_243 dir, float radius) {
			super(center, 5);
			this.id = id;
			this.face = new class_243(dir.field_1352, 0, dir.field_1350).method_1029();
			// A horizontal vector perpendicular to the facing. The sweep uses it for the sideways
			// part of the arc.
			this.right = new class_243(-face.field_1350, 0, face.field_1352);
			this.radius = radius;
			streaks++;
		}

		@Override
		public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			double t = t();
			double head = easeOut(t / 1.5);
			double tail = easeIn((t - 0.8) / 3.2);
			if (head - tail < 0.02) return;
			// Each frame re-resolves the attacker by id so the arc moves with it. If the attacker
			// is gone, the arc stays at its spawn point.
			class_1297 att = class_310.method_1551().field_1687 == null ? null
				: class_310.method_1551().field_1687.method_8469(id);
			class_243 c0 = (att != null
				? att.method_30950(tdFor(att, td)).method_1031(0, 1.6, 0) : pos).method_1020(cp);
			List<class_243> strip = new ArrayList<>();
			for (int i = 0; i <= 12; i++) {
				double q = tail + (head - tail) * i / 12.0;
				// q from 0 to 1 sweeps the angle from +60 to -60 degrees around the facing, a
				// 120-degree arc. It also drops the ribbon by up to 0.25 along the swing.
				double u = Math.toRadians(60 - 120 * q);
				strip.add(c0.method_1019(face.method_1021(Math.cos(u) * radius))
					.method_1019(right.method_1021(Math.sin(u) * radius))
					.method_1031(0, -0.25 * q, 0));
			}
			class_287 vcSwd = Draw.glow(SLASH, Draw.Blend.ADD, true);
			Draw.ribbon(vcSwd, ms.method_23760().method_23761(), strip, 0.45f, 0.5f, false,
				Draw.argb(t < 3.0 ? 1.0 : 1.0 - (t - 3.0) / 2.0, lerpRgb(WHITE, 0xE4E6FF, t / 4.0)));
			Draw.end();
		}
	}

	/**
	 * Ground decal snapped to the floor below a point. Skipped under water;
	 * dies when its floor is gone. Concurrent decals get slightly different
	 * lifts to avoid z-fighting.
	 */
	@Environment(EnvType.CLIENT)
	static final class Decal extends ShadowFx.Timed {
		private static int seq;

		final class_2960 tex;
		final float size, rot, alpha;
		final int rgb;
		final double lift;
		final GroundSnap.Anchor anchor;

		static void put(class_243 p, class_2960 tex, float size, float rot, int life, int rgb, float alpha,
				double gap) {
			// The floor is searched from the point down to the given gap, with 4.0 as the second
			// limit. A fluid surface rejects the anchor, and anchors under water are also skipped,
			// so no decal appears there.
			GroundSnap.Anchor spot = GroundFx.anchor(p, gap, 4.0, GroundSnap.Fluid.REJECT);
			if (spot != null && !WaterFx.underWater(spot))
				Fx.add(new Decal(spot, tex, size, rot, life, rgb, alpha));
		}

		Decal(GroundSnap.Anchor spot, class_2960 tex, float size, float rot, int life, int rgb, float alpha) {
			super(new class_243(spot.x, spot.y, spot.z), life);
			this.anchor = spot;
			this.tex = tex;
			this.size = size;
			this.rot = rot;
			this.rgb = rgb;
			this.alpha = alpha;
			// The low three bits of a running counter give eight lift steps from 0 to 0.014. The
			// mask keeps the value in range even if the counter wraps negative.
			this.lift = 0.002 * (seq++ & 7);
		}

		@Override
		public boolean tick() {
			// The anchor is refreshed first so the checks below see the current floor. The decal
			// ends when it is neither grounded nor supported, even before its life runs out.
			GroundFx.tick(anchor);
			return (anchor.grounded || anchor.support > 0f) && super.tick();
		}

		@Override
		public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			double t = t();
			// Fades in over the first tick and out over the last 40 ticks of its life, scaled by
			// the anchor's support so it fades as its floor goes away.
			float a = alpha * anchor.support
				* (float) (Math.min(1, t / 1.0) * class_3532.method_15350((life - t) / 40.0, 0, 1));
			if (a <= 0.01f) return;
			class_287 vc = Draw.glow(tex, Draw.Blend.ALPHA, true); // alpha blend: dark marks
			ms.method_22903();
			// The lift is applied inside a push/pop pair so it shifts only this decal's quad.
			ms.method_22904(0, lift, 0);
			GroundFx.flat(vc, ms, new class_243(anchor.x, anchor.y, anchor.z), cp, size, rot, Draw.argb(a, rgb),
				GroundFx.MARK, "megumi.mark");
			ms.method_22909();
			Draw.end();
		}
	}

	/** Clawmark drawn on the victim's side, turning with its body and fading out. */
	@Environment(EnvType.CLIENT)
	static final class BodyMark extends ShadowFx.Timed {
		final int id;
		Float rel;
		final class_243 dir;

		BodyMark(int id, class_243 dir, int life) {
			// The stored position is unused. Each frame places the mark on the live victim found
			// by id.
			super(class_243.field_1353, life);
			this.id = id;
			this.dir = dir;
		}

		@Override
		public boolean tick() {
			class_310 mc = class_310.method_1551();
			// Ends when the life runs out, or when the id no longer resolves to a living entity
			// that passes the alive check.
			return super.tick() && mc.field_1687 != null
				&& mc.field_1687.method_8469(id) instanceof class_1309 v && v.method_5805();
		}

		@Override
		public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			class_310 mc = class_310.method_1551();
			if (mc.field_1687 == null || !(mc.field_1687.method_8469(id) instanceof class_1309 v)) return;
			if (v == mc.field_1724 && mc.field_1690.method_31044().method_31034()) return;
			float delta = HitFx.tdFor(v, td);
			// Blends the body yaw between its two stored values by the tick delta, which tdFor
			// pins to 1 while the victim is held.
			float yaw = class_3532.method_17821(delta, v.field_6220, v.field_6283);
			// mark angle relative to the body, fixed on the first frame
			if (rel == null) rel = (float) Math.toDegrees(Math.atan2(dir.field_1352, -dir.field_1350)) - yaw;
			// rel is the hit heading minus the body yaw at the first frame. Adding it to the
			// current yaw keeps the mark on the same side of the body as the victim turns.
			class_243 face = class_243.method_1030(0f, yaw + rel);
			// The mark is placed at 62 percent of the victim's height, pushed out from the center
			// by half its width plus 0.03 so it sits just outside the surface.
			class_243 o = v.method_30950(delta).method_1031(0, v.method_17682() * 0.62, 0)
				.method_1019(face.method_1021(v.method_17681() * 0.5 + 0.03)).method_1020(cp);
			class_243 lside = face.method_1036(UP).method_1029().method_1021(0.3);
			class_243 up = UP.method_1021(0.3);
			double t = t();
			// Same envelope as Decal: one tick fade-in, a 40-tick fade-out, capped at 0.9.
			float a = (float) (Math.min(1, t / 1.0)
				* class_3532.method_15350((life - t) / 40.0, 0, 1)) * 0.9f;
			class_287 vc = Draw.glow(CLAWMARK, Draw.Blend.ALPHA, true); // alpha blend: dark marks
			Matrix4f mat = ms.method_23760().method_23761();
			Draw.plane(vc, mat, o, lside, up, 0, 0, 1, 1, Draw.argb(a, WHITE));
			Draw.end();
		}
	}

	/** Toad tongue: shoots out to the hit point, holds the victim, then retracts. */
	@Environment(EnvType.CLIENT)
	static final class Tongue extends ShadowFx.Timed {
		final int toadId, victimId;
		final class_243 end;
		boolean popped;

		Tongue(int toadId, int victimId, class_243 mouth, class_243 end) {
			super(mouth, 10);
			this.toadId = toadId;
			this.victimId = victimId;
			this.end = end;
			streaks++;
		}

		class_243 mouth(float td) {
			class_310 mc = class_310.method_1551();
			class_1297 toad = mc.field_1687 == null ? null : mc.field_1687.method_8469(toadId);
			// Falls back to the spawn position when the toad can no longer be found.
			if (toad == null) return pos;
			class_243 f = class_243.method_1030(0f, toad.method_36454());
			return toad.method_30950(td).method_1031(0, toad.method_5751() * 0.8, 0)
				.method_1019(f.method_1021(toad.method_17681() * 0.45));
		}

		class_243 target(float td) {
			class_310 mc = class_310.method_1551();
			class_1297 v = victimId >= 0 && mc.field_1687 != null ? mc.field_1687.method_8469(victimId) : null;
			// Aims at 55 percent of the victim's height. It uses the fixed end point when there is
			// no victim id or the victim is gone.
			return v == null ? end : v.method_30950(tdFor(v, td))
				.method_1031(0, v.method_17682() * 0.55, 0);
		}

		class_243 tip(double t, float td) {
			class_243 m = mouth(td);
			// Timeline over 10 ticks: the tongue extends toward the end point for 3 ticks. With a
			// victim, the tip snaps onto it, holds there until tick 7 and retracts by tick 9.
			// Without one, it retracts from the end point between ticks 3 and 9.
			if (t < 3) return m.method_35590(end, easeOut(t / 3));
			if (victimId >= 0) {
				class_243 v = target(td);
				return t < 7 ? v : v.method_35590(m, easeIn((t - 7) / 2));
			}
			return m.method_35590(end, 1 - easeIn((t - 3) / 6));
		}

		@Override
		public boolean tick() {
			// one-time spit burst when the tongue reaches full extension
			if (!popped && t() >= 3) {
				// Setting the flag first makes the burst happen once, on the first tick that
				// reaches t = 3.
				popped = true;
				class_243 q = tip(3, 0);
				class_243 drop = q.method_1020(mouth(0));
				// The tier from quality picks 1, 3 or 6 spit droplets. The loop also stops early
				// when the budget refuses.
				int n = new int[] { 1, 3, 6 }[HitLook.tier(q())];
				for (int i = 0; i < n && Fx.Budget.take(1); i++) {
					class_243 away = drop.method_1029();
					QuateroParticle.create("ts_droplet", q, away.method_1021(0.05)
						.method_1031(R.method_43059() * 0.06, 0.06 + R.method_43058() * 0.08,
							R.method_43059() * 0.06), 20)
						.color(SPIT)
						.size(0.09f, 0.05f)
						.gravity(0.03f).drag(0.98f).stretch(1.6f)
						.lit().emit();
				}
				// The ring needs a victim and a non-zero mouth-to-tip vector, because normalizing
				// a zero vector has no direction. It faces back toward the mouth.
				if (victimId >= 0 && drop.method_1027() > 1e-4) {
					class_243 back = drop.method_1029().method_22882();
					Fx.ring(q,
						new Vector3f((float) back.field_1352, (float) back.field_1351, (float) back.field_1350),
						PING, 0.08f, 0.5f, 5, true);
				}
			}
			return super.tick();
		}

		@Override
		public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			double t = t();
			class_243 a = mouth(td), b = tip(t, td), d = b.method_1020(a);
			double len = d.method_1033();
			// Below 0.15 the basis below would be unstable, and the tongue is barely out anyway.
			if (len < 0.15) return;
			class_243 dn = d.method_1021(1 / len);
			class_243 side = dn.method_1036(UP);
			// When the tongue points straight up or down, its cross product with UP vanishes, so a
			// fixed x axis stands in as the side vector.
			side = side.method_1027() < 1e-4 ? new class_243(1, 0, 0) : side.method_1029();
			class_243 up = side.method_1036(dn).method_1029();
			// Sag and wriggle grow as the tongue extends and shrink as it retracts, so a taut
			// tongue is straight.
			double env = t < 3 ? easeOut(t / 3) : 1 - easeIn((t - 3) / 6);
			class_243[] p = new class_243[9];
			for (int i = 0; i <= 8; i++) {
				double q = i / 8.0;
				// sagging, slightly wriggling tongue
				p[i] = a.method_35590(b, q).method_1031(0, -0.14 * Math.sin(Math.PI * q) * env, 0)
					.method_1019(side.method_1021(0.04 * Math.sin(q * 9 + t * 2) * env)).method_1020(cp);
			}
			class_287 vc = Draw.begin(class_757.method_34543(), TONGUE,
				Draw.Blend.ALPHA, true, true);
			Matrix4f mat = ms.method_23760().method_23761();
			for (int i = 0; i < 8; i++) {
				// Eight boxes, each centered between two neighbouring strip points with
				// half-extents reaching both ends, follow the curve. A larger box caps the tip.
				ShadowRise.box(vc, mat, p[i].method_1019(p[i + 1]).method_1021(0.5),
					p[i + 1].method_1020(p[i]).method_1021(0.5),
					up.method_1021(0.11), side.method_1021(0.11));
			}
			ShadowRise.box(vc, mat, p[8], dn.method_1021(0.2),
				up.method_1021(0.2), side.method_1021(0.225));
			Draw.end();
			// additive highlight ridge along the top of the tongue
			List<class_243> ridge = new ArrayList<>();
			for (int i = 0; i <= 8; i++) {
				// The ridge rides just above each segment's half-height of 0.11, and higher at the
				// tip to clear the larger end box.
				ridge.add(p[i].method_1019(up.method_1021(i == 8 ? 0.21 : 0.115)));
			}
			Draw.ribbon(Draw.glow(SLASH, Draw.Blend.ADD, true), mat, ridge,
				0.035f, 0.4f, false, Draw.argb(0.55, WHITE));
			Draw.end();
		}
	}

	/** Drag marks under a pulled victim: up to four decals while it slides along the ground. */
	@Environment(EnvType.CLIENT)
	static final class DragTrail implements Fx.Effect {
		final int id, life;
		int age, marks;
		class_243 last;

		DragTrail(int id, int life) {
			this.id = id;
			this.life = life;
		}

		@Override
		public boolean tick() {
			class_310 mc = class_310.method_1551();
			class_1297 v = mc.field_1687 == null ? null : mc.field_1687.method_8469(id);
			// Ends when the victim is gone, when life ticks have passed, or after four marks.
			if (v == null || ++age > life || marks >= 4) return false;
			class_243 p = v.method_19538();
			// The first tick only records a reference position.
			if (last == null) {
				last = p;
				return true;
			}
			class_243 step = p.method_1020(last);
			// last moves only when a mark is placed, so slow movement adds up across ticks until
			// the victim is grounded and the step measure from the last mark passes 0.09.
			if (v.method_24828() && step.method_37268() > 0.09) {
				// The mark sits midway between the two positions, rotated a quarter turn from the
				// step heading.
				Decal.put(last.method_1019(p).method_1021(0.5), DRAG, 1f,
					(float) Math.atan2(step.field_1352, step.field_1350) + 1.5707964f, 120, WHITE, 0.8f, 1.5);
				marks++;
				last = p;
			}
			return true;
		}

		@Override
		public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {}
	}

	/** Knockback trail: dust while the victim moves fast, and a dust ring when it lands after being airborne. */
	@Environment(EnvType.CLIENT)
	static final class KnockTrail implements Fx.Effect {
		final int id, life;
		int age;
		boolean air;

		KnockTrail(int id, int life) {
			this.id = id;
			this.life = life;
		}

		@Override
		public boolean tick() {
			class_310 mc = class_310.method_1551();
			class_1297 target = mc.field_1687 == null ? null : mc.field_1687.method_8469(id);
			// age counts up even while the target is held, so a long hit-stop uses up part of the
			// trail's life.
			if (target == null || ++age > life) return false;
			// held targets emit nothing but keep the trail alive
			if (HitStop.renderHeld(target)) return true;
			target.method_18798();
			class_243 p = target.method_19538();
			// The speed is the distance between the current position and the three stored
			// coordinates of the entity.
			double speed = p.method_1020(new class_243(target.field_6014, target.field_6036, target.field_5969))
				.method_37267();
			if (!target.method_24828()) {
				air = true;
			}
			// Dust falls every second tick above speed 0.18. At quality 0 it falls every fourth
			// tick.
			if (speed > 0.18 && (age & 1) == 0 && (q() > 0 || (age & 3) == 0)) {
				class_243 g = ShadowFx.groundBelow(p.method_1031(0, 0.3, 0), 3.0);
				if (g != null) dust(g, 1, 0.04, null);
			}
			// air latches once the target leaves the ground. The first grounded tick after that
			// makes one landing burst and ends the trail. A target that never leaves the ground
			// only trails dust until its life ends.
			if (air && target.method_24828()) {
				class_243 g = GroundFx.at(p, 3.0);
				if (g != null) {
					dust(g, HitLook.scaled(8, q()), 0.12, null);
					Fx.ring(g, 0xD8CCB4, 0.3f, 1.8f, 8, false);
				}
				return false;
			}
			return true;
		}

		@Override
		public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {}
	}

	/** Forgets the per-attacker sword arc ticks. */
	static void clear() {
		// Only the sword map is cleared. The stat counters keep their values until resetStats.
		SWORD_AT.clear();
	}
}

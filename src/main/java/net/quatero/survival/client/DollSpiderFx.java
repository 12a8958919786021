package net.quatero.survival.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.PossessedDoll;
import net.quatero.survival.curse.SpiderLegs;
import net.minecraft.class_243;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

/**
 * Client FX for the Possessed Doll and the Doll Spiderling: particles, the
 * landing ring and the ground shadow dots. The Doll's shared colours live here.
 */
@Environment(EnvType.CLIENT)
final class DollSpiderFx {

	private DollSpiderFx() {}

	/**
	 * One generator is shared by every effect in this class. It only scatters particles, so
	 * nothing needs to reproduce its values.
	 */
	private static final Random R = new Random();

	// Possessed Doll shared colours
	static final int PORCELAIN = 0xE8E2D6;
	static final int PORCELAIN_LO = 0x9C958A;
	static final int CRACK = 0x8E5BD8;
	static final int DUST = 0x6A6258;
	static final int DUST_LO = 0x3A342E;

	// Counters of spawned shadow dots and unfreeze puffs.
	static int shadowDots, unfreezePuffs;

	// A slow twinkle around the doll while it stands still (phases 14 and 0).
	static void tickDoll(PossessedDoll d, byte p, float t) {
		// Fires once every 23 values of field_6012, and only while the phase is 14 or 0.
		if ((p == CurseEntity.DORMANT || p == CurseEntity.IDLE) && d.field_6012 % 23 == 0) {
			QuateroParticle.spawn("curse_core",
					d.method_19538().method_1031((R.nextDouble() - 0.5) * 0.45, 0.4 + R.nextDouble() * 1.3,
							(R.nextDouble() - 0.5) * 0.45),
					class_243.field_1353, 6).glow().size(0.06f, 0.01f).color(0xC9A2FF, CRACK).alpha(0.8f);
		}
	}

	// Unfreezing (phase 14 -> 1): porcelain dust puffs drift down from three
	// heights on the body.
	static void phaseDoll(PossessedDoll d, byte from, byte to) {
		if (from == CurseEntity.DORMANT && to == CurseEntity.STALK) {
			class_243 c = d.method_19538();
			// Three heights with three puffs each, so unfreezePuffs grows by 9 per unfreeze.
			for (double yy : new double[]{0.55, 1.2, 1.62}) {
				for (int i = 0; i < 3; i++) {
					QuateroParticle.spawn("curse_ash",
							c.method_1031(R.nextGaussian() * 0.15, yy, R.nextGaussian() * 0.15),
							new class_243(R.nextGaussian() * 0.01, -0.01, R.nextGaussian() * 0.01), 22)
							.size(0.04f, 0.02f).color(PORCELAIN, PORCELAIN_LO).gravity(0.004f).alpha(0.9f);
					unfreezePuffs++;
				}
			}
		}
	}

	static double floorBelow(CurseEntity e) {
		class_243 p = e.method_19538();
		return GroundFx.yNow(p.field_1352, p.field_1351, p.field_1350, 12, GroundSnap.Fluid.STOP);
	}

	// Ash drips from a clinging spider (phase 16); a rising wisp while it is
	// airborne in phase 18.
	static void tickSpider(SpiderLegs s, byte p, float t) {
		// c is lifted method_17682 above the entity position, and the drips start 0.05 below it.
		class_243 c = s.method_19538().method_1031(0, s.method_17682(), 0);
		// crawling ash drops off it
		if (s.clinging() && p == CurseEntity.CLING && s.field_6012 % 15 == 0) {
			QuateroParticle.spawn("curse_ash",
					c.method_1031((R.nextDouble() - 0.5) * s.method_17681(), -0.05,
							(R.nextDouble() - 0.5) * s.method_17681()),
					new class_243(0, -0.02, 0), 30).size(0.035f, 0.02f).color(DUST, DUST_LO)
					.gravity(0.002f).alpha(0.8f);
		}
		// a wisp while airborne
		if (p == CurseEntity.DROP && !s.method_24828()) {
			QuateroParticle.spawn("curse_wisp", CurseClient.inBody(s), new class_243(0, 0.08, 0),
					8).size(0.15f, 0.05f).color(0x2A1340, 0x0E0914).alpha(0.6f);
		}
	}

	// Landing from phase 18 into phase 5: a ground ring, an outward ash burst and
	// a camera shake when close.
	static void phaseSpider(SpiderLegs s, byte from, byte to) {
		if (from == CurseEntity.DROP && to == CurseEntity.RECOVER) {
			class_243 g = CurseClient.groundOf(s, 3);
			// Without ground below, the ring falls back to the entity position lifted 0.06.
			class_243 c = g != null ? g.method_1031(0, 0.05, 0) : s.method_19538().method_1031(0, 0.06, 0);
			CurseClient.landRing(c, g, 0x6B2FA8, 0.3f, 2.2f, 12, true);
			// ash thrown outward in a ring, only when there is ground below
			for (int i = 0; g != null && i < 16; i++) {
				// 16 directions 22.5 degrees apart. Each particle starts 0.5 out and moves 0.12
				// outward and 0.05 up.
				double ang = i / 16.0 * Math.PI * 2;
				class_243 dir = new class_243(Math.cos(ang), 0, Math.sin(ang));
				QuateroParticle.spawn("curse_ash", c.method_1019(dir.method_1021(0.5)),
						dir.method_1021(0.12).method_1031(0, 0.05, 0), 22)
						.size(0.06f, 0.03f).color(DUST, DUST_LO).gravity(0.004f).drag(0.9f).alpha(0.9f);
			}
			if (CurseClient.near(s, 10)) PostFx.shake(0.35f, 6);
		}
	}

	// ------------------------------------------------------------ shadow dots
	// A ground dot under the spider while it is in phase 17, or airborne in
	// phase 18: a dark blob plus a slowly turning glow ring, easing in over len
	// ticks and lingering 10 more.
	@Environment(EnvType.CLIENT)
	static final class ShadowDot implements Fx.Effect {
		final SpiderLegs s;
		final int len;
		final double y;
		int age;
		/**
		 * y is sampled once here, so the dot keeps this height while x and z follow the spider.
		 */
		ShadowDot(SpiderLegs s, int len) {
			this.s = s;
			this.len = len;
			this.y = floorBelow(s);
			shadowDots++;
		}
		/**
		 * Returns false to end the effect. It lasts at most len + 10 ticks, and ends sooner on
		 * removal, on leaving phase 17, or on landing in phase 18.
		 */
		public boolean tick() {
			age++;
			return age < len + 10 && !s.method_31481()
					&& (s.phase() == CurseEntity.CURL
					|| (s.phase() == CurseEntity.DROP && !s.method_24828()));
		}
		public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			// With len 10 and age 5, the input is 0.5, and outCubic gives 1 - 0.5^3 = 0.875.
			double e = Easing.outCubic(Math.min(1f, (age + td) / len));
			// breathe swings between 0.2 and 1.0, with a period of about 5.7 ticks.
			float breathe = (float) (0.6 + 0.4 * Math.sin((age + td) * 1.1));
			// A NaN floor height draws nothing.
			if (Double.isNaN(y)) return;
			class_243 ps = s.method_30950(td);
			class_243 c = new class_243(ps.field_1352, y, ps.field_1350);
			// With a width of 1.0, r grows from 0.35 to 0.9.
			float r = (float) (s.method_17681() * (0.35 + 0.55 * e)); // scales with the body
			// dark blob
			var dark = Draw.glow(Draw.BLOB, Draw.Blend.ALPHA, true);
			GroundFx.flat(dark, ms, c, cp, 2.0f * r, 0f, Draw.argb(0.75 * e, 0x0E0914), "curse.spiderdot");
			Draw.end();
			// turning glow ring
			var glow = Draw.glow(Fx.RING, Draw.Blend.ADD, true);
			// The ring is drawn at 2.3 r, a little wider than the 2.0 r blob, and turns 0.05 per
			// tick.
			GroundFx.flat(glow, ms, c, cp, 2.3f * r, (age + td) * 0.05f,
					Draw.argb(0.45 * e * breathe, 0x6B2FA8), "curse.spiderdot");
			Draw.end();
			// Turned back on after both passes, so later rendering runs with depth testing.
			RenderSystem.enableDepthTest();
		}
	}
}

package net.quatero.technique.dagon;

import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

/** floating — holds the caster at a set height for ce per tick; no fall distance builds up while floating. */
public final class Floating {

	public static int ups;
	public static int drops;

	private Floating() {
	}

	static TideConfig cfg() {
		return DagonModule.CONFIG;
	}

	/**
	 * floatCost is paid once up front. If it can't be paid, no float state is set at all.
	 */
	static void start(class_1309 c, TideTechnique.State s) {
		if (!TideTechnique.pay(c, s, cfg().floatCost)) {
			TideTechnique.deny(c, "ce");
			return;
		}
		TideTechnique.begin(c, s, TideTechnique.Cast.FLOAT, true, 0);
		s.floating = true;
		s.floatLeft = cfg().floatMax;
		s.floatBase = c.method_23318();
		c.method_5875(true);
		c.field_6017 = 0;
		ups++;
		TideTechnique.anim(c, "tide:float", 0, false, "tide:float_hold");
		// a local copy pins the base height that is sent with the start effect.
		final double floatBase = s.floatBase;
		TideNet.fx(c, TideNet.FX_FLOAT, buf -> {
			buf.writeByte(TideNet.FLOAT_UP);
			buf.writeDouble(floatBase);
			buf.writeFloat(cfg().floatHeight);
		});
		c.method_37908().method_43128(null, c.method_23317(), c.method_23318(), c.method_23321(), TideSounds.FLOAT,
				class_3419.field_15248, 1.0f, 1.0f);
		if (c instanceof class_3222 sp) Techniques.sync(sp);
	}

	static void tick(class_1309 c, TideTechnique.State s) {
		c.field_6017 = 0; // no fall distance builds up while floating
		if (!c.method_5740()) c.method_5875(true); // re-apply no-gravity if something cleared it
		s.floatLeft--;
		JujutsuData data = Techniques.data(c);
		// casters with infinite ce float without paying. For everyone else, not affording the next
		// tick lands them at once.
		if (data != null && !Techniques.npcInfiniteCe(c)) {
			float price = TideTechnique.price(c, cfg().floatPerTick);
			if (data.ce < price) {
				land(c, s, true);
				return;
			}
			data.ce -= price;
		}
		if (s.floatLeft <= 0) {
			land(c, s, true);
			return;
		}
		// players are not moved here. Only other casters are steered toward the target height.
		if (!(c instanceof class_3222)) {
			// the server moves non-player casters toward the float height
			double ty = s.floatBase + cfg().floatHeight;
			// the climb is capped to 0.25 up and 0.2 down per tick. Example: 2 blocks below gives
			// 0.6, which is capped to 0.25.
			double vy = Math.max(-0.2, Math.min(0.25, (ty - c.method_23318()) * 0.3));
			c.method_5814(c.method_23317(), c.method_23318() + vy, c.method_23321());
			// horizontal speed decays by 10% per tick and vertical speed is zeroed, so only the
			// step above changes height.
			c.method_18800(c.method_18798().field_1352 * 0.9, 0,
					c.method_18798().field_1350 * 0.9);
		}
	}

	static void land(class_1309 c, TideTechnique.State s, boolean fx) {
		// the floating flag makes repeated calls do nothing.
		if (!s.floating) return;
		s.floating = false;
		s.floatLeft = 0;
		c.method_5875(false);
		c.field_6017 = 0;
		// brief effect after the float ends
		c.method_6092(new class_1293(class_1294.field_5906, 60, 0, true, false, false));
		TideTechnique.cooldown(c, s, TideTechnique.CD_FLOAT, cfg().floatCooldown);
		// finish only if the float is still the active cast, since land can also run while another
		// cast is active.
		if (s.cast == TideTechnique.Cast.FLOAT) TideTechnique.finish(c, s);
		TideTechnique.anim(c, "tide:float_end");
		if (fx) TideNet.fx(c, TideNet.FX_FLOAT, buf -> buf.writeByte(TideNet.FLOAT_DOWN));
		if (c instanceof class_3222 sp) Techniques.sync(sp);
	}

	/** ends the float mid-air and pushes the caster down; the drop time is kept for fallHalved. */
	static void knockDown(class_1309 c, TideTechnique.State s) {
		if (!s.floating) return;
		s.floating = false;
		s.floatLeft = 0;
		s.dropAt = TideTechnique.now(c);
		drops++;
		c.method_5875(false);
		c.method_5762(0.0, -0.6, 0.0);
		c.field_6037 = true;
		TideTechnique.cooldown(c, s, TideTechnique.CD_FLOAT, cfg().floatCooldown);
		if (s.cast == TideTechnique.Cast.FLOAT) TideTechnique.finish(c, s);
		TideTechnique.anim(c, "tide:float_end");
		TideNet.fx(c, TideNet.FX_FLOAT, buf -> buf.writeByte(TideNet.FLOAT_DROP));
		if (c instanceof class_3222 sp) Techniques.sync(sp);
	}

	/** true while floating or within 80 ticks of being knocked down. */
	static boolean fallHalved(class_1309 c, TideTechnique.State s) {
		// a negative dropAt means there has been no knock-down.
		return s.floating || (s.dropAt >= 0 && TideTechnique.now(c) - s.dropAt <= 80);
	}
}

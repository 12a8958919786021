package net.quatero.survival.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.survival.mission.DrainPump;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_897;

// Drain Pump Station renderer, built from boxes with vanilla block textures.
@Environment(EnvType.CLIENT)
public class DrainPumpRenderer extends class_897<DrainPump> {

	// Block textures used as the pump's palette.
	static final class_2960 STEEL = new class_2960("block/iron_block");
	static final class_2960 GRAY = new class_2960("block/gray_concrete");
	static final class_2960 DARK = new class_2960("block/polished_blackstone");
	static final class_2960 RED = new class_2960("block/red_concrete");
	static final class_2960 YEL = new class_2960("block/yellow_concrete");
	static final class_2960 BLK = new class_2960("block/black_concrete");
	static final class_2960 LAMP_G = new class_2960("block/lime_concrete");
	/**
	 * LAMP_Y and LAMP_R use the same textures as YEL and RED, so only the brightness and tint set
	 * them apart.
	 */
	static final class_2960 LAMP_Y = new class_2960("block/yellow_concrete");
	static final class_2960 LAMP_R = new class_2960("block/red_concrete");
	static final class_2960 VENT = new class_2960("block/iron_bars");
	static final class_2960 GLASS = new class_2960("block/light_blue_stained_glass");

	public DrainPumpRenderer(class_5617.class_5618 ctx) {
		super(ctx);
		this.field_4673 = 0.5f; // shadow radius
	}

	@Override
	public class_2960 method_3931(DrainPump e) {
		// Every texture below is looked up on this same atlas through sp, so only block sprites
		// can be used.
		return class_1059.field_5275;
	}

	static class_1058 sp(class_2960 id) {
		return class_310.method_1551().method_1549(
				class_1059.field_5275).apply(id);
	}

	@Override
	public void method_3936(DrainPump e, float yaw, float td, class_4587 ms,
							class_4597 vcp, int light) {
		// All boxes share one buffer, which is bound to the block atlas.
		class_4588 b = vcp.getBuffer(
				class_1921.method_23576(class_1059.field_5275));
		byte broken = e.broken();
		double t = ClientState.time(td);
		// One pixel is 1/16 block, so box coordinates read in sixteenths.
		float p = 1 / 16f;
		// Max keeps the pump's block light at least 5 even where the world light is lower, and
		// the sky light is kept as it is.
		int lit = Draw.lightFloor(light, 5, 0);
		int bright = class_765.method_23687(15, 15); // emissive lamp

		// Rotate to the entity's body yaw.
		ms.method_22903();
		// The body yaw is blended between its two fields by td, so the turn stays smooth between
		// ticks.
		ms.method_22907(class_7833.field_40716.rotationDegrees(
				180f - class_3532.method_16439(td, e.field_6220, e.field_6283)));

		boolean spinning = broken == 2, alarming = broken == 1,
				leverOpen = broken == 4, jammed = broken == 3;

		// The side motor shakes while running.
		float shake = spinning ? (float) (Math.sin(t * 2.9) * 0.2) * p : 0;
		// BASE: yellow/black hazard-striped plate.
		for (int d = 0; d < 6; d++)
			HydrantRenderer.box(ms, b, sp(d % 2 == 0 ? YEL : BLK),
					-7 * p + d * 2.33f * p, 0,
					-4 * p, -4.67f * p + d * 2.33f * p,
					1.5f * p, 5f * p, lit, -1);
		// Side motor, main body and steel cap.
		HydrantRenderer.box(ms, b, sp(DARK), 3 * p + shake, -4 * p, 2 * p,
				6.5f * p + shake, 9 * p, 5.5f * p, lit, 0xFFB0B0B0);
		HydrantRenderer.box(ms, b, sp(GRAY), -7 * p, 1.5f * p, -3 * p,
				7 * p, 28 * p, 4 * p, lit, 0xFFD8D8D8);
		HydrantRenderer.box(ms, b, sp(STEEL), -7.5f * p, 28 * p, -3.5f * p,
				7.5f * p, 29.5f * p, 4.5f * p, lit, 0xFFB8B8B8);
		// FRONT PANEL: swung open and darkened in state 4; the parts below are
		// drawn on the panel.
		ms.method_22903();
		// Translate to the hinge, rotate, then translate back, so the panel swings about its edge
		// at x -7 px. The order of these steps matters.
		if (leverOpen) {
			ms.method_46416(-7 * p, 2f * p, -3.2f * p);
			ms.method_22907(class_7833.field_40716.rotationDegrees(-55f));
			ms.method_22907(class_7833.field_40718.rotationDegrees(-8f));
			ms.method_46416(7 * p, -2f * p, 3.2f * p);
		}
		// The slats, inset, flywheel and lamp below are drawn in this panel frame, so they swing
		// with it.
		HydrantRenderer.box(ms, b, sp(STEEL), -6.5f * p, 2.5f * p, -3.6f * p,
				6.5f * p, 27 * p, -3 * p, lit, leverOpen ? 0xFF8A8480 : 0xFFE8E8E8);
		// Four dark slats, then a dark inset plate.
		for (int r = 0; r < 4; r++)
			HydrantRenderer.box(ms, b, sp(DARK),
					-4.5f * p, (4 + r * 1.6f) * p, -3.8f * p,
					4.5f * p, (4.7f + r * 1.6f) * p, -3.5f * p, lit, -1);
		HydrantRenderer.box(ms, b, sp(DARK),
				-3.5f * p, 13 * p, -3.85f * p,
				3.5f * p, 20 * p, -3.55f * p, lit, -1);
		// Flywheel speed shows the state: full speed in state 2, rising as the
		// timer runs down in state 1, stopped otherwise.
		double spin = spinning ? t * 40 : alarming
				? t * (10 + 25 * class_3532.method_15350(
				1.0 - e.timer() / 30.0, 0, 1)) : 0;
		// FLYWHEEL: three blades on a hub.
		ms.method_22903();
		ms.method_46416(0, 16.5f * p, -3.9f * p);
		// In state 1, a timer of 15 gives spin = t × 22.5. A timer of 30 or more gives t × 10, and
		// 0 gives t × 35.
		ms.method_22907(class_7833.field_40718.rotationDegrees((float) spin));
		for (int s = 0; s < 3; s++) {
			// The rotations add up, so the three blades end up 120 degrees apart on top of spin.
			ms.method_22907(class_7833.field_40718.rotationDegrees(120));
			HydrantRenderer.box(ms, b, sp(STEEL),
					-0.6f * p, 0, -0.15f * p,
					0.6f * p, 3 * p, 0.1f * p, lit, 0xFFF0F0F0);
		}
		ms.method_22909();
		// STATUS LAMP: green while running, flashing yellow in state 1, red in
		// state 0, dark otherwise.
		class_2960 lampTex = spinning ? LAMP_G : alarming ? LAMP_Y : broken != 0 ? BLK : LAMP_R;
		// In state 1 the lamp is off whenever (int)(t / 3) is odd, so it blinks every 3 units of
		// t.
		boolean lampOn = !(alarming && ((int) (t / 3)) % 2 != 0);
		// In states 3 and 4 the lamp is black, tinted grey and drawn with normal light. It is
		// emissive only when lit in states 0 to 2.
		HydrantRenderer.box(ms, b, sp(lampTex), 4 * p, 23 * p, -3.9f * p,
				6 * p, 25 * p, -3.5f * p, !lampOn || (!spinning && !alarming && broken != 0)
						? lit : bright, !lampOn || (!spinning && !alarming && broken != 0)
						? 0xFF404040 : -1);
		// HANDLE: a steel rod with a red knob, thrown over whenever the state
		// isn't 0.
		ms.method_22909();
		// The panel frame was popped just before this, so the handle stays in place when the panel
		// swings open. Its angle is -30 in state 0 and 80 otherwise.
		float stiff = broken == 0 ? 0f : 1f;
		ms.method_22903();
		ms.method_46416(-5 * p, 21 * p, -3.6f * p);
		ms.method_22907(class_7833.field_40714.rotationDegrees(-30f + 110f * stiff));
		HydrantRenderer.box(ms, b, sp(STEEL), -0.6f * p, 0, -0.6f * p,
				0.6f * p, 6 * p, 0.6f * p, lit, 0xFFE0E0E0);
		HydrantRenderer.box(ms, b, sp(RED), -1.4f * p, 6 * p, -1.4f * p,
				1.4f * p, 8.5f * p, 1.4f * p, lit, -1);
		ms.method_22909();
		ms.method_22909();
		// Called after the last pop, so the base renderer gets the stack as it was passed in.
		super.method_3936(e, yaw, td, ms, vcp, light);
	}
}

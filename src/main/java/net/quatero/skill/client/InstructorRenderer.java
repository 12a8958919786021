/*
 * Draws the shin_instructor entity with a Pose model built from the class_5602.field_27577 layer,
 * its own texture and 0.9375 scale. Pose sets the arm angles each frame from the entity's stance
 * and a cut counter. It keeps the swing timer (seenCuts, cutAge) on the entity itself, so each
 * instructor animates on its own.
 */
package net.quatero.skill.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.survival.mission.ShinInstructor;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_909;

/** Renders the {@code shin_instructor} with the player model, slightly scaled down. */
@Environment(EnvType.CLIENT)
public class InstructorRenderer extends class_909<ShinInstructor, InstructorRenderer.Pose> {
	private static final class_2960 TEX = Quatero.id("textures/entity/shin_instructor.png");

	public InstructorRenderer(class_5617.class_5618 ctx) {
		super(ctx, new Pose(ctx.method_32167(class_5602.field_27577)), 0.5f);
	}

	@Override
	public class_2960 method_3931(ShinInstructor e) {
		return TEX;
	}

	@Override
	protected void method_4042(ShinInstructor e, class_4587 matrices, float delta) {
		// 0.9375 is 15/16, applied evenly on all three axes.
		matrices.method_22905(0.9375f, 0.9375f, 0.9375f);
	}

	@Environment(EnvType.CLIENT)
	public static final class Pose extends class_591<ShinInstructor> {
		Pose(class_630 root) {
			super(root, false);
		}

		@Override
		public void method_17087(ShinInstructor e, float limb, float limbDist, float age, float headYaw, float headPitch) {
			// Stance 1 is the raised pose; every other stance uses the lowered arm angles at the
			// bottom.
			boolean raised = e.stance() == 1;
			field_3400 = raised;
			super.method_17087(e, limb, limbDist, age, headYaw, headPitch);
			// a new cut restarts the swing animation
			if (e.cuts() != e.seenCuts) {
				e.seenCuts = e.cuts();
				e.cutAge = e.field_6012;
			}
			// Adds the fractional part of age to the whole ticks since the cut, so the swing runs
			// smoothly between ticks.
			float since = e.field_6012 - e.cutAge + (age - (int) age);
			if (raised) {
				field_27433.field_3654 = -0.55f;
				field_27433.field_3675 = 0.35f;
				field_27433.field_3674 = 0.15f;
				// The swing lasts 8 ticks. Pitch is -1.45 + up * 0.6, so it starts at -1.45 and,
				// once up reaches 1 at since = 8, ends at -0.85. After that the rest angles below
				// take over.
				if (since >= 0f && since < 8f) {
					float down = class_3532.method_15363(since / 3f, 0f, 1f);
					float up = class_3532.method_15363((since - 4f) / 4f, 0f, 1f);
					field_3401.field_3654 = -1.45f + up * 0.6f;
					field_3401.field_3675 = class_3532.method_16439(down, 0.75f, -0.9f) * (1f - up) + 0.75f * up;
					field_3401.field_3674 = 0.05f;
				} else {
					field_3401.field_3654 = -0.75f;
					field_3401.field_3675 = 0.75f;
					field_3401.field_3674 = 0.05f;
				}
			} else {
				field_3401.field_3654 = -0.45f;
				field_3401.field_3675 = 0.45f;
				field_27433.field_3654 = -0.45f;
				field_27433.field_3675 = -0.45f;
			}
			// sleeves follow the arms
			this.field_3486.method_17138(field_3401);
			this.field_3484.method_17138(field_27433);
		}
	}
}

/*
 * Renders the Naoya entity as a humanoid player-model figure with a fixed skin, plus a feature
 * layer that draws a tanto on top of it. The layer builds its own four-part model once, then on
 * each render frame poses those parts against the body or the right arm, as chosen by the entity's
 * tantoLook value, so the sheathed or drawn blade follows the animated limbs.
 */
package net.quatero.technique.naoya.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.render.OmenView;
import net.quatero.technique.naoya.NaoyaEntity;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_909;

@Environment(EnvType.CLIENT)
public class NaoyaEntityRenderer extends class_909<NaoyaEntity, class_591<NaoyaEntity>>
{
	public static final class_2960 TEX       = Quatero.id("textures/entity/naoya.png");
	public static final class_2960 TANTO_TEX = Quatero.id("textures/entity/naoya_tanto.png");

	public NaoyaEntityRenderer(class_5617.class_5618 ctx)
	{
		// The boolean picks the wide-armed player model variant, and 0.5 is the shadow radius.
		super(ctx, new class_591<>(ctx.method_32167(class_5602.field_27577), false), 0.5f);
		// Registered as a feature layer, the tanto is drawn after the base model each frame and
		// reads its posed parts.
		method_4046(new Tanto(this));
	}

	@Override public class_2960 method_3931(NaoyaEntity entity) { return TEX; }

	@Override
	protected void method_4042(NaoyaEntity entity, class_4587 stack, float tickDelta)
	{
		// 0.9375 is 15/16, so the whole figure renders one sixteenth smaller than a standard
		// player on every axis.
		stack.method_22905(0.9375f, 0.9375f, 0.9375f);
	}

	@Override
	protected float method_4039(NaoyaEntity entity) { return 0; }

	/** The tanto: sheath and hilt on the body, drawn hilt and blade on the right arm. */
	@Environment(EnvType.CLIENT)
	static final class Tanto extends class_3887<NaoyaEntity, class_591<NaoyaEntity>>
	{
		private final class_630 sheath, hilt, drawnHilt, blade;

		Tanto(class_3883<NaoyaEntity, class_591<NaoyaEntity>> ctx)
		{
			super(ctx);
			class_5609 md = new class_5609();
			class_5610 root = md.method_32111();

			// Sheath and hilt share the same offset and tilt on the body.
			final class_5603 POSE = class_5603.method_32091(2.2f, 3.4f, -2.45f, 0, 0, (float) Math.toRadians(28));
			// With the shared pivot, the sheath box runs 5 units down from it and the hilt box 2
			// units up, so the two meet end to end.
			root.method_32117("sheath", class_5606.method_32108()
					.method_32101(0, 0).method_32098(-0.5f, 0, -0.5f, 1, 5, 1, new class_5605(0)), POSE);
			root.method_32117("hilt", class_5606.method_32108()
					.method_32101(8, 0).method_32098(-0.5f, -2, -0.5f, 1, 2, 1, new class_5605(0)), POSE);
			// Drawn parts use the identity pose and live in right-arm space: the hilt spans y 8.6
			// to 10.6 and the blade 10.6 to 15.6, starting where the hilt ends.
			root.method_32117("drawn_hilt", class_5606.method_32108()
					.method_32101(8, 0).method_32098(-1.5f, 8.6f, -0.5f, 1, 2, 1, new class_5605(0.05f)), class_5603.field_27701);
			root.method_32117("blade", class_5606.method_32108()
					.method_32101(0, 8).method_32098(-1.5f, 10.6f, -0.5f, 1, 5, 1, new class_5605(-0.1f)), class_5603.field_27701);

			// UV offsets (0,0), (8,0) and (0,8) index into this 16 by 16 texture.
			class_630 p = class_5607.method_32110(md, 16, 16).method_32109();
			sheath = p.method_32086("sheath"); hilt = p.method_32086("hilt");
			drawnHilt = p.method_32086("drawn_hilt"); blade = p.method_32086("blade");
		}

		@Override
		public void method_4199(class_4587 ms, class_4597 vcp, int light, NaoyaEntity entity,
			float limb, float lp, float td, float age, float hy, float hp)
		{
			if (entity.method_5767()) return;
			class_4588 vc = vcp.getBuffer(class_1921.method_23578(TANTO_TEX));
			// Value 2 means drawn, so the body hilt is hidden and the hand parts are drawn; value
			// 1 can show the cue.
			int look = entity.tantoLook();
			int ov = class_4608.field_21444;
			class_591<NaoyaEntity> player = method_17165();
			// Push and pop keep the body transform from leaking into the arm pass below.
			ms.method_22903();
			player.field_3391.method_22703(ms); // body
			sheath.method_22698(ms, vc, light, ov);
			// Full-bright, tinted hilt while the omen target cue is showing.
			boolean cue = look == 1 && OmenView.targetCue();
			// 15728880 is packed full block and sky light; dropping blue to 0.85 gives the hilt a
			// warm tint.
			if (look != 2) hilt.method_22699(ms, vc, cue ? 15728880 : light, ov,
				1.0f, 1.0f, cue ? 0.85f : 1.0f, 1.0f);
			ms.method_22909();
			// Drawn: hilt and full-bright blade in the right hand.
			if (look == 2)
			{
				ms.method_22903();
				player.field_3401.method_22703(ms); // right arm
				drawnHilt.method_22698(ms, vc, light, ov);
				blade.method_22698(ms, vc, 15728880, ov);
				ms.method_22909();
			}
		}
	}
}

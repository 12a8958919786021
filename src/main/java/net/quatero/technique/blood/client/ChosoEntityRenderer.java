/*
 * Renders ChosoEntity using the model baked from layer class_5602.field_27577, a single texture
 * TEX and a uniform scale of 0.9375. The Tufts feature layer is registered in the constructor and
 * runs with the body render. It builds its own two-cuboid model once, then each frame copies the
 * parent head's transform so the tufts follow the head.
 */
package net.quatero.technique.blood.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.technique.blood.ChosoEntity;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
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
import net.minecraft.class_922;

@Environment(EnvType.CLIENT)
public class ChosoEntityRenderer extends class_909<ChosoEntity, class_591<ChosoEntity>> {
	public static final class_2960 TEX = Quatero.id("textures/entity/choso.png");

	public ChosoEntityRenderer(class_5617.class_5618 ctx) {
		// The final 0.5f is passed to the superclass as the shadow size.
		super(ctx, new class_591<>(ctx.method_32167(class_5602.field_27577), false), 0.5f);
		this.method_4046(new Tufts(this));
	}

	@Override
	public class_2960 method_3931(ChosoEntity e) {
		return TEX;
	}

	@Override
	protected void method_4042(ChosoEntity e, class_4587 ms, float tickDelta) {
		// Slightly smaller than a player.
		ms.method_22905(0.9375f, 0.9375f, 0.9375f);
	}

	/**
	 * method_4055 casts to ChosoEntity and throws ClassCastException for any other entity type.
	 */
	protected boolean method_4055(class_1309 entity) {
		// This delegates with super, so any override of method_4071 in this class is bypassed.
		return super.method_4071((ChosoEntity) entity);
	}

	protected boolean method_3921(ChosoEntity entity) {
		return super.method_4071(entity);
	}

	/**
	 * Two small tufts attached to the head model.
	 */
	@Environment(EnvType.CLIENT)
	static final class Tufts extends class_3887<ChosoEntity, class_591<ChosoEntity>> {
		private final class_630 left;
		private final class_630 right;

		Tufts(class_3883<ChosoEntity, class_591<ChosoEntity>> ctx) {
			super(ctx);
			// The tufts are built as a separate 64×64-textured model, so they never enter the main
			// model's part tree.
			class_5609 model = new class_5609();
			class_5610 root = model.method_32111();
			root.method_32117("tuft_r", class_5606.method_32108()
							.method_32101(8, 0).method_32098(-1f, -3.5f, -1f, 2, 3.5f, 2, new class_5605(0.15f)),
					class_5603.method_32091(-2.4f, -8.1f, 1f, -0.35f, 0f, -0.55f));
			// The left tuft mirrors the right one: its x offset and z roll are negated, and
			// method_32096 mirrors the texture. Both read texels starting at (8, 0).
			root.method_32117("tuft_l", class_5606.method_32108().method_32096()
							.method_32101(8, 0).method_32098(-1f, -3.5f, -1f, 2, 3.5f, 2, new class_5605(0.15f)),
					class_5603.method_32091(2.4f, -8.1f, 1f, -0.35f, 0f, 0.55f));
			class_630 part = class_5607.method_32110(model, 64, 64).method_32109();
			this.right = part.method_32086("tuft_r");
			this.left = part.method_32086("tuft_l");
		}

		@Override
		public void method_4199(class_4587 ms, class_4597 vertexConsumers, int light, ChosoEntity e, float limb,
				float limbDist, float tickDelta, float age, float headYaw, float headPitch) {
			// Invisible entities get no tufts, even though the body layer handles invisibility on
			// its own.
			if (e.method_5767()) {
				return;
			}
			class_4588 vc = vertexConsumers.getBuffer(class_1921.method_23578(TEX));
			ms.method_22903();
			// The head's rotation and pivot are applied to the pushed matrix, so the tufts turn
			// with head yaw and pitch. The pop afterwards keeps that transform from leaking into
			// other layers.
			this.method_17165().field_3398.method_22703(ms);
			// Using the same overlay computation as the living-entity renderer lets the tufts tint
			// along with the body.
			int over = class_922.method_23622(e, 0);
			this.right.method_22698(ms, vc, light, over);
			this.left.method_22698(ms, vc, light, over);
			ms.method_22909();
		}
	}
}

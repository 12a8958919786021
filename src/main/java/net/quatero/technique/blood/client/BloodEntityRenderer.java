/*
 * Minimal entity renderer whose only override reports BloodDraw.NOISE as the texture for every
 * entity it is given.
 */
package net.quatero.technique.blood.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_5617;
import net.minecraft.class_897;

@Environment(EnvType.CLIENT)
public final class BloodEntityRenderer<T extends class_1297> extends class_897<T> {

	public BloodEntityRenderer(class_5617.class_5618 ctx) {
		super(ctx);
	}

	@Override
	public class_2960 method_3931(T entity) {
		return BloodDraw.NOISE;
	}
}

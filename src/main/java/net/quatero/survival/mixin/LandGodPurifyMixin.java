/*
 * When a thrown water potion splashes, each nearby living entity carrying at least one TatariMark
 * loses exactly one mark.
 */
package net.quatero.survival.mixin;

import net.quatero.survival.curse.tech.TatariMark;
import net.minecraft.class_1309;
import net.minecraft.class_1686;
import net.minecraft.class_238;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 御祷（みそぎ）。投擲ポーションの applyWater の HEAD で、距離 4 未満にいる
 * 祟り印を持つ生き物から印を 1 つ浄化する（サーバー側のみ）。
 */
@Mixin(class_1686.class)
abstract class LandGodPurifyMixin {

	@Inject(method = "applyWater", at = @At("HEAD"))
	private void quatero$misogi(CallbackInfo ci) {
		class_1686 self = (class_1686) (Object) this;
		// field_9236 is the world's client flag, so on the client this returns at once and mark
		// counts only change on the server.
		if (self.method_37908().field_9236) return;
		// The search box is the potion's bounding box grown by 4 horizontally and 2 vertically.
		// The filter keeps only entities whose TatariMark.count is positive.
		class_238 box = self.method_5829().method_1009(4.0, 2.0, 4.0);
		for (class_1309 le : self.method_37908()
				.method_8390(class_1309.class, box, e -> TatariMark.count(e) > 0)) {
			// This compares squared distance, so 16.0 means closer than 4 blocks. An entity 4.5
			// blocks to the side lies inside the box but is skipped.
			if (self.method_5858(le) < 16.0) {
				TatariMark.purify(le, 1);
			}
		}
	}
}

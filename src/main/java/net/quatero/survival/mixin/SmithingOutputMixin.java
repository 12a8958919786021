package net.quatero.survival.mixin;

import net.quatero.survival.tool.ToolStack;
import net.minecraft.class_1799;
import net.minecraft.class_4862;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 鍛冶台の出力がまだ抽選されていないツールなら、quatero_tool タグの "O" に "craft" を記して
 * 取り出し時の抽選待ちにする。
 */
@Mixin(class_4862.class)
abstract class SmithingOutputMixin {

	/**
	 * TAIL runs after vanilla has placed the result in slot 3, so the stack marked here is the one
	 * the player takes.
	 */
	@Inject(method = "updateResult", at = @At("TAIL"))
	private void quatero$pendingCraft(CallbackInfo ci) {
		class_1799 out = ((class_4862) (Object) this).method_7611(3).method_7677();
		if (ToolStack.isTool(out) && !ToolStack.rolled(out)) {
			// The quatero_tool compound is created if it is missing, and "O" is written again on
			// every update.
			out.method_7911("quatero_tool").method_10582("O", "craft");
		}
	}
}

package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.TechniqueClientModule;
import net.quatero.combat.client.CombatClient;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets technique modules claim the wheel in the world, and times combat from the button's press. */
@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
abstract class MouseMixin {
    @Inject(method = "method_1598(JDD)V", at = @At("HEAD"), cancellable = true)
    private void quatero$scroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        // With a screen open the wheel stays the screen's.
        if (class_310.method_1551().field_1755 == null && TechniqueClientModule.scrollAny(vertical)) ci.cancel();
    }

    /**
     * HEAD, before any screen or binding sees it, so the attack timing starts on the press itself.
     */
    @Inject(method = "method_1601(JIII)V", at = @At("HEAD"))
    private void quatero$press(long window, int button, int action, int mods, CallbackInfo ci) {
        if (action == 1) CombatClient.onKey(class_3675.class_307.field_1672.method_1447(button));
    }
}

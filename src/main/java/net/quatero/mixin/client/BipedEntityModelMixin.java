package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.client.TechniqueClientModule;
import net.minecraft.class_1309;
import net.minecraft.class_572;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The pose pass for every humanoid model. The first technique module that
 * claims the entity poses it; otherwise the generic {@link Anim} pose applies.
 * A new pose module drops into {@code ALL} without touching this mixin.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_572.class)
abstract class BipedEntityModelMixin<T extends class_1309> {
    /**
     * This is a TAIL injection: vanilla angles are already set, so modules and Anim adjust or
     * overwrite them.
     */
    @Inject(method = "setAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void quatero$pose(T entity, float limbAngle, float limbDistance,
                             float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        // One timestamp is shared by every module, so they all pose against the same instant.
        double now = ClientState.now();
        class_572<?> self = (class_572<?>) (Object) this;
        for (TechniqueClientModule module : TechniqueClientModule.ALL) {
            // The order of ALL sets priority. The first module that returns true ends the pass,
            // and Anim is skipped.
            if (module.pose(self, entity, now)) return;
        }
        Anim.apply(self, entity);
    }
}

/*
 * Injects at the head of class_1309's jump method and reports a JUMP action for that entity to
 * Script.onAction, before the jump itself runs.
 */
package net.quatero.technique.naoya.mixin;

import net.quatero.technique.naoya.Script;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
abstract class LivingEntityJumpMixin {
    @Inject(method = "jump", at = @At("HEAD"))
    private void quatero$projectionJump(CallbackInfo ci){
        class_1309 entity = (class_1309)(Object)this;
        // The cast through Object lets the mixin treat itself as the target type; the report is
        // skipped whenever the entity's world has field_9236 set.
        if(!entity.method_37908().field_9236) Script.onAction(entity, Script.Act.JUMP);
    }
}

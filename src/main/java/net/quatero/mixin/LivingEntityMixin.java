/*
 * Hooks the living-entity damage pipeline on the server. The damage HEAD hooks run the ally,
 * own-summon and combat gates, start a balance lane and snapshot field_6008 and field_6253. Then
 * modifyAppliedDamage and applyArmorToDamage rescale the amount. The damage RETURN hooks restore
 * those fields for rejected or pulse hits and close the lane. Fields such as quatero$raw,
 * quatero$preArmor and quatero$laneRegen carry values from an earlier hook to a later one on the
 * same entity. Separate hooks block jumps, trait-blocked status effects, hit flash and tilt for
 * NO_FLASH sources, and repeated pulse hurt sounds.
 */
package net.quatero.mixin;

import com.llamalad7.mixinextras.injector.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Local;

import net.quatero.combat.Balance;
import net.quatero.combat.Combat;
import net.quatero.combat.FightMode;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.NoJump;
import net.quatero.jujutsu.Techniques;
import net.quatero.jujutsu.TraitHooks;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
abstract class LivingEntityMixin implements Combat.LastDamageAccess {

    /**
     * Vanilla field read and written through the LastDamageAccess methods below, and by the lane
     * and pulse restore logic.
     */
    @Shadow protected float field_6253;

    @Unique private boolean quatero$pulse;
    @Unique private int quatero$regen;
    @Unique private float quatero$last;
    /**
     * Starting at -1000 means now - quatero$pulseSound is at least 1000 for any non-negative now,
     * so the first pulse hurt sound is never cancelled.
     */
    @Unique private long quatero$pulseSound = -1000L;

    @Override public void quatero$setLastDamageTaken(float value) { this.field_6253 = value; }
    @Override public float quatero$getLastDamageTaken() { return this.field_6253; }

    @Inject(method = "jump", at = @At("HEAD"), cancellable = true)
    private void quatero$noJump(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole vanilla jump whenever NoJump.blocked returns true.
        if (NoJump.blocked((class_1309) (Object) this)) ci.cancel();
    }

    @Inject(method = "tryUseTotem", at = @At("HEAD"))
    private void quatero$totemRawIn(class_1282 source, CallbackInfoReturnable<Boolean> cir) {
        // Counts nesting depth, so FightMode code can tell that a totem check is in progress;
        // nested calls raise it further.
        FightMode.rawDepth++;
    }

    @Inject(method = "tryUseTotem", at = @At("RETURN"))
    private void quatero$totemRawOut(class_1282 source, CallbackInfoReturnable<Boolean> cir) {
        // The clamp keeps the counter at zero or above even if a RETURN runs without a matching
        // HEAD increment.
        FightMode.rawDepth = Math.max(0, FightMode.rawDepth - 1);
    }

    /**
     * Full incoming amount of the latest damage call on this entity, read later by quatero$defend.
     */
    @Unique private float quatero$raw;
    /**
     * Per-entity lane state handed to Balance.beginHit at damage HEAD and Balance.endHit at damage
     * RETURN.
     */
    @Unique private final Balance.Lanes quatero$lanes = new Balance.Lanes();

    /**
     * A value of -1 means no snapshot was taken for the current hit; 0 or more is the saved
     * field_6008.
     */
    @Unique private int quatero$laneRegen = -1;
    @Unique private float quatero$laneLast;

    // server-side gate; a damage lane may reset hurt time or override the last damage taken,
    // both restored on RETURN if the hit is rejected
    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void quatero$combat(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        class_1309 self = (class_1309) (Object) this;
        // Returns when field_9236 is set, so the gates and lane logic run only on the server side.
        if (self.method_37908().field_9236) return;
        // Stored before any gate so quatero$defend can use the full incoming amount even after
        // vanilla has reduced it.
        quatero$raw = amount;
        // Each gate rejects by returning false before Balance.beginHit, so a rejected hit never
        // starts a lane adjustment or a snapshot.
        if (Techniques.alliedHit(self, source)) { cir.setReturnValue(false); return; }
        if (Techniques.ownSummonHit(self, source)) { cir.setReturnValue(false); return; }
        if (!Combat.allowDamage(self, source, amount)) { cir.setReturnValue(false); return; }
        float scaled = Balance.beginHit(self, quatero$lanes, source,
                self.field_6008, self.method_37908().method_8510());
        // Cleared before the NaN check so a snapshot left from an earlier hit cannot be restored
        // for this one.
        quatero$laneRegen = -1;
        // NaN means no lane adjustment
        if (scaled == scaled) {
            // The snapshot is taken before either change; a quatero$laneRegen of -1 means there is
            // nothing to restore.
            quatero$laneRegen = self.field_6008;
            quatero$laneLast = this.field_6253;
            if (scaled < 0) self.field_6008 = 0;
            else this.field_6253 = scaled;
        }
    }

    @Inject(method = "damage", at = @At("RETURN"))
    private void quatero$laneEnd(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        class_1309 self = (class_1309) (Object) this;
        if (self.method_37908().field_9236) return;
        // Vanilla's result decides whether the hit landed; the lane snapshot is restored only when
        // it did not and a snapshot exists.
        boolean taken = cir.getReturnValueZ();
        if (!taken && quatero$laneRegen >= 0) { self.field_6008 = quatero$laneRegen; this.field_6253 = quatero$laneLast; }
        quatero$laneRegen = -1;
        Balance.endHit(quatero$lanes, taken, amount, self.method_37908().method_8510());
        // TraitHooks.afterHit runs only for hits that landed and only while method_5805 still
        // holds for the target.
        if (taken && self.method_5805()) TraitHooks.afterHit(self, source, amount);
    }

    @Inject(method = "modifyAppliedDamage", at = @At("RETURN"), cancellable = true)
    private void quatero$defend(class_1282 source, float amount, CallbackInfoReturnable<Float> cir) {
        class_1309 self = (class_1309) (Object) this;
        if (self.method_37908().field_9236) return;
        // The value vanilla produced after its own reductions, used as the base for Combat.defend.
        float defended = cir.getReturnValueF();
        float out = Techniques.incomingDamage(self, source,
                Combat.defend(self, source, defended, Math.max(quatero$raw, amount)));
        // The return value is replaced only when the techniques or defence actually changed it.
        if (out != defended) cir.setReturnValue(out);
    }

    // outgoing scaling before the armor curve; the pre-armor value feeds the armor bypass below
    @Unique private float quatero$preArmor = -1f;

    /**
     * Runs on both sides with Balance.outgoing; the trait multiplier is applied only on the server
     * and only to a positive amount.
     */
    @ModifyVariable(method = "applyArmorToDamage", at = @At("HEAD"), argsOnly = true)
    private float quatero$output(float amount, class_1282 source, float armor) {
        class_1309 self = (class_1309) (Object) this;
        amount = Balance.outgoing(self, source, amount);
        if (!self.method_37908().field_9236 && amount > 0) {
            amount *= TraitHooks.outgoingMul(self, source);
        }
        // Saved so quatero$soulArmor can compare the amount before and after the armor curve.
        quatero$preArmor = amount;
        return amount;
    }

    // blends back the share of damage that armor removed, as given by the trait bypass
    @Inject(method = "applyArmorToDamage", at = @At("RETURN"), cancellable = true)
    private void quatero$soulArmor(class_1282 source, float amount, CallbackInfoReturnable<Float> cir) {
        class_1309 self = (class_1309) (Object) this;
        float pre = quatero$preArmor;
        // Reset on every read so a stale value is never reused; a negative pre means this call had
        // no HEAD value.
        quatero$preArmor = -1f;
        if (self.method_37908().field_9236 || pre < 0) return;
        float out = cir.getReturnValueF();
        // Nothing to blend back when armor removed no damage.
        if (out >= pre) return;
        float share = TraitHooks.armorBypass(self, source);
        // Linear blend between the post-armor and pre-armor amounts; with pre 10, out 6 and share
        // 0.25 the result is 6*0.75 + 10*0.25 = 7.
        if (share > 0) cir.setReturnValue(out * (1 - share) + pre * share);
    }

    @Inject(method = "canHaveStatusEffect", at = @At("HEAD"), cancellable = true)
    private void quatero$traitEffect(class_1293 effect, CallbackInfoReturnable<Boolean> cir) {
        class_1309 self = (class_1309) (Object) this;
        if (self.method_37908().field_9236) return;
        // Returning false here makes the entity refuse the effect before any vanilla check runs.
        if (TraitHooks.blocksEffect(self, effect)) cir.setReturnValue(false);
    }

    // pulse hits leave the target's hurt time and last damage taken as they were
    @Inject(method = "damage", at = @At("HEAD"))
    private void quatero$pulseBegin(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        quatero$pulse = source.method_48789(JujutsuTags.PULSE);
        if (!quatero$pulse) return;
        // When quatero$combat has already taken a lane snapshot, the pre-lane values are saved
        // instead, so the restore undoes both the lane change and the pulse hit.
        quatero$regen = quatero$laneRegen >= 0 ? quatero$laneRegen : ((class_1309) (Object) this).field_6008;
        quatero$last = quatero$laneRegen >= 0 ? quatero$laneLast : this.field_6253;
    }

    @Inject(method = "damage", at = @At("RETURN"))
    private void quatero$pulseEnd(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Checks the source tag again, so a flag left set by a call without the tag is not acted
        // on.
        if (!quatero$pulse || !source.method_48789(JujutsuTags.PULSE)) return;
        quatero$pulse = false;
        ((class_1309) (Object) this).field_6008 = quatero$regen;
        this.field_6253 = quatero$last;
    }

    @WrapWithCondition(method = "damage",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/World;sendEntityDamage(Lnet/minecraft/entity/Entity;Lnet/minecraft/entity/damage/DamageSource;)V"))
    private boolean quatero$noCutFlash(class_1937 world, class_1297 entity, class_1282 source) {
        // NO_FLASH sources skip sendEntityDamage; the damage itself still applies.
        return !source.method_48789(JujutsuTags.NO_FLASH);
    }

    @WrapWithCondition(method = "damage",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/LivingEntity;tiltScreen(DD)V"))
    private boolean quatero$noCutTilt(class_1309 self, double xDiff, double zDiff,
                                     @Local(argsOnly = true) class_1282 source) {
        // Same NO_FLASH check as above, skipping tiltScreen for that source.
        return !source.method_48789(JujutsuTags.NO_FLASH);
    }

    @Inject(method = "playHurtSound", at = @At("HEAD"), cancellable = true)
    private void quatero$quietPulse(class_1282 source, CallbackInfo ci) {
        if (!source.method_48789(JujutsuTags.PULSE)) return;
        long now = ((class_1309) (Object) this).method_37908().method_8510();
        // Lets one pulse hurt sound through per 30 ticks; with the last at 100, a pulse at 120 is
        // silenced and one at 130 plays and records 130.
        if (now - quatero$pulseSound < 30) ci.cancel(); else quatero$pulseSound = now;
    }
}

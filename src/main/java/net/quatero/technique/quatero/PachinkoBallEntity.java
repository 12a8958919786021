/*
 * A colored projectile whose color is kept as a Spin.Color ordinal in a synced data slot and in
 * saved data, and sets its damage, its hit pitch and whether big() is true. When it strikes an
 * entity other than its owner, it deals damage, knocks the target along its flight path, plays a
 * sound, sends STATUS_HIT and removes itself. When it strikes a block, it reflects off the struck
 * face and slows down, and it is removed on the fourth block hit. The server also removes it once
 * its age passes 80 ticks. Clients turn the two status bytes into QuateroModule.CLIENT.ballImpact
 * calls.
 */
package net.quatero.technique.quatero;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1682;
import net.minecraft.class_1937;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

/**
 * 弾き出されたパチンコ玉。色で威力が変わり、ブロックでは数回まで跳ね返る。
 */
public class PachinkoBallEntity extends class_1682 {
    /**
     * Holds a Spin.Color ordinal, and color() indexes Spin.Color.values() with it, so the stored
     * number must stay between 0 and values().length - 1.
     */
    private static final class_2940<Integer> COLOR =
            class_2945.method_12791(PachinkoBallEntity.class, class_2943.field_13327);
    /**
     * These bytes are sent through the world by the two hit handlers and matched in method_5711,
     * which hands only these two to ballImpact and passes every other byte to super.
     */
    public static final byte STATUS_HIT = 3;
    public static final byte STATUS_BOUNCE = 4;

    /**
     * Counts block hits so far; method_5652 writes only Color, so after a reload the count starts
     * again at zero.
     */
    private int bounces;

    /**
     * Factory constructor for the entity type registered as QuateroModule.BALL; the color stays at
     * the default 0 set in method_5693 until something writes COLOR.
     */
    public PachinkoBallEntity(class_1299<? extends PachinkoBallEntity> type, class_1937 world) {
        super(type, world);
    }

    /**
     * Builds the ball with its owner and then overwrites the default ordinal with the given color.
     */
    public PachinkoBallEntity(class_1937 world, class_1309 owner, Spin.Color color) {
        super(QuateroModule.BALL, owner, world);
        this.field_6011.method_12778(COLOR, color.ordinal());
    }

    @Override
    protected void method_5693() {
        this.field_6011.method_12784(COLOR, 0);
    }

    public Spin.Color color() {
        return Spin.Color.values()[this.field_6011.method_12789(COLOR)];
    }

    /** 金・虹の大玉 */
    public boolean big() {
        return color() == Spin.Color.GOLD || color() == Spin.Color.RAINBOW;
    }

    /** 弱い重力 */
    @Override
    protected float method_7490() {
        return 0.012f;
    }

    @Override
    protected void method_7454(class_3966 hit) {
        class_1297 target = hit.method_17782();
        // A hit on the owner returns without damage, sound or removal, so the ball keeps flying
        // past its thrower.
        if (target == this.method_24921()) return;
        // 色ごとの威力。金・虹は大ダメージ
        float damage = switch (color()) {
            case GOLD -> 4f;
            case RAINBOW -> 5f;
            default -> 2f;
        };
        // The damage source names this ball as the direct cause and the owner as the attacker.
        target.method_5643(this.method_48923().method_48811(this, this.method_24921()), damage);
        // Knockback is the unit flight direction times 0.35 plus a fixed 0.12 upward, and the
        // vertical part of the flight is dropped; for example, flying along +X gives (0.35, 0.12,
        // 0).
        class_243 velocity = this.method_18798().method_1029().method_1021(0.35);
        target.method_5762(velocity.field_1352, 0.12, velocity.field_1350);
        // Big balls play the hit sound lower, at pitch 0.8 instead of 1.1.
        this.method_37908().method_43128(null, this.method_23317(), this.method_23318(), this.method_23321(),
                QuateroSounds.BALL_HIT, class_3419.field_15248, 1f, big() ? 0.8f : 1.1f);
        this.method_37908().method_8421(this, STATUS_HIT);
        this.method_31472();
    }

    @Override
    protected void method_24920(class_3965 hit) {
        // Pre-increment: hits one to three bounce, and the fourth discards the ball without sound
        // or status.
        if (++this.bounces > 3) {
            this.method_31472();
            return;
        }
        class_243 velocity = this.method_18798();
        class_2350.class_2351 axis = hit.method_17780().method_10166();
        // Only the velocity component along the struck face's axis is negated, then the whole
        // vector is scaled by 0.45; for example, (0.5, -0.2, 0) against a Y-axis face becomes
        // (0.225, 0.09, 0).
        this.method_18799(new class_243(
                axis == class_2350.class_2351.field_11048 ? -velocity.field_1352 : velocity.field_1352,
                axis == class_2350.class_2351.field_11052 ? -velocity.field_1351 : velocity.field_1351,
                axis == class_2350.class_2351.field_11051 ? -velocity.field_1350 : velocity.field_1350).method_1021(0.45));
        // Puts the ball 0.05 out from the hit point along the face normal, so it does not start
        // the next tick touching the block it just left.
        this.method_33574(hit.method_17784().method_1019(class_243.method_24954(hit.method_17780().method_10163()).method_1021(0.05)));
        // Pitch rises with each bounce: 1.15, then 1.3, then 1.45.
        this.method_37908().method_43128(null, this.method_23317(), this.method_23318(), this.method_23321(),
                QuateroSounds.BALL_BOUNCE, class_3419.field_15248, 0.7f, 1f + this.bounces * 0.15f);
        this.method_37908().method_8421(this, STATUS_BOUNCE);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // 80 tick を過ぎた玉はサーバー側で消す
        if (!this.method_37908().field_9236 && this.field_6012 > 80) {
            this.method_31472();
        }
    }

    @Override
    public void method_5711(byte status) {
        if (status == STATUS_HIT || status == STATUS_BOUNCE) {
            QuateroModule.CLIENT.ballImpact(this, status == STATUS_HIT);
            return;
        }
        super.method_5711(status);
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        // Saved as the raw ordinal under "Color" and read back in method_5749 without a range
        // check, which color() depends on.
        nbt.method_10569("Color", this.field_6011.method_12789(COLOR));
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        // A missing Color tag reads as 0 from NbtCompound's int getter, giving the first
        // Spin.Color.
        this.field_6011.method_12778(COLOR, nbt.method_10550("Color"));
    }
}

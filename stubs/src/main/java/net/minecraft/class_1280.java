// Stand-in for Minecraft's DamageUtil (net.minecraft.entity.DamageUtil), for the build and the start example: armor and protection reduction.
package net.minecraft;

public class class_1280 {
    /** Damage left after armor: armor counts for at least a fifth of itself and at most 20 points, each point taking 4%. */
    public static float method_5496(float damage, float armor, float armorToughness) {
        float f = 2.0f + armorToughness / 4.0f;
        float g = Math.max(armor * 0.2f, Math.min(armor - damage / f, 20.0f));
        return damage * (1.0f - g / 25.0f);
    }

    /** Damage left after protection points, capped at 20 points, each taking 4%. */
    public static float method_5497(float damage, float protection) {
        float f = Math.max(0.0f, Math.min(protection, 20.0f));
        return damage * (1.0f - f / 25.0f);
    }
}

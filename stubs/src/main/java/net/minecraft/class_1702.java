// Stand-in for Minecraft's HungerManager (net.minecraft.entity.player.HungerManager), for the build and the start example: food level, saturation and exhaustion.
package net.minecraft;

public class class_1702 {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;
    private float exhaustion;

    public class_1702() { }

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public float getSaturationLevel() { return saturationLevel; }
    public float getExhaustion() { return exhaustion; }
    public void method_7583(float amount) { exhaustion = Math.min(exhaustion + amount, 40.0f); }

    /** Each 4 points of exhaustion cost one point of saturation, or of food once saturation is gone. */
    public void update(class_1657 player) {
        if (exhaustion <= 4.0f) return;
        exhaustion -= 4.0f;
        if (saturationLevel > 0f) saturationLevel = Math.max(saturationLevel - 1.0f, 0f);
        else foodLevel = Math.max(foodLevel - 1, 0);
    }
}

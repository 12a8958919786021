// Stand-in for Minecraft's FoodComponent (net.minecraft.item.FoodComponent), for the build and the start example: hunger, saturation and how a food is eaten.
package net.minecraft;

/**
 * Carries no status effects, so foods built here apply none when eaten, unlike Minecraft's, which
 * can give effects with set chances.
 */
public class class_4174 {
    private final int hunger;
    private final float saturationModifier;
    private final boolean alwaysEdible;
    private final boolean snack;

    public class_4174(int hunger, float saturationModifier, boolean alwaysEdible, boolean snack) {
        this.hunger = hunger;
        this.saturationModifier = saturationModifier;
        this.alwaysEdible = alwaysEdible;
        this.snack = snack;
    }

    public int getHunger() { return hunger; }
    public float getSaturationModifier() { return saturationModifier; }
    public boolean isAlwaysEdible() { return alwaysEdible; }
    public boolean isSnack() { return snack; }

    public static class class_4175 {
        private int hunger;
        private float saturationModifier;
        private boolean alwaysEdible;
        private boolean snack;

        public class_4175() { }

        public class_4174.class_4175 method_19237(float saturationModifier) { this.saturationModifier = saturationModifier; return this; }
        public class_4174.class_4175 method_19238(int hunger) { this.hunger = hunger; return this; }
        public class_4174.class_4175 method_19240() { this.alwaysEdible = true; return this; }
        public class_4174.class_4175 method_19241() { this.snack = true; return this; }
        public class_4174 method_19242() { return new class_4174(hunger, saturationModifier, alwaysEdible, snack); }
    }
}

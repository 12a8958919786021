// Stand-in for Fabric API's BoundedIntRule (net.fabricmc.fabric.impl.gamerule.rule.BoundedIntRule): an int game rule that keeps its bounds; the gamerule command's argument refuses a value outside them, and a saved value outside them is not taken.
package net.fabricmc.fabric.impl.gamerule.rule;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.minecraft.class_1928;

public final class BoundedIntRule extends class_1928.class_4312 {
    private final int minimumValue;
    private final int maximumValue;

    public BoundedIntRule(int initialValue, int minimumValue, int maximumValue) {
        super(initialValue);
        this.minimumValue = minimumValue;
        this.maximumValue = maximumValue;
    }

    @Override public IntegerArgumentType argumentType() { return IntegerArgumentType.integer(minimumValue, maximumValue); }

    @Override protected void deserialize(String value) {
        try {
            int i = Integer.parseInt(value);
            if (i >= minimumValue && i <= maximumValue) this.value = i;
        } catch (NumberFormatException e) { }
    }
}

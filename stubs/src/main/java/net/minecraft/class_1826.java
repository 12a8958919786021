// Stand-in for Minecraft's SpawnEggItem (net.minecraft.item.SpawnEggItem), for the build and the start example: the egg of an entity type, with its two colours.
package net.minecraft;

import java.util.*;

public class class_1826 extends class_1792 {
    private static final Map<class_1299<?>, class_1826> EGGS = new LinkedHashMap<>();

    private final class_1299<?> type;
    private final int primaryColor;
    private final int secondaryColor;

    public class_1826(class_1299<? extends class_1308> type, int primaryColor, int secondaryColor, class_1792.class_1793 settings) {
        super(settings);
        this.type = type;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        EGGS.put(type, this);
    }

    public class_1299<?> getEntityType() { return type; }

    public int getColor(int tintIndex) { return tintIndex == 0 ? primaryColor : secondaryColor; }

    /**
     * Spawns the egg's mob on the block used (useOnBlock), on the server: in the block if it has no
     * collision, else beside it on the side hit, facing a random way; the egg is used up.
     */
    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1937 world = context.method_8045();
        if (world.field_9236) return class_1269.field_5812;
        class_2338 pos = context.method_8037();
        if (!world.method_8320(pos).method_26220(world, pos).method_1110()) pos = pos.method_10093(context.method_8038());
        class_1297 mob = type.method_5883(world);
        if (mob == null) return class_1269.field_21466;
        mob.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, world.field_9229.method_43057() * 360f, 0f);
        if (world.method_8649(mob)) context.method_8041().method_7934(1);
        return class_1269.field_21466;
    }

    public static class_1826 forEntity(class_1299<?> type) { return EGGS.get(type); }
}

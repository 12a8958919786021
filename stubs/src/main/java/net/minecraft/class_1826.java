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

    public static class_1826 forEntity(class_1299<?> type) { return EGGS.get(type); }
}

// Stand-in for Minecraft's StatusEffect (net.minecraft.entity.effect.StatusEffect), for the build and the start example: a kind of effect, with the attribute modifiers it applies.
package net.minecraft;

import java.util.*;

public class class_1291 {
    private final Map<class_1320, class_1322> attributeModifiers = new LinkedHashMap<>();
    private final class_4081 category;
    private final int color;

    public class_1291(class_4081 category, int color) {
        this.category = category;
        this.color = color;
    }

    public class_4081 method_18792() { return category; }
    public int getColor() { return color; }
    public boolean method_5573() { return category == class_4081.field_18271; }
    public String getTranslationKey() { return class_156.method_646("effect", class_7923.field_41174.method_10221(this)); }

    /** Whether applyUpdateEffect runs on this tick of the effect's remaining duration. */
    public boolean method_5552(int duration, int amplifier) { return false; }
    public void applyUpdateEffect(class_1309 entity, int amplifier) { }

    public class_1291 method_5566(class_1320 attribute, String uuid, double amount, class_1322.class_1323 operation) {
        attributeModifiers.put(attribute, new class_1322(UUID.fromString(uuid), uuid, amount, operation));
        return this;
    }
    public double method_5563(int amplifier, class_1322 modifier) { return modifier.method_6186() * (amplifier + 1); }

    /** Puts this effect's modifiers, scaled by amplifier, on the entity's attributes. */
    public void onApplied(class_1309 entity, class_5131 attributes, int amplifier) {
        for (Map.Entry<class_1320, class_1322> e : attributeModifiers.entrySet()) {
            class_1324 inst = attributes.method_26842(e.getKey());
            if (inst == null) continue;
            class_1322 m = e.getValue();
            inst.method_6200(m.method_6189());
            inst.method_26837(new class_1322(m.method_6189(), getTranslationKey() + " " + amplifier, method_5563(amplifier, m), m.method_6182()));
        }
    }

    public void onRemoved(class_1309 entity, class_5131 attributes, int amplifier) {
        for (Map.Entry<class_1320, class_1322> e : attributeModifiers.entrySet()) {
            class_1324 inst = attributes.method_26842(e.getKey());
            if (inst != null) inst.method_6200(e.getValue().method_6189());
        }
    }
}

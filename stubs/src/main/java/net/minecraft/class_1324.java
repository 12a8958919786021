// Stand-in for Minecraft's EntityAttributeInstance (net.minecraft.entity.attribute.EntityAttributeInstance), for the build and the start example: a base value and its modifiers.
package net.minecraft;

import java.util.*;
import java.util.function.Consumer;

public class class_1324 {
    private final class_1320 type;
    private final Consumer<class_1324> updateCallback;
    private final Map<UUID, class_1322> modifiers = new LinkedHashMap<>();
    private final Set<UUID> persistent = new HashSet<>();
    private double baseValue;

    public class_1324(class_1320 type, Consumer<class_1324> updateCallback) {
        this(type, updateCallback, type.getDefaultValue());
    }

    public class_1324(class_1320 type, Consumer<class_1324> updateCallback, double baseValue) {
        this.type = type;
        this.updateCallback = updateCallback;
        this.baseValue = baseValue;
    }

    public class_1320 getAttribute() { return type; }
    public double method_6201() { return baseValue; }
    public void method_6192(double baseValue) {
        if (baseValue == this.baseValue) return;
        this.baseValue = baseValue;
        updateCallback.accept(this);
    }

    public Set<class_1322> method_6193(class_1322.class_1323 operation) {
        Set<class_1322> out = new LinkedHashSet<>();
        for (class_1322 m : modifiers.values()) if (m.method_6182() == operation) out.add(m);
        return out;
    }
    /**
     * A live read-only view that follows later adds and removes, where the game's returns a fresh
     * immutable copy, so iterating it while changing modifiers can fail here but not there.
     */
    public Collection<class_1322> getModifiers() { return Collections.unmodifiableCollection(modifiers.values()); }
    public class_1322 method_6199(UUID id) { return modifiers.get(id); }
    public boolean hasModifier(class_1322 modifier) { return modifiers.containsKey(modifier.method_6189()); }

    public void method_26835(class_1322 modifier) {
        if (modifiers.putIfAbsent(modifier.method_6189(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        updateCallback.accept(this);
    }
    public void method_26837(class_1322 modifier) {
        method_26835(modifier);
        persistent.add(modifier.method_6189());
    }
    public void method_6200(UUID id) {
        persistent.remove(id);
        if (modifiers.remove(id) != null) updateCallback.accept(this);
    }
    public boolean isPersistent(UUID id) { return persistent.contains(id); }

    public double method_6194() {
        double sum = baseValue;
        for (class_1322 m : method_6193(class_1322.class_1323.field_6328)) sum += m.method_6186();
        double value = sum;
        for (class_1322 m : method_6193(class_1322.class_1323.field_6330)) value += sum * m.method_6186();
        for (class_1322 m : method_6193(class_1322.class_1323.field_6331)) value *= 1.0 + m.method_6186();
        return type.method_6165(value);
    }

    /** A copy of other's base value and modifiers into this instance. */
    public void setFrom(class_1324 other) {
        baseValue = other.baseValue;
        modifiers.clear();
        modifiers.putAll(other.modifiers);
        persistent.clear();
        persistent.addAll(other.persistent);
        updateCallback.accept(this);
    }
}

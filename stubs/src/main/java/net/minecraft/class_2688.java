// Stand-in for Minecraft's State (net.minecraft.state.State), for the build and the start example: an owner with one value per property; all states of an owner are built once, so with() returns the shared instance.
package net.minecraft;

import java.util.*;

public abstract class class_2688<O, S> {
    protected final O owner;
    private final Map<class_2769<?>, Comparable<?>> entries;
    private Map<Map<class_2769<?>, Comparable<?>>, S> table = Map.of();

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> entries) {
        this.owner = owner;
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    /** Called by the state manager once every state of the owner exists. */
    void setTable(Map<Map<class_2769<?>, Comparable<?>>, S> table) { this.table = table; }

    public Map<class_2769<?>, Comparable<?>> getEntries() { return entries; }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = entries.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getType().cast(value);
    }

    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) {
        Comparable<?> old = entries.get(property);
        if (old == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(entries);
        changed.put(property, value);
        S state = table.get(changed);
        if (state == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        return state;
    }

    public boolean method_28498(class_2769<?> property) { return entries.containsKey(property); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(owner));
        if (!entries.isEmpty()) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Map.Entry<class_2769<?>, Comparable<?>> e : entries.entrySet())
                j.add(e.getKey().getName() + "=" + ((class_2769) e.getKey()).name(e.getValue()));
            sb.append(j);
        }
        return sb.toString();
    }
}

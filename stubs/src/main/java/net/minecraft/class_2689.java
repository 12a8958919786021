// Stand-in for Minecraft's StateManager (net.minecraft.state.StateManager), for the build and the start example: every combination of an owner's property values, built once.
package net.minecraft;

import java.util.*;

/**
 * Expands the added properties into every value combination, one state each, then gives all states
 * one shared table so with() finds an existing state.
 */
public class class_2689<O, S extends class_2688<O, S>> {
    private final O owner;
    private final Map<String, class_2769<?>> properties;
    private final List<S> states;

    /** Makes one state of the owner from its property values. */
    public interface Factory<O, S> {
        S create(O owner, Map<class_2769<?>, Comparable<?>> values);
    }

    protected class_2689(O owner, Factory<O, S> factory, Map<String, class_2769<?>> properties) {
        this.owner = owner;
        this.properties = Collections.unmodifiableMap(properties);
        List<Map<class_2769<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (class_2769<?> property : properties.values()) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getValues()) {
                    Map<class_2769<?>, Comparable<?>> m = new LinkedHashMap<>(combo);
                    m.put(property, value);
                    next.add(m);
                }
            }
            combos = next;
        }
        Map<Map<class_2769<?>, Comparable<?>>, S> table = new HashMap<>();
        List<S> list = new ArrayList<>();
        for (Map<class_2769<?>, Comparable<?>> combo : combos) {
            S state = factory.create(owner, combo);
            table.put(state.getEntries(), state);
            list.add(state);
        }
        for (S state : list) state.setTable(table);
        this.states = Collections.unmodifiableList(list);
    }

    public O getOwner() { return owner; }

    public List<S> getStates() { return states; }

    public class_2769<?> getProperty(String name) { return properties.get(name); }

    public Collection<class_2769<?>> getProperties() { return properties.values(); }

    /** The state with each property at its first value. */
    public S method_11664() { return states.get(0); }

    public static class class_2690<O, S extends class_2688<O, S>> {
        private final O owner;
        private final Map<String, class_2769<?>> properties = new LinkedHashMap<>();

        public class_2690(O owner) { this.owner = owner; }

        /**
         * Only duplicate names are rejected here; Minecraft's builder also checks property names
         * and that each has several values.
         */
        public class_2689.class_2690<O, S> method_11667(class_2769<?>... properties) {
            for (class_2769<?> p : properties) {
                if (this.properties.containsKey(p.getName())) throw new IllegalArgumentException(owner + " has duplicate property " + p.getName());
                this.properties.put(p.getName(), p);
            }
            return this;
        }

        public class_2689<O, S> build(Factory<O, S> factory) {
            return new class_2689<>(owner, factory, new LinkedHashMap<>(properties));
        }
    }
}

// Stand-in for Minecraft's DataTracker (net.minecraft.entity.data.DataTracker), for the build and the start example: an entity's tracked values by key.
package net.minecraft;

import java.util.*;

public class class_2945 {
    private static final Map<Class<? extends class_1297>, Integer> LAST_IDS = new HashMap<>();

    private final class_1297 trackedEntity;
    private final Map<Integer, Object> values = new HashMap<>();
    private final Map<Integer, class_2940<?>> keys = new HashMap<>();

    public class_2945(class_1297 trackedEntity) {
        this.trackedEntity = trackedEntity;
    }

    /** A new key for entityClass; ids go on from the last id of the class or of its nearest superclass that has keys. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> class_2940<T> method_12791(Class<? extends class_1297> entityClass, class_2941<T> dataHandler) {
        int id = 0;
        for (Class<?> c = entityClass; c != null; c = c.getSuperclass()) {
            Integer last = LAST_IDS.get(c);
            if (last != null) { id = last + 1; break; }
        }
        LAST_IDS.put(entityClass, id);
        return new class_2940<>(id, dataHandler);
    }

    public <T> void method_12784(class_2940<T> key, T initialValue) {
        if (values.containsKey(key.method_12713())) throw new IllegalArgumentException("Duplicate id value for " + key.method_12713() + "!");
        values.put(key.method_12713(), initialValue);
        keys.put(key.method_12713(), key);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> data) {
        if (!values.containsKey(data.method_12713())) throw new IllegalArgumentException("Data " + data + " is not tracked by " + trackedEntity);
        return (T) values.get(data.method_12713());
    }

    public <T> void method_12778(class_2940<T> key, T value) {
        Object old = method_12789(key);
        if (Objects.equals(old, value)) return;
        values.put(key.method_12713(), key.method_12712().copy(value));
        trackedEntity.method_5674(key);
    }

    /** For the client host: takes each value of the server entity's tracker that changed, as a tracker update brings it. */
    @SuppressWarnings("unchecked")
    public void copyFrom(class_2945 from) {
        for (class_2940<?> key : from.keys.values())
            if (keys.containsKey(key.method_12713())) method_12778((class_2940<Object>) key, from.values.get(key.method_12713()));
    }
}

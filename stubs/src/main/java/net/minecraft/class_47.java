// Stand-in for Minecraft's LootContext (net.minecraft.loot.context.LootContext), for the build and the start example: the random source and parameter values a loot roll sees.
package net.minecraft;

import java.util.*;

public class class_47 {
    private final class_5819 random;
    private final Map<class_169<?>, Object> parameters;

    public class_47(class_5819 random, Map<class_169<?>, Object> parameters) {
        this.random = random;
        this.parameters = Map.copyOf(parameters);
    }

    public class_5819 method_294() { return random; }

    @SuppressWarnings("unchecked")
    public <T> T method_296(class_169<T> parameter) { return (T) parameters.get(parameter); }

    public boolean hasParameter(class_169<?> parameter) { return parameters.containsKey(parameter); }
}

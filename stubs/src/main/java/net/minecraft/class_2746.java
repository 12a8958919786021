// Stand-in for Minecraft's BooleanProperty (net.minecraft.state.property.BooleanProperty), for the build and the start example.
package net.minecraft;

import java.util.*;

public class class_2746 extends class_2769<Boolean> {
    private static final List<Boolean> VALUES = List.of(true, false);

    protected class_2746(String name) { super(name, Boolean.class); }

    public static class_2746 of(String name) { return new class_2746(name); }

    @Override
    public Collection<Boolean> getValues() { return VALUES; }
}

// Stand-in for Minecraft's GameRenderer (net.minecraft.client.render.GameRenderer), for the build and the start example: owns the camera and the named core programs; renders nothing.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_757 {
    private static final Map<String, class_5944> PROGRAMS = new ConcurrentHashMap<>();
    private final class_4184 camera = new class_4184();

    public class_757() { }

    public class_4184 method_19418() { return camera; }

    /** The core program of that name, made on first use. */
    public static class_5944 program(String name) {
        return PROGRAMS.computeIfAbsent(name, n -> new class_5944(n, null));
    }

    public static class_5944 method_34539() { return program("position"); }

    public static class_5944 method_34540() { return program("position_color"); }

    public static class_5944 method_34543() { return program("position_tex_color"); }

    public static class_5944 method_34549() { return program("position_tex_color_normal"); }

    public static class_5944 method_34508() { return program("rendertype_entity_translucent"); }
}

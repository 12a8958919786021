// Stand-in for Minecraft's ShaderProgram (net.minecraft.client.gl.ShaderProgram), for the build and the start example: a named program whose uniforms hold values; compiles and binds nothing.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_5944 {
    private final String name;
    private final class_293 format;
    private final Map<String, class_284> uniforms = new HashMap<>();
    private boolean bound;

    public class_5944(String name, class_293 format) {
        this.name = name;
        this.format = format;
    }

    public String getName() { return name; }

    public class_284 method_34582(String uniform) {
        return uniforms.computeIfAbsent(uniform, class_284::new);
    }

    public void method_34586() { bound = true; }

    public void method_34585() { bound = false; }
}

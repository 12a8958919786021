// Stand-in for Minecraft's GlUniform (net.minecraft.client.gl.GlUniform), for the build and the start example: a shader program's named uniform, holding its values.
package net.minecraft;

public class class_284 extends class_278 {
    public class_284(String name) {
        super(name);
    }
}

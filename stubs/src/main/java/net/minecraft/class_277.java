// Stand-in for Minecraft's GlBlendState (net.minecraft.client.gl.GlBlendState), for the build and the start example: a blend setting; enabling it remembers it as the active one.
package net.minecraft;

public class class_277 {
    private static class_277 active;

    /** No blending. */
    public class_277() { }

    public void method_1244() { active = this; }

    public static class_277 active() { return active; }
}

// Stand-in for Minecraft's Model (net.minecraft.client.model.Model), for the build and the start example: something that writes its parts into a vertex sink.
package net.minecraft;

public abstract class class_3879 {
    public class_3879() { }

    public abstract void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, float red, float green, float blue, float alpha);
}

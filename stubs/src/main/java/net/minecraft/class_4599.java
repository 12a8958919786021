// Stand-in for Minecraft's BufferBuilderStorage (net.minecraft.client.render.BufferBuilderStorage), for the build and the start example: the shared entity vertex batch.
package net.minecraft;

public class class_4599 {
    private final class_4597.class_4598 entityVertexConsumers = class_4597.method_22991(new class_287(256));

    public class_4599() { }

    public class_4597.class_4598 method_23000() { return entityVertexConsumers; }
}

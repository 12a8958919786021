// Stand-in for Minecraft's EmptyEntityRenderer (net.minecraft.client.render.entity.EmptyEntityRenderer), for the build and the start example: a renderer for entities that have no look.
package net.minecraft;

public class class_6344<T extends class_1297> extends class_897<T> {
    public class_6344(class_5617.class_5618 ctx) {
        super(ctx);
    }

    @Override
    public class_2960 method_3931(T entity) {
        return class_1059.field_5275;
    }
}

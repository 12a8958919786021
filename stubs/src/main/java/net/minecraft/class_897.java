// Stand-in for Minecraft's EntityRenderer (net.minecraft.client.render.entity.EntityRenderer), for the build and the start example: the per-type renderer hooks; draws nothing itself.
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    protected final class_898 field_4676;
    public float field_4673;
    protected float shadowOpacity = 1f;

    protected class_897(class_5617.class_5618 ctx) {
        this.field_4676 = ctx.dispatcher;
    }

    public boolean method_3933(T entity, class_4604 frustum, double x, double y, double z) {
        return frustum == null || frustum.method_23093(entity.method_5829().method_1014(0.5));
    }

    public class_243 method_23169(T entity, float tickDelta) {
        return class_243.field_1353;
    }

    /** The base render only decides on the name label; the stand-in draws no label. */
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
    }

    protected boolean method_3921(T entity) {
        return entity.method_5733() && entity.method_16914();
    }

    public abstract class_2960 method_3931(T entity);
}

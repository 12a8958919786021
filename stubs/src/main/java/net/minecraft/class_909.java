// Stand-in for Minecraft's BipedEntityRenderer (net.minecraft.client.render.entity.BipedEntityRenderer), for the build and the start example: the living renderer for two-legged mobs, with the mob-level render and label hooks.
package net.minecraft;

public class class_909<T extends class_1308, M extends class_572<T>> extends class_922<T, M> {
    public class_909(class_5617.class_5618 ctx, M model, float shadowRadius) {
        super(ctx, model, shadowRadius);
    }

    @Override
    public void method_4054(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        method_4072(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    /** The mob render; subclasses override this one. */
    public void method_4072(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        super.method_4054(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    /** The mob label check: named mobs show their name when the name is visible. */
    protected boolean method_4071(T entity) {
        return super.method_3921(entity);
    }

    @Override
    public class_2960 method_3931(T entity) {
        return class_1068.method_4649();
    }
}

// Stand-in for Minecraft's LivingEntityRenderer (net.minecraft.client.render.entity.LivingEntityRenderer), for the build and the start example: poses the model from the entity and runs the model and feature renderers into the given sinks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> implements class_3883<T, M> {
    protected M field_4737;
    protected final List<class_3887<T, M>> features = new ArrayList<>();

    public class_922(class_5617.class_5618 ctx, M model, float shadowRadius) {
        super(ctx);
        this.field_4737 = model;
        this.field_4673 = shadowRadius;
    }

    public final boolean method_4046(class_3887<T, M> feature) {
        return features.add(feature);
    }

    @Override
    public M method_4038() { return field_4737; }

    @Override
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        method_4054(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    /** The living render: poses the model, draws it (unless invisible) and then its feature layers (unless a spectator), then the label. */
    public void method_4054(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        matrices.method_22903();
        field_4737.field_3449 = entity.method_5765();
        field_4737.field_3448 = entity.method_6109();
        float bodyYaw = class_3532.method_17821(tickDelta, entity.field_6220, entity.field_6283);
        float headYaw = class_3532.method_17821(tickDelta, entity.field_6259, entity.field_6241) - bodyYaw;
        float pitch = entity.method_5695(tickDelta);
        float age = entity.field_6012 + tickDelta;
        setupTransforms(entity, matrices, age, bodyYaw, tickDelta);
        matrices.method_22905(-1f, -1f, 1f);
        method_4042(entity, matrices, tickDelta);
        // Model space starts at the top of a 24-pixel (1.5 block) figure.
        matrices.method_46416(0f, -1.5f, 0f);
        float limbDistance = Math.min(entity.field_42108.getSpeed(), 1f);
        float limbAngle = entity.field_42108.getPos();
        field_4737.method_2816(entity, limbAngle, limbDistance, tickDelta);
        field_4737.method_2819(entity, limbAngle, limbDistance, age, headYaw, pitch);
        if (!entity.method_5767()) {
            class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23578(method_3931(entity)));
            field_4737.method_2828(matrices, vertices, light, method_23622(entity, 0f), 1f, 1f, 1f, 1f);
        }
        if (!entity.method_7325()) {
            for (class_3887<T, M> feature : features) {
                feature.method_4199(matrices, vertexConsumers, light, entity, limbAngle, limbDistance, tickDelta, age, headYaw, pitch);
            }
        }
        matrices.method_22909();
        super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    /** Turns the body to its yaw and tips a dying entity over by its lying angle. */
    protected void setupTransforms(T entity, class_4587 matrices, float animationProgress, float bodyYaw, float tickDelta) {
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180f - bodyYaw));
        if (entity.field_6213 > 0) {
            // Falls over during the first second of dying.
            float f = Math.min((entity.field_6213 + tickDelta) / 20f, 1f);
            matrices.method_22907(class_7833.field_40718.rotationDegrees(f * method_4039(entity)));
        }
    }

    protected float method_4039(T entity) { return 90f; }

    protected void method_4042(T entity, class_4587 matrices, float amount) { }

    public static int method_23622(class_1309 entity, float whiteOverlayProgress) {
        return class_4608.method_23625(class_4608.method_23210(whiteOverlayProgress), class_4608.method_23212(entity.field_6235 > 0 || entity.field_6213 > 0));
    }
}

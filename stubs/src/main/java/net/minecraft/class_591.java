// Stand-in for Minecraft's PlayerEntityModel (net.minecraft.client.render.entity.model.PlayerEntityModel), for the build and the start example: the biped with its outer layer (sleeves, pants, jacket).
package net.minecraft;

public class class_591<T extends class_1309> extends class_572<T> {
    public final class_630 field_3484;
    public final class_630 field_3486;
    public final class_630 field_3482;
    public final class_630 field_3479;
    public final class_630 field_3483;

    /**
     * The thinArms argument is ignored here; Minecraft's constructor keeps it and also looks up
     * ear and cloak parts, which this stub neither reads nor defines.
     */
    public class_591(class_630 root, boolean thinArms) {
        super(root);
        this.field_3484 = root.method_32086("left_sleeve");
        this.field_3486 = root.method_32086("right_sleeve");
        this.field_3482 = root.method_32086("left_pants");
        this.field_3479 = root.method_32086("right_pants");
        this.field_3483 = root.method_32086("jacket");
    }

    /** The player model definition; slim arms are three wide. */
    public static class_5609 modelData(class_5605 dilation, boolean slim) {
        class_5609 data = class_572.modelData(dilation, 0f);
        class_5610 root = data.method_32111();
        float arm = slim ? 3f : 4f;
        class_5605 outer = new class_5605(dilation.radiusX + 0.25f);
        root.method_32117("left_arm", class_5606.method_32108().method_32101(32, 48).method_32098(-1f, -2f, -2f, arm, 12f, 4f, dilation), class_5603.method_32090(5f, slim ? 2.5f : 2f, 0f));
        root.method_32117("right_arm", class_5606.method_32108().method_32101(40, 16).method_32098(slim ? -2f : -3f, -2f, -2f, arm, 12f, 4f, dilation), class_5603.method_32090(-5f, slim ? 2.5f : 2f, 0f));
        root.method_32117("left_sleeve", class_5606.method_32108().method_32101(48, 48).method_32098(-1f, -2f, -2f, arm, 12f, 4f, outer), class_5603.method_32090(5f, slim ? 2.5f : 2f, 0f));
        root.method_32117("right_sleeve", class_5606.method_32108().method_32101(40, 32).method_32098(slim ? -2f : -3f, -2f, -2f, arm, 12f, 4f, outer), class_5603.method_32090(-5f, slim ? 2.5f : 2f, 0f));
        root.method_32117("left_leg", class_5606.method_32108().method_32101(16, 48).method_32098(-2f, 0f, -2f, 4f, 12f, 4f, dilation), class_5603.method_32090(1.9f, 12f, 0f));
        root.method_32117("left_pants", class_5606.method_32108().method_32101(0, 48).method_32098(-2f, 0f, -2f, 4f, 12f, 4f, outer), class_5603.method_32090(1.9f, 12f, 0f));
        root.method_32117("right_pants", class_5606.method_32108().method_32101(0, 32).method_32098(-2f, 0f, -2f, 4f, 12f, 4f, outer), class_5603.method_32090(-1.9f, 12f, 0f));
        root.method_32117("jacket", class_5606.method_32108().method_32101(16, 32).method_32098(-4f, 0f, -2f, 8f, 12f, 4f, outer), class_5603.field_27701);
        return data;
    }

    @Override
    public void method_17087(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        // Minecraft's setAngles also moves the cloak's pivot for sneaking or a worn chest item;
        // this stub has no cloak, so it only copies the five outer-layer poses.
        super.method_17087(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
        field_3482.method_17138(field_3397);
        field_3479.method_17138(field_3392);
        field_3484.method_17138(field_27433);
        field_3486.method_17138(field_3401);
        field_3483.method_17138(field_3391);
    }

    @Override
    public void method_2805(boolean visible) {
        super.method_2805(visible);
        field_3484.field_3665 = visible;
        field_3486.field_3665 = visible;
        field_3482.field_3665 = visible;
        field_3479.field_3665 = visible;
        field_3483.field_3665 = visible;
    }

    @Override
    protected Iterable<class_630> parts() {
        return java.util.List.of(field_3398, field_3391, field_3401, field_27433, field_3392, field_3397, field_3394,
                field_3479, field_3482, field_3484, field_3486, field_3483);
    }
}

// Stand-in for Minecraft's BipedEntityModel (net.minecraft.client.render.entity.model.BipedEntityModel), for the build and the start example: head, body, arms and legs posed by head turn and limb swing.
package net.minecraft;

public class class_572<T extends class_1309> extends class_583<T> implements class_3882 {
    public final class_630 field_3398;
    public final class_630 field_3394;
    public final class_630 field_3391;
    public final class_630 field_3401;
    public final class_630 field_27433;
    public final class_630 field_3392;
    public final class_630 field_3397;
    public class_572.class_573 field_3399 = class_573.field_3409;
    public class_572.class_573 field_3395 = class_573.field_3409;
    public boolean field_3400;

    public class_572(class_630 root) {
        this.field_3398 = root.method_32086("head");
        this.field_3394 = root.method_32086("hat");
        this.field_3391 = root.method_32086("body");
        this.field_3401 = root.method_32086("right_arm");
        this.field_27433 = root.method_32086("left_arm");
        this.field_3392 = root.method_32086("right_leg");
        this.field_3397 = root.method_32086("left_leg");
    }

    /** Head, body, arms and legs with their usual pivots; the cuboids grow by the dilation. */
    public static class_5609 modelData(class_5605 dilation, float pivotOffsetY) {
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();
        root.method_32117("head", class_5606.method_32108().method_32101(0, 0).method_32098(-4f, -8f, -4f, 8f, 8f, 8f, dilation), class_5603.method_32090(0f, pivotOffsetY, 0f));
        // Adds 0.5 to radiusX alone and uses it on every axis, while the game adds 0.5 to each
        // axis separately.
        root.method_32117("hat", class_5606.method_32108().method_32101(32, 0).method_32098(-4f, -8f, -4f, 8f, 8f, 8f, new class_5605(dilation.radiusX + 0.5f)), class_5603.method_32090(0f, pivotOffsetY, 0f));
        root.method_32117("body", class_5606.method_32108().method_32101(16, 16).method_32098(-4f, 0f, -2f, 8f, 12f, 4f, dilation), class_5603.method_32090(0f, pivotOffsetY, 0f));
        root.method_32117("right_arm", class_5606.method_32108().method_32101(40, 16).method_32098(-3f, -2f, -2f, 4f, 12f, 4f, dilation), class_5603.method_32090(-5f, 2f + pivotOffsetY, 0f));
        root.method_32117("left_arm", class_5606.method_32108().method_32101(40, 16).method_32096().method_32098(-1f, -2f, -2f, 4f, 12f, 4f, dilation), class_5603.method_32090(5f, 2f + pivotOffsetY, 0f));
        root.method_32117("right_leg", class_5606.method_32108().method_32101(0, 16).method_32098(-2f, 0f, -2f, 4f, 12f, 4f, dilation), class_5603.method_32090(-1.9f, 12f + pivotOffsetY, 0f));
        root.method_32117("left_leg", class_5606.method_32108().method_32101(0, 16).method_32096().method_32098(-2f, 0f, -2f, 4f, 12f, 4f, dilation), class_5603.method_32090(1.9f, 12f + pivotOffsetY, 0f));
        return data;
    }

    @Override
    public class_630 method_2838() { return field_3398; }

    @Override
    public void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        // Unlike the game's model, no attack swing or swimming pose is applied; only head, walk,
        // held item, riding and sneaking set the angles.
        method_17087(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
    }

    /** Head follows the look; arms and legs swing opposite each other with the walk. */
    public void method_17087(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        final float rad = (float) Math.PI / 180f;
        field_3398.field_3675 = headYaw * rad;
        field_3398.field_3654 = headPitch * rad;
        field_3391.field_3675 = 0f;
        // One full stride every ~9.4 limb units; legs swing wider than arms.
        float swing = class_3532.method_15362(limbAngle * 0.67f) * limbDistance;
        field_3401.method_33425(-swing, 0f, 0f);
        field_27433.method_33425(swing, 0f, 0f);
        // The game's model uses a stride factor of 0.6662 and swings legs 1.4 times as far as
        // arms, not 0.67 and 1.2.
        field_3392.method_33425(swing * 1.2f, 0f, 0f);
        field_3397.method_33425(-swing * 1.2f, 0f, 0f);
        // A hand holding something is raised a little and swings half as far.
        if (field_3395 == class_573.field_3410) field_3401.field_3654 = field_3401.field_3654 * 0.5f - 0.3f;
        if (field_3399 == class_573.field_3410) field_27433.field_3654 = field_27433.field_3654 * 0.5f - 0.3f;
        if (field_3449) {
            // Seated: arms forward, legs straight out and apart.
            field_3401.field_3654 -= 0.6f;
            field_27433.field_3654 -= 0.6f;
            field_3392.method_33425(-1.4f, 0.3f, 0f);
            field_3397.method_33425(-1.4f, -0.3f, 0f);
        }
        // The game's model also moves the arms, legs and head when sneaking; here only the body
        // tilts.
        field_3391.field_3654 = field_3400 ? 0.5f : 0f;
        field_3394.method_17138(field_3398);
    }

    public void method_2805(boolean visible) {
        field_3398.field_3665 = visible;
        field_3394.field_3665 = visible;
        field_3391.field_3665 = visible;
        field_3401.field_3665 = visible;
        field_27433.field_3665 = visible;
        field_3392.field_3665 = visible;
        field_3397.field_3665 = visible;
    }

    @Override
    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        for (class_630 p : parts()) p.method_22699(matrices, vertices, light, overlay, red, green, blue, alpha);
    }

    protected Iterable<class_630> parts() {
        return java.util.List.of(field_3398, field_3391, field_3401, field_27433, field_3392, field_3397, field_3394);
    }

    /** What a hand holds, for the arm pose: field_3409 empty, field_3410 an item. */
    public enum class_573 {
        field_3409, field_3410;
    }
}

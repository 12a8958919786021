// Stand-in for Minecraft's PlayerEntityRenderer (net.minecraft.client.render.entity.PlayerEntityRenderer), for the build and the start example: the living renderer with the player model, plus first-person arms.
package net.minecraft;

public class class_1007 extends class_922<class_742, class_591<class_742>> {
    public class_1007(class_5617.class_5618 ctx, boolean slim) {
        super(ctx, new class_591<>(ctx.method_32167(slim ? class_5602.field_27581 : class_5602.field_27577), slim), 0.5f);
    }

    @Override
    public class_2960 method_3931(class_742 player) {
        return player.method_3117();
    }

    public void method_4220(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player) {
        method_23205(matrices, vertexConsumers, light, player, field_4737.field_3401, field_4737.field_3486);
    }

    public void method_4221(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player) {
        method_23205(matrices, vertexConsumers, light, player, field_4737.field_27433, field_4737.field_3484);
    }

    /**
     * Unlike the game, which first sets which parts of the player model show from the player's
     * skin settings, this stub poses and draws the arm and sleeve without that step.
     */
    private void method_23205(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player, class_630 arm, class_630 sleeve) {
        class_591<class_742> model = field_4737;
        model.field_3447 = 0f;
        model.field_3400 = false;
        model.method_2819(player, 0f, 0f, 0f, 0f, 0f);
        arm.field_3654 = 0f;
        sleeve.method_17138(arm);
        class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23578(method_3931(player)));
        arm.method_22698(matrices, vertices, light, class_4608.field_21444);
        sleeve.method_22698(matrices, vertices, light, class_4608.field_21444);
    }
}

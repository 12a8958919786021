// Stand-in for Minecraft's HeldItemRenderer (net.minecraft.client.render.item.HeldItemRenderer), for the build and the start example: the first-person hands and held items, through the item and player renderers; draws nothing itself.
package net.minecraft;

/**
 * Unlike Minecraft's HeldItemRenderer, this stub applies no hand transforms, passes an equip
 * progress of 0 and swings only the main hand, over a fixed six ticks with no haste or fatigue
 * change.
 */
public class class_759 {
    private final class_310 client;
    private final class_898 entityRenderDispatcher;
    private final class_918 itemRenderer;

    public class_759(class_310 client, class_898 entityRenderDispatcher, class_918 itemRenderer) {
        this.client = client;
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.itemRenderer = itemRenderer;
    }

    public void method_22976(float tickDelta, class_4587 matrices, class_4597.class_4598 vertexConsumers, class_746 player, int light) {
        float pitch = player.method_5695(tickDelta);
        // Six ticks per swing.
        float swing = player.field_6252 ? Math.min(1f, (player.field_6279 + tickDelta) / 6f) : 0f;
        for (class_1268 hand : class_1268.values()) {
            method_3228(player, tickDelta, pitch, hand, hand == class_1268.field_5808 ? swing : 0f, player.method_5998(hand), 0f, matrices, vertexConsumers, light);
        }
        vertexConsumers.method_22993();
    }

    protected void method_3228(class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress, class_1799 item, float equipProgress, class_4587 matrices, class_4597 vertexConsumers, int light) {
        boolean main = hand == class_1268.field_5808;
        if (item.method_7960()) {
            if (!main || player.method_5767()) return;
            class_897<?> r = entityRenderDispatcher.method_3953(player);
            if (r instanceof class_1007 pr) pr.method_4220(matrices, vertexConsumers, light, player);
            return;
        }
        itemRenderer.method_23177(player, item, main ? class_811.field_4322 : class_811.FIRST_PERSON_LEFT_HAND, !main, matrices, vertexConsumers, player.method_37908(), light, class_4608.field_21444, player.method_5628());
    }
}

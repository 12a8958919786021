// Stand-in for Minecraft's EntityRenderer (net.minecraft.client.render.entity.EntityRenderer), for the build and the start example: the per-type renderer hooks, the light an entity is drawn in, and its name label; draws nothing itself.
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    protected final class_898 field_4676;
    private final class_327 textRenderer;
    public float field_4673;
    protected float shadowOpacity = 1f;

    protected class_897(class_5617.class_5618 ctx) {
        this.field_4676 = ctx.dispatcher;
        this.textRenderer = ctx.textRenderer;
    }

    public boolean method_3933(T entity, class_4604 frustum, double x, double y, double z) {
        return frustum == null || frustum.method_23093(entity.method_5829().method_1014(0.5));
    }

    public class_243 method_23169(T entity, float tickDelta) {
        return class_243.field_1353;
    }

    /** The base render draws the name label, when the entity has one to show. */
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        if (method_3921(entity)) renderLabelIfPresent(entity, entity.method_5476(), matrices, vertexConsumers, light);
    }

    /** The label above the entity, within 64 blocks of the camera, facing it. */
    protected void renderLabelIfPresent(T entity, class_2561 text, class_4587 matrices, class_4597 vertexConsumers, int light) {
        if (field_4676.camera() == null || field_4676.camera().method_19326().method_1025(entity.method_19538()) > 4096.0) return;
        matrices.method_22903();
        matrices.method_22904(0.0, entity.method_17682() + 0.5f, 0.0);
        matrices.method_22907(field_4676.method_24197());
        matrices.method_22905(-0.025f, -0.025f, 0.025f);
        String label = text.getString();
        textRenderer.method_27521(label, -textRenderer.method_1727(label) / 2f, 0f, 0xFFFFFFFF, false, matrices.method_23760().method_23761(), vertexConsumers, class_327.class_6415.field_33994, 0x40000000, light);
        matrices.method_22909();
    }

    /** The packed light the entity is drawn in: block and sky light at its eyes. */
    public final int getLight(T entity, float tickDelta) {
        class_2338 pos = class_2338.method_49638(entity.method_5836(tickDelta));
        return class_765.method_23687(method_24087(entity, pos), getSkyLight(entity, pos));
    }

    protected int getSkyLight(T entity, class_2338 pos) {
        return entity.method_37908().method_8314(class_1944.field_9284, pos);
    }

    /** Block light: full while burning. */
    protected int method_24087(T entity, class_2338 pos) {
        return entity.method_5809() ? 15 : entity.method_37908().method_8314(class_1944.field_9282, pos);
    }

    protected boolean method_3921(T entity) {
        return entity.method_5733() && entity.method_16914();
    }

    public abstract class_2960 method_3931(T entity);
}

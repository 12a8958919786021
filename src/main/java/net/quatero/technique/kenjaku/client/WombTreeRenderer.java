/*
 * Draws each womb tree through GeckoLib, using a model that returns the same geo, texture and
 * animation ids for every entity. The renderer turns the model after the base rotations and counts
 * those calls in draws, which nothing here resets.
 */
package net.quatero.technique.kenjaku.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.render.GeoFacing;
import net.quatero.technique.kenjaku.WombTreeEntity;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_5617;
import net.minecraft.class_7833;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Renders the womb tree geo model facing +Z, never culled and without a shadow. */
@Environment(EnvType.CLIENT)
public final class WombTreeRenderer extends GeoEntityRenderer<WombTreeEntity> {
    public static final class_2960 GEO = Quatero.id("geo/womb_tree.geo.json");
    public static final class_2960 TEX = Quatero.id("textures/model/womb_tree.png");
    public static final class_2960 ANIM = Quatero.id("animations/womb_tree.animation.json");
    public static int draws;

    public WombTreeRenderer(class_5617.class_5618 ctx) {
        super(ctx, new GeoModel<WombTreeEntity>() {
            @Override
            public class_2960 getModelResource(WombTreeEntity e) { return GEO; }
            @Override
            public class_2960 getTextureResource(WombTreeEntity e) { return TEX; }
            @Override
            public class_2960 getAnimationResource(WombTreeEntity e) { return ANIM; }
        });
        this.field_4673 = 0.0f;
    }

    /**
     * Returns true whatever the frustum and camera position are.
     */
    @Override
    public boolean method_3933(WombTreeEntity e, class_4604 f,
                                double camX, double camY, double camZ) { return true; }

    @Override
    protected void applyRotations(WombTreeEntity e, class_4587 pose, float age, float yaw, float partial) {
        // Rotations are applied in this order: first the base rotations, then the +Z facing from
        // GeoFacing, then a turn by the negated method_36454 value.
        super.applyRotations(e, pose, age, yaw, partial);
        GeoFacing.plusZFront(pose);
        pose.method_22907(class_7833.field_40716.rotationDegrees(-e.method_36454()));
        draws++;
    }
}

// Stand-in for GeckoLib's GeoRenderLayer (software.bernie.geckolib.renderer.layer.GeoRenderLayer): an extra pass drawn after a Geo renderer's model.
package software.bernie.geckolib.renderer.layer;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

public abstract class GeoRenderLayer<T extends GeoAnimatable> {
    protected final GeoRenderer<T> renderer;

    public GeoRenderLayer(GeoRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public GeoRenderer<T> getRenderer() { return renderer; }

    public GeoModel<T> getGeoModel() { return renderer.getGeoModel(); }

    protected class_2960 getTextureResource(T animatable) {
        return renderer.getTextureLocation(animatable);
    }

    /** Runs after the model pass; nothing by default. */
    public void render(class_4587 poseStack, T animatable, BakedGeoModel bakedModel, class_1921 renderType, class_4597 bufferSource, class_4588 buffer, float partialTick, int packedLight, int packedOverlay) { }

    /** Runs for each bone as the model pass reaches it; nothing by default. */
    public void renderForBone(class_4587 poseStack, T animatable, GeoBone bone, class_1921 renderType, class_4597 bufferSource, class_4588 buffer, float partialTick, int packedLight, int packedOverlay) { }
}

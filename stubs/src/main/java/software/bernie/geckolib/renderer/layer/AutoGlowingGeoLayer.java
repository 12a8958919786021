// Stand-in for GeckoLib's AutoGlowingGeoLayer (software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer): draws the model again, full bright, with its "_glowmask" texture.
package software.bernie.geckolib.renderer.layer;

import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.texture.AutoGlowingTexture;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    private static final int FULL_BRIGHT = 0xF000F0;

    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    protected class_1921 getRenderType(T animatable) {
        return AutoGlowingTexture.getRenderType(getTextureResource(animatable));
    }

    @Override
    public void render(class_4587 poseStack, T animatable, BakedGeoModel bakedModel, class_1921 renderType, class_4597 bufferSource, class_4588 buffer, float partialTick, int packedLight, int packedOverlay) {
        class_1921 glow = getRenderType(animatable);
        // GeckoLib skips this pass when the glow render type is null, but this stub hands that
        // type straight to getBuffer.
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glow, bufferSource.getBuffer(glow), partialTick, FULL_BRIGHT, class_4608.field_21444, 1f, 1f, 1f, 1f);
    }
}

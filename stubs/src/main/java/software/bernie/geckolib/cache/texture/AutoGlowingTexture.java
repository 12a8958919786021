// Stand-in for GeckoLib's AutoGlowingTexture (software.bernie.geckolib.cache.texture.AutoGlowingTexture): the "_glowmask" texture of a model texture and the emissive layer that draws it.
package software.bernie.geckolib.cache.texture;

import net.minecraft.class_1921;
import net.minecraft.class_2960;

public class AutoGlowingTexture extends GeoAbstractTexture {
    private static final String APPENDIX = "_glowmask";
    public static class_2960 getEmissiveResource(class_2960 baseResource) {
        return appendToPath(baseResource, APPENDIX);
    }

    /** The emissive, translucent layer of the texture's glow mask. */
    public static class_1921 getRenderType(class_2960 texture) {
        return class_1921.method_42600(getEmissiveResource(texture));
    }
}

// Stand-in for GeckoLib's GeoAbstractTexture (software.bernie.geckolib.cache.texture.GeoAbstractTexture): a texture made from another, and the naming of such textures.
package software.bernie.geckolib.cache.texture;

import net.minecraft.class_1044;
import net.minecraft.class_2960;

public abstract class GeoAbstractTexture extends class_1044 {
    /** The same texture path with a suffix before the extension: "a/b.png" + "_glowmask" is "a/b_glowmask.png". */
    public static class_2960 appendToPath(class_2960 location, String suffix) {
        String path = location.method_12832();
        int dot = path.lastIndexOf('.');
        return new class_2960(location.method_12836(), dot < 0 ? path + suffix : path.substring(0, dot) + suffix + path.substring(dot));
    }
}

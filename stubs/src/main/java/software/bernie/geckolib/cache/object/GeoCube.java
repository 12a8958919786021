// Stand-in for GeckoLib's GeoCube (software.bernie.geckolib.cache.object.GeoCube): a baked cube, its faces, its own pivot and rotation (radians), size (model pixels) and inflation.
package software.bernie.geckolib.cache.object;

import net.minecraft.class_243;

public record GeoCube(GeoQuad[] quads, class_243 pivot, class_243 rotation, class_243 size, double inflate, boolean mirror) { }

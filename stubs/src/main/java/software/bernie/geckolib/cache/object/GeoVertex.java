// Stand-in for GeckoLib's GeoVertex (software.bernie.geckolib.cache.object.GeoVertex): a baked vertex, its position in blocks and its texture UV.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position, float texU, float texV) { }

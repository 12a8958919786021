// Stand-in for GeckoLib's GeoQuad (software.bernie.geckolib.cache.object.GeoQuad): one face of a baked cube, four vertices and the face normal.
package software.bernie.geckolib.cache.object;

import net.minecraft.class_2350;

import org.joml.Vector3f;

public record GeoQuad(GeoVertex[] vertices, Vector3f normal, class_2350 direction) { }

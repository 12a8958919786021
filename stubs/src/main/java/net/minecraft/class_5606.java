// Stand-in for Minecraft's ModelPartBuilder (net.minecraft.client.model.ModelPartBuilder), for the build and the start example: collects cuboid definitions with their texture offsets.
package net.minecraft;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Records cuboids, each keeping the texture offset and mirror flag set before it; mirror never
 * resets, and build gives each cuboid every class_2350 value.
 */
public class class_5606 {
    private final List<Cuboid> cuboids = new ArrayList<>();
    private int u, v;
    private boolean mirror;

    public static class_5606 method_32108() { return new class_5606(); }

    public class_5606 method_32101(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public class_5606 method_32096() {
        this.mirror = true;
        return this;
    }

    public class_5606 method_32098(float x, float y, float z, float sizeX, float sizeY, float sizeZ, class_5605 extra) {
        cuboids.add(new Cuboid(u, v, x, y, z, sizeX, sizeY, sizeZ, extra, mirror));
        return this;
    }

    List<class_630.class_628> build(int textureWidth, int textureHeight) {
        List<class_630.class_628> out = new ArrayList<>();
        for (Cuboid c : cuboids) {
            out.add(new class_630.class_628(c.u, c.v, c.x, c.y, c.z, c.sizeX, c.sizeY, c.sizeZ, c.extra.radiusX, c.extra.radiusY,
                    c.extra.radiusZ, c.mirror, textureWidth, textureHeight, EnumSet.allOf(class_2350.class)));
        }
        return out;
    }

    private record Cuboid(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ, class_5605 extra, boolean mirror) { }
}

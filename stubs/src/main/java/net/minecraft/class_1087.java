// Stand-in for Minecraft's BakedModel (net.minecraft.client.render.model.BakedModel), for the build and the start example: a model's quads per face and its display transforms.
package net.minecraft;

import java.util.List;

public interface class_1087 {
    List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random);

    class_809 method_4709();
}

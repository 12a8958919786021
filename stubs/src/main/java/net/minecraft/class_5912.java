// Stand-in for Minecraft's ResourceFactory (net.minecraft.resource.ResourceFactory), for the build and the start example: a resource by id, if there is one.
package net.minecraft;

import java.util.Optional;

public interface class_5912 {
    Optional<class_3298> method_14486(class_2960 id);
}

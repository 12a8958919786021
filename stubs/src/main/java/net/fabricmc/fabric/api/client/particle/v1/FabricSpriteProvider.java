// Stand-in for Fabric API's FabricSpriteProvider (net.fabricmc.fabric.api.client.particle.v1.FabricSpriteProvider): the sprites of one particle type; the client stand-in supplies it.
package net.fabricmc.fabric.api.client.particle.v1;

import net.minecraft.class_1058;

import java.util.List;

public interface FabricSpriteProvider {
    List<class_1058> getSprites();
}

// Stand-in for Fabric API's FabricParticleTypes (net.fabricmc.fabric.api.particle.v1.FabricParticleTypes): makes particle types without options.
package net.fabricmc.fabric.api.particle.v1;

import net.minecraft.class_2400;

public final class FabricParticleTypes {
    private FabricParticleTypes() {
    }

    /** alwaysSpawn: shown even when the particle setting is at its lowest. */
    public static class_2400 simple(boolean alwaysSpawn) {
        return new class_2400(alwaysSpawn);
    }
}

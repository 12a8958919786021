// Stand-in for Minecraft's ParticleEffect (net.minecraft.particle.ParticleEffect), for the build and the start example: a particle to show, by its type.
package net.minecraft;

public interface class_2394 {
    class_2396<?> getType();
}

// Stand-in for Minecraft's ParticleFactory (net.minecraft.client.particle.ParticleFactory), for the build and the start example: makes a particle of one type at a place.
package net.minecraft;

@FunctionalInterface
public interface class_707<T extends class_2394> {
    class_703 method_3090(T parameters, class_638 world, double x, double y, double z, double velocityX, double velocityY, double velocityZ);
}

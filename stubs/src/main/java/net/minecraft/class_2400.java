// Stand-in for Minecraft's DefaultParticleType (net.minecraft.particle.DefaultParticleType), for the build and the start example: a particle type without parameters, which is its own effect.
package net.minecraft;

public class class_2400 extends class_2396<class_2400> implements class_2394 {
    public class_2400(boolean alwaysShow) { super(alwaysShow); }

    @Override
    public class_2400 getType() { return this; }
}

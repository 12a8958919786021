// Stand-in for Minecraft's ParticleTypes (net.minecraft.particle.ParticleTypes), for the build and the start example: the vanilla particle types the files name, registered in the particle registry.
package net.minecraft;

public class class_2398 {
    public static final class_2400 field_11203 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11203"), new class_2400(false));
}

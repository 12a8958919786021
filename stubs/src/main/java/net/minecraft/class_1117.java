// Stand-in for Minecraft's TickableSoundInstance (net.minecraft.client.sound.TickableSoundInstance), for the build and the start example: a sound updated every tick until done.
package net.minecraft;

public interface class_1117 extends class_1113 {
    boolean method_4793();

    void method_16896();
}

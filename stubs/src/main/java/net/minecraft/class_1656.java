// Stand-in for Minecraft's PlayerAbilities (net.minecraft.entity.player.PlayerAbilities), for the build and the start example.
package net.minecraft;

public class class_1656 {
    public boolean invulnerable;
    public boolean field_7479; // flying
    public boolean allowFlying;
    public boolean field_7477; // creativeMode
    public boolean field_7476 = true; // allowModifyWorld

    public class_1656() { }
}

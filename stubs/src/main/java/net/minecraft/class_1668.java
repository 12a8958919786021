// Stand-in for Minecraft's ExplosiveProjectileEntity (net.minecraft.entity.projectile.ExplosiveProjectileEntity), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public abstract class class_1668 extends class_1676 {
    public double field_7599;
    public double field_7600;
    public double field_7601;
    public class_1668(class_1299<? extends class_1668> type, class_1937 world) { super(type, world); }
}

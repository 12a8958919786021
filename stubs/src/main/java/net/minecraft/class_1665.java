// Stand-in for Minecraft's PersistentProjectileEntity (net.minecraft.entity.projectile.PersistentProjectileEntity), for the build and the start example: an arrow-like projectile with its base damage; draws nothing.
package net.minecraft;

public abstract class class_1665 extends class_1676 {
    private double damage = 2.0;

    public class_1665(class_1299<? extends class_1665> type, class_1937 world) { super(type, world); }

    public double method_7448() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
}

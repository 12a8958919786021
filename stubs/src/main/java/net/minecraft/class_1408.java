// Stand-in for Minecraft's EntityNavigation (net.minecraft.entity.ai.pathing.EntityNavigation), for the build and the start example: records the requested destination; finds no path, so it is always idle.
package net.minecraft;

public abstract class class_1408 {
    protected final class_1308 entity;
    protected final class_1937 world;
    private class_243 target;
    private double speed;

    public class_1408(class_1308 mob, class_1937 world) {
        this.entity = mob;
        this.world = world;
    }

    public boolean method_6337(double x, double y, double z, double speed) {
        this.target = new class_243(x, y, z);
        this.speed = speed;
        return true;
    }
    public boolean method_6335(class_1297 entity, double speed) { return method_6337(entity.method_23317(), entity.method_23318(), entity.method_23321(), speed); }
    public void method_6340() { target = null; }
    public boolean method_6357() { return true; }
    public class_243 getTarget() { return target; }
    public double getSpeed() { return speed; }
    public void tick() { }
}

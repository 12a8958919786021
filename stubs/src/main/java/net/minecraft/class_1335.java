// Stand-in for Minecraft's MoveControl (net.minecraft.entity.ai.control.MoveControl), for the build and the start example: records where the mob wants to move; moves nothing.
package net.minecraft;

public class class_1335 {
    protected final class_1308 entity;
    private boolean moving;
    private double targetX, targetY, targetZ, speed;

    public class_1335(class_1308 entity) {
        this.entity = entity;
    }

    public void method_6239(double x, double y, double z, double speed) {
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.speed = speed;
        this.moving = true;
    }

    public boolean isMoving() { return moving; }
    public double getTargetX() { return targetX; }
    public double getTargetY() { return targetY; }
    public double getTargetZ() { return targetZ; }
    public double getSpeed() { return speed; }
    public void tick() { }
}

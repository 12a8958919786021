// Stand-in for Minecraft's MoveControl (net.minecraft.entity.ai.control.MoveControl), for the build and the start example: turns the mob toward where it wants to move and walks it there at its speed, jumping where a block stands in its way.
package net.minecraft;

public class class_1335 {
    protected final class_1308 entity;
    private boolean moving, jumped;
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

    /**
     * As the game's: with a wanted position asked since the last tick, turns the mob toward it (at
     * most 90 degrees a tick) and sets its speed, the movement speed attribute times the speed
     * asked, as its forward input; it jumps when the position is above it and near, or when it
     * runs into a block on the ground. Without one, the forward input stops.
     */
    public void tick() {
        if (jumped) {
            entity.method_6100(false);
            jumped = false;
        }
        if (!moving) {
            entity.field_6250 = 0f;
            return;
        }
        moving = false;
        double dx = targetX - entity.method_23317(), dy = targetY - entity.method_23318(), dz = targetZ - entity.method_23321();
        if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
            entity.field_6250 = 0f;
            return;
        }
        float yaw = turn(entity.method_36454(), (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f, 90f);
        entity.method_36456(yaw);
        entity.method_5636(yaw);
        float s = (float) (speed * entity.method_26825(class_5134.field_23719));
        entity.method_6125(s);
        entity.field_6250 = s;
        if (dy > entity.method_49476() && dx * dx + dz * dz < Math.max(1.0f, entity.method_17681())
                || entity.field_5976 && entity.method_24828()) {
            entity.method_6100(true);
            jumped = true;
        }
    }

    /** From the angle toward the goal by at most max degrees, in 0 to 360. */
    private static float turn(float from, float to, float max) {
        float d = ((to - from) % 360f + 540f) % 360f - 180f;
        float out = from + Math.max(-max, Math.min(max, d));
        return out < 0f ? out + 360f : out > 360f ? out - 360f : out;
    }
}

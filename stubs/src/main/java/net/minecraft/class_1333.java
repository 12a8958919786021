// Stand-in for Minecraft's LookControl (net.minecraft.entity.ai.control.LookControl), for the build and the start example: records where the mob wants to look and turns its head there.
package net.minecraft;

public class class_1333 {
    protected final class_1308 entity;
    private boolean active;
    private double x, y, z;

    public class_1333(class_1308 entity) {
        this.entity = entity;
    }

    public void method_20248(double x, double y, double z) { method_6230(x, y, z, 10f, 40f); }
    public void method_6226(class_1297 target, float maxYawChange, float maxPitchChange) {
        method_6230(target.method_23317(), target.method_23320(), target.method_23321(), maxYawChange, maxPitchChange);
    }
    public void method_6230(double x, double y, double z, float maxYawChange, float maxPitchChange) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.active = true;
    }

    public boolean isActive() { return active; }
    public double getLookX() { return x; }
    public double getLookY() { return y; }
    public double getLookZ() { return z; }

    /** Turns head and pitch straight to the recorded point, once. */
    public void tick() {
        if (!active) return;
        active = false;
        double dx = x - entity.method_23317(), dy = y - entity.method_23320(), dz = z - entity.method_23321();
        double h = Math.sqrt(dx * dx + dz * dz);
        if (h < 1.0E-5 && Math.abs(dy) < 1.0E-5) return;
        entity.method_5847((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        entity.method_36457((float) -Math.toDegrees(Math.atan2(dy, h)));
    }
}

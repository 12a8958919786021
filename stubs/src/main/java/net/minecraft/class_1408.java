// Stand-in for Minecraft's EntityNavigation (net.minecraft.entity.ai.pathing.EntityNavigation), for the build and the start example: a straight path over the ground to the target, followed through the mob's move control; idle once there, stuck or with no way to set out.
package net.minecraft;

public abstract class class_1408 {
    /** Most blocks a path goes toward its target. */
    private static final int MAX_STEPS = 128;
    /** Deepest drop a path goes down. */
    private static final int MAX_DROP = 3;

    protected final class_1308 entity;
    protected final class_1937 world;
    private class_243 target;
    private double speed;
    private int ticks, checkedAt;
    private class_243 checkedPos = class_243.field_1353;

    public class_1408(class_1308 mob, class_1937 world) {
        this.entity = mob;
        this.world = world;
    }

    /** Sets out along the straight line toward the point, as far as the ground goes; false when the mob can't set out at all. */
    public boolean method_6337(double x, double y, double z, double speed) {
        class_243 end = walkable(new class_243(x, y, z));
        this.target = end;
        if (end == null) return false;
        this.speed = speed;
        this.checkedAt = ticks;
        this.checkedPos = entity.method_19538();
        return true;
    }
    public boolean method_6335(class_1297 entity, double speed) { return method_6337(entity.method_23317(), entity.method_23318(), entity.method_23321(), speed); }
    public void method_6340() { target = null; }
    public boolean method_6357() { return target == null; }
    public class_243 getTarget() { return target; }
    public double getSpeed() { return speed; }

    /** Ends the path when the mob is at its end, or when it got less than 1.5 blocks further in 100 ticks; else asks the move control to go on there. */
    public void tick() {
        ticks++;
        if (target == null) return;
        class_243 pos = entity.method_19538();
        double dx = target.field_1352 - pos.field_1352, dz = target.field_1350 - pos.field_1350;
        float width = entity.method_17681();
        double reach = width > 0.75f ? width / 2.0 : 0.75 - width / 2.0;
        if (dx * dx + dz * dz < reach * reach && Math.abs(target.field_1351 - pos.field_1351) < 1.0) {
            target = null;
            return;
        }
        if (ticks - checkedAt >= 100) {
            if (pos.method_1025(checkedPos) < 2.25) {
                target = null;
                return;
            }
            checkedAt = ticks;
            checkedPos = pos;
        }
        entity.method_5962().method_6239(target.field_1352, target.field_1351, target.field_1350, speed);
    }

    /**
     * The farthest point of the straight line toward the goal that the mob can walk, block by
     * block over the ground: up a step of one block, down a drop of at most three, with room for
     * its height; the goal itself for a mob without gravity. Null when the first block is no way.
     */
    private class_243 walkable(class_243 goal) {
        if (entity.method_5740()) return goal;
        class_243 from = entity.method_19538();
        double dx = goal.field_1352 - from.field_1352, dz = goal.field_1350 - from.field_1350;
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz));
        double feet = from.field_1351;
        class_243 end = null;
        for (int i = 1; i <= Math.min(steps, MAX_STEPS); i++) {
            double x = from.field_1352 + dx * i / steps, z = from.field_1350 + dz * i / steps;
            Double ground = groundAt(x, feet, z);
            if (ground == null) break;
            feet = ground;
            end = new class_243(x, feet, z);
        }
        if (steps == 0) {
            Double ground = groundAt(from.field_1352, feet, from.field_1350);
            return ground == null ? null : new class_243(from.field_1352, ground, from.field_1350);
        }
        return end;
    }

    /** Where the mob's feet stand in the column from one block above to MAX_DROP below feet, if it fits there. */
    private Double groundAt(double x, double feet, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z), top = (int) Math.floor(feet);
        for (int y = top; y >= top - MAX_DROP - 1; y--) {
            class_2338 pos = new class_2338(bx, y, bz);
            class_2680 state = world.method_8320(pos);
            if (!state.method_51366()) continue;
            class_265 shape = state.method_26220(world, pos);
            double stand = y + (shape.method_1110() ? 1.0 : shape.method_1105(class_2350.class_2351.field_11052));
            if (stand > feet + 1.0) return null;
            for (int h = (int) Math.ceil(stand - 1.0E-7); h < stand + entity.method_17682(); h++)
                if (world.method_8320(new class_2338(bx, h, bz)).method_51366()) return null;
            return stand;
        }
        return null;
    }
}

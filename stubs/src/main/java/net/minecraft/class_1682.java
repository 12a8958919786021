// Stand-in for Minecraft's ThrownEntity (net.minecraft.entity.projectile.thrown.ThrownEntity), for the build and the start example: a projectile that checks for a hit along its path each tick, then flies on under gravity.
package net.minecraft;

public abstract class class_1682 extends class_1676 {
    public class_1682(class_1299<? extends class_1682> type, class_1937 world) { super(type, world); }

    public class_1682(class_1299<? extends class_1682> type, double x, double y, double z, class_1937 world) {
        this(type, world);
        method_5814(x, y, z);
    }

    public class_1682(class_1299<? extends class_1682> type, class_1309 owner, class_1937 world) {
        this(type, owner.method_23317(), owner.method_23320() - 0.1, owner.method_23321(), world);
        method_7432(owner);
    }

    protected float method_7490() { return 0.03f; }

    @Override public void method_5773() {
        super.method_5773();
        class_243 pos = method_19538(), vel = method_18798(), end = pos.method_1019(vel);
        class_239 hit = method_37908().method_17742(new class_3959(pos, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
        if (hit.method_17783() != class_239.class_240.field_1333) end = hit.method_17784();
        class_239 entityHit = class_1675.method_18077(method_37908(), this, pos, end, method_5829().method_18804(vel).method_1014(1.0), this::method_26958);
        if (entityHit != null) hit = entityHit;
        // Unlike the game, this stub gives no special handling to hitting a nether portal or end
        // gateway, never calls checkBlockCollision and does not update rotation while flying.
        if (hit.method_17783() != class_239.class_240.field_1333 && !method_31481()) method_7488(hit);
        if (method_31481()) return;
        method_5814(pos.field_1352 + vel.field_1352, pos.field_1351 + vel.field_1351, pos.field_1350 + vel.field_1350);
        vel = vel.method_1021(method_5799() ? 0.8 : 0.99);
        if (!method_5740()) vel = vel.method_1031(0, -method_7490(), 0);
        method_18799(vel);
    }
}

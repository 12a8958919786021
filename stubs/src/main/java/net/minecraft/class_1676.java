// Stand-in for Minecraft's ProjectileEntity (net.minecraft.entity.projectile.ProjectileEntity), for the build and the start example: an owned flying entity that hits things; draws nothing.
package net.minecraft;

import java.util.UUID;

public abstract class class_1676 extends class_1297 implements class_8046 {
    private UUID ownerUuid;
    private class_1297 owner;

    public class_1676(class_1299<? extends class_1676> type, class_1937 world) { super(type, world); }

    public void method_7432(class_1297 owner) {
        this.owner = owner;
        this.ownerUuid = owner == null ? null : owner.method_5667();
    }

    @Override public class_1297 method_24921() {
        if (owner != null && !owner.method_31481()) return owner;
        if (ownerUuid != null && method_37908() instanceof class_3218 w) return owner = w.method_14190(ownerUuid);
        return null;
    }

    /** Sends it where the shooter looks (pitch, yaw, tilted by roll), with the shooter's own velocity (upward only off the ground). */
    public void method_24919(class_1297 shooter, float pitch, float yaw, float roll, float speed, float divergence) {
        double r = Math.PI / 180.0;
        method_7485(-Math.sin(yaw * r) * Math.cos(pitch * r), -Math.sin((pitch + roll) * r), Math.cos(yaw * r) * Math.cos(pitch * r), speed, divergence);
        class_243 v = shooter.method_18798();
        method_18799(method_18798().method_1031(v.field_1352, shooter.method_24828() ? 0.0 : v.field_1351, v.field_1350));
    }

    /** Sends it along (x, y, z) at speed, spread by divergence, facing where it goes. */
    public void method_7485(double x, double y, double z, float speed, float divergence) {
        class_5819 r = field_5974;
        class_243 v = new class_243(x, y, z).method_1029()
                .method_1031(r.method_43059() * 0.0075 * divergence, r.method_43059() * 0.0075 * divergence, r.method_43059() * 0.0075 * divergence)
                .method_1021(speed);
        method_18799(v);
        method_36456((float) Math.toDegrees(Math.atan2(v.field_1352, v.field_1350)));
        method_36457((float) Math.toDegrees(Math.atan2(v.field_1351, v.method_37267())));
        field_5982 = method_36454();
        field_6004 = method_36455();
    }

    public void method_7488(class_239 hit) {
        if (hit instanceof class_3966 e) method_7454(e);
        else if (hit instanceof class_3965 b && hit.method_17783() != class_239.class_240.field_1333) method_24920(b);
    }
    protected void method_7454(class_3966 hit) { }
    protected void method_24920(class_3965 hit) { }

    protected boolean method_26958(class_1297 entity) {
        if (!entity.method_49108() || entity.method_7325() || !entity.method_5805()) return false;
        class_1297 o = method_24921();
        return o == null || !o.method_5794(entity);
    }

    @Override protected void method_5652(class_2487 nbt) { if (ownerUuid != null) nbt.method_25927("Owner", ownerUuid); }
    @Override protected void method_5749(class_2487 nbt) { if (nbt.method_25928("Owner")) { ownerUuid = nbt.method_25926("Owner"); owner = null; } }
}

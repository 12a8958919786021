// Stand-in for Minecraft's Camera (net.minecraft.client.render.Camera), for the build and the start example: position and rotation that follow the focused entity.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private boolean ready;
    private class_1297 focusedEntity;
    private class_243 pos = class_243.field_1353;
    private float yaw;
    private float pitch;
    private boolean thirdPerson;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f horizontalPlane = new Vector3f(0f, 0f, 1f);

    public class_4184() { }

    /**
     * Places the camera at the focused entity's eyes for this frame; in third person it backs
     * away up to four blocks (less where a block is in the way), turned round when seen from the
     * front.
     */
    public void method_19321(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) {
        this.ready = true;
        this.focusedEntity = focusedEntity;
        this.thirdPerson = thirdPerson;
        method_19325(focusedEntity.method_5705(tickDelta), focusedEntity.method_5695(tickDelta));
        class_243 eyes = focusedEntity.method_30950(tickDelta).method_1031(0, focusedEntity.method_5751(), 0);
        method_19327(eyes.field_1352, eyes.field_1351, eyes.field_1350);
        // One way out, as in the game, so what follows the update (TAIL) runs in either person.
        if (thirdPerson) {
            if (inverseView) method_19325(yaw + 180f, -pitch);
            class_243 back = pos.method_1019(new class_243(horizontalPlane).method_1021(-4.0));
            class_243 hit = area.method_17742(new class_3959(pos, back, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, focusedEntity)).method_17784();
            // Stops a little short of a block in the way.
            double distance = Math.max(0.0, Math.min(4.0, hit.method_1022(pos) - 0.1));
            class_243 at = pos.method_1019(new class_243(horizontalPlane).method_1021(-distance));
            method_19327(at.field_1352, at.field_1351, at.field_1350);
        }
    }

    protected void method_19325(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        rotation.rotationYXZ(-yaw * ((float) Math.PI / 180f), pitch * ((float) Math.PI / 180f), 0f);
        horizontalPlane.set(0f, 0f, 1f).rotate(rotation);
    }

    protected void method_19327(double x, double y, double z) {
        this.pos = new class_243(x, y, z);
    }

    public class_243 method_19326() { return pos; }

    public float method_19329() { return pitch; }

    public float method_19330() { return yaw; }

    public Quaternionf method_23767() { return rotation; }

    public Vector3f method_19335() { return horizontalPlane; }

    public class_1297 method_19331() { return focusedEntity; }

    public boolean method_19332() { return ready; }

    public boolean method_19333() { return thirdPerson; }

    public class_5636 method_19334() { return class_5636.field_27888; }
}

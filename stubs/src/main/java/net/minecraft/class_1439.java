// Stand-in for Minecraft's IronGolemEntity (net.minecraft.entity.passive.IronGolemEntity), for the build and the start example; draws nothing.
package net.minecraft;

import java.util.UUID;

public class class_1439 extends class_1427 implements class_5354 {
    private UUID angryAt;

    public class_1439(class_1299<? extends class_1439> type, class_1937 world) { super(type, world); }

    @Override public void method_29513(UUID angryAt) { this.angryAt = angryAt; }
    public UUID getAngryAt() { return angryAt; }
}

// Stand-in for Minecraft's ItemEntity (net.minecraft.entity.ItemEntity), for the build and the start example: an item stack lying in the world; draws nothing.
package net.minecraft;

import java.util.UUID;

/**
 * Unlike the game's item entity, this stub has no health and never merges with nearby stacks. It
 * ignores water, lava and ground friction, slowing by 0.98 on every axis each tick.
 */
public class class_1542 extends class_1297 implements class_8046 {
    private static final int NEVER_DESPAWN_AGE = -32768;
    private class_1799 stack = class_1799.field_8037;
    private int itemAge;
    private int pickupDelay;
    private UUID owner;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) { super(type, world); }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(world, x, y, z, stack, world.field_9229.method_43058() * 0.2 - 0.1, 0.2, world.field_9229.method_43058() * 0.2 - 0.1);
    }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack, double vx, double vy, double vz) {
        this(class_1299.ITEM, world);
        method_5814(x, y, z);
        method_18800(vx, vy, vz);
        this.stack = stack;
    }

    public class_1799 method_6983() { return stack; }
    public void method_6979(class_1799 stack) { this.stack = stack; }
    public int method_6985() { return itemAge; }
    public void method_6982(int pickupDelay) { this.pickupDelay = pickupDelay; }
    public void method_6988() { this.pickupDelay = 10; }
    public boolean cannotPickup() { return pickupDelay > 0; }
    public void method_35190() { this.itemAge = NEVER_DESPAWN_AGE; }
    public void method_48349(UUID owner) { this.owner = owner; }
    @Override public class_1297 method_24921() {
        return owner != null && method_37908() instanceof class_3218 w ? w.method_14190(owner) : null;
    }

    /** Falls, slows down, and despawns after five minutes unless set never to. */
    @Override public void method_5773() {
        if (stack.method_7960()) { method_31472(); return; }
        super.method_5773();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!method_5740()) method_18799(method_18798().method_1031(0, -0.04, 0));
        method_5784(class_1313.field_6308, method_18798());
        method_18799(method_18798().method_1021(0.98));
        if (itemAge != NEVER_DESPAWN_AGE) itemAge++;
        if (!method_37908().field_9236 && itemAge >= 6000) method_31472();
    }

    /**
     * Always writes the Item tag, even for an empty stack, and writes no Health, unlike the game's
     * writer.
     */
    @Override protected void method_5652(class_2487 nbt) {
        nbt.method_10566("Item", stack.method_7953(new class_2487()));
        nbt.method_10569("Age", itemAge);
        nbt.method_10569("PickupDelay", pickupDelay);
        if (owner != null) nbt.method_25927("Owner", owner);
    }

    @Override protected void method_5749(class_2487 nbt) {
        stack = class_1799.method_7915(nbt.method_10562("Item"));
        itemAge = nbt.method_10550("Age");
        pickupDelay = nbt.method_10550("PickupDelay");
        owner = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
    }
}

// Stand-in for Minecraft's PotionEntity (net.minecraft.entity.projectile.thrown.PotionEntity), for the build and the start example: a thrown potion that splashes where it hits; of the potions only water (its item's Potion "minecraft:water" with no custom effects) is modelled.
package net.minecraft;

public class class_1686 extends class_3857 {
    public class_1686(class_1299<? extends class_1686> type, class_1937 world) { super(type, world); }
    public class_1686(class_1937 world, class_1309 owner) { super(class_1299.field_6045, owner, world); }

    @Override protected float method_7490() { return 0.05f; }

    /** The splash (onCollision): on the server a water potion's water lands, then the potion is gone. */
    @Override public void method_7488(class_239 hit) {
        super.method_7488(hit);
        if (method_37908().field_9236) return;
        class_2487 nbt = method_7495().method_7969();
        class_2960 potion = nbt == null ? null : class_2960.method_12829(nbt.method_10558("Potion"));
        if (new class_2960("water").equals(potion) && !nbt.method_10545("CustomPotionEffects")) method_7500();
        method_31472();
    }

    /** Water splashing (applyWater): puts out the living entities on fire within 4 blocks. */
    private void method_7500() {
        for (class_1309 e : method_37908().method_8390(class_1309.class, method_5829().method_1009(4.0, 2.0, 4.0), class_1297::method_5809))
            if (method_5858(e) < 16.0 && e.method_5805()) e.method_5646();
    }
}

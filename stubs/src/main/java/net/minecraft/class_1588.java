// Stand-in for Minecraft's HostileEntity (net.minecraft.entity.mob.HostileEntity), for the build and the start example; draws nothing.
package net.minecraft;

public abstract class class_1588 extends class_1314 implements class_1569 {
    public class_1588(class_1299<? extends class_1588> type, class_1937 world) { super(type, world); }

    public static class_5132.class_5133 method_26918() { return class_1308.method_26828().method_26867(class_5134.field_23721); }

    /** Dark enough for a monster to spawn (isSpawnDark): the sky light is not above a roll of 0 to 31, the block light is within the dimension type's limit, and the light (the block's, or the sky's less the time of day's ambient darkness) is not above the dimension type's light test. */
    public static boolean method_20679(class_5425 world, class_2338 pos, class_5819 random) {
        int sky = world.method_8314(class_1944.field_9284, pos);
        if (sky > random.method_43048(32)) return false;
        class_2874 dimension = world.method_8597();
        int block = world.method_8314(class_1944.field_9282, pos);
        if (dimension.monsterSpawnBlockLightLimit() < 15 && block > dimension.monsterSpawnBlockLightLimit()) return false;
        return Math.max(block, sky - world.method_8594()) <= dimension.monsterSpawnLightTest(random);
    }

    @Override protected boolean isDisallowedInPeaceful() { return true; }

    @Override public class_3419 method_5634() { return class_3419.field_15251; }
}

// Stand-in for Minecraft's Blocks (net.minecraft.block.Blocks), for the build and the start example: the vanilla blocks the files name, registered in the block registry. Ids follow the public mappings where known; a constant whose name they do not give is registered under an id made from its field name.
package net.minecraft;

/**
 * Only the constants below are put in the block registry by this class, whereas Minecraft's Blocks
 * registers every vanilla block; an id missing from this list is unknown to lookups such as the
 * block argument parser's.
 */
public class class_2246 {
    public static final class_2248 field_10124 = register("air", new class_2248(settings(0).air().noCollision().replaceable()));
    public static final class_2248 field_10382 = register("water", new class_2404(class_3611.WATER, settings(100).noCollision().replaceable()));
    public static final class_2248 field_10164 = register("lava", new class_2404(class_3611.LAVA, settings(100).noCollision().replaceable().method_9631(s -> 15)));
    /**
     * An empty anonymous subclass takes the place of Minecraft's FireBlock, so fire here lacks
     * that class's own behaviour, such as spreading to flammable blocks and burning out.
     */
    public static final class_2248 field_10036 = register("fire", new class_4770(settings(0).noCollision().replaceable().method_9631(s -> 15), 1.0F) { });
    public static final class_2248 field_10219 = register("grass_block", new class_2248(settings(0.6F)));
    public static final class_2248 field_10566 = register("dirt", new class_2248(settings(0.5F)));
    public static final class_2248 field_10253 = register("coarse_dirt", new class_2248(settings(0.5F)));
    public static final class_2248 field_10520 = register("podzol", new class_2248(settings(0.5F)));
    public static final class_2248 field_10402 = register("mycelium", new class_2248(settings(0.6F)));
    public static final class_2248 field_10362 = register("farmland", new class_2248(settings(0.6F)));
    public static final class_2248 field_10194 = register("dirt_path", new class_2248(settings(0.65F)));
    public static final class_2248 field_10460 = register("clay", new class_2248(settings(0.6F)));
    public static final class_2248 field_10102 = register("sand", new class_2248(settings(0.5F)));
    public static final class_2248 field_10534 = register("red_sand", new class_2248(settings(0.5F)));
    public static final class_2248 field_10255 = register("gravel", new class_2248(settings(0.6F)));
    public static final class_2248 field_10114 = register("soul_sand", new class_2248(settings(0.5F)));
    public static final class_2248 field_10477 = register("snow", new class_2248(settings(0.1F).replaceable()));
    public static final class_2248 field_10491 = register("snow_block", new class_2248(settings(0.2F)));
    public static final class_2248 field_10029 = register("cactus", new class_2248(settings(0.4F).method_22488()));
    public static final class_2248 field_10343 = register("cobweb", new class_2248(settings(4.0F).noCollision()));
    public static final class_2248 field_10428 = register("dead_bush", new class_2248(settings(0).noCollision().replaceable()));
    public static final class_2248 field_10597 = register("vine", new class_2248(settings(0.2F).noCollision().replaceable()));
    public static final class_2248 field_9975 = register("spruce_planks", new class_2248(settings(2.0F)));
    public static final class_2248 field_10540 = register("obsidian", new class_2248(settings(50.0F).method_9629(50.0F, 1200.0F)));
    public static final class_2248 field_10092 = register("magma_block", new class_2248(settings(0.5F).method_9631(s -> 3)));
    public static final class_2248 field_10316 = register("nether_portal", new class_2248(settings(-1.0F).noCollision().method_9631(s -> 11)));
    public static final class_2248 field_10499 = register("barrier", new class_2248(settings(-1.0F).method_9629(-1.0F, 3600000.0F).method_42327().method_22488()));
    public static final class_2248 field_10369 = register("structure_void", new class_2248(settings(0).noCollision().replaceable().method_42327()));
    public static final class_2248 field_10465 = register("structure_block", new class_2248(settings(-1.0F).method_9629(-1.0F, 3600000.0F).method_42327()));
    public static final class_2248 field_31037 = register("light", new class_6089(settings(-1.0F).method_9629(-1.0F, 3600000.01F).noCollision().replaceable().method_42327()));
    public static final class_2248 field_16541 = register("lantern", new class_3749(settings(3.5F).method_22488().method_9631(s -> 15)));
    /**
     * From here on each block is registered under its field name, such as minecraft:field_9983,
     * not under its vanilla id, so a command naming the vanilla id fails in the block argument
     * parser and the translation key becomes block.minecraft.field_9983.
     */
    public static final class_2248 field_9983 = derived("field_9983", new class_2248(settings(1.0F)));
    public static final class_2248 field_9991 = derived("field_9991", new class_2248(settings(1.0F)));
    public static final class_2248 field_10010 = derived("field_10010", new class_2248(settings(1.0F)));
    public static final class_2248 field_10027 = derived("field_10027", new class_2248(settings(-1.0F).noCollision()));
    public static final class_2248 field_10056 = derived("field_10056", new class_2248(settings(1.0F)));
    public static final class_2248 field_10112 = derived("field_10112", new class_2248(settings(0).noCollision().replaceable()));
    public static final class_2248 field_10174 = derived("field_10174", new class_2248(settings(1.0F)));
    public static final class_2248 field_10214 = derived("field_10214", new class_2248(settings(0).noCollision().replaceable()));
    public static final class_2248 field_10252 = derived("field_10252", new class_2248(settings(1.0F)));
    public static final class_2248 field_10313 = derived("field_10313", new class_2248(settings(0).noCollision().replaceable()));
    public static final class_2248 field_10359 = derived("field_10359", new class_2248(settings(0).noCollision().replaceable()));
    public static final class_2248 field_10422 = derived("field_10422", new class_2248(settings(1.0F)));
    public static final class_2248 field_10424 = derived("field_10424", new class_2248(settings(1.0F)));
    public static final class_2248 field_10453 = derived("field_10453", new class_2248(settings(1.0F)));
    public static final class_2248 field_10458 = derived("field_10458", new class_2248(settings(1.0F)));
    public static final class_2248 field_10479 = derived("field_10479", new class_2248(settings(0).noCollision().replaceable()));
    public static final class_2248 field_10500 = derived("field_10500", new class_2248(settings(1.0F)));
    public static final class_2248 field_10576 = derived("field_10576", new class_2389(settings(5.0F).method_22488()));
    public static final class_2248 field_10606 = derived("field_10606", new class_2248(settings(1.0F)));
    public static final class_2248 field_10613 = derived("field_10613", new class_2248(settings(-1.0F).noCollision()));
    public static final class_2248 field_16999 = derived("field_16999", new class_2248(settings(1.0F)));
    public static final class_2248 field_22090 = derived("field_22090", new class_2248(settings(0.5F)));
    public static final class_2248 field_22091 = derived("field_22091", new class_2248(settings(1.0F)));
    public static final class_2248 field_23151 = derived("field_23151", new class_2248(settings(1.0F)));
    public static final class_2248 field_23869 = derived("field_23869", new class_2248(settings(1.0F)));
    public static final class_2248 field_27098 = derived("field_27098", new class_2248(settings(1.0F)));
    public static final class_2248 field_27879 = derived("field_27879", new class_2248(settings(1.0F)));
    public static final class_2248 field_28048 = derived("field_28048", new class_2248(settings(1.0F)));
    public static final class_2248 field_28680 = derived("field_28680", new class_2248(settings(0).noCollision().replaceable()));
    public static final class_2248 field_28681 = derived("field_28681", new class_2248(settings(1.0F)));
    public static final class_2248 field_28685 = derived("field_28685", new class_2248(settings(1.0F)));
    public static final class_2248 field_29223 = derived("field_29223", new class_2248(settings(1.0F)));
    public static final class_2248 field_37576 = derived("field_37576", new class_2248(settings(1.0F)));

    private static class_4970.class_2251 settings(float strength) { return class_4970.class_2251.method_9637().strength(strength); }

    private static class_2248 register(String path, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", path), block);
    }

    /** For a constant whose vanilla name the mappings at hand do not give. */
    private static class_2248 derived(String field, class_2248 block) { return register(field, block); }
}

// Stand-in for Minecraft's SoundEvents (net.minecraft.sound.SoundEvents), for the build and the start example: the vanilla sounds the files name, registered in the sound registry under ids made from their field names (the mappings at hand give no names for them); nothing is played.
package net.minecraft;

public class class_3417 {
    public static final class_3414 field_14542 = register("field_14542");
    public static final class_3414 field_14596 = register("field_14596");
    public static final class_3414 field_14606 = register("field_14606");
    public static final class_3414 field_14649 = register("field_14649");
    public static final class_3414 field_14650 = register("field_14650");
    public static final class_3414 field_14670 = register("field_14670");
    public static final class_3414 field_14674 = register("field_14674");
    public static final class_3414 field_14703 = register("field_14703");
    public static final class_3414 field_14706 = register("field_14706");
    public static final class_3414 field_14709 = register("field_14709");
    public static final class_3414 field_14733 = register("field_14733");
    public static final class_3414 field_14737 = register("field_14737");
    public static final class_3414 field_14784 = register("field_14784");
    public static final class_3414 field_14785 = register("field_14785");
    public static final class_3414 field_14833 = register("field_14833");
    public static final class_3414 field_14865 = register("field_14865");
    public static final class_3414 field_14869 = register("field_14869");
    public static final class_3414 field_14891 = register("field_14891");
    public static final class_3414 field_14946 = register("field_14946");
    public static final class_3414 field_14970 = register("field_14970");
    public static final class_3414 field_15001 = register("field_15001");
    public static final class_3414 field_15026 = register("field_15026");
    public static final class_3414 field_15045 = register("field_15045");
    public static final class_3414 field_15075 = register("field_15075");
    public static final class_3414 field_15081 = register("field_15081");
    public static final class_3414 field_15093 = register("field_15093");
    public static final class_3414 field_15102 = register("field_15102");
    public static final class_3414 field_15131 = register("field_15131");
    public static final class_3414 field_15134 = register("field_15134");
    public static final class_3414 field_15151 = register("field_15151");
    public static final class_3414 field_15152 = register("field_15152");
    public static final class_3414 field_15187 = register("field_15187");
    public static final class_3414 field_15195 = register("field_15195");
    public static final class_3414 field_15238 = register("field_15238");
    public static final class_3414 field_17481 = register("field_17481");
    public static final class_3414 field_19196 = register("field_19196");
    public static final class_3414 field_19198 = register("field_19198");
    public static final class_3414 field_19199 = register("field_19199");
    public static final class_3414 field_19344 = register("field_19344");
    public static final class_3414 field_23116 = register("field_23116");
    public static final class_3414 field_24062 = register("field_24062");
    public static final class_3414 field_24063 = register("field_24063");
    public static final class_3414 field_24064 = register("field_24064");
    public static final class_3414 field_24065 = register("field_24065");
    public static final class_3414 field_26979 = register("field_26979");
    public static final class_3414 field_26980 = register("field_26980");
    public static final class_3414 field_28973 = register("field_28973");
    public static final class_6880.class_6883<class_3414> field_14793 = reference("field_14793");
    public static final class_6880.class_6883<class_3414> field_15015 = reference("field_15015");

    /**
     * Each sound here is registered as minecraft:<field name>, for example minecraft:field_14542,
     * where the game uses the sound's own dotted path. Code that looks a sound up or compares it
     * by its id string therefore sees other ids than in the game.
     */
    private static class_3414 register(String path) {
        class_2960 id = new class_2960("minecraft", path);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }

    private static class_6880.class_6883<class_3414> reference(String path) {
        return (class_6880.class_6883<class_3414>) class_7923.field_41172.method_47983(register(path));
    }
}

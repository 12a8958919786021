// Stand-in for Minecraft's Heightmap (net.minecraft.world.Heightmap), for the build and the start example: which blocks a column's height counts.
package net.minecraft;

public class class_2902 {
    private static final class_6862<class_2248> LEAVES = class_6862.method_40092(class_7924.field_41254, new class_2960("minecraft", "leaves"));

    public enum class_2903 {
        /** Motion blocking: blocks that stop movement, and fluids. */
        field_13197,
        /** Motion blocking, leaves aside. */
        field_13203;

        public boolean counts(class_2680 state) {
            boolean blocking = state.method_51366() || !state.method_26227().method_15769();
            return this == field_13197 ? blocking : blocking && !state.method_26164(LEAVES);
        }
    }
}

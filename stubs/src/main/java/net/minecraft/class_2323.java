// Stand-in for Minecraft's DoorBlock (net.minecraft.block.DoorBlock), for the build and the start example: a door, openable by hand or not (iron).
package net.minecraft;

public class class_2323 extends class_2248 {
    private final boolean openableByHand;

    public class_2323(class_4970.class_2251 settings, boolean openableByHand) {
        super(settings.method_22488());
        this.openableByHand = openableByHand;
    }

    public static boolean method_24796(class_2680 state) {
        return state.method_26204() instanceof class_2323 door && door.openableByHand;
    }
}

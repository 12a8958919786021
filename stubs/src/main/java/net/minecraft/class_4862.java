// Stand-in for Minecraft's SmithingScreenHandler (net.minecraft.screen.SmithingScreenHandler), for the build and the start example: the smithing menu's template, base, addition and output slots.
package net.minecraft;

public class class_4862 extends class_1703 {
    /** Template, base, addition and output; a change works the output out again (onContentChanged). */
    private final class_1277 input = new class_1277(4) {
        @Override public void method_5431() { method_24928(); }
    };

    public class_4862(int syncId, class_1661 playerInventory) {
        super(null, syncId);
        for (int i = 0; i < 4; i++) method_7621(new class_1735(input, i, 0, 0));
        for (int i = 0; i < playerInventory.method_5439(); i++) method_7621(new class_1735(playerInventory, i, 0, 0));
    }

    /** Works out the output slot; no smithing recipes are modelled, so it keeps what it holds. */
    public void method_24928() { }

    @Override
    public class_1799 method_7601(class_1657 player, int slot) { return class_1799.field_8037; }

    @Override
    public boolean method_7597(class_1657 player) { return true; }
}

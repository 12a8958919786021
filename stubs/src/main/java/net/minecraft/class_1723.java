// Stand-in for Minecraft's PlayerScreenHandler (net.minecraft.screen.PlayerScreenHandler), for the build and the start example: the player's own inventory menu.
package net.minecraft;

public class class_1723 extends class_1703 {
    public class_1723(class_1661 inventory) {
        super(null, 0);
        // Where the game's inventory screen shows them: the hotbar, the main rows above it, the armour (helmet at the top) and the offhand.
        for (int i = 0; i < inventory.method_5439(); i++) method_7621(new class_1735(inventory, i, i < 36 ? 8 + i % 9 * 18 : i < 40 ? 8 : 77,
                i < 9 ? 142 : i < 36 ? 84 + (i / 9 - 1) * 18 : i < 40 ? 8 + (39 - i) * 18 : 62));
    }

    @Override public class_1799 method_7601(class_1657 player, int slot) { return class_1799.field_8037; }
    @Override public boolean method_7597(class_1657 player) { return true; }
}

// Stand-in for Minecraft's InventoryScreen (net.minecraft.client.gui.screen.ingame.InventoryScreen), for the build and the start example: the player's own inventory screen.
package net.minecraft;

import org.joml.Quaternionf;

public class class_490 extends class_465<class_1723> {
    public class_490(class_1657 player) {
        super(player.field_7498, player.method_31548(), class_2561.method_43471("container.crafting"));
    }

    /** In creative the creative inventory opens in its place, as the game's does. */
    @Override
    protected void method_25426() {
        if (client.field_1761.getCurrentGameMode() == class_1934.field_9220) client.method_1507(new class_481(client.field_1724));
        else super.method_25426();
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) { }

    /** Draws a living entity posed in the GUI; nothing is drawn. */
    public static void method_48472(class_332 context, int x, int y, int size, Quaternionf rotation, Quaternionf cameraRotation, class_1309 entity) { }
}

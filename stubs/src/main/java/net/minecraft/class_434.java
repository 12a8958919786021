// Stand-in for Minecraft's DownloadingTerrainScreen (net.minecraft.client.gui.screen.DownloadingTerrainScreen), for the build and the start example: shown while the world loads.
package net.minecraft;

public class class_434 extends class_437 {
    public class_434() {
        super(class_2561.method_43473());
    }

    @Override
    public boolean method_25422() { return false; }

    @Override
    public boolean method_25421() { return false; }
}

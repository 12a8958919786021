// Stand-in for Minecraft's DownloadingTerrainScreen (net.minecraft.client.gui.screen.DownloadingTerrainScreen), for the build and the start example: shown on entering a world until its terrain at the player has been rendered (or 30 seconds pass).
package net.minecraft;

public class class_434 extends class_437 {
    private static final class_2561 TEXT = class_2561.method_43471("multiplayer.downloadingTerrain");
    private final long loadStartTime = System.currentTimeMillis();

    public class_434() {
        super(class_2561.method_43473());
    }

    @Override
    public boolean method_25422() { return false; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context);
        context.method_27534(field_22793, TEXT, field_22789 / 2, field_22790 / 2 - 50, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25393() {
        if (System.currentTimeMillis() > loadStartTime + 30000L) {
            method_25419();
            return;
        }
        if (client.field_1724 == null) return;
        if (client.worldRenderer().isRenderingReady() || client.field_1724.method_7325() || !client.field_1724.method_5805()) method_25419();
    }

    @Override
    public boolean method_25421() { return false; }
}

// Stand-in for Minecraft's InGameHud (net.minecraft.client.gui.hud.InGameHud), for the build and the start example: holds the chat, boss bars, subtitles and overlay message, and runs the HUD's parts each frame; draws nothing.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_329 {
    private static final class_2960 ICONS = new class_2960("textures/gui/icons.png");
    private static final class_2960 WIDGETS = new class_2960("textures/gui/widgets.png");
    private final class_310 client;
    private final class_338 chatHud;
    private final class_337 field_2030 = new class_337(); // bossBarHud
    private final class_359 field_2027 = new class_359(); // subtitlesHud
    private int ticks;
    private class_2561 overlayMessage;
    private int overlayRemaining;
    private boolean overlayTinted;

    public class_329(class_310 client) {
        this.client = client;
        this.chatHud = new class_338(client);
    }

    public int method_1738() { return ticks; }

    public class_338 method_1743() { return chatHud; }

    /**
     * One HUD frame in the game's order: hotbar, crosshair, experience bar, subtitles, the HUD
     * callbacks (Fabric API's hook at the end of the HUD) and the chat.
     */
    public void method_1753(class_332 context, float tickDelta) {
        if (client.field_1761.getCurrentGameMode() != class_1934.field_9219) method_1759(tickDelta, context);
        method_1736(context);
        if (client.field_1761.method_2908()) method_1754(context, context.method_51421() / 2 - 91);
        field_2027.method_1957(context);
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickDelta);
        chatHud.method_1805(context, ticks, 0, 0);
    }

    /** The crosshair in the middle of the screen, in first person. */
    private void method_1736(class_332 context) {
        if (!client.field_1690.method_31044().method_31034()) return;
        context.method_25290(ICONS, (context.method_51421() - 15) / 2, (context.method_51443() - 15) / 2, 0, 0, 15, 15, 256, 256);
    }

    /** The hotbar and its nine stacks at the bottom middle. */
    private void method_1759(float tickDelta, class_332 context) {
        if (!(client.method_1560() instanceof class_1657 player)) return;
        int x = context.method_51421() / 2, y = context.method_51443();
        context.method_25290(WIDGETS, x - 91, y - 22, 0, 0, 182, 22, 256, 256);
        for (int i = 0; i < 9; i++) context.method_51427(player.method_31548().field_7547.get(i), x - 88 + i * 20, y - 19);
    }

    /** The experience bar above the hotbar. */
    private void method_1754(class_332 context, int x) {
        context.method_25290(ICONS, x, context.method_51443() - 29, 0, 64, 182, 5, 256, 256);
    }

    /** Shows a message above the hotbar for three seconds. */
    public void method_1758(class_2561 message, boolean tinted) {
        this.overlayMessage = message;
        this.overlayRemaining = 60;
        this.overlayTinted = tinted;
    }

    /** The overlay message still showing, or null. */
    public class_2561 overlayMessage() { return overlayRemaining > 0 ? overlayMessage : null; }

    public boolean overlayTinted() { return overlayTinted; }

    public void tick() {
        ticks++;
        if (overlayRemaining > 0) overlayRemaining--;
    }
}

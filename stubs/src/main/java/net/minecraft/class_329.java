// Stand-in for Minecraft's InGameHud (net.minecraft.client.gui.hud.InGameHud), for the build and the start example: holds the chat, boss bars, subtitles and overlay message; draws nothing.
package net.minecraft;

public class class_329 {
    private final class_338 chatHud;
    private final class_337 bossBarHud = new class_337();
    private final class_359 subtitlesHud = new class_359();
    private int ticks;
    private class_2561 overlayMessage;
    private int overlayRemaining;
    private boolean overlayTinted;

    public class_329(class_310 client) {
        this.chatHud = new class_338(client);
    }

    public int method_1738() { return ticks; }

    public class_338 method_1743() { return chatHud; }

    public class_337 getBossBarHud() { return bossBarHud; }

    public class_359 getSubtitlesHud() { return subtitlesHud; }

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

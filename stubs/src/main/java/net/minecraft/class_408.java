// Stand-in for Minecraft's ChatScreen (net.minecraft.client.gui.screen.ChatScreen), for the build and the start example: the open chat box with its starting text.
package net.minecraft;

public class class_408 extends class_437 {
    protected final String originalChatText;

    public class_408(String originalChatText) {
        super(class_2561.method_43471("chat_screen.title"));
        this.originalChatText = originalChatText;
    }

    @Override
    public boolean method_25421() { return false; }
}

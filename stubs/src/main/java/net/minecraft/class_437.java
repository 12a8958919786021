// Stand-in for Minecraft's Screen (net.minecraft.client.gui.screen.Screen), for the build and the start example: a GUI screen with its title, size, children, tick, input and close; draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public abstract class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_310 client;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 getTitle() { return field_22785; }

    public List<class_364> children() { return children; }

    /** Sets the client and size, rebuilds the children and runs the screen's own init. */
    public final void init(class_310 client, int width, int height) {
        this.client = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        drawables.clear();
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    protected void method_25426() { }

    /** The buttons among the children, as Fabric API's Screens lists them: one added is drawn and clicked with them. */
    public List<class_4185> buttons() {
        return new java.util.AbstractList<>() {
            private List<class_4185> now() { return drawables.stream().filter(d -> d instanceof class_4185).map(d -> (class_4185) d).toList(); }
            @Override public class_4185 get(int i) { return now().get(i); }
            @Override public int size() { return now().size(); }
            @Override public void add(int i, class_4185 button) { method_37063(button); }
        };
    }

    public <T extends class_364 & class_4068> T method_37063(T child) {
        children.add(child);
        drawables.add(child);
        return child;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 d : drawables) d.method_25394(context, mouseX, mouseY, delta);
    }

    public void method_25420(class_332 context) {
        // Always fills the dark translucent gradient, whereas the game does this only while a
        // world is loaded and otherwise draws its menu background texture.
        context.method_25296(0, 0, field_22789, field_22790, 0xC0101010, 0xD0101010);
    }

    public void method_25393() { }

    public boolean method_25421() { return true; }

    public boolean method_25422() { return true; }

    public void method_25419() {
        (client != null ? client : class_310.method_1551()).method_1507(null);
    }

    /** Called when the screen is replaced or closed. */
    public void removed() { }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Only Escape is handled here; the game's screen also passes the key to the focused child
        // and moves focus with Tab and the arrow keys.
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The first child that takes the click wins, but unlike the game no child is made focused,
        // and none is set dragging on a left click.
        for (class_364 child : children) if (child.method_25402(mouseX, mouseY, button)) return true;
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Release and scroll events are offered to each child in order until one takes them, where
        // the game sends them only to the child under the mouse.
        for (class_364 child : children) if (child.method_25406(mouseX, mouseY, button)) return true;
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        for (class_364 child : children) if (child.method_25401(mouseX, mouseY, amount)) return true;
        return false;
    }

    public static boolean method_25442() {
        return class_3675.isKeyPressed(340) || class_3675.isKeyPressed(344);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (field_22785 == null ? "" : field_22785.getString()) + "]";
    }
}

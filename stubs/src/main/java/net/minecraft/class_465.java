// Stand-in for Minecraft's HandledScreen (net.minecraft.client.gui.screen.ingame.HandledScreen), for the build and the start example: a screen over a menu, centred at its background size, its slots' stacks and the cursor stack drawn as items (kept as their names), a left click on a slot clicking it (shift held: a quick move); closing it closes the menu.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_25267;
    protected int field_25268;
    protected int field_25269;
    protected int field_25270;
    protected final T field_2797;
    protected final class_2561 field_29347;
    protected int field_2776;
    protected int field_2800;

    public class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
        this.field_29347 = class_2561.method_43471("container.inventory");
        this.field_25267 = 8;
        this.field_25268 = 6;
        this.field_25269 = 8;
        this.field_25270 = field_2779 - 94;
    }

    public T getScreenHandler() { return field_2797; }

    @Override
    protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_2389(context, delta, mouseX, mouseY);
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_51448().method_22903();
        context.method_51448().method_46416(field_2776, field_2800, 0f);
        for (class_1735 slot : field_2797.field_7761) drawSlot(context, slot);
        method_2388(context, mouseX, mouseY);
        // The stack on the cursor follows the mouse.
        class_1799 cursor = field_2797.getCursorStack();
        context.method_51427(cursor, mouseX - field_2776 - 8, mouseY - field_2800 - 8);
        context.method_51431(field_22793, cursor, mouseX - field_2776 - 8, mouseY - field_2800 - 8);
        context.method_51448().method_22909();
    }

    /** Draws the slot's stack at the slot (drawSlot). */
    protected void drawSlot(class_332 context, class_1735 slot) {
        context.method_51427(slot.method_7677(), slot.field_7873, slot.field_7872);
        context.method_51431(field_22793, slot.method_7677(), slot.field_7873, slot.field_7872);
    }

    /** The slot under the mouse (getSlotAt): its 16x16 box and the pixel around it, as the game's isPointOverSlot. */
    protected class_1735 getSlotAt(double mouseX, double mouseY) {
        for (class_1735 slot : field_2797.field_7761) {
            double x = mouseX - field_2776 - slot.field_7873, y = mouseY - field_2800 - slot.field_7872;
            if (x >= -1 && x < 17 && y >= -1 && y < 17) return slot;
        }
        return null;
    }

    /** The children first; else a click on a slot clicks it, a quick move with shift held and nothing on the cursor. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) return true;
        class_1735 slot = getSlotAt(mouseX, mouseY);
        if (slot == null) return false;
        onMouseClick(slot, button, method_25442() && field_2797.getCursorStack().method_7960());
        return true;
    }

    /**
     * The slot click (onMouseClick, through the interaction manager's clickSlot): the client's menu
     * takes it at once, as the game predicts it, and the click-slot packet takes it to the server's.
     */
    protected void onMouseClick(class_1735 slot, int button, boolean quickMove) {
        class_1657 player = client.field_1724;
        int syncId = field_2797.syncId, index = slot.id;
        if (player.field_7512.syncId != syncId) return;
        player.field_7512.onSlotClick(index, button, quickMove, player);
        client.method_1562().send(h -> h.onClickSlot(syncId, index, button, quickMove));
    }

    /** Closing the screen closes the client player's menu (the close-screen packet), then the screen goes. */
    @Override
    public void method_25419() {
        client.field_1724.closeHandledScreen();
        super.method_25419();
    }

    protected abstract void method_2389(class_332 context, float delta, int mouseX, int mouseY);

    protected void method_2388(class_332 context, int mouseX, int mouseY) {
        context.method_51439(field_22793, field_22785, field_25267, field_25268, 0x404040, false);
        context.method_51439(field_22793, field_29347, field_25269, field_25270, 0x404040, false);
    }

    /** Shows the tooltip of the stack under the mouse; nothing is drawn. */
    protected void method_2380(class_332 context, int x, int y) { }

    @Override
    public boolean method_25421() { return false; }
}

// Stand-in for Minecraft's ScreenHandler (net.minecraft.screen.ScreenHandler), for the build and the start example: the slots of an open menu; draws nothing.
package net.minecraft;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = class_2371.method_10211(); // slots
    private final class_3917<?> type;
    public final int syncId;
    /** The stack the player holds on the mouse cursor while the menu is open. */
    private class_1799 cursorStack = class_1799.field_8037;

    protected class_1703(class_3917<?> type, int syncId) {
        this.type = type;
        this.syncId = syncId;
    }

    public class_3917<?> getType() { return type; }

    protected class_1735 method_7621(class_1735 slot) {
        slot.id = field_7761.size();
        field_7761.add(slot);
        return slot;
    }
    public class_1735 method_7611(int index) { return field_7761.get(index); }

    public class_1799 getCursorStack() { return cursorStack; }
    public void setCursorStack(class_1799 stack) { cursorStack = stack; }

    /** A click on the slot with that index (the game's slot click): with the left button (0), picks up, places or swaps with the cursor stack; quickMove (shift held) moves the slot's stack through method_7601. */
    public void onSlotClick(int slotIndex, int button, boolean quickMove, class_1657 player) {
        if (button != 0) return;
        class_1735 slot = field_7761.get(slotIndex);
        if (quickMove) {
            // Again while a stack moved and the slot still holds that item, so the stack goes as far as it can.
            class_1799 moved = method_7601(player, slotIndex);
            while (!moved.method_7960() && slot.method_7677().method_7909() == moved.method_7909()) moved = method_7601(player, slotIndex);
            return;
        }
        class_1799 in = slot.method_7677();
        class_1799 cursor = cursorStack;
        if (in.method_7960()) {
            if (!cursor.method_7960()) cursorStack = slot.insertStack(cursor);
        } else if (cursor.method_7960()) {
            cursorStack = slot.takeStack(in.method_7947());
        } else if (slot.canInsert(cursor)) {
            if (class_1262.canCombine(in, cursor)) cursorStack = slot.insertStack(cursor);
            else if (cursor.method_7947() <= slot.getMaxItemCount(cursor)) {
                cursorStack = in;
                slot.method_48931(cursor);
            }
        }
        slot.method_7668();
    }

    public abstract class_1799 method_7601(class_1657 player, int slot);
    public abstract boolean method_7597(class_1657 player);
    /** The menu closes (onClosed): on the server, what the cursor holds goes back to the player's inventory, or drops when it does not fit or the player is dead. */
    public void method_7595(class_1657 player) {
        if (!(player instanceof class_3222) || cursorStack.method_7960()) return;
        if (player.method_5805()) player.method_31548().method_7398(cursorStack);
        else player.method_7328(cursorStack, false);
        cursorStack = class_1799.field_8037;
    }
    /** Nothing is sent to a client from the stand-in. */
    public void method_7623() { }

    /** Moves stack into slots startIndex..endIndex-1: first onto equal stacks, then into empty slots; true when anything moved. */
    protected boolean method_7616(class_1799 stack, int startIndex, int endIndex, boolean fromLast) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int k = 0; k < endIndex - startIndex && !stack.method_7960(); k++) {
                class_1735 slot = field_7761.get(fromLast ? endIndex - 1 - k : startIndex + k);
                class_1799 in = slot.method_7677();
                if (pass == 0 ? in.method_7960() || !class_1262.canCombine(in, stack) : !in.method_7960()) continue;
                int before = stack.method_7947();
                slot.insertStack(stack);
                moved |= stack.method_7947() < before;
            }
        }
        return moved;
    }
}

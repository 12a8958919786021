// Stand-in for Minecraft's PlayerInventory (net.minecraft.entity.player.PlayerInventory), for the build and the start example: 36 main slots, 4 armor slots and the off hand.
package net.minecraft;

import java.util.List;

public class class_1661 implements class_1263 {
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037); // main
    public final class_2371<class_1799> armor = class_2371.method_10213(4, class_1799.field_8037);
    public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037); // offHand
    private final List<class_2371<class_1799>> combined = List.of(field_7547, armor, field_7544);
    public int field_7545; // selectedSlot
    public final class_1657 field_7546; // player

    public class_1661(class_1657 player) {
        this.field_7546 = player;
    }

    public class_1799 method_7391() { return field_7545 >= 0 && field_7545 < 9 ? field_7547.get(field_7545) : class_1799.field_8037; }

    @Override public int method_5439() { return field_7547.size() + armor.size() + field_7544.size(); }
    @Override public boolean method_5442() {
        for (List<class_1799> l : combined) for (class_1799 s : l) if (!s.method_7960()) return false;
        return true;
    }
    @Override public class_1799 method_5438(int slot) {
        for (List<class_1799> l : combined) {
            if (slot < l.size()) return l.get(slot);
            slot -= l.size();
        }
        return class_1799.field_8037;
    }
    @Override public void method_5447(int slot, class_1799 stack) {
        for (List<class_1799> l : combined) {
            if (slot < l.size()) { l.set(slot, stack); return; }
            slot -= l.size();
        }
    }
    @Override public class_1799 method_5434(int slot, int amount) {
        for (List<class_1799> l : combined) {
            if (slot < l.size()) return class_1262.method_5430(l, slot, amount);
            slot -= l.size();
        }
        return class_1799.field_8037;
    }
    @Override public class_1799 method_5441(int slot) {
        for (List<class_1799> l : combined) {
            if (slot < l.size()) return class_1262.method_5428(l, slot);
            slot -= l.size();
        }
        return class_1799.field_8037;
    }
    /**
     * Empty in this stub, whereas the game's markDirty increments the inventory's change counter.
     */
    @Override public void method_5431() { }
    /**
     * The game only checks that its own player is not removed and that the user is within 8 blocks
     * of it; this stub instead requires the very same player, alive.
     */
    @Override public boolean method_5443(class_1657 player) { return player == field_7546 && player.method_5805(); }
    @Override public void method_5448() { for (List<class_1799> l : combined) l.clear(); }

    /** Puts the stack into the main slots, onto equal stacks first, then into empty ones; true when anything went in. */
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        int before = stack.method_7947();
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int i = 0; i < field_7547.size() && !stack.method_7960(); i++) {
                class_1799 in = field_7547.get(i);
                if (pass == 0 && !in.method_7960() && class_1262.canCombine(in, stack)) {
                    int n = Math.min(stack.method_7947(), Math.min(in.getMaxCount(), getMaxCountPerStack()) - in.method_7947());
                    if (n > 0) { in.increment(n); stack.method_7934(n); }
                } else if (pass == 1 && in.method_7960()) {
                    field_7547.set(i, class_1262.split(stack, Math.min(stack.method_7947(), stack.getMaxCount())));
                }
            }
        }
        if (field_7546.method_7337() && stack.method_7947() < before) stack.setCount(0);
        return stack.method_7947() < before;
    }

    /** Drops every stack out of the inventory (dropAll), as on a death. */
    public void method_7388() {
        for (List<class_1799> l : combined)
            for (int i = 0; i < l.size(); i++) {
                if (l.get(i).method_7960()) continue;
                field_7546.method_7328(l.get(i), false);
                l.set(i, class_1799.field_8037);
            }
    }

    /** Inserts what fits and drops the rest at the player's feet. */
    public void method_7398(class_1799 stack) {
        method_7394(stack);
        if (!stack.method_7960()) field_7546.method_7328(stack, false);
    }

    public class_2499 writeNbt(class_2499 list) {
        for (int i = 0; i < method_5439(); i++) {
            class_1799 s = method_5438(i);
            if (s.method_7960()) continue;
            class_2487 c = s.method_7953(new class_2487());
            // The game saves armor slots as 100 and up and the offhand as 150 in a byte tag; this
            // stub writes the combined index 36 to 40 as an int.
            c.method_10569("Slot", i);
            list.add(c);
        }
        return list;
    }

    public void readNbt(class_2499 list) {
        method_5448();
        for (int i = 0; i < list.size(); i++) {
            class_2487 c = list.method_10602(i);
            method_5447(c.method_10550("Slot"), class_1799.method_7915(c));
        }
    }
}

/*
 * Records, across the server, which player/part pairs have already been claimed and which item
 * stacks are held for each player, and saves both as NBT. A single instance is loaded or created
 * through get from the overworld's storage under ID; fromNbt and method_75 read and write the same
 * two keys. first, owe and take change the maps and call method_80 only when something actually
 * changed.
 */
package net.quatero.survival.tool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.server.MinecraftServer;

/**
 * Shared tool state (overworld scope): first-take markers and the items
 * owed to players until they are taken.
 */
public final class ToolState extends class_18 {
    public static final String ID = "quatero_tools";

    /**
     * Entries are "player/part" strings; insertion order is kept, so they save in the order they
     * were added.
     */
    public final Set<String> firsts = new LinkedHashSet<>();
    public final Map<String, List<class_1799>> owed = new LinkedHashMap<>();

    public static ToolState fromNbt(class_2487 n) {
        ToolState s = new ToolState();
        class_2499 firsts = n.method_10554("firsts", 8); // 8 = string tags
        for (int i = 0; i < firsts.size(); i++) s.firsts.add(firsts.method_10608(i));
        class_2487 owed = n.method_10562("owed");
        for (String owner : owed.method_10541()) {
            class_2499 list = owed.method_10554(owner, 10); // 10 = compound tags
            List<class_1799> items = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                class_1799 item = class_1799.method_7915(list.method_10602(i));
                // Empty stacks are dropped on load, and an owner left with no items gets no entry.
                if (!item.method_7960()) items.add(item);
            }
            if (!items.isEmpty()) s.owed.put(owner, items);
        }
        return s;
    }

    @Override
    public class_2487 method_75(class_2487 n) {
        class_2499 firsts = new class_2499();
        for (String f : this.firsts) firsts.add(class_2519.method_23256(f));
        n.method_10566("firsts", firsts);
        class_2487 owed = new class_2487();
        for (var e : this.owed.entrySet()) {
            class_2499 list = new class_2499();
            for (class_1799 item : e.getValue()) list.add(item.method_7953(new class_2487()));
            // A player with an empty list is left out, so a reload never creates empty entries.
            if (!list.isEmpty()) owed.method_10566(e.getKey(), list);
        }
        n.method_10566("owed", owed);
        return n;
    }

    public static ToolState get(MinecraftServer server) {
        return server.method_30002().method_17983()
                .method_17924(ToolState::fromNbt, ToolState::new, ID);
    }

    /** {@code true} the FIRST time this player is recorded for that part. */
    public boolean first(String player, String part) {
        // For example, player "Al" and part "axe" give the key "Al/axe"; a repeat call returns
        // false and does not call method_80.
        boolean added = firsts.add(player + "/" + part);
        if (added) method_80();
        return added;
    }

    /** keep items for a player until {@link #take} hands them out. */
    public void owe(String player, List<class_1799> items) {
        if (items.isEmpty()) return;
        // Items are appended, so repeated owe calls add up until take.
        owed.computeIfAbsent(player, k -> new ArrayList<>()).addAll(items);
        method_80();
    }

    public List<class_1799> take(String player) {
        // remove hands the items out only once; a second take returns an immutable empty list.
        List<class_1799> rerized = owed.remove(player);
        if (rerized != null) method_80();
        return rerized == null ? List.of() : rerized;
    }
}

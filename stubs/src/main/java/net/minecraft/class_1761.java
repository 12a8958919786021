// Stand-in for Minecraft's ItemGroup (net.minecraft.item.ItemGroup), for the build and the start example: a creative tab with its name, icon and the stacks its entry collector adds; draws nothing.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;

public class class_1761 {
    private final class_2561 displayName;
    private final Supplier<class_1799> iconSupplier;
    private final class_1761.class_7914 entryCollector;

    protected class_1761(class_2561 displayName, Supplier<class_1799> iconSupplier, class_1761.class_7914 entryCollector) {
        this.displayName = displayName;
        this.iconSupplier = iconSupplier;
        this.entryCollector = entryCollector;
    }

    public class_2561 getDisplayName() { return displayName; }

    public class_1799 getIcon() { return iconSupplier.get(); }

    /** Runs the entry collector, then Fabric's modify-entries event of this tab, and returns what they added, in order. */
    public List<class_1799> getDisplayStacks() {
        List<class_1799> stacks = new ArrayList<>();
        entryCollector.accept(new class_1761.class_8128(), stacks::add);
        class_7923.field_44687.method_29113(this).ifPresent(key -> ItemGroupEvents.modifyEntriesEvent(key).invoker().modifyEntries(stacks::add));
        return stacks;
    }

    /** Where an entry collector adds its stacks. */
    public interface class_7704 {
        void add(class_1799 stack);

        default void method_45421(class_1935 item) { add(new class_1799(item)); }
    }

    public static class class_7913 {
        private class_2561 displayName = class_2561.method_43473();
        private Supplier<class_1799> iconSupplier = () -> class_1799.field_8037;
        private class_1761.class_7914 entryCollector = (context, entries) -> { };

        public class_7913() { }

        public class_1761.class_7913 method_47317(class_1761.class_7914 entryCollector) { this.entryCollector = entryCollector; return this; }

        public class_1761.class_7913 method_47320(Supplier<class_1799> iconSupplier) { this.iconSupplier = iconSupplier; return this; }

        public class_1761.class_7913 method_47321(class_2561 displayName) { this.displayName = displayName; return this; }

        public class_1761 method_47324() { return new class_1761(displayName, iconSupplier, entryCollector); }
    }

    public interface class_7914 {
        void accept(class_1761.class_8128 displayContext, class_1761.class_7704 entries);
    }

    /** What the collector may look at while it lists stacks; the stand-in gives it nothing to look at. */
    public static class class_8128 {
        public class_8128() { }
    }
}

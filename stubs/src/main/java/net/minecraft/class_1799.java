// Stand-in for Minecraft's ItemStack (net.minecraft.item.ItemStack), for the build and the start example: an item, a count and optional NBT (damage lives there).
package net.minecraft;

import com.google.common.collect.Multimap;
import com.mojang.serialization.Codec;

/**
 * Holds an item, a mutable count and optional NBT, keeping damage and the custom name in that NBT
 * as Minecraft does.
 */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1935) null, 0);
    public static final Codec<class_1799> field_24671 = class_2487.field_25128.xmap(class_1799::method_7915, s -> s.method_7953(new class_2487()));

    private final class_1792 item;
    private int count;
    private class_2487 nbt;

    public class_1799(class_1935 item) { this(item, 1); }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }

    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    public int method_7947() { return method_7960() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void increment(int amount) { count += amount; }

    public void method_7934(int amount) { count -= amount; }

    public int getMaxCount() { return method_7909().getMaxCount(); }

    public boolean method_31574(class_1792 item) { return method_7909() == item; }

    public boolean method_31573(class_6862<class_1792> tag) {
        return class_7923.field_41178.method_47983(method_7909()).method_40220(tag);
    }

    public boolean method_19267() { return method_7909().isFood(); }

    public class_1814 method_7932() { return method_7909().method_7862(this); }

    public class_1839 method_7976() { return method_7909().method_7853(this); }

    public String method_7922() { return method_7909().getTranslationKey(this); }

    /** The name (getName): the custom name of display.Name when it reads as a text, else the item's. */
    public class_2561 method_7964() {
        class_2487 display = method_7941("display");
        if (display != null && display.method_10558("Name").length() > 0) {
            try {
                return class_5250.fromJson(display.method_10558("Name"));
            } catch (RuntimeException e) {
                display.method_10551("Name");
            }
        }
        return method_7909().method_7864(this);
    }

    /** Whether display.Name holds a custom name (hasCustomName). */
    public boolean method_7938() {
        class_2487 display = method_7941("display");
        // An empty Name string counts as no custom name here, unlike Minecraft, which needs only a
        // string tag.
        return display != null && display.method_10558("Name").length() > 0;
    }

    /** The name in square brackets (toHoverableText). */
    public class_2561 method_7954() {
        // Only the bracketed name comes back, unlike Minecraft, which also colours it by rarity,
        // italicises a custom name and adds a hover showing the stack.
        return class_2561.method_43469("chat.square_brackets", method_7964());
    }

    /**
     * These are always the item's modifiers, unlike Minecraft, which uses an AttributeModifiers
     * list in the stack's NBT when one is there.
     */
    public Multimap<class_1320, class_1322> method_7926(class_1304 slot) { return method_7909().getAttributeModifiers(this, slot); }

    // ---- NBT ----

    public boolean method_7985() { return nbt != null; }

    public class_2487 method_7969() { return nbt; }

    public void setNbt(class_2487 nbt) { this.nbt = nbt; }

    public class_2487 method_7948() {
        if (nbt == null) nbt = new class_2487();
        return nbt;
    }

    public class_2487 method_7941(String key) {
        return nbt != null && nbt.method_10545(key) ? nbt.method_10562(key) : null;
    }

    public class_2487 method_7911(String key) {
        class_2487 root = method_7948();
        if (root.method_10545(key)) return root.method_10562(key);
        class_2487 sub = new class_2487();
        root.method_10566(key, sub);
        return sub;
    }

    // ---- damage ----

    public boolean isDamageable() {
        return !method_7960() && method_7909().getMaxDamage() > 0 && (nbt == null || !nbt.method_10577("Unbreakable"));
    }

    public boolean isDamaged() { return isDamageable() && method_7919() > 0; }

    public int method_7919() { return nbt == null ? 0 : nbt.method_10550("Damage"); }

    public void method_7974(int damage) { method_7948().method_10569("Damage", Math.max(0, damage)); }

    public int method_7936() { return method_7909().getMaxDamage(); }

    public boolean method_7942() {
        return nbt != null && nbt.method_10545("Enchantments") && !nbt.method_10554("Enchantments", 10).isEmpty();
    }

    // ---- copying and saving ----

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        if (nbt != null) copy.nbt = nbt.method_10553();
        return copy;
    }

    /** Writes id, Count and tag into the compound, and returns it. */
    public class_2487 method_7953(class_2487 out) {
        out.method_10582("id", String.valueOf(class_7923.field_41178.method_10221(method_7909())));
        out.method_10567("Count", (byte) method_7947());
        if (nbt != null) out.method_10566("tag", nbt.method_10553());
        return out;
    }

    public static class_1799 method_7915(class_2487 in) {
        class_2960 id = class_2960.method_12829(in.method_10558("id"));
        class_1792 item = id == null ? null : class_7923.field_41178.method_10223(id);
        if (item == null || item == class_1802.field_8162) return field_8037;
        class_1799 stack = new class_1799(item, in.method_10571("Count"));
        if (in.method_10545("tag")) stack.nbt = in.method_10562("tag").method_10553();
        return stack;
    }

    @Override
    public String toString() { return method_7947() + " " + method_7909(); }
}

// Stand-in for Minecraft's EnchantmentHelper (net.minecraft.enchantment.EnchantmentHelper), for the build and the start example: enchantment levels read from stacks' "Enchantments" lists.
package net.minecraft;

/**
 * Reads enchantment levels straight from each stack's Enchantments list.
 */
public class class_1890 {
    /** Total protection the equipment gives against the source. */
    public static int method_8219(Iterable<class_1799> equipment, class_1282 source) {
        int total = 0;
        for (class_1799 stack : equipment) {
            class_2487 nbt = stack.method_7969();
            if (nbt == null || !nbt.method_10545("Enchantments")) continue;
            class_2499 list = nbt.method_10554("Enchantments", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 entry = list.method_10602(i);
                // byId knows only two enchantments and the raw lvl goes in, unlike Minecraft,
                // which finds any registered enchantment and clamps the level to 0 to 255.
                class_1887 enchantment = byId(entry.method_10558("id"));
                if (enchantment != null) total += enchantment.getProtectionAmount(entry.method_10550("lvl"), source);
            }
        }
        return total;
    }

    public static boolean method_8221(class_1799 stack) { return method_8225(class_1893.VANISHING_CURSE, stack) > 0; }

    public static int method_8225(class_1887 enchantment, class_1799 stack) {
        if (stack.method_7960() || !stack.method_7985() || !stack.method_7969().method_10545("Enchantments")) return 0;
        class_2499 list = stack.method_7969().method_10554("Enchantments", 10);
        String id = enchantment.getId().toString();
        for (int i = 0; i < list.size(); i++) {
            class_2487 entry = list.method_10602(i);
            class_2960 entryId = class_2960.method_12829(entry.method_10558("id"));
            if (entryId != null && entryId.toString().equals(id)) return Math.max(0, Math.min(255, entry.method_10550("lvl")));
        }
        return 0;
    }

    /** The highest level of the enchantment on the entity's armor. */
    public static int getEquipmentLevel(class_1887 enchantment, class_1309 entity) {
        int level = 0;
        for (class_1799 stack : entity.method_5661()) level = Math.max(level, method_8225(enchantment, stack));
        return level;
    }

    private static class_1887 byId(String id) {
        class_2960 parsed = class_2960.method_12829(id);
        if (parsed == null) return null;
        for (class_1887 e : new class_1887[] {class_1893.field_9095, class_1893.VANISHING_CURSE})
            if (e.getId().equals(parsed)) return e;
        return null;
    }
}

// Stand-in for Minecraft's Item (net.minecraft.item.Item), for the build and the start example: an item's settings and its default behaviour; draws nothing.
package net.minecraft;

import java.util.*;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

/**
 * Copies the settings' stack size, durability, rarity, food and fireproof flag into final fields
 * and answers the default item hooks from them.
 */
public class class_1792 implements class_1935 {
    /** Items that place a block, by that block. */
    public static final Map<class_2248, class_1792> BLOCK_ITEMS = new HashMap<>();
    public static final UUID field_8006 = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    public static final UUID field_8001 = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");

    private final int maxCount;
    private final int maxDamage;
    private final class_1814 rarity;
    private final class_4174 foodComponent;
    private final boolean fireproof;

    public class_1792(class_1792.class_1793 settings) {
        this.maxCount = settings.maxCount;
        this.maxDamage = settings.maxDamage;
        this.rarity = settings.rarity;
        this.foodComponent = settings.foodComponent;
        this.fireproof = settings.fireproof;
    }

    @Override
    public class_1792 method_8389() { return this; }

    public int getMaxCount() { return maxCount; }

    public int getMaxDamage() { return maxDamage; }

    public boolean isFood() { return foodComponent != null; }

    public class_4174 getFoodComponent() { return foodComponent; }

    public boolean isFireproof() { return fireproof; }

    public class_1799 getDefaultStack() { return new class_1799(this); }

    public String getTranslationKey() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? "item.unregistered" : "item." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }

    public String getTranslationKey(class_1799 stack) { return getTranslationKey(); }

    /** Eating starts for a food that can be eaten now; anything else passes. */
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        // Eating starts whenever the item is food, with no hunger check, unlike Minecraft, which
        // starts only if the player can eat now or the food is always edible, and otherwise fails.
        class_1799 stack = user.method_5998(hand);
        if (isFood()) {
            user.method_6019(hand);
            return class_1271.method_22428(stack);
        }
        return class_1271.method_22430(stack);
    }

    /** Use on a block (useOnBlock); no item here has one. */
    public class_1269 method_7884(class_1838 context) { return class_1269.field_5811; }

    public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) { }

    public void method_7843(class_1799 stack, class_1937 world, class_1657 player) { }

    public boolean method_7846() { return maxDamage > 0; }

    public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 entity, class_1268 hand) { return class_1269.field_5811; }

    public class_2561 method_7848() { return class_2561.method_43471(getTranslationKey()); }

    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) { }

    public void method_7852(class_1937 world, class_1309 user, class_1799 stack, int remainingUseTicks) { }

    public class_1839 method_7853(class_1799 stack) { return isFood() ? class_1839.field_8950 : class_1839.field_8952; }

    /** A food is used up by one when eaten; anything else is unchanged. */
    public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
        // Only the count drops here, even in creative, unlike Minecraft, which has the user eat
        // the food, restoring hunger and applying its effects, and spares creative players the
        // loss.
        if (isFood()) stack.method_7934(1);
        return stack;
    }

    public class_1814 method_7862(class_1799 stack) {
        if (!stack.method_7942()) return rarity;
        // An enchanted rare item stays rare here, unlike Minecraft, which raises rare to epic as
        // well as common and uncommon to rare.
        return rarity == class_1814.field_8906 || rarity == class_1814.field_8907 ? class_1814.field_8903 : rarity;
    }

    public class_2561 method_7864(class_1799 stack) { return class_2561.method_43471(getTranslationKey(stack)); }

    public boolean method_7873(class_1799 stack, class_1309 target, class_1309 attacker) { return false; }

    public boolean method_7879(class_1799 stack, class_1937 world, class_2680 state, class_2338 pos, class_1309 miner) { return false; }

    public int method_7881(class_1799 stack) {
        if (!isFood()) return 0;
        return foodComponent.isSnack() ? 16 : 32;
    }

    public boolean method_7885(class_2680 state, class_1937 world, class_2338 pos, class_1657 miner) { return true; }

    public boolean method_7886(class_1799 stack) { return stack.method_7942(); }

    public void method_7888(class_1799 stack, class_1937 world, class_1297 entity, int slot, boolean selected) { }

    public boolean method_31567(class_1799 stack) { return stack.isDamaged(); }

    public int method_31569(class_1799 stack) {
        return Math.round(13.0F - stack.method_7919() * 13.0F / stack.method_7936());
    }

    /** Green at full durability through red when nearly broken. */
    public int method_31571(class_1799 stack) {
        float f = Math.max(0.0F, (stack.method_7936() - (float) stack.method_7919()) / stack.method_7936());
        return java.awt.Color.HSBtoRGB(f / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }

    /** Attribute modifiers this item gives in a slot (the Fabric item hook; none by default). */
    public Multimap<class_1320, class_1322> getAttributeModifiers(class_1799 stack, class_1304 slot) { return ImmutableMultimap.of(); }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? "unregistered_item" : id.method_12832();
    }

    public static class class_1793 {
        int maxCount = 64;
        int maxDamage;
        class_1814 rarity = class_1814.field_8906;
        class_4174 foodComponent;
        boolean fireproof;

        public class_1793() { }

        public class_1792.class_1793 method_7889(int maxCount) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            this.maxCount = maxCount;
            return this;
        }

        public class_1792.class_1793 method_7894(class_1814 rarity) { this.rarity = rarity; return this; }

        public class_1792.class_1793 method_7895(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxCount = 1;
            return this;
        }

        /** The durability, unless one was set already. */
        public class_1792.class_1793 maxDamageIfAbsent(int maxDamage) { return this.maxDamage == 0 ? method_7895(maxDamage) : this; }

        public class_1792.class_1793 method_19265(class_4174 food) { this.foodComponent = food; return this; }

        public class_1792.class_1793 method_24359() { this.fireproof = true; return this; }
    }
}

package net.quatero.survival.tool;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.quatero.survival.mission.Grade;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_1829;
import net.minecraft.class_1832;
import net.minecraft.class_1836;
import net.minecraft.class_1856;
import net.minecraft.class_1935;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * One curse tool. Its stat roll is stored on the stack ({@link ToolStack}); the attack
 * damage and attack speed modifiers are read from that roll.
 */
public final class CursedToolItem extends class_1829 {

    public final ToolDef def;

    public CursedToolItem(ToolDef def, class_1832 mat, class_1792.class_1793 settings) {
        // Base damage is def.damage() less 1 and the material's value, rounded and floored at 0.
        // For example, naginata's 6.5 becomes round(5.5) = 6. Speed is offset by 4 in the same way
        // as the modifiers below. special() takes precedence over tier when the constant is
        // chosen. Durability is floored at 0.
        super(mat, Math.max(0, Math.round(def.damage() - 1f - mat.method_8028())),
            def.speed() - 4f,
            settings.method_7889(1)
                .method_7894(def.special() ? class_1814.field_8904 : def.tier() == 2 ? class_1814.field_8903 : class_1814.field_8907)
                .method_7895(Math.max(0, def.durability())));
        // One def is shared by every stack of this item. Per-stack stats live on the stack.
        this.def = def;
    }

    /** A vanilla material shim: the stats come from the roll, but this still decides the
     *  mining level, mining speed, enchantability and repair ingredient. */
    static class_1832 material(int tier) {
        return new class_1832() {
            public int method_8025() { return 0; }
            // Tier 1 gives 6 and tier 2 gives 8. Any other tier, including 0 or 4, takes the
            // tier-3 value. The same holds for the methods below.
            public float method_8027() { return tier == 1 ? 6f : tier == 2 ? 8f : 9f; }
            // This must stay 0, because the constructor subtracts it from def.damage(). Any other
            // value would shift every tool's base damage.
            @Override
            public float method_8028() { return 0f; }
            public int method_8024() { return tier == 1 ? 2 : tier == 2 ? 3 : 4; }
            public int method_8026() { return tier == 1 ? 14 : tier == 2 ? 10 : 15; }
            public class_1856 method_8023() {
                // The repair ingredient follows the same tier rule, so tiers other than 1 and 2
                // repair with DENSE_CORE.
                return class_1856.method_8091(new class_1935[]{tier == 1 ? Tools.RESIDUE
                    : tier == 2 ? Tools.CORE_SHARD
                    : Tools.DENSE_CORE});
            }
        };
    }

    @Override
    public Multimap<class_1320, class_1322> getAttributeModifiers(class_1799 stack, class_1304 slot) {
        // Every other slot gets an empty map, so the roll only counts in this one slot.
        if (slot != class_1304.field_6173) return ImmutableMultimap.of();
        var b = ImmutableMultimap.<class_1320, class_1322>builder();
        // These use the same -1 and -4 offsets as the constructor, so the rolled numbers are read
        // on the same scale as def.damage() and def.speed().
        b.put(class_5134.field_23721, new class_1322(
            field_8006, "Weapon modifier",
            ToolStack.attackDamage(stack) - 1f, class_1322.class_1323.field_6328));
        b.put(class_5134.field_23723, new class_1322(
            field_8001, "Weapon modifier",
            ToolStack.attackSpeed(stack) - 4f, class_1322.class_1323.field_6328));
        return b.build();
    }

    /** A hit wears the tool by one point. */
    @Override
    public boolean method_7873(class_1799 stack, class_1309 target, class_1309 attacker) {
        ToolHooks.wear(stack, attacker, 1);
        return true;
    }

    /** Breaking a block that isn't instant-break wears the tool by two points. */
    @Override
    public boolean method_7879(class_1799 stack, class_1937 world, class_2680 state,
                               class_2338 pos, class_1309 miner) {
        // Wear happens only where field_9236 is false, the same side that runs skills. Blocks
        // reporting 0 from method_26214 never wear the tool.
        if (!world.field_9236 && state.method_26214(world, pos) != 0f)
            ToolHooks.wear(stack, miner, 2);
        return true;
    }

    /** Only tools with durability take damage; the rope has none. */
    @Override
    public boolean method_7846() { return def.damageable(); }

    /** Right-click with the main hand casts the tool's skill, unless it is cooling down or
     *  worn. The server runs the skill; the client answers success with a swing. */
    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // Off-hand use, or a def with skillCd 0, falls through to the result at the end.
        if (hand == class_1268.field_5808 && def.hasSkill()) {
            // Both sides check this, so neither side swings while the cooldown or wear blocks the
            // skill.
            if (user.method_7357().method_7904(this) || ToolStack.worn(stack))
                return class_1271.method_22431(stack);
            // Only a class_3222 user on the non-client side runs the skill. The skill's own
            // boolean decides success.
            if (!world.field_9236 && user instanceof class_3222 sp)
                return ToolSkills.use(sp, stack) ? class_1271.method_22427(stack)
                                                 : class_1271.method_22431(stack);
            return class_1271.method_29237(stack, true);
        }
        return class_1271.method_22430(stack);
    }

    /** A crafted tool is rolled right away; any other unrolled stack is rolled on its first
     *  inventory tick. */
    @Override
    public void method_7843(class_1799 stack, class_1937 world, class_1657 player) {
        // This roll is not guarded by rolled(). Stacks that skip this hook get their roll from the
        // inventory tick below.
        if (!world.field_9236) ToolStack.roll(stack, def, world.method_8409(), "craft", 0f);
    }

    @Override
    public void method_7888(class_1799 stack, class_1937 world, class_1297 entity, int slot, boolean selected) {
        // The rolled() check means this happens at most once per stack, after which later ticks do
        // nothing.
        if (!world.field_9236 && !ToolStack.rolled(stack))
            ToolStack.roll(stack, def, world.method_8409(), "give", 0f);
    }

    /** A tool without durability uses the item bar for its rope count instead. */
    @Override public boolean method_31567(class_1799 stack) {
        // The bar appears only while ropes are below the maximum. It stays hidden on unrolled
        // stacks.
        if (!def.damageable())
            return ToolStack.rolled(stack) && ToolStack.ropes(stack) < ToolStack.maxRopes(stack);
        return super.method_31567(stack);
    }

    @Override public int method_31569(class_1799 stack) {
        // The bar is 13 steps wide. With 2 of 3 ropes, round(8.67) = 9. A maxRopes of 0 is divided
        // as 1.
        if (!def.damageable())
            return Math.round(13f * ToolStack.ropes(stack) / Math.max(1, ToolStack.maxRopes(stack)));
        return super.method_31569(stack);
    }

    @Override public int method_31571(class_1799 stack) {
        // This matches BLACK_ROPE's sheen in the catalogue.
        if (!def.damageable()) return 0x9a78ff;
        return ToolStack.worn(stack) ? 0xff3030 : super.method_31571(stack);
    }

    /** Breaks blocks for anyone but creative players. */
    @Override
    public boolean method_7885(class_2680 state, class_1937 world, class_2338 pos, class_1657 miner) {
        return !miner.method_7337();
    }

    // ── Tooltip: a short always-shown block, the full details only when details() allows. ──

    /** Whether the detail lines are shown; the "tooltip" ToolBreak switch forces them on. */
    public static BooleanSupplier DETAILS = () -> false;
    /**
     * Either source turns details on. DETAILS can be replaced at runtime, while the ToolBreak
     * switch is fixed at class load.
     */
    static boolean details() {
        return ToolBreak.on("tooltip") || DETAILS.getAsBoolean();
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 ctx) {
        // special() takes precedence over tier for the colour, matching the constructor's choice.
        tooltip.add(class_2561.method_43469("tool.quatero.class", Grade.name(def.grade()), def.tier())
            .method_27692(def.special() ? class_124.field_1076 : def.tier() == 2 ? class_124.field_1075 : class_124.field_1054));
        // This is null on unrolled stacks. It is reused by the detail block below.
        var af = ToolStack.rolled(stack) ? ToolStack.affix(stack) : null;
        if (!ToolStack.rolled(stack)) {
            tooltip.add(class_2561.method_43471("tool.quatero.unrolled").method_27692(class_124.field_1063));
        } else {
            // The roll's variance line, coloured by rank, then the affix and care level.
            int q = ToolStack.rank(stack);
            // A rank of 3 or more, 2, and 0 each get their own colour. Rank 1, or anything
            // negative, gets the last one.
            tooltip.add(class_2561.method_43469("tool.quatero.variance", pct(ToolStack.var(stack, 0)),
                    pct(ToolStack.var(stack, 1)), pct(ToolStack.var(stack, 2)))
                .method_27692(q >= 3 ? class_124.field_1065 : q == 2 ? class_124.field_1060
                    : q == 0 ? class_124.field_1061 : class_124.field_1080));
            class_5250 ext = af == null ? null
                : class_2561.method_43469("tool.quatero.affix", class_2561.method_43471("tool.quatero.affix." + af.key));
            int care = ToolStack.care(stack);
            if (care > 0) {
                class_5250 c = class_2561.method_43469("tool.quatero.care", care);
                // The affix and care share one line, joined by "・". The line is added only if at
                // least one of them exists.
                ext = ext == null ? c : ext.method_10852(class_2561.method_43470("・")).method_10852(c);
            }
            if (ext != null) tooltip.add(ext.method_27692(class_124.field_1075));
        }
        // The black rope's remaining ropes.
        if (!def.damageable() && def.id().equals(ToolCatalogue.BLACK_ROPE) && ToolStack.rolled(stack))
            tooltip.add(class_2561.method_43469("tool.quatero.ropes", ToolStack.ropes(stack), ToolStack.maxRopes(stack))
                .method_27692(ToolStack.ropes(stack) > 0 ? class_124.field_1076 : class_124.field_1079));
        // Ryukotsu's stored amount, once nonzero.
        if (def.id().equals(ToolCatalogue.RYUKOTSU) && ToolStack.stored(stack) > 0f)
            tooltip.add(class_2561.method_43469("tool.quatero.stored", Math.round(ToolStack.stored(stack)))
                .method_27692(class_124.field_1065));
        // Playful cloud has its own worn key. Every other tool uses the generic one.
        if (ToolStack.worn(stack))
            tooltip.add(class_2561.method_43471(def.id().equals(ToolCatalogue.PLAYFUL_CLOUD)
                    ? "tool.quatero.worn.playful_cloud" : "tool.quatero.worn").method_27692(class_124.field_1061));
        tooltip.add(class_2561.method_43471("tool.quatero." + def.id() + ".effect").method_27692(class_124.field_1080));
        if (def.hasSkill())
            tooltip.add(class_2561.method_43469("tool.quatero.skill_line", class_2561.method_43471("tool.quatero." + def.id() + ".skill"))
                .method_27692(class_124.field_1062));
        // Without details, the tooltip ends here with a hint line, so nothing below is shown.
        if (!details()) { tooltip.add(class_2561.method_43471("tool.quatero.more").method_27692(class_124.field_1063)); return; }
        // The detail block.
        tooltip.add(class_2561.method_43471("tool.quatero." + def.id() + ".more").method_27692(class_124.field_1080));
        // The affix's name and description.
        if (af != null)
            tooltip.add(class_2561.method_43469("tool.quatero.affix_more",
                    class_2561.method_43471("tool.quatero.affix." + af.key),
                    class_2561.method_43471("tool.quatero.affix." + af.key + ".desc"))
                .method_27692(class_124.field_1062));
        tooltip.add(class_2561.method_43469("tool.quatero.owner", class_2561.method_43471("tool.quatero." + def.id() + ".owner"))
            .method_27692(class_124.field_1063));
        // Where the tool came from, if recorded.
        String src = ToolStack.source(stack);
        // An empty source is skipped. Any other value becomes part of the lang key, so each source
        // needs a matching entry.
        if (!src.isEmpty()) tooltip.add(class_2561.method_43471("tool.quatero.source." + src).method_27692(class_124.field_1063));
        // The grade lock for this tool's tier.
        tooltip.add(class_2561.method_43469("tool.quatero.lock", Grade.name(def.gradeLock()))
            .method_27692(class_124.field_1063));
    }

    /**
     * v is a multiplier around 1. For example, 1.07 gives "+7%", 0.95 gives "−5%", and 1.004
     * rounds to "±0%". Negatives use the minus sign character, not a hyphen.
     */
    static class_5250 pct(float v) {
        int p = Math.round((v - 1f) * 100f);
        return class_2561.method_43470(p > 0 ? "+" + p + "%" : p < 0 ? "−" + (-p) + "%" : "±0%");
    }
}

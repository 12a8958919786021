/*
 * Stores the tool definitions and their bound items in two insertion-ordered maps keyed by tool
 * id, with BATCH1 as a fixed list of definitions. register keeps the first definition for an id,
 * while bind replaces any earlier item for it. pick asks tierWeights for per-tier weights from the
 * mission grade, draws a tier, then asks byTier for definitions of that tier that list the
 * requested source and already have a bound item, so picks only see tools that were both
 * registered and bound. priceOf looks up a stack's definition and scales its price by the stack's
 * quality.
 */
package net.quatero.survival.tool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.quatero.survival.mission.Grade;
import net.minecraft.class_1799;
import net.minecraft.class_5819;

import org.jetbrains.annotations.Nullable;

/** The curse tools' definitions and their bound items. */
public final class ToolCatalogue {
    private ToolCatalogue() {}

    /** Tool ids as constants. */
    public static final String KUGI_HAMMER=  "kugi_hammer",
        TOZAMA="tozama", NAGINATA="naginata", MEIMEI_AXE="meimei_axe",
        RYUKOTSU="ryukotsu", BLACK_ROPE="black_rope", CHAIN="thousand_mile_chain",
        PLAYFUL_CLOUD="playful_cloud", SPLIT_SOUL="split_soul_katana",
        INVERTED_SPEAR="inverted_spear";

    /**
     * Insertion order fixes the iteration order of all(), items() and the byTier pools, so a given
     * rng draw in pick lands on the same tool each time.
     */
    private static final Map<String, ToolDef> DEFS = new LinkedHashMap<>();
    private static final Map<String, CursedToolItem> ITEMS = new LinkedHashMap<>();

    /**
     * Arguments follow ToolDef's component order: the black rope's durability of 0 makes it
     * undamageable, the last two tools' skillCd of 0 leaves them without a skill, and grade 6
     * makes the tier-3 tools special.
     */
    static final List<ToolDef> BATCH1 = List.of(
        // tier 1
        new ToolDef(KUGI_HAMMER, 1, 0, ToolDef.Style.HEAVY, 6f, 1.0f, 300, 0.0, 35, 3, 30, 300000L, ToolDef.of(ToolDef.Source.CRAFT, ToolDef.Source.MISSION), 0xf07aa0, "A?"),
        new ToolDef(TOZAMA, 1, 1, ToolDef.Style.BLADE, 5f, 2.0f, 220, -0.2, 30, 2, 120, 400000L, ToolDef.of(ToolDef.Source.CRAFT, ToolDef.Source.MISSION), 0xc8d6e6, "A"),
        new ToolDef(NAGINATA, 1, 2, ToolDef.Style.POLE, 6.5f, 1.2f, 350, 1.5, 50, 4, 160, 600000L, ToolDef.of(ToolDef.Source.CRAFT, ToolDef.Source.MISSION), 0xd8e6f4, "A"),
        // tier 2
        new ToolDef(MEIMEI_AXE, 2, 3, ToolDef.Style.HEAVY, 10f, 0.8f, 1200, 0.6, 55, 4, 200, 2500000L, ToolDef.of(ToolDef.Source.CRAFT, ToolDef.Source.MISSION), 0xe2c27a, "A"),
        new ToolDef(RYUKOTSU, 2, 5, ToolDef.Style.HEAVY, 9f, 1.0f, 1500, 0.3, 40, 3, 80, 6000000L, ToolDef.of(ToolDef.Source.CRAFT, ToolDef.Source.MISSION, ToolDef.Source.NAMED), 0xff8c3c, "A"),
        // tier 3
        new ToolDef(BLACK_ROPE, 3, 6, ToolDef.Style.WHIP, 4f, 1.3f, 0, 3.0, 20, 1, 40, 50000000L, ToolDef.of(ToolDef.Source.CRAFT, ToolDef.Source.MISSION, ToolDef.Source.MARKET, ToolDef.Source.NAMED), 0x9a78ff, "A"),
        new ToolDef(CHAIN, 3, 6, ToolDef.Style.WHIP, 6f, 1.3f, 2500, 1.5, 40, 3, 60, 40000000L, ToolDef.of(ToolDef.Source.CRAFT, ToolDef.Source.MISSION, ToolDef.Source.MARKET), 0xb8c8d8, "A"),
        new ToolDef(PLAYFUL_CLOUD, 3, 6, ToolDef.Style.POLE, 10f, 1.1f, 3000, 1.0, 50, 4, 200, 30000000L, ToolDef.of(ToolDef.Source.CRAFT, ToolDef.Source.MISSION, ToolDef.Source.MARKET, ToolDef.Source.NAMED), 0xffc45e, "A"),
        new ToolDef(SPLIT_SOUL, 3, 6, ToolDef.Style.BLADE, 9f, 1.5f, 2500, 0.2, 40, 3, 0, 50000000L, ToolDef.of(ToolDef.Source.CRAFT, ToolDef.Source.MISSION, ToolDef.Source.MARKET), 0x9cdcff, "A"),
        new ToolDef(INVERTED_SPEAR, 3, 6, ToolDef.Style.BLADE, 8f, 1.6f, 2500, -0.1, 30, 2, 0, 150000000L, ToolDef.of(ToolDef.Source.CRAFT, ToolDef.Source.MISSION, ToolDef.Source.MARKET), 0xc890ff, "A")
    );

    /**
     * A repeated id is ignored, so the first definition registered for an id stays.
     */
    public static void register(ToolDef d) { DEFS.putIfAbsent(d.id(), d); }
    static void bind(ToolDef d, CursedToolItem item) { ITEMS.put(d.id(), item); }

    @Nullable public static ToolDef get(String id) { return DEFS.get(id); }
    @Nullable public static CursedToolItem item(String id) { return ITEMS.get(id); }
    /**
     * Read-only views that still show definitions registered later.
     */
    public static Collection<ToolDef> all() { return Collections.unmodifiableCollection(DEFS.values()); }
    public static Collection<CursedToolItem> items() { return Collections.unmodifiableCollection(ITEMS.values()); }

    public static List<ToolDef> byTier(int tier, ToolDef.Source source) {
        List<ToolDef> out = new ArrayList<>();
        // A definition with no bound item is skipped even when its tier and source match.
        for (ToolDef d : DEFS.values()) if (d.tier() == tier && d.sources().contains(source) && ITEMS.containsKey(d.id()))
            out.add(d);
        return out;
    }

    /** Tier weights for a mission grade, as per-tier % {t1,t2,t3}: clamped grade ≤1 → tier 1
     *  only, ≤3 → 70/30, ≤5 → 30/65/5, above → 0/75/25. */
    public static int[] tierWeights(int grade) {
        int g = Grade.clamp(grade);
        if (g <= 1) return new int[]{100, 0, 0};
        if (g <= 3) return new int[]{70, 30, 0};
        if (g <= 5) return new int[]{30, 65, 5};
        return new int[]{0, 75, 25};
    }

    /** A weighted tier by mission grade, then a random tool of that tier that carries the
     *  requested source and has a bound item. Null if none qualify. */
    @Nullable public static ToolDef pick(class_5819 rng, int missionGrade,
                                         ToolDef.Source source) {
        int[] w = tierWeights(missionGrade);
        int total = 0; for (int x : w) total += x;
        // A weight array summing to zero or less gives no tier and no tool.
        if (total <= 0) return null;
        int roll = rng.method_43048(total), tier = 1;
        // Walks the weights, subtracting each one until the roll falls inside a band; for grade 4,
        // {30,65,5} with roll 50 gives 50≥30, then 20<65, so tier 2. A zero weight is never
        // chosen, since the roll is never negative.
        for (int i = 0; i < w.length; i++) { if (roll < w[i]) { tier = i + 1; break; } roll -= w[i]; }
        List<ToolDef> pool = byTier(tier, source);
        // An empty pool yields null without trying another tier.
        return pool.isEmpty() ? null : pool.get(rng.method_43048(pool.size()));
    }

    /** A tool's trade price: {@link ToolDef#price()} scaled by the stack's quality, the
     *  factor clamped to 0.8–1.3. */
    public static long priceOf(class_1799 stack) {
        ToolDef d = ToolStack.def(stack);
        if (d == null) return 0;
        // Quality maps linearly onto the factor, so quality 1.0 gives 0.8 + 0.1/0.2·0.5 = 1.05,
        // and a price of 300000 becomes 315000; quality 1.2 gives 1.55, which is clamped to 1.3.
        float q = 0.8f + (ToolStack.quality(stack) - 0.9f) / 0.2f * 0.5f;   // 0.9→0.8, 1.1→1.3
        return Math.max(0, Math.round(d.price() * Math.max(0.8f, Math.min(1.3f, q))));
    }
}

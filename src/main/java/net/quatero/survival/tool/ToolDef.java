package net.quatero.survival.tool;

import java.util.EnumSet;
import java.util.Set;

/** The definition of one curse tool: its stats, style, price and sources. */
public record ToolDef(
    String id,
    int tier,
    int grade,                // the tool's grade; 6 and above is special
    Style style,
    float damage,             // the total attack damage
    float speed,              // the total attack speed
    int durability,           // 0 = never wears (the rope)
    double reachAdd,
    double halfAngle,
    int maxTargets,
    int skillCd,              // 0 = no skill
    long price,
    Set<Source> sources,
    int sheen,
    String canon
) {
    /** Each style names its own set of animation clips. */
    public enum Style { BLADE("blade"), HEAVY("heavy"), POLE("pole"), WHIP("whip");
        public final String key;
        Style(String key) { this.key = key; }
        /**
         * For example, HEAVY with clip(2) gives "combat:tool_heavy_2".
         */
        public String clip(int i) { return "combat:tool_" + key + "_" + i; }
    }

    /** Where a tool can come from. */
    public enum Source { CRAFT, MISSION, BOSS, MARKET, NAMED }

    /** The given sources as a set; empty for no arguments. */
    public static Set<Source> of(Source... s) { return s.length == 0 ? EnumSet.noneOf(Source.class) : EnumSet.of(s[0], s); }

    /**
     * Every tier-3 tool in BATCH1 has grade 6, so all of them are special().
     */
    public boolean special() { return grade >= 6; }
    /**
     * A skillCd of 0 or below disables the right-click skill in CursedToolItem.
     */
    public boolean hasSkill() { return skillCd > 0; }
    /**
     * A durability of 0 or below means the tool takes no wear. Its item bar then shows the rope
     * count instead.
     */
    public boolean damageable() { return durability > 0; }

    /** The grade lock, read off the tier from {@link ToolConfig}. */
    public int gradeLock() { return ToolConfig.lockFor(tier); }
}

package net.quatero.survival.tool;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_3532;
import net.minecraft.class_5819;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for a cursed-tool stack's {@code quatero_tool} NBT: the rolled
 * variance multipliers and {@link Affix}, care level, source, uid, rope
 * spools and stored charge, plus the fighting numbers derived from them.
 *
 * <p>{@link #roll} stamps three variance multipliers (around 1) plus one
 * {@link Affix} onto a stack; {@link #rank} turns their mean into a 0..3
 * quality band. A {@code floor} passed to the roll lifts every multiplier.
 */
public final class ToolStack {
    public static final String KEY = "quatero_tool";
    public static final String SRC_CRAFT = "craft", SRC_MISSION = "mission",
            SRC_DROP = "drop", SRC_MARKET = "market", SRC_NAMED = "named",
            SRC_GIVE = "give";
    private ToolStack() {}

    @Nullable static class_2487 tag(class_1799 s) { return s.method_7941(KEY); }

    /** the {@link ToolDef} of THIS stack, inferred from its item. */
    public static @Nullable ToolDef def(class_1799 s) {
        return s.method_7909() instanceof CursedToolItem c ? c.def : null;
    }

    public static boolean isTool(class_1799 s) {
        return !s.method_7960() && s.method_7909() instanceof CursedToolItem;
    }

    public static boolean rolled(class_1799 s) {
        class_2487 t = tag(s); return t != null && t.method_10577("R");
    }

    // ---- rolled stats (a stack without a rolled tag reads 1.0) ----

    /** 0 = attack damage, 1 = attack speed, 2 = durability variance multiplier (~1). */
    public static float var(class_1799 s, int index) {
        class_2487 t = tag(s);
        if (t == null || !t.method_10577("R")) return 1f;
        var key = index == 0 ? "A" : index == 1 ? "S" : "D";
        return t.method_10545(key) ? t.method_10583(key) : 1f;
    }

    @Nullable public static Affix affix(class_1799 s) {
        class_2487 t = tag(s); return t == null ? null : Affix.byKey(t.method_10558("X"));
    }
    public static float affixValue(class_1799 s) {
        class_2487 t = tag(s); return t == null ? 0f : t.method_10583("XV");
    }
    public static float affix(class_1799 s, Affix want) {
        return affix(s) == want ? affixValue(s) : 0f;
    }

    public static int care(class_1799 s) {
        class_2487 t = tag(s);
        // Care is clamped on read too, so an out-of-range tag still reads 0..5.
        return t == null ? 0 : class_3532.method_15340(t.method_10550("C"), 0, 5);
    }
    public static void setCare(class_1799 s, int level) {
        s.method_7911(KEY).method_10569("C", class_3532.method_15340(level, 0, 5));
    }
    public static String source(class_1799 s) {
        class_2487 t = tag(s); return t == null ? "" : t.method_10558("O");
    }

    /** random id stamped by {@link #roll}; 0 = unstamped. */
    public static long uid(class_1799 s) {
        class_2487 t = tag(s); return t == null ? 0 : t.method_10537("U");
    }

    // ---- rope ----
    /** rope line (black_rope): spools remaining / the roll's count. */
    public static int ropes(class_1799 s) {
        class_2487 t = tag(s); return t == null ? 0 : Math.max(0, t.method_10550("N"));
    }
    public static int maxRopes(class_1799 s) {
        class_2487 t = tag(s); return t == null ? 0 : Math.max(0, t.method_10550("NM"));
    }
    public static void setRopes(class_1799 s, int n) {
        s.method_7911(KEY).method_10569("N", Math.max(0, n));
    }
    // ---- stored charge ----
    public static float stored(class_1799 s) {
        class_2487 t = tag(s); return t == null ? 0 : Math.max(0f, t.method_10583("I"));
    }
    public static void setStored(class_1799 s, float v) {
        // stored to one decimal
        s.method_7911(KEY).method_10548("I", Math.max(0f, Math.round(v * 10f) / 10f));
    }

    // ---- rolling ----

    /** one roll in [1-w, 1+w] (mean of two draws: tighter than uniform, so
     * extreme rolls stay rare). {@code floor} (capped at 1+w) is the least
     * result. */
    public static float rollVar(class_5819 r, float w, float floor) {
        // Each draw is in [0,1), and the mean of two gives a triangular spread peaking at 1. For
        // example, with w=0.1 and draws 0.2 and 0.6, the mean is 0.4, so v = 0.9 + 0.2·0.4 = 0.98.
        float v = 1f - w + 2f * w * ((r.method_43057() + r.method_43057()) * 0.5f);
        if (ToolBreak.on("variance")) v = 1f + w * 2.5f; // /toolbreak variance: every roll lands high
        // The result is rounded to two decimals. The floor is capped at 1+w, so with w=0.1 a floor
        // of 1.2 only guarantees 1.1. The /toolbreak value is not capped.
        return Math.max(Math.round(v * 100f) / 100f, Math.min(floor, 1f + w));
    }

    /** stamp rolled stats + affix onto {@code s} (an instance of {@code def}) */
    public static void roll(class_1799 s, ToolDef def, class_5819 r, String source, float floor) {
        // Rolling happens once per stack: a second call leaves every stat, the source and the uid
        // untouched.
        if (rolled(s)) return;
        class_2487 t = s.method_7911(KEY);
        // A negative config variance is treated as 0, so every multiplier reads exactly 1 and any
        // floor above 1 is cut to 1.
        float w = Math.max(0f, ToolConfig.C.variance);
        t.method_10548("A", rollVar(r, w, floor));
        t.method_10548("S", rollVar(r, w, floor));
        t.method_10548("D", rollVar(r, w, floor));
        Affix a = Affix.roll(r);
        t.method_10582("X", a.key);
        t.method_10548("XV", a.rollValue(r));
        // Care already on the stack is kept. Only a missing level is initialised.
        if (!t.method_10545("C")) t.method_10569("C", 0);
        // an existing source wins over a plain "give", so re-transfers keep
        // the tool's origin
        String prevO = t.method_10558("O");
        t.method_10582("O", source.equals(SRC_GIVE) && !prevO.isEmpty() ? prevO : source);
        long uid = r.method_43055(); // 0 is the unstamped sentinel
        // Remapping 0 to 1 keeps uid() > 0 for every rolled stack.
        t.method_10544("U", uid == 0 ? 1L : uid);
        if (!def.damageable() && def.id().equals("black_rope")) {
            // lengths 6..10, longer with a higher durability roll
            int len = 6 + Math.round(4f * class_3532.method_15363(
                    (t.method_10583("D") - (1f - w)) / Math.max(1e-4f, 2f * w), 0f, 1f));
            t.method_10569("N", len); t.method_10569("NM", len);
        }
        // R is set last. Until it exists, var() reads 1 for every index.
        t.method_10556("R", true);
    }

    /** a fresh rolled stack of {@code id}, or empty for an unknown id.
     * {@code floor} lifts the variance rolls as in {@link #roll}. */
    public static class_1799 create(String id, class_5819 r, String source, float floor) {
        CursedToolItem item = ToolCatalogue.item(id);
        if (item == null) return class_1799.field_8037;
        class_1799 s = new class_1799(item);
        roll(s, item.def, r, source, floor);
        return s;
    }

    /** re-spin just the affix of a tool. */
    public static void reroll(class_1799 s, class_5819 r) {
        // This creates the tag if it is missing but never sets R, so the variance factors of an
        // unrolled stack still read 1.
        class_2487 t = s.method_7911(KEY);
        Affix a = Affix.roll(r);
        t.method_10582("X", a.key); t.method_10548("XV", a.rollValue(r));
    }

    // ---- rank / quality ----

    /** overall quality = mean of the three rolled factors (~1.0 = standard). */
    public static float quality(class_1799 s) {
        return (var(s, 0) + var(s, 1) + var(s, 2)) / 3f;
    }

    /** 0 = rough .. 3 = excellent (three tight bands around the ~1.0 mean). */
    public static int rank(class_1799 s) {
        float q = quality(s);
        // A=1.05, S=1.02 and D=1.04 give a mean of about 1.037, which is rank 2.
        return q < 0.97f ? 0 : q < 1.03f ? 1 : q < 1.07f ? 2 : 3;
    }

    /**
     * a damageable tool is WORN once one more hit would break it; a rolled
     * black rope is worn once its spools are used up.
     */
    public static boolean worn(class_1799 s) {
        ToolDef def = def(s); if (def == null) return false;
        if (!def.damageable()) return def.id().equals("black_rope") && rolled(s) && ropes(s) <= 0;
        // A max damage of 0 means unbreakable, which is never worn. With max 250, a damage of 249
        // is worn.
        return s.method_7936() > 0 && s.method_7919() >= s.method_7936() - 1;
    }

    // ---- effective fighting numbers ----

    /** effective attack damage: base damage times the rolled factor, care
     * bonus and Sharp affix; halved while worn, never below 1. */
    public static float attackDamage(class_1799 s) {
        ToolDef d = def(s); if (d == null) return 1f;
        float cf = ToolBreak.on("care") ? 0f : care(s) * Math.max(0f, ToolConfig.C.carePerLevel);
        // Damage 6, A=1.1, care 2 and carePerLevel 0.05 give 6·1.1·1.1 = 7.26 with no Sharp.
        float dmg = d.damage() * var(s, 0) * (1f + cf) * (1f + affix(s, Affix.SHARP));
        if (worn(s)) dmg *= 0.5f; // worn: half strength
        return Math.max(1f, Math.round(dmg * 100f) / 100f);
    }

    /** effective attack speed (1.6 for a stack without a tool definition). */
    public static float attackSpeed(class_1799 s) {
        ToolDef d = def(s); if (d == null) return 1.6f;
        // Heavy costs 5% swing speed. The result is rounded to two decimals and never falls below
        // 0.2.
        return Math.max(0.2f, Math.round(d.speed() * var(s, 1) * (1f + affix(s, Affix.SWIFT))
                * (affix(s) == Affix.HEAVY ? 0.95f : 1f) * 100f) / 100f);
    }

    /** durability multiplier: the rolled factor, raised by Sturdy. */
    public static float durabilityMul(class_1799 s) {
        float sturdy = affix(s, Affix.STURDY);
        // Sturdy 0.25 gives D/0.75. The 0.2 divisor floor caps the boost at five times D.
        return var(s, 2) / Math.max(0.2f, 1f - sturdy);
    }

    /**
     * the fighting-bonus "value" of the tool vs a bare fist: more damage is
     * better, scaled by swing speed relative to 1.6. The exponent
     * {@code speedExp} sets how much credit speed gets.
     */
    public static float fightBonus(class_1799 s) {
        // Speed 0.8 with speedExp 0.5 gives (0.5)^0.5 ≈ 0.71, so damage 7 scores 6·0.71 ≈ 4.24. A
        // fist's 1 damage scores 0.
        double speedFactor = Math.pow(Math.max(0.2, attackSpeed(s) / 1.6), ToolConfig.C.speedExp);
        return (float) Math.max(0.0, (attackDamage(s) - 1f) * speedFactor);
    }
}

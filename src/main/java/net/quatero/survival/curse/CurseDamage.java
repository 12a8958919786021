package net.quatero.survival.curse;

import net.quatero.jujutsu.Techniques;
import net.quatero.survival.mission.Missions;
import net.quatero.survival.mission.Variants;
import net.quatero.survival.tool.ToolHooks;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_8103;
import net.minecraft.class_8111;

import org.jetbrains.annotations.Nullable;

/**
 * Damage policy against and from curse spirits.
 * Damage to curses without cursed energy is scaled by {@code mundaneVsCurse};
 * damage carrying cursed energy (see {@link #full(class_1282)}) bypasses the reduction.
 */
public final class CurseDamage {
    private CurseDamage() {
    }

    public static boolean isCurse(@Nullable class_1297 e) {
        return e != null && e.method_5864().method_20210(Curses.CURSES);
    }

    public static float modify(class_1309 victim, class_1282 src, float amount) {
        if (!(amount > 0.0F)) return amount;
        if (isCurse(victim) && !full(src)) amount *= Missions.CONFIG.mundaneVsCurse;
        if (victim instanceof CurseEntity c && c.variant() == Variants.HARD
                && !src.method_48789(class_8103.field_42242) && !ToolHooks.ignoresHardness(src)) {
            amount *= Math.max(0.0F, Missions.CONFIG.variantHardTaken);
        }
        if (src.method_5529() instanceof CurseEntity c && c.variant() == Variants.ARMED) {
            amount *= Math.max(0.0F, Missions.CONFIG.variantArmedDealt);
        }
        // one-shot 防止: 呪霊からプレイヤーへの1打上限（物語個体は別枠）
        if (victim instanceof class_1657 && isCurse(src.method_5529())) {
            amount = Math.min(amount, victim.method_6063()
                    * (src.method_5529() instanceof CurseEntity c && c.storyCap() ? Missions.CONFIG.storyHitCap
                            : Missions.CONFIG.curseHitCap));
        }
        return amount;
    }

    /**
     * Full curse power comes from the tagged damage types, a cursed-energy entity,
     * or a direct melee hit by an attacker with cursed energy or a cursed tool.
     */
    public static boolean full(class_1282 src) {
        if (src.method_48789(class_8103.field_42242) || src.method_48789(Curses.CURSED_ENERGY)) return true;
        class_1297 actual = src.method_5526(); // the direct entity; for projectiles this is the projectile itself
        if (actual != null && actual.method_5864().method_20210(Curses.CURSED_ENERGY_ENTITY)) return true;
        if (!(src.method_5529() instanceof class_1309 attacker) || actual != attacker || !melee(src)) return false;
        return hasCursedEnergy(attacker) || cursedTool(attacker.method_6047());
    }

    public static boolean melee(class_1282 src) {
        return src.method_49708(class_8111.field_42320) || src.method_49708(class_8111.field_42360)
                || src.method_49708(class_8111.field_42319);
    }

    /** Technique holders and curses carry their own cursed energy. */
    public static boolean hasCursedEnergy(class_1309 e) {
        return Techniques.of(e) != null || isCurse(e);
    }

    /**
     * Items tagged {@link Curses#CURSED_TOOLS} carry cursed energy; melee hits with them count as
     * full power through {@link #full(class_1282)}.
     */
    public static boolean cursedTool(class_1799 s) {
        return !s.method_7960() && s.method_31573(Curses.CURSED_TOOLS);
    }
}

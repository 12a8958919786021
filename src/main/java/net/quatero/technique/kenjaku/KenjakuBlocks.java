package net.quatero.technique.kenjaku;

import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.jujutsu.BlockCutter;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/** Block breaking for the Kenjaku technique. */
public final class KenjakuBlocks {

    private KenjakuBlocks() {}

    /** Style id for the block cutter. */
    public static final int STYLE = 60;

    /** Blocks the cutter treats at level 2 when the world level is 1. */
    public static final class_6862<class_2248> WOMB_SOFT = class_6862.method_40092(class_7924.field_41254, Quatero.id("womb_soft"));

    /** Total blocks broken. */
    public static int broken;

    /** Cutter level for this world: the mission level when set, otherwise the block rule. */
    static int level(class_3218 w) {
        return BlockCutter.MISSION_LEVEL.test(w) ? BlockCutter.MISSION_LEVEL_VALUE.getAsInt()
                : KenjakuModule.BLOCK_RULE.level(w);
    }

    /** Raises level 1 to 2 for WOMB_SOFT blocks unless the "soft" break flag is on. */
    static int levelFor(int lvl, class_2680 st) {
        if (KenjakuBreak.on("soft")) return lvl;
        return (lvl == 1 && st.method_26164(WOMB_SOFT)) ? 2 : lvl;
    }

    /** Breaks a flat disc of blocks of radius {@code rad} around {@code center}. Returns blocks broken. */
    static int breakDisc(class_3218 w, class_2338 center, double rad,
                         @Nullable class_3222 by) {
        var dust = new BlockCutter.Dust();
        int n = 0;
        // Scans a square of side 2r+1 and skips corners outside rad. rad 2.5 gives r 3 and keeps
        // offsets with dx²+dz² ≤ 6.25.
        int r = (int) Math.ceil(rad);
        int ml = level(w);
        UUID u = by == null ? null : by.method_5667();
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > rad * rad) continue;
                var p = center.method_10069(dx, 0, dz);
                int l = levelFor(ml, w.method_8320(p));
                // 60 is the same value as STYLE. Only cuts that report more than zero are counted.
                if (BlockCutter.cutOneAt(w.method_8503(), w, p, u, 60, l, 0, Integer.MAX_VALUE, dust) > 0) n++;
            }
        // The dust gathered over the whole disc is sent once, after the loop.
        dust.send();
        broken += n;
        return n;
    }
}

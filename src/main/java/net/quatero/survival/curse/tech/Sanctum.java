/*
 * Keeps a registry of cylindrical fields, each with a center, a radius and a god entity, and
 * answers whether a point or entity lies inside one. The block-break hook finds the non-ally field
 * around a broken block. Subject to a per-player rate gate, it then asks TatariMark to add a mark
 * attributed to that field's god. Each mark actually added increments blockMarks.
 */
package net.quatero.survival.curse.tech;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.quatero.survival.boss.BossCurse;
import net.quatero.survival.curse.CurseConfig;
import net.quatero.survival.curse.Curses;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_243;

import org.jetbrains.annotations.Nullable;

/**
 * 神域 — 土地神の領域（円柱）の内外判定と、領域内での破壊に祟りの「印」を打つ部品。
 *
 * 領域そのものは外部が {@link Field} として登録し、ここは位置の照会と印の付与だけを担う。
 */
public final class Sanctum {

    private Sanctum() {}

    /** 円柱の中心から上下への幅。半径は {@link Field#radius()} が決める。 */
    public static final double HALF_HEIGHT = 10.0;

    /**
     * 領域の読み取り専用クエリ。Sanctum はこれを「見る」だけ。
     */
    public interface Field {
        @Nullable
        class_243 center();

        double radius();

        class_1309 god();

        /** 味方側の領域か（ブロック破壊で印は打たない） */
        boolean ally();
    }

    /**
     * Backed by a WeakHashMap, so a Field is held only weakly and can drop out without close once
     * nothing else references it; iteration order is unspecified, so when fields overlap, at
     * returns whichever matching field comes first.
     */
    private static final Set<Field> FIELDS = Collections.newSetFromMap(new WeakHashMap<>());

    public static void open(Field f) {
        FIELDS.add(f);
    }

    public static void close(Field f) {
        FIELDS.remove(f);
    }

    /**
     * Cylinder test: the horizontal squared distance is compared against radius squared, and the
     * vertical offset against HALF_HEIGHT; for center (0,64,0) and radius 8, the point (6,70,5)
     * gives 36+25=61 ≤ 64 and |6| ≤ 10 so it is inside, while (6,75,6) gives 72 > 64 so it is
     * outside.
     */
    public static boolean inside(Field f, class_243 p) {
        class_243 c = f.center();
        if (c == null) return false;
        double dx = p.field_1352 - c.field_1352, dz = p.field_1350 - c.field_1350;
        return (dx * dx + dz * dz) <= f.radius() * f.radius()
            && Math.abs(p.field_1351 - c.field_1351) <= HALF_HEIGHT;
    }

    public static boolean inside(Field f, class_1297 e) {
        return inside(f, e.method_19538());
    }

    /** 指定世界の、指定座標を含む領域を返す（なければ null）。wild=true では味方の領域を除外する。 */
    @Nullable
    public static Field at(class_1937 world, class_243 p, boolean wild) {
        // A field is skipped when its god is null, not alive, removed or in another world, so a
        // stale registration never matches even before close is called.
        for (Field f : FIELDS) {
            class_1309 god = f.god();
            // 神が死んだ・消えた領域は、結界側の後始末がまだでも無視する。
            if (god == null || !god.method_5805() || god.method_31481()
                    || god.method_37908() != world
                    || (wild && f.ally())) continue;
            if (inside(f, p)) return f;
        }
        return null;
    }

    // ===================== 印 =====================

    /** ブロック破壊で打たれた印の数。 */
    public static int blockMarks;

    /**
     * 領域内（味方の領域を除く）でのブロック破壊に印を打つ。
     * クリエイティブ・観戦者は対象外。
     */
    public static void init() {
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, be) -> {
            // Returns before any field lookup when the world's field_9236 flag is set or either
            // player check holds.
            if (world.field_9236 || player.method_7337() || player.method_7325()) return;
            Field f = at(world, class_243.method_24953(pos), true);
            if (f == null) return;
            // 同じプレイヤーの破壊による印は markBlockEvery tick に一度まで。
            if (!TatariMark.gate(player, "block", Curses.CONFIG.landGod.markBlockEvery)) return;
            if (TatariMark.add(player, f.god(), fallTicks(f.god()), "block")) blockMarks++;
        });
    }

    /** 第2段階以降で主のいないボスの印は、別の陥落時間を使う。 */
    public static int fallTicks(@Nullable class_1309 god) {
        CurseConfig.LandGod c = Curses.CONFIG.landGod;
        // A null god or one that is not a BossCurse falls to markFallTicks; stage is compared
        // against 1, so stage 0 keeps the normal delay.
        return god instanceof BossCurse d && d.stage() >= 1 && !d.owned()
            ? c.markFallTicks2 : c.markFallTicks;
    }
}

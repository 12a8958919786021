/*
 * Sells fixed goods and paid board rerolls to players through a terminal. `buy` and `reroll` both
 * start with `closed()` for conditions that do not depend on the item. Each then checks its own
 * conditions, withdraws from `Bank` before granting anything, and reports every outcome through
 * `done()`, which plays an accept or refuse sound and calls `MissionNet.shop`.
 */
package net.quatero.survival;

import java.util.List;
import java.util.Locale;

import net.quatero.Quatero;
import net.quatero.survival.mission.Board;
import net.quatero.survival.mission.MissionNet;
import net.quatero.survival.mission.Missions;
import net.quatero.survival.mission.Plots;
import net.quatero.survival.mission.Terminal;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/** 端末から使う商店（メニュー式）。 */
public final class Shop {

    private Shop() {}

    /** 商品。{@code minGrade} 未満の資格ランクでは買えない。 */
    public record Good(String id, class_1792 item, int count, long price, int minGrade) {
        /**
         * A new stack is built on every call, so the shared `GOODS` entries never hand out the
         * same stack twice.
         */
        public class_1799 stack() { return new class_1799(item, count); }
    }

    /** 商品リスト。 */
    public static final List<Good> GOODS = List.of(
        new Good("bread", class_1802.field_8229, 8, 1000L, 0),
        new Good("torch", class_1802.field_8810, 16, 800L, 0),
        new Good("arrow", class_1802.field_8107, 16, 1600L, 0),
        new Good("iron_helmet", class_1802.field_8743, 1, 10_000L, 0),
        new Good("iron_chestplate", class_1802.field_8523, 1, 16_000L, 0),
        new Good("iron_leggings", class_1802.field_8396, 1, 14_000L, 0),
        new Good("iron_boots", class_1802.field_8660, 1, 8_000L, 0),
        new Good("iron_sword", class_1802.field_8371, 1, 7_000L, 0),
        new Good("blood_pack_empty", class_7923.field_41178.method_10223(Quatero.id("blood_pack_empty")),
                 4, 600L, 0),
        new Good("diamond_helmet", class_1802.field_8805, 1, 1000L * 100L, 3),
        new Good("diamond_chestplate", class_1802.field_8058, 1, 1000L * 160L, 3),
        new Good("diamond_leggings", class_1802.field_8348, 1, 1000L * 140L, 3),
        new Good("diamond_boots", class_1802.field_8285, 1, 1000L * 80L, 3),
        new Good("diamond_sword", class_1802.field_8802, 1, 1000L * 45L, 3)
    );

    /** 受付の結果。OK 以外は拒否理由。 */
    public enum Result {
        OK,
        OFF,
        NOT_AWAKENED,
        DEAD,
        MISSION,
        NO_TERMINAL,
        UNKNOWN,       // 棚にない id
        GRADE,
        POOR,
        NOT_ADMITTED,  // 未承認
        NOTHING;       // 引き直せない
        /** 拒否メッセージの翻訳キー。 */
        public String key() { return "msn.quatero.shop.refuse." + name().toLowerCase(Locale.ROOT); }
        public boolean ok() { return this == OK; }
    }

    @Nullable
    public static Good find(String id) {
        for (Good g : GOODS) if (g.id().equals(id)) return g;
        return null;
    }

    /** 商品の倍率後の値段。 */
    public static long price(Good g) { return scaled(g.price()); }
    /** 基準値段の倍率後の値段。 */
    public static long price(long base) { return scaled(base); }
    /** 倍率を掛け、0 以上 9E18 以下に収める。 */
    static long scaled(long base) {
        // Negative bases and multipliers count as 0, and the product is capped at 9E18 before
        // rounding so it fits in a long. Example: base 1000 with `priceMul` 1.5 gives 1500.
        return Math.max(0L, Math.round(Math.min((double) Math.max(0L, base) * Math.max(0f, Missions.CONFIG.priceMul), 9.0E18)));
    }

    // ---- 入店条件（商品に依らない条件）--------------------------------

    /** 商品に依らない受付可否。 */
    public static Result closed(class_3222 p) {
        // Checks run in a fixed order and the first failure wins, so a dead player outside an
        // active server gets OFF, not DEAD.
        if (!Missions.active(p.method_5682())) return Result.OFF;
        if (!p.method_5805()) return Result.DEAD;
        // Refused while the player belongs to a mission group or is in the `Plots.WORLD`
        // dimension.
        if (Missions.memberOf(p.method_5667()) != null || p.method_51469().method_27983() == Plots.WORLD)
            return Result.MISSION;
        Progress pg = Terminal.progress(p);
        if (pg == null || !Terminal.awakened(p, pg)) return Result.NOT_AWAKENED;
        if (!Terminal.has(p)) return Result.NO_TERMINAL;
        return Result.OK;
    }

    // ---- 購入 ----------------------------------------------------------------

    public static Result gate(Good g, int grade, long price, long balance) {
        // The grade is checked before money, so a poor, under-ranked player sees GRADE. A grade of
        // -1 fails even minGrade 0 goods.
        if (grade < g.minGrade()) return Result.GRADE;
        if (balance < price) return Result.POOR;
        return Result.OK;
    }

    /** 購入。結果は効果音と {@code MissionNet.shop} で知らせる。 */
    public static Result buy(class_3222 p, String id) {
        Result closed = closed(p);
        if (!closed.ok()) return done(p, closed, id);

        // Looked up after `closed()`, so store-wide refusals take priority over an unknown id.
        Good g = find(id);
        if (g == null) return done(p, Result.UNKNOWN, id);

        Progress pg = Terminal.progress(p);
        // The price is computed once, so the amount checked in `gate` is exactly the amount
        // withdrawn.
        long price = price(g);
        Result can = gate(g, Board.grade(pg), price, Bank.balance(p.method_5682(), p.method_5667()));
        if (!can.ok()) return done(p, can, id);

        // The withdrawal can still fail after `gate` passed; the item is added only once it
        // succeeds.
        if (!Bank.withdraw(p.method_5682(), p.method_5667(), price, "shop:" + g.id()))
            return done(p, Result.POOR, id);

        p.method_31548().method_7398(g.stack());
        Quatero.LOG.info("{} が店で {} を買った（{} 円）", p.method_5477().getString(), g.id(), price);
        return done(p, Result.OK, id);
    }

    /** 掲示板の引き直し（{@code Board.reroll}）。 */
    public static Result reroll(class_3222 p) {
        Result closed = closed(p);
        if (!closed.ok()) return done(p, closed, "");
        Progress pg = Terminal.progress(p);
        // Refreshes the board before any check so admission and reroll limits reflect its current
        // state.
        Board.refresh(p, pg, false);
        if (!pg.admitted) return done(p, Result.NOT_ADMITTED, "");
        if (!Board.canReroll(pg)) return done(p, Result.NOTHING, "");

        // Read before `Board.reroll` changes `pg`, while the log line after it prints `rr` as it
        // is after the reroll.
        long price = Board.rerollPrice(pg);
        if (!Bank.withdraw(p.method_5682(), p.method_5667(), price, "reroll"))
            return done(p, Result.POOR, "");
        Board.reroll(p, pg);
        Quatero.LOG.info("{} が板を引き直した（{} 円・今日 {} 回目）", p.method_5477().getString(), price, pg.rr);
        // Pushes the new board to the client before reporting success.
        MissionNet.sendBoard(p, pg);
        return done(p, Result.OK, "reroll");
    }

    private static Result done(class_3222 p, Result r, String arg) {
        // Volume 0.6 and pitch 1.0; the sound is chosen only by `r.ok()`, and `arg` is passed on
        // to `MissionNet.shop` unchanged.
        p.method_17356(r.ok() ? Terminal.S_ACCEPT : Terminal.S_REFUSE,
                class_3419.field_15248, 0.6F, 1.0F);
        MissionNet.shop(p, r, arg);
        return r;
    }
}

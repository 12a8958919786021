/*
 * Prices and performs four paid services on one inventory stack: rerolling its traits, raising its
 * care level, fully repairing it, and buying nails for the kugi hammer. act is the entry point.
 * act0 checks the config switch, Shop.closed, that the slot holds a tool whose uid matches the one
 * the client sent, and the grade lock, then reads the balance and dispatches on the service name.
 * Each price method returns -1 when the service does not apply, which act0 reports as NOTHING.
 * Money is withdrawn before the stack is changed, so a failed withdrawal leaves it untouched. act
 * then plays an accept or refuse sound and sends the list back.
 */
package net.quatero.survival.tool;

import net.quatero.Quatero;
import net.quatero.survival.Bank;
import net.quatero.survival.Shop;
import net.quatero.survival.mission.Board;
import net.quatero.survival.mission.Grade;
import net.quatero.survival.mission.Terminal;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

/**
 * The Board's tool counter: care, reroll, repair and nails for a
 * held tool, paid from the bank.
 */
public final class ToolShop {

    private ToolShop() {
    }

    public static final String CARE = "care";
    public static final String REROLL = "reroll";
    public static final String REPAIR = "repair";
    public static final String NAILS = "nails";

    /**
     * Counts of completed services, raised only after a withdrawal succeeds.
     */
    public static int cares = 0;
    public static int rerolls = 0;
    public static int repairs = 0;
    public static int nailBuys = 0;

    /** Nail price for a kugi hammer; -1 for any other stack. */
    public static long nailPrice(class_1799 st) {
        ToolDef d = ToolStack.def(st);
        if (d == null || !d.id().equals("kugi_hammer")) return -1L;
        // A negative configured price is floored at 0 before Shop.price adjusts it.
        return Shop.price(Math.max(0L, ToolConfig.C.nailPrice));
    }

    public static long carePrice(class_1799 st) {
        ToolDef d = ToolStack.def(st);
        int lv = ToolStack.care(st);
        // Care stops at 5: level 4 still has a price, while level 5 returns -1 and act0 answers
        // NOTHING.
        if (d == null || lv >= 5) return -1L;
        // The per-level base from carePrice is scaled by the tier multiplier and rounded. For
        // example, a base of 20 000 with multiplier 1.5 gives 30 000 before Shop.price.
        return Shop.price(Math.round(
                Grade.at(ToolConfig.C.carePrice, lv, 20_000L)
                        * ToolConfig.tierMul(d.tier())));
    }

    public static long rerollPrice(class_1799 st) {
        ToolDef d = ToolStack.def(st);
        if (d == null) return -1L;
        return Shop.price(Math.round(ToolConfig.C.rerollPrice
                * ToolConfig.tierMul(d.tier())));
    }

    public static long repairPrice(class_1799 st) {
        ToolDef d = ToolStack.def(st);
        if (d == null || !d.damageable()) return -1L;
        // An undamaged tool is priced 0, which act0 treats as nothing to repair, so it is never
        // charged.
        if (st.method_7919() <= 0) return 0L;
        // Max durability is floored at 1 so the division never divides by zero. For example, 50
        // damage of 200 gives 0.25; repairPrice 1000 at multiplier 2 then gives 500, raised to
        // repairMin if that is lower.
        double frac = (double) st.method_7919() / Math.max(1, st.method_7936());
        return Shop.price(Math.max(ToolConfig.C.repairMin, Math.round(
                ToolConfig.C.repairPrice * ToolConfig.tierMul(d.tier()) * frac)));
    }

    // --- actions ---

    static int shards(class_3222 sp) {
        // Sums object-shard counts over every inventory slot; act0 compares this with the shard
        // cost before anything is taken.
        int n = 0;
        for (int i = 0; i < sp.method_31548().method_5439(); i++) {
            class_1799 s = sp.method_31548().method_5438(i);
            if (s.method_31574(Tools.OBJECT_SHARD)) n += s.method_7947();
        }
        return n;
    }

    static void takeShards(class_3222 sp, int n) {
        // Takes from slots in order until n is met. act0 checks shards first, so the loop does not
        // run out of shards partway.
        for (int i = 0; i < sp.method_31548().method_5439() && n > 0; i++) {
            class_1799 s = sp.method_31548().method_5438(i);
            if (!s.method_31574(Tools.OBJECT_SHARD)) continue;
            int t = Math.min(n, s.method_7947());
            s.method_7934(t);
            n -= t;
        }
    }

    public static boolean unlocked(int grade, ToolDef d) {
        // With the ToolBreak lock switch on, every tool counts as unlocked regardless of grade.
        return ToolBreak.on("lock") || grade >= d.gradeLock();
    }

    static class_1799 at(class_3222 sp, int slot) {
        // Slot 40 reads the first entry of field_7544, and 0 up to the size of field_7547 indexes
        // that list. Any other slot yields the empty stack.
        if (slot == 40) return sp.method_31548().field_7544.get(0);
        if (slot >= 0 && slot < sp.method_31548().field_7547.size())
            return sp.method_31548().field_7547.get(slot);
        return class_1799.field_8037;
    }

    public static Shop.Result act(class_3222 sp, String which, int slot, long uid) {
        Shop.Result res = act0(sp, which, slot, uid);
        // The sound follows res.ok(), so every refusal, including OFF and GRADE, plays the refuse
        // sound.
        sp.method_17356(res.ok() ? Terminal.S_ACCEPT : Terminal.S_REFUSE,
                class_3419.field_15248, 0.6f, 1.0f);
        // The list is sent back for every result, so the client refreshes even after a refusal.
        ToolNet.sendList(sp, res, which);
        return res;
    }

    static Shop.Result act0(class_3222 sp, String which, int slot, long uid) {
        if (!ToolConfig.C.enabled) return Shop.Result.OFF;
        Shop.Result oc = Shop.closed(sp);
        if (!oc.ok()) return oc;
        class_1799 st = at(sp, slot);
        ToolDef d = ToolStack.def(st);
        // The uid check confirms the slot still holds the tool the client chose; a swapped stack
        // gives UNKNOWN.
        if (d == null || ToolStack.uid(st) != uid) return Shop.Result.UNKNOWN;
        if (!unlocked(Board.grade(Terminal.progress(sp)), d))
            return Shop.Result.GRADE;
        // The balance is read once before the switch. Each branch still checks withdraw's result
        // and reports false as POOR.
        long bal = Bank.balance(sp.method_5682(), sp.method_5667());
        switch (which) {
            case REROLL -> {
                // With the reroll switch on, the service costs neither money nor shards.
                boolean free = ToolBreak.on("reroll");
                long price = free ? 0L : rerollPrice(st);
                int n = free ? 0 : Math.max(0, ToolConfig.C.rerollShards);
                // Shards are checked before money, so a player short of both gets NOTHING rather
                // than POOR.
                if (shards(sp) < n) return Shop.Result.NOTHING;
                if (bal < price) return Shop.Result.POOR;
                if (!Bank.withdraw(sp.method_5682(), sp.method_5667(), price,
                        "tool:reroll:" + d.id())) return Shop.Result.POOR;
                // Shards are taken only after the payment has gone through.
                takeShards(sp, n);
                ToolStack.reroll(st, sp.method_6051());
                rerolls++;
                Quatero.LOG.info("{} が {} の癖を引き直した（{} 円・欠片 {}）→ {}",
                        sp.method_5477().getString(), d.id(), price, n,
                        ToolStack.affix(st));
                return Shop.Result.OK;
            }
            case CARE -> {
                long price = carePrice(st);
                if (price < 0) return Shop.Result.NOTHING;
                if (bal < price) return Shop.Result.POOR;
                if (!Bank.withdraw(sp.method_5682(), sp.method_5667(), price,
                        "tool:care:" + d.id())) return Shop.Result.POOR;
                // The new level is written only after payment, and carePrice has already ruled out
                // going past 5.
                ToolStack.setCare(st, ToolStack.care(st) + 1);
                cares++;
                Quatero.LOG.info("{} が {} を手入れした（+{}・{} 円）",
                        sp.method_5477().getString(), d.id(),
                        ToolStack.care(st), price);
                return Shop.Result.OK;
            }
            case REPAIR -> {
                long price = repairPrice(st);
                // Using <= covers both cases: not repairable (-1) and undamaged (0).
                if (price <= 0) return Shop.Result.NOTHING;
                if (bal < price) return Shop.Result.POOR;
                if (!Bank.withdraw(sp.method_5682(), sp.method_5667(), price,
                        "tool:repair:" + d.id())) return Shop.Result.POOR;
                st.method_7974(0);
                repairs++;
                return Shop.Result.OK;
            }
            case NAILS -> {
                long price = nailPrice(st);
                // A non-positive nailCount refuses before any money is withdrawn.
                if (price < 0 || ToolConfig.C.nailCount <= 0) return Shop.Result.NOTHING;
                if (bal < price) return Shop.Result.POOR;
                if (!Bank.withdraw(sp.method_5682(), sp.method_5667(), price, "tool:nails"))
                    return Shop.Result.POOR;
                sp.method_31548().method_7398(new class_1799(
                        Tools.NAIL_ITEM, ToolConfig.C.nailCount));
                nailBuys++;
                Quatero.LOG.info("{} が釘を {} 本買った（{} 円）",
                        sp.method_5477().getString(), ToolConfig.C.nailCount, price);
                return Shop.Result.OK;
            }
            default -> { return Shop.Result.UNKNOWN; }
        }
    }

}

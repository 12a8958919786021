/*
 * Manages the borrowed katana: finding it in a player's inventory, gating blade casts, drawing it
 * into the main hand, re-summoning it, and cracking or breaking it. When a stored blade must be
 * drawn, ensure begins a DRAW cast and returns false; tickDraw later swaps the blade into the
 * hand. crack accumulates cracks in CopyData and hands off to breakNow at the configured maximum.
 * respawn and breakNow both reset cracks and set katanaWait, which blocks new summons while
 * positive.
 */
package net.quatero.technique.okkotsu;

import net.quatero.combat.FightMode;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

/**
 * The borrowed katana itself: drawing, re-summoning, cracking, breaking, giving.
 */
public final class Katana {
    private Katana() {}

    /** A katana is held in the main hand. */
    public static boolean inHand(class_1309 e) {
        return isKatana(e.method_6047());
    }

    /** Slot index of a blade anywhere in the player's inventory, else -1. */
    static int slotOf(class_1657 p) {
        var inv = p.method_31548();
        // Scans from slot 0 upward and returns the first match, so with several blades only the
        // lowest slot is reported.
        for (int i = 0; i < inv.method_5439(); i++) if (isKatana(inv.method_5438(i))) return i;
        return -1;
    }

    /**
     * Non-players get a blade only when their main hand is empty; players get one added to the
     * inventory when none is found, and only that branch counts toward given.
     */
    static void giveIfMissing(class_1309 e) {
        if (e instanceof class_1657 p) {
            if (slotOf(p) < 0) { p.method_31548().method_7398(new class_1799(OkkotsuModule.KATANA)); given++; }
        } else if (e.method_6047().method_7960()) {
            e.method_6122(class_1268.field_5808, new class_1799(OkkotsuModule.KATANA));
        }
    }

    /**
     * Blade-cast gate: true with a blade in hand; in fight mode a stored blade is
     * only shown; otherwise a stored blade starts a draw, or a new one is summoned.
     */
    static boolean ensure(class_1309 caster, CopyTechnique.State st) {
        // Only the in-hand case and the fight-mode shown case return true; every draw or summon
        // path returns false so the current cast does not proceed.
        if (inHand(caster)) return true;
        if (FightMode.on(caster)) {
            if (!FightMode.toolsInFight(caster)) { CopyTechnique.deny(caster, "copy_fight_mode"); return false; }
            if (caster instanceof class_1657 p && slotOf(p) >= 0) {
                CopyTechnique.showBlade(caster, st); fightDraws++; return true;
            }
            st.rHeld = false;
            if (CopyTechnique.data(caster).katanaWait > 0) { CopyTechnique.deny(caster, "copy_no_katana"); return false; }
            respawn(caster); fightRefused++; return false;
        }
        CopyData cd = CopyTechnique.data(caster);
        if (caster instanceof class_1657 p) {
            int slot = slotOf(p);
            if (slot >= 0) {
                // The draw runs as its own cast; tickDraw looks the slot up again with slotOf
                // rather than reading targetId.
                CopyTechnique.begin(caster, st, CopyTechnique.Cast.DRAW, false, 0);
                st.targetId = slot;
                CopyTechnique.anim(caster, "copy:draw");
                CopyNet.fx(caster, CopyNet.FX_SLASH, b -> { b.writeByte(7); b.writeFloat(0f); CopyNet.dir(b, caster.method_5720()); });
                caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(), caster.method_23321(),
                        CopySounds.DRAW, class_3419.field_15248, 0.9f, 1f);
                draws++;
                return false;
            }
        }
        if (cd.katanaWait > 0) { CopyTechnique.deny(caster, "copy_no_katana"); return false; }
        respawn(caster);
        return false;
    }

    /** Draw beat done: bring the blade into MAIN hand, put the swapped gear back. */
    static void tickDraw(class_1309 caster, CopyTechnique.State st) {
        // Nothing happens until the cast timer reaches DRAW_END; then the swap, finish and any
        // queued slash all run in one tick.
        if (st.t < CopyTechnique.DRAW_END) return;
        if (caster instanceof class_1657 p && !inHand(p)) {
            int slot = slotOf(p);
            if (slot >= 0) {
                class_1661 inv = p.method_31548();
                class_1799 first = inv.method_5438(slot);
                // the real main-hand item takes the blade's slot
                inv.method_5447(slot, FightMode.realStack(p, class_1268.field_5808));
                p.method_6122(class_1268.field_5808, first);
                if (p instanceof class_3222 sp) sp.field_7512.method_7623();
            }
        }
        CopyTechnique.finish(caster, st);
        // A slash requested during the draw fires once the blade is in hand; the flag is cleared
        // first so it fires only once.
        if (st.rAfterDraw) { st.rAfterDraw = false; Slash.issen(caster, st); }
    }

    static void respawn(class_1309 caster) {
        CopyData cd = CopyTechnique.data(caster);
        cd.katanaWait = CopyTechnique.full(caster) ? cfg().katanaRespawnTicksFull : cfg().katanaRespawnTicks;
        cd.cracks = 0;

        class_1799 blade = new class_1799(OkkotsuModule.KATANA);
        if (caster instanceof class_1657 p) {
            // Outside fight mode, a player with an empty real main hand gets the blade there;
            // otherwise it goes into the inventory, so an existing main-hand item is never
            // replaced.
            if (!FightMode.on(p) && FightMode.realStack(p, class_1268.field_5808).method_7960())
                p.method_6122(class_1268.field_5808, blade);
            else p.method_31548().method_7398(blade);
        } else caster.method_6122(class_1268.field_5808, blade);
        given++;

        RikaEntity r = CopyTechnique.rika(caster);
        if (r != null) CopyNet.fx(r, CopyNet.FX_RIKA, b -> b.writeByte(6));
        CopyNet.fx(caster, CopyNet.FX_KATANA, b -> { b.writeByte(2); b.method_10804(0); });
        if (caster instanceof class_3222 sp) sp.method_7353(class_2561.method_43471("message.quatero.copy.katana_new"), true);
    }

    /** Adds n cracks to the blade; it breaks once the configured maximum is reached. */
    static void crack(class_1309 caster, int n) {
        // Zero or negative amounts, or an active crack switch in CopyBreak, leave the blade
        // untouched.
        if (n <= 0 || CopyBreak.on("crack")) return;
        CopyData cd = CopyTechnique.data(caster);
        cd.cracks += n;
        int cr = cd.cracks;
        // Example: with a maximum of 3 and two cracks stored, crack(caster, 1) reaches 3 and
        // breaks the blade. Below the maximum, pitch rises 0.05 per crack, so two cracks play at
        // 1.0.
        if (cr >= cfg().katanaCracksMax) { breakNow(caster); return; }
        CopyNet.fx(caster, CopyNet.FX_KATANA, b -> { b.writeByte(0); b.method_10804(cr); });
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(), caster.method_23321(),
                CopySounds.KATANA_CRACK, class_3419.field_15248, 0.8f, 0.9f + 0.05f * cr);
    }

    static void breakNow(class_1309 caster) {
        CopyData cd = CopyTechnique.data(caster);
        cd.cracks = 0;
        cd.katanaWait = CopyTechnique.full(caster) ? cfg().katanaRespawnTicksFull : cfg().katanaRespawnTicks;

        // a player whose real main-hand item is not the blade only shows it; break the stored one instead
        boolean handled = !(caster instanceof class_1657 p
                && !Katana.isKatana(FightMode.realStack(p, class_1268.field_5808)));
        // Non-players, and players whose real main-hand item is a blade, have the main hand
        // emptied; any other player instead loses the first blade found in the inventory.
        if (inHand(caster) && handled) caster.method_6122(class_1268.field_5808, class_1799.field_8037);
        else if (caster instanceof class_1657 p) {
            int slot = slotOf(p);
            if (slot >= 0) p.method_31548().method_5447(slot, class_1799.field_8037);
        }
        breaks++;
        CopyNet.fx(caster, CopyNet.FX_KATANA, b -> { b.writeByte(1); b.method_10804(0); });
        CopyTechnique.anim(caster, "copy:katana_break");
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(), caster.method_23321(),
                CopySounds.KATANA_BREAK, class_3419.field_15248, 1.2f, 1f);
        if (caster instanceof class_3222 sp) sp.method_7353(class_2561.method_43471("message.quatero.copy.katana_broke"), true);
    }

    public static class_1799 stackOf(class_1657 p) {
        int slot = slotOf(p);
        return slot < 0 ? class_1799.field_8037 : p.method_31548().method_5438(slot);
    }

    public static boolean isKatana(class_1799 s) {
        return !s.method_7960() && s.method_31574(OkkotsuModule.KATANA);
    }

    static CopyConfig cfg() {
        return OkkotsuModule.CONFIG;
    }

    /**
     * Incremented by the methods above and never reset in this class.
     */
    public static int breaks, given, draws, fightDraws, fightRefused;
}

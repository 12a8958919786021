package net.quatero.combat.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.quatero.client.ClientBreak;
import net.quatero.client.QuateroClient;
import net.quatero.mixin.client.KeyBindingAccess;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3675;

/**
 * ONE KEY, MANY BINDINGS.
 *
 * When several bindings share one physical key, a press is fanned out to every
 * one of them ({@link #press}/{@link #set}). In fight mode, when one of them is
 * a fight key, vanilla bindings and our own non-fight bindings yield to it
 * ({@link #yields}); hotbar slots sharing a fight key are {@link #shadowed}.
 */
@Environment(EnvType.CLIENT)
public final class KeyShare {

    private KeyShare() {}

    // -------- owned sets -------------------------------------------------------

    /** Quatero's own keybinds — the ones that carry fighting. */
    public static boolean fightKey(class_304 b) {
        // Must list the same bindings as the array in shadowed(). A null b, or a binding field
        // that is still null, never matches.
        return b != null && (b == QuateroClient.DOMAIN
                || b == QuateroClient.BALL
                || b == QuateroClient.SHUTTER
                || b == QuateroClient.PSEUDO
                || b == QuateroClient.RULES
                || b == QuateroClient.RCT_KEY
                || b == QuateroClient.WARD_KEY
                || b == QuateroClient.TOOL_KEY
                || b == CombatClient.DODGE
                || b == FightModeClient.TOGGLE);
    }

    /** Movement, jump, sneak, sprint, attack and use: never yield, whatever
     *  shares their key. */
    static boolean keeps(class_315 o, class_304 b) {
        return b == o.field_1894 || b == o.field_1881 || b == o.field_1913
                || b == o.field_1849 || b == o.field_1903
                || b == o.field_1832 || b == o.field_1867
                || b == o.field_1886 || b == o.field_1904;
    }

    /** A vanilla binding: one of the listed game keys, the kept ones, or a hotbar slot. */
    static boolean vanilla(class_315 o, class_304 b) {
        boolean vanillaKey = b == o.field_1822 || b == o.field_1831 || b == o.field_1869
                || b == o.field_1871 || b == o.field_1890 || b == o.field_1907
                || b == o.field_1845 || b == o.field_26845 || b == o.field_1824
                || b == o.field_1816 || b == o.field_1906 || b == o.field_1844
                || b == o.field_1879 || b == o.field_1874 || b == o.field_1835 || b == o.field_1836;
        if (vanillaKey || keeps(o, b)) return true;
        for (var hb : o.field_1852) if (b == hb) return true;
        return false;
    }

    /** Steps aside for a fight key on the same key: vanilla bindings and our
     *  own non-fight ones. */
    static boolean yields(class_315 o, class_304 b) {
        // fightKey and keeps are checked first, so kept bindings never yield, even though
        // vanilla() includes them.
        if (fightKey(b) || keeps(o, b)) return false;
        // Bindings that are neither vanilla nor named with "key.quatero." never yield.
        return vanilla(o, b) || b.method_1431().startsWith("key.quatero.");
    }

    // -------- derive ---------------------------------------------------------

    /** Every binding bound to {@code key}. Empty for a null or unbound key. */
    static List<class_304> bound(class_3675.class_306 key) {
        var list = new ArrayList<class_304>(2);
        if (key == null || key.equals(class_3675.field_16237)) return list;
        // Scans every registered binding on each call.
        for (class_304 b : KeyBindingAccess.quatero$byId().values())
            if (key.equals(KeyBindingHelper.getBoundKeyOf(b))) list.add(b);
        return list;
    }

    /** Fight-mode gate, polled live every time. */
    private static boolean fightNow() { return FightModeClient.active(); }

    // -------- press / set ----------------------------------------------------

    /** A press on a shared key bumps the press count of every binding on it,
     *  except those that yield in fight mode. */
    public static boolean press(class_3675.class_306 key) {
        // false means not handled, and the caller lets normal key handling run.
        if (ClientBreak.on("share")) return false;
        var list = bound(key);
        if (list.size() < 2) return false;     // none or single: already live
        var cl = class_310.method_1551();
        // Yielding applies only when fight mode is on and a fight key is bound to this very key.
        boolean fight = cl.field_1690 != null && fightNow() && list.stream().anyMatch(KeyShare::fightKey);
        for (var b : list) {
            // Counted once per skipped binding, not once per press.
            if (fight && yields(cl.field_1690, b)) { yielded++; continue; }
            var m = (KeyBindingAccess) b;
            m.quatero$setTimesPressed(m.quatero$timesPressed() + 1);   // count only, no hold toggle
        }
        shared++;   // a physical press routed to >=2 bindings
        return true;
    }

    /** Held state of a shared key to every binding on it; on a press in fight
     *  mode the yielding ones are skipped. */
    public static boolean set(class_3675.class_306 key, boolean down) {
        if (ClientBreak.on("share")) return false;
        var list = bound(key);
        if (list.size() < 2) return false;     // single: already live
        var cl = class_310.method_1551();
        // Only presses yield. A release reaches every binding, so one held down before fight mode
        // began still lets go.
        boolean fight = down && cl.field_1690 != null && fightNow()
                && list.stream().anyMatch(KeyShare::fightKey);
        for (var b : list) {
            if (fight && yields(cl.field_1690, b)) continue;
            b.method_23481(down);
        }
        return true;           // co-bound: we already routed every binding
    }

    /** A bound hotbar key that shares its key with one of our fight keys; such
     *  slots are not banked or held for fight mode. */
    public static boolean shadowed(class_304 b) {
        // A null binding, the share switch, or b.method_1415() all mean not shadowed.
        if (ClientBreak.on("share") || b == null || b.method_1415()) return false;
        var key = KeyBindingHelper.getBoundKeyOf(b);
        // Fight keys that are still null here are skipped.
        for (var fk : new class_304[]{
                QuateroClient.DOMAIN, QuateroClient.BALL,
                QuateroClient.SHUTTER, QuateroClient.PSEUDO,
                QuateroClient.RULES, QuateroClient.RCT_KEY,
                QuateroClient.WARD_KEY, QuateroClient.TOOL_KEY,
                CombatClient.DODGE, FightModeClient.TOGGLE})
            if (fk != null && key.equals(KeyBindingHelper.getBoundKeyOf(fk))) return true;
        return false;
    }

    /** Counters: {@link #shared} = physical presses routed to >=2 bindings;
     *  {@link #yielded} = bindings skipped in fight mode. */
    public static int shared = 0, yielded = 0;
}

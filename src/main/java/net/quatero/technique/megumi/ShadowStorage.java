/*
 * Keeps an owner's stored item stacks, shows them as a container in a menu that a client packet
 * asks for, and turns the stored weight into a movement-speed penalty. ShadowInventory works on
 * the owner's storage list itself, so menu edits land straight in the shadow data, and edits made
 * through it refresh the weight modifier. On death the stacks are spilled into the world unless
 * keep-inventory is on.
 */
package net.quatero.technique.megumi;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1264;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1928;
import net.minecraft.class_2371;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5134;

/**
 * Shadow storage: an item store kept in the owner's shadow data.
 *
 * <p>Stored items slow the owner by weight, and they are dropped on death unless the
 * keep-inventory rule is on.
 */
public final class ShadowStorage {
    private ShadowStorage() {}

    static TenShadowsConfig cfg() {
        return MegumiModule.CONFIG;
    }

    static void init() {
        // The packet handler hands the work to the server thread with execute, so open runs there
        // and not on the network thread.
        ServerPlayNetworking.registerGlobalReceiver(TenShadowsNet.STORAGE, (srv, p, h, buf, sender) ->
                srv.execute(() -> open(p)));
    }

    // ------------------------------------------------------------ the inventory

    /** The stored items seen from the menu side. */
    public static final class ShadowInventory implements class_1263 {
        final class_1309 owner;
        final class_2371<class_1799> items;

        ShadowInventory(class_1309 owner) {
            this.owner = owner;
            // The field holds the data's own list object, not a copy, which is why the inventory
            // has no save step.
            this.items = TenShadowsTechnique.data(owner).storage;
        }

        /**
         * The visible size is the smaller of the list length and the configured slot count, and a
         * negative config counts as zero: a list of 27 with tsStorageSlots of 9 shows 9 slots.
         */
        @Override public int method_5439() { return Math.min(items.size(), Math.max(0, cfg().tsStorageSlots)); }
        @Override public boolean method_5442() { for (var s : items) if (!s.method_7960()) return false; return true; }
        /**
         * Indexes at or past the visible size read as empty, so slots hidden by a smaller config
         * stay out of view.
         */
        @Override public class_1799 method_5438(int i) { return i < method_5439() ? items.get(i) : class_1799.field_8037; }
        @Override public class_1799 method_5434(int i, int n) {
            var out = class_1262.method_5430(items, i, n);
            if (!out.method_7960()) method_5431();
            return out;
        }
        @Override public class_1799 method_5441(int i) { var out = class_1262.method_5428(items, i); method_5431(); return out; }
        /**
         * Writes at or past the visible size are dropped without changing anything.
         */
        @Override public void method_5447(int i, class_1799 s) { if (i >= method_5439()) return; items.set(i, s); method_5431(); }
        @Override public void method_5431() { refreshWeight(owner); }
        @Override public boolean method_5443(class_1657 p) {
            // Only the owning player, alive and still holding this technique, may keep using the
            // menu.
            return p == owner && p.method_5805() && Techniques.of(p) == TenShadowsTechnique.INSTANCE;
        }
        @Override public void method_5448() { items.clear(); method_5431(); }
    }

    // ------------------------------------------------------------------ the menu

    public static class_1703 handler(int id, class_1661 pinv, class_1263 inv) {
        return new ShadowStorageHandler(id, pinv, inv);
    }

    public static void open(class_3222 p) {
        // Nothing opens for a holder of another technique, a dead player, or one in apparent
        // death.
        if (Techniques.of(p) != TenShadowsTechnique.INSTANCE || !p.method_5805() || TenShadowsTechnique.apparentDeath(p)) return;
        var inv = new ShadowInventory(p);
        p.method_17355(new ExtendedScreenHandlerFactory() {
            @Override public void writeScreenOpeningData(class_3222 pl, class_2540 buf) {
                // The visible slot count is sent with the opening data so the client can build a
                // menu of the same size.
                buf.method_10804(inv.method_5439());
            }
            @Override public class_2561 method_5476() {
                return class_2561.method_43471("container.quatero.shadow_storage");
            }
            @Override public class_1703 createMenu(int id, class_1661 pinv, class_1657 pl) {
                return ShadowStorage.handler(id, pinv, inv);
            }
        });
    }

    // ------------------------------------------------------------------ weight

    private static final UUID MOD_WEIGHT = UUID.fromString("e1d3b5a7-9c2e-4f60-a8d4-6b2f0e9c7a15");

    /** The movement-speed change for the given weight. */
    public static double slow(int used, float perSlot) { return -Math.max(0, used) * perSlot; }

    /** Re-read the stored weight into the move-speed modifier. */
    public static void refreshWeight(class_1309 e) {
        var attr = e.method_5996(class_5134.field_23719);
        if (attr == null) return;
        // The old modifier is removed first, so an entity that no longer holds this technique ends
        // up with no weight penalty.
        attr.method_6200(MOD_WEIGHT);
        var tech = Techniques.of(e);
        if (tech != TenShadowsTechnique.INSTANCE) return;
        // With 4 used and 0.02 per slot, slow gives -0.08, and only a negative result adds a
        // modifier.
        double dv = slow(TenShadowsTechnique.data(e).weight(), cfg().tsStorageSlowPerSlot);
        if (dv < 0) attr.method_26837(new class_1322(MOD_WEIGHT, "quatero shadow storage weight", dv,
                class_1322.class_1323.field_6331));
    }

    // -------------------------------------------------------------------- death

    /** On death the stored items drop, unless the keep-inventory rule is on. */
    static void onDeath(class_3222 p) {
        // With the keep-inventory rule on, the stored items stay in the shadow data.
        if (p.method_37908().method_8450().method_8355(class_1928.field_19389)) return;
        dropAll(p);
    }

    /** Spill every stored item at the entity's feet. */
    public static void dropAll(class_1309 e) {
        var d = e.getAttached(MegumiModule.SHADOWS);
        if (d == null) return;
        for (int i = 0; i < d.storage.size(); i++) {
            class_1799 s = d.storage.get(i);
            if (s.method_7960()) continue;
            class_1264.method_5449(e.method_37908(), e.method_23317(), e.method_23318() + 0.5, e.method_23321(), s);
            // Each slot is emptied once its stack is spilled, so a second call drops nothing.
            d.storage.set(i, class_1799.field_8037);
        }
        // With the storage now empty, the weight refresh adds no modifier.
        refreshWeight(e);
    }
}

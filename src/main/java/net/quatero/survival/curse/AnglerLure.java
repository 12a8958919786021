/*
 * A stationary curse entity bound to one LureAngler by UUID. Its fight and attack hooks do nothing
 * and it never counts as a kill. Damage from its angler, or from anything sharing that angler's
 * owner, is refused, and its death calls cutLure on the angler. On each server tick it zeroes its
 * velocity and checks that the angler still resolves and is alive. It discards itself after more
 * than ten failed checks in a row.
 */
package net.quatero.survival.curse;

import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/** The lure of a {@link LureAngler}. Killing it cuts the angler's lure; it removes itself once its
 * angler is gone. */
public class AnglerLure extends CurseEntity {

    static final RawAnimation NONE = RawAnimation.begin().thenLoop("animation.lure_angler.idle");

    /**
     * Stored as a UUID and resolved on demand by owner(); while unset, owner() returns null, so a
     * lure never given an angler is discarded after eleven server ticks.
     */
    @Nullable private UUID angler;
    /**
     * Consecutive server ticks without a live angler; reset to 0 on any tick where owner()
     * resolves.
     */
    private int lost;

    public AnglerLure(class_1299<? extends AnglerLure> type, class_1937 level) {
        super(type, level);
        applyStats(cfg().angler.lureHp, 0f, 0f, 0);
        method_5875(true);
    }

    public static class_5132.class_5133 attributes() {
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, cfg().angler.lureHp)
                .method_26868(class_5134.field_23719, 0.0)
                .method_26868(class_5134.field_23718, 1.0);
    }

    void setAngler(LureAngler a) { angler = a.method_5667(); }

    @Nullable private LureAngler owner() {
        // Resolves only on the server world: returns null on the client, when unset, when the UUID
        // maps to no LureAngler, or when that angler is dead.
        if (angler == null || !(method_37908() instanceof class_3218 sl)) return null;
        return sl.method_14190(angler) instanceof LureAngler a && a.method_5805() ? a : null;
    }

    @Override protected void method_5959() {} // pure prop

    @Override protected void fight(class_1309 t) {}
    @Override public boolean countsAsKill() { return false; }
    @Override public boolean method_5810() { return false; }
    @Override protected void method_6087(class_1297 e) {}
    @Override public boolean method_31746() { return false; }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // its own angler (and whatever shares its owner) can't damage it
        LureAngler a = owner();
        if (a != null && (source.method_5529() == a || a.sameOwner(source.method_5529()))) return false;
        return super.method_5643(source, amount);
    }

    @Override
    public void method_6078(class_1282 src) {
        super.method_6078(src);
        LureAngler a = owner();
        if (a != null && !method_37908().field_9236) a.cutLure(); // tell the angler its lure was cut
    }

    @Override
    public void method_5773() {
        super.method_5773();
        method_18800(0, 0, 0); // anchored in place
        if (!method_37908().field_9236 && method_5805()) {
            if (owner() == null) {
                // lost > 10 means removal on the eleventh consecutive tick without an angler; a
                // single tick with a live angler restarts the count.
                lost++;
                if (lost > 10) method_31472(); // angler gone for a while
            } else lost = 0;
        }
    }

    @Override protected @Nullable class_3414 method_6011(class_1282 s) { return Curses2.S_ANGLER_CUT; }
    @Override protected @Nullable class_3414 method_6002() { return Curses2.S_ANGLER_CUT; }

    @Override protected RawAnimation animation(byte phase, boolean moving) { return NONE; }
    @Override protected RawAnimation death() { return NONE; }
}

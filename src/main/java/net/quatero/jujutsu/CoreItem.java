/*
 * Makes a core item that is held for USE_TICKS ticks before it takes effect. When use starts, the
 * server plays the absorb animation and sound. On each client tick the elapsed progress goes to
 * CLIENT_USE. When the hold completes, the server looks up the item's Cores.Kind and passes the
 * stack to Cores.absorb, which decides whether one item is consumed. Stopping early or finishing
 * both send a one-tick "core:absorb" animation. The finishing method returns the stack unchanged,
 * so any shrinking happens inside Cores.
 */
package net.quatero.jujutsu;

import java.util.List;

import net.quatero.Net;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

public class CoreItem extends class_1792 {
    /**
     * Sixty ticks is three seconds at the usual 20 ticks per second. The same value is the hold
     * length, the length of the animation sent at start, and the base for the progress count.
     */
    public static final int USE_TICKS = 60;

    /** Client effect while a core is consumed. */
    public interface UseFx {
        void tick(class_1309 user, int color, int progress);
    }
    /**
     * This is a replaceable static hook that starts as a no-op. Client code can install effects
     * that receive the core's color and the number of ticks held so far.
     */
    public static UseFx CLIENT_USE = (e, c, t) -> {};

    private final int color;

    public CoreItem(class_1792.class_1793 settings, int color) {
        super(settings);
        this.color = color;
    }

    public int color() { return color; }

    @Override public class_1839 method_7853(class_1799 stack) { return class_1839.field_8952; }
    /**
     * Returning USE_TICKS means the finishing method below runs only after the item has been held
     * the full 60 ticks.
     */
    @Override public int method_7881(class_1799 stack) { return USE_TICKS; }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        // The hold starts on both sides so the client also counts ticks for CLIENT_USE, while the
        // animation and sound are sent only from the server.
        user.method_6019(hand);
        if (!world.field_9236) {
            Net.anim(user, "core:absorb", USE_TICKS, false, "");
            world.method_43128(null, user.method_23317(), user.method_23318(), user.method_23321(),
                Cores.S_ABSORB, class_3419.field_15248, 1.0F, 1.0F);
        }
        return class_1271.method_22428(user.method_5998(hand));
    }

    @Override
    public void method_7852(class_1937 world, class_1309 user, class_1799 stack, int remainingUseTicks) {
        // Progress counts up from the remaining ticks. For example, 45 remaining gives 60 - 45 =
        // 15 ticks held.
        if (world.field_9236) CLIENT_USE.tick(user, color, USE_TICKS - remainingUseTicks);
    }

    @Override
    public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {
        // Releasing early replaces the 60-tick animation with a one-tick one.
        if (!world.field_9236) Net.anim(user, "core:absorb", 1, false, "");
    }

    @Override
    public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
        // The client side, and users that are not server players, get the stack back untouched.
        if (world.field_9236 || !(user instanceof class_3222 p)) return stack;
        Cores.Kind k = Cores.byItem(this);
        // An item with no registered Kind skips absorb but still gets the one-tick animation.
        if (k != null) Cores.absorb(p, k, stack);
        Net.anim(user, "core:absorb", 1, false, "");
        return stack;
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world,
            List<class_2561> tooltip, class_1836 context) {
        Cores.Kind k = Cores.byItem(this);
        // An item without a registered Kind shows no tooltip lines. Otherwise the technique name
        // key is built as "technique.<namespace>.<path>".
        if (k == null) return;
        tooltip.add(class_2561.method_43469("item.quatero.core.tooltip1",
                class_2561.method_43471("technique." + k.technique().method_12836() + "."
                        + k.technique().method_12832())).method_27692(class_124.field_1065));
        tooltip.add(class_2561.method_43471("item.quatero.core.tooltip2")
                .method_27692(class_124.field_1080));
    }
}

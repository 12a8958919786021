/*
 * One item class covers both the empty and the filled blood pack, switched by the filled flag.
 * Holding use on an empty pack starts filling, but only for blood-technique users with enough
 * blood. When the use time runs out, finishUsing() subtracts CONFIG.packFill from the player's
 * blood and returns a filled pack tagged with the player's UUID and name. The static helpers
 * decide which filled packs a player may use: their own, untagged ones, or any pack at all,
 * depending on the Blood.broken switches. They also count and locate those packs in the inventory.
 */
package net.quatero.technique.blood;

import java.util.List;
import java.util.UUID;

import net.quatero.jujutsu.Techniques;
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
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

public class BloodPackItem extends class_1792 {
    private final boolean filled;

    public BloodPackItem(class_1792.class_1793 settings, boolean filled) {
        super(settings);
        this.filled = filled;
    }

    @Nullable
    public static UUID owner(class_1799 stack) {
        // Returns null when the stack has no tag or no Owner UUID; that is how untagged packs are
        // recognised.
        class_2487 tag = stack.method_7969();
        return tag != null && tag.method_25928("Owner") ? tag.method_25926("Owner") : null;
    }

    public static boolean ownerless(class_1799 stack) {
        // An untagged filled pack counts as ownerless unless Blood.broken("ownerless") is true. In
        // that case usable() can still accept it through the "foreign" switch.
        return stack.method_31574(BloodModule.PACK) && owner(stack) == null && !Blood.broken("ownerless");
    }

    public static boolean usable(class_1657 player, class_1799 stack) {
        // A pack is usable when it is filled and is owned by this player, ownerless, or any pack
        // at all while Blood.broken("foreign") is true. UUID.equals returns false for a null
        // owner, so untagged packs never pass the first test.
        return stack.method_31574(BloodModule.PACK)
                && (player.method_5667().equals(owner(stack)) || ownerless(stack)
                    || Blood.broken("foreign"));
    }

    /**
     * Returns the first usable pack the player owns, and any pack at all once "foreign" is broken.
     * The first ownerless usable pack is remembered and returned only if no owned pack turns up.
     * Null means the inventory holds nothing usable.
     */
    @Nullable
    public static class_1799 findOwn(class_1657 player) {
        class_1799 fallback = null;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (!usable(player, s)) continue;
            if (player.method_5667().equals(owner(s)) || Blood.broken("foreign")) return s;
            if (fallback == null) fallback = s;
        }
        return fallback;
    }

    /**
     * True if any filled pack fails usable(), that is, it is tagged to another player and no
     * switch admits it. Empty packs are ignored.
     */
    public static boolean hasForeign(class_1657 player) {
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (s.method_31574(BloodModule.PACK) && !usable(player, s)) return true;
        }
        return false;
    }

    /**
     * Sums item counts rather than stacks, so usable stacks of 3 and 1 give 4.
     */
    public static int count(class_1657 player) {
        int total = 0;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (usable(player, s)) total += s.method_7947();
        }
        return total;
    }

    /**
     * Creates a single filled pack. method_7948 creates the tag if it is absent before the owner
     * UUID and display name are stored in it.
     */
    public static class_1799 filled(class_1657 player) {
        class_1799 stack = new class_1799(BloodModule.PACK);
        stack.method_7948().method_25927("Owner", player.method_5667());
        stack.method_7948().method_10582("OwnerName", player.method_5477().getString());
        return stack;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // A filled pack never starts a use on right-click; its stack passes straight through.
        if (filled) return class_1271.method_22430(stack);
        // The denial check runs only on the server, so the client side always proceeds to start
        // using. On a server refusal, a deny message keyed by the returned suffix is shown and use
        // is not started.
        if (!world.field_9236) {
            String deny = fillDenied(user);
            if (deny != null) {
                if (user instanceof class_3222 sp)
                    sp.method_7353(class_2561.method_43471("message.quatero.deny." + deny), true);
                return class_1271.method_22431(stack);
            }
        }
        user.method_6019(hand);
        return class_1271.method_22428(stack);
    }

    @Nullable
    static String fillDenied(class_1657 player) {
        // Returns the suffix appended to "message.quatero.deny."; null means filling is allowed.
        // The blood threshold is skipped when Blood.broken("fill") is true. Example: with
        // packFillMinBlood 20 and blood 15, the method returns "blood_fill_low".
        if (Techniques.of(player) != BloodTechnique.INSTANCE) return "blood_not_blood";
        if (BloodTechnique.data(player).blood < BloodModule.CONFIG.packFillMinBlood
                && !Blood.broken("fill"))
            return "blood_fill_low";
        return null;
    }

    @Override
    public int method_7881(class_1799 stack) {
        // Filled packs have zero use time. Empty packs take CONFIG.packFillTicks, read from the
        // current CONFIG on each call.
        return filled ? 0 : BloodModule.CONFIG.packFillTicks;
    }


    @Override
    public class_1839 method_7853(class_1799 stack) {
        // Filled and empty packs report different use actions.
        return filled ? class_1839.field_8952 : class_1839.field_8953;
    }

    @Override
    public class_1799 method_7861(class_1799 stack, class_1937 world,
                                     class_1309 user) {
        if (!filled && !world.field_9236 && user instanceof class_1657 player) {
            // The check is repeated because the player's technique or blood may have changed
            // during the hold. On refusal the empty stack comes back unchanged and no blood is
            // taken.
            if (fillDenied(player) != null) return stack;
            // Blood is subtracted before the filled pack is built, and the sync below sends the
            // new value to the client.
            BloodTechnique.data(player).blood -= BloodModule.CONFIG.packFill;
            class_1799 out = filled(player);
            world.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                    BloodSounds.PACK_FILL, class_3419.field_15248, 0.9F, 1.0F);
            BloodNet.fx(player, BloodNet.FX_SELF, o -> {
                o.writeByte(BloodNet.SELF_FILL); o.method_10804(0);
            });
            if (player instanceof class_3222 sp) Techniques.sync(sp);
            // Holding the last empty pack outside creative, the filled pack simply replaces the
            // held stack. Otherwise one empty is consumed (none in creative), and the filled pack
            // goes into the inventory or is dropped at the player when no slot takes it.
            if (stack.method_7947() <= 1 && !player.method_31549().field_7477) return out;
            if (!player.method_31549().field_7477) stack.method_7934(1);
            if (!player.method_31548().method_7394(out)) player.method_7328(out, false);
        }
        return stack;
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip,
                                class_1836 context) {
        // Empty packs show a single hint. Untagged filled packs show an ownerless warning with a
        // "usable by anyone" hint. Tagged packs name the owner, falling back to "?" when OwnerName
        // is missing.
        if (!filled) {
            tooltip.add(class_2561.method_43471("item.quatero.blood_pack_empty.tip")
                    .method_27692(class_124.field_1080));
            return;
        }
        if (owner(stack) == null) {
            tooltip.add(class_2561.method_43471("item.quatero.blood_pack.ownerless")
                    .method_27692(class_124.field_1061));
            tooltip.add(class_2561.method_43471("item.quatero.blood_pack.tip_any")
                    .method_27692(class_124.field_1080));
            return;
        }
        class_2487 tag = stack.method_7969();
        String who = tag != null && tag.method_10545("OwnerName") ? tag.method_10558("OwnerName") : "?";
        tooltip.add(class_2561.method_43469("item.quatero.blood_pack.owner", who)
                .method_27692(class_124.field_1079));
        tooltip.add(class_2561.method_43471("item.quatero.blood_pack.tip")
                .method_27692(class_124.field_1080));
    }
}

package net.quatero.survival.boss;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.quatero.Quatero;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** Boss drops given at most once per (player, key). The taken keys persist on
 *  the player and are kept through death. */
public final class BossDrops {
    private BossDrops() {}

    public static final AttachmentType<List<String>> TAKEN = AttachmentRegistry
            .<List<String>>builder().persistent(Codec.STRING.listOf()).copyOnDeath()
            .initializer(ArrayList::new)
            .buildAndRegister(Quatero.id("boss_drops"));

    /** Number of drops handed out since startup. */
    public static int given;

    public static boolean taken(class_3222 p, String key) {
        List<String> t = p.getAttached(TAKEN);
        return t != null && t.contains(key);
    }

    /** Grant once: false (and no chat) when the stack is empty or the key is
     *  already taken. A stack that doesn't fit is dropped at the player. */
    public static boolean giveOnce(class_3222 p, String key, class_1799 stack, class_2561 msg) {
        if (stack.method_7960() || taken(p, key)) return false;
        // The key is recorded before the stack is handed over, so a stack that ends up dropped on
        // the ground still counts as taken.
        List<String> keys = new ArrayList<>(p.getAttachedOrCreate(TAKEN));
        keys.add(key);
        p.setAttached(TAKEN, keys);
        // Kept in memory only; it restarts from 0 with the JVM.
        given++;
        // Only copies are inserted or dropped; the caller's stack is never changed.
        if (!p.method_31548().method_7394(stack.method_7972())) {
            class_1542 drop = new class_1542(
                    p.method_37908(), p.method_23317(), p.method_23318() + 0.3, p.method_23321(),
                    stack.method_7972(), 0, 0.15, 0);
            // Tied to the player's UUID, and the pickup delay of 0 lets it be picked up at once.
            drop.method_48349(p.method_5667());
            drop.method_35190();
            drop.method_6982(0);
            p.method_37908().method_8649(drop);
        }
        p.method_7353(msg, false);
        // Played through the level with no excluded player, so the recipient hears it along with
        // anyone nearby.
        p.method_37908().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                class_3417.field_14709, class_3419.field_15248, 0.8f, 0.7f);
        return true;
    }

    static void init() { /* attachment-only module: nothing to wire */ }
}

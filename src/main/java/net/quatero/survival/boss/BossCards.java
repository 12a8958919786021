package net.quatero.survival.boss;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.Quatero;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Server side of the boss card packet ({@code boss_card}): kind, remaining
 *  ticks, icon, colour and an optional count/total badge. Every {@link #show}
 *  is recorded in {@link #LAST}, even when the client can't receive it. */
public final class BossCards {
    private BossCards() {}

    public static final class_2960 CARD = Quatero.id("boss_card");

    // icon ids sent to the client
    public static final int ICON_DOT = 0;
    public static final int ICON_EYE = 1;
    public static final int ICON_BIND = 2;
    public static final int ICON_MOUTH = 3;
    public static final int ICON_MARK = 4;
    public static final int ICON_ROPE = 5;
    public static final int ICON_ROOT = 6;

    public static void show(class_3222 p, String kind, int ticks, int icon, int argb) {
        show(p, kind, ticks, icon, argb, 0, 0);
    }

    /** {@code count}/{@code total} feed the card's badge; 0/0 shows none. */
    public static void show(class_3222 p, String kind, int ticks, int icon, int argb,
                             int count, int total) {
        // Stored before the canSend check and with the raw ticks; each show overwrites the entry
        // for its "uuid/kind" pair, and nothing here removes entries.
        LAST.put(p.method_5667() + "/" + kind, new int[]{ticks, count});
        if (!ServerPlayNetworking.canSend(p, CARD)) return;
        // The write order is the wire format: kind, ticks, icon, colour, count, total.
        class_2540 out = PacketByteBufs.create();
        out.method_10814(kind);
        // Negatives go out as 0, so ticks -5 is sent as 0 while LAST keeps -5.
        out.method_10804(Math.max(0, ticks));
        // The icon goes out as a single byte; only its low 8 bits are sent.
        out.writeByte(icon);
        out.writeInt(argb);
        out.method_10804(Math.max(0, count));
        out.method_10804(Math.max(0, total));
        ServerPlayNetworking.send(p, CARD, out);
    }

    /** "uuid/kind" -> {ticks, count} of the last show. */
    public static final Map<String, int[]> LAST = new HashMap<>();
}

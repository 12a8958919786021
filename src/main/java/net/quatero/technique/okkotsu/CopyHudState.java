/*
 * Packs one player's copy state into one S2C message. The message holds a nine-bit flag mask,
 * timers, a Rika health ratio, katana and throat counters, the Lend card band and owned
 * ShinganSoai details. Values are written through CopyNet.state in a fixed sequence, and that
 * sequence is the message layout.
 */
package net.quatero.technique.okkotsu;

import java.util.List;

import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** 状態 S2C ビルダ（フラグ束）。 */
public final class CopyHudState {

    private CopyHudState() {
    }

    static void send(class_3222 player, CopyTechnique.State st, CopyData cd, JujutsuData jd) {
        CopyConfig c = OkkotsuModule.CONFIG;
        RikaEntity r = CopyTechnique.rika(player);
        ShinganSoai soai = ShinganSoai.owned(player.method_5667());
        long now = CopyTechnique.now(player);
        List<Lend.Card> band = Lend.band(player);
        int selIdx = Lend.indexOf(band, cd.selected);
        // Each bit from 1 to 256 holds one flag. For example, full plus a drawn technique gives 1
        // | 32 = 33.
        int flags = (st.full() ? 1 : 0)
                | (now < st.noArmUntil ? 2 : 0)
                | (Techniques.lent(player) ? 4 : 0)
                | (jd.burnout > 0 ? 8 : 0)
                | (soai != null && soai.contains(player) ? 16 : 0)
                | (st.drawn != null ? 32 : 0)
                | (cd.mute > 0 ? 64 : 0)
                | (st.bindId != null ? 128 : 0)
                | (st.bandIdle >= 0 ? 256 : 0);
        class_2960 lent = jd.lent;
        CopyNet.state(player, buf -> {
            buf.method_10804(flags);
            buf.method_10804(st.fullLeft);
            // Maxima are sent as at least 1, so a zero fullMax or waitTicks() goes out as 1.
            buf.method_10804(Math.max(1, st.fullMax));
            buf.method_10804(cd.rikaWait);
            buf.method_10804(Math.max(1, c.waitTicks()));
            // This is 0 when there is no Rika; otherwise it is r.method_6032() divided by
            // r.method_6063().
            buf.writeFloat(r == null ? 0f : r.method_6032() / r.method_6063());
            buf.method_10804(cd.cracks);
            buf.method_10804(c.katanaCracksMax);
            buf.method_10804(cd.katanaWait);
            buf.method_10804(cd.throat);
            buf.method_10804(band.size());
            // After the count, each card is written as: id string (empty when null), kind byte,
            // bites, weight.
            for (Lend.Card card : band) {
                buf.method_10814(card.id() == null ? "" : card.id().toString());
                buf.writeByte(card.kind());
                buf.method_10804(card.bites());
                buf.method_10804(card.weight());
            }
            buf.method_10804(selIdx);
            buf.method_10814(lent == null ? "" : lent.toString());
            buf.method_10804(st.bindUses);
            buf.method_10814(st.drawn == null ? "" : st.drawn.toString());
            buf.writeFloat(Lend.shade(player));
            buf.method_10804(soai == null ? 0 : soai.left());
            buf.method_10804(Copies.slots(player));
            buf.method_10804(cd.copies.size());
            buf.method_10814(soai == null ? "" : soai.flavor());
            buf.method_10814(soai == null || soai.imbued() == null ? "" : soai.imbued().toString());
        });
    }
}

/*
 * Builds a player's Star Rage HUD snapshot from the technique state, the Garuda entity, mass and
 * reveal data, then writes it through StarNet.state. Twelve booleans go into one flags int, one
 * bit each from 1 to 2048. The gauges, Garuda mode, timers, ward fraction and load follow in a
 * fixed write order.
 */
package net.quatero.technique.tsukumo;

import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_3222;

/**
 * The Star Rage HUD snapshot sent to a player: bit-packed flags followed by the
 * gauge values, with timers sent as remaining ticks.
 */
public final class StarHudState {
    private StarHudState() { }

    static void send(class_3222 player, StarRageTechnique.State st, JujutsuData jd) {
        var config = TsukumoModule.CONFIG;
        // One reading of now serves both the reveal flag and the remaining reveal ticks, so the
        // two agree.
        long now = StarRageTechnique.now(player);
        var g = StarRageTechnique.garuda(player);
        boolean away = g != null && g.away();
        int flags = (st.reformLeft > 0 ? 1 : 0)
                | (away ? 2 : 0)
                | (st.rctLeft > 0 ? 4 : 0)
                | (now < st.revealedUntil ? 8 : 0)
                | (st.ward ? 16 : 0)
                | (st.cast == StarRageTechnique.Cast.LAST ? 32 : 0)
                | (st.cast == StarRageTechnique.Cast.WILL ? 64 : 0)
                | (st.cast == StarRageTechnique.Cast.COLLAPSE ? 128 : 0)
                | (BlackHole.willOpen(player, st) ? 256 : 0)
                | (Mass.lowHp(player) ? 512 : 0)
                | (StarRageTechnique.data(player).garudaFree ? 1024 : 0)
                | (Techniques.lent(player) ? 2048 : 0);
        // Charge is sent only during the charge, ball and whirl casts; every other cast sends 0.
        int charge = st.cast == StarRageTechnique.Cast.CHARGE
                || st.cast == StarRageTechnique.Cast.BALL
                || st.cast == StarRageTechnique.Cast.WHIRL ? st.level : 0;
        float weight = Mass.w(player);
        // without a Garuda: 10 while it is reforming, otherwise -1
        int mode = g == null ? (st.reformLeft > 0 ? 10 : -1) : g.mode();
        // Load is the Garuda's weight only in mode 9; otherwise 0.
        float load = g != null && g.mode() == 9 ? g.weight() : 0f;
        StarNet.state(player, b -> {
            b.method_10804(flags);
            b.method_10804(charge);
            b.method_10804(Mass.cap(player));
            b.method_10804(Mass.gradeCap(player));
            b.writeFloat(weight);
            b.method_10804(mode);
            b.method_10804(st.reformLeft);
            b.method_10804(Reveal.count(player));
            // Clamped at 0, so an expired reveal sends 0 rather than a negative count.
            b.method_10804((int) Math.max(0L, st.revealedUntil - now));
            // A negative wardHp sends 1; otherwise the fraction of wardDurability, e.g. 30 of 60
            // sends 0.5.
            b.writeFloat(st.wardHp < 0 ? 1 : st.wardHp / config.wardDurability);
            b.method_10804(st.lastLeft);
            b.method_10804(st.lastHeld);
            // Grace left is lastStandGraceTicks minus t, floored at 0, e.g. 100 - 40 = 60.
            b.method_10804(st.cast == StarRageTechnique.Cast.LAST
                    ? Math.max(0, config.lastStandGraceTicks - st.t) : 0);
            b.method_10804(st.cast == StarRageTechnique.Cast.WILL ? st.t : 0);
            b.writeFloat(load);
        });
    }
}

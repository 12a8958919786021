/*
 * Runs the reveal chant and records which enemies heard each caster, and until when. start checks
 * the feature lock and the cooldown and begins the REVEAL cast. tick(c, s) waits for s.t to reach
 * revealTicks, then stores each visible enemy in range in HEARD, sets revealedUntil and the
 * cooldown, and finishes the cast. listened, mul and count read HEARD, keyed by caster UUID then
 * target UUID. tick(server) prunes expired pairs every 20 server ticks, clear empties the map, and
 * forget drops one target from every caster.
 */
package net.quatero.technique.tsukumo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quatero.combat.Balance;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

/** 開示。周囲の敵に聴かせ、聴いた相手との交戦で倍率を上げる。 */
public final class Reveal {

    private Reveal() {
    }

    /**
     * The array holds two ticks: [0] ends the damage buff, and [1] ends the window in which a new
     * hearing is ignored.
     */
    static final Map<UUID, Map<UUID, long[]>> HEARD = new HashMap<>(); // owner → target → [buffEnd, forgetEnd]

    /**
     * Static tallies: completed reveals, cancels, and the number of new listeners in the latest
     * completed reveal.
     */
    public static int done;
    public static int cancelled;
    public static int listenersLast;

    static StarRageConfig cfg() {
        return TsukumoModule.CONFIG;
    }

    static void clear() {
        HEARD.clear();
    }

    static long now(class_1309 c) {
        return StarRageTechnique.now(c);
    }

    public static boolean listened(class_1309 src, class_1309 viewer) {
        Map<UUID, long[]> m = HEARD.get(src.method_5667());
        if (m == null) {
            return false;
        }
        long[] w = m.get(viewer.method_5667());
        // Only the buff end matters here; a pair past [0] but before [1] is still stored yet no
        // longer counts as listened.
        return w != null && now(src) < w[0];
    }

    /** 聴かれている相手との交戦で掛ける倍率。 */
    static float mul(class_1309 c, class_1309 target) {
        if (listened(c, target)) {
            return cfg().revealMul;
        }
        // With the reveal switch on, the caster's own revealedUntil window raises the multiplier
        // even against targets that never heard.
        if (StarBreak.on("reveal")) {
            StarRageTechnique.State s = StarRageTechnique.peek(c);
            if (s != null && now(c) < s.revealedUntil) {
                return cfg().revealMul;
            }
        }
        return 1f;
    }

    public static int count(class_1309 c) {
        Map<UUID, long[]> m = HEARD.get(c.method_5667());
        if (m == null) {
            return 0;
        }
        long now = now(c);
        int n = 0;
        // Counts only pairs still inside their buff window; expired pairs awaiting pruning are
        // skipped.
        for (long[] w : m.values()) {
            if (now < w[0]) {
                n++;
            }
        }
        return n;
    }

    // ---- start/tick/cancel ----------------------------------------

    static void start(class_1309 c, StarRageTechnique.State s) {
        if (Techniques.featureLocked(c, StarRageTechnique.ID + "#reveal") != null) {
            StarRageTechnique.deny(c, "star_reveal_grade");
            return;
        }
        // ready holds the earliest tick at which each cooldown slot may be used again.
        if (now(c) < s.ready[StarRageTechnique.CD_REVEAL]) {
            StarRageTechnique.deny(c, "wait");
            return;
        }
        StarRageTechnique.begin(c, s, StarRageTechnique.Cast.REVEAL, false, -0.2);
        StarRageTechnique.anim(c, "star:reveal");
        // The start packet sends a count of 0, keeping the same byte-then-count layout as the done
        // packet.
        StarNet.fx(c, StarNet.FX_REVEAL, b -> {
            b.writeByte(StarNet.REVEAL_START);
            b.method_10804(0);
        });
        if (c instanceof class_3222 p) {
            p.method_7353(class_2561.method_43471("message.quatero.star.reveal_line1"), true);
        }
    }

    /** 詠唱の進行。完了時に範囲内で視認できる敵へ聴聞を記録する。 */
    static void tick(class_1309 c, StarRageTechnique.State s) {
        StarRageConfig cfg = cfg();
        // The second line is sent only on the exact tick revealTicks / 2, using integer division;
        // 61 gives 30.
        if (s.t == cfg.revealTicks / 2 && c instanceof class_3222 p) {
            p.method_7353(class_2561.method_43471("message.quatero.star.reveal_line2"), true);
        }
        // The chant completes only once s.t reaches revealTicks; this method does not advance s.t.
        if (s.t < cfg.revealTicks) {
            return;
        }
        long now = now(c);
        Map<UUID, long[]> m = HEARD.computeIfAbsent(c.method_5667(), k -> new HashMap<>());
        List<class_1309> heard = new ArrayList<>();
        // The box query is widened by revealRange, and the squared distance check below trims its
        // corners to a sphere.
        for (class_1309 e : c.method_37908().method_8390(class_1309.class,
                c.method_5829().method_1014(cfg.revealRange),
                e -> e != c && e.method_5805() && !e.method_7325())) {
            if (e.method_5858(c) > cfg.revealRange * cfg.revealRange) {
                continue;
            }
            // Entities that StarRageTechnique.mine reports, and entities the caster cannot see,
            // are skipped.
            if (StarRageTechnique.mine(c, e) || !c.method_6057(e)) {
                continue;
            }
            if (!enemy(c, e)) {
                continue;
            }
            long[] old = m.get(e.method_5667());
            // Example: buff 200, forget 600. A target heard at tick 0 and revealed to again at 300
            // keeps its lapsed buff until 600.
            if (old != null && now < old[1]) {
                continue; // 忘却切れ前の聴聞: 再度聴かれても刷新しない
            }
            // A new pair replaces the old one outright, resetting both ends from now.
            m.put(e.method_5667(), new long[]{now + cfg.revealBuffTicks, now + cfg.revealForgetTicks});
            heard.add(e);
            if (e instanceof class_3222 ep) {
                ep.method_7353(class_2561.method_43469("message.quatero.star.reveal_heard",
                        c.method_5476()), false);
            }
        }
        // The caster's own window is set even when nobody heard; mul reads it when the reveal
        // switch is on.
        s.revealedUntil = now + cfg.revealBuffTicks;
        s.reveals++;
        done++;
        // Only newly recorded targets are counted; those skipped by the forget window are not.
        listenersLast = heard.size();
        StarRageTechnique.cooldown(c, s, StarRageTechnique.CD_REVEAL, cfg.revealCooldown);
        // Entity ids are fixed in an array before the packet lambda writes them as a count
        // followed by each id.
        int[] ids = heard.stream().mapToInt(class_1297::method_5628).toArray();
        StarNet.fx(c, StarNet.FX_REVEAL, b -> {
            b.writeByte(StarNet.REVEAL_DONE);
            b.method_10804(ids.length);
            for (int id : ids) {
                b.method_10804(id);
            }
        });
        c.method_37908().method_43128(null, c.method_23317(), c.method_23318(), c.method_23321(),
                StarSounds.REVEAL, class_3419.field_15248, 1f, 1f);
        if (c instanceof class_3222 p) {
            p.method_7353(class_2561.method_43469("message.quatero.star.reveal_done", heard.size()),
                    true);
        }
        StarRageTechnique.finish(c, s);
    }

    /** 聴聞対象となる敵か。プレイヤー、敵対モブ、自分を狙うモブ、術式持ち、ボス。 */
    static boolean enemy(class_1309 c, class_1309 e) {
        // An enemy must be affectable and not allied. It must also be a player, a class_1569, a
        // class_1308 whose method_5968 is the caster, a technique holder, or a boss class.
        if (!Techniques.canAffect(c, e, false) || Techniques.allied(c, e)) {
            return false;
        }
        if (e instanceof class_1657) {
            return true;
        }
        if (e instanceof class_1569) {
            return true;
        }
        if (e instanceof class_1308 m && m.method_5968() == c) {
            return true;
        }
        return Techniques.of(e) != null || Balance.bossClass(e);
    }

    static void cancel(class_1309 c, StarRageTechnique.State s, boolean severed) {
        // Both plain and severed cancels are tallied.
        cancelled++;
        // Only a severed cancel sets a cooldown, fixed at 200 ticks. A plain cancel leaves slot CD_REVEAL
        // untouched.
        if (severed) {
            StarRageTechnique.cooldown(c, s, StarRageTechnique.CD_REVEAL, 200);
        }
        // Sends the cancel marker with a count of 0, in the same layout as the other reveal
        // packets.
        StarNet.fx(c, StarNet.FX_REVEAL, b -> {
            b.writeByte(StarNet.REVEAL_CANCEL);
            b.method_10804(0);
        });
    }

    /** 20tickごとに忘却期限切れの記録を掃除する。 */
    static void tick(MinecraftServer server) {
        // Prunes once every 20 server ticks. Pairs whose forget end has passed are removed, then
        // casters left with empty maps.
        if (server.method_3780() % 20 != 0) {
            return;
        }
        long now = server.method_3780();
        HEARD.values().forEach(m -> m.values().removeIf(w -> now >= w[1]));
        HEARD.values().removeIf(Map::isEmpty);
    }

    /** 対象の聴聞記録を全て消す。 */
    static void forget(class_1309 gone) {
        // Removes the target under every caster. Inner maps emptied this way remain until the next
        // prune.
        HEARD.values().forEach(m -> m.remove(gone.method_5667()));
    }
}

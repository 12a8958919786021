/*
 * Decides whether a player's move to another world is refused during missions. refuse is the
 * check, bypass lets internal moves through by raising a nesting counter, and clear resets all
 * static state. Moves into Plots.WORLD always pass, and ENTERED_FROM records where an outsider
 * came from. Players inside a mission who try to reach any world but DomainManager.WORLD are
 * refused and get a rate-limited message.
 */
package net.quatero.survival.mission;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.domain.DomainManager;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

import org.jetbrains.annotations.Nullable;

/**
 * 任務中の次元移動の制限。
 */
public final class MissionGuard {
    private MissionGuard() {}

    /**
     * A counter rather than a flag, so nested bypass calls lift the limit until the outermost one
     * finishes.
     */
    private static int bypass;

    /** 任務外の者が Plots.WORLD へ入る前にいた場所 */
    static final Map<UUID, DomainManager.Return> ENTERED_FROM = new HashMap<>();

    /**
     * Holds the time of the last noExit message per player. refuse compares it against a gap of
     * 40, which its inline comment counts as two seconds.
     */
    private static final Map<UUID, Long> NOTICE = new HashMap<>();

    /** 内部の移動では制限を外す。 */
    public static void bypass(Runnable task) {
        bypass++;
        try {
            task.run();
        } finally {
            // Decrementing in finally keeps the count balanced even when task throws.
            bypass--;
        }
    }

    public static boolean bypassing() {
        return bypass > 0;
    }

    public static int refused;  // 累計の拒否回数

    /**
     * true＝この移動を断った。
     */
    public static boolean refuse(class_3222 player, @Nullable class_3218 dest) {
        class_3218 from = player.method_51469();
        // A null or unchanged destination is not a move to guard, and any active bypass lets every
        // move through.
        if (dest == null || dest == from || bypass > 0) return false;
        class_5321<?> to = dest.method_27983();

        // Plots.WORLD への移動は通す。任務外の者が外から入るときは元の位置を残す
        if (to == Plots.WORLD) {
            // Only players in no mission, arriving from outside the plots, are recorded. A later
            // entry overwrites the earlier one.
            if (Missions.memberOf(player.method_5667()) == null && Plots.outside(from)) {
                ENTERED_FROM.put(player.method_5667(), new DomainManager.Return(from.method_27983().method_29177().toString(), player.method_23317(), player.method_23318(), player.method_23321()));
            }
            return false;
        }
        // 任務中の者は DomainManager.WORLD 以外へは移れない
        if (to != DomainManager.WORLD && Missions.insideAny(player)) {
            refused++;
            // 知らせは2秒に一度まで
            long now = player.method_5682().method_3780();
            Long last = NOTICE.get(player.method_5667());
            // The first refusal always sends the message. After that, a notice sent at time 100
            // blocks another until 140. refused and the log line still count every attempt.
            if (last == null || now - last >= 40) {
                NOTICE.put(player.method_5667(), now);
                player.method_7353(class_2561.method_43471("msg.quatero.msn.noExit"), false);
            }
            Quatero.LOG.info("任務の名簿の {} が {} へ移るのを断った", player.method_5477().getString(), to.method_29177());
            return true;
        }
        return false;
    }

    /** 状態をすべて消す */
    public static void clear() {
        ENTERED_FROM.clear();
        NOTICE.clear();
        refused = 0;
        bypass = 0;
    }

}

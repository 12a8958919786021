/*
 * Decides whether a target is visible from a set of spirit eyes, using a stealth-reduced range and
 * up to three unobstructed rays per eye, and keeps a Track per target UUID. scan spends a shared
 * ray budget: the primary eye casts from a given head position, then nearby eyes cast nearest
 * first. A target seen by at least foundEyes eyes is flagged found, and that flag is recorded in
 * the static FOUND map until an expiry tick. sendSeen and sendIds push the eye counts and ids to
 * players. prune discards tracks that are old and whose last report to the player was zero.
 */
package net.quatero.survival.curse.tech;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.survival.curse.CurseConfig;
import net.quatero.survival.curse.CurseNet;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3959;

import org.jetbrains.annotations.Nullable;

/**
 * 千里眼 — 呪霊の眼から対象への視線を距離と遮蔽で判定し、対象ごとに追跡する。
 *
 * <p>対象ごとに、まず主眼（頭の位置）から、次いで対象に近い順の眼から一本ずつ視線を引き、
 * 全体の視線数は予算までに抑える。
 */
public final class ThousandEyes {

    /** 対象ごとの視線追跡の状態。 */
    public static final class Track {
        /** 未観測を表す十分に古い tick。 */
        public long lastSeen = Long.MIN_VALUE / 4;
        /**
         * Position at the last sighting; null until the target is first seen or saw is called.
         */
        @Nullable public class_243 lastPos;
        /**
         * Number of eyes that saw the target in the latest scan.
         */
        public int eyes;
        /**
         * Entity ids of those eyes, primary first, then nearby eyes in nearest-first order.
         */
        public int[] ids = new int[0];
        /**
         * True when the latest scan's eye count reached foundEyes; reset to false when the target
         * is absent from a scan.
         */
        public boolean found;
        /**
         * Counts only transitions of found from false to true.
         */
        public int foundCount;
        /** 直前報が「見られていない」だったか。最後の一報だけ送る。 */
        boolean sentZero = true;
    }

    /** 対象 UUID ごとの追跡。 */
    public final Map<UUID, Track> tracks = new HashMap<>();
    /** 直近の scan で引いた視線の数。 */
    public int lastRays;

    /** 見つかった対象と、その状態が有効な最後の tick。 */
    private static final Map<UUID, Long> FOUND = new HashMap<>();

    /**
     * Clears only the static FOUND map shared by all instances; each instance's tracks are left as
     * they are.
     */
    public static void clearAll() {
        FOUND.clear();
    }

    /** しゃがみ・透明で視認距離が縮む。 */
    public static float range(class_1309 target, CurseConfig.Lord cfg) {
        // Each condition can only shrink the range: with sight 32, sightSneak 12 and
        // sightInvisible 6, a sneaking invisible target is visible at up to 6.
        float r = cfg.sight;
        if (target.method_5715()) r = Math.min(r, cfg.sightSneak);
        if (target.method_5767() || target.method_6059(class_1294.field_5905))
            r = Math.min(r, cfg.sightInvisible);
        return r;
    }

    /** 眼がその対象を「視る」か：距離（隠密込み）＋間に壁が無い。 */
    public static boolean sees(class_1309 eye, class_1309 target, CurseConfig.Lord cfg) {
        // Casts from the eye entity's own eye position, unlike scan's primary eye, which uses the
        // supplied head position.
        return sees(eye, eye.method_33571(), target, cfg);
    }

    /** 視点 from から、眼 eye として対象が見えるか。 */
    public static boolean sees(class_1297 eye, class_243 from, class_1309 target, CurseConfig.Lord cfg) {
        // Refuses self-sighting, targets in another world, dead targets and spectators before any
        // ray is cast.
        if (eye == target || eye.method_37908() != target.method_37908()
                || !target.method_5805() || target.method_7325()) return false;
        float r = range(target, cfg);
        // Squared distance from the viewpoint to the center of the target's bounding box, compared
        // with the squared range to avoid a square root.
        if (from.method_1025(target.method_5829().method_1005()) > r * r) return false;
        // 頭・胴・足元の順に視線を引き、どれか一本でも遮られなければ見える。
        double hh = target.method_17682();
        // For a target 1.8 tall, the rays aim at 1.53, 0.9 and 0.27 above its feet. A ray counts
        // as clear when the block raycast returns the field_1333 result type. The first clear ray
        // ends the check.
        for (double frac : new double[]{0.85, 0.5, 0.15}) {
            class_243 aim = target.method_19538().method_1031(0, hh * frac, 0);
            if (eye.method_37908().method_17742(new class_3959(from, aim,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, eye))
                    .method_17783() == class_239.class_240.field_1333) return true;
        }
        return false;
    }

    /** 視線方向と、目から point への方向のなす角（度）を返す。 */
    public static double aimAngle(class_1309 eye, class_243 point) {
        // A point within 1e-4 of the eye returns 0. The dot product of the look vector and the
        // normalized direction is clamped to [-1, 1], so rounding cannot send acos to NaN.
        class_243 d = point.method_1020(eye.method_33571());
        double len = d.method_1033();
        if (len < 1.0e-4) return 0;
        return Math.toDegrees(Math.acos(class_3532.method_15350(
            eye.method_5828(1.0f).method_1026(d.method_1021(1 / len)), -1.0, 1.0)));
    }

    /** 頭の向きと point への水平方向のなす角（度）。高低差は無視する。 */
    public static double faceAngle(class_1309 eye, class_243 point) {
        // Uses the method_5791 angle as a horizontal facing and drops the vertical component, so a
        // point straight above or below the entity returns 0.
        class_243 dir = new class_243(point.field_1352 - eye.method_23317(), 0, point.field_1350 - eye.method_23321());
        if (dir.method_1027() < 1.0e-6) return 0;
        return Math.toDegrees(Math.acos(class_3532.method_15350(
            class_243.method_1030(0, eye.method_5791()).method_1026(dir.method_1029()), -1.0, 1.0)));
    }

    /**
     * 各対象について主眼（head から）と近い順の眼（最大 netEyes 本）から視線を引き、
     * 見えた眼で追跡を更新する。視線の総数は netRays まで。見えた対象を返す。
     */
    public List<class_1309> scan(
            List<? extends class_1309> eyes,
            class_243 head,
            Collection<? extends class_1309> candidates,
            long now, CurseConfig.Lord cfg) {
        // rays is shared by all candidates, so once netRays is spent, later candidates in
        // iteration order get no rays; they end with 0 eyes and found=false even if visible.
        List<class_1309> spotted = new ArrayList<>();
        int rays = 0;
        // Only eyes[0] is the primary; it is also excluded from the nearby list, which starts at
        // index 1.
        class_1309 primary = eyes.isEmpty() ? null : eyes.get(0);
        for (class_1309 t : candidates) {
            Track tr = tracks.computeIfAbsent(t.method_5667(), z -> new Track());
            // The extra 1 block allows for the prefilter measuring entity-to-entity distance while
            // sees measures from the eye position to the box center.
            float range = range(t, cfg) + 1f;
            List<class_1309> nearby = new ArrayList<>();
            for (int i = 1; i < eyes.size(); i++) {
                class_1309 eye = eyes.get(i);
                if (!eye.method_5805()) continue;
                if (eye.method_5858(t) <= range * range) nearby.add(eye);
            }
            nearby.sort(Comparator.comparingDouble(eye -> eye.method_5858(t)));
            // 主眼は head から視線を引く。
            List<Integer> sawIds = new ArrayList<>();
            // The primary eye costs one ray per candidate while budget remains.
            if (primary != null && rays < cfg.netRays) {
                rays++;
                if (sees(primary, head, t, cfg)) sawIds.add(primary.method_5628());
            }
            // With netRays 10, netEyes 4 and three candidates each having five nearby eyes, the
            // first two candidates use 1+4 rays each and the third gets none.
            for (int i = 0; i < nearby.size() && i < cfg.netEyes && rays < cfg.netRays; i++) {
                class_1309 eye = nearby.get(i);
                rays++;
                if (sees(eye, t, cfg)) sawIds.add(eye.method_5628());
            }
            tr.eyes = sawIds.size();
            tr.ids = sawIds.stream().mapToInt(Integer::intValue).toArray();
            boolean found = tr.found;
            // found is recomputed on every scan, so it holds only while enough eyes keep seeing
            // the target.
            tr.found = tr.eyes >= cfg.foundEyes;
            if (tr.found && !found) tr.foundCount++;
            // Being seen by one eye is enough to refresh lastSeen and report the target, even when
            // it is below foundEyes.
            if (tr.eyes > 0) {
                tr.lastSeen = now; tr.lastPos = t.method_19538(); spotted.add(t);
            }
            // 見つかった対象は netEvery tick 先まで found 扱いにする。
            if (tr.found) FOUND.merge(t.method_5667(), now + cfg.netEvery + 1L, Math::max);
        }
        // 今回の対象に含まれない追跡は見えていないものとする。
        for (var en : tracks.entrySet()) {
            // Tracks of targets absent from this scan lose their eyes, ids and found flag, but
            // keep lastSeen, lastPos and foundCount, so seenWithin still answers from earlier
            // sightings.
            boolean pickedNow = false;
            for (class_1309 c : candidates) if (c.method_5667().equals(en.getKey())) { pickedNow = true; break; }
            if (!pickedNow) { en.getValue().eyes = 0; en.getValue().ids = new int[0];
                en.getValue().found = false; }
        }
        lastRays = rays;
        return spotted;
    }

    /** 対象を now に見たと記録する。 */
    public void saw(class_1309 target, long now) {
        // Refreshes only the sighting time and position; eyes and found are unchanged until the
        // next scan.
        Track tr = tracks.computeIfAbsent(target.method_5667(), z -> new Track());
        tr.lastSeen = now; tr.lastPos = target.method_19538();
    }

    @Nullable public Track track(@Nullable class_1297 t) {
        return t == null ? null : tracks.get(t.method_5667());
    }

    /**
     * lastSeen starts at Long.MIN_VALUE/4, so now - lastSeen stays a large positive value without
     * overflowing, and a never-seen track fails any window.
     */
    public boolean seenWithin(@Nullable class_1297 t, long now, int ticks) {
        Track tr = track(t);
        return tr != null && now - tr.lastSeen <= ticks;
    }

    /**
     * Returns 0 for a null target or one without a track.
     */
    public int eyesOn(@Nullable class_1297 t) {
        Track tr = track(t);
        return tr == null ? 0 : tr.eyes;
    }

    /** 長く見ていない追跡を捨てる（「見られていない」を送り済みのものだけ）。 */
    public void prune(long now, int graceTicks) {
        // Because sentZero starts true, a track that never reported anything can be pruned; a
        // track whose last report was nonzero stays until sendSeen has sent a zero for it.
        Iterator<Map.Entry<UUID, Track>> it = tracks.entrySet().iterator();
        while (it.hasNext()) {
            Track tr = it.next().getValue();
            if (now - tr.lastSeen > graceTicks && tr.sentZero) it.remove();
        }
    }

    /** 見つかった状態が有効期限内か。期限切れなら取り除く。 */
    public static boolean found(@Nullable class_1297 target, long now) {
        // Expiry is checked lazily: an entry with until 121 still counts at now=121 and is removed
        // at 122.
        if (target == null) return false;
        Long until = FOUND.get(target.method_5667());
        if (until == null) return false;
        if (now > until) {
            FOUND.remove(target.method_5667());
            return false;
        }
        return true;
    }

    /** 見ている眼の数と ID を送る。見られなくなったら 0 を一度だけ送る。 */
    public void sendSeen(int id, class_3222 player) {
        // Packet layout: id, eye count, found flag, id count, then each eye id. A zero count is
        // sent only once after a nonzero report, and a player without a track gets nothing.
        Track tr = track(player);
        int n = tr == null ? 0 : tr.eyes;
        if (n == 0) {
            if (tr == null || tr.sentZero) return;
            tr.sentZero = true;
        } else tr.sentZero = false;
        class_2540 b = PacketByteBufs.create();
        b.method_10804(id); b.method_10804(n);
        b.writeBoolean(tr != null && tr.found);
        int[] ids = tr == null ? new int[0] : tr.ids;
        b.method_10804(ids.length);
        for (int eye : ids) b.method_10804(eye);
        send(player, CurseNet.SEEN, b);
    }

    /** 眼の ID 一覧をチャンネル ch で送る。 */
    public static void sendIds(class_3222 p, class_2960 ch, int id,
                               Collection<Integer> eyes) {
        // Same layout as the id part of sendSeen: id, count, then each eye id, in the collection's
        // iteration order.
        class_2540 b = PacketByteBufs.create();
        b.method_10804(id); b.method_10804(eyes.size());
        for (int eye : eyes) b.method_10804(eye);
        send(p, ch, b);
    }

    /**
     * Drops the packet when the client has not registered channel ch.
     */
    private static void send(class_3222 p, class_2960 ch, class_2540 b) {
        if (ServerPlayNetworking.canSend(p, ch)) ServerPlayNetworking.send(p, ch, b);
    }
}

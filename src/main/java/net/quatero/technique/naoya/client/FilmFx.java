/*
 * Keeps a short position history for entities with an active projection draft and draws it as
 * textured ribbons trailing behind them. tick appends each entity's position to its trail, records
 * the draft stage and the time of the last refresh, and shrinks and then drops trails that stop
 * being refreshed. render reads the same three maps to draw film bands, plus additive streak bands
 * for stage 4 and up, and band turns a point list into one strip of quads. clear empties all
 * state, while reset drops only one trail.
 */
package net.quatero.technique.naoya.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.quatero.client.render.PostFx;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
final class FilmFx {
    private FilmFx() {
    }

    /**
     * Most positions kept per trail. render adds the current interpolated position, so a strip has
     * up to 13 points.
     */
    private static final int KEEP = 12;

    /**
     * All three maps are keyed by entity id: TRAIL holds the recorded positions, STAGE the last
     * draft stage seen, and LAST the ProjectionFx.now() time of the last refresh.
     */
    private static final Map<Integer, ArrayDeque<class_243>> TRAIL = new HashMap<>();
    private static final Map<Integer, Integer> STAGE = new HashMap<>();
    private static final Map<Integer, Double> LAST = new HashMap<>();

    /**
     * Drops only the trail; the stage and time stay until clear or the next refresh.
     */
    static void reset(int id) {
        TRAIL.remove(id);
    }

    static void clear() {
        TRAIL.clear();
        STAGE.clear();
        LAST.clear();
    }

    static void tick() {
        class_310 mc = class_310.method_1551();
        double now = ProjectionFx.now();
        for (Map.Entry<Integer, ProjectionClientState.Draft> e : ProjectionClientState.DRAFTS.entrySet()) {
            ProjectionClientState.Draft d = e.getValue();
            // Drafts of kind 4 record nothing until their stage is positive.
            if (d.kind == 4 && d.stage <= 0) {
                continue;
            }
            // && binds tighter than ||, so a draft is skipped before its start, or when it is done
            // and more than 1 past its end. With start 100 and ticks() 20, a done draft is skipped
            // at now 121.5 but still recorded at 120.5.
            if (now < d.start || d.done(now) && now - d.start - d.ticks() > 1) {
                continue;
            }
            // Ids not found in the client world are skipped, and their trails start aging below.
            class_1297 en = mc.field_1687.method_8469(e.getKey());
            if (en == null) {
                continue;
            }
            ArrayDeque<class_243> trail = TRAIL.computeIfAbsent(e.getKey(), k -> new ArrayDeque<>());
            trail.addLast(en.method_19538());
            // The oldest points drop first, so a trail never exceeds KEEP.
            while (trail.size() > KEEP) {
                trail.removeFirst();
            }
            STAGE.put(e.getKey(), d.stage);
            LAST.put(e.getKey(), now);
        }
        // Trails that are not refreshed age out. A trail is removed when LAST is missing or more
        // than 8 old. After 0.5, one oldest point is removed per tick, so the ribbon shrinks
        // toward the entity. It is removed once it has fewer than 2 points and is more than 2 old.
        TRAIL.entrySet().removeIf(en -> {
            Double last = LAST.get(en.getKey());
            if (last == null || now - last > 8.0) {
                return true;
            }
            if (now - last > 0.5 && !en.getValue().isEmpty()) {
                en.getValue().removeFirst();
            }
            return en.getValue().size() < 2 && now - last > 2.0;
        });
    }

    static void render(class_4587 ms, class_4184 cam, class_243 cp, double now, float td) {
        if (TRAIL.isEmpty()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        // Band cap by quality: quality 2 or more allows 3 bands, quality 1 allows 2, and anything
        // else allows 1.
        int maxBands = PostFx.quality() >= 2 ? 3 : (PostFx.quality() == 1 ? 2 : 1);

        class_287 b = Draw.begin(class_757.method_34543(), CelDraw.FILM, Draw.Blend.ALPHA, true, false);
        Matrix4f m = ms.method_23760().method_23761();
        List<Object[]> held = new ArrayList<>();
        for (Map.Entry<Integer, ArrayDeque<class_243>> e : TRAIL.entrySet()) {
            class_1297 en = mc.field_1687.method_8469(e.getKey());
            if (en == null || e.getValue().size() < 2) {
                continue;
            }
            int stage = STAGE.getOrDefault(e.getKey(), 1);
            // The stage also sets a band count, and the smaller of the two wins: quality 1 with
            // stage 5 gives min(2, 3) = 2.
            int bands = Math.min(maxBands, stage >= 4 ? 3 : (stage >= 2 ? 2 : 1));
            List<class_243> pts = new ArrayList<>(e.getValue());
            // Ending on the interpolated position joins the ribbon to the entity's rendered spot
            // rather than to its last recorded one.
            pts.add(en.method_30950(td));
            // Fade falls linearly over 8 units after the last refresh: 2 units without a refresh
            // gives 1 - 2/8 = 0.75.
            float fade = (float) class_3532.method_15350(1.0 - (now - LAST.getOrDefault(e.getKey(), now)) / 8.0, 0, 1);
            // Per-band height and sideways offset: band 0 is centred at height 1.15, and bands 1
            // and 2 sit lower and higher and are shifted to opposite sides. uOff scrolls the
            // texture with time and staggers the bands by 0.37.
            double[] heights = {1.15, 0.65, 1.55};
            double[] lats = {0.0, 0.28, -0.28};
            for (int k = 0; k < bands; k++) {
                band(b, m, cp, pts, heights[k], lats[k], 0.34f,
                        (float) (now * 0.15 + k * 0.37), fade * (k == 0 ? 0.92f : 0.75f));
            }
            // Stage 4 and up also get streaks. They are held for a second batch because that batch
            // uses a different texture and additive blending.
            if (stage >= 4) {
                held.add(new Object[]{pts, stage, fade});
            }
            ProjectionClientState.filmFrames++;
        }
        Draw.end();
        if (held.isEmpty()) {
            return;
        }

        class_287 s = Draw.begin(class_757.method_34543(), CelDraw.STREAK, Draw.Blend.ADD, true, false);
        Matrix4f ms4 = ms.method_23760().method_23761();
        for (Object[] h : held) {
            @SuppressWarnings("unchecked")
            List<class_243> pts = (List<class_243>) h[0];
            int stage = (Integer) h[1];
            float fade = (Float) h[2];
            int bands = stage >= 5 ? (PostFx.quality() >= 1 ? 5 : 3) : 2;
            for (int k = 0; k < bands; k++) {
                // Spreads the band heights evenly from 0.4 to 1.7, so five bands give 0.4, 0.725,
                // 1.05, 1.375 and 1.7. The max keeps the divisor at least 1.
                double h2 = 0.4 + 1.3 * ((double) k / Math.max(1, bands - 1));
                // The sideways offset swings within ±0.55 over time, with a different phase for
                // each band.
                double lat = Math.cos(k * 2.4 + now * 0.2) * 0.55;
                band(s, ms4, cp, pts, h2, lat, 0.06f, 0f,
                        fade * (stage >= 5 ? 0.8f : 0.4f));
            }
        }
        Draw.end();
    }

    /**
     * Emits one quad for each leg between consecutive points.
     */
    private static void band(class_287 b, Matrix4f m, class_243 cp, List<class_243> pts,
                             double h, double lat, float w, float uOff, float alpha) {
        int seg = pts.size();
        double u = uOff;
        for (int i = 1; i < seg; i++) {
            class_243 from = pts.get(i - 1);
            class_243 to = pts.get(i);
            class_243 leg = to.method_1020(from);
            double len = leg.method_1033();
            // Near-zero legs are skipped because their direction cannot be normalised, and they do
            // not advance u.
            if (len < 1.0E-4) {
                continue;
            }
            class_243 dir = leg.method_1021(1.0 / len);
            // Level sideways direction with a zero middle component. A purely vertical leg yields
            // zero here, so the first axis is used instead.
            class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352);
            if (side.method_1027() < 1.0E-6) {
                side = new class_243(1, 0, 0);
            }
            side = side.method_1029();
            // Each leg end is raised by h, shifted sideways by lat, and made camera-relative by
            // subtracting cp.
            class_243 a = from.method_1031(0, h, 0).method_1019(side.method_1021(lat)).method_1020(cp);
            class_243 c = to.method_1031(0, h, 0).method_1019(side.method_1021(lat)).method_1020(cp);
            // Half-width offset for the quad, built from the leg direction and the segment's
            // camera-relative midpoint and scaled to w / 2. With w = 0.34, each edge sits 0.17
            // from the centre line.
            class_243 ww = dir.method_1036(a.method_1019(c).method_1021(0.5)).method_1029().method_1021(w / 2.0F);
            // Alpha ramps from 0 at the oldest point to the full alpha at the newest; with 13
            // points, the first leg runs from 0 to alpha/12.
            float alphaA = alpha * (i - 1) / (seg - 1);
            float alphaB = alpha * i / (seg - 1);
            // u grows with path length, so the texture repeats every 0.9 units; uOff is added
            // before the division.
            float uA = (float) (u / 0.9);
            float uB = (float) ((u + len) / 0.9);
            // Vertices go a+, c+, c-, a-, with v 0 on one edge and 1 on the other.
            b.method_22918(m, (float) (a.field_1352 + ww.field_1352), (float) (a.field_1351 + ww.field_1351),
                    (float) (a.field_1350 + ww.field_1350)).method_22913(uA, 0).method_1336(255, 255, 255, (int) (alphaA * 255)).method_1344();
            b.method_22918(m, (float) (c.field_1352 + ww.field_1352), (float) (c.field_1351 + ww.field_1351),
                    (float) (c.field_1350 + ww.field_1350)).method_22913(uB, 0).method_1336(255, 255, 255, (int) (alphaB * 255)).method_1344();
            b.method_22918(m, (float) (c.field_1352 - ww.field_1352), (float) (c.field_1351 - ww.field_1351),
                    (float) (c.field_1350 - ww.field_1350)).method_22913(uB, 1).method_1336(255, 255, 255, (int) (alphaB * 255)).method_1344();
            b.method_22918(m, (float) (a.field_1352 - ww.field_1352), (float) (a.field_1351 - ww.field_1351),
                    (float) (a.field_1350 - ww.field_1350)).method_22913(uA, 1).method_1336(255, 255, 255, (int) (alphaA * 255)).method_1344();
            u += len;
        }
    }
}

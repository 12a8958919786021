package net.quatero.technique.megumi.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.megumi.DivineDogEntity;
import net.quatero.technique.megumi.Shikigami;
import net.quatero.technique.megumi.ShikigamiEntity;
import net.quatero.technique.megumi.SummonLook;
import net.quatero.technique.megumi.TenShadowsSounds;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The shadow rise of a summon and its recall: the ground pool, the ink mesh that emerges from it,
 * ink drops, motes and sounds, plus the counters read by tests and the perf overlay.
 */
@Environment(EnvType.CLIENT)
public final class ShadowRise {
    /** Pool shader; when null or a shader pack is active a plain disc is drawn instead. */
    public static class_5944 POOL2;
    /** Coat shader; only its {@code Time} uniform is driven here. */
    public static class_5944 COAT;

    private ShadowRise() {}

    static final class_2960 INKBOX = Draw.tex("fx/ts_inkbox");

    /** Live rises, by entity id. */
    static final Map<Integer, Rise> BY_ID = new HashMap<>();

    /** id → client time at which the rise clock starts (summon time plus lag). */
    static final Map<Integer, Double> SUMMONED_AT = new HashMap<>();
    /** id → delay of the rise; only set when non-zero. */
    static final Map<Integer, Double> LAG = new HashMap<>();
    /** id → client time of the summon, without lag. */
    static final Map<Integer, Double> FX_AT = new HashMap<>();
    /** id → {blackFlag, time since summon when the dog crossed half its depth}. */
    public static final Map<Integer, double[]> DOG_HALF = new HashMap<>();
    /** id → {time since summon, depth} of the dog's previous sample above the half plane. */
    private static final Map<Integer, double[]> DOG_PREV = new HashMap<>();

    public static int rises, riseSounds, riseSoundOff, shakeSounds, shakeExpected;
    public static double riseSoundMaxOff;

    /** model → {peak coat k in [0,8), min coat k in [14,20]}. */
    public static final Map<String, double[]> V5_COAT = new HashMap<>();
    /** model → counts of "emerge" and "flinch" clips. */
    public static final Map<String, int[]> V5_CLIPS = new HashMap<>();

    public static int poolQuads;
    public static int poolDraws;
    public static int coatPasses;
    public static double coatEmergeMax, coatSlidMin, coatRecallMax;
    /** Shader pool draws of a recall while its swirl is active. */
    public static int recallSwirlDraws;

    private static final class_5819 R;

    static {
        resetStats();
        R = class_5819.method_43047();
    }

    public static void resetStats() {
        V5_COAT.clear();
        V5_CLIPS.clear();
        DOG_HALF.clear();
        DOG_PREV.clear();
        rises = riseSounds = riseSoundOff = shakeSounds = shakeExpected = 0;
        riseSoundMaxOff = 0;
        poolQuads = poolDraws = coatPasses = recallSwirlDraws = 0;
        // -1 and 9 mark no sample yet, matching the initial values in sampleV5.
        coatEmergeMax = coatRecallMax = -1;
        coatSlidMin = 9;
    }

    /** Records coat k per entity phase: peak while emerging, minimum in the slide window,
     *  peak in the recall window. */
    static void sampleCoat(ShikigamiEntity e, double t, double k) {
        switch (e.phase()) {
            case 0 -> coatEmergeMax = Math.max(coatEmergeMax, k);
            case 1 -> {
                // shift the phase time by 8 ticks and remove the summon lag
                double d = t + 8 - lag(e.method_5628());
                if (e.sawEmerge() && d >= 14 && d <= 20) coatSlidMin = Math.min(coatSlidMin, k);
            }
            case 2 -> {
                if (t >= 4 && t <= 6) coatRecallMax = Math.max(coatRecallMax, k);
            }
            default -> {}
        }
    }

    static int q() {
        return PostFx.quality();
    }

    static double now() {
        return ClientState.now();
    }

    /** Whether the kind rises out of the pool (elephant and serpent don't). */
    static boolean rises(int kind) {
        return kind != Shikigami.ELEPHANT.ordinal() && kind != Shikigami.SERPENT.ordinal();
    }

    static void forget(int id) {
        LAG.remove(id);
        FX_AT.remove(id);
        SUMMONED_AT.remove(id);
    }

    /** 0 when no lag is stored. */
    static double lag(int id) {
        Double l = LAG.get(id);
        return l == null ? 0 : l;
    }

    /** Time since the rise clock started; negative while lagging, -1 if unknown. */
    static double riseAge(int id) {
        Double at = SUMMONED_AT.get(id);
        return at == null ? -1 : now() - at;
    }

    /** Per-model coat sampler: peak k in [0,8), minimum k in [14,20]. */
    static void sampleV5(String model, double t, double k) {
        // -1 and 9 mark no sample in the window yet.
        double[] pair = V5_COAT.computeIfAbsent(model, m -> new double[] {-1, 9});
        if (t >= 0 && t < 8) pair[0] = Math.max(pair[0], k);
        if (t >= 14 && t <= 20) pair[1] = Math.min(pair[1], k);
    }

    /** Counts "emerge" and "flinch" clips per model. */
    public static void noteClip(String model, @Nullable String clip) {
        if (clip == null) return;
        int[] cell = V5_CLIPS.computeIfAbsent(model, m -> new int[2]);
        if (clip.equals("emerge")) cell[0]++;
        else if (clip.equals("flinch")) cell[1]++;
    }

    static void summon(int id, class_243 p, int kind, int casterId) {
        double lag = 0;
        if (kind == Shikigami.DOG_BLACK.ordinal()) {
            // old.start already includes any lag. A black dog is delayed 2.4 when a non-recall
            // white-dog rise of the same caster started within 0.5 of now.
            for (Rise old : BY_ID.values()) {
                if (!old.recall && old.kind == Shikigami.DOG_WHITE.ordinal() && old.casterId == casterId
                    && Math.abs(old.start - now()) < 0.5) lag = 2.4;
            }
        }
        // a black dog summoned together with the white one rises after it
        if (lag > 0) LAG.put(id, lag);
        else LAG.remove(id);
        FX_AT.put(id, now());
        // SUMMONED_AT includes the lag and FX_AT does not, so riseAge is negative while lagging.
        SUMMONED_AT.put(id, now() + lag);
        // Searches up to 12 below for ground. Without ground the rise keeps p but is not grounded,
        // so render draws nothing.
        class_243 g = ShadowFx.groundBelow(p, 12);
        Rise r = new Rise(id, kind, g != null ? g : p, casterId, false, lag, g != null);
        BY_ID.put(id, r);
        // Mahoraga rises are not counted.
        if (kind != Shikigami.MAHORAGA.ordinal()) rises++;
        Fx.add(r, true);
    }

    /** Replaces the rise with a recall, keeping the previous caster if there was one. */
    static void recall(int id, class_243 p, int kind) {
        Rise old = BY_ID.get(id);
        class_243 g = ShadowFx.groundBelow(p, 12);
        // If no rise was stored, casterId is -1. caster() then never finds an entity, and
        // casterFeet stays null.
        Rise r = new Rise(id, kind, g != null ? g : p, old != null ? old.casterId : -1,
            true, 0, g != null);
        BY_ID.put(id, r);
        Fx.add(r);
    }

    /** Height of the entity above its rise pool, 0 without a rise. */
    static double alt(class_1297 e) {
        Rise r = BY_ID.get(e.method_5628());
        return r == null ? 0 : Math.max(0, e.method_23318() - r.pool.field_1351);
    }

    /**
     * Keeps the counters and the dog samples; only live rises and their timing maps are dropped.
     */
    static void clear() {
        BY_ID.clear();
        SUMMONED_AT.clear();
        LAG.clear();
        FX_AT.clear();
    }

    /** Records once per dog the time at which its depth crossed half of {@code span},
     *  interpolated between the last sample above and the first one below. */
    static void sampleDog(ShikigamiEntity e, double depth, double span, float pt) {
        if (!(e instanceof DivineDogEntity dog)) return;
        // Each id is recorded only once. clear() leaves DOG_HALF and DOG_PREV alone; only
        // resetStats empties them.
        if (DOG_HALF.containsKey(e.method_5628())) return;
        if (span <= 0) return;
        Double fx = FX_AT.get(e.method_5628());
        if (fx == null) return;
        double age = now() - fx;
        double half = span * 0.5;
        if (depth > half) {
            DOG_PREV.put(e.method_5628(), new double[] {age, depth});
            return;
        }
        double[] prev = DOG_PREV.remove(e.method_5628());
        double crossed = age;
        // Linear interpolation of the crossing time. For example, prev {age 10, depth 1.2}, now
        // depth 0.8 at age 11, half 1.0: 10 + 0.2 / 0.4 * 1 = 10.5. The guard skips the division
        // when depth did not drop, and the current age is kept.
        if (prev != null && !(prev[1] - depth < 1e-6))
            crossed = prev[0] + (prev[1] - half) / (prev[1] - depth) * (age - prev[0]);
        DOG_HALF.put(e.method_5628(), new double[] {dog.black() ? 1 : 0, crossed});
    }

    @Environment(EnvType.CLIENT)
    static final class Rise implements Fx.Effect {
        final int id;
        final int kind;
        final int casterId;
        final boolean recall, big;
        final boolean grounded;
        final class_243 pool;
        final double start;
        final float radius, seed;
        class_243 casterFeet; // last known caster feet position
        double lastT = -1;

        Rise(int id, int kind, class_243 pool, int casterId, boolean recall,
             double lag, boolean grounded) {
            this.id = id;
            this.grounded = grounded;
            this.kind = kind;
            this.pool = pool;
            this.casterId = casterId;
            this.recall = recall;
            big = kind == Shikigami.MAHORAGA.ordinal();
            start = now() + lag;
            radius = big ? 2.6f : kind == Shikigami.RABBIT.ordinal() ? 0.55f
                : kind == Shikigami.ELEPHANT.ordinal() ? 2.2f : kind == Shikigami.TOTALITY.ordinal() ? 1.5f
                : kind == Shikigami.NUE.ordinal() ? 0.8f : 1.15f;
            // Golden-ratio fraction of the id spreads seeds of neighbouring ids, e.g. id 1 gives
            // 0.618 and id 2 gives 0.236. The sign follows the id because Java's % keeps the
            // dividend's sign.
            seed = (id * 0.6180339f) % 1f;
            casterFeet = caster();
        }

        double t() {
            return now() - start;
        }

        /** The caster's feet on the ground below them; the last known position if the caster
         *  isn't loaded. */
        class_243 caster() {
            class_310 mc = class_310.method_1551();
            class_1297 c = casterId < 0 || mc.field_1687 == null
                ? null : mc.field_1687.method_8469(casterId);
            if (c == null) return casterFeet;
            double gy = ShadowFx.gy(c.method_23317(), c.method_23318(), c.method_23321());
            return new class_243(c.method_23317(),
                Double.isNaN(gy) ? pool.field_1351 : gy, c.method_23321());
        }

        @Override
        public boolean tick() {
            double t = t();
            // follow the caster while within 24 blocks of the pool
            class_243 live = caster();
            // Compares squared distance, so 24 * 24 means 24 blocks.
            if (live != null && live.method_1025(pool) < 24 * 24) casterFeet = live;
            emit(lastT, t);
            lastT = t;
            // A recall lives 12 and a rise 26 in t units. These are the same limits used for the
            // pool fade in drawPool.
            boolean alive = t < (recall ? 12 : 26);
            // Removes the entry only if it is still this rise, so a newer rise or recall under the
            // same id stays.
            if (!alive && ShadowRise.BY_ID.get(id) == this) ShadowRise.BY_ID.remove(id);
            return alive;
        }

        void emit(double pt, double t) {
            int q = q();
            class_310 mc = class_310.method_1551();
            class_1297 casterEnt = mc.field_1687 == null
                ? null : mc.field_1687.method_8469(id);
            double f = radius / 1.15f;

            if (recall) {
                if (cross(pt, t, 6))
                    drops(pool.method_1031(0, 0.05, 0), SummonLook.recallDrops(q), 0.25 * f, 0.25, 0.45, null);
                return;
            }
            // Clamped into the enum range so an out-of-range kind cannot throw.
            Shikigami shikigami = Shikigami.values()[class_3532.method_15340(kind, 0, Shikigami.values().length - 1)];

            double riseAt = SummonLook.riseSoundAt(shikigami);
            // Mahoraga gets no rise sound. cross fires on the first tick at or past riseAt, so the
            // offset is how late that tick was. Over 2 counts as off.
            if (!big && cross(pt, t, riseAt)) {
                sound(TenShadowsSounds.SHADOW_RISE,
                    shikigami == Shikigami.ELEPHANT ? 1.2f : shikigami == Shikigami.RABBIT ? 0.8f : 1f,
                    SummonLook.riseSoundPitch(shikigami));
                riseSounds++;
                riseSoundMaxOff = Math.max(riseSoundMaxOff, Math.abs(t - riseAt));
                if (Math.abs(t - riseAt) > 2) riseSoundOff++;
            }
            if (SummonLook.shakes(shikigami) && cross(pt, t, 11)) {
                // only once the entity has played its emerge clip
                if (casterEnt instanceof ShikigamiEntity d && d.sawEmerge()) {
                    shakeExpected++;
                    sound(TenShadowsSounds.SHADOW_SHAKE, 0.7f,
                        SummonLook.riseSoundPitch(shikigami) * (shikigami.dog() ? 1.05f : 1f));
                    shakeSounds++;
                }
            }

            /* Ink drops: a burst at 4, a second at 11, the rest off the body's sides at 15. */
            int n = SummonLook.drops(q);
            int nue = shikigami == Shikigami.NUE ? 1 : 0;
            // Split of n drops into a burst at 4, a burst at 11 and the remainder at 15. With n =
            // 100: 37, 26, 37; for Nue with n = 50: 29, 4, 17. Integer division rounds down, so
            // the rounding goes to the last burst.
            int a = n * (nue != 0 ? 58 : 37) / 100, b = nue != 0 ? n * 8 / 100 : n * 26 / 100;
            if (cross(pt, t, 4)) drops(pool.method_1031(0, 0.05, 0), a, 0.35 * f, nue != 0 ? 0.36 : 0.22, nue != 0 ? 0.22 : 0.4, null);
            if (cross(pt, t, 11)) drops(pool.method_1031(0, 0.05, 0), b, 0.5 * f, 0.12, 0.18, null);
            // Without the entity loaded, the last burst is skipped and its n - a - b drops are not
            // made.
            if (cross(pt, t, 15) && casterEnt != null) {
                class_243 side = class_243.method_1030(0, casterEnt.method_36454() + 90);
                drops(casterEnt.method_19538().method_1031(0, casterEnt.method_17682() * 0.7, 0),
                    n - a - b, 0.2, 0.08, 0.12, side);
            }

            /* Rising motes, spread over t 3..18. */
            int motes = SummonLook.motes(q);
            for (int i = 0; i < motes; i++) {
                // Mote i fires at 3 + 15i / motes, e.g. motes = 5 gives 3, 6, 9, 12, 15, so the
                // last fires before 18.
                if (!cross(pt, t, 3 + 15.0 * i / Math.max(1, motes))) continue;
                double ang = R.method_43058() * Math.PI * 2, rr = (0.2 + R.method_43058() * 0.8) * f;
                class_243 at = pool.method_1031(Math.cos(ang) * rr, 0.1, Math.sin(ang) * rr);
                // An empty budget ends emit; motes come last, so nothing after them is lost.
                if (!Fx.Budget.take(1)) return;
                QuateroParticle.create("ts_mote", at,
                    new class_243(0, 0.03 + R.method_43058() * 0.03, 0),
                    20 + R.method_43048(10)).size(0.05f + R.method_43057() * 0.04f, 0.02f)
                    .color(0x6F7BFF, 0x2A2F6B).alpha(0.85f).drag(0.98f).fade(0.2f, 0.5f).emit();
            }
        }

        /**
         * Fires once when the step (pt, t] passes at. lastT starts at -1, so events at 0 still
         * fire. A long step fires every event it passes in the same tick.
         */
        static boolean cross(double pt, double t, double at) {
            return pt < at && t >= at;
        }

        void sound(class_3414 ev, float vol, float pitch) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 != null)
                mc.field_1687.method_8486(pool.field_1352, pool.field_1351 + 0.3, pool.field_1350, ev,
                    class_3419.field_15248, vol, pitch, false);
        }

        void drops(class_243 c, int n, double rad, double height, double spread, class_243 sideDir) {
            for (int i = 0; i < n; i++) {
                // Stops the whole burst on the first refused particle.
                if (!Fx.Budget.take(1)) return;
                double ang = R.method_43058() * Math.PI * 2;
                class_243 out = new class_243(Math.cos(ang), 0, Math.sin(ang));
                class_243 pos, v;
                if (sideDir != null) { // thrown off to one side or the other
                    double s = R.method_43056() ? 1 : -1;
                    pos = c.method_1019(sideDir.method_1021(s * 0.25)).method_1031(R.method_43059() * 0.15, R.method_43059() * 0.1, R.method_43059() * 0.15);
                    v = sideDir.method_1021(s * (0.09 + R.method_43058() * 0.07)).method_1031(0, 0.03 + R.method_43058() * 0.05, 0);
                } else { // on a ring around c, moving outward and up
                    pos = c.method_1019(out.method_1021(rad));
                    v = out.method_1021(spread * (0.3 + R.method_43058() * 0.7) * 0.25)
                        .method_1031(0, height * (0.7 + R.method_43058() * 0.6), 0);
                }
                QuateroParticle.create("ts_drop_ink", pos, v, 14 + R.method_43048(8))
                    .size(0.06f + R.method_43057() * 0.05f, 0.04f).gravity(0.045f)
                    .drag(0.98f).fade(0.05f, 0.3f).collide(ignored -> {}).emit();
            }
        }

        @Override
        public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
            double t = t();
            // Draws nothing while the rise is still lagging, or when no ground was found at
            // creation.
            if (t < 0) return;
            if (!grounded) return;
            int q = q();
            // the pool slides from its spot toward the caster's feet
            class_243 cf = casterFeet;
            double sp = recall ? SummonLook.recallBackK(t) : SummonLook.backK(t);
            // sp = 0 keeps the pool at its spot and sp = 1 puts it at the caster's feet.
            class_243 pfeet = cf == null ? pool
                : pool.method_1019(cf.method_1020(pool).method_1021(sp));
            double sc = recall ? SummonLook.recallPoolScale(t) : SummonLook.poolScale(t);
            float bottom = (float) (radius * sc);

            // band from the pool to the caster when the caster stands away from the pool
            float wash = 0;
            double bax = 0, baz = 0, bbx = 0, bbz = 0;
            // Squared distance, so the band needs the caster more than 0.5 from the pool.
            if (cf != null && cf.method_1025(pool) > 0.25) {
                class_243 dg = cf.method_1020(pfeet);
                bax = dg.field_1352; baz = dg.field_1350;
                if (!recall) {
                    class_243 mt = cf.method_1019(pool.method_1020(cf).method_1021(SummonLook.flowHead(t)))
                        .method_1020(pfeet);
                    bbx = mt.field_1352;
                    bbz = mt.field_1350;
                    // Strength drops with the slide, e.g. sp = 1 gives 0.096. It fades linearly to
                    // 0 from 24 to 26.
                    wash = (float) (0.24 * (1 - 0.6 * sp) * (t > 24 ? (26 - t) / 2 : 1));
                } else if (t > 6) wash = (float) (0.2 * (1 - SummonLook.clamp01((t - 12 + 2) / 2)));
            }
            // Clamped because t past 26 would make the rise wash negative.
            if (bottom > 0.01f || wash > 0) drawPool(ms, cp, pfeet, bottom,
                bax, baz, bbx, bbz,
                Math.max(0, wash), t, q);

            /* Ink mesh: bulge, tendrils and collar on a rise; pulling tendrils on a recall. */
            class_243 lc = pool.method_1020(cp);
            float rc = radius / 1.15f;
            // All mesh parts share one buffer, which is ended once below even when nothing was
            // added.
            class_287 buf = Draw.begin(class_757.method_34543(), INKBOX, Draw.Blend.ALPHA, true, true);
            Matrix4f mat = ms.method_23760().method_23761();
            if (!recall) {
                boolean any = false;
                // The bulge ramps in from 2 to 4.4 and out from 6 to 8.
                double kb = SummonLook.clamp01((t - 2) / 2.4) * (1 - SummonLook.clamp01((t - 6) / 2));
                if (kb > 0) any |= bulge(buf, mat, lc, kb, rc, SummonLook.bulgeTiers(q));
                double kt = SummonLook.easeOutCubic((t - 2.8) / 6) * (1 - SummonLook.easeOutCubic((t - 12.4) / 6));
                if (kt > 0.02) any |= tendrils(buf, mat, cp, pool, bottom, kt,
                    SummonLook.tendrils(q, big), SummonLook.tendrilSegs(q), rc,
                    false);
                double kc = SummonLook.easeOutCubic((t - 4) / 2.4) * (1 - SummonLook.easeOutCubic((t - 10) / 3));
                int nc = SummonLook.collarSpikes(q);
                // The collar centres on the point ahead of the entity, not on the pool.
                if (kc > 0.02 && nc > 0) any |= collar(buf, mat, headPoint(td).method_1020(cp), kc, nc, rc);
            } else {
                double kd = SummonLook.easeOutCubic(t / 2) * (1 - SummonLook.easeOutCubic((t - 6) / 3));
                if (kd > 0.02)
                    tendrils(buf, mat, cp, pool, bottom * 0.8f, kd, SummonLook.recallTendrils(q),
                        SummonLook.tendrilSegs(q), rc, true);
            }
            Draw.end();
        }

        /** Ground point in front of the entity at 0.45 of its width; the pool if not loaded. */
        class_243 headPoint(float pt) {
            class_310 mc = class_310.method_1551();
            class_1297 e = mc.field_1687 == null ? null : mc.field_1687.method_8469(id);
            if (e == null) return pool;
            class_243 fwd = class_243.method_1030(0, e.method_36454())
                .method_1021(e.method_17681() * 0.45);
            double gy = ShadowFx.gy(e.method_23317() + fwd.field_1352, pool.field_1351, e.method_23321() + fwd.field_1350);
            if (Double.isNaN(gy)) gy = pool.field_1351;
            return new class_243(e.method_23317() + fwd.field_1352, gy, e.method_23321() + fwd.field_1350);
        }

        /** The pool quad with the shader, or a flat disc when the shader can't be used.
         *  @param ax,az caster offset from the pool centre, @param bx,bz flow head offset; zeros = none. */
        void drawPool(class_4587 ms, class_243 cp, class_243 along, float bottom,
                      double ax, double az, double bx, double bz, float bw, double t, int q) {
            // Stays 1 until 3 before the end of life, then falls to 0. For example, a rise at t =
            // 24.5 gives 0.5.
            float fade = (float) class_3532.method_15350(((recall ? 12 : 26) - t) / 3, 0, 1);
            // The disc takes the larger of the pool radius and the band width, since it cannot
            // draw the band.
            if (PostFx.shaderPack() || POOL2 == null) {
                ShadowFx.poolDisc(ShadowFx.beginPool(), ms.method_23760().method_23761(),
                    cp, along, Math.max(bottom, bw), 0.92f * fade, 0xFFFFFF);
                Draw.end();
                poolDraws++;
                return;
            }
            Shaders.set(POOL2, "Time", (float) (now() / 20.0));
            Shaders.set(POOL2, "Flow", SummonLook.poolFlow(q) ? 1f : 0f);
            Shaders.set(POOL2, "Shape", bottom, seed, (float) (recall ? SummonLook.swirl(t) : 0), q == 0 ? 0.6f : 1f);
            Shaders.set(POOL2, "Band", (float) ax, (float) az, (float) bx, (float) bz);
            Shaders.set(POOL2, "BandW", bw);
            int nr = SummonLook.ripples(q);
            float[] rr = new float[4], rk = new float[4];
            // All four slots are always filled; slots from nr on get zero strength, so the uniform
            // arrays keep length 4.
            for (int i = 0; i < 4; i++) {
                double rt = recall ? t + SummonLook.RIPPLE_AT[0] : t;
                rr[i] = (float) (SummonLook.rippleR(i, rt) * radius / 1.15f);
                rk[i] = i < nr ? (float) SummonLook.rippleK(i, rt) : 0;
            }
            Shaders.set(POOL2, "RingR", rr);
            Shaders.set(POOL2, "RingK", rk);
            // Camera position relative to the pool centre, lifted 0.03 above the ground.
            class_243 eye = cp.method_1023(along.field_1352, along.field_1351 + 0.03, along.field_1350);
            Shaders.set(POOL2, "Eye", (float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350);
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 != null) {
                class_243 sky = mc.field_1687.method_23777(cp, 0f);
                Shaders.set(POOL2, "SkyCol", (float) sky.field_1352, (float) sky.field_1351, (float) sky.field_1350);
            }
            Shaders.set(POOL2, "Fade", fade);
            // The quad bounds come from the pool radius and both band offsets, so the band stays
            // inside it.
            double[] pr = SummonLook.poolRect(bottom, ax, az, bx, bz, bw);
            ShadowFx.groundRect(Draw.begin(POOL2, ShadowFx.POOL_TEX, Draw.Blend.ALPHA, true, false),
                ms.method_23760().method_23761(), cp, along,
                pr[0], pr[1], pr[2], pr[3], -1, "megumi.pool");
            Draw.end();
            poolQuads++;
            poolDraws++;
            if (recall && SummonLook.swirl(t) > 0) recallSwirlDraws++;
        }
    }

    /** A still pool at {@code c}, set on the ground below it; nothing is drawn if no ground is found. */
    static void plainPool(class_4587 ms, class_243 cp, class_243 c, float r, float seed,
                          float swirl, float[] rr, float[] rk, float fade, float alpha) {
        // Near-zero radius, fade or alpha draws nothing, and no pool counters change.
        if (r <= 0.01f || fade <= 0.003f || alpha <= 0.003f) return;
        double gy = ShadowFx.gy(c.field_1352, c.field_1351, c.field_1350);
        if (Double.isNaN(gy)) return;
        class_243 cn = new class_243(c.field_1352, gy, c.field_1350);
        int qq = q();
        if (PostFx.shaderPack() || POOL2 == null) {
            ShadowFx.poolDisc(ShadowFx.beginPool(), ms.method_23760().method_23761(), cp, cn,
                r, 0.92f * fade * alpha, 0xFFFFFF);
            Draw.end();
            ShadowRise.poolDraws++;
            return;
        }
        Shaders.set(POOL2, "Time", (float) (now() / 20.0));
        Shaders.set(POOL2, "Flow", SummonLook.poolFlow(qq) ? 1f : 0f);
        Shaders.set(POOL2, "Shape", r, seed, swirl, qq == 0 ? 0.6f : 1f);
        // A still pool has no band.
        Shaders.set(POOL2, "Band", 0f, 0f, 0f, 0f);
        Shaders.set(POOL2, "BandW", 0f);
        Shaders.set(POOL2, "RingR", rr);
        Shaders.set(POOL2, "RingK", rk);
        class_243 eye = cp.method_1023(cn.field_1352, cn.field_1351 + 0.03, cn.field_1350);
        Shaders.set(POOL2, "Eye", (float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350);
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null) {
            class_243 sky = mc.field_1687.method_23777(cp, 0f);
            Shaders.set(POOL2, "SkyCol", (float) sky.field_1352, (float) sky.field_1351, (float) sky.field_1350);
        }
        Shaders.set(POOL2, "Fade", fade);
        // The quad spans 1.5 r each way from the centre, e.g. r = 2 gives a 6 by 6 square.
        double h = r * 1.5;
        ShadowFx.groundRect(Draw.begin(POOL2, ShadowFx.POOL_TEX, Draw.Blend.ALPHA, true, false),
            ms.method_23760().method_23761(), cp, cn,
            -h, -h, h, h, Draw.argb(alpha, 0xFFFFFF), "megumi.pool");
        Draw.end();
        poolQuads++;
        poolDraws++;
    }

    /** Stacked, narrowing boxes over the pool centre; {@code k} grows them tier by tier. */
    static boolean bulge(class_287 b, Matrix4f m, class_243 c, double k, float r, int tiers) {
        double[][] tc = {{1.00, 0.07}, {0.70, 0.07}, {0.40, 0.06}, {0.20, 0.05}};
        double cum = 0;
        boolean any = false;
        // tiers must not exceed 4, the rows of tc. Tier i is drawn while k * tiers >= i. For
        // example, tiers 4 with k 0.5 draws tiers 0 and 1 at full height and tier 2 with zero
        // height.
        for (int i = 0; i < tiers && !(k * tiers < i); i++) {
            // Width keeps a base of 0.10 r, so even a small k gives a visible box.
            double h = tc[i][1] * Math.min(1, k * tiers - i) * r, w = (tc[i][0] * k + 0.10) * r;
            box(b, m, c.method_1031(0, cum + h / 2 - 0.02, 0),
                new class_243(w / 2, 0, 0), new class_243(0, h / 2, 0), new class_243(0, 0, w / 2));
            // Steps up by the tier's full height scaled by k, not by the clamped h above.
            cum += tc[i][1] * k * r;
            any = true;
        }
        return any;
    }

    static boolean tendrils(class_287 b, Matrix4f m, class_243 c, float r, double k,
                            int n, int segs, float len,
                            boolean pull) {
        return tendrils(b, m, null, c, r, k, n, segs, len, pull);
    }

    /** Chains rising from a ring around {@code c}, bending outward, or inward when {@code pull}.
     *  With a camera position {@code cp} the bases are set on the ground and made camera-relative;
     *  bases without ground are skipped. @return whether anything was drawn. */
    static boolean tendrils(class_287 b, Matrix4f m, class_243 cp, class_243 c, float r, double k,
                            int n, int segs, float len,
                            boolean pull) {
        // Seeded from n, so a given tendril count gives the same layout every frame; only k
        // animates it.
        class_5819 rr = class_5819.method_43049(31L + n);
        boolean any = false;
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n + (rr.method_43058() - 0.5) * 0.6;
            // The ring radius is at least 0.3, so tiny pools still spread their tendrils.
            double rw = Math.max(0.3f, r) * (0.75 + rr.method_43058() * 0.25);
            class_243 hd = new class_243(Math.cos(ang), 0, Math.sin(ang));
            class_243 base = c.method_1019(hd.method_1021(rw)).method_1031(0, -0.05, 0);
            if (cp != null) {
                double gy = ShadowFx.gy(base.field_1352, c.field_1351, base.field_1350);
                if (Double.isNaN(gy)) {
                    // consume the draws this tendril would have used so the others keep their shape
                    for (int skip = pull ? 2 : 3; skip > 0; skip--) rr.method_43058();
                    continue;
                }
                base = new class_243(base.field_1352, gy - 0.05, base.field_1350).method_1020(cp);
            }
            class_243 dir = pull
                ? hd.method_1021(-0.6).method_1031(0, 1, 0)
                : hd.method_1021(0.25 + rr.method_43058() * 0.25).method_1031(0, 1, 0);
            // Divided by segs, so the total length is 0.9 len times 0.6 to 1.0 whatever the
            // segment count.
            double segLen = 0.15 * (0.6 + rr.method_43058() * 0.4) * len * 6 / segs;
            any |= chain(b, m, base, dir, segs, segLen, 0.15 * len, 0.04 * len,
                pull ? -(22 + rr.method_43058() * 10) : 10 + rr.method_43058() * 10, k);
        }
        return any;
    }

    /** Short spikes rising around {@code c}. */
    static boolean collar(class_287 b, Matrix4f m, class_243 c, double k, int n, float s) {
        class_5819 rr = class_5819.method_43049(5L);
        boolean any = false;
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n + (rr.method_43058() - 0.5) * 0.4;
            double rw = (0.42 + (rr.method_43058() - 0.3) * 0.13) * s;
            class_243 dir = new class_243(-Math.cos(ang), 0, -Math.sin(ang));
            any |= chain(b, m, c.method_1019(dir.method_1021(-rw)).method_1031(0, -0.03, 0),
                dir.method_1021(0.45).method_1031(0, 1, 0), 4, 0.14 * (0.8 + rr.method_43058() * 0.5) * s,
                0.11 * s, 0.04 * s, 16, k);
        }
        return any;
    }

    /** A chain of boxes from {@code p0} along {@code dir}, turning by {@code curl} degrees per link;
     *  width goes from wt to wb and {@code k} grows the number of links. @return whether any link was drawn. */
    static boolean chain(class_287 b, Matrix4f m, class_243 p0, class_243 dir, int n, double seg, double wt, double wb,
                         double curl, double k) {
        class_243 pos = p0, axis = dir.method_1029();
        class_243 side = axis.method_1036(new class_243(0, 1, 0));
        // An axis parallel to up gives a zero cross product; x is used as the side instead.
        side = side.method_1027() > 1e-8 ? side.method_1029() : new class_243(1, 0, 0);
        // k scales the link count and the last link is partial. For example, n 4 with k 0.6 gives
        // 2.4: two full links and one at 0.4 length.
        double nMax = n * k;
        double twist = Math.toRadians(curl);
        boolean any = false;
        for (int i = 0; i < Math.ceil(nMax); i++) {
            double sc = seg * Math.min(1, nMax - i);
            // Width goes from wt at the first link to wb at link n - 1. max avoids dividing by
            // zero when n is 1.
            double w = wt + (wb - wt) * i / Math.max(1, n - 1);
            class_243 sideN = axis.method_1036(side).method_1029(), upN = sideN.method_1036(axis);
            box(b, m, pos.method_1019(axis.method_1021(sc / 2)), sideN.method_1021(w / 2), axis.method_1021(sc / 2), upN.method_1021(w / 2));
            any = true;
            pos = pos.method_1019(axis.method_1021(sc));
            // rotate the axis about the side vector
            axis = axis.method_1021(Math.cos(twist)).method_1019(side.method_1036(axis).method_1021(Math.sin(twist)))
                .method_1019(side.method_1021(side.method_1026(axis) * (1 - Math.cos(twist)))).method_1029();
        }
        return any;
    }

    /** OBB: centre and three half-axis vectors, each face shaded by its normal. */
    static void box(class_287 b, Matrix4f m, class_243 c, class_243 ax, class_243 ay, class_243 az) {
        class_243[] nr = {ay, ay.method_22882(), ax, ax.method_22882(), az, az.method_22882()};
        class_243[][] ed = {{ax, az}, {ax, az.method_22882()}, {az, ay},
            {az.method_22882(), ay}, {ax.method_22882(), ay}, {ax, ay}};
        for (int f = 0; f < 6; f++) {
            class_243 n_ = nr[f].method_1029();
            // Brightness comes from the face normal: a top face gives 1.0, a face along x 0.67, a
            // face along z or bottom 0.55. Values over 1 are clipped by shade.
            float k = (float) (0.55 + 0.45 * Math.max(0, n_.field_1351) + 0.12 * Math.abs(n_.field_1352));
            int a = Draw.argb(1.0, shade(k));
            class_243 c0 = c.method_1019(nr[f]);
            class_243 u = ed[f][0], v = ed[f][1];
            Draw.quad(b, m, c0.method_1020(u).method_1019(v), c0.method_1019(u).method_1019(v),
                c0.method_1019(u).method_1020(v), c0.method_1020(u).method_1020(v), 0, 0, 1, 1, a);
        }
    }

    static int shade(float k) {
        int s = class_3532.method_15340((int) (k * 255), 0, 255);
        // Packs the same grey into red, green and blue.
        return (s << 16) | (s << 8) | s;
    }

    /** Advances the coat shader's clock. */
    static void frame() {
        if (COAT != null) Shaders.set(COAT, "Time", (float) (now() / 20.0));
    }
}

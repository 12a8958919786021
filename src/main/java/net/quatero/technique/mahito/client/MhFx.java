/*
 * Keeps all client-side state for this technique's effects in static maps and lists keyed by
 * entity id: appearance flags and form, palm, shell and transformation timers, debris chunks, and
 * thrown-flesh flicks. Callers write state through look and shell, and through the spawners burst,
 * spurt, wave and motes, which all go through add. tick advances and expires that state each step,
 * bouncing flesh and splatter off block collision shapes. render draws the live chunks and flicks
 * as boxes through MhDraw, interpolated by the partial tick, and clear empties every collection at
 * once.
 */
package net.quatero.technique.mahito.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_761;

/**
 * 真人のクライアント演出一式:
 * <p>・見た目のレジストリ(flags/form/formAt)とフォーム変化の記録 ・手のひら/シェル/変身の状態
 * ・破片系の粒子 — 肉片/血煙/魂の粒/血の飛沫 ・フリック(投げた肉片の弧)
 */
@Environment(EnvType.CLIENT)
final class MhFx {

    /**
     * Holds only static members, so no instances are made.
     */
    private MhFx() {
    }

    /**
     * 魂の色。
     */
    static final int SOUL = 0xBFE6FF;
    static final int SOUL_CORE = 0xF4FBFF;
    static final int SOUL_OUT = 0x5E9CD6;
    /**
     * 部材の色 — 筋肉を筆頭に、脂肪・骨・肌が混じる。
     */
    static final int FLESH = 0xA3343A;
    static final int FLESH_HI = 0xC9585A;
    static final int FLESH_DK = 0x5A1418;
    static final int FAT = 0xE6C9A8;
    static final int BONE = 0xE8E0D0;
    static final int SKIN = 0xD9D2CC;
    static final int SKIN_DK = 0xA39A94;
    static final int BLOOD = 0x6E0F14;
    static final int MIST = 0x4A0A0E;
    static final int STITCH = 0x3A3036;
    /**
     * Every timestamp in this class (born, start, FORM_CHANGED, SPIRIT_AT) comes from this clock,
     * so all lifetimes and expiry windows are in its units.
     */
    static double now() {
        return ClientState.now();
    }

    // ---------------- 見た目のレジストリ ----------------
    /**
     * id → [flags, form, formAt]。flags と form が共に 0 なら消える。
     */
    static final Map<Integer, int[]> LOOKS = new HashMap<>();
    /**
     * id → {変化した時刻, 変化前の form}。
     */
    static final Map<Integer, double[]> FORM_CHANGED = new HashMap<>();
    /**
     * id → flags の bit 2 が立った時刻。
     */
    static final Map<Integer, Double> SPIRIT_AT = new HashMap<>();

    /**
     * A missing id reads as 0. This matches look, which removes an entry once both flags and form
     * are 0.
     */
    static int flags(int id) {
        int[] v = LOOKS.get(id);
        return v == null ? 0 : v[0];
    }

    static int form(int id) {
        int[] v = LOOKS.get(id);
        return v == null ? 0 : v[1];
    }

    /**
     * 見た目を更新し、フォーム変化と bit 2 の立ち上がりを記録する。
     */
    static void look(int id, int flags, int form, int formAt) {
        // The previous entry is read before it is overwritten so that transitions can be detected.
        int[] cur = LOOKS.get(id);
        // A form change is recorded only against an existing entry. The first look for an id
        // records nothing, so form 0→3 on a new id leaves FORM_CHANGED untouched.
        if (cur != null && cur[1] != form) {
            FORM_CHANGED.put(id, new double[]{now(), cur[1]});
        }
        // SPIRIT_AT stamps only the rising edge of mask 2. It is set when the flag appears on a
        // new id, or on one whose stored flags lacked it, and it is not refreshed while the flag
        // stays on.
        if ((flags & 2) != 0 && (cur == null || (cur[0] & 2) == 0)) {
            SPIRIT_AT.put(id, now());
        }
        // Removal comes after the two records above, so a change to form 0 with flags 0 is still
        // logged in FORM_CHANGED before the entry disappears.
        if (flags == 0 && form == 0) {
            LOOKS.remove(id);
        } else {
            LOOKS.put(id, new int[]{flags, form, formAt});
        }
    }

    // ---------------- 手のひら / 強度の見た目 ----------------
    static final Map<Integer, Double> PALM = new HashMap<>();
    /**
     * id→{start, strength, x,y,z, len}。
     */
    static final Map<Integer, double[]> SHELL = new HashMap<>();

    /**
     * Stores the start time from now() and copies the x, y and z components out of the vector. len
     * acts as the lifetime: tick drops the entry once now - start exceeds it.
     */
    static void shell(int id, double strength, class_243 at, double len) {
        SHELL.put(id, new double[]{now(), strength, at.field_1352, at.field_1351, at.field_1350, len});
    }

    /**
     * id→{start,ticks,antic} の変身演出中か。
     */
    static final Map<Integer, double[]> WARP = new HashMap<>();

    /**
     * Active while the age is under ticks, plus 6 extra when antic is 0. With start 100 and ticks
     * 20, antic 0 stays true until now reaches 126, and a nonzero antic until 120. tick removes
     * the entry only after ticks + 8, so the record outlives this window.
     */
    static boolean warping(int id) {
        double[] w = WARP.get(id);
        return w != null && now() - w[0] < w[1] + (w[2] == 0 ? 6 : 0);
    }

    // ---------------- 破片の粒子 ----------------
    @Environment(EnvType.CLIENT)
    static final class Chunk {
        class_243 pos;
        class_243 vel;
        /**
         * Box extents passed to MhDraw.boxAt. hy also offsets the ground test in tick down from
         * pos.
         */
        float hx;
        float hy;
        float hz;
        /**
         * Rotation angles in degrees, advanced by spin each tick until the chunk rests.
         */
        float yaw;
        float pitch;
        float roll;
        float spin;
        int rgb;
        /**
         * Creation time from now(); tick expires the chunk once now - born exceeds life.
         */
        double born;
        int life;
        int kind; // 0=肉片 1=血煙 2=魂の粒 3=血の飛沫
        /**
         * Set once a flesh or splatter chunk lands. Resting chunks skip the physics in tick and
         * are drawn without interpolation.
         */
        boolean rest;
    }

    /**
     * Shared by every spawner. tick removes expired entries, and render reads the list in three
     * passes, one per chunk kind.
     */
    static final List<Chunk> CHUNKS = new ArrayList<>();
    static final class_5819 RND = class_5819.method_43047();
    /**
     * Counts every add call, including chunks dropped because the list was full.
     */
    static int spawned;
    static final int MAX = 900;

    /**
     * Builds and returns a chunk even when CHUNKS already holds MAX entries. In that case the
     * chunk is not stored, so it is never ticked or drawn, and setting its fields has no effect.
     */
    static Chunk add(int kind, class_243 pos, class_243 vel, float size, int rgb, int life) {
        Chunk c = new Chunk();
        c.kind = kind;
        c.pos = pos;
        c.vel = vel;
        // flat lies in [0.7, 1.3) and shapes only flesh (kind 0). flat 1.0 gives hy = size and hz
        // = 0.9 size; flat 0.7 gives 0.7 size and 1.05 size. All other kinds are cubes.
        float flat = 0.7f + RND.method_43057() * 0.6f;
        c.hx = size;
        c.hy = size * (kind == 0 ? flat : 1f);
        c.hz = size * (kind == 0 ? 1.4f - flat * 0.5f : 1f);
        c.yaw = RND.method_43057() * 360f;
        c.pitch = RND.method_43057() * 360f;
        c.roll = RND.method_43057() * 360f;
        // Spin is up to ±20 degrees per tick for flesh and ±4 for every other kind.
        c.spin = (RND.method_43057() - 0.5f) * (kind == 0 ? 40 : 8);
        c.rgb = rgb;
        c.born = now();
        c.life = life;
        if (CHUNKS.size() < MAX) {
            CHUNKS.add(c);
        }
        spawned++;
        return c;
    }

    /**
     * 体が弾ける — 部材の破片 + 血煙 + 血の飛沫。
     */
    static void burst(class_243 feet, float radius, float height, boolean big) {
        // Spawns 24 flesh pieces normally and 46 when big.
        int n = big ? 46 : 24;
        // Duplicate entries weight the random pick. Three of the ten slots are FLESH and two are
        // FLESH_DK, so muscle dominates over fat, bone and skin.
        int[] parts = {
                FLESH, FLESH, FLESH_HI, FLESH_DK,
                FLESH, FAT,
                BONE, SKIN, SKIN_DK, FLESH_DK};
        for (int i = 0; i < n; i++) {
            double a = RND.method_43058() * Math.PI * 2;
            // Pieces start between 15% and 95% of height above the feet and within 30% of radius
            // horizontally. Each flies outward along the same angle a that placed it.
            double y = feet.field_1351 + height * (0.15 + RND.method_43058() * 0.8);
            double r = radius * 0.3 * RND.method_43058();
            class_243 p = new class_243(feet.field_1352 + Math.cos(a) * r, y, feet.field_1350 + Math.sin(a) * r);
            double s = 0.12 + RND.method_43058() * (big ? 0.32 : 0.2);
            // The first six pieces draw from a wider size range, up to 0.145 instead of 0.1 before
            // the big factor of 1.15, which gives a few large chunks. Lifetimes run from 70 to
            // 119.
            add(0, p, new class_243(Math.cos(a) * s, 0.12 + RND.method_43058() * 0.3, Math.sin(a) * s),
                    (float) (0.035 + RND.method_43058() * (i < 6 ? 0.11 : 0.065)) * (big ? 1.15f : 1f),
                    parts[RND.method_43048(parts.length)], 70 + RND.method_43048(50));
        }
        // 血煙の雲
        for (int i = 0; i < (big ? 16 : 8); i++) {
            double a = RND.method_43058() * Math.PI * 2;
            // Every third cloud is BLOOD and the rest are MIST. Size scales with height / 1.8 but
            // never drops below 0.7 of its base, so short bodies still get visible clouds.
            add(1, feet.method_1031(Math.cos(a) * radius * 0.2, height * (0.25 + RND.method_43058() * 0.6), Math.sin(a) * radius * 0.2),
                    new class_243(Math.cos(a) * 0.06, 0.01 + RND.method_43058() * 0.02, Math.sin(a) * 0.06),
                    (float) (0.07 + RND.method_43058() * 0.08) * Math.max(0.7f, height / 1.8f),
                    i % 3 == 0 ? BLOOD : MIST, 12 + RND.method_43048(8));
        }
        // 血の飛沫
        for (int i = 0; i < (big ? 18 : 8); i++) {
            double a = RND.method_43058() * Math.PI * 2;
            double s = 0.08 + RND.method_43058() * 0.22;
            // Splatter starts on the body axis and leaves upward at 0.18 to 0.43 with a random
            // horizontal speed. Being kind 3, it sticks on its first ground contact in tick.
            add(3, feet.method_1031(0, height * (0.3 + RND.method_43058() * 0.6), 0),
                    new class_243(Math.cos(a) * s, 0.18 + RND.method_43058() * 0.25, Math.sin(a) * s),
                    0.022f + RND.method_43057() * 0.02f, BLOOD, 40 + RND.method_43048(30));
        }
    }

    /**
     * dir 方向へ飛ぶ血の飛沫と、小さな血煙。
     */
    static void spurt(class_243 at, class_243 dir) {
        // Seven drops follow dir scaled by 0.12 to 0.24, with small random jitter and an upward
        // lift, alternating between BLOOD and FLESH_DK.
        for (int i = 0; i < 7; i++) {
            add(3, at,
                    dir.method_1021(0.12 + RND.method_43058() * 0.12).method_1031(RND.method_43059() * 0.05, 0.08 + RND.method_43058() * 0.12,
                            RND.method_43059() * 0.05),
                    0.024f + RND.method_43057() * 0.025f, i % 2 == 0 ? BLOOD : FLESH_DK, 30 + RND.method_43048(20));
        }
        // Adds one motionless mist puff at the wound with a lifetime of 10.
        add(1, at, class_243.field_1353, 0.12f, MIST, 10);
    }

    /**
     * 前方へ走る衝撃波 — 暗い破片と、列になった煙。
     */
    static void wave(class_243 from, class_243 dir, float range) {
        // side is perpendicular to dir for any dir, since the dot product -x*z + z*x is zero. It
        // spreads the shards sideways.
        class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352);
        // 26 dark shards start along the first quarter of range (t * 0.25) and are driven forward
        // at 0.55 to 1.0 per tick, so they run ahead of their spawn points.
        for (int i = 0; i < 26; i++) {
            double t = RND.method_43058() * range;
            // 左右へばらける
            double off = (RND.method_43058() - 0.5) * 2.4;
            add(0, from.method_1019(dir.method_1021(t * 0.25)).method_1019(side.method_1021(off * 0.3)).method_1031(0, (RND.method_43058() - 0.5) * 0.8, 0),
                    dir.method_1021(0.55 + RND.method_43058() * 0.45).method_1019(side.method_1021(off * 0.06)).method_1031(0, 0.04 + RND.method_43058() * 0.08, 0),
                    0.05f + RND.method_43057() * 0.07f,
                    i % 3 == 0 ? 0x2A262E : 0x141217, 22 + RND.method_43048(14));
        }
        // Eight smoke boxes sit 0.6 below from and are spaced evenly from 1 + i * range / 8. With
        // range 8 they land at 1, 2, … 8. Later boxes live longer (14 + i), so the line fades from
        // the near end outward.
        for (int i = 0; i < 8; i++) {
            add(1, from.method_1019(dir.method_1021(1.0 + i * range / 8.0)).method_1031(0, -0.6, 0),
                    dir.method_1021(0.08).method_1031(0, 0.02, 0), 0.25f + RND.method_43057() * 0.15f, 0x3C3742, 14 + i);
        }
    }

    /**
     * 魂の粒を上向きに散らし、toward の方へ少し流す。
     */
    static void motes(class_243 at, class_243 toward, int n, float size) {
        for (int i = 0; i < n; i++) {
            // The velocity is a random direction biased upward by the 0.4 y term and normalized.
            // It is scaled by 0.03 plus up to 0.09 * size and then nudged by 0.06 of toward. One
            // mote in three uses SOUL, the rest SOUL_OUT.
            class_243 v = new class_243(RND.method_43059(), RND.method_43059() * 0.6 + 0.4, RND.method_43059()).method_1029()
                    .method_1021(0.03 + RND.method_43058() * 0.09 * size)
                    .method_1019(toward.method_1021(0.06));
            add(2, at.method_1031(RND.method_43059() * 0.08, RND.method_43059() * 0.08, RND.method_43059() * 0.08), v,
                    0.018f + RND.method_43057() * 0.022f * size, i % 3 == 0 ? SOUL : SOUL_OUT, 12 + RND.method_43048(10));
        }
    }

    // ---------------- リアクション ----------------
    @Environment(EnvType.CLIENT)
    record Flick(int from, class_243 to, double start) {
    }

    /**
     * Each flick stores only the thrower id, the target and the start time. render recomputes the
     * arc every frame from the thrower's current position.
     */
    static final List<Flick> FLICKS = new ArrayList<>();
    /**
     * Flight duration in now() units. render stops drawing a flick at this age, and tick drops it
     * 2 units later.
     */
    static final int FLICK_TICKS = 5;

    /**
     * Returns early while no world is loaded, so expiry of every collection pauses too.
     */
    static void tick(class_310 mc) {
        if (mc.field_1687 == null) {
            return;
        }
        double now = now();
        Iterator<Chunk> it = CHUNKS.iterator();
        while (it.hasNext()) {
            Chunk c = it.next();
            // Expiry is checked first, so dead chunks never move.
            if (now - c.born > c.life) {
                it.remove();
                continue;
            }
            // Smoke drifts with 0.88 drag and has no gravity or collision.
            if (c.kind == 1) {
                c.pos = c.pos.method_1019(c.vel);
                c.vel = c.vel.method_1021(0.88);
                continue;
            }
            // Motes slow by 0.9 and gain 0.004 upward each step, so they float away.
            if (c.kind == 2) {
                c.pos = c.pos.method_1019(c.vel);
                c.vel = c.vel.method_1021(0.9).method_1031(0, 0.004, 0);
                continue;
            }
            // Only flesh and splatter reach this point. Once resting they stay put until they
            // expire.
            if (c.rest) {
                continue;
            }
            // Applies 0.98 drag, then 0.045 of gravity per step.
            c.vel = c.vel.method_1021(0.98).method_1031(0, -0.045, 0);
            class_243 np = c.pos.method_1019(c.vel);
            // 地面で跳ねて静止する
            class_2338 bp = class_2338.method_49637(np.field_1352, np.field_1351 - c.hy, np.field_1350);
            class_265 shape =
                    mc.field_1687.method_8320(bp).method_26220(mc.field_1687, bp);
            if (!shape.method_1110()) {
                // top is the block's y plus the highest point of its shape, so partial blocks are
                // landed on at their real surface.
                double top = bp.method_10264() + shape.method_1105(class_2350.class_2351.field_11052);
                // A chunk lands only when its bottom crosses top on this step and was no more than
                // 0.6 below top before, so a chunk already deep inside a block is not lifted out.
                if (np.field_1351 - c.hy < top && c.pos.field_1351 - c.hy >= top - 0.6) {
                    np = new class_243(np.field_1352, top + c.hy, np.field_1350);
                    // Slow impacts (|vy| < 0.09) and all splatter settle. Pitch and roll then snap
                    // to multiples of 90 so the box lies flat; 130 becomes 90.
                    if (Math.abs(c.vel.field_1351) < 0.09 || c.kind == 3) {
                        c.rest = true;
                        c.vel = class_243.field_1353;
                        c.spin = 0;
                        c.pitch = Math.round(c.pitch / 90) * 90;
                        c.roll = Math.round(c.roll / 90) * 90;
                    } else {
                        // Otherwise the chunk bounces: horizontal speed is multiplied by 0.55 and
                        // vertical speed is reversed and multiplied by 0.32, so vy -0.3 becomes
                        // 0.096.
                        c.vel = new class_243(c.vel.field_1352 * 0.55, -c.vel.field_1351 * 0.32, c.vel.field_1350 * 0.55);
                        c.spin *= 0.5f;
                    }
                }
            }
            c.pos = np;
            // Rotation advances on every non-resting step, with pitch turning at 0.7 of yaw's
            // rate.
            c.yaw += c.spin;
            c.pitch += c.spin * 0.7f;
        }
        // The timed maps expire here. PALM goes 14 after its stored time, SHELL after its own len,
        // WARP 8 after its ticks (later than the window in warping) and FORM_CHANGED 12 after the
        // change. SPIRIT_AT is not pruned here.
        FLICKS.removeIf(f -> now - f.start() > FLICK_TICKS + 2);
        PALM.values().removeIf(v -> now - v > 14);
        SHELL.values().removeIf(v -> now - v[0] > v[5]);
        WARP.values().removeIf(v -> now - v[0] > v[1] + 8);
        FORM_CHANGED.values().removeIf(v -> now - v[0] > 12);
    }

    /**
     * Draws in four passes by kind so that each pass uses a single buffer: solid for flesh and
     * splatter, translucent for smoke, glow for motes, and solid again for flicks. Moving chunks
     * are extrapolated by vel * partial, matching the one vel that tick applies per step.
     */
    static void render(class_4587 poses, class_4597 buffers, class_243 cam, float partial) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return;
        }
        double now = now();
        // 肉片と血の飛沫(寿命の最後の 20 で沈みながら縮んで消える)
        for (Chunk c : CHUNKS) {
            if (c.kind != 0 && c.kind != 3) {
                continue;
            }
            // vanish stays 0 until the last 20 units of life, then ramps to 1. With life 80 at age
            // 70 it is 0.5, which halves the height and sinks the box by half of hy. Lives shorter
            // than 20 begin partly vanished.
            float vanish = (float) class_3532.method_15350((now - c.born - (c.life - 20)) / 20.0, 0, 1);
            class_243 p = c.rest ? c.pos : c.pos.method_1019(c.vel.method_1021(partial));
            // Light is sampled at the block 0.1 above the chunk's position.
            int packed = class_761.method_23794(mc.field_1687, class_2338.method_49637(p.field_1352, p.field_1351 + 0.1, p.field_1350));
            float h = c.hy * (1 - vanish);
            if (h < 0.004f) {
                continue;
            }
            float sink = vanish * c.hy;
            MhDraw.boxAt(poses, buffers.getBuffer(MhDraw.solid()),
                    p.field_1352 - cam.field_1352, p.field_1351 - cam.field_1351 - sink, p.field_1350 - cam.field_1350, c.hx, h, c.hz, c.yaw, c.pitch, c.roll, c.rgb, 1f, packed);
        }
        // 血煙
        for (Chunk c : CHUNKS) {
            if (c.kind != 1) {
                continue;
            }
            // Smoke grows from 0.7 to 1.6 of hx on an ease-out curve while alpha falls from 0.42
            // as (1 - t)^2. At t = 0.5 the size is 1.375 hx and alpha is 0.105. Past about t =
            // 0.85 alpha is under 0.01, and the box is skipped.
            float t = (float) class_3532.method_15350((now - c.born) / c.life, 0, 1);
            float size = c.hx * (0.7f + 0.9f * (1 - (1 - t) * (1 - t)));
            float alpha = 0.42f * (1 - t) * (1 - t);
            if (alpha < 0.01f) {
                continue;
            }
            class_243 p = c.pos.method_1019(c.vel.method_1021(partial));
            int packed = class_761.method_23794(mc.field_1687, class_2338.method_49638(p));
            MhDraw.boxAt(poses, buffers.getBuffer(MhDraw.translucent()),
                    p.field_1352 - cam.field_1352, p.field_1351 - cam.field_1351, p.field_1350 - cam.field_1350, size, size * 0.85f, size, c.yaw, c.pitch * 0.1f, 0, c.rgb, alpha, packed);
        }
        // 魂の粒
        for (Chunk c : CHUNKS) {
            if (c.kind != 2) {
                continue;
            }
            // Motes shrink as 1 - t^2, spin with time independently of tick, and fade to alpha 0.
            // They use the fixed light value 0xF000F0 instead of sampling the world.
            float t = (float) class_3532.method_15350((now - c.born) / c.life, 0, 1);
            float s = c.hx * (1 - t * t);
            if (s < 0.004f) {
                continue;
            }
            class_243 p = c.pos.method_1019(c.vel.method_1021(partial));
            MhDraw.boxAt(poses, buffers.getBuffer(MhDraw.glow()),
                    p.field_1352 - cam.field_1352, p.field_1351 - cam.field_1351, p.field_1350 - cam.field_1350, s, s, s, c.yaw + (float) now * 9f, c.pitch, 0, c.rgb, 0.7f * (1 - t), 0xF000F0);
        }
        // フリック: 投げた肉片が from の手元から to へ弧を描いて飛ぶ
        for (Flick f : FLICKS) {
            // A flick whose thrower is not in the client world is skipped but stays listed until
            // tick expires it.
            class_1297 e = mc.field_1687.method_8469(f.from());
            if (e == null) {
                continue;
            }
            // f1 is the flight progress from 0 to 1 over FLICK_TICKS. Finished flights are not
            // drawn.
            float f1 = (float) class_3532.method_15350((now - f.start()) / FLICK_TICKS, 0, 1);
            if (f1 >= 1) {
                continue;
            }
            {
                // The start point is 1.35 up and 0.45 forward along the thrower's yaw from its
                // interpolated position. It is interpolated by f1 toward 0.25 above to. sin(f1 *
                // π) * 0.9 lifts it into an arc that peaks 0.9 higher at f1 = 0.5 and lands on the
                // target.
                class_243 head = e.method_30950(partial).method_1019(class_243.method_1030(0, e.method_36454()).method_1021(0.45))
                        .method_1031(0, 1.35, 0)
                        .method_35590(f.to().method_1031(0, 0.25, 0), f1) // 着弾点へ飛んで、そこで降りる
                        .method_1031(0, Math.sin(f1 * Math.PI) * 0.9, 0);
                // Size pulses between 0.08 and 0.14 with time. A second, smaller FLESH_HI box,
                // slightly offset, gives the piece a highlight.
                float s = 0.11f + 0.03f * class_3532.method_15374((float) now * 2.4f);
                int pk = class_761.method_23794(mc.field_1687, class_2338.method_49638(head));
                MhDraw.boxAt(poses, buffers.getBuffer(MhDraw.solid()),
                        head.field_1352 - cam.field_1352, head.field_1351 - cam.field_1351, head.field_1350 - cam.field_1350, s, s * 0.9f, s, (float) now * 30f, (float) now * 21f, 0,
                        FLESH, 1f, pk);
                MhDraw.boxAt(poses, buffers.getBuffer(MhDraw.solid()),
                        head.field_1352 - cam.field_1352 + 0.04, head.field_1351 - cam.field_1351 + 0.05, head.field_1350 - cam.field_1350, s * 0.55f, s * 0.5f, s * 0.6f,
                        (float) now * 30f + 40f, 0, 20f, FLESH_HI, 1f, pk);
            }
        }
    }

    /**
     * Empties every map and list; the spawned counter is not reset.
     */
    static void clear() {
        LOOKS.clear();
        FORM_CHANGED.clear();
        SPIRIT_AT.clear();
        PALM.clear();
        SHELL.clear();
        WARP.clear();
        CHUNKS.clear();
        FLICKS.clear();
    }
}

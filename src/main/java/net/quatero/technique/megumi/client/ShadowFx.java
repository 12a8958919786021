/*
 * Draws client-side shadow and ink effects that hug the terrain, and turns incoming summon,
 * recall, hit and warning events into timed effects. Ground-snapping helpers (flat, groundRect,
 * poolDisc) sample ground heights and emit camera-relative quads into buffers. Each buffer is
 * opened by beginPool or Draw.glow and must be closed with Draw.end before the next one opens.
 * Pool, Ground and CrashPool are handed to Fx.add, which calls tick and render on them. The
 * MAHORAGA id set is filled by onSummon, pruned and drawn by renderWheels, and emptied by clear
 * together with the state of the other helpers.
 */
package net.quatero.technique.megumi.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.technique.megumi.MahoragaEntity;
import net.quatero.technique.megumi.Shikigami;
import net.quatero.technique.megumi.SummonLook;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

@Environment(EnvType.CLIENT)
public final class ShadowFx {
    /**
     * RGB tints without alpha; callers add alpha through Draw.argb at draw time.
     */
    public static final int INK = 0x07060C;
    public static final int INDIGO = 0x2A2F6B;
    public static final int ACCENT = 0x6F7BFF;
    public static final int PALE = 0xE4E6FF;
    public static final int SHOCK = 0xB08CFF;
    public static final int GOLD = 0xE8D9A8;
    public static final int WARN = 0xFF3B4A;
    public static final int WATER = 0xCFEFFF;

    private ShadowFx() {}

    /**
     * Texture ids are resolved once, when the class loads.
     */
    static final net.minecraft.class_2960 POOL_TEX = Draw.tex("fx/ts_pool");
    static final net.minecraft.class_2960 DISSOLVE = Draw.tex("fx/ts_dissolve");
    static final net.minecraft.class_2960 RIPPLE = Draw.tex("fx/ts_ripple");
    static final net.minecraft.class_2960 RIM = Draw.tex("fx/ts_rim");
    static final net.minecraft.class_2960 TENDRIL = Draw.tex("fx/ts_tendril");
    static final net.minecraft.class_2960 ARC = Draw.tex("fx/ts_arc");
    static final net.minecraft.class_2960 WATER_TEX = Draw.tex("fx/ts_water");
    static final net.minecraft.class_2960 DROP = Draw.tex("fx/ts_drop");
    static final net.minecraft.class_2960 MARKER = Draw.tex("fx/ts_marker");
    static final net.minecraft.class_2960 SHADOW_DISC = Draw.tex("fx/ts_shadow_disc");
    static final net.minecraft.class_2960 GLYPH = Draw.tex("fx/ts_ring_glyph");
    static final net.minecraft.class_2960 WHEEL = Draw.tex("fx/ts_wheel");
    static final net.minecraft.class_2960 FAN = Draw.tex("fx/ts_fan");
    static final net.minecraft.class_2960 ICONS = Draw.tex("ui/ts_icons");
    static final net.minecraft.class_2960 WOUND = Draw.tex("fx/ts_wound");
    /** 池面 shader；为 null 时走原版 shader 降级。 */
    public static net.minecraft.class_5944 POOL;

    /**
     * One random source shared by every particle jitter in this class.
     */
    private static final net.minecraft.class_5819 R = net.minecraft.class_5819.method_43047();

    /** 需要画车轮的马哈拉卡实体 ID。 */
    static final java.util.Set<Integer> MAHORAGA = new java.util.HashSet<>();

    /**
     * Height above ground at which poolNear reaches zero; Pool.render also passes it as the range
     * for its ground search.
     */
    static final double POOL_GAP = 3.0;

    // ===== 薄封装 =====
    static double now() { return ClientState.now(); }
    /**
     * Quality tier; the branches below treat 2 as highest and 0 as lowest.
     */
    static int q()      { return PostFx.quality(); }
    /**
     * Returns early when there is no world, and takes one unit from Fx.Budget before looking up
     * the id, so an unspent unit is still consumed when the id does not resolve to that particle
     * type.
     */
    static void particle(String id, net.minecraft.class_243 p, double vx, double vy, double vz) {
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1687 == null) return;
        if (!Fx.Budget.take(1)) return;
        if (net.minecraft.class_7923.field_41180.method_10223(net.quatero.Quatero.id(id))
                instanceof net.minecraft.class_2400 type)
            mc.field_1687.method_8406(type, p.field_1352, p.field_1351, p.field_1350, vx, vy, vz);
    }

    /**
     * Jitters each spawn point by random offsets scaled 0.2 horizontally and 0.3 upward; the
     * vertical speed is upBias plus a non-negative random term times spread, so upBias sets the
     * minimum lift.
     */
    static void burst(String id, net.minecraft.class_243 p, int n, double spread, double upBias) {
        for (int i = 0; i < n; i++) {
            particle(id, p.method_1031(R.method_43059() * 0.2, R.method_43058() * 0.3, R.method_43059() * 0.2),
                    R.method_43059() * spread,
                    upBias + R.method_43058() * spread,
                    R.method_43059() * spread);
        }
    }

    // ===== 地面贴合 =====
    static final GroundSnap.Field BIG = new GroundSnap.Field(1.0, 20, 10.0, GroundSnap.Fluid.STOP, true);

    /** 离地越高越淡：离地 0 为 1，离地 POOL_GAP 及以上为 0。 */
    static float poolNear(double gap) { return (float) net.minecraft.class_3532.method_15350(1.0 - Math.max(0, gap) / POOL_GAP, 0, 1); }

    /** 点 (x, z) 处的地面 y。 */
    static double gy(double x, double yRef, double z) { return GroundFx.y(GroundFx.NEAR, x, yRef, z); }

    /** 审计打开时在所在格中心打点。 */
    static void mark(String who, GroundSnap.Field f, double x, double y, double z) {
        // Marking only happens while the ground audit is switched on.
        if (!GroundSnap.Audit.on) return;
        // Snaps to the centre of the field's cell, e.g. cell 1.0 and x = 3.7 gives floor 3 + 0.5 =
        // 3.5, and x = -0.2 gives -1 + 0.5 = -0.5.
        GroundFx.mark(who, (Math.floor(x / f.cell) + 0.5) * f.cell, y, (Math.floor(z / f.cell) + 0.5) * f.cell);
    }

    /**
     * Uses the drawn size as the nominal size, so the sampling tier follows the current size.
     */
    static int flat(net.minecraft.class_287 buf, net.minecraft.class_4587 ms, net.minecraft.class_243 center,
                    net.minecraft.class_243 eye, float size, float rotYaw, int argb, String who) {
        return flat(buf, ms, center, eye, size, rotYaw, argb, who, size);
    }

    /** {@code nominal}: 用于选择地面采样档位的名义尺寸。 */
    static int flat(net.minecraft.class_287 buf, net.minecraft.class_4587 ms, net.minecraft.class_243 center,
                    net.minecraft.class_243 eye, float size, float rotYaw, int argb, String who, float nominal) {
        // Near-zero sizes draw nothing and report 0.
        if (size <= 0.01f) return 0;
        // The nominal size picks the sampling field and radius, e.g. 30 gives BIG with r 2.0, 16
        // gives WIDE with r 2.0, 8 gives NEAR with r 1.0, and 3 gives NEAR with r 0.0.
        GroundSnap.Field f = nominal > 24 ? BIG : nominal > 12 ? GroundFx.WIDE : GroundFx.NEAR;
        double r = nominal > 12 ? 2.0 : (nominal >= 4) ? 1.0 : 0.0;
        // Half extents are rotated about the vertical axis by rotYaw; at yaw 0 right is (h,0,0)
        // and across is (0,0,h).
        double h = size / 2, co = Math.cos(rotYaw), si = Math.sin(rotYaw);
        net.minecraft.class_243 right  = new net.minecraft.class_243( h * co, 0, -h * si);
        net.minecraft.class_243 across = new net.minecraft.class_243( h * si, 0,  h * co);
        // The whole texture (UV 0..1) is stretched over the quad.
        return GroundFx.plane(buf, ms.method_23760().method_23761(), eye, center, right, across,
                0, 0, 1, 1, argb, f, r, who);
    }

    /** 相对 center 的轴对齐矩形贴地。 */
    static int groundRect(net.minecraft.class_287 buf, org.joml.Matrix4f m, net.minecraft.class_243 eye,
                                  net.minecraft.class_243 center,
                                  double x0, double z0, double x1, double z1, int argb, String who) {
        // The plane's centre is the rectangle's midpoint offset from center, and its half extents
        // come from the corner spans, e.g. x0 = -1 and x1 = 3 give a centre at +1 and a half-width
        // of 2; the local corner coordinates are passed through as UVs.
        return GroundFx.plane(buf, m, eye,
                new net.minecraft.class_243(center.field_1352 + (x0 + x1) / 2, center.field_1351, center.field_1350 + (z0 + z1) / 2),
                new net.minecraft.class_243((x1 - x0) / 2, 0, 0), new net.minecraft.class_243(0, 0, (z1 - z0) / 2),
                (float) x0, (float) z0, (float) x1, (float) z1, argb, GroundFx.NEAR, 0, who);
    }

    /** 环带的径向位置与对应透明度。 */
    private static final float[] RING_F = {0, 0.31f, 0.62f, 0.81f, 1};
    /**
     * Paired with RING_F by index: alpha stays full out to 0.62 of the radius, halves at 0.81 and
     * reaches zero at the rim, so the disc edge fades out.
     */
    private static final float[] RING_A = {1, 1, 1, 0.5f, 0};

    /** 地贴圆盘：极坐标环带，逐顶点取地面 y；取不到地面或有断层的格跳过。 */
    static void poolDisc(net.minecraft.class_287 buf, org.joml.Matrix4f m, net.minecraft.class_243 eye,
                          net.minecraft.class_243 c, float r, float a, int tint) {
        // Discs too small to see are skipped.
        if (r <= 0.01f) return;
        // Angular segments scale with radius: r = 1 gives 24 after the clamp, r = 4 gives 40, and
        // r = 8 or more gives 64.
        int ringN = net.minecraft.class_3532.method_15340((int) (r * 10f), 24, 64);
        int fn = RING_F.length;
        // Each ring keeps ringN + 1 columns, so the last column repeats angle 2π and the loop
        // closes without wrapping indices.
        double[][] vx = new double[fn][ringN + 1], vz = new double[fn][ringN + 1], vy = new double[fn][ringN + 1];
        // The centre height is sampled once; ring 0 has radius 0, so all of its vertices share
        // this point and the inner band forms a fan.
        double cy = gy(c.field_1352, c.field_1351, c.field_1350);
        for (int j = 0; j < fn; j++) for (int i = 0; i <= ringN; i++) {
            double ang = Math.PI * 2 * i / ringN, rr = r * RING_F[j];
            double px = c.field_1352 + Math.cos(ang) * rr, pz = c.field_1350 + Math.sin(ang) * rr;
            vx[j][i] = px; vz[j][i] = pz; vy[j][i] = j == 0 ? cy : gy(px, c.field_1351, pz);
        }
        for (int j = 0; j < fn - 1; j++) {
            int onInner = Draw.argb(a * RING_A[j], tint), onOuter = Draw.argb(a * RING_A[j + 1], tint);
            for (int i = 0; i < ringN; i++) {
                // NaN marks a corner where no ground was found; such a cell is left as a gap.
                if (Double.isNaN(vy[j][i]) || Double.isNaN(vy[j + 1][i]) || Double.isNaN(vy[j + 1][i + 1]) || Double.isNaN(vy[j][i + 1])) continue;
                if (GroundFx.step(vy[j][i], vy[j + 1][i], vy[j + 1][i + 1], vy[j][i + 1])) continue;
                // Corners go inner i, outer i, outer i+1, inner i+1; inner corners take band j's
                // alpha and outer corners band j+1's, which interpolates the fade across the band.
                quad(buf, m, eye, vx, vy, vz, j, i, onInner, j + 1, i, onOuter, j + 1, i + 1, onOuter, j, i + 1, onInner);
                // One audit mark per drawn cell, at its outer corner.
                mark("megumi.pool", GroundFx.NEAR, vx[j + 1][i], vy[j + 1][i], vz[j + 1][i]);
            }
        }
    }

    /**
     * Emits the four indexed grid corners in the order given, each with its own colour.
     */
    private static void quad(net.minecraft.class_287 buf, org.joml.Matrix4f m, net.minecraft.class_243 eye,
                             double[][] vx, double[][] vy, double[][] vz,
                             int j0, int i0, int c0, int j1, int i1, int c1, int j2, int i2, int c2, int j3, int i3, int c3) {
        vtx(buf, m, eye, vx[j0][i0], vy[j0][i0], vz[j0][i0], c0);
        vtx(buf, m, eye, vx[j1][i1], vy[j1][i1], vz[j1][i1], c1);
        vtx(buf, m, eye, vx[j2][i2], vy[j2][i2], vz[j2][i2], c2);
        vtx(buf, m, eye, vx[j3][i3], vy[j3][i3], vz[j3][i3], c3);
    }

    /** 顶点：略抬离地面，UV 取世界 xz / 8。 */
    private static void vtx(net.minecraft.class_287 buf, org.joml.Matrix4f m, net.minecraft.class_243 eye,
                             double x, double y, double z, int color) {
        // Positions are made relative to eye and raised by GroundFx.lift plus 0.015; the
        // world-based UV keeps the texture continuous between discs, e.g. x = 12 gives u = 1.5.
        Draw.vtx(buf, m, (float) (x - eye.field_1352), (float) (y + GroundFx.lift(eye, x, z) + 0.015 - eye.field_1351), (float) (z - eye.field_1350),
                (float) x / 8f, (float) z / 8f, color);
    }

    /** 池面入缓冲：开着 shader 包或池 shader 未就绪时退回原版 shader 与 dissolve 贴图。 */
    static net.minecraft.class_287 beginPool() {
        // The degraded path is taken when a shader pack is active or POOL is null.
        boolean degraded = PostFx.shaderPack() || POOL == null;
        // Uniforms are set only on the custom shader: Time is now()/20, and Flow is 0 at quality 0
        // and 1 otherwise.
        if (!degraded) { Shaders.set(POOL, "Time", (float) (now() / 20f)); Shaders.set(POOL, "Flow", q() == 0 ? 0f : 1f); }
        return Draw.begin(degraded ? net.minecraft.class_757.method_34543() : POOL,
                degraded ? DISSOLVE : POOL_TEX, Draw.Blend.ALPHA, true, false);
    }

    // ===== 一段式动效的公共骨架 =====
    @Environment(EnvType.CLIENT)
    abstract static class Timed implements Fx.Effect {
        /**
         * Effect origin; subclasses may move the drawn centre but never change this field.
         */
        final net.minecraft.class_243 pos;
        /**
         * Captured from now() at construction, so elapsed time counts from when the effect is
         * created.
         */
        final double start;
        final int life;
        Timed(net.minecraft.class_243 pos, int life) { this.pos = pos; this.start = now(); this.life = life; }
        double t() { return now() - start; }
        /**
         * Normalised progress clamped to 0..1, e.g. life 20 and t 5 give 0.25.
         */
        float k() { return (float) net.minecraft.class_3532.method_15350(t() / life, 0, 1); }
        /**
         * Reports true until life units of now() have passed.
         */
        @Override public boolean tick() { return t() < life; }
    }

    // ===== 影池 =====

    /** 影池：贴地池面 + 外缘描边 + 卷须。rise 时卷须伸出再收回，否则随时间缩回。 */
    @Environment(EnvType.CLIENT)
    static final class Pool extends Timed {
        final float radius;
        final boolean rise;

        Pool(net.minecraft.class_243 pos, float radius, int life, boolean rise) {
            super(pos, life);
            this.radius = radius; this.rise = rise;
        }

        @Override public void render(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam, net.minecraft.class_243 eye, float tickDelta) {
            // The pool's own height is kept so its distance to the found ground can fade it out.
            double topY = pos.field_1351;
            // Ground is searched with POOL_GAP as the range; when none is found the pool draws
            // nothing this frame.
            double ly = GroundFx.yNow(pos.field_1352, pos.field_1351, pos.field_1350, POOL_GAP, GroundSnap.Fluid.STOP);
            if (Double.isNaN(ly)) return;
            float w = poolNear(topY - ly);   // 离地淡出
            // With POOL_GAP 3 this cut-off is reached once the gap is about 2.94 or more.
            if (w <= 0.02f) return;
            var ctr = new net.minecraft.class_243(pos.field_1352, ly, pos.field_1350);
            // Far from the ground the pool shrinks toward half its radius: w = 1 gives radius, w =
            // 0.5 gives 0.75 of the radius.
            float size = radius * (0.5f + 0.5f * w);
            float k = k();
            // pop grows from 0 to 1 over the first 4 time units and drives the opening scale topP
            // from 0.4 to 1.
            float pop = (float) Math.min(1, t() / 4);
            // Fades out over the last 6 units, e.g. life 20 at t = 17 gives 0.5, then scaled by
            // the height fade w.
            float a = (float) net.minecraft.class_3532.method_15350((life - t()) / 6, 0, 1) * w;

            var buf = beginPool();
            var m = ms.method_23760().method_23761();
            float topP = (0.4f + 0.6f * pop);
            poolDisc(buf, m, eye, ctr, size * topP, 0.92f * a, 0xFFFFFF);
            // The pool buffer is closed before the rim buffer opens; each begin or glow needs its
            // own end.
            Draw.end();
            {
                var glow = Draw.glow(RIM, Draw.Blend.ALPHA, true);
                // The push, translate and pop lift only the rim 0.01 above the disc, and the pop
                // restores the matrix for the tendrils.
                ms.method_22903();
                ms.method_22904(0, 0.01, 0);
                // The rim angle is fixed from start, so each pool keeps its own orientation, and
                // the nominal radius * 2.3 keeps the sampling tier steady while the size animates.
                flat(glow, ms, ctr, eye, size * 2.3f * (0.4f + 0.6f * pop), (float) (start * 0.1), Draw.argb(0.80 * a, ShadowFx.INDIGO), "megumi.pool", radius * 2.3f);
                ms.method_22909();
                Draw.end();
            }

            // 卷须：沿池边立起的薄片，各自贴地
            int n = q() == 2 ? 8 : q() == 1 ? 5 : 3;
            var buf2 = Draw.glow(TENDRIL, Draw.Blend.ALPHA, true);
            for (int i = 0; i < n; i++) {
                // start * 0.37 rotates the tendril layout per pool so neighbouring pools differ.
                double ang = Math.PI * 2 * i / n + start * 0.37;
                // When rising, reach peaks at k = 0.3125 and is back to 0 from k = 0.625 onward;
                // otherwise it shrinks linearly with 1 - k. (i * 7) % 3 cycles 0, 1, 2 and gives
                // per-tendril scales of 0.7, 0.85 and 1.0.
                float reach = (float) (size * 1.6 * (rise ? Math.sin(Math.min(1, k * 1.6) * Math.PI)
                        : (1 - k))) * (0.7f + 0.3f * ((i * 7) % 3) / 2f);
                if (reach <= 0.02f) continue;
                // Tendril bases sit on a circle at 0.55 of the pool size, each on its own sampled
                // ground height.
                double tx = ctr.field_1352 + Math.cos(ang) * size * 0.55, tz = ctr.field_1350 + Math.sin(ang) * size * 0.55;
                double ty = gy(tx, ly, tz);
                if (Double.isNaN(ty)) continue;
                // Each tendril is a standing quad 0.32 wide and reach tall, raised 0.03 above the
                // ground, in a fixed dark tint.
                Draw.standing(buf2, ms, cam,
                        new net.minecraft.class_243(tx - eye.field_1352, ty + 0.03 - eye.field_1351, tz - eye.field_1350),
                        0.32f, reach, 0, 0, 1, 1, Draw.argb(0.90 * a, 0x15131F));
            }
            Draw.end();
        }
    }

    // ===== 地面贴花 =====
    @Environment(EnvType.CLIENT)
    static final class Ground extends Timed {
        final net.minecraft.class_2960 tex;
        final float size, yaw;
        final int rgb;
        final boolean add, grow, flicker;
        /** ≥0 时跟随该实体的位置。 */
        final int followId;

        /**
         * Range of the ground search for this decal; kind labels its audit marks.
         */
        double gap = 6;
        String kind = "megumi.omen";
        /**
         * Chained right after construction; it returns this so the result can go straight to
         * Fx.add.
         */
        Ground gap(double g, String k) { this.gap = g; this.kind = k; return this; }

        Ground(net.minecraft.class_243 pos, net.minecraft.class_2960 tex, float size, float yaw, int rgb, int life,
               boolean add, boolean grow, boolean flicker, int followId) {
            super(pos, life);
            this.tex = tex; this.size = size; this.yaw = yaw; this.rgb = rgb;
            this.add = add; this.grow = grow; this.flicker = flicker; this.followId = followId;
        }

        @Override public void render(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam, net.minecraft.class_243 eye, float tickDelta) {
            var pos = this.pos;
            // While the followed entity is present the decal tracks its interpolated position;
            // otherwise it stays at the stored origin.
            if (followId >= 0 && net.minecraft.class_310.method_1551().field_1687 != null) {
                var e = net.minecraft.class_310.method_1551().field_1687.method_8469(followId);
                if (e != null) pos = e.method_30950(tickDelta);
            }
            double ly = GroundFx.yNow(pos.field_1352, pos.field_1351, pos.field_1350, gap, GroundSnap.Fluid.STOP);
            if (Double.isNaN(ly)) return;
            var ctr = new net.minecraft.class_243(pos.field_1352, ly, pos.field_1350);
            float k = k();
            // Fades in over 3 units and out over the last 3; flicker scales alpha between 0.4 and
            // 1.0.
            float a = (float) Math.min(1, t() / 3) * (float) net.minecraft.class_3532.method_15350((life - t()) / 3f, 0, 1)
                    * (flicker ? 0.7f + 0.3f * (float) Math.sin(t() * 1.3) : 1);
            // Growing decals start at 35% of their size and reach full size at k = 1.
            float size = grow ? this.size * (0.35f + 0.65f * k) : this.size;
            var buf = Draw.glow(tex, add ? Draw.Blend.ADD : Draw.Blend.ALPHA, true);
            // The fixed this.size is passed as nominal so the sampling tier does not change while
            // the decal grows.
            flat(buf, ms, ctr, eye, size, yaw, Draw.argb(a, rgb), kind, this.size);
            Draw.end();
            // 章印与影盘再叠一层反向旋转的波纹环
            if (tex == GLYPH || tex == SHADOW_DISC) {
                var eb = Draw.glow(RIPPLE, Draw.Blend.ADD, true);
                ms.method_22903();
                ms.method_22904(0, 0.01, 0);
                // Additive decals reuse their own tint for the ripple; alpha-blended ones use
                // ACCENT instead.
                flat(eb, ms, ctr, eye, size * 1.05f, -yaw, Draw.argb(a * 0.6, add ? rgb : ACCENT), kind, this.size * 1.05f);
                ms.method_22909();
                Draw.end();
            }
        }
    }

    // ===== 车轮 =====

    /** 服务端通知转向后，首次在客户端看到时记下转向时刻。 */
    static double turnAt(MahoragaEntity m, double now) {
        // The pending flag is consumed once, so the turn time is stamped on the first frame after
        // notice and later calls return the same value.
        if (m.clientTurnPending) {
            m.clientTurnPending = false;
            m.clientTurnAt = now;
        }
        return m.clientTurnAt;
    }

    /** 转向时车轮的附加偏角（度）：先回摆，再加速转到约 49°，之后回弹落定。 */
    static float wheelJoltDeg(double dt) {
        // Outside 0 to 6.2 there is no offset. From 0 to 0.8 it swings back to -3°, from 0.8 to
        // 3.0 a cubic ramp climbs to 49° (e.g. dt 1.9 gives u³ = 0.125 and 3.5°), then it settles
        // 49 → 43.5 → 45.8 → 45.0.
        if (dt < 0 || dt >= 3.0 + 3.2) return 0;
        if (dt < 0.8) return -3.0f * (float) smooth(dt / 0.8);
        if (dt < 3.0) {
            double u = (dt - 0.8) / (3.0 - 0.8); u = u * u * u;
            return -3.0f + 52.0f * (float) u;
        }
        double u = dt - 3.0;
        if (u < 0.8) return (float) net.minecraft.class_3532.method_16436(easeOut(u / 0.8), 49.0, 43.5);
        if (u < 1.6) return (float) net.minecraft.class_3532.method_16436(smooth((u - 0.8) / 0.8), 43.5, 45.8);
        return (float) net.minecraft.class_3532.method_16436(smooth((u - 1.6) / 1.6), 45.8, 45.0);
    }

    /** 转向时车轮的纵向偏移（除以 16 换算为格）。 */
    static float wheelDrop(double dt) {
        // Rises to 0.25 by 0.8, eases back to 0 by 3.0, dips to -0.9 by 3.35, rebounds to 0.2 by
        // 4.2 and settles to 0 by 5.4, with no offset outside 0 to 5.4.
        if (dt < 0 || dt >= 3.0 + 2.4) return 0;
        if (dt < 0.8) return 0.25f * (float) smooth(dt / 0.8);
        if (dt < 3.0) { double u = (dt - 0.8) / (3.0 - 0.8); return 0.25f * (1f - (float) (u * u * u)); }
        double u = dt - 3.0;
        if (u < 0.35) return (float) net.minecraft.class_3532.method_16436(easeOut(u / 0.35), 0, -0.9);
        if (u < 1.2) return (float) net.minecraft.class_3532.method_16436(smooth((u - 0.35) / 0.85), -0.9, 0.2);
        return (float) net.minecraft.class_3532.method_16436(smooth((u - 1.2) / 1.2), 0.2, 0);
    }

    /** 转向闪光强度：前 3 秒渐强，之后指数衰减。 */
    static float wheelFlash(double dt) {
        // Before 3.0 the flash grows quadratically, e.g. dt 1.5 gives 0.3 * 0.25 = 0.075; at 3.0
        // it jumps to 1 and decays to about 0.37 by dt 6, and it is cut to 0 from dt 17.
        if (dt < 0) return 0;
        if (dt < 3.0) return 0.30f * (float) ((dt / 3.0) * (dt / 3.0));
        double u = dt - 3.0;
        return u < 14.0 ? (float) Math.exp(-u / 3.0) : 0;
    }

    /**
     * Smoothstep on a clamped input, e.g. 0.5 gives 0.5; easeOut gives 0.75 for the same input.
     */
    private static double smooth(double u) { u = net.minecraft.class_3532.method_15350(u, 0, 1); return u * u * (3 - 2 * u); }
    private static double easeOut(double u) { u = net.minecraft.class_3532.method_15350(u, 0, 1); return 1 - (1 - u) * (1 - u); }

    static void renderWheels(class_4587 ms, class_4184 cam, class_243 eye, float tickDelta) {
        var mc = class_310.method_1551();
        // Nothing is drawn without a world or with no tracked ids.
        if (mc.field_1687 == null || MAHORAGA.isEmpty()) return;
        // Ids that no longer resolve to this entity type are dropped before the loop, so the loop
        // never changes the set while iterating it.
        MAHORAGA.removeIf(id -> !(mc.field_1687.method_8469(id) instanceof MahoragaEntity));
        double now = now();
        for (int id : MAHORAGA) {
            // Dead entities are skipped for this frame but stay in the set until they disappear.
            if (!(mc.field_1687.method_8469(id) instanceof MahoragaEntity e) || !e.method_5805()) continue;
            // 低 8 位 = 进度，次 8 位 = 组（255 = 无组）
            int raw = e.wheelRaw();
            // For example raw 0x0203 decodes to level 3 and group 2.
            int level = raw & 0xff, group = raw >> 8 & 0xff;
            double turnAt = turnAt(e, now);
            double dt = now - turnAt;
            // The gold air ring fires once per turn, when dt first reaches 3.0; clientTurnFxAt
            // records which turn has already fired it.
            if (turnAt > e.clientTurnFxAt && dt >= 3.0) {
                e.clientTurnFxAt = turnAt;
                Fx.airRing(e.method_19538().method_1031(0, 4.36, 0), GOLD, 0.2f, 3.5f, 12, true);
            }
            // The wheel sits 4.36 above the interpolated entity position, shifted by wheelDrop/16,
            // and is made relative to eye.
            class_243 c = e.method_30950(tickDelta).method_1031(0, 4.36 + wheelDrop(dt) / 16.0, 0).method_1020(eye);
            // The gait yaw plus the jolt, in radians, with each counted turn adding a further π/4.
            float ang = (float) Math.toRadians(GaitView.yaw(e, tickDelta) + wheelJoltDeg(dt))
                    + e.turns() * 3.1415927f / 4f;
            float flash = wheelFlash(dt);
            int tint = group == 255 ? GOLD : groupColor(group);
            // After dt 3.0 the wheel swells by up to 6% with the flash, and its alpha runs from
            // 0.35 up to 0.9.
            Draw.flat(Draw.glow(WHEEL, Draw.Blend.ADD, true), ms, c,
                    1.25f * (1f + 0.06f * (dt >= 3.0 ? flash : 0f)), -ang,
                    Draw.argb(0.35 + 0.55 * flash, GOLD));
            Draw.end();
            // Progress 0..255 maps to 0..8 lit slots, e.g. 255 gives 8, 128 gives 4 and 16 gives
            // 1.
            int lit = Math.round(level / 255f * 8f);
            var buf = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
            // Eight blobs at 45° steps on radius 0.48 turn with the wheel; lit ones are twice the
            // size, pulse, and take the group tint.
            for (int i = 0; i < 8; i++) {
                double a = ang + i * Math.PI / 4;
                var p = c.method_1031(Math.cos(a) * 0.48, 0.02, Math.sin(a) * 0.48);
                boolean on = i < lit;
                Draw.billboard(buf, ms, cam, p, on ? 0.32f : 0.16f, on ? 0.32f : 0.16f, 0, 0, 0, 1, 1,
                        Draw.argb(on ? 0.75f + 0.25f * (float) Math.sin(now * 0.6 + i) : 0.15f, on ? tint : GOLD));
            }
            Draw.end();
        }
    }

    /**
     * Groups without a case, including 7, fall back to light grey; group 255 is handled by the
     * caller before this is reached.
     */
    public static int groupColor(int g) {
        return switch (g) {
            case 0 -> 0x6FD3FF;
            case 1 -> 0xC9B8FF;
            case 2 -> 0xFF5A6A;
            case 3 -> 0xFF9A3C;
            case 4 -> 0xFFD25A;
            case 5 -> 0xB6F07A;
            case 6 -> ACCENT;
            case 8 -> 0xE3C463;
            case 9 -> 0xC8141E;
            default -> 0xE8E8E8;
        };
    }

    // ===== 召唤 / 收回 / 破坏 =====
    static void onSummon(int id, class_243 p, int kind, int casterId, boolean fell) {
        boolean big = kind == Shikigami.ELEPHANT.ordinal() || kind == Shikigami.MAHORAGA.ordinal();
        // A ground pool is used unless the kind rises through ShadowRise, or it is an elephant
        // that did not fall; pools are 2.6 for elephant or mahoraga, 1.4 for rabbit and 1.1 for
        // the rest.
        if (!ShadowRise.rises(kind) && (kind != Shikigami.ELEPHANT.ordinal() || fell)) {
            Fx.add(new Pool(p, big ? 2.6f : kind == Shikigami.RABBIT.ordinal() ? 1.4f : 1.1f, 20, true));
        } else {
            ShadowRise.summon(id, p, kind, casterId);
        }
        // Mahoraga ids are tracked for wheel drawing whichever path played the summon.
        if (kind == Shikigami.MAHORAGA.ordinal()) MAHORAGA.add(id);
    }

    static void onRecall(int id, class_243 p, int kind) {
        // Only the serpent recall plays a shrinking pool here; every other kind goes to
        // ShadowRise.
        if (kind != Shikigami.SERPENT.ordinal()) {
            ShadowRise.recall(id, p, kind);
        } else {
            Fx.add(new Pool(p, 1.0f, 14, false));
        }
    }

    static void onBreak(int id, class_243 p, int kind) {
        BreakView.onBreak(id, p, kind);
    }

    /**
     * Quality sets the counts: splashes 18/10/5 and shards 10/5/5; the ripple decal is placed
     * halfH below p with a 2.5 search range.
     */
    static void breakSplash(class_243 p, double halfH) {
        burst("ts_splash", p, q() == 2 ? 18 : q() == 1 ? 10 : 5, 0.18, 0.08);
        burst("ts_shard", p, q() == 2 ? 10 : 5, 0.22, 0.12);
        Fx.add(new Ground(p.method_1031(0, -halfH, 0), RIPPLE, 3.5f, 0f, INDIGO, 14, true, true, false, -1)
                .gap(2.5, "megumi.break"));
    }

    /** 砸地后的墨池：首帧溅出墨滴，随后扩散并叠加延迟的波纹。 */
    @Environment(EnvType.CLIENT)
    static final class CrashPool implements Fx.Effect {
        /**
         * Counts render calls across all crash pools; nothing in this class reads it.
         */
        static int frames;
        final class_243 at;
        final double start = now();
        final float seed;
        boolean splashed;

        CrashPool(class_243 at) {
            this.at = at;
            // A per-position seed in [0,1); the second mod lifts negative remainders, e.g. x = -1
            // and z = 0 give -0.37, then 0.63.
            this.seed = (float) ((at.field_1352 * 0.37 + at.field_1350 * 0.61) % 1.0 + 1.0) % 1.0f;
        }

        double t() { return now() - start; }

        @Override public boolean tick() {
            // Drops are thrown on the first tick only.
            if (!splashed) {
                splashed = true;
                // 60% of the quality's drop count, rounded down by integer division, e.g. 7 gives
                // 4.
                int n = SummonLook.drops(q()) * 6 / 10;
                // Spawning stops as soon as the particle budget runs out.
                for (int i = 0; i < n && Fx.Budget.take(1); i++) {
                    // Drops start 1.2 to 2.6 from the centre and fly outward at 0.08 to 0.2 with
                    // 0.18 to 0.40 of upward speed.
                    double ang = R.method_43058() * Math.PI * 2, dist = 1.2 + R.method_43058() * 1.4;
                    var dir = new class_243(Math.cos(ang), 0, Math.sin(ang));
                    QuateroParticle.create("ts_drop_ink",
                                    at.method_1019(dir.method_1021(dist)).method_1031(0, 0.1, 0),
                                    dir.method_1021(0.08 + R.method_43058() * 0.12)
                                            .method_1031(0, 0.18 + R.method_43058() * 0.22, 0),
                                    18 + R.method_43048(8))
                            .size(0.08f + R.method_43057() * 0.07f, 0.05f)
                            .gravity(0.045f).drag(0.98f).fade(0.05f, 0.3f).collide(x -> {}).emit();
                }
            }
            // The effect stays alive for 30 units of now().
            return t() < 30.0;
        }

        @Override public void render(class_4587 ms, class_4184 cam, class_243 eye, float tickDelta) {
            double t = t();
            // Size overshoots toward 2.8 over the first 4 units, then the second factor shrinks it
            // by up to 55% as (t - 14)/16 reaches 1 at t = 30.
            float size = (float) (2.8 * SummonLook.easeOutBack(t / 4.0)
                    * (1.0 - 0.55 * SummonLook.easeOutCubic((t - 14.0) / 16.0)));
            float[] ringR = new float[4], ringA = new float[4];
            // Ring i starts after delays[i] units, grows 0.22 per unit from radius 0.6 and fades
            // linearly over 16; only the first `ripples` rings show, e.g. ring 1 at t = 6 has
            // radius 1.48 and alpha 0.75.
            int[] delays = {0, 2, 5, 9};
            int ripples = SummonLook.ripples(q());
            for (int i = 0; i < 4; i++) {
                double d = t - delays[i];
                ringR[i] = (float) (0.6 + Math.max(0.0, d) * 0.22);
                ringA[i] = i < ripples && d >= 0 ? (float) Math.max(0.0, 1.0 - d / 16.0) : 0f;
            }
            // The whole pool fades over its last 6 units.
            float fade = (float) class_3532.method_15350((30.0 - t) / 6.0, 0, 1);
            ShadowRise.plainPool(ms, eye, at, size, seed, 0f, ringR, ringA, fade, 1f);
            frames++;
        }
    }

    // ===== 预兆贴花 =====
    static void onTele(int id, int kind, class_243 p, float f, int ticks) {
        // Each warning kind picks its own decal texture, size, tint and life; unknown kinds do
        // nothing.
        switch (kind) {
            case 0 -> Fx.add(new Ground(p, MARKER, 1.6f, 0f, WARN, ticks + 6, true, false, true, -1), true);
            case 1 -> {
                // The marker appears only for a positive f, but the bolt charge starts either way.
                if (f > 0) {
                    Fx.add(new Ground(p, MARKER, f * 2f, 0f, SHOCK, ticks + 6, true, false, true, -1), true);
                }
                NueBolt.charge(id, ticks);
            }
            case 2 -> Fx.add(new Ground(p, MARKER, 1.0f, 0f, 0xFF8FB0, ticks, true, false, true, -1), true);
            case 3 -> Fx.add(new Ground(p, GLYPH, f * 2.2f, 0f, INDIGO, ticks + 4, false, true, true, -1), true);
            case 4 -> Fx.add(new Ground(p, SHADOW_DISC, f * 2.4f, 0f, 0xFFFFFF, ticks + 12, false, true, false, -1), true);
            case 5 -> {
                Fx.add(new Ground(p, RIPPLE, 2.2f, 0f, ACCENT, ticks + 2, true, true, true, id), true);
                var mc = class_310.method_1551();
                // Only the local player's own warning sets the emerge deadline, which ends with
                // the decal at now + ticks + 2.
                if (mc.field_1724 != null && id == mc.field_1724.method_5628()) {
                    TenShadowsClientState.emergeWarnUntil = now() + ticks + 2.0;
                }
            }
            case 6 -> Fx.add(new Ground(p, MARKER, 2.2f, 0f, GOLD, ticks, true, false, true, -1), true);
            // The fan is rotated to -f + 180 degrees, converted to radians.
            case 7 -> Fx.add(new Ground(p, FAN, 9.0f, (float) Math.toRadians(-f + 180f), WARN, ticks, false, false,
                    true, -1), true);
            case 8 -> Fx.add(new Ground(p, GLYPH, f * 2f, 0f, GOLD, ticks, true, true, true, -1), true);
            default -> {
            }
        }
    }

    // ===== 命中反馈 =====
    static void onHit(int style, class_243 a, class_243 b, int attackerId, int victimId) {
        // Styles 0–3, 5 and 6 go to HitFx; the rest are built here, and unknown styles do nothing.
        switch (style) {
            case 0, 1, 2, 3, 5, 6 -> HitFx.onHit(style, a, b, attackerId, victimId);
            case 4 -> {
                Fx.add(new Ground(a, RIPPLE, 8.0f, 0f, INDIGO, 20, true, true, false, -1).gap(2.5, "megumi.crash"));
                // The crash pool is added only when ground is found within 2.5.
                class_243 ground = groundBelow(a, 2.5);
                if (ground != null) Fx.add(new CrashPool(ground));
                burst("ts_shard", a.method_1031(0, 0.3, 0), q() == 2 ? 16 : 8, 0.3, 0.25);
                PostFx.shake(0.6f, 10);
            }
            case 7 -> {
                Fx.add(new Ground(a, GLYPH, 7.0f, 0f, GOLD, 16, true, true, false, -1).gap(2.5, "megumi.land"));
                burst("ts_shard", a.method_1031(0, 0.2, 0), 10, 0.3, 0.3);
                PostFx.shake(0.8f, 12);
            }
            case 8 -> burst("ts_spark", a, 4, 0.1, 0.05);
            case 9 -> {
                ShikigamiRenderers.serpent(attackerId, false);
                Fx.add(new Pool(a, 1.5f, 30, true));
                Fx.add(new Ground(a, RIPPLE, 5.0f, 0f, INDIGO, 16, true, true, false, -1).gap(2.5, "megumi.erupt"));
                // Splash count by quality: 8, 5 or 3.
                int n = q() == 2 ? 8 : q() == 1 ? 5 : 3;
                for (int i = 0; i < n; i++) {
                    particle("ts_splash",
                            a.method_1031(R.method_43059() * 0.4, 0.1 + R.method_43058() * 0.3, R.method_43059() * 0.4),
                            R.method_43059() * 0.07, 0.1 + R.method_43058() * 0.14, R.method_43059() * 0.07);
                }
                burst("ts_shard", a.method_1031(0, 0.2, 0), q() == 2 ? 8 : 4, 0.18, 0.16);
                PostFx.shake(0.3f, 6);
            }
            case 10 -> {
                ShikigamiRenderers.serpent(attackerId, true);
                Fx.add(new Pool(a, 1.9f, 26, false));
                burst("ts_splash", a.method_1031(0, 0.3, 0), q() == 2 ? 10 : 5, 0.12, 0.12);
            }
            default -> {
            }
        }
    }

    // ===== 向下找地面 =====
    static class_243 groundBelow(class_243 p) {
        // Default search range of 5.0 that stops at fluids.
        return groundBelow(p, 5.0);
    }

    static class_243 groundBelow(class_243 p, double n) {
        return groundBelow(p, n, GroundSnap.Fluid.STOP);
    }

    static class_243 groundBelow(class_243 p, double n, GroundSnap.Fluid fluid) {
        // Without a world there is no ground to find, so callers must handle null.
        if (class_310.method_1551().field_1687 == null) return null;
        return GroundFx.at(p, n, fluid);
    }

    static void onDive(int id, int stage, class_243 p) {
        DiveView.onDive(id, stage, p);
    }

    static void onDecoy(class_243 p) {
        // The ripple is placed 1.0 below the decoy point and searches 2.5 for ground.
        burst("ts_splash", p, q() == 2 ? 20 : 10, 0.22, 0.1);
        Fx.add(new Ground(p.method_1031(0, -1.0, 0), RIPPLE, 3.0f, 0f, ACCENT, 12, true, true, false, -1)
                .gap(2.5, "megumi.decoy"));
    }

    /**
     * Empties the wheel tracking set and resets the state of the shadow, break, serpent, hit-stop,
     * hit and bolt helpers together.
     */
    static void clear() {
        MAHORAGA.clear();
        ShadowRise.clear();
        BreakView.clear();
        ShikigamiRenderers.SERPENT.clear();
        HitStop.clear();
        HitFx.clear();
        NueBolt.clear();
    }
}

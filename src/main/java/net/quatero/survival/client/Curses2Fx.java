package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.survival.curse.BridgeMole;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.CurseNet;
import net.quatero.survival.curse.Daruma;
import net.quatero.survival.curse.InkShot;
import net.quatero.survival.curse.InkSplat;
import net.quatero.survival.curse.InkSquid;
import net.quatero.survival.curse.ShellBrute;
import net.quatero.survival.tool.client.ToolFx;
import net.quatero.survival.tool.client.ToolVfx;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_757;

/**
 * World VFX for the second batch of curses. Shares the tool-VFX renderer
 * ({@link net.quatero.survival.tool.client.ToolVfx}) with cursed tools — same
 * ellipsoid/tube voxel particles, same quality knob, same one-flush-per-frame
 * buffering.
 *
 * <ul>
 *   <li><b>Daruma shadow</b> — an unlit blob-shadow decal under every living
 *       daruma.</li>
 *   <li><b>Ink splat</b> — floor-pinned paint film + a handful of beads.</li>
 *   <li><b>Ink blob</b> — an elongated deep-ink ellipsoid for shots in flight,
 *       with a bright highlight and trailing droplets.</li>
 *   <li><b>Squid tentacles</b> — two tube tentacles spiralling around the
 *       squid's victim, grown in at the start of the phase.</li>
 *   <li><b>Shared drop pool</b> — render-only dripping ink (shot trails,
 *       ink-hit drips) integrated client-side (gravity, damping, ground
 *       landing).</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
final class Curses2Fx {
    private Curses2Fx() {}

    static final int INK = 0x0E0914; static final int CE = 0x6B2FA8;
    static final int SKIN = 0x9C8FB0; static final int SKIN_DARK = 0x5E4E78;

    // ── shared textures ───────────────────────────────────────────────────────
    static final class_2960 SHADOW_TEX = Draw.tex("fx/curse_shadow");
    static final class_2960 SPLAT_TEX  = Draw.tex("fx/ink_splat");

    static final Random R = new Random();

    // ── debug counters ────────────────────────────────────────────────────────
    public static int shadowFrames, splatFrames, inkFrames, tentacleFrames, crashFx, inkHitFx;
    public static float lastShadowDark, lastShadowSize;

    // ── S2C events ────────────────────────────────────────────────────────────

    /** Phase edges drive one-shot flourishes (the renderers themselves are
     *  phase-agnostic). */
    static void phase(CurseEntity e, byte from, byte to) {
        class_243 p = e.method_19538().method_1031(0, 0.06, 0);
        if (e instanceof BridgeMole && (to == CurseEntity.POP || to == CurseEntity.DIVE))
            Fx.ring3d(p, 0x5A3A1E, 0.2f, 1.1f, 8, false);
        if (e instanceof ShellBrute && to == CurseEntity.SHOVE && CurseClient.near(e, 16))
            PostFx.shake(0.3f, 10);
    }

    static void init() {
        // Everything the packet carries is read here, before the hop to the client thread, so the
        // queued lambdas only capture plain values. The layout is a kind byte, a varint, three
        // position doubles, then a kind-specific tail. Unknown kinds are dropped after the
        // position is read.
        ClientPlayNetworking.registerGlobalReceiver(CurseNet.CURSES2, (client, handler, buf, sender) -> {
            byte kind = buf.readByte();
            // This varint still has to be consumed so the three doubles after it line up.
            buf.method_10816(); // read and ignored
            class_243 pos = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            if (kind == CurseNet.C2_DARUMA_CRASH) {
                float splash = buf.readFloat();
                client.execute(() -> crash(pos, splash));
            } else if (kind == CurseNet.C2_INK_HIT) {
                int hit = buf.method_10816();
                client.execute(() -> inkHit(pos, hit));
            }
        });
        // Drops are integrated once per client tick and drawn every frame with tickDelta
        // extrapolation.
        ClientTickEvents.END_CLIENT_TICK.register(Curses2Fx::tickDrops);
    }

    // ── event A: crash splash ─────────────────────────────────────────────────
    static void crash(class_243 at, float splash) {
        // The counter also rises when no world is loaded and nothing is spawned.
        crashFx++;
        class_310 mc = class_310.method_1551();
        class_638 world = mc.field_1687;
        if (world == null) return;
        // The block half a block under the impact tints the splash. The fixed colour 0x7A6E5E is
        // used when the block check is true or its colour comes back as 0.
        class_2338 under = class_2338.method_49637(at.field_1352, at.field_1351 - 0.5, at.field_1350);
        class_2680 st = world.method_8320(under);
        int road = st.method_26215() ? 0x7A6E5E : st.method_26205(world, under).field_16011;
        if (road == 0) road = 0x7A6E5E;
        // The puffs are the ground colour pulled 45% toward the pale 0xB8AE9E.
        int splat = ToolVfx.lerp(road, 0xB8AE9E, 0.45f);
        int q = ToolVfx.q();
        // Quality 2, 1 and anything else give 26, 16 and 9 puffs. The bits below reuse the same
        // count.
        int puffN = q == 2 ? 26 : q == 1 ? 16 : 9;
        for (int i = 0; i < puffN; i++) { // ground-hugging splat puffs
            // The puffs sit at even angles around the ring, each jittered by up to 0.2 rad, at 0.8
            // × splash out.
            double a = (double) i / puffN * Math.PI * 2 + R.nextDouble() * 0.2;
            class_243 out = new class_243(Math.cos(a), 0, Math.sin(a));
            ToolFx.puff(at.method_1019(out.method_1021(splash * 0.8)).method_1031(0, 0.3, 0),
                out.method_1021(0.16 + R.nextDouble() * 0.1).method_1031(0, 0.01, 0),
                44 + R.nextInt(18), 0.5, 1.4 + R.nextDouble() * 0.7, 0.5, splat, 0.62f);
        }
        int bits = puffN;
        for (int i = 0; i < bits; i++) { // ground-coloured bits
            double a = R.nextDouble() * Math.PI * 2;
            class_243 out = new class_243(Math.cos(a), 0, Math.sin(a));
            class_243 vel = out.method_1021(0.12 + R.nextDouble() * 0.16)
                .method_1031(0, 0.28 + R.nextDouble() * 0.25, 0);
            ToolFx.bit(0,
                at.method_1019(out.method_1021(splash * (0.6 + R.nextDouble() * 0.5))).method_1031(0, 0.2, 0),
                vel, 30 + R.nextInt(20), 0.12 + R.nextDouble() * 0.18,
                ToolVfx.mul(road, 0.75f + R.nextFloat() * 0.3f), 2, null);
        }
        // screen shake fades with distance from the camera entity
        class_1297 viewer = mc.method_1560();
        // With no camera entity the distance is 99, which is past the 28-block falloff, so there
        // is no shake. For example, at 14 blocks the strength is 0.5 and the amplitude 0.7.
        double d = viewer == null ? 99.0 : viewer.method_19538().method_1022(at);
        float shake = (float) class_3532.method_15350(1.0 - d / 28.0, 0, 1);
        if (shake > 0) PostFx.shake(1.4f * shake, 14);
    }

    // ── ink drop pool (render-only) ───────────────────────────────────────────
    @Environment(EnvType.CLIENT)
    static final class Drop {
        double x, y, z, vx, vy, vz; float r; int age, life;
    }

    static final List<Drop> DROPS = new ArrayList<>();

    static void drop(class_243 at, class_243 vel, float r, int life) {
        int q = ToolVfx.q();
        // New drops past the quality cap are discarded; older drops are never evicted to make
        // room.
        int cap = q == 2 ? 160 : q == 1 ? 90 : 40;
        if (DROPS.size() >= cap) return;
        Drop d = new Drop();
        d.x = at.field_1352; d.y = at.field_1351; d.z = at.field_1350;
        d.vx = vel.field_1352; d.vy = vel.field_1351; d.vz = vel.field_1350;
        d.r = r; d.life = life;
        DROPS.add(d);
    }

    /** Pool integration (gravity, damping, ground landing) + continuous trails
     *  behind live shots. */
    static void tickDrops(class_310 mc) {
        // Leaving the world empties the pool so no drops carry into the next one.
        if (mc.field_1687 == null) { DROPS.clear(); return; }
        if (mc.method_1493()) return; // paused: drops freeze
        Iterator<Drop> it = DROPS.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            // Each tick adds 0.045 of downward speed and keeps 97% of the horizontal speed.
            d.vy -= 0.045; d.vx *= 0.97; d.vz *= 0.97;
            d.x += d.vx; d.y += d.vy; d.z += d.vz;
            // Age is checked after the move, so a drop with life 30 is removed on its 31st tick.
            if (++d.age > d.life) { it.remove(); continue; }
            // The ground is searched from 0.3 above the drop. With no ground (NaN) the drop falls
            // until its life runs out. A landing counts only while falling and within 0.4 × r of
            // the surface.
            double gy = GroundSnap.y(mc.field_1687, d.x, d.y + 0.3, d.z, 0.6,
                GroundSnap.Fluid.STOP);
            if (!Double.isNaN(gy) && d.y <= gy + d.r * 0.4 && d.vy < 0) it.remove();
        }
        // trails: every third tick a pool drop a little behind each live shot
        for (class_1297 e : mc.field_1687.method_18112())
            if (e instanceof InkShot s && s.field_6012 % 3 == 0) {
                // The drop spawns 0.6 of this per-tick motion behind the shot and 0.2 up. It
                // inherits 20% of the motion, a small gaussian sideways spread and a 0.02 downward
                // push.
                class_243 v = new class_243(s.method_23317() - s.field_6014,
                    s.method_23318() - s.field_6036, s.method_23321() - s.field_5969);
                drop(s.method_19538().method_1031(0, 0.2, 0).method_1020(v.method_1021(0.6)),
                    v.method_1021(0.2).method_1031(R.nextGaussian() * 0.02, -0.02, R.nextGaussian() * 0.02),
                    0.045f, 30);
            }
    }

    // ── event B: ink-hit drips ────────────────────────────────────────────────
    static void inkHit(class_243 at, int hit) {
        inkHitFx++;
        int q = ToolVfx.q();
        int drips = q == 2 ? 18 : q == 1 ? 12 : 7;
        for (int i = 0; i < drips; i++) {
            // The vertical part is always at least 0.2 before normalising, so every drip leaves
            // upward.
            class_243 dir = new class_243(R.nextGaussian(), Math.abs(R.nextGaussian()) * 0.9 + 0.2, R.nextGaussian()).method_1029();
            drop(at.method_1019(dir.method_1021(0.15)), dir.method_1021(0.12 + R.nextDouble() * 0.16),
                0.04f + R.nextFloat() * 0.06f, 26 + R.nextInt(14));
        }
    }

    // ── world rendering ───────────────────────────────────────────────────────
    static void renderWorld(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        class_638 world = mc.field_1687;
        if (world == null) return;
        float tick = ctx.tickDelta();
        class_4587 pose = ctx.matrixStack();
        class_243 cam = ctx.camera().method_19326();

        List<Daruma> darumas = new ArrayList<>();
        List<InkSplat> splats = new ArrayList<>();
        List<InkShot> shots = new ArrayList<>();
        List<InkSquid> squids = new ArrayList<>();
        for (class_1297 e : world.method_18112()) {
            // 16384 is 128 squared, compared against the squared distance.
            if (e.method_5707(cam) > 16384) continue; // beyond 128 blocks
            // Squids are drawn only in phase 102 and only with a non-negative aim id.
            if (e instanceof Daruma d) { if (d.method_5805()) darumas.add(d); }
            else if (e instanceof InkSplat s) splats.add(s);
            else if (e instanceof InkShot s) shots.add(s);
            else if (e instanceof InkSquid q && q.method_5805() && q.phase() == CurseEntity.BIND && q.aimId() >= 0)
                squids.add(q);
        }
        // With nothing to draw, the frame also skips the flush.
        if (darumas.isEmpty() && splats.isEmpty() && shots.isEmpty() && squids.isEmpty() && DROPS.isEmpty()) return;

        // unlit decals under the particle batch
        for (Daruma d : darumas) darumaShadow(pose, cam, d, tick);
        for (InkSplat s : splats) splatFilm(pose, cam, s, tick);

        // ── particle batch: splat beads, blobs, tentacles, drops ──────────────
        for (InkSplat s : splats) splatBeads(s, tick);
        for (InkShot s : shots) inkBlob(s, tick);
        for (InkSquid q : squids) tentacles(q, tick);
        for (Drop d : DROPS) { // ink dots stretched along their velocity
            // The position is extrapolated by tickDelta along the last velocity, since the tick
            // has already moved it.
            class_243 at = new class_243(d.x + d.vx * tick, d.y + d.vy * tick, d.z + d.vz * tick);
            class_243 vel = new class_243(d.vx, d.vy, d.vz);
            double spd = vel.method_1033();
            // Below 1e-4 speed the Y axis stands in for the direction, avoiding a divide by near
            // zero.
            class_243 fwd = spd < 1e-4 ? ToolVfx.Y : vel.method_1021(1 / spd);
            class_243[] b = ToolVfx.basis(fwd);
            // Length grows with speed up to 2.5 × r, reached at speed 0.375. For example, r 0.05
            // at speed 0.2 gives a length of 0.09.
            ToolVfx.ellipsoid(2, at, b[0], b[1], fwd, d.r, d.r, d.r * (1 + Math.min(1.5, spd * 4)),
                -1.0, 3, 6, INK_CORE, INK_RIM, 1.0f, 1.6f, 0.7f,
                0, 0, ToolVfx.packedLight(at));
        }
        // The context consumers are used when present; otherwise the client's own buffer source is
        // used.
        ToolVfx.flush(ctx.consumers() != null ? ctx.consumers() : mc.method_22940().method_23000(),
            pose.method_23760().method_23761(), pose.method_23760().method_23762());
    }

    // inner palette: core and rim.
    static final int INK_CORE = 0x0C0712, INK_RIM = 0x6A3AA6;

    /** Daruma's ground shadow: an unlit dark blob decal on the floor below it,
     *  whose opacity and size grow as the daruma nears the floor. Skipped when
     *  no floor is found or the daruma is less than 0.8 blocks above it. */
    static void darumaShadow(class_4587 pose, class_243 cam, Daruma d, float tick) {
        class_243 p = d.method_30950(tick);
        double gy = GroundSnap.y(d.method_37908(), p.field_1352, p.field_1351 + 0.4, p.field_1350, 48,
            GroundSnap.Fluid.STOP);
        if (Double.isNaN(gy)) return;
        double dist = p.field_1351 - gy;
        if (dist < 0.8) return; // too close to the ground for a shadow
        // Full proximity is at the floor and zero at 24 blocks up. At 12 blocks, prox is 0.5, dark
        // is about 0.61 and size is about 1.02 × width. At 24 or more, dark is 0.28 and size is
        // 0.66 × width.
        float prox = (float) class_3532.method_15350(1 - dist / 24.0, 0.0, 1.0);
        float dark = 0.28f + 0.62f * (float) Math.pow(prox, 0.9);
        float size = d.method_17681() * (0.55f + 0.6f * prox) * 1.2f;
        var geoms = Draw.begin(class_757.method_34543(),
            SHADOW_TEX, Draw.Blend.ALPHA, true, false);
        GroundFx.flat(geoms, pose, new class_243(p.field_1352, gy, p.field_1350), cam, size, 0,
            Draw.argb(dark, 0x050407), "curse.daruma_shadow");
        // Each decal opens and closes its own Draw batch.
        Draw.end();
        shadowFrames++;
        lastShadowDark = dark;
        lastShadowSize = size;
    }

    /** Floor-pinned paint film under a live splat: fades in, fades out near
     *  death. */
    static void splatFilm(class_4587 pose, class_243 cam, InkSplat s, float tick) {
        float age = s.field_6012 + tick;
        float life = s.life();
        // Opacity ramps in over the first 3 ticks and out over the last 20 before life. At age 1.5
        // it is 0.5.
        float a = class_3532.method_15363(age / 3f, 0f, 1f) * class_3532.method_15363((life - age) / 20f, 0f, 1f);
        if (a <= 0.01f) return;
        // The film starts at 85% of 2.6 × radius and reaches full size after 4 ticks.
        float size = s.radius() * 2.6f * (0.85f + 0.15f * class_3532.method_15363(age / 4f, 0f, 1f));
        var geoms = Draw.begin(class_757.method_34543(),
            SPLAT_TEX, Draw.Blend.ALPHA, true, false);
        GroundFx.flat(geoms, pose, s.method_19538(), cam, size,
            (float) Math.toRadians(s.method_36454()), Draw.argb(0.93 * a, 0x140A1E),
            GroundFx.MARK, "curse.ink_splat");
        Draw.end();
        splatFrames++;
    }

    /** Ground beads of a live splat: one flat centre puddle plus smaller seeded
     *  droplets around it, each placed on the ground and skipped where none is
     *  found. */
    static void splatBeads(InkSplat s, float tick) {
        float age = s.field_6012 + tick;
        float life = s.life();
        float a = class_3532.method_15363(age / 3f, 0f, 1f) * class_3532.method_15363((life - age) / 20f, 0f, 1f);
        if (a <= 0.01f) return;
        // Seeding from the entity id keeps the bead layout identical from frame to frame.
        Random r = new Random(s.method_5628() * 7919L);
        float lt = ToolVfx.lightAt(s.method_19538().method_1031(0, 0.5, 0));
        // index 0 = the centre puddle; the rest are droplets inside its reach
        for (int i = 0; i < 6; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // The centre bead still draws an angle so the seeded sequence stays aligned for the
            // rest.
            double dist = s.radius() * (i == 0 ? 0.0 : 0.2 + r.nextDouble() * 0.7);
            double x = s.method_23317() + Math.cos(ang) * dist;
            double z = s.method_23321() + Math.sin(ang) * dist;
            double gy = GroundFx.y(GroundFx.MARK, x, s.method_23318() + 0.3, z);
            if (Double.isNaN(gy)) continue; // no ground under this bead
            // Beads shrink proportionally for splats with a radius under 1.6.
            double sc = (i == 0 ? 0.32 : 0.06 + r.nextDouble() * 0.1)
                * Math.min(1.0, s.radius() / 1.6);
            // Colours are pre-darkened by the light sampled once above the splat, and the light
            // argument is a fixed constant.
            ToolVfx.ellipsoid(0, new class_243(x, gy + 0.005, z),
                ToolVfx.X, ToolVfx.Y, ToolVfx.Z, sc, sc * (i == 0 ? 0.12 : 0.5), sc, 0, 3, 8,
                ToolVfx.mul(INK_CORE, lt), ToolVfx.mul(INK_RIM, lt), 0.92f * a, 1.4f, 0.75f,
                0.12, age * 0.05, 15728880f);
        }
    }

    /** In-flight ink shot: a blob stretched along its motion, a small bright
     *  highlight and two trailing droplets. */
    static void inkBlob(InkShot s, float tick) {
        class_243 at = s.method_30950(tick).method_1031(0, 0.22, 0);
        class_243 vel = new class_243(s.method_23317() - s.field_6014,
            s.method_23318() - s.field_6036, s.method_23321() - s.field_5969);
        double speed = vel.method_1033();
        // A near-still shot points along Z.
        class_243 fwd = speed < 1e-4 ? ToolVfx.Z : vel.method_1021(1 / speed);
        class_243[] b = ToolVfx.basis(fwd);
        // Length is 0.21 × (1.2 + speed), capped at speed 0.8: 0.252 at rest and 0.42 at most.
        double t = (s.field_6012 + tick) * 0.3;
        int light = ToolVfx.packedLight(at);
        // radii bulge along the flight axis with speed
        ToolVfx.ellipsoid(2, at, b[0], b[1], fwd,
            0.21, 0.21, 0.21 * (1.2 + Math.min(0.8, speed)), -1.0, 6, 10,
            INK_CORE, INK_RIM, 1.0f, 1.8f, 0.72f,
            0.2, 1.7, t, light);
        // small bright highlight near the top of the blob
        ToolVfx.ellipsoid(1, at.method_1031(0, 0.11, 0)
                .method_1019(b[0].method_1021(-0.07)).method_1019(fwd.method_1021(0.06)),
            ToolVfx.X, ToolVfx.Y, ToolVfx.Z, 0.045, 0.03, 0.045, -1.0, 3, 6,
            0xC8B8E8, INK_RIM, 0.55f * Math.max(0.35f, ToolVfx.lightAt(at)),
            1.2f, 0.3f, 0, 0, 15728880f);
        // two trailing droplets behind the blob
        for (int i = 1; i <= 2; i++) {
            // The droplets sit about 0.3 and 0.6 behind with ±0.05 wobble, with radii 0.13 and
            // 0.065.
            class_243 pk = at.method_1020(fwd.method_1021(0.3 * i + Math.sin(t * 2 + i) * 0.05));
            double rd = 0.13 / i;
            ToolVfx.ellipsoid(2, pk, b[0], b[1], fwd, rd, rd, rd * 1.4,
                -1.0, 4, 8, INK_CORE, INK_RIM, 1.0f, 1.6f, 0.7f,
                0.25, 1.9, t + i, light);
        }
        inkFrames++;
    }

    /** Squid tentacles: two tubes that run in to the victim and spiral around
     *  it, grown in at the start of the phase. */
    static void tentacles(InkSquid q, float tick) {
        // A victim id that resolves to no entity draws nothing.
        class_1297 v = q.method_37908().method_8469(q.aimId());
        if (v == null) return;
        // growth starts two ticks into the phase and completes over three ticks
        float t = class_3532.method_15363((q.field_6012 + tick - q.clientPhaseAge - 2) / 3f, 0f, 1f);
        if (t <= 0) return;
        class_243 src = q.method_30950(tick);
        class_243 mid = v.method_30950(tick).method_1031(0, v.method_17682() * 0.48, 0);
        class_243 away = new class_243(src.field_1352 - mid.field_1352, 0, src.field_1350 - mid.field_1350);
        // up is the horizontal direction from victim to squid. When they are vertically aligned it
        // falls back to +X.
        class_243 up = away.method_1027() < 1e-6 ? new class_243(1, 0, 0) : away.method_1029();
        class_243 side = new class_243(-up.field_1350, 0, up.field_1352); // horizontal, across the squid direction
        double reach = v.method_17681() * 0.5 + 0.1;
        float lt = ToolVfx.lightAt(mid);
        int c1 = ToolVfx.mul(SKIN, lt), c2 = ToolVfx.mul(SKIN_DARK, lt);
        for (int side2 : new int[]{-1, 1}) {
            // straight lead-in from outside down to the root on the victim
            List<class_243> pts = new ArrayList<>();
            // Each root sits on one flank at reach, nudged 0.3 × reach toward the squid and 0.1
            // down.
            class_243 rootAt = mid.method_1019(side.method_1021(reach * side2))
                .method_1019(up.method_1021(reach * 0.3)).method_1023(0, 0.1, 0);
            class_243 coil = rootAt.method_1019(up.method_1021(0.8)).method_1031(0, 0.12, 0);
            // Five lead-in points run from the coil start, 0.8 out, to the root.
            for (int i = 0; i <= 4; i++) pts.add(coil.method_35590(rootAt, i / 4.0));
            // then a spiral up and around the victim
            double baseAng = Math.atan2(rootAt.field_1350 - mid.field_1350, rootAt.field_1352 - mid.field_1352);
            int spiral = 16;
            for (int i = 1; i <= spiral; i++) {
                double f = (double) i / spiral;
                // The spiral turns 1.5 times, in opposite directions for the two sides. It rises
                // from 0.10 below to 0.16 above the mid point.
                double ang = baseAng - side2 * f * Math.PI * 3.0;
                pts.add(mid.method_1031(Math.cos(ang) * reach, -0.10 + f * 0.26,
                    Math.sin(ang) * reach));
            }
            // growth: only the first part of the path is drawn
            List<class_243> grown = pts.subList(0, Math.max(2, (int) Math.ceil(pts.size() * t)));
            ToolVfx.tube(2, grown.size(), i -> {
                class_243 a = grown.get(i);
                // Tangents are central differences, clamped to one side at the ends.
                class_243 tan = grown.get(Math.min(grown.size() - 1, i + 1))
                    .method_1020(grown.get(Math.max(0, i - 1)));
                class_243[] fb = ToolVfx.basis(tan.method_1027() < 1e-8 ? ToolVfx.Y : tan.method_1029());
                // The radius tapers from 0.07 at the root end to 0.035 at the tip.
                double rr = 0.07 * (1 - 0.5 * i / (grown.size() - 1));
                return new double[]{a.field_1352, a.field_1351, a.field_1350,
                    fb[0].field_1352, fb[0].field_1351, fb[0].field_1350,
                    fb[1].field_1352, fb[1].field_1351, fb[1].field_1350,
                    rr, rr, 1.0f, c1, c2};
            }, 7, 1.2f, 0.4f, 0, ToolVfx.packedLight(mid));
        }
        tentacleFrames++;
    }
}

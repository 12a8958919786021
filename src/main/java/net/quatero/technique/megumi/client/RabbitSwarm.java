/*
 * Draws small swarms of rabbit models on the client around each entity listed in
 * TenShadowsClientState.RABBITS, whose value holds a radius and an end time. render runs once a
 * frame and prunes expired or vanished entries. For each swarm it moves every rabbit one step
 * through its hop-and-rest cycle, poses it, and writes the bones' vertices straight into a buffer.
 * Along the way it collects shadow pools, ground shadows and optional coat passes, then draws them
 * in batches after the model pass. Wandering comes from a keyed hash, so a rabbit's placements and
 * hops follow from its swarm seed, index and hop count.
 */
package net.quatero.technique.megumi.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.megumi.SummonLook;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_761;
import net.minecraft.class_7833;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.util.RenderUtils;

/** Client-side Ten Shadows rabbit swarms: GeckoLib rabbit models wandering
 * around each tracked entity, with shadow pools under them, ink drops when
 * they appear and an optional coat pass. */
@Environment(EnvType.CLIENT)
public final class RabbitSwarm {
    private RabbitSwarm() {}

    /**
     * Per-rabbit state. Its looks are fixed from a seeded Random in the constructor. The hop and
     * rest fields are changed only by step, and the pool and pop flags only by render.
     */
    @Environment(EnvType.CLIENT)
    static final class Bunny {
        final int i;
        /**
         * Scale ranges over 0.82..1.18, hop height over 0.32..0.62 and hop length over 0.60..1.60,
         * all before scaling by the swarm radius.
         */
        final float scale, hopH, hopLen;
        /**
         * A NaN hopAt means no hop is under way. A finished hop keeps its hopAt until step records
         * the landing rest.
         */
        final boolean foldL, foldR; double hopAt = Double.NaN, hopDur = 8, restUntil;
        class_243 from, to; float yaw; boolean rear; int hops;
        /**
         * pooledUp and pooledDown keep poolBunnies from counting a rabbit more than once per
         * phase. popped makes the ink burst fire only once. snapAt starts at 0, so the first
         * ground re-snap can happen right away.
         */
        boolean pooledUp, pooledDown, popped; double snapAt;
        /**
         * The same index and seed always give the same rabbit, because every random draw comes
         * from one Random seeded by s.
         */
        Bunny(int i, long s) {
            this.i = i; Random r = new Random(s);
            scale = 0.82f + r.nextFloat() * 0.36f;
            hopH = 0.32f + r.nextFloat() * 0.30f;   hopLen = 0.60f + r.nextFloat() * 1.00f;
            // At most one ear is folded: the right ear is tested only when the left one is not, so
            // about 18% fold left and about 12% fold right.
            foldL = r.nextFloat() < 0.18f;  foldR = !foldL && r.nextFloat() < 0.15f;
            yaw = r.nextFloat() * 360f;  }
    }
    /**
     * One swarm per tracked entity. start is the time the swarm was first seen and anchors every
     * rabbit's staggered rise. center trails the entity and is the middle of the disc the rabbits
     * wander in.
     */
    @Environment(EnvType.CLIENT)
    static final class Swarm {
        final double start; class_243 center; Bunny[] bunnies = new Bunny[0]; final long seed;
        Swarm(double start, class_243 c, long s) { this.start = start; this.center = c; this.seed = s; }
    }
    /**
     * Keyed by entity id. Entries are created on first sight in render and dropped once the id
     * leaves RABBITS.
     */
    private static final Map<Integer, Swarm> SWARMS = new HashMap<>();
    /**
     * Rabbits farther than this from the camera get the simple model, without legs or tail.
     */
    private static final double LOD_FAR = 28.0;

    /**
     * lastDrawn and lastFull are overwritten every frame. The other counters keep accumulating, or
     * keep their maximum, until resetStats.
     */
    public static int lastDrawn, lastFull, poolMax, poolBunnies, coatBunnyFrames, bunnyCount;
    public static void resetStats() { poolMax = 0; poolBunnies = 0; coatBunnyFrames = 0; bunnyCount = 0; }

    /**
     * Drops every swarm, so the rabbits are rebuilt, with fresh seeds and placements, the next
     * time their entities are seen.
     */
    static void clear() { SWARMS.clear(); }

    static final class_2960 GEO = Quatero.id("geo/rabbit.geo.json");
    static final class_2960 TEX = Quatero.id("textures/model/rabbit.png");

    /**
     * The order matters: rabbit models are flushed first, then the queued coat passes, then the
     * pools, then the ground shadows. The coat and shadow passes reuse what the model loop
     * gathered, so they must run after it.
     */
    static void render(class_4587 ms, class_243 cam, float tickDelta, class_4604 frustum) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        double now = ClientState.now();
        // value[1] is the end time. An entry is removed when that time has passed or when the
        // world no longer finds the entity.
        TenShadowsClientState.RABBITS.entrySet().removeIf(e -> e.getValue()[1] < now
                || mc.field_1687.method_8469(e.getKey()) == null);
        // Keeps SWARMS in step with the pruned table, so leftover swarms do not keep their
        // rabbits' state.
        SWARMS.keySet().retainAll(TenShadowsClientState.RABBITS.keySet());
        // Zeroes the per-frame counters when nothing is left. The unloaded-model return below
        // leaves them as they were.
        if (TenShadowsClientState.RABBITS.isEmpty()) { lastFull = 0; lastDrawn = 0; return; }

        BakedGeoModel model = GeckoLibCache.getBakedModels().get(GEO);
        if (model == null) return;  // model not loaded
        // The result of ShadowFx.q() picks the count: 2 gives 48 rabbits per swarm, 1 gives 24,
        // and anything else gives 12.
        int perSwarm = ShadowFx.q() == 2 ? 48 : ShadowFx.q() == 1 ? 24 : 12;
        class_1921 rt = class_1921.method_23578(TEX);
        class_4597.class_4598 immediate = mc.method_22940().method_23000();
        class_4588 vc = immediate.getBuffer(rt);

        List<double[]> drops = new ArrayList<>(); // x,y,z,size,notRisen,lift
        List<double[]> pools = new ArrayList<>(); // x,y,z,size,phase,age
        List<Object[]> coats = new ArrayList<>(); // modelView,normal,pose,light,far,y,coat — drawn once after the loop
        int drawn = 0, full = 0;
        for (var e : TenShadowsClientState.RABBITS.entrySet()) {
            class_1297 ent = mc.field_1687.method_8469(e.getKey());
            if (ent == null) continue;
            float rad = (float) e.getValue()[0];   // swarm radius
            double until = e.getValue()[1];
            class_243 at = ent.method_30950(tickDelta);
            // The seed mixes the entity id with the whole part of the first-seen time. For
            // example, id 5 first seen at 1000.4 gives 5*31+1000 = 1155.
            Swarm s = SWARMS.computeIfAbsent(e.getKey(), k -> new Swarm(now, at, k * 31L + (long) now));
            // resize the swarm in place: existing rabbits keep wandering,
            // new ones slot in
            if (s.bunnies.length != perSwarm) {
                // When the count shrinks, the array is cut off and rabbits past the new count are
                // dropped. When it grows, old rabbits keep their index and new ones are seeded
                // from s.seed*977+i.
                Bunny[] grown = new Bunny[perSwarm];
                for (int i = 0; i < perSwarm; i++) grown[i] = i < s.bunnies.length ? s.bunnies[i]
                        : new Bunny(i, s.seed * 977 + i);
                s.bunnies = grown;
            }
            // ease the shared center toward the entity
            s.center = s.center.method_35590(at, class_3532.method_15350(0.02 * mc.method_1534() * 3.0, 0, 0.2));
            for (Bunny b : s.bunnies) {
                step(mc, s, b, now, rad);
                // The offsets spread the rabbits over 0..9 time units. Index 3 rises at start+1
                // (21%10) and starts falling at until-1 (until-10+9).
                double li = s.start + (double) (b.i * 7 % 10);      // staggered rise
                double dj = until - 10.0 + (double) (b.i * 3 % 10); // staggered fall
                // shadow pool under the rabbit while it rises or falls
                double bloom = Math.max(SummonLook.rabbitPool(now - li), SummonLook.rabbitPool(now - dj));
                // b.to is null only until step places the rabbit, and step runs just above, so the
                // check guards the pool position.
                if (bloom > 0.02 && b.to != null) {
                    boolean hopping = !Double.isNaN(b.hopAt) && now < b.hopAt + b.hopDur;
                    // A hopping rabbit's pool stays at the take-off point rather than following it
                    // through the air.
                    class_243 gp = hopping ? b.from : b.to;
                    boolean fall = now - dj > -2.0;  // falling pool starts shortly before dj
                    pools.add(new double[]{gp.method_10216(), gp.method_10214(), gp.method_10215(),
                            0.34f * b.scale * bloom, (b.i * 0.618) % 1.0, fall ? (now - dj) : (now - li)});
                    // count each bunny once per pool phase
                    if (fall && !b.pooledDown) { b.pooledDown = true; poolBunnies++; }
                    if (!fall && !b.pooledUp) { b.pooledUp = true; poolBunnies++; }
                }
                // Before its rise time the rabbit is not drawn, though its pool above may already
                // show.
                if (now < li) continue;
                double down = class_3532.method_15350((now - dj) / 6.0, 0, 1);
                double up0 = Easing.outCubic(class_3532.method_15350((now - li) / 6.0, 0, 1));
                // anti is how far the rabbit has risen: it climbs over 6 units after li and sinks
                // over 6 units after dj. For example, 3 units after li with dj still ahead gives
                // outCubic(0.5) = 0.875.
                double anti = Math.min(up0, 1.0 - Easing.inCubic(down));
                if (anti <= 0.01) continue;

                // ink burst once the rabbit has started rising
                if (!b.popped && now - li >= 1.0) { b.popped = true; popDrops(b.to, ShadowFx.q()); }

                // live position: mid-hop or resting
                double hopT = !Double.isNaN(b.hopAt) && now < b.hopAt + b.hopDur ? (now - b.hopAt) / b.hopDur : -1;
                class_243 base = hopT >= 0 ? b.from.method_35590(b.to, Easing.inOutSine(hopT)) : b.to;
                // A parabola that is 0 at take-off and landing and peaks at hopH*scale at mid-hop
                // (4*0.5*0.5 = 1).
                double y = hopT >= 0 ? b.hopH * 4 * hopT * (1 - hopT) * b.scale : 0;
                // While only partly risen, the model sits up to 0.55*scale below its resting
                // height.
                class_243 pos = base.method_1031(0, y - (1.0 - anti) * 0.55 * b.scale, 0);

                double reach = 0.5 * b.scale;
                // The culling box is reach wide on each side and 2*reach tall, starting at the
                // model's feet.
                if (frustum != null && !frustum.method_23093(new class_238(pos.field_1352 - reach, pos.field_1351,
                        pos.field_1350 - reach, pos.field_1352 + reach,
                        pos.field_1351 + reach * 2, pos.field_1350 + reach))) continue;
                double dist = pos.method_1022(cam);
                if (dist < 0.9 + reach) continue; // skip when the camera is inside the model

                // Light is sampled just above the resting point, not at the hop height, so the
                // shading stays steady through a hop.
                int light = class_761.method_23794(mc.field_1687,
                        class_2338.method_49637(base.field_1352, base.field_1351 + 0.3, base.field_1350));
                ms.method_22903();
                ms.method_22904(pos.field_1352 - cam.field_1352, pos.field_1351 - cam.field_1351,
                        pos.field_1350 - cam.field_1350);
                // The two yaw rotations add up to 360-yaw in total. step computes yaw from atan2
                // of the hop direction.
                ms.method_22907(class_7833.field_40716.rotationDegrees(180f - b.yaw));
                // flip the model to face its walking direction
                ms.method_22907(class_7833.field_40716.rotationDegrees(180f));
                ms.method_22905(b.scale, b.scale, b.scale);
                Pose pose = pose(b, hopT, now);
                // The same flag also goes into the queued coat entry, so the coat pass drops the
                // same bones.
                boolean simple = dist > LOD_FAR;
                for (GeoBone bone : model.topLevelBones()) bone(ms, vc, bone, pose, light, simple);
                drawn++; if (!simple) full++;
                // coat pass, queued while the coat timeline is active and no shader pack is in use
                double rise = bunnyCoat(now - li, now - dj, b.scale);
                if (rise > 0 && ShadowRise.COAT != null && !PostFx.shaderPack()) {
                    // The matrices are copied because the stack entry is popped before the coat
                    // batch runs.
                    coats.add(new Object[]{new Matrix4f(ms.method_23760().method_23761()),
                            new Matrix3f(ms.method_23760().method_23762()),
                            pose, light, simple, pos.field_1351, rise});
                }
                ms.method_22909();

                // ground shadow under the rabbit, shrinking as it lifts
                drops.add(new double[]{base.field_1352, base.field_1351, base.field_1350,
                        b.scale * (0.42 + 0.25 * (1 - anti)) * (1 - y * 0.6),
                        anti < 0.999 ? 1d : 0d, anti});
            }
        }
        // Flushes the rabbit layer before the coat and shadow passes request their own buffers.
        immediate.method_22994(rt);
        lastDrawn = drawn; lastFull = full;
        // Keeps the largest per-swarm count used since resetStats.
        bunnyCount = Math.max(bunnyCount, perSwarm);

        if (!coats.isEmpty()) {  // one batch for all coated rabbits
            class_243 cam2 = mc.field_1773.method_19418().method_19326();
            int q = ShadowFx.q();
            Shaders.set(ShadowRise.COAT, "Time", (float) (ClientState.now() / 20.0));
            class_1921 coatRt = ShikigamiRenderers.CoatLayers.coat(TEX);
            class_4588 vcCoat = immediate.getBuffer(coatRt);
            for (Object[] c : coats) {
                ms.method_22903();
                // Restores the pose matrices that were copied during the model loop, so the coat
                // shell matches the drawn rabbit.
                ms.method_23760().method_23761().set((Matrix4f) c[0]);
                ms.method_23760().method_23762().set((Matrix3f) c[1]);
                // Passed in are the camera height above the rabbit, the coat strength, and two
                // values chosen from ShadowFx.q(): the first is 1 only at 2, the last is 1 at any
                // value above 0.
                ShikigamiRenderers.CoatBuffer coatSink = new ShikigamiRenderers.CoatBuffer(vcCoat,
                        (float) (cam2.field_1351 - (double) c[5]), (float) (double) c[6],
                        q == 2 ? 1f : 0f, 0f, q > 0 ? 1f : 0f);
                for (GeoBone bone : model.topLevelBones())
                    bone(ms, coatSink, bone, (Pose) c[2], (int) c[3], (boolean) c[4]);
                ms.method_22909();
                coatBunnyFrames++;
            }
            immediate.method_22994(coatRt);
        }

        // shadow pools under rising and falling rabbits
        poolMax = Math.max(poolMax, pools.size());
        // Each pool gets two rings offset by 2 time units, and slots 2 and 3 stay zero. At age 4,
        // ring 0 has size 0.32 with weight 0.6 and ring 1 has size 0.22 with weight 0.8.
        for (double[] pl : pools) {
            float[] sz = new float[4], rp = new float[4];
            for (int i = 0; i < 2; i++) {
                double f = pl[5] - i * 2.0;
                sz[i] = (float) (0.12 + Math.max(0, f) * 0.05);
                // A ring has weight 0 until its age reaches 0. The weight then falls from 1 to 0
                // over the next 10 units and stays clamped at 0.
                rp[i] = f >= 0 ? (float) Math.max(0, 1 - f / 10.0) : 0f; // fades over 10
            }
            ShadowRise.plainPool(ms, cam, new class_243(pl[0], pl[1], pl[2]),
                    (float) pl[3], (float) pl[4], 0f, sz, rp, 1f, 1f);
        }
        // flat ground shadows under fully risen rabbits
        class_287 bb = Draw.glow(Draw.BLOB, Draw.Blend.ALPHA, true);
        for (double[] d : drops) {
            // Only rabbits whose anti reached 0.999 get a flat shadow. Its alpha is 0.45*anti and
            // its size shrinks with hop height.
            if (d[4] > 0) continue; // still rising or falling
            GroundFx.flat(bb, ms, new class_243(d[0], d[1], d[2]), cam, (float) d[3] * 1.6f,
                    0, Draw.argb(0.45 * d[5], 0x101014), "megumi.rabbit");
        }
        // Closes the batch opened by Draw.glow. It runs even when no shadow was added.
        Draw.end();
    }

    /** Coat strength for one bunny from its rise age (a) and fall age (b);
     * negative means no coat. */
    static double bunnyCoat(double a, double b, float s) {
        // With s = 1 the coat ranges from 0.05 to 0.95. At fall age -2 it is 0.05+0.9*0.5 = 0.5.
        // At rise age 9 with the fall far off it is 0.05+0.9*0.5^1.6, about 0.35. Fall age is
        // checked first, so the ramp before a fall overrides the rise timeline.
        double top = 0.95 * s, base = 0.05 * s;
        if (b > -4) return base + (top - base) * class_3532.method_15350((b + 4) / 4, 0, 1); // ramps up before the fall
        if (a < 6) return top;                                           // full while rising
        if (a < 12) return base + (top - base) * Math.pow(1 - (a - 6) / 6, 1.6);
        return -1;                                                        // coat-free afterwards
    }

    /** A small burst of ink drop particles around a point. */
    private static void popDrops(class_243 at, int q) {
        if (at == null) return;
        // Emits 3, 2 or 1 drops for a result of 2, 1 or anything else from q.
        int n = q == 2 ? 3 : q == 1 ? 2 : 1;
        // An unseeded Random, so burst shapes differ between runs, unlike rabbit placement.
        Random r = new Random();
        for (int k = 0; k < n; k++) {
            // Stops the whole burst as soon as the shared particle budget refuses a slot.
            if (!Fx.Budget.take(1)) return;
            double ang = r.nextDouble() * Math.PI * 2;
            QuateroParticle.create("ts_drop_ink",
                            at.method_1031(Math.cos(ang) * 0.15, 0.10, Math.sin(ang) * 0.15),
                            new class_243(Math.cos(ang) * 0.04, 0.12 + r.nextDouble() * 0.10,
                                    Math.sin(ang) * 0.04), 12 + r.nextInt(6))
                    .size(0.05f + r.nextFloat() * 0.03f, 0.03f).gravity(0.045f).drag(0.98f)
                    .fade(0.05f, 0.30f).collide(hit -> {}).emit();
        }
    }

    /** Uniform 0..1 from a 4-part key (SplitMix64-style hash), deterministic
     * for the same key. */
    private static double rnd(long s, int i, int hop, int k) {
        long a = s * 0x9E3779B97F4A7C15L + i * 0xBF58476D1CE4E5B9L
                + hop * 0x94D049BB133111EBL + k * 0x2545F4914F6CDD1DL;
        a = (a ^ (a >>> 31)) * 9202493588570546565L;
        a = (a ^ (a >>> 27)) * -9089707755183418291L;
        // Keeps the top 53 bits and scales them into [0,1), so 1.0 itself is never returned.
        return ((a ^ (a >>> 33)) >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Called once per rabbit per frame, and does one of four things. It places the rabbit the
     * first time, returns early while a hop or rest is in progress, records a landing and starts a
     * rest, or starts the next hop. Key 0 of rnd is used for placement, and hops use the current
     * hop count, so each hop gets new values.
     */
    private static void step(class_310 mc, Swarm s, Bunny b, double now, float rad) {
        if (b.to == null) { // first placement around the swarm center
            double a = rnd(s.seed, b.i, 0, 1) * Math.PI * 2;
            // sqrt spreads them evenly over the disc instead of ringing the rim
            double d = 0.8 + Math.sqrt(rnd(s.seed, b.i, 0, 2)) * rad * 0.85;
            // The distance runs from 0.8 up to 0.8+0.85*rad. If no ground is found at that point,
            // the rabbit falls back to the ground under the center, then to the center itself.
            b.to = ground(mc, s.center.method_1031(Math.cos(a) * d, 0, Math.sin(a) * d), s.center.field_1351);
            if (b.to == null) b.to = ground(mc, s.center, s.center.field_1351);
            if (b.to == null) b.to = s.center;
            // The first hop waits a random 0..14 units, so rabbits placed in the same frame do not
            // all hop together.
            b.from = b.to; b.restUntil = now + rnd(s.seed, b.i, 0, 3) * 14.0; return;
        }
        boolean moving = !Double.isNaN(b.hopAt) && now < b.hopAt + b.hopDur;
        // while not hopping, re-snap to the ground every 10 time units
        if (!moving && now - b.snapAt >= 10) {
            // The rabbit's point moves only when the ground height differs by more than 0.01,
            // which covers blocks placed or broken under a resting rabbit.
            b.snapAt = now;
            class_243 g = ground(mc, b.to, b.to.field_1351);
            if (g != null && Math.abs(g.field_1351 - b.to.field_1351) > 0.01) b.to = g;
        }
        if (moving) return;
        if (now < b.restUntil) return;
        // The last condition holds only on the first call after landing, before a rest has been
        // set for this hop. Clearing hopAt afterwards lets the next call, once the rest ends, fall
        // through to a new hop.
        if (!Double.isNaN(b.hopAt) && now >= b.hopAt + b.hopDur && b.restUntil < b.hopAt + b.hopDur) {
            // landed → rest; occasionally sit up on the hind legs for a longer rest
            b.rear = rnd(s.seed, b.i, b.hops, 5) < 0.12;
            // Rests last 3..25 units, or 13..35 for the 12% of landings where the rabbit sits up.
            b.restUntil = now + 3 + rnd(s.seed, b.i, b.hops, 4) * 22 + (b.rear ? 10 : 0);
            b.hopAt = Double.NaN;
            return;
        }
        // next hop toward a random point in the disc around the center
        b.hops++;
        // The target is a random point in the swarm disc, but only its horizontal direction from
        // the current spot is used.
        class_243 c = s.center;
        double a = rnd(s.seed, b.i, b.hops, 6) * Math.PI * 2;
        double d = 0.8 + Math.sqrt(rnd(s.seed, b.i, b.hops, 7)) * rad * 0.85;
        class_243 want = c.method_1031(Math.cos(a) * d, 0, Math.sin(a) * d)
                .method_1020(b.to).method_18805(1, 0, 1);
        double len = want.method_1033();
        // When the rabbit already stands on the target, it hops toward +x. Since reach is then
        // about 0, the 0.4 minimum sets the hop length.
        if (len < 1e-3) want = new class_243(1, 0, 0);
        double reach = Math.min(len, b.hopLen * (0.7 + 0.6 * rnd(s.seed, b.i, b.hops, 8)));
        // The hop length is the distance to the target, capped at hopLen*(0.7..1.3), with at least
        // 0.4.
        class_243 dest = b.to.method_1019(want.method_1029().method_1021(Math.max(0.4, reach)));
        b.from = b.to;
        b.to = ground(mc, dest, b.from.field_1351);
        if (b.to == null) b.to = b.from; // no ground found: stay put
        // The reference check skips the yaw update when no ground was found and to was reset to
        // from.
        if (b.to != b.from) b.yaw = (float) Math.toDegrees(Math.atan2(-(b.to.field_1352 - b.from.field_1352),
                b.to.field_1350 - b.from.field_1350));
        // Hops last 7..10 units. A new hop cancels any sit-up pose.
        b.hopAt = now; b.hopDur = 7 + rnd(s.seed, b.i, b.hops, 9) * 3; b.rear = false;
    }

    /** Ground below the point, searched from one block above the given height. */
    private static class_243 ground(class_310 mc, class_243 from, double hint) {
        // Callers treat a null result as no ground found and fall back to a known point.
        class_243 g = ShadowFx.groundBelow(new class_243(from.field_1352, hint + 1, from.field_1350), 5);
        return g;
    }

    /**
     * Angles in degrees, one or two per named bone. rootY is an offset applied in model pixels
     * (divided by 16 in bone).
     */
    @Environment(EnvType.CLIENT)
    record Pose(float bodyX, float headX, float headY, float earLX, float earLZ, float earRX, float earRZ,
                float legF, float legB, float tail, float rootY) {}

    /**
     * With k >= 0 the hop pose is used. Otherwise a sit-up or idle pose is chosen, driven by the
     * time of day and the rabbit index, so rabbits do not move in sync.
     */
    private static Pose pose(Bunny b, double k, double now) {
        if (k >= 0) { // mid-hop, k = hop progress 0..1
            // Body pitch swings from +14 at take-off to -14 at landing. Ears and front legs follow
            // the sin arc. The back-leg kick runs until k is 0.62, near where 1.6k reaches 1 and
            // the sine returns to 0.
            double arc = Math.pow(Math.sin(k * Math.PI), 1.2);
            return new Pose((float) (14 * Math.cos(k * Math.PI)), (float) (-10 * Math.cos(k * Math.PI)),
                    0, (float) (10 + 30 * arc), b.foldL ? -55 : 0, (float) (10 + 30 * arc),
                    b.foldR ? 55 : 0, (float) (-10 + 40 * arc), k < 0.62 ? (float) (-55 * Math.sin(Math.min(1, k * 1.6) * Math.PI)) : 0,
                    (float) (-15 * arc), 0);
        }
        // The idle phase repeats every 30 units, shifted by 0.37 per index.
        double ph = (now / 30.0 + b.i * 0.37) % 1.0;
        if (b.rear) // sitting up on the hind legs
            return new Pose(24f, -20f + (float) Math.sin(ph * Math.PI * 2) * 3, (float) Math.sin(ph * Math.PI * 2 + b.i) * 25,
                    -8f, b.foldL ? -40 : 0, -8f, b.foldR ? 40 : 0,
                    30f, -22f, 10f, 1f);
        // idle: head bob with a periodic nod, ear twitch
        float bob = (float) Math.sin(ph * Math.PI * 2) * 2f + ((now + b.i * 5) % 12 < 4 ? 2.5f : 0);
        // The twitch is nonzero only while the sine is above 0.6, which gives short flicks of up
        // to 8 degrees.
        float twitch = (float) Math.max(0, Math.sin((now * 0.21 + b.i) % (Math.PI * 2)) * 10 - 6) * 2;
        return new Pose(0, bob, (float) Math.sin(ph * Math.PI * 2 + 0.6) * 4, twitch,
                b.foldL ? -55 : 0, (float) Math.sin(ph * Math.PI * 4) * 3, b.foldR ? 55 : 0,
                0, 0, 0, 0);
    }

    /**
     * Draws a bone and its children under the current transform, writing vertices that are already
     * transformed into vc. This lets the same code feed both the model buffer and the coat sink.
     */
    private static void bone(class_4587 ms, class_4588 vc, GeoBone b, Pose p, int light, boolean lod) {
        String n = b.getName();
        // Returning before the recursion also skips any child bones of the legs and tail.
        if (lod && (n.equals("leg_f") || n.equals("leg_b") || n.equals("tail"))) return; // far LOD
        float rx = 0, ry = 0, rz = 0, rootY = 0;
        switch (n) {
            case "root" -> rootY = p.rootY;
            case "body" -> rx = p.bodyX;
            case "head" -> { rx = p.headX; ry = p.headY; }
            case "ear_l" -> { rx = p.earLX; rz = p.earLZ; }
            case "ear_r" -> { rx = p.earRX; rz = p.earRZ; }
            case "leg_f" -> rx = p.legF;
            case "leg_b" -> rx = p.legB;
            case "tail" -> rx = p.tail;
            default -> {}
        }
        ms.method_22903();
        ms.method_46416(0, rootY / 16f, 0);
        ms.method_46416(b.getPivotX() / 16, b.getPivotY() / 16, b.getPivotZ() / 16);
        // The first draw saves the model's rest rotation, and later pose angles are applied on top
        // of that saved rotation.
        if (b.getInitialSnapshot() == null) b.saveInitialSnapshot();
        BoneSnapshot snap = b.getInitialSnapshot();
        // Degrees become radians. Z is added while Y and X are subtracted, and the rotations are
        // applied in the order Z, then Y, then X around the pivot.
        float z = snap.getRotZ() + rz * (float) (Math.PI / 180), y = snap.getRotY() - ry * (float) (Math.PI / 180),
                x = snap.getRotX() - rx * (float) (Math.PI / 180);
        if (z != 0) ms.method_22907(class_7833.field_40718.rotation(z));
        if (y != 0) ms.method_22907(class_7833.field_40716.rotation(y));
        if (x != 0) ms.method_22907(class_7833.field_40714.rotation(x));
        ms.method_46416(-b.getPivotX() / 16, -b.getPivotY() / 16, -b.getPivotZ() / 16);

        for (GeoCube cube : b.getCubes()) {
            ms.method_22903();
            RenderUtils.translateToPivotPoint(ms, cube);
            RenderUtils.rotateMatrixAroundCube(ms, cube);
            RenderUtils.translateAwayFromPivotPoint(ms, cube);
            Matrix4f m = ms.method_23760().method_23761();
            Matrix3f nrm = ms.method_23760().method_23762();
            for (GeoQuad q : cube.quads()) {
                if (q == null) continue;
                Vector3f n2 = nrm.transform(new Vector3f(q.normal()));
                RenderUtils.fixInvertedFlatCube(cube, n2);
                for (GeoVertex v : q.vertices()) {
                    // Each vertex is transformed by the cube's matrix here and written with white
                    // color, full alpha, the constant overlay and the sampled light.
                    var pos = m.transform(new Vector4f(v.position().x(), v.position().y(), v.position().z(), 1));
                    vc.method_23919(pos.x(), pos.y(), pos.z(), 1, 1, 1, 1, v.texU(), v.texV(),
                            class_4608.field_21444, light, n2.x(), n2.y(), n2.z());
                }
            }
            ms.method_22909();
        }
        // Children inherit this bone's pivot rotation, because the stack is popped only after they
        // are drawn.
        for (GeoBone child : b.getChildBones()) bone(ms, vc, child, p, light, lod);
        ms.method_22909();
    }
}

package net.quatero.technique.sukuna;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.quatero.jujutsu.BlockCutter;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1682;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4770;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Fuga projectile. Explodes on impact or at the end of its life, damaging living entities in
 * range and, depending on the block rule level, carving a crater, scorching the ground and
 * scattering fire. When fired inside an active Shrine the blast is handed to the Shrine instead.
 */
public class FugaEntity extends class_1682 {
    /**
     * The shot's velocity is rescaled to this length every tick, so it flies at a constant speed.
     */
    public static final double SPEED = 1.1;
    /**
     * This is the shot's age in ticks at which it explodes on its own, unless it is held.
     */
    public static final int LIFE = 22;
    /** Shrine this shot was fired from, if any. */
    @Nullable private ShrineEntity shrine;
    /**
     * The inner radius of the crater. The candidate search covers twice this distance, which is
     * BLAST_R.
     */
    public static final double CRATER_R = 6.0;
    /** Outer reach of the crater search. */
    public static final double BLAST_R = 12.0;

    public FugaEntity(class_1299<? extends FugaEntity> type, class_1937 world) { super(type, world); }
    public FugaEntity(class_1937 world, class_1309 owner, @Nullable ShrineEntity shrine) {
        super(SukunaModule.FUGA, owner, world); this.shrine = shrine;
    }

    protected void method_5693() {}
    protected float method_7490() { return 0f; }
    /**
     * Always false so the built-in collision never reports entities; entity hits come only from
     * the swept test in the tick.
     */
    @Override protected boolean method_26958(class_1297 e) { return false; }
    private boolean hits(class_1297 e) { return e instanceof class_1309 && !(e instanceof class_1531) && super.method_26958(e); }

    @Override
    public void method_5773() {
        // The sweep runs before the parent tick so a fast shot cannot pass through an entity
        // between two positions. On a hit the rest of the tick is skipped.
        if (!method_37908().field_9236 && !method_31481()) {
            class_3966 hit = SlashEntity.sweep(this, this::hits);
            if (hit != null) { method_7488(hit); return; }
        }
        super.method_5773();
        // The parent tick may already have exploded the shot on a block hit.
        if (method_31481()) return;
        // Only rescale a moving shot; normalising a near-zero vector would give NaN.
        if (method_18798().method_1027() > 1.0e-6) method_18799(method_18798().method_1029().method_1021(SPEED));
        // a shot fired inside the dome also goes off once it leaves the dome
        if (!method_37908().field_9236 && !Techniques.held(this) && (field_6012 >= LIFE || (domainShot() && !shrine.inside(this)))) explode(method_19538());
    }

    /** True while the shot belongs to a Shrine whose dome is fully open. */
    private boolean domainShot() { return shrine != null && !shrine.method_31481() && shrine.phase() == 1; }

    protected void method_7454(class_3966 hit) {
        if (!method_37908().field_9236) explode(hit.method_17784());
    }

    @Override
    protected void method_24920(class_3965 hit) {
        if (!method_37908().field_9236) explode(hit.method_17784());
    }

    public boolean method_31746() { return false; }

    /**
     * Repositioning and removing first makes a second call return at the guard above, so one shot
     * explodes once.
     */
    private void explode(class_243 at) {
        if (method_31481()) return;
        method_33574(at); method_31472();
        // inside the dome the Shrine detonates instead, clamped to just within its edge if the shot left it
        if (domainShot()) { class_243 d = shrine.method_19538(); class_243 out = at.method_1020(d);
            // Outside the dome the point is clamped to radius minus 0.05 along the centre-to-shot
            // direction; with radius 20 a blast 25 out lands 19.95 out. A point at the centre is
            // kept as is, since it cannot be normalised.
            shrine.detonate(shrine.inside(this) || out.method_1027() < 1.0e-6 ? at : d.method_1019(out.method_1029().method_1021(shrine.radius() - 0.05))); return; }
        if (!(method_37908() instanceof class_3218 sw)) return;
        class_1309 owner = method_24921() instanceof class_1309 l ? l : null;
        // In a mission world the fixed mission level replaces the per-world rule.
        int rule = BlockCutter.MISSION_LEVEL.test(sw) ? BlockCutter.MISSION_LEVEL_VALUE.getAsInt() : SukunaTechnique.FUGA_RULE.level(sw);
        double R = SukunaModule.CONFIG.fugaRadius;
        class_1282 src = SukunaTechnique.source(sw, SukunaTechnique.FUGA, this, owner);
        // The query box is padded by 2, then filtered by the exact distance to each hitbox, so
        // large entities that reach into R still count.
        for (class_1297 e : sw.method_8333(this, new class_238(at, at).method_1014(R + 2), x -> ShrineEntity.distance(at, x.method_5829()) <= R)) {
            if (e instanceof class_1309 L && !(e instanceof class_1531)) {
                if (L != owner && L.method_5805() && !L.method_7325() && !SukunaTechnique.spared(L, owner)) {
                    // full damage near the centre, falling off to 40% at the edge
                    double d = ShrineEntity.distance(at, L.method_5829());
                    // This is the falloff behind the comment above. With R = 10: d 1.5 gives 1.0,
                    // d 5.75 gives 0.7, d 10 gives 0.4.
                    float frac = d <= 1.5 ? 1f : (float) (1.0 - 0.6 * (d - 1.5) / (R - 1.5));
                    // Fire is set only when the damage actually applied.
                    if (L.method_5643(src, SukunaModule.CONFIG.fugaDamage * frac)) L.method_5639(5);
                }
            } else if (rule == 2 && owner != null) SukunaTechnique.breakDecor(e, owner);
        }
        // The field order (2, false, x, y, z, rule) is the wire format for receivers within 64
        // blocks.
        SukunaNet.fxNear(sw, at, 64, SukunaNet.FX_FUGA, -1, b -> { b.method_10804(2); b.writeBoolean(false); b.writeDouble(at.field_1352); b.writeDouble(at.field_1351); b.writeDouble(at.field_1350); b.writeByte(rule); });
        sw.method_43128(null, at.field_1352, at.field_1351, at.field_1350, SukunaSounds.FUGA_BOOM, class_3419.field_15248, 2f, 1f);
        sw.method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_15152, class_3419.field_15248, 4f, 0.45f);
        // Reset here so that a rule-0 blast, which skips fires, reports zero.
        lastFires = 0;
        // The crater is cut first so the scorch and the fires act on the freshly exposed ground.
        if (rule >= 1) { crater(sw, at, owner); scorch(sw, at, rule, owner); fires(sw, at, owner); }
    }

    /** Blocks cut by the last crater. */
    public static int lastCut;
    /**
     * Candidates are cut nearest-first by stretched distance, and the running count n is passed to
     * every cut.
     */
    static int crater(class_3218 sw, class_243 at, @Nullable class_1309 o) {
        class_2338 ctr = class_2338.method_49638(at);
        UUID uuid = (o instanceof class_3222 sp) ? sp.method_5667() : null;
        List<long[]> cand = new ArrayList<>(); // {packed, q, surface}
        int r = (int) Math.ceil(BLAST_R);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            // upward distances are stretched so the bowl is shallower above the impact
            double q2 = dx * dx + (dy > 0 ? dy * dy * 1.35 : dy * dy) + dz * dz;
            // This keeps a stretched sphere of radius 2 × CRATER_R = 12.
            if (q2 > CRATER_R * CRATER_R * 4) continue;
            // inner radius jittered per block for a ragged edge
            double iR = CRATER_R
                    + ((class_3532.method_15371(ctr.method_10263() + dx, ctr.method_10264() + dy, ctr.method_10260() + dz) & 0xF) / 15.0 - 0.5) * 1.3;
            // Distance is scaled by 100 to sort as a long, and flag 1 marks the inner radius.
            cand.add(new long[]{ctr.method_10069(dx, dy, dz).method_10063(), (long)(q2 * 100), q2 <= iR * iR ? 1L : 0L});
        }
        cand.sort(Comparator.comparingLong(a -> a[1]));
        BlockCutter.Dust dust = new BlockCutter.Dust(); int n = 0;
        MinecraftServer server = sw.method_8503();
        for (long[] c : cand) {
            class_2338 p = class_2338.method_10092(c[0]);
            // outside the inner radius only soft blocks are taken
            if (c[2] == 0) { class_2680 s = sw.method_8320(p); if (s.method_26215() || !s.method_26164(BlockCutter.SOFT)) continue; }
            int e = BlockCutter.cutOne(server, sw, p, uuid, 7, SukunaTechnique.FUGA_RULE, n, 6000, dust);
            if (e > 0) n += e;
        }
        // Dust is sent once after all cuts; the count is also kept in lastCut.
        dust.send(); return lastCut = n;
    }

    /** Fires placed by the last explosion. */
    public static int lastFires;
    /** Scatters fire on solid ground around the impact. */
    static int fires(class_3218 sw, class_243 at, @Nullable class_1309 caster) {
        // No fire is ever placed in a mission world.
        if (BlockCutter.MISSION_LEVEL.test(sw)) return 0;
        UUID uuid = caster instanceof class_3222 p ? p.method_5667() : null;
        class_2338 ctr = class_2338.method_49638(at); class_5819 r = sw.method_8409();
        int n = 0;
        for (int i = 0; i < 64; i++) {
            // The square root spreads the 64 tries evenly over area, at 0.5–10.5 blocks from the
            // centre. Tries can land on the same column.
            double a = r.method_43058() * Math.PI * 2, d = 0.5 + Math.sqrt(r.method_43058()) * 10.0;
            int x = ctr.method_10263() + (int) Math.round(Math.cos(a) * d), z = ctr.method_10260() + (int) Math.round(Math.sin(a) * d);
            // Each try scans down from 4 above to 8 below for the first air block standing on a
            // solid top face.
            for (int y = ctr.method_10264() + 4; y >= ctr.method_10264() - 8; y--) {
                class_2338 p = new class_2338(x, y, z);
                if (!sw.method_8320(p).method_26215()) continue;
                class_2338 below = p.method_10074();
                if (sw.method_8320(below).method_26206(sw, below, class_2350.field_11036)) {
                    if (BlockCutter.mayEdit(sw.method_8503(), sw, p, uuid)) { sw.method_8652(p, class_4770.method_24416(sw, p), 3); n++; }
                    // The scan stops even when the edit is refused, so each try places at most one
                    // fire.
                    break;
                }
            }
        }
        return lastFires = n;
    }

    /** Chars the ground around the impact and clears cuttable non-solid blocks above it. */
    static int scorch(class_3218 sw, class_243 at, int rule, @Nullable class_1309 caster) {
        class_2338 ctr = class_2338.method_49638(at);
        UUID uuid = caster instanceof class_3222 p ? p.method_5667() : null;
        int n = 0;
        // The square is clipped to a disk of radius 10.5 below.
        for (int dx = -11; dx <= 11; dx++) for (int dz = -11; dz <= 11; dz++) {
            double dh = Math.sqrt(dx * dx + dz * dz);
            // The hash uses a fixed y, so the pattern depends only on the column, not on the
            // impact height.
            long hh = class_3532.method_15371(ctr.method_10263() + dx, 7, ctr.method_10260() + dz);
            if (dh > 10.5) continue;
            if (dh > 8.0 && (hh & 3) != 0) continue;                      // outer band: only about a quarter of the columns
            for (int dy = 4; dy >= -9; dy--) {
                class_2338 p = ctr.method_10069(dx, dy, dz); class_2680 s = sw.method_8320(p);
                if (s.method_26215()) continue;
                // The first block with collision or fluid counts as the ground and ends the
                // column. It is replaced only if it is scorchable and cuttable.
                if (!s.method_26220(sw, p).method_1110() || !s.method_26227().method_15769()) {
                    if (scorchable(s) && BlockCutter.wouldCut(sw.method_8503(), sw, p, s, uuid, rule)) {
                        // every third column in the core, every sixth further out
                        boolean burn = ((hh >>> 8) % (dh < 7.5 ? 3 : 6)) == 0;
                        sw.method_8652(p, (burn ? class_2246.field_23869 : class_2246.field_10253).method_9564(), 3); n++; }
                    break; }
                // Non-solid blocks above the ground are cleared when cuttable, but they are not
                // counted in the result.
                if (BlockCutter.wouldCut(sw.method_8503(), sw, p, s, uuid, rule)) { sw.method_8652(p, class_2246.field_10124.method_9564(), 3); } }
        }
        return n;
    }
    /** Ground blocks the scorch may replace. */
    static boolean scorchable(class_2680 s) {
        return s.method_27852(class_2246.field_10219) || s.method_27852(class_2246.field_10566)
            || s.method_27852(class_2246.field_10520) || s.method_27852(class_2246.field_10402)
            || s.method_27852(class_2246.field_28685) || s.method_27852(class_2246.field_28681)
            || s.method_27852(class_2246.field_10194) || s.method_27852(class_2246.field_10362)
            || s.method_27852(class_2246.field_10102) || s.method_27852(class_2246.field_10534);
    }
}

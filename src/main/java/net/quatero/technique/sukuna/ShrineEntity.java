/*
 * A server-side anchor entity for an open domain. `open` creates and spawns it, and each tick it
 * checks that `DomainManager.OPEN` still names it as its owner's anchor; if not, it removes
 * itself. During `RISE` and `STORM` it hits living entities inside an eased expansion front every
 * 10 ticks and walks a cached, nearest-first column table to queue blocks with `BlockCutter`.
 * `detonate` hands the tick over to an outward shockwave band that damages entities and scatters
 * fires until the band has crossed the whole sphere. After that, `collapse` or `fold` sets
 * `COLLAPSE`, and the entity despawns once `COLLAPSE_TICKS` have passed. State reaches players
 * only through `sendAll`/`sendTo` packets, and on the client `clientAnim` and `clientCrack` pick
 * the GeckoLib animations.
 */
package net.quatero.technique.sukuna;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quatero.Net;
import net.quatero.combat.Fb1231Break;
import net.quatero.domain.Clash;
import net.quatero.domain.DomainManager;
import net.quatero.domain.Imbue;
import net.quatero.domain.SureHit;
import net.quatero.jujutsu.BlockCutter;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4770;
import net.minecraft.class_5819;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Malevolent Shrine — the GeckoLib-animated anchor of the domain
 * (rise/idle/roar/collapse + crack overlays). While live it pulses slashes
 * over its expanding radius, cuts blocks by the block rule, can detonate,
 * and keeps its chunk ticketed. */
public class ShrineEntity extends class_1297 implements GeoEntity {
    // --- Phase contract (client FX keys off phase transitions) ---
    public static final int RISE = 0, STORM = 1, COLLAPSE = 2, DETONATE = 3;
    /** Ticks for the expansion front to reach the full radius. */
    public static final int FRONT_TICKS = 20;
    /** Ticks on the collapse animation before despawn. */
    public static final int COLLAPSE_TICKS = 40;
    /** Age at which the roar plays. */
    public static final int ROAR_AGE = 40;
    /** Domain-detonation shockwave speed, blocks/tick. */
    public static final double DETONATE_SPEED = 1.5;

    /**
     * Ticket type that the tick method re-adds every 20 ticks at the shrine's chunk, at level 2,
     * keyed by this entity's id, so that chunk stays ticketed while the shrine lives.
     */
    static final class_3230<Integer> TICKET =
            class_3230.method_20628("quatero_shrine", Integer::compare, 40);

    /** Radius-ordered in-sphere column offsets (dx<<16 | dz), computed once
     * per radius; the scanner walks them in order, nearest first. */
    private static final Map<Integer, int[]> COLUMNS = new HashMap<>();

    /**
     * Plays rise once and then loops idle; the animation controller falls back to this for
     * `ANIM_RISE` and for any `clientAnim` value it does not match.
     */
    private static final RawAnimation RISE_IDLE = RawAnimation.begin().thenPlay("animation.shrine.rise").thenLoop("animation.shrine.idle");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.shrine.idle");
    /**
     * Roar and collapse use play-and-hold, so their last frame stays shown until `clientAnim`
     * selects something else.
     */
    private static final RawAnimation ROAR = RawAnimation.begin().thenPlayAndHold("animation.shrine.roar");
    private static final RawAnimation FALL = RawAnimation.begin().thenPlayAndHold("animation.shrine.collapse");
    /**
     * Values for `clientAnim`; `registerControllers` switches on them each time the main
     * controller asks which animation to run.
     */
    public static final int ANIM_RISE = 0, ANIM_ROAR = 1, ANIM_IDLE = 2, ANIM_COLLAPSE = 3;
    /** Crack overlays at 25/50/75. */
    private static final RawAnimation[] CRACKS = {
            RawAnimation.begin().thenPlayAndHold("animation.shrine.crack_1"),
            RawAnimation.begin().thenPlayAndHold("animation.shrine.crack_2"),
            RawAnimation.begin().thenPlayAndHold("animation.shrine.crack_3")};

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Key into `DomainManager.OPEN` and for owner lookups; while it is null the tick removes the
     * entity straight away.
     */
    private UUID owner;
    private int ownerId = -1; // session entity id, sent to the client
    /**
     * Sphere radius used for the inside test, victim filtering, scan heights, the size of the
     * column table and the packet range (`radius + 32`).
     */
    private double radius;
    /** Design↔spawn downscale for damage. */
    private double out = 1;
    /**
     * World time at open; `age()` is measured from it, so `setBorn` moves the front, the damage
     * ramp and the roar timing together.
     */
    private long born;
    /**
     * Time `COLLAPSE` began; the tick removes the entity once `now - collapseAt` reaches
     * `COLLAPSE_TICKS`.
     */
    private long collapseAt;
    /** Domain-detonation tick (phase 3). */
    private long detAt;
    /**
     * `total` is the lifetime in ticks compared against age. `rule` is the block-rule level: 1 or
     * more enables the block scan, and 2 also breaks decor entities. `sentCrack` holds the crack
     * value last pushed to clients.
     */
    private int total, phase = RISE, rule, crack, sentCrack;
    /** World-cleave cursor into the column table; resumes across ticks. */
    private int scan;
    /** While frozen the clock only extends {@link #total}. */
    private boolean frozen;
    /** Domain-detonation origin (phase 3). */
    private class_243 detPoint;
    /**
     * Front of the shockwave at the previous tick. Starting at -1 makes the first tick's band (-1,
     * 0] include entities at distance 0 from the detonation point.
     */
    private double detFront = -1;
    /**
     * Damage multiplier fixed at detonation from the shrine's age, clamped to 0.5..1 (set in
     * `detonate`).
     */
    private float detDust;
    /** Domain-detonation fire level and fires placed so far. */
    private int fireRule, fireCount;
    /** Fires placed by the latest detonation. */
    public static int lastFires;
    /** Fires per m² of swept ring area. */
    public static final double FIRE_PER_M2 = 0.1;
    /**
     * Cap on fires for one whole detonation, counted by `fireCount` across every tick of the wave.
     */
    public static final int FIRE_MAX = 400;
    /** Client-driven animation state (see ANIM_*). */
    public int clientAnim = ANIM_RISE;
    /** Client-side crack value. */
    public int clientCrack;
    /** Server-side FX counters: cuts and held ids sent in pulse packets. */
    public static int pulseCutsSent, pulseHeld;

    public ShrineEntity(class_1299<?> type, class_1937 world) {
        super(type, world);
        field_5960 = true;
        method_5875(true);
    }

    /**
     * Sets every field before the entity is spawned and synced, so the first `FX_SHRINE` packet
     * already carries the radius, lifetime and rule. For damage, `out = sqrt(shrineRadius / r)`:
     * with a configured radius of 30, r = 30 gives 1 and r = 120 gives 0.5.
     */
    public static ShrineEntity open(class_1309 caster, class_243 at,
                                    double r, boolean grand) {
        class_3218 world = (class_3218) caster.method_37908();
        ShrineEntity e = new ShrineEntity(SukunaModule.SHRINE, world);
        e.method_5808(at.field_1352, at.field_1351, at.field_1350, caster.method_36454(), 0.0F);
        e.owner = caster.method_5667();
        e.ownerId = caster.method_5628();
        e.radius = r;
        // downscale from the configured design radius
        e.out = Math.sqrt(SukunaModule.CONFIG.shrineRadius / r);
        e.born = world.method_8510();
        e.total = SukunaModule.CONFIG.shrineTicks;
        // Level 0 turns block cutting off entirely while `Fb1231Break.on("shrine0")` holds;
        // otherwise the world's `BLOCK_RULE` level is used. The tick re-reads it every 20 ticks.
        e.rule = Fb1231Break.on("shrine0")
                ? 0 : SukunaTechnique.BLOCK_RULE.level(world);
        world.method_8649(e);
        e.sendAll();
        e.sound(SukunaSounds.SHRINE_OPEN, 3f);
        e.sound(SukunaSounds.SHRINE_RISE, 2f);
        return e;
    }

    @Override protected void method_5693() {}

    public double radius() {return radius;}
    public int phase() {return phase;}
    public int total() {return total;}
    public double out() {return out;}
    public @Nullable UUID owner() {return owner;}
    public boolean frozen() {return frozen;}

    /** Unfreezing re-syncs clients. */
    public void setFrozen(boolean on) {
        // Returns early on no change, so repeated unfreeze calls do not send repeated syncs.
        if (frozen == on) return;
        frozen = on;
        if (!on) sendAll();
    }
    public void setTotal(int t) {total = t;}
    public long age() {return method_37908().method_8510() - born;}
    public void setBorn(long bornAt) {born = bornAt;}

    /** Eased front of the expansion wave (ticks since open). */
    public double front(long age) {
        // Quintic ease-out over `FRONT_TICKS`. With radius 20: age 0 gives 0, age 4 gives t = 0.2
        // and 20 × (1 − 0.8⁵) ≈ 13.45, age 10 gives 19.375, and age 20 or more gives the full 20.
        double t = Math.min(1, age / (double) FRONT_TICKS);
        return radius * (1 - Math.pow(1 - t, 5));
    }

    public boolean inside(class_1297 e) {
        // Requires the same world and a squared distance to the shrine position of at most
        // `radius²`, which compares distances without a square root.
        return e.method_37908() == method_37908()
                && e.method_5707(method_19538()) <= radius * radius;
    }

    /**
     * Tries the server player list first, then any entity in this world with that UUID, then
     * `DomainManager.ownerOf`. It returns null unless the entity found is living.
     */
    private @Nullable class_1309 owner(class_3218 world) {
        if (owner == null) return null;
        class_1297 e = world.method_8503().method_3760().method_14602(owner);
        if (e == null) e = world.method_14190(owner);
        if (e == null) e = DomainManager.ownerOf(world.method_8503(), owner);
        return e instanceof class_1309 l ? l : null;
    }

    /**
     * Tick order matters: the anchor check and chunk ticket come first, then collapse countdown,
     * detonation, freeze, the caster check, and last the phase, pulse, scan and resync work. Each
     * earlier branch returns, so a collapsing or detonating shrine never pulses or scans.
     */
    @Override
    public void method_5773() {
        super.method_5773();
        // Client copies do nothing here; all behaviour runs on the server instance.
        if (!(method_37908() instanceof class_3218 world)) return;
        // only lives while it is the anchor of its owner's open domain
        DomainManager.Area area = owner == null ? null : DomainManager.OPEN.get(owner);
        // Removes the shrine as soon as its domain is closed or another entity has become the
        // anchor, so a stale shrine cannot keep ticking.
        if (area == null || area.anchor() != this) {
            method_31472();
            return;
        }
        long now = world.method_8510();
        long age = now - born;
        // Re-adds the ticket every 20 ticks and on the first ticks after opening (`age <= 1`), so
        // the chunk is held from the moment the shrine appears.
        if (now % 20 == 0 || age <= 1) {
            world.method_14178().method_17297(TICKET,
                    new class_1923(method_24515()), 2, method_5628());
        }
        // During collapse only the despawn countdown runs.
        if (phase == COLLAPSE) {
            if (now - collapseAt >= COLLAPSE_TICKS) method_31472();
            return;
        }
        class_1309 caster = owner(world);
        // Detonation goes ahead even while frozen or with no caster present; `tickDetonation`
        // handles a null caster.
        if (phase == DETONATE) {
            tickDetonation(world, caster, now);
            return;
        }
        // Raising `total` in step with the clock keeps `total - age` constant, so a frozen shrine
        // loses no lifetime; nothing below runs while frozen.
        if (frozen) {
            total++;
            return;
        }
        boolean shields = Clash.shields(owner);
        // With the caster unresolved but `Clash.shields` true for the owner, the shrine waits
        // instead of collapsing.
        if (caster == null && shields) return;
        // The cast holds only for a living caster who is either shielded by `Clash` or in this
        // world within the radius. Leaving the sphere, dying, or reaching `total` collapses the
        // shrine.
        boolean cast = caster != null && caster.method_5805()
                && (shields || caster.method_37908() == world && caster.method_5707(method_19538()) <= radius * radius);
        if (!cast || age >= total) {
            collapse();
            return;
        }
        // At FRONT_TICKS the front reaches the full radius.
        if (phase == RISE && age >= FRONT_TICKS) {phase = STORM; sendAll();}
        if (age == ROAR_AGE) sound(SukunaSounds.SHRINE_ROAR, 2f);
        // Pulses fall at ages 10, 20, 30 and so on; age 0 is excluded.
        if (age > 0 && age % 10 == 0) pulse(world, caster, age);
        // The block scan needs rule 1 or higher and never runs in `DomainManager.WORLD`.
        if (rule >= 1
                && world.method_27983() != DomainManager.WORLD) scan(world, caster, age);
        // Every 20 ticks `rule` is re-read. A change sends a full resync; otherwise only players
        // within `radius + 32` who are not yet in the watching set get the state.
        if (age % 20 == 0) {
            int want = Fb1231Break.on("shrine0")
                    ? 0 : SukunaTechnique.BLOCK_RULE.level(world);
            if (want != rule) {
                rule = want;
                sendAll();
            } else {
                // late joiners: players in range that aren't tracking it yet
                var late = Net.near(world, method_19538(), radius + 32);
                late.removeAll(Net.watching(this));
                if (!late.isEmpty()) sendTo(late);
            }
        }
    }

    /**
     * Used by detonation: the field test plus `SukunaTechnique.spared`.
     */
    private boolean target(class_1309 e, @Nullable class_1309 caster, double r) {
        return inFront(e, caster, r) && !SukunaTechnique.spared(e, caster);
    }

    /** In-field, alive, not the owner, not a spectator or armor stand. */
    private boolean inFront(class_1309 e, @Nullable class_1309 caster, double r) {
        // Checks both the caster reference and the owner UUID, because the caster can be null
        // while the owner's entity is still present. `r` is the eased front in `pulse` and the
        // full radius in detonation.
        return e != caster
                && !e.method_5667().equals(owner)
                && e.method_5805()
                && !e.method_7325()
                && !(e instanceof class_1531)
                && e.method_5707(method_19538()) <= r * r;
    }

    /**
     * The damage ramps linearly from `shrinePulseMin` to `shrinePulseMax` over `shrineRampTicks`,
     * then is scaled by `out`. Example: min 2, max 6, ramp 100, age 50 gives 4 × `out`. The box is
     * expanded by the front in every direction, and `inFront` then trims it to the sphere.
     */
    private void pulse(class_3218 world, class_1309 caster, long age) {
        var cfg = SukunaModule.CONFIG;
        // ramp from shrinePulseMin to shrinePulseMax over shrineRampTicks
        double max = class_3532.method_16436(Math.min(1, age / (double) cfg.shrineRampTicks),
                cfg.shrinePulseMin, cfg.shrinePulseMax) * out;
        double f = front(age);
        class_238 slice = new class_238(method_19538(), method_19538()).method_1014(f);
        class_1282 src = SukunaTechnique.source(world, SukunaTechnique.SHRINE, this, caster);
        class_1282 cleaveSrc = SukunaTechnique.source(world, SukunaTechnique.SHRINE_CLEAVE, this, caster);
        List<Integer> cut = new ArrayList<>(), held = new ArrayList<>();
        for (class_1309 victim : world.method_8390(class_1309.class, slice,
                e -> inFront(e, caster, f))) {
            float lands = SureHit.lands(victim, SureHit.Kind.SLASH, caster);
            // Victims the sure-hit check stops (`lands <= 0`) are only reported as held. Spared
            // victims still count as cut for the effect packet but take no damage.
            if (lands <= 0f) {held.add(victim.method_5628()); continue;}
            cut.add(victim.method_5628());
            if (SukunaTechnique.spared(victim, caster)) continue;
            class_243 v = victim.method_18798();
            // Victims for which `ceBearing` holds take the cleave source, scaled by `max(1,
            // sqrt(method_6063() / 20))` and by `ceGap`. For example, 80 gives a factor of 2, and
            // any value at or below 20 gives 1.
            if (SukunaTechnique.ceBearing(victim)) {
                victim.method_5643(cleaveSrc, (float) (max * lands * Math.max(1, Math.sqrt(victim.method_6063() / 20f))
                        * SukunaTechnique.ceGap(victim, caster)));
            } else victim.method_5643(src, (float) (max * lands));
            // non-players keep their velocity (no knockback)
            if (!(victim instanceof class_1657)) victim.method_18799(v);
        }
        // The pulse number is `age / 10`, so clients receive 1, 2, 3 and so on with the cut and
        // held id lists.
        pulseFx(world, age / 10, cut, held);
        // Rule 2 also calls `breakDecor` on any entity, not only living ones, within the current
        // front, except the owner's.
        if (rule == 2) {
            for (class_1297 entity : world.method_8333(this, slice,
                    e -> e.method_5707(method_19538()) <= f * f
                            && !e.method_5667().equals(owner))) {
                SukunaTechnique.breakDecor(entity, caster);
            }
        }
    }

    /** One imbued pulse hit on {@code e}; returns whether it landed. */
    public static boolean imbued(Imbue.Pulse p, class_1309 e) {
        // Same hit as a shrine pulse, but scaled by `p.every() / 10` and `p.power()` instead of
        // `out`. A pulse every 20 ticks therefore hits twice as hard as one every 10. `Math.max(1,
        // …)` keeps a zero ramp setting from dividing by zero. Spared targets return false before
        // any damage.
        class_1309 caster = p.caster();
        float lands = SureHit.lands(e, SureHit.Kind.SLASH, caster);
        if (lands <= 0f || SukunaTechnique.spared(e, caster)) return false;
        var cfg = SukunaModule.CONFIG;
        double max = class_3532.method_16436(Math.min(1, p.age() / (double) Math.max(1, cfg.shrineRampTicks)),
                cfg.shrinePulseMin, cfg.shrinePulseMax) * (p.every() / 10.0) * p.power();
        class_1937 world = e.method_37908();
        class_243 v = e.method_18798();
        e.field_6008 = 0;
        if (SukunaTechnique.ceBearing(e)) {
            e.method_5643(SukunaTechnique.source(world, SukunaTechnique.SHRINE_CLEAVE, p.anchor(), caster),
                    (float) (max * lands * Math.max(1, Math.sqrt(e.method_6063() / 20f)) * SukunaTechnique.ceGap(e, caster)));
        } else {
            e.method_5643(SukunaTechnique.source(world, SukunaTechnique.SHRINE, p.anchor(), caster),
                    (float) (max * lands));
        }
        // Non-players get back the velocity saved before the hit, so they take no knockback.
        if (!(e instanceof class_1657)) e.method_18799(v);
        return true;
    }

    private void pulseFx(class_3218 world, long pulse, List<Integer> cut, List<Integer> held) {
        // Static running totals across all shrines, counting every id sent.
        pulseCutsSent += cut.size(); pulseHeld += held.size();
        var near = Net.near(world, method_19538(), radius + 32);
        near.addAll(Net.watching(this));
        if (near.isEmpty()) return;
        int period = (int) pulse;
        // Packet layout: pulse number, cut count, cut ids, held count, held ids. The client must
        // read in exactly this order.
        SukunaNet.fxTo(near, SukunaNet.FX_SHRINE_PULSE, method_5628(), b -> {
            b.method_10804(period);
            b.method_10804(cut.size());
            for (int id : cut) b.method_10804(id);
            b.method_10804(held.size());
            for (int id : held) b.method_10804(id);
        });
    }

    /** World-cleave pump: walks the radius-ordered columns up to the
     * current front, queueing cuttable blocks, with a per-tick cell budget. */
    private void scan(class_3218 world, class_1309 caster, long age) {
        // When `BlockCutter`'s backlog exceeds 1024 the whole scan step is skipped and the cursor
        // stays put, so the queue does not keep growing.
        if (BlockCutter.backlog() > 1 << 10) return;
        int[] cols = columns((int) Math.ceil(radius));
        double f = front(age);
        // The budget counts cells, not columns, and is checked only between columns. A column
        // already started is always finished, so the budget can end slightly below zero.
        int budget = 4096;
        int bx = method_31477();
        int by = method_31478();
        int bz = method_31479();
        class_2338.class_2339 m = new class_2338.class_2339();
        // Columns are sorted by distance, so the first one beyond the current front ends this
        // tick's walk. The remaining columns wait until the front grows. The cursor is never
        // reset, so each column is visited at most once per shrine.
        while (scan < cols.length && budget > 0) {
            int packed = cols[scan];
            // Reverses the packing done in `columns`: an arithmetic shift recovers `dx`, and the
            // short cast sign-extends `dz`.
            short dx = (short) (packed >> 16), dz = (short) packed;
            double d2h = dx * dx + dz * dz;
            if (d2h > f * f) break;
            scan++;
            int x = bx + dx, z = bz + dz;
            // The cursor has already advanced, so a column in an unloaded chunk is skipped for
            // good rather than retried.
            if (!world.method_39425(class_1923.method_8331(x >> 4, z >> 4))) continue;
            class_2818 chunk = world.method_14178().method_21730(x >> 4, z >> 4);
            if (chunk == null) continue;
            // The column's top is the sphere surface above the shrine, `by + sqrt(r² − d²)`,
            // clamped to the world's top. With radius 10 and `d² = 36` it reaches `by + 8`; the
            // bottom is one block below the shrine.
            int hi = Math.min(world.method_31600() - 1, by + (int) Math.sqrt(radius * radius - d2h));
            for (int y = Math.max(world.method_31607(), by - 1); y <= hi; y++) {
                budget--;
                m.method_10103(x, y, z);
                if (BlockCutter.canCut(chunk.method_8320(m), rule)) {
                    BlockCutter.enqueue(world, m.method_10062(), caster, 0, SukunaTechnique.BLOCK_RULE);
                }
            }
        }
    }

    /** In-sphere column offsets at this radius, sorted nearest-first. */
    private static int[] columns(int r) {
        // The table is built once per whole-block radius, and the static map is shared by every
        // shrine. Masking `dz` with 0xffff keeps negative values out of the `dx` bits: `dx = 1`,
        // `dz = -1` packs to 0x0001FFFF and unpacks back to (1, −1).
        return COLUMNS.computeIfAbsent(r, k -> {
            int n = 0;
            int[] cells = new int[(2 * k + 1) * (2 * k + 1)];
            for (int dx = -k; dx <= k; dx++)
                for (int dz = -k; dz <= k; dz++)
                    if (dx * dx + dz * dz <= k * k) cells[n++] = dx << 16 | dz & 0xffff;
            Integer[] sorted = new Integer[n];
            for (int i = 0; i < n; i++) sorted[i] = cells[i];
            // Boxed so a comparator can sort by squared distance; this object sort is stable, so
            // equal distances keep their generation order.
            Arrays.sort(sorted, (p, q) -> Integer.compare(d2(p), d2(q)));
            int[] out = new int[n];
            for (int i = 0; i < n; i++) out[i] = sorted[i];
            return out;
        });
    }

    private static int d2(int packed) {
        short dx = (short) (packed >> 16), dz = (short) packed;
        return dx * dx + dz * dz;
    }

    // --- Domain detonation ---

    /** Starts the detonation shockwave from {@code center}; ignored once
     * collapsing or detonating. */
    public void detonate(class_243 center) {
        // A phase at or past `COLLAPSE` covers both collapsing and already detonating, so a second
        // detonation is ignored.
        if (phase >= COLLAPSE || !(method_37908() instanceof class_3218 world)) return;
        phase = DETONATE; detPoint = center; detAt = world.method_8510(); detFront = -1;
        // Older shrines hit harder: age 100 gives 0.5, age 150 gives 0.75, and age 200 or more
        // gives 1.
        detDust = (float) class_3532.method_15350(age() / 200.0, 0.5, 1);
        // Fires are off (level 0) when `MISSION_LEVEL` matches this world; otherwise the
        // `FUGA_RULE` level decides.
        fireRule = BlockCutter.MISSION_LEVEL.test(world)
                ? 0 : SukunaTechnique.FUGA_RULE.level(world);
        fireCount = 0;
        lastFires = 0;
        // Copied into locals so the packet lambda captures the values as they are now.
        int id = method_5628();
        int rule = this.rule;
        // Layout read by the client: the int 3, true, the centre coordinates, the shrine id, the
        // wave speed and the block rule.
        SukunaNet.fxNear(world, method_19538(), radius + 32, SukunaNet.FX_FUGA, -1, b -> {
            b.method_10804(3);
            b.writeBoolean(true);
            b.writeDouble(center.field_1352);
            b.writeDouble(center.field_1351);
            b.writeDouble(center.field_1350);
            b.method_10804(id);
            b.writeFloat((float) DETONATE_SPEED);
            b.writeByte(rule);
        });
        sendAll();
    }

    /** Advances the shockwave; only victims between last tick's front and
     * this tick's are hit. */
    private void tickDetonation(class_3218 world, @Nullable class_1309 caster, long now) {
        // The front advances 1.5 blocks per tick, so 10 ticks after detonation it stands at 15.
        // Only distances in (old, new] are hit, so each victim is struck once as the band passes.
        double newFront = DETONATE_SPEED * (now - detAt);
        double oldFront = detFront;
        detFront = newFront;
        class_238 box = new class_238(method_19538(), method_19538()).method_1014(radius);
        class_1282 src = SukunaTechnique.source(world, SukunaTechnique.FUGA_DOMAIN, this, caster);
        float dmg = (float) (SukunaModule.CONFIG.fugaDomainDamage * out * detDust);
        for (class_1309 victim : world.method_8390(class_1309.class, box,
                e -> target(e, caster, radius))) {
            // Distance is measured to the nearest point of the victim's box, so a large entity is
            // hit when the wave reaches its edge, not its centre.
            double d = distance(detPoint, victim.method_5829());
            if (d <= oldFront || d > newFront) continue; // outside this tick's band
            // Only victims that actually took damage get `method_5639(8)`.
            if (victim.method_5643(src, dmg)) victim.method_5639(8);
        }
        if (rule == 2) {
            for (class_1297 entity : world.method_8333(this, box,
                    e -> e.method_5707(method_19538()) <= radius * radius)) {
                double d = distance(detPoint, entity.method_5829());
                if (d > oldFront && d <= newFront) SukunaTechnique.breakDecor(entity, caster);
            }
        }
        // Clamping `lo` to 0 keeps the first ring from starting at the -1 sentinel.
        if (fireRule >= 1) fires(world, caster, Math.max(oldFront, 0), newFront);
        // Collapses once the front has passed the far side of the sphere. With the detonation
        // point 5 blocks from the centre and radius 20, that happens at tick 17 (25.5 > 25).
        if (newFront > detPoint.method_1022(method_19538()) + radius) collapse();
    }

    /** Scatters fires over the newly swept ring [lo, hi] around the
     * detonation point, inside the shrine radius, capped at FIRE_MAX. */
    private void fires(class_3218 world, @Nullable class_1309 caster,
                       double lo, double hi) {
        // Nothing is placed once the cap is reached or when the ring has no width.
        if (fireCount >= FIRE_MAX || hi <= lo) return;
        // Only a server player is passed to `mayEdit` as the editor; any other caster gives null.
        UUID editor = caster instanceof class_3222 ? caster.method_5667() : null;
        class_5819 random = world.method_8409();
        // The expected count is ring area × 0.1, and the fractional part becomes one extra fire
        // with that probability. For a ring from 15 to 16.5, π × 47.25 × 0.1 ≈ 14.84, giving 14
        // fires, or 15 with probability 0.84.
        double expected = Math.PI * (hi * hi - lo * lo) * FIRE_PER_M2;
        int count = (int) expected + (random.method_43058() < expected - (int) expected ? 1 : 0);
        class_243 centre = method_19538();
        int baseY = class_2338.method_49638(centre).method_10264();
        for (int i = 0; i < count && fireCount < FIRE_MAX; i++) {
            double angle = random.method_43058() * Math.PI * 2.0;
            // Taking the square root of a uniform value between `lo²` and `hi²` spreads points
            // evenly by area rather than bunching them near the inner edge.
            double dist = Math.sqrt(lo * lo + random.method_43058() * (hi * hi - lo * lo));
            int x = class_3532.method_15357(detPoint.field_1352 + Math.cos(angle) * dist);
            int z = class_3532.method_15357(detPoint.field_1350 + Math.sin(angle) * dist);
            double dx = x + 0.5 - centre.field_1352;
            double dz = z + 0.5 - centre.field_1350;
            // This first check skips columns outside the shrine's circle; the check below also
            // tests the exact spot against the 3D sphere.
            if (dx * dx + dz * dz > radius * radius) continue;
            // first air block standing on a solid top face, scanning down
            for (int y = baseY + 6; y >= baseY - 10; y--) {
                class_2338 spot = new class_2338(x, y, z);
                class_2338 below = spot.method_10074();
                if (!world.method_8320(spot).method_26215()
                        || !world.method_8320(below).method_26206(world, below, class_2350.field_11036)) continue;
                if (new class_243(x + 0.5, y + 0.5, z + 0.5).method_1025(centre) <= radius * radius
                        && BlockCutter.mayEdit(world.method_8503(), world, spot, editor)) {
                    // Places the fire state suited to that spot with update flag 3.
                    world.method_8652(spot, class_4770.method_24416(world, spot), 3);
                    fireCount++;
                    lastFires = fireCount;
                }
                break;
            }
        }
    }

    /** Distance from {@code p} to the nearest point of box {@code b}. */
    public static double distance(class_243 p, class_238 b) {
        // Clamping each axis into the box gives its nearest point, so the result is 0 whenever `p`
        // lies inside the box.
        double x = class_3532.method_15350(p.field_1352, b.field_1323, b.field_1320);
        double y = class_3532.method_15350(p.field_1351, b.field_1322, b.field_1325);
        double z = class_3532.method_15350(p.field_1350, b.field_1321, b.field_1324);
        return p.method_1022(new class_243(x, y, z));
    }

    public void collapse() {
        // Idempotent: a second call, or a call on the client, does nothing. It is also how
        // detonation ends.
        if (phase == COLLAPSE || !(method_37908() instanceof class_3218 world)) return;
        phase = COLLAPSE;
        collapseAt = world.method_8510();
        class_1309 caster = owner(world);
        // The owner is burned out only if they can still be resolved; `fold` is the path without
        // burnout.
        if (caster != null) Techniques.burnout(caster);
        sound(SukunaSounds.SHRINE_COLLAPSE, 3f);
        sendAll();
    }

    /** Collapse without burning out the owner. */
    public void fold() {
        if (phase == COLLAPSE || !(method_37908() instanceof class_3218 world)) return;
        // Clears `frozen` as well, so a folded shrine shows no freeze state in the sync that
        // follows.
        frozen = false;
        phase = COLLAPSE;
        collapseAt = world.method_8510();
        sound(SukunaSounds.SHRINE_COLLAPSE, 3f);
        sendAll();
    }

    /** A single pulse-strength hit on {@code foe}. */
    public void strike(class_1309 foe) {
        if (!(method_37908() instanceof class_3218)) return;
        class_3218 world = (class_3218) foe.method_37908();
        class_1309 caster = owner(world);
        float lands = SureHit.lands(foe, SureHit.Kind.SLASH, caster);
        if (lands <= 0f) return;
        var cfg = SukunaModule.CONFIG;
        // Uses the same ramp and `out` scaling as a shrine pulse at the shrine's current age.
        double max = class_3532.method_16436(Math.min(1, age() / (double) cfg.shrineRampTicks),
                cfg.shrinePulseMin, cfg.shrinePulseMax) * out;
        class_243 v = foe.method_18798();
        foe.field_6008 = 0;
        if (SukunaTechnique.ceBearing(foe)) {
            foe.method_5643(SukunaTechnique.source(world, SukunaTechnique.SHRINE_CLEAVE, this, caster),
                    (float) (max * lands * Math.max(1, Math.sqrt(foe.method_6063() / 20f)) * SukunaTechnique.ceGap(foe, caster)));
        } else {
            foe.method_5643(SukunaTechnique.source(world, SukunaTechnique.SHRINE, this, caster), (float) (max * lands));
        }
        if (!(foe instanceof class_1657)) foe.method_18799(v);
    }

    public void roar() {
        sound(SukunaSounds.SHRINE_ROAR, 2f);
    }

    /** Raises the crack value; sounds at 25/50/75 and re-syncs every 5. */
    public void setCrack(int c) {
        // The value only rises; lower or equal values are ignored.
        if (c <= this.crack) return;
        int was = this.crack;
        this.crack = c;
        // A jump from 20 to 55 crosses both 25 and 50 but plays the sound once.
        if (was < 25 && c >= 25 || was < 50 && c >= 50 || was < 75 && c >= 75) {
            sound(SukunaSounds.SHRINE_CRACK, 2f);
        }
        // Syncs only when the value enters a new block of 5. With `sentCrack` at 10, a value of 13
        // sends nothing, while 15 resyncs.
        if (c / 5 != sentCrack / 5) {
            sentCrack = c;
            sendAll();
        }
    }

    public int crack() {return crack;}

    public void sendAll() {
        if (!(method_37908() instanceof class_3218 world)) return;
        var near = Net.near(world, method_19538(), radius + 32);
        near.addAll(Net.watching(this));
        sendTo(near);
    }

    /**
     * Fields are copied into locals so the packet holds the state at call time. The write order
     * must match the client's reader for `FX_SHRINE`.
     */
    public void sendTo(Collection<class_3222> to) {
        double x = method_23317();
        double y = method_23318();
        double z = method_23321();
        float r = (float) radius;
        long born = this.born;
        int total = this.total;
        int phase = this.phase;
        int rule = this.rule;
        int crack = this.crack;
        int ownerId = this.ownerId;
        float yaw = method_36454();
        UUID uuid = owner == null ? new UUID(0L, 0L) : owner;
        SukunaNet.fxTo(to, SukunaNet.FX_SHRINE, method_5628(), b -> {
            b.writeDouble(x);
            b.writeDouble(y);
            b.writeDouble(z);
            b.writeFloat(r);
            b.writeLong(born);
            b.method_10804(total);
            b.method_10804(phase);
            b.writeByte(rule);
            b.method_10804(crack);
            b.method_10804(ownerId);
            b.method_10797(uuid);
            b.writeFloat(yaw);
        });
    }

    private void sound(class_3414 s, float vol) {
        // A null player argument plays the sound for every listener in range.
        method_37908().method_43128(null, method_23317(), method_23318(), method_23321(), s,
                class_3419.field_15248, vol, 1.0F);
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The main controller blends for 2 ticks and re-reads `clientAnim` each time it is
        // evaluated.
        controllers.add(new AnimationController<>(this, "main", 2, state -> {
            RawAnimation animation;
            switch (clientAnim) {
                case ANIM_ROAR:
                    animation = ROAR;
                    break;
                case ANIM_IDLE:
                    animation = IDLE;
                    break;
                case ANIM_COLLAPSE:
                    animation = FALL;
                    break;
                default:
                    animation = RISE_IDLE;
                    break;
            }
            return state.setAndContinue(animation);
        }));
        // Below 25 the overlay stops. Otherwise the index is `min(3, crack / 25) − 1`: 30 picks
        // the first overlay, 60 the second, and 75 or above (including 150) the third.
        controllers.add(new AnimationController<>(this, "crack", 0,
                state -> clientCrack < 25 ? PlayState.STOP
                        : state.setAndContinue(CRACKS[Math.min(3, clientCrack / 25) - 1])));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public boolean method_5640(double distance) {
        return distance < 65536.0;
    }

    public boolean method_31746() {
        return false;
    }

    protected void method_5749(class_2487 nbt) {}

    protected void method_5652(class_2487 nbt) {}
}

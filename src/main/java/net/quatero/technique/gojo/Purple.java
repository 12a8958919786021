package net.quatero.technique.gojo;

import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

/**
 * Hollow Purple: the unveil, the chanted lines that scale its output, the lock-in and the release
 * of a {@link PurpleEntity}.
 */
public final class Purple {

    /** CE lost and cooldown ticks when a formed purple is cancelled */
    static final float INTERRUPT_CE = 100f;
    static final int INTERRUPT_WAIT = 100;

    private Purple() {
    }

    static GojoConfig cfg() {
        return GojoModule.CONFIG;
    }

    /** The output multiplier for the given number of chanted lines */
    public static float out(int lines) {
        // Each chanted line adds a fixed bonus. For example, a bonus of 0.1 over 3 lines gives an
        // output of 1.3, and 0 lines gives exactly 1.
        return 1f + (cfg().purpleLineBonus * lines);
    }

    public static float damage(float out) {
        return cfg().purpleDamage * out;
    }

    /** The full radius of the projection */
    public static double hitRadius(float out) {
        // An output of 1.3 gives a radius of 3.25 blocks.
        return 2.5 * out;
    }

    /**
     * The radius after the given travel: grows (easing out) from a quarter of the hit radius to the
     * full hit radius over the first hit-radius of travel, then holds
     */
    public static double radiusAt(float out, double travelled) {
        double hit = hitRadius(out);
        // Once past one hit radius of travel the radius holds at full, which also keeps p from
        // going above 1.
        if (travelled >= hit) {
            return hit;
        }
        // Negative travel counts as none, so the start radius is a quarter of the hit radius.
        double p = Math.max(0, travelled) / hit;
        // This is an ease-out curve. At p = 0.5 it gives 0.25 + 0.75 * 0.75 = 0.8125 of the hit
        // radius.
        return hit * (0.25 + 0.75 * (1 - (1 - p) * (1 - p)));
    }

    /** The trench strength for a gap: full up to 12, fading linearly to none at 20 */
    public static double trenchK(double tubeY) {
        // The 12 and 20 here match TRENCH_FULL and TRENCH_STOP, so keep them in step.
        if (tubeY <= 12) {
            return 1.0;
        }
        if (tubeY >= 20) {
            return 0.0;
        }
        // A gap of 16 gives (20 - 16) / 8 = 0.5.
        return (20 - tubeY) / 8.0;
    }

    /** The trench half-width under a tube of the given radius */
    public static double trenchHalfWidth(double tubeR, double tubeY) {
        // A strength of 0.5 gives about 0.707 of the tube radius. A strength of 0 gives 0, which
        // trenchDepthAt treats as no trench.
        return tubeR * Math.sqrt(trenchK(tubeY));
    }

    /**
     * The trench depth at the given travel: eased in with a smoothstep over one hit radius, starting
     * after the first {@link #TRENCH_START} blocks
     */
    public static double trenchDepth(float out, double travelled, double headR, double tubeY) {
        // u is clamped to 0..1, so there is no depth before TRENCH_START and full depth after one
        // further hit radius.
        double u = Math.max(0, Math.min(1, (travelled - TRENCH_START) / hitRadius(out)));
        // This is smoothstep 3u^2 - 2u^3. At u = 0.5 it gives half of TRENCH_DEPTH * headR *
        // strength.
        return TRENCH_DEPTH * headR * trenchK(tubeY) * u * u * (3 - 2 * u);
    }

    /** The depth at a sideways offset: an elliptical profile across the half-width, none outside it */
    public static double trenchDepthAt(double depth, double halfWidth, double x) {
        // A zero or negative half-width means no trench, which also avoids dividing by zero.
        if (halfWidth <= 0 || x >= halfWidth) {
            return 0.0;
        }
        double u = x / halfWidth;
        // An offset of 0.6 of the half-width keeps 0.8 of the depth.
        return depth * Math.sqrt(1 - u * u);
    }

    /** The depth factor ahead of the trench end: a quarter-circle falloff over the radius */
    public static double trenchEndTaper(double headR, double ahead) {
        // At or behind the trench end the depth is full.
        if (ahead <= 0) {
            return 1.0;
        }
        if (ahead >= headR) {
            return 0.0;
        }
        double u = ahead / headR;
        // Being 0.6 of the radius ahead keeps 0.8 of the depth.
        return Math.sqrt(1 - u * u);
    }

    /** The distance the projection travels */
    public static double range(float out) {
        return cfg().purpleRange * out;
    }

    /** Blocks per tick; a larger purple moves slower */
    public static double speed(float out) {
        // An output of 1 moves 2.5 blocks per tick, and an output of 1.4 moves 2.3.
        return 2.5 - 0.5 * (out - 1f);
    }

    public static float cost(int lines) {
        // This is the total for all lines up to this one, not the step for one more line. The
        // chant checks it and the release pays it.
        return cfg().purpleCost + (cfg().purpleLineCost * lines);
    }

    static int ruleFor(class_3218 level) {
        return Cut.rule(level, cfg().purpleBlocks);
    }

    /** The trench needs its config switch and a block rule that allows cutting */
    static boolean trenchFor(class_3218 level) {
        return cfg().purpleTrench && ruleFor(level) >= 1;
    }

    /** Sends an effect to the players within the projection's reach of the origin */
    private static void nearOrigin(class_3218 level, class_243 origin, float out, int type, int entity,
            java.util.function.Consumer<class_2540> body) {
        // The reach is the range plus 16, capped at 144.
        GojoNet.fxNear(level, origin, Math.min(144, range(out) + 16), type, entity, body);
    }

    private static java.util.Set<class_3222> nearOriginSet(class_3218 level, class_243 origin, float out) {
        return net.quatero.Net.near(level, origin, Math.min(144, range(out) + 16));
    }

    /** The aim payload shared by the preview frames and the lock-in */
    private static void writeAim(class_2540 buf, int stage, class_243 origin, class_243 dir, float out) {
        // The field order here must match what clients read. Stage 7 is the preview and stage 5
        // the lock-in.
        buf.writeByte(GojoNet.CHANT_PURPLE);
        buf.writeByte(stage);
        buf.writeDouble(origin.field_1352);
        buf.writeDouble(origin.field_1351);
        buf.writeDouble(origin.field_1350);
        buf.writeDouble(dir.field_1352);
        buf.writeDouble(dir.field_1351);
        buf.writeDouble(dir.field_1350);
        buf.writeFloat(out);
        buf.writeFloat((float) range(out));
    }

    private static void sound(class_1309 entity, class_3414 event, float volume) {
        entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23320(),
                entity.method_23321(), event, class_3419.field_15248, volume, 1f);
    }

    /** One sound per chant line */
    static final net.minecraft.class_3414[] CHANT_SOUND = {
        GojoSounds.PURPLE_CHANT_1,
        GojoSounds.PURPLE_CHANT_2,
        GojoSounds.PURPLE_CHANT_3,
        GojoSounds.PURPLE_CHANT_4,
    };

    /** Fired purples and the last release's parts */
    public static int fired;
    /**
     * These are shared by every caster and overwritten on each release.
     */
    public static float lastOut;
    public static @org.jetbrains.annotations.Nullable net.minecraft.class_243 lastOrigin;
    public static @org.jetbrains.annotations.Nullable net.minecraft.class_243 lastDir;

    public static final double TRENCH_START = 1.2;
    public static final double TRENCH_FULL = 12.0;
    public static final double TRENCH_STOP = 20.0;
    public static final double TRENCH_DEPTH = 1.2;
    /** The smallest horizontal share of the direction for which the end trench is cut */
    public static final double TRENCH_MIN_FLAT = 0.15;

    /** The unveil: begins the cast and takes the first aim */
    static void start(class_1309 entity, GojoTechnique.State state) {
        GojoTechnique.begin(entity, state, GojoTechnique.Cast.PURPLE, false, -0.7);
        // Clear what an earlier cast left, so a stopped chant or a larger output does not carry
        // over.
        state.chantStop = false;
        state.out = 1f;
        state.flick = 0;
        state.aim = entity.method_33571();
        state.aimDir = Techniques.aimDir(entity);

        net.quatero.Net.anim(entity, "gojo:unveil", 8, false, "gojo:purple_form");
        GojoNet.fx(entity, GojoNet.FX_PURPLE, b -> b.writeByte(GojoNet.PURPLE_UNVEIL));
        sound(entity, GojoSounds.PURPLE_UNVEIL, 1.2f);
    }

    static void tick(class_1309 entity, JujutsuData jj, GojoTechnique.State state) {
        int t = state.t;
        // Locked: wait out the flick, then fire
        if (state.locked) {
            // lockT counts up before the check, so the release comes at least one tick after the
            // lock, even with a flick of 0.
            if (++state.lockT >= state.flick) {
                fire(entity, jj, state);
            }
            return;
        }

        // Until the lock, the aim follows the caster every tick.
        state.aim = entity.method_33571();
        state.aimDir = Techniques.aimDir(entity);

        if (t == 8) {
            GojoNet.fx(entity, GojoNet.FX_PURPLE, b -> b.writeByte(GojoNet.PURPLE_FORM));
            sound(entity, GojoSounds.PURPLE_FORM, 1.2f);
        }

        // Every 4 ticks the caster set gets the current aim preview
        if (t >= 8 && t % 4 == 0 && entity.method_37908() instanceof class_3218 server) {
            var aim = state.aim;
            var aimDir = state.aimDir;
            var out = state.out;
            var tid = entity.method_5628();
            GojoNet.fxTo(Omens.casterOnly(entity, nearOriginSet(server, aim, out)),
                    GojoNet.FX_CHANT, tid, b -> writeAim(b, GojoNet.CHANT_AIM, aim, aimDir, out));
        }

        // This reset runs before the line check, so a line scheduled at tick 30 still raises the
        // output.
        if (t == 30) {
            state.out = 1f;
            GojoNet.fx(entity, GojoNet.FX_PURPLE, b -> b.writeByte(GojoNet.PURPLE_FORMED));
        }

        if (t >= 30) {
            for (int i = 0; i < GojoTechnique.PURPLE_LINE.length; i++) {
                if (t == GojoTechnique.PURPLE_LINE[i]) {
                    // Array index i is line i + 1, so line numbers start at 1.
                    chant(entity, jj, state, i + 1);
                }
            }
        }

        // lock ignores repeat calls, and the locked branch above returns early, so this locks only
        // once.
        if (t >= 84) {
            lock(entity, state);
        }
    }

    /** A chant line lands only while the CE covers it; the first failure stops further lines */
    private static void chant(class_1309 entity, JujutsuData jj, GojoTechnique.State state, int line) {
        // Once a line fails, no later line lands even if the CE recovers.
        if (state.chantStop) {
            return;
        }
        // Only checks the cumulative cost against the current CE; nothing is deducted until the
        // release.
        if (jj.ce < jj.cost(cost(line))) {
            state.chantStop = true;
            return;
        }
        state.lines = line;
        state.out = out(line);
        // There are only three chant animations, so line 4 reuses the third.
        net.quatero.Net.anim(entity, "gojo:purple_chant_" + Math.min(3, line), -1, false, "");
        // This is indexed by line - 1, so lines above 4 have no sound.
        sound(entity, CHANT_SOUND[line - 1], 1.5f);
        if (entity.method_37908() instanceof class_3218 server) {
            var out = state.out;
            GojoNet.fxNear(server, entity.method_19538(), 96, GojoNet.FX_CHANT, entity.method_5628(), b -> {
                b.writeByte(GojoNet.CHANT_PURPLE);
                b.writeByte(line);
                b.writeFloat(out);
            });
        }
        if (entity instanceof class_3222 p) {
            Techniques.sync(p);
        }
    }

    /** Locks the aim and the flick time; does nothing if already locked or not casting purple */
    static void lock(class_1309 entity, GojoTechnique.State state) {
        if (state.locked || state.cast != GojoTechnique.Cast.PURPLE) {
            return;
        }
        state.locked = true;
        state.lockT = 0;
        // Take the aim again at the moment of the lock; this is what the release uses.
        state.aim = entity.method_33571();
        state.aimDir = Techniques.aimDir(entity);
        state.flick = GojoTechnique.flick(entity, state.out);
        net.quatero.Net.anim(entity, state.out >= 1.449f ? "gojo:purple_flick_max" : "gojo:purple_flick",
                state.flick, false, "");
        if (entity.method_37908() instanceof class_3218 server) {
            // The caster set gets the locked aim; everyone else nearby only the bare lock stage
            var o = state.aim;
            var d = state.aimDir;
            var out = state.out;
            var all = nearOriginSet(server, o, out);
            var ids = Omens.casterOnly(entity, all);
            var tid = entity.method_5628();
            GojoNet.fxTo(ids, GojoNet.FX_CHANT, tid, b -> writeAim(b, GojoNet.CHANT_LOCK, o, d, out));
            // Removing the caster set leaves the others, so no player gets both messages.
            all.removeAll(ids);
            GojoNet.fxTo(all, GojoNet.FX_CHANT, tid, b -> {
                b.writeByte(GojoNet.CHANT_PURPLE);
                b.writeByte(GojoNet.CHANT_FLICK);
            });
        }
        Omens.sound(entity, GojoSounds.PURPLE_LOCK, net.minecraft.class_3419.field_15248, 1.5f, 1f);
        if (entity instanceof class_3222 p) {
            Techniques.sync(p);
        }
    }

    /** Release: pays for the chanted lines and spawns the projection; without the CE the cast aborts */
    private static void fire(class_1309 entity, JujutsuData jj, GojoTechnique.State state) {
        GojoConfig cfg = cfg();
        // Without a server world, or without the full cost of the chanted lines, the cast ends
        // with no projection.
        if (!(entity.method_37908() instanceof class_3218 server) || !jj.tryPay(cost(state.lines))) {
            abort(entity, state);
            GojoTechnique.deny(entity, "ce");
            return;
        }

        float out = state.out;
        class_243 o = state.aim;
        class_243 d = state.aimDir;
        PurpleEntity p = new PurpleEntity(server, entity, o, d, out);
        server.method_8649(p);

        // The cooldown is stored as the time the cast is next ready.
        state.ready[GojoTechnique.CD_PURPLE] = GojoTechnique.now(entity) + cfg.purpleCooldown;
        fired++;
        lastOut = out;
        lastOrigin = o;
        lastDir = d;

        int mode = GojoNpcBrain.blockRule(entity, ruleFor(server));
        // The trench flag needs both the caster's block rule and the level's trench setting.
        boolean tr = mode >= 1 && trenchFor(server);
        nearOrigin(server, o, out, GojoNet.FX_PURPLE, entity.method_5628(), b -> {
            b.writeByte(GojoNet.PURPLE_FIRE);
            b.writeDouble(o.field_1352);
            b.writeDouble(o.field_1351);
            b.writeDouble(o.field_1350);
            b.writeDouble(d.field_1352);
            b.writeDouble(d.field_1351);
            b.writeDouble(d.field_1350);
            b.writeFloat(out);
            b.writeFloat((float) range(out));
            b.writeByte(mode);
            // The projection's id lets clients attach this effect to that entity.
            b.method_10804(p.method_5628());
            b.writeByte(tr ? 1 : 0);
        });
        server.method_43128(null, o.field_1352, o.field_1351, o.field_1350,
                GojoSounds.PURPLE_FIRE, net.minecraft.class_3419.field_15248, 4f, 1f);

        // Finish only after the projection is spawned and announced.
        GojoTechnique.finish(entity, state);
    }

    private static void abort(class_1309 entity, GojoTechnique.State state) {
        // A cast counts as formed from tick 30.
        fxCancel(entity, state, state.t >= 30);
        GojoTechnique.finish(entity, state);
    }

    /** Cancelling a formed purple costs {@link #INTERRUPT_CE} and delays the next cast */
    static void cancel(class_1309 entity, GojoTechnique.State state) {
        boolean formed = state.t >= 30;
        if (formed) {
            JujutsuData jj = Techniques.data(entity);
            if (jj != null) {
                // CE never drops below 0.
                jj.ce = Math.max(0, jj.ce - INTERRUPT_CE);
            }
            // Use max so an interruption can lengthen a pending cooldown but never shorten it.
            state.ready[GojoTechnique.CD_PURPLE] = Math.max(state.ready[GojoTechnique.CD_PURPLE],
                    GojoTechnique.now(entity) + INTERRUPT_WAIT);
        }
        fxCancel(entity, state, formed);
    }

    private static void fxCancel(class_1309 entity, GojoTechnique.State state, boolean formed) {
        if (entity.method_37908() instanceof class_3218 server) {
            // Use at least an output of 1, so the reach never falls below the base range.
            nearOrigin(server, entity.method_33571(), Math.max(1f, state.out), GojoNet.FX_CHANT, entity.method_5628(), b -> {
                b.writeByte(GojoNet.CHANT_PURPLE);
                b.writeByte(GojoNet.CHANT_CANCEL);
                b.writeByte(formed ? 1 : 0);
            });
        }
    }
}

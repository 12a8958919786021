package net.quatero.technique.blood.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.PostFx;
import net.quatero.technique.blood.Blood;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Quaternionf;

/// **Shared hit response.** A Blood strike calls [`onHit`], which applies the same
/// things every time: a hit-stop for the configured number of ticks, a knockback jerk
/// on the victim's model, an additively-blended star-burst at the contact point, and
/// camera feedback for the local player.
@Environment(EnvType.CLIENT)
public final class BloodHit {

    private BloodHit() {
    }

    // ================================================================
    //  Timing -- the "weight" of each hit, in ticks of frozen animation.
    // ================================================================

    /// How long each damage kind freezes the struck model, in ticks, indexed by
    /// kind (see [`name`]).
    static final int[] HOLD = { 2, 3, 1, 2, 2, 2, 0, 2 };

    /// Contact flash size per kind (0 = no star).
    static final float[] STAR = { 0.60f, 0.80f, 0.45f, 0.55f, 0.0f, 0.55f, 0.45f, 0.60f };

    /// Camera shake when the local player is the victim, per kind.
    static final float[] SHAKE_VICTIM = { 0.35f, 0.50f, 0.15f, 0.30f, 0.30f, 0.50f, 0.20f, 0.30f };
    /// Lighter camera shake when the hit lands on another entity within 20 blocks
    /// of the player (0 = none).
    static final float[] SHAKE_CASTER = { 0.12f, 0.22f, 0.0f, 0.08f, 0.0f, 0.15f, 0.06f, 0.08f };

    // ================================================================
    //  State -- client ticks (20 Hz)
    // ================================================================

    /// One in-flight hit-stop. Per entity, longest hold wins when holds overlap.
    @Environment(EnvType.CLIENT)
    static final class Hold {
        int left;
        final long born; // ClientState.ticks

        Hold(long born) {
            this.born = born;
        }
    }

    /// A knockback jerk riding the victim's model: the mob is shoved along the
    /// strike direction and springs back (see [`flinch`]). Per entity, newest strike wins.
    @Environment(EnvType.CLIENT)
    record Flinch(double start, double dx, double dz) {
    }

    static final Map<Integer, Hold> HOLDS = new HashMap<>();
    static final Map<Integer, Flinch> FLINCH = new HashMap<>();

    /// Contact star-bursts at the hit point.
    @Environment(EnvType.CLIENT)
    record Star(class_243 p, float size, double born) {
    }

    static final List<Star> STARS = new ArrayList<>();

    // ================================================================
    //  Ambient queries -- one hash lookup per entity per frame, so the
    //  hot paths check a cheap isEmpty() first and only fall here
    //  during an actual hit.
    // ================================================================

    /// Debug counters.
    public static int hits;
    public static int held;
    public static int lastVictim = -1;
    public static int lastKind = -1;
    public static int lastHold;

    /// Drops all freezes, flinches and stars.
    static void clear() {
        HOLDS.clear();
        FLINCH.clear();
        STARS.clear();
    }

    // ================================================================
    //  Arming
    // ================================================================

    static void onHit(class_1297 victim, int kind, class_243 dir, float power) {
        class_310 mc = class_310.method_1551();
        // Only HOLD.length is checked, so STAR, SHAKE_VICTIM and SHAKE_CASTER must be at least as
        // long as HOLD, and in the same kind order as name().
        if (victim == null || kind < 0 || kind >= HOLD.length) {
            return;
        }
        hits++;
        lastVictim = victim.method_5628();
        lastKind = kind;
        // With Blood.broken("vis") set there is no hit-stop; the visuals still play.
        int ticks = Blood.broken("vis") ? 0 : HOLD[kind];
        lastHold = ticks;
        class_243 centre = victim.method_5829().method_1005();

        if (ticks > 0) {
            hold(victim, ticks);
            // Shove the victim along the strike and let it spring back.
            double h = Math.hypot(dir.field_1352, dir.field_1350);
            // start is now plus the hold length, so the jerk begins only once the hit-stop ends.
            // For ticks = 2 the curve stays 0 for two ticks and then runs over four more. Kinds
            // whose hold is 0, and every kind while Blood.broken("vis") is set, get no flinch at
            // all.
            FLINCH.put(victim.method_5628(), h > 1.0E-4
                    ? new Flinch(ClientState.now() + ticks, dir.field_1352 / h, dir.field_1350 / h)
                    : new Flinch(ClientState.now() + ticks, 0.0, 0.0));
        }
        if (STAR[kind] > 0.0f) {
            // Put the star on the victim's surface, not buried at the anchor column.
            class_243 spot = centre.method_1020(dir.method_1027() > 1.0E-6
                    ? dir.method_1029().method_1021(Math.min(0.35, victim.method_17681() * 0.5))
                    : class_243.field_1353);
            // Size scales with power. For STAR 0.60 and power 0.5 the size is 0.60 × 1.0 = 0.60;
            // at power 1 it is 0.72.
            STARS.add(new Star(spot, STAR[kind] * (0.8f + 0.4f * power), ClientState.now()));
        }
        // Camera feedback: shake and flash for the player as victim, a lighter
        // shake for hits nearby.
        if (mc.field_1724 != null) {
            if (victim == mc.field_1724) {
                PostFx.shake(SHAKE_VICTIM[kind] * PostFx.motion(0.4f), 7);
                PostFx.flash(0x8A0A12, 0.10f + 0.08f * power, 3);
            } else if (SHAKE_CASTER[kind] > 0.0f && mc.field_1724.method_5858(victim) < 400.0) {
                PostFx.shake(SHAKE_CASTER[kind] * PostFx.motion(0.4f), 5);
            }
        }
    }

    /// Never freeze the local player, the camera entity, the player's vehicle,
    /// or anything carrying the player as a passenger.
    static boolean exempt(class_1297 e) {
        class_310 mc = class_310.method_1551();
        return e == null || mc.field_1724 == null
                || e == mc.field_1724 || e == mc.method_1560()
                || e == mc.field_1724.method_5854()
                || e.method_5626(mc.field_1724);
    }

    /// Arm (or extend) a freeze on `e`, with the exemption rules applied.
    static void hold(class_1297 e, int ticks) {
        if (ticks <= 0 || exempt(e)) {
            return;
        }
        Hold h = HOLDS.computeIfAbsent(e.method_5628(), k -> new Hold(ClientState.ticks));
        // A new Hold starts with left = 0. Taking the max means a weaker overlapping hit never
        // shortens a running freeze, and born stays at the first hit.
        h.left = Math.max(h.left, ticks);
    }

    // ================================================================
    //  Queries
    // ================================================================

    /// Count a freeze down and report whether this entity is held. A finished
    /// hold is removed.
    static boolean tickHeld(class_1297 e) {
        if (HOLDS.isEmpty()) {
            return false;
        }
        Hold h = HOLDS.get(e.method_5628());
        if (h == null) {
            return false;
        }
        if (h.left > 0) {
            h.left--;
            held++;
            return true;
        }
        HOLDS.remove(e.method_5628());
        return false;
    }

    /// True while this entity has a hold that is less than 12 ticks old.
    static boolean renderHeld(class_1297 e) {
        if (HOLDS.isEmpty()) {
            return false;
        }
        Hold h = HOLDS.get(e.method_5628());
        return h != null && ClientState.ticks - h.born < 12L;
    }

    /// Is this entity under any hold or flinch?
    static boolean touches(class_1297 e) {
        if (HOLDS.isEmpty() && FLINCH.isEmpty()) {
            return false;
        }
        return HOLDS.containsKey(e.method_5628()) || FLINCH.containsKey(e.method_5628());
    }

    /// The hit jerk shape over four ticks: a sharp rise to 1 in the first tick,
    /// then a smooth decay back to 0 over the remaining three.
    static double flinch(double t) {
        if (t <= 0.0 || t >= 4.0) {
            return 0.0;
        }
        if (t < 1.0) {
            double e = 1.0 - t;
            return 1.0 - e * e; // sharp impulse, eased out
        }
        double s = (t - 1.0) / 3.0;
        return 1.0 - s * s * (3.0 - 2.0 * s); // smoothstep decay
    }

    /// Applies the hit jerk to the model matrices: a horizontal shove along the
    /// strike that springs back, plus a tilt about the horizontal axis
    /// perpendicular to the shove, pivoting around `offset`. Expired flinches
    /// are removed here.
    static void beforeEntity(class_1297 e, class_243 offset, float tickDelta,
            class_4587 matrices) {
        Flinch f = FLINCH.get(e.method_5628());
        if (f == null) {
            return;
        }
        double t = ClientState.time(tickDelta) - f.start();
        // Entries stay until t passes 5. Between 4 and 5 the curve is already 0, so nothing is
        // drawn.
        if (t > 5.0) {
            FLINCH.remove(e.method_5628());
            return;
        }
        double curve = flinch(t);
        if (curve <= 0.0) {
            return;
        }
        double push = FLINCH_PUSH * curve;
        matrices.method_22904(f.dx() * push, 0.0, f.dz() * push);
        // No direction, nothing to tilt around.
        if (Math.abs(f.dx()) + Math.abs(f.dz()) < 1.0E-4) {
            return;
        }
        // Axis (dz, 0, -dx): horizontal and perpendicular to the shove.
        matrices.method_22904(offset.field_1352, offset.field_1351, offset.field_1350);
        matrices.method_22907(new Quaternionf().rotateAxis(
                (float) Math.toRadians(FLINCH_TILT * curve), (float) f.dz(), 0.0f, (float) -f.dx()));
        matrices.method_22904(-offset.field_1352, -offset.field_1351, -offset.field_1350);
    }

    static final int FLINCH_TICKS = 4;
    /// Shove distance at full curve.
    static final float FLINCH_PUSH = 0.4f;
    /// Peak tilt in degrees.
    static final float FLINCH_TILT = 14.0f;

    // ================================================================
    //  Rendering
    // ================================================================

    static void tick() {
        double now = ClientState.now();
        // Stars live 5 ticks, which outlasts both render passes (4 and 2.5).
        STARS.removeIf(s -> now - s.born() > 5.0);
    }

    /// The impact star in two additive passes: a glowing blob core over ~4 ticks
    /// that grows and shades from white to crimson, and a pair of crossed line
    /// streaks over ~2.5 ticks, white at first, then red.
    static void render(class_4587 matrices, class_4184 camera, class_243 camPos, double now) {
        if (STARS.isEmpty()) {
            return;
        }
        int[] CORONA = { 0xFFFFFF, 0xFFE0D6, 0xFF3A2A, 0xA0101A };
        class_287 blob = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
        for (Star s : STARS) {
            double age = now - s.born();
            // A negative age means the star is newer than the now passed in, so it is skipped
            // rather than drawn with alpha above 1.
            if (age > 4.0 || age < 0.0) {
                continue;
            }
            class_243 rel = s.p().method_1020(camPos);
            // The corona -- an additive fireball that blooms and fades, shading
            // from white through red to crimson, one colour band per tick.
            int band = Math.min(3, (int) age);
            float a = (float) (1.0f - age / 4.0f);
            // The radius grows with age. For size 0.6 at age 2 the radius is 0.6 × 0.9 = 0.54.
            float r = s.size() * (0.4f + 0.25f * (float) age);
            Draw.billboard(blob, matrices, camera, rel, r, r, 0, 0, 0, 1, 1,
                    Draw.argb(0.8 * a, CORONA[band]));
        }
        Draw.end();
        // The rosette -- two crossed streaks, fast and short.
        class_287 line = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
        for (Star s : STARS) {
            double age = now - s.born();
            if (age > 2.5 || age < 0.0) {
                continue;
            }
            class_243 rel = s.p().method_1020(camPos);
            float a = (float) (1.0f - age / 2.5f);
            float len = s.size() * (0.8f + 0.3f * (float) age);
            // The width narrows with alpha, so streaks thin out as they fade.
            float wid = s.size() * 0.06f * a;
            int white = age < 1.0 ? 0xFFFFFF : 0xFF6A5A;
            Draw.billboard(line, matrices, camera, rel, len, wid, 0.42f, 0, 0, 1, 1,
                    Draw.argb(0.95 * a, white));
            Draw.billboard(line, matrices, camera, rel, len * 0.65f, wid, 1.9907999f,
                    0, 0, 1, 1, Draw.argb(0.85 * a, white));
        }
        Draw.end();
    }

    static String name(int kind) {
        return switch (kind) {
            case 0 -> "senketsu";
            case 1 -> "senketsu_full";
            case 2 -> "meteor";
            case 3 -> "disc";
            case 4 -> "bind";
            case 5 -> "nova";
            case 6 -> "edge";
            default -> "ricochet";
        };
    }

    private static float clamp(float v) {
        return class_3532.method_15363(v, 0.0F, 1.0F);
    }

}

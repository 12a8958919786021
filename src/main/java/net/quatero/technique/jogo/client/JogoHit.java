package net.quatero.technique.jogo.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Quaternionf;

/** Struck-state client bookkeeping: per-kind local hit-stop, flinch
 *  recoil, star impacts, victim/caster camera shake and imbued flames. */
@Environment(EnvType.CLIENT)
final class JogoHit {
    private JogoHit() {}

    /** Per-kind hit-stop ticks, star size, and camera shake for the struck
     *  victim and for a nearby local player. */
    static final int[] HOLD =         {2, 4, 3, 3, 0, 0, 5, 3, 0};
    static final float[] STAR =       {0.9f, 1.7f, 1.3f, 1.2f, 0, 0, 2.4f, 1.4f, 0};
    static final float[] SHAKE_VICTIM = {0.3f, 0.5f, 0.5f, 0.4f, 0, 0, 0.8f, 0.4f, 0};
    static final float[] SHAKE_CASTER = {0, 0.25f, 0, 0, 0, 0, 0, 0.3f, 0};

    @Environment(EnvType.CLIENT)
    static final class Hold { int left; final long born; Hold(long b) { born = b; } }
    static final Map<Integer, Hold> HOLDS = new HashMap<>();

    /** A brief bodily recoil along the horizontal impact direction,
     *  starting once the hold ends; push and tilt share one falloff. */
    @Environment(EnvType.CLIENT)
    record Flinch(double start, double dx, double dz) {}
    /**
     * Flinch.start is on the ClientState.now() scale and is compared with ClientState.time(td) in
     * beforeEntity.
     */
    static final Map<Integer, Flinch> FLINCH = new HashMap<>();
    static final int FLINCH_TICKS = 4;
    static final float FLINCH_PUSH = 0.4f;
    static final float FLINCH_TILT = 14f;

    /** Count of received hits and details of the last one. */
    static int hits;
    static int lastVictim = -1, lastKind = -1, lastAge;
    static long lastAt;

    static void clear() {
        HOLDS.clear();
        FLINCH.clear();
    }

    /** Handles a received hit: records it, starts the kind's local hold
     *  (max-merged) with a flinch away from `from`, spawns the star, and
     *  shakes the local camera as victim or as a nearby onlooker. */
    static void onHit(int victimId, int kind, float amount, class_243 from) {
        var mc = class_310.method_1551();
        // This bounds check guards every table lookup below.
        if (mc.field_1687 == null || kind < 0 || kind >= HOLD.length) return;
        var victim = mc.field_1687.method_8469(victimId);
        if (victim == null) return; // received before the entity was known
        hits++;
        lastVictim = victimId;
        lastKind = kind;
        lastAge = victim.field_6012;
        lastAt = ClientState.ticks;
        // kind 2 only holds when the hit deals at least 5 damage
        int hold = HOLD[kind];
        // For kind 2, a 4.9-damage hit gets no hold, flinch or star, but the camera shake still
        // applies.
        if (kind == 2 && amount < 5f) hold = 0;
        class_243 center = victim.method_5829().method_1005();
        class_243 away = center.method_1020(from);
        if (hold > 0) {
            hold(victim, hold);
            // The recoil direction is horizontal only: away = (3, y, 4) gives flat 5 and direction
            // (0.6, 0.8).
            double flat = Math.hypot(away.field_1352, away.field_1350);
            // A hit from straight above or below has no horizontal direction; its zero vector
            // pushes nothing and skips the tilt.
            if (flat > 1e-4)
                FLINCH.put(victim.method_5628(), new Flinch(ClientState.now() + hold,
                    away.field_1352 / flat, away.field_1350 / flat));
            else FLINCH.put(victim.method_5628(), new Flinch(ClientState.now() + hold, 0, 0));
            // The star sits on the victim's body, offset toward the attacker.
            class_243 off = away.method_1027() > 1e-4
                ? away.method_1029().method_1021(-Math.min(0.4, victim.method_17681() * 0.5))
                : class_243.field_1353;
            // The offset is capped at 0.4 blocks, or at half of method_17681() if that is smaller.
            star(center.method_1019(off), STAR[kind], kind);
        }
        var local = mc.field_1724;
        if (local != null) {
            if (victim == local && SHAKE_VICTIM[kind] > 0) {
                PostFx.shake(SHAKE_VICTIM[kind], 8);
                // Flash strength is 0.12 plus 0.04 per 3 damage, capped at 0.32: 6 damage gives
                // 0.20, and 15 or more gives 0.32.
                PostFx.flash(0xF06018, 0.12f + 0.04f * Math.min(5f, amount / 3f), 3);
            } else if (SHAKE_CASTER[kind] > 0 && local.method_5858(victim) < 36.0) {
                PostFx.shake(SHAKE_CASTER[kind], 6);
                if (kind == 1) PostFx.kickFov(0.03f, 2, 8);
            }
        }
    }

    /** The local player, the camera entity, the player's vehicle and its
     *  passengers are never locally held; null counts as exempt. */
    static boolean exempt(class_1297 e) {
        var mc = class_310.method_1551();
        // The null checks come first, so the comparisons after them never act on a missing player.
        return e == null || mc.field_1724 == null || e == mc.field_1724 || e == mc.method_1560()
            || e == mc.field_1724.method_5854() || e.method_5626(mc.field_1724);
    }

    static void hold(class_1297 e, int units) {
        if (units <= 0 || exempt(e)) return;
        // born is set only when the entry is created, so re-holding extends left but not the
        // render freeze.
        var h = HOLDS.computeIfAbsent(e.method_5628(), k -> new Hold(ClientState.ticks));
        // Max-merge: a hold of 2 arriving while 4 remain keeps 4.
        h.left = Math.max(h.left, units);
    }

    /** Counts the hold down; true while the entity is held this tick. */
    static boolean tickHeld(class_1297 e) {
        if (HOLDS.isEmpty()) return false;
        var h = HOLDS.get(e.method_5628());
        if (h == null) return false;
        // A hold of 3 returns true on three calls; the fourth call removes the entry and returns
        // false.
        if (h.left > 0) {
            h.left--;
            return true;
        }
        HOLDS.remove(e.method_5628());
        return false;
    }

    /** Animation freeze, only while the hold is fresh (under 12 ticks old). */
    static boolean renderHeld(class_1297 e) {
        if (HOLDS.isEmpty()) return false;
        var h = HOLDS.get(e.method_5628());
        // The freeze depends on born, not left, so it lasts at most 12 ticks from the first hold.
        return h != null && ClientState.ticks - h.born < 12L;
    }

    /** True while the entity has a local hold or recoil entry. */
    static boolean touches(class_1297 e) {
        if (HOLDS.isEmpty() && FLINCH.isEmpty()) return false;
        return HOLDS.containsKey(e.method_5628()) || FLINCH.containsKey(e.method_5628());
    }

    /** Flinch strength in [0..1] at time t into the recoil: a fast rise
     *  over the first tick, then a smooth ease back to zero. */
    static double flinch(double t) {
        // Sample values: t 0.5 gives 0.75, t 1 gives 1, t 2.5 gives 0.5, and t 4 gives 0. The two
        // pieces meet at 1 when t = 1.
        if (t <= 0 || t >= FLINCH_TICKS) return 0;
        if (t < 1) { double a = 1 - t; return 1 - a * a; }
        double b = (t - 1) / (FLINCH_TICKS - 1);
        return 1 - b * b * (3 - 2 * b);
    }

    /** Pushes the body up to {@link #FLINCH_PUSH} blocks along the hit
     *  direction, with a light tilt about the horizontal axis. */
    static void beforeEntity(class_1297 e, class_243 rel, float td, class_4587 ms) {
        var f = FLINCH.get(e.method_5628());
        if (f == null) return;
        // During the hold, age is negative and flinch returns 0, so the recoil begins only after
        // the hold ends.
        double age = ClientState.time(td) - f.start;
        // The entry is dropped one tick after the strength has already reached zero.
        if (age > FLINCH_TICKS + 1) { FLINCH.remove(e.method_5628()); return; }
        double s = flinch(age);
        if (s <= 0.0) return;
        double step = FLINCH_PUSH * s;
        ms.method_22904(f.dx * step, 0, f.dz * step);
        // tilt about the horizontal axis perpendicular to the push, pivoting at rel
        if (Math.abs(f.dx) + Math.abs(f.dz) < 1e-4) return;
        // Translating to rel, rotating, then translating back makes rel the pivot. The axis (dz,
        // 0, -dx) is horizontal and at right angles to the push, and the tilt peaks at 14 degrees.
        ms.method_22904(rel.field_1352, rel.field_1351, rel.field_1350);
        ms.method_22907(new Quaternionf().rotateAxis(
            (float) Math.toRadians(FLINCH_TILT * s), (float) f.dz, 0f, (float) -f.dx));
        ms.method_22904(-rel.field_1352, -rel.field_1351, -rel.field_1350);
    }

    /** Imbued look: embers, flame tongues and smoke around the body, a
     *  small star, a light, and a brief hold. */
    static void imbuedLook(class_1309 e, int pulse) {
        class_243 c = e.method_19538();
        float h = e.method_17682(), w = e.method_17681();
        for (int i = 0, n = Pyro.q(26, 16, 9); i < n; i++) {
            double a = Pyro.f() * Math.PI * 2;
            double rr = w * (0.25 + 0.55 * Pyro.f());
            Pyro.fire(c.method_1031(Math.cos(a) * rr, 0.05 + Pyro.f() * h * 0.5, Math.sin(a) * rr),
                new class_243(-Math.sin(a) * 0.04 + Pyro.g() * 0.015, 0.11 + Pyro.f() * 0.12,
                    Math.cos(a) * 0.04 + Pyro.g() * 0.015),
                11 + Pyro.R.method_43048(8)).size(0.35f, 1.15f).heat(1.1f).fireEnd(0.7f).buoy(0.018f).floor().emit();
        }
        for (int i = 0, n = Pyro.q(6, 4, 2); i < n; i++)
            Pyro.tongue(c.method_1031(Pyro.g() * .22 * w, .1, Pyro.g() * .22 * w),
                new class_243(0, .16 + Pyro.f() * .06, 0), 8 + Pyro.R.method_43048(5)).size(.5f, 1.4f).heat(1.15f).floor().emit();
        for (int i = 0, n = Pyro.q(4, 3, 1); i < n; i++)
            Pyro.smoke(c.method_1031(Pyro.g() * .3, h * .9, Pyro.g() * .3),
                new class_243(Pyro.g() * .02, .035, Pyro.g() * .02), 14 + Pyro.R.method_43048(6))
                .size(.45f, 1.1f).heat(.7f).buoy(.002f).emit();
        star(c.method_1031(0, h * 0.55, 0), 0.8f, 2);
        JogoLight.add(c.method_1031(0, 0.6, 0), 5f, 1.1f, 0xFF8A3A);
        // This is max-merged like any other hold, and it is ignored for exempt entities.
        hold(e, 2);
    }

    /** Star impact at p: a short-lived flare effect plus a spray of sparks
     *  and small flames scaled by size. */
    static void star(class_243 p, float size, int kind) {
        VolcanoFx.add(new Star(p, size));
        // Bigger stars get more trails: size 2.4 adds 9 (from 9.6).
        int trails = Pyro.q(14, 9, 5) + (int) (size * 4.0f);
        for (int i = 0; i < trails; i++)
            QuateroParticle.spawnBudget("jogo_spark", p,
                    Pyro.dir().method_1021(0.35 + Pyro.f() * 0.4),
                    5 + Pyro.R.method_43048(4))
                .glow().size(0.32f * size, 0.06f).color(0xFFF6D8, 0xF06018).stretch(2.6f).drag(0.82f);
        for (int i = 0, n = Pyro.q(6, 4, 2); i < n; i++)
            Pyro.fire(p.method_1019(Pyro.dir().method_1021(0.15 * size)), Pyro.dir().method_1021(0.06 * size),
                8 + Pyro.R.method_43048(5)).size(0.3f * size, 0.95f * size).heat(1.15f).fireEnd(0.8f)
                .buoy(0.010f).drag(0.80f).emit();
    }

    @Environment(EnvType.CLIENT)
    static final class Star implements VolcanoFx.Effect {
        final class_243 p;
        final float size;
        int age;
        Star(class_243 p, float size) { this.p = p; this.size = size; }
        /**
         * Returns false once age reaches 5.
         */
        @Override public boolean tick() { return ++age < 5; }
        @Override public void light(float td) {
            // The light fades linearly from full strength to zero over 4 ticks.
            float t = class_3532.method_15363(1 - (age + td) / 4.0f, 0, 1);
            JogoLight.add(p, 4f + size * 3f, 1.3f * t, 0xFFB060);
        }
        @Override public void render(class_4587 ms, class_4184 cam, float td) {
            double a = age + td;
            if (a > 4.0) return;
            class_243 rel = p.method_1020(cam.method_19326());
            int[] tint = {0xFFFFFF, 0xFFF6D8, 0xFFD678, 0xF06018};
            // The tint steps once per tick, from white toward orange, and stays on the last colour
            // from tick 3.
            int idx = Math.min(3, (int) a);
            float f = (float) (1 - a / 4.0);
            var glow = Draw.glow(JogoDraw.GLOW, Draw.Blend.ADD, true);
            // With day() at 1, the halo keeps 40% of its alpha.
            float night = 0.4f + 0.6f * (1f - JogoLight.day());
            // growing core flare plus a wider halo that is dimmer in daylight
            Draw.billboard(glow, ms, cam, rel, size * (0.7f + 0.3f * (float) a), size * (0.7f + 0.3f * (float) a),
                0, 0, 0, 1, 1, Draw.argb(0.95 * f, tint[idx]));
            Draw.billboard(glow, ms, cam, rel, size * 1.8f, size * 1.8f,
                0, 0, 0, 1, 1, Draw.argb(0.30 * f * night, 0xF06018));
            // Flushes the glow batch before switching to the line texture.
            Draw.end();
            if (a < 2.5) { // two crossed streaks while the star is young
                // Streak width and alpha both fade to zero at age 2.5.
                float cf = (float) (1 - a / 2.5);
                var line = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
                float len = size * (0.8f + 0.4f * (float) a), wd = size * 0.08f * cf;
                Draw.billboard(line, ms, cam, rel, len, wd, 0.35f, 0, 0, 1, 1,
                    Draw.argb(0.90 * cf, tint[idx]));
                // 1.9208 is 0.35 plus π/2, so the two streaks cross at right angles.
                Draw.billboard(line, ms, cam, rel, len * 0.7f, wd, 1.9208f,
                    0, 0, 1, 1, Draw.argb(0.80 * cf, tint[idx]));
                Draw.end();
            }
        }
    }
}

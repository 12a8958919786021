/*
 * Client-side visuals for the Quatero technique, built on the QuateroParticle spawner, the Draw
 * helpers and Fx rings, pillars and queued effects. tick is meant to be called once per client
 * tick and scatters ambient particles around each entity listed in QuateroClientState.SIGNS and
 * ROUNDS, while render draws per-frame geometry for the same two maps using the partial tick td.
 * The other public methods are one-shot bursts for single events. jackpotBurst and rulesInjection
 * hand longer work to the PaperStream, Confetti and BallRain effects through Fx.add, and those
 * effects keep their own state between their tick and render calls. All random draws in the class
 * come from the shared generator R.
 */
package net.quatero.technique.quatero.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.quatero.QuateroEntity;
import net.quatero.technique.quatero.PachinkoBallEntity;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class QuateroFx {
    /**
     * The private constructor keeps the class a static holder; it is never instantiated.
     */
    private QuateroFx() {}

    /**
     * One generator is shared by every static method and by the nested effect classes, so their
     * draws interleave in call order.
     */
    private static final class_5819 R = class_5819.method_43047();

    /** Per-tick ambience: grain and sparks around active signs, notes and glints over running rounds. */
    public static void tick() {
        class_310 mc = class_310.method_1551();
        // Without a loaded world there are no entities to look up, so the whole tick is skipped.
        if (mc.field_1687 == null) return;
        double now = ClientState.now();
        // active signs: grain spiralling in around the body, the occasional rising spark
        for (var en : QuateroClientState.SIGNS.entrySet()) {
            // The map entry only supplies the id. The Sign is fetched through
            // QuateroClientState.sign, and the entry is passed over for this tick if either the
            // Sign or the world entity is missing.
            QuateroClientState.Sign s = QuateroClientState.sign(en.getKey());
            class_1297 e = mc.field_1687.method_8469(en.getKey());
            if (s == null || e == null) continue;
            // t is Easing.prog over the 12 time units after s.start, and it widens the grain ring
            // below. For example, t = 0.5 gives a base radius of 0.6 + 0.8 = 1.4 before the random
            // term.
            double t = Easing.prog(now, s.start, s.start + 12);
            for (int i = 0; i < 3; i++) {
                // Each grain starts on a horizontal circle at angle a with a horizontal velocity
                // of negated cos and sin, pointing back toward the centre. With drag 0.95 this
                // draws the grain inward as it rises.
                double a = R.method_43058() * Math.PI * 2;
                double r = 0.6 + t * 1.6 + R.method_43058() * 0.3;
                QuateroParticle.spawn("grain", e.method_19538().method_1031(Math.cos(a) * r, 0.05, Math.sin(a) * r),
                        new class_243(-Math.cos(a) * 0.03, 0.06 + R.method_43058() * 0.08, -Math.sin(a) * 0.03), 18 + R.method_43048(10))
                        .size(0.18f, 0.05f).spin(0.3f).color(0x3DF0DC, 0x12B3A8).drag(0.95f);
            }
            // The spark is spawned only when method_43048(2) returns 0, so it shows on some ticks
            // and not on others.
            if (R.method_43048(2) == 0) {
                QuateroParticle.spawn("spark", e.method_19538().method_1031(R.method_43059() * 0.3, 0.8 + R.method_43058() * 1.2, R.method_43059() * 0.3),
                        new class_243(0, 0.12, 0), 8).glow().size(0.25f, 0.1f).color(0xE9FFFB, 0x3DF0DC);
            }
        }
        for (var en : QuateroClientState.ROUNDS.entrySet()) {
            class_1297 e = mc.field_1687.method_8469(en.getKey());
            // A round with end set (end >= 0) has finished, so only rounds still running get
            // ambience here.
            if (e == null || en.getValue().end >= 0) continue;
            // own holds only for the local player in first person. Notes then use a 3.2 ring
            // raised 2.6, against 1.1 and 1.0 for other bodies.
            boolean own = e == mc.field_1724 && mc.field_1690.method_31044().method_31034();
            if (R.method_43048(own ? 10 : 6) == 0) {
                double a = R.method_43058() * Math.PI * 2;
                double r = own ? 3.2 : 1.1;
                // The note hue moves with now and is offset by the spawn angle a, so notes at
                // different points of the ring show different colours at the same moment.
                QuateroParticle.spawn("note",
                        e.method_19538().method_1031(Math.cos(a) * r, (own ? 2.6 : 1.0) + R.method_43058() * 1.4, Math.sin(a) * r),
                        new class_243(Math.cos(a) * 0.01, 0.025, Math.sin(a) * 0.01), 50)
                        .size(0.26f, 0.22f).color(Fx.rainbow(now * 0.01 + a)).fade(0.2f, 0.7f).drag(0.98f);
            }
            // rainbow glints rising from the feet while the round runs
            if (R.method_43048(2) == 0) {
                QuateroParticle.spawn("glint",
                        e.method_19538().method_1031(R.method_43059() * 0.35, R.method_43058() * 0.4, R.method_43059() * 0.35),
                        new class_243(R.method_43059() * 0.02, 0.18 + R.method_43058() * 0.12, R.method_43059() * 0.02), 16)
                        .size(0.3f, 0.06f).color(Fx.rainbow(now * 0.02 + R.method_43058() * 0.3)).spin(0.4f).drag(0.9f);
            }
        }
    }

    public static void render(class_4587 ms, class_4184 cam, float td) {
        class_310 mc = class_310.method_1551();
        // Shaders.GLOW backs every Draw.glow and Draw.begin call below; while it is null, nothing
        // is drawn this frame.
        if (mc.field_1687 == null || Shaders.GLOW == null) return;
        class_243 camPos = cam.method_19326();
        // Animation timing here comes from ClientState.time(td) rather than now, so it includes
        // the partial tick.
        double time = ClientState.time(td);

        // signs: flame shell and glow for onlookers, a ground ring where OmenView marks the sign as own
        for (var en : QuateroClientState.SIGNS.entrySet()) {
            QuateroClientState.Sign s = QuateroClientState.sign(en.getKey());
            class_1297 e = mc.field_1687.method_8469(en.getKey());
            if (s == null || e == null) continue;
            // own means the camera's method_19331 entity is this body and cam.method_19333() is
            // false. Own bodies skip the flame shell and the glow billboard.
            boolean own = e == cam.method_19331() && !cam.method_19333();
            // t eases in over 12 units from s.start through Easing.outCubic. fade stays 1 while
            // s.done < 0, then ramps down over the 12 units after done.
            double t = Easing.outCubic(Easing.prog(time, s.start, s.start + 12));
            double fade = s.done < 0 ? 1 : 1 - Easing.prog(time, s.done, s.done + 12);
            class_243 pos = e.method_30950(td).method_1020(camPos);
            // The shell height runs from 1.0 at t = 0 to 2.1 at t = 1, but in ClientState.cine it
            // is capped at 1.0.
            float scale = (float) (1.0 + t * 1.1);
            if (ClientState.cine) scale = Math.min(scale, 1.0f);
            if (!own) flameShell(ms, cam, pos, 0.5f, scale, (float) (0.62 * fade), time, 7, -1); // white flame
            class_243 feet = e.method_30950(td);
            // GroundFx.at is asked for ground within 3.0 of the feet. A null result makes near 0
            // and suppresses the ring.
            class_243 gf = GroundFx.at(feet, 3.0);
            // the ground ring fades out as the body rises above the ground
            float near = gf == null ? 0f
                    : (float) class_3532.method_15350(1.0 - (feet.field_1351 - gf.field_1351) / 3.0, 0.0, 1.0);
            // near falls linearly with the feet's height above the ground point: 1.5 above gives 1
            // - 0.5 = 0.5, and 3 or more gives 0. The ring also needs OmenView.own for this id,
            // which is separate from the camera-based own flag.
            if (near > 0.01f && OmenView.own(en.getKey())) {
                // The size argument grows with t from 1.5 to 4.7, the rotation argument follows
                // time, and alpha is 0.5 scaled by both fade and near.
                GroundFx.flat(Draw.glow(Fx.RING, Draw.Blend.ALPHA, true), ms, gf, camPos, (float) (1.5 + 3.2 * t),
                        (float) (time * 0.05), Draw.argb(0.5 * fade * near, 0x12B3A8), "quatero.sign");
                Draw.end();
            }
            // Draw.glow is paired with the Draw.end below on every pass, whether or not the
            // billboard is drawn.
            class_287 sk = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
            if (!own) Draw.billboard(sk, ms, cam, pos.method_1031(0, 1.0, 0), 3.2f, 3.2f, 0, 0, 0, 1, 1,
                    Draw.argb(0.35 * t * fade, 0x3DF0DC));
            Draw.end();
        }

        // rounds: hued flame shell for onlookers, a beam after a surge, a flash after an RCT
        for (var en : QuateroClientState.ROUNDS.entrySet()) {
            QuateroClientState.Round r = en.getValue();
            class_1297 e = mc.field_1687.method_8469(en.getKey());
            if (e == null) continue;
            boolean own = e == cam.method_19331() && !cam.method_19333();
            // While the round runs (end < 0), t eases in over 20 units from r.start. After end it
            // falls from 1 over 30 units, and once it reaches 0 the round is skipped entirely.
            double t = r.end < 0 ? Easing.outCubic(Easing.prog(time, r.start, r.start + 20))
                    : 1 - Easing.prog(time, r.end, r.end + 30);
            if (t <= 0) continue;
            class_243 pos = e.method_30950(td).method_1020(camPos);
            // haz is 1 - Easing.prog over the 30 units after r.lastSurge. It raises the shell
            // height from 2.2 to as much as 3.8 and drives the beam below, and cine caps the scale
            // at 1.1.
            double haz = 1 - Easing.prog(time, r.lastSurge, r.lastSurge + 30);
            float scale = (float) (2.2 + 1.6 * haz);
            if (ClientState.cine) scale = Math.min(scale, 1.1f);
            // A hue of time * 0.012, non-negative whenever time is, selects the rainbow SPIKE
            // texture in flameShell, where signs pass -1 for the white flame.
            if (!own) flameShell(ms, cam, pos, 0.6f, scale, (float) (0.85 * t), time, 8, time * 0.012);
            if (haz > 0) { // recent surge: a rising beam pillar
                // The beam is anchored 0.5 below the camera-relative body. Its length term is 30 *
                // outExpo(1 - haz + 0.05), evaluated at 0.05 right after a surge and approaching
                // 1.05 as haz decays.
                class_243 axis = pos.method_1031(0, -0.5, 0);
                Draw.standing(Draw.glow(Fx.BEAM, Draw.Blend.ADD, true), ms, cam, axis, (float) (2.5 + 2.0 * haz),
                        (float) (30 * Easing.outExpo(1.0 - haz + 0.05)), 0, 0, 1, 1, Draw.argb(haz, Fx.rainbow(time * 0.03)));
                Draw.end();
            }
            // rct mirrors haz over a 10-unit window after r.lastRct, giving a short flash that
            // onlookers see and the own view skips.
            double rct = 1 - Easing.prog(time, r.lastRct, r.lastRct + 10);
            if (rct > 0 && !own) {
                class_287 b = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
                Draw.billboard(b, ms, cam, pos.method_1031(0, 1.0, 0), 2.6f, 3.4f, 0, 0, 0, 1, 1,
                        Draw.argb(0.6 * rct, 0xE9FFFB));
                Draw.end();
            }
        }
    }

    // ── shared idioms ----------------------------------------------------

    /** Display colour of a spin colour; rainbow cycles over time. */
    public static int noticeRgb(net.quatero.technique.quatero.Spin.Color c, double time) {
        // RAINBOW maps to Fx.rainbow(time * 0.02); any other colour returns its fixed rgb field.
        return c == net.quatero.technique.quatero.Spin.Color.RAINBOW ? Fx.rainbow(time * 0.02) : c.rgb;
    }

    /** A ring of n animated flame planes around a body. A negative hue draws white flames,
     *  otherwise a rainbow that shifts per plane. */
    public static void flameShell(class_4587 ms, class_4184 cam, class_243 base, float radius, float height, float alpha,
                           double now, int n, double hue) {
        // A zero or negative alpha, as when fade reaches 0, returns before any buffer is begun.
        if (alpha <= 0) return;
        // negative hue = classic white flame; else the rainbow uses the SPIKE texture
        boolean hued = hue >= 0;
        class_287 sk = Draw.begin(Shaders.GLOW, hued ? Fx.SPIKE : Fx.FLAME, Draw.Blend.ALPHA, true, false);
        // frames in the flame atlas
        final int shFrames = 16;
        for (int i = 0; i < n; i++) {
            // Planes are spaced 2π/n apart around the circle, and the whole ring turns 0.03
            // radians per time unit.
            double a = Math.PI * 2 * i / n + now * 0.03;
            class_243 p = base.method_1031(Math.cos(a) * radius, -0.1, Math.sin(a) * radius);
            // Each plane takes its atlas frame from time, offset 5 frames from its neighbour. u1
            // spans exactly one frame, 1/16 of the texture width.
            float u0 = Draw.frameU((int) (now * 0.6 + i * 5), shFrames);
            float u1 = u0 + 1f / shFrames;
            // The height is scaled by 0.85 + 0.15 * method_15374 of a per-plane phase (now * 0.3 +
            // i), so neighbouring planes wobble out of step.
            float h = height * (0.85f + 0.15f * class_3532.method_15374((float) (now * 0.3 + i)));
            // Hued planes are slightly narrower (0.42 of height against 0.45), and plane i takes
            // rainbow position hue + i * 0.07.
            Draw.standing(sk, ms, cam, p, h * (hued ? 0.42f : 0.45f), h, u0, 0, u1, 1,
                    Draw.argb(alpha, hued ? Fx.rainbow(hue + i * 0.07) : 0xFFFFFF));
        }
        Draw.end();
    }

    // ── slot / pachinko --------------------------------------------

    /** Sign completed: a glint and an outward grain burst in front of the caster, plus a flash in first person. */
    public static void signDone(class_1297 e) {
        class_310 mc = class_310.method_1551();
        // Here own uses field_1724 plus the first-person check, whereas render compares against
        // the camera's entity.
        boolean own = e == mc.field_1724 && mc.field_1690.method_31044().method_31034();
        // In first person the burst sits 2.2 along the look vector from the eye and 0.3 lower.
        // Otherwise it sits 1.5 above the body and 0.4 forward, using the look vector with its
        // vertical part multiplied by 0.
        class_243 at = own ? e.method_33571().method_1019(e.method_5720().method_1021(2.2)).method_1031(0, -0.3, 0)
                : e.method_19538().method_1031(0, 1.5, 0).method_1019(e.method_5720().method_18805(1, 0, 1).method_1021(0.4));
        if (own) PostFx.flash(0x3DF0DC, 0.25f, 8);
        QuateroParticle.spawn("glint", at, class_243.field_1353, 10).glow().size(own ? 0.4f : 0.6f, own ? 1f : 2.2f)
                .color(0xE9FFFB, 0x3DF0DC);
        // The 30 grains get random directions whose vertical part is scaled by 0.6 before
        // normalising. Each is then rescaled to a speed of 0.25 plus a random term up to 0.2 times
        // the draw.
        for (int i = 0; i < 30; i++)
            QuateroParticle.spawn("grain", at, new class_243(R.method_43059(), R.method_43059() * 0.6, R.method_43059())
                            .method_1029().method_1021(0.25 + R.method_43058() * 0.2), 14 + R.method_43048(8))
                    .size(0.2f, 0.05f).color(0x3DF0DC, 0x0A5E60).spin(0.4f).drag(0.86f);
    }

    /** Hit burst at the struck body, pushed along the hit direction. */
    public static void roughHit(class_1297 target, class_1297 attacker, boolean round) {
        // The burst point is 0.6 of the target's height above its position.
        class_243 at = target.method_19538().method_1031(0, target.method_17682() * 0.6, 0);
        // With no attacker, dir is class_243.field_1353 and the spread comes only from the random
        // terms; otherwise dir is the normalised attacker-to-target direction.
        class_243 dir = attacker == null ? class_243.field_1353
                : target.method_19538().method_1020(attacker.method_19538()).method_1029();
        // A round hit spawns 36 grains and 18 sparks (one on each even i); a plain hit spawns 16
        // grains and 8 sparks. Sparks reuse the grain velocity scaled by 1.6.
        int n = round ? 36 : 16;
        for (int i = 0; i < n; i++) {
            class_243 d = dir.method_1021(0.25)
                    .method_1031(R.method_43059() * 0.18, R.method_43059() * 0.14 + 0.05, R.method_43059() * 0.18);
            QuateroParticle.spawn("grain", at, d, 10 + R.method_43048(8)).size(0.16f, 0.04f).spin(0.6f).drag(0.84f)
                    .gravity(0.01f).color(0x3DF0DC, 0x07090B);
            if (i % 2 == 0) QuateroParticle.spawn("spark", at, d.method_1021(1.6), 6 + R.method_43048(4)).glow()
                    .size(0.3f, 0.05f).color(0xE9FFFB, 0x3DF0DC);
        }
        // a first-person victim of a Quatero hit gets no hit-point ring, only the ground ring and the shake
        if (attacker instanceof QuateroEntity && firstPersonVictim(target)) {
            // The early return skips the directional ring at the hit point. In a round, the ground
            // ring still appears unless cine is set, and the shake fires only if the target is the
            // local player.
            if (round) {
                if (!ClientState.cine) hitRing(target.method_19538());
                if (target == class_310.method_1551().field_1724) PostFx.shake(0.7f, 6);
            }
            return;
        }
        if (round) {
            // Round hits draw a ring oriented along dir, coloured from ClientState.now. The shake
            // fires when the local player is either the attacker or the target.
            Fx.ring(at, new Vector3f((float) dir.field_1352, (float) dir.field_1351, (float) dir.field_1350), Fx.rainbow(ClientState.now() * 0.02), 0.4f, 3.5f, 10, false);
            if (!ClientState.cine) hitRing(target.method_19538()); // ground ring at the feet
            class_310 mc = class_310.method_1551();
            if (attacker == mc.field_1724 || target == mc.field_1724) PostFx.shake(0.7f, 6);
        } else Fx.ring(at, new Vector3f((float) dir.field_1352, (float) dir.field_1351, (float) dir.field_1350), 0x3DF0DC, 0.2f, 1.4f, 7, false);
    }

    /** Ground ring at the feet of a body struck during a round. */
    static void hitRing(class_243 feet) {
        // The rings in hitRing, trapRing, surgeRings and roundStartRing are all lifted 0.05 above
        // the given feet position.
        Fx.ring(feet.method_1031(0, 0.05, 0), 0x07090B, 0.5f, 4.0f, 14, false);
    }

    /** Trap footprint: a ground ring in the trap's colour. */
    static void trapRing(class_243 feet, int rgb) {
        Fx.ring(feet.method_1031(0, 0.05, 0), rgb, 0.4f, 2.6f, 10, false);
    }

    /** Surge: a wide rainbow ground ring, plus a dark inner ring outside cinematic mode. */
    static void surgeRings(class_243 feet) {
        Fx.ring(feet.method_1031(0, 0.05, 0), Fx.rainbow(ClientState.now() * 0.03), 1.0f, 12.0f, 22, false);
        if (!ClientState.cine) Fx.ring(feet.method_1031(0, 0.05, 0), 0x07090B, 0.5f, 7.0f, 16, false);
    }

    /** Round start: a golden ground ring and a light pillar on the ground below. */
    static void roundStartRing(class_243 feet) {
        Fx.ring(feet.method_1031(0, 0.05, 0), 0xFFD23A, 1.0f, 16.0f, 26, false);
        // GroundFx.ground searches within 2.5 of the feet; when it returns null, the pillar starts
        // at the feet instead.
        class_243 ground = GroundFx.ground(feet, 2.5);
        Fx.pillar(ground != null ? ground : feet, 5f, 40f, 0xFFF6C9, 30);
    }

    /** True when the target is the camera entity viewed in first person. */
    private static boolean firstPersonVictim(class_1297 target) {
        class_310 mc = class_310.method_1551();
        // This compares with mc.method_1560() rather than field_1724, so a camera attached to
        // another entity also counts.
        return target == mc.method_1560() && mc.field_1690.method_31044().method_31034();
    }

    /** Trap: sparks and a ground ring in the trap's colour, shake and flash for the local player. */
    public static void trap(class_1297 target, net.quatero.technique.quatero.Spin.Color color) {
        // A null colour falls back to a fixed RGB; otherwise noticeRgb resolves it, animating
        // RAINBOW by ClientState.now.
        int rgb = color == null ? 0x1E9E5A : noticeRgb(color, ClientState.now());
        class_243 at = target.method_19538().method_1031(0, 0.6, 0);
        for (int i = 0; i < 20; i++)
            QuateroParticle.spawn("spark", at, new class_243(R.method_43059() * 0.3, R.method_43058() * 0.2, R.method_43059() * 0.3), 8)
                    .glow().size(0.3f, 0.05f).color(0xFFFFFF, rgb);
        trapRing(target.method_19538(), rgb);
        // Only a local-player target gets the shake and the flash tinted with rgb.
        if (target == class_310.method_1551().field_1724) { PostFx.shake(0.9f, 8); PostFx.flash(rgb, 0.25f, 6); }
    }

    /** RCT: grain drawn in toward the body, plus a few glints. */
    public static void rct(class_1297 e) {
        // Eighteen grains spawn with zero velocity in a column around the body. home pulls them
        // toward a point about 1 above its position while drag 0.8 damps them.
        for (int i = 0; i < 18; i++)
            QuateroParticle.spawn("grain", e.method_19538().method_1031(R.method_43059() * 1.3, 0.3 + R.method_43058() * 2.0, R.method_43059() * 1.3), class_243.field_1353, 16)
                    .size(0.12f, 0.2f).color(0xE9FFFB, 0x3DF0DC).spin(0.3f).home(e, new class_243(0, 1 + R.method_43059() * 0.3, 0)).drag(0.8f);
        for (int i = 0; i < 4; i++) QuateroParticle.spawn("glint", e.method_19538().method_1031(R.method_43059() * 0.35, 0.6 + R.method_43058() * 1.2, R.method_43059() * 0.35), class_243.field_1353, 8)
                .glow().size(0.4f, 0.1f).color(0xFFFFFF, 0x3DF0DC);
    }

    /** Detox: pale mist lifting off the body. */
    public static void detox(class_1297 e) {
        for (int i = 0; i < 6; i++)
            QuateroParticle.spawn("smoke", e.method_19538().method_1031(R.method_43059() * 0.3, 1.0 + R.method_43058(), R.method_43059() * 0.3),
                            new class_243(0, 0.04, 0), 24).size(0.4f, 0.9f).color(0xB9F5C9, 0xFFFFFF).alpha(0.5f).drag(0.95f);
    }

    /** Surge: ground rings and a rainbow glint fountain; the caster gets the ecstasy effect,
     *  a nearby player a shake. */
    public static void surge(class_1297 e) {
        // The ring colour is fixed at call time. The 60 glints take evenly spaced rainbow
        // positions i / 60 from 0 up to 59/60.
        surgeRings(e.method_19538());
        // rainbow glint fountain over the caster
        for (int i = 0; i < 60; i++) {
            class_243 v = new class_243(R.method_43059() * 0.15, 0.4 + R.method_43058() * 0.5, R.method_43059() * 0.15);
            QuateroParticle.spawn("glint", e.method_19538().method_1031(0, 0.2, 0), v, 20 + R.method_43048(10))
                    .glow().size(0.45f, 0.08f).color(Fx.rainbow(i / 60.0)).spin(0.5f).drag(0.9f).gravity(0.01f);
        }
        class_310 mc = class_310.method_1551();
        // The caster as local player gets PostFx.ecstasy. Any other caster within 16 of the local
        // player causes a shake instead, and a null local player gets neither.
        if (e == mc.field_1724) PostFx.ecstasy(22);
        else if (mc.field_1724 != null && mc.field_1724.method_5739(e) < 16.0f) PostFx.shake(0.5f, 10);
    }

    /** Round start: ground ring and pillar, and a cloud of rainbow notes, spread wider in first person. */
    public static void roundStart(class_1297 e) {
        roundStartRing(e.method_19538());
        class_310 mc = class_310.method_1551();
        boolean own = e == mc.field_1724 && mc.field_1690.method_31044().method_31034();
        // In first person the note cloud spreads by r = 3.5, and heights also scale with 2 * r.
        // Other bodies use r = 1.0.
        double r = own ? 3.5 : 1.0;
        for (int i = 0; i < 40; i++) {
            QuateroParticle.spawn("note", e.method_19538().method_1031(R.method_43059() * r, 1 + R.method_43058() * 2 * r, R.method_43059() * r),
                            new class_243(R.method_43059() * 0.08, 0.05 + R.method_43058() * 0.06, R.method_43059() * 0.08), 40)
                    .size(0.4f, 0.3f).color(Fx.rainbow(i / 40.0)).drag(0.96f).fade(0.1f, 0.6f);
        }
    }

    /** Round end: a cloud of smoke around the body. */
    public static void roundEnd(class_1297 e) {
        for (int i = 0; i < 24; i++)
            QuateroParticle.spawn("smoke", e.method_19538().method_1031(R.method_43059() * 0.4, R.method_43058() * 2, R.method_43059() * 0.4),
                            new class_243(R.method_43059() * 0.02, 0.05, R.method_43059() * 0.02), 40)
                    .size(0.5f, 1.4f).color(0xDDEEEE, 0xFFFFFF).alpha(0.55f).drag(0.96f);
    }

    // ── pachinko ---------------------------------------------------

    /** Ball impact: a spark burst at the ball, larger on an entity hit and larger still for a big ball;
     *  entity hits add a glint and a ring. */
    public static void ballImpact(PachinkoBallEntity ball, boolean hitEntity) {
        int rgb = noticeRgb(ball.color(), ClientState.now());
        class_243 at = ball.method_19538();
        // Block hits spawn 4 sparks, entity hits 12, and entity hits by a big ball 24.
        int burst = hitEntity ? (ball.big() ? 24 : 12) : 4;
        for (int i = 0; i < burst; i++)
            QuateroParticle.spawn("spark", at, new class_243(R.method_43059() * 0.2, R.method_43059() * 0.2, R.method_43059() * 0.2), 6)
                    .glow().size(0.25f, 0.04f).color(0xFFFFFF, rgb);
        if (hitEntity) {
            QuateroParticle.spawn("glint", at, class_243.field_1353, 6).glow().size(0.8f, 0.2f).color(0xFFFFFF, rgb);
            // The entity-hit ring uses the fixed axis (0, 0, 1) and passes true as its last
            // argument, unlike the other rings in this class.
            Fx.ring(at, new Vector3f(0, 0, 1), rgb, 0.1f, ball.big() ? 2.5f : 1.2f, 8, true);
        }
    }

    // ── domain ---------------------------------------

    /** Paper streams homing onto every living entity inside the domain, except the local player and the owner. */
    public static void rulesInjection(DomainView d) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        for (class_1297 en : mc.field_1687.method_18112()) {
            // Skipped: anything not a class_1309, the local player, the entity whose UUID equals
            // d.owner, and anything farther than d.radius + 4 from d.stage. Each remaining entity
            // gets its own PaperStream.
            if (!(en instanceof class_1309) || en == mc.field_1724
                    || en.method_5667().equals(d.owner) || en.method_19538().method_1022(d.stage) > d.radius + 4) continue;
            Fx.add(new PaperStream(en));
        }
    }

    /** Jackpot: confetti and a ball rain over the stage, a circle of rainbow pillars and two wide ground rings. */
    public static void jackpotBurst(DomainView d) {
        // Confetti starts 24 above the stage with 500 pieces. BallRain spawns 700 balls, ramped
        // over its first 50 ticks.
        Fx.add(new Confetti(d.stage.method_1031(0, 24, 0), 500));
        Fx.add(new BallRain(d.stage, 700));
        for (int i = 0; i < 8; i++) {
            // Eight pillars stand at 45-degree steps on a circle of radius 18 around the stage,
            // each with rainbow hue i / 8.
            double a = i * Math.PI / 4;
            Fx.pillar(d.stage.method_1031(Math.cos(a) * 18, 0, Math.sin(a) * 18), 3f, 60f, Fx.rainbow(i / 8.0), 60);
        }
        Fx.ring(d.stage.method_1031(0, 0.05, 0), 0xFFD23A, 2f, 60f, 30, false);
        Fx.ring(d.stage.method_1031(0, 0.05, 0), 0xFF3FA4, 1f, 45f, 36, false);
    }

    /**
     * A tick-only effect that spawns 3 homing paper particles per tick around target for its first
     * 30 ticks. render is empty, so all of its visuals come from those particles.
     */
    @Environment(EnvType.CLIENT) public static final class PaperStream implements Fx.Effect {
        public final class_1297 target; public int age;
        public PaperStream(class_1297 t) { target = t; }

        public boolean tick() {
            // The stream ends at once when target.method_31481() is true, whatever its age.
            if (target.method_31481()) return false;
            if (age < 30) for (int i = 0; i < 3; i++) {
                QuateroParticle.spawn("paper", target.method_19538()
                                .method_1031(R.method_43059() * 5, target.method_17682() + R.method_43058() * 4, R.method_43059() * 5),
                                new class_243(R.method_43059() * 0.1, 0.05, R.method_43059() * 0.1), 26)
                        .size(0.32f, 0.12f).spin(0.25f).home(target, new class_243(0, target.method_17682() * 0.85, 0))
                        .drag(0.82f).fade(0.1f, 0.9f);
            }
            // age counts tick calls. Spawning stops at age 30 and tick returns false on the 32nd
            // call.
            return ++age < 32;
        }
        public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {}
    }

    @Environment(EnvType.CLIENT) public static final class Confetti implements Fx.Effect {
        /**
         * Parallel arrays indexed 0..n-1, one slot per piece: position, velocity, rotation angle,
         * spin rate, sway phase, and col, which picks one of four texture strips.
         */
        public final double[] px, py, pz, vx, vy, vz, ang, spin, phase; public final int[] col; public final int n; public int age;

        public Confetti(class_243 o, int n) {
            this.n = n; px = new double[n]; py = new double[n]; pz = new double[n]; vx = new double[n];
            vy = new double[n]; vz = new double[n]; ang = new double[n]; spin = new double[n];
            phase = new double[n]; col = new int[n];
            for (int i = 0; i < n; i++) {
                // Every piece starts at the origin o with a random horizontal heading a and speed
                // s, plus an upward vy of 0.2 and a random term.
                double a = R.method_43058() * Math.PI * 2, s = R.method_43058() * 1.4;
                px[i] = o.field_1352; py[i] = o.field_1351; pz[i] = o.field_1350;
                vx[i] = Math.cos(a) * s; vz[i] = Math.sin(a) * s; vy[i] = 0.2 + R.method_43058() * 0.9;
                ang[i] = R.method_43058() * 6.28; spin[i] = (R.method_43058() - 0.5) * 0.6; phase[i] = R.method_43058() * 6.28;
                col[i] = R.method_43048(4);
            }
        }

        public boolean tick() {
            for (int i = 0; i < n; i++) {
                // Horizontal speed decays by 0.9 per tick. vy decays by 0.9 and loses 0.02,
                // floored at -0.12: 0.5 becomes 0.43, while -0.12 would become -0.128 and is held
                // at -0.12.
                vx[i] *= 0.9; vz[i] *= 0.9; vy[i] = vy[i] * 0.9 - 0.02; if (vy[i] < -0.12) vy[i] = -0.12;
                // x also sways with a sine of age * 0.2 plus the piece's phase, amplitude 0.04.
                px[i] += vx[i] + Math.sin(age * 0.2 + phase[i]) * 0.04; py[i] += vy[i]; pz[i] += vz[i];
                ang[i] += spin[i];
            }
            // The lifetime is a fixed 200 ticks, regardless of where the pieces are.
            return ++age < 200;
        }

        public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
            // Alpha stays 1 until age 150 and ramps down over ages 150 to 200.
            float fade = (float) (1 - Easing.prog(age, 150, 200));
            class_287 buf = Draw.begin(Shaders.GLOW, Fx.CONFETTI, Draw.Blend.ALPHA, true, false);
            for (int i = 0; i < n; i++) {
                ms.method_22903();
                // Positions are made camera-relative, and only y is advanced by vy * td between
                // ticks.
                ms.method_22904(px[i] - cp.field_1352, py[i] + vy[i] * td - cp.field_1351, pz[i] - cp.field_1350);
                // Each piece is rotated about all three axes from its own angle and phase, so
                // pieces tumble independently.
                ms.method_22907(new org.joml.Quaternionf().rotateXYZ((float) ang[i], (float) (ang[i] * 0.7 + phase[i]), (float) phase[i]));
                org.joml.Matrix4f m = ms.method_23760().method_23761();
                // col[i] / 4 selects a quarter-wide strip of the CONFETTI texture; col 2, for
                // example, gives u from 0.5 to 0.75.
                float u0 = col[i] / 4f, u1 = u0 + 0.25f; int argb = Draw.argb(fade, 0xFFFFFF);
                // The four vertices form a 0.24 by 0.4 quad around the piece's transformed origin.
                Draw.vtx(buf, m, -0.12f, -0.2f, 0, u0, 1, argb); Draw.vtx(buf, m, 0.12f, -0.2f, 0, u1, 1, argb);
                Draw.vtx(buf, m, 0.12f, 0.2f, 0, u1, 0, argb); Draw.vtx(buf, m, -0.12f, 0.2f, 0, u0, 0, argb);
                ms.method_22909();
            }
            Draw.end();
        }
    }

    @Environment(EnvType.CLIENT) public static final class BallRain implements Fx.Effect {
        /**
         * Each ball's double array holds b[0..2] position, b[3..5] velocity, b[6] a frame counter
         * and b[7] a bounce count.
         */
        public final class_243 stage; public final int total; public final java.util.List<double[]> balls = new java.util.ArrayList<>(); // x,y,z,vx,vy,vz,frame,bounces
        public int age, spawned;

        public BallRain(class_243 stage, int total) { this.stage = stage; this.total = total; }

        public boolean tick() {
            // ramp spawning up over the first 50 ticks
            int target = Math.min(total, (int) (total * Easing.prog(age, 0, 50)));
            // The spawn target ramps with Easing.prog over ages 0 to 50; for example, total 700 at
            // progress 0.5 allows 350, and the loop adds only the shortfall from spawned.
            while (spawned < target) {
                // The start point lies at distance sqrt(draw) * 22 from the stage centre, 26 plus
                // a random 8-scaled term above it, with a downward vy of -0.3 minus a random term.
                double a = R.method_43058() * Math.PI * 2, r = Math.sqrt(R.method_43058()) * 22;
                balls.add(new double[] { stage.field_1352 + Math.cos(a) * r, stage.field_1351 + 26 + R.method_43058() * 8,
                        stage.field_1350 + Math.sin(a) * r, R.method_43059() * 0.03, -0.3 - R.method_43058() * 0.3,
                        R.method_43059() * 0.03, R.method_43048(8), 0 });
                spawned++;
            }
            for (var it = balls.iterator(); it.hasNext();) {
                double[] b = it.next();
                // Gravity of 0.05 is applied to vy before the position moves.
                b[4] -= 0.05; b[0] += b[3]; b[1] += b[4]; b[2] += b[5];
                // Below the floor at stage y + 0.12, the ball is clamped to it and vy reverses at
                // 45%, so a ball falling at -0.6 leaves at 0.27. The horizontal velocity gets a
                // random kick and the bounce count rises.
                if (b[1] < stage.field_1351 + 0.12) { b[1] = stage.field_1351 + 0.12; b[4] = -b[4] * 0.45;
                    b[3] += R.method_43059() * 0.05; b[5] += R.method_43059() * 0.05; b[7]++; }
                // The frame counter advances by horizontal speed times 8 plus 0.3, so a ball with
                // no horizontal speed still animates.
                b[6] += Math.hypot(b[3], b[5]) * 8 + 0.3;
                // The fifth bounce takes the count to 5, which is above 4, so the ball is removed.
                if (b[7] > 4) it.remove(); // gone after more than four bounces
            }
            // The effect lives for at least 160 ticks, then continues until the last ball has been
            // removed.
            return ++age < 160 || !balls.isEmpty();
        }

        public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
            // Draw.begin here passes true as its final flag, where Confetti passes false.
            class_287 buf = Draw.begin(Shaders.GLOW, Fx.BALL, Draw.Blend.ALPHA, true, true);
            for (double[] b : balls) {
                // frameU picks one of 8 frames from the counter, and u1 = u0 + 0.125 spans exactly
                // one frame.
                float u0 = Draw.frameU((int) b[6], 8);
                // As in Confetti, the position is camera-relative and only y is advanced by the
                // partial tick td.
                Draw.billboard(buf, ms, cam, new class_243(b[0] - cp.field_1352, b[1] + b[4] * td - cp.field_1351, b[2] - cp.field_1350),
                        0.24f, 0.24f, 0, u0, 0, u0 + 0.125f, 1, 0xFFFFFFFF);
            }
            Draw.end();
        }
    }
}

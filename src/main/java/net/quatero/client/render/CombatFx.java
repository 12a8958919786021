/*
 * Turns one hit event into client-side visuals. impact picks a strike axis and a contact point
 * from the target and source, then, by kind, freezes their animations, queues shake, flash, shock
 * or FOV kicks, and adds effect objects and particles. Each nested effect implements Fx.Effect:
 * tick advances it and returns false when it should be dropped, and render draws it relative to
 * the camera by subtracting the eye position. impact writes the static stamps bfAt, justAt, tiltAt
 * and tiltDir, which camera and beforePost read on later frames. ghostAlpha and ghostRgb carry an
 * afterimage's tint only while that afterimage draws.
 */
package net.quatero.client.render;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.ui.Theme;
import net.quatero.jujutsu.GroundSnap;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_7833;
import net.minecraft.class_898;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Combat and ability impact effects, spawned client-side per hit event: freeze frames,
    bursts, rings, streaks, sparks, screen shake and the supporting films. */
@Environment(EnvType.CLIENT)
public final class CombatFx {
    private CombatFx() {}

    /**
     * A single random source supplies every jitter in the class, from spark velocities to bolt
     * shapes and burst rotations.
     */
    private static final class_5819 rnd = class_5819.method_43047();

    static final class_2960 BURST = Draw.tex("fx/impact_burst");

    /**
     * Colours are packed 0xRRGGBB with no alpha; draws add alpha through Draw.argb, and particle
     * color calls take two of them.
     */
    public static final int BF_CORE = 0x050506;
    public static final int BF_RED = 0xE0142D;
    public static final int BF_HOT = 0xFF3B4A;
    public static final int BF_DEEP = 0x3A0508;
    public static final int BF_SPARK = 0xFFD0D0;
    public static final int PARRY_GOLD = 0xFFD23A;
    public static final int JUST_CYAN = 0x3DF0DC;

    /**
     * These start far in the past, so the windows that camera and beforePost check (8, 2 and 9
     * ticks after the stamp) stay closed until a matching hit writes the current time.
     */
    private static double bfAt = -100, justAt = -100, tiltAt = -100;
    /**
     * Holds -1, 0 or 1 from Math.signum; a zero makes camera apply no roll at all.
     */
    private static float tiltDir;
    /** Alpha for the afterimage currently being re-rendered; zero outside that draw. */
    public static float ghostAlpha;

    /** Entry point — called once per hit. */
    public static void impact(class_1297 target, int kind, class_1297 source, float power, String gfx) {
        // impact adds nothing when there is no target or method_1551 has no field_1687. nearMe
        // limits shake, shock and flash to hits where the camera entity is the target or the
        // source.
        class_310 mc = class_310.method_1551();
        if (target == null || mc.field_1687 == null) return;
        Theme t = Theme.of(gfx);
        class_1297 me = mc.method_1560();
        boolean nearMe = target == me || source == me;
        // The strike axis n is the flattened direction from source to target, or the target's look
        // when there is no distinct source. flat keeps it a unit vector even when both entities
        // stand on the same spot.
        class_243 n = source != null && source != target
                ? flat(target.method_19538().method_1020(source.method_19538())) : look(target);
        // Contact point: the strike axis meeting the torso, nudged out of the body a touch.
        class_243 at = target.method_19538().method_1031(0, target.method_17682() * 0.62, 0)
                .method_1020(n.method_1021(target.method_17681() * 0.55));
        // Because n points from source to target, subtracting it moves the contact point onto the
        // attacker's side. For a target 1.8 tall and 0.6 wide, the point sits 1.116 above the feet
        // and 0.33 toward the source. Kinds outside 0 to 7 fall to the empty default and draw
        // nothing.
        switch (kind) {
            // Kinds 0 and 1 use the same recipe at two scales. Kind 0 has a 2-tick freeze, a 0.25
            // shake, one ring, 8 streaks and 8 sparks. Kind 1 has a 4-tick freeze, a 0.6 shake,
            // two rings, 12 streaks and 16 sparks, and it also adds a screen shock plus a floor
            // ring with dust.
            case 0 -> {
                stop(target, source, 2);
                if (nearMe) PostFx.shake(0.25f, 3);
                Fx.add(new Burst(at, t.accent(), 0.8f, 5));
                Fx.add(new ImpactRing(at, n, t.accent2(), 0.15f, 0.9f, 0.09f, 6));
                Fx.add(new Streaks(at, n, t.accent(), 8, 1f, 5));
                sparks(at, n, 0xFFFFFF, t.accent(), 8, 0.3);
            }
            case 1 -> {
                stop(target, source, 4);
                if (nearMe) {
                    PostFx.shake(0.6f, 6);
                    shockAt(at, 0.5f, 10);
                }
                Fx.add(new Burst(at, t.accent(), 1.5f, 7));
                Fx.add(new ImpactRing(at, n, t.accent2(), 0.2f, 1.6f, 0.14f, 9));
                Fx.add(new ImpactRing(at, n, t.accent(), 0.1f, 2.4f, 0.07f, 12));
                Fx.add(new Streaks(at, n, t.accent(), 12, 1.6f, 7));
                heavyFloor(target.method_19538(), t.accent2());
                sparks(at, n, 0xFFFFFF, t.accent(), 16, 0.45);
            }
            case 2 -> blackFlash(target, source, at, n, nearMe);
            // Film skips drawing on the camera entity when method_31034 reports true, so for the
            // target's own view in that mode a brief tinted flash stands in for the card.
            case 3 -> {
                stop(target, source, 1);
                if (nearMe) PostFx.shake(0.3f, 3);
                if (target == me && mc.field_1690.method_31044().method_31034())
                    PostFx.flash(t.accent(), 0.12f, 4);
                Fx.add(new Film(target, filmDir(target, source), t.accent(), 9, false));
                sparks(at, n.method_22882(), 0xFFFFFF, t.accent(), 6, 0.25);
            }
            case 4 -> {
                stop(target, source, 3);
                if (nearMe) PostFx.shake(0.9f, 8);
                class_243 d = filmDir(target, source);
                Fx.add(new Film(target, d, t.accent(), 6, true));
                class_243 pt = filmCentre(target, d);
                // shards blown off the shattered film
                for (int i = 0; i < 26; i++) {
                    // Each shard moves mainly along d, toward the source, at 0.15 to 0.35 per
                    // tick, with gaussian scatter and a 0.06 upward bias. Shards spawn within a
                    // gaussian cloud around the card centre and live 14 to 23 ticks.
                    class_243 v = d.method_1021(0.15 + rnd.method_43058() * 0.2)
                            .method_1031(rnd.method_43059() * 0.18, rnd.method_43059() * 0.14 + 0.06,
                                    rnd.method_43059() * 0.18);
                    QuateroParticle.spawn("shard",
                            pt.method_1031(rnd.method_43059() * 0.35, rnd.method_43059() * 0.35,
                                    rnd.method_43059() * 0.35), v, 14 + rnd.method_43048(10)).glow()
                            .size(0.22f, 0.04f).spin(0.5f).drag(0.9f).gravity(0.02f)
                            .color(0xFFFFFF, t.accent());
                }
                Fx.add(new Burst(pt, 0xFFFFFF, 1.4f, 5));
            }
            // Everything in this kind is centred on the film point, not on at. filmDir is called
            // three times and returns the same unit vector for the same pair each time.
            case 5 -> {
                stop(target, source, 5);
                if (nearMe) {
                    PostFx.shake(0.5f, 5);
                    PostFx.flash(0xFFF6C9, 0.25f, 4);
                }
                class_243 pt = filmCentre(target, filmDir(target, source));
                Fx.add(new Cross(pt, 7));
                Fx.add(new Burst(pt, PARRY_GOLD, 1.2f, 6));
                Fx.add(new ImpactRing(pt, filmDir(target, source), PARRY_GOLD, 0.1f, 1.6f, 0.1f, 9));
                sparks(pt, filmDir(target, source), 0xFFFFFF, PARRY_GOLD, 16, 0.4);
            }
            case 6 -> {
                // Only the camera entity's own hit stamps justAt and kicks the FOV. The ring and
                // the cyan afterimage appear for every viewer. justRing receives both the feet and
                // a mid-body point, so it can fall back to a ring around the body.
                if (target == me) {
                    justAt = ClientState.now();
                    PostFx.kickFov(0.08f, 2, 7);
                }
                justRing(target.method_19538(), target.method_19538().method_1031(0, target.method_17682() * 0.5, 0));
                Fx.add(new Afterimage((class_1309) target, JUST_CYAN, 0.45f, 8));
            }
            case 7 -> {
                // Only living targets get the afterimage trail; the dust at the feet appears for
                // any target that stands over found ground.
                if (target instanceof class_1309 lt) Fx.add(new Trail(lt, t.accent()));
                dust(target.method_19538(), 6, 0.8);
                if (target == me) {
                    // roll the camera away from the sideways component of the motion
                    tiltDir = (float) -Math.signum(target.method_18798()
                            .method_1026(new class_243(-look(target).field_1350, 0, look(target).field_1352)));
                    tiltAt = ClientState.now();
                }
            }
            default -> {}
        }
    }

    private static void stop(class_1297 t, class_1297 s, int ticks) {
        // Both sides of the hit freeze for the same number of ticks, keyed by method_5628, so the
        // attacker pauses along with the victim. A null source freezes only the target. Across the
        // kinds the freeze runs from 1 to 7 ticks.
        Anim.freeze(t.method_5628(), ticks);
        if (s != null) Anim.freeze(s.method_5628(), ticks);
    }

    private static void blackFlash(class_1297 t, class_1297 s, class_243 at, class_243 n, boolean nearMe) {
        class_310 mc = class_310.method_1551();
        stop(t, s, 7);
        // The black_flash animation plays only on the source; with no source, only the freeze,
        // visuals and shake remain.
        if (s != null) Anim.play(s.method_5628(), "combat:black_flash", 0, "");
        // A hit involving the camera entity stamps bfAt, which opens beforePost's 2-tick red
        // grade, and gets the strongest shake. Other viewers get only a weaker shake, and only
        // while method_5858 to the target is below 64.
        if (nearMe) {
            bfAt = ClientState.now();
            PostFx.shake(1.2f, 10);
            shockAt(at, 1f, 16);
            PostFx.kickFov(0.12f, 2, 6);
        } else if (mc.method_1560() != null && mc.method_1560().method_5858(t) < 64) {
            PostFx.shake(0.5f, 6); // "someone nearby landed one"
        }
        // The dark ring is switched to alpha blending by alpha(), because adding a near-black
        // colour additively would leave the frame almost unchanged. The red ring, drawn
        // additively, frames it.
        Fx.add(new Bolts(at, n, 8, 10), true);
        Fx.add(new Orb(at, 8), true);
        Fx.add(new Crackle(t, 26));
        Fx.add(new ImpactRing(at, n, BF_RED, 0.2f, 3.0f, 0.2f, 12));
        Fx.add(new ImpactRing(at, n, BF_CORE, 0.2f, 2.2f, 0.12f, 10).alpha());
        blackFlashFloor(t.method_19538());
        sparks(at, n, BF_SPARK, BF_RED, 24, 0.55);
        // Ten dark puffs drift upward at 0.03 to 0.06 per tick and live 26 to 37 ticks, so smoke
        // lingers after the 8 to 12 tick flash pieces are gone.
        for (int i = 0; i < 10; i++)
            QuateroParticle.spawn("smoke",
            at.method_1031(rnd.method_43059() * 0.3, rnd.method_43059() * 0.3, rnd.method_43059() * 0.3),
            new class_243(rnd.method_43059() * 0.03, 0.03 + rnd.method_43058() * 0.03, rnd.method_43059() * 0.03),
            26 + rnd.method_43048(12)).size(0.35f, 0.9f).color(BF_DEEP, 0x140304).alpha(0.7f);
    }

    // ═══ GROUND-ANCHORED EFFECTS ═════════════════════════════════════════════════════════

    /** Projects the epicentre to the screen and sets a screen shock there (centre if off-screen). */
    private static void shockAt(class_243 at, float power, int ticks) {
        // When project returns null, the shock falls back to 0.5, 0.5, the middle of the screen in
        // the same units project would have given.
        float[] sx = net.quatero.client.render.Fx.project(at);
        PostFx.shock(sx == null ? 0.5f : sx[0], sx == null ? 0.5f : sx[1], power, ticks);
    }

    /** Lay a ring on the ground under {@code feet}. Returns whether a ground was found. */
    static boolean floorRing(class_243 feet, int argb, float r0, float r1, float stroke, int ticks, String kind) {
        // The ground search reaches 2.5 from feet. A false return tells the caller that no ring
        // was laid, and heavyFloor and justRing use it to choose what else to draw. The axis
        // points straight up so the ring lies flat, and ground(kind) routes its render through
        // renderGround and keys the audit marks.
        class_243 at = GroundFx.ground(feet, 2.5);
        if (at == null) return false;
        Fx.add(new ImpactRing(at, new class_243(0, 1, 0), argb, r0, r1, stroke, ticks).ground(kind));
        return true;
    }

    /** Wide floor ring plus dust for heavy hits. */
    static void heavyFloor(class_243 at, int col) {
        // Dust follows only when the ring found a floor; dust then repeats the same 2.5 search on
        // its own.
        if (floorRing(at, col, 0.3f, 3.0f, 0.16f, 14, "combat.finisher")) {
            dust(at, 16, 3.0);
        }
    }

    /** Black Flash's wider red floor marking. */
    static void blackFlashFloor(class_243 at) {
        // The result of floorRing is dropped here, so over empty space the Black Flash gets no
        // floor marking and no substitute.
        floorRing(at, BF_RED, 0.5f, 4.0f, 0.2f, 16, "combat.blackflash");
    }

    /** Cyan ring on the floor, or around the body when there is no floor. */
    static void justRing(class_243 at, class_243 eye) {
        // With no floor within reach, a free-standing ring appears at the mid-body point instead,
        // so this kind still shows a ring in mid-air.
        if (floorRing(at, JUST_CYAN, 0.4f, 2.2f, 0.1f, 10, "combat.just")) return;
        Fx.burstRing3d(eye, JUST_CYAN, 0.3f, 1.5f, 8, true);
    }

    /** Fires the ground effects at a world point for visual review. */
    public static void probe(class_243 at) {
        // Runs every ground effect at one spot so their radii and timings can be compared side by
        // side. The colour passed to heavyFloor has the same value as JUST_CYAN.
        heavyFloor(at, 0x3DF0DC);
        blackFlashFloor(at);
        justRing(at, at.method_1031(0, 0.9, 0));
        dust(at, 6, 0.8);
    }

    /** Fan of speck sparks along {@code dir}. */
    private static void sparks(class_243 at, class_243 dir, int a, int b, int n, double spread) {
        // Each spark's velocity is dir scaled by 0.4 to 1.4 times spread, plus sideways jitter of
        // 0.6 times spread, vertical jitter of 0.5 times spread and a 0.03 lift. For a spread of
        // 0.3, the forward part runs from 0.12 to 0.42 per tick. Sparks live 5 to 9 ticks.
        for (int i = 0; i < n; i++)
            QuateroParticle.spawn("spark", at,
                    dir.method_1021(spread * (0.4 + rnd.method_43058()))
                            .method_1031(rnd.method_43059() * spread * 0.6, rnd.method_43059() * spread * 0.5 + 0.03,
                                    rnd.method_43059() * spread * 0.6),
                    5 + rnd.method_43048(5)).glow().size(0.18f, 0.03f).drag(0.8f).color(a, b);
    }

    private static void dust(class_243 at, int n, double spread) {
        // Only on a found floor; no dust in mid-air.
        class_243 at0 = GroundFx.ground(at, 2.5);
        // The dust ring is laid at the found floor height, not at the given point, so puffs sit on
        // the surface even when the point is up to 2.5 away from it.
        if (at0 == null) return;
        at = at0;
        for (int i = 0; i < n; i++) {
            // Puffs are spaced evenly around a circle with up to 0.3 rad of jitter; for n of 16
            // that is 22.5 degrees apart. Each starts 0.3 out and 0.1 up and moves outward at 0.08
            // times spread, so a spread of 3.0 gives 0.24 per tick.
            double ang = Math.PI * 2 * i / n + rnd.method_43058() * 0.3;
            class_243 d = new class_243(Math.cos(ang), 0, Math.sin(ang));
            QuateroParticle.spawn("smoke", at.method_1019(d.method_1021(0.3)).method_1031(0, 0.1, 0),
                            d.method_1021(0.08 * spread).method_1031(0, 0.02, 0), 18 + rnd.method_43048(8))
                    .size(0.3f, 0.8f).drag(0.86f).color(0x9A958C, 0x5E5A54).alpha(0.45f);
        }
    }

    // ═══ HELPERS ══════════════════════════════════════════════════════════════════════════

    static class_243 flat(class_243 v) {
        // The middle component is dropped and the rest is normalised. A near-zero result, measured
        // below 1e-6, is replaced by (0,0,1), so callers always get a usable unit direction.
        class_243 f = new class_243(v.field_1352, 0, v.field_1350);
        return f.method_1027() < 1e-6 ? new class_243(0, 0, 1) : f.method_1029();
    }

    static class_243 look(class_1297 e) {
        // The pitch is fixed at 0, so the result is horizontal. Living entities use method_5791
        // and other entities use method_36454.
        return flat(class_243.method_1030(0,
                e instanceof class_1309 l ? l.method_5791() : e.method_36454()));
    }

    static Vector3f vec(class_243 v) {
        // Narrows to floats for Draw.oriented, which takes a Vector3f normal.
        return new Vector3f((float) v.field_1352, (float) v.field_1351, (float) v.field_1350);
    }

    /** Horizontal direction from the victim toward the source, or the victim's look. */
    static class_243 filmDir(class_1297 t, class_1297 s) {
        // Points from the victim toward the source, the reverse of impact's n. That is why kind 3
        // negates n for its sparks.
        return s != null && s != t ? flat(s.method_19538().method_1020(t.method_19538())) : look(t);
    }

    /** Where the film card sits: chest height, pushed out of the body along {@code n}. */
    static class_243 filmCentre(class_1297 t, class_243 n) {
        // The push is half the width plus 0.35. For a width of 0.6 that is 0.65, further out than
        // the contact point's 0.33, so the card floats clear of the body.
        return t.method_19538().method_1031(0, t.method_17682() * 0.62, 0)
                .method_1019(n.method_1021(t.method_17681() * 0.5 + 0.35));
    }

    /** Brief camera roll after a dash hit, over 8 ticks. */
    public static void camera(class_4587 ms, float tickDelta) {
        // Age is in ticks, interpolated through tickDelta. The roll follows a half sine with a
        // peak of 4 degrees. At age 4 it is 4 degrees times tiltDir, and at age 2 it is about 2.83
        // degrees. It returns to zero at age 8, after which the method does nothing.
        double age = ClientState.time(tickDelta) - tiltAt;
        if (age < 0 || age > 8) return;
        ms.method_22907(class_7833.field_40718.rotationDegrees(
                (float) (tiltDir * 4.0f * Math.sin(Math.PI * age / 8))));
    }

    /** Post-processing hooks: red negative grade after a Black Flash and saturation sag after a Just. */
    public static void beforePost(float tickDelta) {
        double now = ClientState.time(tickDelta);
        // negGrade is written on every call, so it drops back to 0 once 2 ticks have passed. grade
        // is only raised through Math.max, so a stronger grade set elsewhere is kept.
        boolean bfActive = now - bfAt >= 0 && now - bfAt < 2;
        PostFx.negGrade = bfActive ? 1 : 0;
        if (bfActive) {
            PostFx.grade = Math.max(PostFx.grade, 0.95f);
            PostFx.gradeRgb = BF_RED;
        }
        double ja = now - justAt;
        // Math.min keeps any lower saturation set elsewhere; for 9 ticks after a Just the cap is
        // 0.2 plus 0.8 times Easing.prog over the window from 3 to 9.
        if (ja >= 0 && ja < 9)
            PostFx.toneSaturation = Math.min(PostFx.toneSaturation, (float)
                    (0.2 + 0.8 * Easing.prog(ja, 3, 9)));
    }

    // ═══ EFFECT TYPES ═════════════════════════════════════════════════════════════════════

    /** Radial flare with a white centre at the contact point. */
    @Environment(EnvType.CLIENT)
    static final class Burst implements Fx.Effect {
        final class_243 pos;
        final int rgb;
        final int life;
        final float size;
        /**
         * A random start angle between 0 and 6.28 rad keeps stacked bursts from lining up.
         */
        final float rot = rnd.method_43057() * 6.28f;
        int age;

        Burst(class_243 pos, int rgb, float size, int life) {
            this.pos = pos;
            this.rgb = rgb;
            this.size = size;
            this.life = life;
        }

        @Override
        public boolean tick() {
            // age counts ticks, and the effect is dropped once age reaches life, so a burst lives
            // life ticks. Most effects here follow the same pattern.
            return ++age < life;
        }

        @Override
        public void render(class_4587 ms, class_4184 camera, class_243 eye, float tickDelta) {
            double t = (age + tickDelta) / life;
            float k = near(pos, eye);
            // The size pops during the first quarter of the life through outBack with overshoot 2,
            // then shrinks by 0.3 over the life. Once outBack has settled, the factor is 0.6 + 0.6
            // - 0.3 = 0.9 at t of 1. near shrinks close bursts by up to half.
            float s = size * (0.5f + 0.5f * k)
                    * (float) (0.6 + 0.6 * Easing.outBack(Math.min(1, t * 4), 2) - 0.3 * t);
            float a = (float) Easing.life(t, 0.02, 0.35) * k;
            class_287 vc = Draw.glow(BURST, Draw.Blend.ADD, false);
            // A tinted full-size flare turns 0.6 rad over the life, and a white core at 45 percent
            // size turns the opposite way, giving the white centre.
            Draw.billboard(vc, ms, camera, pos.method_1020(eye), s, s,
                    rot + (float) t * 0.6f, 0, 0, 1, 1, Draw.argb(a, rgb));
            Draw.billboard(vc, ms, camera, pos.method_1020(eye), s * 0.45f, s * 0.45f,
                    -rot, 0, 0, 1, 1, Draw.argb(a, 0xFFFFFF));
            Draw.end();
        }
    }

    /** Speed streaks fanning away from the contact on the plane perpendicular to the strike. */
    @Environment(EnvType.CLIENT)
    static final class Streaks implements Fx.Effect {
        /**
         * a1 and a2 span the plane perpendicular to the strike, and each streak lies at its own
         * angle in that plane with its own length factor.
         */
        final class_243 pos, a1, a2, d;
        final int rgb, n, life;
        final float reach;
        final float[] ang, len;
        int age;

        Streaks(class_243 pos, class_243 dir, int rgb, int n, float reach, int life) {
            this.pos = pos;
            this.rgb = rgb;
            this.n = n;
            this.reach = reach;
            this.life = life;
            this.d = dir.method_1029();
            // The cross product with straight up collapses when d is nearly vertical, so (1,0,0)
            // serves as the first axis in that case. The same fallback appears in ImpactRing,
            // Bolts and bolt.
            a1 = Math.abs(d.field_1351) > 0.9 ? new class_243(1, 0, 0)
                    : d.method_1036(new class_243(0, 1, 0)).method_1029();
            a2 = d.method_1036(a1).method_1029();
            ang = new float[n];
            len = new float[n];
            for (int i = 0; i < n; i++) {
                // Streak i sits in slot i with up to 0.6 of a slot of jitter. Length factors run
                // from 0.6 to 1.2.
                ang[i] = (float) (Math.PI * 2 * (i + rnd.method_43057() * 0.6) / n);
                len[i] = 0.6f + rnd.method_43057() * 0.6f;
            }
        }

        @Override
        public boolean tick() {
            return ++age < life;
        }

        @Override
        public void render(class_4587 ms, class_4184 camera, class_243 eye, float tickDelta) {
            double t = (age + tickDelta) / life;
            // The face term is floored at 0.35, so streaks seen edge-on to the strike stay partly
            // visible, unlike rings.
            float sa = (float) Easing.life(t, 0.02, 0.4) * near(pos, eye)
                    * (0.35f + 0.65f * face(pos, d, eye));
            class_287 vc = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
            Matrix4f pose = ms.method_23760().method_23761();
            for (int i = 0; i < n; i++) {
                class_243 u = a1.method_1021(Math.cos(ang[i])).method_1019(a2.method_1021(Math.sin(ang[i])));
                // The tail r0 runs from 0.15 to 0.85 of reach, and the tip runs from 0.4 to 1.3
                // times the length factor. Once both easings reach 1, a streak with a length
                // factor of 0.6 has its tip at 0.78 and its tail at 0.85, so it is skipped; one
                // with 1.2 still spans 0.85 to 1.56.
                double r0 = reach * (0.15 + 0.7 * Easing.outCubic(t)), r1 = reach * len[i] * (0.4 + 0.9 * Easing.outQuint(t));
                if (r1 <= r0) continue; // tail has caught up with the tip
                Draw.ribbon(vc, pose, List.of(pos.method_1019(u.method_1021(r0)).method_1020(eye),
                        pos.method_1019(u.method_1021(r1)).method_1020(eye)), 0.06f * reach, 0.8f, false,
                        Draw.argb(sa, rgb));
            }
            Draw.end();
        }
    }

    /** Proximity fade so nothing full-brightness fills the view up close. */
    static float near(class_243 p, class_243 eye) {
        return (float) class_3532.method_15350((p.method_1022(eye) - 0.7) / 1.3, 0.15, 1);
    }

    /** View-dependence — fades a ring seen edge-on, full when seen face-on. */
    static float face(class_243 p, class_243 dir, class_243 eye) {
        class_243 dd = p.method_1020(eye);
        double m = dd.method_1033();
        if (m < 1e-4) return 1;
        return (float) Easing.prog(Math.abs(dd.method_1026(dir) / m), 0.12, 0.55);
    }

    /** Number of impact ring draws so far. */
    public static int impactRingFrames() { return ImpactRing.frames; }

    @Environment(EnvType.CLIENT)
    static final class ImpactRing implements Fx.Effect {
        final class_243 pos, a1, a2, n;
        final int rgb, life;
        final float r0, r1, w;
        /**
         * Additive blending by default; alpha() switches it to alpha blending and also drops the
         * white inner pass.
         */
        boolean add = true;
        int age;
        String gfx; // non-null → render() drapes the ring on terrain, keyed for audit marks
        /**
         * Height added above the sampled floor so the draped ring does not sink into the terrain.
         */
        static final double RISE = 0.065;
        /**
         * A single count shared by every ring instance; it is only incremented in render, once the
         * strength passes the 0.01 cut.
         */
        public static int frames;

        ImpactRing(class_243 pos, class_243 dir, int rgb, float r0, float r1, float w, int life) {
            this.pos = pos;
            this.rgb = rgb;
            this.r0 = r0;
            this.r1 = r1;
            this.w = w;
            this.life = life;
            // The axis is normalised here, so callers may pass any non-zero direction. a1 and a2
            // then give the ring its circle.
            n = dir.method_1029();
            // basis on the plane
            a1 = Math.abs(n.field_1351) > 0.9 ? new class_243(1, 0, 0)
                    : n.method_1036(new class_243(0, 1, 0)).method_1029();
            a2 = n.method_1036(a1).method_1029();
        }

        ImpactRing alpha() { add = false; return this; }
        /** Key the ring as a ground ring. */
        ImpactRing ground(String key) { gfx = key; return this; }

        @Override
        public boolean tick() {
            return ++age < life;
        }

        /** Drapes the ring on the terrain, split into strips wherever the ground is missing
            or steps by more than 0.6. */
        private void renderGround(class_4587 ms, class_243 eye, float rr, double t, float sc) {
            // Samples run from 0 to 40, giving 41 points, and the last one repeats the first,
            // which closes the loop on flat ground. A missing sample or a jump of more than 0.6
            // ends the current strip. For example, if samples 10 to 12 have no ground, one strip
            // ends at 9 and the next starts at 13. After a missing sample prevY is NaN, so the
            // next found sample never counts as a step.
            List<List<class_243>> strips = new ArrayList<>();
            List<class_243> cur = new ArrayList<>(41);
            double prevY = Double.NaN;
            boolean audits = GroundSnap.Audit.on;
            for (int i = 0; i <= 40; i++) {
                double ang = Math.PI * 2 * i / 40;
                double cx = pos.field_1352 + Math.cos(ang) * rr, cz = pos.field_1350 + Math.sin(ang) * rr;
                double fy = GroundFx.y(GroundFx.NEAR, cx, pos.field_1351, cz);
                boolean brk = Double.isNaN(fy) || (!Double.isNaN(prevY) && Math.abs(fy - prevY) > 0.6);
                if (brk) { // no ground or a step: close the current strip
                    // Strips with fewer than 2 points cannot form a ribbon and are dropped.
                    if (cur.size() >= 2) strips.add(cur);
                    cur = new ArrayList<>(41);
                }
                prevY = fy;
                if (Double.isNaN(fy)) continue;
                cur.add(new class_243(cx - eye.field_1352,
                        fy + RISE + GroundFx.lift(eye, cx, cz) - 0.015 - eye.field_1351, cz - eye.field_1350));
                if (audits && i < 40) { // the closing sample repeats sample 0, so it is not marked again
                    double c = GroundFx.NEAR.cell;
                    // Marks go at the centre of the grid cell that holds the sample. With a cell
                    // of 1, cx of 3.7 marks at 3.5.
                    GroundFx.mark(gfx, (Math.floor(cx / c) + 0.5) * c, fy,
                            (Math.floor(cz / c) + 0.5) * c);
                }
            }
            if (cur.size() >= 2) strips.add(cur);
            if (strips.isEmpty()) return;
            class_287 vc = Draw.glow(Draw.LINE, add ? Draw.Blend.ADD : Draw.Blend.ALPHA, true);
            // The stroke narrows from 1.2 to 0.4 times w over the life, as in the free-standing
            // ring.
            float tw = w * (float) (1.2 - 0.8 * t);
            Matrix4f pose = ms.method_23760().method_23761();
            for (List<class_243> s : strips) {
                // Strips are drawn open (false), unlike the closed 40-point circle, because a gap
                // in the ground must stay a gap.
                Draw.ribbon(vc, pose, s, tw, 0, false, Draw.argb(sc * (add ? 0.9 : 0.8), rgb));
                if (add) Draw.ribbon(vc, pose, s, tw * 0.35f, 0, false, Draw.argb(sc, 0xFFFFFF));
            }
            Draw.end();
        }

        @Override
        public void render(class_4587 ms, class_4184 camera, class_243 eye, float tickDelta) {
            double t = (age + tickDelta) / life;
            // The radius eases out from r0 to r1. The strength combines the life fade, the near
            // fade and the face term, so a floor ring seen from straight above shows fully.
            float r = (float) (r0 + (r1 - r0) * Easing.outQuint(t));
            float sc = (float) Easing.life(t, 0.03, 0.3) * near(pos, eye) * face(pos, n, eye);
            if (sc <= 0.01f) return;
            frames++;

            // Ground-keyed rings return here, so they are never drawn on the free-standing plane.
            if (gfx != null) { renderGround(ms, eye, r, t, sc); return; }

            // 40 points with the ribbon's closed flag joining the last to the first.
            final int seg = 40;
            List<class_243> pts = new ArrayList<>(seg);
            for (int i = 0; i < seg; i++) {
                double ang = Math.PI * 2 * i / seg;
                pts.add(pos.method_1019(a1.method_1021(Math.cos(ang) * r))
                        .method_1019(a2.method_1021(Math.sin(ang) * r)).method_1020(eye));
            }
            class_287 vc = Draw.glow(Draw.LINE, add ? Draw.Blend.ADD : Draw.Blend.ALPHA, true);
            float tw = w * (float) (1.2 - 0.8 * t);
            Draw.ribbon(vc, ms.method_23760().method_23761(), pts, tw, 0, true, Draw.argb(sc * (add ? 0.9 : 0.8), rgb));
            if (add) Draw.ribbon(vc, ms.method_23760().method_23761(), pts, tw * 0.35f, 0, true, Draw.argb(sc, 0xFFFFFF));
            Draw.end();
        }
    }

    /** A cluster of jagged bolts: red additive glow over a dark core line. */
    @Environment(EnvType.CLIENT)
    static final class Bolts implements Fx.Effect {
        final class_243 o, n;
        /**
         * n1 holds the count of main bolts; shape also holds their forks.
         */
        final int life, n1;
        final class_243[] dir;
        final float[] len;
        final List<List<class_243>> shape = new ArrayList<>();
        int age;

        Bolts(class_243 o, class_243 n, int count, int life) {
            this.o = o;
            this.n = n.method_1029();
            this.n1 = count;
            this.life = life;
            dir = new class_243[count];
            len = new float[count];
            class_243 a1 = Math.abs(n.field_1351) > 0.9 ? new class_243(1, 0, 0)
                    : n.method_1036(new class_243(0, 1, 0)).method_1029();
            class_243 a2 = n.method_1036(a1).method_1029();
            for (int i = 0; i < count; i++) {
                // Each bolt takes a slot around the axis with up to half a slot of jitter, tilts
                // forward by 0.35 to 0.85 along n, and is normalised; its length runs from 1.3 to
                // 3.2.
                double ang = Math.PI * 2 * (i + rnd.method_43058() * 0.5) / count;
                dir[i] = a1.method_1021(Math.cos(ang)).method_1019(a2.method_1021(Math.sin(ang)))
                        .method_1019(n.method_1021(0.35 + rnd.method_43058() * 0.5)).method_1029();
                len[i] = 1.3f + rnd.method_43057() * 1.9f;
            }
            reshape();
        }

        void reshape() {
            shape.clear();
            for (int i = 0; i < n1; i++) {
                // Eleven segments give 12 points. Forks start at index 3 to 7, away from both
                // ends. Each main bolt gets one or two forks, 0.3 to 0.55 of its length.
                List<class_243> pts = bolt(o, dir[i], len[i], 11, 0.2);
                shape.add(pts);
                // a little forking keeps it from reading as a cone
                for (int j = 0; j < 1 + rnd.method_43048(2); j++) {
                    class_243 mid = pts.get(3 + rnd.method_43048(5));
                    class_243 d2 = dir[i].method_1031(rnd.method_43059() * 0.8,
                            rnd.method_43059() * 0.8, rnd.method_43059() * 0.8).method_1029();
                    shape.add(bolt(mid, d2, len[i] * (0.3f + rnd.method_43057() * 0.25f), 6, 0.12));
                }
            }
        }

        @Override
        public boolean tick() {
            // Rebuilding the geometry on even ages makes the bolts jump every other tick while
            // their directions and lengths stay fixed.
            if (++age % 2 == 0) reshape(); // flicker every other tick
            return age < life;
        }

        @Override
        public void render(class_4587 ms, class_4184 camera, class_243 eye, float tickDelta) {
            // Alpha falls along inCubic, and odd ages draw at 0.8 brightness to match the
            // reshaping rhythm.
            float a = (float) (1 - Easing.inCubic((age + tickDelta) / life));
            float fl = age % 2 == 0 ? 1 : 0.8f;
            Matrix4f pose = ms.method_23760().method_23761();

            // same geometry for all passes — build it camera-relative once
            List<List<class_243>> rel = new ArrayList<>(shape.size());
            for (List<class_243> line : shape) {
                List<class_243> v = new ArrayList<>(line.size());
                for (class_243 p : line) v.add(p.method_1020(eye));
                rel.add(v);
            }

            // wide red glow
            class_287 add = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
            // The glow width shrinks with a to zero. The dark core keeps a 0.01 minimum, so the
            // black line outlasts the glow. The bright spark pass shows only on ages 0 to 2.
            for (List<class_243> line : rel)
                Draw.ribbon(add, pose, line, 0.26f * a, 0.6f, false, Draw.argb(0.9 * fl, BF_RED));
            Draw.end();
            // dark core line
            class_287 solid = Draw.glow(Draw.LINE, Draw.Blend.ALPHA, true);
            for (List<class_243> line : rel)
                Draw.ribbon(solid, pose, line, 0.09f * a + 0.01f, 0.5f, false,
                        Draw.argb(0.95, BF_CORE));
            Draw.end();
            // bright core on the opening frames only
            if (age < 3) {
                class_287 hot = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
                for (List<class_243> line : rel)
                    Draw.ribbon(hot, pose, line, 0.035f, 0.5f, false, Draw.argb(0.8, BF_SPARK));
                Draw.end();
            }
        }
    }

    /** Jagged polyline from {@code a} toward {@code a + d·len}, as a smoothed random walk. */
    static List<class_243> bolt(class_243 a, class_243 d, double len, int segs, double jag) {
        // n1 and n2 span the plane across d, and the random offsets move only within that plane.
        class_243 n1 = Math.abs(d.field_1351) > 0.9 ? new class_243(1, 0, 0)
                : d.method_1036(new class_243(0, 1, 0)).method_1029();
        class_243 n2 = d.method_1036(n1).method_1029();
        List<class_243> pts = new ArrayList<>(segs + 1);
        pts.add(a);
        class_243 off = class_243.field_1353;
        // Each step halves the previous offset and adds new noise, so the walk stays smooth rather
        // than jumping between independent points.
        for (int i = 1; i <= segs; i++) {
            double t = (double) i / segs;
            // At t of 0.5, k is sin(0.6π) + 0.2, about 1.15. From t of 0.83 onward, k is 0.2, so
            // the noise fades near the tip.
            double k = Math.sin(Math.PI * Math.min(1, t * 1.2)) + 0.2; // jag peaks mid-run
            off = off.method_1021(0.5).method_1019(n1.method_1021(rnd.method_43059() * jag * k))
                    .method_1019(n2.method_1021(rnd.method_43059() * jag * k));
            // The last point still carries its offset, so the tip does not land exactly on a +
            // d·len.
            pts.add(a.method_1019(d.method_1021(len * t)).method_1019(off));
        }
        return pts;
    }

    /** Dark core with a red ring at the contact. */
    @Environment(EnvType.CLIENT)
    static final class Orb implements Fx.Effect {
        final class_243 pos;
        final int life;
        int age;

        Orb(class_243 pos, int life) {
            this.pos = pos;
            this.life = life;
        }

        @Override
        public boolean tick() {
            return ++age < life;
        }

        @Override
        public void render(class_4587 ms, class_4184 camera, class_243 eye, float tickDelta) {
            double t = (age + tickDelta) / life;
            // For the first 30 percent of the life the size grows along outBack with overshoot
            // 2.5. For the rest it shrinks along inCubic. Both pieces equal 1 at the boundary, so
            // the size does not jump there.
            float k = near(pos, eye), s = (float) (1.2 * k
                    * (t < 0.3 ? Easing.outBack(t / 0.3, 2.5) : 1 - Easing.inCubic((t - 0.3) / 0.7)));
            if (s <= 0.01f) return;
            // A red additive ring at 1.2 times size sits behind two near-opaque dark blobs, the
            // outer one at 0.97 alpha and the inner one fully opaque.
            class_287 vc = Draw.glow(Fx.RING, Draw.Blend.ADD, false);
            Draw.billboard(vc, ms, camera, pos.method_1020(eye), s * 1.2f, s * 1.2f, 0, 0, 0, 1, 1,
                    Draw.argb(0.7, BF_RED));
            Draw.end();
            vc = Draw.glow(Draw.BLOB, Draw.Blend.ALPHA, false);
            Draw.billboard(vc, ms, camera, pos.method_1020(eye), s, s, 0, 0, 0, 1, 1,
                    Draw.argb(0.97, BF_CORE));
            Draw.billboard(vc, ms, camera, pos.method_1020(eye), s * 0.7f, s * 0.7f, 0, 0, 0, 1, 1,
                    Draw.argb(1.0, BF_CORE));
            Draw.end();
        }
    }

    /** Short red arcs crackling over the victim's body. */
    @Environment(EnvType.CLIENT)
    static final class Crackle implements Fx.Effect {
        final class_1297 e;
        final int life;
        /**
         * The ttl sits in a one-element int array so the removeIf lambda can decrement it in
         * place.
         */
        final List<Object[]> arcs = new ArrayList<>(); // [points, ttl]
        int age;

        Crackle(class_1297 e, int life) {
            this.e = e;
            this.life = life;
        }

        @Override
        public boolean tick() {
            age++;
            // Every arc loses a tick before new ones spawn, so an arc with a ttl of 2 or 3 draws
            // for 1 or 2 more ticks.
            arcs.removeIf(p -> --((int[]) p[1])[0] <= 0);
            double k = 1 - (double) age / life; // arcs thin out over the lifetime
            // The chance of a new arc falls linearly with age. At age 13 of 26 it is 0.3. No arcs
            // spawn once method_31481 is true.
            if (!e.method_31481() && rnd.method_43058() < 0.6 * k) {
                // Arcs start at a random spot inside the body's box, up to its height, and run 0.3
                // to 0.8 in a random direction.
                class_243 a = e.method_19538().method_1031(
                        rnd.method_43059() * e.method_17681() * 0.6, rnd.method_43058() * e.method_17682(),
                        rnd.method_43059() * e.method_17681() * 0.6);
                class_243 d = new class_243(rnd.method_43059(), rnd.method_43059(), rnd.method_43059()).method_1029();
                arcs.add(new Object[] { bolt(a, d, 0.3 + rnd.method_43058() * 0.5, 5, 0.07),
                        new int[] { 2 + rnd.method_43048(2) } });
            }
            // The effect outlives life until the last arc expires.
            return age < life || !arcs.isEmpty();
        }

        @Override
        public void render(class_4587 ms, class_4184 camera, class_243 eye, float tickDelta) {
            if (arcs.isEmpty()) return;
            Matrix4f pose = ms.method_23760().method_23761();
            class_287 vc = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
            // A red additive glow at 0.1 width is drawn first, then a dark core at 0.035 over it,
            // the same layering as Bolts.
            for (Object[] arc : arcs)
                Draw.ribbon(vc, pose, rel(((List<class_243>) arc[0]), eye), 0.1f, 0.6f, false,
                        Draw.argb(0.85, BF_RED));
            Draw.end();
            vc = Draw.glow(Draw.LINE, Draw.Blend.ALPHA, true);
            for (Object[] arc : arcs)
                Draw.ribbon(vc, pose, rel(((List<class_243>) arc[0]), eye), 0.035f, 0.5f, false,
                        Draw.argb(0.9, BF_CORE));
            Draw.end();
        }
    }

    /**
     * Copies the points relative to the eye; the stored arcs stay in world space because rendering
     * happens on many frames.
     */
    static List<class_243> rel(List<class_243> pts, class_243 eye) {
        List<class_243> v = new ArrayList<>(pts.size());
        for (class_243 p : pts) v.add(p.method_1020(eye));
        return v;
    }

    /** A card oriented along the strike in front of the entity, with expanding rings;
        the shatter variant swells and draws white. */
    @Environment(EnvType.CLIENT)
    static final class Film implements Fx.Effect {
        final class_1297 e;
        final class_243 dir;
        final int rgb;
        final int life;
        final boolean shatter;
        int age;

        Film(class_1297 e, class_243 dir, int rgb, int life, boolean shatter) {
            this.e = e;
            this.dir = dir;
            this.rgb = rgb;
            this.life = life;
            this.shatter = shatter;
        }

        @Override
        public boolean tick() {
            return ++age < life;
        }

        @Override
        public void render(class_4587 ms, class_4184 camera, class_243 eye, float tickDelta) {
            class_310 mc = class_310.method_1551();
            // not drawn on the camera entity in first person
            if (e == mc.method_1560() && mc.field_1690.method_31044().method_31034()) return;
            double t = (age + tickDelta) / life;
            // The centre is recomputed every frame from the entity's current position, so the card
            // follows a moving victim.
            class_243 c = filmCentre(e, dir).method_1020(eye);
            Vector3f n = vec(dir);
            float a = (float) Easing.life(t, 0.05, 0.3) * near(filmCentre(e, dir), eye);

            // the glowing card
            class_287 vc = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
            // The intact card is tinted at 0.4 alpha. The shatter card is white at 0.8 alpha and
            // grows from 1.6 to 2.56 over its life.
            Draw.oriented(vc, ms, c, n, 1.6f * (shatter ? (float)(1 + t * 0.6) : 1),
                    Draw.argb(a * (shatter ? 0.8 : 0.4), shatter ? 0xFFFFFF : rgb));
            Draw.end();

            // expanding rings, white then rgb, offset in time
            vc = Draw.glow(Fx.RING, Draw.Blend.ADD, true);
            for (int i = 0; i < 2; i++) {
                // Ring i runs while 1.3t − 0.3i lies inside (0,1). The white ring covers t from 0
                // to about 0.77 and the tinted ring covers t from about 0.23 to 1, so at t of 0.5
                // they sit at 0.65 and 0.35.
                double tt = t * 1.3 - i * 0.3;
                if (tt <= 0 || tt >= 1) continue;
                Draw.oriented(vc, ms, c, n, (float) (0.2 + 1.3 * Easing.outCubic(tt)),
                        Draw.argb(Easing.life(tt, 0.05, 0.4) * 0.9, i == 0 ? 0xFFFFFF : rgb));
            }
            // A fixed tinted rim at 1.55, just inside the card's unscaled 1.6 size, fades with the
            // card.
            Draw.oriented(vc, ms, c, n, 1.55f, Draw.argb(a * 0.6, rgb));
            Draw.end();
        }
    }

    /** Gold cross-shaped star for a parry. */
    @Environment(EnvType.CLIENT)
    static final class Cross implements Fx.Effect {
        final class_243 pos;
        final int life;
        /**
         * A random tilt within ±0.15 rad keeps the cross from looking perfectly upright.
         */
        final float rot = (rnd.method_43057() - 0.5f) * 0.3f;
        int age;

        Cross(class_243 pos, int life) {
            this.pos = pos;
            this.life = life;
        }

        @Override
        public boolean tick() {
            return ++age < life;
        }

        @Override
        public void render(class_4587 ms, class_4184 camera, class_243 eye, float tickDelta) {
            double t = (age + tickDelta) / life;
            float k = near(pos, eye);
            // The arm length reaches full through outExpo by a third of the life, then shrinks to
            // 0.7 of it by the end.
            float len = (float) (1.5 * k * Easing.outExpo(Math.min(1, t * 3)) * (1 - 0.3 * t));
            float a = (float) Easing.life(t, 0.02, 0.3) * k;
            class_243 c = pos.method_1020(eye);
            class_287 vc = Draw.glow(Fx.BEAM, Draw.Blend.ADD, false);
            // Two arms a quarter turn apart. Each has a wide gold beam, a thin white core and a
            // short white spoke at 45 degrees, giving eight points in all.
            for (int i = 0; i < 2; i++) {
                float r = rot + i * (float) Math.PI / 2;
                Draw.billboard(vc, ms, camera, c, 0.14f, len, r, 0, 0, 1, 1, Draw.argb(a * 0.9, PARRY_GOLD));
                Draw.billboard(vc, ms, camera, c, 0.05f, len * 0.9f, r, 0, 0, 1, 1, Draw.argb(a, 0xFFFFFF));
                Draw.billboard(vc, ms, camera, c, 0.04f, len * 0.45f, r + 0.7853982f, 0, 0, 1, 1,
                        Draw.argb(a * 0.8, 0xFFFFFF));
            }
            Draw.end();
        }
    }

    /** Tint for the afterimage currently being re-rendered. */
    public static int ghostRgb = 0xFFFFFF;

    /** Spawns a short run of fading afterimages behind a moving entity. */
    @Environment(EnvType.CLIENT)
    static final class Trail implements Fx.Effect {
        final class_1309 e;
        final int rgb;
        int age;

        Trail(class_1309 e, int rgb) {
            this.e = e;
            this.rgb = rgb;
        }

        @Override
        public boolean tick() {
            // On ticks 0, 1 and 2 it adds an afterimage at 0.4, 0.32 and 0.24 alpha, each lasting
            // 6 ticks, and stops early if method_31481 is true. It draws nothing itself.
            if (age < 3 && !e.method_31481())
                Fx.add(new Afterimage(e, rgb, 0.4f - age * 0.08f, 6));
            return ++age < 3;
        }

        @Override
        public void render(class_4587 ms, class_4184 camera, class_243 eye, float tickDelta) {}
    }

    /** A tinted ghost of a living entity, re-rendered at the position and yaw it had when spawned. */
    @Environment(EnvType.CLIENT)
    static final class Afterimage implements Fx.Effect {
        final class_1309 e;
        final class_243 pos;
        final float yaw, alpha;
        final int rgb, life;
        int age;

        Afterimage(class_1309 e, int rgb, float alpha, int life) {
            this.e = e;
            this.rgb = rgb;
            this.alpha = alpha;
            this.life = life;
            // Position and yaw are captured once, so the ghost stays where the entity was while
            // the entity moves on.
            pos = e.method_19538();
            yaw = e.method_36454();
        }

        @Override
        public boolean tick() {
            // The ghost is dropped early once method_31481 is true for its entity.
            return ++age < life && !e.method_31481();
        }

        @Override
        public void render(class_4587 ms, class_4184 camera, class_243 eye, float tickDelta) {
            class_310 mc = class_310.method_1551();
            // not drawn on the camera entity in first person
            if (e == mc.method_1560() && mc.field_1690.method_31044().method_31034()) return;
            double t = (age + tickDelta) / life;
            class_898 dr = mc.method_1561();
            class_4597.class_4598 buf = mc.method_22940().method_23000();
            // The alpha and tint go through the static fields for the length of this draw, and the
            // finally block returns the alpha to zero even if rendering throws.
            ghostAlpha = (float) (alpha * (1 - Easing.inCubic(t)));
            ghostRgb = rgb;
            try {
                dr.method_3954(e, pos.field_1352 - eye.field_1352, pos.field_1351 - eye.field_1351,
                        pos.field_1350 - eye.field_1350, yaw, tickDelta, ms, buf,
                        dr.method_23839(e, tickDelta));
                // The buffer is flushed inside the try, so the buffered draw is submitted before
                // ghostAlpha goes back to zero.
                buf.method_22993();
            } finally {
                ghostAlpha = 0;
            }
        }
    }

}

package net.quatero.technique.quatero.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.Sfx;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.Prop;
import net.quatero.client.render.Shaders;
import net.quatero.technique.quatero.QuateroSounds;
import net.quatero.technique.quatero.Spin;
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
import net.minecraft.class_7833;
import net.minecraft.class_898;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The holographic reach scenes played inside the domain: the ticket gates, the seat race,
 * the dash to the toilet and the last train.
 */
@Environment(EnvType.CLIENT)
public final class Scenes {
    private Scenes() {}

    private static final String[] HAIRS = {"hair_short", "hair_bob", "hair_messy", "hair_neat"};

    /** Holo character with only the given hair shown. */
    static Prop actor(String skin, String hair, boolean bag) {
        Prop p = new Prop("actor", "actor_" + skin);
        p.holo = true;
        // Every other hair part is hidden. A hair name not in HAIRS hides them all.
        for (String h : HAIRS) if (!h.equals(hair)) p.hidden.add(h);
        if (!bag) p.hidden.add("bag");
        return p;
    }

    static Prop holo(String model, boolean env) {
        Prop p = new Prop(model);
        p.holo = true;
        p.env = env;
        return p;
    }

    /** A ticket gate with its LED part hidden. */
    static Prop gate() {
        Prop p = holo("ticket_gate", false);
        p.hidden.add("led");
        return p;
    }

    /** Seated extra; speed desyncs the loops so the row does not move in lockstep. */
    static Prop seatedActor(String skin, String hair, float speed) {
        Prop p = actor(skin, hair, false);
        p.speed = speed;
        return p;
    }

    // One set of props, built once and re-posed every frame.
    static final Prop YUKI = actor("yuki", "hair_short", true);
    static final Prop YUME = actor("yume", "hair_bob", false);
    static final Prop HIRO = actor("hiro", "hair_messy", false);
    static final Prop RIVAL = actor("rival", "hair_neat", true);
    /** Two standing extras at the ends of the car. */
    static final Prop[] CROWD = {actor("crowd2", "hair_short", true), actor("crowd", "hair_neat", false)};
    /** Seated extras, one per occupied seat. */
    static final Prop[] SEATED = {seatedActor("crowd", "hair_short", 0.83f),
            seatedActor("crowd3", "hair_bob", 1.0f), seatedActor("crowd4", "hair_neat", 1.17f),
            seatedActor("crowd5", "hair_messy", 0.92f)};
    /** The passenger who gives up the middle seat. */
    static final Prop PASSENGER = actor("crowd", "hair_neat", true);

    static final Prop[] GATES = {gate(), gate(), gate(), gate(), gate()};
    static final Prop CAR = holo("car_interior", true);
    static final Prop TRAIN = holo("train_car", true);
    static final Prop PLAT_A = holo("platform", true);
    static final Prop PLAT_B = holo("platform", true);
    static final Prop STATION = holo("platform", true);
    static final Prop BUTTON = holo("button", false);
    static final Prop[] SIGNS = {holo("station_sign", true), holo("station_sign", true), holo("station_sign", true)};
    static final Prop[] SWARM_TRAINS = {holo("train_car", true), holo("train_car", true), holo("train_car", true),
            holo("train_car", true)};
    static final class_2960 CLOCK = Draw.tex("env/clock");
    static final class_2960 NIGHT_CITY = Draw.tex("env/night_city");
    static final class_2960 MORNING = Draw.tex("env/morning_station");
    static final class_2960 WINDOW = Draw.tex("env/window_scenery");
    static final class_2960 TOILET = Draw.tex("env/toilet_sign");
    static final class_2960 YUME_BG = Draw.tex("ui/yume_bg");
    static final class_2960 SEAT_MARK = Draw.tex("ui/seat_marker");
    static final class_2960[] SIGN_TEX = {Draw.tex("env/sign_yoyogi"), Draw.tex("env/sign_noborito"),
            Draw.tex("env/sign_shinyuri")};

    // ---------- geometry: offsets from the scene anchor ----------

    /** Rig units to blocks for the car interior. */
    static final float CAR_K = 1.3f;
    static final float SCENE_K = 1.5f;
    static final float PLATFORM_K = 1.2f;
    /** Platform offset from the track, in blocks. */
    static final float PLATFORM_Z = 4.6f;
    /** Between gates, in blocks. */
    static final float GATE_GAP = 3.0f;
    /** Yuki's lane x at the gates. */
    static final float LANE_X = 7.5f / 5f;
    static final float SEAT_Z = 5f / 4f;
    static final float SEAT_TOP = 0.3125f;

    static final float SIGN_Y = 1.625f;
    static final float SIGN_FACE_Z = 0.05625f;

    /** Seat x per column, left to right, in rig units. */
    static final float[] SEAT_X = {-21.2f, -10.6f, 0f, 10.6f, 21.2f};
    static final float DOOR_X = 39.0f;
    /** The car floats this far above the floor so the two never z-fight. */
    static final float CAR_Y = 0.03f;

    /** Window spans along each side wall, in rig units. */
    static final float[][] WALL_SEGS =
            {{-160, -127}, {-105, -50}, {-28, 28}, {50, 105}, {127, 160}};
    /** Camera yaw relative to the scene frame (degrees). */
    static float LYAW;
    /** Camera rotation in the scene frame, for billboards. */
    static Quaternionf LROT = new Quaternionf();
    /** Camera position in the scene frame. */
    static class_243 LCAM = class_243.field_1353;

    private static final Set<String> FIRED = new HashSet<>();
    private static int firedFor = -1;
    private static double firedReach = -1;
    public static boolean keepActors;
    static final float SIGN_SPAN = 13.0f;
    static final float SIGN_Z = -3.0f;
    static final float SIGN_STOP = 7.05f;
    static final float STATION_Z = -4.69625f;
    static final double MAX_TILT = 24.0;
    static final double TILT_TAU = 6.0;

    /** Run-once cue: re-arms whenever the domain changes or re-enters reach. */
    private static void once(DomainView d, String key, Runnable play) {
        // A new domain id or a new reach start clears every key, so each cue plays once per reach
        // and plays again in the next one.
        if (firedFor != d.id || firedReach != d.reachStart) {
            FIRED.clear();
            firedFor = d.id;
            firedReach = d.reachStart;
        }
        // Set.add is false for a key already present, so a repeated call does nothing.
        if (FIRED.add(key)) play.run();
    }

    /** Scene time since the resolve, scaled by the domain speed; -1 before it. */
    static double st(DomainView d, double now) {
        // Example: resolved at 100 with speed 2, now = 105 gives 10.
        return d.resolveTime < 0 ? -1 : (now - d.resolveTime) * d.speed;
    }

    /** Scene time since the revival, scaled by the domain speed; -1 before it. */
    static double rv(DomainView d, double now) {
        return d.revivalTime < 0 ? -1 : (now - d.revivalTime) * d.speed;
    }

    /** A revival always counts as a win. */
    static boolean winning(DomainView d) {
        // Even when resolvedWin is false, a revival time of 0 or more makes this true.
        return (d.resolveTime >= 0 && d.resolvedWin) || d.revivalTime >= 0;
    }

    public static void render(class_4587 ms, class_4184 cam, class_243 cp, DomainView d, float td) {
        double now = ClientState.time(td);
        if (d.reach == null) return;
        // The scene keeps playing through a miss or jackpot and fades out there.
        if (d.phase != DomainView.Phase.REACH && d.phase != DomainView.Phase.MISS
                && d.phase != DomainView.Phase.JACKPOT) return;
        double t = d.reachT(now);
        double k = Easing.prog(t, 10, 30);
        // The fade lengths, 30 after a miss and 4 to 20 after a jackpot, must match the cut-offs
        // in showing().
        if (d.phase == DomainView.Phase.MISS) k *= 1.0 - Easing.prog(now, d.missTime, d.missTime + 30);
        if (d.phase == DomainView.Phase.JACKPOT) k *= 1.0 - Easing.prog(now, d.jackpotTime + 4, d.jackpotTime + 20);
        float alpha = (float) k;
        if (alpha <= 0.01f) return;
        double ut = d.reachT(now);

        int tint = d.reach == Spin.Reach.FRIDAY ? 0xFFE3A0 : 0x3DF0DC;
        Shaders.set(Shaders.HOLO, "HoloTint", Stage.r(tint), Stage.g(tint), Stage.b(tint), 1f);
        Shaders.set(Shaders.HOLO, "Glitch", 0.6f);

        float yaw = d.sceneYaw + 180;
        // LYAW, LROT and LCAM are static and read by every helper below, so they have to be set
        // before any scene draws.
        LYAW = cam.method_19330() - yaw;
        LROT = new Quaternionf().rotateY((float) Math.toRadians(yaw)).mul(cam.method_23767());
        // Camera position relative to the anchor, turned by the scene yaw into the scene frame.
        LCAM = cp.method_1020(d.sceneAnchor).method_1024((float) Math.toRadians(yaw));

        // Balanced by the pop at the end of this method; the scene methods draw in the
        // anchor-relative, yaw-rotated frame.
        ms.method_22903();
        ms.method_22904(d.sceneAnchor.field_1352 - cp.field_1352, d.sceneAnchor.field_1351 - cp.field_1351,
                d.sceneAnchor.field_1350 - cp.field_1350);
        ms.method_22907(class_7833.field_40716.rotationDegrees(-yaw));
        class_243 o = class_243.field_1353;
        if (d.yume) yumeBackground(ms, d, now, alpha);

        switch (d.reach) {
            case TRANSIT: transit(ms, o, d, now, ut, alpha); break;
            case SEAT: seat(ms, o, d, now, ut, alpha); break;
            case POTTY: potty(ms, o, d, now, ut, alpha); break;
            case FRIDAY: friday(ms, o, d, now, ut, alpha); break;
            default: break;
        }

        if (d.swarmTime >= 0) swarm(ms, o, d, now);
        ms.method_22909();
    }

    static void setAlpha(float a, Prop... props) {
        for (Prop p : props) p.alpha = a;
    }

    /** True while a reach scene is on screen, including its fade-out after a miss or jackpot. */
    public static boolean showing() {
        DomainView d = DomainView.current();
        if (d == null || d.reach == null) return false;
        double now = ClientState.now();
        // These windows end when render's alpha reaches zero, which keeps ghosting and hiding in
        // step with the visible fade.
        return d.phase == DomainView.Phase.REACH
                || (d.phase == DomainView.Phase.MISS && now < d.missTime + 30)
                || (d.phase == DomainView.Phase.JACKPOT && now < d.jackpotTime + 20);
    }

    /** The local player is hidden while standing in front of the scene. */
    public static boolean hides(class_1297 e) {
        return e == class_310.method_1551().field_1724 && inFront(e);
    }

    /** Other living entities in front of the scene are redrawn as ghosts. */
    public static boolean ghosts(class_1297 e) {
        return e != class_310.method_1551().field_1724 && inFront(e);
    }

    /** Draws the entities flagged by ghosts(). */
    public static void renderGhosts(class_4587 ms, class_243 cp, float td) {
        class_310 mc = class_310.method_1551();
        if (!showing() || mc.field_1687 == null) return;
        class_898 er = mc.method_1561();
        class_4597.class_4598 imm = mc.method_22940().method_23000();
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (!ghosts(e)) continue;
            // Interpolates between the last and current tick positions so ghosts line up with the
            // normally rendered frame.
            double rx = class_3532.method_16436(td, e.field_6038, e.method_23317());
            double ry = class_3532.method_16436(td, e.field_5971, e.method_23318());
            double rz = class_3532.method_16436(td, e.field_5989, e.method_23321());
            er.method_3954(e, rx - cp.field_1352, ry - cp.field_1351, rz - cp.field_1350,
                    class_3532.method_16439(td, e.field_5982, e.method_36454()), td, ms, imm, er.method_23839(e, td));
        }
        // Flushes the immediate buffers so the ghosts are drawn now rather than with the world
        // batch.
        imm.method_22993();
    }

    /** True when a living entity stands between the camera and the far side of the scene box. */
    static boolean inFront(class_1297 e) {
        if (keepActors || !(e instanceof class_1309) || !e.method_37908().field_9236 || !showing()) return false;
        DomainView d = DomainView.current();
        // Scene box per reach in the scene frame: min xyz, then max xyz. The car scenes
        // extend with the current push.
        double[] w = switch (d.reach) {
            case TRANSIT -> new double[]{-8, 0, -17, 8, 5, 8};
            // The car scenes move toward the camera by pushNow, so the box's near z grows with it.
            case SEAT -> new double[]{-14.6, 0, -2.4, 13.4, 5.5, 2.4 + pushNow};
            case POTTY -> new double[]{-14.6, 0, -7.6, 13.4, 7, 2.4 + pushNow};
            case FRIDAY -> new double[]{-12.5, 0, -7, 12.5, 6, 7};
        };
        float yaw = (float) Math.toRadians(d.sceneYaw + 180);
        class_243 origin = class_310.method_1551().field_1773.method_19418().method_19326()
                .method_1020(d.sceneAnchor).method_1024(yaw);
        double h = e.method_17682();
        // Sample feet, middle and head.
        for (double f : new double[]{0.10, 0.50, 0.95}) {
            class_243 tgt = e.method_19538().method_1031(0, h * f, 0).method_1020(d.sceneAnchor).method_1024(yaw);
            // Exit t is a fraction of the camera-to-target segment. A value above 1 means the box
            // still goes on past the target point, so the entity is on the camera's side of the
            // box's far wall.
            if (rayExit(origin, tgt.method_1020(origin), w) > 1) return true;
        }
        return false;
    }

    /** Slab test of the ray o + t*v against box b (min xyz, max xyz): the exit t, or -1 on a miss. */
    static double rayExit(class_243 o, class_243 v, double[] b) {
        double tmin = -1e9;
        double tmax = 1e9;
        double[] org = {o.field_1352, o.field_1351, o.field_1350};
        double[] dir = {v.field_1352, v.field_1351, v.field_1350};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(dir[i]) < 1e-9) {
                // When a ray is parallel to a slab it can only hit if the origin already lies
                // inside that slab.
                if (org[i] < b[i] || org[i] > b[i + 3]) return -1;
                continue;
            }
            // Example: origin z = 0, direction z = 10 and box z from -2 to 5 give t0 = -0.2 and t1
            // = 0.5, so the exit along z is 0.5.
            double t0 = (b[i] - org[i]) / dir[i];
            double t1 = (b[i + 3] - org[i]) / dir[i];
            tmin = Math.max(tmin, Math.min(t0, t1));
            tmax = Math.min(tmax, Math.max(t0, t1));
        }
        return tmin <= tmax ? tmax : -1; // in units of the ray direction, not blocks
    }

    /** Yuki runs for the ticket gates. Win: the centre gates open; loss: they block her. */
    static void transit(class_4587 ms, class_243 o, DomainView d, double now, double ut, float alpha) {
        float K = SCENE_K;
        setAlpha(alpha, GATES);
        setAlpha(alpha, YUKI);
        backdrop(ms, o, MORNING, 48, 26, alpha, 0);
        double s = st(d, now), rev = rv(d, now);
        boolean won = winning(d);

        // The gates rise in a staggered cascade.
        for (int g = 0; g < 5; g++) {
            Prop gate = GATES[g];
            // Gate g rises from 14 + 3g to 30 + 3g, so the last gate finishes at 42. outBack
            // overshoots before it settles.
            double e = Easing.outBack(Easing.prog(ut, 14 + g * 3, 30 + g * 3), 1.6);
            // The centre pair opens for a win and blocks for a loss.
            if (s >= 4 && (g == 2 || g == 3)) {
                gate.play(won ? "open" : "block", false);
            } else if (s < 0) {
                gate.play("idle", true);
            }
            // Gates sit at x = -6, -3, 0, 3, 6. The scale is held at 0.01 or more so the matrix
            // never collapses to zero.
            gate.render(ms, (g - 2) * GATE_GAP, -(1 - e) * 2, 0.0, 0, (float) (K * Math.max(0.01, e)));
        }

        double px;
        String clip;
        if (s < 0) {
            // Runs up from down the platform to the gate.
            px = ut < 40 ? -16.0 : class_3532.method_16436(Easing.prog(ut, 40, 145), -16.0, -1.4);
            clip = "run";
        } else if (won) {
            double rt = rev >= 0 ? rev : s;
            // A loss leaves her at -1.4 - 1.2 = -2.6, so a revival runs on from there; a plain win
            // starts at the gate, -1.4. In both cases she covers 9 blocks over rt 4 to 40.
            px = (rev >= 0 ? -2.6 : -1.4) + 9.0 * Easing.inOutSine(Easing.prog(rt, 4, 40));
            clip = rt > 40 ? "cheer" : "run";
        } else {
            px = -1.4 - 1.2 * Easing.outCubic(Easing.prog(s, 4, 12));
            clip = s < 12 ? "bump" : "slump"; // she hits the closed gate and falls back
        }
        if (ut < 40) clip = "idle";
        // Only the run and idle clips loop; bump, slump and cheer play once and hold.
        YUKI.play(clip, clip.equals("run") || clip.equals("idle"));
        YUKI.render(ms, LANE_X, 0, px, 0, K);
        shadow(ms, new double[][]{{LANE_X, 0, px}}, 0.55f * K, alpha);

        // Each sound is keyed through once(), so it plays a single time even though this runs
        // every frame.
        if (s >= 0) once(d, "beep", () -> Sfx.ui(QuateroSounds.GATE_BEEP, 1.2f, 1f));
        if (s >= 4 && !d.resolvedWin) once(d, "block", () -> Sfx.ui(QuateroSounds.GATE_BLOCK, 1.2f, 1f));
        if (rev >= 0) once(d, "reopen", () -> Sfx.ui(QuateroSounds.GATE_BEEP, 1.3f, 1.2f));

        // Clock seconds: creep toward 8:59 during the reach, hold at :58 on a win,
        // run on past :57 on a loss.
        double clk;
        if (s < 0) {
            // Goes from 20 to 57 seconds between ut 30 and the reach's resolve time.
            clk = 20 + 37 * Easing.prog(ut, 30, d.reach.resolve);
        } else if (won) {
            clk = 58;
        } else {
            // Runs from 57 up to 60 at s = 30, then stops there.
            clk = 57 + Math.min(3, s * 0.1);
        }
        clock(ms, new class_243(-7.5, 6.2, -9.0), 4.5f, 8, 59, clk, alpha);

        if (s >= 4) {
            mark(ms, new class_243(LANE_X, 3.6, 0), 2.2f, won,
                    Easing.prog(won && rev >= 0 ? rev : s, 4, 12), alpha);
        }
    }

    /** The seat race on the train: a passenger frees the middle seat, Yuki and the rival race for it. */
    static void seat(class_4587 ms, class_243 o, DomainView d, double now, double ut, float alpha) {
        float K = CAR_K;
        setAlpha(alpha, CAR, YUKI, RIVAL, PASSENGER);
        setAlpha(alpha, CROWD);
        setAlpha(alpha, SEATED);
        double s = st(d, now), rev = rv(d, now);
        boolean won = winning(d);

        // Pushes the car in by up to 5 blocks between ut 150 and 175.
        carBegin(ms, pushIn(ms, d, 5.0 * Easing.inOutSine(Easing.prog(ut, 150, 175)), 0), now, 1.0, alpha);
        carDraw(ms, "sway");

        class_243 seat = seatPos(2);
        double seatZ = seat.field_1350;
        // Four sitters around the middle seat.
        seatedRow(ms, new int[]{0, 1, 3, 4});

        // The passenger in the middle seat stands up and walks out of frame.
        String pc = ut < 60 ? "seated" : ut < 72 ? "stand_up" : "walk";
        PASSENGER.play(pc, !pc.equals("stand_up"));
        PASSENGER.alpha = alpha * (float) (1 - Easing.prog(ut, 105, 118));
        // She walks out along x for up to 9 * 1.3 * 0.8 = 9.36 blocks.
        double pz = Easing.prog(ut, 74, 118) * 9.0 * K * 0.8;
        double rz = class_3532.method_16436(Easing.inOutSine(Easing.prog(ut, 70, 84)), seatZ, K * 0.25);
        PASSENGER.render(ms, pz, CAR_Y, rz, (float) (-90 * Easing.inOutSine(Easing.prog(ut, 72, 84))), K);

        // Two standing extras at the ends of the car.
        for (int c = 0; c < CROWD.length; c++) {
            CROWD[c].play("idle", true);
            CROWD[c].render(ms, (c == 0 ? -1 : 1) * (39f * K / 16f), CAR_Y, -1.0625 * K, c == 0 ? -35f : 35f, K * 0.97f);
        }

        // Yuki comes from -x, the rival from +x; both dive for the seat.
        double cz = seatZ + 1.375 * K;
        double u = Easing.inOutSine(Easing.prog(ut, 125, 165));
        // Yuki runs from x = -9.1 to -0.585 and the rival from 9.1 to 0.585. The two stop just
        // short of the seat centre and meet there.
        double wall = class_3532.method_16436(u, -7 * K, -0.45 * K);
        double aisle = class_3532.method_16436(u, 7 * K, 0.45 * K);
        double spin = Easing.inOutSine(Easing.prog(ut, 110, 124));
        double flip = Easing.inOutSine(Easing.prog(ut, 159, 166));
        // The two turn opposite ways as they set off (110 to 124), then each turns another 90
        // degrees as they dive (159 to 166).
        float yaw = (float) (class_3532.method_16436(spin, 90, -90) - 90 * flip);
        float aisleYaw = (float) (class_3532.method_16436(spin, -90, 90) + 90 * flip);
        String wc = ut < 125 ? "idle" : ut < 165 ? "run" : "dive";
        String dc = wc;
        float wspeed = ut < 165 ? 1 : 0.3f, dspeed = wspeed;
        if (s >= 0) {
            if (d.resolvedWin) {
                // Yuki takes the seat, the rival fails and is pushed aside.
                wspeed = 3; dc = "dive_fail"; dspeed = 1;
                wall = class_3532.method_16436(Easing.prog(s, 0, 10), wall, 0);
                aisle += 0.45 * K * Easing.inOutSine(Easing.prog(s, 3, 13));
            } else {
                // The rival takes the seat; a revival puts Yuki back in and pushes the rival out.
                dspeed = 3; wc = "dive_fail"; wspeed = 1;
                aisle = class_3532.method_16436(Easing.prog(s, 0, 10), aisle, 0);
                wall -= 0.45 * K * Easing.inOutSine(Easing.prog(s, 3, 13));
                if (rev >= 0) {
                    wc = "redive"; wspeed = 1.6f;
                    wall = class_3532.method_16436(Easing.inOutSine(Easing.prog(rev, 3, 12)), wall, 0);
                    dc = "pushed_out"; dspeed = 1;
                    aisle = 0.45 * K * Easing.inOutSine(Easing.prog(rev, 6, 16));
                }
            }
        }
        // The props are shared static objects, so speeds are set only around these render calls
        // and reset to 1 straight after.
        YUKI.speed = wspeed * d.speed;
        RIVAL.speed = dspeed * d.speed;
        YUKI.play(wc, wc.equals("idle") || wc.equals("run"));
        RIVAL.play(dc, dc.equals("idle") || dc.equals("run"));
        YUKI.render(ms, wall, CAR_Y, cz, yaw, K);
        RIVAL.render(ms, aisle, CAR_Y, cz, aisleYaw, K);
        YUKI.speed = RIVAL.speed = 1;
        // Shadows for the standing extras, the passenger while she walks and the racers
        // until they dive; a z of 99 skips one.
        double sdz = -1.0625 * K;
        double sdx = 39f * K / 16f;
        // A z of 99 is past shadow()'s 90 cut-off, so the racers' shadows vanish once they dive.
        double zShadow = (ut < 165 ? cz : 99);
        shadow(ms, new double[][]{{-sdx, CAR_Y, sdz}, {sdx, CAR_Y, sdz},
                {pz, CAR_Y, (ut < 72 || ut > 108) ? 99 : rz}, {wall, CAR_Y, zShadow}, {aisle, CAR_Y, zShadow}}, 0.55f * K, alpha);

        // Highlight the free seat until the race resolves.
        if (ut > 60 && s < 0) {
            seatGlow(ms, seat, 0xFFC81E, alpha * Easing.prog(ut, 60, 72)
                    * (ut < 165 ? 0.72 + 0.2 * Math.sin(now * 0.31) : 0.78 + 0.22 * Math.sin(now * 0.63)));
            Draw.standing(Draw.glow(Fx.BEAM, Draw.Blend.ALPHA, true), ms, LYAW,
                    new class_243(0, CAR_Y, seatZ), 1.5f, 3.15f, 0, 0, 1, 1,
                    Draw.argb(0.33 * alpha * Easing.prog(ut, 60, 90), 0xFFF1A8));
            Draw.end();
            double marker = Easing.outBack(Easing.prog(ut, 62, 72), 1.8) * (1 - Easing.prog(ut, 160, 168));
            if (marker > 0.01) marker(ms, new class_243(0, CAR_Y + 1.05 + 0.06 * Math.sin(now * 0.25), seatZ + 0.4), 1.4 * marker, true, 0xFFFFFF, alpha);
        }

        if (s >= 0) mark(ms, new class_243(0, CAR_Y + 1.5, seatZ + 0.55), 1.8f, won,
                Easing.prog(won && rev >= 0 ? rev - 12 : s - 8, 0, 8), alpha);
        carSeal(ms);

        // This pops the pose pushed by pushIn; render pops its own pose afterwards.
        ms.method_22909();
    }

    /** Hiro on the train with a stomach ache. Win: he runs to the door toward the toilet
     *  sign; loss: he slumps in his seat. */
    static void potty(class_4587 ms, class_243 o, DomainView d, double now, double ut, float alpha) {
        float K = CAR_K;
        setAlpha(alpha, CAR, HIRO, BUTTON);
        setAlpha(alpha, SEATED);
        double s = st(d, now), rev = rv(d, now);
        boolean won = winning(d);
        double end = d.reach.resolve;

        // The window scenery slows to a stop as the train arrives.
        double exitE = 1 - Easing.inOutSine(Easing.prog(ut, 185, end - 12));
        double sb = Easing.inOutSine(Easing.prog(ut, 45, 75));
        // Pushes in 4 blocks and shifts 1.3 blocks along -x between ut 45 and 75, then pushes 1.5
        // more over the last 40 to 10 before resolve.
        carBegin(ms, pushIn(ms, d, 4.0 * sb + 1.5 * Easing.inOutSine(Easing.prog(ut, end - 40, end - 10)), -1.3 * sb), now, exitE, alpha);
        // Station signs pass outside, only while the whole hull is shown.
        if (!CAR.hidden.contains("side_p") && !CAR.hidden.contains("ceiling") && !CAR.hidden.contains("end_xp") && !CAR.hidden.contains("end_xn")) {
            signPass(ms, 0, ut, 40, 95, -3, alpha);
            signPass(ms, 1, ut, 110, 165, -3, alpha);
        }
        // The next station slides in and stops at SIGN_STOP.
        if (ut > 185) {
            double bx = class_3532.method_16436(Easing.outCubic(Easing.prog(ut, 185, end - 12)), 13, SIGN_STOP);
            STATION.alpha = alpha * (float) Easing.prog(ut, 185, 197);
            // bx moves from 13 to SIGN_STOP, so the platform slides from x = 5.95 to 0 and comes
            // to rest where it belongs.
            STATION.render(ms, bx - SIGN_STOP, CAR_Y - K, STATION_Z, 0, K);
            sign(ms, 2, bx, -3, alpha);
            // The platform's overhead board and its hangers.
            double jx = bx - SIGN_STOP + 6;
            board(ms, new class_243(jx, 4.4, STATION_Z - 0.45), SIGN_TEX[2], 3.6f, 0.9f, 0.03f, STATION.alpha);
            hangers(ms, new double[]{jx - 1.5, jx + 1.5}, 4.85, STATION_Z - 0.45, STATION.alpha);
        }
        carDraw(ms, ut < end - 40 ? "sway" : "arrive");

        seatedRow(ms, new int[]{0, 1, 2, 3});
        if (d.buttonPromptTime >= 0) {
            double eb = Easing.outBack(Easing.prog(now - d.buttonPromptTime, 0, 10), 1.8);
            if (d.buttonPressTime >= 0) BUTTON.play("press", false);
            // The prompt button pops in over 10 with an overshoot; the scale is held at 0.01 or
            // more.
            BUTTON.render(ms, -4.2, 4.3, -1.2, 0, 40, 0, Math.max(0.01f, (float) (K * 0.6 * eb)));
            // A ring grows and fades from the pressed button.
            if (d.buttonPressTime >= 0 && d.buttonColor != null) {
                double rt = now - d.buttonPressTime;
                Draw.billboard(Draw.glow(Fx.RING, Draw.Blend.ALPHA, false), ms, LROT,
                        new class_243(-4.2, 4.6, -1.2),
                        (float) (1.5 + rt * 0.6), (float) (1.5 + rt * 0.6), 0, 0, 0, 1, 1,
                        Draw.argb(alpha * (1 - Easing.prog(rt, 0, 20)), QuateroFx.noticeRgb(d.buttonColor, now)));
                Draw.end();
            }
        }

        // Hiro sits in seat 4; on a win he stands, runs to the door and turns to the sign.
        class_243 seat = seatPos(4);
        double doorX = 39f * K / 16f;
        // With K = 1.3 the door x is 3.16875 and stallZ is -3.51.
        double rx = seat.field_1352, rz = seat.field_1350, stallZ = -2.7 * K;
        String rc = "seated_stomach";
        float hyaw = 0;
        // After a revival the run is timed from the revival instead of the resolve.
        double back = rev >= 0 ? rev : s;
        if (s >= 0) {
            if (won) {
                // The three turns add up to -360 degrees: a quarter toward the door, a quarter
                // toward the stall, then a half turn facing back.
                hyaw = (float) (-90 * Easing.inOutSine(Easing.prog(back, 5, 9))
                        - 90 * Easing.inOutSine(Easing.prog(back, 11, 15))
                        - 180 * Easing.inOutSine(Easing.prog(back, 20, 27)));
                if (back < 6) {
                    rc = "stand_up";
                    HIRO.speed = 2 * d.speed;
                } else if (back < 20) {
                    rc = "run";
                    double uo = Easing.inOutSine(Easing.prog(back, 6, 12));
                    double ux = Easing.inOutSine(Easing.prog(back, 12, 20));
                    rx = class_3532.method_16436(uo, seat.field_1352, doorX);
                    rz = class_3532.method_16436(ux, class_3532.method_16436(uo, seat.field_1350, -0.75 * K), stallZ);
                } else {
                    rc = "relief"; rx = doorX; rz = stallZ;
                }
            } else {
                rc = "seated_slump";
            }
        }
        boolean seated = rc.startsWith("seated");
        HIRO.play(rc, rc.equals("seated_stomach") || rc.equals("run"));
        HIRO.render(ms, rx, CAR_Y, rz, hyaw, K);
        // Reset because HIRO is a shared prop.
        HIRO.speed = 1;
        if (!seated) shadow(ms, new double[][]{{rx, CAR_Y, rz}}, 0.55f * K, alpha);

        if (seated) seatGlow(ms, seat, 0xFF8A2A, alpha * (0.55 + 0.12 * Math.sin(now * 0.4)));

        double mk = Easing.outBack(Easing.prog(ut, 58, 66), 1.8) * (1 - Easing.prog(ut, end - 36, end - 26));
        if (mk > 0.01) marker(ms, new class_243(seat.field_1352, CAR_Y + 2.0 + 0.06 * Math.sin(now * 0.3), seat.field_1350 + 0.3), 0.9 * mk, false, 0xFF8A2A, alpha);
        if (s >= 0) {
            // The mark sits at the door on a win and over the seat on a loss.
            if (won) mark(ms, new class_243(doorX, CAR_Y + 1.25, -1.95), 2.1f, true, Easing.prog(back, 6, 14), alpha);
            else mark(ms, new class_243(seat.field_1352, CAR_Y + 1.4, seat.field_1350 + 0.55), 1.8f, false, Easing.prog(s, 4, 12), alpha);
        }

        // On a win a glowing toilet sign appears on the wall by the door.
        if (won && s >= 0 && !CAR.hidden.contains("side_p")) {
            double fm = Easing.outBack(Easing.prog(back, 0, 10), 1.8);
            // The sign stays on the +z side wall, so it is skipped once that wall is cut away.
            class_243 sw = new class_243(doorX, CAR_Y + 35f * K / 16f, -24f * K / 16f + 0.02);
            Vector3f nrm = new Vector3f(0, 0, 1);
            // The glow sits 0.005 behind the sign so the two never z-fight.
            Draw.oriented(Draw.glow(Draw.BLOB, Draw.Blend.ADD, true), ms, sw.method_1031(0, 0, -0.005),
                    nrm, (float) (1.6 * fm), Draw.argb(alpha * (0.45 + 0.15 * Math.sin(now * 0.5)), 0x7FD4FF));
            Draw.end();
            Draw.oriented(Draw.glow(TOILET, Draw.Blend.ALPHA, true), ms, sw, nrm, (float) (0.8 * fm), Draw.argb(alpha, 0xFFFFFF));
            Draw.end();
        }
        carSeal(ms);
        ms.method_22909();
    }

    /** Thin rods from the board at height top up to y = 5.07. */
    static void hangers(class_4587 ms, double[] xs, double top, double z, float alpha) {
        class_287 buf = Draw.glow(Draw.WHITE, Draw.Blend.ALPHA, true);
        for (double x : xs) {
            Draw.standing(buf, ms, LYAW, new class_243(x, top, z), 0.05f, (float) (5.07 - top), 0, 0, 1, 1, Draw.argb(alpha, 0x8E99A8));
        }
        Draw.end();
    }

    /** Moves a station sign from x = 13 to x = -13 between the times from and to. */
    static void signPass(class_4587 ms, int idx, double ut, double from, double to, double z, float alpha) {
        if (ut < from || ut > to) return;
        double wx = class_3532.method_16436((ut - from) / (to - from), 13.0, -13.0);
        sign(ms, idx, wx, z, alpha);
    }

    /** A station sign at x, fading out near |x| = 13. */
    static void sign(class_4587 ms, int idx, double wx, double z, float alpha) {
        float k = alpha * (float) Easing.clamp01((13 - Math.abs(wx)) / 2.0);
        if (k <= 0.01f) return;
        SIGNS[idx].alpha = k;
        SIGNS[idx].render(ms, wx, CAR_Y, z, 0, CAR_K);
        board(ms, new class_243(wx, 2.1425f, z), SIGN_TEX[idx], 26f / 5f, CAR_K, 0.073125f, k);
    }

    /** Seat column i in car space. */
    static class_243 seatPos(int i) {
        return new class_243(SEAT_X[i] * CAR_K / 16f, CAR_Y, -1.625);
    }

    /**
     * Pushes the car toward the camera by up to push (never past the camera) and tilts it
     * as the camera looks down its length. Leaves the pose pushed on ms and returns the
     * camera position in car space.
     */
    static class_243 pushIn(class_4587 ms, DomainView d, double push, double dx) {
        // The push state resets only when a new reach starts, so pushMax keeps the farthest
        // allowance seen during one reach and the tilt restarts without easing.
        if (pushFor != d.reachStart) {
            pushFor = d.reachStart;
            pushMax = 0;
            tiltAt = -1;
        }
        // The allowance is the camera's z less the 2.03125 pivot and a 2.5-block margin. With the
        // camera at z = 10 it is 5.47, so a 5-block push passes in full; it never drops below 0,
        // so a camera close to the car leaves the car unpushed.
        pushMax = Math.max(pushMax, LCAM.field_1350 - 2.03125 - 2.5);
        // Saved so inFront can grow its box and push() can report it.
        pushNow = Math.min(push, pushMax);
        pushX = dx;
        // This pose stays pushed on return; each car scene pops it once at its end, after carSeal.
        ms.method_22903();
        ms.method_22904(dx, 0, pushNow);
        double lx = LCAM.field_1352 - dx;
        double ly = LCAM.field_1351;
        double lz = LCAM.field_1350 - pushNow;
        double pivot = 2.03125;
        double flat = Math.max(0.001, Math.hypot(lx, lz));
        // The tilt is the product of three factors. The first needs the camera to look mostly
        // along the car (lz/flat from 0.55 to 0.95). The second needs it 0.5 to 3 blocks past the
        // pivot. The third drops to zero as the camera rises 18 to 40 degrees above y = 1.
        double target = MAX_TILT * Easing.inOutSine(Easing.prog(lz / flat, 0.55, 0.95))
                * Easing.inOutSine(Easing.prog(lz, pivot + 0.5, pivot + 3))
                * (1 - Easing.inOutSine(Easing.prog(Math.toDegrees(Math.atan2(ly - 1, flat)), 18, 40)));
        double now = ClientState.now();
        // Eases toward the target tilt unless this is the first frame or a snap was requested.
        tiltNow = tiltAt >= 0 && !snap
                ? tiltNow + (target - tiltNow) * (1 - Math.exp(-class_3532.method_15350(now - tiltAt, 0, 20) / TILT_TAU))
                : target;
        tiltAt = now;
        snap = false;
        ms.method_22904(0, 0, pivot);
        ms.method_22907(class_7833.field_40714.rotationDegrees((float) tiltNow));
        ms.method_22904(0, 0, -pivot);
        // The camera is turned back through the tilt about the pivot, so callers get its position
        // in the tilted car frame that the cutaway needs.
        return new class_243(lx, ly, lz - pivot).method_1037((float) Math.toRadians(tiltNow))
                .method_1031(0, 0, pivot);
    }

    private static double pushFor = -1, pushMax, pushNow, pushX, tiltNow, tiltAt = -1;
    private static boolean snap;

    /** The current push of the car toward the camera. */
    public static double push() { return pushNow; }

    /** The current sideways offset of the car. */
    public static double pushX() { return pushX; }

    /** Makes the next frame jump straight to the target tilt. */
    public static void snapView() {
        snap = true;
    }

    /**
     * Hides the car parts between the camera and the interior. Works in rig units;
     * yaw in degrees, k the rig-units-to-blocks scale.
     */
    static void cutaway(Prop car, class_243 cam, double x, double y, double z, float yaw, float k) {
        class_243 r = cam.method_1023(x, y, z).method_1024((float) Math.toRadians(yaw));
        // Converts the offset to rig units (blocks * 16 / k). The side walls hide beyond 24 units,
        // the ends beyond 160 and the ceiling above 40.
        double bx = -r.field_1352 * 16 / k, by = r.field_1351 * 16 / k, side = r.field_1350 * 16 / k;
        // Cleared each frame so parts come back as the camera moves inside.
        car.hidden.clear();
        if (side > 24) { car.hidden.add("side_p"); car.hidden.add("seats_p_back"); }
        if (side < -24) { car.hidden.add("side_n"); car.hidden.add("seats_n"); for (int i = 0; i < 5; i++) car.hidden.add("straps_l" + i); }
        if (bx > 160) car.hidden.add("end_xp");
        if (bx < -160) car.hidden.add("end_xn");
        if (by > 40) car.hidden.add("ceiling");
    }

    private static double filmPos, filmAt = -1;

    /** Applies the cutaway and draws the scrolling window scenery; speed scales the scroll. */
    static void carBegin(class_4587 ms, class_243 cam, double now, double speed, float alpha) {
        cutaway(CAR, cam, 0, CAR_Y, 0, 180, CAR_K);
        // The time step is clamped to 2, so a long pause cannot jump the film. The position wraps
        // to 0..1, and speed 0 freezes the scroll.
        if (filmAt >= 0) filmPos = (filmPos + class_3532.method_15350(now - filmAt, 0, 2.0) * 0.015 * speed) % 1.0;
        filmAt = now;
        film(Draw.glow(WINDOW, Draw.Blend.ALPHA, true), ms, Draw.argb(alpha, 0xFFFFFF));
        Draw.end();
    }

    /** Window quads along both side walls, skipping hidden sides; u scrolls with filmPos. */
    private static void film(class_287 buf, class_4587 ms, int c) {
        Matrix4f mat = ms.method_23760().method_23761();
        float u = CAR_K / 16f;
        float y0 = 16 * u + CAR_Y, y1 = 33 * u + CAR_Y, dv = y1 - y0;
        for (int side = -1; side <= 1; side += 2) {
            if (CAR.hidden.contains(side > 0 ? "side_p" : "side_n")) continue;
            // The windows sit 25.5 rig units from the centre line, on the side opposite to side.
            float z = -side * (31f - 5.5f) * u;
            for (float[] s : WALL_SEGS) {
                float xa = s[0] * u, xb = s[1] * u;
                // u advances by one texture width per eight window heights (dv = 17 rig units), so
                // the scenery keeps its aspect on every segment.
                float ua = (float) (xa / (8 * dv) + filmPos);
                float ub = (float) (xb / (8 * dv) + filmPos);
                Draw.vtx(buf, mat, xa, y0, z, ua, 1, c);
                Draw.vtx(buf, mat, xb, y0, z, ub, 1, c);
                Draw.vtx(buf, mat, xb, y1, z, ub, 0, c);
                Draw.vtx(buf, mat, xa, y1, z, ua, 0, c);
            }
        }
    }

    /** Redraws the window quads into depth only, so nothing behind the glass shows through. */
    static void carSeal(class_4587 ms) {
        class_287 buf = Draw.begin(Shaders.GLOW, Draw.WHITE, Draw.Blend.ALPHA, true, true);
        // Writes depth only, and colour writing must be turned back on afterwards. Only geometry
        // drawn after this is blocked, so it has to come after the interior.
        RenderSystem.colorMask(false, false, false, false);
        film(buf, ms, 0xFFFFFFFF);
        Draw.end();
        RenderSystem.colorMask(true, true, true, true);
    }

    /** The car shell. */
    static void carDraw(class_4587 ms, String clip) {
        CAR.play(clip, clip.equals("sway"));
        CAR.render(ms, 0, CAR_Y, 0, 180, CAR_K);
    }

    /** Seats the seated extras in the given seat columns. */
    static void seatedRow(class_4587 ms, int[] seats) {
        for (int i = 0; i < seats.length; i++) {
            // SEATED is indexed by position in seats, so at most four columns can be given.
            Prop body = SEATED[i];
            body.play("seated", true);
            class_243 p = seatPos(seats[i]);
            body.render(ms, p.field_1352, p.field_1351, p.field_1350, SEATED_YAW[i], CAR_K);
        }
    }

    static final float[] SEATED_YAW = {20, -16, 18, -22};

    /** Additive glow on a seat: a tinted disc, a white core and an upright halo. */
    static void seatGlow(class_4587 ms, class_243 p, int k, double a) {
        class_287 buf = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
        float eye = 0.42125f;
        Draw.flat(buf, ms, new class_243(p.field_1352, p.field_1351 + eye, p.field_1350), 0.85f, 0, Draw.argb(a, k));
        Draw.flat(buf, ms, new class_243(p.field_1352, p.field_1351 + eye + 0.005, p.field_1350), 0.42f, 0, Draw.argb(a * 0.7, 0xFFFFFF));
        Draw.standing(buf, ms, LYAW, new class_243(p.field_1352, p.field_1351 + eye, p.field_1350 - 0.1),
                0.9f, 0.9f, 0, 0, 1, 1, Draw.argb(a * 0.45, k));
        Draw.end();
    }

    /** A yaw-only billboard marker; ok picks the left or right half of the atlas. */
    static void marker(class_4587 ms, class_243 p, double size, boolean ok, int tint, float a) {
        class_287 buf = Draw.glow(SEAT_MARK, Draw.Blend.ALPHA, false);
        float u0 = ok ? 0 : 0.5f;
        Draw.standing(buf, ms, LYAW, p, (float) size, (float) size, u0, 0, u0 + 0.5f, 1, Draw.argb(a, tint));
        Draw.end();
    }

    /** Soft contact shadows; points with z of 90 or more are skipped. */
    static void shadow(class_4587 ms, double[][] pts, float size, float alpha) {
        class_287 buf = Draw.glow(Draw.BLOB, Draw.Blend.ALPHA, true);
        for (double[] p : pts) {
            // Any point with z of 90 or more is skipped; callers pass 99 to drop a shadow.
            if (p[2] >= 90) continue;
            // Lifted 0.012 above the floor so the shadow never z-fights with it.
            Draw.flat(buf, ms, new class_243(p[0], p[1] + 0.012, p[2]), size, 0, Draw.argb(0.3 * alpha, 0x2B3140));
        }
        Draw.end();
    }

    /** The last train at night: Yuki on one platform, Yume on the other. Loss: Yume
     *  boards the train and leaves; win: she stays and the train goes. */
    static void friday(class_4587 ms, class_243 o, DomainView d, double now, double ut, float alpha) {
        float K = PLATFORM_K, Y = K;

        setAlpha(alpha, PLAT_A, PLAT_B, TRAIN, YUKI, YUME);
        setAlpha(alpha, SEATED);
        backdrop(ms, o, NIGHT_CITY, 60, 30, alpha, now * 0.0004);
        PLAT_A.render(ms, 0, 0, PLATFORM_Z, 0, K);
        PLAT_B.render(ms, 0, 0, -PLATFORM_Z, 180, K);

        double s = st(d, now), rev = rv(d, now);
        boolean won = winning(d);
        // The train pulls in from -x, stops with its door at x = 0.4, then leaves toward +x.
        double doorStop = 0.4 - 39f * K / 16f;
        // The train arrives from -46 between ut 40 and 120, waits, then speeds off to 70 between
        // 180 and 250.
        double tx = ut < 180 ? class_3532.method_16436(Easing.outCubic(Easing.prog(ut, 40, 120)), -46.0, doorStop)
                : class_3532.method_16436(Easing.inCubic(Easing.prog(ut, 180, 250)), doorStop, 70.0);
        boolean trainIn = ut > 40 && ut < 250;
        if (trainIn) {
            if (ut > 120 && ut < 170) TRAIN.play("doors_open", false);
            else if (ut >= 170) TRAIN.play("doors_close", false);
            TRAIN.render(ms, tx, 0, 0, 0, K);
            // Passengers seated inside, riding with the train.
            for (int i = 0; i < TRAIN_SEATS.length; i++) {
                // TRAIN_SEATS has three entries, so only the first three seated extras ride the
                // train.
                SEATED[i].play("seated", true);
                SEATED[i].render(ms, tx - TRAIN_SEATS[i] * Y / 16, Y + 2 * Y / 16, -19.1 * Y / 16, 0, K);
            }
        }
        if (ut >= 40) once(d, "arrive", () -> Sfx.ui(QuateroSounds.TRAIN_PASS, 1, 0.9f));
        if (ut >= 168) once(d, "door", () -> Sfx.ui(QuateroSounds.TRAIN_DOOR, 1, 1));

        String yc = s >= 0 && !won ? "slump" : (won && (rev >= 0 ? rev : s) > 20 ? "wave" : "idle");
        double turn = Easing.inOutSine(Easing.prog(ut, 121, 131));
        YUKI.play(yc, yc.equals("idle"));
        YUKI.render(ms, -1.6, Y, PLATFORM_Z - 0.6, (float) class_3532.method_16436(turn, -90, -180), K);
        double yumeZ, yx = 0.4;
        boolean yumeWalking = false;
        if (!won) {
            // Yume walks to the open door, steps in and rides off with the train.
            double iris = Easing.inOutSine(Easing.prog(ut, 132, 158));
            String yumeClip = ut < 125 ? "idle" : ut < 132 ? "wave" : ut < 158 ? "walk" : ut < 178 ? "idle" : "wave";
            // She is invisible once the train has gone, since by then she has ridden off
            // inside it.
            YUME.alpha = ut < 250 ? alpha : 0;
            YUME.play(yumeClip, yumeClip.equals("idle") || yumeClip.equals("walk"));
            yumeZ = class_3532.method_16436(iris, PLATFORM_Z - 0.6, 1.3);
            // Adding tx - doorStop carries her with the train after she boards.
            yx = 0.4 + 0.46 * Easing.inOutSine(Easing.prog(ut, 156, 168)) + (ut < 180 ? 0 : tx - doorStop);
            yumeWalking = ut > 150;
            float yRoll = (float) (class_3532.method_16436(turn, 90, 180) + 180 * Easing.inOutSine(Easing.prog(ut, 158, 168)));
            YUME.render(ms, yx, Y, yumeZ, yRoll, K);
        } else {
            // Yume fades in on the far platform and turns to wave.
            double rt = rev >= 0 ? rev : s;
            YUME.alpha = alpha * (float) Easing.prog(rt, 0, 14);
            YUME.play(rt < 18 ? "idle" : "wave", rt < 18);
            yumeZ = 0.4 - PLATFORM_Z;
            YUME.render(ms, 0.4, Y, yumeZ, (float) class_3532.method_16436(Easing.inOutSine(Easing.prog(rt, 3, 17)), 180, 0), K);
        }

        if (trainIn) interiorLight(ms, tx, K, alpha);
        rails(ms, alpha);
        shadow(ms, new double[][]{{-1.6, Y, PLATFORM_Z - 0.6}}, 0.5f * K, alpha);
        // Her shadow is dropped once she walks toward the door (after ut 150).
        if (!yumeWalking) shadow(ms, new double[][]{{yx, Y, yumeZ}}, 0.5f * K, YUME.alpha);
        // A light beam on Yume when she stays.
        if (won) {
            double rt = rev >= 0 ? rev : s;
            Draw.standing(Draw.glow(Fx.BEAM, Draw.Blend.ADD, true), ms, LYAW,
                    new class_243(0.4, Y, 0.4 - PLATFORM_Z), 3, 9, 0, 0, 1, 1,
                    Draw.argb(0.55 * alpha * Easing.prog(rt, 0, 8), 0xFFE3A0));
            Draw.end();
        }
        lamps(ms, alpha);
    }

    /** Passenger x positions inside the train, in rig units. */
    static final float[] TRAIN_SEATS = {55f / 5, -320f / 5, 445f / 5};

    /**
     * The train's lit wall on the side away from the camera and window glows on the near
     * side. tx is the train's current x so the light moves with it.
     */
    static void interiorLight(class_4587 ms, double tx, float K, float alpha) {
        float u = K / 16f;
        // The lit wall goes on the side away from the camera and the window glows on the side
        // nearer it.
        float inw = LCAM.field_1350 >= 0 ? 1 : -1;
        float x0 = (float) tx - 158 * u, x1 = (float) tx + 158 * u;
        float y0 = 28 * u, y1 = 46.5f * u, wz = -inw * 22.9f * u;
        Matrix4f mat = ms.method_23760().method_23761();
        class_287 a = Draw.glow(Draw.WHITE, Draw.Blend.ALPHA, true);
        int lo = Draw.argb(alpha, 0xDCE8EC), hi = Draw.argb(alpha, 0xFFFCF0);
        Draw.vtx(a, mat, x0, y0, wz, 0, 1, lo);
        Draw.vtx(a, mat, x1, y0, wz, 1, 1, lo);
        Draw.vtx(a, mat, x1, y1, wz, 1, 0, hi);
        Draw.vtx(a, mat, x0, y1, wz, 0, 0, hi);
        Draw.end();
        class_287 b = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
        float bz = inw * 25.2f * u;
        int win = Draw.argb(alpha * 0.22, 0xFFE9B8);
        for (float wx = -150; wx <= 150; wx += 20) {
            float cx = (float) tx - wx * u;
            Draw.vtx(b, mat, cx - 16 * u, 24 * u, bz, 0, 1, win);
            Draw.vtx(b, mat, cx + 16 * u, 24 * u, bz, 1, 1, win);
            Draw.vtx(b, mat, cx + 16 * u, 50 * u, bz, 1, 0, win);
            Draw.vtx(b, mat, cx - 16 * u, 50 * u, bz, 0, 0, win);
        }
        Draw.end();
    }

    /** A rail pair and sleepers along x. */
    static void rails(class_4587 ms, float alpha) {
        class_287 b = Draw.glow(Draw.WHITE, Draw.Blend.ALPHA, true);
        Matrix4f mat = ms.method_23760().method_23761();
        float y = 0.02f;
        for (int s = -1; s <= 1; s += 2) {
            float z = s * 0.75f;
            int c = Draw.argb(alpha * 0.9, 0x8E99A8);
            Draw.vtx(b, mat, -60, y + 0.12f, z - 0.06f, 0, 0, c);
            Draw.vtx(b, mat, -60, y + 0.12f, z + 0.06f, 0, 1, c);
            Draw.vtx(b, mat, 60, y + 0.12f, z + 0.06f, 1, 1, c);
            Draw.vtx(b, mat, 60, y + 0.12f, z - 0.06f, 1, 0, c);
        }
        // 81 sleepers, 1.4 apart, from x = -56 to 56.
        for (int xi = -40; xi <= 40; xi++) {
            float x = xi * 1.4f;
            int c = Draw.argb(alpha * 0.8, 0x2B3140);
            Draw.vtx(b, mat, x - 0.2f, y, -1.1f, 0, 0, c);
            Draw.vtx(b, mat, x - 0.2f, y, 1.1f, 0, 1, c);
            Draw.vtx(b, mat, x + 0.2f, y, 1.1f, 1, 1, c);
            Draw.vtx(b, mat, x + 0.2f, y, -1.1f, 1, 0, c);
        }
        Draw.end();
    }

    /** Lamp glows along both platforms. */
    static void lamps(class_4587 ms, float alpha) {
        class_287 b = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
        for (int s = -1; s <= 1; s += 2) {
            for (int x = -3; x <= 3; x++) {
                // Seven lamps per side, 4.5 apart, at z = 4.6 to match PLATFORM_Z.
                Draw.billboard(b, ms, LROT, new class_243(x * 4.5, 5.6, s * 4.6f), 2.4f, 2.4f, 0, 0, 0, 1, 1, Draw.argb(0.7 * alpha, 0xFFE3A0));
            }
        }
        Draw.end();
    }

    /** A textured backdrop band around the scene, starting one block below it; scroll offsets the texture. */
    static void backdrop(class_4587 ms, class_243 o, class_2960 tex, float radius, float height, float alpha, double scroll) {
        Draw.band(Draw.glow(tex, Draw.Blend.ALPHA, true), ms, o.method_1031(0, -1, 0), radius, 0, height, 48, 3, (float) scroll, Draw.argb(alpha, 0xFFFFFF));
        Draw.end();
    }

    /** Textured board as two quads at +/-half in z; the back face is mirrored in u so it reads from behind. */
    static void board(class_4587 ms, class_243 ctr,
                              class_2960 tex, float w, float h, float half, float alpha) {
        class_287 buf = Draw.begin(Shaders.GLOW, tex, Draw.Blend.ALPHA, true, true);
        Matrix4f mat = ms.method_23760().method_23761();
        int c = Draw.argb(alpha, 0xFFFFFF);
        float x = (float) ctr.field_1352, y = (float) ctr.field_1351;
        for (int side = 1; side >= -1; side -= 2) {
            float z = (float) ctr.field_1350 + side * half;
            // The back face swaps u0 and u1 so its texture is not mirrored when seen from behind.
            float u0 = side > 0 ? 0 : 1, u1 = 1 - u0;
            Draw.vtx(buf, mat, x - w / 2, y - h / 2, z, u0, 1, c);
            Draw.vtx(buf, mat, x + w / 2, y - h / 2, z, u1, 1, c);
            Draw.vtx(buf, mat, x + w / 2, y + h / 2, z, u1, 0, c);
            Draw.vtx(buf, mat, x - w / 2, y + h / 2, z, u0, 0, c);
        }
        Draw.end();
    }

    /** A billboarded analog clock showing h0:m0 and sec seconds. */
    static void clock(class_4587 ms, class_243 c, float size, int h0, int m0, double sec, float alpha) {
        Draw.billboard(Draw.glow(CLOCK, Draw.Blend.ALPHA, true), ms, LROT, c, size, size, 0, 0, 0, 1, 1, Draw.argb(alpha, 0xFFFFFF));
        Draw.end();
        // Example: 8:59 with 58 seconds gives the hour hand (8 + 59/60) / 12 ≈ 0.749 turn and the
        // minute hand (59 + 58/60) / 60 ≈ 0.999 turn.
        double hh = (h0 % 12 + m0 / 60.0) / 12, mm = (m0 + sec / 60.0) / 60;
        double ss = (sec / 60.0);
        class_287 b = Draw.glow(Draw.WHITE, Draw.Blend.ALPHA, true);
        hand(b, ms, c, size * 0.26f, size * 0.035f, hh, alpha, 0x1A1C1E);
        hand(b, ms, c, size * 0.38f, size * 0.025f, mm, alpha, 0x1A1C1E);
        hand(b, ms, c, size * 0.42f, size * 0.01f, ss, alpha, 0xFF2D3F);
        Draw.end();
    }

    /** One clock hand, rotated by turn full turns in the billboard plane. */
    static void hand(class_287 b, class_4587 ms, class_243 c, float len, float w, double turn, float alpha, int col) {
        ms.method_22903();
        ms.method_22904(c.field_1352, c.field_1351, c.field_1350);
        ms.method_22907(LROT);
        ms.method_22907(new Quaternionf().rotateZ((float) (turn * 2 * Math.PI)));
        Matrix4f mat = ms.method_23760().method_23761();
        int a = Draw.argb(alpha, col);
        Draw.vtx(b, mat, -w, -len * 0.15f, -0.01f, 0, 0, a);
        Draw.vtx(b, mat, w, -len * 0.15f, -0.01f, 1, 0, a);
        Draw.vtx(b, mat, w, len, -0.01f, 1, 1, a);
        Draw.vtx(b, mat, -w, len, -0.01f, 0, 1, a);
        ms.method_22909();
    }

    /** Billboarded result mark: a ring for ok, otherwise an X of two outlined bars. pop is 0..1. */
    static void mark(class_4587 ms, class_243 c, float size, boolean ok, double pop, float alpha) {
        if (pop <= 0 || alpha <= 0.01f) return;
        float s = (float) (size * Easing.outBack(pop, 2.2));
        // Fully opaque from pop 0.5 on; the size overshoots with outBack.
        float a = (float) (alpha * Math.min(1, pop * 2));
        if (ok) {
            Draw.billboard(Draw.glow(Fx.RING, Draw.Blend.ALPHA, false), ms, LROT, c, s, s, 0, 0, 0, 1, 1, Draw.argb(a, 0x2BE36B));
            Draw.end();
            return;
        }
        class_287 b = Draw.glow(Draw.WHITE, Draw.Blend.ALPHA, false);
        float half = s / 2, t = s * 0.065f;
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            ms.method_22903();
            ms.method_22904(c.field_1352, c.field_1351, c.field_1350);
            ms.method_22907(LROT);
            ms.method_22907(new Quaternionf().rotateZ((float) (sgn * Math.PI / 4)));
            Matrix4f m = ms.method_23760().method_23761();
            for (int pass = 0; pass < 2; pass++) { // dark outline, then the red bar in front
                // Pass 0 is a wider, longer dark bar. Pass 1 is the red bar, set 0.01 toward the
                // viewer so it draws over the outline.
                float tt = pass == 0 ? t * 1.7f : t, hh = pass == 0 ? half + t * 0.7f : half;
                int col = Draw.argb(a * (pass == 0 ? 0.55 : 1.0), pass == 0 ? 0x2B3140 : 0xFF2D3F);
                Draw.vtx(b, m, -tt, -hh, -0.01f * pass, 0, 0, col);
                Draw.vtx(b, m, tt, -hh, -0.01f * pass, 1, 0, col);
                Draw.vtx(b, m, tt, hh, -0.01f * pass, 1, 1, col);
                Draw.vtx(b, m, -tt, hh, -0.01f * pass, 0, 1, col);
            }
            ms.method_22909();
        }
        Draw.end();
    }

    /** The dream backdrop that grows in behind the scene, with drifting heart particles. */
    static void yumeBackground(class_4587 ms, DomainView d, double now, float alpha) {
        double grow = Easing.outCubic(Easing.prog(now - d.reachStart, 4, 20));
        Draw.billboard(Draw.glow(YUME_BG, Draw.Blend.ALPHA, true), ms, LROT,
                new class_243(0, 16, -44), (float) (40 * grow), (float) (40 * grow), 0, 0, 0, 1, 1, Draw.argb(0.85 * alpha * grow, 0xFFFFFF));
        Draw.end();
        // Spawns one heart on every frame during one out of every three whole time units, so the
        // count depends on frame rate.
        if ((int) now % 3 == 0) {
            float yaw = d.sceneYaw + 180;
            class_243 at = new class_243((Math.random() - 0.5) * 20, 2 + Math.random() * 8, (Math.random() - 0.5) * 10);
            // The random offset is in the scene frame and is turned back by -yaw into world space.
            QuateroParticle.spawn("heart", d.sceneAnchor.method_1019(at.method_1024((float) Math.toRadians(-yaw))),
                    new class_243(0, 0.03, 0), 40).size(0.5f, 0.3f).color(0xFF6FA8).fade(0.2f, 0.6f);
        }
    }

    /** Trains, balls or gates sweeping across above the scene for 50 time units after swarmTime. */
    static void swarm(class_4587 ms, class_243 o, DomainView d, double now) {
        double ut = now - d.swarmTime;
        if (ut > 50) return;
        // Sweeps from x = -90 to 90 over 50 time units.
        double u = class_3532.method_16436(Easing.inOutSine(ut / 50), -90, 90);
        switch (d.swarm) {
            case BALLS -> {
                class_287 b = Draw.begin(Shaders.GLOW, Fx.BALL, Draw.Blend.ALPHA, true, true);
                for (int i = 0; i < 260; i++) {
                    double x = u - i % 40 * 1.6 + Math.sin(i * 1.7) * 3;
                    // Integer division puts the 260 balls in rows of 40, rows 0 to 6.
                    double y = 14 + i / 40 * 1.8 + Math.sin(now * 0.2 + i) * 0.6;
                    // Eight animation frames, each 0.125 of the texture wide.
                    float frame = Draw.frameU((int) (now + i), 8);
                    Draw.billboard(b, ms, LROT, new class_243(x, y, -8 + Math.cos(i * 2.3) * 6), 0.9f, 0.9f, 0, frame, 0, frame + 0.125f, 1, -1);
                }
                Draw.end();
            }
            case TRAIN -> {
                for (int i = 0; i < SWARM_TRAINS.length; i++) {
                    SWARM_TRAINS[i].alpha = 0.9f;
                    SWARM_TRAINS[i].render(ms, u - i * 26, 16 + i * 1.5,
                            -12 + i * 4, 0, 1.2f);
                }
            }
            case GATES -> {
                // Twelve tumbling gates, reusing the five gate props.
                for (int i = 0; i < 12; i++) {
                    // These share the transit gate props, so this overrides their alpha for the
                    // frame.
                    Prop g = GATES[i % GATES.length];
                    g.alpha = 0.95f;
                    g.render(ms, u - i * 5, 14 + Math.sin(i) * 3, -10 + (i % 3) * 5,
                            (float) (now * 6 + i * 30), (float) (now * 4 + i * 50), 0, 1.4f);
                }
            }
            default -> {
            }
        }
    }

    /** Caption key for the current reach state, or null when there is none. */
    public static String caption(DomainView d, double now) {
        if (d.reach == null || d.phase != DomainView.Phase.REACH) return null;
        double ut = d.reachT(now);
        double s = st(d, now);
        boolean won = winning(d);
        return switch (d.reach) {
            case TRANSIT -> s < 0 ? ut > 30 ? "transit_go" : null
                    : won ? "transit_win" : "transit_lose";
            case SEAT -> s < 0 ? ut > 60 ? (ut > 130 ? "seat_go" : "seat_open") : null
                    : won ? "seat_win" : "seat_lose";
            case POTTY -> s < 0 ? ut > 30 ? "potty_go" : null
                    : won ? "potty_win" : "potty_lose";
            case FRIDAY -> s < 0 ? ut > 150 ? "friday_q" : ut > 40 ? "friday_home" : null
                    : won ? "friday_win" : "friday_lose";
        };
    }

    /**
     * Stomach meter for the potty reach, 0..1; -1 outside it. Rises over the reach and
     * dips briefly after the button is pressed.
     */
    public static double stomach(DomainView d, double now) {
        if (d.reach != Spin.Reach.POTTY || d.phase != DomainView.Phase.REACH) return -1;
        // Rises from 0.3 to 0.95 between ut 20 and the resolve time.
        double f = 0.3 + 0.65 * Easing.prog(d.reachT(now), 20, d.reach.resolve);
        if (d.buttonPressTime >= 0) {
            // A 0.10 dip at the press that fades out over 30; the result is clamped to 0..1.
            f -= 0.10 * (1 - Easing.prog(now, d.buttonPressTime, d.buttonPressTime + 30));
        }
        return class_3532.method_15350(f, 0, 1);
    }
}

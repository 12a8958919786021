package net.quatero.anim;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.render.Arms;
import net.quatero.client.ui.Theme;
import net.quatero.combat.FightMode;
import net.minecraft.class_1007;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_746;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side player animation: clips load from the {@code player_animations} resource
 * folder (JSON, keyed under {@code "animations"}), play on any entity by id, and pose the
 * player model bone by bone.
 */
@Environment(EnvType.CLIENT)
public final class Anim {
    public static final int COMBAT = 1;
    public static final int TECHNIQUE = 2;

    private Anim() {}

    /**
     * Keyed by clip id; when two files define the same id, the one read later overwrites the
     * other.
     */
    private static final Map<String, Clip> CLIPS = new HashMap<>();

    /** One playing clip on one entity. Timebase: ticks since {@link #start}. */
    @Environment(EnvType.CLIENT)
    public static final class Play {
        public final Clip clip;
        final double start;
        final int hold;
        double releaseAt;
        /** A freeze is active iff frozenUntil >= 0; then elapsed holds at frozenFrom,
         *  and resumes once frozenUntil passes (paused banks the held span). */
        double frozenFrom = -1, frozenUntil = -1, paused;
        /** Clip to begin once this one reaches its release. */
        String next;
        /** The clip this one blended in over, composed UNDER this clip's weight so the
         *  in-blend is a real crossfade. Dropped once it is done. */
        @Nullable Play prev;

        /**
         * Example with hold 0, length 40, out 6 and outDelay 4: releaseAt is 30 and end() is 40,
         * so the lead-out finishes on the clip's last tick. The max(0) keeps releaseAt at zero or
         * above when the lead-out is longer than the clip. A negative hold gives infinity, so only
         * release() or an interrupting play() ends the clip.
         */
        Play(Clip clip, double start, int hold, String next) {
            this.clip = clip;
            this.start = start;
            this.hold = hold;
            this.next = next;
            this.releaseAt = hold > 0 ? hold : hold == 0 ? Math.max(0, clip.length - clip.out - clip.outDelay) : Double.POSITIVE_INFINITY;
        }

        /** Ticks this clip has actually played — freezes excluded. */
        public double elapsed(double now) {
            // This settles a freeze lazily once it is over, so elapsed() changes state. Example:
            // start 0, frozen from 10 to 15, now 20 gives paused 5 and elapsed 15.
            if (frozenUntil >= 0 && now >= frozenUntil) {
                paused += frozenUntil - frozenFrom;
                frozenUntil = frozenFrom = -1;
            }
            // Clamped so a clock that reads earlier than start yields 0 rather than a negative
            // time.
            return Math.max(0, (frozenUntil >= 0 ? frozenFrom : now) - start - paused);
        }

        /** Elapsed ticks until gone: releaseAt plus the lead-out. */
        double end() {
            return releaseAt + clip.outDelay + clip.out;
        }

        boolean done(double now) {
            return elapsed(now) >= end();
        }

        float weight(double now, boolean fp) {
            // The in-blend eases from 0 to 1 over `in` ticks, and `in` of 0 or less means full
            // weight at once. Example: in is 10 and k is 5, so the ease is applied to 0.5.
            double k = elapsed(now);
            float in = (fp ? clip.fpIn : clip.in);
            double w = in <= 0 ? 1 : clip.inEase.applyAsDouble(Math.min(1, k / in));
            // Only first person clamps; in third person an ease that overshoots 1 pushes the pose
            // past the keyed angles.
            if (fp && !clip.fpOvershoot) {
                w = Math.min(1, w);
            }
            // The fade out starts outDelay ticks after release and lasts `out` ticks; `out` of 0
            // or less drops the weight straight to 0.
            double out = k - releaseAt - clip.outDelay;
            if (out > 0) {
                w *= 1 - (clip.out <= 0 ? 1 : clip.outEase.applyAsDouble(Math.min(1, out / clip.out)));
            }
            return (float) w;
        }

        float clipTime(double now) {
            double elapsed = elapsed(now);
            // Looping clips wrap, and the rest hold their last frame; length 0 never reaches the
            // modulo. The result is in seconds, so 30 ticks becomes 1.5.
            double t = clip.loop && clip.length > 0 ? elapsed % clip.length : Math.min(elapsed, clip.length);
            return (float) (t / 20);
        }
    }
    /**
     * One top-level Play per entity id; an older clip survives only as that Play's prev.
     */
    private static final Map<Integer, Play> PLAYING = new HashMap<>();
    /**
     * While set, only clips with fpPose are applied and the arm pivots are left where they are.
     */
    public static boolean armPass;

    // --- loading ---
    public static void init() {
        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        return Quatero.id("player_animations");
                    }

                    @Override
                    public void method_14491(class_3300 manager) {
                        Anim.load(manager);
                    }
                });
        // Dropped on unload so an entity that later reuses this id does not inherit a running
        // clip.
        ClientEntityEvents.ENTITY_UNLOAD.register((e, w) -> PLAYING.remove(e.method_5628()));
        // entity ids do not survive a disconnect: nothing may outlive its world.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> PLAYING.clear());
    }

    static void load(class_3300 manager) {
        // Cleared before reading so clips removed from the resources disappear. A file that fails
        // to parse is logged and skipped, but clips it put in before the failure stay loaded.
        CLIPS.clear();
        Theme.clear();
        for (Map.Entry<class_2960, class_3298> e : manager
                .method_14488("player_animations", (id) -> id.method_12832().endsWith(".json")).entrySet()) {
            try (Reader r = e.getValue().method_43039()) {
                JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                for (Map.Entry<String, JsonElement> a : root.getAsJsonObject("animations").entrySet())
                    CLIPS.put(a.getKey(), new Clip(a.getKey(), a.getValue().getAsJsonObject()));
            } catch (Exception ex) {
                Quatero.LOG.error("クリップを読めなかった: {}", e.getKey(), ex);
            }
        }
        Quatero.LOG.info("player animations: {} clips", CLIPS.size());
    }

    @Nullable
    public static Clip clip(String id) {
        return CLIPS.get(id);
    }

    /** Every loaded clip id. */
    public static Set<String> clipIds() {
        // A live view of the map: it changes on the next reload.
        return CLIPS.keySet();
    }

    /// debug override for the clock; NaN means client time in ticks.
    public static double nowOverride = Double.NaN;

    static double now() {
        // NaN is the only value not equal to itself
        return nowOverride == nowOverride ? nowOverride : ClientState.now();
    }

    /** Start a clip for an entity, or false when no such clip. hold = rest ticks
     *  before its lead-out begins: >0 rests that long, 0 plays to the clip's natural
     *  release, <0 holds until {@link #release}. next is the clip that follows once
     *  this one is released, entered through the same blend. A call while another
     *  clip plays blends in over it, unless that one has strictly higher priority. */
    public static boolean play(int entityId, String id, int hold, String next) {
        Clip clip = CLIPS.get(id);
        if (clip == null) {
            return false;
        }
        double now = now();
        Play old = PLAYING.get(entityId);
        // only something of equal or higher priority may interrupt a running clip.
        if (old != null && !old.done(now) && old.clip.priority > clip.priority)
            return false;
        Play np = new Play(clip, now, hold, next == null ? "" : next);
        if (old != null && !old.done(now)) {
            // the old clip starts its lead-out now while the new one eases in over it.
            old.releaseAt = Math.min(old.releaseAt, old.elapsed(now) - old.clip.outDelay);
            // This keeps the chain at most two deep.
            old.prev = null; // the crossfade supersedes any older ghost.
            np.prev = old;
        }
        PLAYING.put(entityId, np);
        return true;
    }

    public static boolean play(int entityId, String id) {
        return play(entityId, id, 0, "");
    }

    /** Enter the lead-out of the clip playing with this id prefix, if any. */
    public static void release(int entityId, String prefix) {
        Play p = PLAYING.get(entityId);
        if (p == null || !p.clip.id.startsWith(prefix)) {
            return;
        }
        // A clip already past its release keeps the earlier point. The fade still waits outDelay
        // after it.
        p.releaseAt = Math.min(p.releaseAt, p.elapsed(now()));
        p.next = ""; // an explicit release means the end — no next clip after it.
        return;
    }

    /** Cut this prefix's clip now, together with whatever blended under it. */
    public static void stop(int entityId, String prefix) {
        Play p = PLAYING.get(entityId);
        if (p == null || !p.clip.id.startsWith(prefix))
            return;
        // prev hangs only off this Play, so removing it removes the blend under it too.
        PLAYING.remove(entityId);
        return;
    }

    /** Freeze the pose — the clip stops dead, every bone held at this frame.
     *  Repeatable: a second call only extends (the later end wins). */
    public static void freeze(int entityId, int ticks) {
        Play start = PLAYING.get(entityId);
        if (start == null) {
            return;
        }
        double now = now();
        // Without this, an expired freeze would still look active below, and the gap since it
        // ended would count as frozen.
        start.elapsed(now); // account up to now BEFORE the freeze banks its span.
        // the whole blend chain freezes together.
        for (Play p = start; p != null; p = p.prev) {
            // An extension keeps the first start so the whole span is banked. Example: freeze(10)
            // at 0 and then freeze(3) at 5 keeps frozenUntil at 10.
            if (p.frozenUntil < 0) p.frozenFrom = now;
            p.frozenUntil = Math.max(p.frozenUntil, now + ticks);
        }
    }

    /** The clip playing on an entity, after starting its queued next clip or dropping it when done. */
    @Nullable
    public static Play current(int entityId) {
        Play p = PLAYING.get(entityId);
        if (p == null) {
            return null;
        }
        double now = now();
        // The queued clip starts at release, not at end, so it blends over this clip's lead-out.
        // Its hold of -1 keeps it resting until release() is called.
        if (!p.next.isEmpty() && p.elapsed(now) >= p.releaseAt) {
            // released: the queued clip takes over through the normal play() path
            // and blends over this one's lead-out.
            if (play(entityId, p.next, -1, "") || CLIPS.get(p.next) != null)
                return PLAYING.get(entityId);
            p.next = ""; // no such clip loaded: this one ends on its own.
        }
        if (p.done(now)) {
            PLAYING.remove(entityId);
            return null;
        }
        // the incoming won; the ghost under it is spent.
        if (p.prev != null && p.prev.done(now))
            p.prev = null;
        return p;
    }

    public static int priority(int entityId) {
        Play p = current(entityId);
        return p == null ? 0 : p.clip.priority;
    }

    @Nullable
    public static String playing(int entityId) {
        Play p = current(entityId);
        return p == null ? null : p.clip.id;
    }

    // --- driving the model ---
    private static final float[] V3 = new float[3];
    /**
     * Shared scratch arrays: every sample overwrites them, so read the result before the next
     * sample call.
     */
    private static final float[] V6 = new float[6];

    /** Blend the clip's bone rotations over the current pose by its weight and add its
     *  position offsets. */
    public static void apply(class_572<?> m, class_1309 e) {
        Play p = current(e.method_5628());
        if (p == null) {
            return;
        }
        double now = now();
        // Head angles are captured before any clip runs, so aim bones follow the head as set
        // before these clips pose it.
        float headX = m.field_3398.field_3654, headY = m.field_3398.field_3675, bodyBefore = m.field_3391.field_3675;
        if (p.prev != null) // under: the incoming blend composes over its origin
            apply(m, p.prev, now, headX, headY);
        apply(m, p, now, headX, headY);

        // a clip that turns the body carries the arm pivots around with it.
        if (m.field_3391.field_3675 != bodyBefore && !armPass) {
            // Arm pivots are re-placed on a circle of radius 5 about the body. At yaw 0 the right
            // arm's field_3657 is -5 and the left arm's is 5, with both field_3655 at 0.
            float s = class_3532.method_15374(m.field_3391.field_3675), c = class_3532.method_15362(m.field_3391.field_3675);
            m.field_3401.field_3655 = s * 5;
            m.field_3401.field_3657 = -c * 5;
            m.field_27433.field_3655 = -s * 5;
            m.field_27433.field_3657 = c * 5;
        }
        // Runs after posing so field_3394 copies the head's final transform.
        m.field_3394.method_17138(m.field_3398);
        return;
    }

    private static void apply(class_572<?> m, Play p, double now, float headX, float headY) {
        Clip clip = p.clip;
        // the arm pass only poses clips marked for it.
        if (armPass && !clip.fpPose) {
            return;
        }
        float w = p.weight(now, false);
        if (w <= 0) {
            return;
        }
        float t = p.clipTime(now);
        boolean crouched = m.field_3449;
        for (Map.Entry<String, Clip.Track> e : clip.rot.entrySet()) {
            // while crouched the legs keep the model's own crouch pose.
            if (crouched && e.getKey().endsWith("_leg")) {
                continue;
            }
            class_630 b = part(m, e.getKey());
            // A NaN channel leaves that axis of the bone as it was.
            float[] v = e.getValue().sample(t, V3);
            // aim bones are posed relative to the head's pitch and yaw.
            boolean aim = clip.aim.contains(e.getKey());
            if (!Float.isNaN(v[0]))
                b.field_3654 = class_3532.method_16439(w, b.field_3654, v[0] * 0.017453292F + (aim ? headX : 0));
            if (!Float.isNaN(v[1]))
                b.field_3675 = class_3532.method_16439(w, b.field_3675, v[1] * 0.017453292F + (aim ? headY : 0));
            if (!Float.isNaN(v[2]))
                b.field_3674 = class_3532.method_16439(w, b.field_3674, v[2] * 0.017453292F);
        }
        for (Map.Entry<String, Clip.Track> e : clip.pos.entrySet()) {
            if (crouched && e.getKey().endsWith("_leg")) {
                continue;
            }
            class_630 b = part(m, e.getKey());
            float[] v = e.getValue().sample(t, V3);
            if (!Float.isNaN(v[0]))
                b.field_3657 += v[0] * w;
            if (!Float.isNaN(v[1]))
                b.field_3656 -= v[1] * w;
            if (!Float.isNaN(v[2]))
                b.field_3655 -= v[2] * w;
        }
    }

    private static class_630 part(class_572<?> m, String n) {
        return switch (n) {
            case "head" -> m.field_3398;
            case "body" -> m.field_3391;
            case "right_arm" -> m.field_3401;
            case "left_arm" -> m.field_27433;
            case "right_leg" -> m.field_3392;
            // Any other name, misspellings included, lands on field_3397.
            default -> m.field_3397;
        };
    }

    // --- whole-body clips ---
    // root clips pose the body as a whole rather than bone by bone.

    /** Compose the entity's root clip, if any; skipped while riding. */
    public static void root(class_1309 e, class_4587 ms) {
        Play p = current(e.method_5628());
        if (p == null || e.method_5765()) {
            return;
        }
        double now = now();
        if (p.prev != null) root(p.prev, now, ms); // under, by weight below
        root(p, now, ms);
    }

    private static void root(Play p, double now, class_4587 ms) {
        Clip clip = p.clip;
        if (clip.rootRot == null && clip.rootPos == null)
            return;
        float w = p.weight(now, false), t = p.clipTime(now);
        if (w <= 0)
            return;
        if (clip.rootPos != null) {
            float[] v = clip.rootPos.sample(t, V3);
            // Offsets are in sixteenths of a block: 8 at full weight moves 0.5. Z is negated as
            // for bones.
            ms.method_46416(nz(v[0]) * w / 16, nz(v[1]) * w / 16, -nz(v[2]) * w / 16);
        }
        if (clip.rootRot != null) {
            float[] v = clip.rootRot.sample(t, V3);
            // Rotation pivots about a point 0.75 up, applied in the order y, x, z; the translate
            // back must follow.
            ms.method_22904(0, 0.75, 0);
            ms.method_22907(class_7833.field_40716.rotationDegrees(-nz(v[1]) * w));
            ms.method_22907(class_7833.field_40714.rotationDegrees(-nz(v[0]) * w));
            ms.method_22907(class_7833.field_40718.rotationDegrees(-nz(v[2]) * w));
            ms.method_22904(0, -0.75, 0);
        }
        return;
    }

    private static float nz(float v) {
        return Float.isNaN(v) ? 0 : v;
    }

    // --- first person ---

    /** The active clip's first-person hands, if any. Replaces vanilla's viewmodel;
     *  returns true so the caller skips drawing it. */
    public static boolean firstPerson(float delta, class_4587 ms, class_4597.class_4598 vcp, class_746 player, int light) {
        Play p = current(player.method_5628());
        if (p == null || !p.clip.hasFp()) {
            return false;
        }
        double now = now();
        float w = p.weight(now, true), t = p.clipTime(now);
        class_1007 renderer = (class_1007) (Object) class_310.method_1551().method_1561().method_3953(player);
        RenderSystem.setShaderTexture(0, player.method_3117());
        // Example: fpDrop 0.3 at weight 0.5 lowers the hands by 0.15.
        float lower = (1 - w) * p.clip.fpDrop; // sinks the hands while the clip blends in or out

        if (p.clip.fpRight != null) {
            hand(ms, vcp, light, player, renderer, true, p.clip.fpRight.sample(t, V6), lower);
        }
        if (p.clip.fpLeft != null) {
            hand(ms, vcp, light, player, renderer, false, p.clip.fpLeft.sample(t, V6), lower);
        }
        // the tool rides the right hand's track; a gripped clip with a tool track also
        // turns the item's grip axis onto that track.
        if (p.clip.fpRight != null) {
            tool(ms, vcp, light, player, p.clip.fpRight.sample(t, new float[6]),
                    p.clip.fpGrip && p.clip.fpTool != null
                            ? p.clip.fpTool.sample(t, new float[3]) : null, p.clip.fpGrip, lower);
        }
        // Flushes the batched buffers so the hands and tool are drawn before returning.
        vcp.method_22993();
        return true;
    }

    /** The wrist track's value this instant, scaled by the clip's weight. */
    public static float wristNow(int entityId) {
        Play p = current(entityId);
        if (p == null || p.clip.wrist == null)
            return 0;
        double now = now();
        // Example: weight 0.5 and a track value of 20 give 10.
        return p.weight(now, false) * p.clip.wrist.sample(p.clipTime(now), new float[1])[0];
    }

    /** This instant's first-person tool track for an entity, in raw clip values.
     *  Null when there is none, or when the clip grips the tool by the item's own hold. */
    public static float @Nullable [] fpToolNow(int entityId) {
        Play p = current(entityId);
        if (p == null || p.clip.fpGrip || p.clip.fpTool == null || !p.clip.hasFp())
            return null;
        return p.clip.fpTool.sample(p.clipTime(now()), new float[3]);
    }

    /** Rest point of the first-person hand and the direction a held item points from it. */
    private static final Vector3f REST_HAND = new Vector3f(0.34f, -0.56f, -0.50f);
    private static final Vector3f REST_DIR = new Vector3f(0.05f, 0.55f, -1f).normalize();
    // offset from the grip point to the hand, and the default grip line (point, then axis).
    private static final Vector3f GRIP_OFF = new Vector3f(-0.00526f, -0.05778f, 0.10505f);
    private static final float[] GRIP_KATANA = {0.70852f, -0.63204f, -0.80615f, -0.07339f, 0.98481f, -0.15738f};
    /// item → its grip line (point x, y, z, then axis x, y, z); null or a shorter array
    /// falls back to {@link #GRIP_KATANA}.
    public static Function<class_1799, float @Nullable []> GRIP = (st) -> null;

    private static void tool(class_4587 ms, class_4597.class_4598 vcp, int light, class_746 player, float[] s, float @Nullable [] g, boolean gripped, float lower) {
        class_1799 stack = FightMode.shownTool(player);
        if (stack.method_7960()) {
            return;
        }
        Vector3f up = new Vector3f(s[3], s[4], s[5]);
        if (up.lengthSquared() < 1e-6f) {
            return; // a zero axis has no direction to point the item along.
        }
        up.normalize();
        ms.method_22903();
        ms.method_46416(s[0], s[1] - lower, s[2]);
        // turn the rest direction onto the track's axis.
        Quaternionf qr = new Quaternionf().rotationTo(REST_DIR, up);
        // Without a grip, the item is placed relative to the default hand rest point.
        Vector3f hold = REST_HAND;
        if (gripped) {
            float[] r = GRIP.apply(stack);
            // A null result or one with fewer than six values uses the default grip line.
            float[] rr = r != null && r.length >= 6 ? r : GRIP_KATANA;
            Vector3f gp = new Vector3f(rr[0], rr[1], rr[2]);
            hold = new Vector3f(gp).sub(GRIP_OFF);
            // with a tool track, rotate the grip axis onto it about the grip point.
            if (g != null) {
                Vector3f horig = new Vector3f(g[0], g[1], g[2]);
                Vector3f ax = new Vector3f(rr[3], rr[4], rr[5]);
                if (horig.lengthSquared() > 1e-6f && ax.lengthSquared() > 1e-6f) {
                    Vector3f m = qr.transform(ax.normalize());
                    Vector3f cur = qr.transform(new Vector3f(gp).sub(hold));
                    // Translating out, rotating and translating back turns the item about the grip
                    // point rather than the hand.
                    ms.method_46416(cur.x, cur.y, cur.z);
                    ms.method_22907(new Quaternionf().rotationTo(m, horig.normalize()));
                    ms.method_46416(-cur.x, -cur.y, -cur.z);
                }
            }
        }
        ms.method_22907(qr);
        ms.method_46416(-hold.x, -hold.y, -hold.z);
        ms.method_46416(0.56f, -0.52f, -0.72f);
        class_310.method_1551().method_1480()
                .method_23177(player, stack, class_811.field_4322, false, ms, vcp, player.method_37908(), light,
                        class_4608.field_21444, player.method_5628());
        // Pops the push above; the early returns all happen before that push, so the stack stays
        // balanced.
        ms.method_22909();
        return;
    }

    private static void hand(class_4587 ms, class_4597.class_4598 vcp, int light, class_746 player, class_1007 r, boolean right, float[] s, float lower) {
        Arms.firstPerson(ms, vcp, light, player, r, right,
                new Vector3f(s[0], s[1] - lower, s[2]), new Vector3f(s[3], s[4], s[5]));
    }
}

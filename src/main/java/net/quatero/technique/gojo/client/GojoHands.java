package net.quatero.technique.gojo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Prop;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
final class GojoHands {
    private GojoHands() {}

    static final int RELEASE = 6; // ticks the hands take to fade out after the pose ends

    // Hand pose: first animation until switchAt, then the second one until end.
    @Environment(EnvType.CLIENT)
    private static final class Pose {
        final String first, second; final double start, switchAt; double end;
        Pose(String f, @Nullable String s, int atTick, int closeTick) {
            // With no second animation the first one plays for the whole pose.
            first = f; second = s == null ? f : s;
            start = ClientState.now();
            // atTick and closeTick are offsets in ticks from creation.
            switchAt = start + atTick; end = start + closeTick;
        }
    }

    private static @Nullable Pose pose;
    /**
     * Nothing here resets primed, not even clear(), so only the first pose ever starts hidden.
     */
    private static double primeUntil = -1; // the first pose keeps the hands off-screen for 3.5 ticks
    private static boolean primed;

    @Environment(EnvType.CLIENT)
    private static final class Holder {
        static final Prop P = new Prop("gojo_hands", "blindfold");
    }

    static void set(String f, @Nullable String s, int start, int release) {
        pose = new Pose(f, s, start, release);
        if (!primed) { primed = true; primeUntil = ClientState.now() + 3.5; }
    }

    /**
     * Can only bring the end forward, never push it later.
     */
    static void release() { if (pose != null) pose.end = Math.min(pose.end, ClientState.now()); }

    static void clear() { pose = null; }

    static String current() {
        var p = pose;
        // "-" marks that no pose is set.
        return p == null ? "-" : ClientState.now() < p.switchAt ? p.first : p.second;
    }

    static boolean render(float pt, class_4587 poseStack, class_4597.class_4598 b, class_746 player, int light) {
        var p = pose;
        if (p == null) return false;
        double t = ClientState.time(pt);
        // The pose is dropped RELEASE ticks after its end, once the fade has finished.
        if (t > p.end + RELEASE) { pose = null; return false; } // fade finished: drop the pose
        var h = Holder.P;
        String active = t < p.switchAt ? p.first : p.second;
        // release_<name> plays once the pose has ended.
        if (t >= p.end) h.play("release_" + active, false);
        else h.play(active, false);
        h.texture = player.method_3117();
        h.alpha = 1f;
        // Goes from 1 to 0 over the release window; the hands sink by up to 0.1 as it drops.
        float fade = (float) (1.0 - Easing.inOutSine(Easing.prog(t, p.end, p.end + RELEASE)));
        // A y of -30 keeps the hands off-screen while priming; otherwise they sit from -0.61 down
        // to -0.71.
        h.render(poseStack, 0, t < primeUntil ? -30 : -.61 - (1 - fade) * 0.1, -1, 0, 0, 0, 0.8f);
        return true;
    }
}

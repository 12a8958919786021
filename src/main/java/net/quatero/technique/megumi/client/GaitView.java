package net.quatero.technique.megumi.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.technique.megumi.GaitClock;
import net.quatero.technique.megumi.GaitLook;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3532;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;

/**
 * Client gait state: the rendered body yaw follows the entity's yaw with a per-model lag, and the head and
 * tail bones are turned to lead and trail that lag.
 */
@Environment(EnvType.CLIENT)
public final class GaitView {

    private GaitView() {}

    @Environment(EnvType.CLIENT)
    static final class State {
        double yaw; // followed body yaw
        double at = Double.NaN;
        double head, tail;
        int frame = -1;
    }

    private static final Map<Integer, State> BY_ID = new HashMap<>();
    /** turns big enough to count, and how many carried the head onto the turning side */
    public static int turnFrames, leadFrames;

    static void clear() {
        BY_ID.clear();
    }

    public static void resetStats() {
        turnFrames = leadFrames = 0;
    }

    /** once per frame: advance the lagged body yaw and return it */
    static float update(class_1309 e, String model, float pt) {
        // Entries remain until forget() or clear().
        State s = BY_ID.computeIfAbsent(e.method_5628(), k -> new State());
        // The body yaw advances at most once per frame. Later calls in the same frame get the
        // cached yaw.
        if (s.frame == HitStop.frame) return (float) s.yaw;
        s.frame = HitStop.frame;
        float body = class_3532.method_17821(pt, e.field_5982, e.method_36454());
        double t = ClientState.time(pt);
        // A first sample, a gap of more than 40, or time running backwards snaps the yaw instead
        // of easing it.
        if (Double.isNaN(s.at) || t - s.at > 40 || t < s.at) { // no usable previous sample: snap
            s.yaw = body;
        } else if (!HitStop.renderHeld(e)) { // hit-stop holds the lag
            s.yaw = GaitLook.follow(s.yaw, body, t - s.at, GaitLook.bodyLag(model));
        }
        s.at = t;
        float head = class_3532.method_17821(pt, e.field_6259, e.field_6241);
        double lead = GaitLook.wrap(body - s.yaw);
        double fol = class_3532.method_15350(GaitLook.wrap(head - body), -50, 50);
        // head-follow fades out as the body lag reaches 25°
        double q = class_3532.method_15350(1 - Math.abs(lead) / 25.0, 0, 1);
        s.head = class_3532.method_15350(lead + fol * q, -70, 70);
        // For example, a lag of 20 turns the tail by -7.
        s.tail = -0.35 * lead; // tail swings against the lag
        // Turns under 8 degrees are not counted.
        if (Math.abs(lead) >= 8) { // a real turn: did the head lead onto the new side?
            turnFrames++;
            if (Math.signum(s.head) == Math.signum(lead) && Math.abs(s.head) >= Math.abs(lead) * 0.5) leadFrames++;
        }
        return (float) s.yaw;
    }

    /** the body yaw cached by update() this frame, else the interpolated body yaw */
    static float yaw(class_1297 e, float pt) {
        State s = BY_ID.get(e.method_5628());
        // Falls back to the interpolated body yaw when update() did not run this frame.
        return s != null && s.frame == HitStop.frame
                ? (float) s.yaw : e instanceof class_1309 l ? class_3532.method_17821(pt, l.field_6220, l.field_6283) : e.method_36454();
    }

    static double head(class_1297 e) {
        State s = BY_ID.get(e.method_5628());
        return s == null ? 0 : s.head;
    }

    /** turns the head, neck and tail bones by the cached lead */
    static void bones(class_1297 e, AnimationProcessor<?> ap) {
        State s = BY_ID.get(e.method_5628());
        if (s == null) return;
        CoreGeoBone neck = ap.getBone("neck"), head = ap.getBone("head"), tail = ap.getBone("tail");
        // Converts degrees to radians.
        double r = s.head * 0.01745329238474369;
        if (head != null) { // neck soaks 40% when present; without it the head carries the full r
            double m = neck != null ? 0.6 : 1.0;
            head.setRotY((float) (head.getRotY() - r * m));
            if (neck != null) neck.setRotY((float) (neck.getRotY() - r * 0.4));
        }
        if (tail != null) tail.setRotY((float) (tail.getRotY() - s.tail * 0.01745329238474369));
    }

    /** the "base" controller as a GaitClock, or null */
    static GaitClock<?> clock(class_1297 e) {
        if (!(e instanceof GeoAnimatable anim)) return null;
        AnimationController<?> c = anim.getAnimatableInstanceCache().getManagerForId(e.method_5628())
                .getAnimationControllers().get("base");
        return c instanceof GaitClock<?> g ? g : null;
    }

    static void forget(int id) {
        BY_ID.remove(id);
    }
}

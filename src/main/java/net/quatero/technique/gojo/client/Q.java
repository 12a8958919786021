package net.quatero.technique.gojo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.PostFx;

/**
 * Helpers for the quality tier reported by {@link PostFx#quality()}: 0 picks the low value,
 * 1 the middle one, anything higher the high one.
 */
@Environment(EnvType.CLIENT)
final class Q {
    private Q() {
    }

    static int q() {
        return PostFx.quality();
    }

    static int pick(int lo, int mid, int hi) {
        int q = q();
        // Any value other than 0 or 1, including a negative one, picks the high value.
        return q == 0 ? lo : q == 1 ? mid : hi;
    }

    static float pick(float lo, float mid, float hi) {
        int q = q();
        return q == 0 ? lo : q == 1 ? mid : hi;
    }

    /** Scales a count to 50/75/100% by tier, never below 1. */
    static int scale(int n) {
        // Example: 3 at the low tier gives round(1.5) = 2. Even 0 gives 1.
        return Math.max(1, Math.round(n * pick(0.5f, 0.75f, 1f)));
    }

    static boolean high() {
        return q() >= 2;
    }

    /** Screen-space post effects: off at the lowest tier and while a shader pack is active. */
    static boolean post() {
        // Both the tier and the shader pack are checked on every call.
        return q() > 0 && !PostFx.shaderPack();
    }
}

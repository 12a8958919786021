package net.quatero.client;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * Client-wide state shared by the HUD and renderers: the tick counter, the held technique, the CE gauge values,
 * slot locks and the current domain.
 */
@Environment(EnvType.CLIENT)
public final class ClientState {
    private ClientState() {}

    /** Camera hooks for cinematic shots; the default does nothing. */
    @Environment(EnvType.CLIENT)
    public interface CineHook {
        /**
         * The default hook returns a null frame, a field of view of 0 and no detached camera.
         */
        @Nullable
        double[] frame(float partial, double px, double py, double pz, float pyaw, float ppitch);
        double fov(float partial);
        boolean detached();
    }

    public static CineHook cineHook = new CineHook() {
        @Override
        public double[] frame(float p, double x, double y, double z, float yw, float pt) { return null; }
        @Override
        public double fov(float p) { return 0.0; }
        @Override
        public boolean detached() { return false; }
    };

    public static DevHooks dev = DevHooks.NONE;

    /** Client tick counter. */
    public static long ticks;
    public static class_2960 technique;
    public static class_2960 home;
    public static boolean auditKeepDomain;
    public static boolean cine;
    public static boolean cineNoTint;

    /**
     * Gives the same tick time as now(), but with the partial tick passed in instead of read from
     * the client.
     */
    public static double time(float td) {
        return ticks + td;
    }

    public static double now() {
        return ticks + class_310.method_1551().method_1488();
    }

    /** The domain's own technique when set, otherwise the held one. */
    public static class_2960 domainTechnique() {
        // The domain's own technique takes precedence over the held one while it is set.
        return home != null ? home : technique;
    }

    public static float ce, ceMax = 1000.0F; // CE gauge values
    public static int burnout;
    public static boolean ceInfinite;
    public static float ceShown;
    /**
     * These per-slot arrays all hold five entries, indexed 0 to 4.
     */
    public static final int[] slotViews = new int[5];
    public static final class_2561[] slotLock = new class_2561[5]; // lock reason per slot
    public static final class_2561[] slotLockAlt = new class_2561[5]; // alternate lock reason per slot

    /** The domain currently rendered on this client, or null. */
    public static ClientDomain domain;
    /** End time of the screen transition, -1 when none. */
    public static double transitionUntil = -1;
    /** Colour of the screen transition. */
    public static int transitionColor = 0xFF000000;

    /** Clears the current domain, the technique bindings and the slot-lock reasons. */
    public static void reset() {
        // CE values, burnout, slotViews, the transition and the cine flags are left as they are.
        domain = null;
        technique = null;
        home = null;
        ceInfinite = false;
        // The arrays are cleared in place, so references to them held elsewhere stay valid.
        Arrays.fill(slotLock, null);
        Arrays.fill(slotLockAlt, null);
    }
}

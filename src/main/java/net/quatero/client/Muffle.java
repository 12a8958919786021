package net.quatero.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.quatero.Quatero;
import net.quatero.mixin.client.SoundManagerAccess;
import net.quatero.mixin.client.SoundSystemAccess;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;

/**
 * Global low-pass over the world's sound. One OpenAL Effects (EFX) low-pass
 * filter is shared by every caller: each tick callers report a 0..1 level
 * through [want], the level ramps toward the highest one reported, and the
 * filter is re-applied to every playing source on the audio thread.
 *
 * The filter is allocated lazily, the first time a non-zero level is applied.
 */
@Environment(EnvType.CLIENT)
public final class Muffle {

    private Muffle() {
    }

    /** Highest level requested since the last tick. */
    private static float want;
    /** Client-thread level, ramped toward [want] on the tick. */
    private static float cur;
    /** The level last pushed to the sources. */
    private static volatile float applied;

    /**
     * -1 means no filter has been generated yet; only update() replaces it, once, with the
     * generated filter name.
     */
    private static volatile int filter = -1;
    /**
     * Latches: once set it is never cleared, so one EFX error turns the muffle off for the rest of
     * the run.
     */
    private static volatile boolean failed;

    /** Set once the tick handler is registered. */
    private static boolean installed;

    public static void install() {
        if (installed) return;
        installed = true;
        ClientTickEvents.END_CLIENT_TICK.register(Muffle::tick);
    }

    /** 0..1 — how much to attenuate the WORLD this frame. */
    public static void want(float k) {
        // Keeps the highest request since the last tick. Values above 1 are clamped, and a lower
        // or negative request never lowers an earlier one.
        want = Math.max(want, Math.min(1f, k));
    }

    public static float level() {
        return cur;
    }

    private static void tick(net.minecraft.class_310 mc) {
        // Read and reset each tick, so a caller must call want() every tick. Otherwise the level
        // ramps back to 0.
        float want = Muffle.want;
        Muffle.want = 0f;
        // Ramp toward the target by at most 0.25 per tick, in either direction.
        cur += Math.max(-0.25f, Math.min(0.25f, want - cur));
        if (failed) return;
        // Skip changes under 0.01, except the final step to exactly 0 while sources still carry a
        // non-zero filter, so the release is always pushed.
        if (Math.abs(cur - applied) < 0.01f && !(cur == 0f && applied != 0f)) return;
        if (!(mc.method_1483() instanceof SoundManagerAccess sm)) return;
        net.minecraft.class_1140 ss = sm.quatero$soundSystem();
        if (!((SoundSystemAccess) ss).quatero$started()) return;
        net.minecraft.class_4235 chan = ((SoundSystemAccess) ss).quatero$channel();
        // Levels under 0.01 snap to 0, which makes attach() bind filter 0 (none) instead of a
        // near-inaudible filter.
        final float target = cur < 0.01f ? 0f : cur;
        applied = target;
        // This runs ON the audio thread. Re-binding here is atomic with the
        // playback dispatch, so no voice can slip between a copied list and a
        // setter call.
        chan.method_19727(stream -> {
            if (!update(target)) return;
            stream.forEach(s -> attach(((Src) s).quatero$pointer()));
        });
    }

    /** Attach the live filter to a freshly-playing source. Audio thread. */
    public static void onPlay(int pointer) {
        // Only binds once a filter exists and the last pushed level is non-zero; new sources
        // otherwise play unfiltered.
        if (applied > 0f && filter > 0 && !failed) attach(pointer);
    }

    /** Audio thread. */
    private static boolean update(float level) {
        if (failed) return false;
        try {
            if (filter == -1) {
                // Don't allocate the filter until there is something to muffle.
                if (level <= 0f) return false;
                if (!AL.getCapabilities().ALC_EXT_EFX) {
                    failed = true;
                    Quatero.LOG.info("Muffle: no ALC_EXT_EFX (no low-pass)");
                    return false;
                }
                int f = EXTEfx.alGenFilters();
                EXTEfx.alFilteri(f, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
                filter = f;
            }
            // Overall gain dips slightly; high frequencies drop much more.
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, 1f - 0.18f * level);
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, 1f - 0.85f * level);
            return true;
        } catch (Throwable t) {
            // Any failure disables the muffle for good.
            failed = true;
            Quatero.LOG.warn("Muffle: EFX low-pass unavailable ({})", t.toString());
            return false;
        }
    }

    private static void attach(int pointer) {
        try {
            AL10.alSourcei(pointer, EXTEfx.AL_DIRECT_FILTER, applied > 0f ? filter : 0);
            applies++;
        } catch (Throwable t) {
            // A binding failure disables later updates and onPlay bindings, the same as a failed
            // update().
            failed = true;
        }
    }

    /** Count of source filter bindings done. */
    public static volatile int applies;

    /** Exposes the OpenAL pointer of a sound source. */
    @Environment(EnvType.CLIENT)
    public interface Src {
        int quatero$pointer();
    }
}

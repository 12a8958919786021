/*
 * Holds one entity's saved blood state (the amount, a 0/1 kind and two choso flags) together with
 * the codec that writes and reads it.
 */
package net.quatero.technique.blood;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Persisted Blood Manipulation state.
 */
public final class BloodData {
    public float blood = 100f;
    /** 0 or 1; any other stored value loads as 0. */
    public int kind = 0;
    public boolean chosoUnlocked;
    public boolean chosoShown;

    /**
     * Every key is optional, so missing keys load the same defaults as a fresh instance. On load,
     * blood is clamped to at least 0 with no upper clamp.
     */
    public static final Codec<BloodData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.optionalFieldOf("blood", 100f).forGetter(d -> d.blood),
            Codec.INT.optionalFieldOf("kind", 0).forGetter(d -> d.kind),
            Codec.BOOL.optionalFieldOf("choso_unlocked", false).forGetter(d -> d.chosoUnlocked),
            Codec.BOOL.optionalFieldOf("choso_shown", false).forGetter(d -> d.chosoShown))
            .apply(i, (b, k, u, s) -> {
                BloodData d = new BloodData();
                d.blood = Math.max(0f, b);
                d.kind = k == 1 ? 1 : 0;
                d.chosoUnlocked = u;
                d.chosoShown = s;
                return d;
            }));
}

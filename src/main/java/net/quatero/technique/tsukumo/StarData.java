package net.quatero.technique.tsukumo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Saved per-player data for the Star Rage module.
 */
public final class StarData {
    /** Garuda free flag. */
    public boolean garudaFree;
    /** Whether Last Stand has been used. */
    public boolean lastStandUsed;

    /**
     * Both fields are optional and default to false, so data missing either key still decodes.
     */
    public static final Codec<StarData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("garudaFree", false).forGetter(s -> s.garudaFree),
            Codec.BOOL.optionalFieldOf("lastStandUsed", false).forGetter(s -> s.lastStandUsed)
    ).apply(i, (g, l) -> {
        var s = new StarData();
        s.garudaFree = g;
        s.lastStandUsed = l;
        return s;
    }));

}

/*
 * Per-player saved state for the two learnable skills: two learned flags, a counter and the tick
 * of last reverse-technique use, with a field-by-field copy and a codec.
 */
package net.quatero.skill;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * 汎用スキル（反転術式・簡易領域）の習得状態。
 */
public final class SkillData {

    /** 反転術式を習得済み。 */
    public boolean rct;

    /** 簡易領域を習得済み。 */
    public boolean ward;

    /** 負にならないカウンタ（読み込み時に0未満は0にする）。 */
    public int near;

    /** 反転術式を最後に使った tick。 */
    public long rctAt;

    public SkillData copy() {
        SkillData d = new SkillData();
        d.rct = rct;
        d.ward = ward;
        d.near = near;
        d.rctAt = rctAt;
        return d;
    }

    public static final Codec<SkillData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("rct", false).forGetter(d -> d.rct),
            Codec.BOOL.optionalFieldOf("ward", false).forGetter(d -> d.ward),
            Codec.INT.optionalFieldOf("near", 0).forGetter(d -> d.near),
            Codec.LONG.optionalFieldOf("rctAt", 0L).forGetter(d -> d.rctAt)
    ).apply(i, (a, b, n, c) -> {
        SkillData d = new SkillData();
        d.rct = a;
        d.ward = b;
        // Missing keys decode as false, 0 and 0L; only near is clamped, so a stored negative
        // becomes 0.
        d.near = Math.max(0, n);
        d.rctAt = c;
        return d;
    }));
}

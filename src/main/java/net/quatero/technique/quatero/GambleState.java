/*
 * Holds the per-owner progress that GambleDomain reads and updates: the machine, remaining jitan,
 * spins since the last jackpot, and round counters. CODEC saves only machine (by enum name),
 * jitan, spins, round and roundNo, so rerolls and rerollMisses start at 0 after decoding.
 */
package net.quatero.technique.quatero;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * 稼働の状態。{@code quatero:data} の {@link QuateroData} とは別に、能力に属する形で持つ。
 */
public final class GambleState {
    public Spin.Machine machine = Spin.Machine.NORMAL;
    public int jitanLeft;
    public int spins;
    /** 連荘中のラウンド。0 なら連荘外。 */
    public int round;
    /** ラウンド番号。 */
    public int roundNo;
    /** 連荘中に当たり直した回数。 */
    public int rerolls;
    /** 連荘中に外れで閉じた回数。 */
    public int rerollMisses;

    public boolean inRound() { return round > 0; }

    public static final Codec<GambleState> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.optionalFieldOf("machine",  "NORMAL").forGetter(d -> d.machine.name()),
        Codec.INT.optionalFieldOf("jitan", 0).forGetter(d -> d.jitanLeft),
        Codec.INT.optionalFieldOf("spins", 0).forGetter(d -> d.spins),
        Codec.INT.optionalFieldOf("round", 0).forGetter(d -> d.round),
        Codec.INT.optionalFieldOf("roundNo", 0).forGetter(d -> d.roundNo)
    ).apply(i, (machine, jitan, spins, round, roundNo) -> {
        GambleState d = new GambleState();
        d.machine = machine(machine);
        d.jitanLeft = jitan; d.spins = spins;
        d.round = round; d.roundNo = roundNo;
        return d;
    }));

    /**
     * An unknown name such as "X" falls back to NORMAL instead of failing to decode.
     */
    static Spin.Machine machine(String s) {
        try { return Spin.Machine.valueOf(s); } catch (IllegalArgumentException e) { return Spin.Machine.NORMAL; }
    }
}

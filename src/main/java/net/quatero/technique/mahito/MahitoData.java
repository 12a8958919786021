package net.quatero.technique.mahito;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

/** Mahito's persistent state on the caster: the stock of stored souls. */
public final class MahitoData {
    /** Stored souls, as {@link TransfiguredEntity.Variant} ordinals; the newest is last. */
    public final List<Integer> stock = new ArrayList<>();

    public MahitoData() {}

    /**
     * Used by the codec; the loaded list is copied into the mutable stock.
     */
    MahitoData(List<Integer> s) {
        stock.addAll(s);
    }

    /** Saves the stock; the "save" break key writes it empty. */
    public static final Codec<MahitoData> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.INT.listOf()
            .optionalFieldOf("stock", List.of())
            .forGetter(d -> MahitoBreak.on("save") ? List.of() : List.copyOf(d.stock))).apply(i, MahitoData::new));
}

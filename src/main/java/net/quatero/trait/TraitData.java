package net.quatero.trait;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

public final class TraitData {
    /** The trait ids held. */
    public List<String> list = new ArrayList<>();
    /** True once the birth roll has been settled. */
    public boolean born;
    /** The innate trait id, kept apart from {@link #list}. */
    public String innate = "";
    public boolean sixOther;

    /**
     * The list is copied, so changes to the copy leave this instance's list alone.
     */
    public TraitData copy() {
        var d = new TraitData();
        d.list = new ArrayList<>(list);
        d.born = born;
        d.innate = innate;
        d.sixOther = sixOther;
        return d;
    }

    /** Unknown and duplicate ids are dropped on load. */
    public static final Codec<TraitData> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.listOf().optionalFieldOf("list", List.of()).forGetter(d -> d.list),
        Codec.BOOL.optionalFieldOf("born", false).forGetter(d -> d.born),
        Codec.STRING.optionalFieldOf("innate", "").forGetter(d -> d.innate),
        Codec.BOOL.optionalFieldOf("six_other", false).forGetter(d -> d.sixOther)
    ).apply(i, (list, born, innate, sixOther) -> {
        var d = new TraitData();
        for (var id : list) {
            // byId lower-cases, but the stored id keeps its case and the duplicate check compares
            // exact strings. So "VESSEL" and "vessel" are both kept, while a repeat of either is
            // dropped and first occurrence order is preserved.
            if (Trait.byId(id) != null && !d.list.contains(id)) d.list.add(id);
        }
        d.born = born;
        // innate is not checked against byId, unlike list.
        d.innate = innate == null ? "" : innate;
        d.sixOther = sixOther;
        return d;
    }));
}

/*
 * Holds one player's saved copy state: copied entries, bite counts keyed by id string, the
 * selected id and several counters. CODEC rebuilds this state and calls purge() while loading, so
 * ids that Copies.purged flags are dropped on each decode. has and get scan copies linearly, so
 * with duplicate ids only the first entry is found.
 */
package net.quatero.technique.okkotsu;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/** 模倣術式の永続状態。 */
public final class CopyData {

    /**
     * Missing fields decode to from "", day 0 and full true, so an entry saved with only an id
     * loads as a full copy.
     */
    public record Entry(class_2960 id, String from, long day, boolean full) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                class_2960.field_25139.fieldOf("id").forGetter(Entry::id),
                Codec.STRING.optionalFieldOf("from", "").forGetter(Entry::from),
                Codec.LONG.optionalFieldOf("day", 0L).forGetter(Entry::day),
                Codec.BOOL.optionalFieldOf("full", true).forGetter(Entry::full)).apply(i, Entry::new));
    }

    public final List<Entry> copies = new ArrayList<>();
    /**
     * Keys are id strings; bites(id) looks them up with toString and returns 0 when absent. purge
     * keeps any key that does not parse.
     */
    public final Map<String, Integer> bites = new LinkedHashMap<>();
    /**
     * An empty string means nothing is selected; purge skips parsing in that case.
     */
    public String selected = "";
    public int rikaWait;
    public int cracks;
    public int katanaWait;
    public int throat;
    public int throatHeal;
    public int mute;

    public boolean has(class_2960 id) {
        for (Entry e : copies) {
            if (e.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public @Nullable Entry get(class_2960 id) {
        for (Entry e : copies) {
            if (e.id().equals(id)) {
                return e;
            }
        }
        return null;
    }

    public int bites(class_2960 id) {
        return bites.getOrDefault(id.toString(), 0);
    }

    /**
     * Each removed copy counts once, the bite map adds 1 if any key was removed, and a cleared
     * selection adds 1. For example, 2 copies, 3 bite keys and the selection give 2 + 1 + 1 = 4.
     */
    public int purge() {
        int n = copies.size();
        copies.removeIf(e -> Copies.purged(e.id()));
        int r = n - copies.size()
                + (bites.keySet().removeIf(k -> {
                    class_2960 q = class_2960.method_12829(k);
                    return q != null && Copies.purged(q);
                }) ? 1 : 0);
        class_2960 s = selected.isEmpty() ? null : class_2960.method_12829(selected);
        if (s != null && Copies.purged(s)) {
            selected = "";
            r++;
        }
        return r;
    }

    /**
     * throatHeal is not encoded and reads 0 after loading. purge runs once copies, bites and
     * selected are filled, the only fields it inspects.
     */
    public static final Codec<CopyData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Entry.CODEC.listOf().optionalFieldOf("copies", List.of()).forGetter(d -> d.copies),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("bites", Map.of()).forGetter(d -> d.bites),
            Codec.STRING.optionalFieldOf("selected", "").forGetter(d -> d.selected),
            Codec.INT.optionalFieldOf("rikaWait", 0).forGetter(d -> d.rikaWait),
            Codec.INT.optionalFieldOf("cracks", 0).forGetter(d -> d.cracks),
            Codec.INT.optionalFieldOf("katanaWait", 0).forGetter(d -> d.katanaWait),
            Codec.INT.optionalFieldOf("throat", 0).forGetter(d -> d.throat),
            Codec.INT.optionalFieldOf("mute", 0).forGetter(d -> d.mute))
            .apply(i, (cs, bs, sel, rw, cr, kw, th, mu) -> {
                CopyData d = new CopyData();
                d.copies.addAll(cs);
                d.bites.putAll(bs);
                d.selected = sel;
                d.purge();
                d.rikaWait = rw;
                d.cracks = cr;
                d.katanaWait = kw;
                d.throat = th;
                d.mute = mu;
                return d;
            }));
}

/*
 * Per-player shadow state: a health fraction and a long value for each Shikigami, lost and tamed
 * bitmasks, a nine-slot item store and two long timers. It is serialized by a codec in which every
 * field is optional.
 */
package net.quatero.technique.megumi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_2487;

public final class ShadowData {
    public static final int KINDS = Shikigami.values().length;

    /**
     * Fractions from 0 to 1, starting full; create() clamps loaded values into this range.
     */
    public final float[] hp = new float[KINDS];
    public final long[]  broken = new long[KINDS];
    public int lost;
    public int tamed;
    public final class_2371<class_1799> storage = class_2371.method_10213(9, class_1799.field_8037);
    public long ritualReady;
    public long tameReady;

    public ShadowData() {
        Arrays.fill(hp, 1f);
    }

    /**
     * Kinds in START_TAMED always count as tamed, even though the raw field, which is the one
     * saved, need not hold their bits.
     */
    public int tamed() { return tamed | Shikigami.START_TAMED; }
    public boolean isTamed(Shikigami s) { return (tamed() & s.bit()) != 0; }
    public boolean isLost(Shikigami s) { return (lost & s.bit()) != 0; }
    public boolean basicAllTamed() {
        for (Shikigami s : Shikigami.TAMEABLE_BASIC) if (!isTamed(s)) return false;
        return true;
    }
    /**
     * Counts occupied storage slots, from 0 to 9.
     */
    public int weight() { int n = 0; for (class_1799 s : storage) if (!s.method_7960()) n++; return n; }

    private static List<Float> floats(float[] a) {
        List<Float> l = new ArrayList<>(a.length);
        for (float f : a) l.add(f);
        return l;
    }
    private static List<Long> longs(long[] a) {
        List<Long> l = new ArrayList<>(a.length);
        for (long v : a) l.add(v);
        return l;
    }
    private static List<class_2487> items(class_2371<class_1799> inv) {
        List<class_2487> out = new ArrayList<>();
        // Only non-empty slots are written, each tagged with its index as a Slot byte; empty slots
        // come back empty on load.
        for (int i = 0; i < inv.size(); i++) if (!inv.get(i).method_7960()) {
            class_2487 t = inv.get(i).method_7953(new class_2487());
            t.method_10567("Slot", (byte) i);
            out.add(t);
        }
        return out;
    }

    public static final Codec<ShadowData> CODEC =
            RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.listOf().optionalFieldOf("hp", List.of()).forGetter(d -> floats(d.hp)),
            Codec.LONG.listOf().optionalFieldOf("broken", List.of()).forGetter(d -> longs(d.broken)),
            Codec.INT.optionalFieldOf("lost", 0).forGetter(d -> d.lost),
            Codec.INT.optionalFieldOf("tamed", 0).forGetter(d -> d.tamed),
            class_2487.field_25128.listOf().optionalFieldOf("storage", List.of()).forGetter(d -> items(d.storage)),
            Codec.LONG.optionalFieldOf("ritual", 0L).forGetter(d -> d.ritualReady),
            Codec.LONG.optionalFieldOf("tame", 0L).forGetter(d -> d.tameReady)
    ).apply(i, (h, b, l, tm, st, r, t) -> create(h, b, l, tm, st, r, t)));

    /**
     * Lists shorter than KINDS leave the defaults (hp 1, broken 0) for the rest, and longer lists
     * are cut off. hp values are clamped, so 1.4 loads as 1.
     */
    private static ShadowData create(List<Float> h, List<Long> b, int l, int tm,
            List<class_2487> st, long r, long t) {
        ShadowData d = new ShadowData();
        for (int i = 0; i < Math.min(KINDS, h.size()); i++)
            d.hp[i] = Math.max(0, Math.min(1, h.get(i)));
        for (int i = 0; i < Math.min(KINDS, b.size()); i++) d.broken[i] = b.get(i);
        d.lost = l;
        d.tamed = tm;
        for (class_2487 it : st) {
            // Masking the signed byte gives 0 to 255, and any slot of 9 or more is dropped, so a
            // stored -1 reads as 255 and is ignored.
            int slot = it.method_10571("Slot") & 255;
            if (slot < d.storage.size()) d.storage.set(slot, class_1799.method_7915(it));
        }
        d.ritualReady = r;
        d.tameReady = t;
        return d;
    }
}

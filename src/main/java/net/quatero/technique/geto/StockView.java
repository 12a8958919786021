/*
 * Serializes a stock snapshot and caller-supplied counters into a buffer and rebuilds it on the
 * receiving side as a plain view object. write takes the header values and every orb of the given
 * Stock. read consumes the same fields in the same order into public fields and one Row per orb.
 * Any change to the order or encoding in one method must be mirrored in the other, or every later
 * field is misread.
 */
package net.quatero.technique.geto;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;

/** Snapshot of the CSM stock sent to the client. */
public final class StockView {

    /**
     * @param parade  orb is marked for parade
     * @param kept    orb is marked as kept
     */
    public record Row(long serial, String kind, float hp, boolean locked, int count, boolean out, boolean parade, boolean kept) {}

    public boolean open;
    public int weight, cap, outCount, maxOut;
    /**
     * Defaults to empty, and write sends an empty string for a null selection, so this field is
     * never null.
     */
    public String selected = "";
    public int sort, releaseHold;
    public final List<Row> rows = new ArrayList<>();

    static void write(class_2540 b, boolean open, Stock st, int weight, int cap, int outCount, int maxOut, int releaseHold) {
        b.writeBoolean(open);
        b.method_10804(weight);
        b.method_10804(cap);
        // These are sent as single bytes and read back with readByte, so they round-trip only
        // within -128..127. The same holds for sort.
        b.writeByte(outCount);
        b.writeByte(maxOut);
        b.method_10814(st.selected == null ? "" : st.selected.toString());
        b.writeByte(st.sort);
        b.method_10804(releaseHold);
        // A count prefix comes first, then one record per orb whose field order matches Row's
        // components.
        b.method_10804(st.orbs.size());
        for (Stock.Orb o : st.orbs) {
            b.writeLong(o.serial);
            b.method_10814(o.kind.toString());
            b.writeFloat(o.hp);
            b.writeBoolean(o.locked);
            b.method_10804(o.count);
            b.writeBoolean(o.out);
            b.writeBoolean(o.parade);
            b.writeBoolean(o.kept);
        }
    }

    public static StockView read(class_2540 b) {
        StockView v = new StockView();
        v.open = b.readBoolean();
        v.weight = b.method_10816();
        v.cap = b.method_10816();
        v.outCount = b.readByte();
        v.maxOut = b.readByte();
        v.selected = b.method_19772();
        v.sort = b.readByte();
        v.releaseHold = b.method_10816();
        int n = b.method_10816();
        // Java evaluates constructor arguments left to right, so the buffer is consumed in the Row
        // component order that write produced.
        for (int i = 0; i < n; i++) v.rows.add(new Row(b.readLong(), b.method_19772(), b.readFloat(), b.readBoolean(), b.method_10816(), b.readBoolean(), b.readBoolean(), b.readBoolean()));
        return v;
    }
}

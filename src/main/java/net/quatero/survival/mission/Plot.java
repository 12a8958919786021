/*
 * Describes one square building plot placed by slot along x: slot n is centred in the n-th
 * 2048-block cell on x, and every plot is centred in the first cell on z. Its block volume runs
 * from one layer below groundY up to ceilY. The keep bitset, walk data and gate are volatile
 * fields that other code sets; keepAt reads the bitset with keepIndex.
 */
package net.quatero.survival.mission;

import java.util.BitSet;

import net.quatero.survival.SurvivalState;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3341;

import org.jetbrains.annotations.Nullable;

public final class Plot {
    public static final int SPACING = 2048;
    public static final int STANDARD = 128;
    public static final int LARGE = 192;
    public static final int GROUND = 64;
    public static final int CEILING = 120;

    public final int slot;
    public final int size;
    public final int floorY, groundY, ceilY;
    public final int x0, z0;

    public enum State { BUILD, USE, CLEAR }

    State state = State.BUILD;
    volatile boolean failed;
    @Nullable
    public volatile Walkable walk;
    @Nullable public volatile BitSet keep;
    @Nullable public volatile class_3341 gate;
    public volatile boolean arenaReady = true;

    // Index into the keep bitset, or -1 outside the plot's block volume
    public int keepIndex(int x, int y, int z) {
        if (x < x0 || x > x1() || z < z0 || z > z1() || y < floorY || y > ceilY) return -1;
        // Order is x fastest, then z, then layer: in a size 128 plot, (x0 + 1, floorY + 1, z0)
        // maps to (1 * 128 + 0) * 128 + 1 = 16385.
        return ((y - floorY) * size + (z - z0)) * size + (x - x0);
    }

    public boolean keepAt(class_2338 p) {
        BitSet k = keep;
        // With no bitset, or for any position outside the volume, the block counts as kept.
        if (k == null) return true;
        int i = keepIndex(p.method_10263(), p.method_10264(), p.method_10260());
        return i < 0 || k.get(i);
    }

    public Plot(int slot, int size, int groundY, int ceilY) {
        // Sizes must be whole chunks from 32 to 512, so chunks() is exact.
        if (size % 16 != 0 || size < 32 || size > 512)
            throw new IllegalArgumentException("区画の一辺は 16 の倍数（32〜512）: " + size);
        this.slot = slot;
        this.size = size;
        this.groundY = groundY;
        this.floorY = groundY - 1;
        this.ceilY = ceilY;
        // Slot 1 with size 128 gives x0 = 2048 + 1024 - 64 = 3008, and z0 = 960 for every slot.
        this.x0 = slot * SPACING + SPACING / 2 - size / 2;
        this.z0 = SPACING / 2 - size / 2;
    }

    public State state() {
        return state;
    }

    public int x1() {
        return x0 + size - 1;
    }

    public int z1() {
        return z0 + size - 1;
    }

    public static int slotAt(double x) {
        // Flooring before floorDiv sends negative coordinates to negative slots, e.g. -0.5 to slot
        // -1.
        return Math.floorDiv((int) Math.floor(x), SPACING);
    }

    public class_3341 blocks() {
        return new class_3341(x0, floorY, z0, x1(), ceilY, z1());
    }

    public class_238 area() {
        // Padded 2 blocks past each side, 8 below the floor and 5 above the ceiling; the high
        // sides add 3 because x1() and z1() are the last block's low corner.
        return new class_238(x0 - 2, floorY - 8, z0 - 2,
                x1() + 3, ceilY + 5, z1() + 3);
    }

    public boolean insideXZ(double x, double z, double margin) {
        // The margin counts inward from x0 + 1 and x1(), so the outer block columns lie outside
        // even with margin 0.
        return x >= x0 + 1 + margin && x <= x1() - margin && z >= z0 + 1 + margin
                && z <= z1() - margin;
    }

    public boolean contains(class_243 p) {
        return area().method_1006(p);
    }

    public boolean contains(class_2338 p) {
        return contains(class_243.method_24953(p));
    }

    public class_243 center() {
        return new class_243(x0 + size / 2.0, groundY + 1, z0 + size / 2.0);
    }

    public int chunkX0() {
        return x0 >> 4;
    }

    public int chunkZ0() {
        return z0 >> 4;
    }

    public int chunks() {
        return size >> 4;
    }

    public SurvivalState.PlotRec rec() {
        return new SurvivalState.PlotRec(slot, size, floorY, ceilY);
    }

    public static Plot of(SurvivalState.PlotRec r) {
        // Restored plots start in CLEAR, and groundY is rebuilt as the saved floorY + 1.
        Plot p = new Plot(r.slot(), r.size(), r.floorY() + 1, r.ceilY());
        p.state = Plot.State.CLEAR;
        return p;
    }

    @Override
    public String toString() {
        return "区画 " + slot + "（" + size + "・" + state + "・x " + x0 + "〜" + x1() + "）";
    }
}

package net.quatero.technique.jogo;

import net.quatero.Quatero;
import net.quatero.Net;

/**
 * Effect channel for the volcano technique: every effect rides one {@link #FX} packet with an
 * effect id and a small payload.
 */
public final class VolcanoNet {
    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private VolcanoNet() {}

    /**
     * The single channel id every volcano effect is sent on.
     */
    public static final net.minecraft.class_2960 FX = Quatero.id("volcano_fx");

    // ---- effect ids + sub-types ----
    public static final int FX_BUGS = 0;
    /**
     * Sub-type numbers restart at 0 for each effect id, so a sub-type only means something beside
     * its FX_ id. These are wire values: renumbering one changes what gets sent.
     */
    public static final int BUG_WIND = 0, BUG_LAUNCH = 1, BUG_STUCK = 2, BUG_SHAKE = 3,
            BUG_POP = 4, BUG_SWAT = 5, BUG_CANCEL = 6;

    public static final int FX_PALM = 1;
    public static final int PALM_WIND = 0, PALM_HIT = 1, PALM_MISS = 2;

    public static final int FX_VENT = 2;
    public static final int VENT_ERUPT = 0, VENT_SCORCH = 1;

    public static final int FX_FLAME = 3;
    public static final int FLAME_WIND = 0, FLAME_ON = 1, FLAME_DIR = 2, FLAME_OFF = 3;

    public static final int FX_LAVA = 4;
    public static final int LAVA_RING = 0, LAVA_MELT = 1;

    public static final int FX_METEOR = 5;
    public static final int METEOR_RISE = 0, METEOR_BREAK = 1, METEOR_IMPACT = 2;

    public static final int FX_SIGN = 6;
    public static final int SIGN_START = 0, SIGN_PAID = 1, SIGN_CANCEL = 2, SIGN_OPEN = 3;

    public static final int FX_RAGE = 7;
    public static final int RAGE_SWELL = 0, RAGE_BURST = 1, RAGE_END = 2, RAGE_FIST = 3;

    public static final int FX_BURN = 8;
    public static final int FX_CELLS = 9;
    public static final int FX_SCORCH = 10;
    /**
     * Effect ids run 0 to 12 with no gaps.
     */
    public static final int FX_HIT = 11;

    // hit kinds for FX_HIT
    public static final int HIT_BUG = 0, HIT_PALM = 1, HIT_VENT = 2, HIT_WAVE = 3,
            HIT_FLAME = 4, HIT_MAGMA = 5, HIT_METEOR = 6, HIT_RAGE = 7, HIT_BURN = 8;
    public static final int FX_NPC = 12;      // sub-ids: NPC_* below

    // npc effect sub-ids
    public static final int NPC_ERUPT = 0, NPC_CRUSH_RING = 1, NPC_CRUSH_LAND = 2;

    // ---- domain sync sub-types ----
    public static final int D_HEAT = 0, D_ENDING = 1, D_END = 2;

    // ---- helpers ----
    public static void pos(net.minecraft.class_2540 buf, net.minecraft.class_243 p) {
        // Writes x, y, z in that order, 24 bytes in all. readPos must read them in this same
        // order.
        buf.writeDouble(p.field_1352).writeDouble(p.field_1351).writeDouble(p.field_1350);
    }

    public static net.minecraft.class_243 readPos(net.minecraft.class_2540 buf) {
        // Java evaluates arguments left to right, so the three reads land as x, y, z, matching
        // pos.
        return new net.minecraft.class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /** Emit one FX event for entity {@code e} (see {@link Net#fx}). */
    public static void fx(net.minecraft.class_1297 e, int type, java.util.function.Consumer<net.minecraft.class_2540> extra) {
        // Only adds the FX channel id. Delivery is left to Net.fx.
        Net.fx(FX, e, type, extra);
    }

    /** Emit an id-keyed FX event to everyone near {@code at} (see {@link Net#fxNear}). */
    public static void near(net.minecraft.class_3218 w, net.minecraft.class_243 at, double radius,
                            int type, int id, java.util.function.Consumer<net.minecraft.class_2540> extra) {
        // Same as fx but keyed by id and sent to everyone within radius of at.
        Net.fxNear(FX, w, at, radius, type, id, extra);
    }

    /** Emit an id-keyed FX event to a specific set of players (see {@link Net#fxTo}). */
    public static void to(java.util.Collection<net.minecraft.class_3222> players, int type, int id,
                          java.util.function.Consumer<net.minecraft.class_2540> extra) {
        // Same id-keyed form, sent to an explicit player collection.
        Net.fxTo(FX, players, type, id, extra);
    }
}

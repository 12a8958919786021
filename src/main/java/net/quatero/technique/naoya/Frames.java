package net.quatero.technique.naoya;

import net.minecraft.class_243;

/**
 * Frame rules of the Projection: one second is cut into 24 frames over the 20-tick clock, and
 * stages 1..5 index the per-stage tables (speed, turn limit, cost, damage).
 */
public final class Frames {
    private Frames() {}

    /** Frames in one second of the projection. */
    public static final int FPS = 24;

    /** Ticks in one second. */
    static final int TPS = 20;

    /** Top stage of a chain. */
    static final int MAX_STAGE = 5;

    /** Length of one frame, in ticks: 20/24 = 0.833. */
    static final double FRAME = (double) TPS / FPS;

    /** Frames needed to cover {@code ticks}; 20 ticks give 24 frames, 5 give 6. */
    public static int framesOf(double ticks) {
        // The small epsilon keeps an exact multiple from rounding up to one frame more.
        return Math.max(0, (int) Math.ceil(ticks / FRAME - 1.0e-9));
    }

    /** The tick at which frame {@code frame} is shown; frame 24 is tick 20. */
    public static double tickOfFrame(int frame) {
        return frame * FRAME;
    }

    /** Time snapped down to the frame grid: 10.7 ticks is frame 12, which shows at tick 10. */
    public static double quantize(double ticks) {
        return Math.floor(ticks / FRAME + 1.0e-9) * FRAME;
    }

    /** Entry for {@code stage} in a five-entry table; stages outside 1..5 use the nearest end. */
    private static float at(float[] table, int stage) {
        return table[Math.max(0, Math.min(table.length - 1, stage - 1))];
    }

    /** Trace speed at a stage, in blocks per tick. */
    public static double speed(float[] speeds, int stage) {
        return at(speeds, stage);
    }

    /** Largest turn between two chained traces at a stage, in degrees (or degrees per block for the draw table). */
    public static float turnLimit(float[] limits, int stage) {
        return at(limits, stage);
    }

    /** Horizontal angle between two headings, in degrees 0..180; a zero heading turns by 0. */
    public static double turnAngle(class_243 from, class_243 to) {
        double cross = from.field_1352 * to.field_1350 - from.field_1350 * to.field_1352;
        double dot = from.field_1352 * to.field_1352 + from.field_1350 * to.field_1350;
        return Math.abs(Math.toDegrees(Math.atan2(cross, dot)));
    }

    /** A turn past the limit breaks the rule; the limit itself is still allowed. */
    public static boolean overTurn(double angle, float limit) {
        return angle > limit + 1.0e-4;
    }

    /** CE of a trace at a stage: base plus one increment per stage, so stage 1 costs base + perStage. */
    public static float traceCost(float base, float perStage, int stage) {
        return base + perStage * Math.max(1, stage);
    }

    /** Damage of one Flurry blow at a stage, grown like the trace cost. */
    public static float flurryHit(float base, float perStage, int stage) {
        return base + perStage * Math.max(1, stage);
    }

    /** Damage of the Subsonic hit at a stage, grown like the trace cost. */
    public static float subsonicHit(float base, float perStage, int stage) {
        return base + perStage * Math.max(1, stage);
    }

    /**
     * Stage of the next trace: one up (capped at 5) when it starts within chainWindow ticks of the
     * last arrival, the same stage while the chain only holds (up to chainBreak), else 1. With a
     * window of 6 and a break of 10: 4 ticks after a stage-2 arrival gives 3, 8 ticks gives 2 and
     * 12 ticks gives 1.
     */
    public static int nextStage(int stage, long sinceEnd, int chainWindow, int chainBreak) {
        if (sinceEnd <= chainWindow) return Math.min(MAX_STAGE, Math.max(1, stage) + 1);
        if (sinceEnd <= chainBreak) return Math.max(1, stage);
        return 1;
    }

    /** Whether a dodge {@code off} ticks after the touch is on the beat: within half of beatTick, with lag added late. */
    public static boolean onBeat(long off, int beatTick, double half, double lag) {
        return off >= beatTick - half && off <= beatTick + half + lag;
    }

    /**
     * First offset at which an unanswered script times out: never before the configured fail tick,
     * and always after the late edge of the beat window. Beat 6, half 1.5 and no lag give 8 with a
     * fail tick of 8; a lag of 3 moves it to 11.
     */
    public static int failTick(int beatTick, double half, double lag, int beatFailTick) {
        return Math.max(beatFailTick, (int) Math.floor(beatTick + half + lag) + 1);
    }
}

/*
 * Defines one effects channel: its id, numbered effect types (the FX_* codes) each with their own
 * sub-type codes, writers and readers for positions and point lists, and three senders. The
 * senders hand a payload writer to Net for the entity's audience, for players near a point, or for
 * a given set of players. Palm shows the pattern: it passes FX_PALM as the type, and its writer
 * puts a sub-type byte first and the rest after it. A reader must take the same fields back in the
 * same order.
 */
package net.quatero.technique.naoya;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.quatero.Quatero;
import net.quatero.Net;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * The fx channel's id, payload sub-types and positional writers.
 */
public final class ProjectionNet {

    private ProjectionNet() {}

    public static final class_2960 FX = Quatero.id("projection_fx");
    /**
     * Sub-type codes restart from 0 under each effect type, so a code such as 0 only means
     * something next to the type it was sent with.
     */
    public static final int FX_TRACE = 0;
    public static final int TRACE_DRAFT = 0;
    public static final int TRACE_STOP = 1;
    public static final int TRACE_ARRIVE = 2;
    public static final int TRACE_PREVIEW = 3;
    public static final int TRACE_PREVIEW_END = 4;
    public static final int KIND_DASH = 0;
    public static final int KIND_CIRCLE = 1;
    public static final int KIND_FLURRY = 2;
    public static final int KIND_SUBSONIC = 3;
    public static final int KIND_STORY = 4;
    public static final int FX_PALM = 1;
    public static final int PALM_WIND = 0; // casterId, targetId (-1 for none)
    public static final int PALM_TOUCH = 1; // targetId, x, y, z
    public static final int PALM_MISS = 2;
    public static final int PALM_BLOCKED = 3; // targetId: the damage didn't land
    public static final int FX_BEAT = 2;
    public static final int BEAT_START = 0;
    public static final int BEAT_COUNTER = 1;
    public static final int BEAT_FAIL = 2;
    public static final int BEAT_BROKE = 3;
    public static final int FX_FRAME = 3;
    public static final int FRAME_ON = 0;
    public static final int FRAME_SMASH = 1;
    public static final int FRAME_OFF = 2;
    public static final int FX_SCREEN = 4;
    public static final int SCREEN_UP = 0;
    public static final int SCREEN_CATCH = 1;
    public static final int SCREEN_DOWN = 2;
    public static final int SCREEN_POP = 3;
    public static final int FX_FLURRY = 5;
    public static final int FLURRY_MARKS = 0;
    public static final int FLURRY_HIT = 1;
    public static final int FLURRY_CUT = 2;
    public static final int FLURRY_END = 3;
    public static final int FX_SUBSONIC = 6;
    public static final int SUB_WIND = 0;
    public static final int SUB_DASH = 1;
    public static final int SUB_HIT = 2;
    public static final int SUB_BOOM = 3;
    public static final int SUB_END = 4;
    public static final int SUB_CUT = 5;
    public static final int FX_STORY = 7;
    public static final int STORY_KEYS = 0;
    public static final int STORY_CANCEL = 1;
    public static final int STORY_RUN = 2;
    public static final int KEY_GO = 0;
    public static final int KEY_PALM = 1;
    public static final int FX_GLASS = 8;
    public static final int FX_NPC = 9;
    public static final int NPC_TANTO_GLOW = 0;
    public static final int NPC_TANTO_STAB = 1;
    public static final int NPC_BLEED = 2;

    // ---- payload vocabulary --------------------------------------

    public static void pos(class_2540 buf, class_243 p) {
        // Three doubles, 24 bytes, in x, y, z order. readPos reads them back in that same order,
        // so the two methods must change together.
        buf.writeDouble(p.field_1352);
        buf.writeDouble(p.field_1351);
        buf.writeDouble(p.field_1350);
    }

    public static class_243 readPos(class_2540 buf) {
        return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /** Writes at most the first 64 points; y goes as a float, x and z as doubles. */
    public static void points(class_2540 buf, List<class_243> pts) {
        // The capped count goes out first as a var-int, and readPoints sizes its list from it, so
        // writer and reader stay in step even when the list held more than 64 points.
        int n = Math.min(64, pts.size());
        buf.method_10804(n);
        for (int i = 0; i < n; i++) {
            class_243 p = pts.get(i);
            buf.writeDouble(p.field_1352);
            // Because y is narrowed to float, readPoints gets y back rounded to float precision,
            // while x and z come back exact.
            buf.writeFloat((float) p.field_1351);
            buf.writeDouble(p.field_1350);
        }
    }

    public static List<class_243> readPoints(class_2540 buf) {
        // Reads the var-int that points wrote with method_10804, then exactly that many points in
        // the same double, float, double layout.
        int n = buf.method_10816();
        List<class_243> pts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            pts.add(new class_243(buf.readDouble(), buf.readFloat(), buf.readDouble()));
        }
        return pts;
    }

    // ---- senders -------------------------------------------------------

    public static void fx(class_1297 at, int type, Consumer<class_2540> write) {
        // Only the entity is passed along; Net.fx decides who receives the payload.
        Net.fx(FX, at, type, write);
    }

    public static void near(class_3218 level, class_243 at, double r, int type, int entityId,
            Consumer<class_2540> write) {
        Net.fxNear(FX, level, at, r, type, entityId, write);
    }

    public static void to(Collection<class_3222> viewers, int type, int entityId,
            Consumer<class_2540> write) {
        Net.fxTo(FX, viewers, type, entityId, write);
    }
}

package net.quatero.technique.tsukumo;

import java.util.Collection;
import java.util.function.Consumer;

import net.quatero.Quatero;
import net.quatero.Net;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Star Rage packets: effect broadcasts on {@link #FX} and the owner's
 * state on {@link #STATE}. Each effect carries a type (FX_*) and a
 * sub-id from the constants grouped under it. */
public final class StarNet {

    private StarNet() {
    }

    /**
     * Both channel ids are built with Quatero.id, so sender and receiver resolve the same names.
     */
    public static final class_2960 FX = Quatero.id("star_fx");
    public static final class_2960 STATE = Quatero.id("star_state");

    // --- fx types and their sub-ids ---
    /** Mass channel: MASS_START / MASS_LEVEL / MASS_END / MASS_BREAK. */
    public static final int FX_MASS = 0;
    /**
     * Sub-ids are scoped to their FX type and restart at 0 in each group, so MASS_START and
     * FIST_JAB share the value 0; a receiver must switch on the type before the sub-id.
     */
    public static final int MASS_START = 0;
    public static final int MASS_LEVEL = 1;
    public static final int MASS_END = 2;
    public static final int MASS_BREAK = 3;
    /**
     * KIND_* is numbered apart from the MASS_* sub-ids and overlaps them at 0 to 2.
     */
    public static final int KIND_FIST = 0;
    public static final int KIND_BALL = 1;
    public static final int KIND_WHIRL = 2;

    /** Fist steps: FIST_JAB / FIST_UPPER / FIST_STRAIGHT / FIST_RELEASE. */
    public static final int FX_FIST = 1;
    public static final int FIST_JAB = 0;
    public static final int FIST_UPPER = 1;
    public static final int FIST_STRAIGHT = 2;
    public static final int FIST_RELEASE = 3;

    /**
     * These two types have no sub-id constants.
     */
    public static final int FX_WALL = 2;
    public static final int FX_LAUNCH = 3;

    /** Kick: KICK_CROUCH / KICK_JUMP / KICK_LAND. */
    public static final int FX_KICK = 4;
    public static final int KICK_CROUCH = 0;
    public static final int KICK_JUMP = 1;
    public static final int KICK_LAND = 2;

    /** Ball: BALL_KICK / BALL_PIERCE / BALL_STOP. */
    public static final int FX_BALL = 5;
    public static final int BALL_KICK = 0;
    public static final int BALL_PIERCE = 1;
    public static final int BALL_STOP = 2;

    /** Whip: WHIP_H / WHIP_D / WHIP_V / WHIP_WAVE / WHIRL_RELEASE. */
    public static final int FX_WHIP = 6;
    public static final int WHIP_H = 0;
    public static final int WHIP_D = 1;
    public static final int WHIP_V = 2;
    public static final int WHIP_WAVE = 3;
    /**
     * WHIRL_RELEASE belongs to FX_WHIP as value 4, not to a whirl type of its own.
     */
    public static final int WHIRL_RELEASE = 4;

    /** Bind: BIND_WRAP / BIND_PIN / BIND_FREE / BIND_WEIGHT. */
    public static final int FX_BIND = 7;
    public static final int BIND_WRAP = 0;
    public static final int BIND_PIN = 1;
    public static final int BIND_FREE = 2;
    public static final int BIND_WEIGHT = 3;

    /** RCT: RCT_START / RCT_HEAL / RCT_END / RCT_CANCEL. */
    public static final int FX_RCT = 8;
    public static final int RCT_START = 0;
    public static final int RCT_HEAL = 1;
    public static final int RCT_END = 2;
    public static final int RCT_CANCEL = 3;

    /** Reveal: REVEAL_START / REVEAL_DONE / REVEAL_CANCEL. */
    public static final int FX_REVEAL = 9;
    public static final int REVEAL_START = 0;
    public static final int REVEAL_DONE = 1;
    public static final int REVEAL_CANCEL = 2;

    /** Ward: WARD_SET / WARD_UP / WARD_HP / WARD_BREAK / WARD_END. */
    public static final int FX_WARD = 10;
    public static final int WARD_SET = 0;
    public static final int WARD_UP = 1;
    public static final int WARD_HP = 2;
    public static final int WARD_BREAK = 3;
    public static final int WARD_END = 4;

    /** Last Stand: LAST_IN / LAST_OUT / LAST_DEAD / WILL_START / WILL_CANCEL. */
    public static final int FX_LAST = 11;
    public static final int LAST_IN = 0;
    public static final int LAST_OUT = 1;
    public static final int LAST_DEAD = 2;
    /**
     * WILL_START and WILL_CANCEL are sub-ids of FX_LAST, following its three LAST_* values.
     */
    public static final int WILL_START = 3;
    public static final int WILL_CANCEL = 4;

    /** Black hole: BH_CRITICAL / BH_COLLAPSE / BH_EVAPORATE. */
    public static final int FX_BH = 12;
    public static final int BH_CRITICAL = 0;
    public static final int BH_COLLAPSE = 1;
    public static final int BH_EVAPORATE = 2;

    /** Garuda: G_TAIL / G_INTERCEPT / G_CRUMBLE / G_REFORM / G_EMERGE /
     * G_TELE / G_DEFLECT. */
    public static final int FX_GARUDA = 13;
    public static final int G_TAIL = 0;
    public static final int G_INTERCEPT = 1;
    public static final int G_CRUMBLE = 2;
    public static final int G_REFORM = 3;
    public static final int G_EMERGE = 4;
    public static final int G_TELE = 5;
    public static final int G_DEFLECT = 6;

    /**
     * Type values run 0 to 14 with no gaps.
     */
    public static final int FX_HIT = 14;

    /** Writes a position as three doubles. */
    public static void pos(class_2540 b, class_243 p) {
        b.writeDouble(p.field_1352);
        b.writeDouble(p.field_1351);
        b.writeDouble(p.field_1350);
    }

    /**
     * Fields must be read in the order pos() writes them (x, y, z) and as doubles; a mismatch
     * shifts every later field of the packet.
     */
    public static class_243 readPos(class_2540 b) {
        return new class_243(b.readDouble(), b.readDouble(), b.readDouble());
    }

    /** Writes a direction as three floats. */
    public static void dir(class_2540 b, class_243 d) {
        // Narrowed to float, so a direction takes 12 bytes against the 24 of pos(); the receiver
        // must read it with readDir, not readPos.
        b.writeFloat((float) d.field_1352);
        b.writeFloat((float) d.field_1351);
        b.writeFloat((float) d.field_1350);
    }

    /**
     * The floats come back widened to doubles, so the result carries only float precision.
     */
    public static class_243 readDir(class_2540 b) {
        return new class_243(b.readFloat(), b.readFloat(), b.readFloat());
    }

    /** Effect anchored on an entity. */
    public static void fx(class_1297 anchor, int type, Consumer<class_2540> extra) {
        // the "vis" break suppresses all effects
        if (StarBreak.on("vis")) return;
        // Unlike near and to, no sub-id argument is passed here; anything beyond the type must go
        // in extra.
        Net.fx(FX, anchor, type, extra);
    }
    /** Effect sent to players within a radius of a point. */
    public static void near(class_3218 level, class_243 at, double radius, int type, int id,
                            Consumer<class_2540> extra) {
        if (StarBreak.on("vis")) return;
        Net.fxNear(FX, level, at, radius, type, id, extra);
    }
    /** Effect sent to exactly these players. */
    public static void to(Collection<class_3222> informers, int type, int id,
                          Consumer<class_2540> extra) {
        // Unlike fx and near, this path has no "vis" check, so it still sends while that break is
        // on.
        Net.fxTo(FX, informers, type, id, extra);
    }

    /** Star state to the player it belongs to. */
    public static void state(class_3222 p, Consumer<class_2540> w) {
        // Goes on STATE, not FX, to this one player, with no "vis" check.
        Net.send(p, STATE, w);
    }
}

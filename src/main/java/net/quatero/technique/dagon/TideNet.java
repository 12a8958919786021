/*
 * Lays out the wire format for every tide effect cue: one channel id, a type constant naming the
 * cue family, an id constant naming the cue within that family, and codecs for positions and
 * directions. The three senders all forward to Net on that one channel and differ in who receives
 * the packet: an entity's context, players within a radius of a point, or an explicit player list.
 * Callers append extra fields through the Consumer, and the receiving side must read them back in
 * the same order. Positions keep double precision, while directions are narrowed to floats.
 */
package net.quatero.technique.dagon;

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

/**
 * Effect packets of the tide technique. One id carries all of its cues, told apart by type and id. Positions go
 * out as three doubles, directions as three floats.
 */
public final class TideNet {
    private TideNet() {
    }

    /** The one channel for all tide effects. */
    public static final class_2960 FX = Quatero.id("tide_fx");

    // ── type bytes ────────────────────────────────────────────────────────

    public static final int FX_SWARM = 0x00;
    // Swarm cast ids.
    public static final int SWARM_CAST = 0;
    public static final int SWARM_BITE = 1;
    public static final int SWARM_SWAT = 2;
    public static final int SWARM_GONE = 3;

    public static final int FX_EEL = 0x01;
    // Eel cast ids.
    public static final int EEL_OUT = 0;
    public static final int EEL_BACK = 1;

    public static final int FX_CRAB = 0x02;
    // Crab cast ids.
    public static final int CRAB_EMERGE = 0;
    public static final int CRAB_BREAK = 1;
    public static final int CRAB_RECALL = 2;

    public static final int FX_FLOAT = 0x03;
    // Float cast ids.
    public static final int FLOAT_UP = 0;
    public static final int FLOAT_DOWN = 1;
    public static final int FLOAT_DROP = 2;

    public static final int FX_TORRENT = 0x04;
    // Torrent cast ids.
    public static final int TORRENT_ORB = 0;
    public static final int TORRENT_ON = 1;
    public static final int TORRENT_OFF = 2;
    public static final int TORRENT_CANCEL = 3;

    public static final int FX_SHIELD = 0x05;
    // Shield cast ids.
    public static final int SHIELD_UP = 0;
    public static final int SHIELD_HIT = 1;
    public static final int SHIELD_BREAK = 2;
    public static final int SHIELD_BURST = 3;
    public static final int SHIELD_END = 4;

    public static final int FX_WAVE = 0x06;
    // Wave cast ids.
    public static final int WAVE_CHARGE = 0;
    public static final int WAVE_CANCEL = 1;
    public static final int WAVE_RELEASE = 2;
    public static final int WAVE_BACKWASH = 3;
    public static final int WAVE_DONE = 4;

    public static final int FX_SIGN = 0x07;
    // Sign cast ids.
    public static final int SIGN_START = 0;
    public static final int SIGN_PAID = 1;
    public static final int SIGN_CANCEL = 2;
    public static final int SIGN_OPEN = 3;
    public static final int SIGN_BROKEN = 4;
    public static final int BELLY_START = 5;
    public static final int BELLY_PAID = 6;

    /**
     * Wet and puddle cues define no ids; the torrent sends its wet cue with just a tick count
     * written after the type.
     */
    public static final int FX_WET = 0x08;
    public static final int FX_PUDDLE = 0x09;

    public static final int FX_HIT = 0x0A;
    public static final int HIT_BITE = 0;
    public static final int HIT_EEL = 1;
    public static final int HIT_CLAW = 2;
    public static final int HIT_TORRENT = 3;
    public static final int HIT_BURST = 4;
    public static final int HIT_WAVE = 5;
    public static final int HIT_SURE = 6;
    public static final int FX_SEA = 0x0B;
    // Sea ids.
    public static final int D_BITE = 0;
    public static final int D_DEATH_SWARM = 1;
    public static final int D_SWAT = 2;
    public static final int D_ENDING = 3;
    public static final int D_END = 4;
    public static final int D_REST = 5;

    // ── geometry codecs ───────────────────────────────────────────────────

    /** Three doubles — a position. */
    public static void pos(class_2540 b, class_243 p) {
        b.writeDouble(p.field_1352);
        b.writeDouble(p.field_1351);
        b.writeDouble(p.field_1350);
    }

    /** Reads {@link #pos}. */
    public static class_243 readPos(class_2540 b) {
        // Java evaluates constructor arguments left to right, so the three reads take the
        // components in the same order that pos wrote them.
        return new class_243(b.readDouble(), b.readDouble(), b.readDouble());
    }

    /** Three floats — a direction. */
    public static void dir(class_2540 b, class_243 d) {
        // Each component is cast to float, halving the bytes per direction at some cost in
        // precision; readDir widens them back to doubles.
        b.writeFloat((float) d.field_1352);
        b.writeFloat((float) d.field_1351);
        b.writeFloat((float) d.field_1350);
    }

    /** Reads {@link #dir}. */
    public static class_243 readDir(class_2540 b) {
        return new class_243(b.readFloat(), b.readFloat(), b.readFloat());
    }

    // ── sending ───────────────────────────────────────────────────────────

    public static void fx(class_1297 e, int type, Consumer<class_2540> more) {
        // Unlike near and to, this takes no id argument, so the Consumer must write the id byte
        // itself, as Torrent does with TORRENT_ORB.
        Net.fx(FX, e, type, more);
    }

    public static void near(class_3218 w, class_243 at, double r, int type, int id, Consumer<class_2540> more) {
        // The id is passed separately here rather than written by the Consumer, and the receivers
        // are whoever Net.fxNear picks around at within radius r in world w.
        Net.fxNear(FX, w, at, r, type, id, more);
    }

    public static void to(Collection<class_3222> to, int type, int id, Consumer<class_2540> more) {
        Net.fxTo(FX, to, type, id, more);
    }
}

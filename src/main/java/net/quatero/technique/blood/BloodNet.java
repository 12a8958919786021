/*
 * Defines the ids for the single blood effect channel and thin helpers that send on it. Each
 * message carries an FX_* kind from 0 to 9. For most kinds the body consumer then writes a
 * sub-code from the group listed under that kind, followed by any payload, as BloodPackItem does
 * with writeByte(SELF_FILL). The actual delivery is left to Net.fx or Net.fxNear. pos and readPos
 * form a matched pair.
 */
package net.quatero.technique.blood;

import java.util.function.Consumer;

import net.quatero.Quatero;
import net.quatero.Net;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

public final class BloodNet {
    private BloodNet() {}

    public static final class_2960 FX = Quatero.id("blood_fx");


    /**
     * Sub-codes are scoped to their kind, so one number means different things under different
     * kinds. For example, 0 is CHARGE_START under FX_CHARGE but NOVA_SET under FX_NOVA.
     */
    public static final int FX_CHARGE = 0;
    public static final int CHARGE_START = 0;
    public static final int CHARGE_Q = 1;
    public static final int CHARGE_FULL = 2;
    public static final int CHARGE_POP = 3;
    public static final int CHARGE_END = 4;

    /**
     * FX_SENKETSU, FX_POISON and FX_EVAPORATE have no sub-code group defined here.
     */
    public static final int FX_SENKETSU = 1;

    public static final int FX_NOVA = 2;
    public static final int NOVA_SET = 0;
    public static final int NOVA_BURST = 1;
    public static final int NOVA_POP = 2;
    public static final int NOVA_FEINT = 3;

    public static final int FX_BIND = 3;
    public static final int BIND_ON = 0;
    public static final int BIND_STRUGGLE = 1;
    public static final int BIND_OFF = 2;
    public static final int BIND_CUT = 3;
    public static final int BIND_NET = 4;

    public static final int FX_HIT = 4;
    public static final int HIT_SENKETSU = 0;
    public static final int HIT_SENKETSU_FULL = 1;
    public static final int HIT_METEOR = 2;
    public static final int HIT_DISC = 3;
    public static final int HIT_BIND = 4;
    public static final int HIT_NOVA = 5;
    public static final int HIT_EDGE = 6;
    public static final int HIT_RICOCHET = 7;

    public static final int FX_STAIN = 5;
    public static final int STAIN_ADD = 0;
    public static final int STAIN_DRY = 1;
    public static final int STAIN_WASH = 2;
    public static final int STAIN_GONE = 3;
    public static final int STAIN_RECOVER = 4;
    public static final int STAIN_CLEAR = 5;

    public static final int FX_SELF = 6;
    public static final int SELF_SCALE_ON = 0;
    public static final int SELF_SCALE_OFF = 1;
    public static final int SELF_STACK_ON = 2;
    public static final int SELF_RECOIL = 3;
    public static final int SELF_EDGE_ON = 4;
    public static final int SELF_EDGE_OFF = 5;
    public static final int SELF_OPEN = 6;
    public static final int SELF_PRODUCE_ON = 7;
    public static final int SELF_PRODUCE_OFF = 8;
    public static final int SELF_RECOVER = 9;
    public static final int SELF_AWAKEN = 10;
    public static final int SELF_FILL = 11;
    public static final int SELF_KIND = 12;
    public static final int SELF_SPLASH = 13;
    /**
     * SELF_ORBS does not follow the consecutive run above it; its value is 20.
     */
    public static final int SELF_ORBS = 20;

    public static final int FX_POISON = 7;
    public static final int FX_EVAPORATE = 8;

    public static final int FX_BREAK = 9;
    public static final int BREAK_SHATTER = 0;
    public static final int BREAK_WATER = 1;
    public static final int BREAK_FIRE = 2;
    public static final int BREAK_PARRY = 3;


    /**
     * Writes x, y, z as three doubles, 24 bytes in all. readPos must read them back in the same
     * order on the receiving side.
     */
    public static void pos(class_2540 buf, class_243 pos) {
        buf.writeDouble(pos.field_1352).writeDouble(pos.field_1351).writeDouble(pos.field_1350);
    }

    public static class_243 readPos(class_2540 buf) {
        return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }


    /**
     * Sends the effect tied to entity e on the blood channel; Net.fx decides which clients receive
     * it.
     */
    public static void fx(class_1297 e, int kind, Consumer<class_2540> body) {
        Net.fx(FX, e, kind, body);
    }

    /**
     * Position-based send: receivers are chosen by Net.fxNear from the given world, range and
     * point. view is passed through untouched.
     */
    public static void near(class_3218 sl, class_243 at, double range, int kind, int view,
                            Consumer<class_2540> body) {
        Net.fxNear(FX, sl, at, range, kind, view, body);
    }
}

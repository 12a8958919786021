/*
 * Routes every cosmetic Sukuna effect packet through the single FX channel. Each helper forwards
 * to Net with FX filled in, so callers pass only a type code, the target or receivers, and a
 * writer for the extra payload. The client's handler for FX reads the type and an entity id, then
 * switches on the FX_* codes below.
 */
package net.quatero.technique.sukuna;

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
 * Sukuna's cosmetic stream — every burst of this one technique rides
 * quatero:shrine_fx, demultiplexed by a type int.
 */
public final class SukunaNet {

    private SukunaNet() {}

    /**
     * The client registers its receiver on this same id, so changing it breaks delivery.
     */
    public static final class_2960 FX = Quatero.id("shrine_fx");

    /**
     * The type codes are matched by SukunaClientModule.onFx, and each code fixes the payload that
     * follows it, so sender and reader must change together.
     */
    public static final int FX_POSE = 10;
    public static final int FX_KAI = 11;
    public static final int FX_CUT = 12;
    public static final int FX_FUGA = 13;
    public static final int FX_CHANT = 14;
    public static final int FX_WORLD_CUT = 15;
    public static final int FX_SHRINE = 17;
    public static final int FX_HACHI = 18;
    public static final int FX_SHRINE_PULSE = 19;

    public static void fx(class_1297 entity, int type, Consumer<class_2540> extra) {
        Net.fx(FX, entity, type, extra);
    }

    /**
     * srcId is the id the client looks up as the subject entity.
     */
    public static void fxNear(class_3218 world, class_243 origin, double radius, int type,
                              int srcId, Consumer<class_2540> extra) {
        Net.fxNear(FX, world, origin, radius, type, srcId, extra);
    }

    public static void fxTo(Collection<class_3222> receivers, int type,
                            int srcId, Consumer<class_2540> extra) {
        Net.fxTo(FX, receivers, type, srcId, extra);
    }
}

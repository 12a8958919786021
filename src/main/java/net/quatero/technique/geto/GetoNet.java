/*
 * Defines the packet ids and integer codes shared with the client. FX carries effect packets typed
 * by an FX_ code, with PARADE_ and UZU_ sub-codes under FX_PARADE and FX_UZU. STOCK and STOCK_ACT
 * carry stock data and the ACT_ UI actions. fx sends through Net.fx tied to an entity, fxTo sends
 * to one player with an explicit entity id, and the put callback writes the payload.
 */
package net.quatero.technique.geto;

import java.util.List;
import java.util.function.Consumer;

import net.quatero.Quatero;
import net.quatero.Net;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** 夏油の術式パケット — 個体/術式エフェクトと在庫操作の ID。 */
public final class GetoNet {
    private GetoNet() {
    }

    // ---- 個体/術式エフェクト ----
    public static final class_2960 FX = Quatero.id("csm_fx");
    /**
     * These are the wire values both sides compare, so each code must stay distinct and match what
     * the client expects.
     */
    public static final int FX_GRIP = 1, FX_ORB = 2, FX_SWALLOW = 3, FX_CANCEL = 4, FX_SIGN = 5;
    public static final int FX_RISE = 6, FX_RECALL = 7, FX_LOST = 8, FX_REFUSE = 9;
    public static final int FX_COMMAND = 10;
    /** 百鬼行軍 — サブ種別は PARADE_*。 */
    public static final int FX_PARADE = 11;
    /** 渦潮 — サブ種別は UZU_*。 */
    public static final int FX_UZU = 12;
    public static final int FX_RELEASED = 13;
    // 百鬼行軍のサブ種別。
    public static final int PARADE_SIGN = 0, PARADE_GO = 1, PARADE_END = 2;
    // 渦潮のサブ種別。
    public static final int UZU_START = 0, UZU_FEED = 1, UZU_RELEASE = 2;
    public static final int UZU_FIRE = 3, UZU_HIT = 4, UZU_FIZZLE = 5, UZU_BREAK = 6, UZU_FIELD = 7, UZU_BURST = 8;

    public static void fx(class_1297 e, int type, Consumer<class_2540> put) {
        Net.fx(FX, e, type, put);
    }

    public static void fxTo(class_3222 p, int type, int entityId, Consumer<class_2540> put) {
        Net.fxTo(FX, List.of(p), type, entityId, put);
    }

    /** 座標を x/y/z の double で書き込む。 */
    public static void pos(class_2540 b, class_243 p) {
        b.writeDouble(p.field_1352);
        b.writeDouble(p.field_1351);
        b.writeDouble(p.field_1350);
    }

    // ---- 在庫 ----
    public static final class_2960 STOCK = Quatero.id("csm_stock");

    public static final class_2960 STOCK_ACT = Quatero.id("csm_stock_act");

    /** 在庫 UI の操作種別。 */
    public static final int ACT_OPEN = 0, ACT_SELECT = 1, ACT_LOCK = 2, ACT_RELEASE = 3;
    public static final int ACT_RECALL = 4;
    public static final int ACT_SORT = 5;
    public static final int ACT_KEEP = 6;
}

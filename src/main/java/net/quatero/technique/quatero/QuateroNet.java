/*
 * Holds the technique's packet ids and integer event codes: the HANDSIGN and FX identifiers, the
 * FX_* kinds carried by FX packets, and the E_* kinds for presentation events. fx forwards to
 * Net.fx with the FX id fixed, so callers pass only the tracking entity, a kind and a writer for
 * any extra payload.
 */
package net.quatero.technique.quatero;

import java.util.function.Consumer;

import net.quatero.Quatero;
import net.quatero.Net;
import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/** 秤の術式のパケット識別子とイベント番号 */
public final class QuateroNet {
    private QuateroNet() {}

    /** 印タイミング */
    public static final class_2960 HANDSIGN = Quatero.id("handsign");
    /** 術式のイベントFX（種類は FX_* で送る） */
    public static final class_2960 FX = Quatero.id("gamble_fx");

    /**
     * These values go into packets as the type argument of fx, so the sending and receiving code
     * must use the same numbers.
     */
    public static final int FX_ROUGH_HIT = 0;
    public static final int FX_ROUND_START = 1;
    public static final int FX_ROUND_END = 2;
    public static final int FX_SURGE = 3;
    public static final int FX_RCT = 4;
    public static final int FX_SIGN_DONE = 6;
    public static final int FX_TRAP = 7;
    public static final int FX_DETOX = 8;

    // 演出イベントの種類
    public static final int E_RULES = 0;
    /**
     * Consecutive codes from 0 to 13, each distinct, so changing one changes which event a number
     * stands for.
     */
    public static final int E_NOTICE = 1;
    public static final int E_PSEUDO = 2;
    public static final int E_REACH = 3;
    public static final int E_CUTIN = 4;
    public static final int E_SWARM = 5;
    public static final int E_BUTTON_PROMPT = 6;
    public static final int E_BUTTON_PRESS = 7;
    public static final int E_RESOLVE = 8;
    public static final int E_REVIVAL = 9;
    public static final int E_MISS = 10;
    public static final int E_JACKPOT = 11;
    public static final int E_STATE = 12;
    public static final int E_COLLAPSE = 13;

    /** FX イベントを送る。追加データは data で書き込む */
    public static void fx(class_1297 tracker, int type, Consumer<class_2540> data) {
        // The data consumer writes extra fields into the buffer after Net.fx has taken the type.
        Net.fx(FX, tracker, type, data);
    }
}

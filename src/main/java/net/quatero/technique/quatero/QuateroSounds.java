/*
 * Declares the technique's sound events as constants, each created by Quatero.sound from a short
 * id string. The fields are grouped by use: domain and barrier, ball and shutter, notices and
 * reels, background music, button, and other effects. All of the work happens in static
 * initializers, so the class registers its sounds at the moment the JVM initializes it.
 */
package net.quatero.technique.quatero;

import net.quatero.Quatero;
import net.minecraft.class_3414;

/** 秤の術式の効果音と BGM */
public final class QuateroSounds {
    /**
     * No instances. QuateroModule.init calls the empty init only to force this class to initialize,
     * so every sound registers during mod setup instead of when a field is first read.
     */
    private QuateroSounds() {}

    // 領域・結界・球・シャッター
    public static final class_3414 HANDSIGN_CHARGE = Quatero.sound("handsign_charge");
    /**
     * Each field registers when the class initializes, in declaration order. The string is the id
     * given to Quatero.sound, so renaming it changes the sound's id and not only the field.
     */
    public static final class_3414 DOMAIN_CLOSE = Quatero.sound("domain_close");
    public static final class_3414 DOMAIN_BOOT = Quatero.sound("domain_boot");
    public static final class_3414 RULES_INJECT = Quatero.sound("rules_inject");
    public static final class_3414 BARRIER_SHATTER = Quatero.sound("barrier_shatter");
    public static final class_3414 BARRIER_DISSOLVE = Quatero.sound("barrier_dissolve");
    public static final class_3414 BALL_FLICK = Quatero.sound("ball_flick");
    /**
     * PachinkoBallEntity plays BALL_HIT at volume 1 and BALL_BOUNCE at volume 0.7, with a pitch
     * that rises per bounce.
     */
    public static final class_3414 BALL_HIT = Quatero.sound("ball_hit");
    public static final class_3414 BALL_BOUNCE = Quatero.sound("ball_bounce");
    public static final class_3414 SHUTTER_OPEN = Quatero.sound("shutter_open");
    public static final class_3414 SHUTTER_SLAM = Quatero.sound("shutter_slam");

    // 報知・擬似連・リール
    public static final class_3414 NOTICE_GREEN = Quatero.sound("notice_green");
    public static final class_3414 NOTICE_RED = Quatero.sound("notice_red");
    public static final class_3414 NOTICE_GOLD = Quatero.sound("notice_gold");
    public static final class_3414 NOTICE_RAINBOW = Quatero.sound("notice_rainbow");
    public static final class_3414 PSEUDO_SHATTER = Quatero.sound("pseudo_shatter");
    public static final class_3414 PSEUDO_FAIL = Quatero.sound("pseudo_fail");
    public static final class_3414 REEL_SPIN = Quatero.sound("reel_spin");
    public static final class_3414 REEL_STOP = Quatero.sound("reel_stop");
    public static final class_3414 RIICHI = Quatero.sound("riichi");

    // BGM
    public static final class_3414 BGM_TRANSIT = Quatero.sound("bgm_transit");
    public static final class_3414 BGM_SEAT = Quatero.sound("bgm_seat");
    public static final class_3414 BGM_POTTY = Quatero.sound("bgm_potty");
    public static final class_3414 BGM_FRIDAY = Quatero.sound("bgm_friday");

    // ボタン
    public static final class_3414 BUTTON_ALARM = Quatero.sound("button_alarm");
    public static final class_3414 BUTTON_PRESS = Quatero.sound("button_press");

    // その他の演出
    public static final class_3414 CUTIN = Quatero.sound("cutin");
    public static final class_3414 SWARM = Quatero.sound("swarm");
    public static final class_3414 HEARTBEAT = Quatero.sound("heartbeat");
    public static final class_3414 MISS = Quatero.sound("miss");
    public static final class_3414 REVIVAL = Quatero.sound("revival");
    public static final class_3414 JACKPOT = Quatero.sound("jackpot");
    public static final class_3414 STAMP_KAKUHEN = Quatero.sound("stamp_kakuhen");
    public static final class_3414 STAMP_JITAN = Quatero.sound("stamp_jitan");
    public static final class_3414 ROUND_THEME = Quatero.sound("round_theme");
    public static final class_3414 ROUND_END = Quatero.sound("round_end");
    public static final class_3414 SURGE = Quatero.sound("surge");
    public static final class_3414 RCT = Quatero.sound("rct");
    public static final class_3414 ROUGH_HIT = Quatero.sound("rough_hit");
    public static final class_3414 GATE_BEEP = Quatero.sound("gate_beep");
    public static final class_3414 GATE_BLOCK = Quatero.sound("gate_block");
    public static final class_3414 TRAIN_PASS = Quatero.sound("train_pass");
    public static final class_3414 TRAIN_DOOR = Quatero.sound("train_door");
    /**
     * The last field to register, since fields initialize top to bottom.
     */
    public static final class_3414 AMBIENT_VOID = Quatero.sound("ambient_void");

    /** クラスを読み込ませて上の登録を走らせる */
    static void init() {}
}

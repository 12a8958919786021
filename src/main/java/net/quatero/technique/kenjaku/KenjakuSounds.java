/*
 * Holds the sound events used by this technique as static fields, each built through Quatero.sound
 * from a name with the kj_ prefix. The fields are set when the class first loads, so calling the
 * empty init is enough to create them all before any of them is played.
 */
package net.quatero.technique.kenjaku;

import net.quatero.Quatero;
import net.minecraft.class_3414;

/** 術式の効果音 */
public final class KenjakuSounds {
    /**
     * The class is only a holder for static fields and is never instantiated.
     */
    private KenjakuSounds() {}

    /** 糸を引く */
    public static final class_3414 STITCH_PULL = Quatero.sound("kj_stitch_pull");
    /** 頭が開く */
    public static final class_3414 SKULL_OPEN = Quatero.sound("kj_skull_open");
    /** 頭が戻る */
    public static final class_3414 SKULL_CLOSE = Quatero.sound("kj_skull_close");
    /** 預脳 */
    public static final class_3414 BRAIN = Quatero.sound("kj_brain");
    /** 移し替え */
    public static final class_3414 TRANSFER = Quatero.sound("kj_transfer");
    /** 起き上がり */
    public static final class_3414 RISE = Quatero.sound("kj_rise");
    /**
     * Like the other fields, this is resolved once when the class loads, and the string is the
     * only key passed to Quatero.sound.
     */
    public static final class_3414 BAND = Quatero.sound("kj_band");
    /** 契印の結び */
    public static final class_3414 SIGN = Quatero.sound("kj_sign");
    /** 天樹が立ち上がる */
    public static final class_3414 TREE_RISE = Quatero.sound("kj_tree_rise");
    /** 胎宮の鳴動 */
    public static final class_3414 WOMB_DRONE = Quatero.sound("kj_womb_drone");
    /** 胎宮の鼓動 */
    public static final class_3414 WOMB_PULSE = Quatero.sound("kj_womb_pulse");
    /** 胎宮の圧潰 */
    public static final class_3414 WOMB_CRUSH = Quatero.sound("kj_womb_crush");
    /** 天樹が倒れる */
    public static final class_3414 TREE_FALL = Quatero.sound("kj_tree_fall");

    /** クラスを読み込ませ、上の効果音を登録させるための呼び口 */
    static void init() {}
}

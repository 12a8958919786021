package net.quatero.trait;

import net.quatero.Quatero;
import net.minecraft.class_2960;

/** 禀赋网络通道与特效种类。 */
public final class TraitNet {
    private TraitNet() {}

    /** 禀赋状态同步。 */
    public static final class_2960 STATE = Quatero.id("trait_state");
    /** 瞬发类禀赋特效：byte 种类 · varint 受害者 id · varint 攻击者 id。 */
    public static final class_2960 FX = Quatero.id("trait_fx");
    /** 六眼读取，见 {@link SixEyesRead}。 */
    public static final class_2960 READ = Quatero.id("trait_read");

    // FX 种类
    public static final byte RASP_HIT = 0, RASP_SEAL = 1, SHOCK = 2;
}

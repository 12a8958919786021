/*
 * Holds the sound events the copy techniques play, one static field per name passed to
 * Quatero.sound. The fields are filled once, when the class is first initialised. That happens on
 * the first read of any field or on a call to init(). Whatever Quatero.sound does for each name
 * therefore happens at that moment, in declaration order.
 */
package net.quatero.technique.okkotsu;

import net.quatero.Quatero;
import net.minecraft.class_3414;

/**
 * One place for the copy techniques' sound events, so every sender uses the same ids.
 */
public final class CopySounds {
	/**
	 * Only static fields, so it is never instantiated.
	 */
	private CopySounds() {
	}

	public static final class_3414 DRAW = Quatero.sound("copy_draw");
	public static final class_3414 SLASH = Quatero.sound("copy_slash");
	public static final class_3414 CHARGE = Quatero.sound("copy_charge");
	public static final class_3414 CHARGE_FULL = Quatero.sound("copy_charge_full");
	public static final class_3414 WAVE = Quatero.sound("copy_wave");
	public static final class_3414 PLUNGE = Quatero.sound("copy_plunge");
	public static final class_3414 QUAKE = Quatero.sound("copy_quake");
	public static final class_3414 KATANA_CRACK = Quatero.sound("copy_katana_crack");
	public static final class_3414 KATANA_BREAK = Quatero.sound("copy_katana_break");
	/**
	 * Field names drop the string's prefix, so MASS is "rika_mass" and IMPACT is "copy_impact".
	 * The string, not the field name, is what Quatero.sound receives, so renaming a field leaves
	 * the sound unchanged while editing the string changes it.
	 */
	public static final class_3414 MASS = Quatero.sound("rika_mass");
	public static final class_3414 ARM = Quatero.sound("rika_arm");
	public static final class_3414 FIST = Quatero.sound("rika_fist");
	public static final class_3414 SLAM = Quatero.sound("rika_slam");
	public static final class_3414 HANDS = Quatero.sound("rika_hands");
	public static final class_3414 BURN = Quatero.sound("rika_burn");
	public static final class_3414 EMERGE = Quatero.sound("rika_emerge");
	public static final class_3414 RECEDE = Quatero.sound("rika_recede");
	public static final class_3414 VOICE = Quatero.sound("rika_voice");
	public static final class_3414 BITE = Quatero.sound("rika_bite");
	public static final class_3414 CHEW = Quatero.sound("rika_chew");
	/**
	 * ABSORB sits among the rika_ entries but uses the copy_ prefix, so its place in the list does
	 * not tell you its name.
	 */
	public static final class_3414 ABSORB = Quatero.sound("copy_absorb");

	public static final class_3414 WEAVE = Quatero.sound("copy_weave");
	public static final class_3414 UNWEAVE = Quatero.sound("copy_unweave");

	public static final class_3414 RCT_FLOW = Quatero.sound("rct_flow");
	public static final class_3414 RCT_HEAL = Quatero.sound("rct_heal");
	public static final class_3414 RCT_BURN = Quatero.sound("rct_burn");

	public static final class_3414 JUGON_SEAL = Quatero.sound("jugon_seal");
	public static final class_3414 JUGON_WORD = Quatero.sound("jugon_word");
	public static final class_3414 JUGON_MEGAPHONE = Quatero.sound("jugon_megaphone");
	public static final class_3414 JUGON_THROAT = Quatero.sound("jugon_throat");

	public static final class_3414 LOVE_CHARGE = Quatero.sound("love_charge");
	public static final class_3414 LOVE_FIRE = Quatero.sound("love_fire");
	public static final class_3414 LOVE_ALLOUT = Quatero.sound("love_allout");
	public static final class_3414 LOVE_IMPACT = Quatero.sound("love_impact");
	public static final class_3414 IMPACT = Quatero.sound("copy_impact");

	public static final class_3414 SOAI_SIGN = Quatero.sound("soai_sign");
	public static final class_3414 SOAI_OPEN = Quatero.sound("soai_open");
	public static final class_3414 SOAI_DRONE = Quatero.sound("soai_drone");
	public static final class_3414 SOAI_PULL = Quatero.sound("soai_pull");
	public static final class_3414 SOAI_SURE = Quatero.sound("soai_sure");
	public static final class_3414 SOAI_END = Quatero.sound("soai_end");

	/** Touch the holder so the static fields are initialised before they are read. */
	static void init() {
	}
}

/*
 * Defines the shared wire vocabulary for the copy techniques. It holds two channel ids, integer
 * kind codes with per-kind sub-codes, and helpers that put positions and directions into a buffer.
 * A caller picks a kind and passes a writer that fills the payload, and one of the senders hands
 * both to Net with the FX id. The senders differ only in who receives the packet. Readers must
 * take fields in exactly the order and width the writer used, so each write helper has a matching
 * read helper.
 */
package net.quatero.technique.okkotsu;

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
 * Shared wire helpers for the copy techniques. One id carries every FX packet; the leading
 * {@code kind} decides what follows.
 */
public final class CopyNet {
	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private CopyNet() {
	}

	/** One id for every copy FX packet; the {@code kind} decides the layout. */
	public static final class_2960 FX = Quatero.id("copy_fx");
	/** Per-player state sent to the client. */
	public static final class_2960 STATE = Quatero.id("copy_state");

	// ---- FX kinds ---------------------------------------------------------------------------

	public static final int FX_SLASH = 0;
	/**
	 * Kind codes run 0 to 13 without gaps, and each is distinct. Sender and receiver must use the
	 * same numbers, so a new kind takes the next free value rather than reusing one.
	 */
	public static final int FX_WAVE = 1;
	public static final int FX_PLUNGE = 2;
	public static final int FX_ARM = 3;
	public static final int FX_RIKA = 4;
	public static final int FX_BITE = 5;
	public static final int FX_RCT = 6;
	public static final int FX_LOVE = 7;
	public static final int FX_SPEECH = 8;
	public static final int FX_WEAVE = 9;
	public static final int FX_KATANA = 10;
	public static final int FX_SIGN = 11;
	public static final int FX_HIT = 12;
	public static final int FX_REMAINS = 13;

	// ---- sub-kinds --------------------------------------------------------------------------

	/** Slash sub-codes. */
	public static final int SLASH_A = 0, SLASH_B = 1, SLASH_C = 2, SLASH_CHARGE = 3,
			SLASH_Q = 4, SLASH_RELEASE = 5, SLASH_CANCEL = 6, SLASH_DRAW = 7;
	/**
	 * Sub-codes are numbered per kind, so 0 means WAVE_OUT under FX_WAVE but PLUNGE_MARK under
	 * FX_PLUNGE; a sub-code only has meaning next to its kind.
	 */
	public static final int WAVE_OUT = 0, WAVE_END = 1;
	public static final int PLUNGE_MARK = 0, PLUNGE_JUMP = 1, PLUNGE_LAND = 2, PLUNGE_CANCEL = 3;
	public static final int ARM_MASS = 0, ARM_OUT = 1, ARM_FIST = 2, ARM_GRAB = 3, ARM_SLAM = 4,
			ARM_BOUNCE = 5, ARM_HANDS = 6, ARM_HANDS_HIT = 7, ARM_HANDS_COUNTER = 8,
			ARM_HANDS_END = 9, ARM_AUTO = 10, ARM_GONE = 11;
	public static final int RIKA_EMERGE = 0, RIKA_RECEDE = 1, RIKA_GUARD = 2, RIKA_ANGRY = 3,
			RIKA_EYE = 4, RIKA_DEFEATED = 5, RIKA_GIVE = 6, RIKA_BLAST = 7, RIKA_PUNCH = 8,
			RIKA_DOIT = 9, RIKA_EMBRACE = 10, RIKA_MEGAPHONE = 11;
	public static final int BITE_JAW = 0, BITE_GRAB = 1, BITE_BITE = 2, BITE_EAT = 3,
			BITE_COPIED = 4, BITE_ESCAPE = 5, BITE_MISS = 6;
	public static final int RCT_ORB = 0, RCT_FLOW = 1, RCT_HEAL = 2, RCT_BURN = 3, RCT_SELF = 4,
			RCT_CANCEL = 5;
	public static final int LOVE_CHARGE = 0, LOVE_Q = 1, LOVE_FIRE = 2, LOVE_CANCEL = 3,
			LOVE_EYE = 4;
	/** Speech verbs. */
	public static final int WORD_STOP = 0, WORD_HALT = 1, WORD_BLAST = 2, WORD_CRUSH = 3,
			WORD_SLEEP = 4, WORD_RETURN = 5, WORD_DIE = 6, WORD_THROAT = 7;
	public static final int SPEECH_SEAL = 0, SPEECH_SAY = 1;
	public static final int WEAVE_START = 0, WEAVE_LENT = 1, WEAVE_RETURN = 2, WEAVE_BURN = 3;
	public static final int KATANA_CRACK = 0, KATANA_BREAK = 1, KATANA_NEW = 2;
	public static final int SIGN_START = 0, SIGN_PAID = 1, SIGN_CANCEL = 2, SIGN_OPEN = 3;
	public static final int HIT_SLASH = 0, HIT_CHARGE = 1, HIT_WAVE = 2, HIT_PLUNGE = 3,
			HIT_ARM = 4, HIT_BITE = 5, HIT_LOVE = 6, HIT_ALLOUT = 7, HIT_BURN = 8,
			HIT_BLAST = 9, HIT_SURE = 10, HIT_FIST = 11;
	public static final int D_SURE = 0, D_DRAW = 1, D_SHATTER = 2, D_ENDING = 3, D_END = 4;

	// ---- writers ----------------------------------------------------------------------------

	public static void pos(class_2540 buf, class_243 pos) {
		// Writes three doubles, 24 bytes in all, in the vector's field order; readPos reads them
		// back in that same order.
		buf.writeDouble(pos.field_1352);
		buf.writeDouble(pos.field_1351);
		buf.writeDouble(pos.field_1350);
	}

	public static class_243 readPos(class_2540 buf) {
		return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	/** Directions travel as three floats. */
	public static void dir(class_2540 buf, class_243 dir) {
		// Casting to float halves the size to 12 bytes but keeps only about 7 significant digits.
		// Positions stay doubles because at a coordinate of 1,000,000 a float only resolves steps
		// of 0.0625.
		buf.writeFloat((float) dir.field_1352);
		buf.writeFloat((float) dir.field_1351);
		buf.writeFloat((float) dir.field_1350);
	}

	/**
	 * Must only read what dir wrote. Reading a pos with it would take 12 of its 24 bytes and
	 * misalign every later field.
	 */
	public static class_243 readDir(class_2540 buf) {
		return new class_243(buf.readFloat(), buf.readFloat(), buf.readFloat());
	}

	// ---- senders ----------------------------------------------------------------------------

	public static void fx(class_1297 self, int kind, Consumer<class_2540> w) {
		// Each sender fixes the channel to FX and forwards the kind, the payload writer and, where
		// given, the extra id to Net. Recipients come from the entity here, from a range around a
		// point in near, or from an explicit collection in to.
		Net.fx(FX, self, kind, w);
	}

	public static void near(class_3218 world, class_243 pos, double range, int kind, int id,
			Consumer<class_2540> w) {
		Net.fxNear(FX, world, pos, range, kind, id, w);
	}

	public static void to(Collection<class_3222> to, int kind, int id,
			Consumer<class_2540> w) {
		Net.fxTo(FX, to, kind, id, w);
	}

	/**
	 * Sends on STATE to one player with no kind code, so the writer alone defines the layout.
	 */
	public static void state(class_3222 player, Consumer<class_2540> w) {
		Net.send(player, STATE, w);
	}
}

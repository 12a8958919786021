/*
 * Shared packet ids, skill indices, state bit flags and FX kinds used by both the server and the
 * client, plus fx, which sends one effect event to the entities around a source.
 */
package net.quatero.skill;

import net.quatero.Quatero;
import net.quatero.Net;
import net.minecraft.class_2960;

/** Packet ids, state flags and effect kinds of the generic skills. */
public final class SkillNet {
	private SkillNet() {}

	public static final class_2960 INPUT = Quatero.id("gen_input");
	public static final class_2960 STATE = Quatero.id("gen_state");
	public static final class_2960 FX = Quatero.id("gen_fx");

	/**
	 * These skill indices are the first varint of an INPUT packet; SkillHud slot values are
	 * compared against RCT = 0.
	 */
	public static final int RCT = 0;
	public static final int WARD = 1;

	// state flags
	public static final int F_RCT = 1;
	public static final int F_WARD = 2;
	public static final int F_CHANNEL = 4;
	public static final int F_WARD_UP = 8;
	public static final int F_WARD_SET = 16;
	public static final int F_HELD = 32;
	public static final int F_TRIAL = 64;
	public static final int F_REPAIRABLE = 128;

	// FX events
	public static final byte AWAKEN = 0;
	public static final byte AWAKEN_HEAL = 1;
	public static final byte AWAKEN_END = 2;
	public static final byte RCT_ON = 3;
	public static final byte RCT_OFF = 4;
	public static final byte WARD_SET = 5;
	public static final byte WARD_UP = 6;
	public static final byte WARD_HP = 7;
	public static final byte WARD_END = 8;
	public static final byte WARD_BREAK = 9;
	public static final byte WARD_BLOCK = 10;
	public static final byte FIELD_ON = 11;
	public static final byte FIELD_OFF = 12;
	public static final byte TRIAL_CUT = 13;
	public static final byte WARD_DIM = 14;

	/**
	 * Writes a varint entity id, the kind byte and two floats, in the order the client FX receiver
	 * reads them. It returns early without sending when the world's field_9236 is set.
	 */
	public static void fx(net.minecraft.class_1297 entity, byte kind, float a, float b) {
		if (entity.method_37908().field_9236)
			return;
		Net.around(entity, FX, buf -> {
			buf.method_10804(entity.method_5628());
			buf.writeByte(kind);
			buf.writeFloat(a);
			buf.writeFloat(b);
		});
	}
}

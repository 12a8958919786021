/*
 * Client copy of the player's skill state, overwritten whole by each STATE packet through read,
 * which must consume fields in the server's write order. has tests flag bits. rct and ward also
 * return true when SkillBreak.on("bar") is set. The field values are the defaults until the first
 * packet arrives.
 */
package net.quatero.skill.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.skill.SkillBreak;
import net.quatero.skill.SkillNet;
import net.minecraft.class_2540;

@Environment(EnvType.CLIENT)
public final class SkillClientState {
	private SkillClientState() {}

	public static int flags;

	public static float wardHp = 1;
	public static float rctCe;

	public static float rctHeal;
	public static float wardCost = 80;

	public static float repair = 0;
	public static float failChance = 0.2f;

	public static int wardLock, rctLock;
	public static double at;

	static void read(class_2540 buf, double now) {
		// Masking with 0xff keeps the top bit as 128 instead of a negative value, so
		// has(F_REPAIRABLE) works.
		flags = buf.readByte() & 0xff;
		wardHp = buf.readFloat();
		wardLock = buf.method_10816();
		rctLock = buf.method_10816();
		rctHeal = buf.readFloat();
		rctCe = buf.readFloat();
		wardCost = buf.readFloat();
		repair = buf.readFloat();
		failChance = buf.readFloat();
		at = now;
	}

	public static boolean has(int flag) {
		return (flags & flag) != 0;
	}

	public static boolean rct() {
		return has(SkillNet.F_RCT) || SkillBreak.on("bar");
	}

	public static boolean ward() {
		return has(SkillNet.F_WARD) || SkillBreak.on("bar");
	}

	/**
	 * Only flags, ward HP, locks and repair go back to their defaults; the heal, CE, cost, fail
	 * chance and timestamp keep their last values.
	 */
	static void clear() {
		flags = 0;
		wardHp = 1;
		rctLock = 0;
		wardLock = 0;
		repair = 0;
	}
}

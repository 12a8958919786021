/*
 * Defines a mob whose stance byte and cut counter live in tracked data rather than plain fields,
 * so both are registered with defaults at tracker setup and then read or written only through the
 * accessors. Several overrides simply return a constant or do nothing, and each tick drops
 * horizontal velocity while keeping the vertical part. The owning mission id is saved under the
 * "Mission" key and restored on load.
 */
package net.quatero.survival.mission;

import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1361;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

/**
 * The training instructor: a named mob that does not move, push, target
 * or take fall damage, and only takes damage from sources in one damage
 * tag. Its stance and cut count are synced to clients.
 */
public class ShinInstructor extends class_1314 {
	/**
	 * Stance values kept in the POSE tracked byte; STAND is the default registered in method_5693,
	 * so a fresh instructor reports STAND until setStance changes it.
	 */
	public static final byte STAND = 0;
	public static final byte STANCE = 1;

	/**
	 * Both keys are registered against this class, and method_5693 must give each a default before
	 * stance() or cuts() can read it.
	 */
	private static final class_2940<Byte> POSE = class_2945.method_12791(
			ShinInstructor.class, class_2943.field_13319);
	private static final class_2940<Integer> CUTS = class_2945.method_12791(
			ShinInstructor.class, class_2943.field_13327);
	/** The mission this instructor belongs to, saved with the entity. */
	@Nullable public UUID mission;
	/**
	 * Plain fields, neither synced nor saved by this class; cutAge starts at -100 instead of 0.
	 */
	public int seenCuts;
	public int cutAge = -100;

	public ShinInstructor(class_1299<? extends ShinInstructor> type, class_1937 world) {
		super(type, world);
		method_5971();
		method_5665(class_2561.method_43471("entity.quatero.shin_instructor.tag"));
		method_5880(true);
	}

	public static class_5132.class_5133 attributes() {
		return class_1308.method_26828()
				.method_26868(class_5134.field_23716, 40.0)
				.method_26868(class_5134.field_23719, 0.0)
				.method_26868(class_5134.field_23718, 1.0);
	}

	@Override
	protected void method_5693() {
		super.method_5693();
		field_6011.method_12784(POSE, STAND);
		field_6011.method_12784(CUTS, 0);
	}

	public byte stance() {
		return field_6011.method_12789(POSE);
	}

	/**
	 * Writes only when the value differs, so setting the current stance again leaves the tracked
	 * byte untouched.
	 */
	public void setStance(byte stance) {
		if (stance() != stance) {
			field_6011.method_12778(POSE, stance);
		}
	}

	public int cuts() {
		return field_6011.method_12789(CUTS);
	}

	/**
	 * Read-then-write increment starting from the default 0; three calls leave cuts() at 3.
	 */
	public void cut() {
		field_6011.method_12778(CUTS, cuts() + 1);
	}

	protected void method_5959() {
		field_6201.method_6277(1, new class_1361(this, class_1657.class, 24.0F, 1.0F));
	}

	/** Ignores all damage except sources in the checked damage-type tag. */
	@Override
	public boolean method_5643(class_1282 source, float amount) {
		if (source.method_48789(class_8103.field_42242)) {
			return super.method_5643(source, amount);
		}
		return false;
	}

	@Override
	public boolean method_5810() {
		return false;
	}

	@Override
	protected void method_6087(class_1297 entity) {
	}

	public boolean method_5974(double distance) {
		return false;
	}

	public boolean method_17326() {
		return true;
	}

	@Override
	public boolean method_5747(float distance, float multiplier, class_1282 source) {
		return false;
	}

	@Override
	public boolean method_18395(class_1309 target) {
		return false;
	}

	@Override
	public void method_6007() {
		super.method_6007();
		// keep only the vertical motion: no horizontal drift
		method_18799(method_18798().method_18805(0.0, 1.0, 0.0));
	}

	@Override
	public void method_5652(class_2487 tag) {
		super.method_5652(tag);
		// A null mission writes no key at all.
		if (mission != null) {
			tag.method_25927("Mission", mission);
		}
	}

	@Override
	public void method_5749(class_2487 tag) {
		super.method_5749(tag);
		// A missing key reads back as null, so a save made without a mission restores none.
		mission = tag.method_25928("Mission") ? tag.method_25926("Mission") : null;
	}
}

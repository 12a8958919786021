/*
 * Declares seven constant tag keys, four on the damage type registry key and three on the entity
 * type registry key, each named by an id from Quatero.id.
 */
package net.quatero.jujutsu;

import net.quatero.Quatero;
import net.minecraft.class_1299;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

/** Jujutsu datapack tags. */
public final class JujutsuTags {
	/**
	 * The private constructor keeps the class from being instantiated outside itself, since it
	 * holds only static constants.
	 */
	private JujutsuTags() {}

	/* Damage type tags. */
	public static final class_6862<class_8110> PULSE =
			class_6862.method_40092(class_7924.field_42534, Quatero.id("pulse"));
	/**
	 * The Java name differs from its id: NO_FLASH uses the id no_hurt_flash.
	 */
	public static final class_6862<class_8110> NO_FLASH =
			class_6862.method_40092(class_7924.field_42534, Quatero.id("no_hurt_flash"));
	/**
	 * This uses the same id, technique, as TECHNIQUE_ENTITY, but the two keys stay distinct
	 * because each is bound to a different registry key.
	 */
	public static final class_6862<class_8110> TECHNIQUE =
			class_6862.method_40092(class_7924.field_42534, Quatero.id("technique"));
	public static final class_6862<class_8110> UNGUARDABLE =
			class_6862.method_40092(class_7924.field_42534, Quatero.id("unguardable"));

	/* Entity type tags. */
	public static final class_6862<class_1299<?>> TECHNIQUE_ENTITY =
			class_6862.method_40092(class_7924.field_41266, Quatero.id("technique"));
	public static final class_6862<class_1299<?>> BOSSES =
			class_6862.method_40092(class_7924.field_41266, Quatero.id("bosses"));
	public static final class_6862<class_1299<?>> BOSS_BAR =
			class_6862.method_40092(class_7924.field_41266, Quatero.id("boss_bar"));
}

/*
 * Builds a menu that lays out a storage inventory in rows of nine above the player's 27 main slots
 * and 9 hotbar slots, and moves stacks between those two regions on a quick move. The static
 * helpers take the same row count, so the player block always sits below the storage grid.
 */
package net.quatero.technique.megumi;

import java.util.Arrays;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;

public final class ShadowStorageHandler extends class_1703 {
	public final class_1263 storage;
	public final int storageSlots;
	public final int rows;

	public ShadowStorageHandler(int syncId, class_1661 pinv, class_1263 storage) {
		super(MegumiModule.STORAGE_SCREEN, syncId);
		this.storage = storage;
		this.storageSlots = storage.method_5439();
		// Rows round up, with at least one: 10 slots give (10 + 8) / 9 = 2 rows, and 0 slots still
		// give 1.
		this.rows = rows(storageSlots);
		storage.method_5435(pinv.field_7546);
		for (int i = 0; i < storageSlots; i++) method_7621(new class_1735(storage, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
		// With 3 rows the player block starts at y = 66 + 54 = 120, or at 85 under the alternate
		// layout. The hotbar sits 58 below that.
		int invY = invY(rows);
		for (int i = 0; i < 3; i++) for (int j = 0; j < 9; j++) method_7621(new class_1735(pinv, j + i * 9 + 9, 8 + j * 18, invY + i * 18));
		for (int i = 0; i < 9; i++) method_7621(new class_1735(pinv, i, 8 + i * 18, invY + 58));
	}

	public static int rows(int slots) { return Math.max(1, (slots + 8) / 9); }

	public static int invY(int rows) { return broken() ? 31 + rows * 18 : 66 + rows * 18; }

	public static int height(int rows) { return 148 + rows * 18; }

	// Alternate layout, enabled when "storage" is listed in the quatero.clientBreak system property
	static boolean broken() { return Arrays.asList(System.getProperty("quatero.clientBreak", "").split(",")).contains("storage"); }

	@Override public class_1799 method_7601(class_1657 player, int index) {
		class_1799 result = class_1799.field_8037;
		class_1735 slot = field_7761.get(index);
		if (slot.method_7681()) {
			class_1799 stack = slot.method_7677();
			result = stack.method_7972();
			// Stacks from storage indices go into the player region, filled from the end
			// backwards. Player stacks go into storage, filled from the front. Empty is returned
			// when nothing could move.
			if (index < storageSlots ? !method_7616(stack, storageSlots, field_7761.size(), true) : !method_7616(stack, 0, storageSlots, false)) return class_1799.field_8037;
			// A drained source slot is cleared. A partly moved slot is only marked changed.
			if (stack.method_7960()) slot.method_48931(class_1799.field_8037);
			else slot.method_7668();
		}
		return result;
	}

	@Override public boolean method_7597(class_1657 player) { return storage.method_5443(player); }

	/**
	 * The storage's own close hook runs after the base cleanup.
	 */
	@Override public void method_7595(class_1657 player) { super.method_7595(player); storage.method_5432(player); }
}

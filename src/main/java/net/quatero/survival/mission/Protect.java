package net.quatero.survival.mission;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.quatero.Quatero;
import net.quatero.jujutsu.BlockCutter;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1749;
import net.minecraft.class_1755;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1826;
import net.minecraft.class_1841;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3965;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Protection rules of the mission world.
 * <p>
 * Inside the mission world blocks break only while the {@link BlockCutter}
 * is cutting, only inside a live plot and only as far as the configured
 * destruction level allows ({@link #breakable}). Block use is limited to
 * the {@link #USABLE} tag ({@link #usable}), and a few items are denied
 * ({@link #denied}).
 */
public final class Protect {
	private Protect() {}

	/** Interactables usable inside the mission world. */
	public static final class_6862<class_2248> USABLE = class_6862.method_40092(class_7924.field_41254, Quatero.id("mission_usable"));

	public static void init() {
		// The cutter lives below Survival: it asks our rules through
		// hooks instead of importing us.
		BlockCutter.MISSION_LEVEL = Protect::inMission;
		BlockCutter.MISSION_LEVEL_VALUE = Protect::missionLevel;

		PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, be) -> {
			// Outside the mission world breaks are left alone. Inside, the same breakable rule as
			// the left-click handler applies, so nothing breaks unless the cutter is cutting.
			boolean allowed = !inMission(world) || breakable(world, pos);
			return allowed;
		});

		// Left-click in the mission world: one truth with the break rule.
		AttackBlockCallback.EVENT.register((player, world, hand, pos, dir) ->
				inMission(world) && !breakable(world, pos) ? class_1269.field_5814 : class_1269.field_5811);

		UseBlockCallback.EVENT.register(Protect::useBlock);
		UseItemCallback.EVENT.register(Protect::useItem);
	}

	/** Inside the mission world. */
	public static boolean inMission(class_1937 level) {
		return level.method_27983() == Plots.WORLD;
	}

	/**
	 * A break is allowed only in the mission world, only while the block
	 * cutter is cutting, inside a live plot and within the configured
	 * destruction level.
	 */
	public static boolean breakable(class_1937 level, class_2338 pos) {
		if (!inMission(level)) {
			return false;
		}
		if (BlockCutter.cutting()) {
			// A level of 0 or below stops every cut before any plot lookup.
			if (Missions.CONFIG.missionDestruction <= 0) {
				return false;
			}
			// The slot comes from the x coordinate alone; y and z play no part.
			Plot plot = Plots.get(Plot.slotAt(pos.method_10263()));
			// && binds tighter than ||, so the last clause refuses a block inside the keep unless
			// the "keep" task is broken. A plot with a null keep is always refused.
			if (plot == null || plot.state() == Plot.State.CLEAR
					|| plot.keep == null || plot.keepAt(pos) && !MissionTasks.broken("keep")) {
				return false; // no live plot, or the keep stands
			}
			class_2680 state = level.method_8320(pos);
			if (state.method_27852(class_2246.field_31037) || state.method_27852(class_2246.field_10499)
					|| state.method_27852(class_2246.field_10369)) {
				return false; // these blocks never break
			}
			// level 2: the cutter may cut anything else;
			// below that only BlockCutter.SOFT.
			return Missions.CONFIG.missionDestruction >= 2 || state.method_26164(BlockCutter.SOFT);
		}
		// Without an active cut nothing breaks, not even by hand.
		return false;
	}

	/** The configured destruction level, clamped to 0..2. */
	public static int missionLevel() {
		// Example: a config of 5 gives 2, and -1 gives 0.
		return Math.max(0, Math.min(2, Missions.CONFIG.missionDestruction));
	}

	/** Interactable inside the mission world. */
	public static boolean usable(class_2680 state) {
		// A block of the class_2323 type counts only while class_2323.method_24796 holds for its
		// state, even if it is in the tag.
		return state.method_26164(USABLE)
				&& !(state.method_26204() instanceof class_2323 && !class_2323.method_24796(state))
				&& !state.method_27852(class_2246.field_10453);
	}

	public static boolean passThrough(class_1937 level, class_2338 pos, class_1657 player) {
		return inMission(level) && !player.method_7325() && !usable(level.method_8320(pos));
	}

	public static class_1269 useBlock(class_1657 player, class_1937 level, class_1268 hand,
											  class_3965 hit) {
		// Outside the mission world, or for a player where method_7325 holds, the event is left to
		// other handlers.
		if (!inMission(level) || player.method_7325()) {
			return class_1269.field_5811;
		}
		class_2680 state = level.method_8320(hit.method_17777());
		if (!usable(state)) {
			return class_1269.field_5814;
		}
		// The block's own use runs only for usable blocks. A result that fails method_23665 is
		// replaced by field_5814.
		class_1269 result = state.method_26174(level, player, hand, hit);
		return result.method_23665() ? result : class_1269.field_5814;
	}

	public static class_1271<class_1799> useItem(class_1657 player, class_1937 level, class_1268 hand) {
		class_1799 stack = player.method_5998(hand);
		return inMission(level) && denied(stack) ? class_1271.method_22431(stack)
				: class_1271.method_22430(class_1799.field_8037);
	}

	/** Items that may not be used inside the mission world. */
	public static boolean denied(class_1799 stack) {
		// The check is by item class, so subclasses are denied too.
		class_1792 item = stack.method_7909();
		return item instanceof class_1755
				|| item instanceof class_1749
				|| item instanceof class_1826
				|| item instanceof class_1841;
	}
}

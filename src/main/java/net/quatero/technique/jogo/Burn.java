package net.quatero.technique.jogo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1900;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks entities set on fire by techniques. While a tracked entity keeps burning it
 * takes an extra {@link VolcanoConfig#burnExtraPerSecond} of {@link Heat#BURN} once per
 * second, credited to the caster when still present; {@link #clear} stops tracking and
 * douses the flame.
 */
public final class Burn {

	/** Extra fire ticks added to every application's length. */
	static final int LEAD = 12;

	private Burn() {
	}

	static final class Entry {
		final class_1309 victim;
		/** Who gets credit for the extra burn damage; null when environmental. */
		@Nullable
		UUID caster;
		int clock;

		Entry(class_1309 victim) {
			this.victim = victim;
		}
	}

	private static final Map<UUID, Entry> BURNING = new HashMap<>();

	/** Lifetime counters for stats. */
	public static int ticks;
	public static int sootDeaths;

	static VolcanoConfig cfg() {
		return JogoModule.CONFIG;
	}

	/**
	 * Sets {@code target} on fire for {@code len} plus {@link #LEAD} ticks, scaled by the
	 * config, and starts tracking it. {@code caster} null = environmental.
	 */
	public static void apply(@Nullable class_1309 caster, class_1309 target, int len) {
		// Nothing is tracked when the length is not positive, when the target fails the first
		// check, or when it is the caster. The canAffect check runs only when there is a caster.
		if (len <= 0 || !target.method_5805() || target == caster) {
			return;
		}
		if (caster != null && !Techniques.canAffect(caster, target, false)) {
			return;
		}
		// For example, len 40 with LEAD 12 and burnFireMul 1.5 asks for round(52 * 1.5) = 78
		// ticks. Tracking starts only if ignite reports the target burning.
		if (!ignite(target, Math.round((len + LEAD) * cfg().burnFireMul))) {
			return;
		}
		// There is one entry per UUID, so reapplying keeps the running clock. A null caster never
		// clears a caster recorded earlier.
		Entry e = BURNING.computeIfAbsent(target.method_5667(), u -> new Entry(target));
		if (caster != null) {
			e.caster = caster.method_5667();
		}
	}

	/**
	 * Engine fire refreshed to at least the wanted ticks (after fire protection).
	 *
	 * @return whether the target is on fire afterwards; false when fire immune
	 */
	static boolean ignite(class_1309 target, int wanted) {
		if (wanted <= 0 || target.method_5753()) {
			return false;
		}
		int ticks = class_1900.method_8238(target, wanted);
		// This only raises the remaining fire time and never shortens a longer burn.
		if (target.method_20802() < ticks) {
			target.method_20803(ticks);
		}
		return target.method_5809();
	}

	/** Remaining burning ticks of a tracked target, else 0. */
	public static int left(class_1309 target) {
		return BURNING.containsKey(target.method_5667()) ? Math.max(0, target.method_20802()) : 0;
	}

	/** Stops tracking the target and extinguishes it. */
	public static void clear(class_1309 target) {
		BURNING.remove(target.method_5667());
		target.method_5646();
	}

	static void tick(MinecraftServer server) {
		if (BURNING.isEmpty()) {
			return;
		}
		float extra = cfg().burnExtraPerSecond;
		List<UUID> done = new ArrayList<>();
		// The loop walks a snapshot, and finished keys are removed afterwards, so changes to
		// BURNING made from inside the loop cannot break the iteration.
		for (Map.Entry<UUID, Entry> me : new ArrayList<>(BURNING.entrySet())) {
			Entry e = me.getValue();
			class_1309 t = e.victim;
			if (t.method_31481() || !t.method_5805() || !t.method_5809()) {
				// Removed, dead or no longer burning: stop tracking.
				done.add(me.getKey());
				continue;
			}
			// The clock only advances while extra is positive. Damage lands on every 20th advanced
			// tick, which is once per second. It is skipped under the checked effect and outside a
			// server world.
			if (extra > 0 && ++e.clock % 20 == 0
					&& !t.method_6059(class_1294.field_5918)
					&& t.method_37908() instanceof class_3218 sw) {
				// Credit goes to the caster only if it is found in this world, is living and
				// passes the check. Otherwise the damage is unattributed.
				class_1297 cause = e.caster == null ? null : sw.method_14190(e.caster);
				ticks++;
				Heat.hurt(cause instanceof class_1309 c && c.method_5805() ? c : null, t, Heat.BURN,
						extra, null, null, false);
			}
		}
		done.forEach(BURNING::remove);
	}

	/** Drops tracking for the given entity UUID. */
	static boolean forget(UUID player) {
		return BURNING.remove(player) != null;
	}

	static void clearAll() {
		BURNING.clear();
	}
}

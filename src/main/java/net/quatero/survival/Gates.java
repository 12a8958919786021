package net.quatero.survival;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.skill.GenericSkills;
import net.quatero.survival.mission.Grade;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

/**
 * Per-move grade gates: the grade each technique move needs, plus the
 * capacity lock (a move's cost must fit the grade's capacity) and the
 * grade bars of authored features.
 */
public final class Gates {
	private Gates() {
	}

	/** Technique id -> move key -> minimum grade (overridable by config). */
	public static final Map<String, Map<String, Integer>> DEFAULT = new LinkedHashMap<>();

	/** Authored features: id#verb -> minimum grade. */
	public static final Map<String, Integer> FEATURES;

	private static void put(String id, Object... km) {
		var m = new LinkedHashMap<String, Integer>();
		for (int i = 0; i < km.length; i += 2) m.put((String) km[i], (Integer) km[i + 1]);
		DEFAULT.put(id, m);
	}
	static {
		// Arguments after the id alternate move key and Integer grade. An odd count throws
		// ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
		put("quatero:limitless",
			"skill_1", 0,  "skill_1+", 4,  "skill_2", 3,  "skill_2+", 3,  "skill_3", 0,  "skill_3+", 4,  "skill_4", 5,  "domain", 5,  "domain+", 6);
		put("quatero:shrine",
			"skill_1", 0, "skill_2", 1, "skill_3", 4, "domain", 5, "domain+", 5, "skill_4", 6);
		put("quatero:ten_shadows",
			"skill_1", 0, "skill_2", 0, "skill_4", 0, "skill_1+", 1, "skill_3", 1, "skill_2+", 2, "skill_3+", 3, "domain", 4, "domain+", 5);
		put("quatero:cursed_spirit_manipulation",
			"skill_1", 0, "skill_1+", 0, "skill_2", 0, "skill_2+", 0, "skill_3", 0, "skill_3+", 0, "domain", 4, "skill_4", 5);
		put("quatero:volcano",
			"skill_1", 0, "skill_1+", 0, "skill_3", 0, "skill_2", 1, "skill_3+", 2, "skill_2+", 3, "domain+", 3, "domain", 5, "skill_4", 5);
		put("quatero:projection",
			"skill_1", 0, "skill_2", 0, "skill_1+", 1, "skill_3", 1, "skill_2+", 2, "skill_3+", 3, "skill_4", 4);
		put("quatero:blood_manipulation",
			"skill_1", 0, "skill_1+", 0, "skill_4", 0, "domain", 0, "domain+", 0, "skill_2", 1, "skill_2+", 1, "skill_3+", 2, "skill_4+", 3, "skill_3", 4);
		put("quatero:tide",
			"skill_1", 0, "skill_3", 0, "skill_1+", 1, "skill_2+", 1, "skill_3+", 3, "skill_2", 4, "skill_4", 4, "domain", 5, "domain+", 5);
		put("quatero:copy",
			"skill_1", 0, "skill_1+", 0, "skill_2", 0, "skill_2+", 1, "skill_3+", 1, "skill_3", 2, "skill_4", 3, "domain", 4, "domain+", 4);
		put("quatero:star_rage",
			"skill_1", 0, "skill_2", 0, "domain", 0, "skill_1+", 1, "skill_3", 1, "domain+", 1, "skill_2+", 3, "skill_4", 4);
		put("quatero:cursed_speech",
			"skill_1", 3, "skill_1+", 3, "skill_2", 4, "skill_3", 4, "skill_2+", 5, "skill_3+", 5, "skill_4", 5);
		put("quatero:transplant",
			"domain", 0, "domain+", 0);  // its other limits are feature-gated (#band, #domain, #slots3)
		put("quatero:idle_transfiguration",
			"skill_1", 0, "skill_2", 0, "skill_1+", 1, "skill_2+", 1, "skill_3", 3, "skill_3+", 3, "skill_4", 4, "domain", 5, "domain+", 6);
		// With no pairs the technique is known but has no move listed, so required() returns 0 for
		// every move.
		put("quatero:idle_death_gamble");
		put("quatero:deadly_sentencing");
		// extra abilities inside a move that unlock with a grade, independent of the move's own gate
		FEATURES = new java.util.LinkedHashMap<>(java.util.Map.of(
			"quatero:blood_manipulation#full", 3,
			"quatero:blood_manipulation#ricochet", 4,
			"quatero:blood_manipulation#choso", 5,
			"quatero:tide#death_swarm", 6));
		FEATURES.put("quatero:transplant#band", 2);
		FEATURES.put("quatero:transplant#domain", 5);
		FEATURES.put("quatero:transplant#slots3", 6);
		FEATURES.put("quatero:idle_transfiguration#shift", 4);
		FEATURES.put("quatero:idle_transfiguration#instant", 6);
		FEATURES.put("quatero:copy#full", 2);
		FEATURES.put("quatero:copy#positive_edge", 2);
		FEATURES.put("quatero:copy#copy", 4);
		FEATURES.put("quatero:copy#domain", 5);
		FEATURES.put("quatero:copy#love", 5);
		FEATURES.put("quatero:copy#allout", 6);
		FEATURES.put("quatero:star_rage#mass3", 2);
		FEATURES.put("quatero:star_rage#ball_charge", 2);
		FEATURES.put("quatero:star_rage#garuda_free", 3);
		FEATURES.put("quatero:star_rage#mass4", 4);
		FEATURES.put("quatero:star_rage#whirl", 4);
		FEATURES.put("quatero:star_rage#reveal", 4);
		FEATURES.put("quatero:star_rage#mass5", 5);
		FEATURES.put("quatero:star_rage#blackhole", 6);
	}

	/** Set by -Dhakari.gateBreak=shift: an alt form without its own entry no
	 *  longer falls back to the base move's grade. */
	static final boolean BREAK_SHIFT = "shift".equals(System.getProperty("quatero.gateBreak"));

	/** The grade line when the subject's grade is below the feature's bar, else null. */
	public static @Nullable class_2561 featureLocked(class_1309 caster, String feature) {
		// A caster who is not a subject gets null here, meaning open. featureGranted denies the
		// same caster. Example: "quatero:copy#copy" has bar 4, so a subject at effective grade 3
		// gets "grade.quatero.short.4".
		Integer g = FEATURES.get(feature);
		if (g == null) return null;
		var sub = subject(caster);
		return sub == null || Grades.eff(sub) >= g ? null : class_2561.method_43471("grade.quatero.short." + g);
	}

	/**
	 * Whether a feature is available: true only for a graded subject whose
	 * grade meets the feature's bar. Unlike {@link #featureLocked}, anyone who
	 * is not a subject is denied.
	 */
	public static boolean featureGranted(class_1309 caster, String featureKey) {
		Integer g = FEATURES.get(featureKey);
		// subject() is only consulted for a registered key, so sub is non-null only when g is, and
		// the unboxing below cannot fail.
		var sub = g == null ? null : subject(caster);
		return sub != null && Grades.eff(sub) >= g;
	}

	/** The grade bar a feature demands, or -1 if the key isn't a registered feature. */
	public static int featureGrade(String featureKey) {
		Integer g = FEATURES.get(featureKey);
		return g == null ? -1 : g;
	}

	private static boolean rule(net.minecraft.server.MinecraftServer s) {
		return s.method_3767().method_8355(SurvivalModule.GRADE_GATES);
	}

	/** The graded survival player casting their own innate technique, or null. */
	@Nullable
	public static Progress subject(class_1309 caster) {
		// Non-players, players failing either mode check, an inactive module, or GRADE_GATES off
		// all return null, which leaves the player ungated.
		if (!(caster instanceof class_3222 player) || player.method_7337() || player.method_7325()
			|| !SurvivalModule.active(player.method_5682()) || !rule(player.method_5682()))
			return null;
		var p = player.getAttached(SurvivalModule.PROGRESS);
		if (!Grades.graded(p)) return null;
		var home = Techniques.home(player);
		// Only the player's home technique matching their recorded innate is gated. Any other
		// technique is not.
		return home != null && home.id().toString().equals(p.innate) ? p : null;
	}

	/** The shared slot+alt key shape: "skill_1", "skill_1+", "domain", ... */
	public static String key(Technique.Slot slot, boolean altForm) {
		return slot.name().toLowerCase(java.util.Locale.ROOT) + (altForm ? "+" : "");
	}

	/** The grade a move requires: its own entry, else (for an alt form, unless
	 *  BREAK_SHIFT) the base move's entry, else 0. */
	public static int required(class_2960 tech, Technique.Slot slot, boolean altForm) {
		Integer g = listedGrade(tech, key(slot, altForm));
		// Example: ten_shadows has no "skill_4+", so it takes "skill_4"'s 0. With BREAK_SHIFT it
		// stays null and becomes 0 below.
		if (g == null && altForm && !BREAK_SHIFT) g = listedGrade(tech, key(slot, false));
		return g == null ? 0 : g;
	}

	/** The move's own entry, the config override first (clamped to -1..6),
	 *  or null when it isn't listed. */
	private static @Nullable Integer listedGrade(class_2960 tech, String k) {
		var id = tech.toString();
		var ov = SurvivalModule.CONFIG.gateOverrides;
		// A present override wins even when DEFAULT lacks the technique.
		if (ov != null && ov.containsKey(id) && ov.get(id) != null
			&& ov.get(id).containsKey(k)) {
			var v = ov.get(id).get(k);
			// A key mapped to null counts as listed at grade 0 rather than falling through to
			// DEFAULT. Clamping turns 9 into 6 and -5 into -1.
			return v == null ? 0 : Math.max(-1, Math.min(6, v));
		}
		var curve = DEFAULT.get(id);
		return curve == null ? null : curve.get(k);
	}

	/** A move is grade-gated iff it has its own entry. */
	public static boolean listed(class_2960 tech, Technique.Slot slot, boolean altForm) {
		return listedGrade(tech, key(slot, altForm)) != null;
	}

	/**
	 * Lowest grade whose capacity covers the move's cost, or -1 when the cost
	 * is free or already fits the given grade. Returns 6 if no grade covers it.
	 */
	public static int capacityLock(Technique t, Technique.Slot slot, int grade) {
		float cost = t.cost(slot);
		// The 0.001 slack keeps a cost equal to a capacity from failing on float rounding.
		if (cost <= 0 || cost <= Grades.capacity(grade) + 0.001f) return -1;
		// For grade 6 or above the loop never runs. Like an uncovered cost, it returns 6.
		for (int g = grade + 1; g <= 6; g++)
			if (cost <= Grades.capacity(g) + 0.001f) return g;
		return 6;
	}

	/** The grade a cast is locked behind, or -1 when it can be attempted.
	 *  The required grade locks first (unless reverse cursed technique opens
	 *  the move); base forms are then also subject to the capacity lock. */
	public static int lockedGrade(class_1309 caster, Technique.Slot slot, boolean altForm) {
		var sub = subject(caster);
		if (sub == null) return -1;
		var t = Techniques.forSlot(caster, slot);
		if (t == null) return -1;
		int eff = Grades.eff(sub);
		int curve = required(t.id(), slot, altForm);
		// Reverse cursed technique only lifts the required-grade lock; the capacity lock below
		// still applies.
		if (curve > eff && !(rctOpens(t.id(), slot) && GenericSkills.hasRct(caster)))
			return curve;
		// Alt forms are never capacity-locked.
		return altForm ? -1 : capacityLock(t, slot, eff);
	}

	/** Reverse cursed technique opens Limitless's skill_2 regardless of its required grade. */
	public static boolean rctOpens(class_2960 t, Technique.Slot slot) {
		return "quatero:limitless".equals(t.toString()) && slot == Technique.Slot.SKILL_2;
	}

	/** The grade line for an attempt, or null when open. */
	public static @Nullable class_2561 locked(class_1309 caster, Technique.Slot slot, boolean altForm) {
		int g = lockedGrade(caster, slot, altForm);
		return g < 0 ? null : class_2561.method_43471("grade.quatero.short." + g);
	}

	/** Tells the player which grade a locked move needs, with a sound. */
	public static void denied(class_1309 caster, Technique.Slot slot, boolean altForm, class_2561 why) {
		if (!(caster instanceof class_3222 player)) return;
		var t = Techniques.forSlot(player, slot);
		int g = lockedGrade(player, slot, altForm);
		if (t == null || g < 0) return;
		// required grade already met: the lock is the capacity one
		var sub = subject(player);
		// seal true means the required grade is already met, so g came from capacityLock.
		boolean seal = sub != null && required(t.id(), slot, altForm) <= Grades.eff(sub);
		player.method_7353(seal
			? class_2561.method_43469("msg.quatero.gate.capacity", moveName(t.id(), slot, altForm), Grade.name(g))
			: class_2561.method_43469("msg.quatero.gate.locked", moveName(t.id(), slot, altForm), Grade.name(g)), true);
		player.method_17356(class_3417.field_15131, class_3419.field_15248, 0.5F, 0.6F);
	}

	/** The move's name; a listed alt form uses the "_alt" key. */
	public static class_2561 moveName(class_2960 t, Technique.Slot slot, boolean altForm) {
		// An alt form without its own entry is shown under the base move's name.
		boolean plus = altForm && listed(t, slot, true);
		return class_2561.method_43471("move.quatero." + t.method_12832() + "." + slot.name().toLowerCase(java.util.Locale.ROOT)
			+ (plus ? "_alt" : ""));
	}

	/**
	 * Moves that open between grades {@code from} and {@code to}: moves with an
	 * entry whose required grade lies in that range and above 0, plus base
	 * moves whose capacity lock clears by {@code to}.
	 */
	public static List<class_2561> opened(Technique t, int from, int to) {
		var out = new ArrayList<class_2561>();
		var listed = DEFAULT.getOrDefault(t.id().toString(), java.util.Map.of());
		for (var slot : Technique.Slot.values())
			for (boolean alt : new boolean[]{false, true}) {
				String k = key(slot, alt);
				// An entry with a null override still counts, matching listedGrade.
				boolean closure = listed.containsKey(k) || hasOverride(t.id(), k);
				int g = required(t.id(), slot, alt);
				// The first clause needs the move's own entry or an override. The second catches
				// base moves whose capacity lock holds at grade from-1 but clears at to. Math.max
				// keeps that grade at 0 when from is 0.
				if ((closure && g >= from && g <= to && g > 0)
					|| (!alt && capacityLock(t, slot, Math.max(0, from - 1)) >= 0 && capacityLock(t, slot, to) < 0 && g <= to))
					out.add(moveName(t.id(), slot, alt));
			}
		return out;
	}

	private static boolean hasOverride(class_2960 t, String k) {
		var ov = SurvivalModule.CONFIG.gateOverrides;
		return ov != null && ov.get(t.toString()) != null && ov.get(t.toString()).containsKey(k);
	}

	/**
	 * Every move still locked for the player, one line each, in slot order.
	 * Alt forms are included only when they have their own entry.
	 */
	public static List<class_2561> stillLocked(class_3222 player) {
		var out = new ArrayList<class_2561>();
		var t = Techniques.of(player);
		if (t == null || subject(player) == null) return out;
		for (var slot : Technique.Slot.values())
			for (boolean alt : new boolean[]{false, true}) {
				// An unlisted alt form shares the base move's gate, so listing it would duplicate
				// the base line.
				if (alt && !listed(t.id(), slot, true)) continue;
				int g = lockedGrade(player, slot, alt);
				if (g < 0) continue;
				out.add(class_2561.method_43469("msg.quatero.gate.line",
					moveName(t.id(), slot, alt), Grade.name(g)));
			}
		return out;
	}

	/** The subject's grade as a spirit grade, or null when there is no subject. */
	public static Spirits.@Nullable Grade spiritGrade(class_1309 caster) {
		var sub = subject(caster);
		if (sub == null) return null;
		return switch (Grades.eff(sub)) {
			case 0 -> Spirits.Grade.G4;
			case 1 -> Spirits.Grade.G3;
			case 2 -> Spirits.Grade.SEMI2;
			case 3 -> Spirits.Grade.G2;
			case 4 -> Spirits.Grade.SEMI1;
			case 5 -> Spirits.Grade.G1;
			// Covers 6 and any effective grade outside 0..5, negative included.
			default -> Spirits.Grade.SPECIAL;
		};
	}
}

package net.quatero.technique.okkotsu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.combat.FbBreak;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_6025;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Cursed Speech ("jugon"). Each skill slot speaks a word (the alt input picks the companion word);
 * the word resolves after a short delay. Words: Stop / Halt, Blast / Crush, Sleep / Return, and Die
 * (the Megaphone, voiced through Rika). Words that reach a higher grade cost a Throat backlash, and a
 * full Throat mutes the caster.
 */
public final class Jugon implements Technique {

	public static final class_2960 ID = Quatero.id("cursed_speech");
	public static final Jugon INSTANCE = new Jugon();
	static final int MEGAPHONE = 10;
	static final int END_AFTER = 8;

	public static int said;
	public static int stopped;
	public static int slept;
	public static int returned;
	public static int killed;
	public static int backlashes;
	public static int mutes;
	public static int lastStopTicks;
	public static float lastBacklash;

	public enum Word { STOP, HALT, BLAST, CRUSH, SLEEP, RETURN, DIE }

	// ---- per-caster state ----
	static final class State {
		@Nullable Word word;
		int t;
		final long[] ready = new long[Word.values().length];   // per-word ready times
	}

	/**
	 * Keyed by entity UUID and shared across all worlds. clear() empties it together with the bind
	 * lists.
	 */
	private static final Map<UUID, State> STATE = new HashMap<>();
	public static final boolean PLAYER_SELECTABLE = false;

	private Jugon() {}

	static CopyConfig cfg() {
		return OkkotsuModule.CONFIG;
	}

	static State state(class_1309 u) {
		return STATE.computeIfAbsent(u.method_5667(), k -> new State());
	}

	static void clearReady(class_1309 u) {
		State s = STATE.get(u.method_5667());
		if (s != null) Arrays.fill(s.ready, 0L);
	}

	@Override
	public void clearCooldowns(class_1309 user) {
		clearReady(user);
	}

	@Override
	public class_2960 id() {
		return ID;
	}

	@Override
	public boolean birthLottery() {
		return false;
	}

	@Override
	public boolean selectable() {
		return FbBreak.on("jugonsel");
	}

	static Word word(Slot slot, boolean alt) {
		return switch (slot) {
			case SKILL_1 -> alt ? Word.HALT : Word.STOP;
			case SKILL_2 -> alt ? Word.CRUSH : Word.BLAST;
			case SKILL_3 -> alt ? Word.RETURN : Word.SLEEP;
			// DOMAIN maps to DIE only so the switch is total. onInput never speaks from the DOMAIN
			// slot.
			case SKILL_4, DOMAIN -> Word.DIE;
		};
	}

	static float cost(Word w) {
		CopyConfig c = cfg();
		return switch (w) {
			case STOP -> c.jugonStopCost;
			case HALT -> c.jugonHaltCost;
			case BLAST -> c.jugonBlastCost;
			case CRUSH -> c.jugonCrushCost;
			case SLEEP -> c.jugonSleepCost;
			case RETURN -> c.jugonReturnCost;
			case DIE -> c.jugonDieCost;
		};
	}

	static int cooldown(Word w) {
		CopyConfig c = cfg();
		return switch (w) {
			case STOP -> c.jugonStopCooldown;
			case HALT -> c.jugonHaltCooldown;
			case BLAST -> c.jugonBlastCooldown;
			case CRUSH -> c.jugonCrushCooldown;
			case SLEEP -> c.jugonSleepCooldown;
			case RETURN -> c.jugonReturnCooldown;
			case DIE -> c.jugonDieCooldown;
		};
	}

	/** The Domain slot shows no cost; other slots show their base word's cost. */
	@Override
	public float cost(Slot slot) {
		return slot == Slot.DOMAIN ? 0f : cost(word(slot, false));
	}

	@Override
	public void onAssigned(class_1309 user) {
		state(user);
	}

	@Override
	public void onRemoved(class_1309 user) {
		STATE.remove(user.method_5667());
	}

	@Override
	public boolean busy(class_1309 user) {
		State st = STATE.get(user.method_5667());
		return st != null && st.word != null;          // mid-"speech"
	}

	@Override
	public void interrupt(class_1309 user) {
		State st = STATE.get(user.method_5667());
		if (st != null) st.word = null;
	}

	@Override
	public int slotView(class_1309 user, Slot slot) {
		if (slot == Slot.DOMAIN) return Technique.view(0, 0);
		State st = state(user);
		Word w = word(slot, user.method_5715());
		// Mute takes priority over the speaking and cooldown views.
		if (CopyTechnique.data(user).mute > 0) return Technique.view(4, 0);
		if (st.word == w) return Technique.view(3, 255);
		long rem = st.ready[w.ordinal()] - now(user);
		if (rem > 0) {
			int max = Math.max(1, cooldown(w));
			// The fill is 255 minus the remaining share, so it rises as the cooldown runs out.
			// Cooldown 100 with 40 ticks left gives 255 - 102 = 153. The max of 1 keeps a zero
			// cooldown from dividing by zero.
			return Technique.view(1, 255 - (int) class_3532.method_15363(rem * 255L / max, 0.0F, 255.0F));
		}
		// overlay when the word can't be paid
		JujutsuData pd = Techniques.data(user);
		return Technique.view(pd != null && pd.ce < cost(w) ? 5 : 0, 0);
	}

	static long now(class_1297 u) {
		// Without a server the clock reads 0, so cooldowns are measured from 0.
		return u.method_5682() == null ? 0L : u.method_5682().method_3780();
	}

	@Override
	public void onInput(class_1309 user, Slot slot, boolean down, boolean alt) {
		if (!down || slot == Slot.DOMAIN) return;
		State st = state(user);
		// Only one word can be spoken at a time. Input during a speech is dropped without a deny
		// message.
		if (st.word != null) return;
		if (CopyTechnique.data(user).mute > 0) {
			CopyTechnique.deny(user, "copy_mute");
			return;
		}
		Word w = word(slot, alt);
		if (now(user) < st.ready[w.ordinal()]) {
			CopyTechnique.deny(user, "wait");
			return;
		}
		JujutsuData jd = Techniques.data(user);
		if (jd == null || !jd.tryPay(cost(w))) {
			CopyTechnique.deny(user, "ce");
			return;
		}
		st.word = w;
		st.t = 0;
		// The ready time is set only after the cost is paid, so a denied word starts no cooldown.
		// It is counted in server ticks, the same clock that now() reads.
		st.ready[w.ordinal()] = now(user) + cooldown(w);       // set after the charge
		// Phase 0 announces the word with no targets. Phase 1 follows when it resolves.
		Net(user, w, 0, List.of());
		if (!CopyBreak.on("vis")) Net.anim(user, "copy:speech");
		user.method_37908().method_43128(null, user.method_23317(), user.method_23318(), user.method_23321(),
				CopySounds.JUGON_SEAL, class_3419.field_15248, 1.0f, 1.0f);
		if (w == Word.DIE) {
			RikaEntity rika = CopyTechnique.rika(user);
			if (rika != null) rika.megaphone();     // Rika voices the Megaphone
		}
		if (user instanceof class_3222 sp) Techniques.sync(sp);
	}

	@Override
	public void tick(class_1309 user, JujutsuData td) {
		State st = STATE.get(user.method_5667());
		if (st == null || st.word == null) return;
		st.t++;
		// DIE resolves after the Megaphone delay; other words after the configured delay.
		int at = st.word == Word.DIE ? MEGAPHONE : cfg().jugonWord;
		// The word fires only when t equals the delay exactly. A configured delay below 1 is never
		// reached, so nothing is said, but the speech still ends after END_AFTER.
		if (st.t == at) say(user, st.word);
		// The caster stays busy for END_AFTER ticks after the word. For DIE it is said at tick 10
		// and cleared at tick 18.
		if (st.t >= at + END_AFTER) {
			st.word = null;
			if (user instanceof class_3222 sp) Techniques.sync(sp);
		}
	}

	// ---- resolution ----

	/** Grade used to rank a cast: bosses read as {@link Spirits.Grade#SPECIAL}; anything without a grade
	 * falls back to {@code playerDefault}. */
	static Spirits.Grade grade(class_1309 u, Spirits.Grade playerDefault) {
		if (u.method_5864().method_20210(JujutsuTags.BOSSES)
				|| u.method_5864().method_20210(JujutsuTags.BOSS_BAR)) return Spirits.Grade.SPECIAL;
		Spirits.Grade g = Spirits.gradeOf(u, null);
		return g != null ? g : playerDefault;
	}

	/** [halt-multiplier, retaliation-multiplier, grade-jump] for {@code caster} casting at {@code target},
	 * from the target's grade relative to the caster's. */
	static float[] rank(class_1309 caster, class_1309 target) {
		Spirits.Grade g1 = grade(caster, Spirits.Grade.G1);
		// An ungraded player ranks as G1, and any other ungraded target as FLY.
		Spirits.Grade g2 = grade(target, target instanceof class_1657 ? Spirits.Grade.G1 : Spirits.Grade.FLY);
		// A SPECIAL target against a lesser caster, or any boss: weak hold, heavy backlash, a throat jump.
		if ((g2 == Spirits.Grade.SPECIAL && g1 != Spirits.Grade.SPECIAL)
				|| target.method_5864().method_20210(JujutsuTags.BOSSES))
			return new float[] { 0.2f, 2f, 1f };
		// Ranking compares Spirits.Grade declaration order, so reordering that enum changes every
		// result below.
		int d = g2.ordinal() - g1.ordinal();
		if (d < 0) return new float[] { 1f, 0f, 0f };          // a lesser target: full word, no backlash
		if (d == 0) return new float[] { 0.8f, 0.5f, 0f };
		return new float[] { 0.5f, 1f, 0f };
	}

	/** The severity a word carries, scaling the backlash it builds. */
	static float weight(Word w) {
		return switch (w) {
			case STOP, HALT -> 1f;
			case BLAST, CRUSH, SLEEP -> 2f;
			case RETURN, DIE -> 3f;
		};
	}

	/** Whether the target is guarding in Combat or blocking. */
	static boolean guarded(class_1309 u) {
		Combat.State c = Combat.peek(u); // read-only: peek, never allocates a State
		return (c != null && c.guarding)
			|| u.method_6039();
	}

	static void say(class_1309 user, Word w) {
		said++;
		CopyConfig c = cfg();
		// These are entity network ids, not UUIDs.
		List<Integer> targets = new ArrayList<>();
		float pressure = 0f;
		int grounds = 0;     // grade jumps that fill the throat
		class_243 eye = user.method_33571();
		class_243 look = user.method_5720();
		user.method_37908().method_43128(null, user.method_23317(), user.method_23318(), user.method_23321(),
				w == Word.DIE ? CopySounds.JUGON_MEGAPHONE : CopySounds.JUGON_WORD, class_3419.field_15248,
				w == Word.DIE ? 3f : 1.6f, 1.0f);
		switch (w) {
			case STOP -> {
				for (class_1309 e : cone(user, 12, 25, true)) {
					float[] r = rank(user, e);
					// Stop ticks 40 at rank 0.8 on a guarding target give 40 * 0.8 * 0.5 = 16, and
					// never less than 1.
					int ticks = Math.max(1, Math.round(c.jugonStopTicks * r[0] * (guarded(e) ? 0.5F : 1F)));
					bind(e, ticks, false);
					lastStopTicks = ticks;
					stopped++;
					targets.add(e.method_5628());
					pressure += r[1] * weight(w);
					// r[2] is only ever 0 or 1, so the cast loses nothing.
					grounds += (int) r[2];
				}
			}
			case HALT -> {
				for (class_1297 p : user.method_37908().method_8333(user, user.method_5829().method_1014(6),
						x -> x instanceof class_1676)) {
					// Each halted projectile is held for 20 ticks. tickBound clears the flag set
					// below when the hold runs out.
					HALTED.add(new Halt(p, 20));
					p.method_18799(class_243.field_1353);
					p.method_5875(true);
					targets.add(p.method_5628());
				}
				for (class_1309 e : user.method_37908().method_8390(class_1309.class,
						user.method_5829().method_1014(6), x -> x != user && x.method_5805())) {
					if (!Techniques.canAffect(user, e, true) || e instanceof RikaEntity) continue;
					float[] r = rank(user, e);
					e.method_6092(new class_1293(class_1294.field_5909,
							Math.max(2, Math.round(10 * r[0])), 9, false, false));
					targets.add(e.method_5628());
					// Halt builds half the usual backlash for each living target.
					pressure += r[1] * weight(w) * 0.5f;
				}
			}
			case BLAST, CRUSH -> {
				class_1309 t = CopyTechnique.target(user, w == Word.BLAST ? 10 : 8);
				if (t != null) {
					float[] r = rank(user, t);
					float dmg = w == Word.BLAST ? c.jugonBlast
							: c.jugonCrush * (Reverse.isCurse(t) ? 1.5f : 1f);
					// The guard is read before the hit, so the damage cannot change whether Blast
					// binds.
					boolean wasGuarded = guarded(t);
					CopyDamage.hurt(user, t, w == Word.BLAST ? CopyDamage.JUGON_BLAST : CopyDamage.JUGON_CRUSH,
							dmg, null, eye, false, w == Word.BLAST ? 4f : 0.2f, w == Word.BLAST ? 0.4f : -0.6f, 9);
					if (w == Word.BLAST && !wasGuarded)
						bind(t, Math.max(1, Math.round(10 * r[0])), false);   // a braced body is only knocked back
					targets.add(t.method_5628());
					pressure += r[1] * weight(w);
					grounds += (int) r[2];
				}
			}
			case SLEEP -> {
				// Bosses are immune; players sleep for a fixed base and also get the darkness effect.
				class_1309 t = CopyTechnique.target(user, 10);
				boolean scripted = t != null && (t.method_5864().method_20210(JujutsuTags.BOSSES)
						|| t.method_5864().method_20210(JujutsuTags.BOSS_BAR));
				if (t != null && !scripted) {
					float[] r = rank(user, t);
					// Players sleep from a fixed base of 30 instead of the config value. The
					// result can round to 0; the bind then still lasts 1 tick, and darkness lasts
					// ticks + 10.
					int ticks = Math.round((t instanceof class_1657 ? 30 : c.jugonSleepTicks)
							* r[0] * (guarded(t) ? 0.5F : 1F));
					bind(t, Math.max(1, ticks), true);
					if (t instanceof class_1657)
						t.method_6092(new class_1293(class_1294.field_38092, ticks + 10, 0, false, false));
					slept++;
					targets.add(t.method_5628());
					pressure += r[1] * weight(w);
					grounds += (int) r[2];
				}
			}
			case RETURN -> {
				// Sends an owned target back to its owner. Mahoraga, or a target too far above the
				// caster, refuses the word and the caster takes a flat backlash instead.
				class_1309 t = CopyTechnique.target(user, 12);
				// Tamed mobs report their owner directly, and anything else asks Spirits. A target
				// the caster owns is left alone.
				UUID owner = t == null ? null
						: t instanceof class_6025 tr ? tr.method_6139() : Spirits.ownerOf(t);
				if (t != null && owner != null && !owner.equals(user.method_5667())) {
					boolean divine = class_7923.field_41177.method_10221(t.method_5864())
							.method_12832().contains("mahoraga");
					float[] r = rank(user, t);
					// r[0] is below 0.5 only in the 0.2 case, a SPECIAL target against a lesser
					// caster or a boss. The flat 4 replaces the rank backlash and adds no grade
					// jump.
					if (divine || r[0] < 0.5f) {
						pressure += 4f;
					} else {
						// The owner is looked up by UUID in the caster's world. If it is missing
						// or in another world, the target is not moved but is still staggered.
						class_1297 o = ((class_3218) user.method_37908()).method_14190(owner);
						if (o != null && o.method_37908() == t.method_37908()) t.method_5859(o.method_23317() + 1, o.method_23318(), o.method_23321() + 1);
						Combat.stagger(t, 40);
						returned++;
						pressure += r[1] * weight(w);
					}
					targets.add(t.method_5628());
				}
			}
			case DIE -> {
				// Weak non-player, non-boss targets (low max HP, or low-grade curses) die outright;
				// everything else takes the word's damage and a short bind.
				RikaEntity rika = CopyTechnique.rika(user);
				class_243 vox = rika != null ? rika.method_19538().method_1031(0, rika.method_17682() * 0.55, 0) : eye;
				for (class_1309 e : cone(user, 20, 90, false)) {
					boolean doomed = !(e instanceof class_1657)
							&& !e.method_5864().method_20210(JujutsuTags.BOSSES)
							&& !e.method_5864().method_20210(JujutsuTags.BOSS_BAR)
							&& (e.method_6063() <= c.jugonDieWeakHp
									|| (Reverse.isCurse(e) && grade(e, Spirits.Grade.FLY).ordinal()
											<= Spirits.Grade.G3.ordinal()));
					if (doomed && !CopyBreak.on("die")) {
						// reset invulnerability ticks so the killing hit always lands
						e.field_6008 = 0;
						e.method_5643(CopyDamage.source(user.method_37908(), CopyDamage.JUGON_DIE, null, user, vox),
								Math.max(e.method_6063() * 4f, 100f));
						killed++;
					} else {
						float[] r = rank(user, e);
						CopyDamage.hurt(user, e, CopyDamage.JUGON_DIE, c.jugonDie, null, vox, true, 1.2f, 0.2f, 9);
						if (!guarded(e)) bind(e, Math.max(1, Math.round(10 * r[0])), false);
						// Each target that is not doomed adds 0.5 + r[1], and the total for the
						// cone stops at 6. Doomed kills add nothing.
						pressure = Math.min(6f, pressure + 0.5f + r[1]);   // capped backlash for the whole cone
						grounds += (int) r[2];
					}
					targets.add(e.method_5628());
				}
			}
		}
		Net(user, w, 1, targets);
		// The backlash grows with the throat already built up; grade jumps fill the throat and can mute.
		CopyData cd = CopyTechnique.data(user);
		if (pressure > 0f) {
			// The backlash compounds 1.5x per throat level. Pressure 2, multiplier 1 and throat 2
			// give 2 * 2.25 = 4.5.
			float bl = pressure * c.jugonBacklashMul * (float) Math.pow(1.5, cd.throat);
			lastBacklash = bl;
			backlashes++;
			user.method_5643(CopyDamage.source(user.method_37908(), CopyDamage.THROAT, null, null, null), bl);
			if (!CopyBreak.on("vis")) Net.anim(user, "copy:throat");
			user.method_37908().method_43128(null, user.method_23317(), user.method_23318(), user.method_23321(),
					CopySounds.JUGON_THROAT, class_3419.field_15248, 0.8f, 1.0f);
		}
		if (grounds > 0) {
			// The throat is clamped to throatMax, and any jump restarts its healing.
			cd.throat = Math.min(c.throatMax, cd.throat + grounds);
			cd.throatHeal = 0;
			if (cd.throat >= c.throatMax) {
				cd.mute = c.throatMuteTicks;
				mutes++;
				if (user instanceof class_3222 sp) sp.method_7353(class_2561.method_43471("message.quatero.copy.mute"), true);
			}
		}
	}

	static void Net(class_1309 user, Word w, int phase, List<Integer> targets) {
		class_243 look = user.method_5720();
		CopyNet.fx(user, CopyNet.FX_SPEECH, b -> {
			b.writeByte(w.ordinal());
			b.writeByte(phase);
			CopyNet.dir(b, look);   // the caster's look direction
			// Write order is word, phase, look direction, target count, then ids. The reader must
			// consume them in this same order.
			b.method_10804(targets.size());
			for (int id : targets) b.method_10804(id);
		});
	}

	/** Living targets the caster may affect within {@code range}, inside a cone of {@code half}° around
	 * the look direction; with {@code sight}, only those the caster can see. Rika is never included. */
	static List<class_1309> cone(class_1309 user, double range, double half, boolean sight) {
		List<class_1309> out = new ArrayList<>();
		class_243 eye = user.method_33571();
		class_243 look = user.method_5720();
		// half is the half-angle. 25° gives a dot floor near 0.906, and 90° admits the whole front
		// hemisphere.
		double dot = Math.cos(Math.toRadians(half));
		// The box is only a coarse filter. The exact distance is measured from the eye to the
		// center of the target's box.
		for (class_1309 e : user.method_37908().method_8390(class_1309.class,
				user.method_5829().method_1014(range), x -> x != user && x.method_5805())) {
			if (e instanceof RikaEntity) continue;
			if (!Techniques.canAffect(user, e, true)) continue;
			class_243 to = e.method_5829().method_1005().method_1020(eye);
			if (to.method_1033() > range || to.method_1029().method_1026(look) < dot) continue;
			if (sight && !user.method_6057(e)) continue;
			out.add(e);
		}
		return out;
	}

	// ---- bound targets (held still) + frozen projectiles ----
	record Bound(class_1309 e, int[] left, boolean sleep, float hpAt) {}

	private static final List<Bound> BOUND = new ArrayList<>();

	private record Halt(class_1297 p, int left) {}

	private static final List<Halt> HALTED = new ArrayList<>();

	static void bind(class_1309 e, int ticks, boolean sleep) {
		if (CopyBreak.on("jugon")) return; // DEBUG: jugon → targets are entirely unaffected
		// Binding again replaces the earlier bind instead of stacking, and resets its timer.
		BOUND.removeIf(b -> b.e() == e);
		// The int[] holds the countdown because record fields cannot be reassigned. hpAt is the
		// health used to detect waking.
		BOUND.add(new Bound(e, new int[] { ticks }, sleep, e.method_6032()));
		Combat.stagger(e, ticks);
		if (e instanceof class_1308 m) m.method_5942().method_6340();   // stop the current path
	}

	public static boolean bound(class_1309 e) {
		for (Bound b : BOUND) if (b.e() == e) return true;
		return false;
	}

	static void tickBound(MinecraftServer server) {
		if (!BOUND.isEmpty()) {
			Iterator<Bound> it = BOUND.iterator();
			while (it.hasNext()) {
				Bound b = it.next();
				class_1309 e = b.e();
				b.left()[0]--;
				// The 0.01 margin keeps float noise in health from waking a sleeper.
				boolean woke = b.sleep() && e.method_6032() < b.hpAt() - 0.01f;   // harmed → awake
				if (!e.method_5805() || b.left()[0] <= 0 || woke) {
					if (woke) {
						Combat.State st = Combat.peek(e);   // read-only: unbinding must not allocate
						if (st != null) st.stagger = 0;
					}
					it.remove();
				} else {
					// Only downward vertical speed is kept, so a bound target can fall but cannot
					// walk or jump.
					e.method_18800(0, Math.min(0, e.method_18798().field_1351), 0);  // keep falling, no walking
					e.field_6037 = true;
					if (e instanceof class_1308 m) m.method_5942().method_6340();
				}
			}
		}
		if (!HALTED.isEmpty()) {
			// Halt is immutable, so each tick rebuilds the list with one tick less.
			List<Halt> next = new ArrayList<>();
			for (Halt h : HALTED) {
				// A removed projectile is dropped without its flag being restored.
				if (h.p().method_31481()) continue;
				if (h.left() <= 1) {
					h.p().method_5875(false);
				} else {
					h.p().method_18799(class_243.field_1353);
					h.p().field_6037 = true;
					next.add(new Halt(h.p(), h.left() - 1));
				}
			}
			HALTED.clear();
			HALTED.addAll(next);
		}
	}

	static void clear() {
		BOUND.clear();
		HALTED.clear();
		STATE.clear();
	}

	/** Test seam: speak a word for {@code user} immediately. */
	public static void sayForTest(class_1309 user, Word w) {
		say(user, w);
	}

}

package net.quatero.technique.gojo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Six Eyes presentation: the blindfold/eye state broadcast to watchers of a Gojo user,
 * and the periodic sight list sent to players.
 *
 * The veil and eye level travel packed in one key: veil in the low four bits, eye level
 * above them. Only changes are broadcast.
 */
final class Sight {
	private Sight() {}

	static GojoConfig cfg() { return GojoModule.CONFIG; }

	/** Ticks the last non-zero raw veil is kept after the raw state drops to zero. */
	static final int HOLD = 40;

	/** Most entities sent in one sight list; the nearest are kept. */
	static final int MAX_LIST = 32;

	/** Wire veil id: 3 when no prop is drawn, otherwise the raw state, falling back to the
	 *  held one until {@code until} passes. */
	static int veilState(int raw, int held, long until, long now, boolean prop) {
		// Without the prop the veil is always 3, whatever the raw state.
		if (!prop) return 3;
		if (raw != 0) return raw;
		return now < until ? held : 0;
	}

	/** NPCs always draw the blindfold prop; players only when the config enables it. */
	static boolean drawsProp(boolean npc, boolean cfgBlindfold) {
		return npc || cfgBlindfold;
	}

	/** A held-down NPC veil forces state 2. */
	static int npcRaw(int raw, boolean heldDown) {
		return heldDown ? 2 : raw;
	}

	/** Eye widening level: the widest of the active effects. */
	static int eyeLevel(boolean purple, boolean chanting, boolean voidOpen, boolean flash, boolean maxBlue) {
		int e = 0;
		// Purple gives 8, or 10 while chanting; Flash's 12 is the top level.
		if (purple) e = Math.max(e, chanting ? 10 : 8);
		if (voidOpen) e = Math.max(e, 10);
		if (flash) e = Math.max(e, 12);
		if (maxBlue) e = Math.max(e, 5);
		return e;
	}

	/** Whether {@code e} is another living, non-spectator entity that has a technique. */
	static boolean sees(class_1309 self, class_1309 e) {
		if (e == self || !e.method_5805() || e.method_7325()) return false;
		JujutsuData data = Techniques.data(e);
		return data != null && data.technique != null;
	}

	/** Wire kind id: 1 player, 2 jujutsu NPC, 0 anything else. */
	static int kind(class_1309 e) {
		return e instanceof class_3222 ? 1 : e instanceof JujutsuNpc ? 2 : 0;
	}

	/** Per-tick update: the blindfold state, plus a sight scan every 10 ticks for players. */
	static void tick(class_1309 subject, GojoTechnique.State state) {
		blindfold(subject, state);
		if (!(subject instanceof class_3222 sp)) return;
		// Keyed on the player's age, so scans fall on every tenth tick of it.
		if (sp.field_6012 % 10 != 0) return;
		scan(sp, state);
	}

	/** Recomputes the veil and eye level and broadcasts them when they change. */
	private static void blindfold(class_1309 subject, GojoTechnique.State state) {
		long now = GojoTechnique.now(subject);
		GojoTechnique.Cast cast = state.cast;
		VoidDomain dom = VoidDomain.owned(subject.method_5667());

		// Raw veil from the current cast: 1 for Purple, 2 for Void, Flash or an open domain.
		boolean flash = cast == GojoTechnique.Cast.FLASH;
		int rawVeil = cast == GojoTechnique.Cast.PURPLE ? 1
			: (cast == GojoTechnique.Cast.VOID || flash || dom != null ? 2 : 0);
		GojoEntity ge = subject instanceof GojoEntity g ? g : null;
		boolean held = ge != null && ge.veilHeldDown();
		boolean armed = ge != null && ge.presigning();
		if (armed) ge.presignVeilAt = now;
		// A held or presigning NPC forces raw 2, which also refreshes the hold.
		int raw = npcRaw(rawVeil, held || armed);
		// Each non-zero raw veil refreshes the held value and keeps it for HOLD ticks, so a veil
		// seen at tick 100 still shows until tick 140.
		if (raw != 0) { state.veilHeld = raw; state.veilUntil = now + HOLD; }
		int npcVeil = veilState(raw, state.veilHeld, state.veilUntil, now, drawsProp(ge != null, cfg().gojoBlindfold));
		int level = eyeLevel(cast == GojoTechnique.Cast.PURPLE, state.lines > 0,
			cast == GojoTechnique.Cast.VOID || dom != null, flash, cast == GojoTechnique.Cast.MAX_BLUE || GojoTechnique.maxBlueLive(state));
		// A held or presigning NPC keeps its eyes at least at level 3.
		int eyes = !held && !armed ? level : Math.max(level, 3);
		// The veil takes the low four bits and the eyes the rest: veil 2 with eyes 10 packs to 2 |
		// 160 = 162.
		int mask = npcVeil | (eyes << 4);
		if (mask == state.veilKey) return;
		state.veilKey = mask;
		blindSent++;
		GojoNet.fx(subject, GojoNet.FX_BLINDFOLD, buf -> { buf.writeByte(npcVeil); buf.writeByte(eyes); });
	}

	/** Resets the veil state to "no prop" and tells watchers. */
	static void dropped(class_1309 subject) {
		GojoTechnique.State st = GojoTechnique.peek(subject);
		// Key 3 is veil 3 with eyes 0, matching the packet below.
		if (st != null) st.veilKey = 3;
		blindSent++;
		if (subject.method_37908() instanceof class_3218) {
			GojoNet.fx(subject, GojoNet.FX_BLINDFOLD, buf -> { buf.writeByte(3); buf.writeByte(0); });
		}
	}

	/** Sends the current veil state to a player who starts tracking the entity. */
	static void onTrack(class_1297 tracked, class_3222 viewer) {
		if (!(tracked instanceof class_1309 self)) return;
		GojoTechnique.State st = GojoTechnique.peek(self);
		int v = st != null ? st.veilKey : -1;
		// A negative key means there is no state yet to send.
		if (v < 0) return;
		int id = self.method_5628();
		int veil = v & 0xf, eyes = v >> 4;
		GojoNet.fxTo(List.of(viewer), GojoNet.FX_BLINDFOLD, id,
			buf -> { buf.writeByte(veil); buf.writeByte(eyes); });
	}

	/** Entities within {@code r} that the subject sees, capped to the nearest {@link #MAX_LIST}. */
	static List<class_1309> visible(class_1309 subject, double r) {
		// A non-positive range gives an empty list.
		if (r <= 0 || !(subject.method_37908() instanceof class_3218 w)) return List.of();
		List<class_1309> list = new ArrayList<>(w.method_8390(class_1309.class,
			subject.method_5829().method_1014(r),
			e -> sees(subject, e) && e.method_5858(subject) <= r * r));
		// Sorting happens only when the list is over the cap.
		if (list.size() > MAX_LIST) {
			list.sort(Comparator.comparingDouble(e -> e.method_5858(subject)));
			list = new ArrayList<>(list.subList(0, MAX_LIST));
		}
		return list;
	}

	/** Sends the sight list while the sight feature is open, and once more when it empties. */
	private static void scan(class_3222 player, GojoTechnique.State state) {
		List<class_1309> seen = Techniques.featureOpen(player, "quatero:limitless#sight")
			? visible(player, cfg().sixEyesRange) : List.of();
		// After a non-empty list, one empty list is sent so the player's list clears; after that
		// nothing goes out until entities are seen again.
		if (seen.isEmpty() && state.sightCount == 0) return;
		sendSight(player, state, seen);
	}
	/** Sends one sight list to the player: entity ids and their kinds. */
	private static void sendSight(class_3222 player, GojoTechnique.State state, List<class_1309> seen) {
		state.sightCount = seen.size(); sightSent++;
		lastSightCount = seen.size();
		GojoNet.fxTo(List.of(player), GojoNet.FX_SIGHT, player.method_5628(), buf -> {
			buf.method_10804(seen.size());
			for (class_1309 e : seen) { buf.method_10804(e.method_5628()); buf.writeByte(kind(e)); }
		});
	}

	/** The last broadcast veil and eye level of one subject, or null if none. */
	@Nullable
	public static int[] lastVeil(class_1309 subject) {
		GojoTechnique.State st = GojoTechnique.peek(subject);
		return st != null && st.veilKey >= 0 ? new int[] { st.veilKey & 0xf, st.veilKey >> 4 } : null;
	}

	/** Sight lists sent, and the size of the last one. */
	public static int sightSent; public static int lastSightCount;

	/** Veil updates broadcast. */
	public static int blindSent;

	static final int NPC_PHASE2_EYES = 3;

}

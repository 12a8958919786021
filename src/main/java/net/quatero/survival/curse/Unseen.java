package net.quatero.survival.curse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.Quatero;
import net.quatero.combat.FbBreak;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.Progress;
import net.quatero.survival.SurvivalModule;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2378;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4081;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Unawakened survival players and curses can't damage each other, nearby curses drop them as a target, and they feel close curses through status effects. The {@link FbBreak} toggle {@code "unseen"} turns all of it off. */
public final class Unseen {
	private Unseen() {}

	/** packet telling the client whether its player is unawakened */
	public static final class_2960 SYNC = Quatero.id("sv_unseen");
	/** curse-sense range in blocks */
	public static final double RANGE = 8;
	/** curse-sense effect duration in ticks; refreshed every 10 ticks */
	public static final int DURATION = 50;
	/** command tag marking that the curse-sense message was shown */
	public static final String TOLD = "quatero.curse_sense";

	/** marker effect for a sensed curse; the amplifier is its tier */
	public static final class_1291 PRESENCE = new Presence();

	static final class Presence extends class_1291 {
		Presence() { super(class_4081.field_18272, 0x3a1e4a); }
	}

	public static void init() {
		class_2378.method_10230(class_7923.field_41174, Quatero.id("curse_presence"), PRESENCE);
		ServerLivingEntityEvents.ALLOW_DAMAGE.register(Unseen::allowDamage);
		// Curse sense runs every 10 ticks. Each run refreshes its 50-tick effects, so they stay on
		// for up to 50 ticks after the last curse leaves range.
		ServerTickEvents.END_SERVER_TICK.register(s -> { if (s.method_3780() % 10 == 0) tick(s); });
		// Clearing the sent flag on join and disconnect makes the next sync resend it to a
		// rejoining player.
		ServerPlayConnectionEvents.JOIN.register((h, s, server) -> SENT.remove(h.field_14140.method_5667()));
		ServerPlayConnectionEvents.DISCONNECT.register((h, server) -> SENT.remove(h.field_14140.method_5667()));
	}

	/** feature toggle */
	static boolean off() { return FbBreak.on("unseen"); }

	/** a curse-tagged entity or a spirit */
	public static boolean isCurse(@Nullable class_1297 e) {
		return e != null && (e.method_5864().method_20210(Curses.CURSES) || Spirits.of(e) != null);
	}

	/** a survival player in an active survival run who hasn't awakened and has no technique */
	public static boolean unawakened(@Nullable class_1297 e) {
		// Creative and spectator players are never unawakened, and no one is while survival is
		// inactive on the server.
		if (!(e instanceof class_3222 sp) || sp.method_7337() || sp.method_7325()
				|| !SurvivalModule.active(sp.method_5682())) return false;
		Progress p = sp.getAttached(SurvivalModule.PROGRESS);
		// A player with no attached progress counts as awakened.
		return p != null && p.roll() && !p.awakened && Techniques.of(sp) == null;
	}

	/** whether {@code curse} is kept away from {@code target} because the target is unawakened */
	public static boolean blocks(@Nullable class_1297 curse, @Nullable class_1297 target) {
		return target instanceof class_3222 && !off()
				&& unawakened(target) && isCurse(curse);
	}

	/** ALLOW_DAMAGE hook: no damage between curses and unawakened players, in either direction */
	static boolean allowDamage(class_1309 victim, class_1282 src, float amount) {
		if (off()) return true;
		class_1297 source = src.method_5526(), attacker = src.method_5529();
		// Both the direct source and the responsible attacker are checked, so hits passed through
		// projectiles or owned entities are blocked as well.
		if (isCurse(victim) && (unawakened(source) || unawakened(attacker))) return false;
		if (victim instanceof class_3222 && (isCurse(source) || isCurse(attacker)) && unawakened(victim))
			return false;
		return true;
	}

	/* ── Curse Sense ── */

	/** tier 0-2 for a grade: special is 2, grades from SEMI2 on are 1, the rest 0 */
	public static int tier(Spirits.Grade g) {
		// This compares ordinals, so reordering Spirits.Grade changes which grades count as tier
		// 1.
		return g == Spirits.Grade.SPECIAL ? 2 : g.ordinal() >= Spirits.Grade.SEMI2.ordinal() ? 1 : 0;
	}

	/** a spirit by its grade, otherwise 2 for boss-tagged types and 0 for the rest */
	public static int tier(class_1297 curse) {
		var kind = Spirits.of(curse);
		if (kind != null) return tier(kind.grade());
		return curse.method_5864().method_20210(JujutsuTags.BOSSES) || curse.method_5864().method_20210(JujutsuTags.BOSS_BAR) ? 2 : 0;
	}

	/** every 10 ticks: sync each player's flag and run curse sense for the unawakened */
	public static void tick(MinecraftServer s) {
		for (var sp : s.method_3760().method_14571()) {
			// While the feature is off, the flag is false, so players who had it on are sent
			// false.
			boolean u = !off() && unawakened(sp);
			sync(sp, u);
			if (u) sense(sp);
		}
	}

	static void sync(class_3222 sp, boolean on) {
		Boolean prev = SENT.put(sp.method_5667(), on);
		// A player with no recorded flag gets a packet only when the flag is true, so the client
		// must assume false until told otherwise. After that, a packet goes out only when the flag
		// changes.
		if (prev == null ? !on : prev == on) return;
		class_2540 buf = PacketByteBufs.create();
		buf.writeBoolean(on);
		ServerPlayNetworking.send(sp, SYNC, buf);
	}

	/** last flag sent to {@code sp} */
	@Nullable public static Boolean sent(class_3222 sp) { return SENT.get(sp.method_5667()); }
	private static final Map<UUID, Boolean> SENT = new HashMap<>();

	/** makes nearby curses drop {@code sp} as target and applies effects for the strongest curse within {@link #RANGE}; the message under {@link #TOLD} is shown once. @return a curse was in range */
	public static boolean sense(class_3222 sp) {
		int near = -1;
		// The search box reaches 24 blocks each way. Every curse in it drops the player as target,
		// but only those within 8 blocks count toward the tier.
		for (var e : sp.method_51469().method_8390(class_1309.class,
				sp.method_5829().method_1014(24), t -> t.method_5805() && isCurse(t))) {
			if (e instanceof class_1308 m && m.method_5968() == sp) m.method_5980(null); // curses don't keep an unawakened target
			// 8 * 8 is RANGE squared written out; RANGE itself is not read here.
			if (e.method_5858(sp) > 8 * 8) continue;
			near = Math.max(near, tier(e));
		}
		// With no curse within 8 blocks, nothing is reapplied and the effects already on run out.
		if (near < 0) return false;
		// The PRESENCE amplifier carries the tier. Tier 0 adds one effect, tier 1 a second and
		// tier 2 a third, all at amplifier 0 with no particles.
		sp.method_6092(new class_1293(PRESENCE, DURATION, near, true, false, true));
		sp.method_6092(new class_1293(class_1294.field_5911, DURATION, 0, true, false, false));
		if (near >= 1) sp.method_6092(new class_1293(class_1294.field_5909, DURATION, 0, true, false, false));
		if (near >= 2) sp.method_6092(new class_1293(class_1294.field_5901, DURATION, 0, true, false, false));
		if (sp.method_5780(TOLD)) sp.method_7353(class_2561.method_43471("msg.quatero.sv.curse_sense"), true); // only when the tag is newly added
		return true;
	}
}

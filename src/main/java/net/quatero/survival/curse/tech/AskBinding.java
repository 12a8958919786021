package net.quatero.survival.curse.tech;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.jujutsu.Spirits;
import net.quatero.survival.boss.BossCards;
import net.quatero.survival.curse.CurseNet;
import net.quatero.survival.curse.Curses;
import net.minecraft.class_1271;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_4081;
import net.minecraft.class_4537;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** The Kuchisake's binding: a player is bound to one Kuchisake for a while, and a bound player who attacks her is punished with a slit mouth, which keeps them from eating. */
public final class AskBinding {
	private AskBinding() {}

	/** the slit-mouth effect: no eating while it lasts */
	public static final class_1291 SLIT_MOUTH = new SlitMouth();
	/** damage type of the punishing slit */
	public static final class_5321<class_8110> SLIT = class_5321.method_29179(class_7924.field_42534, Quatero.id("kuchisake_slit"));
	/** bind card colour */
	public static final int BIND_RGB = 0xFFD8454F;

	/** the Kuchisake a player is bound to, and the server tick the bind ends at */
	public record Bind(UUID kuchisake, long until) {}

	/** active binds by player */
	private static final Map<UUID, Bind> BINDS = new HashMap<>();
	public static int bound, punished, blockedEats; // counters

	public static void init() {
		ServerTickEvents.END_SERVER_TICK.register(AskBinding::tick);
		// Bind end times are absolute server ticks, so binds are not carried past a server stop.
		ServerLifecycleEvents.SERVER_STOPPED.register(s -> BINDS.clear());
		// a slit mouth can't eat: refuse the use before it starts
		UseItemCallback.EVENT.register((player, world, hand) -> {
			class_1799 s = player.method_5998(hand);
			// This is checked on both sides so the use is refused on the client too. The message
			// and counter happen only on the server.
			if (player.method_6059(SLIT_MOUTH) && edible(s)) {
				if (!world.field_9236) { blockedEats++; player.method_7353(class_2561.method_43471("msg.quatero.kuchi.cant_eat"), true); }
				return class_1271.method_22431(s);
			}
			// Pass leaves every other item use to the normal handling.
			return class_1271.method_22430(class_1799.field_8037);
		});
	}

	/** items that are eaten or drunk, bottles excepted */
	public static boolean edible(class_1799 s) {
		return !s.method_7960() && !(s.method_7909() instanceof class_4537)
				&& (s.method_7976() == class_1839.field_8950 || s.method_7976() == class_1839.field_8946 || s.method_19267());
	}

	private static long now(@Nullable MinecraftServer s) { return s == null ? 0L : s.method_3780(); }

	/** binds {@code sp} to {@code kuchisake} for {@code ticks} and shows the bind card */
	public static void bind(class_3222 sp, class_1297 kuchisake, int ticks) {
		// A player holds one bind at a time, and a new bind replaces the old one. For example,
		// binding at tick 1000 for 200 ticks ends it at 1200, and boundTo is true through tick
		// 1199.
		BINDS.put(sp.method_5667(), new Bind(kuchisake.method_5667(), now(sp.method_5682()) + ticks));
		bound++;
		BossCards.show(sp, "kuchi_bind", ticks, 2, BIND_RGB);
	}

	/** ends the player's bind and hides its card */
	public static void release(UUID player, @Nullable MinecraftServer s) {
		// With no bind this does nothing. The card is hidden only when the server is given and the
		// player is online.
		if (BINDS.remove(player) == null || s == null) return;
		var sp = s.method_3760().method_14602(player);
		if (sp != null) BossCards.show(sp, "kuchi_bind", 0, 2, BIND_RGB); // zero ticks hides the card
	}

	/** whether the player is bound to this Kuchisake and the bind hasn't ended */
	public static boolean boundTo(UUID player, class_1297 kuchisake) {
		Bind b = BINDS.get(player);
		// An expired bind can still be in the map until the next tick sweep, so the time is
		// checked here as well.
		return b != null && b.kuchisake.equals(kuchisake.method_5667()) && now(kuchisake.method_5682()) < b.until;
	}

	/** the player's bind, if any */
	@Nullable public static Bind get(UUID player) { return BINDS.get(player); }

	/** the person behind an attacker: a player itself, otherwise the owner of a spirit */
	@Nullable public static UUID person(@Nullable class_1297 attacker) {
		if (attacker instanceof class_1657 p) return p.method_5667();
		return Spirits.ownerOf(attacker);
	}

	/** the bound player behind the attacker of {@code src}, or null */
	@Nullable public static UUID liar(class_1282 src, class_1297 kuchisake) {
		// Only the responsible attacker is checked, not the direct source.
		UUID who = person(src.method_5529());
		return who != null && boundTo(who, kuchisake) ? who : null;
	}

	/** for tests */
	public static void clearForTest() { BINDS.clear(); }

	/** drops expired binds */
	private static void tick(MinecraftServer s) {
		if (BINDS.isEmpty()) return;
		long now = now(s);
		BINDS.values().removeIf(b -> now >= b.until);
	}

	/** releases the bind, stops eating, slits the mouth for {@code dur} ticks and deals {@code frac} of max health. @return false on the client or if {@code player} is dead */
	public static boolean punish(class_1309 player, class_1309 kuchisake, float frac, int dur) {
		if (player.method_37908().field_9236 || !player.method_5805()) return false;
		// The bind is released before the damage, so boundTo is already false for anything the
		// damage triggers, and a second hit does not punish again without a new bind.
		release(player.method_5667(), player.method_5682());
		punished++;
		if (player.method_6115() && edible(player.method_6030())) player.method_6075(); // stop a bite in progress
		// The effect is credited to the Kuchisake as its source.
		player.method_37222(new class_1293(SLIT_MOUTH, dur, 0, false, false, false), kuchisake);
		// The damage is a fraction of max health. For example, frac 0.25 on 20 max health deals 5.
		player.method_5643(new class_1282(player.method_37908().method_30349()
				.method_30530(class_7924.field_42534).method_40290(SLIT), kuchisake, kuchisake), player.method_6063() * frac);
		Net.around(player, CurseNet.PUNISH, b -> { b.method_10804(player.method_5628()); b.method_10804(kuchisake.method_5628()); });
		player.method_37908().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
				Curses.S_KUCHI_SLIT, class_3419.field_15251, 1.4f, 1f);
		return true;
	}

	/** slits a mouth for {@code dur} ticks with no bind or damage behind it */
	public static void slit(class_1309 player, int dur) {
		if (player.method_6115() && edible(player.method_6030())) player.method_6075(); // stop a bite in progress
		player.method_6092(new class_1293(SLIT_MOUTH, dur, 0, false, false, false));
	}

	static final class SlitMouth extends class_1291 {
		SlitMouth() { super(class_4081.field_18272, 0x8e1e24); }
		/**
		 * The effect never runs a per-tick update; it works only through the has-effect check on
		 * item use.
		 */
		@Override public boolean method_5552(int tick, int amp) { return false; }
	}
}

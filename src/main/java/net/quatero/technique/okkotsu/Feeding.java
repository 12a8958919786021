package net.quatero.technique.okkotsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.jujutsu.Corpses;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_4081;
import net.minecraft.class_5134;
import net.minecraft.class_7923;

/**
 * Feeding Rika: food items and ally offers that add copies, and remains left by the dead near
 * her.
 */
public final class Feeding {
	/** Count feeds (Rika eating the owner's food item). */
	public static int fed;

	/** Count mouth offers accepted — the fee was paid and Rika bit. */
	public static int offered;

	/** Count remains entities created from a death. */
	public static int remainsSpawned;

	/**
	 * Static helpers and state only; never instantiated.
	 */
	private Feeding() {
	}

	static CopyConfig cfg() {
		return OkkotsuModule.CONFIG;
	}

	/** Foods: held item → technique Rika copies from it. */
	static final Map<String, String> FOOD = Map.of(
			"quatero:sukuna_finger", "quatero:shrine",
			"quatero:jogo_core", "quatero:volcano",
			"quatero:dagon_core", "quatero:tide");

	static void onDeath(class_1309 dead, class_1282 src) {
		if (!(dead.method_37908() instanceof class_3218 world) || dead instanceof RikaEntity) {
			return;
		}
		// Deaths with no technique, or an excluded one, leave no remains.
		class_2960 techId = Copies.techniqueOf(dead);
		if (techId == null || Copies.excluded(techId)) {
			return;
		}
		// The box is grown by range around the death point, then filtered by squared distance, so
		// the test is a sphere. With range 8, a Rika counts only at squared distance 64 or less.
		double range = cfg().remainsRange;
		// Remains only appear when a living Rika in mode 1 is within range.
		if (world.method_8390(RikaEntity.class,
				new class_238(dead.method_19538(), dead.method_19538()).method_1014(range),
				r -> r.method_5805() && r.mode() == 1 && r.method_5858(dead) <= range * range).isEmpty()) {
			return;
		}
		// If the entity cannot be created, nothing is spawned and neither counter moves.
		RemainsEntity remains = OkkotsuModule.REMAINS.method_5883(world);
		if (remains == null) {
			return;
		}
		// Placed 0.2 above the death point with the dead entity's yaw and pitch 0.
		remains.method_5808(dead.method_23317(), dead.method_23318() + 0.2, dead.method_23321(),
				dead.method_36454(), 0.0F);
		remains.setup(techId, dead.method_5477().getString());
		// Tie the remains to the dead body's corpse record.
		remains.corpse(Corpses.deathId(dead));
		// Setup and corpse link are done before the entity joins the world.
		world.method_8649(remains);
		remainsSpawned++;
		// Both counters rise only after a successful spawn.
		RemainsEntity.spawned++;
	}

	// ---- feeding and the mouth ---------------------------------------------------------------

	/** Players offering a mouth: player id → server tick of the first offer. */
	private static final Map<UUID, Long> OFFER = new HashMap<>();

	/**
	 * Only the owner feeds food; other players can only offer their own technique. Either way,
	 * Rika must have an owner and be in mode 1.
	 */
	static class_1269 interact(RikaEntity rika, class_1657 player, class_1268 hand) {
		class_1309 owner = rika.ownerEntity();
		if (owner == null || rika.mode() != 1) {
			return class_1269.field_5811;
		}
		class_1799 stack = player.method_5998(hand);
		if (player == owner) {
			// Looked up by the held item's registry id string. Items not in FOOD fall through
			// unhandled.
			String foodId = FOOD.get(class_7923.field_41178.method_10221(stack.method_7909()).toString());
			if (foodId == null) {
				return class_1269.field_5811;
			}
			class_2960 techId = new class_2960(foodId);
			// A food mapped to a technique that is not registered is also left uneaten.
			if (Techniques.get(techId) == null) {
				return class_1269.field_5811;
			}
			// An already copied technique leaves the food uneaten.
			if (CopyTechnique.data(owner).has(techId)) {
				Copies.tell(owner, class_2561.method_43469("message.quatero.copy.already",
						Copies.name(techId)));
				return class_1269.field_21466;
			}
			// Read before the stack shrinks, so the name comes from the item still held.
			String foodName = class_2561.method_43471(stack.method_7922()).getString();
			if (!player.method_31549().field_7477) {
				stack.method_7934(1);
			}
			fed++;
			rika.act(9);
			rika.method_37908().method_43128(null, rika.method_23317(), rika.method_23318(), rika.method_23321(),
					CopySounds.CHEW, class_3419.field_15251, 1.2F, 0.9F);
			Copies.add(owner, techId, foodName);
			return class_1269.field_21466;
		}
		// Technique and already-copied checks run before confirmation, so a refused offer never
		// costs health.
		if (cfg().allyOffer && player.method_5715() && Techniques.allied(player, owner)) {
			class_2960 techId = Copies.techniqueOf(player);
			if (techId == null || Copies.excluded(techId)) {
				player.method_7353(class_2561.method_43471("message.quatero.copy.offer_none"), true);
				return class_1269.field_21466;
			}
			if (CopyTechnique.data(owner).has(techId)) {
				player.method_7353(class_2561.method_43469("message.quatero.copy.already",
						Copies.name(techId)), true);
				return class_1269.field_21466;
			}
			long now = player.method_5682().method_3780();
			// First offer at tick 1000: one at 1000 to 1100 confirms. At 1101 or later, the clock
			// restarts.
			Long last = OFFER.get(player.method_5667());
			// A second offer within 100 ticks confirms the first.
			if (last == null || now - last > 100L) {
				OFFER.put(player.method_5667(), now);
				player.method_7353(class_2561.method_43469("message.quatero.copy.offer_confirm",
						Copies.name(techId)), true);
				return class_1269.field_21466;
			}
			// Cleared before the cost is paid, so the next offer needs a fresh confirmation.
			OFFER.remove(player.method_5667());
			offered++;
			player.method_5643(CopyDamage.source(player.method_37908(), CopyDamage.RIKA_BITE,
					rika, null, null), cfg().allyOfferHp);
			player.method_6092(new class_1293(OkkotsuModule.MISSING_FINGER,
					cfg().allyOfferDebuffTicks, 0, false, true, true));
			rika.act(8);
			rika.method_37908().method_43128(null, rika.method_23317(), rika.method_23318(), rika.method_23321(),
					CopySounds.BITE, class_3419.field_15251, 1.2F, 1.1F);
			Copies.add(owner, techId, player.method_5477().getString());
			if (player instanceof class_3222 sp) {
				sp.method_7353(class_2561.method_43469("message.quatero.copy.offered",
						Copies.name(techId)), true);
			}
			return class_1269.field_21466;
		}
		return class_1269.field_5811;
	}

	/** Debuff left on an ally after an accepted offer. */
	public static final class MissingFinger extends class_1291 {
		public MissingFinger() {
			super(class_4081.field_18272, 0x8e3b3b);
			method_5566(class_5134.field_23723, "2e9c5b7a-1f4d-4a83-b0e6-5c7d9a1f3e24",
					-0.10, class_1322.class_1323.field_6331);
		}
	}

	static class_2960 id(String path) {
		return Quatero.id(path);
	}

	/**
	 * Only pending offers are dropped; the counters keep their values.
	 */
	static void clear() {
		OFFER.clear();
	}
}

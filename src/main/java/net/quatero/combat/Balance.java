package net.quatero.combat;

/** Combat balance rules. */
public final class Balance {
	private Balance() {
	}

	/**
	 * Holds defaults until init() replaces it with the loaded config.
	 */
	public static net.quatero.combat.BalanceConfig CONFIG = new net.quatero.combat.BalanceConfig();
	/** Damage-type tag of technique damage (quatero:cursed_energy). */
	public static final net.minecraft.class_6862<net.minecraft.class_8110> CURSED_ENERGY = net.minecraft.class_6862
			.method_40092(net.minecraft.class_7924.field_42534, net.quatero.Quatero.id("cursed_energy"));
	/** Entity-type tag of technique entities (quatero:cursed_energy). */
	public static final net.minecraft.class_6862<net.minecraft.class_1299<?>> CURSED_ENERGY_ENTITY = net.minecraft.class_6862
			.method_40092(net.minecraft.class_7924.field_41266, net.quatero.Quatero.id("cursed_energy"));
	/**
	 * Damage types in FIXED skip the technique and type tables. PERCENT additionally marks those
	 * scaled on bosses.
	 */
	public static final net.minecraft.class_6862<net.minecraft.class_8110> FIXED = net.minecraft.class_6862
			.method_40092(net.minecraft.class_7924.field_42534, net.quatero.Quatero.id("balance_fixed"));
	public static final net.minecraft.class_6862<net.minecraft.class_8110> PERCENT = net.minecraft.class_6862
			.method_40092(net.minecraft.class_7924.field_42534, net.quatero.Quatero.id("balance_percent"));

	public static void init() {
		CONFIG = net.quatero.QuateroConfig.load("balance", net.quatero.combat.BalanceConfig.class);
	}

	/**
	 * Used when the config has no entry. The copy value depends on the system property
	 * quatero.copyBreak containing "all" or "balance", which is read once at class load.
	 */
	public static final java.util.Map<String, Float> DEF_TECHNIQUE_MUL = java.util.Map.of(
			"quatero:cursed_spirit_manipulation", 0.6f, "quatero:volcano", 0.75f, "quatero:ten_shadows", 1.3f,
			"quatero:blood_manipulation", 1.0f, "quatero:tide", 0.8f, "quatero:star_rage", 0.9f,
			"quatero:copy", System.getProperty("quatero.copyBreak", "").matches(".*(all|balance).*") ? 1.0f : 0.8f);
	/**
	 * Keyed by damage type id. blood_burst reads quatero.bloodBreak the same way.
	 */
	public static final java.util.Map<String, Float> DEF_TYPE_MUL = java.util.Map.ofEntries(
			java.util.Map.entry("quatero:cleave", 0.5f),
			java.util.Map.entry("quatero:purple", 2.5f), java.util.Map.entry("quatero:purple_burst", 2.0f),
			java.util.Map.entry("quatero:blue_max", 1.6f),
			java.util.Map.entry("quatero:world_slash", 2.2f),
			java.util.Map.entry("quatero:fuga", 2.0f), java.util.Map.entry("quatero:fuga_domain", 1.5f),
			java.util.Map.entry("quatero:jogo_meteor", 2.52f),
			java.util.Map.entry("quatero:jogo_palm", 1.5f),
			java.util.Map.entry("quatero:uzumaki", 2.7f),
			java.util.Map.entry("quatero:tide_wave", 1.8f), java.util.Map.entry("quatero:elephant_crush", 1.5f),
			java.util.Map.entry("quatero:serpent_bite", 1.5f),
			java.util.Map.entry("quatero:projection_subsonic", 2.0f),
			java.util.Map.entry("quatero:blood_burst", System.getProperty("quatero.bloodBreak", "").matches(".*(all|balance).*") ? 1.0f : 1.4f),
			java.util.Map.entry("quatero:pure_love", 2.0f),
			java.util.Map.entry("quatero:star_collapse", 2.0f),
			java.util.Map.entry("quatero:mahoraga", 0.5f),
			java.util.Map.entry("quatero:mahoraga_sword", 0.5f),
			java.util.Map.entry("quatero:mahoraga_pierce", 0.5f));

	/** Config value, else default, else 1; negative or NaN values count as 1. */
	public static float pick(@org.jetbrains.annotations.Nullable java.util.Map<String, Float> cfg,
			java.util.Map<String, Float> def, String key) {
		Float v = cfg == null ? null : cfg.get(key);
		if (v == null)
			v = def.get(key);
		// Example: cfg {tide: 1.2} gives 1.2. With no cfg entry the default 0.8 is used, and with
		// neither the result is 1.
		return v != null && v >= 0f ? v : 1f;
	}

	/** The player responsible for a hit: the attacker itself, its tamer, or the owner of a spirit. */
	@org.jetbrains.annotations.Nullable
	public static net.minecraft.class_1657 responsible(net.minecraft.class_1282 src,
			net.minecraft.class_1309 victim) {
		net.minecraft.class_1297 attacker = src.method_5529();
		if (attacker == null) {
			return null;
		}
		if (attacker instanceof net.minecraft.class_1657 p) {
			return p;
		}
		if (attacker instanceof net.minecraft.class_6025 tamed
				&& tamed.method_35057() instanceof net.minecraft.class_1657 tamer) {
			return tamer;
		}
		java.util.UUID owner = net.quatero.jujutsu.Spirits.ownerOf(attacker);
		// A spirit's owner resolves only on the server and only while that player is online,
		// otherwise null.
		if (owner != null && victim.method_5682() != null) {
			return victim.method_5682().method_3760().method_14602(owner);
		}
		return null;
	}

	/** True for technique damage: a tagged damage type, a tagged direct entity, or a spirit's attack. */
	public static boolean techniqueHit(net.minecraft.class_1282 src) {
		if (src.method_48789(CURSED_ENERGY)) {
			return true;
		}
		net.minecraft.class_1297 direct = src.method_5526();
		if (direct != null && direct.method_5864().method_20210(CURSED_ENERGY_ENTITY)) {
			return true;
		}
		return net.quatero.jujutsu.Spirits.ownerOf(src.method_5529()) != null;
	}

	/** A damage source built at a point, with the attacker on record. */
	public static net.minecraft.class_1282 sourceAt(net.minecraft.class_1937 w,
			net.minecraft.class_5321<net.minecraft.class_8110> key, net.minecraft.class_1297 attacker,
			net.minecraft.class_243 at) {
		return net.quatero.mixin.DamageSourceAccess.quatero$createAt(
				w.method_30349().method_30530(net.minecraft.class_7924.field_42534).method_40290(key), null,
				attacker, at);
	}

	/** True for entity types tagged as bosses or boss-bar mobs. */
	public static boolean bossClass(net.minecraft.class_1309 e) {
		return e.method_5864().method_20210(net.quatero.jujutsu.JujutsuTags.BOSSES)
				|| e.method_5864().method_20210(net.quatero.jujutsu.JujutsuTags.BOSS_BAR);
	}

	static String typeId(net.minecraft.class_1282 src) {
		return src.method_48793().method_40230()
				.map(k -> k.method_29177().toString()).orElse("");
	}

	/** Final damage multiplier for src hitting victim (1 = untouched). */
	public static float multiplier(net.minecraft.class_1309 victim, net.minecraft.class_1282 src) {
		if (src.method_48789(net.minecraft.class_8103.field_42242)) {
			return 1f;
		}
		net.minecraft.class_1657 atk = responsible(src, victim);
		// Self-hits and non-technique hits are left unscaled.
		if (atk == null || atk == victim || !techniqueHit(src)) {
			return 1f;
		}
		if (victim instanceof net.minecraft.class_1657) {
			// Player victims get only the PvP multiplier, not the tables. Negative config values
			// clamp to 0.
			return Math.max(0f, CONFIG.techniqueVsPlayerMul);
		}
		// Fixed damage is scaled only for percent hits on boss-class victims.
		if (src.method_48789(FIXED)) {
			return src.method_48789(PERCENT) && bossClass(victim)
					? Math.max(0f, CONFIG.percentVsBossMul)
					: 1f;
		}
		return ownerMul(atk, typeId(src));
	}

	/** Technique damage multiplier of an owner: mob multiplier times output, technique table and type table.
	 *  <p>While a technique is lent, a type owned by the home technique uses the home table; any other
	 *  type uses the current technique's table, scaled by lendScale. */
	public static float ownerMul(net.minecraft.class_1309 owner, String typeId) {
		float mul = Math.max(0f, CONFIG.techniqueVsMobMul)
				* net.quatero.jujutsu.Techniques.output(owner);
		net.quatero.jujutsu.Technique t = net.quatero.jujutsu.Techniques.of(owner);
		net.quatero.jujutsu.Technique home = net.quatero.jujutsu.Techniques.home(owner);
		// foreign means a lent technique is using a type the home technique doesn't own. carrySwap
		// means a lent technique is using a home-owned type, which is priced with the home table.
		boolean foreign = t != null && home != null && t != home
				&& !home.id().equals(net.quatero.jujutsu.Techniques.typeOwner(typeId));
		boolean carrySwap = t != null && home != null && t != home && !foreign;
		net.quatero.jujutsu.Technique pick = carrySwap ? home : t;
		if (pick != null) {
			mul *= pick(CONFIG.techniqueMul, DEF_TECHNIQUE_MUL, pick.id().toString());
		}
		if (foreign) {
			mul *= net.quatero.jujutsu.Techniques.lendScale(owner);
		}
		// Example: mob multiplier 2.6, output 1, tide 0.8 and tide_wave 1.8 give 3.744.
		return mul * typeMul(typeId);
	}

	/** Per-type multiplier; a few types use fixed values while the balance break is on. */
	public static float typeMul(String typeId) {
		// In this branch the three listed types ignore config, and ownDomainFugaMul is never
		// applied.
		if (FbBreak.on("balance")) {
			return switch (typeId) {
				case "quatero:world_slash" -> 1.5f;
				case "quatero:jogo_meteor" -> 1.8f;
				case "quatero:jogo_palm" -> 1.0f;
				default -> pick(CONFIG.typeMul, DEF_TYPE_MUL, typeId);
			};
		}
		float m = pick(CONFIG.typeMul, DEF_TYPE_MUL, typeId);
		if ("quatero:fuga_domain".equals(typeId)) {
			m *= Math.max(0f, CONFIG.ownDomainFugaMul);
		}
		return m;
	}

	/** Scales damage on the server by the balance multiplier and, for technique hits, the attacker's zone multiplier. */
	public static float outgoing(net.minecraft.class_1309 victim, net.minecraft.class_1282 src, float amount) {
		// !(amount > 0) also passes NaN through unchanged. Client-side calls are never scaled.
		if (!(amount > 0f) || victim.method_37908().field_9236) {
			return amount;
		}
		float m = multiplier(victim, src);
		// technique hits by someone other than the victim also scale with the attacker's domain zone
		if (techniqueHit(src) && !src.method_48789(FIXED)
				&& !src.method_48789(net.minecraft.class_8103.field_42242)
				&& src.method_5529() != victim) {
			m *= net.quatero.combat.Combat.zoneTechniqueMul(src.method_5529());
		}
		// Returns the same value when unscaled, so the float is never touched.
		return m == 1f ? amount : amount * m;
	}

	/** Per-attacker iframe lanes of one victim. */
	public static final class Lanes {
		/**
		 * The map is created on first accepted hit. pending and active carry the lane key from
		 * beginHit to endHit.
		 */
		@org.jetbrains.annotations.Nullable
		java.util.Map<Long, Lane> lanes;
		long pending;
		boolean active;
	}

	static final class Lane {
		long t;
		float amount;

		Lane(long t, float amount) {
			this.t = t;
			this.amount = amount;
		}
	}

	/** Lane key: attacker id for plain hits; attacker, direct entity and damage type for technique hits. */
	static long key(net.minecraft.class_1282 src) {
		if (!techniqueHit(src)) {
			// The attacker id sits in the high 32 bits. Hits without an attacker all share lane 0.
			return src.method_5529() == null ? 0L : (long) src.method_5529().method_5628() << 32;
		}
		net.minecraft.class_1297 direct = src.method_5526() != null ? src.method_5526() : src.method_5529();
		int ids = (src.method_5529() == null ? 0 : src.method_5529().method_5628()) * 31
				+ (direct == null ? 0 : direct.method_5628());
		int type = src.method_48793().method_40230().map(k -> k.method_29177().hashCode()).orElse(0);
		// Example: attacker 5 and direct 9 give ids 164, placed in the high bits. The mask keeps a
		// negative type hash from flipping those high bits.
		return ((long) ids << 32) ^ (type & 0xffffffffL);
	}

	/** Starts a hit on the victim's lanes. Returns NaN when lanes don't apply or the regen timer is at most 10,
	 *  the amount already taken in this lane within the last 10 ticks, or -1 for a fresh lane. */
	public static float beginHit(net.minecraft.class_1309 victim, Lanes l, net.minecraft.class_1282 src,
			int timeUntilRegen, long now) {
		// Cleared first so an early NaN return leaves endHit a no-op.
		l.active = false;
		if (!CONFIG.perAttackerIframes || victim instanceof net.minecraft.class_1657
				|| src.method_48789(net.minecraft.class_8103.field_42969)) {
			return Float.NaN;
		}
		if (responsible(src, victim) == null) {
			return Float.NaN;
		}
		// Pruning runs before the lookup so expired lanes don't fill the map.
		prune(l, now);
		long key = key(src);
		l.pending = key;
		l.active = true;
		// The lane stays active here, so endHit still records this hit.
		if (timeUntilRegen <= 10) {
			return Float.NaN;
		}
		Lane lane = l.lanes == null ? null : l.lanes.get(key);
		// Within 10 ticks, the lane's largest accepted amount is returned.
		if (lane != null && now - lane.t < 10L) {
			return lane.amount;
		}
		return -1f;
	}

	/** Ends the hit started by beginHit; an accepted hit raises its lane or opens a new one. */
	public static void endHit(Lanes l, boolean ok, float amount, long now) {
		if (!l.active) {
			return;
		}
		l.active = false;
		if (!ok) {
			return;
		}
		if (l.lanes == null) {
			l.lanes = new java.util.HashMap<>(4);
		}
		Lane lane = l.lanes.get(l.pending);
		if (lane != null && now - lane.t < 10L) {
			// The lane time is not refreshed, so the 10-tick window counts from the lane's first
			// hit.
			lane.amount = Math.max(lane.amount, amount);
		} else {
			l.lanes.put(l.pending, new Lane(now, amount));
		}
	}

	/** Drops expired lanes once there are 8 or more. */
	private static void prune(Lanes l, long now) {
		// Under 8 lanes nothing is removed, and expired lanes are ignored by the time checks.
		if (l.lanes == null || l.lanes.size() < 8) {
			return;
		}
		java.util.Iterator<Lane> it = l.lanes.values().iterator();
		while (it.hasNext()) {
			if (now - it.next().t >= 10L) {
				it.remove();
			}
		}
	}
}

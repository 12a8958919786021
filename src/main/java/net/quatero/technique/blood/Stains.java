package net.quatero.technique.blood;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.quatero.Net;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Stains: patches of spilled blood kept as world state and shown to nearby players.
 * They dry and fade with time and wash away in rain or water. Recover pulls the
 * caster's own wet stains nearby back as blood.
 */
public final class Stains {
	/**
	 * Stains live only in static state; nothing is created per instance.
	 */
	private Stains() {
	}

	public static final class Stain {
		public final int id;
		public final class_5321<class_1937> world;
		public final class_243 pos;
		public final class_2350 face;
		public final float amount;
		public final UUID owner;
		public final long born;
		public final int seed;
		public boolean dry;
		public long washAt = -1;

		Stain(int id, class_5321<class_1937> world, class_243 pos, class_2350 face, float amount, UUID owner, long born, int seed) {
			this.id = id;
			this.world = world;
			this.pos = pos;
			this.face = face;
			this.amount = amount;
			this.owner = owner;
			this.born = born;
			this.seed = seed;
		}
	}

	/**
	 * Stains of every world in one list, oldest first. The cap loop in add relies on this order to
	 * drop the oldest.
	 */
	public static final List<Stain> ALL = new ArrayList<>();
	/**
	 * The id goes to clients with each stain and comes back in the dry, wash, gone and pull
	 * messages.
	 */
	private static int nextId = 1;

	// pending recovers: caster -> stains being pulled (removed from the world when it finishes)
	private static final Map<UUID, List<Stain>> RECOVERING = new HashMap<>();

	static BloodConfig cfg() {
		return BloodModule.CONFIG;
	}

	/** Raycasts need an entity context; one marker entity per world is reused for them. */
	private static final Map<class_3218, WeakReference<class_1297>> MARKER = new WeakHashMap<>();

	static class_3959 ray(class_3218 world, class_243 from, class_243 to, class_3959.class_242 fluid) {
		// Reused per world while both that world and the weakly held marker are still alive.
		var ref = MARKER.get(world);
		class_1297 marker = ref == null ? null : ref.get();
		if (marker == null) {
			marker = class_1299.field_33456.method_5883(world);
			MARKER.put(world, new WeakReference<>(marker));
		}
		return new class_3959(from, to, class_3959.class_3960.field_17558, fluid, marker);
	}

	public static Stain add(class_3218 world, class_243 pos, class_2350 face, float amount, UUID owner) {
		// Anything under 0.4 leaves no stain. splat, ground and drip apply the same floor before
		// raycasting.
		if (amount < 0.4F) {
			return null;
		}
		var cfg = cfg();
		var now = world.method_8503().method_3780();
		// cap the owner's own pile, then the world's, oldest of theirs / any first
		long mine = ALL.stream().filter(s -> s.owner.equals(owner)).count();
		var clear = ALL.iterator();
		// Runs while either cap is reached. When only the owner's cap is hit, other owners' stains
		// are skipped, so the owner's oldest goes. Once the total cap is hit, the oldest stain of
		// anyone goes. ALL.size() counts stains in every world, so the total cap is shared across
		// worlds.
		while (clear.hasNext() && (mine >= cfg.stainMax || ALL.size() >= cfg.stainWorldMax)) {
			var old = clear.next();
			if (mine >= cfg.stainMax && !old.owner.equals(owner) && ALL.size() < cfg.stainWorldMax) {
				continue;
			}
			clear.remove();
			if (old.owner.equals(owner)) {
				mine--;
			}
			// Removal is announced in the removed stain's own world, which need not be this one.
			gone(world.method_8503(), old, 3);
		}
		var stain = new Stain(nextId++, world.method_27983(), pos, face,
				Math.min(30, amount), owner, now, world.field_9229.method_43054());
		ALL.add(stain);
		send(world, stain);
		return stain;
	}

	private static void send(class_3218 world, Stain s) {
		BloodNet.near(world, s.pos, 48, BloodNet.FX_STAIN, -1, buf -> write(buf, s, world.method_8503().method_3780()));
	}

	private static void write(class_2540 buf, Stain s, long now) {
		// Op 0 adds a stain. gone uses 1 to 3, the recover pull uses 4 and clearAll uses 5.
		buf.writeByte(BloodNet.STAIN_ADD);
		buf.method_10804(s.id);
		BloodNet.pos(buf, s.pos);
		buf.writeByte(s.face.method_10146());
		buf.writeFloat(s.amount);
		buf.writeInt(s.seed);
		buf.method_10797(s.owner);
		// Age is clamped to 100000 ticks so the long difference fits the int varint.
		buf.method_10804((int) Math.min(100000, now - s.born));
	}

	/** Sends a player every stain of their world within 64 blocks. */
	static void sendAll(class_3222 player) {
		long now = player.method_5682().method_3780();
		for (var s : ALL) {
			// 64 * 64 = 4096 is compared against the squared distance, which avoids a square root.
			if (s.world == player.method_37908().method_27983()
					&& s.pos.method_1025(player.method_19538()) < 64 * 64) {
				Net.send(player, BloodNet.FX, buf -> {
					// This is the same 5 and -1 pair that send hands to BloodNet.near.
					buf.method_10804(5);
					buf.method_10804(-1);
					write(buf, s, now);
				});
			}
		}
	}

	/** how: 1 dry, 2 wash start, 3 gone. */
	private static void gone(MinecraftServer server, Stain s, int how) {
		var world = server.method_3847(s.world);
		// A stain whose world is not loaded gets no message.
		if (world == null) {
			return;
		}
		BloodNet.near(world, s.pos, 64, BloodNet.FX_STAIN, -1, buf -> {
			buf.writeByte(how);
			buf.method_10804(s.id);
		});
	}

	/**
	 * A detached drop/ball flies `dir` for `maxDist` (collision-checked): it either stains what
	 * it hits or lands and stops.
	 */
	public static void splat(class_3218 world, class_243 origin, class_243 dir, float amount, UUID owner, double maxDist) {
		if (amount < 0.4F) {
			return;
		}
		// Normalized so that maxDist is a distance in blocks.
		dir = dir.method_1029();
		var end = origin.method_1019(dir.method_1021(maxDist));
		var hit = world.method_17742(ray(world, origin, end, class_3959.class_242.field_1347));
		// A miss means the drop flew its full length, so it falls onto whatever floor lies below
		// the end point.
		if (hit.method_17783() == class_239.class_240.field_1333) {
			ground(world, end, amount, owner);
			return;
		}
		var blocked = world.method_8316(hit.method_17777());
		if (blocked.method_15767(class_3486.field_15517)) {
			return; // water leaves no stain
		}
		add(world, hit.method_17784(), hit.method_17780(), amount, owner);
	}

	/** Something lands at `at`: stain whatever floor is below. No floor, no stain. */
	public static void ground(class_3218 world, class_243 at, float amount, UUID owner) {
		if (amount < 0.4F) {
			return;
		}
		// The ray starts half a block up, so a landing point just inside the floor still hits its
		// top. It looks at most 6 blocks down.
		var down = world.method_17742(
				ray(world, at.method_1031(0, 0.5, 0), at.method_1031(0, -6, 0), class_3959.class_242.field_1347));
		if (down.method_17783() == class_239.class_240.field_1333
				|| world.method_8316(down.method_17777()).method_15767(class_3486.field_15517)) {
			return;
		}
		add(world, down.method_17784(), down.method_17780(), amount, owner);
	}

	/** A wounded caster leaks: a small puddle right under them. */
	public static void drip(class_1309 caster, float amount) {
		if (amount < 0.4F || !(caster.method_37908() instanceof class_3218 world)) {
			return;
		}
		// Offset up to 0.4 block each way horizontally and 0.2 up, so repeated drips spread a
		// little.
		ground(world, caster.method_19538().method_1031((world.field_9229.method_43057() - 0.5) * 0.8,
				0.2, (world.field_9229.method_43057() - 0.5) * 0.8), amount, caster.method_5667());
	}

	static void tick(MinecraftServer server) {
		long now = server.method_3780();
		var cfg = cfg();
		// Stains change only on every 20th server tick, so wash, dry and fade times resolve in
		// 20-tick steps.
		if (now % 20 != 0 || ALL.isEmpty()) {
			return;
		}
		var it = ALL.iterator();
		while (it.hasNext()) {
			var s = it.next();
			var world = server.method_3847(s.world);
			if (world == null) {
				// Removed without a message, since there is no loaded world to send it in.
				it.remove();
				continue;
			}
			long age = now - s.born;
			if (s.washAt >= 0) { // already washing away
				// The wash countdown runs from washAt, not from born. A washing stain never dries
				// or fades.
				if (now - s.washAt >= cfg.stainWashTicks) {
					it.remove();
					gone(server, s, 3);
				}
				continue;
			}
			// rain or water at the stain washes it; water below also washes a floor stain
			var adjacent = class_2338.method_49638(s.pos.method_1019(class_243.method_24954(s.face.method_10163()).method_1021(0.3)));
			// The probe is 0.3 block off the surface along the face normal, in the block the stain
			// faces. Washing is checked before drying, so a wet stain in rain washes instead.
			if (world.method_8520(adjacent) || world.method_8316(adjacent).method_15767(class_3486.field_15517)
					|| (s.face == class_2350.field_11036
					&& world.method_8316(adjacent.method_10074()).method_15767(class_3486.field_15517))) {
				s.washAt = now;
				gone(server, s, 2);
				continue;
			}
			if (!s.dry && age >= cfg.stainDryTicks) {
				s.dry = true;
				gone(server, s, 1);
			}
			// This is not an else: a stain past both limits dries and is removed in the same pass.
			if (age >= cfg.stainFadeTicks) {
				it.remove();
				gone(server, s, 3);
			}
		}
	}

	// ---------------- recover ----------------

	/** Wet stains within radius; only the caster's own unless stains are broken. */
	public static List<Stain> recoverable(class_1309 caster, double radius) {
		List<Stain> out = new ArrayList<>();
		for (var s : ALL) {
			// With "stain" broken, anyone's stains count.
			if (!s.owner.equals(caster.method_5667()) && !Blood.broken("stain")) {
				continue;
			}
			// Dry or washing stains can't be pulled.
			if (s.world != caster.method_37908().method_27983() || s.dry || s.washAt >= 0) {
				continue;
			}
			if (s.pos.method_1025(caster.method_19538()) <= radius * radius) {
				out.add(s);
			}
		}
		return out;
	}

	static void startRecover(class_1309 caster, BloodTechnique.State s) {
		var cfg = cfg();
		// Slot 8 of ready is the cooldown that tickRecover sets.
		if (BloodTechnique.now(caster) < s.ready[BloodTechnique.CD_RECOVER]) {
			BloodTechnique.deny(caster, s, "wait");
			return;
		}
		// Targets are found before paying, so a cast with nothing nearby costs nothing.
		var targets = recoverable(caster, cfg.recoverRadius);
		if (targets.isEmpty()) {
			BloodTechnique.deny(caster, s, "blood_no_stain");
			return;
		}
		var jb = Techniques.data(caster);
		if (jb == null || !jb.tryPay(cfg.recoverCost)) {
			BloodTechnique.deny(caster, s, "ce");
			return;
		}
		BloodTechnique.begin(caster, s, BloodTechnique.Cast.RECOVER, true);
		BloodTechnique.slow(caster, -0.4);
		// The list is fixed now. tickRecover credits only the stains still in ALL when it ends.
		RECOVERING.put(caster.method_5667(), targets);
		Net.anim(caster, "blood:recover");
		caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(), caster.method_23321(),
				BloodSounds.RECOVER, class_3419.field_15248, 1, 1);
		// tell viewers each picked stain is being pulled to the caster
		if (caster.method_37908() instanceof class_3218 world) {
			for (var stain : targets) {
				BloodNet.near(world, stain.pos, 64, BloodNet.FX_STAIN, -1, buf -> {
					// Op 4 carries the stain id plus the caster's entity id.
					buf.writeByte(BloodNet.STAIN_RECOVER);
					buf.method_10804(stain.id);
					buf.method_10804(caster.method_5628());
				});
			}
		}
		// effect carrying how many stains were pulled
		BloodNet.fx(caster, BloodNet.FX_SELF, buf -> {
			buf.writeByte(BloodNet.SELF_RECOVER);
			buf.method_10804(targets.size());
		});
	}

	static void tickRecover(class_1309 caster, BloodTechnique.State s) {
		var cfg = cfg();
		if (s.t < cfg.recoverTicks) {
			return;
		}
		var caught = RECOVERING.remove(caster.method_5667());
		float got = 0;
		if (caught != null) {
			for (var stain : caught) {
				// remove is false for stains that faded, washed, were capped out or were taken by
				// another recover meanwhile, so each stain pays out once.
				if (ALL.remove(stain)) {
					got += stain.amount;
				}
			}
		}
		// Capped at externalMax. With nothing caught, got stays 0 but the cooldown and finish
		// still run.
		s.external = Math.min(cfg.externalMax, s.external + got);
		s.lastExternalUse = BloodTechnique.now(caster);
		s.recovers++;
		s.recoveredAmount += got;
		BloodTechnique.cooldown(caster, s, BloodTechnique.CD_RECOVER, cfg.recoverCooldown);
		BloodTechnique.finish(caster, s);
	}

	/** Tells every player to drop all stains, then clears them. */
	static void clearAll(MinecraftServer server) {
		for (var world : server.method_3738()) {
			for (var player : world.method_18456()) {
				// Sent to every player regardless of distance, since every stain goes.
				Net.send(player, BloodNet.FX, buf -> {
					buf.method_10804(5);
					buf.method_10804(-1);
					buf.writeByte(BloodNet.STAIN_CLEAR);
				});
			}
		}
		clear();
	}

	static void clear() {
		ALL.clear();
		// Pending recovers are dropped too, so one in progress ends with nothing gained.
		RECOVERING.clear();
	}
}

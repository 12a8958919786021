package net.quatero.technique.gojo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.Predicate;

import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1682;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import org.jetbrains.annotations.Nullable;

/**
   The projectile Red throws. It flies at a fixed speed, sweeps for entities every tick and
   detonates on an entity, on a block, or at the end of its range. The chant variant has a
   larger hit box. Where the block rule allows it, the orb bores through terrain along its
   flight path. The blast itself is {@link Red#blast}. */
public class RedOrbEntity extends class_1682 {

	/** Flight speed in blocks per tick. */
	public static final double SPEED = 3.0;

	/** Flight ticks needed to cover 32 blocks. */
	public static final int LIFE = (int) Math.ceil(32.0 / SPEED);

	/** Flight tick allowance, scaled with the configured range. */
	static int lifeMax() { return (int) Math.ceil(GojoModule.CONFIG.redRange / SPEED) + 1; }

	private static final class_2940<Boolean> CHANT = class_2945.method_12791(RedOrbEntity.class, class_2943.field_13323);

	public int life;

	private double travelled;

	// Set while the orb bores through blocks this tick; block hits then don't detonate it.
	private boolean boring;

	/** Carve job for the bored path, started on the first bore. */
	@Nullable Carve.Job carve;

	/** Whether the owner was a player at launch; persisted so it holds while the owner is offline. */
	private boolean ownerWasPlayer;

	public static final double HIT_HALF = 0.6;

	public static final double HIT_HALF_CHANT = 0.8;

	public RedOrbEntity(class_1299<? extends RedOrbEntity> type, class_1937 world) { super(type, world); }

	public RedOrbEntity(class_1937 world, class_1309 owner, boolean chant) {
		super(GojoModule.RED_ORB, owner, world);
		field_6011.method_12778(CHANT, chant);
		ownerWasPlayer = owner instanceof class_1657;
	}

	public boolean ownerWasPlayer() { return ownerWasPlayer || method_24921() instanceof class_1657; }

	@Override protected void method_5652(class_2487 nbt) { super.method_5652(nbt); nbt.method_10556("OwnerWasPlayer", ownerWasPlayer); }
	@Override protected void method_5749(class_2487 nbt) { super.method_5749(nbt); ownerWasPlayer = nbt.method_10577("OwnerWasPlayer"); }

	protected void method_5693() {
		field_6011.method_12784(CHANT, false);
	}

	public boolean chant() { return field_6011.method_12789(CHANT); }

	// No gravity.
	protected float method_7490() { return 0f; }
	// Entity hits come from the per-tick sweep, not from vanilla collision.
	@Override protected boolean method_26958(class_1297 entity) { return false; }

	/** Whether the sweep may hit this entity: living, not an armor stand, not a spectator, not the owner. */
	private boolean hits(class_1297 entity) {
		if (!(entity instanceof class_1309 victim) || entity instanceof class_1531 || !victim.method_5805() || victim.method_7325() || victim == method_24921()) return false;
		class_1309 attacker = method_24921() instanceof class_1309 la ? la : null;
		return Techniques.canAffect(attacker, ownerWasPlayer(), victim, false);
	}

	/** Half-size the hit test grows each entity's box by. */
	public double hitHalf() { return chant() ? HIT_HALF_CHANT : HIT_HALF; }

	/** Nearest entity the orb meets along this tick's flight, or null. A non-null {@code stopPoint}
	    ends the segment there; otherwise it ends at the first block hit. An entity whose grown box
	    already contains the start point is hit at the start point. */
	@Nullable
	static class_3966 sweep(RedOrbEntity orb, Predicate<class_1297> can,
			@Nullable class_243 stopPoint) {
		class_1937 world = orb.method_37908();
		class_243 sweepStart = orb.method_5829().method_1005();
		class_243 velocity = orb.method_18798();
		class_243 sweepEnd = sweepStart.method_1019(velocity);
		if (stopPoint != null) sweepEnd = stopPoint;
		else {
			class_239 blockHit = world.method_17742(new class_3959(sweepStart, sweepEnd, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, orb));
			if (blockHit.method_17783() != class_239.class_240.field_1333) sweepEnd = blockHit.method_17784();
		}
		class_3966 best = null;
		double bestDist = Double.MAX_VALUE;
		double half = orb.hitHalf();
		// The query box is the orb's box swept by velocity and grown by 1 + half, so any entity
		// whose grown box can reach the segment is a candidate.
		for (class_1297 entity : world.method_8333(orb, orb.method_5829().method_18804(velocity).method_1014(1 + half), can)) {
			class_238 eBox = entity.method_5829().method_1014(half);
			// An entity already overlapping the orb at the start of the tick is hit there, not
			// missed by the segment clip.
			class_243 hit = eBox.method_1006(sweepStart) ? sweepStart : eBox.method_992(sweepStart, sweepEnd).orElse(null);
			if (hit != null && sweepStart.method_1025(hit) < bestDist) {
				bestDist = sweepStart.method_1025(hit);
				best = new class_3966(entity, hit);
			}
		}
		return best;
	}

	/** Block-break rule for this world; nothing is bored inside the domain world. */
	private static int boreLevel(class_3218 world) {
		// A rule of 0 turns boring off; the tick bores only at 1 or above.
		return world.method_27983() == DomainManager.WORLD ? 0 : Red.ruleFor(world, false);
	}

	@Override
	public void method_5773() {
		boolean server = !method_37908().field_9236;
		boring = false;
		// Held by Infinity: only the base tick runs.
		if (server && !method_31481() && Infinity.holding(this)) {
			super.method_5773(); return;
		}
		if (server && !method_31481()) {
			class_3218 sw = (class_3218) method_37908();
			class_1309 caster = method_24921() instanceof class_1309 la ? la : null;
			class_243 tailPos = method_5829().method_1005(), headPos = tailPos.method_1019(method_18798());
			int rule = GojoNpcBrain.blockRule(caster, boreLevel(sw));
			class_3965 wall = null;
			if (rule >= 1) {
				wall = Carve.boreStop(sw, this, caster, tailPos, headPos, rule);
				headPos = wall != null ? wall.method_17784() : headPos;
			}
			// While boring, the segment ends at the bored head, so blocks the orb cuts through
			// don't cut the sweep short; otherwise the sweep stops at the first block.
			class_3966 hit = sweep(this, this::hits, rule >= 1 ? headPos : null);
			// The carve stops at the entity's hit point, so terrain beyond a struck entity stays
			// intact this tick.
			if (rule >= 1) carvePath(sw, caster, tailPos, hit != null ? hit.method_17784() : headPos);
			// Tested against this tick's whole segment, which ends at the hit point, at the bored
			// head, or after a full velocity step. A join consumes the orb before it can explode.
			if (Unlimited.tryJoin(this, tailPos,
					hit != null ? hit.method_17784() : (rule >= 1 ? headPos : tailPos.method_1019(method_18798())))) return;
			if (hit != null) { explode(hit.method_17784()); return; }
			// A wall detonation sits a quarter block out along the struck face's normal, the same
			// as a block hit.
			if (wall != null) { explode(wall.method_17784().method_1019(class_243.method_24954(wall.method_17780().method_10163()).method_1021(0.25))); return; }
			// Set only after the sweep found nothing to hit; the base tick below then ignores
			// block hits while the orb bores through them.
			boring = rule >= 1;
		}
		super.method_5773();
		if (method_31481()) return;
		class_243 velocity = method_18798();
		if (!server) {
			life++;
			return;
		}
		life++;
		// A stalled orb fizzles out.
		if (life > 2 && velocity.method_1027() < 0.09) {
			method_31472();
			return;
		}
		// Re-scaled to SPEED every tick so the flight speed stays fixed; a near-zero velocity is
		// left alone.
		if (velocity.method_1027() > 1e-6) method_18799(velocity.method_1029().method_1021(SPEED));
		// Counts SPEED per tick, not the distance actually moved. With a range of 32 the orb
		// detonates on its 11th tick (33 ≥ 32), before lifeMax (12) is reached.
		travelled += SPEED;
		// Out of range or flight time: detonate where it is.
		if (travelled >= GojoModule.CONFIG.redRange || life >= lifeMax()) explode(method_5829().method_1005());
	}

	/** Queues this tick's path for carving: the tube of cells around the segment plus the line
	    cells along it, ordered by distance along the flight direction. */
	private void carvePath(class_3218 sw, @Nullable class_1309 caster, class_243 tailPos, class_243 headPos) {
		double length = headPos.method_1022(tailPos);
		if (length < 1.0e-6) return;
		if (carve == null) carve = Carve.start(sw, caster, this);
		// Carve.start can give null; then nothing is carved, and the next bore tries again.
		if (carve == null) return;
		class_243 dir = headPos.method_1020(tailPos).method_1021(1.0 / length);
		// The tube radius follows the hit box: 0.8 for the chant orb, 0.6 otherwise.
		double ceil = hitHalf();
		ArrayList<class_2338> cells = new ArrayList<>(
			Cut.tubeCells(sw, tailPos, dir, 0, length, p -> ceil));
		cells.addAll(Cut.lineCells(sw, tailPos, headPos));
		// Sorted by projection onto the flight direction, so cells nearer the tail come first.
		cells.sort(Comparator.comparingDouble(
			b -> class_243.method_24953(b).method_1020(tailPos).method_1026(dir)));
		carve.addAll(cells, 4);
	}

	protected void method_7454(class_3966 hit) {
		// Entity hits are handled by the per-tick sweep.
	}

	@Override
	protected void method_24920(class_3965 hit) {
		if (method_37908().field_9236 || method_31481() || boring) return;
		class_243 normal = class_243.method_24954(hit.method_17780().method_10163());
		explode(hit.method_17784().method_1019(normal.method_1021(0.25)));
	}

	private void explode(class_243 at) {
		if (!(method_37908() instanceof class_3218 sw) || method_31481()) return;
		// Subtracting half the height puts the orb's middle, not its base, at the blast point.
		method_5814(at.field_1352, at.field_1351 - method_17682() / 2f, at.field_1350);
		Red.blast(sw, method_24921() instanceof class_1309 o ? o : null, this, at, chant() ? Red.Kind.CHANT : Red.Kind.FAR);
		method_31472();
	}
}

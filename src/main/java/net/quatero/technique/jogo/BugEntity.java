/*
 * A projectile entity driven by a state byte kept in tracked data. In FLY it steers toward an
 * optional target with a turn limit and a sine wobble, and sweeps its step for the nearest
 * affectable entity and any block, which sends it to STUCK, to HELD or to a pop. In STUCK it rides
 * the victim at a saved offset until bugShriek ticks pass, or until the victim gains iframes,
 * which drops it into FALLING. FALLING applies gravity until the bug lands or a life limit passes.
 * pop and method_5643 both set popped and remove the entity. Clients only replay position from the
 * synced STUCK_TO and OFFSET.
 */
package net.quatero.technique.jogo;

import java.util.UUID;

import net.quatero.combat.Combat;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Homing bug projectile. It sticks to the first affected entity it hits and pops after a delay,
 * falls off when the victim has iframes, and pops on blocks or when its lifetime runs out.
 */
public class BugEntity extends class_1297 {
	/**
	 * State codes stored in STATE; the tick switches on them, and method_5863, method_5732 and
	 * method_5643 only act on FLY and HELD.
	 */
	public static final byte FLY = 0, STUCK = 1, HELD = 2, FALLING = 3;

	/**
	 * Tracked values let the client branch of the tick follow a stuck bug: STATE and STUCK_TO pick
	 * the entity, and OFFSET holds the attach point relative to that entity's box centre.
	 */
	private static final class_2940<Byte> STATE = class_2945.method_12791(BugEntity.class, class_2943.field_13319);
	private static final class_2940<Integer> STUCK_TO = class_2945.method_12791(BugEntity.class, class_2943.field_13327);
	private static final class_2940<Vector3f> OFFSET = class_2945.method_12791(BugEntity.class, class_2943.field_42237);
	/**
	 * Holds the homing target's id, with -1 meaning none; it is set in the constructor and cleared
	 * when the target dodges.
	 */
	private static final class_2940<Integer> TARGET = class_2945.method_12791(BugEntity.class, class_2943.field_13327);

	/**
	 * Lets the owner be looked up again in a class_3218 world when the held reference is null or
	 * removed.
	 */
	@Nullable
	private UUID ownerUuid;
	@Nullable private class_1309 owner;
	/**
	 * Server-only references: target drives homing and is dropped when it has iframes, and stuck
	 * is the entity that stuckTick follows.
	 */
	@Nullable
	private class_1309 target, stuck;
	private class_243 dir = new class_243(0, 0, 1);
	/**
	 * life counts server ticks for the lifetime limits in fly, HELD and fall; stuckT counts ticks
	 * spent in STUCK and is reset in stick.
	 */
	private int life, stuckT;
	/**
	 * A random phase for each bug, so bugs from one cast do not wobble in step.
	 */
	private final float wobblePhase = (float) (Math.random() * Math.PI * 2);
	/**
	 * counters
	 */
	public static int dodged, stuckCount, shaken, swatted, pops;

	/**
	 * Set by pop and method_5643, and both return early once it is set, so the ending runs at most
	 * once.
	 */
	private boolean popped;

	public BugEntity(class_1299<?> type, class_1937 world) {
		super(type, world);
		field_5960 = true;
		method_5875(true);
	}

	/**
	 * dir is normalised before use, so callers may pass any non-zero length. The yaw from atan2 of
	 * the raw dir is unaffected by scale. The start velocity is dir times bugSpeed.
	 */
	public BugEntity(class_1937 world, class_1309 owner, class_243 pos, class_243 dir, @Nullable class_1309 target) {
		this(JogoModule.BUG, world);
		this.owner = owner;
		this.ownerUuid = owner.method_5667();
		this.target = target;
		this.dir = dir.method_1029();
		method_33574(pos);
		method_18799(this.dir.method_1021(cfg().bugSpeed));
		method_36456((float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350)));
		field_6011.method_12778(TARGET, target == null ? -1 : target.method_5628());
	}

	static VolcanoConfig cfg() { return JogoModule.CONFIG; }

	@Override
	protected void method_5693() {
		// A fresh bug is FLY, with no stuck entity, a zero offset and no target.
		field_6011.method_12784(STATE, FLY);
		field_6011.method_12784(STUCK_TO, -1);
		field_6011.method_12784(OFFSET, new Vector3f());
		field_6011.method_12784(TARGET, -1);
	}

	public byte state() { return field_6011.method_12789(STATE); }
	public int stuckTo() { return field_6011.method_12789(STUCK_TO); }
	/**
	 * Rebuilds a double vector from the synced floats on every call, so stick's writes are what
	 * both sides read.
	 */
	public class_243 offset() { Vector3f v = field_6011.method_12789(OFFSET); return new class_243(v.x, v.y, v.z); }
	public int targetId() { return field_6011.method_12789(TARGET); }

	public boolean held() { return state() == HELD; }

	@Nullable
	public class_1309 owner() {
		return owner;
	}

	public int life() { return life; }

	/**
	 * Client side only follows the stuck entity; server side runs the state machine.
	 */
	@Override
	public void method_5773() {
		super.method_5773();
		// On the client the bug only moves to the stuck entity's box centre plus the synced
		// offset. If the id does not resolve to a class_1309, the position is left unchanged.
		if (this.method_37908().field_9236) {
			if (state() == STUCK && this.method_37908().method_8469(stuckTo()) instanceof class_1309 s) {
				this.method_33574(s.method_5829().method_1005().method_1019(offset()));
			}
			return;
		}
		// Yields null when ownerUuid is unset, when the world isn't a class_3218, or when the
		// lookup result isn't a class_1309.
		if (owner == null || owner.method_31481())
			owner = ownerUuid != null && this.method_37908() instanceof class_3218 sw ? sw.method_14190(ownerUuid) instanceof
				class_1309 lv ? lv : null : null;
		// Once field_6012 exceeds 2, a bug whose owner can't be resolved is removed without
		// popping. Bugs built with the type-only constructor have no ownerUuid and never take this
		// path.
		if (owner == null && ownerUuid != null && field_6012 > 2) {
			this.method_31472();
			return;
		}
		// life rises before the dispatch, so the first server tick already runs with life 1.
		life++;

		switch (state()) {
			case FLY -> fly();
			case STUCK -> stuckTick();
			case HELD -> {
				// A HELD bug stays still and pops without damage after bugLife plus 20. For
				// example, with bugLife 100 it pops when life reaches 121.
				this.method_18799(class_243.field_1353);
				if (life > cfg().bugLife + 20) pop(false);
			}
			case FALLING -> fall();
		}
	}

	private void fly() {
		VolcanoConfig c = cfg();
		// When the lifetime runs out, the bug pops with real false, so no damage is dealt.
		if (life > c.bugLife) { pop(false); return; }

		/*
		 homing updates
		 */

		if (target != null && target.method_5805() && !target.method_31481() && target.method_37908() == this.method_37908()) {
			// Aims 15% of the target's height above its box centre. The length check skips turning
			// when the bug is already on that point, so a zero vector is never normalised.
			class_243 toward = target.method_5829().method_1005().method_1031(0, target.method_17682() * 0.15, 0).method_1020(this.method_19538());
			if (toward.method_1027() > 1e-6)
				dir = turn(dir, toward.method_1029(), Math.toRadians(c.bugTurn));
		}
		class_243 step = dir.method_1021(c.bugSpeed);
		class_243 pos = this.method_19538();
		// Adds only the change in wobble since the previous tick. Over many ticks these
		// differences telescope, so the path is offset by the current wobble without drifting.
		class_243 next = pos.method_1019(step).method_1019(wobble(dir, life, wobblePhase).method_1020(wobble(dir,
			life - 1, wobblePhase)));

		class_1309 hitE = null;
		class_243 hitAt = null;
		double bestD = Double.MAX_VALUE;
		// The bug's box is stretched along the step and grown by 0.3, so entities passed during
		// this move are found.
		class_238 box = this.method_5829().method_18804(step).method_1014(0.3);
		for (class_1309 e : this.method_37908().method_8390(class_1309.class, box, e -> e != owner && e.method_5805() && !e.method_7325())) {
			if (owner != null && !Techniques.canAffect(owner, e, false)) continue;
			Combat.State es = Combat.peek(e);
			// An entity with iframes is skipped. If it is the homing target, homing stops for
			// good, the synced TARGET is cleared and a dodge is counted.
			if (es != null && es.iframes > 0) {
				if (e == target) {
					target = null;
					dodged++;
					field_6011.method_12778(TARGET, -1);
				}
				continue;
			}
			// Clips the segment from pos to next against the entity box grown by 0.2. If the
			// segment misses but pos is already inside that box, pos counts as the hit, so a bug
			// starting inside an entity still sticks.
			class_243 segHit = e.method_5829().method_1014(0.2).method_992(pos, next)
				.orElse(e.method_5829().method_1014(0.2).method_1006(pos) ? pos : null);
			if (segHit == null) continue;
			// Keeps the entity hit closest to pos. bestD stays a squared distance, because the
			// block test below compares squared distances too.
			double d = segHit.method_1025(pos);
			if (d < bestD) {
				bestD = d;
				hitE = e;
				hitAt = segHit;
			}
		}

		/*
		 * hits
		 * a block hit closer than any entity hit pops the bug on the surface
		 * */
		class_3965 block = this.method_37908().method_17742(new class_3959(pos, next, class_3959.class_3960.field_17558,
			class_3959.class_242.field_1348, this));
		// A block hit wins when no entity was hit or when the block is nearer. The bug is moved
		// 0.1 back along dir so that it pops in front of the surface.
		if (block.method_17783() == class_239.class_240.field_1332 &&
			(hitE == null || block.method_17784().method_1025(pos) < bestD)) {
			this.method_33574(block.method_17784().method_1020(dir.method_1021(0.1)));
			pop(true);
			return;
		}
		if (hitE != null) {
			/* a warding target holds the bug in place instead of being stuck */
			if (Techniques.wards(hitE, Heat.source(this.method_37908(), Heat.BUG, this, owner, null))) {
				// The bug stays at its pre-move position. Once HELD, pop skips damage because
				// held() is true.
				this.method_33574(pos);
				field_6011.method_12778(STATE, HELD);
				this.method_18799(class_243.field_1353);
				return;
			}
			stick(hitE, hitAt);
			return;
		}

		/*
		 * move + aim forward
		 */
		this.method_33574(next);
		// The velocity is the plain step without wobble. The y part of dir is clamped to [-1, 1]
		// so that rounding can never give asin a NaN.
		this.method_18799(step);
		this.method_36456((float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350)));
		this.method_36457((float) -Math.toDegrees(Math.asin(class_3532.method_15350(dir.field_1351, -1, 1))));
	}

	/**
	 * Builds a frame at right angles to dir, using the x axis when dir is vertical. It returns a
	 * sideways sine of up to 0.16 plus a vertical one of up to 0.08, at different rates. f ramps
	 * the amplitude up over the first 6 ticks, so life 3 gives half.
	 */
	public static class_243 wobble(class_243 dir, int life, float phase) {
		class_243 ortho = dir.method_1036(new class_243(0, 1, 0));
		if (ortho.method_1027() < 1e-6) ortho = new class_243(1, 0, 0);
		ortho = ortho.method_1029();
		class_243 up = ortho.method_1036(dir).method_1029();
		float f = Math.min(1, life / 6f);
		return ortho.method_1021(0.16 * f * Math.sin(life * 0.85 + phase))
			.method_1019(up.method_1021(0.08 * f * Math.sin(life * 1.37 + phase * 1.7)));
	}

	/**
	 * Rotates from toward to by at most maxAngle about their cross product (Rodrigues' rotation),
	 * and returns to itself when it is within maxAngle. The angle comes from a dot product, so
	 * both inputs must be unit length. For opposite vectors any axis at right angles to from is
	 * used.
	 */
	public static class_243 turn(class_243 from, class_243 to, double maxAngle) {
		double ang = Math.acos(class_3532.method_15350(from.method_1026(to), -1, 1));
		if (ang <= maxAngle) return to;
		class_243 axis = from.method_1036(to);
		if (axis.method_1027() < 1e-9) {
			axis = Math.abs(from.field_1351) < 0.9 ? from.method_1036(new class_243(0, 1, 0)) : from
				.method_1036(new class_243(1, 0, 0));
		}
		axis = axis.method_1029();
		double ca = Math.cos(maxAngle), sa = Math.sin(maxAngle);
		return from.method_1021(ca).method_1019(axis.method_1036(from).method_1021(sa))
			.method_1019(axis.method_1021(axis.method_1026(from) * (1 - ca))).method_1029();
	}

	/**
	 * Stores the hit point relative to the victim's box centre, so each side can rebuild the
	 * position as the victim moves. The bug isn't moved here, so the shriek plays at its pre-move
	 * position.
	 */
	private void stick(class_1309 e, class_243 at) {
		stuck = e;
		stuckT = 0;
		class_243 off = at.method_1020(e.method_5829().method_1005());
		field_6011.method_12778(OFFSET, new Vector3f((float) off.field_1352, (float) off.field_1351, (float) off.field_1350));
		field_6011.method_12778(STUCK_TO, e.method_5628());
		field_6011.method_12778(STATE, STUCK);
		this.method_18799(class_243.field_1353);
		stuckCount++;
		VolcanoNet.fx(this, VolcanoNet.FX_BUGS, b -> { b.writeByte(VolcanoNet.BUG_STUCK); b.method_10804(e.method_5628()); });
		this.method_37908().method_43128(null, this.method_23317(), this.method_23318(), this.method_23321(),
			VolcanoSounds.BUG_SHRIEK, class_3419.field_15248, 1.2F, 1);
	}

	/**
	 * Follows the stuck entity and pops after the shriek delay; iframes shake the bug off.
	 */
	private void stuckTick() {
		// Losing the victim (not method_5805, removed, or in another world) drops the bug into
		// FALLING without the shake effect.
		class_1309 e = stuck;
		if (e == null || !e.method_5805() || e.method_31481() || e.method_37908() != this.method_37908()) {
			field_6011.method_12778(STATE, FALLING);
			return;
		}
		class_243 off = offset();
		class_243 pos = this.method_19538();
		Combat.State es = Combat.peek(e);
		// The bug stays where it is and falls slowly, and STUCK_TO is cleared so clients stop
		// following.
		if (es != null && es.iframes > 0) {
			shaken++;
			this.method_33574(pos);
			field_6011.method_12778(STATE, FALLING);
			field_6011.method_12778(STUCK_TO, -1);
			this.method_18799(new class_243(0, -0.05, 0));
			VolcanoNet.fx(this, VolcanoNet.FX_BUGS, b -> { b.writeByte(VolcanoNet.BUG_SHAKE); b.method_10804(e.method_5628()); });
			return;
		}
		this.method_33574(e.method_5829().method_1005().method_1019(off));
		// stuckT is incremented before the check, so with bugShriek 20 the bug pops with damage on
		// its 20th tick attached.
		if (++stuckT >= cfg().bugShriek) pop(true);
	}

	private void fall() {
		// Adds 0.08 of gravity, then applies 0.96 drag. From rest this gives a vertical speed of
		// -0.0768, then -0.1505.
		class_243 v = this.method_18798().method_1031(0, -0.08, 0).method_1021(0.96);
		class_243 p2 = this.method_19538().method_1019(v);
		class_3965 block = this.method_37908().method_17742(new class_3959(this.method_19538(), p2,
			class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
		// The fall goes on until the ray to p2 hits a block or life passes bugLife plus 40. Either
		// way the bug then pops with real true, set 0.1 above the hit point when a block was hit.
		if (block.method_17783() != class_239.class_240.field_1332 && life <= cfg().bugLife + 40) {
			this.method_33574(p2);
			this.method_18799(v);
			return;
		}
		if (block.method_17783() == class_239.class_240.field_1332) this.method_33574(block.method_17784().method_1031(0, 0.1, 0));
		pop(true);
	}

	/**
	 * real chooses the damaging blast. A false pop, or any pop of a HELD bug, only sends a
	 * non-blast effect, and a false pop also plays a quieter, higher sound.
	 */
	void pop(boolean real) {
		if (popped || this.method_37908().field_9236) return;
		popped = true;
		pops++;
		VolcanoConfig c = cfg();
		class_243 pos = this.method_19538();
		if (real && !held()) {
			double r = c.bugRadius;
			for (class_1309 e : this.method_37908().method_8390(class_1309.class, new class_238(pos, pos).method_1014(r + 2),
				e -> e.method_5805() && e != owner)) {
				double d = boxDistance(e.method_5829(), pos);
				if (d > r) continue;
				// Entities come from a box grown by bugRadius plus 2 and are filtered by the exact
				// distance to their box. Damage falls linearly to half at the radius; bugDamage 6
				// with radius 3 gives 4.5 at distance 1.5. A hit that succeeds adds a 40-tick
				// burn.
				float dmg = (float) (c.bugDamage * (1 - 0.5 * d / r));
				if (Heat.hurt(owner, e, Heat.BUG, dmg, this, null, false)) Burn.apply(owner, e, 40);
			}
		}
		boolean blast = real && !held();
		// The cast to class_3218 is only reached on the server, because the method returns early
		// on the client.
		VolcanoNet.near((class_3218) this.method_37908(), pos, 64, VolcanoNet.FX_BUGS, this.method_5628(),
			b -> { b.writeByte(VolcanoNet.BUG_POP); VolcanoNet.pos(b, pos); b.writeBoolean(blast); });
		this.method_37908().method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, VolcanoSounds.BUG_POP,
			class_3419.field_15248, real ? 1.2F : 0.6F, real ? 1 : 1.4F);
		this.method_31472();
	}

	/**
	 * Distance from p to the nearest point of the box, which is 0 inside it. On each axis only the
	 * gap past the outer face counts; a box spanning x 0..1 with p.x 3 gives dx 2.
	 */
	public static double boxDistance(class_238 box, class_243 p) {
		double dx = Math.max(0, Math.max(box.field_1323 - p.field_1352, p.field_1352 - box.field_1320));
		double dy = Math.max(0, Math.max(box.field_1322 - p.field_1351, p.field_1351 - box.field_1325));
		double dz = Math.max(0, Math.max(box.field_1321 - p.field_1350, p.field_1350 - box.field_1324));
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Flying or held bugs are popped harmlessly by any damage not caused by their owner.
	 */
	@Override
	public boolean method_5643(class_1282 src, float amt) {
		// STUCK and FALLING bugs ignore damage. Damage from the owner is ignored only while the
		// owner is known, so with a null owner any source pops the bug.
		if (this.method_37908().field_9236 || popped || method_5679(src)) return false;
		if (state() != FLY && state() != HELD) return false;
		if (src.method_5529() == owner && owner != null) return false;
		swatted++;
		class_243 pos = this.method_19538();
		// Sets popped directly instead of calling pop, so a swat deals no damage and isn't counted
		// in pops.
		popped = true;
		VolcanoNet.near((class_3218) this.method_37908(), pos, 48, VolcanoNet.FX_BUGS, this.method_5628(), b -> { b.writeByte(VolcanoNet.BUG_SWAT); VolcanoNet.pos(b, pos); });
		this.method_37908().method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, VolcanoSounds.BUG_POP,
			class_3419.field_15248, 0.5F, 1.7F);
		this.method_31472();
		return true;
	}

	@Override
	public boolean method_5863() { return !method_31481() && (state() == FLY || state() == HELD); }
	@Override
	public boolean method_5732() { return state() == FLY || state() == HELD; }
	@Override
	public boolean method_5810() { return false; }
	/**
	 * True when the squared distance is under 96 squared, that is within 96 units.
	 */
	@Override
	public boolean method_5640(double d) { return d < 96 * 96; }
	@Override
	public class_2596<class_2602> method_18002() { return new class_2604(this); }
	/**
	 * Reading and writing are both empty, so none of ownerUuid, life or state is stored in the
	 * compound.
	 */
	@Override
	protected void method_5749(class_2487 nbt) { }
	@Override
	protected void method_5652(class_2487 nbt) { }
	@Override
	public boolean method_31746() { return false; }
}

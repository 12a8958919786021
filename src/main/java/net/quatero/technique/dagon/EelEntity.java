/*
 * EelEntity is a short-lived entity run as a state machine. It flies from an anchor beside the
 * owner's forearm along a bent curve to an aim point. If it lands a hit it bites and slows the
 * target, and then it flies back and removes itself. State, owner id, target id and side are kept
 * in tracked data so clients can follow them. Only the server runs the phases: each tick it
 * re-resolves the owner, then dispatches on the state. Damage taken lowers hp and forces a release
 * at zero. The speed modifier added while biting is removed by release or vanish.
 */
package net.quatero.technique.dagon;

import java.util.UUID;

import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1937;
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
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** an eel that reaches out, bites and holds its target, then returns to the forearm. */
public class EelEntity extends class_1297 implements GeoEntity {

	/**
	 * the STATE byte takes these values. OUT goes to BITE, HELD or BACK; BITE goes to BACK; HELD
	 * goes to BACK once stateT passes 10; BACK ends in vanish.
	 */
	public static final byte OUT = 0, BITE = 1, BACK = 2, HELD = 3;
	/**
	 * at REACH_TICKS 6, stateT 3 gives p = 0.5 and an eased curve position of 1 - 0.5³ = 0.875.
	 */
	public static final int REACH_TICKS = 6;
	public static final int BACK_TICKS = 6;

	/**
	 * these tracked keys are registered against this class, and their defaults are set in
	 * method_5693.
	 */
	private static final class_2940<Byte> STATE =
			class_2945.method_12791(EelEntity.class, class_2943.field_13319);
	private static final class_2940<Integer> OWNER =
			class_2945.method_12791(EelEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> TARGET =
			class_2945.method_12791(EelEntity.class, class_2943.field_13327);
	private static final class_2940<Byte> SIDE =
			class_2945.method_12791(EelEntity.class, class_2943.field_13319);

	/**
	 * a fixed id lets the hold modifier be found, so bite adds it only once and release or vanish
	 * can remove it.
	 */
	private static final UUID MOD_HOLD = UUID.fromString("e1f3a5c7-2b4d-4e6f-8a0c-3d5f7b9e1a24");

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * ownerUuid is set only by the spawning constructor. While it is null the server tick does
	 * nothing.
	 */
	@Nullable private UUID ownerUuid;
	@Nullable private class_1309 owner;
	@Nullable private class_1309 target;

	private class_243 aim = class_243.field_1353;
	private class_243 from = class_243.field_1353;
	private class_243 backFrom = class_243.field_1353;

	private int t;
	/**
	 * setState resets stateT to 0. The tick raises it before dispatching, so the first tick in a
	 * new state sees 1.
	 */
	private int stateT;

	/**
	 * hp comes from config in the spawning constructor and drops in method_5643.
	 */
	private float hp;
	private boolean gone;

	/**
	 * these are static counters shared by every eel and are never reset here.
	 */
	public static int bitesTotal, released, held;

	public boolean bit;
	public int clientStateAge;
	public long lastDripTick = -1L;
	/**
	 * clientLast starts at -1, so the first synced state counts as a change.
	 */
	private byte clientLast = -1;

	public EelEntity(class_1299<?> type, class_1937 level) {
		super(type, level);
		this.field_5960 = true;
		this.method_5875(true);
	}

	/**
	 * target may be null, which makes TARGET -1; the eel then flies only toward aim.
	 */
	public EelEntity(class_1937 level, class_1309 owner, int side, @Nullable class_1309 target, class_243 aim) {
		this(DagonModule.EEL, level);
		this.owner = owner;
		this.ownerUuid = owner.method_5667();
		this.target = target;
		this.aim = aim;
		this.hp = cfg().eelHp;
		this.field_6011.method_12778(OWNER, owner.method_5628());
		this.field_6011.method_12778(TARGET, target == null ? -1 : target.method_5628());
		this.field_6011.method_12778(SIDE, (byte) side);
		this.from = forearm(owner, side);
		this.method_33574(from);
	}

	static TideConfig cfg() {
		return DagonModule.CONFIG;
	}

	@Override
	protected void method_5693() {
		this.field_6011.method_12784(STATE, (byte) 0);
		this.field_6011.method_12784(OWNER, -1);
		this.field_6011.method_12784(TARGET, -1);
		this.field_6011.method_12784(SIDE, (byte) 1);
	}

	public byte state() {
		return this.field_6011.method_12789(STATE);
	}

	public int ownerId() {
		return this.field_6011.method_12789(OWNER);
	}

	public int targetId() {
		return this.field_6011.method_12789(TARGET);
	}

	public int side() {
		return this.field_6011.method_12789(SIDE);
	}

	public boolean held() {
		return state() == HELD;
	}

	@Nullable
	public UUID ownerUuid() {
		return ownerUuid;
	}

	/** arm anchor, just off the forearm — eels leave the body from here and return here. */
	static class_243 forearm(class_1309 owner, int side) {
		// example at yaw 0: looking is (0,0,1) and right is (1,0,0), so side 1 sits 0.55 toward +x
		// and side -1 sits 0.55 toward -x. The anchor is 0.62 of the owner's height up and 0.35
		// forward.
		float y = (float) Math.toRadians(owner.method_43078());
		class_243 looking = new class_243(-Math.sin(y), 0, Math.cos(y));
		class_243 right = new class_243(-looking.field_1350, 0, looking.field_1352).method_1021(-1);
		return owner.method_19538().method_1031(0, owner.method_17682() * 0.62, 0)
				.method_1019(right.method_1021(0.55 * side)).method_1019(looking.method_1021(0.35));
	}

	private void setState(byte s) {
		this.field_6011.method_12778(STATE, s);
		this.stateT = 0;
	}

	@Override
	public void method_5674(class_2940<?> key) {
		super.method_5674(key);
		// this runs only on the client, and only when the state value actually changes. It stamps
		// the age at which the new state arrived.
		if (STATE.equals(key) && method_37908().field_9236 && clientLast != state()) {
			clientLast = state();
			clientStateAge = this.field_6012;
		}
	}

	@Override
	public void method_5773() {
		super.method_5773();
		// clients only pin the eel to the synced target while it bites; all other movement comes
		// from server updates.
		if (method_37908().field_9236) {
			if (state() == BITE && method_37908().method_8469(targetId()) instanceof class_1309 le) {
				this.method_33574(le.method_5829().method_1005().method_1031(0, le.method_17682() * 0.1, 0));
			}
			return;
		}
		if (ownerUuid == null) return;
		// if the reference is missing or removed, the owner is looked up again by UUID in the
		// server world.
		if (owner == null || owner.method_31481()) {
			owner = ownerUuid != null && method_37908() instanceof class_3218 sl
					&& sl.method_14190(ownerUuid) instanceof class_1309 le ? le : null;
		}
		// a dead owner, or one in another world, makes the eel vanish at once.
		if (owner == null || !owner.method_5805() || owner.method_37908() != method_37908()) {
			vanish();
			return;
		}
		t++;
		stateT++;
		switch (state()) {
			case OUT -> out();
			case BITE -> bite();
			case BACK -> back();
			case HELD -> {
				// a warded target is let go after a short while
				if (stateT > 10) startBack();
			}
		}
	}

	/** quadratic curve from a to b, bent sideways by the eel's side and slightly upward. */
	class_243 arc(class_243 a, class_243 b, double u) {
		// example: a at the origin, b at (10,0,0), side 1. mid is (5,0,0), the normal is (0,0,-1),
		// the bend is min(3.2, 3.8) = 3.2 and the lift is 0.6. That gives ctrl (5,0.6,-3.2), and u
		// 0.5 yields (5,0.3,-1.6).
		class_243 mid = a.method_1019(b.method_1020(a).method_1021(0.5));
		class_243 normal = new class_243(-(b.field_1350 - a.field_1350), 0, b.field_1352 - a.field_1352);
		// when a and b are almost straight above each other the normal has no length, so the x
		// axis times side is used instead.
		if (normal.method_1027() < 1.0e-6) normal = new class_243(side(), 0, 0); else normal = normal.method_1029().method_1021(-side());
		class_243 ctrl = mid.method_1019(normal.method_1021(Math.min(3.2, b.method_1020(a).method_1033() * 0.38)))
				.method_1031(0, b.method_1020(a).method_1033() * 0.06, 0);
		double m = 1 - u;
		return a.method_1021(m * m).method_1019(ctrl.method_1021(2 * m * u)).method_1019(b.method_1021(u * u));
	}

	private void out() {
		// the start is recomputed every tick so the curve stays attached to the moving arm.
		from = forearm(owner, side());
		// follow the target while it stays in reach
		if (target != null && target.method_5805() && target.method_37908() == method_37908()
				&& owner.method_5739(target) <= cfg().eelReach + 1.5) {
			// the aim point is the bounding-box centre raised by a tenth of the height, the same
			// point bite and the client use.
			aim = target.method_5829().method_1005().method_1031(0, target.method_17682() * 0.1, 0);
		}
		double p = class_3532.method_15350(stateT / (double) REACH_TICKS, 0, 1);
		double e = 1 - Math.pow(1 - p, 3);
		class_243 pos = arc(from, aim, e);
		// a target within 1.6 that wards the eel's damage source stops the reach and puts the eel
		// into HELD.
		if (target != null && pos.method_1022(target.method_5829().method_1005()) < 1.6
				&& Techniques.wards(target, TideDamage.source(method_37908(), TideDamage.EEL, this, owner, null))) {
			held++;
			this.method_33574(pos);
			setState(HELD);
			return;
		}
		this.method_33574(pos);
		this.method_36456((float) Math.toDegrees(Math.atan2(-(aim.field_1352 - from.field_1352), aim.field_1350 - from.field_1350)));
		// when p reaches 1 the bite lands only if the target is alive, within 1.4 plus half its
		// width, not dodging, and hurt succeeds. Otherwise the eel turns back.
		if (p >= 1) {
			if (target != null && target.method_5805()
					&& pos.method_1022(target.method_5829().method_1005()) < 1.4 + target.method_17681() * 0.5
					&& !TideDamage.dodging(target)
					&& TideDamage.hurt(owner, target, TideDamage.EEL, cfg().eelDamage, this, null, false)) {
				bit = true;
				bitesTotal++;
				class_243 c = method_19538();
				method_37908().method_43128(null, c.field_1352, c.field_1351, c.field_1350, TideSounds.EEL_BITE, class_3419.field_15248, 1.1f,
						0.9f + field_5974.method_43057() * 0.15f);
				setState(BITE);
			} else {
				startBack();
			}
		}
	}

	private void bite() {
		if (target == null || !target.method_5805() || target.method_37908() != method_37908()) {
			release();
			return;
		}
		// for eelHold ticks the eel rides the target and keeps a single speed modifier on it.
		// Unless TideBreak.on("eel") is set, the modifier is added when missing.
		if (stateT <= cfg().eelHold) {
			this.method_33574(target.method_5829().method_1005().method_1031(0, target.method_17682() * 0.1, 0));
			// slow the held target once
			class_1324 speed = target.method_5996(class_5134.field_23719);
			if (speed != null && speed.method_6199(MOD_HOLD) == null && !TideBreak.on("eel")) {
				speed.method_26835(new class_1322(MOD_HOLD, "quatero tide eel",
						-cfg().eelHoldSlow, class_1322.class_1323.field_6331));
			}
		} else {
			release();
		}
	}

	/**
	 * release removes the hold modifier before turning back. Both damage and the end of a bite use
	 * it.
	 */
	void release() {
		if (target != null) {
			class_1324 speed = target.method_5996(class_5134.field_23719);
			if (speed != null) speed.method_6200(MOD_HOLD);
		}
		startBack();
	}

	private void startBack() {
		// backFrom freezes where the return starts, while the end point still follows the arm.
		backFrom = method_19538();
		setState(BACK);
	}

	private void back() {
		// smoothstep easing: p 0.25 gives 0.156 and p 0.5 gives 0.5. The eel vanishes after
		// BACK_TICKS.
		double p = class_3532.method_15350(stateT / (double) BACK_TICKS, 0, 1);
		class_243 end = forearm(owner, side());
		this.method_33574(backFrom.method_35590(end, p * p * (3 - 2 * p)));
		if (p >= 1) vanish();
	}

	void vanish() {
		// the gone flag makes vanish run once. The modifier is removed here only if the eel
		// vanishes mid-bite.
		if (gone) return;
		gone = true;
		if (target != null && state() == BITE) {
			class_1324 speed = target.method_5996(class_5134.field_23719);
			if (speed != null) speed.method_6200(MOD_HOLD);
		}
		this.method_31472();
	}

	/** the owner can't hurt its own eels; enough damage makes an eel let go. */
	@Override
	public boolean method_5643(class_1282 src, float amount) {
		// damage is refused on clients, after vanish, from invulnerable sources and while
		// returning.
		if (method_37908().field_9236 || gone || method_5679(src)
				|| state() == BACK) return false;
		class_1297 attacker = src.method_5529();
		// hits whose attacker has the owner's UUID are ignored.
		if (attacker != null && ownerUuid != null && ownerUuid.equals(attacker.method_5667())) return false;
		hp -= amount;
		class_243 c = method_19538();
		method_37908().method_43128(null, c.field_1352, c.field_1351, c.field_1350, TideSounds.SPLASH, class_3419.field_15248, 0.7f, 1.3f);
		TideNet.near((class_3218) method_37908(), c, 48, TideNet.FX_HIT, method_5628(), buf -> {
			buf.writeByte(1);
			buf.writeFloat(amount);
			TideNet.pos(buf, c);
		});
		// at zero hp the eel releases; BACK then makes it refuse further damage.
		if (hp <= 0) {
			released++;
			release();
		}
		return true;
	}

	@Override
	public boolean method_5863() {
		// the eel can be targeted only under the same conditions in which method_5643 accepts
		// damage.
		return !method_31481() && !gone && state() != BACK;
	}

	@Override public boolean method_5810() { return false; }
	@Override public boolean method_5732() { return !gone; }
	/**
	 * d is compared to 96 squared.
	 */
	@Override public boolean method_5640(double d) { return d < 96 * 96; }

	@Override public class_2596<class_2602> method_18002() {
		return new class_2604(this);
	}

	/**
	 * nothing is saved or read, so a reloaded eel has no ownerUuid and stays inert.
	 */
	@Override protected void method_5749(class_2487 t) {}
	@Override protected void method_5652(class_2487 t) {}

	public boolean method_31746() { return false; }

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}

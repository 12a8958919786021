package net.quatero.technique.sukuna;

import java.util.EnumSet;

import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.combat.Combat;
import net.quatero.combat.CombatGoal;
import net.quatero.domain.Clash;
import net.quatero.domain.DomainManager;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.technique.quatero.ShutterEntity;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1347;
import net.minecraft.class_1352;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1394;
import net.minecraft.class_1399;
import net.minecraft.class_1400;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_7260;

/**
 * Sukuna's NPC: fights with his technique's skills and opens Malevolent Shrine
 * once the fight escalates or he is under pressure.
 */
public class SukunaEntity extends JujutsuNpc {
	public static final float CE_MAX = 2000F;

	/** Ticks of hand-signing before a spell goes off. */
	public static final int PRESIGN = 20;

	/** Fight length after which he is forced to open his domain. */
	public static final int ESCALATE_TICKS = 400;

	/** Ticks with nobody inside his shrine before he presses the domain slot again. */
	public static final int ALONE_TICKS = 100;
	/** Ticks the target must stay inside the shrine before a Fuga is considered. */
	public static final int FUGA_WAIT_IN_RANGE = 200;

	private int presign;
	private boolean presignFuga;
	private float presignDmg;
	// Tick the current fight started, -1 while there is no live target.
	private int fightStart = -1;
	private int nextShrine, nextWorldRoll, nextHachi;
	private int skillCd = 20;
	private int alone;
	private int targetInRange;
	private int counterWait;
	private class_243 home; // position where the current fight started
	private boolean cookShown;
	/** HP samples taken every 50 ticks, used to detect heavy recent losses. */
	private float hpMark = -1, hpMarkOld = -1;
	boolean cookingRush;

	public SukunaEntity(class_1299<? extends SukunaEntity> type, class_1937 world) {
		super(type, world);
	}

	public int presignTicks() {
		return presign;
	}

	@Override
	protected QuateroConfig.CombatProfile profile() {
		return Quatero.CONFIG.npcSukuna;
	}

	public static class_5132.class_5133 createAttributes() {
		return baseAttributes(Quatero.CONFIG.npcSukuna, 40.0);
	}

	@Override
	protected void method_5959() {
		var profile = profile();
		field_6201.method_6277(0, new class_1347(this));
		field_6201.method_6277(1, new CastGoal());
		field_6201.method_6277(4, new StayNearShrineGoal());
		field_6201.method_6277(5, new SkillGoal());
		field_6201.method_6277(6, new CombatGoal(this, 1.15, Quatero.CONFIG.comboReach, profile) {
			@Override
			public boolean method_6264() {
				return closeIn() && super.method_6264();
			}

			@Override
			public boolean method_6266() {
				return closeIn() && super.method_6266();
			}

			/** The rush leaves the swings to his skills. */
			@Override
			protected boolean mayAttack() {
				return !cookingRush;
			}

			@Override
			protected double approachTo() {
				return cookingRush && !kites(method_5968()) ? 2.5 : super.approachTo();
			}
		});
		field_6201.method_6277(7, new StandoffGoal());
		field_6201.method_6277(8, new class_1394(this, 0.8));
		field_6201.method_6277(9, new class_1361(this, class_1657.class, 8F));
		field_6201.method_6277(10, new class_1376(this));

		field_6185.method_6277(1, new class_1399(this));
		field_6185.method_6277(2, new TargetAttackersGoal(this));
		field_6185.method_6277(3, new class_1400<>(this, class_1657.class, true));
	}

	private JujutsuData ce() {
		return Techniques.data(this);
	}

	/** Whether he still wields his own technique. */
	private boolean mine() {
		return Techniques.of(this) == SukunaTechnique.INSTANCE;
	}

	@Override
	public void method_5773() {
		// Runs on the server only, once, since the attachment then exists. It comes before super
		// so the rest of the tick sees the max and the technique.
		if (!method_37908().field_9236 && !hasAttached(Quatero.JUJUTSU)) {
			getAttachedOrCreate(Quatero.JUJUTSU).max = CE_MAX;
			Techniques.set(this, SukunaTechnique.ID);
		}
		super.method_5773();
	}

	@Override
	public boolean method_5643(class_1282 source, float amount) {
		boolean hurt = super.method_5643(source, amount);
		// Enough damage while hand-signing interrupts the sign.
		if (hurt && presign > 0 && !method_37908().field_9236) {
			presignDmg += amount;
			if (presignDmg >= SukunaModule.CONFIG.handSignInterruptDamage) {
				presign = 0;
				nextShrine = field_6012 + 100; // brief pause before the next attempt
				net.quatero.technique.sukuna.SukunaNet.fx(this, SukunaNet.FX_POSE, buf -> {
					buf.method_10804(0);
					buf.method_10804(0);
				});
			}
		}
		return hurt;
	}

	@Override
	protected void method_5958() {
		super.method_5958();
		var target = method_5968();
		if (target != null && target.method_5805()) {
			// Set once per fight. Switching straight from one live target to another keeps the old
			// start and home; only a missing or dead target resets them.
			if (fightStart < 0) {
				fightStart = field_6012;
				home = method_19538();
			}
		} else {
			fightStart = -1;
			cookShown = false;
			hpMarkOld = hpMark = -1F;
		}
		// hpMarkOld holds the sample from 50 ticks before hpMark, so forcedOpen measures loss over
		// the last 50 to 100 ticks. After a reset both are -1, and the loss check stays off until
		// two samples have been taken.
		if (field_6012 % 50 == 0) {
			hpMarkOld = hpMark;
			hpMark = method_6032();
		}
		var sh = SukunaTechnique.shrine(this);
		trackCome(target, sh);
		// Latches on the first tick in a fight with no shrine and SKILL_3 not ready. It is cleared
		// only when the fight ends, and escalated() reads it.
		if (fightStart >= 0 && sh == null && !SukunaTechnique.ready(this, Technique.Slot.SKILL_3)) {
			cookShown = true;
		}
		// Counts consecutive ticks only. A single tick with the target outside the shrine resets
		// it to 0, and Fuga in the shrine waits for 200 such ticks.
		targetInRange = sh != null && target != null && target.method_5805() && sh.inside(target) ? targetInRange + 1 : 0;
		// Count ticks with neither the target nor any player inside his shrine.
		if (sh != null && (sh.frozen() || sh.method_37908() != method_37908() || Clash.shields(method_5667()))) {
			alone = 0;
		} else if (sh != null) {
			alone = (target != null && target.method_5805() && sh.inside(target))
				|| !method_37908().method_8390(class_1657.class,
				new class_238(sh.method_19538(), sh.method_19538()).method_1014(sh.radius()),
				p -> p.method_5805() && !p.method_7325() && !p.method_7337() && sh.inside(p)).isEmpty() ? 0 : alone + 1;
			// After a press the counter restarts, so the next press needs another ALONE_TICKS.
			if (alone >= ALONE_TICKS && !SukunaTechnique.casting(this)) {
				alone = 0;
				Techniques.input(this, Technique.Slot.DOMAIN, true, false);
			}
		} else alone = 0;
		// Answer a target signing a domain nearby with his own.
		if (Quatero.CONFIG.clashEnabled && Quatero.CONFIG.clashNpcReact && sh == null && presign <= 0
			&& target != null && target.method_5805() && !SukunaTechnique.casting(this)
			&& Techniques.signingDomain(target) && method_5858(target) <= 400.0) {
			// Fires after clashNpcReactTicks ticks in a row. The counter also resets when the open
			// is refused, so retries come at the same interval.
			if (++counterWait >= Quatero.CONFIG.clashNpcReactTicks) {
				counterWait = 0;
				JujutsuData data = Techniques.data(this);
				if (data != null && data.burnout <= 0 && data.ce >= SukunaModule.CONFIG.costShrine
					&& !net.quatero.domain.DomainManager.canOpen(this, net.quatero.domain.DomainManager.Kind.OPEN,
						SukunaTechnique.groundCentre(this), SukunaModule.CONFIG.shrineRadius).denied())
					Techniques.input(this, Technique.Slot.DOMAIN, true, false);
			}
		} else counterWait = 0;
		// The signed spell goes off when the presign runs out.
		if (presign > 0) {
			// presign reaches 0 here only once per sign. An interruption in method_5643 sets it to
			// 0 directly, so nothing fires then. The DOMAIN press passes narrow() as its last
			// argument.
			if (--presign == 0) {
				if (presignFuga) Techniques.input(this, Technique.Slot.SKILL_3, true, false);
				else Techniques.input(this, Technique.Slot.DOMAIN, true, narrow());
			}
		}
	}

	/** Whether the current fight has escalated far enough for him to open his domain. */
	private boolean escalated() {
		if (fightStart < 0) return false;
		if (forcedOpen()) return true;
		// Without forced pressure he opens only against a target with at least 150 max HP, and
		// only once cookShown is set.
		return strong(method_5968()) && cookShown;
	}

	/**
	 * Pressure states that force a domain: a long fight, low HP, three or more
	 * opponents, or a heavy recent HP loss against a strong foe.
	 */
	private boolean forcedOpen() {
		// && binds tighter than ||, so the heavy-loss branch alone needs a strong target and a
		// valid old sample. E.g. with max HP 200 and npcPressedLoss 0.25, a drop of 50 or more
		// since hpMarkOld forces the domain.
		return fightStart >= 0 && (field_6012 - fightStart >= ESCALATE_TICKS
			|| method_6032() <= method_6063() * SukunaModule.CONFIG.npcShrineHp
			|| SukunaTechnique.opponents(this) >= 3
			|| strong(method_5968()) && hpMarkOld >= 0F
			&& hpMarkOld - method_6032() >= method_6063() * SukunaModule.CONFIG.npcPressedLoss);
	}

	private static boolean strong(class_1309 t) {
		return t != null && t.method_6063() >= 150F;
	}

	/** Minimum distance for his ranged skills against this target. */
	private static double rangedMin(class_1309 t) {
		return t instanceof class_1657 ? 7.9 : 5.0;
	}

	/** Strong non-player foes are kited instead of closed in on. */
	private static boolean kites(class_1309 t) {
		return strong(t) && !(t instanceof class_7260) == !(t instanceof class_7260) && strong(t) && !(t instanceof class_1657);
	}

	private static boolean safeFor(class_1309 t, int windup) {
		return !(t instanceof class_7260) || CombatGoal.meleeFreeFor(t, windup);
	}

	/** Whether now is a safe window to start the shrine against this target. */
	private static boolean shrineSlot(class_1309 t) {
		if (!(t instanceof class_7260)) return true;
		long boom = CombatGoal.boomSince(t);
		Combat.State combat = Combat.peek(t);
		// Inclusive window of 13 to 28 ticks after the boom, or a stagger of 32 or more.
		return boom >= 13 && boom <= 28 || combat != null && combat.stagger >= 32;
	}

	/** True when at most one player (counting the target) is within 24 blocks. */
	private boolean narrow() {
		var target = method_5968();
		int others = method_37908().method_8390(class_1657.class,
			method_5829().method_1014(24.0),
			p -> p.method_5805() && !p.method_7325() && !p.method_7337() && p != target).size();
		// A target that is not a player still counts as one, so a target plus any other player
		// within 24 blocks gives false.
		return others + (target != null ? 1 : 0) <= 1;
	}

	/**
	 * Resetting presignDmg makes the interrupt threshold apply to each sign separately.
	 */
	private void startPresign(boolean fuga) {
		presign = PRESIGN;
		presignFuga = fuga;
		presignDmg = 0F;
		method_5942().method_6340();
		net.quatero.technique.sukuna.SukunaNet.fx(this, SukunaNet.FX_POSE, buf -> {
			buf.method_10804(6);
			buf.method_10804(PRESIGN);
		});
		Omens.sound(this, SukunaSounds.SUKUNA_PRESIGN, class_3419.field_15251, 1.5F, 1.0F);
		var sh = SukunaTechnique.shrine(this);
		// Only a Fuga sign with his shrine up roars, and only while Omens.broken.
		if (fuga && sh != null && Omens.broken) sh.roar();
	}

	// After a Hachi during the rush he backs off until this tick.
	private int cookBackUntil = -1;
	private boolean cookDodged;
	static final int COOK_BACK = 40;

	static final double HACHI_OUT_REACH = 2.8;
	static final double HACHI_APPROACH = 2.5;
	private double rushRef;

	public boolean cookingRushNow() {
		return cookingRush;
	}

	/**
	 * -1 means no reference distance is held.
	 */
	private int rushRefAge = -1;
	private int rushBlockedUntil = -1;
	/** Ticks without progress after which the rush counts as stalled. */
	static final int RUSH_STALL = 20;
	/** How long a stalled rush stays blocked. */
	static final int RUSH_BLOCK = 150;
	/** Minimum distance gain that counts as rush progress. */
	static final double RUSH_PROGRESS = 0.5;
	private double comeRef;

	/** Drops the rush when it makes no progress towards the target for {@link #RUSH_STALL} ticks. */
	private void trackRush(class_1309 t, double dist) {
		// A new reference is taken only when he gets more than RUSH_PROGRESS closer. E.g. from
		// 8.0, a distance of 7.4 counts as progress but 7.6 does not.
		if (rushRefAge < 0 || dist < rushRef - RUSH_PROGRESS) {
			rushRef = dist;
			rushRefAge = field_6012;
			return;
		}
		// Standing within Hachi reach keeps the reference fresh, so the rush never stalls there.
		if (dist <= HACHI_OUT_REACH) rushRefAge = field_6012;
		else if (field_6012 - rushRefAge >= RUSH_STALL) {
			cookingRush = false;
			rushBlockedUntil = field_6012 + RUSH_BLOCK;
			rushRefAge = -1;
			if (t instanceof class_1657 && dist <= 4.8) blockCome(t);
		}
	}

	private int comeRefAge = -1;
	private boolean comeBlocked;
	private class_243 comeBlockPos;
	static final int COME_STALL = 20;
	static final double COME_RANGE = 4.8;
	/** Distance the player has to move away from the blocked spot to lift the block. */
	static final double COME_MOVED = 2.0;
	static final double KITE_FAR = 10.0;
	static final double FLEE_DODGE = 6.5;
	static final double HACHI_LAND = 5.3;
	/** Kite radius around his fight start point when he has no shrine. */
	static final double HOME_KITE = 12.0;
	private double foeClosing;
	private class_243 foePrev;

	private void blockCome(class_1309 t) {
		comeBlocked = true;
		comeBlockPos = t.method_19538();
		comeRefAge = -1;
	}

	public boolean comeBlockedNow() {
		return comeBlocked;
	}

	/** Blocks closing in on a player when the approach stalls for {@link #COME_STALL} ticks. */
	private void trackCome(class_1309 t, ShrineEntity sh) {
		var me = ce();
		if (!(t instanceof class_1657) || !t.method_5805()) {
			comeBlocked = false;
			comeRefAge = -1;
			return;
		}
		if (comeBlocked && (comeBlockPos == null || t.method_37908() != method_37908()
			|| t.method_19538().method_1025(comeBlockPos) > 4.0)) comeBlocked = false;
		double dist = method_5739(t);
		// Tracks the approach only with no shrine, no burnout, at least 60 CE, no rush and no
		// back-off, and within COME_RANGE. Otherwise the reference is dropped.
		if (!(t instanceof class_1657 && sh == null && me != null && me.burnout <= 0 && me.ce >= 60
			&& !cookingRush && field_6012 >= cookBackUntil
			&& dist <= COME_RANGE)) {
			comeRefAge = -1;
			return;
		}
		// Reaching fist reach or 2.8 counts as success and clears any block.
		if (Combat.inFistReach(this, t) || dist <= 2.8) {
			comeBlocked = false;
			comeRefAge = -1;
			return;
		}
		// While blocked, no new reference is taken; only the lift checks above can clear the
		// block.
		if (comeBlocked) return;
		// Stalls after COME_STALL ticks without closing more than RUSH_PROGRESS on the reference
		// distance.
		if (comeRefAge >= 0 && !(dist < comeRef - RUSH_PROGRESS)) {
			if (field_6012 - comeRefAge >= COME_STALL) blockCome(t);
			return;
		}
		comeRef = dist;
		comeRefAge = field_6012;
	}

	/** Whether the melee goal should engage instead of the standoff. */
	private boolean closeIn() {
		var sh = SukunaTechnique.shrine(this);
		var target = method_5968();
		if (target == null) return false;
		if (sh == null) {
			JujutsuData data = ce();
			// Without the CE for his skills, or during a rush, he always closes in.
			if (data == null || data.burnout > 0 || data.ce < 60F || cookingRush) return true;
			if (!kites(target)) {
				return field_6012 >= cookBackUntil && !comeBlocked && method_5858(target) <= sq(4.8);
			}
		} else if (CombatGoal.inBoomWindow(target)) {
			return false;
		}
		// A staggered or rooted player within 2.8 always draws him in.
		if (target instanceof class_1657 && method_5858(target) <= sq(2.8)
			&& (Combat.staggered(target) || ShutterEntity.rooted(target))) return true;
		Combat.State state = Combat.peek(this);
		// Falls back to melee when his own dodge is cooling down and the foe is within 1.96
		// blocks.
		return state != null && state.dodgeCd > 0 && method_5858(target) <= sq(1.96);
	}

	/** Keeps his distance from the target, or kites around the shrine or his start point. */
	class StandoffGoal extends class_1352 {
		private int repath, unseenTicks;

		StandoffGoal() {
			method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
		}

		@Override
		public boolean method_6264() {
			var target = method_5968();
			return target != null && target.method_5805() && !closeIn();
		}

		@Override
		public boolean method_6266() {
			return method_6264();
		}

		@Override
		public void method_6270() {
			method_5942().method_6340();
		}

		@Override
		public boolean method_38846() {
			return true;
		}

		@Override
		public void method_6268() {
			var target = method_5968();
			if (target == null) return;
			method_5988().method_6226(target, 30F, 30F);
			unseenTicks = method_6057(target) ? 0 : unseenTicks + 1;
			var sh = SukunaTechnique.shrine(SukunaEntity.this);
			if (sh == null && !kites(target)) {
				double d2 = method_5858(target);
				// 576 and 256 are 24 and 16 squared. More than 20 unseen ticks also forces a
				// direct chase.
				if (d2 > 576.0 || unseenTicks > 20) {
					method_5942().method_6335(target, 0.9);
					return;
				}
				if (d2 > 256.0) {
					if (--repath > 0) return;
					repath = 5;
					method_5942().method_6335(target, 0.6);
					return;
				}
				// Hold a player at about 8 blocks.
				if (target instanceof class_1657 && d2 < 64 && !cookingRush) {
					var off = method_19538().method_1020(target.method_19538()).method_18805(1, 0, 1);
					// A zero offset falls back to +Z so normalising never divides by zero.
					var p = target.method_19538().method_1019((off.method_1027() < 1.0E-4 ? new class_243(0, 0, 1) : off.method_1029()).method_1021(8));
					method_5942().method_6340();
					method_5962().method_6239(p.field_1352, p.field_1351, p.field_1350, 1.0);
					return;
				}
				method_5942().method_6340();
				return;
			}
			// The anchor is the shrine first, then the fight's home, then his own position.
			var anchor = sh != null ? sh.method_19538() : home != null ? home : method_19538();
			double lim = sh != null ? sh.radius() * 0.6 : HOME_KITE;
			double dist = Math.sqrt(method_5858(target));
			if (sh == null && (dist > 24.0 || unseenTicks > 20)) {
				method_5942().method_6335(target, 0.9);
				return;
			}
			boolean frozen = Combat.staggered(target) || ShutterEntity.rooted(target);
			long boomT0 = CombatGoal.boomT0(target);
			long since = boomT0 < 0 ? -1 : Combat.now(target) - boomT0;
			// 16 to 32 ticks after boomT0 he holds back his dodge; since is -1 when there is no
			// boom.
			boolean baited = since >= 16 && since <= 32;
			boolean player = target instanceof class_1657;
			if (!player && frozen && dist < FLEE_DODGE && !SukunaTechnique.casting(SukunaEntity.this)) {
				if (--repath > 0 && !method_5942().method_6357()) return;
				repath = 3;
				var p = fleePoint(anchor, lim, target);
				method_5942().method_6337(p.field_1352, p.field_1351, p.field_1350, 1.15);
			} else if (!frozen && dist <= (player ? 4.0 : KITE_FAR)) {
				var p = fleePoint(anchor, lim, target);
				var state = Combat.peek(SukunaEntity.this);
				if (!baited && dist <= (player ? 4.0 : 6.5) && state != null && state.dodgeCd == 0
					&& !SukunaTechnique.casting(SukunaEntity.this))
					dodge(SukunaEntity.this, target, dodgeDir(target, p));
				if (--repath > 0 && !method_5942().method_6357()) return;
				repath = 3;
				method_5942().method_6337(p.field_1352, p.field_1351, p.field_1350, 1.15);
			} else {
				method_5942().method_6340();
			}
		}
	}

	/**
	 * Picks, among five directions 5 blocks from him, the point (clamped to {@code lim}
	 * around {@code centre}) that lies farthest from {@code t}.
	 */
	class_243 fleePoint(class_243 centre, double lim, class_1309 t) {
		// Works in the horizontal plane. o is tangent to the circle around centre, or
		// perpendicular to the escape line when he stands at the centre. Candidates beyond lim are
		// pulled back onto the circle, so with lim 12 a point 15 out lands at 12.
		var c = centre.method_18805(1, 0, 1);
		var me = method_19538().method_18805(1, 0, 1);
		var tp = t.method_19538().method_18805(1, 0, 1);
		var away = me.method_1020(tp);
		var out = me.method_1020(c);
		var f = away.method_1027() < 1.0E-4 ? new class_243(1, 0, 0) : away.method_1029();
		var o = out.method_1027() < 1.0E-4 ? new class_243(-f.field_1350, 0, f.field_1352)
			: new class_243(-out.field_1350, 0, out.field_1352).method_1029();
		var best = me;
		// Starts at -1 so the first candidate always wins; squared distances are enough because
		// only their order matters.
		double bestChe = -1;
		for (var d : new class_243[] {f, o, o.method_22882(), f.method_1019(o).method_1029(), f.method_1020(o).method_1029()}) {
			var p = me.method_1019(d.method_1021(5.0));
			var cv = p.method_1020(c);
			if (cv.method_1033() > lim) p = c.method_1019(cv.method_1029().method_1021(lim));
			double che = p.method_1025(tp);
			if (che > bestChe) {
				bestChe = che;
				best = p;
			}
		}
		return new class_243(best.field_1352, method_23318(), best.field_1350);
	}

	/**
	 * Maps the direction towards {@code p}, relative to the line to the foe, onto the
	 * closest dodge direction code; 0 when either direction is degenerate.
	 */
	private int dodgeDir(class_1309 t, class_243 p) {
		var fwd = t.method_19538().method_1020(method_19538()).method_18805(1, 0, 1);
		var to = p.method_1020(method_19538()).method_18805(1, 0, 1);
		if (fwd.method_1027() < 1.0E-4 || to.method_1027() < 1.0E-4) return 0;
		fwd = fwd.method_1029();
		to = to.method_1029();
		var right = new class_243(-fwd.field_1350, 0, fwd.field_1352);
		double ft = to.method_1026(fwd), rt = to.method_1026(right);
		// Each code pairs with a unit vector in the foe-relative frame of along fwd and along
		// right. None points towards the foe, and an escape straight away from it gives code 2.
		int[] ix = {2, 6, 10, 4, 8};
		double[][] dir = {{-1, 0}, {-Math.sqrt(0.5), -Math.sqrt(0.5)}, {-Math.sqrt(0.5), Math.sqrt(0.5)},
			{0, -1}, {0, 1}};
		int best = 2;
		double bestDot = -2;
		for (int k = 0; k < ix.length; k++) {
			double d = dir[k][0] * ft + dir[k][1] * rt;
			if (d > bestDot) {
				bestDot = d;
				best = ix[k];
			}
		}
		return best;
	}

	/** Smoothed speed at which the foe moves towards him. */
	private void trackFoe(class_1309 t) {
		if (t == null) {
			foePrev = null;
			foeClosing = 0;
			return;
		}
		var now = t.method_19538();
		if (foePrev != null && t.method_37908() == method_37908()) {
			var toMe = method_19538().method_1020(now).method_18805(1, 0, 1);
			double v = toMe.method_1027() < 1.0E-4 ? 0 : now.method_1020(foePrev).method_18805(1, 0, 1).method_1026(toMe.method_1029());
			// Exponential average that gives the new sample a weight of 1/3, and only approaching
			// movement counts. E.g. 0.3 and a sample of 0.6 give 0.2 + 0.2 = 0.4.
			foeClosing = foeClosing * 2 / 3 + Math.max(0, v) / 3;
		}
		foePrev = now;
	}

	private final double[] distHist = new double[10];
	private int distHistIdx;
	private boolean distHistFull;

	/** Average per-tick closing speed over the last {@code distHist.length} samples. */
	private double approachSpeed(double d) {
		// Ring buffer of 10 samples. It returns 0 until full, then compares with the sample from
		// 10 calls earlier. E.g. 12.0 then 10.0 gives 0.2 per tick. The history carries over
		// between targets.
		double old = distHistFull ? distHist[distHistIdx] : d;
		distHist[distHistIdx] = d;
		distHistIdx = (distHistIdx + 1) % distHist.length;
		if (distHistIdx == 0) distHistFull = true;
		return (old - d) / distHist.length;
	}

	/** Keeps him still and facing his aim while signing or casting. */
	class CastGoal extends class_1352 {
		CastGoal() {
			method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
		}

		@Override
		public boolean method_6264() {
			return presign > 0 || SukunaTechnique.casting(SukunaEntity.this);
		}

		@Override
		public boolean method_6266() {
			return method_6264();
		}

		@Override
		public void method_6269() {
			method_5942().method_6340();
		}

		@Override
		public boolean method_38846() {
			return true;
		}

		@Override
		public void method_6268() {
			// Navigation is stopped every tick, not only at start. He looks at a point 10 blocks
			// along his aim from the eyes.
			method_5942().method_6340();
			var aim = SukunaTechnique.aim(SukunaEntity.this);
			var t = method_5968();
			if (aim != null) {
				var look = method_33571().method_1019(aim.method_1021(10.0));
				method_5988().method_6230(look.field_1352, look.field_1351, look.field_1350, 30F, 30F);
			} else if (t != null) method_5988().method_6226(t, 30F, 30F);
		}
	}

	/**
	 * Picks his skill each tick: the shrine presign when escalated, World Slash from range,
	 * Fuga inside the shrine or once cooked, Hachi up close and Kai at range.
	 */
	class SkillGoal extends class_1352 {
		@Override
		public boolean method_6264() {
			return method_5968() != null;
		}

		@Override
		public boolean method_38846() {
			return true;
		}

		@Override
		public void method_6268() {
			var t = method_5968();
			var ce = ce();
			double tD = t != null ? method_5739(t) : 0.0;
			double tV = t != null ? approachSpeed(tD) : 0.0;
			trackFoe(t);
			if (t != null && t.method_5805() && ce != null && mine() && ce.burnout <= 0 && presign <= 0
				&& !SukunaTechnique.casting(SukunaEntity.this)) {
				var sh = SukunaTechnique.shrine(SukunaEntity.this);
				boolean clear = method_6057(t);
				var se = SukunaTechnique.peek(SukunaEntity.this);
				boolean hasSh = se != null && se.shrine != null;
				// Backing off after a rush Hachi: dodge once if still too close.
				if (field_6012 < cookBackUntil) {
					var f = Combat.peek(SukunaEntity.this);
					// The back-off ends as soon as he reaches rangedMin, with at most one dodge
					// per Hachi.
					if (tD >= rangedMin(t)) cookBackUntil = -1;
					else if (!cookDodged && tD < 6.0 && (f == null || f.dodgeCd == 0)) {
						dodge(SukunaEntity.this, t, 0);
						cookDodged = true;
					}
				}
				// Kited foes without forced pressure wait for the shrineSlot window; every other
				// case uses safeToStartLong with 36.
				boolean slot = kites(t) && !forcedOpen() ? shrineSlot(t) : CombatGoal.safeToStartLong(t, 36);
				if (sh == null && field_6012 >= nextShrine && escalated() && tD <= 16.0 && clear && slot
					&& !DomainManager.inAny(SukunaEntity.this)
					&& !DomainManager.overlaps(method_37908(), SukunaTechnique.groundCentre(SukunaEntity.this),
						SukunaModule.CONFIG.shrineRadius)
					&& ce.ce >= SukunaModule.CONFIG.costShrine) {
					nextShrine = field_6012 + 100;
					startPresign(false);
					return;
				}
				// Rolled at most every 100 ticks with a 25% chance. It keeps a reserve of 300 CE
				// above the cost and needs the target slower than 0.15 per tick.
				if (sh == null && !hasSh && field_6012 >= nextWorldRoll) {
					nextWorldRoll = field_6012 + 100;
					if (tD >= 14.0 && tD <= 40.0 && clear && escalated() && tV < 0.15
						&& ce.ce >= SukunaModule.CONFIG.costWorldSlash + 300.0F
						&& SukunaTechnique.ready(SukunaEntity.this, Technique.Slot.SKILL_4)
						&& field_5974.method_43057() < 0.25F) {
						Techniques.input(SukunaEntity.this, Technique.Slot.SKILL_4, true, false);
						return;
					}
				}
				// Fuga inside the shrine once the target stayed in range long enough.
				if (sh != null && field_6012 >= nextShrine && targetInRange >= FUGA_WAIT_IN_RANGE && sh.age() >= 100L
					&& ce.ce >= SukunaModule.CONFIG.costFuga
					&& (method_5858(t) > 16.0 || sh.total() - sh.age() < 60L)) {
					// E.g. shrine age 100 gives 0.5, age 150 gives 0.75, and age 200 or more gives
					// 1.0. lethal is capped at 40% of the target's max HP.
					float ramp = (float) class_3532.method_15350(sh.age() / 200.0, 0.5, 1.0);
					float lethal = Math.min(t.method_6063() * 0.4F,
						(float) (SukunaModule.CONFIG.fugaDomainDamage * sh.out() * ramp));
					// Fuga goes off when he is under half HP, fewer than 140 ticks of shrine
					// remain, or the target's HP is within lethal.
					if (method_6032() < method_6063() * 0.5F || sh.total() - sh.age() < 140L || t.method_6032() <= lethal) {
						startPresign(true);
						return;
					}
				}
				// Recomputed every tick. It needs a Kai hit within 300 ticks, one opponent, the
				// target within 10, and both skills ready. The windup grows with distance: at tD 7
				// it is 10 + ceil(4 / 0.5) = 18 ticks.
				cookingRush = sh == null
					&& se != null && SukunaTechnique.now(SukunaEntity.this) - se.kaiHit <= 300L
					&& !SukunaTechnique.cooked(SukunaEntity.this)
					&& SukunaTechnique.opponents(SukunaEntity.this) <= 1 && tD <= 10
					&& (t instanceof class_1657 || t.method_6063() >= 40F)
					&& SukunaTechnique.ready(SukunaEntity.this, Technique.Slot.SKILL_2)
					&& SukunaTechnique.ready(SukunaEntity.this, Technique.Slot.SKILL_3)
					&& safeFor(t, 10 + (int) Math.ceil(Math.max(0, tD - 3.0) / 0.5))
					&& field_6012 >= rushBlockedUntil && !comeBlocked;
				if (cookingRush && !kites(t)) trackRush(t, tD);
				else rushRefAge = -1;
				// skillCd drops by one each tick this goal runs.
				boolean cooling = --skillCd > 0;
				boolean warden = t instanceof class_7260;
				if (cooling && (!warden || sh != null)) return;
				boolean open = warden
					? CombatGoal.meleeFreeFor(t, 20) || !cooling && tD >= 10.0 && CombatGoal.safeToStartLong(t, 20)
					: !cooling && tD >= rangedMin(t);
				if (sh == null && !hasSh && open && tD <= 16.0 && clear && SukunaTechnique.cooked(SukunaEntity.this)
					&& SukunaTechnique.opponents(SukunaEntity.this) <= 1
					&& SukunaTechnique.ready(SukunaEntity.this, Technique.Slot.SKILL_3)
					&& ce.ce >= SukunaModule.CONFIG.costFuga) {
					Techniques.input(SukunaEntity.this, Technique.Slot.SKILL_3, true, false);
					skillCd = 10;
					return;
				}
				// Cooked but too close for Fuga: dodge away first.
				if (!warden && sh == null && !hasSh && SukunaTechnique.cooked(SukunaEntity.this) && tD < 7.0
					&& SukunaTechnique.opponents(SukunaEntity.this) <= 1
					&& SukunaTechnique.ready(SukunaEntity.this, Technique.Slot.SKILL_3)
					&& ce.ce >= SukunaModule.CONFIG.costFuga) {
					var state = Combat.peek(SukunaEntity.this);
					if (state == null || state.dodgeCd == 0) dodge(SukunaEntity.this, t, 0);
					skillCd = 5;
					return;
				}
				// Distance the foe is expected to have closed by the time Hachi lands.
				double adjTD = tD - 10 * Math.max(foeClosing,
					!Combat.staggered(t) && !ShutterEntity.rooted(t) ? 0.1 : 0.0);
				boolean strike = sh != null
					? clear && tD <= SukunaModule.CONFIG.hachiDomainRange && sh.inside(t)
					&& (t instanceof class_1657 || adjTD >= HACHI_LAND) && CombatGoal.safeToStartLong(t, 10)
					: warden ? tD <= SukunaModule.CONFIG.hachiReach && CombatGoal.meleeFreeFor(t, 10)
					: tD <= HACHI_OUT_REACH;
				// Inside the shrine a Hachi costs the Fuga cost as well.
				float cost = SukunaModule.CONFIG.costHachi + (sh != null ? SukunaModule.CONFIG.costFuga : 0.0F);
				if (strike && field_6012 >= nextHachi
					&& SukunaTechnique.ready(SukunaEntity.this, Technique.Slot.SKILL_2) && ce.ce >= cost) {
					Techniques.input(SukunaEntity.this, Technique.Slot.SKILL_2, true, false);
					if (cookingRush && sh == null && !kites(t)) {
						// He backs off for 10 + COOK_BACK = 50 ticks after the rush Hachi.
						cookBackUntil = field_6012 + 10 + COOK_BACK;
						cookDodged = false;
					}
					nextHachi = field_6012 + 30;
					skillCd = 8;
					return;
				}
				// Line 700 has already returned for every other target while cooling. Only a
				// class_7260 target outside a shrine gets here while cooling, and it may get Hachi
				// but not Kai.
				if (cooling) return;
				if (sh == null && (!cookingRush || kites(t))
					&& tD >= rangedMin(t) && tD <= 24.0 && clear
					&& SukunaTechnique.ready(SukunaEntity.this, Technique.Slot.SKILL_1)
					&& ce.ce >= SukunaModule.CONFIG.costKai && CombatGoal.safeToStartLong(t, 6)) {
					Techniques.input(SukunaEntity.this, Technique.Slot.SKILL_1, true, false);
					// The next Kai check comes after 20 to 35 ticks.
					skillCd = 20 + field_5974.method_43048(16);
					return;
				}
				skillCd = 5;
				return;
			}
			// Reached with no live target, another technique, burnout, a sign in progress or a
			// cast running; the rush always ends.
			cookingRush = false;
			rushRefAge = -1;
		}
	}

	private static double sq(double v) {
		return v * v;
	}

	/** Moves him back towards the middle of his shrine when he strays too far out. */
	class StayNearShrineGoal extends class_1352 {
		StayNearShrineGoal() {
			method_6265(EnumSet.of(class_1352.class_4134.field_18405));
		}

		private ShrineEntity sh() {
			return SukunaTechnique.shrine(SukunaEntity.this);
		}

		@Override
		public boolean method_6264() {
			var s = sh();
			// Starts beyond 0.65 of the radius but continues until within 0.3, so he does not
			// flicker at the edge.
			return s != null && s.method_37908() == method_37908()
				&& method_5707(s.method_19538()) > sq(s.radius() * 0.65);
		}

		@Override
		public boolean method_6266() {
			var s = sh();
			return s != null && s.method_37908() == method_37908()
				&& method_5707(s.method_19538()) > sq(s.radius() * 0.3)
				&& !method_5942().method_6357();
		}

		@Override
		public void method_6269() {
			// s cannot be null here because method_6264 checked it the same tick.
			var s = sh();
			var foe = method_5968();
			if (foe != null && foe.method_5805()) {
				var p = fleePoint(s.method_19538(), s.radius() * 0.6, foe);
				method_5942().method_6337(p.field_1352, p.field_1351, p.field_1350, 1.15);
			} else {
				var out = method_19538().method_1020(s.method_19538()).method_18805(1, 0, 1);
				if (out.method_1027() < 1.0E-4) out = new class_243(1, 0, 0);
				var stand = s.method_19538().method_1019(out.method_1029().method_1021(s.radius() * 0.3));
				method_5942().method_6337(stand.field_1352, stand.field_1351, stand.field_1350, 1.15);
			}
		}

		@Override
		public void method_6270() {
			method_5942().method_6340();
		}
	}
}

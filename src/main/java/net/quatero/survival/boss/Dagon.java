/*
 * Runs a boss curse that fights with the tide technique on the server. Each fight tick, fight()
 * tries melee, poses, casts and movement in a fixed order, and the first branch that claims the
 * tick ends it. Moves are fired by pressing technique slots through Techniques.input; whether a
 * move went off is read back from the TideTechnique state. The counters moveCd, domainCd,
 * contemptCd and strafeCd gate how often things fire, while poseT, meleeT and leapT run short
 * timed sequences that take over ticks until they expire. DagonNpcBrain supplies the decision
 * rules. Cooldowns, flags, damage per attacker and telemetry counters are saved to NBT and
 * restored from it.
 */
package net.quatero.survival.boss;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import net.quatero.Quatero;
import net.quatero.combat.Combat;
import net.quatero.domain.DomainManager;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.Duel;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.technique.dagon.DagonModule;
import net.quatero.technique.dagon.TauunHeisen;
import net.quatero.technique.dagon.TideConfig;
import net.quatero.technique.dagon.TideTechnique;
import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

public class Dagon extends SpecialCurse {
	/**
	 * Builds a looping animation named by prefixing the suffix with animation.dagon., so "idle"
	 * becomes animation.dagon.idle.
	 */
	private static RawAnimation loop(String a) {
		return RawAnimation.begin().thenLoop("animation.dagon." + a);
	}
	/**
	 * Uses the same prefixing as loop, but the animation plays once and then holds its last frame.
	 */
	private static RawAnimation hold(String a) {
		return RawAnimation.begin().thenPlayAndHold("animation.dagon." + a);
	}
	/**
	 * Looped animations are built once here; one-shot poses go through h instead.
	 */
	private static final RawAnimation IDLE_A = loop("idle"),
		WALK_A = loop("walk"),
		HOVER_A = loop("hover"),
		FLOAT_A = loop("float_hold"),
		SHIELD_A = loop("shield_hold"),
		WAVE_CHARGE_A = loop("wave_charge"),
		STUN_A = loop("stun");
	/**
	 * Cache of hold animations keyed by suffix, filled lazily by h so that each pose name builds a
	 * single RawAnimation.
	 */
	private static final Map<String, RawAnimation> HOLDS = new HashMap<>();
	/**
	 * Looks up the held animation for a suffix or builds it, so repeated animation() calls for the
	 * same phase reuse one instance.
	 */
	private static RawAnimation h(String a) { return HOLDS.computeIfAbsent(a, Dagon::hold); }

	// horizontal speed cap for grounded drift (floating bodies are not capped)
	static final double GROUND_DRIFT_MAX = 0.095;

	// grounded leap: crouch ticks, then horizontal and vertical launch speed
	static final int LEAP_CROUCH = 3;
	/**
	 * Applied once, on the last crouch tick in leapTick, against the unit away direction: a
	 * direction of (1,0,0) launches at (0.58, 0.42, 0).
	 */
	static final double LEAP_H = 0.58, LEAP_V = 0.42;

	// synced wetness level, 0..2
	private static final class_2940<Byte> WET = class_2945.method_12791(Dagon.class, class_2943.field_13319);

	// redirects a raw cast onto another target; the default does nothing
	public static BiFunction<Dagon, class_1309, class_1309> PUMP = (d, t) -> null;

	// ---------------- tuning (server-pushed config) ----------------
	static BossConfig.Dagon cfg() { return Bosses.CONFIG.dagon; }
	/**
	 * Technique tuning, looked up on every call like cfg, so a pushed config change takes effect
	 * on the next read.
	 */
	static TideConfig tcfg() { return DagonModule.CONFIG; }

	/**
	 * Builds the attribute set from the boss config at the moment of the call; one attribute is
	 * fixed at 40.0 instead of being configured.
	 */
	public static class_5132.class_5133 attributes() {
		BossConfig.Dagon c = cfg();
		return class_1588.method_26918()
			.method_26868(class_5134.field_23716, c.hp)
			.method_26868(class_5134.field_23719, c.speed)
			.method_26868(class_5134.field_23721, c.fistDamage)
			.method_26868(class_5134.field_23724, c.armor)
			.method_26868(class_5134.field_23725, c.toughness)
			.method_26868(class_5134.field_23717, 40.0)
			.method_26868(class_5134.field_23718, c.knockbackResist);
	}

	public Dagon(class_1299<? extends Dagon> t, class_1937 w) {
		super(t, w);
		BossConfig.Dagon c = cfg();
		// When DagonBreak.on("stats") is set, the body starts with half the configured hp (for
		// example 400 becomes 200); speed, armor and xp stay as configured.
		applyStats(DagonBreak.on("stats") ? c.hp * 0.5f : c.hp, c.speed, c.armor, c.xp);
	}

	@Override protected void method_5693() {
		super.method_5693();
		// Registers the synced wetness byte with a starting level of 1, the middle of the 0..2
		// range.
		field_6011.method_12784(WET, (byte) 1);
	}
	/**
	 * Reads the synced byte back as an int.
	 */
	public int wet() { return field_6011.method_12789(WET).byteValue(); }
	/**
	 * Writes only on a change, clamped into 0..2: setWet(5) stores 2 and setWet(-1) stores 0.
	 */
	public void setWet(int w) {
		if (wet() != w) field_6011.method_12778(WET, (byte) class_3532.method_15340(w, 0, 2));
	}

	// ---------------- AI-drive state ----------------
	@Nullable private DagonNpcBrain.Control ctl;
	/**
	 * Asks DagonNpcBrain for the control mode once and caches it; fight() checks it first on every
	 * tick.
	 */
	public DagonNpcBrain.Control control() {
		if (ctl == null) ctl = DagonNpcBrain.control();
		return ctl;
	}
	private DagonNpcBrain.Tuning tn;
	/**
	 * Cached tuning, rebuilt when the clamped npcAggro or retreatMax no longer matches the cached
	 * values.
	 */
	DagonNpcBrain.Tuning tn() {
		// rebuilt whenever the config it was derived from changes
		if (tn == null || tn.aggro != class_3532.method_15363(cfg().npcAggro, 0.0F, 1.0F)
			|| tn.retreatMax != cfg().retreatMax)
			tn = DagonNpcBrain.tuning(cfg().npcAggro, cfg().retreatMax);
		return tn;
	}
	/**
	 * Starting cooldowns in ticks: the first technique waits 24 fight ticks and the domain waits
	 * 40.
	 */
	private int moveCd = 24, domainCd = 40;
	/**
	 * A value of -1 means no swing or timed pose is running; otherwise meleeT counts up and poseT
	 * counts down.
	 */
	private int meleeT = -1, poseT = -1;
	private byte meleePhase = PUNCH, posePhase = TAUNT;
	/**
	 * domainUsed stays true once a domain has been owned. greeted and firstMove make the opening
	 * taunt and the Torrent opener happen only once. kickRush marks a contempt rush in progress.
	 */
	private boolean domainUsed, greeted, firstMove = true, kickRush;
	// tick at which the Sign broke while a Belly window was still open, or -1
	private int signBrokenAge = -1;
	/**
	 * The last drop timestamp seen in the technique state; MIN_VALUE means none has been seen, so
	 * the first reading never counts as a knockdown.
	 */
	private long lastDropAt = Long.MIN_VALUE;
	/**
	 * Bit n is set once line n has been spoken; say passes the mask to DagonNpcBrain.sayNow to
	 * decide repeats.
	 */
	private int saidMask;
	// ticks at which this body took damage from a living attacker
	private final ArrayDeque<Integer> hits = new ArrayDeque<>();
	/**
	 * Incremented once per fight tick; it drives the time-based rise from CONTEMPT to SERIOUS.
	 */
	private int fightTicks;
	/**
	 * No contempt rush is considered for the first 8*20 = 160 fight ticks.
	 */
	private int contemptCd = 8 * 20;
	/**
	 * Ticks until the strafe side is reconsidered in move().
	 */
	private int strafeCd;
	/**
	 * Current strafe side, +1 or -1, which flips the sideways component of drift.
	 */
	private float strafeSide = 1;
	/**
	 * Retreat budget in move(): it rises by one per retreating tick up to Tuning.retreatMax and
	 * bleeds off when the body is unhurt or in band.
	 */
	private int retreatT;
	// consecutive ticks the target stood within burst range of the shield
	private int burstNearT;
	/**
	 * Read by animation() to choose the hover loop over idle for the default phase.
	 */
	public boolean clientAir;
	// damage that got through, per attacker
	public final Map<UUID, Float> dealt = new HashMap<>();
	/**
	 * The cast seen on the previous fight tick, so that afterCast runs exactly once, on the tick
	 * the cast ends.
	 */
	@Nullable private TideTechnique.Cast lastCast;
	// the target to restore after a pumped cast
	@Nullable private class_1309 realTarget;
	/**
	 * Remaining ticks of a back-off before a wave; while it is positive, fight() spends the tick
	 * moving away.
	 */
	private int wavePrepT;
	/**
	 * Leap progress: -1 means none, 0 means queued, 1..LEAP_CROUCH means crouching, and after that
	 * the body is airborne until it lands or reaches tick 26.
	 */
	private int leapT = -1;

	/**
	 * Runs on the server only. It gives the body the tide technique when it has none or a
	 * different one, setting the energy max first, and then keeps max and regen equal to the
	 * config on every call.
	 */
	public void ensureSetup() {
		if (method_37908().field_9236) return;
		JujutsuData jd = Techniques.data(this);
		if (jd == null || !TideTechnique.ID.equals(jd.technique)) {
			this.getAttachedOrCreate(Quatero.JUJUTSU).max = cfg().npcCeMax;
			Techniques.set(this, TideTechnique.ID);
			jd = Techniques.data(this);
		}
		if (jd != null && (jd.max != cfg().npcCeMax || jd.regen != cfg().npcCeRegen)) {
			jd.max = cfg().npcCeMax;
			jd.regen = cfg().npcCeRegen;
		}
	}

	/**
	 * On the server, the technique is ensured and any burnout is advanced through
	 * DagonNpcBrain.burnout before the superclass tick runs.
	 */
	@Override public void method_5773() {
		if (!method_37908().field_9236) {
			ensureSetup();
			JujutsuData b = Techniques.data(this);
			if (b != null && b.burnout > 0)
				b.burnout = DagonNpcBrain.burnout(b.burnout, cfg().npcBurnoutTicks);
		}
		super.method_5773();
	}

	// --- brain getters ---
	public boolean domainUsed() { return domainUsed; }
	public int fightTicks() { return fightTicks; }
	/**
	 * Returns 0 when there is no jujutsu data, so callers treat a missing attachment as not burned
	 * out.
	 */
	public int burnout() {
		JujutsuData j = Techniques.data(this);
		return j == null ? 0 : j.burnout;
	}
	/**
	 * peek may return null; a missing state reads as not floating, and likewise as no shield
	 * below.
	 */
	public boolean floating() {
		TideTechnique.State s = TideTechnique.peek(this);
		return s != null && s.floating;
	}
	public boolean shieldUp() {
		TideTechnique.State s = TideTechnique.peek(this);
		return s != null && s.shieldUp();
	}
	public int saidMask() { return saidMask; }

	/**
	 * With DagonBreak.on("stage") set, the serious threshold is fixed at 0.5 instead of the config
	 * value.
	 */
	@Override protected float seriousAt() { return DagonBreak.on("stage") ? 0.5f : cfg().seriousAt; }
	@Override protected float climaxAt() { return cfg().climaxAt; }
	/**
	 * When why is 2, the roar sound still plays but the roar pose and the spoken line are skipped.
	 * CLIMAX roars at the lower pitch of 0.85.
	 */
	@Override protected void onStage(byte from, byte to, int why) {
		// Server worlds only; the roar sound plays on every stage change.
		if (!(method_37908() instanceof class_3218 sw)) return;
		sw.method_43128(null, method_23317(), method_23318(), method_23321(),
			Bosses.S_DAGON_ROAR, class_3419.field_15251, 2.5f, to == CLIMAX ? 0.85f : 1.0f);
		// The roar pose starts only when no cast or swing is running, so a stage change during a
		// punch leaves the punch alone.
		if (why != 2 && TideTechnique.cast(this) == null && meleeT < 0)
			startPose(RAGE, 28);   // roar
		statRoars++;
		if (why != 2) say(to == CLIMAX ? 4 : 3);
	}

	@Override public int dustTicks() {
		// At least 20 ticks: an ashTicks of 5 still gives 20.
		return Math.max(20, cfg().ashTicks);
	}

	// no fall damage
	@Override public boolean method_5747(float f, float dm, class_1282 s) { return false; }

	@Override public boolean shielded() {
		// The DagonBreak flags override in order: shell forces no shield, then csm forces one,
		// before the pose and cast checks.
		if (DagonBreak.on("shell")) return false;
		if (DagonBreak.on("csm")) return true;
		TideTechnique.Cast c = TideTechnique.cast(this);
		// the sign and belly poses, their casts, and an open domain
		return phase() == SIGN || phase() == BELLY
			|| c == TideTechnique.Cast.SIGN || c == TideTechnique.Cast.BELLY || domainOpen();
	}
	@Override @Nullable public String shieldKey() { return "dagon"; }

	/** an unowned Dagon leaves unowned kin alone unless the two are paired in a duel. */
	@Override public boolean method_18395(class_1309 t) {
		// A target is refused only when every condition holds; an owned Dagon, an owned kin or a
		// duel pairing falls through to the superclass rule.
		if (!owned() && DagonNpcBrain.kin(t) && t instanceof CurseEntity kin
			&& !kin.owned() && !Duel.paired(this, t) && !DagonBreak.on("kin"))
			return false;
		return super.method_18395(t);
	}

	@Override public boolean canHarm(class_1309 t) {
		// With DagonBreak.on("owner") set, anything alive other than itself can be harmed, and the
		// superclass rules are bypassed.
		if (DagonBreak.on("owner")) return t != this && t.method_5805();
		return super.canHarm(t);
	}

	// ================= targeting =================

	@Override protected void method_5958() {
		super.method_5958();
		if (method_37908().field_9236) return;
		// Idle sound without a target: on every 160th tick with a 60% chance, at a pitch between
		// 0.9 and 1.1.
		if (method_5968() == null && field_6012 % 160 == 0 && field_5974.method_43057() < 0.6f)
			method_5783(Bosses.S_DAGON_IDLE, 1.0f, 0.9f + field_5974.method_43057() * 0.2f);
		if (method_5968() == null) {
			// With no target, the held pose is settled from the technique state.
			idlePhase();
		}
	}

	private void idlePhase() {
		TideTechnique.State s = TideTechnique.peek(this);
		// Acts only when nothing else drives the pose (no cast, swing or timed pose); floating
		// takes priority over the shield.
		if (s != null && s.cast == null && meleeT < 0 && poseT < 0)
			setPhase(s.floating ? FLOATING : s.shieldUp() ? SHIELD_HOLD : IDLE);
	}

	/**
	 * One fight tick runs the first branch that claims it, in this order: control mode, knockdown
	 * check, melee, active cast, pumped-target restore, timed pose, FIST or KITE control, burnout,
	 * opening taunt, own domain, Belly follow-up, domain opening, shield, opener, escape,
	 * auto-shield, contempt, wave, wave back-off, weighted move choice, and finally range keeping.
	 */
	@Override protected void fight(class_1309 t) {
		DagonNpcBrain.Control c = control();
		// IDLE control only stands still; even the cooldowns are not ticked.
		if (c == DagonNpcBrain.Control.IDLE) { stand(); return; }
		tickCooldowns();
		double d = method_5739(t);
		countBand(d);
		fightTicks++;
		BossConfig.Dagon c0 = cfg();
		// An unowned body still in CONTEMPT rises to SERIOUS after enough fight time, unless GATE
		// governs it.
		if (!owned() && stage() == CONTEMPT && !GATE.governs(this)
			&& DagonNpcBrain.seriousByTime(fightTicks, c0.domainAfter))
			raiseStage(SERIOUS, 0);

		TideTechnique.State s = TideTechnique.state(this);
		// The knockdown check comes before melee, so a knockdown cancels a swing in progress and
		// starts the KNOCKED pose.
		checkKnocked(s);
		if (meleeT >= 0) { meleeTick(t); return; }
		TideTechnique.Cast now = s.cast;
		// While a cast runs, castTick owns the pose, and lastCast remembers the cast for the tick
		// it ends.
		if (now != null) { castTick(t, now, s); lastCast = now; return; }
		// a cast just ended: settle onto the held pose
		if (lastCast != null) afterCast(lastCast, s);
		lastCast = null;

		// a pumped cast is over: go back to the original target
		if (realTarget != null) {
			// realTarget is cleared before the alive check, so a dead original target is dropped
			// instead of retried; the distance is recomputed for the restored target.
			class_1309 anchor = realTarget;
			realTarget = null;
			if (anchor.method_5805()) {
				method_5980(anchor);
				t = anchor;
				d = method_5739(t);
			}
		}
		// A timed pose consumes whole ticks until it expires.
		if (poseTick(t)) return;
		syncStatePhase(s);
		// leap pose outlived the leap
		if (leapT < 0 && phase() == HOP) setPhase(STALK);

		if (c == DagonNpcBrain.Control.FIST) { brawl(t, d, 1.15); return; }
		if (c == DagonNpcBrain.Control.KITE) { kite(t, d); return; }
		// burned out: fists only
		JujutsuData jd = Techniques.data(this);
		// With no data or any burnout, only brawling remains; ready() agrees by allowing only
		// punch and kick.
		if (jd == null || jd.burnout > 0) { brawl(t, d, 1.0); return; }

		// the opening taunt, once
		if (!greeted && !owned()) {
			greeted = true;
			startPose(TAUNT, 26);
			say(0);
			moveCd = 0;
			return;
		}
		// Any domain this body owns marks the domain as used, even while the body stands outside
		// it; inside it, domainTick takes over.
		TauunHeisen heisen = TauunHeisen.owned(this.method_5667());
		if (heisen != null) markDomainUsed();
		if (heisen != null && heisen.contains(this)) { domainTick(t, d, heisen); return; }
		// the Sign broke: follow up with the Belly while its window is open
		int bellyLeft = bellyLeft(s);
		// signBrokenAge >= 0 means afterCast saw the Sign break with Belly time left; it returns
		// to -1 once the window closes or the Belly is attempted.
		if (signBrokenAge >= 0 && !DagonBreak.on("belly")) {
			if (bellyLeft <= 0) signBrokenAge = -1;
			else if (DagonNpcBrain.bellyWanted(bellyLeft, field_6012 - signBrokenAge, c0.bellyDelay)
				&& !Combat.staggered(this)) {
				signBrokenAge = -1;
				face(t);
				if (useMove(DagonNpcBrain.Move.BELLY, t)) return;
			}
		}
		// The domain is tried only when no Belly follow-up is pending; a Sign press that does not
		// go off waits another 40 ticks.
		if (domainCd <= 0 && signBrokenAge < 0 && domainReady()
			&& DagonNpcBrain.domainWanted(stage(), true, domainUsed, d, tcfg().tideDomainRadius)
			&& method_6057(t)) {
			if (useMove(DagonNpcBrain.Move.SIGN, t)) { say(5); return; }
			domainCd = 40;
		}

		// While the shield is up, shieldTick decides the tick; without a shield, the burst
		// proximity count restarts.
		if (s.shieldUp()) { if (shieldTick(t, d, s)) return; }
		else burstNearT = 0;

		// the opener is the Torrent when it fits
		if (firstMove && d <= tcfg().torrentLength - 1.0F && method_6057(t)
			&& ready(DagonNpcBrain.Move.TORRENT) && useMove(DagonNpcBrain.Move.TORRENT, t)) {
			// The Torrent opener fires only when the target is at least a block inside its length,
			// so a length of 8 allows up to 7 blocks; chooseMove also clears firstMove whenever
			// any move fires.
			firstMove = false; return;
		}
		// hit too often: float away
		if (DagonNpcBrain.escapeWanted(hitsWithin(c0.escapeWindow), c0.escapeHits,
			s.floating, ready(DagonNpcBrain.Move.FLOAT))
			&& !DagonBreak.on("escape")
			&& useMove(DagonNpcBrain.Move.FLOAT, t)) { statEscapes++; return; }
		// crowded or beaten: shield
		if (!s.floating && DagonNpcBrain.shieldWanted(foesNear(5.0), c0.shieldCrowd,
			hitsWithin(c0.shieldWindow), c0.shieldHits, s.shieldUp(),
			ready(DagonNpcBrain.Move.SHIELD))
			&& useMove(DagonNpcBrain.Move.SHIELD, t)) { statShieldsAuto++; return; }
		// Once a contempt rush has started, it keeps claiming ticks until it kicks or gives up.
		if (contemptTick(t, d)) return;
		// waveAmmo is 1 only when the wave is ready and not disabled; it gates both the wave and
		// the back-off below.
		int waveAmmo = DagonBreak.on("wave") || !ready(DagonNpcBrain.Move.WAVE) ? 0 : 1;
		if (moveCd <= 0 && method_6057(t) && waveAmmo == 1
			&& DagonNpcBrain.waveWanted(true, lineFoes(t), c0.waveLineFoes, d,
				c0.waveMinDist, c0.waveMaxDist, clearTo(t))
			&& useMove(DagonNpcBrain.Move.WAVE, t)) {
			wavePrepT = 0; if (statWaves++ == 0) say(1); return;
		}
		// too close for a wave: now and then back off (leaping if grounded) to make room
		if (waveAmmo == 1 && stage() >= SERIOUS && !s.floating
			&& d < c0.waveMinDist && wavePrepT <= 0
			&& field_5974.method_43057() < 0.08f) {
			// About 8% of qualifying ticks start a 40-tick back-off; a grounded body also queues a
			// leap by setting leapT to 0.
			wavePrepT = 40;
			leapT = method_24828() && !DagonBreak.on("gait") ? 0 : -1;
		}
		if (wavePrepT > 0) {
			wavePrepT--;
			face(t);
			class_243 flat = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
			// The horizontal direction away from the target; when the two stand on the same spot,
			// a heading turned 180 degrees from method_36454() is used instead.
			class_243 wayT = flat.method_1027() < 1.0e-4
				? class_243.method_1030(0, method_36454() + 180) : flat.method_1029();
			// A leap in progress takes the tick. After landing, the back-off continues as a drift
			// of 0.22, which drift caps at GROUND_DRIFT_MAX on the ground.
			if (leapT >= 0 && leapTick(wayT)) return;
			drift(wayT.method_1021(0.22));
			return;
		}
		// The weighted choice runs only with moveCd spent and line of sight; otherwise move()
		// keeps the range.
		if (moveCd <= 0 && method_6057(t) && chooseMove(t, d)) return;
		move(t, d);
	}

	private void tickCooldowns() {
		if (moveCd > 0) moveCd--;
		if (domainCd > 0) domainCd--;
		if (contemptCd > 0) contemptCd--;
		if (strafeCd > 0) strafeCd--;
	}
	private void countBand(double d) {
		// distance telemetry: in band, too close, too far, longest run too far
		statFightTicks++;
		DagonNpcBrain.Tuning t = tn();
		// With rangeMax 10, distances from 2.5 to 13 count as in band, under 2.5 as close and over
		// 16 as far; the three are counted separately.
		if (d >= 2.5 && d <= t.rangeMax + 3) statBandTicks++;
		if (d < 2.5) statCloseTicks++;
		if (d > 16) statFarTicks++;
		// awayRun is the current streak past 16 blocks and resets at 16 or nearer; statLongestAway
		// keeps the largest streak.
		awayRun = d > 16 ? awayRun + 1 : 0;
		statLongestAway = Math.max(statLongestAway, awayRun);
	}
	private int hitsWithin(int ticks) {
		// Counts hits no older than the given number of ticks; hits keeps only the last 80 ticks,
		// so a longer window sees at most 80 ticks of history.
		int n = 0;
		for (int h : hits) if (field_6012 - h <= ticks) n++;
		return n;
	}
	private int awayRun;     // consecutive fight ticks past 16 blocks

	// ---------------- movement ----------------

	private void stand() {
		method_5942().method_6340();
		// On the ground, each call halves horizontal velocity, so repeated standing bleeds
		// momentum: 0.4 becomes 0.2, then 0.1.
		if (method_24828()) method_18799(method_18798().method_18805(0.5, 1, 0.5));
	}
	/**
	 * Returns true while the leap owns the tick: it crouches for LEAP_CROUCH ticks with the launch
	 * on the last one, then stays airborne until landing or until leapT reaches 26. After that,
	 * leapT resets and the HOP pose goes back to STALK.
	 */
	private boolean leapTick(class_243 away) {
		leapT++;
		if (leapT <= LEAP_CROUCH) {
			setPhase(HOP);
			stand();
			if (leapT == LEAP_CROUCH) {
				method_18800(away.field_1352 * LEAP_H, LEAP_V, away.field_1350 * LEAP_H);
				field_6037 = true;
				statLeaps++;
			}
			return true;
		}
		if (!method_24828() && leapT < 26) return true;
		leapT = -1;
		if (phase() == HOP) setPhase(STALK);
		return false;
	}
	/**
	 * Blends 30% of the current horizontal velocity with the request and keeps the vertical speed.
	 * On the ground without floating, the request is scaled to GROUND_DRIFT_MAX, so a 0.22 push
	 * becomes 0.095 in the same direction.
	 */
	private void drift(class_243 v) {
		method_5942().method_6340();
		if (!floating() && !DagonBreak.on("gait")) {
			double length = Math.hypot(v.field_1352, v.field_1350);
			if (length > GROUND_DRIFT_MAX)
				v = v.method_18805(GROUND_DRIFT_MAX / length, 1, GROUND_DRIFT_MAX / length);
		}
		class_243 c = method_18798();
		method_18800(c.field_1352 * 0.3 + v.field_1352, c.field_1351, c.field_1350 * 0.3 + v.field_1350);
		field_6037 = true;
	}
	private void approach(class_1309 t, double speed) {
		// re-path every five ticks or when idle
		if (field_6012 % 5 == 0 || method_5942().method_6357())
			method_5942().method_6335(t, speed);
	}
	@Override protected void face(class_1309 t) {
		JujutsuNpc.face(this, t);
		method_5988().method_6226(t, 60.0F, 60.0F);
	}
	/**
	 * Counts harmable living entities within r blocks that are players with method_7337 and
	 * method_7325 both false, class_1569 entities, the current target, or mobs targeting this
	 * body.
	 */
	private int foesNear(double r) {
		int n = 0;
		for (class_1309 e : method_37908().method_8390(class_1309.class,
			method_5829().method_1014(r),
			e -> e != this && e.method_5805() && canHarm(e))) {
			if (e instanceof class_1657 p
				? (!p.method_7337() && !p.method_7325())
				: e instanceof class_1569 || e == method_5968()
					|| e instanceof class_1308 m && m.method_5968() == this)
				n++;
		}
		return n;
	}
	/**
	 * Counts the target and hostile players or mobs inside the lane toward the target, 22 long
	 * with a half-width of 6, searched in a box grown by 22, 4 and 22.
	 */
	private int lineFoes(class_1309 t) {
		int n = 0;
		for (class_1309 e : method_37908().method_8390(class_1309.class,
			method_5829().method_1009(22, 4, 22),
			e -> e != this && e.method_5805() && canHarm(e))) {
			if ((e == t || (e instanceof class_1657 p && !p.method_7337() && !p.method_7325())
				|| e instanceof class_1308 m && m.method_5968() == this)
				&& inLane(e, t, 22, 6)) n++;
		}
		return n;
	}
	/**
	 * Projects e's horizontal offset onto the direction from flatTo: along is the distance down
	 * the lane, and side is the perpendicular distance via a 2D cross product. With direction
	 * (1,0,0), an offset of (10,0,3) gives along 10 and side 3, which is inside for len 22 and
	 * half 6. Anything within one block ahead is excluded.
	 */
	private boolean inLane(class_1309 e, class_1309 t, double len, double half) {
		class_243 to = flatTo(t.method_19538());
		class_243 rel = e.method_19538().method_1020(method_19538()).method_18805(1, 0, 1);
		double along = rel.method_1026(to);
		double side = Math.abs(rel.field_1352 * -to.field_1350 + rel.field_1350 * to.field_1352);
		return along > 1 && along <= len && side <= half;
	}
	private boolean clearTo(class_1309 t) {
		// Casts two block rays toward the target, at heights 0.4 and 1.4; any result type other
		// than field_1333 on either ray makes the path blocked.
		for (double h : new double[]{0.4, 1.4}) {
			class_243 from = method_19538().method_1031(0, h, 0);
			class_243 to = t.method_19538().method_1031(0, h, 0);
			if (method_37908().method_17742(
				new class_3959(from, to, class_3959.class_3960.field_17558,
					class_3959.class_242.field_1348, this)).method_17783() != class_239.class_240.field_1333)
				return false;
		}
		return true;
	}

	private void say(int line) {
		// Never speaks when owned or off a server world; DagonNpcBrain.sayNow decides from the
		// subtitle setting and saidMask.
		if (owned() || !(method_37908() instanceof class_3218 tw)
			|| !DagonNpcBrain.sayNow(cfg().subtitles, saidMask, line)) return;
		saidMask |= 1 << line;
		statSays++;
		class_5250 out = class_2561.method_43471(
			"npc.quatero.dagon." + DagonNpcBrain.LINES[line])
			.method_27692(class_124.field_1061);
		// shown to players within 24 blocks
		for (class_3222 p : tw.method_18766(p -> p.method_5858(this) <= 24.0 * 24.0))
			p.method_7353(out, true);
	}

	@Override public void method_6078(class_1282 src) {
		if (!method_37908().field_9236) say(6);
		super.method_6078(src);
	}

	@Override protected void breakDomain() {
		TauunHeisen h = TauunHeisen.owned(method_5667());
		// Breaks the domain only when this body owns one and a server is present.
		if (h != null && method_5682() != null) h.breakNow(method_5682());
	}

	@Override public boolean method_5643(class_1282 src, float amt) {
		// Health is read before and after the superclass applies damage, so only what got through
		// is recorded: a hit of 10 taking health from 30 to 26 records 4.
		float before = method_6032();
		boolean hit = super.method_5643(src, amt);
		if (!method_37908().field_9236 && hit) {
			if (src.method_5529() instanceof class_1309 a && a != this) {
				// only what got through counts
				float got = Math.max(0, before - method_6032());
				if (got > 0) dealt.merge(a.method_5667(), got, Float::sum);
				// Every accepted hit from a living attacker is timestamped, even one with zero
				// damage; entries older than 80 ticks are dropped, which keeps hitsWithin bounded.
				hits.addLast(field_6012);
				while (!hits.isEmpty() && field_6012 - hits.peekFirst() > 80) hits.removeFirst();
				// a heavy hit flinches the body when it is not busy
				if (got >= 6 && method_5805()
					&& TideTechnique.cast(this) == null && meleeT < 0 && poseT < 0 && !floating()) {
					// A hit of 6 or more that got through starts an 8-tick flinch, but only when
					// no cast, swing, pose or float is active.
					statFlinches++;
					startPose(FLINCH, 8);
				}
			}
		}
		return hit;
	}

	// ---------------- phase bookkeeping ----------------

	@Override protected RawAnimation animation(byte phase, boolean moving) {
		// Held poses go through h. For the default phase, DagonBreak gait chooses walk or idle by
		// movement; otherwise clientAir chooses hover or idle.
		return switch (phase) {
			case STUN -> STUN_A;
			case FLINCH -> h("hurt");
			case RAGE -> h("roar");
			case SIGN -> h("sign");
			case HOP -> h("leap");
			case TORRENT -> h("torrent");
			case SWARM_CAST -> h("swarm");
			case EEL_CAST -> h("eel");
			case CRAB_CAST -> h("crab");
			case FLOAT_UP -> h("float");
			case FLOATING -> FLOAT_A;
			case SHIELD_UP -> h("shield");
			case SHIELD_HOLD -> SHIELD_A;
			case BURST -> h("burst");
			case WAVE_CHARGE -> WAVE_CHARGE_A;
			case WAVE -> h("wave");
			case BELLY -> h("belly");
			case FLOOD -> h("death_swarm");
			case PUNCH -> h("punch");
			case PUNCH2 -> h("punch2");
			case KICK -> h("kick");
			case TAUNT -> h("taunt");
			case KNOCKED -> h("knocked");
			default -> DagonBreak.on("gait") ? (moving ? WALK_A : IDLE_A) : (clientAir ? HOVER_A : IDLE_A);
		};
	}
	@Override protected RawAnimation death() { return h("death"); }

	@Override
	protected @Nullable class_3414 phaseSound(byte from, byte to) {
		// Only the punch, kick and taunt phases play a sound when entered.
		return switch (to) {
			case PUNCH, PUNCH2, KICK -> Bosses.S_DAGON_SWING;   // punches and kick
			case TAUNT -> Bosses.S_DAGON_IDLE;            // taunt
			default -> null;
		};
	}

	@Override protected float soundVolume(byte phase) {
		// The taunt plays at 1.6 and every other phase at 1.2.
		return phase == TAUNT ? 1.6f : 1.2f;
	}

	@Override protected class_3414 method_6011(class_1282 source) { return Bosses.S_DAGON_HURT; }
	@Override protected class_3414 method_6002() { return Bosses.S_DAGON_DEATH; }

	/**
	 * Clears the timed sequences, the rush and the retreat budget so that a later fight starts
	 * fresh; cooldowns are kept.
	 */
	@Override protected void disengage() {
		meleeT = -1;
		poseT = -1;
		leapT = -1;
		kickRush = false;
		retreatT = 0;
	}

	// ---------------- cast choreography ----------------

	private void checkKnocked(TideTechnique.State s) {
		// a new drop timestamp means the body was knocked down
		boolean knocked = lastDropAt != Long.MIN_VALUE && s.dropAt >= 0 && s.dropAt != lastDropAt;
		// The timestamp is stored every tick, so each drop timestamp triggers only one knockdown.
		lastDropAt = s.dropAt;
		if (knocked) {
			statKnocked++;
			meleeT = -1;
			// A knockdown cancels melee and holds the KNOCKED pose for 16 ticks, during which
			// poseTick does not turn toward the target.
			startPose(KNOCKED, 16);
		}
	}

	/**
	 * Mirrors the active cast onto a pose; every cast except FLOAT also brakes horizontal motion
	 * through stand.
	 */
	private void castTick(class_1309 t, TideTechnique.Cast c, TideTechnique.State s) {
		face(t);
		if (c != TideTechnique.Cast.FLOAT) stand();
		setPhase(switch (c) {
			case SWARM -> SWARM_CAST;
			case EEL -> EEL_CAST;
			case CRAB -> CRAB_CAST;
			case FLOAT -> FLOAT_UP;
			case TORRENT -> TORRENT;
			case SHIELD -> SHIELD_UP;
			case BURST -> BURST;
			// An unpaid wave shows the charge loop; once it is paid, the release pose plays.
			case WAVE -> s.paid ? WAVE : WAVE_CHARGE;
			case SIGN -> SIGN;
			case BELLY -> BELLY;
			case DEATH_SWARM -> FLOOD;
		});
		// release a charging wave once it is charged enough, or early when the foe is close
		if (c == TideTechnique.Cast.WAVE && !s.paid) {
			double dist = method_5739(t);
			// The required charge scales with stage between waveMin and waveMax, with owned bodies
			// using stage 2. When the target is nearer than 5.5, the wave releases as soon as
			// waveMin is reached. Releasing is the same slot input with the press flag false.
			int need = DagonNpcBrain.waveCharge(owned() ? (byte) 2 : stage(), tcfg().waveMin, tcfg().waveMax);
			if (s.waveCharge >= need || (s.waveCharge >= tcfg().waveMin && dist < 5.5))
				Techniques.input(this, DagonNpcBrain.Move.WAVE.slot, false, false);
		}
	}

	/** keeps the held float/shield pose in step with the technique state */
	private void syncStatePhase(TideTechnique.State s) {
		// Floating wins over the shield. Only neutral poses are replaced, so an active pose is not
		// cut short; once neither state holds, a held pose goes back to STALK.
		byte p = phase();
		if (s.floating) {
			if (p == STALK || p == IDLE || p == SHIELD_HOLD) setPhase(FLOATING);
		} else if (s.shieldUp()) {
			if (p == STALK || p == IDLE) setPhase(SHIELD_HOLD);
		} else if (p == FLOATING || p == SHIELD_HOLD) {
			setPhase(STALK);
		}
	}

	private void afterCast(TideTechnique.Cast c, TideTechnique.State s) {
		// When a Sign or Belly ends: a domain owned now counts as used; a Sign with Belly time
		// left opens the follow-up; otherwise the domain waits at least 300 ticks.
		if (c == TideTechnique.Cast.SIGN || c == TideTechnique.Cast.BELLY) {
			if (TauunHeisen.owned(this.method_5667()) != null) markDomainUsed();
			else if (c == TideTechnique.Cast.SIGN && bellyLeft(s) > 0) {
				// the Sign broke: the Belly window is open
				signBrokenAge = field_6012;
				statSignBroken++;
			} else {
				domainCd = Math.max(domainCd, 300);
			}
		}
		// Settles on floating, shield hold or stalk, in that priority.
		setPhase(s.floating ? FLOATING : (s.shieldUp() ? SHIELD_HOLD : STALK));
	}
	private void markDomainUsed() {
		// statDomainOpened counts only the first time a domain is marked.
		if (!domainUsed) statDomainOpened++;
		domainUsed = true;
	}
	/** ticks left on the Belly window; 0 means shut. */
	int bellyLeft(TideTechnique.State s) {
		// Uses server ticks, unlike signBrokenAge, which uses the entity tick. A break at 1000
		// with a 60-tick window, read at server tick 1030, leaves 30.
		if (s.signBrokenAt < 0) return 0;
		return (int) Math.max(0, s.signBrokenAt + tcfg().bellyWindow - serverTicks());
	}
	private long serverTicks() {
		// Without a server this reads 0.
		return method_5682() == null ? 0 : method_5682().method_3780();
	}
	/**
	 * Starts a timed pose that poseTick counts down on later fight ticks.
	 */
	private void startPose(byte phase, int ticks) {
		posePhase = phase; poseT = ticks;
		setPhase(phase);
		method_5942().method_6340();
	}
	private boolean poseTick(class_1309 t) {
		if (poseT < 0) return false;
		// The decrement comes before the check, so startPose(x, 26) holds for 26 ticks, and on the
		// 27th the body returns to STALK and the tick continues.
		if (--poseT < 0) {
			setPhase(STALK);
			return false;
		}
		stand();
		if (posePhase != KNOCKED) face(t);
		return true;
	}

	// ---------------- melee ----------------

	private void startMelee(DagonNpcBrain.Move m) {
		// meleeT counts up from 0 in meleeTick; a kick stays a kick, and otherwise the swing is
		// PUNCH2 40% of the time and PUNCH 60%.
		meleeT = 0;
		meleePhase = m == DagonNpcBrain.Move.KICK ? KICK
			: field_5974.method_43057() < 0.4f ? PUNCH2 : PUNCH;
		setPhase(meleePhase);
		method_5942().method_6340();
	}
	private void meleeTick(class_1309 t) {
		face(t);
		meleeT++;
		boolean kick = meleePhase == KICK;
		// The strike lands on tick 6 for a kick or PUNCH2 and on tick 5 for PUNCH; the swing ends
		// at 15 for a kick and at 11 for punches.
		int nearT = kick ? 6 : meleePhase == PUNCH2 ? 6 : 5;
		int endT = kick ? 15 : 11;
		// step in until the strike frame
		if (meleeT <= nearT && method_5739(t) > 2.4) {
			class_243 v = flatTo(t.method_19538());
			method_18800(v.field_1352 * 0.22, method_18798().field_1351, v.field_1350 * 0.22);
			field_6037 = true;
		} else stand();
		int strikeT = nearT;
		if (meleeT == strikeT) {
			BossConfig.Dagon c = cfg();
			double reach = kick ? 3.4 : 3.2;
			// Reach is the base plus half of the target's method_17681(): with 0.6, a punch
			// reaches 3.5 and a kick 3.7, and line of sight is also required. Damage passes
			// through TideTechnique.onMelee first.
			if (method_5739(t) <= reach + t.method_17681() * 0.5 && method_6057(t)) {
				if (strike(t, TideTechnique.INSTANCE.onMelee(this, t, kick ? c.kickDamage : c.fistDamage),
					kick ? c.kickKnock : meleePhase == PUNCH2 ? 0.6 : 0.4)) {
					statMeleeHits++;
					// Only when the strike landed: PUNCH2 adds an upward push of 0.55 to the
					// target and a kick adds 0.25.
					if (meleePhase == PUNCH2) { t.method_5762(0, 0.55, 0); t.field_6037 = true; }
					if (kick) { t.method_5762(0, 0.25, 0); t.field_6037 = true; }
				}
			}
		}
		if (meleeT >= endT) {
			meleeT = -1;
			kickRush = false;
			setPhase(STALK);
		}
	}

	/** walk to melee range and throw a punch or kick. */
	private void brawl(class_1309 t, double d, double approach) {
		// Closes in beyond 2.6 blocks at the given speed; at 3.2 or less with moveCd spent, it
		// swings (30% kicks) and counts the use in the current stage bin.
		face(t);
		if (d > 2.6) approach(t, approach);
		else method_5942().method_6340();
		if (d <= 3.2 && moveCd <= 0) {
			startMelee(field_5974.method_43057() < 0.3f ? DagonNpcBrain.Move.KICK : DagonNpcBrain.Move.PUNCH);
			int bin = class_3532.method_15340(stage(), 0, 2);
			used[bin][(meleePhase == KICK ? DagonNpcBrain.Move.KICK
				: DagonNpcBrain.Move.PUNCH).ordinal()]++;
			// 10 plus 0..7, so 10 to 17 ticks pass between swings.
			moveCd = 10 + field_5974.method_43048(8);
		}
	}

	/** keep 16-22 blocks away and throw swarms. */
	private void kite(class_1309 t, double d) {
		// Under 16 blocks, it re-paths every 5 ticks to a point 6 blocks straight away; past 22 it
		// closes in; in between it halts on every 20th tick. A swarm is thrown whenever moveCd
		// allows.
		face(t);
		if (d < 16) {
			if (field_6012 % 5 == 0) {
				class_243 away = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
				if (away.method_1027() < 1e-4) away = new class_243(1, 0, 0);
				away = away.method_1029();
				class_243 target = method_19538().method_1019(away.method_1021(6));
				method_5942().method_6337(target.field_1352, target.field_1351, target.field_1350, 1.2);
			}
		} else if (d > 22) approach(t, 1.0);
		else if (field_6012 % 20 == 0) method_5942().method_6340();
		if (moveCd <= 0 && method_6057(t))
			useMove(DagonNpcBrain.Move.SWARM, t);
	}

	/** inside its own domain: Death Swarm on the focus when allowed, otherwise close in. */
	private void domainTick(class_1309 t, double d, TauunHeisen h) {
		String denied = h.deathSwarmDenied(this);
		// The Death Swarm is wanted based on the domain age and any denial. The target then
		// switches to the domain focus when one is found, and otherwise stays.
		if (DagonNpcBrain.deathSwarmWanted(true, h.age(), 20, denied != null)) {
			class_1309 foc = focusTarget(h);
			if (foc != null && foc != method_5968()) method_5980(foc);
			class_1309 aim = foc != null ? foc : t;
			face(aim);
			// telemetry: did the domain's focus match the top damager?
			UUID topped = DagonNpcBrain.topDamager(dealt, u -> true);
			if (useMove(DagonNpcBrain.Move.DEATH_SWARM, aim)) {
				statDeathSwarms++;
				lastFocus = h.focus();
				if (lastFocus != null && lastFocus.equals(topped)) statFocusTop++;
			}
			return;
		}
		face(t);
		if (d > 2.8) approach(t, 1.25);
		else method_5942().method_6340();
		// Without the Death Swarm, it fights in close: melee at 3.2 or less, and beyond 5 a 50%
		// chance of an eel, or a swarm if that fails; otherwise it retries in 4 ticks.
		if (moveCd > 0) return;
		if (d <= 3.2) { useMove(field_5974.method_43057() < 0.35f ? DagonNpcBrain.Move.KICK : DagonNpcBrain.Move.PUNCH, t); return; }
		if (d > 5) {
			if (field_5974.method_43057() < 0.5f && (useMove(DagonNpcBrain.Move.EEL, t)
				|| useMove(DagonNpcBrain.Move.SWARM, t))) return;
		}
		moveCd = 4;
	}

	private @Nullable class_1309 focusTarget(TauunHeisen h) {
		// the top damager still alive, inside the domain, harmable and in sight
		if (!(method_37908() instanceof class_3218 tw)) return null;
		UUID id = DagonNpcBrain.topDamager(dealt,
			u -> tw.method_14190(u) instanceof class_1309 e
				&& e.method_5805() && h.contains(e) && canHarm(e)
				&& method_6057(e));
		// The entity is looked up again because topDamager returns only the UUID.
		return id == null ? null : (tw.method_14190(id) instanceof class_1309 p ? p : null);
	}

	/** while the shield is up: burst when wanted, otherwise hold still and cast at range. */
	private boolean shieldTick(class_1309 t, double d, TideTechnique.State s) {
		BossConfig.Dagon c = cfg();
		// Counts consecutive ticks within burstRadius + 0.5; stepping out resets the count.
		burstNearT = d <= tcfg().burstRadius + 0.5 ? burstNearT + 1 : 0;
		// Shield health as a fraction of durability, with durability floored at 1 so that a zero
		// setting cannot divide by zero.
		float hpFrac = s.shieldHp / Math.max(1f, tcfg().shieldDurability);
		if (DagonNpcBrain.burstWanted(true, s.shieldAge, tcfg().shieldBurstAfter,
			burstNearT, c.burstReact, hpFrac, c.burstHpFrac)
			&& !DagonBreak.on("burst")
			&& useMove(DagonNpcBrain.Move.BURST, t)) { statBursts++; return true; }

		// Without a burst, it holds the shield pose in place and, past 5 blocks, tries the Torrent
		// and then the Swarm.
		setPhase(SHIELD_HOLD);
		face(t);
		stand();
		if (moveCd <= 0 && d > 5 && method_6057(t)
			&& (useMove(DagonNpcBrain.Move.TORRENT, t) || useMove(DagonNpcBrain.Move.SWARM, t)))
			return true;
		return true;
	}

	// ---------------- contempt ----------------

	/** now and then turns on the weakest nearby foe and rushes it for a kick. */
	private boolean contemptTick(class_1309 t, double d) {
		BossConfig.Dagon c = cfg();
		// A rush in progress follows the current target: it kicks at 3 blocks or less, and gives
		// up past 18, or when hurt in the last 10 ticks while more than 6 away.
		if (kickRush) {
			class_1309 tt = method_5968();
			if (tt == null || !tt.method_5805()) { kickRush = false; return false; }
			d = method_5739(tt);
			face(tt);
			if (d <= 3.0) {
				if (useMove(DagonNpcBrain.Move.KICK, tt)) statContemptKicks++;
				kickRush = false;
				return true;
			}
			// too far, or hurt while still out of reach: give up the rush
			if (d > 18 || hurtWithin(10) && d > 6) {
				kickRush = false;
				return false;
			}
			approach(tt, 1.3);
			return true;
		}
		// The cooldown resets to contemptEvery even when the roll fails, so npcContempt is a
		// chance per period: 0.25 means about one rush in four periods.
		if (contemptCd > 0 || c.npcContempt <= 0 || owned()) return false;
		contemptCd = c.contemptEvery;
		if (field_5974.method_43057() >= c.npcContempt) return false;
		List<class_1309> near = new ArrayList<>();
		for (class_1309 e : method_37908().method_8390(class_1309.class,
			method_5829().method_1014(14),
			e -> e != this && e.method_5805() && canHarm(e)
				&& (e instanceof class_1657 p && !p.method_7337() && !p.method_7325()
					|| e.equals(method_5968())
					|| e instanceof class_1308 m && m.method_5968() == this))) near.add(e);
		class_1309 pick = DagonNpcBrain.weakest(near);
		if (pick == null) pick = t;
		if (pick != method_5968()) method_5980(pick);
		kickRush = true;
		say(2);
		return true;
	}

	// ================= brain -> api =================

	private boolean chooseMove(class_1309 t, double d) {
		// Scores every move with DagonNpcBrain.weight, zeroes moves that are not ready, bans melee
		// when too close and unhurt, forces the Torrent opener, and then picks by weight with a
		// random number in 0..1048575.
		int[] w = new int[DagonNpcBrain.Move.values().length];
		float hpFrac = method_6032() / Math.max(1f, method_6063());
		BossConfig.Dagon bc = cfg();
		for (DagonNpcBrain.Move m : DagonNpcBrain.Move.values())
			w[m.ordinal()] = DagonNpcBrain.weight(m, d, owned() ? (byte) 2 : stage(),
				tn(), hpFrac, bc.crabAt, domainUsed, bc.stallMul,
				tcfg().eelReach, tcfg().torrentLength);
		// drop what is not ready
		for (DagonNpcBrain.Move m : DagonNpcBrain.Move.values())
			if (w[m.ordinal()] > 0 && !ready(m)) w[m.ordinal()] = 0;
		// too close and not recently hurt: no melee, the body prefers to back off
		if (d < tn().rangeMin && !hurtWithin(40)) {
			w[DagonNpcBrain.Move.PUNCH.ordinal()] = 0;
			w[DagonNpcBrain.Move.KICK.ordinal()] = 0;
		}
		if (firstMove && w[DagonNpcBrain.Move.TORRENT.ordinal()] > 0) {
			firstMove = false;
			return useMove(DagonNpcBrain.Move.TORRENT, t);
		}
		DagonNpcBrain.Move m = DagonNpcBrain.pick(w, field_5974.method_43048(1048576));
		// moveCd becomes 6 when nothing is pickable, and 8 below when the pick did not fire.
		if (m == null) { moveCd = 6; return false; }
		// a raw cast may be redirected by PUMP; the real target is restored next tick
		if ((m == DagonNpcBrain.Move.SWARM || m == DagonNpcBrain.Move.TORRENT
			|| m == DagonNpcBrain.Move.EEL) && realTarget == null) {
			// PUMP may supply another target for a Swarm, Torrent or Eel, and a redirected Eel is
			// cast as a Swarm. realTarget holds the original for fight to restore on the next
			// tick; if the cast fails, the target is restored at once.
			class_1309 r = PUMP.apply(this, t);
			if (r != null && r != t) {
				realTarget = t;
				if (useMove(m == DagonNpcBrain.Move.EEL ? DagonNpcBrain.Move.SWARM : m, r)) {
					statPumpCasts++;
					firstMove = false;
					return true;
				}
				method_5980(t);
				realTarget = null;
			}
		}
		if (useMove(m, t)) { firstMove = false; return true; }
		moveCd = 8;
		return false;
	}

	public boolean ready(DagonNpcBrain.Move m) {
		JujutsuData j = Techniques.data(this);
		// Burnout or missing data allows only punch and kick; otherwise the move's cooldown slot
		// must be ready, and then move-specific rules apply.
		if (j == null || j.burnout > 0) return m == DagonNpcBrain.Move.PUNCH || m == DagonNpcBrain.Move.KICK;
		TideTechnique.State s = TideTechnique.state(this);
		// technique slot whose cooldown gates the move, or -1
		int cd = switch (m) {
			// Sign uses CD_SIGN, the same slot that domainReady checks.
			case SWARM -> TideTechnique.CD_SWARM; case EEL -> TideTechnique.CD_EEL; case CRAB -> TideTechnique.CD_CRAB;
			case FLOAT -> TideTechnique.CD_FLOAT; case TORRENT -> TideTechnique.CD_TORRENT; case SHIELD -> TideTechnique.CD_SHIELD;
			case WAVE -> TideTechnique.CD_WAVE; case SIGN -> TideTechnique.CD_SIGN; default -> -1;
		};
		if (cd >= 0 && !TideTechnique.ready(this, cd)) return false;
		return switch (m) {
			// A Crab is allowed only when none exists or the previous one reports method_31481().
			case CRAB -> s.crab == null || s.crab.method_31481();
			case TORRENT -> true;
			// Float and shield are allowed only when not already active.
			case FLOAT, SHIELD -> !(m == DagonNpcBrain.Move.FLOAT ? s.floating : s.shieldUp());
			// never wave through the owner
			case WAVE -> {
				class_1309 o = ownerEntity();
				class_1309 t = method_5968();
				// The wave is refused when the owner stands in the lane toward the target,
				// waveRange long with a half-width of 60% of waveWidthMax; with no owner or no
				// target, it is allowed.
				yield o == null || t == null || !inLane(o, t, tcfg().waveRange, tcfg().waveWidthMax * 0.6);
			}
			// A burst needs a shield that has been up for at least shieldBurstAfter ticks.
			case BURST -> s.shieldUp() && s.shieldAge >= tcfg().shieldBurstAfter;
			default -> true;
		};
	}

	/** presses the move's technique slot (or starts melee); true if it went off. */
	public boolean useMove(DagonNpcBrain.Move m, class_1309 t) {
		// A technique counts as fired only if the cast counter rises across the input, so a press
		// the technique ignores returns false and leaves moveCd untouched.
		ensureSetup();
		if (method_5968() != t && t != null) method_5980(t);
		if (t != null) face(t);
		boolean ok;
		if (m == DagonNpcBrain.Move.PUNCH || m == DagonNpcBrain.Move.KICK) {
			startMelee(m); ok = true;
		} else {
			TideTechnique.State s = TideTechnique.state(this);
			int before = s.casts;
			if (!DagonBreak.on("input"))
				Techniques.input(this, m.slot, true, m.alt);
			ok = s.casts > before;
			if (ok && m == DagonNpcBrain.Move.SIGN) statSigns++;
			if (ok && m == DagonNpcBrain.Move.BELLY) statBellies++;
		}
		if (!ok) return false;
		// Only a move with a slot can become firstTechnique, and only the first such move that
		// fires.
		if (firstTechnique == null && m.slot != null) firstTechnique = m;
		used[class_3532.method_15340(owned() ? 2 : (int) stage(), 0, 2)][m.ordinal()]++;
		BossConfig.Dagon c = cfg();
		TauunHeisen h = TauunHeisen.owned(method_5667());
		boolean crown = h != null && h.contains(this);
		// The next moveCd comes from DagonNpcBrain.pace, using the domain pace while this body
		// stands in its own domain; melee caps it at 16 to 23 ticks.
		moveCd = DagonNpcBrain.pace(field_5974.method_43057(), c.paceMin, c.paceMax, c.npcPace, crown, c.domainPace);
		if (m == DagonNpcBrain.Move.PUNCH || m == DagonNpcBrain.Move.KICK)
			moveCd = Math.min(moveCd, 16 + field_5974.method_43048(8));
		return true;
	}

	/** whether the domain could be opened here and now. */
	public boolean domainReady() {
		JujutsuData j = Techniques.data(this);
		// Requires energy for the domain cost and no burnout. The remaining checks below are: no
		// lock, no open or enclosing domain, not the domain world, the Sign cooldown ready, and no
		// overlap with another domain within tideDomainRadius of the position raised by one block.
		if (j == null || j.burnout > 0 || j.ce < tcfg().tideDomainCost) return false;
		if (domainLocked() || domainOpen()) return false;
		if (DomainManager.inAny(this)) return false;
		if (method_37908().method_27983() == DomainManager.WORLD) return false;
		if (!TideTechnique.ready(this, TideTechnique.CD_SIGN)) return false;
		if (DomainManager.overlaps(method_37908(), method_19538().method_1031(0, 1, 0), tcfg().tideDomainRadius))
			return false;
		return true;
	}

	/** holds the preferred range band: retreats, closes in or strafes. */
	private void move(class_1309 t, double d) {
		// Below rangeMin, it retreats while the budget lasts and then fights in close; above
		// rangeMax, it approaches, faster past 16; inside the band, it strafes with a pull toward
		// the middle.
		DagonNpcBrain.Tuning t0 = tn();
		face(t);
		// retreatT bleeds 3 per tick when the body has been unhurt for 30 ticks and 2 per tick
		// while at or beyond rangeMin, which frees the budget again.
		if (!hurtWithin(30)) retreatT = Math.max(0, retreatT - 3);
		class_243 away = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
		if (away.method_1027() < 1e-4) away = class_243.method_1030(0, method_36454() + 180);
		else away = away.method_1029();
		// Perpendicular to away on the horizontal plane, used for strafing.
		class_243 side = new class_243(-away.field_1350, 0, away.field_1352);
		if (d < t0.rangeMin) {
			if (retreatT < t0.retreatMax) {
				retreatT++;
				// Retreat drift: 0.17 away plus 0.05 to the current strafe side.
				drift(away.method_1021(0.17).method_1019(side.method_1021(0.05 * strafeSide)));
				return;
			}
			// retreat budget spent: close and throw
			if (d > 2.6) approach(t, 1.0); else method_5942().method_6340();
			if (moveCd <= 0 && d <= 3.2)
				useMove(field_5974.method_43057() < 0.35f ? DagonNpcBrain.Move.KICK : DagonNpcBrain.Move.PUNCH, t);
			return;
		}
		retreatT = Math.max(0, retreatT - 2);
		if (d > t0.rangeMax) {
			approach(t, d > 16 ? 1.25 : 1.0);
			return;
		}
		if (strafeCd <= 0) {
			// Every 30 to 59 ticks the strafe is reconsidered, with a 30% chance to switch sides.
			strafeCd = 30 + field_5974.method_43048(30);
			if (field_5974.method_43057() < 0.3f) strafeSide = -strafeSide;
		}
		// The radial pull is (mid - d) * 0.04, clamped to plus or minus 0.06. With a 6..12 band
		// (mid 9), d 11 pulls inward by 0.06 and d 9.5 inward by 0.02.
		double mid = (t0.rangeMin + t0.rangeMax) / 2.0;
		drift(side.method_1021(0.06 * strafeSide)
			.method_1019(away.method_1021(class_3532.method_15350((mid - d) * 0.04, -0.06, 0.06))));
	}

	// ---------------- applied knobs ----------------

	public void holdMoves(int ticks) { moveCd = ticks; }
	/**
	 * Zeroes its own cooldowns and, when the technique state exists, every ready timestamp, so all
	 * slots become ready at once.
	 */
	public void clearCooldowns() {
		moveCd = 0; domainCd = 0; contemptCd = 0;
		TideTechnique.State s = TideTechnique.peek(this);
		if (s != null) Arrays.fill(s.ready, 0L);
	}

	/**
	 * Backdates the break by bellyDelay so that the delay already counts as elapsed.
	 */
	public void markSignBrokenForTest() { signBrokenAge = field_6012 - cfg().bellyDelay; }
	public void setDomainUsedForTest(boolean v) { domainUsed = v; }
	public void skipOpeningForTest() { greeted = true; firstMove = false; }

	/**
	 * Builds a one-line summary; missing target or state prints "-", and missing data prints ce as
	 * -1.
	 */
	public String debugState() {
		TideTechnique.State s = TideTechnique.peek(this);
		return "fightTicks=" + fightTicks
			+ " target=" + (method_5968() == null ? "-" : method_5968().method_5864().method_35050())
			+ " hits40=" + hitsWithin(40)
			+ " phase=" + phaseName(phase())
			+ " cast=" + (s == null ? "-" : s.cast)
			+ " floating=" + (s != null && s.floating)
			+ " moveCd=" + moveCd + " poseT=" + poseT
			+ " meleeT=" + meleeT
			+ " stage=" + stage() + " ce=" + (Techniques.data(this) == null ? -1.0F : Techniques.data(this).ce)
			+ " burnout=" + burnout();
	}

	public int usedTotal(DagonNpcBrain.Move m) {
		// Sums the move's count over the three stage bins.
		return used[0][m.ordinal()] + used[1][m.ordinal()] + used[2][m.ordinal()];
	}

	// ---------------- telemetry ----------------

	// moves used per stage bin
	public final int[][] used = new int[3][DagonNpcBrain.Move.values().length];
	/**
	 * The first 21 counters, up to statKnocked, are saved after the used table; statLeaps and
	 * statPumpCasts live only in memory.
	 */
	public int statEscapes, statShieldsAuto, statBursts, statSigns, statSignBroken, statBellies,
		statDeathSwarms, statDomainOpened, statContemptKicks,
		statWaves, statFlinches, statRoars, statSays,
		statMeleeHits, statFightTicks, statBandTicks, statCloseTicks, statFarTicks,
		statLongestAway, statFocusTop, statKnocked, statLeaps,
		statPumpCasts;
	@Nullable public UUID lastFocus;
	@Nullable public DagonNpcBrain.Move firstTechnique;

	@Override
	public void method_5652(class_2487 nbt) {
		super.method_5652(nbt);
		// Six ints in a fixed order (moveCd, domainCd, contemptCd, fightTicks, signBrokenAge,
		// saidMask) that the reader indexes directly.
		nbt.method_10539("DagonNpcCd", new int[]{moveCd, domainCd,
			contemptCd, fightTicks, signBrokenAge, saidMask});
		nbt.method_10556("DagonDomainUsed", domainUsed);
		nbt.method_10556("DagonGreeted", greeted);
		nbt.method_10556("DagonFirstMove", firstMove);
		// Damage per attacker, saved as a list of compounds holding U for the UUID and D for the
		// float.
		class_2499 dl = new class_2499();
		for (Map.Entry<UUID, Float> e : dealt.entrySet()) {
			class_2487 row = new class_2487();
			row.method_25927("U", e.getKey());
			row.method_10548("D", e.getValue());
			dl.add(row);
		}
		nbt.method_10566("DagonDealt", dl);
		int n = DagonNpcBrain.Move.values().length;
		// Layout: three stage rows of n move counts, then the 21 counters; with n = 10, that is
		// counts at 0..29, counters at 30..50, 51 ints in all.
		int[] flat = new int[3 * n + 21];
		for (int b = 0; b < 3; b++)
			System.arraycopy(used[b], 0, flat, b * n, n);
		System.arraycopy(new int[]{statEscapes, statShieldsAuto, statBursts,
			statSigns, statSignBroken, statBellies,
			statDeathSwarms, statDomainOpened, statContemptKicks,
			statWaves, statFlinches, statRoars, statSays,
			statMeleeHits, statFightTicks, statBandTicks, statCloseTicks,
			statFarTicks, statLongestAway, statFocusTop, statKnocked},
			0, flat, 3 * n, 21);
		nbt.method_10539("DagonNpcStats", flat);
		if (lastFocus != null) nbt.method_25927("DagonFocus", lastFocus);
		if (firstTechnique != null) nbt.method_10582("DagonFirst", firstTechnique.name());
	}

	@Override
	public void method_5749(class_2487 nbt) {
		super.method_5749(nbt);
		int[] cd = nbt.method_10561("DagonNpcCd");
		// A shorter array leaves the current values in place.
		if (cd.length >= 6) {
			moveCd = cd[0]; domainCd = cd[1];
			contemptCd = cd[2]; fightTicks = cd[3];
			signBrokenAge = cd[4]; saidMask = cd[5];
		}
		domainUsed = nbt.method_10577("DagonDomainUsed");
		greeted = nbt.method_10577("DagonGreeted");
		// saves without the key still owe the opener
		firstMove = !nbt.method_10545("DagonFirstMove")
			|| nbt.method_10577("DagonFirstMove");
		// dealt is replaced rather than merged; rows without U are skipped.
		dealt.clear();
		for (class_2520 el : nbt.method_10554("DagonDealt", 10)) {
			class_2487 row = (class_2487) el;
			if (row.method_25928("U"))
				dealt.put(row.method_25926("U"), row.method_10583("D"));
		}
		int n = DagonNpcBrain.Move.values().length;
		int[] flat = nbt.method_10561("DagonNpcStats");
		// Stats are read only when the length matches exactly, so a change in the number of moves
		// discards saved telemetry instead of shifting it.
		if (flat.length == 3 * n + 21) {
			for (int b = 0; b < 3; b++)
				System.arraycopy(flat, b * n, used[b], 0, n);
			int o = 3 * n;
			statEscapes = flat[o]; statShieldsAuto = flat[o + 1];
			statBursts = flat[o + 2]; statSigns = flat[o + 3];
			statSignBroken = flat[o + 4]; statBellies = flat[o + 5];
			statDeathSwarms = flat[o + 6]; statDomainOpened = flat[o + 7];
			statContemptKicks = flat[o + 8];
			statWaves = flat[o + 9]; statFlinches = flat[o + 10];
			statRoars = flat[o + 11]; statSays = flat[o + 12];
			statMeleeHits = flat[o + 13]; statFightTicks = flat[o + 14];
			statBandTicks = flat[o + 15]; statCloseTicks = flat[o + 16];
			statFarTicks = flat[o + 17]; statLongestAway = flat[o + 18];
			statFocusTop = flat[o + 19]; statKnocked = flat[o + 20];
		}
		lastFocus = nbt.method_25928("DagonFocus") ? nbt.method_25926("DagonFocus") : null;
		// A missing or unknown move name leaves firstTechnique null.
		firstTechnique = null;
		if (nbt.method_10545("DagonFirst")) try {
			firstTechnique = DagonNpcBrain.Move.valueOf(nbt.method_10558("DagonFirst"));
		} catch (IllegalArgumentException ignored) {}
	}
}

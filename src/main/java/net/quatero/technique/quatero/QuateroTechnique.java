/*
 * Runs a combat technique in which a caster holds a hand sign to raise a barrier and open their
 * own domain, uses skills that depend on that domain, and gets a timed round of buffs, healing and
 * cleansing. Sign progress, sign damage, the pending barrier, surge countdowns and ecstasy timers
 * live in static maps keyed by the caster's UUID, while round and machine data live in the
 * persistent GAMBLE attachment. A DOMAIN press seeds SIGN at 0, and each tick then runs tickSign
 * (pay, spawn barrier, hand off to GambleDomain.create) before tickRound counts an active round
 * down to endRound. init must run once at startup so the damage, death, unload, tracking and
 * shutdown hooks keep the maps in step with the world.
 */
package net.quatero.technique.quatero;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.combat.FightMode;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3738;
import net.minecraft.class_5134;

/**
 * Stateless singleton: every per-caster value sits in the static maps or the attachment, so
 * INSTANCE can be shared by all casters.
 */
public final class QuateroTechnique implements Technique {

	public static final class_2960 ID = Quatero.id("idle_death_gamble");
	public static final QuateroTechnique INSTANCE = new QuateroTechnique();

	/**
	 * Persistent through GambleState.CODEC, copied on death, and created by GambleState::new on
	 * first access, so state() never yields null while raw getAttached lookups in the listeners
	 * still null-check.
	 */
	public static final AttachmentType<GambleState> GAMBLE = AttachmentRegistry.<GambleState>builder()
			.persistent(GambleState.CODEC).copyOnDeath().initializer(GambleState::new)
			.buildAndRegister(Quatero.id("gamble"));

	// hand-sign timing (20 t/s)
	public static final int SIGN_DONE = 12;    // 0.6s -> CE paid
	public static final int SIGN_SPAWN = 16;   // 0.8s -> barrier up
	/**
	 * SIGN_CLOSE also divides the DOMAIN slot's progress, so 10 ticks into a sign shows 10 * 255 /
	 * 20 = 127.
	 */
	public static final int SIGN_CLOSE = 20;   // 1.0s -> domain activates

	/**
	 * Full-mastery round length (251 seconds at 20 t/s) and the upper clamp for the novice basis
	 * in roundTicks.
	 */
	public static final int ROUND_TICKS = 5020;

	/**
	 * Fixed ids let setModifier replace, ensureModifier detect and removeModifier find these exact
	 * modifiers across calls.
	 */
	private static final UUID MOD_DMG = UUID.fromString("9b1f5a52-2f7c-4c3a-9c5e-1b1a0c3d7e01");
	private static final UUID MOD_SPEED = UUID.fromString("9b1f5a52-2f7c-4c3a-9c5e-1b1a0c3d7e02");
	private static final UUID MOD_KB = UUID.fromString("9b1f5a52-2f7c-4c3a-9c5e-1b1a0c3d7e03");
	/**
	 * MOD_SLOW is shared by the hand-sign slow and the ecstasy slow, so removing it for one also
	 * lifts the other.
	 */
	private static final UUID MOD_SLOW = UUID.fromString("9b1f5a52-2f7c-4c3a-9c5e-1b1a0c3d7e04");

	/**
	 * None of these maps is persisted; they are cleared on unload, on server stop, and by the sign
	 * and round code paths below.
	 */
	private static final Map<UUID, Integer> SIGN = new HashMap<>();            // caster -> pose ticks
	private static final Map<UUID, Float> SIGN_DMG = new HashMap<>();          // damage taken during sign
	private static final Map<UUID, BarrierEntity> SIGN_BARRIER = new HashMap<>(); // barrier during sign
	/**
	 * Filled by startRound and lazily by tickRound's compute, so a round that starts without an
	 * entry still gets a countdown.
	 */
	private static final Map<UUID, Integer> SURGE = new HashMap<>();           // caster -> surge countdown
	private static final Map<UUID, Integer> ECSTASY = new HashMap<>();         // caster -> ecstasy ticks
	private static final Random RNG = new Random();

	private QuateroTechnique() {}

	public static void init() {
		Techniques.register(INSTANCE);
		ServerLivingEntityEvents.ALLOW_DAMAGE.register(QuateroTechnique::allowDamage);
		ServerLivingEntityEvents.ALLOW_DEATH.register(QuateroTechnique::allowDeath);
		// Death cleanup runs only for entities whose technique is this one.
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			if (Techniques.of(entity) == INSTANCE) onDeath(entity);
		});
		ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
			// Any removal reason other than field_27002 drops the sign (and its barrier) and the
			// surge and ecstasy entries for the unloaded entity.
			if (entity instanceof class_1309 le && entity.method_35049() != class_1297.class_5529.field_27002) {
				dropSign(le);
				SURGE.remove(entity.method_5667());
				ECSTASY.remove(entity.method_5667());
			}
		});
		// sync round state + FX to late-tracking observers
		EntityTrackingEvents.START_TRACKING.register((entity, player) -> {
			// Only non-player entities in a round are handled here; players get their round data
			// through writeSync instead.
			if (entity instanceof class_1309 le && !(entity instanceof class_1657)
					&& le.getAttached(GAMBLE) != null && le.getAttached(GAMBLE).inRound()) {
				// The FX send is wrapped in a server task for the current tick, so it re-checks
				// the entity when the task runs, since it may have been removed, left the round or
				// changed technique meanwhile.
				player.method_5682().method_18858(new class_3738(
						player.method_5682().method_3780(), () -> {
							GambleState s = le.getAttached(GAMBLE);
							// The packet carries marker 1, the entity's network id, ticks left and
							// the round number.
							if (!le.method_31481() && s != null && s.inRound()
									&& Techniques.of(le) == INSTANCE)
								Net.send(player, QuateroNet.FX, b -> { b.method_10804(1); b.method_10804(le.method_5628()); b.method_10804(s.round); b.method_10804(s.roundNo); });
						}));
			}
		});
		// Clearing on stop keeps entries from one server run from leaking into the next in the
		// same process.
		ServerLifecycleEvents.SERVER_STOPPED.register(s -> { SIGN.clear(); SIGN_DMG.clear(); SIGN_BARRIER.clear(); SURGE.clear(); ECSTASY.clear(); });
	}

	// ---------- state ----------

	public static GambleState state(class_1309 le) { return le.getAttachedOrCreate(GAMBLE); }
	public static boolean signing(class_1309 caster) { return SIGN.containsKey(caster.method_5667()); }
	public static boolean ecstatic(class_1309 caster) { return ECSTASY.containsKey(caster.method_5667()); }
	/**
	 * True only when a domain is owned by the caster's UUID and the caster stands inside it.
	 */
	public static boolean inOwnDomain(class_1309 caster) {
		GambleDomain d = GambleDomain.owned(caster.method_5667()); return d != null && d.contains(caster);
	}

	/** Pushes the technique state to the caster when it is a player. */
	public static void sync(class_1309 caster) {
		if (caster instanceof class_3222 sp) Techniques.sync(sp);
	}

	@Override public class_2960 id() { return ID; }
	@Override public boolean busy(class_1309 caster) { return signing(caster); }

	private static int view(int state, int progress) {
		return Technique.view(state, progress);
	}

	/**
	 * For DOMAIN, sign progress comes first, then a full bar inside the own domain; otherwise
	 * burnout outranks CE starvation, and starvation is waived during a round because pay()
	 * charges nothing then.
	 */
	@Override
	public int slotView(class_1309 caster, Slot slot) {
		JujutsuData d = Techniques.data(caster);
		// the domain slot shows sign progress while signing, and stays full inside the own domain
		if (slot == Slot.DOMAIN) {
			Integer t = SIGN.get(caster.method_5667());
			// Example: 15 ticks into the sign gives 15 * 255 / 20 = 191.
			if (t != null) return view(3, t * 255 / SIGN_CLOSE);
			if (inOwnDomain(caster)) return view(3, 255);
		}
		boolean lockedOut = d != null && d.burnout > 0;
		boolean starved = !lockedOut && d != null && d.ce < cost(slot) && !state(caster).inRound();
		return switch (slot) {
			case DOMAIN -> lockedOut ? view(4, 0)
					: starved ? view(5, 0) : view(0, 0);
			// The ball and pseudo slots read as locked whenever the caster is outside their own
			// domain, matching onInput's early returns.
			case SKILL_1, SKILL_3 -> !inOwnDomain(caster) ? view(4, 0)
					: lockedOut ? view(4, 0)
					: starved ? view(5, 0) : view(0, 0);
			case SKILL_2 -> lockedOut ? view(4, 0)
					: starved ? view(5, 0) : view(0, 0);
			default -> view(0, 0);
		};
	}

	@Override
	public float cost(Slot slot) {
		// The switch has no default, so it must name every Slot constant; SKILL_4 costs nothing.
		return switch (slot) {
			case DOMAIN -> QuateroModule.CONFIG.costDomain;
			case SKILL_1 -> QuateroModule.CONFIG.costBall;
			case SKILL_3 -> QuateroModule.CONFIG.costPseudo;
			case SKILL_2 -> QuateroModule.CONFIG.costShutter;
			case SKILL_4 -> 0f;
		};
	}

	// ---------- lifecycle ----------

	@Override
	public void onAssigned(class_1309 caster) {
		// Called only to force creation of the attachment before anything reads it.
		state(caster);
		if (caster instanceof class_3222 sp)
			sp.method_43496(class_2561.method_43471("message.quatero.idle_death_gamble.assigned"));
	}

	@Override
	public void onRemoved(class_1309 caster) {
		// Order matters: interrupt may burn out a sign already paid for, then the round is ended,
		// then any owned domain is released.
		interrupt(caster);
		if (state(caster).inRound()) endRound(caster);
		GambleDomain mine = GambleDomain.owned(caster.method_5667());
		if (mine != null) mine.release(caster.method_5682());
	}

	@Override
	public void writeSync(class_1309 caster, class_2540 buf) {
		// Fields are written in a fixed order (machine, jitanLeft, spins, round, roundNo) that the
		// reader must match.
		GambleState gs = state(caster);
		// a spent SENPUKU shows as NORMAL, an active one as JITAN
		Spin.Machine show = (gs.machine == Spin.Machine.SENPUKU && gs.jitanLeft <= 0) ? Spin.Machine.NORMAL
				: gs.machine == Spin.Machine.SENPUKU ? Spin.Machine.JITAN : gs.machine;
		buf.method_10804(show.ordinal());
		buf.method_10804(gs.jitanLeft);
		buf.method_10804(gs.spins);
		buf.method_10804(gs.round);
		buf.method_10804(gs.roundNo);
	}

	// ---------- inputs ----------

	@Override
	public void onInput(class_1309 caster, Slot slot, boolean pressed, boolean sneaking) {
		JujutsuData data = Techniques.data(caster);
		GambleState gs = state(caster);
		UUID id = caster.method_5667();
		GambleDomain mine = GambleDomain.owned(id);
		boolean inMine = mine != null && mine.contains(caster);

		// Releasing DOMAIN before SIGN_DONE cancels the sign, so the sign has to be held;
		// releasing after that point lets it finish.
		if (!pressed) {
			Integer t = SIGN.get(id);
			if (slot == Slot.DOMAIN && t != null && t < SIGN_DONE) cancelSign(caster);
			return;
		}
		switch (slot) {
			case DOMAIN -> {
				// Pressing DOMAIN inside one's own domain closes it instead of signing again.
				if (inMine) { mine.release(caster.method_5682()); return; }
				// A second sign or any other owned domain is refused, then placement at one block
				// above the feet with the barrier radius is checked.
				if (SIGN.containsKey(id) || DomainManager.owned(id) != null) { deny(caster); return; }
				if (DomainManager.canOpen(caster, DomainManager.Kind.CLOSED,
						caster.method_19538().method_1031(0.0, 1.0, 0.0), QuateroModule.CONFIG.barrierRadius).denied()) { deny(caster); return; }
				if (data.burnout > 0) { deny(caster); return; }
				// This is only a pre-check; CE is actually taken at SIGN_DONE in tickSign, and
				// during a round tickRound keeps CE at max.
				if (data.ce < QuateroModule.CONFIG.costDomain && !gs.inRound()) { deny(caster); return; }
				// SIGN starts at 0 and tickSign increments before testing, so SIGN_DONE is reached
				// on the twelfth tick after the press.
				SIGN.put(id, 0); SIGN_DMG.put(id, 0f);
				DomainManager.signed(caster);
				setModifier(caster, class_5134.field_23719, MOD_SLOW, -0.6, class_1322.class_1323.field_6331);
				// HANDSIGN phase values follow the sign: 0 on start, 1 at SIGN_DONE, 2 on cancel.
				Net.around(caster, QuateroNet.HANDSIGN, b -> { b.method_10804(caster.method_5628()); b.method_10804(0); });
				sound(caster, QuateroSounds.HANDSIGN_CHARGE, 1.2f, 1f);
			}
			case SKILL_1 -> { // Pachinko ball
				// A pending domain button takes priority and is free; only then do the domain and
				// burnout checks apply.
				if (inMine && mine.buttonPending()) { mine.button(caster); return; }
				if (!inMine || data.burnout > 0) return;
				if (!pay(caster, QuateroModule.CONFIG.costBall)) return;
				Spin.Color c = mine.notice(caster, Spin.Notice.BALL);
				// If the domain gives no notice colour the cost is returned; refund is a no-op in
				// a round, mirroring pay.
				if (c == null) { refund(caster, QuateroModule.CONFIG.costBall); return; }
				PachinkoBallEntity ball = new PachinkoBallEntity(caster.method_37908(), caster, c);
				class_243 dir = Techniques.aimDir(caster);
				// The ball starts 0.6 blocks along the aim from the caster's method_33571 position
				// and 0.25 lower, with launch speed 2.2 and spread 0.4.
				ball.method_33574(caster.method_33571().method_1019(dir.method_1021(0.6)).method_1031(0.0, -0.25, 0.0));
				ball.method_7485(dir.field_1352, dir.field_1351, dir.field_1350, 2.2f, 0.4f);
				caster.method_37908().method_8649(ball);
				Net.anim(caster, "quatero:ball_flick");
				sound(caster, QuateroSounds.BALL_FLICK, 1f, 1f);
				sound(caster, noticeSound(c), 1.4f, 1f);
			}
			case SKILL_3 -> { // pseudo
				if (!inMine || data.burnout > 0) return;
				if (!pay(caster, QuateroModule.CONFIG.costPseudo)) return;
				if (!mine.pseudo(caster)) { refund(caster, QuateroModule.CONFIG.costPseudo); return; }
				Net.anim(caster, "quatero:pseudo");
			}
			case SKILL_2 -> { // shutter / air shield
				if (data.burnout > 0) { deny(caster); return; }
				// Sneaking makes a self shield with no target; otherwise a target within 24 blocks
				// is required and its absence is denied before any CE is paid.
				class_1309 target = sneaking ? null : Techniques.aim(caster, 24.0);
				if (!sneaking && target == null) { deny(caster); return; }
				if (!pay(caster, QuateroModule.CONFIG.costShutter)) return;
				Spin.Color c = null;
				// Outside the own domain c stays null, so the shutter is built without a notice
				// colour.
				if (inMine) {
					c = mine.notice(caster, Spin.Notice.SHUTTER);
					if (c == null) { refund(caster, QuateroModule.CONFIG.costShutter); return; }
					sound(caster, noticeSound(c), 1.4f, 1f);
				}
				ShutterEntity shutter = sneaking
						? ShutterEntity.shield(caster.method_37908(), caster, c)
						: ShutterEntity.trap(caster.method_37908(), caster, target, c);
				caster.method_37908().method_8649(shutter);
				caster.method_23667(class_1268.field_5808, true);
				if (sneaking) Net.anim(caster, "quatero:shield_door", 30, false, "");
				else Net.anim(caster, "quatero:shutter_throw");
			}
			// SKILL_4 has no input action
			default -> {}
		}
	}


	private static class_3414 noticeSound(Spin.Color c) {
		return switch (c) {
			case GREEN -> QuateroSounds.NOTICE_GREEN;
			case RED -> QuateroSounds.NOTICE_RED;
			case GOLD -> QuateroSounds.NOTICE_GOLD;
			case RAINBOW -> QuateroSounds.NOTICE_RAINBOW;
		};
	}

	// ---------- payment & denial ----------

	private static boolean pay(class_1309 caster, float amount) {
		if (state(caster).inRound()) return true;
		if (Techniques.data(caster).tryPay(amount)) return true;
		deny(caster);
		return false;
	}
	private static void refund(class_1309 caster, float amount) {
		if (!state(caster).inRound()) Techniques.data(caster).refund(amount);
	}
	/**
	 * Only players hear the failure sound, and only they are sent it.
	 */
	private static void deny(class_1309 caster) {
		if (caster instanceof class_3222 sp)
			sp.method_17356(QuateroSounds.PSEUDO_FAIL, class_3419.field_15248, 0.5f, 1.6f);
	}
	private static void sound(class_1297 at, class_3414 se, float v, float p) {
		// With a null player argument the sound goes to everyone nearby, caster included.
		at.method_37908().method_43128(null, at.method_23317(), at.method_23318(), at.method_23321(), se, class_3419.field_15248, v, p);
	}

	// ---------- hand-sign lifecycle ----------

	private static void cancelSign(class_1309 caster) {
		UUID id = caster.method_5667();
		SIGN.remove(id); SIGN_DMG.remove(id);
		removeModifier(caster, class_5134.field_23719, MOD_SLOW);
		Net.around(caster, QuateroNet.HANDSIGN, b -> { b.method_10804(caster.method_5628()); b.method_10804(2); });
	}

	@Override public boolean signingDomain(class_1309 caster) {
		return SIGN.containsKey(caster.method_5667());
	}

	@Override
	public void interrupt(class_1309 caster) {
		// Progress is read before dropSign removes it, since it decides whether a burnout follows.
		Integer t = SIGN.get(caster.method_5667());
		dropSign(caster);
		// Example: interrupted at tick 14 outside a round means the CE paid at tick 12 is lost and
		// burnout follows; at tick 8 nothing was paid and nothing happens.
		if (t != null && t >= SIGN_DONE && !state(caster).inRound())
			Techniques.burnout(caster); // CE already spent; a flinch costs the payback
	}

	private static void dropSign(class_1309 caster) {
		if (SIGN.containsKey(caster.method_5667())) cancelSign(caster);
		BarrierEntity b = SIGN_BARRIER.remove(caster.method_5667());
		// Sets the pending barrier to state 3, the same value tickSign uses when domain creation
		// fails.
		if (b != null) b.setState(3);
	}

	private static void onDeath(class_1309 caster) {
		dropSign(caster);
		// Non-players end their round on death; a player's round is not ended here.
		if (!(caster instanceof class_1657) && state(caster).inRound()) endRound(caster);
	}

	// ---------- tick ----------

	@Override
	public void tick(class_1309 caster, JujutsuData data) {
		// The sign advances every tick even outside a round; the round part is skipped once the
		// caster is removed.
		tickSign(caster, data);
		GambleState gs = state(caster);
		if (!gs.inRound() || caster.method_31481()) return;
		tickRound(caster, data, gs);
	}

	private static void tickSign(class_1309 caster, JujutsuData data) {
		UUID id = caster.method_5667();
		Integer t = SIGN.get(id);
		if (t == null) return;
		t++;
		SIGN.put(id, t);
		// CE is charged at SIGN_DONE with tryPay directly, so the in-round waiver in pay() does
		// not apply here; failure cancels the sign.
		if (t == SIGN_DONE) {
			if (!data.tryPay(QuateroModule.CONFIG.costDomain)) {
				deny(caster); cancelSign(caster); return;
			}
			Net.around(caster, QuateroNet.HANDSIGN, b -> { b.method_10804(caster.method_5628()); b.method_10804(1); });
			QuateroNet.fx(caster, QuateroNet.FX_SIGN_DONE, b -> {});
		}
		if (t == SIGN_SPAWN) {
			// Spawned at SIGN_SPAWN one block above the caster and tracked so a cancel before
			// SIGN_CLOSE can dismiss it.
			BarrierEntity b = new BarrierEntity(QuateroModule.BARRIER, caster.method_37908());
			b.method_5814(caster.method_23317(), caster.method_23318() + 1.0, caster.method_23321());
			b.setRadius((float) QuateroModule.CONFIG.barrierRadius);
			caster.method_37908().method_8649(b);
			SIGN_BARRIER.put(id, b);
			sound(caster, QuateroSounds.DOMAIN_CLOSE, 3.0f, 1f);
		}
		if (t >= SIGN_CLOSE) {
			// The sign state is cleared before domain creation, so a failed create leaves no sign
			// behind.
			SIGN.remove(id); SIGN_DMG.remove(id);
			removeModifier(caster, class_5134.field_23719, MOD_SLOW);
			BarrierEntity b = SIGN_BARRIER.remove(id);
			// A missing barrier or a null result from create discards the barrier and, outside a
			// round, burns the caster out.
			if (b == null || GambleDomain.create(caster, b) == null) {
				if (b != null) b.setState(3);
				if (!state(caster).inRound()) Techniques.burnout(caster);
			}
		}
	}

	// ---- Idle Death Gamble round ----

	/** Round length in ticks: full ROUND_TICKS at mastery 1, otherwise interpolated up from the novice length. */
	public static int roundTicks(class_1309 caster) {
		float m = Techniques.mastery(caster);
		if (m >= 1f) return ROUND_TICKS;
		int basis = Math.max(20, Math.min(ROUND_TICKS, QuateroModule.CONFIG.noviceRoundSec * 20));
		return Math.round(basis + (ROUND_TICKS - basis) * m);
	}

	public static void startRound(class_1309 caster) {
		// Ignored for dead casters and for entities whose technique is not this one.
		if (!caster.method_5805() || Techniques.of(caster) != INSTANCE) return;
		GambleState gs = state(caster);
		JujutsuData data = Techniques.data(caster);
		int ticks = roundTicks(caster);
		gs.round = Math.max(gs.round, ticks); // never shortens a running round
		// roundNo rises on every start, including a restart during a running round.
		gs.roundNo++;
		// A start refills CE to max, clears burnout and restores full health before the buffs go
		// on.
		data.ce = data.max();
		data.burnout = 0;
		caster.method_6033(caster.method_6063());
		setModifier(caster, class_5134.field_23721, MOD_DMG, 6.0, class_1322.class_1323.field_6328);
		setModifier(caster, class_5134.field_23719, MOD_SPEED, 0.3, class_1322.class_1323.field_6331);
		setModifier(caster, class_5134.field_23718, MOD_KB, 0.6, class_1322.class_1323.field_6328);
		SURGE.put(caster.method_5667(), 500 + RNG.nextInt(700)); // 25-60s jitter
		// Copied to a local so the packet sends the number as of this start.
		int roundNo = gs.roundNo;
		// The start packet carries ticks, round number and a true flag; the periodic HUD packet in
		// tickRound omits the flag.
		QuateroNet.fx(caster, QuateroNet.FX_ROUND_START, b -> { b.method_10804(ticks); b.method_10804(roundNo); b.writeBoolean(true); });
	}

	private static void tickRound(class_1309 caster, JujutsuData data, GambleState gs) {
		// Decremented first, so the tick that reaches 0 also ends the round below.
		gs.round--;
		// CE is pinned at max every round tick, which is also what lets in-round sign payments
		// succeed.
		data.ce = data.max();
		// re-apply the round buffs if something stripped them
		ensureModifier(caster, class_5134.field_23721, MOD_DMG, 6.0, class_1322.class_1323.field_6328);
		ensureModifier(caster, class_5134.field_23719, MOD_SPEED, 0.3, class_1322.class_1323.field_6331);
		ensureModifier(caster, class_5134.field_23718, MOD_KB, 0.6, class_1322.class_1323.field_6328);
		// Each tick below full health restores full health and sends the RCT effect.
		if (caster.method_6032() < caster.method_6063()) { // heal whenever below full
			caster.method_6033(caster.method_6063());
			QuateroNet.fx(caster, QuateroNet.FX_RCT, b -> {});
		}
		// cleanse: no debuffs, no fire — every 10 ticks so effects tick naturally
		if (caster.field_6012 % 10 == 0) {
			// Effects whose type's method_5573 is false are removed; the list is copied first
			// because removal changes the live collection.
			boolean cleansed = false;
			for (class_1293 e : new ArrayList<>(caster.method_6026()))
				if (!e.method_5579().method_5573()) { caster.method_6016(e.method_5579()); cleansed = true; }
			if (caster.method_5809()) { caster.method_5646(); cleansed = true; }
			if (cleansed) QuateroNet.fx(caster, QuateroNet.FX_DETOX, b -> {});
		}
		// HUD sync every 100 ticks: time left + round number only
		if (gs.round % 100 == 0) {
			// Fires whenever the remaining ticks are a multiple of 100, e.g. at 5000 and 4900.
			int round = gs.round;
			int roundNo = gs.roundNo;
			QuateroNet.fx(caster, QuateroNet.FX_ROUND_START, b -> { b.method_10804(round); b.method_10804(roundNo); });
		}
		// ecstasy surge
		int until = SURGE.compute(caster.method_5667(), (k, v) -> (v == null ? 500 + RNG.nextInt(700) : v) - 1);
		// No surge starts with 60 or fewer ticks left; the countdown keeps falling below zero
		// until a later round resets it.
		if (until <= 0 && gs.round > 60) {
			SURGE.put(caster.method_5667(), 700 + RNG.nextInt(700)); // 35-70s jitter
			ECSTASY.put(caster.method_5667(), 20);               // 1 second of ecstasy
			// The ecstasy slow replaces any hand-sign slow, since both use MOD_SLOW.
			setModifier(caster, class_5134.field_23719, MOD_SLOW, -0.75, class_1322.class_1323.field_6331);
			QuateroNet.fx(caster, QuateroNet.FX_SURGE, b -> {});
			sound(caster, QuateroSounds.SURGE, 2.0f, 1f);
		}
		// count ecstasy down; lift the slow when it ends
		Integer ec = ECSTASY.get(caster.method_5667());
		// The 20 set above drops to 19 in the same tick, so ecstasy lasts 20 ticks including the
		// surge tick.
		if (ec != null && --ec <= 0) { ECSTASY.remove(caster.method_5667()); removeModifier(caster, class_5134.field_23719, MOD_SLOW); }
		else if (ec != null) ECSTASY.put(caster.method_5667(), ec);
		if (gs.round <= 0) endRound(caster);
	}

	private static void endRound(class_1309 caster) {
		// round is zeroed first, so hooks that check the round already see it as over while
		// cleanup runs.
		state(caster).round = 0;
		JujutsuData data = Techniques.data(caster);
		// with noviceRoundBurnout, a round below full mastery ends in burnout; otherwise CE is restored
		boolean burnout = QuateroModule.CONFIG.noviceRoundBurnout && Techniques.mastery(caster) < 1f;
		// data can be null here, so CE restore and burnout are both guarded.
		if (data != null && !burnout) { data.ce = data.max(); data.burnout = 0; }
		removeModifier(caster, class_5134.field_23721, MOD_DMG);
		removeModifier(caster, class_5134.field_23719, MOD_SPEED);
		removeModifier(caster, class_5134.field_23718, MOD_KB);
		// MOD_SLOW is removed too, which also lifts a hand-sign slow still in progress.
		removeModifier(caster, class_5134.field_23719, MOD_SLOW);
		ECSTASY.remove(caster.method_5667());
		QuateroNet.fx(caster, QuateroNet.FX_ROUND_END, b -> {});
		// Burnout is applied after CE handling and the end FX, and before the final sync.
		if (data != null && burnout) Techniques.burnout(caster);
		sync(caster);
	}

	// ---- dev hooks ----
	public static void debugSurge(class_1309 caster) { SURGE.put(caster.method_5667(), 0); }
	/**
	 * Ends any round, then resets machine, jitan, spins, burnout and CE, and syncs the result.
	 */
	public static void debugReset(class_1309 caster) {
		GambleState gs = state(caster);
		if (gs.inRound()) endRound(caster);
		gs.machine = Spin.Machine.NORMAL;
		gs.jitanLeft = 0; gs.spins = 0;
		JujutsuData data = Techniques.data(caster);
		data.burnout = 0; data.ce = data.max();
		sync(caster);
	}

	// ================ generic hooks ================

	// damage taken before the sign completes can break it; clash pulses don't count
	private static boolean allowDamage(class_1309 entity, class_1282 source, float amount) {
		Integer t = SIGN.get(entity.method_5667());
		if (t != null && t < SIGN_DONE) {
			boolean clash = Quatero.CONFIG.clashEnabled && source.method_48789(JujutsuTags.PULSE);
			if (!clash) {
				// Example: threshold 6 with interrupt amounts 4 then 3 gives 7 and cancels; clash
				// pulses add nothing while clashes are enabled.
				float acc = SIGN_DMG.merge(entity.method_5667(), Combat.interruptAmount(source, amount), Float::sum);
				if (acc >= QuateroModule.CONFIG.handSignInterruptDamage) cancelSign(entity);
			}
		}
		return true;
	}

	// during a round, lethal hits below twice max health are healed off
	private static boolean allowDeath(class_1309 entity, class_1282 source, float amount) {
		if (Techniques.of(entity) != INSTANCE) return true;
		GambleState gs = entity.getAttached(GAMBLE);
		// Example: with max health 20, a 39-damage hit is survived at full health, while 40 kills
		// normally.
		if (gs != null && gs.inRound() && gs.round > 10 && amount < entity.method_6063() * 2) {
			entity.method_6033(entity.method_6063());
			QuateroNet.fx(entity, QuateroNet.FX_RCT, b -> {});
			sound(entity, QuateroSounds.RCT, 1.5f, 0.8f);
			return false;
		}
		return true;
	}

	// ---------- rough play ----------

	@Override
	public float onMelee(class_1309 caster, class_1297 target, float damage) {
		// only bare-handed hits get the bonus
		if (!FightMode.bareHanded(caster)) return damage;
		// The bonus is flat and only added for bare-handed hits.
		return damage + QuateroModule.CONFIG.roughBonusDamage;
	}

	@Override
	public void onMeleeLanded(class_1309 caster, class_1297 target, float dealt, boolean heavy) {
		// Held-item hits get no refinement credit, launch, FX or sound.
		if (!FightMode.bareHanded(caster)) return;
		// domain refinement: any landed rough hit counts toward the criteria
		if (inOwnDomain(caster)) GambleDomain.owned(caster.method_5667()).meleeHit(caster);
		// during a round the hit launches the target; a non-player caster's launch is scaled down
		// by the target's own knockback resistance
		boolean round = state(caster).inRound();
		if (round) {
			// The launch direction is the horizontal caster-to-target vector, normalised.
			class_243 dir = target.method_19538().method_1020(caster.method_19538()).method_18805(1.0, 0.0, 1.0).method_1029();
			double kbScale = 1.0;
			// Only non-player casters scale by the target's knockback resistance; e.g. 0.4 gives
			// scale 0.6, a 1.08 horizontal push and 0.27 upward.
			if (!(caster instanceof class_1657) && target instanceof class_1309 lt)
				kbScale = 1.0 - lt.method_26825(class_5134.field_23718);
			target.method_5762(dir.field_1352 * 1.8 * kbScale, 0.45 * kbScale, dir.field_1350 * 1.8 * kbScale);
			target.field_6037 = true;
		}
		// Sent on every bare-handed landed hit, with a flag saying whether a round was active.
		QuateroNet.fx(target, QuateroNet.FX_ROUGH_HIT, b -> { b.method_10804(caster.method_5628()); b.writeBoolean(round); });
		sound(target, QuateroSounds.ROUGH_HIT, 1.0f, 0.9f + RNG.nextFloat() * 0.2f);
	}

	// ================ attribute helpers ================

	private static void setModifier(class_1309 entity, class_1320 attr, UUID id, double value, class_1322.class_1323 op) {
		// Remove-then-add makes repeated calls update the value instead of failing on a duplicate
		// id.
		class_1324 inst = entity.method_5996(attr);
		if (inst == null) return;
		inst.method_6200(id);
		inst.method_26835(new class_1322(id, "quatero", value, op));
	}
	/**
	 * Adds only when the id is absent, so it never changes the value of an existing modifier.
	 */
	private static void ensureModifier(class_1309 entity, class_1320 attr, UUID id, double value, class_1322.class_1323 op) {
		class_1324 inst = entity.method_5996(attr);
		if (inst != null && inst.method_6199(id) == null)
			inst.method_26835(new class_1322(id, "quatero", value, op));
	}
	private static void removeModifier(class_1309 entity, class_1320 attr, UUID id) {
		// A no-op when the entity lacks the attribute, like the other two helpers.
		class_1324 inst = entity.method_5996(attr);
		if (inst != null) inst.method_6200(id);
	}
}

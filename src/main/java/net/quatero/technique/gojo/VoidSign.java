package net.quatero.technique.gojo;

import java.util.List;
import java.util.Set;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.domain.DomainManager;
import net.quatero.domain.SureHit;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

/**
 * Sinais de Vazio Ilimitado e Exibicao Explosiva de Luz.
 *
 * Ate {@code voidDailyMax} sinais nos ultimos {@code voidDailyWindow}
 * ticks.
 */
public final class VoidSign {

	public static int discs;
	public static int flashes;
	public static int inks;
	public static int limits;

	/** Duracao do ultimo atordoamento aplicado pelo Sign Luz. */
	public static int lastFlashStun;

	private VoidSign() {}

	static GojoConfig cfg() { return GojoModule.CONFIG; }

	/**
	 * Envia um frame de efeito do Sign aos jogadores proximos.
	 * {@code stage} indica a fase no cliente.
	 */
	static void send(class_1309 caster, int stage, class_243 at, double r) {
		if (!(caster.method_37908() instanceof class_3218 sl)) return;
		// Sent 16 blocks beyond the effect radius so viewers just outside still get the frame.
		Set<class_3222> near = Net.near(sl, at, r + 16);
		// Estagios 0 e 3 (inicio dos sinais): so o conjurador ve.
		if (stage == GojoNet.VOID_SIGN || stage == GojoNet.VOID_FLASH_SIGN) near = Omens.casterOnly(caster, near);
		final int fStage = stage;
		final double fr = r;
		GojoNet.fxTo(near, GojoNet.FX_VOID, caster.method_5628(), b -> {
			b.writeByte(fStage).writeDouble(at.field_1352).writeDouble(at.field_1351).writeDouble(at.field_1350).writeFloat((float) fr);
		});
	}

	/** Sinal bloqueado pelo limite diario: so o aviso ao conjurador. */
	static void denyLimit(class_1309 caster) {
		limits++;
		if (caster instanceof class_3222 sp)
			GojoNet.fxTo(
					java.util.List.of(sp), GojoNet.FX_VOID, sp.method_5628(), b -> b.writeByte(GojoNet.VOID_LIMIT) // aviso de limite
							.writeDouble(sp.method_23317()).writeDouble(sp.method_23318()).writeDouble(sp.method_23321()).writeFloat(0));
		GojoTechnique.deny(caster, "limit");
	}

	/**
	 * Motivo do bloqueio de abertura: "domain", "limit" (limite diario),
	 * ou null (livre).
	 */
	@Nullable
	static String blocked(class_1309 caster, boolean flash) {
		double r = flash ? cfg().flashRadius : cfg().voidRadius;
		// Domain reasons are checked before the daily limit, so "limit" is only reported when no
		// domain blocks.
		if (DomainManager.owned(caster.method_5667()) != null
				|| DomainManager.inAny(caster)
				|| caster.method_37908().method_27983() == DomainManager.WORLD
				|| DomainManager.overlaps(caster.method_37908(), anchorPos(caster), r)) return "domain";
		if (GojoTechnique.dailyUsed(GojoTechnique.DAILY.get(caster.method_5667()),
				GojoTechnique.now(caster), cfg().voidDailyWindow) >= cfg().voidDailyMax)
			return "limit";
		return null;
	}

	/**
	 * Como {@link #blocked}, mas com clash ativo o sinal de Vazio consulta
	 * {@link DomainManager#canOpen} em vez das checagens de dominio.
	 */
	@Nullable
	static String blockedSign(class_1309 caster, boolean flash) {
		// With clash on, the Void sign asks canOpen instead of the in-domain, domain-world and
		// overlap checks, but owning a domain still blocks it.
		if (flash || !Quatero.CONFIG.clashEnabled) return blocked(caster, flash);
		if (DomainManager.owned(caster.method_5667()) != null)
			return "domain";
		if (DomainManager.canOpen(caster,
				DomainManager.Kind.CLOSED, anchorPos(caster), cfg().voidRadius).denied())
			return "domain";
		if (GojoTechnique.dailyUsed(GojoTechnique.DAILY.get(caster.method_5667()),
				GojoTechnique.now(caster), cfg().voidDailyWindow) >= cfg().voidDailyMax)
			return "limit";
		return null;
	}

	/** Onde o selamento ancora: um bloco acima dos pes do conjurador. */
	static class_243 anchorPos(class_1309 caster) {
		return caster.method_19538().method_1031(0, 1.0, 0);
	}

	static void start(class_1309 caster, GojoTechnique.State s, boolean flash) {
		GojoTechnique.begin(caster, s,
				flash ? GojoTechnique.Cast.FLASH : GojoTechnique.Cast.VOID,
				flash, -0.6);
		// Kept so closeFx ends the effect where the sign started, even if the caster moved.
		s.aim = caster.method_19538();
		if (flash) {
			// Sign Luz: assinatura Explosiva de Luz.
			Net.anim(caster, "gojo:flash_sign", 16, false, "");
			send(caster, GojoNet.VOID_FLASH_SIGN, caster.method_19538(), cfg().flashRadius);
		} else {
			// Sign de Vazio Ilimitado: assina o dominio ja neste instante.
			DomainManager.signed(caster);
			// Veil Down (loop curto da cortina).
			Net.anim(caster, "gojo:veil_down", 6, false, "gojo:void_sign");
			send(caster, GojoNet.VOID_SIGN, caster.method_19538(), cfg().voidRadius);
			caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23320(), caster.method_23321(), GojoSounds.UV_SIGN,
					class_3419.field_15248, 1.5f, 1f);
		}
	}

	static void tick(class_1309 caster, JujutsuData data, GojoTechnique.State s) {
		boolean flash = s.cast == GojoTechnique.Cast.FLASH;
		int t = s.t;
		// Tick 12 is the commit point: denial checks run before payment, so a blocked sign costs
		// no CE, and cancel treats t >= 12 as already paid.
		if (t == 12) {
			String deny = blockedSign(caster, flash);
			if (deny != null) {
				abort(caster, s);
				// denyLimit also sends the limit warning and then calls deny itself.
				if (deny.equals("limit")) denyLimit(caster);
				else GojoTechnique.deny(caster, deny);
				return;
			}
			if (!data.tryPay(flash ? cfg().flashCost : cfg().voidCost)) {
				abort(caster, s);
				GojoTechnique.deny(caster, "ce");
				return;
			}
			if (flash) {
				discs++;
				send(caster, GojoNet.VOID_DISC, caster.method_19538(), cfg().flashRadius);
			} else {
				inks++;
				send(caster, GojoNet.VOID_PAID, caster.method_19538(), cfg().voidRadius);
			}
			// Barra de CE desce aqui.
			if (caster instanceof class_3222 sp) Techniques.sync(sp);
		}
		if (flash) {
			// Freeze ends the cast through finish and counts the use itself.
			if (t >= 16) freeze(caster, data, s);
			return;
		}
		// Vazio Ilimitado: a ancora surge antes da abertura.
		if (t == 16 && caster.method_37908() instanceof class_3218 sl) {
			VoidAnchorEntity anchor = new VoidAnchorEntity(sl, anchorPos(caster), (float) cfg().voidRadius);
			sl.method_8649(anchor);
			s.voidAnchor = anchor;
		}
		if (t >= 20) open(caster, s);
	}

	private static void open(class_1309 caster, GojoTechnique.State s) {
		// Encontra o Void Anchor ancorado (se existe).
		VoidAnchorEntity anchor = s.voidAnchor instanceof VoidAnchorEntity v && !v.method_31481() ? v : null;
		// Cleared before finish, so closeFx cannot later set state 3 on an anchor the domain has
		// taken over.
		s.voidAnchor = null;
		class_243 anchorPos = anchor != null ? anchor.method_19538() : anchorPos(caster);
		Net.anim(caster, "gojo:void_sign", 1, false, "");
		GojoTechnique.finish(caster, s);
		// Without a live anchor, creation is never tried and the attempt counts as refused.
		if ((anchor != null ? VoidDomain.create(caster, anchor) : null) == null) {
			// Criacao recusada: a ancora se dissolve e o uso nao conta no
			// limite diario.
			if (anchor != null) anchor.setState(3);
			send(caster, GojoNet.VOID_CANCEL, anchorPos, cfg().voidRadius);
			Techniques.burnout(caster);
			return;
		}
		// Counted in the daily limit only after the domain is created; refusals and aborts never
		// count.
		GojoTechnique.recordDaily(caster);
		if (anchor.method_37908() instanceof class_3218 sl) {
			GojoNet.fxNear(sl, anchorPos, cfg().voidRadius + 16, GojoNet.FX_VOID, anchor.method_5628(),
					b -> b.writeByte(GojoNet.VOID_OPEN).writeDouble(anchorPos.field_1352).writeDouble(anchorPos.field_1351).writeDouble(anchorPos.field_1350)
							.writeFloat((float) cfg().voidRadius));
		}
	}

	/** Paralisa os alvos no raio do flash e aplica o burnout do Sign Luz. */
	private static void freeze(class_1309 caster, JujutsuData data, GojoTechnique.State s) {
		GojoConfig c = cfg();
		if (caster.method_37908() instanceof class_3218 sl) {
			class_243 o = caster.method_5829().method_1005();
			double r = c.flashRadius;
			// The box padded by r + 2 only gathers candidates. The exact bounding-box distance
			// test below decides who is in range.
			class_238 box = new class_238(o, o).method_1014(r + 2.0);
			for (class_1309 le : sl.method_8390(class_1309.class, box,
					e -> e != caster && e.method_5805())) {
				if (BlueOrbEntity.boxDistance(le.method_5829(), o) > r) continue;
				if (!Techniques.canAffect(caster, le, true)) continue;
				if (Paralysis.immune(le) || Paralysis.touching(le, caster)
						|| Paralysis.frozen(le)) continue;
				boolean lePlayer = le instanceof class_1657;
				float f = SureHit.lands(le, SureHit.Kind.PARALYSIS, caster);
				// Targets whose sure-hit factor is under 0.5 are left unfrozen.
				if (f < 0.5f) continue;
				// The player cap from tuning applies only when the caster is a GojoEntity,
				// otherwise 0.
				float cap = GojoNpcBrain.stopCap(caster instanceof GojoEntity,
						lePlayer, le instanceof JujutsuNpc,
						c.flashStopCap,
						caster instanceof GojoEntity g ? g.tuning().voidCapPlayer : 0f,
						c.gojoNpcVoidCapNpc);
				// Multiplicador de zona aplicado ao atordoamento.
				float mul = Combat.zoneMul(caster, Quatero.CONFIG.zoneGojoInstantStunMul);
				// At least 1 tick even when f * mul rounds to 0. For example, stun 40, f 0.75 and
				// mul 1 give 30. The field keeps only the last target's value.
				lastFlashStun = Math.max(1, Math.round(
						(lePlayer ? c.flashStunPlayer : c.flashStunMob) * f * mul));
				Paralysis.apply(caster, le, lastFlashStun, 1, cap, -1, Float.NaN, -1);
			}
		}
		flashes++;
		GojoTechnique.recordDaily(caster);
		Net.anim(caster, "gojo:flash_sign", 1, false, "");
		GojoTechnique.finish(caster, s);
		burnout(caster, data, c.flashBurnoutTicks);
	}

	/**
	 * Aplica o burnout do Sign Luz, com efeito (fx tipo 0), som e
	 * sincronizacao da barra.
	 */
	static void burnout(class_1309 caster, JujutsuData data, int cota) {
		// Takes the maximum, so an existing longer burnout is never shortened.
		data.burnout = Math.max(data.burnout, cota);
		Net.fx(caster, 0, b -> {});
		caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(), caster.method_23321(), Quatero.BURNOUT,
				class_3419.field_15248, 1f, 1f);
		if (caster instanceof class_3222 sp) Techniques.sync(sp);
	}

	/** Encerra o sinal antes da abertura. */
	private static void abort(class_1309 caster, GojoTechnique.State s) {
		closeFx(caster, s);
		GojoTechnique.finish(caster, s);
	}

	/**
	 * Cancelamento externo do sinal. {@code s.t >= 12} = CE ja pago, o que
	 * gera burnout.
	 */
	static void cancel(class_1309 caster, GojoTechnique.State s) {
		boolean committed = s.t >= 12;
		boolean flash = s.cast == GojoTechnique.Cast.FLASH;
		closeFx(caster, s);
		// Before tick 12 nothing was paid, so only the effects are closed.
		if (!committed) return;
		JujutsuData data = Techniques.data(caster);
		// Flash usa o burnout proprio; o Vazio cai no burnout padrao.
		if (flash && data != null) {
			burnout(caster, data, cfg().flashBurnoutTicks);
		} else {
			Techniques.burnout(caster);
		}
	}

	private static void closeFx(class_1309 caster, GojoTechnique.State s) {
		boolean flash = s.cast == GojoTechnique.Cast.FLASH;
		send(caster, GojoNet.VOID_CANCEL, s.aim != null ? s.aim : caster.method_19538(),
				flash ? cfg().flashRadius : cfg().voidRadius);
		// Se a ancora ainda existe, dissolve.
		if (s.voidAnchor instanceof VoidAnchorEntity v && !v.method_31481())
			v.setState(3);
		s.voidAnchor = null;
		Net.anim(caster, flash ? "gojo:flash_sign" : "gojo:void_sign", 1, false, "");
	}
}

/*
 * Wires the generic skills (RCT and ward) into the server. It loads their config, turns INPUT
 * packets into GenericSkills.playerInput calls on the server thread, and hooks damage, death,
 * join, leave, respawn, shutdown and combat, technique, disarm and cooldown events so skill state
 * follows what the player does. It also registers the permission-gated /jjk skill grant, revoke,
 * status and awaken commands. GenericSkills holds the shared per-player state and data that every
 * hook and command reads or changes.
 */
package net.quatero.skill;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Collection;
import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.QuateroConfig;
import net.quatero.combat.Combat;
import net.quatero.combat.FightMode;
import net.quatero.domain.SureHit;
import net.quatero.jujutsu.Cooldowns;
import net.quatero.jujutsu.CreativeTools;
import net.quatero.jujutsu.TechniqueModule;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Server side of the generic skills (RCT and ward): input, events and the
 * {@code /jjk skill} commands.
 */
public final class SkillModule implements TechniqueModule {
	@Override
	public void init() {
		GenericSkills.CONFIG = QuateroConfig.load("generic_skills", SkillConfig.class);
		SkillData.class.getName();
		GenericSkills.DATA.toString();

		// The fields are read before server.execute, because the buffer is only valid while the
		// receiver runs. The skill and button state are then applied on the server thread, and the
		// order matches the varint-then-boolean layout that SkillClientModule.send writes.
		ServerPlayNetworking.registerGlobalReceiver(SkillNet.INPUT, (server, player, handler, buf, sender) -> {
			int skill = buf.method_10816();
			boolean down = buf.readBoolean();
			server.execute(() -> GenericSkills.playerInput(player, skill, down));
		});

		ServerTickEvents.END_SERVER_TICK.register(GenericSkills::tick);

		// heavy damage interrupts RCT; every hit also reaches the simple domain
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, src, amount) -> {
			if (!(e instanceof class_3222 sp))
				return true;
			Awakening.onHurt(sp, src);
			if (amount >= GenericSkills.cfg().rctInterruptDamage)
				Rct.stop(sp, true);
			SimpleDomain.onHit(sp, src, amount);
			return true;
		});
		// Entities other than class_3222 always die as normal; for class_3222 the outcome is left
		// to Awakening.allowDeath.
		ServerLivingEntityEvents.ALLOW_DEATH.register((e, src, amount) ->
				!(e instanceof class_3222 sp) || Awakening.allowDeath(sp, src));

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
				GenericSkills.sync(handler.field_14140, true));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
				GenericSkills.forget(handler.field_14140.method_5667()));
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, player, alive) -> {
			// peek can return null, and then no flags are reset. The simple domain, speed and
			// client sync are reset either way, so a respawned player starts with no ward, channel
			// or domain.
			GenericSkills.State st = GenericSkills.peek(player);
			if (st != null) {
				st.pending = false;
				st.wardSet = false;
				st.wardUp = false;
				st.channel = false;
			}
			SimpleDomain.ACTIVE.remove(player.method_5667());
			GenericSkills.setSpeed(player, 0f);
			GenericSkills.sync(player, true);
		});
		// GenericSkills.clear runs on shutdown so per-player state from one server run is not kept
		// for the next.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> GenericSkills.clear());

		SureHit.register(SimpleDomain::sureHit);

		// attacking or dodging ends RCT; attacking or lowering the guard drops
		// the ward pose while the simple domain is up
		Combat.moveHook((e, move) -> {
			if (!(e instanceof class_3222 sp))
				return;
			if (move == Combat.Move.ATTACK || move == Combat.Move.DODGE)
				Rct.stop(sp, true);
			if ((move == Combat.Move.ATTACK || move == Combat.Move.GUARD_DOWN) && SimpleDomain.active(sp))
				GenericSkills.state(sp).wardPoseOff = true;
			if (move == Combat.Move.DODGE)
				SimpleDomain.onDodge(sp);
		});
		// any technique input ends RCT's channel
		Techniques.inputHook((caster, slot, alt) -> {
			if (caster instanceof class_3222 sp)
				Rct.stop(sp, true);
		});
		FightMode.DISARM.add(GenericSkills::disarm);
		// a cooldown reset also clears the skill cooldowns
		Cooldowns.HOOKS.add(e -> {
			if (e instanceof class_3222 sp)
				GenericSkills.clearCooldowns(sp);
		});

		// creative tool grants
		CreativeTools.skillSetter = (p, id, on) -> {
			GenericSkills.Skill skill = "rct".equals(id) ? GenericSkills.Skill.RCT
					: "ward".equals(id) ? GenericSkills.Skill.WARD : null;
			if (skill == null)
				return false;
			if (on)
				GenericSkills.unlock(p, skill, false);
			else
				GenericSkills.revoke(p, skill);
			return true;
		};
		// Any id other than "rct" is looked up as WARD, so the getter for "foo" reports the ward
		// skill.
		CreativeTools.skillGetter = (p, id) ->
				GenericSkills.has(p, "rct".equals(id) ? GenericSkills.Skill.RCT : GenericSkills.Skill.WARD);

		// The whole tree needs permission level 2. grant and revoke take several targets and a
		// skill word, with rct and ward offered as suggestions; status and awaken take one target.
		CommandRegistrationCallback.EVENT.register((dispatcher, access, env) -> dispatcher.register(
				class_2170.method_9247("jjk").requires(s -> s.method_9259(2))
						.then(class_2170.method_9247("skill")
								.then(class_2170.method_9247("grant").then(class_2170.method_9244("targets", class_2186.method_9308())
										.then(class_2170.method_9244("skill", StringArgumentType.word())
												.suggests((c, b) -> b.suggest("rct").suggest("ward").buildFuture())
												.executes(c -> set(c, true)))))
								.then(class_2170.method_9247("revoke").then(class_2170.method_9244("targets", class_2186.method_9308())
										.then(class_2170.method_9244("skill", StringArgumentType.word())
												.suggests((c, b) -> b.suggest("rct").suggest("ward").buildFuture())
												.executes(c -> set(c, false)))))
								.then(class_2170.method_9247("status").then(class_2170.method_9244("target", class_2186.method_9305())
										.executes(SkillModule::status)))
								.then(class_2170.method_9247("awaken").then(class_2170.method_9244("target", class_2186.method_9305())
										.executes(SkillModule::awaken))))));
	}

	/**
	 * The match is exact, so "RCT" or "Ward" fail. The error message carries the typed word.
	 */
	private static GenericSkills.Skill parse(com.mojang.brigadier.context.CommandContext<net.minecraft.class_2168> c)
			throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		String s = StringArgumentType.getString(c, "skill");
		if (s.equals("rct"))
			return GenericSkills.Skill.RCT;
		if (s.equals("ward"))
			return GenericSkills.Skill.WARD;
		throw new SimpleCommandExceptionType(class_2561.method_43469("commands.quatero.skill.unknown", s)).create();
	}

	/**
	 * One grant or revoke goes to each target. The return value is the number of players handled,
	 * and feedback is broadcast to operators.
	 */
	private static int set(com.mojang.brigadier.context.CommandContext<net.minecraft.class_2168> c, boolean on)
			throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		GenericSkills.Skill skill = parse(c);
		Collection<class_3222> targets = class_2186.method_9312(c, "targets");
		int done = 0;
		for (class_3222 sp : targets) {
			if (on)
				GenericSkills.unlock(sp, skill, false);
			else
				GenericSkills.revoke(sp, skill);
			done++;
		}
		// done is copied into a final local because the feedback lambda can only capture
		// effectively final values.
		final int count = done;
		c.getSource().method_9226(() -> class_2561.method_43469(
				on ? "commands.quatero.skill.granted" : "commands.quatero.skill.revoked",
				class_2561.method_43471("skill.quatero." + skill.name().toLowerCase(Locale.ROOT)), count), true);
		return done;
	}

	/**
	 * Shows rct, ward, near and the awakening chance as a percentage with one decimal (0.1234
	 * becomes "12.3"). The awakened note appears only when rctAt is above 0. This feedback is not
	 * broadcast.
	 */
	private static int status(com.mojang.brigadier.context.CommandContext<net.minecraft.class_2168> c)
			throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		class_3222 sp = class_2186.method_9315(c, "target");
		SkillData d = GenericSkills.data(sp);
		c.getSource().method_9226(() -> class_2561.method_43469("commands.quatero.skill.status",
				sp.method_5477(), yes(d.rct), yes(d.ward), d.near,
				String.format(Locale.ROOT, "%.1f", Awakening.chance(sp) * 100),
				d.rctAt > 0 ? class_2561.method_43471("commands.quatero.skill.awakened")
						: class_2561.method_43473()), false);
		return 1;
	}

	private static class_2561 yes(boolean b) {
		return class_2561.method_43471(b ? "commands.quatero.skill.yes" : "commands.quatero.skill.no");
	}

	/**
	 * Starts awakening with the state from GenericSkills.state and reports it to operators.
	 */
	private static int awaken(com.mojang.brigadier.context.CommandContext<net.minecraft.class_2168> c)
			throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		class_3222 sp = class_2186.method_9315(c, "target");
		Awakening.begin(sp, GenericSkills.state(sp));
		c.getSource().method_9226(() -> class_2561.method_43469("commands.quatero.skill.awaken", sp.method_5477()),
				true);
		return 1;
	}
}

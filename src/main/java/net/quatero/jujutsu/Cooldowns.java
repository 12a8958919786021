package net.quatero.jujutsu;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleFactory;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.skill.SkillBreak;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1928;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * No-cooldown mode, driven by the {@code jjkNoCooldown} game rule: while it is
 * on, living players' cooldowns are cleared every tick, and clients are told
 * the rule's state whenever it changes.
 */
public final class Cooldowns {
    private Cooldowns() {}

    public static final class_1928.class_4313<class_1928.class_4310> RULE = GameRuleRegistry
            .register("jjkNoCooldown", class_1928.class_5198.field_24094, GameRuleFactory.createBooleanRule(false));
    public static final class_2960 STATE = Quatero.id("no_cooldown");

    /** Number of resets done so far. */
    public static int resets;
    /** Client-side copy of the rule. */
    public static volatile boolean clientOff;
    /** Rule value last sent to clients; null forces a resend. */
    private static Boolean sent;

    /** Whether cooldowns are off for {@code e}: a server player with the rule on. */
    public static boolean off(class_1297 e) {
        // SkillBreak.on("nocd") overrides the rule. Non-players, and players without a server,
        // never have cooldowns off.
        if (SkillBreak.on("nocd")) return false;
        return e instanceof class_3222 p
            && p.method_5682() != null && p.method_5682().method_3767().method_8355(RULE);
    }

    /** Extra reset actions, run on every {@link #reset}. */
    public static final List<Consumer<class_1309>> HOOKS =
            new ArrayList<>();

    /** Clear every technique cooldown, the burnout counter and the combat
        cooldowns on {@code e}, then run {@link #HOOKS}; with {@code sync}, a
        player's technique state is pushed to the client. */
    public static void reset(class_1309 e, boolean sync) {
        // When disabled, nothing runs: no hooks, and resets is not incremented.
        if (SkillBreak.on("cdreset")) return;
        for (class_2960 id : Techniques.ids()) {
            Technique t = Techniques.get(id);
            if (t != null) t.clearCooldowns(e);
        }
        JujutsuData d = Techniques.data(e);
        // Burnout is cleared only when the entity has jujutsu data.
        if (d != null) d.burnout = 0;
        Combat.clearCooldowns(e);
        for (var hook : HOOKS) hook.accept(e);
        ++resets;
        // Syncs only when asked, and only for players with techniques. The per-tick reset passes
        // false.
        if (sync && e instanceof class_3222 p && Techniques.of(p) != null) Techniques.sync(p);
    }

    /** Reset {@code e} after an input when cooldowns are off for it. */
    static void afterInput(class_1309 e) {
        if (off(e)) reset(e, false);
    }

    /** Per tick: send rule changes to clients, and keep living players reset while it's on. */
    public static void tick(MinecraftServer server) {
        boolean now = server.method_3767().method_8355(RULE);
        // Push on change only.
        if (sent == null || sent != now) {
            sent = now;
            for (class_3222 p : server.method_3760().method_14571()) send(p, now);
        }
        // With the rule off, nobody is reset and cooldowns run normally.
        if (!now) return;
        for (class_3222 p : server.method_3760().method_14571())
            if (p.method_5805()) reset(p, false);
    }

    static void send(class_3222 p, boolean on) {
        // Skipped while the player has no network handler.
        if (p.field_13987 != null) Net.send(p, STATE, b -> b.writeBoolean(on));
    }

    /** Set the game rule. */
    public static void set(MinecraftServer server, boolean on) {
        // Sets the rule through its own setter, which takes the server.
        server.method_3767().method_20746(RULE).method_20758(on, server);
    }

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(Cooldowns::tick);
        // Tell each joining player the current state.
        ServerPlayConnectionEvents.JOIN.register((h, s, server) ->
            send(h.field_14140, server.method_3767().method_8355(RULE)));
        // Forgetting the sent value makes the next server start broadcast again.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> sent = null);
        CommandRegistrationCallback.EVENT.register((d, a, e) -> register(d));
    }

    /* /jjk cooldown reset [targets] | off | on, permission level 2. */
    static void register(CommandDispatcher<class_2168> d) {
        // Both the "jjk" and "cooldown" nodes require permission level 2.
        d.register(class_2170.method_9247("jjk").requires(s -> s.method_9259(2))
            .then(class_2170.method_9247("cooldown").requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("reset")
                    .executes(c -> reset(c.getSource(), List.of(c.getSource().method_9229())))
                    .then(class_2170.method_9244("targets", class_2186.method_9306())
                        .executes(c -> reset(c.getSource(), class_2186.method_9317(c, "targets")))))
                .then(class_2170.method_9247("off").executes(c -> toggle(c.getSource(), true)))
                .then(class_2170.method_9247("on").executes(c -> toggle(c.getSource(), false)))));
    }

    private static int reset(class_2168 src, Collection<? extends class_1297> targets) {
        int n = 0;
        // Non-living targets are ignored and not counted.
        for (class_1297 e : targets) if (e instanceof class_1309 l) {
            reset(l, true);
            n++;
        }
        int count = n;
        src.method_9226(() -> class_2561.method_43469("commands.quatero.cooldown.reset", count), true);
        // The number of entities reset is the command's result.
        return n;
    }

    private static int toggle(class_2168 src, boolean off) {
        set(src.method_9211(), off);
        src.method_9226(() -> class_2561.method_43471(
            off ? "commands.quatero.cooldown.off" : "commands.quatero.cooldown.on"), true);
        return 1;
    }
}

// Stand-in for the game's own commands that the start example offers besides summon (give, gamemode, gamerule, kill, teleport/tp, time, difficulty): each does what the game's does, with the game's feedback in plain English.
package host;

import java.util.Collection;
import java.util.List;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;

final class GameCommands {
    private static final DynamicCommandExceptionType UNKNOWN_ITEM =
            new DynamicCommandExceptionType(id -> class_2561.method_43470("Unknown item '" + id + "'"));
    private static final DynamicCommandExceptionType DIFFICULTY_FAILED =
            new DynamicCommandExceptionType(name -> class_2561.method_43470("The difficulty did not change; it is already set to " + name));

    private GameCommands() {}

    static void register(CommandDispatcher<class_2168> dispatcher, MinecraftServer server) {
        // give <targets> <item>[{nbt}] [count]
        dispatcher.register(class_2170.method_9247("give").requires(s -> s.method_9259(2))
                .then(class_2170.method_9244("targets", class_2186.method_9309())
                        .then(class_2170.method_9244("item", class_2287.method_9776())
                                .executes(c -> give(c.getSource(), class_2287.get(c, "item"), class_2186.method_9312(c, "targets"), 1))
                                .then(class_2170.method_9244("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c.getSource(), class_2287.get(c, "item"), class_2186.method_9312(c, "targets"),
                                                IntegerArgumentType.getInteger(c, "count")))))));

        // gamemode <mode> [targets]
        LiteralArgumentBuilder<class_2168> gamemode = class_2170.method_9247("gamemode").requires(s -> s.method_9259(2));
        for (class_1934 mode : class_1934.values()) {
            gamemode.then(class_2170.method_9247(mode.method_8381())
                    .executes(c -> gamemode(c.getSource(), List.of(c.getSource().method_9207()), mode))
                    .then(class_2170.method_9244("targets", class_2186.method_9309())
                            .executes(c -> gamemode(c.getSource(), class_2186.method_9312(c, "targets"), mode))));
        }
        dispatcher.register(gamemode);

        // gamerule <rule> [value]: every rule, the game's own and the mods'
        LiteralArgumentBuilder<class_2168> gamerule = class_2170.method_9247("gamerule").requires(s -> s.method_9259(2));
        for (class_1928.class_4313<?> key : class_1928.keys()) {
            class_1928.class_4315<?> rule = rule(server, key);
            String name = key.method_20771();
            gamerule.then(class_2170.method_9247(name)
                    .executes(c -> {
                        Object now = rule(c.getSource().method_9211(), key);
                        c.getSource().method_9226(() -> class_2561.method_43470("Gamerule " + name + " is currently set to: " + now), false);
                        return now instanceof class_1928.class_4312 i ? i.method_20763() : now instanceof class_1928.class_4310 b && b.method_20753() ? 1 : 0;
                    })
                    .then(rule instanceof class_1928.class_4312
                            ? class_2170.method_9244("value", ((class_1928.class_4312) rule).argumentType()).executes(c -> {
                                MinecraftServer s = c.getSource().method_9211();
                                int value = IntegerArgumentType.getInteger(c, "value");
                                ((class_1928.class_4312) rule(s, key)).method_35236(value, s);
                                return ruleSet(c.getSource(), name, String.valueOf(value), value);
                            })
                            : class_2170.method_9244("value", BoolArgumentType.bool()).executes(c -> {
                                MinecraftServer s = c.getSource().method_9211();
                                boolean value = BoolArgumentType.getBool(c, "value");
                                ((class_1928.class_4310) rule(s, key)).method_20758(value, s);
                                return ruleSet(c.getSource(), name, String.valueOf(value), value ? 1 : 0);
                            })));
        }
        dispatcher.register(gamerule);

        // kill [targets]
        dispatcher.register(class_2170.method_9247("kill").requires(s -> s.method_9259(2))
                .executes(c -> kill(c.getSource(), List.of(c.getSource().method_9229())))
                .then(class_2170.method_9244("targets", class_2186.method_9306())
                        .executes(c -> kill(c.getSource(), class_2186.method_9317(c, "targets")))));

        // time set <day|noon|night|midnight|ticks>, time add <ticks>
        LiteralArgumentBuilder<class_2168> set = class_2170.method_9247("set");
        String[] names = {"day", "noon", "night", "midnight"};
        int[] times = {1000, 6000, 13000, 18000};
        for (int i = 0; i < names.length; i++) {
            int time = times[i];
            set.then(class_2170.method_9247(names[i]).executes(c -> timeSet(c.getSource(), time)));
        }
        // Only set and add are built here, and they take plain whole ticks; the game's time
        // command also has a query branch (daytime, gametime, day) and accepts times with a unit
        // suffix such as 1d, 20s or 5t.
        dispatcher.register(class_2170.method_9247("time").requires(s -> s.method_9259(2))
                .then(set.then(class_2170.method_9244("time", IntegerArgumentType.integer(0))
                        .executes(c -> timeSet(c.getSource(), IntegerArgumentType.getInteger(c, "time")))))
                .then(class_2170.method_9247("add").then(class_2170.method_9244("time", IntegerArgumentType.integer(0))
                        .executes(c -> timeAdd(c.getSource(), IntegerArgumentType.getInteger(c, "time"))))));

        // teleport|tp <targets> <x y z> [yaw pitch]
        for (String name : new String[] {"teleport", "tp"}) {
            // Only the targets-plus-location form, with optional rotation, is built here; the
            // game's teleport also accepts a single destination entity, a location alone for the
            // executing entity, targets sent to another entity, and a facing option.
            dispatcher.register(class_2170.method_9247(name).requires(s -> s.method_9259(2))
                    .then(class_2170.method_9244("targets", class_2186.method_9306())
                            .then(class_2170.method_9244("location", class_2277.method_9737())
                                    .executes(c -> teleport(c.getSource(), class_2186.method_9317(c, "targets"), class_2277.method_9736(c, "location"), null))
                                    .then(class_2170.method_9244("rotation", class_2270.method_9717())
                                            .executes(c -> teleport(c.getSource(), class_2186.method_9317(c, "targets"), class_2277.method_9736(c, "location"),
                                                    class_2270.method_9716(c, "rotation").toAbsoluteRotation(c.getSource())))))));
        }

        // difficulty <difficulty>
        LiteralArgumentBuilder<class_2168> difficulty = class_2170.method_9247("difficulty").requires(s -> s.method_9259(2));
        // A literal is always required here, whereas in the game a bare difficulty reports the
        // current difficulty.
        for (class_1267 d : class_1267.values()) difficulty.then(class_2170.method_9247(d.getName()).executes(c -> difficulty(c.getSource(), d)));
        dispatcher.register(difficulty);
    }

    /** The rule's value on the server. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static class_1928.class_4315<?> rule(MinecraftServer server, class_1928.class_4313<?> key) {
        return server.method_3767().method_20746((class_1928.class_4313) key);
    }

    /** Puts count of the item (with its NBT) into each target's inventory, in stacks; what does not fit drops at the target's feet. */
    private static int give(class_2168 source, class_2287.Item arg, Collection<class_3222> targets, int count) throws CommandSyntaxException {
        class_2960 id = arg.id();
        if (!class_7923.field_41178.method_10250(id)) throw UNKNOWN_ITEM.create(id);
        class_1792 item = class_7923.field_41178.method_10223(id);
        class_1799 shown = new class_1799(item, count);
        int max = item.getMaxCount();
        if (count > max * 100) {
            source.method_9213(class_2561.method_43470("Can't give more than " + max * 100 + " of ").method_10852(shown.method_7964()));
            return 0;
        }
        for (class_3222 player : targets) {
            for (int left = count; left > 0; ) {
                int n = Math.min(max, left);
                left -= n;
                class_1799 stack = new class_1799(item, n);
                if (arg.nbt() != null) stack.setNbt(arg.nbt().method_10553());
                player.method_31548().method_7394(stack);
                if (!stack.method_7960()) player.method_7328(stack, false);
            }
        }
        class_2561 to = targets.size() == 1 ? targets.iterator().next().method_5476() : class_2561.method_43470(targets.size() + " players");
        source.method_9226(() -> class_2561.method_43470("Gave " + count + " [").method_10852(shown.method_7964()).method_27693("] to ").method_10852(to), true);
        return targets.size();
    }

    private static final String[] MODE_NAMES = {"Survival Mode", "Creative Mode", "Adventure Mode", "Spectator Mode"};

    /** Each target changes to the mode; those already in it are left out. */
    private static int gamemode(class_2168 source, Collection<class_3222> targets, class_1934 mode) {
        String name = MODE_NAMES[mode.ordinal()];
        int changed = 0;
        for (class_3222 player : targets) {
            if (!player.method_7336(mode)) continue;
            changed++;
            if (source.method_9228() == player) {
                source.method_9226(() -> class_2561.method_43470("Set own game mode to " + name), true);
            } else {
                // This message goes to the player every time, whereas the game sends it only when
                // the sendCommandFeedback gamerule is on.
                player.method_43496(class_2561.method_43470("Your game mode has been updated to " + name));
                source.method_9226(() -> class_2561.method_43470("Set ").method_10852(player.method_5476()).method_27693("'s game mode to " + name), true);
            }
        }
        return changed;
    }

    private static int ruleSet(class_2168 source, String name, String value, int result) {
        source.method_9226(() -> class_2561.method_43470("Gamerule " + name + " is now set to: " + value), true);
        return result;
    }

    private static int kill(class_2168 source, Collection<? extends class_1297> targets) {
        for (class_1297 e : targets) e.method_5768();
        class_2561 what = targets.size() == 1 ? targets.iterator().next().method_5476() : class_2561.method_43470(targets.size() + " entities");
        source.method_9226(() -> class_2561.method_43470("Killed ").method_10852(what), true);
        return targets.size();
    }

    /**
     * Each target moves to the position in the source's world, turned to the rotation (else keeping
     * its own), with no fall speed, on the ground, its path dropped.
     */
    private static int teleport(class_2168 source, Collection<? extends class_1297> targets, class_243 pos, float[] rotation) {
        for (class_1297 e : targets) {
            float yaw = class_3532.method_15393(rotation == null ? e.method_36454() : rotation[0]);
            float pitch = class_3532.method_15393(rotation == null ? e.method_36455() : rotation[1]);
            if (!e.method_48105(source.getWorld(), pos.field_1352, pos.field_1351, pos.field_1350, java.util.Set.of(), yaw, pitch)) continue;
            e.method_5847(yaw);
            // This applies to every target, whereas the game skips zeroing vertical speed and
            // setting the ground flag for a living entity that is fall-flying.
            e.method_18799(e.method_18798().method_18805(1.0, 0.0, 1.0));
            e.method_24830(true);
            if (e instanceof class_1314 mob) mob.method_5942().method_6340();
        }
        String at = String.format(java.util.Locale.ROOT, "%f, %f, %f", pos.field_1352, pos.field_1351, pos.field_1350);
        class_2561 who = targets.size() == 1 ? targets.iterator().next().method_5476() : class_2561.method_43470(targets.size() + " entities");
        source.method_9226(() -> class_2561.method_43470("Teleported ").method_10852(who).method_27693(" to " + at), true);
        return targets.size();
    }

    /** Every world's time of day becomes time. */
    private static int timeSet(class_2168 source, int time) {
        for (class_3218 world : source.method_9211().method_3738()) world.setTimeOfDay(time);
        source.method_9226(() -> class_2561.method_43470("Set the time to " + time), true);
        return (int) (source.getWorld().method_8532() % 24000L);
    }

    /** Every world's time of day moves on by time. */
    private static int timeAdd(class_2168 source, int time) {
        for (class_3218 world : source.method_9211().method_3738()) world.setTimeOfDay(world.method_8532() + time);
        int day = (int) (source.getWorld().method_8532() % 24000L);
        source.method_9226(() -> class_2561.method_43470("Set the time to " + day), true);
        return day;
    }

    private static int difficulty(class_2168 source, class_1267 difficulty) throws CommandSyntaxException {
        MinecraftServer server = source.method_9211();
        String name = Character.toUpperCase(difficulty.getName().charAt(0)) + difficulty.getName().substring(1);
        if (server.method_27728().method_207() == difficulty) throw DIFFICULTY_FAILED.create(name);
        server.method_3776(difficulty, true);
        source.method_9226(() -> class_2561.method_43470("The difficulty has been set to " + name), true);
        return 0;
    }
}

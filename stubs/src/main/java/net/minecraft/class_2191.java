// Stand-in for Minecraft's GameProfileArgumentType (net.minecraft.command.argument.GameProfileArgumentType), for the build and the start example: players' profiles by selector, or by the name of an online player.
package net.minecraft;

import java.util.*;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class class_2191 implements ArgumentType<class_2191.ProfileSelector> {
    public static final SimpleCommandExceptionType UNKNOWN_PLAYER_EXCEPTION = new SimpleCommandExceptionType(new LiteralMessage("That player does not exist"));

    public static class_2191 method_9329() { return new class_2191(); }

    public static Collection<GameProfile> method_9330(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, ProfileSelector.class).getNames(context.getSource());
    }

    @Override
    public ProfileSelector parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            class_2186.Selector selector = class_2186.method_9308().parse(reader);
            return source -> {
                List<GameProfile> profiles = new ArrayList<>();
                for (class_3222 p : selector.getPlayers(source)) profiles.add(p.method_7334());
                if (profiles.isEmpty()) throw class_2186.PLAYER_NOT_FOUND_EXCEPTION.create();
                return profiles;
            };
        }
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        return source -> {
            // Only players online on this server are found here; Minecraft's argument looks the
            // name up in the server's user cache instead, so it also finds known players who are
            // offline.
            class_3222 p = source.method_9211().method_3760().getPlayer(name);
            if (p == null) throw UNKNOWN_PLAYER_EXCEPTION.create();
            return List.of(p.method_7334());
        };
    }

    /** Finds the profiles when the command runs. */
    @FunctionalInterface
    public interface ProfileSelector {
        Collection<GameProfile> getNames(class_2168 source) throws CommandSyntaxException;
    }
}

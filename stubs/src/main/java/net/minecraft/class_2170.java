// Stand-in for Minecraft's CommandManager (net.minecraft.server.command.CommandManager), for the build and the start example: the command dispatcher, and running a command line for a source with its errors reported to that source.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final class_2170.class_5364 environment;

    public class_2170(class_2170.class_5364 environment) { this.environment = environment; }

    public CommandDispatcher<class_2168> getDispatcher() { return dispatcher; }

    public class_2170.class_5364 getEnvironment() { return environment; }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) { return LiteralArgumentBuilder.literal(literal); }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }

    /** Runs the line (a leading '/' is dropped); a failure is sent to the source as an error, with its own text and, for a parse error, where it is, and gives 0. */
    public int executeWithPrefix(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // The error's own text (Texts.toText of its raw message), then where in the line a parse error is.
            source.method_9213(e.getRawMessage() instanceof class_2561 text ? text : class_2561.method_43470(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                class_5250 context = class_2561.method_43473().method_27692(class_124.field_1080);
                if (at > 10) context.method_27693("...");
                context.method_27693(e.getInput().substring(Math.max(0, at - 10), at));
                if (at < e.getInput().length()) context.method_10852(class_2561.method_43470(e.getInput().substring(at)).method_27692(class_124.field_1061));
                source.method_9213(context.method_10852(class_2561.method_43471("command.context.here").method_27692(class_124.field_1061)));
            }
            return 0;
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: " + e));
            e.printStackTrace();
            return 0;
        }
    }

    /** Which kind of server the commands are registered for. */
    public enum class_5364 {
        ALL, DEDICATED, INTEGRATED;
    }
}

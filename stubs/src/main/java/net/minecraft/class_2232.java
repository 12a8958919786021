// Stand-in for Minecraft's IdentifierArgumentType (net.minecraft.command.argument.IdentifierArgumentType), for the build and the start example: a namespaced id (minecraft: when no namespace is given).
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class class_2232 implements ArgumentType<class_2960> {
    public static final SimpleCommandExceptionType INVALID_ID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));

    public static class_2232 method_9441() { return new class_2232(); }

    public static class_2960 method_9443(CommandContext<class_2168> context, String name) {
        return context.getArgument(name, class_2960.class);
    }

    @Override
    public class_2960 parse(StringReader reader) throws CommandSyntaxException { return readId(reader); }

    /** Reads the characters an id may hold and parses them. */
    public static class_2960 readId(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        class_2960 id = text.isEmpty() ? null : class_2960.method_12829(text);
        if (id == null) {
            reader.setCursor(start);
            throw INVALID_ID.createWithContext(reader);
        }
        return id;
    }

    private static boolean isIdChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }
}

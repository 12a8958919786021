// Stand-in for Minecraft's RotationArgumentType (net.minecraft.command.argument.RotationArgumentType), for the start example's tp: a yaw and a pitch, each absolute or ~ relative to the source entity's.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class class_2270 implements ArgumentType<class_2270.Rotation> {
    public static final SimpleCommandExceptionType INCOMPLETE_EXCEPTION = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 2 coordinates)"));

    public static class_2270 method_9717() { return new class_2270(); }

    public static Rotation method_9716(CommandContext<class_2168> context, String name) { return context.getArgument(name, Rotation.class); }

    @Override
    public Rotation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        class_2277.Coordinate yaw = class_2277.Coordinate.read(reader, false);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw INCOMPLETE_EXCEPTION.createWithContext(reader);
        }
        reader.skip();
        return new Rotation(yaw, class_2277.Coordinate.read(reader, false));
    }

    /** A parsed yaw and pitch, made absolute against the source's entity when the command runs. */
    public record Rotation(class_2277.Coordinate yaw, class_2277.Coordinate pitch) {
        /** The yaw and the pitch. */
        public float[] toAbsoluteRotation(class_2168 source) {
            class_1297 e = source.method_9228();
            return new float[] {(float) yaw.resolve(e == null ? 0 : e.method_36454()), (float) pitch.resolve(e == null ? 0 : e.method_36455())};
        }
    }
}

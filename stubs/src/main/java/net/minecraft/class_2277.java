// Stand-in for Minecraft's Vec3ArgumentType (net.minecraft.command.argument.Vec3ArgumentType), for the build and the start example: a position of three coordinates, each absolute or ~ relative to the source; whole x and z numbers name the block's center.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class class_2277 implements ArgumentType<class_2277.Pos> {
    public static final SimpleCommandExceptionType INCOMPLETE_EXCEPTION = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));
    public static final SimpleCommandExceptionType MISSING_COORDINATE = new SimpleCommandExceptionType(new LiteralMessage("Expected a coordinate"));

    private final boolean centerIntegers;

    public class_2277(boolean centerIntegers) { this.centerIntegers = centerIntegers; }

    public static class_2277 method_9737() { return new class_2277(true); }

    public static class_243 method_9736(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Pos.class).toAbsolutePos(context.getSource());
    }

    @Override
    public Pos parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coordinate x = Coordinate.read(reader, centerIntegers);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw INCOMPLETE_EXCEPTION.createWithContext(reader);
        }
        reader.skip();
        Coordinate y = Coordinate.read(reader, false);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw INCOMPLETE_EXCEPTION.createWithContext(reader);
        }
        reader.skip();
        Coordinate z = Coordinate.read(reader, centerIntegers);
        return new Pos(x, y, z);
    }

    /** One coordinate: a value, relative to the source's when ~ is given. */
    record Coordinate(boolean relative, double value) {
        static Coordinate read(StringReader reader, boolean centerIntegers) throws CommandSyntaxException {
            if (!reader.canRead()) throw MISSING_COORDINATE.createWithContext(reader);
            // Only ~ is recognised; Minecraft's argument also accepts local coordinates written
            // with ^, which here fail when readDouble meets the ^ character.
            boolean relative = reader.peek() == '~';
            if (relative) reader.skip();
            if (!reader.canRead() || reader.peek() == ' ') {
                if (relative) return new Coordinate(true, 0.0);
                throw MISSING_COORDINATE.createWithContext(reader);
            }
            int start = reader.getCursor();
            double v = reader.readDouble();
            String text = reader.getString().substring(start, reader.getCursor());
            if (!relative && centerIntegers && !text.contains(".")) v += 0.5;
            return new Coordinate(relative, v);
        }

        double resolve(double base) { return relative ? base + value : value; }
    }

    /** A parsed position, made absolute against a source when the command runs. */
    public record Pos(Coordinate x, Coordinate y, Coordinate z) {
        public class_243 toAbsolutePos(class_2168 source) {
            class_243 at = source.getPosition();
            return new class_243(x.resolve(at.field_1352), y.resolve(at.field_1351), z.resolve(at.field_1350));
        }
    }
}

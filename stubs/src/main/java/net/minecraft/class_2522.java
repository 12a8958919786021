// Stand-in for Minecraft's StringNbtReader (net.minecraft.nbt.StringNbtReader), for the start example's item argument: reads a compound written as SNBT (compounds, lists, quoted or bare strings, numbers with their suffixes).
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.regex.Pattern;

public class class_2522 {
    private static final SimpleCommandExceptionType EXPECTED_VALUE = new SimpleCommandExceptionType(new LiteralMessage("Expected value"));
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private final StringReader reader;

    public class_2522(StringReader reader) { this.reader = reader; }

    /** The compound at the reader's cursor (parseCompound). */
    public class_2487 method_10727() throws CommandSyntaxException {
        expect('{');
        class_2487 nbt = new class_2487();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            // An empty key (as in {:1}) is accepted here, where Minecraft's reader throws Expected
            // key.
            String key = reader.readString();
            reader.skipWhitespace();
            expect(':');
            nbt.method_10566(key, value());
            if (!next()) break;
        }
        expect('}');
        return nbt;
    }

    private class_2520 value() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw EXPECTED_VALUE.createWithContext(reader);
        char c = reader.peek();
        if (c == '{') return method_10727();
        // Only plain lists are read: a typed array such as [I;1,2] fails at the semicolon, which
        // Minecraft reads as an int array.
        if (c == '[') {
            reader.skip();
            class_2499 list = new class_2499();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                // Elements of mixed types are all kept, where Minecraft rejects a list whose
                // elements differ in type.
                list.add(value());
                if (!next()) break;
            }
            expect(']');
            return list;
        }
        if (c == '"' || c == '\'') return class_2519.method_23256(reader.readQuotedString());
        String s = reader.readUnquotedString();
        if (s.isEmpty()) throw EXPECTED_VALUE.createWithContext(reader);
        return number(s);
    }

    /** A bare word as the number it spells (b, s, L, f, d suffixes; true and false as bytes), else as a string. */
    private static class_2520 number(String s) {
        try {
            char last = Character.toLowerCase(s.charAt(s.length() - 1));
            String body = s.substring(0, s.length() - 1);
            if (last == 'b' && INT.matcher(body).matches()) return class_2514.of(Byte.parseByte(body));
            if (last == 's' && INT.matcher(body).matches()) return class_2514.of(Short.parseShort(body));
            if (last == 'l' && INT.matcher(body).matches()) return class_2514.of(Long.parseLong(body));
            if (last == 'f' && (INT.matcher(body).matches() || DECIMAL.matcher(body).matches())) return class_2514.of(Float.parseFloat(body));
            if (last == 'd' && (INT.matcher(body).matches() || DECIMAL.matcher(body).matches())) return class_2514.of(Double.parseDouble(body));
            if (INT.matcher(s).matches()) return class_2514.of(Integer.parseInt(s));
            if (DECIMAL.matcher(s).matches()) return class_2514.of(Double.parseDouble(s));
        } catch (NumberFormatException ignored) {
        }
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return class_2514.of((byte) (s.equalsIgnoreCase("true") ? 1 : 0));
        return class_2519.method_23256(s);
    }

    /** Past a comma: true when another entry follows. */
    private boolean next() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect(c);
    }
}

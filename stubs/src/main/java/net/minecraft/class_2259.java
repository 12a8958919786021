// Stand-in for Minecraft's BlockArgumentParser (net.minecraft.command.argument.BlockArgumentParser), for the build and the start example: reads "namespace:block[property=value,...]" into a block state.
package net.minecraft;

import java.util.*;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class class_2259 {
    public static final DynamicCommandExceptionType INVALID_BLOCK_ID_EXCEPTION = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown block type '" + id + "'"));
    public static final DynamicCommandExceptionType UNKNOWN_PROPERTY_EXCEPTION = new DynamicCommandExceptionType(p -> new LiteralMessage("Unknown property '" + p + "'"));
    public static final DynamicCommandExceptionType DUPLICATE_PROPERTY_EXCEPTION = new DynamicCommandExceptionType(p -> new LiteralMessage("Property '" + p + "' can only be set once"));
    public static final DynamicCommandExceptionType INVALID_PROPERTY_EXCEPTION = new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid value for property: " + v));
    public static final SimpleCommandExceptionType UNCLOSED_PROPERTIES_EXCEPTION = new SimpleCommandExceptionType(new LiteralMessage("Expected closing ] for block state properties"));
    public static final SimpleCommandExceptionType NBT_NOT_ALLOWED_EXCEPTION = new SimpleCommandExceptionType(new LiteralMessage("NBT is not allowed here"));
    public static final SimpleCommandExceptionType TRAILING_DATA_EXCEPTION = new SimpleCommandExceptionType(new LiteralMessage("Unexpected trailing data"));

    /** Parses the whole string as a block state; NBT ({...}) is not read by the stand-in. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static class_2259.class_7211 method_41957(class_7225<class_2248> registryWrapper, String string, boolean allowNbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(string);
        int start = reader.getCursor();
        class_2960 id = class_2232.readId(reader);
        Optional<class_6880.class_6883<class_2248>> entry = registryWrapper.method_46746(class_5321.method_29179(class_7924.field_41254, id));
        if (entry.isEmpty()) {
            reader.setCursor(start);
            throw INVALID_BLOCK_ID_EXCEPTION.createWithContext(reader, id);
        }
        class_2248 block = entry.get().comp_349();
        class_2680 state = block.method_9564();
        Map<class_2769<?>, Comparable<?>> properties = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int nameAt = reader.getCursor();
                String name = reader.readString();
                class_2769<?> property = block.method_9595().getProperty(name);
                if (property == null) {
                    reader.setCursor(nameAt);
                    throw UNKNOWN_PROPERTY_EXCEPTION.createWithContext(reader, id + "." + name);
                }
                if (properties.containsKey(property)) {
                    reader.setCursor(nameAt);
                    throw DUPLICATE_PROPERTY_EXCEPTION.createWithContext(reader, name);
                }
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                int valueAt = reader.getCursor();
                String text = reader.readString();
                Optional<? extends Comparable<?>> value = property.parse(text);
                if (value.isEmpty()) {
                    reader.setCursor(valueAt);
                    throw INVALID_PROPERTY_EXCEPTION.createWithContext(reader, id + "." + name + "=" + text);
                }
                state = state.method_11657((class_2769) property, (Comparable) value.get());
                properties.put(property, value.get());
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                } else if (!reader.canRead() || reader.peek() != ']') {
                    throw UNCLOSED_PROPERTIES_EXCEPTION.createWithContext(reader);
                }
            }
            if (!reader.canRead()) throw UNCLOSED_PROPERTIES_EXCEPTION.createWithContext(reader);
            reader.skip();
        }
        // allowNbt is ignored here, so a '{' always fails with this error, whereas the real parser
        // reads the NBT compound into the result when allowNbt is true and throws this only when
        // it is false.
        if (reader.canRead() && reader.peek() == '{') {
            throw NBT_NOT_ALLOWED_EXCEPTION.createWithContext(reader);
        }
        if (reader.canRead()) throw TRAILING_DATA_EXCEPTION.createWithContext(reader);
        // The NBT component is always null in this stub, since no compound is ever read.
        return new class_2259.class_7211(state, properties, null);
    }

    public record class_7211(class_2680 comp_622, Map<class_2769<?>, Comparable<?>> comp_623, class_2487 comp_624) {
    }
}

// Stand-in for Minecraft's MutableText (net.minecraft.text.MutableText), for the build and the start example: literal or translatable text, its style and siblings.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Text that is either a literal string or a translation key with arguments, plus a style and
 * sibling texts appended in order. Translation goes through the nested Lang table, and static
 * helpers turn texts into JSON and back.
 */
public class class_5250 implements class_2561 {
    private final String literal;          // set for literal text
    private final String key;              // set for translatable text
    private final Object[] args;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String literal, String key, Object[] args) { this.literal = literal; this.key = key; this.args = args; }

    public class_5250 method_10852(class_2561 text) { siblings.add(text); return this; }
    public class_5250 method_27693(String text) { return method_10852(class_2561.method_43470(text)); }
    public class_5250 method_10862(class_2583 style) { this.style = style; return this; }
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) { return method_10862(styleUpdater.apply(style)); }
    public class_5250 method_27692(class_124 formatting) { return method_10862(style.method_10977(formatting)); }

    @Override public class_2583 method_10866() { return style; }
    @Override public List<class_2561> method_10855() { return siblings; }

    /** A copy of this text and its style; the siblings are shared texts in a new list. */
    @Override public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    /** A literal's text; a translatable's translation from the language files (or its key) with its arguments filled in. */
    @Override public String asOwnString() {
        if (key == null) return literal;
        String pattern = Lang.get(key);
        return Lang.format(pattern == null ? key : pattern, args);
    }

    @Override public boolean equals(Object o) {
        return o instanceof class_5250 t && Objects.equals(literal, t.literal) && Objects.equals(key, t.key)
                && Arrays.equals(args, t.args) && style.equals(t.style) && siblings.equals(t.siblings);
    }
    @Override public int hashCode() { return Objects.hash(literal, key, Arrays.hashCode(args), style, siblings); }
    @Override public String toString() { return getString(); }

    /** The text as JSON ("text" or "translate" with "with", "color", "bold", "extra"), for packets. */
    static JsonElement toJson(class_2561 text) {
        JsonObject o = new JsonObject();
        if (text instanceof class_5250 t && t.key != null) {
            o.addProperty("translate", t.key);
            JsonArray with = new JsonArray();
            for (Object arg : t.args) {
                if (arg instanceof class_2561 a) with.add(toJson(a));
                else with.add(String.valueOf(arg));
            }
            if (!with.isEmpty()) o.add("with", with);
        } else {
            o.addProperty("text", text.asOwnString());
        }
        class_2583 s = text.method_10866();
        if (s.color != null) o.addProperty("color", s.color);
        if (s.bold != null) o.addProperty("bold", s.bold);
        if (!text.method_10855().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (class_2561 sibling : text.method_10855()) extra.add(toJson(sibling));
            o.add("extra", extra);
        }
        return o;
    }

    static class_5250 fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return class_2561.method_43470(json.getAsString());
        JsonObject o = json.getAsJsonObject();
        class_5250 t;
        if (o.has("translate")) {
            List<Object> args = new ArrayList<>();
            if (o.has("with")) for (JsonElement a : o.getAsJsonArray("with")) args.add(a.isJsonPrimitive() ? a.getAsString() : fromJson(a));
            t = class_2561.method_43469(o.get("translate").getAsString(), args.toArray());
        } else {
            t = class_2561.method_43470(o.has("text") ? o.get("text").getAsString() : "");
        }
        class_2583 s = class_2583.field_24360;
        // Only color and bold survive the trip to and from JSON here, and color is read as a
        // number. The game's JSON holds a color name or a hex string and also carries other style
        // keys.
        if (o.has("color")) s = s.method_36139(o.get("color").getAsInt());
        if (o.has("bold")) s = s.method_10982(o.get("bold").getAsBoolean());
        t.method_10862(s);
        if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) t.method_10852(fromJson(e));
        return t;
    }

    static class_5250 fromJson(String json) { return fromJson(JsonParser.parseString(json)); }

    /** The en_us translations of every assets/<namespace>/lang/en_us.json on the class path, read once. */
    static final class Lang {
        /**
         * Only en_us is read, from every namespace on the class path, on first use and never
         * again. A key found in a later file overwrites an earlier one. The game follows the
         * chosen language and reloads it with resources.
         */
        private static Map<String, String> table;
        private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

        static synchronized String get(String key) {
            if (table == null) table = load();
            return table.get(key);
        }

        /** As TranslatableTextContent: %s and %n$s take the arguments (texts by their string, null as "null"), %% is a
         *  percent sign; any other format, a stray % or a missing argument leaves the pattern as it is. */
        static String format(String pattern, Object[] args) {
            Matcher m = ARG.matcher(pattern);
            StringBuilder out = new StringBuilder();
            int next = 0, end = 0;
            while (m.find()) {
                if (pattern.substring(end, m.start()).indexOf('%') >= 0) return pattern;
                out.append(pattern, end, m.start());
                if (m.group(2).equals("%") && m.group().equals("%%")) out.append('%');
                else if (m.group(2).equals("s")) {
                    int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    if (i < 0 || i >= args.length) return pattern;
                    Object a = args[i];
                    out.append(a instanceof class_2561 t ? t.getString() : String.valueOf(a));
                } else return pattern;
                end = m.end();
            }
            if (pattern.indexOf('%', end) >= 0) return pattern;
            return out.append(pattern, end, pattern.length()).toString();
        }

        private static Map<String, String> load() {
            Map<String, String> out = new HashMap<>();
            try {
                Enumeration<URL> roots = class_5250.class.getClassLoader().getResources("assets");
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    if (root.getProtocol().equals("file")) {
                        try (Stream<Path> spaces = Files.list(Path.of(root.toURI()))) {
                            for (Path ns : (Iterable<Path>) spaces::iterator) {
                                Path file = ns.resolve("lang/en_us.json");
                                if (Files.isRegularFile(file)) try (InputStream in = Files.newInputStream(file)) { read(in, out); }
                            }
                        }
                    } else if (root.getProtocol().equals("jar")) {
                        JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                        for (var e : (Iterable<java.util.jar.JarEntry>) jar.stream()::iterator)
                            if (e.getName().matches("assets/[^/]+/lang/en_us\\.json"))
                                try (InputStream in = jar.getInputStream(e)) { read(in, out); }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Could not read the language files", e);
            }
            return out;
        }

        private static void read(InputStream in, Map<String, String> out) {
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) out.put(e.getKey(), e.getValue().getAsString());
        }
    }
}

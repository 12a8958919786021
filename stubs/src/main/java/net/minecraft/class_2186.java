// Stand-in for Minecraft's EntityArgumentType (net.minecraft.command.argument.EntityArgumentType), for the build and the start example: @s @p @a @e @r selectors (options type= and limit=), player names and UUIDs, resolved against the source when the command runs.
package net.minecraft;

import java.util.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/**
 * Parses a selector, player name or UUID into a Selector when the command is read, and checks it
 * against the single-target and players-only flags. It finds entities only when the static getters
 * run against the source. This stub reads only the type and limit options, so any other option of
 * Minecraft's selectors fails as unknown.
 */
public class class_2186 implements ArgumentType<class_2186.Selector> {
    public static final SimpleCommandExceptionType TOO_MANY_ENTITIES_EXCEPTION = error("Only one entity is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType TOO_MANY_PLAYERS_EXCEPTION = error("Only one player is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType PLAYER_SELECTOR_HAS_ENTITIES_EXCEPTION = error("Only players may be affected by this command, but the provided selector includes entities");
    public static final SimpleCommandExceptionType ENTITY_NOT_FOUND_EXCEPTION = error("No entity was found");
    public static final SimpleCommandExceptionType PLAYER_NOT_FOUND_EXCEPTION = error("No player was found");
    public static final SimpleCommandExceptionType INVALID_ENTITY_EXCEPTION = error("Invalid name or UUID");
    public static final DynamicCommandExceptionType UNKNOWN_SELECTOR_EXCEPTION = new DynamicCommandExceptionType(s -> new LiteralMessage("Unknown selector type '" + s + "'"));
    public static final DynamicCommandExceptionType UNKNOWN_OPTION_EXCEPTION = new DynamicCommandExceptionType(s -> new LiteralMessage("Unknown option '" + s + "'"));
    public static final DynamicCommandExceptionType INVALID_TYPE_EXCEPTION = new DynamicCommandExceptionType(s -> new LiteralMessage("Invalid or unknown entity type '" + s + "'"));

    private final boolean singleTarget;
    private final boolean playersOnly;

    protected class_2186(boolean singleTarget, boolean playersOnly) {
        this.singleTarget = singleTarget;
        this.playersOnly = playersOnly;
    }

    private static SimpleCommandExceptionType error(String message) { return new SimpleCommandExceptionType(new LiteralMessage(message)); }

    public static class_2186 method_9309() { return new class_2186(true, false); }

    public static class_2186 method_9306() { return new class_2186(false, false); }

    public static class_2186 method_9305() { return new class_2186(true, true); }

    public static class_2186 method_9308() { return new class_2186(false, true); }

    public static class_1297 method_9313(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Selector.class).getEntity(context.getSource());
    }

    public static Collection<? extends class_1297> method_9317(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        List<? extends class_1297> list = context.getArgument(name, Selector.class).getEntities(context.getSource());
        if (list.isEmpty()) throw ENTITY_NOT_FOUND_EXCEPTION.create();
        return list;
    }

    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Selector.class).getPlayer(context.getSource());
    }

    public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        List<class_3222> list = context.getArgument(name, Selector.class).getPlayers(context.getSource());
        if (list.isEmpty()) throw PLAYER_NOT_FOUND_EXCEPTION.create();
        return list;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Selector selector = Selector.read(reader);
        if (selector.limit > 1 && singleTarget) {
            reader.setCursor(start);
            throw (playersOnly ? TOO_MANY_PLAYERS_EXCEPTION : TOO_MANY_ENTITIES_EXCEPTION).createWithContext(reader);
        }
        if (selector.includesNonPlayers && playersOnly && !selector.senderOnly) {
            reader.setCursor(start);
            throw PLAYER_SELECTOR_HAS_ENTITIES_EXCEPTION.createWithContext(reader);
        }
        return selector;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> candidates = new ArrayList<>(List.of("@p", "@a", "@r", "@s"));
        if (!playersOnly) candidates.add("@e");
        if (context.getSource() instanceof class_2168 source && source.method_9211() != null) {
            for (class_3222 p : source.method_9211().method_3760().method_14571()) candidates.add(p.method_5477().getString());
        }
        return class_2172.method_9265(candidates, builder);
    }

    /** A parsed selector, player name or UUID; it finds its entities when the command runs. */
    public static class Selector {
        final int limit;
        final boolean includesNonPlayers;
        final boolean senderOnly;
        private final char kind;
        private final String playerName;
        private final UUID uuid;
        private final class_2960 typeId;
        private final boolean typeNegated;

        private Selector(char kind, int limit, boolean includesNonPlayers, String playerName, UUID uuid, class_2960 typeId, boolean typeNegated) {
            this.kind = kind;
            this.limit = limit;
            this.includesNonPlayers = includesNonPlayers;
            this.senderOnly = kind == 's';
            this.playerName = playerName;
            this.uuid = uuid;
            this.typeId = typeId;
            this.typeNegated = typeNegated;
        }

        static Selector read(StringReader reader) throws CommandSyntaxException {
            if (reader.canRead() && reader.peek() == '@') {
                reader.skip();
                if (!reader.canRead()) throw UNKNOWN_SELECTOR_EXCEPTION.createWithContext(reader, "@");
                int kindAt = reader.getCursor();
                char kind = reader.read();
                int limit;
                boolean nonPlayers;
                switch (kind) {
                    case 'p', 'r', 's' -> { limit = 1; nonPlayers = kind == 's'; }
                    case 'a' -> { limit = Integer.MAX_VALUE; nonPlayers = false; }
                    case 'e' -> { limit = Integer.MAX_VALUE; nonPlayers = true; }
                    default -> {
                        reader.setCursor(kindAt);
                        throw UNKNOWN_SELECTOR_EXCEPTION.createWithContext(reader, "@" + kind);
                    }
                }
                class_2960 type = null;
                boolean negated = false;
                if (reader.canRead() && reader.peek() == '[') {
                    reader.skip();
                    reader.skipWhitespace();
                    while (reader.canRead() && reader.peek() != ']') {
                        int optionAt = reader.getCursor();
                        String option = reader.readUnquotedString();
                        reader.skipWhitespace();
                        reader.expect('=');
                        reader.skipWhitespace();
                        switch (option) {
                            case "limit" -> {
                                int n = reader.readInt();
                                if (n < 1) {
                                    reader.setCursor(optionAt);
                                    throw error("Limit must be at least 1").createWithContext(reader);
                                }
                                limit = n;
                            }
                            // Only a plain id is read here. Minecraft's type option also takes an
                            // entity type tag written with '#'.
                            case "type" -> {
                                negated = reader.canRead() && reader.peek() == '!';
                                if (negated) reader.skip();
                                int typeAt = reader.getCursor();
                                type = class_2232.readId(reader);
                                if (!class_7923.field_41177.method_10250(type)) {
                                    reader.setCursor(typeAt);
                                    throw INVALID_TYPE_EXCEPTION.createWithContext(reader, type);
                                }
                                if (!negated) nonPlayers = !type.equals(new class_2960("minecraft", "player"));
                            }
                            default -> {
                                reader.setCursor(optionAt);
                                throw UNKNOWN_OPTION_EXCEPTION.createWithContext(reader, option);
                            }
                        }
                        reader.skipWhitespace();
                        if (reader.canRead() && reader.peek() == ',') {
                            reader.skip();
                            reader.skipWhitespace();
                        }
                    }
                    reader.expect(']');
                }
                return new Selector(kind, limit, nonPlayers, null, null, type, negated);
            }
            int start = reader.getCursor();
            String word = reader.readUnquotedString();
            if (word.isEmpty() || word.length() > 16 && word.indexOf('-') < 0) {
                reader.setCursor(start);
                throw INVALID_ENTITY_EXCEPTION.createWithContext(reader);
            }
            try {
                return new Selector('u', 1, true, null, UUID.fromString(word), null, false);
            } catch (IllegalArgumentException notUuid) {
                if (word.length() > 16) {
                    reader.setCursor(start);
                    throw INVALID_ENTITY_EXCEPTION.createWithContext(reader);
                }
                return new Selector('n', 1, false, word, null, null, false);
            }
        }

        private boolean typeMatches(class_1297 e) {
            if (typeId == null) return true;
            boolean is = typeId.equals(class_7923.field_41177.method_10221(e.method_5864()));
            return is != typeNegated;
        }

        /** The entities the selector stands for, for that source, nearest first for @p. */
        public List<? extends class_1297> getEntities(class_2168 source) {
            List<class_1297> found = new ArrayList<>();
            // There is no permission check here. Minecraft refuses @ selectors when the source
            // lacks permission level 2.
            switch (kind) {
                case 'n' -> {
                    class_3222 p = source.method_9211().method_3760().getPlayer(playerName);
                    if (p != null) found.add(p);
                }
                case 'u' -> {
                    for (class_3218 w : source.method_9211().method_3738()) {
                        class_1297 e = w.method_14190(uuid);
                        if (e != null) {
                            found.add(e);
                            break;
                        }
                    }
                }
                case 's' -> {
                    class_1297 e = source.method_9228();
                    if (e != null && typeMatches(e)) found.add(e);
                }
                case 'e' -> {
                    for (class_3218 w : source.method_9211().method_3738())
                        for (class_1297 e : w.method_27909()) if (e.method_5805() && typeMatches(e)) found.add(e);
                }
                default -> {
                    for (class_3222 p : source.method_9211().method_3760().method_14571()) {
                        if (kind != 'a' && !p.method_5805()) continue;
                        if (typeMatches(p)) found.add(p);
                    }
                    if (kind == 'p') {
                        class_243 at = source.getPosition();
                        found.sort(Comparator.comparingDouble(e -> e.method_19538().method_1025(at)));
                    } else if (kind == 'r') {
                        Collections.shuffle(found);
                    }
                }
            }
            return found.size() > limit ? found.subList(0, limit) : found;
        }

        public List<class_3222> getPlayers(class_2168 source) {
            List<class_3222> players = new ArrayList<>();
            for (class_1297 e : getEntities(source)) if (e instanceof class_3222 p) players.add(p);
            return players;
        }

        public class_1297 getEntity(class_2168 source) throws CommandSyntaxException {
            List<? extends class_1297> list = getEntities(source);
            if (list.isEmpty()) throw ENTITY_NOT_FOUND_EXCEPTION.create();
            if (list.size() > 1) throw TOO_MANY_ENTITIES_EXCEPTION.create();
            return list.get(0);
        }

        public class_3222 getPlayer(class_2168 source) throws CommandSyntaxException {
            List<class_3222> list = getPlayers(source);
            if (list.size() != 1) throw PLAYER_NOT_FOUND_EXCEPTION.create();
            return list.get(0);
        }
    }
}

// Stand-in for Brigadier's CommandDispatcher (com.mojang.brigadier.CommandDispatcher): holds the command tree, parses and runs command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the literal tree; a root literal registered before gets the new children merged in. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the command of the last node parsed, if the whole line parsed and that node has one. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw reader.error(parse.nodes.isEmpty() ? "Unknown command" : "Incorrect argument for command");
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null) throw reader.error("Unknown command");
        return command.run(parse.getContext());
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), source, new HashMap<>(), new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Tries each child that fits the next word and that the source may use. A child that parses
     * goes on to its own children after one space. The first result that reads the whole line
     * wins, else the first that parsed at all; with none, the result stops here with each
     * child's error.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, S source, Map<String, Object> arguments,
                                       List<CommandNode<S>> nodes, List<Integer> starts) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> args = new HashMap<>(arguments);
            try {
                child.parse(reader, args);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            List<CommandNode<S>> path = new ArrayList<>(nodes);
            path.add(child);
            List<Integer> pathStarts = new ArrayList<>(starts);
            pathStarts.add(original.getCursor());
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, source, args, path, pathStarts);
            } else {
                CommandContext<S> context = new CommandContext<>(source, reader.getString(), args, child.getCommand());
                result = new ParseResults<>(context, reader, Map.of(), path, pathStarts);
            }
            if (!result.getReader().canRead()) return result;
            if (best == null) best = result;
        }
        if (best != null) return best;
        Command<S> command = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1).getCommand();
        CommandContext<S> context = new CommandContext<>(source, original.getString(), arguments, command);
        return new ParseResults<>(context, original, errors, nodes, starts);
    }

    /**
     * Completions for the last word of the line: a word that parsed to the end of the line is
     * completed among its siblings, otherwise the next word among the children of the last node
     * parsed. Literals offer their names, arguments their suggestion providers.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        int cursor = parse.getReader().getCursor();
        int last = parse.nodes.size() - 1;
        CommandNode<S> parent;
        int start;
        if (last >= 0 && cursor == input.length() && !input.endsWith(" ")) {
            parent = last > 0 ? parse.nodes.get(last - 1) : root;
            start = parse.starts.get(last);
        } else {
            parent = last >= 0 ? parse.nodes.get(last) : root;
            start = cursor < input.length() && input.charAt(cursor) == ' ' ? cursor + 1 : cursor;
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.getContext().getSource())) continue;
            try {
                child.listSuggestions(parse.getContext(), builder);
            } catch (CommandSyntaxException ignored) {
                // A provider that cannot run for this source offers nothing.
            }
        }
        return builder.buildFuture();
    }
}

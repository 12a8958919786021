// Stand-in for Brigadier's ParseResults (com.mojang.brigadier.ParseResults): how far a command line parsed, and why it stopped.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;
    /** The nodes matched, in order, with the cursor where each one's word started. */
    final List<CommandNode<S>> nodes;
    final List<Integer> starts;

    ParseResults(CommandContext<S> context, StringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions,
                 List<CommandNode<S>> nodes, List<Integer> starts) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
        this.nodes = nodes;
        this.starts = starts;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    /** The reader at the point where parsing stopped; nothing left to read means the whole line parsed. */
    public StringReader getReader() {
        return reader;
    }

    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}

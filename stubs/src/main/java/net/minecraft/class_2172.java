// Stand-in for Minecraft's CommandSource (net.minecraft.command.CommandSource), for the build and the start example: who runs a command, and completion helpers.
package net.minecraft;

import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface class_2172 {
    boolean method_9259(int level);

    /** Whether the candidate starts with the typed text, or one of its words after '_', '.', '/' or ':' does. */
    static boolean shouldSuggest(String remaining, String candidate) {
        for (int i = 0; !candidate.startsWith(remaining, i); i++) {
            int next = -1;
            for (char sep : new char[] {'_', '.', '/', ':'}) {
                int at = candidate.indexOf(sep, i);
                if (at >= 0 && (next < 0 || at < next)) next = at;
            }
            if (next < 0) return false;
            i = next;
        }
        return true;
    }

    static CompletableFuture<Suggestions> method_9265(Iterable<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        for (String c : candidates) if (shouldSuggest(remaining, c.toLowerCase(Locale.ROOT))) builder.suggest(c);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> method_9253(String[] candidates, SuggestionsBuilder builder) {
        return method_9265(Arrays.asList(candidates), builder);
    }

    /** Ids whose full form matches the typed text, or, with no ':' typed, whose path does. */
    static CompletableFuture<Suggestions> method_9270(Iterable<class_2960> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        boolean namespaced = remaining.indexOf(':') > -1;
        for (class_2960 id : candidates) {
            String full = id.toString();
            if (namespaced ? shouldSuggest(remaining, full)
                    : shouldSuggest(remaining, id.method_12836()) || "minecraft".equals(id.method_12836()) && shouldSuggest(remaining, id.method_12832())
                    || shouldSuggest(remaining, id.method_12832())) {
                builder.suggest(full);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> method_9257(Stream<class_2960> candidates, SuggestionsBuilder builder) {
        return method_9270(candidates::iterator, builder);
    }
}

// Stand-in for Brigadier's RootCommandNode (not the real class): the nameless top of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) {
    }

    @Override
    public boolean isLastToken(String input, int cursor) {
        return false;
    }

    /**
     * Completes with null here; Brigadier's gives empty Suggestions.
     */
    @Override
    public CompletableFuture<Void> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return CompletableFuture.completedFuture(null);
    }
}

// Stand-in for Brigadier's ArgumentCommandNode (not the real class): a named, typed argument in the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> suggestionProvider;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, SuggestionProvider<S> suggestionProvider) {
        super(command);
        this.name = name;
        this.type = type;
        this.suggestionProvider = suggestionProvider;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        arguments.put(name, type.parse(reader));
    }

    @Override
    public boolean isLastToken(String input, int cursor) {
        StringReader reader = new StringReader(input, cursor);
        try {
            type.parse(reader);
            return !reader.canRead();
        } catch (CommandSyntaxException nothingTyped) {
            return cursor >= input.length();
        }
    }

    /** Without a provider an argument offers nothing. */
    @Override
    public CompletableFuture<Void> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException {
        if (suggestionProvider == null) {
            return CompletableFuture.completedFuture(null);
        }
        // Unlike Brigadier, which returns the provider's Suggestions, this stub drops them and
        // completes with null.
        return suggestionProvider.getSuggestions(context, builder).thenAccept(suggestions -> { });
    }
}

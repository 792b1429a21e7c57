// Stand-in for Brigadier's LiteralCommandNode (not the real class): a fixed word in the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command) {
        super(command);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!literal.equals(reader.readUnquotedString())) {
            // On a mismatch the reader stays past the word it read, unlike Brigadier, which leaves
            // the cursor at start.
            throw new CommandSyntaxException("Expected '" + literal + "' at position " + start);
        }
    }

    @Override
    public boolean isLastToken(String input, int cursor) {
        return input.indexOf(' ', cursor) < 0;
    }

    @Override
    public CompletableFuture<Void> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        builder.suggest(literal);
        return CompletableFuture.completedFuture(null);
    }
}

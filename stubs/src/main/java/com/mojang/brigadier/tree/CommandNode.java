// Stand-in for Brigadier's CommandNode (not the real class): one node of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;

    protected CommandNode(Command<S> command) {
        this.command = command;
    }

    public abstract String getName();

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /** A second child with a known name replaces the first, as a re-registered command does. */
    public void addChild(CommandNode<S> node) {
        // Brigadier merges instead: the old child gains the new one's children and any command.
        children.put(node.getName(), node);
    }

    /** Reads this node's part of the input at the reader's cursor into arguments, or throws. */
    public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    /** True when the input from cursor on is all this node's (still partial) part. */
    public abstract boolean isLastToken(String input, int cursor);

    public abstract CompletableFuture<Void> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException;
}

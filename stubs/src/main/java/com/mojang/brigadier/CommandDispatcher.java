// Stand-in for Brigadier's CommandDispatcher (not the real class): holds the registered command tree, parses
// typed input against it, runs the matching node and collects the providers' suggestions.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs the command typed as input (without the leading slash). */
    public int execute(String input) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = match(root, input, 0, arguments);
        if (node == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(arguments));
    }

    /**
     * Depth first: a child whose word is a literal that matches is the only one tried, otherwise the
     * argument children in order; the first path that uses up the input on a node with an action wins.
     */
    private CommandNode<S> match(CommandNode<S> node, String input, int cursor, Map<String, Object> arguments) {
        for (CommandNode<S> child : candidates(node, input, cursor)) {
            StringReader reader = new StringReader(input, cursor);
            Map<String, Object> parsed = new HashMap<>(arguments);
            try {
                child.parse(reader, parsed);
            } catch (CommandSyntaxException notThisChild) {
                continue;
            }
            CommandNode<S> found = null;
            if (!reader.canRead()) {
                found = child.getCommand() == null ? null : child;
            } else if (input.charAt(reader.getCursor()) == ' ') {
                found = match(child, input, reader.getCursor() + 1, parsed);
            }
            if (found != null) {
                arguments.clear();
                arguments.putAll(parsed);
                return found;
            }
        }
        return null;
    }

    private List<CommandNode<S>> candidates(CommandNode<S> node, String input, int cursor) {
        String word = new StringReader(input, cursor).readUnquotedString();
        List<CommandNode<S>> literals = new ArrayList<>();
        List<CommandNode<S>> others = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getName().equals(word)) {
                    literals.add(child);
                }
            } else {
                others.add(child);
            }
        }
        return literals.isEmpty() ? others : literals;
    }

    /** Suggestions for the last word of input (without the leading slash). */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input) throws CommandSyntaxException {
        List<SuggestionsBuilder> builders = new ArrayList<>();
        collect(root, input, 0, new HashMap<>(), builders);
        List<com.mojang.brigadier.suggestion.Suggestion> all = new ArrayList<>();
        for (SuggestionsBuilder builder : builders) {
            builder.build().getList().stream().filter(suggestion -> !all.contains(suggestion)).forEach(all::add);
        }
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(all)));
    }

    private void collect(CommandNode<S> node, String input, int cursor, Map<String, Object> arguments,
                         List<SuggestionsBuilder> builders) throws CommandSyntaxException {
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLastToken(input, cursor)) {
                SuggestionsBuilder builder = new SuggestionsBuilder(input, cursor);
                child.listSuggestions(new CommandContext<>(arguments), builder).join();
                builders.add(builder);
                continue;
            }
            StringReader reader = new StringReader(input, cursor);
            Map<String, Object> parsed = new HashMap<>(arguments);
            try {
                child.parse(reader, parsed);
            } catch (CommandSyntaxException notThisChild) {
                continue;
            }
            if (reader.canRead() && input.charAt(reader.getCursor()) == ' ') {
                collect(child, input, reader.getCursor() + 1, parsed, builders);
            }
        }
    }
}

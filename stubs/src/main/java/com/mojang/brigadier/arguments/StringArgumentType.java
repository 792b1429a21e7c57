// Stand-in for Brigadier's StringArgumentType (not the real class): one word, or the rest of the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String value = greedy ? reader.readRemaining() : reader.readUnquotedString();
        // Empty input throws here, unlike Brigadier, whose word() and greedyString() return the
        // empty string.
        if (value.isEmpty()) {
            throw new CommandSyntaxException("Expected a " + (greedy ? "string" : "word") + " at position " + reader.getCursor());
        }
        return value;
    }
}

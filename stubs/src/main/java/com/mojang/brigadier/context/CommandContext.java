// Stand-in for Brigadier's CommandContext (not the real class): the parsed arguments.
package com.mojang.brigadier.context;

import java.util.Map;

public final class CommandContext<S> {
    private final Map<String, Object> arguments;

    public CommandContext(Map<String, Object> arguments) {
        this.arguments = Map.copyOf(arguments);
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // A value of the wrong type throws ClassCastException here, unlike Brigadier, which throws
        // IllegalArgumentException.
        return type.cast(value);
    }
}

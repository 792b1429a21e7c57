/*
 * Wraps a command registry so that every command name is registered on the delegate with the
 * validated prefix and a dot in front.
 */
package dev.brinonix.cyancore.platform.namespace;

import dev.brinonix.cyancore.api.command.CyanCommand;
import dev.brinonix.cyancore.api.command.CyanCommandRegistry;

import java.util.Objects;

public final class NamespacedCyanCommands implements CyanCommandRegistry {

    private final CyanCommandRegistry delegate;
    private final String prefix;

    public NamespacedCyanCommands(CyanCommandRegistry delegate, String prefix) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.prefix = NamespacePrefix.require(prefix);
    }

    public CyanCommandRegistry delegate() {
        return delegate;
    }

    public String prefix() {
        return prefix;
    }

    @Override
    public void register(String name, CyanCommand command) {
        Objects.requireNonNull(name, "name");
        // Only the name is null-checked here, and the command passes through unchanged; prefix
        // "chat" with name "say" registers "chat.say".
        delegate.register(prefix + "." + name, command);
    }
}

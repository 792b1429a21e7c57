/*
 * Wraps a keybind registry so that both register overloads store their action under a prefixed id.
 * The default key or input and the action are passed to the delegate unchanged.
 */
package dev.brinonix.cyancore.platform.namespace;

import dev.brinonix.cyancore.api.keybind.CyanKey;
import dev.brinonix.cyancore.api.keybind.CyanKeyInput;
import dev.brinonix.cyancore.api.keybind.CyanKeybindRegistry;

import java.util.Objects;

public final class NamespacedCyanKeybinds implements CyanKeybindRegistry {

    private final CyanKeybindRegistry delegate;
    private final String prefix;

    public NamespacedCyanKeybinds(CyanKeybindRegistry delegate, String prefix) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.prefix = NamespacePrefix.require(prefix);
    }

    public CyanKeybindRegistry delegate() {
        return delegate;
    }

    public String prefix() {
        return prefix;
    }

    @Override
    public void register(String actionId, CyanKey defaultKey, Runnable action) {
        delegate.register(prefixed(actionId), defaultKey, action);
    }

    @Override
    public void register(String actionId, CyanKeyInput defaultInput, Runnable action) {
        delegate.register(prefixed(actionId), defaultInput, action);
    }

    /**
     * A null id is rejected here before the delegate is reached; prefix "chat" with "toggle"
     * yields "chat.toggle".
     */
    private String prefixed(String actionId) {
        Objects.requireNonNull(actionId, "actionId");
        return prefix + "." + actionId;
    }
}

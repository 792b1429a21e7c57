/*
 * Binds action ids to keys. The input overload converts its input to a CyanKey, so an unlisted
 * input registers as UNKNOWN.
 */
package dev.brinonix.cyancore.api.keybind;

public interface CyanKeybindRegistry {
    void register(String actionId, CyanKey key, Runnable action);

    default void register(String actionId, CyanKeyInput defaultInput, Runnable action) {
        register(actionId, defaultInput.asLegacyKey(), action);
    }
}

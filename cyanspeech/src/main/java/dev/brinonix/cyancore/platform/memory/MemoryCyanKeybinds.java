/*
 * Records keybind actions by id in insertion order. Each action is paired with its default key
 * input and wrapped so a failure is logged under "keybind.<id>" and then rethrown. The CyanKey
 * overload converts its key with input() and delegates, so both overloads store the same kind of
 * entry.
 */
package dev.brinonix.cyancore.platform.memory;

import dev.brinonix.cyancore.api.error.CyanErrorCode;
import dev.brinonix.cyancore.api.keybind.CyanKey;
import dev.brinonix.cyancore.api.keybind.CyanKeyInput;
import dev.brinonix.cyancore.api.keybind.CyanKeybindRegistry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class MemoryCyanKeybinds implements CyanKeybindRegistry {
    private final Map<String, KeybindAction> actions = new LinkedHashMap<>();

    @Override
    public void register(String actionId, CyanKey defaultKey, Runnable action) {
        register(actionId, Objects.requireNonNull(defaultKey, "defaultKey").input(), action);
    }

    @Override
    public void register(String actionId, CyanKeyInput defaultInput, Runnable action) {
        // Arguments are evaluated left to right, so a null id, input or action throws before the
        // map changes. Registering an id again replaces the earlier entry but keeps its original
        // position.
        actions.put(
                Objects.requireNonNull(actionId, "actionId"),
                new KeybindAction(
                        Objects.requireNonNull(defaultInput, "defaultInput"),
                        guardedAction(actionId, Objects.requireNonNull(action, "action"))
                )
        );
    }

    /**
     * A read-only view backed by the live map, so later registrations appear in it.
     */
    public Map<String, KeybindAction> registeredActions() {
        return Collections.unmodifiableMap(actions);
    }

    /**
     * The compact constructor rejects null fields. The extra constructor accepts a CyanKey and
     * stores its input() result.
     */
    public record KeybindAction(CyanKeyInput defaultInput, Runnable action) {
        public KeybindAction {
            Objects.requireNonNull(defaultInput, "defaultInput");
            Objects.requireNonNull(action, "action");
        }

        public KeybindAction(CyanKey defaultKey, Runnable action) {
            this(Objects.requireNonNull(defaultKey, "defaultKey").input(), action);
        }

        /**
         * Computed from the stored input on every call rather than kept as a field.
         */
        public CyanKey defaultKey() {
            return defaultInput.asLegacyKey();
        }
    }

    private static Runnable guardedAction(String actionId, Runnable action) {
        return () -> {
            try {
                action.run();
            } catch (Throwable throwable) {
                CyanErrorCode.log("keybind." + actionId, throwable);
                throw CyanErrorCode.rethrowUnchecked(throwable);
            }
        };
    }
}

/*
 * Holds the keybind configuration as an immutable value; the constructor fills in default menu and
 * toggle inputs when they are null, and the with-methods return modified copies instead of
 * changing this one.
 */
package dev.brinonix.cyancore.keybind.settings;

import dev.brinonix.cyancore.api.keybind.CyanKey;
import dev.brinonix.cyancore.api.keybind.CyanKeyInput;
import dev.brinonix.cyancore.keybind.macro.CyanMacroBinding;

import java.util.List;
import java.util.Objects;

public record CyanKeybindSettings(boolean enabled, CyanKeyInput menuKey, CyanKeyInput toggleKey,
                                  List<CyanMacroBinding> bindings) {
    public CyanKeybindSettings {
        if (menuKey == null) {
            menuKey = CyanKey.GRAVE.input();
        }
        if (toggleKey == null) {
            toggleKey = CyanKeyInput.keyboard("key.keyboard.k");
        }
        Objects.requireNonNull(bindings, "bindings");
        // List.copyOf takes an unmodifiable snapshot, so later edits to the caller's list never
        // reach the settings; it also throws NullPointerException if any binding is null.
        bindings = List.copyOf(bindings);
    }

    public CyanKeybindSettings withEnabled(boolean enabled) {
        return new CyanKeybindSettings(enabled, menuKey, toggleKey, bindings);
    }

    public CyanKeybindSettings withBindings(List<CyanMacroBinding> bindings) {
        return new CyanKeybindSettings(enabled, menuKey, toggleKey, bindings);
    }
}

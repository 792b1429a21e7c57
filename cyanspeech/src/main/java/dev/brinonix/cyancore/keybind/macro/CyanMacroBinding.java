/*
 * Ties a macro to a key, a trigger kind, a repeat count and an enabled flag. The constructor fills
 * in defaults instead of rejecting input: a null key becomes unknown, a null or blank trigger
 * becomes "click", and a repeat count below 1 becomes 1.
 */
package dev.brinonix.cyancore.keybind.macro;

import dev.brinonix.cyancore.api.keybind.CyanKeyInput;

import java.util.Objects;

public record CyanMacroBinding(
        String id,
        String title,
        CyanKeyInput key,
        String triggerKind,
        int repeatCount,
        CyanMacro macro,
        boolean enabled)
{
    /**
     * Shorthand with a repeat count of 1.
     */
    public CyanMacroBinding(String id, String title, CyanKeyInput key, String triggerKind, CyanMacro macro,
                            boolean enabled)
    {
        this(id, title, key, triggerKind, 1, macro, enabled);
    }

    public CyanMacroBinding
    {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(macro, "macro");
        if (id.isBlank())
            throw new IllegalArgumentException("id must not be blank");
        if (title.isBlank())
            throw new IllegalArgumentException("title must not be blank");
        if (key == null)
            key = CyanKeyInput.unknown();
        if (triggerKind == null || triggerKind.isBlank())
            triggerKind = "click";
        if (repeatCount < 1)
            repeatCount = 1;
    }

    /**
     * False for a disabled binding or for one whose key is the unknown placeholder.
     */
    public boolean canRegisterKeybind()
    {
        return enabled && !key.isUnknown();
    }
}

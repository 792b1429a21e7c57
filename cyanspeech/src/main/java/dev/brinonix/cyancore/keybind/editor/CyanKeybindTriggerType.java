/*
 * Names one way a keybind can fire, as a non-blank id with translation and description keys;
 * construction rejects nulls and a blank id.
 */
package dev.brinonix.cyancore.keybind.editor;

import java.util.Objects;

public record CyanKeybindTriggerType(String id, String translationKey, String descriptionKey) {

    public CyanKeybindTriggerType {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(translationKey, "translationKey");
        Objects.requireNonNull(descriptionKey, "descriptionKey");
        if (id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
    }
}

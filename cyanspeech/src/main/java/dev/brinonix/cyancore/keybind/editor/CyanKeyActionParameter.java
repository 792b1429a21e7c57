/*
 * Describes one input of a key action: a non-blank id, a translation key, a description key and
 * the kind that sets how the input is handled. Construction fails on any null field or a blank id.
 */
package dev.brinonix.cyancore.keybind.editor;

import java.util.Objects;

public record CyanKeyActionParameter(
    String id,
    String translationKey,
    String descriptionKey,
    CyanKeyActionParameterKind kind
) {
    public CyanKeyActionParameter {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(translationKey, "translationKey");
        Objects.requireNonNull(descriptionKey, "descriptionKey");
        Objects.requireNonNull(kind, "kind");
        if (id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
    }
}

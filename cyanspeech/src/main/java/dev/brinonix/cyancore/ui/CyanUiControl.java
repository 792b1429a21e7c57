/*
 * Declares one control and rejects inconsistent combinations when it is built: disabled without a
 * reason, a non-positive size, or a CHOICE kind with no choices.
 */
package dev.brinonix.cyancore.ui;

import java.util.List;
import java.util.Objects;

/**
 * Immutable declaration for one interactive control.
 */
public record CyanUiControl(
        String id,
        String label,
        Kind kind,
        String value,
        List<String> choices,
        boolean enabled,
        String unavailableReason,
        int preferredWidth,
        int height) {
    public CyanUiControl {
        id = CyanUiIdentifiers.require(id, "control id");
        label = Objects.requireNonNull(label, "label");
        kind = Objects.requireNonNull(kind, "kind");
        // A null value or unavailableReason becomes an empty string, so later checks and callers
        // never see null.
        value = value == null ? "" : value;
        // Stream.toList yields an unmodifiable copy, and a null choice throws here instead of
        // surfacing later.
        choices = choices == null ? List.of() : choices.stream().map(choice -> Objects.requireNonNull(choice, "choice")).toList();
        unavailableReason = unavailableReason == null ? "" : unavailableReason;
        // A blank reason counts as missing, so a reason made only of spaces fails the same as
        // none.
        if (!enabled && unavailableReason.isBlank()) {
            throw new IllegalArgumentException("Disabled controls require an unavailable reason");
        }
        if (preferredWidth <= 0 || height <= 0) {
            throw new IllegalArgumentException("Control dimensions must be positive");
        }
        // Only CHOICE is checked, so other kinds may carry choices or none.
        if (kind == Kind.CHOICE && choices.isEmpty()) {
            throw new IllegalArgumentException("Choice controls require choices");
        }
    }

    public enum Kind {
        ACTION,
        BOOLEAN,
        CHOICE,
        INTEGER,
        DECIMAL,
        TEXT,
        PATH,
        KEY_INPUT,
        STATUS
    }
}

package dev.brinonix.cyancore.keybind.macro;

import java.util.Objects;

/**
 * Reference to a single slot inside a named inventory context.
 */
public record CyanSlotReference(CyanInventoryScope scope, int index) {
    public CyanSlotReference {
        Objects.requireNonNull(scope, "scope");
        // -1 is accepted as a valid index; range against a real inventory is checked only where
        // slots are used.
        if (index < -1) {
            throw new IllegalArgumentException("index must be -1 or greater");
        }
    }
}

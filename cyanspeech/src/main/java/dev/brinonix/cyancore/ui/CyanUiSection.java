/*
 * Groups controls under a titled section with a validated id, copying the control list and
 * rejecting two controls with the same id.
 */
package dev.brinonix.cyancore.ui;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Immutable group of controls.
 */
public record CyanUiSection(String id, String title, List<CyanUiControl> controls) {
    public CyanUiSection {
        id = CyanUiIdentifiers.require(id, "section id");
        title = Objects.requireNonNull(title, "title");
        controls = controls == null ? List.of() : List.copyOf(controls);
        // Uniqueness is per section, so the same control id may appear in another section.
        var ids = new HashSet<String>();
        for (var control : controls) {
            Objects.requireNonNull(control, "control");
            if (!ids.add(control.id())) {
                throw new IllegalArgumentException("Duplicate control id in section " + id + ": " + control.id());
            }
        }
    }
}

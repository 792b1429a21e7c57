/*
 * Immutable snapshot of collapsed sections, focus and scroll position. Each with-method builds a
 * new state through the constructor, so its checks run again.
 */
package dev.brinonix.cyancore.ui;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable interaction state.
 */
public record CyanUiState(Set<String> collapsedSections, String focusedControl, int scrollOffset) {
    public CyanUiState {
        collapsedSections = collapsedSections == null ? Set.of() : Set.copyOf(new LinkedHashSet<>(collapsedSections));
        // An empty string means no focus, and only a non-empty id is validated.
        focusedControl = focusedControl == null ? "" : focusedControl;
        if (!focusedControl.isEmpty()) CyanUiIdentifiers.require(focusedControl, "focused control");
        if (scrollOffset < 0) throw new IllegalArgumentException("scrollOffset must not be negative");
        collapsedSections.forEach(id -> CyanUiIdentifiers.require(Objects.requireNonNull(id), "collapsed section"));
    }

    public static CyanUiState empty() {
        return new CyanUiState(Set.of(), "", 0);
    }

    public CyanUiState withCollapsed(String sectionId, boolean collapsed) {
        CyanUiIdentifiers.require(sectionId, "section id");
        // Adding an id that is already present, or removing one that is absent, leaves the set
        // unchanged.
        var next = new LinkedHashSet<>(collapsedSections);
        if (collapsed) next.add(sectionId);
        else next.remove(sectionId);
        return new CyanUiState(next, focusedControl, scrollOffset);
    }

    public CyanUiState withFocus(String controlId) {
        // Passing null clears focus, because the constructor maps null to an empty string.
        return new CyanUiState(collapsedSections, controlId, scrollOffset);
    }

    public CyanUiState withScrollOffset(int offset) {
        // A negative offset throws from the constructor instead of being clamped.
        return new CyanUiState(collapsedSections, focusedControl, offset);
    }
}

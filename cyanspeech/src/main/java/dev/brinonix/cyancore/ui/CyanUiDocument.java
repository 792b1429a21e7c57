/*
 * Holds a titled, themed list of sections as the screen handed out through CyanScreen, copying the
 * list and rejecting duplicate section ids.
 */
package dev.brinonix.cyancore.ui;

import dev.brinonix.cyancore.api.screen.CyanScreen;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Complete immutable UI document.
 */
public record CyanUiDocument(String title, CyanUiTheme theme, List<CyanUiSection> sections) implements CyanScreen {
    public CyanUiDocument {
        title = Objects.requireNonNull(title, "title");
        theme = Objects.requireNonNull(theme, "theme");
        sections = sections == null ? List.of() : List.copyOf(sections);
        // Section ids must be unique across the whole document, while control ids are checked only
        // within each section.
        var ids = new HashSet<String>();
        for (var section : sections) {
            Objects.requireNonNull(section, "section");
            if (!ids.add(section.id())) throw new IllegalArgumentException("Duplicate section id: " + section.id());
        }
    }
}

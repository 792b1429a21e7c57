/*
 * Computes pixel rectangles for every section and control of a document at a given viewport width,
 * reading only the theme and the collapsed set from the state. Sections stack downward, controls
 * fill rows from left to right, and the result carries the total content height.
 */
package dev.brinonix.cyancore.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Vertical layout model; controls flow into rows that wrap at the viewport width.
 */
public final class CyanUiLayout {
    private CyanUiLayout() {}

    public static Result arrange(CyanUiDocument document, CyanUiState state, int viewportWidth) {
        Objects.requireNonNull(document, "document");
        Objects.requireNonNull(state, "state");
        var theme = document.theme();
        // Padding applies on both sides, so with the cyan theme a 400 px viewport gives 400 - 16 =
        // 384.
        var contentWidth = viewportWidth - theme.horizontalPadding() * 2;
        if (contentWidth <= 0) throw new IllegalArgumentException("viewportWidth is too small");
        var sections = new ArrayList<PlacedSection>();
        // Layout starts below a top bar, and a matching bottom bar is added to the returned
        // height.
        var y = theme.barHeight() + theme.verticalGap();
        for (var section : document.sections()) {
            var collapsed = state.collapsedSections().contains(section.id());
            var sectionTop = y;
            y += theme.sectionHeaderHeight();
            var controls = new ArrayList<PlacedControl>();
            if (!collapsed) {
                var x = theme.horizontalPadding();
                var rowHeight = 0;
                y += theme.verticalGap();
                for (var control : section.controls()) {
                    // Width is raised to the theme minimum and capped at the content width, so
                    // with cyan a preferred width of 100 becomes 120.
                    var width = Math.min(contentWidth, Math.max(theme.minimumControlWidth(), control.preferredWidth()));
                    // The first control in a row never wraps. With cyan at 400 px, controls of
                    // width 120 land at x 8, 136 and 264; a fourth would end at 512, past 392, so
                    // it starts a new row at x 8.
                    if (x > theme.horizontalPadding() && x + width > viewportWidth - theme.horizontalPadding()) {
                        x = theme.horizontalPadding();
                        y += rowHeight + theme.verticalGap();
                        rowHeight = 0;
                    }
                    controls.add(new PlacedControl(control.id(), new Rect(x, y, width, control.height())));
                    x += width + theme.horizontalPadding();
                    rowHeight = Math.max(rowHeight, control.height());
                }
                y += rowHeight + theme.verticalGap();
            }
            // A collapsed section's height is just its header height, which the theme keeps
            // positive, so Rect accepts it.
            sections.add(new PlacedSection(
                    section.id(),
                    new Rect(theme.horizontalPadding(), sectionTop, contentWidth, y - sectionTop),
                    controls));
            y += theme.verticalGap();
        }
        return new Result(sections, y + theme.barHeight());
    }

    public record Rect(int x, int y, int width, int height) {
        public Rect {
            if (x < 0 || y < 0 || width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid rectangle");
        }
    }

    public record PlacedControl(String id, Rect bounds) {}

    public record PlacedSection(String id, Rect bounds, List<PlacedControl> controls) {
        public PlacedSection {
            controls = List.copyOf(controls);
        }
    }

    public record Result(List<PlacedSection> sections, int contentHeight) {
        public Result {
            sections = List.copyOf(sections);
            if (contentHeight <= 0) throw new IllegalArgumentException("contentHeight must be positive");
        }
    }
}

/*
 * Checks the settings UI model: validation of controls, sections, documents, themes and ids, and
 * the layout that places controls in wrapping rows inside collapsible sections. It also checks UI
 * state for focus, scroll offset and collapsed sections, and bindings that parse text into values
 * and save them. Layout takes a document, a state and a width, and returns rectangles for each
 * section and control.
 */
package dev.brinonix.cyancore.ui;

import dev.brinonix.cyancore.ui.CyanUiControl.Kind;
import dev.brinonix.cyancore.ui.CyanUiLayout.Rect;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CyanUiModelTest {
    /**
     * Builds a valid ACTION control, labelled with its own id, at the given size.
     */
    private static CyanUiControl control(String id, int width, int height) {
        return new CyanUiControl(id, id, Kind.ACTION, null, null, true, null, width, height);
    }

    @Test
    void controlsSectionsAndIdentifiersAreValidated() {
        CyanUiControl choice = new CyanUiControl("voice.name", "Voice", Kind.CHOICE, null, List.of("a", "b"), false, "Not installed", 100, 20);
        // A null value is stored as "".
        assertEquals("", choice.value());
        // With the sixth argument false, a seventh argument made only of a space is rejected,
        // while "Not installed" is accepted above.
        assertThrows(IllegalArgumentException.class, () -> new CyanUiControl("x", "X", Kind.BOOLEAN, "", null, false, " ", 100, 20));
        assertThrows(IllegalArgumentException.class, () -> new CyanUiControl("x", "X", Kind.CHOICE, "", List.of(), true, "", 100, 20));
        assertThrows(IllegalArgumentException.class, () -> control("x", 0, 20));
        assertThrows(IllegalArgumentException.class, () -> control("x", 10, 0));
        // An ArrayList is used because List.of cannot hold null. A null option gives
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> new CyanUiControl("x", "X", Kind.CHOICE, "", new ArrayList<>(java.util.Arrays.asList("a", null)), true, "", 100, 20));
        // Ids must be non-empty and lower case, and may not start with a hyphen or contain a space
        // or a slash. Dots are allowed, as in "voice.name".
        for (String bad : new String[] {"", "Voice", "-voice", "voice name", "voice/name"}) {
            assertThrows(IllegalArgumentException.class, () -> control(bad, 10, 10), bad);
        }
        assertThrows(NullPointerException.class, () -> control(null, 10, 10));

        // Control ids must be unique within a section but may repeat across sections. Section ids
        // must be unique within a document.
        assertThrows(IllegalArgumentException.class, () -> new CyanUiSection("s", "S", List.of(control("a", 10, 10), control("a", 20, 10))));
        CyanUiSection first = new CyanUiSection("s", "S", List.of(control("a", 10, 10)));
        CyanUiSection second = new CyanUiSection("t", "T", List.of(control("a", 10, 10)));
        assertEquals(2, new CyanUiDocument("Doc", CyanUiTheme.cyan(), List.of(first, second)).sections().size());
        assertThrows(IllegalArgumentException.class, () -> new CyanUiDocument("Doc", CyanUiTheme.cyan(), List.of(first, first)));
        // One negative theme value makes the whole theme invalid.
        assertThrows(IllegalArgumentException.class, () -> new CyanUiTheme(32, 22, 32, 0, 0, 0, 0, 0, 0, 0, -1, 8, 120));
    }

    @Test
    void layoutWrapsRowsAndCollapsesSections() {
        CyanUiSection playback = new CyanUiSection("playback", "Playback", List.of(
                control("a", 200, 20), control("b", 200, 30), control("narrow", 40, 20), control("wide", 1000, 20)));
        CyanUiSection effects = new CyanUiSection("effects", "Effects", List.of(control("pitch", 120, 20)));
        CyanUiDocument document = new CyanUiDocument("Settings", CyanUiTheme.cyan(), List.of(playback, effects));

        CyanUiLayout.Result open = CyanUiLayout.arrange(document, CyanUiState.empty(), 400);
        var placed = open.sections().get(0).controls();
        // Bar 32 + gap 8 = 40; header 22 + gap 8 puts the first row at 70.
        assertEquals(new Rect(8, 70, 200, 20), placed.get(0).bounds());
        assertEquals(new Rect(8, 98, 200, 30), placed.get(1).bounds());
        // 8+200+8 puts "narrow" at x 216. The row takes the taller height of 30, so the next row
        // starts at 98+30+8=136.
        assertEquals(new Rect(216, 98, 120, 20), placed.get(2).bounds());
        // The content width is 400 minus two 8-pixel margins, which is 384.
        assertEquals(new Rect(8, 136, 384, 20), placed.get(3).bounds());
        // The section runs from y 40 to 164: the last row ends at 156, plus an 8 gap, giving a
        // height of 124.
        assertEquals(new Rect(8, 40, 384, 124), open.sections().get(0).bounds());
        // The second section starts at 164+8=172. Its height of 58 is header 22, gap 8, one row of
        // 20 and gap 8.
        assertEquals(new Rect(8, 172, 384, 58), open.sections().get(1).bounds());
        assertEquals(270, open.contentHeight());

        CyanUiState collapsed = CyanUiState.empty().withCollapsed("playback", true);
        CyanUiLayout.Result folded = CyanUiLayout.arrange(document, collapsed, 400);
        assertEquals(List.of(), folded.sections().get(0).controls());
        // A collapsed section keeps only its 22-pixel header, so the next section moves up to
        // 40+22+8=70.
        assertEquals(new Rect(8, 40, 384, 22), folded.sections().get(0).bounds());
        assertEquals(70, folded.sections().get(1).bounds().y());
        assertEquals(Set.of(), collapsed.withCollapsed("playback", false).collapsedSections());
        // A width of 16 leaves no room after the two 8-pixel margins, so layout refuses it.
        assertThrows(IllegalArgumentException.class, () -> CyanUiLayout.arrange(document, collapsed, 16));
    }

    @Test
    void stateAndBindings() {
        CyanUiState state = CyanUiState.empty().withFocus("effect.pitch").withScrollOffset(12).withCollapsed("a", true);
        assertEquals("effect.pitch", state.focusedControl());
        assertEquals(12, state.scrollOffset());
        // A null focus clears the focus to "" instead of storing null.
        assertEquals("", state.withFocus(null).focusedControl());
        assertThrows(IllegalArgumentException.class, () -> state.withFocus("Pitch"));
        assertThrows(IllegalArgumentException.class, () -> state.withScrollOffset(-1));
        // Focus and collapse ids follow the control id rules, and the scroll offset may not be
        // negative.
        assertThrows(IllegalArgumentException.class, () -> state.withCollapsed("A", true));

        List<Integer> saved = new ArrayList<>();
        // The parser gets the current value and the text. Returning null for empty text lets the
        // test check how a null result is handled.
        CyanUiBinding<Integer> volume = new CyanUiBinding<>("volume", String::valueOf,
                (current, value) -> value.isEmpty() ? null : Integer.parseInt(value), saved::add);
        // Update parses "7", passes it to the saver and returns it.
        assertEquals(7, volume.update(3, "7"));
        assertEquals(List.of(7), saved);
        assertThrows(NullPointerException.class, () -> volume.update(7, ""));
        assertThrows(NullPointerException.class, () -> volume.update(null, "1"));
        // A null parse result and a null current value both throw before saving, so nothing was
        // added to the list.
        assertEquals(List.of(7), saved);
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> new CyanUiBinding<Integer>("Volume", String::valueOf, (c, v) -> c, saved::add)).getMessage().contains("control id"));
    }
}

/*
 * Checks the default keybind editor catalog: the order of trigger and action ids, which actions
 * use container slots, item filters or delays, the 21 container types with only the last one
 * configurable, and that the lists are unmodifiable and copied from the caller.
 */
package dev.brinonix.cyancore.keybind.editor;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CyanKeybindEditorCatalogTest {
    @Test
    void defaultCatalogListsTriggersActionsAndContainers() {
        CyanKeybindEditorCatalog catalog = CyanKeybindEditorCatalog.defaults();

        assertEquals(List.of("click", "toggle_repeat", "repeat"), catalog.triggerTypes().stream().map(CyanKeybindTriggerType::id).toList());
        assertEquals(List.of("transfer", "drop", "delay_ticks", "run_command", "send_chat", "player_options", "swing_main_hand",
                        "swing_off_hand", "select_hotbar_slot", "player_sneak", "player_sprint", "player_crawl", "player_swim", "player_fall_fly"),
                catalog.actionTypes().stream().map(CyanKeyActionType::id).toList());
        List<String> flags = catalog.actionTypes().stream()
                .map(type -> (type.usesContainerSlots() ? "C" : "") + (type.usesItemFilter() ? "I" : "") + (type.usesDelayTicks() ? "D" : ""))
                .toList();
        assertEquals(List.of("CI", "CI", "D", "", "", "", "", "", "", "", "", "", "", ""), flags);
        // Index 13 is player_fall_fly, the last action id listed above.
        CyanKeyActionParameter mode = catalog.actionTypes().get(13).parameters().get(0);
        assertEquals(List.of("player_animation_mode", "screen.cyankeys.parameter.player_animation_mode.description"),
                List.of(mode.id(), mode.descriptionKey()));

        List<CyanTargetContainerType> containers = catalog.containerTypes();
        assertEquals(21, containers.size());
        // Collecting the ids into a set keeps all 21, so no id repeats.
        assertEquals(containers.size(), new HashSet<>(containers.stream().map(CyanTargetContainerType::id).toList()).size());
        assertEquals("player_inventory", containers.get(0).id());
        CyanTargetContainerType custom = containers.get(20);
        assertEquals(List.of("custom", CyanContainerLayoutKind.CONFIGURABLE_GRID, true),
                List.of(custom.id(), custom.layoutKind(), custom.configurable()));
        assertTrue(containers.subList(0, 20).stream().noneMatch(CyanTargetContainerType::configurable));
        assertThrows(UnsupportedOperationException.class, () -> containers.add(custom));

        // A mutable list is cleared right after the call, yet the catalog still has the barrel, so
        // defaults(given) keeps its own copy.
        List<CyanTargetContainerType> given = new ArrayList<>(List.of(new CyanTargetContainerType("barrel", "barrel", 9, 3)));
        CyanKeybindEditorCatalog own = CyanKeybindEditorCatalog.defaults(given);
        given.clear();
        // A type built with 9 and 3 as its last two arguments gets GENERIC_9_WIDE.
        assertEquals(CyanContainerLayoutKind.GENERIC_9_WIDE, own.containerTypes().get(0).layoutKind());
        // A zero in the third argument and a blank id are both rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> new CyanTargetContainerType("barrel", "barrel", 0, 3));
        assertThrows(IllegalArgumentException.class, () -> new CyanKeyActionType(" ", "a", "b"));
    }
}

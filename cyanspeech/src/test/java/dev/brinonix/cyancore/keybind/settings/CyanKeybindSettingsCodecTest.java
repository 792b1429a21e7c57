/*
 * Checks that keybind settings survive conversion to a DTO, through plain Gson JSON and back
 * without changing, and that bad or missing JSON values are either replaced by defaults or
 * dropped. The round-trip test builds settings, runs them through toDto and Gson.toJson, then
 * reads them back through throughJson. The second test feeds hand-written JSON straight into
 * throughJson. Both tests therefore share one read path: Gson into SettingsDto, then fromDto.
 */
package dev.brinonix.cyancore.keybind.settings;

import com.google.gson.Gson;
import dev.brinonix.cyancore.api.keybind.CyanKeyInput;
import dev.brinonix.cyancore.keybind.macro.CyanDelayAction;
import dev.brinonix.cyancore.keybind.macro.CyanDropAction;
import dev.brinonix.cyancore.keybind.macro.CyanMacro;
import dev.brinonix.cyancore.keybind.macro.CyanMacroAction;
import dev.brinonix.cyancore.keybind.macro.CyanMacroBinding;
import dev.brinonix.cyancore.keybind.macro.CyanMoveStackAction;
import dev.brinonix.cyancore.keybind.macro.CyanPlayerAnimation;
import dev.brinonix.cyancore.keybind.macro.CyanPlayerAnimationAction;
import dev.brinonix.cyancore.keybind.macro.CyanPlayerAnimationMode;
import dev.brinonix.cyancore.keybind.macro.CyanPlayerHand;
import dev.brinonix.cyancore.keybind.macro.CyanPlayerMainHand;
import dev.brinonix.cyancore.keybind.macro.CyanPlayerOptions;
import dev.brinonix.cyancore.keybind.macro.CyanPlayerOptionsAction;
import dev.brinonix.cyancore.keybind.macro.CyanRunCommandAction;
import dev.brinonix.cyancore.keybind.macro.CyanSelectHotbarSlotAction;
import dev.brinonix.cyancore.keybind.macro.CyanSendChatAction;
import dev.brinonix.cyancore.keybind.macro.CyanSlotReference;
import dev.brinonix.cyancore.keybind.macro.CyanSlotSelectionMode;
import dev.brinonix.cyancore.keybind.macro.CyanSwingHandAction;
import dev.brinonix.cyancore.keybind.macro.CyanTransferAction;
import org.junit.jupiter.api.Test;

import java.util.List;

import static dev.brinonix.cyancore.keybind.macro.CyanInventoryScope.CONTAINER;
import static dev.brinonix.cyancore.keybind.macro.CyanInventoryScope.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class CyanKeybindSettingsCodecTest {
    /**
     * A Gson with no custom adapters, so JSON keys map one-to-one onto SettingsDto field names, as
     * the literal JSON in the second test relies on.
     */
    private static final Gson GSON = new Gson();

    /**
     * Reads a JSON string into SettingsDto and then converts it with fromDto, so a test sees
     * exactly what a stored settings file would produce.
     */
    private static CyanKeybindSettings throughJson(String json) {
        return CyanKeybindSettingsCodec.fromDto(GSON.fromJson(json, CyanKeybindSettingsCodec.SettingsDto.class));
    }

    @Test
    void everyActionKindSurvivesAJsonRoundTrip() {
        // Ten actions of different types, each given non-default values such as the LEFT main
        // hand, the OFF hand, CRAWL with ENABLE and a count of 16, so a field that is lost and
        // replaced by its default would break the equality check below.
        List<CyanMacroAction> actions = List.of(
                new CyanMoveStackAction(new CyanSlotReference(PLAYER, 0), new CyanSlotReference(CONTAINER, 3), 16),
                new CyanTransferAction(0, List.of("minecraft:stone", "minecraft:dirt"), new CyanSlotReference(PLAYER, 0),
                        new CyanSlotReference(CONTAINER, -1), "single_chest", List.of(1, 2), CyanSlotSelectionMode.ALL,
                        List.of(), CyanSlotSelectionMode.NONE, true),
                new CyanDropAction(1, "minecraft:dirt", new CyanSlotReference(PLAYER, 5)),
                new CyanRunCommandAction("/home"),
                new CyanSendChatAction("hello"),
                new CyanDelayAction(5),
                new CyanPlayerOptionsAction(new CyanPlayerOptions(false, true, false, true, true, false, true, CyanPlayerMainHand.LEFT)),
                new CyanSwingHandAction(CyanPlayerHand.OFF),
                new CyanSelectHotbarSlotAction(4),
                new CyanPlayerAnimationAction(CyanPlayerAnimation.CRAWL, CyanPlayerAnimationMode.ENABLE));
        // The second binding has a null key and a null trigger kind, to check that absent optional
        // fields also round-trip.
        CyanKeybindSettings settings = new CyanKeybindSettings(false, CyanKeyInput.keyboard("key.keyboard.f6"),
                CyanKeyInput.mouse("key.mouse.middle"), List.of(
                new CyanMacroBinding("all", "All kinds", CyanKeyInput.keyboard("key.keyboard.j"), "repeat", 3,
                        new CyanMacro("all", "All kinds", actions), true),
                new CyanMacroBinding("unbound", "Unbound", null, null, new CyanMacro("unbound", "Unbound", List.of()), true)));

        // Full cycle: settings to DTO, DTO to JSON text, JSON text back to DTO, DTO back to
        // settings.
        CyanKeybindSettings read = throughJson(GSON.toJson(CyanKeybindSettingsCodec.toDto(settings)));
        assertEquals(settings, read);
        // A binding read back without a key still reports that it cannot register a keybind.
        assertFalse(read.bindings().get(1).canRegisterKeybind());
    }

    @Test
    void badOrMissingInputFallsBackOrIsDropped() {
        // A null DTO gives null rather than default settings.
        assertNull(CyanKeybindSettingsCodec.fromDto(null));
        // The menu key is blank, one binding has no id and another is null, and the actions mix
        // unknown types, null entries and out-of-range or unknown values.
        CyanKeybindSettings read = throughJson("""
                {"menuKey":" ","toggleKey":"key.mouse.left","bindings":[{"title":"no id"},null,
                 {"id":"a","title":"A","key":"key.keyboard.f","repeatCount":0,"triggerKind":"","actions":[
                  {"type":"teleport"},null,{"type":"delay_ticks","delayTicks":-4},
                  {"type":"move_stack","fromScope":"BAG","fromSlot":-3,"toSlot":2},
                  {"type":"swing_hand","hand":"LEFT"},{"type":"player_animation","animation":"FLY","animationMode":"x"},
                  {"type":"select_hotbar_slot","hotbarSlot":12},{"type":"player_options"},
                  {"type":"transfer","mode":1,"fromSlot":4,"toSlot":-1,"toScope":"CONTAINER","containerTypeId":"hopper"},
                  {"type":"drop","mode":0,"itemId":"minecraft:dirt","fromSlot":-1}]}]}""");

        // The binding list is compared with itself, so this only checks the top-level fields. The
        // missing boolean becomes true, the blank menu key falls back to the grave-accent keyboard
        // key, and a "key.mouse." name is read as a mouse input.
        assertEquals(new CyanKeybindSettings(true, CyanKeyInput.keyboard("key.keyboard.grave.accent"),
                CyanKeyInput.mouse("key.mouse.left"), read.bindings()), read);
        // Index 0 is binding "a", so the binding without an id and the null entry were dropped.
        CyanMacroBinding binding = read.bindings().get(0);
        // A repeat count of 0 is raised to 1, and a blank trigger kind becomes "click".
        assertEquals(List.of("a", "A", "click", 1), List.of(binding.id(), binding.title(), binding.triggerKind(), binding.repeatCount()));
        // The "teleport" and null actions are dropped. A delay of -4 becomes 0. Scope BAG becomes
        // PLAYER, and fromSlot -3 becomes 0. Hand LEFT becomes MAIN, and FLY with "x" becomes
        // SNEAK with TOGGLE. Hotbar slot 12 becomes 8. Empty options become the defaults. The
        // transfer gets an empty item list but keeps slot -1 in CONTAINER scope, while the drop's
        // fromSlot -1 in PLAYER scope becomes 0.
        assertEquals(List.of(
                new CyanDelayAction(0),
                new CyanMoveStackAction(new CyanSlotReference(PLAYER, 0), new CyanSlotReference(PLAYER, 2)),
                new CyanSwingHandAction(CyanPlayerHand.MAIN),
                new CyanPlayerAnimationAction(CyanPlayerAnimation.SNEAK, CyanPlayerAnimationMode.TOGGLE),
                new CyanSelectHotbarSlotAction(8),
                new CyanPlayerOptionsAction(CyanPlayerOptions.defaults()),
                new CyanTransferAction(1, List.of(), new CyanSlotReference(PLAYER, 4), new CyanSlotReference(CONTAINER, -1), "hopper"),
                new CyanDropAction(0, "minecraft:dirt", new CyanSlotReference(PLAYER, 0))
        ), binding.macro().actions());
    }
}

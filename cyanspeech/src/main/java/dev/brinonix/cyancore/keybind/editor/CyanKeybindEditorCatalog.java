/*
 * Holds the fixed choices a keybind editor offers: trigger types, action types and target
 * container types. defaults builds the trigger and action sets in code and takes the container
 * list from the caller, or from CyanVanillaContainerTypes when none is given. Helper factories
 * build each parameter's and each player-animation action's language keys from its id, so ids and
 * keys follow one pattern. The lists are copied on construction and handed out as they are, so
 * callers receive unmodifiable lists.
 */
package dev.brinonix.cyancore.keybind.editor;

import java.util.List;

public final class CyanKeybindEditorCatalog {

    private final List<CyanKeybindTriggerType> triggerTypes;
    private final List<CyanKeyActionType> actionTypes;
    private final List<CyanTargetContainerType> containerTypes;

    /**
     * Copying separates the catalog from later changes to the caller's lists; List.copyOf also
     * throws on a null list or null element.
     */
    private CyanKeybindEditorCatalog(
        List<CyanKeybindTriggerType> triggerTypes,
        List<CyanKeyActionType> actionTypes,
        List<CyanTargetContainerType> containerTypes
    ) {
        this.triggerTypes = List.copyOf(triggerTypes);
        this.actionTypes = List.copyOf(actionTypes);
        this.containerTypes = List.copyOf(containerTypes);
    }

    /**
     * Entries keep the order they are written in here. The container list is copied, so edits the
     * caller makes to it afterwards do not show in the catalog.
     */
    public static CyanKeybindEditorCatalog defaults(List<CyanTargetContainerType> containerTypes) {
        // Flags derived from the parameters: transfer and drop both use container slots and an
        // item filter; delay_ticks uses only the delay. Both swing actions use the three-argument
        // constructor, so they have no parameters and all three flags are false.
        return new CyanKeybindEditorCatalog(
            List.of(
                new CyanKeybindTriggerType("click", "screen.cyankeys.trigger.once", "screen.cyankeys.trigger.once.description"),
                new CyanKeybindTriggerType("toggle_repeat", "screen.cyankeys.trigger.forever", "screen.cyankeys.trigger.forever.description"),
                new CyanKeybindTriggerType("repeat", "screen.cyankeys.trigger.x_times", "screen.cyankeys.trigger.x_times.description")
            ),
            List.of(
                new CyanKeyActionType("transfer", "screen.cyankeys.action.transfer", "screen.cyankeys.action.transfer.description", List.of(
                    parameter("slot_reference_mode", CyanKeyActionParameterKind.SLOT_REFERENCE_MODE),
                    parameter("swap_items", CyanKeyActionParameterKind.SWAP_ITEMS),
                    parameter("slot_selection_mode", CyanKeyActionParameterKind.SLOT_SELECTION_MODE),
                    parameter("item_filter", CyanKeyActionParameterKind.ITEM_FILTER),
                    parameter("container_type", CyanKeyActionParameterKind.CONTAINER_TYPE),
                    parameter("source_slot", CyanKeyActionParameterKind.SOURCE_SLOT),
                    parameter("target_slot", CyanKeyActionParameterKind.TARGET_SLOT)
                )),
                new CyanKeyActionType("drop", "screen.cyankeys.action.drop", "screen.cyankeys.action.drop.description", List.of(
                    parameter("slot_reference_mode", CyanKeyActionParameterKind.SLOT_REFERENCE_MODE),
                    parameter("item_filter", CyanKeyActionParameterKind.ITEM_FILTER),
                    parameter("source_slot", CyanKeyActionParameterKind.SOURCE_SLOT)
                )),
                new CyanKeyActionType("delay_ticks", "screen.cyankeys.action.delay_ticks", "screen.cyankeys.action.delay_ticks.description", List.of(
                    parameter("delay_ticks", CyanKeyActionParameterKind.DELAY_TICKS)
                )),
                new CyanKeyActionType("run_command", "screen.cyankeys.action.run_command", "screen.cyankeys.action.run_command.description", List.of(
                    parameter("command_text", CyanKeyActionParameterKind.COMMAND_TEXT)
                )),
                new CyanKeyActionType("send_chat", "screen.cyankeys.action.send_chat", "screen.cyankeys.action.send_chat.description", List.of(
                    parameter("chat_text", CyanKeyActionParameterKind.CHAT_TEXT)
                )),
                new CyanKeyActionType("player_options", "screen.cyankeys.action.player_options", "screen.cyankeys.action.player_options.description", List.of(
                    parameter("player_options", CyanKeyActionParameterKind.PLAYER_OPTIONS)
                )),
                new CyanKeyActionType("swing_main_hand", "screen.cyankeys.action.swing_main_hand", "screen.cyankeys.action.swing_main_hand.description"),
                new CyanKeyActionType("swing_off_hand", "screen.cyankeys.action.swing_off_hand", "screen.cyankeys.action.swing_off_hand.description"),
                new CyanKeyActionType("select_hotbar_slot", "screen.cyankeys.action.select_hotbar_slot", "screen.cyankeys.action.select_hotbar_slot.description", List.of(
                    parameter("hotbar_slot", CyanKeyActionParameterKind.HOTBAR_SLOT)
                )),
                playerAnimation("player_sneak"),
                playerAnimation("player_sprint"),
                playerAnimation("player_crawl"),
                playerAnimation("player_swim"),
                playerAnimation("player_fall_fly")
            ),
            containerTypes
        );
    }

    /**
     * Takes a new list from CyanVanillaContainerTypes.build, whose last entry is the configurable
     * custom container.
     */
    public static CyanKeybindEditorCatalog defaults() {
        return defaults(CyanVanillaContainerTypes.build());
    }

    /**
     * Keys follow a fixed pattern: id delay_ticks gives screen.cyankeys.parameter.delay_ticks, and
     * the same key with .description appended.
     */
    private static CyanKeyActionParameter parameter(String id, CyanKeyActionParameterKind kind) {
        return new CyanKeyActionParameter(id, "screen.cyankeys.parameter." + id, "screen.cyankeys.parameter." + id + ".description", kind);
    }

    /**
     * Each animation action gets one PLAYER_ANIMATION_MODE parameter, so all its derived flags are
     * false; player_sneak gives the key screen.cyankeys.action.player_sneak.
     */
    private static CyanKeyActionType playerAnimation(String id) {
        return new CyanKeyActionType(
            id,
            "screen.cyankeys.action." + id,
            "screen.cyankeys.action." + id + ".description",
            List.of(parameter("player_animation_mode", CyanKeyActionParameterKind.PLAYER_ANIMATION_MODE))
        );
    }

    public List<CyanKeybindTriggerType> triggerTypes() {
        return triggerTypes;
    }

    public List<CyanKeyActionType> actionTypes() {
        return actionTypes;
    }

    public List<CyanTargetContainerType> containerTypes() {
        return containerTypes;
    }
}

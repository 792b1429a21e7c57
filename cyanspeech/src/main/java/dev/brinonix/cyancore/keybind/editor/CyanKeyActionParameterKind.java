/*
 * Lists the input kinds a key action parameter can have; CyanKeyActionType derives its three usage
 * flags from some of them.
 */
package dev.brinonix.cyancore.keybind.editor;

public enum CyanKeyActionParameterKind {
    SLOT_REFERENCE_MODE,
    SWAP_ITEMS,
    SLOT_SELECTION_MODE,
    TRANSFER_DIRECTION_MODE,
    ITEM_FILTER,
    CONTAINER_TYPE,
    SOURCE_SLOT,
    TARGET_SLOT,
    HOTBAR_SLOT,
    PLAYER_OPTIONS,
    PLAYER_ANIMATION_MODE,
    DELAY_TICKS,
    COMMAND_TEXT,
    CHAT_TEXT
}

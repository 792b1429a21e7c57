/*
 * Lists the slot-layout shapes a target container can take: the player inventory, nine-wide grids,
 * single-purpose station layouts and a configurable grid.
 */
package dev.brinonix.cyancore.keybind.editor;

public enum CyanContainerLayoutKind {
    PLAYER_INVENTORY,
    GENERIC_9_WIDE,
    HOPPER,
    DISPENSER,
    FURNACE,
    SINGLE_SLOT,
    CONFIGURABLE_GRID,
    CRAFTING_TABLE,
    LOOM,
    CARTOGRAPHY_TABLE,
    SMITHING_TABLE,
    STONECUTTER,
    GRINDSTONE,
    ENCHANTING_TABLE,
    ANVIL,
    BEACON,
    BREWING_STAND,
    MERCHANT,
    CRAFTER
}

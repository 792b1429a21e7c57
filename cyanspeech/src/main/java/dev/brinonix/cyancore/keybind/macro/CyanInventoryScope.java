/*
 * Selects which of the context's two optional inventories a slot reference addresses.
 */
package dev.brinonix.cyancore.keybind.macro;

public enum CyanInventoryScope
{
    PLAYER,
    CONTAINER
}

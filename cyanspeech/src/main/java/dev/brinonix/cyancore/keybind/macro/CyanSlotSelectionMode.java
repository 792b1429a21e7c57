/*
 * Enumerates three slot selection modes: ANY, ALL and NONE.
 */
package dev.brinonix.cyancore.keybind.macro;

public enum CyanSlotSelectionMode {
    ANY,
    ALL,
    NONE,
}

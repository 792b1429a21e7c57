/*
 * The hand argument for CyanMacroPlayerOperations.swingHand.
 */
package dev.brinonix.cyancore.keybind.macro;

public enum CyanPlayerHand
{
    MAIN,
    OFF
}

/*
 * A two-valued setting, left or right, for the player's main hand.
 */
package dev.brinonix.cyancore.keybind.macro;

public enum CyanPlayerMainHand
{
    LEFT,
    RIGHT
}

/*
 * Player poses that an animation action can toggle, enable or disable.
 */
package dev.brinonix.cyancore.keybind.macro;

public enum CyanPlayerAnimation
{
    SNEAK,
    SPRINT,
    CRAWL,
    SWIM,
    FALL_FLY
}

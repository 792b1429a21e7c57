/*
 * Sets how an animation action changes a flag.
 */
package dev.brinonix.cyancore.keybind.macro;

public enum CyanPlayerAnimationMode
{
    TOGGLE,
    ENABLE,
    DISABLE;

    /**
     * Maps the current state to the new one: TOGGLE turns true into false, and ENABLE always gives
     * true.
     */
    public boolean enabled(boolean current)
    {
        return switch (this)
        {
            case TOGGLE -> !current;
            case ENABLE -> true;
            case DISABLE -> false;
        };
    }
}

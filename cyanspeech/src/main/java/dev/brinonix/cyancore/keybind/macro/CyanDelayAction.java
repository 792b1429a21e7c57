/*
 * A macro step that only checks its tick count is not negative. Performing it changes nothing and
 * returns a skipped result, which counts as success, so a running macro carries on past it.
 */
package dev.brinonix.cyancore.keybind.macro;

import java.util.Objects;

public record CyanDelayAction(int ticks) implements CyanMacroAction
{
    public CyanDelayAction
    {
        if (ticks < 0)
            throw new IllegalArgumentException("ticks must not be negative");
    }

    @Override
    public CyanMacroResult perform(CyanMacroContext context)
    {
        Objects.requireNonNull(context, "context");
        return CyanMacroResult.skipped("delay " + ticks + " ticks");
    }
}

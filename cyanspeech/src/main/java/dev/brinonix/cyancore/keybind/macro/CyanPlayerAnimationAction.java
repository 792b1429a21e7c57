/*
 * Asks the context's player operations to apply an animation in a mode, with a null mode
 * defaulting to TOGGLE. When player operations are absent, it fails with its own message, which
 * stops the macro.
 */
package dev.brinonix.cyancore.keybind.macro;

import java.util.Objects;

public record CyanPlayerAnimationAction(
        CyanPlayerAnimation animation,
        CyanPlayerAnimationMode mode) implements CyanMacroAction
{
    public CyanPlayerAnimationAction
    {
        animation = Objects.requireNonNull(animation, "animation");
        mode = Objects.requireNonNullElse(mode, CyanPlayerAnimationMode.TOGGLE);
    }

    @Override
    public CyanMacroResult perform(CyanMacroContext context)
    {
        Objects.requireNonNull(context, "context");
        return context.playerOperations()
                .map(operations -> operations.applyAnimation(animation, mode))
                .orElseGet(() -> CyanMacroResult.failure("Player animation controls are not available"));
    }
}

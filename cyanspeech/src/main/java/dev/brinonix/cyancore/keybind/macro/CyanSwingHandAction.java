/*
 * Macro action that asks the context's player operations to swing a hand, defaulting to the main
 * hand and failing when no operations exist.
 */
package dev.brinonix.cyancore.keybind.macro;

import java.util.Objects;

/**
 * Swings one of the local player's hands.
 */
public record CyanSwingHandAction(CyanPlayerHand hand) implements CyanMacroAction {

    public CyanSwingHandAction {
        // A null hand becomes MAIN, so perform never passes null.
        hand = Objects.requireNonNullElse(hand, CyanPlayerHand.MAIN);
    }

    @Override
    public CyanMacroResult perform(CyanMacroContext context) {
        Objects.requireNonNull(context, "context");
        return context.playerOperations()
                .map(operations -> operations.swingHand(hand))
                .orElseGet(() -> CyanMacroResult.failure("Player hand swing is not available"));
    }
}

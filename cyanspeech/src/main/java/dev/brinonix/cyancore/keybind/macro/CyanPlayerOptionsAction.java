/*
 * Macro action that passes a fixed options value to the context's player operations, failing when
 * those operations are absent.
 */
package dev.brinonix.cyancore.keybind.macro;

import java.util.Objects;

/**
 * Applies local player options through the platform operation boundary.
 */
public record CyanPlayerOptionsAction(CyanPlayerOptions options) implements CyanMacroAction {

    public CyanPlayerOptionsAction {
        // A null argument becomes the all-enabled defaults, so perform never passes null on.
        options = Objects.requireNonNullElseGet(options, CyanPlayerOptions::defaults);
    }

    @Override
    public CyanMacroResult perform(CyanMacroContext context) {
        Objects.requireNonNull(context, "context");
        // The operation's own result is returned unchanged.
        return context.playerOperations()
                .map(operations -> operations.setPlayerOptions(options))
                .orElseGet(() -> CyanMacroResult.failure("Player options are not available"));
    }
}

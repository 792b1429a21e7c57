package dev.brinonix.cyancore.keybind.macro;

import java.util.Objects;

/**
 * Selects a player-wide hotbar slot through the platform operation boundary.
 */
public record CyanSelectHotbarSlotAction(int slot) implements CyanMacroAction {

    /**
     * Out-of-range values are clamped rather than rejected, e.g. -3 selects 0 and 12 selects 8.
     */
    public CyanSelectHotbarSlotAction {
        // Clamp to the hotbar range 0..8
        slot = Math.max(0, Math.min(8, slot));
    }

    @Override
    public CyanMacroResult perform(CyanMacroContext context) {
        Objects.requireNonNull(context, "context");
        return context.playerOperations()
                .map(operations -> operations.selectHotbarSlot(slot))
                .orElseGet(() -> CyanMacroResult.failure("Hotbar selection is not available"));
    }
}

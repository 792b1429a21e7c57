/*
 * Macro action that trims a chat message and sends it through the context's inventory operations,
 * failing on blank text or a missing provider.
 */
package dev.brinonix.cyancore.keybind.macro;

import java.util.Objects;

/**
 * Sends a chat message through the active platform boundary.
 */
public record CyanSendChatAction(String message) implements CyanMacroAction {

    public CyanSendChatAction {
        // Null is stored as empty, which perform then reports as an empty message.
        message = message == null ? "" : message;
    }

    @Override
    public CyanMacroResult perform(CyanMacroContext context) {
        Objects.requireNonNull(context, "context");
        String normalized = message.trim();
        // Whitespace-only text counts as empty after the trim.
        if (normalized.isEmpty()) {
            return CyanMacroResult.failure("Chat message is empty");
        }

        return context.inventoryOperations()
                .map(operations -> operations.sendChatMessage(normalized))
                .orElseGet(() -> CyanMacroResult.failure("Sending chat messages requires a Minecraft client"));
    }
}

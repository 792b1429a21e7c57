/*
 * Macro action that trims a command, drops one leading slash and hands it to the context's
 * inventory operations, failing on an empty command or a missing provider.
 */
package dev.brinonix.cyancore.keybind.macro;

import java.util.Objects;

/**
 * Runs a slash command through the active platform boundary.
 */
public record CyanRunCommandAction(String command) implements CyanMacroAction {

    public CyanRunCommandAction {
        // Null is stored as empty so the trim in perform cannot throw; it then fails as empty.
        command = command == null ? "" : command;
    }

    @Override
    public CyanMacroResult perform(CyanMacroContext context) {
        Objects.requireNonNull(context, "context");
        String normalized = command.trim();
        // Only one slash is stripped: "//tp" becomes "/tp".
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        if (normalized.isEmpty()) {
            return CyanMacroResult.failure("Command is empty");
        }

        // normalized is reassigned above, so the lambda needs this final copy.
        String commandToRun = normalized;
        return context.inventoryOperations()
                .map(operations -> operations.runCommand(commandToRun))
                .orElseGet(() -> CyanMacroResult.failure("Running commands requires a Minecraft client"));
    }
}

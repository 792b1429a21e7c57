/*
 * The record of one macro run: the macro id and its action results in order, copied on
 * construction. failure wraps a single failure result.
 */
package dev.brinonix.cyancore.keybind.macro;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record CyanMacroExecution(String macroId, List<CyanMacroResult> results)
{
    public CyanMacroExecution
    {
        Objects.requireNonNull(macroId, "macroId");
        Objects.requireNonNull(results, "results");
        if (macroId.isBlank())
            throw new IllegalArgumentException("macroId must not be blank");
        results = List.copyOf(results);
    }

    public static CyanMacroExecution failure(String macroId, String message)
    {
        return new CyanMacroExecution(macroId, List.of(CyanMacroResult.failure(message)));
    }

    /**
     * An empty result list counts as success, because allMatch on an empty stream is true.
     */
    public boolean success()
    {
        return results.stream().allMatch(CyanMacroResult::success);
    }

    /**
     * True if any action changed something, even when a later action failed.
     */
    public boolean changed()
    {
        return results.stream().anyMatch(CyanMacroResult::changed);
    }

    /**
     * Since CyanMacro.run stops at a failure, this is also the last result of such a run.
     */
    public Optional<CyanMacroResult> firstFailure()
    {
        return results.stream().filter(result -> !result.success()).findFirst();
    }
}

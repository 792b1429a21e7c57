/*
 * The outcome of one action: whether it succeeded, whether it changed state, and a non-null
 * message. success changes state, skipped succeeds without change, and failure does neither.
 */
package dev.brinonix.cyancore.keybind.macro;

import java.util.Objects;

public record CyanMacroResult(boolean success, boolean changed, String message)
{
    public CyanMacroResult
    {
        Objects.requireNonNull(message, "message");
    }

    public static CyanMacroResult success(String message)
    {
        return new CyanMacroResult(true, true, message);
    }

    public static CyanMacroResult skipped(String message)
    {
        return new CyanMacroResult(true, false, message);
    }

    public static CyanMacroResult failure(String message)
    {
        return new CyanMacroResult(false, false, message);
    }
}

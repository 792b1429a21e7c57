/*
 * The handler that actions call to move, swap and drop stacks and to send chat or commands. Only
 * moveStack must be implemented. Every other method defaults to a failure result, so an
 * implementation that overrides nothing else makes those steps fail and stop the macro.
 */
package dev.brinonix.cyancore.keybind.macro;

public interface CyanMacroInventoryOperations
{
    CyanMacroResult moveStack(CyanMacroContext context, CyanSlotReference from, CyanSlotReference to, int maxCount);

    default CyanMacroResult swapStacks(CyanMacroContext context, CyanSlotReference from, CyanSlotReference to)
    {
        return CyanMacroResult.failure("Swapping items requires a Minecraft client");
    }

    default CyanMacroResult dropStack(CyanMacroContext context, CyanSlotReference from)
    {
        return CyanMacroResult.failure("Dropping items requires a Minecraft client");
    }

    default CyanMacroResult sendChatMessage(String message)
    {
        return CyanMacroResult.failure("Sending chat messages requires a Minecraft client");
    }

    default CyanMacroResult runCommand(String command)
    {
        return CyanMacroResult.failure("Running commands requires a Minecraft client");
    }
}

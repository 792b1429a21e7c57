/*
 * The handler for player actions: options, hand swing, hotbar selection and animations. All four
 * methods default to a failure result. An implementation overrides only what its platform
 * supports, and the other steps fail, which stops a running macro.
 */
package dev.brinonix.cyancore.keybind.macro;

public interface CyanMacroPlayerOperations
{
    default CyanMacroResult setPlayerOptions(CyanPlayerOptions options)
    {
        return CyanMacroResult.failure("Player options are not available on this platform");
    }

    default CyanMacroResult swingHand(CyanPlayerHand hand)
    {
        return CyanMacroResult.failure("Player hand swing is not available on this platform");
    }

    default CyanMacroResult selectHotbarSlot(int slot)
    {
        return CyanMacroResult.failure("Hotbar selection is not available on this platform");
    }

    default CyanMacroResult applyAnimation(CyanPlayerAnimation animation, CyanPlayerAnimationMode mode)
    {
        return CyanMacroResult.failure("Player animation controls are not available on this platform");
    }
}

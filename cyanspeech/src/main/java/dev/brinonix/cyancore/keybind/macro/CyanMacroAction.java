/*
 * One macro step: it acts on a context and reports a result.
 */
package dev.brinonix.cyancore.keybind.macro;

@FunctionalInterface
public interface CyanMacroAction
{
    CyanMacroResult perform(CyanMacroContext context);
}

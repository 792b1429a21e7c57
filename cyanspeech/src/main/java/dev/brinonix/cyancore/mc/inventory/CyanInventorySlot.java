/*
 * Pairs a non-negative slot index with a stack, turning a null stack into the empty stack.
 */
package dev.brinonix.cyancore.mc.inventory;

/** One stable inventory slot. */
public record CyanInventorySlot(int index, CyanItemStack stack) {
    public CyanInventorySlot {
        if (index < 0) {
            throw new IllegalArgumentException("index must not be negative");
        }
        if (stack == null) {
            stack = CyanItemStack.empty();
        }
    }
}

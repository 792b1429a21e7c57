/*
 * Swaps or merges the stacks at two slot references. When the context offers inventory operations,
 * the whole job is delegated to them; otherwise the action resolves both inventories, range-checks
 * the indices and compares the two stacks. An empty target or a matching, non-full target is
 * handed to CyanMoveStackAction, a matching full target fails, and differing stacks are exchanged
 * in place.
 */
package dev.brinonix.cyancore.keybind.macro;

import dev.brinonix.cyancore.mc.inventory.CyanItemStack;
import dev.brinonix.cyancore.mc.inventory.CyanMutableInventory;

import java.util.Objects;
import java.util.Optional;

/**
 * Swaps item stacks between two slots, merging when targets can accept the source stack.
 */
public record CyanSwapStackAction(CyanSlotReference from, CyanSlotReference to) implements CyanMacroAction {
    public CyanSwapStackAction {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
    }

    @Override
    public CyanMacroResult perform(CyanMacroContext context) {
        Objects.requireNonNull(context, "context");
        // Delegation happens before the same-slot check, so that case is left to the provider.
        if (context.inventoryOperations().isPresent()) {
            return context.inventoryOperations().get().swapStacks(context, from, to);
        }
        if (from.equals(to)) {
            return CyanMacroResult.skipped("Source and target slots are the same");
        }

        Optional<CyanMutableInventory> sourceInventory = context.inventory(from.scope());
        Optional<CyanMutableInventory> targetInventory = context.inventory(to.scope());
        if (sourceInventory.isEmpty()) {
            return CyanMacroResult.failure("Missing source inventory: " + from.scope());
        }
        if (targetInventory.isEmpty()) {
            return CyanMacroResult.failure("Missing target inventory: " + to.scope());
        }

        // Negative indices, including the -1 that CyanSlotReference permits, fail here.
        if (!slotExists(sourceInventory.get(), from.index())) {
            return CyanMacroResult.failure("Source slot is out of range: " + from.index());
        }
        if (!slotExists(targetInventory.get(), to.index())) {
            return CyanMacroResult.failure("Target slot is out of range: " + to.index());
        }

        CyanItemStack sourceStack = normalize(sourceInventory.get().stackAt(from.index()));
        CyanItemStack targetStack = normalize(targetInventory.get().stackAt(to.index()));
        if (sourceStack.isEmpty()) {
            return CyanMacroResult.skipped("Source slot is empty");
        }

        if (targetStack.isEmpty()) {
            return new CyanMoveStackAction(from, to).perform(context);
        }

        // Example: with matching items and a target holding 10 of a maximum of 64, the move action
        // merges them; at 64 of 64, the next check reports the target as full.
        if (targetStack.isExactStackableMatch(sourceStack) && targetStack.count() < targetStack.maxCount()) {
            return new CyanMoveStackAction(from, to).perform(context);
        }

        if (targetStack.isExactStackableMatch(sourceStack)) {
            return CyanMacroResult.failure("Target stack is full");
        }

        // Both stacks were read before either write, so the exchange needs no temporary.
        sourceInventory.get().setStack(from.index(), targetStack);
        targetInventory.get().setStack(to.index(), sourceStack);

        return CyanMacroResult.success("Swapped item(s)");
    }

    private static boolean slotExists(CyanMutableInventory inventory, int slot) {
        return slot >= 0 && slot < inventory.size();
    }

    /**
     * Maps a null slot to the empty stack so the isEmpty checks above can run.
     */
    private static CyanItemStack normalize(CyanItemStack stack) {
        return stack == null ? CyanItemStack.empty() : stack;
    }
}

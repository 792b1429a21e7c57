/*
 * Moves up to maxCount items from one slot to another. When the context has inventory operations,
 * the whole move is passed to them. Otherwise the move works directly on the context's
 * inventories. It checks that both inventories and slot indices exist. It then fills an empty
 * target, or merges into an exactly matching target stack up to its max count, and writes the
 * leftover back to the source.
 */
package dev.brinonix.cyancore.keybind.macro;

import dev.brinonix.cyancore.mc.inventory.CyanItemStack;
import dev.brinonix.cyancore.mc.inventory.CyanMutableInventory;

import java.util.Objects;
import java.util.Optional;

public record CyanMoveStackAction(CyanSlotReference from, CyanSlotReference to, int maxCount)
        implements CyanMacroAction
{
    /**
     * With no limit given, maxCount is Integer.MAX_VALUE, so the whole stack, or all the room
     * there is, moves.
     */
    public CyanMoveStackAction(CyanSlotReference from, CyanSlotReference to)
    {
        this(from, to, Integer.MAX_VALUE);
    }

    public CyanMoveStackAction
    {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        if (maxCount < 1)
            throw new IllegalArgumentException("maxCount must be positive");
    }

    @Override
    public CyanMacroResult perform(CyanMacroContext context)
    {
        Objects.requireNonNull(context, "context");
        // This hand-off comes before the same-slot check, so the handler also receives equal from
        // and to references.
        if (context.inventoryOperations().isPresent())
            return context.inventoryOperations().get().moveStack(context, from, to, maxCount);

        // Equal references leave nothing to move; the step is skipped, so the macro continues.
        if (from.equals(to))
            return CyanMacroResult.skipped("Source and target slots are the same");

        Optional<CyanMutableInventory> sourceInventory = context.inventory(from.scope());
        Optional<CyanMutableInventory> targetInventory = context.inventory(to.scope());
        if (sourceInventory.isEmpty())
            return CyanMacroResult.failure("Missing source inventory: " + from.scope());
        if (targetInventory.isEmpty())
            return CyanMacroResult.failure("Missing target inventory: " + to.scope());
        if (!slotExists(sourceInventory.get(), from.index()))
            return CyanMacroResult.failure("Source slot is out of range: " + from.index());
        if (!slotExists(targetInventory.get(), to.index()))
            return CyanMacroResult.failure("Target slot is out of range: " + to.index());

        // A null stack counts as empty from here on.
        CyanItemStack sourceStack = normalize(sourceInventory.get().stackAt(from.index()));
        CyanItemStack targetStack = normalize(targetInventory.get().stackAt(to.index()));
        if (sourceStack.isEmpty())
            return CyanMacroResult.skipped("Source slot is empty");
        if (targetStack.isEmpty())
        {
            // For example, 40 items in the source with maxCount 16 and an empty target leave 16 in
            // the target and 24 in the source.
            int moved = Math.min(sourceStack.count(), maxCount);
            targetInventory.get().setStack(to.index(), sourceStack.withCount(moved));
            sourceInventory.get().setStack(from.index(), remaining(sourceStack, moved));
            return CyanMacroResult.success("Moved " + moved + " item(s)");
        }
        // Any stack that is not an exact stackable match makes the step fail, which stops the
        // macro.
        if (!targetStack.isExactStackableMatch(sourceStack))
            return CyanMacroResult.failure("Target slot contains a different item");

        int room = targetStack.maxCount() - targetStack.count();
        if (room <= 0)
            return CyanMacroResult.failure("Target stack is full");
        // For example, a target of 60 with max 64 and a source of 10 give room 4, so 4 move: the
        // target becomes 64 and the source keeps 6.
        int moved = Math.min(Math.min(sourceStack.count(), maxCount), room);
        targetInventory.get().setStack(to.index(), targetStack.withCount(targetStack.count() + moved));
        sourceInventory.get().setStack(from.index(), remaining(sourceStack, moved));
        return CyanMacroResult.success("Merged " + moved + " item(s)");
    }

    private static boolean slotExists(CyanMutableInventory inventory, int slot)
    {
        return slot >= 0 && slot < inventory.size();
    }

    private static CyanItemStack normalize(CyanItemStack stack)
    {
        return stack == null ? CyanItemStack.empty() : stack;
    }

    /**
     * A count of zero or less yields the empty stack, not a zero-count copy.
     */
    private static CyanItemStack remaining(CyanItemStack stack, int moved)
    {
        int count = stack.count() - moved;
        return count <= 0 ? CyanItemStack.empty() : stack.withCount(count);
    }
}

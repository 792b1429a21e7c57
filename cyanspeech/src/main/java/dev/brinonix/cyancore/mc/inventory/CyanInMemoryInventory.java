/*
 * Fixed-size list of item stacks addressed by slot index, where every slot keeps its place and a
 * null write becomes the empty stack. One constructor creates size empty slots. The other sizes
 * the list to the highest slot index plus one and then writes each given slot, so any gaps stay
 * empty.
 */
package dev.brinonix.cyancore.mc.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** In-memory stable-slot inventory that does not implicitly compact or insert stacks. */
public final class CyanInMemoryInventory implements CyanMutableInventory {
    private final List<CyanItemStack> stacks;

    public CyanInMemoryInventory(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("size must not be negative");
        }
        stacks = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            stacks.add(CyanItemStack.empty());
        }
    }

    public CyanInMemoryInventory(List<CyanInventorySlot> slots) {
        Objects.requireNonNull(slots, "slots");
        // An empty list gives a max of -1 and so size 0, while slots 0 and 5 give size 6.
        int size = slots.stream().mapToInt(CyanInventorySlot::index).max().orElse(-1) + 1;
        stacks = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            stacks.add(CyanItemStack.empty());
        }
        // Slots are written in list order, so a repeated index keeps the last stack given for it.
        for (CyanInventorySlot slot : slots) {
            setStack(slot.index(), slot.stack());
        }
    }

    /**
     * Builds a new list from the source's snapshot, so later slot writes on either inventory do
     * not affect the other.
     */
    public static CyanInMemoryInventory fromInventory(CyanMutableInventory inventory) {
        return new CyanInMemoryInventory(inventory.snapshot());
    }

    @Override
    public int size() {
        return stacks.size();
    }

    @Override
    public CyanItemStack stackAt(int slot) {
        // An index outside 0 to size-1 throws IndexOutOfBoundsException from the list, and the
        // same holds for setStack.
        return stacks.get(slot);
    }

    @Override
    public void setStack(int slot, CyanItemStack stack) {
        stacks.set(slot, stack == null ? CyanItemStack.empty() : stack);
    }
}

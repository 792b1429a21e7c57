package dev.brinonix.cyancore.mc.inventory;

import java.util.ArrayList;
import java.util.List;

/** Stable-index inventory view with exact set operations; never sort or densely repack slots. */
public interface CyanMutableInventory {
    int size();

    CyanItemStack stackAt(int slot);

    void setStack(int slot, CyanItemStack stack);

    /**
     * Lists every slot including empties, in index order, as an unmodifiable list.
     */
    default List<CyanInventorySlot> snapshot() {
        List<CyanInventorySlot> slots = new ArrayList<>(size());
        for (int slot = 0; slot < size(); slot++) {
            slots.add(new CyanInventorySlot(slot, stackAt(slot)));
        }
        return List.copyOf(slots);
    }
}

/*
 * Container seen in a world at a recorded time, with a live flag. Its id and position both come
 * from its key, and the inventory object is held as given.
 */
package dev.brinonix.cyancore.mc.inventory;

import dev.brinonix.cyancore.mc.world.CyanBlockPos;

import java.util.Objects;

/** Remembered live or stale managed container. */
public record CyanManagedContainer(
    CyanContainerKey key,
    CyanMutableInventory inventory,
    boolean live,
    long observedAtEpochMillis
) {
    public CyanManagedContainer {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(inventory, "inventory");
    }

    public String id() {
        return key.stableId();
    }

    public CyanBlockPos position() {
        return key.position();
    }
}

/*
 * Describes a chest at a block position that holds a mutable inventory. The constructor rejects
 * null parts and a blank id. asManaged wraps the same inventory object in a managed container that
 * is always marked live.
 */
package dev.brinonix.cyancore.mc.inventory;

import dev.brinonix.cyancore.mc.world.CyanBlockPos;

import java.util.Objects;

/** Chest-like container placed in the world. */
public record CyanChest(String id, CyanBlockPos position, CyanMutableInventory inventory) {
    public CyanChest {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(inventory, "inventory");
        if (id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
    }

    /**
     * The chest's own id is not passed on, so the container's identity comes only from the world
     * key, dimension, position and block id.
     */
    public CyanManagedContainer asManaged(String worldKey, String dimension, String blockId, long observedAtEpochMillis) {
        return new CyanManagedContainer(
            new CyanContainerKey(worldKey, dimension, position, blockId),
            inventory,
            true,
            observedAtEpochMillis
        );
    }
}

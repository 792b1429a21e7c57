/*
 * Immutable item stack value. The constructor checks the id, count and maxCount and makes the
 * component map unmodifiable. withCount rebuilds the stack through the same checks, so a negative
 * count throws there too.
 */
package dev.brinonix.cyancore.mc.inventory;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Immutable abstract item-stack snapshot. NBT-like data stays metadata only. */
public record CyanItemStack(String itemId, int count, int maxCount, Map<String, String> components) {
    public CyanItemStack {
        Objects.requireNonNull(itemId, "itemId");
        Objects.requireNonNull(components, "components");
        if (itemId.isBlank()) {
            throw new IllegalArgumentException("itemId must not be blank");
        }
        if (count < 0) {
            throw new IllegalArgumentException("count must not be negative");
        }
        if (maxCount < 1) {
            throw new IllegalArgumentException("maxCount must be positive");
        }
        components = Map.copyOf(new TreeMap<>(components));
    }

    public static CyanItemStack empty() {
        return new CyanItemStack("minecraft:air", 0, 64, Map.of());
    }

    /**
     * Any stack with count 0 counts as empty whatever its id, and so does air with any count.
     */
    public boolean isEmpty() {
        return count == 0 || "minecraft:air".equals(itemId);
    }

    public boolean isStackable() {
        return !isEmpty() && maxCount > 1;
    }

    /**
     * Counts are not compared, so 3 and 40 of the same id and components match. An empty stack or
     * one with maxCount 1 never matches.
     */
    public boolean isExactStackableMatch(CyanItemStack other) {
        return other != null
            && isStackable()
            && other.isStackable()
            && itemId.equals(other.itemId)
            && components.equals(other.components);
    }

    public CyanItemStack withCount(int count) {
        return new CyanItemStack(itemId, count, maxCount, components);
    }
}

/*
 * An immutable bundle of what a macro action can reach: the player and container inventories, the
 * inventory and player operation handlers, and the selected hotbar slot. Each of these may be
 * absent, and absence is an empty Optional; the constructor rejects nulls. The factories build a
 * context with nothing, or with only inventories. Each with- method returns a new context with one
 * field replaced, so calls chain, as in of(player, null).withSelectedHotbarSlot(2).
 */
package dev.brinonix.cyancore.keybind.macro;

import dev.brinonix.cyancore.mc.inventory.CyanMutableInventory;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

public record CyanMacroContext(
        Optional<CyanMutableInventory> playerInventory,
        Optional<CyanMutableInventory> containerInventory,
        Optional<CyanMacroInventoryOperations> inventoryOperations,
        Optional<CyanMacroPlayerOperations> playerOperations,
        OptionalInt selectedHotbarSlot)
{
    public CyanMacroContext
    {
        Objects.requireNonNull(playerInventory, "playerInventory");
        Objects.requireNonNull(containerInventory, "containerInventory");
        Objects.requireNonNull(inventoryOperations, "inventoryOperations");
        Objects.requireNonNull(playerOperations, "playerOperations");
        Objects.requireNonNull(selectedHotbarSlot, "selectedHotbarSlot");
    }

    /**
     * Everything is absent, so every inventory lookup returns empty.
     */
    public static CyanMacroContext empty()
    {
        return new CyanMacroContext(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                OptionalInt.empty());
    }

    /**
     * Null arguments become empty Optionals, so a missing container can be passed as null.
     */
    public static CyanMacroContext of(CyanMutableInventory playerInventory, CyanMutableInventory containerInventory)
    {
        return new CyanMacroContext(Optional.ofNullable(playerInventory), Optional.ofNullable(containerInventory),
                Optional.empty(), Optional.empty(), OptionalInt.empty());
    }

    /**
     * Passing null leaves the handler empty rather than throwing.
     */
    public CyanMacroContext withInventoryOperations(CyanMacroInventoryOperations operations)
    {
        return new CyanMacroContext(playerInventory, containerInventory, Optional.ofNullable(operations),
                playerOperations, selectedHotbarSlot);
    }

    public CyanMacroContext withPlayerOperations(CyanMacroPlayerOperations operations)
    {
        return new CyanMacroContext(playerInventory, containerInventory, inventoryOperations,
                Optional.ofNullable(operations), selectedHotbarSlot);
    }

    /**
     * The slot is not range-checked; any int, including a negative one, is stored.
     */
    public CyanMacroContext withSelectedHotbarSlot(int slot)
    {
        return new CyanMacroContext(playerInventory, containerInventory, inventoryOperations, playerOperations,
                OptionalInt.of(slot));
    }

    /**
     * The switch covers both scopes; a null scope throws before the lookup.
     */
    public Optional<CyanMutableInventory> inventory(CyanInventoryScope scope)
    {
        return switch (Objects.requireNonNull(scope, "scope"))
        {
            case PLAYER -> playerInventory;
            case CONTAINER -> containerInventory;
        };
    }
}

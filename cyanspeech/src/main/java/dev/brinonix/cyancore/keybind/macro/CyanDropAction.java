/*
 * Drops item stacks as one macro step. The mode picks the sources: slots holding given item ids,
 * listed slots (or the first non-empty slot when none are listed), or the selected hotbar slot.
 * Each resolved slot is passed to the context's inventory operations, which perform the drop.
 * sourceSlotMode decides whether one source or every match is used, and whether the step stops at
 * the first failing slot or tries the rest. When no source is found, the step fails if the
 * inventory or hotbar slot is missing, and is skipped otherwise.
 */
package dev.brinonix.cyancore.keybind.macro;

import dev.brinonix.cyancore.mc.inventory.CyanItemStack;
import dev.brinonix.cyancore.mc.inventory.CyanMutableInventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record CyanDropAction(
        int mode,
        List<String> itemIds,
        CyanSlotReference from,
        List<Integer> sourceSlots,
        CyanSlotSelectionMode sourceSlotMode) implements CyanMacroAction
{
    /**
     * A null or blank id gives an empty id list, which in mode 0 matches any non-empty stack.
     */
    public CyanDropAction(int mode, String itemId, CyanSlotReference from)
    {
        this(mode, itemId == null || itemId.isBlank() ? List.of() : List.of(itemId), from);
    }

    /**
     * Only mode 1 turns from.index() into a source slot. Mode 1 with index 5 gives slots [5] and
     * ANY, and a negative index gives no slots and NONE. Other modes get no slots and NONE.
     */
    public CyanDropAction(int mode, List<String> itemIds, CyanSlotReference from)
    {
        this(mode, itemIds, from, mode == 1 ? slotList(from.index()) : List.of(),
                mode == 1 && from.index() >= 0 ? CyanSlotSelectionMode.ANY : CyanSlotSelectionMode.NONE);
    }

    /**
     * Ids are trimmed, and blank or duplicate ids are dropped. Slots lose nulls, negatives and
     * duplicates. A null selection mode becomes ANY.
     */
    public CyanDropAction
    {
        itemIds = normalizeItemIds(itemIds);
        Objects.requireNonNull(from, "from");
        sourceSlots = normalizeSlots(sourceSlots);
        sourceSlotMode = sourceSlotMode == null ? CyanSlotSelectionMode.ANY : sourceSlotMode;
    }

    @Override
    public CyanMacroResult perform(CyanMacroContext context)
    {
        Objects.requireNonNull(context, "context");
        List<CyanSlotReference> sources = resolveSources(context);
        if (sources.isEmpty())
            return resolveFailure(context);

        int changed = 0;
        CyanMacroResult firstProblem = null;
        for (CyanSlotReference source : sources)
        {
            CyanMacroResult result = dropSource(context, source);
            if (result.success())
            {
                if (result.changed())
                    changed++;
            }
            else if (firstProblem == null)
            {
                firstProblem = result;

                // Only ALL keeps going after a failure, remembering the first one; ANY and NONE
                // return it at once.
                if (sourceSlotMode != CyanSlotSelectionMode.ALL)
                    return result;
            }
        }
        // Any changed slot makes the whole step succeed, even if other slots failed in ALL mode.
        // For example, three sources where one fails and two drop give success for 2 slot(s).
        if (changed > 0)
            return CyanMacroResult.success("Dropped item(s) from " + changed + " slot(s)");
        if (firstProblem != null)
            return firstProblem;
        return CyanMacroResult.skipped("No source item found");
    }

    /**
     * Single-id view: the first normalized id, or an empty string when any item matches.
     */
    public String itemId()
    {
        return itemIds.isEmpty() ? "" : itemIds.get(0);
    }

    private CyanMacroResult dropSource(CyanMacroContext context, CyanSlotReference source)
    {
        if (context.inventoryOperations().isPresent())
            return context.inventoryOperations().get().dropStack(context, source);
        return CyanMacroResult.failure("Dropping items requires a Minecraft client");
    }

    // Mode 0 drops by item id, 2 drops the selected hotbar slot, anything else drops by slot
    private List<CyanSlotReference> resolveSources(CyanMacroContext context)
    {
        return switch (mode)
        {
            case 0 -> resolveItemSources(context);
            // Always addresses the player inventory, whatever from.scope() is. No selected slot
            // gives an empty list, which resolveFailure reports as a failure.
            case 2 -> context.selectedHotbarSlot()
                    .isPresent() ? List.of(new CyanSlotReference(CyanInventoryScope.PLAYER, context.selectedHotbarSlot()
                    .getAsInt())) : List.of();
            case 1 -> resolveSlotSources(context);
            default -> resolveSlotSources(context);
        };
    }

    /**
     * Lists non-empty slots holding one of the ids in ascending order. When the mode is not NONE
     * and slots are listed, only those slots are kept. ALL keeps every match, and any other mode
     * keeps only the first. For example, stone at 3, 7 and 9 with slots [7, 9] and ANY gives [7].
     */
    private List<CyanSlotReference> resolveItemSources(CyanMacroContext context)
    {
        Optional<CyanMutableInventory> source = context.inventory(from.scope());
        if (source.isEmpty())
            return List.of();
        List<Integer> matchingSlots = findItemSlots(source.get(), itemIds);
        if (sourceSlotMode != CyanSlotSelectionMode.NONE && !sourceSlots.isEmpty())
            matchingSlots = matchingSlots.stream().filter(sourceSlots::contains).toList();
        return slotsForMode(from.scope(), matchingSlots, sourceSlotMode == CyanSlotSelectionMode.ALL ? CyanSlotSelectionMode.ALL : CyanSlotSelectionMode.ANY);
    }

    /**
     * With no listed slots, takes the first non-empty slot of the inventory. ALL uses every listed
     * slot as given, with no range or emptiness check here. ANY takes the first listed slot that
     * is in range and non-empty; for example, [2, 5] with slot 2 empty gives [5].
     */
    private List<CyanSlotReference> resolveSlotSources(CyanMacroContext context)
    {
        Optional<CyanMutableInventory> source = context.inventory(from.scope());
        if (source.isEmpty())
            return List.of();
        CyanSlotSelectionMode effectiveMode = effectiveSourceMode();
        if (effectiveMode == CyanSlotSelectionMode.NONE)
            return findFirstNonEmptySlot(source.get())
                    .map(slot -> List.of(new CyanSlotReference(from.scope(), slot))).orElseGet(List::of);

        List<Integer> candidates = effectiveMode == CyanSlotSelectionMode.ALL ? sourceSlots : sourceSlots.stream()
                .filter(slot -> slot >= 0 && slot < source.get().size())
                .filter(slot -> {
                    CyanItemStack stack = source.get().stackAt(slot);
                    return stack != null && !stack.isEmpty();
                })
                .findFirst().stream().toList();
        return slotsForMode(from.scope(), candidates, CyanSlotSelectionMode.ALL);
    }

    /**
     * An empty slot list overrides the configured mode, so ALL with no slots behaves like NONE.
     */
    private CyanSlotSelectionMode effectiveSourceMode()
    {
        return sourceSlots.isEmpty() ? CyanSlotSelectionMode.NONE : sourceSlotMode;
    }

    private CyanMacroResult resolveFailure(CyanMacroContext context)
    {
        // Mode 2 only gets here when no hotbar slot was selected; an unknown mode can only fail on
        // the inventory.
        if (mode == 2)
            return CyanMacroResult.failure("No selected hotbar slot");
        // A missing inventory is a failure and stops the macro. An inventory with nothing to drop
        // is only skipped, so the macro continues.
        if (context.inventory(from.scope()).isEmpty())
            return CyanMacroResult.failure(from.scope() == CyanInventoryScope.CONTAINER ? "Open a container first" : "No player inventory");
        return CyanMacroResult.skipped(mode == 0 && !itemIds.isEmpty() ? "Matching item not found" : "No source item found");
    }

    /**
     * An empty id list matches every non-empty stack; null and empty stacks never match.
     */
    private static List<Integer> findItemSlots(CyanMutableInventory inventory, List<String> targetItemIds)
    {
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < inventory.size(); i++)
        {
            CyanItemStack stack = inventory.stackAt(i);
            if (stack == null || stack.isEmpty())
                continue;
            if (targetItemIds.isEmpty() || targetItemIds.contains(stack.itemId()))
                slots.add(i);
        }
        return slots;
    }

    private static Optional<Integer> findFirstNonEmptySlot(CyanMutableInventory inventory)
    {
        for (int i = 0; i < inventory.size(); i++)
        {
            CyanItemStack stack = inventory.stackAt(i);
            if (stack != null && !stack.isEmpty())
                return Optional.of(i);
        }
        return Optional.empty();
    }

    private static List<CyanSlotReference> slotsForMode(CyanInventoryScope scope, List<Integer> slots, CyanSlotSelectionMode mode)
    {
        if (slots.isEmpty())
            return List.of();
        List<Integer> selected = mode == CyanSlotSelectionMode.ALL ? slots : List.of(slots.get(0));
        return selected.stream().map(slot -> new CyanSlotReference(scope, slot)).toList();
    }

    /**
     * Keeps order, and the first copy of a duplicate wins: [" a", "a", null, ""] becomes ["a"].
     */
    private static List<String> normalizeItemIds(List<String> itemIds)
    {
        if (itemIds == null)
            return List.of();
        return itemIds.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .distinct()
                .toList();
    }

    /**
     * Only the lower bound is checked, since the inventory size is unknown until perform.
     */
    private static List<Integer> normalizeSlots(List<Integer> slots)
    {
        if (slots == null)
            return List.of();
        return slots.stream()
                .filter(Objects::nonNull)
                .filter(slot -> slot >= 0)
                .distinct()
                .toList();
    }

    private static List<Integer> slotList(int slot)
    {
        return slot < 0 ? List.of() : List.of(slot);
    }
}

/*
 * Moves or swaps item stacks between slots of the player inventory and an open container,
 * resolving the slots again from a CyanMacroContext on each call. Every constructor funnels into
 * the canonical one, which trims and de-duplicates item ids and slot lists, derives a container
 * type id for each side and defaults null selection modes to ANY. perform first resolves source
 * slots by mode (item match, slot list or selected hotbar slot). For each source it then resolves
 * the target slots that can accept the stack and hands each step to CyanMoveStackAction or
 * CyanSwapStackAction. Selection modes decide whether only the first candidate or all candidates
 * are used, and whether a failure ends the run at once or is only remembered.
 */
package dev.brinonix.cyancore.keybind.macro;

import dev.brinonix.cyancore.mc.inventory.CyanItemStack;
import dev.brinonix.cyancore.mc.inventory.CyanMutableInventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Moves items from a source slot selection to a target slot selection.
 *
 * <p>Item ids, slot lists and selection modes are normalized at construction.
 * Every execution re-resolves slots against the current inventories.</p>
 */
public record CyanTransferAction(
        int mode,
        List<String> itemIds,
        CyanSlotReference from,
        CyanSlotReference to,
        String containerTypeId,
        String fromContainerTypeId,
        String toContainerTypeId,
        List<Integer> sourceSlots,
        CyanSlotSelectionMode sourceSlotMode,
        List<Integer> targetSlots,
        CyanSlotSelectionMode targetSlotMode,
        boolean swapItems
) implements CyanMacroAction {
    /**
     * Wraps one item id into list form; a null or blank id gives an empty list, which item
     * matching treats as "any non-empty stack".
     */
    public CyanTransferAction(int mode, String itemId, CyanSlotReference from, CyanSlotReference to, String containerTypeId) {
        this(mode, itemId == null || itemId.isBlank() ? List.of() : List.of(itemId), from, to, containerTypeId);
    }

    /**
     * Builds slot selections from the references' indexes, and source slots only in mode 1. A
     * negative index gives an empty list and NONE, which later means scanning for a usable slot.
     * Example: mode 1, from index 5, to index -1 gives sourceSlots [5] with ANY and targetSlots []
     * with NONE. Swapping is off.
     */
    public CyanTransferAction(int mode, List<String> itemIds, CyanSlotReference from, CyanSlotReference to, String containerTypeId) {
        this(mode, itemIds, from, to, containerTypeId,
                containerTypeIdForScope(from.scope(), containerTypeId),
                containerTypeIdForScope(to.scope(), containerTypeId),
                mode == 1 ? slotList(from.index()) : List.of(),
                mode == 1 && from.index() >= 0 ? CyanSlotSelectionMode.ANY : CyanSlotSelectionMode.NONE,
                slotList(to.index()),
                to.index() < 0 ? CyanSlotSelectionMode.NONE : CyanSlotSelectionMode.ANY,
                false);
    }

    public CyanTransferAction(
            int mode,
            List<String> itemIds,
            CyanSlotReference from,
            CyanSlotReference to,
            String containerTypeId,
            List<Integer> sourceSlots,
            CyanSlotSelectionMode sourceSlotMode,
            List<Integer> targetSlots,
            CyanSlotSelectionMode targetSlotMode
    ) {
        this(mode, itemIds, from, to, containerTypeId, sourceSlots, sourceSlotMode, targetSlots, targetSlotMode, false);
    }

    /**
     * Container type ids come from each reference's scope: player scope gives "player_inventory",
     * container scope takes the shared id, or "" when that is blank.
     */
    public CyanTransferAction(
            int mode,
            List<String> itemIds,
            CyanSlotReference from,
            CyanSlotReference to,
            String containerTypeId,
            List<Integer> sourceSlots,
            CyanSlotSelectionMode sourceSlotMode,
            List<Integer> targetSlots,
            CyanSlotSelectionMode targetSlotMode,
            boolean swapItems
    ) {
        this(mode, itemIds, from, to, containerTypeId,
                containerTypeIdForScope(from.scope(), containerTypeId),
                containerTypeIdForScope(to.scope(), containerTypeId),
                sourceSlots,
                sourceSlotMode,
                targetSlots,
                targetSlotMode,
                swapItems);
    }

    /**
     * Explicit per-side container type ids; blank ones are filled by scope in the canonical
     * constructor.
     */
    public CyanTransferAction(
            int mode,
            List<String> itemIds,
            CyanSlotReference from,
            CyanSlotReference to,
            String containerTypeId,
            String fromContainerTypeId,
            String toContainerTypeId,
            List<Integer> sourceSlots,
            CyanSlotSelectionMode sourceSlotMode,
            List<Integer> targetSlots,
            CyanSlotSelectionMode targetSlotMode
    ) {
        this(mode, itemIds, from, to, containerTypeId, fromContainerTypeId, toContainerTypeId,
                sourceSlots, sourceSlotMode, targetSlots, targetSlotMode, false);
    }

    /**
     * Canonical constructor, reached by every other constructor; the references must be non-null
     * because their scopes are read next.
     */
    public CyanTransferAction {
        itemIds = normalizeItemIds(itemIds);
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        // Explicit side ids win after trimming; blank ones fall back by scope to the shared id,
        // which at this point is still the raw parameter.
        fromContainerTypeId = normalizeContainerTypeId(fromContainerTypeId, from.scope(), containerTypeId);
        toContainerTypeId = normalizeContainerTypeId(toContainerTypeId, to.scope(), containerTypeId);
        // A blank shared id is taken from the container side, preferring the target; when neither
        // side is a container, the target's id is used.
        if (containerTypeId == null || containerTypeId.isBlank()) {
            containerTypeId = to.scope() == CyanInventoryScope.CONTAINER ? toContainerTypeId
                    : from.scope() == CyanInventoryScope.CONTAINER ? fromContainerTypeId : toContainerTypeId;
        }
        // Slot lists drop nulls, negatives and duplicates but keep first-seen order. Stream.toList
        // makes them unmodifiable. An empty list later overrides any mode to NONE.
        sourceSlots = normalizeSlots(sourceSlots);
        sourceSlotMode = sourceSlotMode == null ? CyanSlotSelectionMode.ANY : sourceSlotMode;
        targetSlots = normalizeSlots(targetSlots);
        targetSlotMode = targetSlotMode == null ? CyanSlotSelectionMode.ANY : targetSlotMode;
    }

    @Override
    public CyanMacroResult perform(CyanMacroContext context) {
        Objects.requireNonNull(context, "context");
        // Sources are resolved once, up front; targets are resolved again for each source inside
        // transferSource, because earlier transfers change the inventories.
        List<CyanSlotReference> sources = resolveSources(context);
        if (sources.isEmpty()) {
            return resolveSourceFailure(context);
        }

        int changed = 0;
        CyanMacroResult firstProblem = null;
        // A source counts only when its transfer changed something. The first result that is not a
        // success is kept; outside source ALL mode it is returned at once, so later sources are
        // not tried.
        for (CyanSlotReference source : sources) {
            CyanMacroResult result = transferSource(context, source);
            if (result.success()) {
                if (result.changed()) {
                    changed++;
                }
                continue;
            }
            if (firstProblem == null) {
                firstProblem = result;
                if (sourceSlotMode != CyanSlotSelectionMode.ALL) {
                    return result;
                }
            }
        }

        // Any changed source makes the run a success even if others failed; for example, with
        // three sources of which two changed and one failed, the message reports 2 source slots.
        if (changed > 0) {
            return CyanMacroResult.success("Transferred item(s) from " + changed + " source slot(s)");
        }
        if (firstProblem != null) {
            return firstProblem;
        }
        // Reached when every source succeeded without changing anything.
        return CyanMacroResult.skipped("No matching source item found");
    }

    /**
     * Single-id view of itemIds: the first id, or "" when the list is empty.
     */
    public String itemId() {
        return itemIds.isEmpty() ? "" : itemIds.get(0);
    }

    private CyanMacroResult transferSource(CyanMacroContext context, CyanSlotReference source) {
        // The stack is read live, since an earlier source in the same run may already have emptied
        // this slot.
        if (sourceStack(context, source).isEmpty()) {
            return CyanMacroResult.skipped("Source slot is empty");
        }

        List<CyanSlotReference> targets = resolveTargets(context, source);
        if (targets.isEmpty()) {
            return resolveTargetFailure(context, source);
        }

        int changed = 0;
        CyanMacroResult firstProblem = null;
        for (CyanSlotReference target : targets) {
            // Checked again before each target, because in ALL target mode an earlier move may
            // have emptied the source; an empty source ends the loop.
            if (sourceStack(context, source).isEmpty()) {
                break;
            }

            // Decided per target against the live stacks, so a slot that held a different item
            // when the targets were resolved may now take a plain move.
            boolean swap = shouldSwap(context, source, target);
            CyanMacroResult result = swap
                    ? new CyanSwapStackAction(source, target).perform(context)
                    : new CyanMoveStackAction(source, target).perform(context);
            if (result.success()) {
                if (result.changed()) {
                    changed++;
                }
                // Outside ALL target mode, one successful transfer finishes this source. ALL keeps
                // going so the stack can spread over several target slots, until a swap leaves the
                // source holding the target's item.
                if (effectiveTargetMode() != CyanSlotSelectionMode.ALL) {
                    return result;
                }
                if (swap) {
                    break;
                }
                continue;
            }
            // A failed target does not stop the loop; the first failure is returned only if no
            // target changed anything.
            if (firstProblem == null) {
                firstProblem = result;
            }
        }

        if (changed > 0) {
            return CyanMacroResult.success("Transferred item(s)");
        }
        return firstProblem == null
                ? CyanMacroResult.skipped("No target slot can accept item")
                : firstProblem;
    }

    /**
     * Mode 0 matches by item id, mode 2 uses the selected hotbar slot of the player inventory, and
     * any other value selects by slot list.
     */
    private List<CyanSlotReference> resolveSources(CyanMacroContext context) {
        return switch (mode) {
            case 0 -> resolveItemSources(context);
            case 2 -> context.selectedHotbarSlot().isPresent()
                    ? List.of(new CyanSlotReference(CyanInventoryScope.PLAYER, context.selectedHotbarSlot().getAsInt()))
                    : List.of();
            default -> resolveSlotSources(context);
        };
    }

    /**
     * Scans the whole source inventory, then restricts matches to the slot list when one is given
     * and the mode is not NONE, keeping inventory order rather than list order. Only ALL returns
     * every match. Example: matches [2, 7, 9] with sourceSlots [9, 7] in ANY mode filter to [7, 9]
     * and yield slot 7.
     */
    private List<CyanSlotReference> resolveItemSources(CyanMacroContext context) {
        Optional<CyanMutableInventory> source = context.inventory(from.scope());
        if (source.isEmpty()) {
            return List.of();
        }

        List<Integer> matchingSlots = findItemSlots(source.get(), itemIds);
        if (sourceSlotMode != CyanSlotSelectionMode.NONE && !sourceSlots.isEmpty()) {
            matchingSlots = matchingSlots.stream()
                    .filter(sourceSlots::contains)
                    .toList();
        }

        return slotsForMode(from.scope(), matchingSlots,
                sourceSlotMode == CyanSlotSelectionMode.ALL ? CyanSlotSelectionMode.ALL : CyanSlotSelectionMode.ANY);
    }

    /**
     * With no slot list, the first non-empty slot of the whole inventory is used. ANY takes the
     * first listed slot that exists and holds an item, in list order; for example [4, 1] with slot
     * 4 empty gives slot 1. ALL returns every listed slot unchecked; empty or out-of-range ones
     * are then skipped by transferSource's empty-source check.
     */
    private List<CyanSlotReference> resolveSlotSources(CyanMacroContext context) {
        Optional<CyanMutableInventory> source = context.inventory(from.scope());
        if (source.isEmpty()) {
            return List.of();
        }

        CyanSlotSelectionMode effectiveMode = effectiveSourceMode();
        if (effectiveMode == CyanSlotSelectionMode.NONE) {
            return findFirstNonEmptySlot(source.get())
                    .map(slot -> List.of(new CyanSlotReference(from.scope(), slot)))
                    .orElseGet(List::of);
        }

        List<Integer> candidates = effectiveMode == CyanSlotSelectionMode.ALL
                ? sourceSlots
                : sourceSlots.stream()
                .filter(slot -> slotExists(source.get(), slot) && !normalize(source.get().stackAt(slot)).isEmpty())
                .findFirst()
                .stream()
                .toList();
        return slotsForMode(from.scope(), candidates, CyanSlotSelectionMode.ALL);
    }

    /**
     * Without a target list, every slot of the target inventory is a candidate. Candidates are
     * narrowed to slots that can take the source stack, and outside ALL mode only the first one is
     * kept.
     */
    private List<CyanSlotReference> resolveTargets(CyanMacroContext context, CyanSlotReference source) {
        Optional<CyanMutableInventory> target = context.inventory(to.scope());
        if (target.isEmpty()) {
            return List.of();
        }

        CyanItemStack sourceStack = sourceStack(context, source);
        if (sourceStack.isEmpty()) {
            return List.of();
        }

        CyanSlotSelectionMode effectiveMode = effectiveTargetMode();
        List<Integer> candidates = effectiveMode == CyanSlotSelectionMode.NONE
                ? range(target.get().size())
                : targetSlots;
        List<Integer> acceptingSlots = acceptingTargetSlots(target.get(), source, sourceStack, candidates, effectiveMode);
        return slotsForMode(to.scope(), acceptingSlots, effectiveMode);
    }

    /**
     * An empty slot list always yields NONE, whatever mode was configured; effectiveTargetMode
     * below does the same for targets.
     */
    private CyanSlotSelectionMode effectiveSourceMode() {
        return sourceSlots.isEmpty() ? CyanSlotSelectionMode.NONE : sourceSlotMode;
    }

    private CyanSlotSelectionMode effectiveTargetMode() {
        return targetSlots.isEmpty() ? CyanSlotSelectionMode.NONE : targetSlotMode;
    }

    private CyanMacroResult resolveSourceFailure(CyanMacroContext context) {
        // Only mode 2 falls into this branch; every other mode is handled below.
        if (mode == 2) {
            return CyanMacroResult.failure("No selected hotbar slot");
        }
        // A missing inventory is reported as a failure, while a present inventory with nothing
        // usable is only a skip.
        if (context.inventory(from.scope()).isEmpty()) {
            return CyanMacroResult.failure(from.scope() == CyanInventoryScope.CONTAINER
                    ? "Open a container first"
                    : "No player inventory");
        }
        return CyanMacroResult.skipped(mode == 0 && !itemIds.isEmpty()
                ? "Matching item not found"
                : "No source item found");
    }

    /**
     * Checks the possible causes in order: source inventory, slot range, empty source, then target
     * inventory. Only when all of these pass is the cause reported as no accepting slot.
     */
    private CyanMacroResult resolveTargetFailure(CyanMacroContext context, CyanSlotReference actualFrom) {
        Optional<CyanMutableInventory> sourceInventory = context.inventory(actualFrom.scope());
        if (sourceInventory.isEmpty()) {
            return CyanMacroResult.failure("Missing source inventory: " + actualFrom.scope());
        }
        if (!slotExists(sourceInventory.get(), actualFrom.index())) {
            return CyanMacroResult.failure("Source slot is out of range: " + actualFrom.index());
        }
        if (normalize(sourceInventory.get().stackAt(actualFrom.index())).isEmpty()) {
            return CyanMacroResult.skipped("Source slot is empty");
        }
        if (context.inventory(to.scope()).isEmpty()) {
            return CyanMacroResult.failure(to.scope() == CyanInventoryScope.CONTAINER
                    ? "Open a container first"
                    : "Missing target inventory: " + to.scope());
        }
        return CyanMacroResult.failure("No target slot can accept item");
    }

    /**
     * A missing inventory, an out-of-range index and a null stack all read as an empty stack, so
     * callers handle them alike.
     */
    private CyanItemStack sourceStack(CyanMacroContext context, CyanSlotReference source) {
        Optional<CyanMutableInventory> inventory = context.inventory(source.scope());
        if (inventory.isEmpty() || !slotExists(inventory.get(), source.index())) {
            return CyanItemStack.empty();
        }
        return normalize(inventory.get().stackAt(source.index()));
    }

    /**
     * An empty id list matches every non-empty stack; slots come back in ascending inventory
     * order.
     */
    private static List<Integer> findItemSlots(CyanMutableInventory inventory, List<String> targetItemIds) {
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < inventory.size(); i++) {
            CyanItemStack stack = inventory.stackAt(i);
            if (stack != null && !stack.isEmpty() && (targetItemIds.isEmpty() || targetItemIds.contains(stack.itemId()))) {
                slots.add(i);
            }
        }
        return slots;
    }

    private static Optional<Integer> findFirstNonEmptySlot(CyanMutableInventory inventory) {
        for (int i = 0; i < inventory.size(); i++) {
            if (!normalize(inventory.stackAt(i)).isEmpty()) {
                return Optional.of(i);
            }
        }
        return Optional.empty();
    }

    /**
     * ALL keeps the whole list; every other mode keeps only its first element. An empty list gives
     * an empty result.
     */
    private static List<CyanSlotReference> slotsForMode(
            CyanInventoryScope scope,
            List<Integer> slots,
            CyanSlotSelectionMode mode
    ) {
        if (slots.isEmpty()) {
            return List.of();
        }
        List<Integer> selected = mode == CyanSlotSelectionMode.ALL ? slots : List.of(slots.get(0));
        return selected.stream()
                .map(slot -> new CyanSlotReference(scope, slot))
                .toList();
    }

    private static List<Integer> range(int size) {
        List<Integer> slots = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            slots.add(i);
        }
        return slots;
    }

    /**
     * Null and blank ids are dropped, and the rest are trimmed and de-duplicated in order; for
     * example [" a ", "a", null, ""] becomes ["a"].
     */
    private static List<String> normalizeItemIds(List<String> itemIds) {
        if (itemIds == null) {
            return List.of();
        }
        return itemIds.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .distinct()
                .toList();
    }

    private static List<Integer> normalizeSlots(List<Integer> slots) {
        if (slots == null) {
            return List.of();
        }
        return slots.stream()
                .filter(Objects::nonNull)
                .filter(slot -> slot >= 0)
                .distinct()
                .toList();
    }

    private static List<Integer> slotList(int slot) {
        return slot < 0 ? List.of() : List.of(slot);
    }

    /**
     * Player scope ignores the given id entirely.
     */
    private static String containerTypeIdForScope(CyanInventoryScope scope, String containerTypeId) {
        return scope == CyanInventoryScope.PLAYER ? "player_inventory" : defaulted(containerTypeId, "");
    }

    private static String normalizeContainerTypeId(String value, CyanInventoryScope scope, String fallback) {
        if (value != null && !value.isBlank()) {
            return value.trim();
        }
        return containerTypeIdForScope(scope, fallback);
    }

    private static String defaulted(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static boolean slotExists(CyanMutableInventory inventory, int slot) {
        return slot >= 0 && slot < inventory.size();
    }

    private static CyanItemStack normalize(CyanItemStack stack) {
        return stack == null ? CyanItemStack.empty() : stack;
    }

    /**
     * The target accepts when it is empty, or when it stacks exactly with the source and is below
     * its max count; a full matching stack is rejected.
     */
    private static boolean canAccept(CyanItemStack sourceStack, CyanItemStack targetStack) {
        return targetStack.isEmpty()
                || targetStack.isExactStackableMatch(sourceStack) && targetStack.count() < targetStack.maxCount();
    }

    /**
     * Collects candidate target slots in two lists: plain moves first, then swap targets.
     */
    private List<Integer> acceptingTargetSlots(
            CyanMutableInventory targetInventory,
            CyanSlotReference source,
            CyanItemStack sourceStack,
            List<Integer> candidates,
            CyanSlotSelectionMode effectiveMode
    ) {
        List<Integer> normalAcceptingSlots = new ArrayList<>();
        List<Integer> swapAcceptingSlots = new ArrayList<>();
        for (Integer slot : candidates) {
            // Invalid slots and the source slot itself (same scope and index) are skipped, so a
            // stack is never moved onto itself.
            if (slot == null || !slotExists(targetInventory, slot)) {
                continue;
            }
            if (source.scope() == to.scope() && source.index() == slot) {
                continue;
            }
            CyanItemStack targetStack = normalize(targetInventory.stackAt(slot));
            if (canAccept(sourceStack, targetStack)) {
                normalAcceptingSlots.add(slot);
            } else if (swapItems && !targetStack.isEmpty()) {
                swapAcceptingSlots.add(slot);
            }
        }
        // Swap candidates are added after the plain ones only in ALL mode or when no plain slot
        // exists, so first-only selection prefers a plain move. Example: candidates [0, 1] with
        // slot 0 holding another item in ANY mode: if slot 1 is empty the result is [1]; if slot 1
        // also holds another item it is [0, 1], and slot 0 is swapped.
        if (swapItems && (effectiveMode == CyanSlotSelectionMode.ALL || normalAcceptingSlots.isEmpty())) {
            List<Integer> acceptingSlots = new ArrayList<>(normalAcceptingSlots);
            acceptingSlots.addAll(swapAcceptingSlots);
            return acceptingSlots;
        }
        return normalAcceptingSlots;
    }

    /**
     * Swaps only when both stacks are non-empty and the target cannot take the source; an empty
     * target always gets a plain move.
     */
    private boolean shouldSwap(CyanMacroContext context, CyanSlotReference source, CyanSlotReference target) {
        if (!swapItems) {
            return false;
        }
        CyanItemStack sourceStack = sourceStack(context, source);
        CyanItemStack targetStack = targetStack(context, target);
        return !sourceStack.isEmpty()
                && !targetStack.isEmpty()
                && !canAccept(sourceStack, targetStack);
    }

    /**
     * Same lookup as sourceStack: a missing inventory, a bad index or a null stack all read as
     * empty.
     */
    private CyanItemStack targetStack(CyanMacroContext context, CyanSlotReference target) {
        Optional<CyanMutableInventory> inventory = context.inventory(target.scope());
        if (inventory.isEmpty() || !slotExists(inventory.get(), target.index())) {
            return CyanItemStack.empty();
        }
        return normalize(inventory.get().stackAt(target.index()));
    }
}

/*
 * Runs macro actions against in-memory inventories and stub client operations, checking each
 * result through a one-character prefix and each inventory through a compact text form. The move,
 * swap and transfer cases change the inventories themselves. Drops, chat, commands and player
 * actions go only through the stubbed operations, so the inventories stay as they were.
 */
package dev.brinonix.cyancore.keybind.macro;

import dev.brinonix.cyancore.mc.inventory.CyanInMemoryInventory;
import dev.brinonix.cyancore.mc.inventory.CyanItemStack;
import dev.brinonix.cyancore.mc.inventory.CyanMutableInventory;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static dev.brinonix.cyancore.keybind.macro.CyanSlotSelectionMode.ALL;
import static dev.brinonix.cyancore.keybind.macro.CyanSlotSelectionMode.ANY;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CyanMacroExecutionTest {
    /**
     * Swords get 1 as the third argument and everything else gets 64; the full-stack cases below
     * rely on stone and dirt stopping at 64.
     */
    private static CyanItemStack stack(String id, int count) {
        return new CyanItemStack("minecraft:" + id, count, id.equals("sword") ? 1 : 64, Map.of());
    }

    /**
     * The inventory has exactly as many slots as arguments, and a null argument leaves that slot
     * empty.
     */
    private static CyanInMemoryInventory inventory(CyanItemStack... stacks) {
        CyanInMemoryInventory inventory = new CyanInMemoryInventory(stacks.length);
        for (int slot = 0; slot < stacks.length; slot++) inventory.setStack(slot, stacks[slot]);
        return inventory;
    }

    /**
     * Cuts the 10-character "minecraft:" prefix, so a slot reads like "stone64" and an empty one
     * reads "-".
     */
    private static String contents(CyanMutableInventory inventory) {
        return inventory.snapshot().stream()
                .map(slot -> slot.stack().isEmpty() ? "-" : slot.stack().itemId().substring(10) + slot.stack().count())
                .collect(Collectors.joining(" "));
    }

    private static CyanSlotReference player(int index) {
        return new CyanSlotReference(CyanInventoryScope.PLAYER, index);
    }

    private static CyanSlotReference container(int index) {
        return new CyanSlotReference(CyanInventoryScope.CONTAINER, index);
    }

    /** Outcome as "+message" (changed), "=message" (skipped) or "!message" (failed). */
    private static String outcome(CyanMacroAction action, CyanMacroContext context) {
        CyanMacroResult result = action.perform(context);
        return (result.changed() ? "+" : result.success() ? "=" : "!") + result.message();
    }

    @Test
    void moveAndSwapWorkOnTheInventoriesDirectly() {
        CyanInMemoryInventory bag = inventory(stack("stone", 64), null, stack("stone", 60), stack("dirt", 5));
        CyanMacroContext context = CyanMacroContext.of(bag, null);

        // Ten of slot 0's 64 go into the empty slot 1, leaving 54.
        assertEquals("+Moved 10 item(s)", outcome(new CyanMoveStackAction(player(0), player(1), 10), context));
        // With no count given, the move tops slot 2 up from 60 to 64, so only 4 leave slot 0 (54
        // to 50).
        assertEquals("+Merged 4 item(s)", outcome(new CyanMoveStackAction(player(0), player(2)), context));
        assertEquals("stone50 stone10 stone64 dirt5", contents(bag));
        assertEquals("!Target stack is full", outcome(new CyanMoveStackAction(player(0), player(2)), context));
        assertEquals("!Target slot contains a different item", outcome(new CyanMoveStackAction(player(0), player(3)), context));
        assertEquals("=Source and target slots are the same", outcome(new CyanMoveStackAction(player(0), player(0)), context));
        assertEquals("!Target slot is out of range: 9", outcome(new CyanMoveStackAction(player(1), player(9)), context));
        assertEquals("!Missing target inventory: CONTAINER", outcome(new CyanMoveStackAction(player(0), container(0)), context));
        assertEquals("!Missing source inventory: CONTAINER", outcome(new CyanSwapStackAction(container(0), player(0)), context));

        assertEquals("+Swapped item(s)", outcome(new CyanSwapStackAction(player(0), player(3)), context));
        // Swapping two stacks of the same item merges them instead: stone10 onto stone50 gives 60
        // and empties slot 1.
        assertEquals("+Merged 10 item(s)", outcome(new CyanSwapStackAction(player(1), player(3)), context));
        assertEquals("dirt5 - stone64 stone60", contents(bag));
        // A same-item swap into a full stack fails rather than exchanging the stacks.
        assertEquals("!Target stack is full", outcome(new CyanSwapStackAction(player(3), player(2)), context));
        assertEquals("=Source slot is empty", outcome(new CyanSwapStackAction(player(1), player(0)), context));

        // Only moveStack is supplied, so moves go to the client even for the same slot, swaps fail
        // for lack of client support, and the bag stays as it was.
        CyanMacroContext client = context.withInventoryOperations((ignored, from, to, max) -> CyanMacroResult.success("client move"));
        assertEquals("+client move", outcome(new CyanMoveStackAction(player(0), player(0)), client));
        assertEquals("!Swapping items requires a Minecraft client", outcome(new CyanSwapStackAction(player(0), player(3)), client));
        assertEquals("dirt5 - stone64 stone60", contents(bag));
    }

    @Test
    void transferPicksSourcesAndTargetsByModeAndSelection() {
        CyanInMemoryInventory bag = inventory(stack("stone", 64), stack("dirt", 5), stack("sword", 1), null);
        CyanInMemoryInventory chest = inventory(stack("stone", 60), null, stack("dirt", 64), null);
        CyanMacroContext context = CyanMacroContext.of(bag, chest);

        // Mode 0 with an item id: dirt5 passes over the full dirt64 and lands in the first empty
        // chest slot, 1.
        CyanTransferAction dirt = new CyanTransferAction(0, "minecraft:dirt", player(0), container(-1), "single_chest");
        assertEquals("+Transferred item(s) from 1 source slot(s)", outcome(dirt, context));
        assertEquals("stone60 dirt5 dirt64 -", contents(chest));
        assertEquals("=Matching item not found", outcome(dirt, context));

        // Mode 1 from source slot 0 into target slots 0 and 3 with ALL: 4 stone fill chest slot 0
        // to 64 and the other 60 go to slot 3.
        CyanTransferAction spread = new CyanTransferAction(1, List.of(), player(0), container(-1), "single_chest",
                List.of(0), ANY, List.of(0, 3), ALL);
        assertEquals("+Transferred item(s) from 1 source slot(s)", outcome(spread, context));
        assertEquals("stone64 dirt5 dirt64 stone60", contents(chest));
        assertEquals("- - sword1 -", contents(bag));

        // Mode 2 takes the selected hotbar slot as its source instead of the reference's index,
        // and the final true makes the stacks trade places.
        CyanTransferAction swapHeld = new CyanTransferAction(2, List.of(), player(0), container(1), "single_chest",
                List.of(), ANY, List.of(1), ANY, true);
        assertEquals("!No selected hotbar slot", outcome(swapHeld, context));
        // With hotbar slot 2 selected, sword1 and dirt5 trade places between bag slot 2 and chest
        // slot 1.
        assertEquals("+Transferred item(s) from 1 source slot(s)", outcome(swapHeld, context.withSelectedHotbarSlot(2)));
        assertEquals("- - dirt5 -", contents(bag));
        assertEquals("stone64 sword1 dirt64 stone60", contents(chest));

        // Stone from chest slot 0 cannot go onto the dirt in bag slot 2.
        CyanTransferAction toDirtSlot = new CyanTransferAction(1, List.of(), container(0), player(2), "single_chest");
        assertEquals("!No target slot can accept item", outcome(toDirtSlot, context));
        assertEquals("!Open a container first", outcome(toDirtSlot, CyanMacroContext.of(bag, null)));
        // An empty context has no player inventory for the dirt action to take from.
        assertEquals("!No player inventory", outcome(dirt, CyanMacroContext.empty()));

        // Every match in item mode: a stack that fits nowhere does not stop the next one.
        CyanInMemoryInventory dirtChest = inventory(stack("dirt", 10));
        // Stone64 fits nowhere in the one-slot chest holding dirt10, then dirt5 merges into it,
        // and one source slot is counted.
        assertEquals("+Transferred item(s) from 1 source slot(s)", outcome(new CyanTransferAction(0, List.of(), player(0), container(-1),
                "single_chest", List.of(), ALL, List.of(), ANY), CyanMacroContext.of(inventory(stack("stone", 64), stack("dirt", 5)), dirtChest)));
        assertEquals("dirt15", contents(dirtChest));
        // Swapping into every target stops once the source holds the swapped-out item.
        CyanInMemoryInventory hand = inventory(stack("stone", 64));
        CyanInMemoryInventory full = inventory(stack("dirt", 5), stack("sword", 1));
        // Stone64 trades with dirt5 in slot 0; the hand then holds dirt, so the sword in target
        // slot 1 is left in place.
        assertEquals("+Transferred item(s) from 1 source slot(s)", outcome(new CyanTransferAction(1, List.of(), player(0), container(-1),
                "single_chest", List.of(0), ANY, List.of(0, 1), ALL, true), CyanMacroContext.of(hand, full)));
        assertEquals("dirt5 | stone64 sword1", contents(hand) + " | " + contents(full));
    }

    @Test
    void dropGoesThroughTheClientAndFollowsTheSelectionMode() {
        // Each stack holds one item, and the stub never edits the bag, so every call below sees
        // the same stacks.
        CyanInMemoryInventory bag = inventory(stack("stone", 1), stack("dirt", 1), stack("stone", 1), null);
        List<String> dropped = new ArrayList<>();
        CyanMacroContext context = CyanMacroContext.of(bag, null).withInventoryOperations(new CyanMacroInventoryOperations() {
            @Override
            public CyanMacroResult moveStack(CyanMacroContext ignored, CyanSlotReference from, CyanSlotReference to, int max) {
                return CyanMacroResult.failure("unused");
            }

            @Override
            public CyanMacroResult dropStack(CyanMacroContext ignored, CyanSlotReference from) {
                dropped.add(from.scope() + ":" + from.index());
                return from.index() == 1 ? CyanMacroResult.failure("stuck") : CyanMacroResult.success("dropped");
            }
        });

        // Mode 0 with a stone filter and ALL drops slots 0 and 2.
        assertEquals("+Dropped item(s) from 2 slot(s)", outcome(new CyanDropAction(0, List.of("minecraft:stone"), player(0), List.of(), ALL), context));
        // Under ALL a failing slot does not stop the rest: slot 1 sticks, slot 2 drops, and only
        // the success is counted.
        assertEquals("+Dropped item(s) from 1 slot(s)", outcome(new CyanDropAction(1, List.of(), player(0), List.of(1, 2), ALL), context));
        // Under ANY the empty slot 3 is passed over without a call, and the first call's failure,
        // slot 1's, becomes the result.
        assertEquals("!stuck", outcome(new CyanDropAction(1, List.of(), player(0), List.of(3, 1, 2), ANY), context));
        // Index -1 in mode 1 leads to one drop, from slot 0.
        assertEquals("+Dropped item(s) from 1 slot(s)", outcome(new CyanDropAction(1, "", player(-1)), context));
        // Mode 2 drops from the selected hotbar slot, 3, not from the reference's slot 0.
        assertEquals("+Dropped item(s) from 1 slot(s)", outcome(new CyanDropAction(2, "", player(0)), context.withSelectedHotbarSlot(3)));
        assertEquals(List.of("PLAYER:0", "PLAYER:2", "PLAYER:1", "PLAYER:2", "PLAYER:1", "PLAYER:0", "PLAYER:3"), dropped);
        // Mode 0 with no filter and ALL tries every filled slot, 0, 1 and 2; slot 1 sticks, which
        // leaves 2.
        assertEquals("+Dropped item(s) from 2 slot(s)", outcome(new CyanDropAction(0, List.of(), player(0), List.of(), ALL), context));

        assertEquals("!No selected hotbar slot", outcome(new CyanDropAction(2, "", player(0)), context));
        assertEquals("!Dropping items requires a Minecraft client", outcome(new CyanDropAction(0, "", player(0)), CyanMacroContext.of(bag, null)));
        assertEquals("=Matching item not found", outcome(new CyanDropAction(0, "minecraft:apple", player(0)), context));
    }

    @Test
    void clientBoundActionsAndMacroRuns() {
        List<String> sent = new ArrayList<>();
        CyanMacroContext client = CyanMacroContext.empty().withInventoryOperations(new CyanMacroInventoryOperations() {
            @Override
            public CyanMacroResult moveStack(CyanMacroContext ignored, CyanSlotReference from, CyanSlotReference to, int max) {
                return CyanMacroResult.failure("unused");
            }

            @Override
            public CyanMacroResult sendChatMessage(String message) {
                sent.add("chat " + message);
                return CyanMacroResult.success("sent");
            }

            @Override
            public CyanMacroResult runCommand(String command) {
                sent.add("command " + command);
                return CyanMacroResult.success("ran");
            }
        }).withPlayerOperations(new CyanMacroPlayerOperations() {
            @Override
            public CyanMacroResult swingHand(CyanPlayerHand hand) {
                sent.add("swing " + hand);
                return CyanMacroResult.success("swung");
            }

            @Override
            public CyanMacroResult selectHotbarSlot(int slot) {
                sent.add("slot " + slot);
                return CyanMacroResult.success("selected");
            }
        });

        // Seven actions; the sixth fails, so the seventh chat message is never sent.
        CyanMacro macro = new CyanMacro("m", "Macro", List.of(new CyanRunCommandAction(" /home "), new CyanSendChatAction(" hi "),
                new CyanDelayAction(3), new CyanSwingHandAction(null), new CyanSelectHotbarSlotAction(12),
                new CyanPlayerOptionsAction(null), new CyanSendChatAction("after")));
        CyanMacroExecution execution = macro.run(client);
        // Command and chat text are trimmed and the command loses its leading slash, a null hand
        // means MAIN, and slot 12 is brought down to 8; the delay makes no client call.
        assertEquals(List.of("command home", "chat hi", "swing MAIN", "slot 8"), sent);
        // Six results for seven actions: the run stops at the failing player options action.
        assertEquals(6, execution.results().size());
        // The run fails overall yet counts as changed, since earlier actions changed something.
        assertEquals(List.of(false, true, "delay 3 ticks", "Player options are not available on this platform"), List.of(
                execution.success(), execution.changed(), execution.results().get(2).message(), execution.firstFailure().orElseThrow().message()));

        assertEquals("!Command is empty", outcome(new CyanRunCommandAction("/"), client));
        assertEquals("!Chat message is empty", outcome(new CyanSendChatAction("  "), client));
        CyanMacroContext none = CyanMacroContext.empty();
        assertEquals("!Running commands requires a Minecraft client", outcome(new CyanRunCommandAction("home"), none));
        assertEquals("!Sending chat messages requires a Minecraft client", outcome(new CyanSendChatAction("hi"), none));
        assertEquals("!Player hand swing is not available", outcome(new CyanSwingHandAction(CyanPlayerHand.OFF), none));
        // The player operations stub has no animation support, so even a client context fails this
        // action.
        assertEquals("!Player animation controls are not available on this platform", outcome(
                new CyanPlayerAnimationAction(CyanPlayerAnimation.SWIM, null), client));
    }
}

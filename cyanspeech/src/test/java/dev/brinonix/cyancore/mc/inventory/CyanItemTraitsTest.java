/*
 * Checks the traits inferred from an item id, its max stack size and its string components: block
 * family and colour, gear type and score, durability band, and stack category. It also checks that
 * practical item identity ignores the damage keys, and that an in-memory inventory keeps its slot
 * indexes. Finally it checks that a chest becomes a managed container with a composite id, and
 * that reach is measured as a distance from the player's block position.
 */
package dev.brinonix.cyancore.mc.inventory;

import dev.brinonix.cyancore.mc.world.CyanBlockPos;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CyanItemTraitsTest {
    /**
     * Joins the traits into one space-separated string, so an empty trait shows as a double space.
     * The last word picks tool first, then armor, then stackable, else single.
     */
    private static String traits(String itemId, int maxCount, Map<String, String> components) {
        CyanItemTraits traits = CyanItemTraits.infer(new CyanItemStack(itemId, 1, maxCount, components));
        return String.join(" ", traits.blockFamily(), traits.blockColor(), traits.gearType(),
                String.valueOf(traits.gearScore()), String.valueOf(traits.durabilityBand()),
                traits.tool() ? "tool" : traits.armor() ? "armor" : traits.stackable() ? "stackable" : "single");
    }

    @Test
    void traitsComeFromTheItemIdAndComponents() {
        // Colour prefixes with two words, such as light_gray and light_blue, are split off whole,
        // and gray is not mistaken for part of light_gray.
        assertEquals("wool red  0 -1 stackable", traits("minecraft:red_wool", 64, Map.of()));
        assertEquals("wool light_gray  0 -1 stackable", traits("minecraft:light_gray_wool", 64, Map.of()));
        assertEquals("wool light_blue  0 -1 stackable", traits("minecraft:light_blue_wool", 64, Map.of()));
        assertEquals("wool gray  0 -1 stackable", traits("minecraft:gray_wool", 64, Map.of()));
        // A block with no colour prefix gets "oak" as its family and an empty colour and gear
        // type.
        assertEquals("oak   0 -1 stackable", traits("minecraft:oak_fence_gate", 64, Map.of()));
        assertEquals("redstone   0 -1 stackable", traits("minecraft:redstone", 64, Map.of()));
        // Netherite scores 6, iron 4 and gold 3. The durability band comes from damage against max
        // damage (1000 of 2031 gives 2, 30 of 32 gives 0) or from durability_percent (150 gives
        // 3).
        assertEquals("netherite_pickaxe  pickaxe 6 2 tool",
                traits("minecraft:netherite_pickaxe", 1, Map.of("damage", "1000", "max_damage", "2031")));
        assertEquals("iron_chestplate  chestplate 4 3 armor", traits("minecraft:iron_chestplate", 1, Map.of("durability_percent", "150")));
        // An id with no namespace still yields an axe, and the camelCase keys Damage and maxDamage
        // are read like the snake_case ones.
        assertEquals("golden_axe  axe 3 0 tool", traits("golden_axe", 1, Map.of("Damage", "30", "maxDamage", "32")));
        // An unparsable damage value and an id that only contains "pickaxe" give no gear type, so
        // a stack size of 1 makes it "single".
        assertEquals("pickaxe_handle   0 -1 single", traits("mod:pickaxe_handle", 1, Map.of("damage", "x", "max_damage", "10")));
        // A null stack is treated as air, with band -1, and is neither stackable nor unstackable.
        CyanItemTraits air = CyanItemTraits.infer(null);
        assertEquals(List.of("air", -1, false, false), List.of(air.blockFamily(), air.durabilityBand(), air.stackable(), air.unstackable()));

        CyanItemStack worn = new CyanItemStack("minecraft:iron_sword", 1, 1, Map.of("damage", "200", "max_damage", "250", "name", "Edge"));
        CyanItemStack used = new CyanItemStack("minecraft:iron_sword", 1, 1, Map.of("Damage", "50", "maxDamage", "250", "name", "Edge"));
        CyanItemStack fair = new CyanItemStack("minecraft:iron_sword", 1, 1, Map.of("damage", "0", "max_damage", "250", "name", "Edge"));
        // The components left in the identity keep only "name": both damage keys are removed.
        assertEquals(Map.of("name", "Edge"), CyanItemIdentity.practical(worn).components());
        // Worn and fair have equal components yet unequal identities, so the identity still tells
        // 200 damage from 0 damage out of 250. A 50-point difference is still treated as equal.
        assertNotEquals(CyanItemIdentity.practical(worn), CyanItemIdentity.practical(fair));
        assertEquals(CyanItemIdentity.practical(used), CyanItemIdentity.practical(fair));
        // An exact stack match still sees any difference in damage.
        assertFalse(worn.isExactStackableMatch(fair));
    }

    @Test
    void inventoriesKeepSlotsAndReachIsChecked() {
        CyanInMemoryInventory chestSlots = new CyanInMemoryInventory(List.of(
                new CyanInventorySlot(3, new CyanItemStack("minecraft:dirt", 5, 64, Map.of())), new CyanInventorySlot(1, null)));
        // Size is the highest slot index plus one: slots 3 and 1 give 4, and the missing slots are
        // filled.
        assertEquals(4, chestSlots.size());
        chestSlots.setStack(3, null);
        // Copying with fromInventory keeps the cleared slot empty, and an empty slot holds a
        // non-null empty stack.
        assertTrue(CyanInMemoryInventory.fromInventory(chestSlots).snapshot().stream().allMatch(slot -> slot.stack().isEmpty()));

        CyanChest chest = new CyanChest("chest", new CyanBlockPos(1, 64, -3), chestSlots);
        CyanManagedContainer managed = chest.asManaged("world", "minecraft:overworld", "minecraft:chest", 5L);
        // The id joins world, dimension, "x,y,z" and block type with '|'.
        assertEquals("world|minecraft:overworld|1,64,-3|minecraft:chest", managed.id());
        assertTrue(managed.live());
        // From (4,66,-2) to (1,64,-3) the squared distance is 9+4+1=14. A reach of exactly
        // sqrt(14) passes, 3.7 falls just short, and reach 0 at the same block passes.
        assertTrue(new CyanReachContext(new CyanBlockPos(4, 66, -2), Math.sqrt(14)).canReach(chest));
        assertFalse(new CyanReachContext(new CyanBlockPos(4, 66, -2), 3.7).canReach(chest));
        assertTrue(new CyanReachContext(new CyanBlockPos(1, 64, -3), 0).canReach(chest));
    }
}

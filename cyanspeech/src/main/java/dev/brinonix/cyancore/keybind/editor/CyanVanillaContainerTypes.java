/*
 * Supplies the built-in container targets for the keybind editor. KNOWN maps namespaced type ids
 * to descriptors, and KNOWN_ORDER fixes the display order. build walks that order, looks up each
 * id, then appends one configurable custom entry. Each call returns a new mutable ArrayList, so
 * callers can change it without touching the shared constants.
 */
package dev.brinonix.cyancore.keybind.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CyanVanillaContainerTypes {

    /**
     * Map.ofEntries makes an unmodifiable map and throws on a duplicate key at class load. Its
     * iteration order is unspecified, so the order lives in KNOWN_ORDER instead. Some entries
     * share a shape: furnace, blast furnace and smoker are all three-by-one FURNACE layouts, while
     * the 9x3 chest and the shulker box are both nine-by-three generic grids with different ids.
     */
    private static final Map<String, CyanTargetContainerType> KNOWN = Map.ofEntries(
        Map.entry("minecraft:player", new CyanTargetContainerType("player_inventory", "screen.cyankeys.container.player_inventory", 9, 4, CyanContainerLayoutKind.PLAYER_INVENTORY)),
        Map.entry("minecraft:generic_9x3", new CyanTargetContainerType("single_chest", "screen.cyankeys.container.single_chest", 9, 3, CyanContainerLayoutKind.GENERIC_9_WIDE)),
        Map.entry("minecraft:generic_9x6", new CyanTargetContainerType("double_chest", "screen.cyankeys.container.double_chest", 9, 6, CyanContainerLayoutKind.GENERIC_9_WIDE)),
        Map.entry("minecraft:generic_3x3", new CyanTargetContainerType("dropper", "screen.cyankeys.container.dropper", 3, 3, CyanContainerLayoutKind.DISPENSER)),
        Map.entry("minecraft:crafter_3x3", new CyanTargetContainerType("crafter", "screen.cyankeys.container.crafter", 3, 3, CyanContainerLayoutKind.CRAFTER)),
        Map.entry("minecraft:hopper", new CyanTargetContainerType("hopper", "screen.cyankeys.container.hopper", 5, 1, CyanContainerLayoutKind.HOPPER)),
        Map.entry("minecraft:furnace", new CyanTargetContainerType("furnace", "screen.cyankeys.container.furnace", 3, 1, CyanContainerLayoutKind.FURNACE)),
        Map.entry("minecraft:blast_furnace", new CyanTargetContainerType("blast_furnace", "screen.cyankeys.container.blast_furnace", 3, 1, CyanContainerLayoutKind.FURNACE)),
        Map.entry("minecraft:smoker", new CyanTargetContainerType("smoker", "screen.cyankeys.container.smoker", 3, 1, CyanContainerLayoutKind.FURNACE)),
        Map.entry("minecraft:crafting", new CyanTargetContainerType("crafting_table", "screen.cyankeys.container.crafting_table", 3, 3, CyanContainerLayoutKind.CRAFTING_TABLE)),
        Map.entry("minecraft:loom", new CyanTargetContainerType("loom", "screen.cyankeys.container.loom", 4, 1, CyanContainerLayoutKind.LOOM)),
        Map.entry("minecraft:cartography_table", new CyanTargetContainerType("cartography_table", "screen.cyankeys.container.cartography_table", 3, 1, CyanContainerLayoutKind.CARTOGRAPHY_TABLE)),
        Map.entry("minecraft:smithing", new CyanTargetContainerType("smithing_table", "screen.cyankeys.container.smithing_table", 4, 1, CyanContainerLayoutKind.SMITHING_TABLE)),
        Map.entry("minecraft:stonecutter", new CyanTargetContainerType("stonecutter", "screen.cyankeys.container.stonecutter", 2, 1, CyanContainerLayoutKind.STONECUTTER)),
        Map.entry("minecraft:grindstone", new CyanTargetContainerType("grindstone", "screen.cyankeys.container.grindstone", 3, 1, CyanContainerLayoutKind.GRINDSTONE)),
        Map.entry("minecraft:enchantment", new CyanTargetContainerType("enchanting_table", "screen.cyankeys.container.enchanting_table", 2, 1, CyanContainerLayoutKind.ENCHANTING_TABLE)),
        Map.entry("minecraft:anvil", new CyanTargetContainerType("anvil", "screen.cyankeys.container.anvil", 3, 1, CyanContainerLayoutKind.ANVIL)),
        Map.entry("minecraft:beacon", new CyanTargetContainerType("beacon", "screen.cyankeys.container.beacon", 1, 1, CyanContainerLayoutKind.BEACON)),
        Map.entry("minecraft:brewing_stand", new CyanTargetContainerType("brewing_stand", "screen.cyankeys.container.brewing_stand", 5, 1, CyanContainerLayoutKind.BREWING_STAND)),
        Map.entry("minecraft:shulker_box", new CyanTargetContainerType("shulker_box", "screen.cyankeys.container.shulker_box", 9, 3, CyanContainerLayoutKind.GENERIC_9_WIDE))
    );

    /**
     * Each key here must also be a key of KNOWN, because build adds whatever get returns and an
     * unmatched key would add null. All twenty keys are listed, so build returns twenty-one
     * entries once the custom entry is added.
     */
    private static final List<String> KNOWN_ORDER = List.of(
        "minecraft:player",
        "minecraft:generic_9x3",
        "minecraft:generic_9x6",
        "minecraft:shulker_box",
        "minecraft:hopper",
        "minecraft:generic_3x3",
        "minecraft:crafter_3x3",
        "minecraft:furnace",
        "minecraft:blast_furnace",
        "minecraft:smoker",
        "minecraft:crafting",
        "minecraft:loom",
        "minecraft:cartography_table",
        "minecraft:smithing",
        "minecraft:stonecutter",
        "minecraft:grindstone",
        "minecraft:enchantment",
        "minecraft:anvil",
        "minecraft:beacon",
        "minecraft:brewing_stand"
    );

    /**
     * Holds only static members, so it is never instantiated.
     */
    private CyanVanillaContainerTypes() {
    }

    public static List<CyanTargetContainerType> build() {
        List<CyanTargetContainerType> result = new ArrayList<>();
        for (String id : KNOWN_ORDER) {
            result.add(KNOWN.get(id));
        }
        // Appended last and the only entry with configurable set to true, using a nine-by-three
        // CONFIGURABLE_GRID shape.
        result.add(new CyanTargetContainerType(
            "custom",
            "screen.cyankeys.container.modded",
            9, 3,
            CyanContainerLayoutKind.CONFIGURABLE_GRID,
            true
        ));
        return result;
    }
}

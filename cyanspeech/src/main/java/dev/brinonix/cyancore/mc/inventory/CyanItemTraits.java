/*
 * Derives coarse traits from an item id and its components. The registry path after the colon is
 * lowercased and then matched against a color list, variant suffixes, gear names and material
 * scores. The durability band comes from damage-style components. A null stack is treated as air.
 */
package dev.brinonix.cyancore.mc.inventory;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Normalized item traits inferred from an item stack. Components preserve differences; traits allow reasonable reuse. */
public record CyanItemTraits(
    String blockFamily,
    String blockColor,
    boolean stackable,
    boolean unstackable,
    boolean tool,
    boolean armor,
    String gearType,
    int gearScore,
    int durabilityBand
) {
    /**
     * Checked in list order and the first hit wins, so "light_gray" and "light_blue" come before
     * "gray" and "blue"; otherwise "light_gray_wool" would give "gray" via the contains check.
     */
    private static final List<String> COLORS = List.of(
        "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "light_gray",
        "gray", "cyan", "purple", "blue", "brown", "green", "red", "black"
    );
    /**
     * Only the first matching suffix is stripped, so _hanging_sign must stay before _sign, or
     * oak_hanging_sign would give oak_hanging.
     */
    private static final List<String> VARIANT_SUFFIXES = List.of(
        "_stairs", "_slab", "_wall", "_fence_gate", "_fence", "_door", "_trapdoor", "_button",
        "_pressure_plate", "_hanging_sign", "_sign", "_planks", "_log", "_wood", "_leaves", "_sapling"
    );
    /**
     * gearScore keeps the maximum over all matches, so the unspecified iteration order of
     * Map.ofEntries does not change the result.
     */
    private static final Map<String, Integer> MATERIAL_SCORE = Map.ofEntries(
        Map.entry("wooden", 1), Map.entry("wood", 1), Map.entry("stone", 2),
        Map.entry("chainmail", 2), Map.entry("golden", 3), Map.entry("gold", 3),
        Map.entry("iron", 4), Map.entry("diamond", 5), Map.entry("netherite", 6)
    );

    /**
     * A null string becomes its default. A durabilityBand of -1 means no durability data, and 0 to
     * 3 are quarter bands.
     */
    public CyanItemTraits {
        blockFamily = normalize(blockFamily, "unknown");
        blockColor = normalize(blockColor, "");
        gearType = normalize(gearType, "");
        if (durabilityBand < -1 || durabilityBand > 3) {
            throw new IllegalArgumentException("durabilityBand must be -1 or between 0 and 3");
        }
    }

    /**
     * For example, minecraft:light_blue_wool gives path light_blue_wool, color light_blue, family
     * wool, no gear and score 0. minecraft:diamond_pickaxe gives gear pickaxe, tool true and score
     * 5.
     */
    public static CyanItemTraits infer(CyanItemStack stack) {
        CyanItemStack normalized = stack == null ? CyanItemStack.empty() : stack;
        String path = registryPath(normalized.itemId()).toLowerCase(Locale.ROOT);
        String color = color(path);
        String family = family(path, color);
        String gearType = gearType(path);
        boolean armor = isArmorType(gearType);
        // Any recognized gear name that is not armor counts as a tool.
        boolean tool = !gearType.isEmpty() && !armor;
        // An empty stack is neither stackable nor unstackable, because both flags require a
        // non-empty stack.
        return new CyanItemTraits(
            family,
            color,
            normalized.isStackable(),
            !normalized.isEmpty() && normalized.maxCount() == 1,
            tool,
            armor,
            gearType,
            gearScore(path),
            durabilityBand(normalized)
        );
    }

    public boolean hasDurability() {
        return durabilityBand >= 0;
    }

    private static String registryPath(String itemId) {
        int colon = itemId.indexOf(':');
        // An id without a colon is used whole.
        return colon >= 0 ? itemId.substring(colon + 1) : itemId;
    }

    private static String color(String path) {
        for (String color : COLORS) {
            // The four tests match a color only as whole underscore-separated words, so greenery
            // does not count as green.
            if (path.equals(color) || path.startsWith(color + "_") || path.endsWith("_" + color) || path.contains("_" + color + "_")) {
                return color;
            }
        }
        return "";
    }

    /**
     * Strips at most one variant suffix and then a leading color word, so red_sandstone_stairs
     * becomes sandstone. If nothing is left, as for a bare _stairs path, the full path is
     * returned.
     */
    private static String family(String path, String color) {
        String value = path;
        for (String suffix : VARIANT_SUFFIXES) {
            if (value.endsWith(suffix)) {
                value = value.substring(0, value.length() - suffix.length());
                break;
            }
        }
        if (!color.isEmpty() && value.startsWith(color + "_")) {
            value = value.substring(color.length() + 1);
        }
        return value.isBlank() ? path : value;
    }

    private static String gearType(String path) {
        // Only the text after the last underscore counts, so golden_axe and netherite_axe both
        // give axe. A path without underscores is matched whole.
        return switch (lastPart(path)) {
            case "helmet" -> "helmet";
            case "chestplate" -> "chestplate";
            case "leggings" -> "leggings";
            case "boots" -> "boots";
            case "sword" -> "sword";
            case "pickaxe" -> "pickaxe";
            case "axe" -> "axe";
            case "shovel" -> "shovel";
            case "hoe" -> "hoe";
            default -> "";
        };
    }

    private static String lastPart(String path) {
        int split = path.lastIndexOf('_');
        return split >= 0 ? path.substring(split + 1) : path;
    }

    private static boolean isArmorType(String gearType) {
        return switch (gearType) {
            case "helmet", "chestplate", "leggings", "boots" -> true;
            default -> false;
        };
    }

    private static int gearScore(String path) {
        int best = 0;
        for (Map.Entry<String, Integer> entry : MATERIAL_SCORE.entrySet()) {
            String material = entry.getKey();
            // A material matches as the whole path, the first word or an inner word, but not as
            // the last word. chainmail_chestplate scores 2, and an unmatched path scores 0.
            if (path.equals(material) || path.startsWith(material + "_") || path.contains("_" + material + "_")) {
                best = Math.max(best, entry.getValue());
            }
        }
        return best;
    }

    /**
     * The bands are: 75 to 100 percent gives 3, 50 to 74 gives 2, 25 to 49 gives 1, below 25 gives
     * 0, and -1 when no percent can be found.
     */
    public static int durabilityBand(CyanItemStack stack) {
        int percent = durabilityPercent(stack.components());
        if (percent < 0) {
            return -1;
        }
        if (percent >= 75) {
            return 3;
        }
        if (percent >= 50) {
            return 2;
        }
        if (percent >= 25) {
            return 1;
        }
        return 0;
    }

    private static int durabilityPercent(Map<String, String> components) {
        // A parseable percent key wins and is clamped, so 130 becomes 100. An unparseable one
        // falls through to the damage pair.
        Integer direct = parseInt(firstPresent(components, "durability_percent", "durabilityPercent"));
        if (direct != null) {
            return clamp(direct, 0, 100);
        }
        Integer damage = parseInt(firstPresent(components, "damage", "Damage"));
        Integer maxDamage = parseInt(firstPresent(components, "max_damage", "maxDamage", "max_durability"));
        // Both values are needed and max must be positive, which also avoids dividing by zero.
        if (damage == null || maxDamage == null || maxDamage <= 0) {
            return -1;
        }
        int remaining = Math.max(0, maxDamage - damage);
        // For example, damage 200 of max 250 leaves 50, which is 20 percent and band 0. Damage
        // above max gives 0, and negative damage is clamped to 100.
        return clamp((int) Math.round(remaining * 100.0 / maxDamage), 0, 100);
    }

    /**
     * Keys are tried in argument order with exact case, so durability_percent beats
     * durabilityPercent when both are set.
     */
    private static String firstPresent(Map<String, String> values, String... keys) {
        for (String key : keys) {
            String value = values.get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns null instead of throwing, so bad text is treated as missing.
     */
    private static Integer parseInt(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String normalize(String value, String fallback) {
        // Only null is replaced; an empty or blank string is kept.
        return value == null ? fallback : value;
    }
}

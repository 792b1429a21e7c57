/*
 * Item identity used for grouping. practical drops durability-related component keys and keeps
 * only a coarse durability band, so worn copies of the same tool compare equal as records.
 */
package dev.brinonix.cyancore.mc.inventory;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Normalized item identity that keeps tool durability from making every item unique. */
public record CyanItemIdentity(String itemId, Map<String, String> components, int durabilityBand) {
    public CyanItemIdentity {
        Objects.requireNonNull(itemId, "itemId");
        Objects.requireNonNull(components, "components");
        if (itemId.isBlank()) {
            throw new IllegalArgumentException("itemId must not be blank");
        }
        // The components are copied into an unmodifiable map, so later changes to the caller's map
        // do not alter the identity. A null key or null value throws.
        components = Map.copyOf(new TreeMap<>(components));
    }

    public static CyanItemIdentity practical(CyanItemStack stack) {
        CyanItemStack normalized = stack == null ? CyanItemStack.empty() : stack;
        CyanItemTraits traits = CyanItemTraits.infer(normalized);
        Map<String, String> components = new TreeMap<>(normalized.components());
        // The band was already taken from the untouched stack. For example, damage 10 and 12 of
        // max_damage 250 give 96 and 95 percent, both band 3, so the two identities match once
        // these keys are removed.
        components.keySet().removeIf(CyanItemIdentity::isDurabilityComponent);
        return new CyanItemIdentity(normalized.itemId(), components, traits.durabilityBand());
    }

    private static boolean isDurabilityComponent(String key) {
        // Lowercasing first means Damage and maxDamage are removed as well.
        String normalized = key.toLowerCase(Locale.ROOT);
        return normalized.equals("damage")
            || normalized.equals("max_damage")
            || normalized.equals("maxdamage")
            || normalized.equals("max_durability")
            || normalized.equals("durability_percent")
            || normalized.equals("durabilitypercent");
    }
}

/*
 * Immutable record holding the five metadata strings that both generated-metadata readers produce.
 * Its compact constructor only rejects null, so blank or untrimmed values pass; the callers check
 * and trim before constructing.
 */
package dev.brinonix.cyancore.platform.metadata;

import java.util.Objects;

/**
 * Tiny immutable implementation used by generated metadata readers.
 */
public record SimpleCyanGeneratedMetadata(
        String modId,
        String modVersion,
        String cyancoreVersion,
        String loader,
        String minecraftVersion
) implements CyanGeneratedMetadata {

    public SimpleCyanGeneratedMetadata {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(modVersion, "modVersion");
        Objects.requireNonNull(cyancoreVersion, "cyancoreVersion");
        Objects.requireNonNull(loader, "loader");
        Objects.requireNonNull(minecraftVersion, "minecraftVersion");
    }
}

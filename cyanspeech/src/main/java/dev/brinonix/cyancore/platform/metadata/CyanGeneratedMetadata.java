package dev.brinonix.cyancore.platform.metadata;

import dev.brinonix.cyancore.api.CyanModMetadata;

/**
 * Generated metadata contract for a mod.
 *
 * <p>Can be converted to {@link CyanModMetadata} via {@link #toCyanModMetadata()}.</p>
 */
public interface CyanGeneratedMetadata {

    String modId();

    String modVersion();

    String cyancoreVersion();

    String loader();

    String minecraftVersion();

    /**
     * Passes the five accessors through in declaration order, so an implementation that returns
     * null or blank values hands them on to CyanModMetadata.of unchanged.
     */
    default CyanModMetadata toCyanModMetadata() {
        return CyanModMetadata.of(
                modId(),
                modVersion(),
                cyancoreVersion(),
                loader(),
                minecraftVersion());
    }
}

/*
 * Immutable description of a built mod: its id, two parsed versions, its loader and its game
 * version, all checked on construction. The factory of parses the version strings through
 * CyanVersion.of. artifactName joins every field with hyphens into one name.
 */
package dev.brinonix.cyancore.api;

import java.util.Objects;
import java.util.regex.Pattern;

public record CyanModMetadata(
        String modId,
        CyanVersion modVersion,
        CyanVersion cyancoreVersion,
        String loader,
        String minecraftVersion
) {
    /**
     * A coordinate part starts with a lowercase letter or digit and goes on with lowercase
     * letters, digits, dots, underscores or hyphens. "my_mod" passes, while "My_mod" and "_mod"
     * fail.
     */
    private static final Pattern COORDINATE_PART = Pattern.compile("[a-z0-9][a-z0-9._-]*");

    public CyanModMetadata {
        requireCoordinatePart("modId", modId);
        requireCoordinatePart("loader", loader);
        Objects.requireNonNull(modVersion, "modVersion");
        Objects.requireNonNull(cyancoreVersion, "cyancoreVersion");
        Objects.requireNonNull(minecraftVersion, "minecraftVersion");
    }

    public static CyanModMetadata of(
            String modId,
            String modVersion,
            String cyancoreVersion,
            String loader,
            String minecraftVersion
    ) {
        return new CyanModMetadata(
                modId,
                CyanVersion.of(modVersion),
                CyanVersion.of(cyancoreVersion),
                loader,
                minecraftVersion
        );
    }

    public String artifactName() {
        return String.join("-", modId, modVersion.toString(), cyancoreVersion.toString(), loader, minecraftVersion);
    }

    private static void requireCoordinatePart(String name, String value) {
        Objects.requireNonNull(value, name);
        if (!COORDINATE_PART.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid " + name + ": " + value);
        }
    }
}

/*
 * Pairs a mod with a non-null id that must match the same lowercase pattern as metadata
 * coordinates. CyanModBundle uses these ids for its uniqueness check and for runtime.child.
 */
package dev.brinonix.cyancore.api;

import java.util.Objects;
import java.util.regex.Pattern;

public record CyanNamedMod(String id, CyanMod mod) {
    private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9._-]*");

    public CyanNamedMod {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(mod, "mod");
        if (!ID_PATTERN.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid CyanNamedMod id: " + id);
        }
    }

    public static CyanNamedMod of(String id, CyanMod mod) {
        return new CyanNamedMod(id, mod);
    }
}

package dev.brinonix.cyancore.ui;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Validates the ids of controls and sections.
 */
final class CyanUiIdentifiers {
    /**
     * A lowercase letter or digit first, then lowercase letters, digits, '.', '_' or '-', e.g.
     * "effect.pitch".
     */
    private static final Pattern PATTERN = Pattern.compile("[a-z0-9][a-z0-9._-]*");

    private CyanUiIdentifiers() {
    }

    /**
     * Returns the id unchanged; what names it is used in the error message.
     */
    static String require(String id, String what) {
        Objects.requireNonNull(id, what);
        // matches() needs the whole id to fit, so an empty id, any uppercase letter or a leading
        // '.' is rejected.
        if (!PATTERN.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid " + what + ": '" + id + "'");
        }
        return id;
    }
}

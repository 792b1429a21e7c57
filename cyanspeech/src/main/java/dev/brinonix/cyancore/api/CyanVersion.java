package dev.brinonix.cyancore.api;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A dotted version such as "1.0.0" or "0.1.4-beta"; it prints as it was given.
 */
public record CyanVersion(String value) {
    /**
     * Numeric parts joined by dots, optionally followed by a "-" or "+" qualifier.
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*([-+][0-9A-Za-z.+-]+)?");

    public CyanVersion {
        Objects.requireNonNull(value, "version");
        // matches() requires the whole string to fit, so "v1.0" or "1.0 " with a trailing space is
        // rejected, while "1" alone is accepted.
        if (!VERSION.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid version: " + value);
        }
    }

    public static CyanVersion of(String value) {
        return new CyanVersion(value);
    }

    @Override
    public String toString() {
        return value;
    }
}

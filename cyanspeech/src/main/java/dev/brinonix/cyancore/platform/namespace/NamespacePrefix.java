package dev.brinonix.cyancore.platform.namespace;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Validates logical namespace prefixes without applying host-specific normalization.
 */
final class NamespacePrefix {

    /**
     * The first character must be a lowercase letter or digit, and the rest may also use '.', '_'
     * or '-'. For example "my_mod.v2" matches, but "-x" and "MyMod" fail.
     */
    private static final Pattern PATTERN = Pattern.compile("[a-z0-9][a-z0-9._-]*");

    private NamespacePrefix() {
    }

    /**
     * Validates and returns {@code prefix}.
     *
     * @throws NullPointerException if {@code prefix} is null
     * @throws IllegalArgumentException if {@code prefix} is blank or contains unsupported characters
     */
    static String require(String prefix) {
        Objects.requireNonNull(prefix, "prefix");

        // The pattern already rejects the empty string; no case folding or trimming is applied, so
        // " a" fails and is not repaired.
        if (prefix.isEmpty() || !PATTERN.matcher(prefix).matches()) {
            throw new IllegalArgumentException("Invalid cyancore namespace prefix: '" + prefix + "'");
        }

        return prefix;
    }
}

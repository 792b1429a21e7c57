/*
 * Maps loader id strings to enum constants and gives each constant a support tier. fromId trims
 * the raw text and lower-cases it, then scans the constants in declaration order, checking each
 * primary id and then its aliases. requireFromId wraps that lookup and throws when the input is
 * unknown. No constant maps to TIER_2.
 */
package dev.brinonix.cyancore.platform;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Canonical list of Minecraft mod loaders / launchers that cyancore
 * targets, each with a support {@link #tier()}:
 *
 * <ul>
 *   <li>{@link LoaderTier#TIER_1} &mdash; fabric / quilt / neoforge.</li>
 *   <li>{@link LoaderTier#TIER_3} &mdash; javaagent.</li>
 *   <li>{@link LoaderTier#TIER_4} &mdash; the remaining legacy targets.</li>
 * </ul>
 *
 * <p>Ids are matched case-insensitively after trimming, including aliases.
 */
public enum CyanLoader {
    FABRIC("fabric"),
    QUILT("quilt"),
    LEGACY_FABRIC("legacy-fabric", "legacyfabric"),
    BABRIC("babric"),
    NEOFORGE("neoforge"),
    FORGE("forge"),
    LITELOADER("liteloader"),
    RIFT("rift"),
    RISUGAMI("risugami"),
    NILLOADER("nilloader"),
    ORNITHE("ornithe"),
    JAVAAGENT("javaagent", "java-agent");

    private final String id;
    private final String[] aliases;

    CyanLoader(String id, String... aliases) {
        this.id = id;
        this.aliases = aliases;
    }

    public String id() {
        return id;
    }

    public LoaderTier tier() {
        // The switch has no default branch, so an enum constant added without being listed here
        // fails to compile instead of getting a silent tier.
        return switch (this) {
            case FABRIC, QUILT, NEOFORGE -> LoaderTier.TIER_1;
            case JAVAAGENT -> LoaderTier.TIER_3;
            case LEGACY_FABRIC, BABRIC, FORGE, LITELOADER, RIFT, RISUGAMI, NILLOADER, ORNITHE ->
                    LoaderTier.TIER_4;
        };
    }

    public static Optional<CyanLoader> fromId(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        // Lower-casing with the root locale makes matching independent of the JVM's default
        // locale. For example, "  Legacy-Fabric " becomes "legacy-fabric" and matches the
        // LEGACY_FABRIC id.
        String normalised = raw.trim().toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(loader -> matches(loader, normalised))
                .findFirst();
    }

    public static CyanLoader requireFromId(String raw) {
        // A null input makes fromId return empty, so requireNonNull inside the supplier throws a
        // NullPointerException with message "raw" rather than the IllegalArgumentException.
        return fromId(raw).orElseThrow(() ->
                new IllegalArgumentException("Unknown loader id: " + Objects.requireNonNull(raw, "raw")));
    }

    private static boolean matches(CyanLoader loader, String normalised) {
        if (loader.id.equals(normalised)) {
            return true;
        }
        for (String alias : loader.aliases) {
            if (alias.equals(normalised)) {
                return true;
            }
        }
        return false;
    }

    public enum LoaderTier {
        TIER_1,
        TIER_2,
        TIER_3,
        TIER_4
    }
}

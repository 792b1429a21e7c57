/*
 * Turns a properties table into validated mod metadata. The reader, stream and classpath factories
 * all load a Properties object and end in fromProperties, so every path runs the same checks.
 * fromProperties requires five keys, trims each value, and stores them in an immutable
 * SimpleCyanGeneratedMetadata that every accessor forwards to. Any missing or blank key, or a
 * resource that cannot be found, raises IllegalStateException rather than returning null.
 */
package dev.brinonix.cyancore.platform.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Objects;
import java.util.Properties;

/**
 * Reads generated metadata from a properties resource.
 *
 * <p>The default resource is {@value #DEFAULT_RESOURCE_PATH}.</p>
 */
public final class PropertiesCyanGeneratedMetadata implements CyanGeneratedMetadata {

    public static final String DEFAULT_RESOURCE_PATH =
            "META-INF/cyancore/cyancore-generated.properties";

    /**
     * Holds values already trimmed and checked as non-blank, so the accessors below simply forward
     * without further checks.
     */
    private final SimpleCyanGeneratedMetadata delegate;

    private PropertiesCyanGeneratedMetadata(SimpleCyanGeneratedMetadata delegate) {
        this.delegate = delegate;
    }

    /**
     * Keys are checked in the listed order, so the exception names the first absent one; a table
     * holding only modId fails on "modVersion".
     */
    public static PropertiesCyanGeneratedMetadata fromProperties(Properties properties) {
        Objects.requireNonNull(properties, "properties");

        return new PropertiesCyanGeneratedMetadata(
                new SimpleCyanGeneratedMetadata(
                        require(properties, "modId"),
                        require(properties, "modVersion"),
                        require(properties, "cyancoreVersion"),
                        require(properties, "loader"),
                        require(properties, "minecraftVersion")
                )
        );
    }

    public static PropertiesCyanGeneratedMetadata fromReader(Reader reader) throws IOException {
        Objects.requireNonNull(reader, "reader");

        Properties properties = new Properties();
        properties.load(reader);
        return fromProperties(properties);
    }

    public static PropertiesCyanGeneratedMetadata fromStream(InputStream stream) throws IOException {
        Objects.requireNonNull(stream, "stream");

        Properties properties = new Properties();
        // The InputStream overload of Properties.load decodes bytes as ISO 8859-1, while
        // fromReader leaves decoding to the supplied reader.
        properties.load(stream);
        return fromProperties(properties);
    }

    public static PropertiesCyanGeneratedMetadata fromClasspath(ClassLoader classLoader)
            throws IOException {
        return fromClasspath(classLoader, DEFAULT_RESOURCE_PATH);
    }

    public static PropertiesCyanGeneratedMetadata fromClasspath(
            ClassLoader classLoader,
            String resourcePath
    ) throws IOException {
        Objects.requireNonNull(classLoader, "classLoader");
        Objects.requireNonNull(resourcePath, "resourcePath");

        try (InputStream stream = classLoader.getResourceAsStream(resourcePath)) {
            // getResourceAsStream returns null for an absent resource, and try-with-resources
            // skips closing a null resource, so the check can sit inside the block.
            if (stream == null) {
                throw new IllegalStateException(
                        "Missing cyancore generated metadata resource on classpath: " + resourcePath);
            }

            return fromStream(stream);
        }
    }

    @Override
    public String modId() {
        return delegate.modId();
    }

    @Override
    public String modVersion() {
        return delegate.modVersion();
    }

    @Override
    public String cyancoreVersion() {
        return delegate.cyancoreVersion();
    }

    @Override
    public String loader() {
        return delegate.loader();
    }

    @Override
    public String minecraftVersion() {
        return delegate.minecraftVersion();
    }

    private static String require(Properties properties, String key) {
        String value = properties.getProperty(key);

        // A value of " 1.2 " is accepted and returned as "1.2", while "   " or an absent key is
        // rejected.
        if (value == null || value.isBlank()) {
            throw new IllegalStateException(
                    "Missing required cyancore generated metadata property: " + key);
        }

        return value.trim();
    }
}

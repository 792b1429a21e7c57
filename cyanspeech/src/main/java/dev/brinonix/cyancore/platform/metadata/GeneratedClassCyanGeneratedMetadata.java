package dev.brinonix.cyancore.platform.metadata;

import java.util.Objects;

/**
 * Metadata lookup for a generated {@code CyanGeneratedMetadata} class placed in the same
 * package as an anchor class.
 *
 * <p>Returns {@code null} when the anchor lives in the unnamed package or no generated class
 * exists; fails when the generated class is present but its fields are invalid.</p>
 */
public final class GeneratedClassCyanGeneratedMetadata {

    private GeneratedClassCyanGeneratedMetadata() {
    }

    /**
     * Looks up the class named exactly CyanGeneratedMetadata in the anchor's package and reads its
     * five public static String fields.
     */
    public static CyanGeneratedMetadata fromAnchor(Class<?> anchorClass) {
        Objects.requireNonNull(anchorClass, "anchorClass");
        String packageName = anchorClass.getPackageName();
        // A class in the unnamed package reports an empty package name, and no generated class can
        // be placed beside it.
        if (packageName.isBlank()) {
            return null;
        }

        ClassLoader classLoader = anchorClass.getClassLoader();
        // The bootstrap loader is reported as null, and Class.forName is given the system loader
        // instead.
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }

        try {
            // Passing false avoids running the generated class's static initialiser during the
            // lookup; Field.get later still initialises it.
            Class<?> generatedClass = Class.forName(
                    packageName + ".CyanGeneratedMetadata",
                    false,
                    classLoader);

            return new SimpleCyanGeneratedMetadata(
                    staticString(generatedClass, "MOD_ID"),
                    staticString(generatedClass, "MOD_VERSION"),
                    staticString(generatedClass, "CYANCORE_VERSION"),
                    staticString(generatedClass, "LOADER"),
                    staticString(generatedClass, "MINECRAFT_VERSION")
            );
        } catch (ClassNotFoundException ignored) {
            // An absent generated class is a normal outcome for callers and is reported as null,
            // not as an error.
            return null;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException(
                    "Invalid generated cyancore metadata class beside " + anchorClass.getName(),
                    e);
        }
    }

    /**
     * Requires a public static field, since getField finds only public members and get(null) works
     * only on static ones.
     */
    private static String staticString(Class<?> generatedClass, String fieldName)
            throws ReflectiveOperationException {
        Object value = generatedClass.getField(fieldName).get(null);

        // Rejects a null, a non-String or a whitespace-only value, so every record component is
        // non-blank.
        if (!(value instanceof String text) || text.isBlank()) {
            throw new IllegalStateException(
                    "Generated cyancore metadata field is missing or blank: "
                            + generatedClass.getName() + "." + fieldName);
        }

        // Returns the trimmed text, so "  1.0 " is stored as "1.0".
        return text.trim();
    }
}

package dev.brinonix.cyancore.platform.blank;

/**
 * Test fixture: a generated metadata class whose LOADER is blank.
 */
public final class CyanGeneratedMetadata {
    public static final String MOD_ID = "blank";
    public static final String MOD_VERSION = "1.0.0";
    public static final String CYANCORE_VERSION = "0.1.4";
    /**
     * The value is whitespace-only, so bootstrap rejects it as blank and names this field in the
     * error.
     */
    public static final String LOADER = "  ";
    public static final String MINECRAFT_VERSION = "1.21.10";

    private CyanGeneratedMetadata() {
    }
}

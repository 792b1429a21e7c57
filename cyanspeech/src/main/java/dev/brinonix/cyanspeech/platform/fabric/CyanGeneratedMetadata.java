package dev.brinonix.cyanspeech.platform.fabric;

/**
 * Build-time constants for the Fabric 1.21 target; the private constructor keeps the class from being
 * instantiated.
 */
public final class CyanGeneratedMetadata {
    public static final String MOD_ID = "cyanspeech";
    public static final String MOD_VERSION = "0.1.4";
    /**
     * MOD_VERSION and CYANCORE_VERSION are separate constants and need not match, even though both
     * hold the same value here.
     */
    public static final String CYANCORE_VERSION = "0.1.4";
    public static final String LOADER = "fabric";
    public static final String MINECRAFT_VERSION = "1.21.10";

    private CyanGeneratedMetadata() {
    }
}

package dev.brinonix.cyanspeech.platform.neoforge262;

/**
 * Build-time constants for the NeoForge 26.2 target; the private constructor keeps the class from being
 * instantiated.
 */
public final class CyanGeneratedMetadata {
    /**
     * MOD_ID, LOADER and MINECRAFT_VERSION are fixed when the build runs. They describe this build
     * target, not the game that is running.
     */
    public static final String MOD_ID = "cyanspeech";
    public static final String MOD_VERSION = "0.1.4";
    public static final String CYANCORE_VERSION = "0.1.4";
    public static final String LOADER = "neoforge";
    public static final String MINECRAFT_VERSION = "26.2";

    private CyanGeneratedMetadata() {
    }
}

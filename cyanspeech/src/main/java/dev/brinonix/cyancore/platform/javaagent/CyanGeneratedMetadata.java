/*
 * Holds fixed mod, core, loader and game identifier strings as constants; the private constructor
 * prevents instances.
 */
package dev.brinonix.cyancore.platform.javaagent;

public final class CyanGeneratedMetadata {
    public static final String MOD_ID = "cyanhello";
    public static final String MOD_VERSION = "1.0.0";
    public static final String CYANCORE_VERSION = "0.1.4";
    public static final String LOADER = "javaagent";
    public static final String MINECRAFT_VERSION = "26.1.2";

    private CyanGeneratedMetadata() {
    }
}

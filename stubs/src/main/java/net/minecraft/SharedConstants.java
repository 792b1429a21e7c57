// Stand-in for Minecraft's shared constants (not the real class): the version of the running game.
package net.minecraft;

import java.util.Objects;

public final class SharedConstants {
    private static volatile Version currentVersion = new Version("unknown");

    private SharedConstants() {
    }

    public static Version getCurrentVersion() {
        return currentVersion;
    }

    /**
     * Set by the game at start from the version it runs as.
     */
    public static void setCurrentVersion(String name) {
        currentVersion = new Version(Objects.requireNonNull(name, "name"));
    }

    public static final class Version {
        private final String name;

        private Version(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}

// Stand-in for NeoForge's game paths (not the real enum): the config folder in the game folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.Objects;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;
    private volatile Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /**
     * Called by the loader at start with the game folder; every path resolves below it.
     */
    public static void loadAbsolutePaths(Path gameDir) {
        // This stub never creates the folder, unlike NeoForge.
        Path root = gameDir.toAbsolutePath().normalize();
        for (FMLPaths path : values()) {
            path.absolute = root.resolve(path.relative);
        }
    }

    public Path get() {
        return Objects.requireNonNull(absolute, "game paths are not loaded");
    }
}

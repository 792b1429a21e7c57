// Stand-in for Quilt Loader's QuiltLoader (not the real class): Quilt serves the Fabric loader API, so its
// folders are the ones the running (stand-in) Fabric loader was started with.
package org.quiltmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class QuiltLoader {
    private QuiltLoader() {
    }

    public static boolean isModLoaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    public static Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir();
    }
}

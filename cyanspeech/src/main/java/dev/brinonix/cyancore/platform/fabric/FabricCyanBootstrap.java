/*
 * Wraps the core CyanPlatformBootstrap so that every runtime it builds or loads comes from
 * FabricCyanRuntime::new. Each of the three entry points installs that runtime factory: from given
 * metadata, from metadata found through an anchor class, or from metadata found through a class
 * loader. The casts in buildRuntime and load rely on that factory having been installed.
 */
package dev.brinonix.cyancore.platform.fabric;

import dev.brinonix.cyancore.api.CyanMod;
import dev.brinonix.cyancore.platform.bootstrap.CyanPlatformBootstrap;
import dev.brinonix.cyancore.platform.metadata.CyanGeneratedMetadata;

public final class FabricCyanBootstrap {
    private FabricCyanBootstrap() {
    }

    public static CyanPlatformBootstrap of(CyanGeneratedMetadata metadata) {
        return CyanPlatformBootstrap.of(metadata)
                .withRuntimeFactory(FabricCyanRuntime::new);
    }

    public static CyanPlatformBootstrap fromGeneratedMetadata(Class<?> anchorClass) {
        return CyanPlatformBootstrap.fromGeneratedMetadata(anchorClass)
                .withRuntimeFactory(FabricCyanRuntime::new);
    }

    public static CyanPlatformBootstrap fromGeneratedMetadata(ClassLoader classLoader) {
        return CyanPlatformBootstrap.fromGeneratedMetadata(classLoader)
                .withRuntimeFactory(FabricCyanRuntime::new);
    }

    public static FabricCyanRuntime buildRuntime(CyanGeneratedMetadata metadata) {
        // Example: FabricCyanBootstrap.buildRuntime(meta) runs of(meta), which installs the Fabric
        // factory, then builds from it, so the cast holds.
        return (FabricCyanRuntime) of(metadata).buildRuntime();
    }

    public static FabricCyanRuntime load(CyanGeneratedMetadata metadata, CyanMod mod) {
        return (FabricCyanRuntime) of(metadata).load(mod);
    }
}

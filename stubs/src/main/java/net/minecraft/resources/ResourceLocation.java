// Stand-in for Minecraft's resource location, 1.21 name (not the real class): namespace and path of a resource.
package net.minecraft.resources;

import java.util.Objects;

public record ResourceLocation(String namespace, String path) {
    /**
     * Only null is refused here; the game also rejects invalid characters.
     */
    public ResourceLocation {
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(path, "path");
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}

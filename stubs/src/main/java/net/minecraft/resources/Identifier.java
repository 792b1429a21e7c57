// Stand-in for Minecraft's resource identifier, 26.x name (not the real class): namespace and path of a resource.
package net.minecraft.resources;

import java.util.Objects;

public record Identifier(String namespace, String path) {
    /**
     * Only null is refused here; the game also rejects invalid characters.
     */
    public Identifier {
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(path, "path");
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}

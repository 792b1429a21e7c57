// Stand-in for Minecraft 1.21's Identifier, intermediary class_2960 (not the real class): namespace and path.
package net.minecraft;

public record class_2960(String namespace, String path) {
    /** An identifier in the "minecraft" namespace. */
    public static class_2960 method_60656(String path) {
        return new class_2960("minecraft", path);
    }

    /**
     * No character check here; Minecraft's throws on an invalid namespace or path.
     */
    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }
}

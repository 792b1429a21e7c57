// Stand-in for Minecraft 1.21's InputUtil, intermediary class_3675 (not the real class): input types and key
// polling.
package net.minecraft;

public final class class_3675 {
    private class_3675() {
    }

    /** Whether the keyboard key is held down in the window. */
    public static boolean method_15987(class_1041 window, int code) {
        return window.isKeyDown(code);
    }

    /** Input type: field_1668 a keyboard key, field_1672 a mouse button. */
    public enum class_307 {
        field_1668,
        field_1672
    }
}

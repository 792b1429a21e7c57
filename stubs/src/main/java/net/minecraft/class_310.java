// Stand-in for Minecraft 1.21's MinecraftClient, intermediary class_310 (not the real class): the running client
// with its player, window and open screen.
package net.minecraft;

public final class class_310 {
    private static class_310 instance;

    /** The player; null while no world is joined. */
    public class_746 field_1724;
    /** The open screen, or null. */
    public class_437 field_1755;

    private final class_1041 window = new class_1041();
    private final int width;
    private final int height;

    private class_310(class_746 player, int width, int height) {
        this.field_1724 = player;
        this.width = width;
        this.height = height;
    }

    /** Starts a client with a screen of width x height GUI pixels; the host example calls it. */
    public static class_310 start(class_746 player, int width, int height) {
        instance = new class_310(player, width, height);
        return instance;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() {
        return window;
    }

    /** Opens the screen (null closes the open one) and lays it out for the window's size. */
    public void method_1507(class_437 screen) {
        // The old screen is not told it closes here; Minecraft's calls its removed() first.
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, width, height);
        }
    }
}

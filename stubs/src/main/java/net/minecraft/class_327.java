// Stand-in for Minecraft 1.21's TextRenderer, intermediary class_327 (not the real class): measures text in the
// stand-in canvas's fixed-width font.
package net.minecraft;

import net.minecraft.client.main.StandInCanvas;

public final class class_327 {
    /** Width of the text in GUI pixels. */
    public int method_1727(String text) {
        return StandInCanvas.textWidth(text);
    }
}

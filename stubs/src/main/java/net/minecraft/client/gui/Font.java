// Stand-in for Minecraft's font (not the real class): measures text in the host canvas's fixed-width font.
package net.minecraft.client.gui;

import net.minecraft.client.main.StandInCanvas;

public final class Font {
    /**
     * Width in GUI pixels; formatting codes take no room.
     */
    public int width(String text) {
        return StandInCanvas.textWidth(text);
    }
}

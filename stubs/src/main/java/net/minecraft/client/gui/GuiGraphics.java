// Stand-in for Minecraft's 1.21 GUI drawing context under Mojang names (not the real class): draws onto the host's canvas.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;

import net.minecraft.client.main.StandInCanvas;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class GuiGraphics {
    private final StandInCanvas canvas;
    private final PoseStack pose;

    public GuiGraphics(StandInCanvas canvas) {
        this.canvas = Objects.requireNonNull(canvas, "canvas");
        this.pose = new PoseStack(canvas.matrices());
    }

    /**
     * The surface this context draws on, for the game's own widgets.
     */
    public StandInCanvas canvas() {
        return canvas;
    }

    public PoseStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        canvas.fill(x1, y1, x2, y2, color);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        canvas.pushScissor(x1, y1, x2, y2);
    }

    public void disableScissor() {
        canvas.popScissor();
    }

    /**
     * With a shadow, as the game draws GUI text.
     */
    public void drawString(Font font, Component text, int x, int y, int color) {
        // The font is ignored here, unlike Minecraft, which draws the text with it.
        canvas.drawText(text.getString(), x, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text.getString()) / 2, y, color);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        canvas.drawTexture(texture.namespace(), texture.path(), x, y, u, v, width, height,
                regionWidth, regionHeight, textureWidth, textureHeight);
    }
}

/*
 * Forwards each drawing call unchanged to the wrapped GuiGraphics under the names the screens
 * call: drawTextWithShadow goes to drawString, drawCenteredTextWithShadow to drawCenteredString
 * and drawTexture to blit, and the graphics object is the only state it holds.
 */
package dev.brinonix.cyanspeech.platform.neoforge262;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Thin wrapper around the Mojang-named GuiGraphics API used by the NeoForge config screen.
 */
final class CyanSpeechNeoForgeDrawContext {
    /**
     * Draw calls go through this wrapper so screens don't use the raw graphics methods directly.
     */
    private final GuiGraphics graphics;

    CyanSpeechNeoForgeDrawContext(GuiGraphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Returns the graphics object's own PoseStack, so a translation pushed on it moves everything
     * drawn afterwards through this wrapper.
     */
    PoseStack getMatrices() {
        return graphics.pose();
    }

    void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.fill(x1, y1, x2, y2, color);
    }

    /**
     * The clip stays in effect until disableScissor, so every enable needs a matching disable once
     * the clipped drawing is done.
     */
    void enableScissor(int x1, int y1, int x2, int y2) {
        graphics.enableScissor(x1, y1, x2, y2);
    }

    void disableScissor() {
        graphics.disableScissor();
    }

    void drawTextWithShadow(Font textRenderer, Component text, int x, int y, int color) {
        graphics.drawString(textRenderer, text, x, y, color);
    }

    void drawCenteredTextWithShadow(Font textRenderer, Component text, int x, int y, int color) {
        graphics.drawCenteredString(textRenderer, text, x, y, color);
    }

    /**
     * Takes no render pipeline, unlike the Fabric 26 wrapper, and passes its eleven arguments to
     * blit in the same order.
     */
    void drawTexture(
            ResourceLocation texture,
            int x,
            int y,
            float u,
            float v,
            int width,
            int height,
            int regionWidth,
            int regionHeight,
            int textureWidth,
            int textureHeight
    ) {
        graphics.blit(texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight);
    }
}

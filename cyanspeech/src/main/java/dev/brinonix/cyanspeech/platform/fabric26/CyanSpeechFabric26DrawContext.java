/*
 * Forwards each drawing call unchanged to the wrapped GuiGraphicsExtractor under the names the
 * screens call: drawTextWithShadow goes to drawString, drawCenteredTextWithShadow to
 * drawCenteredString and drawTexture to blit, and the extractor is the only state it holds.
 */
package dev.brinonix.cyanspeech.platform.fabric26;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Thin wrapper around the Mojang-named 26.x GuiGraphicsExtractor API used by cyanspeech.
 */
final class CyanSpeechFabric26DrawContext {
    /**
     * Draw calls go through this wrapper so screens don't use the raw extractor methods directly.
     */
    private final GuiGraphicsExtractor graphics;

    CyanSpeechFabric26DrawContext(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
    }

    /**
     * Returns the extractor's own 2D matrix stack, so a transform pushed on it applies to later
     * draws through this wrapper.
     */
    Matrix3x2fStack getMatrices() {
        return graphics.pose();
    }

    void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.fill(x1, y1, x2, y2, color);
    }

    /**
     * The clip stays in effect on the extractor until disableScissor, so each enable needs a
     * matching disable after the clipped draws.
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
     * The RenderPipeline is handed to blit ahead of the texture, which the NeoForge wrapper's
     * version of this method has no argument for.
     */
    void drawTexture(
            RenderPipeline pipeline,
            Identifier texture,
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
        graphics.blit(pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight);
    }
}

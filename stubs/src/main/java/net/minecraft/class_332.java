// Stand-in for Minecraft 1.21's DrawContext, intermediary class_332 (not the real class): draws into the host's
// stand-in canvas.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.main.StandInCanvas;

import org.joml.Matrix3x2fStack;

public final class class_332 {
    private final StandInCanvas canvas;

    public class_332(StandInCanvas canvas) {
        this.canvas = canvas;
    }

    /** The pose applied to what is drawn. */
    public Matrix3x2fStack method_51448() {
        return canvas.matrices();
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        canvas.fill(x1, y1, x2, y2, color);
    }

    /** Clips later drawing to the rectangle until the matching method_44380. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        canvas.pushScissor(x1, y1, x2, y2);
    }

    public void method_44380() {
        canvas.popScissor();
    }

    /** Text with a shadow, its left edge at x. */
    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        canvas.drawText(text.getString(), x, y, color, true);
    }

    /** Text with a shadow, centred on x. */
    public void method_27534(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        String string = text.getString();
        canvas.drawText(string, x - textRenderer.method_1727(string) / 2, y, color, true);
    }

    public void method_25302(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        canvas.drawTexture(texture.namespace(), texture.path(), x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight);
    }
}

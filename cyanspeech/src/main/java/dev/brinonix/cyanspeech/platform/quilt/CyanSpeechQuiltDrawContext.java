/*
 * Each method passes its arguments unchanged and in the same order to one method of the wrapped
 * class_332 and returns that method's result, if any. The class keeps no state other than that
 * reference, so the wrapper adds no checks, conversions or clamping of coordinates, colors or
 * texture regions.
 */
package dev.brinonix.cyanspeech.platform.quilt;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;

/**
 * Thin wrapper around the Quilt/Fabric Yarn DrawContext API used by cyanspeech.
 */
final class CyanSpeechQuiltDrawContext {
    private final class_332 graphics;

    CyanSpeechQuiltDrawContext(class_332 graphics) {
        this.graphics = graphics;
    }

    Matrix3x2fStack getMatrices() {
        return graphics.method_51448();
    }

    void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.method_25294(x1, y1, x2, y2, color);
    }

    void enableScissor(int x1, int y1, int x2, int y2) {
        graphics.method_44379(x1, y1, x2, y2);
    }

    void disableScissor() {
        graphics.method_44380();
    }

    void drawTextWithShadow(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        graphics.method_27535(textRenderer, text, x, y, color);
    }

    void drawCenteredTextWithShadow(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        graphics.method_27534(textRenderer, text, x, y, color);
    }

    void drawTexture(
            RenderPipeline pipeline,
            class_2960 texture,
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
        // All twelve arguments go straight through, so regionWidth, regionHeight, textureWidth and
        // textureHeight keep the meaning the wrapped method gives them.
        graphics.method_25302(pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight);
    }
}

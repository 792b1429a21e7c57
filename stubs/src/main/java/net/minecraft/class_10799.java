// Stand-in for Minecraft 1.21's RenderPipelines, intermediary class_10799 (not the real class).
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class class_10799 {
    /** Textured GUI drawing. */
    public static final RenderPipeline field_56883 = new RenderPipeline("minecraft:pipeline/gui_textured");

    private class_10799() {
    }
}

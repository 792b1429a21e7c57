// Stand-in for the game's RenderPipeline (not the real class): names how a draw call is rendered; the stand-in
// draw contexts paint every pipeline the same way.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String location) {
}

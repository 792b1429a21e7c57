// Stand-in for Minecraft's render pipeline (not the real class): names how a draw call is rendered.
package com.mojang.blaze3d.pipeline;

import java.util.Objects;

public final class RenderPipeline {
    private final String location;

    public RenderPipeline(String location) {
        this.location = Objects.requireNonNull(location, "location");
    }

    @Override
    public String toString() {
        return location;
    }
}

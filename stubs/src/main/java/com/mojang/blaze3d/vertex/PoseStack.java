// Stand-in for Minecraft's pose stack (not the real class): the 1.21 screen transform, kept in the canvas's 2D pose.
package com.mojang.blaze3d.vertex;

import java.util.Objects;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PoseStack {
    private final Matrix3x2fStack matrices;

    /**
     * Screens are flat: depth moves nothing on them, and a rotation counts by the turn it gives the
     * x axis within the screen's plane (exactly its angle for a turn about z).
     */
    public PoseStack(Matrix3x2fStack matrices) {
        this.matrices = Objects.requireNonNull(matrices, "matrices");
    }

    public void pushPose() {
        matrices.pushMatrix();
    }

    public void popPose() {
        matrices.popMatrix();
    }

    /**
     * Ignores z; Minecraft's PoseStack also translates along z.
     */
    public void translate(float x, float y, float z) {
        matrices.translate(x, y);
    }

    public void mulPose(Quaternionf rotation) {
        Vector3f xAxis = rotation.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        matrices.rotate((float) Math.atan2(xAxis.y, xAxis.x));
    }
}

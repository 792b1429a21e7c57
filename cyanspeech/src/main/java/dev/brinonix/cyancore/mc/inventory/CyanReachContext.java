/*
 * Reach test from the player's block position to a chest, using a non-negative reach in blocks.
 */
package dev.brinonix.cyancore.mc.inventory;

import dev.brinonix.cyancore.mc.world.CyanBlockPos;

import java.util.Objects;

/** Reach check from the player's block position to a chest. */
public record CyanReachContext(CyanBlockPos playerBlock, double reachBlocks) {
    public CyanReachContext {
        Objects.requireNonNull(playerBlock, "playerBlock");
        if (reachBlocks < 0.0) {
            throw new IllegalArgumentException("reachBlocks must not be negative");
        }
    }

    public boolean canReach(CyanChest chest) {
        // Compares the squared distance with reachBlocks squared, so no square root is taken; a
        // reach of 4.5 allows a squared distance up to 20.25.
        return playerBlock.distanceSquaredTo(chest.position()) <= reachBlocks * reachBlocks;
    }
}

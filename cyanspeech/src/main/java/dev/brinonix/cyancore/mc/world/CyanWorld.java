package dev.brinonix.cyancore.mc.world;

/**
 * Opaque handle for the world the player is in — currently just a
 * dimension flag.
 */
public interface CyanWorld {

    /** Dimension id, e.g. {@code "minecraft:overworld"}. */
    String dimensionId();

}

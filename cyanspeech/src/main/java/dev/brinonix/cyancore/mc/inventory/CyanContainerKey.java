package dev.brinonix.cyancore.mc.inventory;

import dev.brinonix.cyancore.mc.world.CyanBlockPos;

import java.util.Objects;

/** Identity of a container block: the world, its dimension, the position and the block id. */
public record CyanContainerKey(String worldKey, String dimension, CyanBlockPos position, String blockId) {
    /**
     * All four parts are required, so stableId never has to handle a missing part or print "null".
     */
    public CyanContainerKey {
        Objects.requireNonNull(worldKey, "worldKey");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(blockId, "blockId");
    }

    /**
     * The same container gives the same id each time it is seen, e.g.
     * "world|minecraft:overworld|1,64,-3|minecraft:chest".
     */
    public String stableId() {
        return worldKey + "|" + dimension + "|" + position.x() + "," + position.y() + "," + position.z() + "|" + blockId;
    }
}

package dev.brinonix.cyancore.mc.world;

/**
 * Integer block coordinates in a world.
 */
public record CyanBlockPos(int x, int y, int z) {
    /**
     * Squared straight-line distance between the two block positions.
     */
    public double distanceSquaredTo(CyanBlockPos other) {
        // Casting before subtracting keeps differences such as MAX_VALUE minus MIN_VALUE from
        // overflowing int.
        double dx = (double) x - other.x;
        double dy = (double) y - other.y;
        double dz = (double) z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}

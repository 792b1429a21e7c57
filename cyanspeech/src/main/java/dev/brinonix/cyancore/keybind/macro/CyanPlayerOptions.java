/*
 * Immutable set of seven player model-part visibility flags plus a main-hand choice; a null main
 * hand is replaced by the right hand.
 */
package dev.brinonix.cyancore.keybind.macro;

import java.util.Objects;

/**
 * Platform-neutral local player render and interaction options.
 */
public record CyanPlayerOptions(
        boolean cape,
        boolean jacket,
        boolean leftSleeve,
        boolean rightSleeve,
        boolean leftPants,
        boolean rightPants,
        boolean hat,
        CyanPlayerMainHand mainHand
) {

    public CyanPlayerOptions {
        // A null argument falls back to RIGHT, so mainHand is never null after construction.
        mainHand = Objects.requireNonNullElse(mainHand, CyanPlayerMainHand.RIGHT);
    }

    /**
     * Every visibility flag is on and the main hand is right.
     */
    public static CyanPlayerOptions defaults() {
        return new CyanPlayerOptions(true, true, true, true, true, true, true,
                CyanPlayerMainHand.RIGHT);
    }
}

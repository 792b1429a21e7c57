/*
 * Declares one operation that opens a given screen; implementations decide how.
 */
package dev.brinonix.cyancore.api.screen;

public interface CyanScreenRegistry {

    void open(CyanScreen screen);
}

/*
 * Contract for a mod, which is started by calling init with a CyanRuntime.
 */
package dev.brinonix.cyancore.api;

public interface CyanMod {
    void init(CyanRuntime runtime);
}

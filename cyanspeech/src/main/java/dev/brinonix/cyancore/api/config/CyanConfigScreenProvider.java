/*
 * Supplies a mod's id and builds its config screen on top of a given parent screen.
 */
package dev.brinonix.cyancore.api.config;

import dev.brinonix.cyancore.api.screen.CyanScreen;

public interface CyanConfigScreenProvider {
    String modId();

    CyanScreen createConfigScreen(CyanScreen parent);
}

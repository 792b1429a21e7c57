// Stand-in for Mod Menu's ModMenuApi (not the real class): a "modmenu" entrypoint.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /**
     * Abstract here; Mod Menu's has a default that gives no screen.
     */
    ConfigScreenFactory<?> getModConfigScreenFactory();
}

// Stand-in for Mod Menu's ConfigScreenFactory (not the real class): makes a mod's config screen over the
// current one; S is the running game's screen type.
package com.terraformersmc.modmenu.api;

@FunctionalInterface
public interface ConfigScreenFactory<S> {
    S create(S parent);
}

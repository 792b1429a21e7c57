/*
 * Read-only view of one client tick: the client, world and player summaries, plus whether the game
 * is paused.
 */
package dev.brinonix.cyancore.mc.event;

import dev.brinonix.cyancore.mc.client.CyanClient;
import dev.brinonix.cyancore.mc.entity.CyanPlayer;
import dev.brinonix.cyancore.mc.world.CyanWorld;

/** Client tick facts; no mutating world/player methods. */
public interface CyanClientTickContext {
    CyanClient client();

    CyanWorld world();

    CyanPlayer player();

    boolean isPaused();
}

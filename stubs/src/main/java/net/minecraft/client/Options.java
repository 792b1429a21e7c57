// Stand-in for Minecraft's client options (not the real class): the game's key mappings.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Options {
    /**
     * A list here; Minecraft uses an array.
     */
    public final List<KeyMapping> keyMappings = new CopyOnWriteArrayList<>();
}

// Stand-in for NeoForge's main class (not the real class): the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /**
     * Game events (commands, chat, ticks); mod-lifecycle events go on each mod's own bus.
     */
    public static final IEventBus EVENT_BUS = new EventBus();

    private NeoForge() {
    }
}

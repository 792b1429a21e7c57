// Stand-in for NeoForge's event bus (not the real interface): listeners by event class, and posting.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /**
     * The listener receives every posted event that is an instance of eventType.
     */
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /**
     * Hands the event to each matching listener in the order they were added, and returns it.
     */
    <T extends Event> T post(T event);
}

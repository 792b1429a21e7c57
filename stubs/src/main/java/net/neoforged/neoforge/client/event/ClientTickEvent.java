// Stand-in for NeoForge's client tick events (not the real class): posted around each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    private ClientTickEvent() {
    }

    /**
     * Posted after the client has run its tick.
     */
    public static final class Post extends ClientTickEvent {
        public Post() {
        }
    }
}

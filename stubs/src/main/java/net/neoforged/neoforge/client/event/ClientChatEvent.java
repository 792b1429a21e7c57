// Stand-in for NeoForge's client chat event (not the real class): a chat line the player is about to send.
package net.neoforged.neoforge.client.event;

import java.util.Objects;

import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge's event, this one cannot be cancelled or edited.
 */
public final class ClientChatEvent extends Event {
    private final String message;

    public ClientChatEvent(String message) {
        this.message = Objects.requireNonNull(message, "message");
    }

    public String getMessage() {
        return message;
    }
}

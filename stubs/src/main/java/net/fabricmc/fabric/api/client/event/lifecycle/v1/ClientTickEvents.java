// Stand-in for Fabric API's ClientTickEvents (not the real class): fired at the end of each client tick with
// the running game's client object (the 1.21 and 26.x client stand-ins are unrelated, hence Object).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>();

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Object client);
    }
}

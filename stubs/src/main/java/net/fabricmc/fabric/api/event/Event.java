// Stand-in for Fabric API's Event (not the real class): the listeners registered for one callback.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fabric API's Event has no listeners() or clear(); it fires through invoker().
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** The registered listeners in order, for the game that fires the event. */
    public List<T> listeners() {
        return List.copyOf(listeners);
    }

    /** Drops every listener; the host example calls it when it starts the game again in the same process. */
    public void clear() {
        listeners.clear();
    }
}

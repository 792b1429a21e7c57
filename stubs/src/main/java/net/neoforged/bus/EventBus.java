// Stand-in for NeoForge's event bus implementation (not the real class): a list of typed listeners.
package net.neoforged.bus;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public final class EventBus implements IEventBus {
    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Listener<>(Objects.requireNonNull(eventType, "eventType"), Objects.requireNonNull(listener, "listener")));
    }

    @Override
    public <T extends Event> T post(T event) {
        // Listeners run in the order added; NeoForge's bus also orders them by priority.
        for (Listener<?> listener : listeners) {
            listener.offer(event);
        }
        return event;
    }

    /**
     * Drops every listener; the host example calls it when it starts the game again in the same process.
     */
    public void clear() {
        listeners.clear();
    }

    private record Listener<T extends Event>(Class<T> eventType, Consumer<T> consumer) {
        void offer(Event event) {
            if (eventType.isInstance(event)) {
                consumer.accept(eventType.cast(event));
            }
        }
    }
}

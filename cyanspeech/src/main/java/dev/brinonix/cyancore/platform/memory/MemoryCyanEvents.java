/*
 * Provides a single client tick event backed by a generic listener list. Listeners registered
 * through clientTick run in registration order when fireClientTick passes them a context payload.
 * Each listener is wrapped so a thrown failure is logged under "event.<id>" and rethrown.
 */
package dev.brinonix.cyancore.platform.memory;

import dev.brinonix.cyancore.api.error.CyanErrorCode;
import dev.brinonix.cyancore.api.event.CyanEvent;
import dev.brinonix.cyancore.api.event.CyanEventRegistration;
import dev.brinonix.cyancore.api.event.CyanEvents;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class MemoryCyanEvents implements CyanEvents {
    private final SimpleCyanEvent<Object> clientTick = new SimpleCyanEvent<>("client_tick");

    @Override
    public CyanEvent<?> clientTick() {
        return clientTick;
    }

    /**
     * A listener that throws propagates through fire, so listeners registered after it do not run
     * for that tick.
     */
    public void fireClientTick(Object context) {
        clientTick.fire(context);
    }

    public static final class SimpleCyanEvent<T> implements CyanEvent<T> {
        /**
         * Copy-on-write, so registering or removing a listener while fire is iterating leaves the
         * current iteration unchanged.
         */
        private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();
        private final String eventId;

        /**
         * Falls back to the id "event", which then appears in the error log key.
         */
        public SimpleCyanEvent() {
            this("event");
        }

        public SimpleCyanEvent(String eventId) {
            this.eventId = Objects.requireNonNull(eventId, "eventId");
        }

        @Override
        public CyanEventRegistration register(Consumer<T> listener) {
            Objects.requireNonNull(listener, "listener");
            Consumer<T> guardedListener = guardedListener(listener);
            listeners.add(guardedListener);
            // The handle removes the wrapped consumer, not the original. Registering the same
            // listener twice therefore creates two independent wrappers, each removed only by its
            // own handle.
            return () -> listeners.remove(guardedListener);
        }

        public void fire(T payload) {
            for (Consumer<T> listener : listeners) {
                listener.accept(payload);
            }
        }

        /**
         * Counts wrappers, so a listener registered twice is counted twice.
         */
        public int listenerCount() {
            return listeners.size();
        }

        private Consumer<T> guardedListener(Consumer<T> listener) {
            return payload -> {
                try {
                    listener.accept(payload);
                } catch (Throwable throwable) {
                    CyanErrorCode.log("event." + eventId, throwable);
                    throw CyanErrorCode.rethrowUnchecked(throwable);
                }
            };
        }
    }
}

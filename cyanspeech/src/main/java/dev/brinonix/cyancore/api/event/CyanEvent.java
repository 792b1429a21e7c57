/*
 * Event that accepts Consumer listeners and returns a closeable registration handle for each one.
 */
package dev.brinonix.cyancore.api.event;

import java.util.function.Consumer;

public interface CyanEvent<T> {
    CyanEventRegistration register(Consumer<T> listener);
}

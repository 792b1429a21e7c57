/*
 * Access point for the events a runtime exposes, which here is only the client tick event.
 */
package dev.brinonix.cyancore.api.event;

public interface CyanEvents {
    CyanEvent<?> clientTick();
}

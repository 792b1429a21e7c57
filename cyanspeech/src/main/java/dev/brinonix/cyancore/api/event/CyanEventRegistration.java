/*
 * Registration handle whose close declares no checked exception, so try-with-resources needs no
 * catch.
 */
package dev.brinonix.cyancore.api.event;

@FunctionalInterface
public interface CyanEventRegistration extends AutoCloseable {
    @Override
    void close();
}

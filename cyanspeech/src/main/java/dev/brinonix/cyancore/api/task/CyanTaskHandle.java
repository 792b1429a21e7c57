/*
 * Lets callers cancel a submitted task and query its cancelled and done state.
 */
package dev.brinonix.cyancore.api.task;

public interface CyanTaskHandle {

    boolean cancel();

    boolean isCancelled();

    boolean isDone();
}

/*
 * Accepts tasks for later execution, returning a handle each, plus a tick step.
 */
package dev.brinonix.cyancore.api.task;

public interface CyanTaskScheduler {

    CyanTaskHandle submit(Runnable task);

    void tick();
}

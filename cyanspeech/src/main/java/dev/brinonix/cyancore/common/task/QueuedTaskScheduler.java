/*
 * Runs submitted tasks in first-in-first-out batches, one batch per call to tick. submit wraps
 * each runnable in a QueuedTask, which is also the returned handle, and appends it to a concurrent
 * queue. tick snapshots the queue size and polls that many tasks, so tasks added during a tick
 * wait for the next one. Each QueuedTask keeps cancellation and completion in atomic flags; a
 * cancelled task is still dequeued and marked done, but its runnable is skipped.
 */
package dev.brinonix.cyancore.common.task;

import dev.brinonix.cyancore.api.error.CyanErrorCode;
import dev.brinonix.cyancore.api.task.CyanTaskHandle;
import dev.brinonix.cyancore.api.task.CyanTaskScheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class QueuedTaskScheduler implements CyanTaskScheduler {

    private final Queue<QueuedTask> tasks = new ConcurrentLinkedQueue<>();

    @Override
    public CyanTaskHandle submit(Runnable task) {
        QueuedTask queuedTask = new QueuedTask(task);
        tasks.add(queuedTask);
        return queuedTask;
    }

    @Override
    public void tick() {
        // Only tasks queued before this tick runs; tasks submitted meanwhile wait for the next tick.
        int tasksThisTick = tasks.size();
        for (int i = 0; i < tasksThisTick; i++) {
            QueuedTask task = tasks.poll();
            // The size snapshot can outrun the queue if tick runs on two threads at once, so an
            // empty poll ends this tick early.
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    private static final class QueuedTask implements CyanTaskHandle, Runnable {

        private final Runnable delegate;
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final AtomicBoolean done = new AtomicBoolean();

        private QueuedTask(Runnable delegate) {
            this.delegate = delegate;
        }

        @Override
        public void run() {
            try {
                if (!cancelled.get()) {
                    delegate.run();
                }
            } catch (Throwable throwable) {
                // The failure is logged and then rethrown, which ends the tick at this task and
                // leaves every later task queued for the next tick.
                CyanErrorCode.log("task.tick", throwable);
                throw CyanErrorCode.rethrowUnchecked(throwable);
            } finally {
                done.set(true);
            }
        }

        @Override
        public boolean cancel() {
            // Succeeds at most once, and only while done is unset; once a task has started
            // running, setting the flag does not stop it.
            return !done.get() && cancelled.compareAndSet(false, true);
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }

        @Override
        public boolean isDone() {
            return done.get();
        }
    }
}

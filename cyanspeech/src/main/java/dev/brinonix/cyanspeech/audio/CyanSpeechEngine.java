/*
 * Runs speech preparation and rendering on one daemon worker thread, so tasks execute one at a
 * time in the order they were submitted. prepare and prepareDependency skip a preparation when a
 * matching one is already queued, using a shared key set. speak renders text, applies effects and
 * hands the audio to a sink. Every failure is logged and then passed to the caller's errorSink
 * instead of being thrown. awaitIdle waits for the latest task, and close stops the worker and
 * closes the renderer when it can be closed.
 */
package dev.brinonix.cyanspeech.audio;

import dev.brinonix.cyancore.api.error.CyanErrorCode;
import dev.brinonix.cyanspeech.CyanSpeechSettings;

import java.time.Duration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class CyanSpeechEngine implements AutoCloseable {

    /**
     * Key under which a full preparation is tracked; a queued full preparation makes
     * single-dependency requests redundant.
     */
    private static final String ALL_DEPENDENCIES = "*";
    private final CyanSpeechRenderer renderer;
    private final ExecutorService executor;
    private final AtomicReference<Future<?>> lastTask = new AtomicReference<>();
    /**
     * Guarded by its own monitor; a key stays here from queueing until its task finishes.
     */
    private final Set<String> pendingPreparations = new HashSet<>();

    public CyanSpeechEngine() {
        this(new CyanSpeechLocalVoiceRenderer());
    }

    public CyanSpeechEngine(CyanSpeechRenderer renderer) {
        this.renderer = Objects.requireNonNull(renderer, "renderer");
        // A daemon thread keeps the worker from holding the JVM open at exit.
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "cyanspeech-tts");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void prepare(CyanSpeechSettings settings, Consumer<Throwable> errorSink) {
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(errorSink, "errorSink");
        submitPreparation(ALL_DEPENDENCIES, false, () -> {
            try {
                renderer.prepare(settings);
            } catch (Throwable throwable) {
                CyanErrorCode.log("cyanspeech.prepare", throwable);
                errorSink.accept(throwable);
            }
        });
    }

    public void prepareDependency(String id, Consumer<Throwable> errorSink) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(errorSink, "errorSink");
        submitPreparation(id, true, () -> {
            try {
                renderer.prepareDependency(id);
            } catch (Throwable throwable) {
                CyanErrorCode.log("cyanspeech.download", throwable);
                errorSink.accept(throwable);
            }
        });
    }

    /**
     * If prepareDependency("x") is called twice while the first is still queued, the second is
     * dropped. The reverse does not hold: a full preparation is still queued after single ones. If
     * submit throws, for example after close, the key is removed so later calls are not blocked.
     */
    private void submitPreparation(String key, boolean coveredByFullPreparation, Runnable action) {
        synchronized (pendingPreparations) {
            // Skip if the same preparation, or a pending full preparation that covers it, is already queued
            if (pendingPreparations.contains(key)
                    || (coveredByFullPreparation && pendingPreparations.contains(ALL_DEPENDENCIES))) return;
            pendingPreparations.add(key);
            try {
                submit(() -> {
                    try {
                        action.run();
                    } finally {
                        synchronized (pendingPreparations) {
                            pendingPreparations.remove(key);
                        }
                    }
                });
            } catch (RuntimeException ex) {
                pendingPreparations.remove(key);
                throw ex;
            }
        }
    }

    public void speak(String text, CyanSpeechSettings settings, CyanSpeechAudioSink sink, Consumer<Throwable> errorSink) {
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(sink, "sink");
        Objects.requireNonNull(errorSink, "errorSink");
        submit(() -> {
            try {
                var audio = CyanSpeechAudioEffects.apply(renderer.render(text, settings), settings.effects());
                // A false return means no route took the audio; it is reported like a render
                // error, but nothing is thrown.
                if (!sink.play(audio, settings)) {
                    var failure = new IllegalStateException("no audio route accepted the rendered speech");
                    CyanErrorCode.log("cyanspeech.sink", failure);
                    errorSink.accept(failure);
                }
            } catch (Throwable throwable) {
                CyanErrorCode.log("cyanspeech.render", throwable);
                errorSink.accept(throwable);
            }
        });
    }

    /** Submits and records under one lock, so lastTask is always the latest task queued. */
    private void submit(Runnable task) {
        synchronized (lastTask) {
            lastTask.set(executor.submit(task));
        }
    }

    /**
     * Since the single worker runs tasks in order, finishing the latest task means every earlier
     * one is done. A timeout, interrupt or cancellation returns false.
     */
    public boolean awaitIdle(Duration timeout) {
        var task = lastTask.get();
        if (task == null) return true;
        try {
            task.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void close() {
        // shutdownNow interrupts a running task and drops queued ones before the renderer is
        // closed.
        executor.shutdownNow();
        if (renderer instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}

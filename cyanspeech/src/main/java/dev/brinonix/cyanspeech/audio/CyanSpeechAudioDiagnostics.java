/*
 * Keeps only the most recent audio playback failure in one process-wide atomic slot, and logs
 * every recorded failure through the shared error-code logger. recordFailure replaces null or
 * blank inputs with defaults, overwrites the slot and logs under a "cyanspeech."-prefixed route.
 * lastFailure returns the latest failure, or null if none has been recorded or clearFailure ran
 * since.
 */
package dev.brinonix.cyanspeech.audio;

import dev.brinonix.cyancore.api.error.CyanErrorCode;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class CyanSpeechAudioDiagnostics {
    private static final AtomicReference<Failure> LAST_FAILURE = new AtomicReference<>();

    private CyanSpeechAudioDiagnostics() {
    }

    public static void recordFailure(String route, Throwable failure) {
        // A null failure still produces a logged entry, so callers may pass whatever they caught.
        Throwable safeFailure = failure == null ? new IllegalStateException("Unknown playback failure") : failure;
        String safeRoute = route == null || route.isBlank() ? "unknown" : route;
        LAST_FAILURE.set(new Failure(safeRoute, message(safeFailure), Instant.now()));
        CyanErrorCode.log("cyanspeech." + safeRoute, safeFailure);
    }

    public static Failure lastFailure() {
        return LAST_FAILURE.get();
    }

    public static void clearFailure() {
        LAST_FAILURE.set(null);
    }

    /**
     * Takes the first non-blank of the failure's message, its direct cause's message and its
     * simple class name, so the Failure record's non-null check always passes.
     */
    private static String message(Throwable failure) {
        String message = failure.getMessage();
        if ((message == null || message.isBlank()) && failure.getCause() != null) {
            message = failure.getCause().getMessage();
        }
        if (message == null || message.isBlank()) {
            message = failure.getClass().getSimpleName();
        }
        return message;
    }

    public record Failure(String route, String message, Instant at) {
        public Failure {
            Objects.requireNonNull(route, "route");
            Objects.requireNonNull(message, "message");
            Objects.requireNonNull(at, "at");
        }
    }
}

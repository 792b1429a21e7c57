/*
 * Pairs a control id with functions that turn a settings value T into display text and a string
 * back into a new T. update runs the writer on the current value, rejects a null result, passes it
 * to persistence and returns it.
 */
package dev.brinonix.cyancore.ui;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Connects immutable UI state with immutable user settings.
 */
public record CyanUiBinding<T>(
        String controlId,
        Function<T, String> reader,
        ValueWriter<T> writer,
        Consumer<T> persistence) {
    public CyanUiBinding {
        controlId = CyanUiIdentifiers.require(controlId, "control id");
        reader = Objects.requireNonNull(reader, "reader");
        writer = Objects.requireNonNull(writer, "writer");
        persistence = Objects.requireNonNull(persistence, "persistence");
    }

    public T update(T current, String value) {
        var updated = Objects.requireNonNull(writer.write(Objects.requireNonNull(current), value), "updated");
        // Persistence runs before the return, so if it throws, the caller never receives the
        // updated value.
        persistence.accept(updated);
        return updated;
    }

    @FunctionalInterface
    public interface ValueWriter<T> {
        T write(T current, String value);
    }
}

/*
 * Sends info, warn and error messages to replaceable string consumers. By default, info is printed
 * unchanged and warnings with a "WARN: " prefix, both to standard output; errors get an "ERROR: "
 * prefix and go to standard error. Each setter rejects null and returns this for chaining.
 */
package dev.brinonix.cyancore.platform.memory;

import dev.brinonix.cyancore.api.feedback.CyanFeedback;

import java.util.Objects;
import java.util.function.Consumer;

public final class MemoryCyanFeedback implements CyanFeedback {
    /**
     * The sinks are plain mutable fields, so a replacement applies from the next message on.
     * Messages are not checked, so a null reaches the sink and the default prints "null" or "WARN:
     * null".
     */
    private Consumer<String> infoSink = System.out::println;
    private Consumer<String> warnSink = message -> System.out.println("WARN: " + message);
    private Consumer<String> errorSink = message -> System.err.println("ERROR: " + message);

    @Override
    public void info(String message) {
        infoSink.accept(message);
    }

    @Override
    public void warn(String message) {
        warnSink.accept(message);
    }

    @Override
    public void error(String message) {
        errorSink.accept(message);
    }

    public MemoryCyanFeedback infoSink(Consumer<String> infoSink) {
        this.infoSink = Objects.requireNonNull(infoSink, "infoSink");
        return this;
    }

    public MemoryCyanFeedback warnSink(Consumer<String> warnSink) {
        this.warnSink = Objects.requireNonNull(warnSink, "warnSink");
        return this;
    }

    public MemoryCyanFeedback errorSink(Consumer<String> errorSink) {
        this.errorSink = Objects.requireNonNull(errorSink, "errorSink");
        return this;
    }
}

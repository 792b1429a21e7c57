/*
 * Decorates a feedback sink so that every info, warn and error message reaches the delegate tagged
 * with the prefix in square brackets.
 */
package dev.brinonix.cyancore.platform.namespace;

import dev.brinonix.cyancore.api.feedback.CyanFeedback;

import java.util.Objects;

public final class NamespacedCyanFeedback implements CyanFeedback {

    private final CyanFeedback delegate;
    private final String prefix;

    public NamespacedCyanFeedback(CyanFeedback delegate, String prefix) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.prefix = NamespacePrefix.require(prefix);
    }

    public CyanFeedback delegate() {
        return delegate;
    }

    public String prefix() {
        return prefix;
    }

    /**
     * A null message becomes empty text, so the delegate never receives null from this class;
     * prefix "chat" and null give "[chat] ", and "hi" gives "[chat] hi".
     */
    private String tag(String message) {
        return "[" + prefix + "] " + (message == null ? "" : message);
    }

    @Override
    public void info(String message) {
        delegate.info(tag(message));
    }

    @Override
    public void warn(String message) {
        delegate.warn(tag(message));
    }

    @Override
    public void error(String message) {
        delegate.error(tag(message));
    }
}

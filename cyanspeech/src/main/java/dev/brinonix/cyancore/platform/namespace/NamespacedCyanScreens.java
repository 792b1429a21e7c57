/*
 * Opens screens through the delegate after tagging each screen's title with the prefix in square
 * brackets.
 */
package dev.brinonix.cyancore.platform.namespace;

import dev.brinonix.cyancore.api.screen.CyanScreen;
import dev.brinonix.cyancore.api.screen.CyanScreenRegistry;

import java.util.Objects;

public final class NamespacedCyanScreens implements CyanScreenRegistry {

    private final CyanScreenRegistry delegate;
    private final String prefix;

    public NamespacedCyanScreens(CyanScreenRegistry delegate, String prefix) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.prefix = NamespacePrefix.require(prefix);
    }

    public CyanScreenRegistry delegate() {
        return delegate;
    }

    public String prefix() {
        return prefix;
    }

    @Override
    public void open(CyanScreen screen) {
        Objects.requireNonNull(screen, "screen");

        // The title is read once and captured, so the delegate sees a fixed title; prefix "chat"
        // with "Settings" gives "[chat] Settings", and a null title gives "[chat] ".
        String title = screen.title();
        String prefixedTitle = "[" + prefix + "] " + (title == null ? "" : title);
        delegate.open(() -> prefixedTitle);
    }
}

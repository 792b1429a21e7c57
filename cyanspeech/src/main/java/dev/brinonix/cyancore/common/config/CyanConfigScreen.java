/*
 * Immutable screen value holding only a title, which must not be null.
 */
package dev.brinonix.cyancore.common.config;

import dev.brinonix.cyancore.api.screen.CyanScreen;

import java.util.Objects;

public record CyanConfigScreen(String title) implements CyanScreen {

    public CyanConfigScreen {
        Objects.requireNonNull(title, "title");
    }
}

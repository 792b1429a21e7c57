/*
 * Remembers the most recently opened screen and forwards each open to a replaceable sink, which
 * does nothing by default.
 */
package dev.brinonix.cyancore.platform.memory;

import dev.brinonix.cyancore.api.screen.CyanScreen;
import dev.brinonix.cyancore.api.screen.CyanScreenRegistry;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class MemoryCyanScreens implements CyanScreenRegistry {
    private final AtomicReference<CyanScreen> currentScreen = new AtomicReference<>();
    private Consumer<CyanScreen> openSink = screen -> {
    };

    @Override
    public void open(CyanScreen screen) {
        Objects.requireNonNull(screen, "screen");
        // The screen is recorded before the sink runs, so a sink that reads currentScreen sees the
        // new screen. If the sink throws, the screen remains recorded.
        currentScreen.set(screen);
        openSink.accept(screen);
    }

    /**
     * Empty until the first open; no method in this class clears it.
     */
    public Optional<CyanScreen> currentScreen() {
        return Optional.ofNullable(currentScreen.get());
    }

    public void openSink(Consumer<CyanScreen> openSink) {
        this.openSink = Objects.requireNonNull(openSink, "openSink");
    }
}

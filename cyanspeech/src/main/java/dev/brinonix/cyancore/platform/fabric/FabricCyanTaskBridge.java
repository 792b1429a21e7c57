/*
 * Lets a tick source advance the runtime's scheduled tasks; tick forwards to tickTasks on the
 * non-null runtime given.
 */
package dev.brinonix.cyancore.platform.fabric;

import java.util.Objects;

public final class FabricCyanTaskBridge {
    private final FabricCyanRuntime runtime;

    public FabricCyanTaskBridge(FabricCyanRuntime runtime) {
        this.runtime = Objects.requireNonNull(runtime, "runtime");
    }

    public void tick() {
        runtime.tickTasks();
    }
}

/*
 * Java agent entry points that lazily create one runtime for the process, keep it in an atomic
 * reference and initialise every CyanMod found by ServiceLoader against it. premain and agentmain
 * ignore their arguments and both delegate to bootstrap.
 */
package dev.brinonix.cyancore.platform.javaagent;

import dev.brinonix.cyancore.api.CyanMod;
import dev.brinonix.cyancore.platform.DefaultCyanRuntime;
import dev.brinonix.cyancore.platform.bootstrap.CyanPlatformBootstrap;

import java.lang.instrument.Instrumentation;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicReference;

public final class CyanJavaAgent {
    private static final AtomicReference<DefaultCyanRuntime> RUNTIME = new AtomicReference<>();

    private CyanJavaAgent() {
    }

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        bootstrap();
    }

    public static void agentmain(String agentArgs, Instrumentation instrumentation) {
        bootstrap();
    }

    public static DefaultCyanRuntime bootstrap() {
        DefaultCyanRuntime existing = RUNTIME.get();
        if (existing != null) {
            return existing;
        }
        DefaultCyanRuntime runtime = CyanPlatformBootstrap.fromGeneratedMetadata(CyanJavaAgent.class).buildRuntime();
        // If threads race, each may build a runtime, but only the thread whose compareAndSet
        // succeeds keeps its runtime and runs the service-loaded mods. The other threads drop
        // theirs and return the winner's runtime, possibly before its mods have finished init.
        if (!RUNTIME.compareAndSet(null, runtime)) {
            return RUNTIME.get();
        }
        for (CyanMod mod : ServiceLoader.load(CyanMod.class, CyanJavaAgent.class.getClassLoader())) {
            mod.init(runtime);
        }
        return runtime;
    }

    /**
     * Runs the given mod after any service-loaded mods on first use; passing the same mod again
     * calls its init again on the same runtime.
     */
    public static DefaultCyanRuntime load(CyanMod mod) {
        Objects.requireNonNull(mod, "mod");
        DefaultCyanRuntime runtime = bootstrap();
        mod.init(runtime);
        return runtime;
    }

    /**
     * Returns null until a bootstrap call has stored a runtime.
     */
    public static DefaultCyanRuntime runtime() {
        return RUNTIME.get();
    }
}

/*
 * A single test drives the whole path: bundle, bootstrap, command run and task bridge tick, with
 * every feedback line collected in one list.
 */
package dev.brinonix.cyancore;

import dev.brinonix.cyancore.api.CyanModBundle;
import dev.brinonix.cyancore.api.CyanNamedMod;
import dev.brinonix.cyancore.api.CyanRuntime;
import dev.brinonix.cyancore.platform.fabric.FabricCyanBootstrap;
import dev.brinonix.cyancore.platform.fabric.FabricCyanRuntime;
import dev.brinonix.cyancore.platform.fabric.FabricCyanTaskBridge;
import dev.brinonix.cyancore.platform.metadata.SimpleCyanGeneratedMetadata;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * J19: a bundle of two mods loads through the Fabric bootstrap the way the platform clients do;
 * each child registers under its own namespace, and the tick bridge runs the tasks they queue.
 */
class CyanLibraryTest {
    @Test
    void bundleLoadsThroughFabricBootstrapAndTicks() {
        List<String> said = new ArrayList<>();
        CyanModBundle bundle = CyanModBundle.of(
                CyanNamedMod.of("alpha", runtime -> greeter(runtime, said)),
                CyanNamedMod.of("beta", runtime -> greeter(runtime, said)));

        FabricCyanRuntime runtime = FabricCyanBootstrap.load(
                new SimpleCyanGeneratedMetadata("demo", "1.0.0", "0.1.4", "fabric", "1.21.10"), bundle);
        // The sink is set before the command runs, so the greeting that runs on the tick is
        // captured in said.
        runtime.fabricFeedback().infoSink(said::add);

        // The five metadata fields are joined by dashes, in constructor order.
        assertEquals("demo-1.0.0-0.1.4-fabric-1.21.10", runtime.metadata().artifactName());
        assertEquals(List.of("alpha.greet", "beta.greet"), List.copyOf(runtime.fabricCommands().registeredCommands().keySet()));
        // The handler returns 1 as the command result and only queues its greeting.
        assertEquals(1, runtime.fabricCommands().registeredCommands().get("beta.greet").run(() -> "bob"));
        assertEquals(List.of(), said, "the greeting waits for a tick");
        new FabricCyanTaskBridge(runtime).tick();
        // The prefix names the child whose command ran, while modId() gives the bundle's "demo",
        // not "beta".
        assertEquals(List.of("[beta] hello bob from demo"), said);
    }

    /**
     * Both children share this handler, and the name "greet" becomes alpha.greet or beta.greet
     * through each child's runtime.
     */
    private static void greeter(CyanRuntime runtime, List<String> said) {
        runtime.commands().register("greet", context -> {
            runtime.tasks().submit(() -> runtime.feedback().info("hello " + context.input() + " from " + runtime.modId()));
            return 1;
        });
    }
}

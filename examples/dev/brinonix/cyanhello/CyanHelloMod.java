package dev.brinonix.cyanhello;

import dev.brinonix.cyancore.api.CyanMod;
import dev.brinonix.cyancore.api.CyanRuntime;
import dev.brinonix.cyancore.platform.javaagent.CyanJavaAgent;

/**
 * The hello mod: found as a CyanMod service when the mod jar starts as a Java agent.
 */
public final class CyanHelloMod implements CyanMod {
    @Override
    public void init(CyanRuntime runtime) {
        runtime.commands().register("hello", context -> {
            runtime.feedback().info("Hello from " + runtime.modId() + ": " + context.input());
            return 1;
        });
    }

    public static void main(String[] args) {
        var runtime = CyanJavaAgent.runtime();
        // Runs hello with the program arguments joined by spaces as its input, so "a b" gives "a
        // b".
        runtime.memoryCommands().registeredCommands().get("hello").run(() -> String.join(" ", args));
    }
}
